package com.feelingk.iap;

/**
 * Stand-in for the T store library's settings: the app id, the billing server and the listener.
 */
public class IAPLibSetting {
	public String AppID;
	public String BP_IP;
	public int BP_Port;
	public IAPLib.OnClientListener ClientListener;
}
