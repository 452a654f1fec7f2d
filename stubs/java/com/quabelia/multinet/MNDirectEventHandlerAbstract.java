package com.quabelia.multinet;

/** Stand-in for the QuabeLia SDK's session event handler. */
public abstract class MNDirectEventHandlerAbstract {
	public void mnDirectSessionStatusChanged(int newStatus) {
	}

	public void mnDirectDoStartGameWithParams(MNGameParams params) {
	}

	public void mnDirectDidReceiveGameMessage(String msg, MNUserInfo infoAboutSender) {
	}

	public void mnDirectViewDoGoBack() {
	}
}
