package com.welberex.moregames.api;

/** Stand-in for the more-games module's new-content callback. */
public interface MoreGamesAction {
	public void processNewData(int newGamesCount, int newLocalizedNews);
}
