package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

/**
 * Stand-in for the T store in-app purchase library: the listener its activity reports to.
 */
public class IAPLib {
	public interface OnClientListener {
		public Boolean onItemQueryComplete();
		public void onItemPurchaseComplete();
		public void onWholeQuery(ItemAuth item[]);
		public void onItemUseQuery(ItemUse item);
		public void onItemAuthInfo(ItemAuthInfo authinfo);
		public void onError(int errCode, int sysErrCode);
		public void onDlgError();
		public void onDlgPurchaseCancel();
		public void onJoinDialogCancel();
		public void onDlgAutoPurchaseInfoCancel();
		public void onPurchaseDismiss();
	}
}
