package com.welberex.moregames.api;

/** Stand-in for the more-games module's start pages. */
public enum LaunchEnum {
	HOT, NEW, NEWS
}
