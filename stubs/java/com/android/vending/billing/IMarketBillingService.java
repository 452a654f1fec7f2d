package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Android Market billing service's AIDL interface: one call, a request bundle in
 * and a response bundle out. Only local binders are served (no Market app exists here).
 */
public interface IMarketBillingService extends IInterface {
	public Bundle sendBillingRequest(Bundle request) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null for remote binders; AIDL stubs return a proxy.
		 */
		public static IMarketBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IMarketBillingService ? (IMarketBillingService) local : null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
