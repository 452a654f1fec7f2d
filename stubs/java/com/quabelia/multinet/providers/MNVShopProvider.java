package com.quabelia.multinet.providers;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the QuabeLia SDK's shop. No shop server exists here: every checkout fails as cancelled
 * by the player (-999), unless a test's own call to setUserPays(true) says otherwise. Answers come on
 * the UI thread.
 */
public class MNVShopProvider {
	private static boolean sUserPays;
	private final Activity mActivity;
	private final List<IEventHandler> mHandlers = new ArrayList<IEventHandler>();

	public MNVShopProvider(Activity activity) {
		mActivity = activity;
	}

	public static void setUserPays(boolean pays) {
		sUserPays = pays;
	}

	public static class VShopPackInfo {
		public int id;
	}

	public static class TransactionVItemInfo {
		public int id;
	}

	public static class TransactionInfo {
		public long clientTransactionId;
		public TransactionVItemInfo[] vItems;
	}

	public interface IEventHandler {
		public class CheckoutVShopPackSuccessInfo {
			private final TransactionInfo mTransaction;

			CheckoutVShopPackSuccessInfo(TransactionInfo transaction) {
				mTransaction = transaction;
			}

			public TransactionInfo getTransaction() {
				return mTransaction;
			}
		}

		public class CheckoutVShopPackFailInfo {
			private final int mErrorCode;
			private final String mErrorMessage;

			CheckoutVShopPackFailInfo(int errorCode, String errorMessage) {
				mErrorCode = errorCode;
				mErrorMessage = errorMessage;
			}

			public int getErrorCode() {
				return mErrorCode;
			}

			public String getErrorMessage() {
				return mErrorMessage;
			}
		}

		public void onCheckoutVShopPackSuccess(CheckoutVShopPackSuccessInfo result);
		public void onCheckoutVShopPackFail(CheckoutVShopPackFailInfo result);
		public void showDashboard();
		public void hideDashboard();
	}

	public static abstract class EventHandlerAbstract implements IEventHandler {
	}

	public void addEventHandler(IEventHandler handler) {
		mHandlers.add(handler);
	}

	/**
	 * Always empty here, unlike the real shop, which lists its packs.
	 */
	public VShopPackInfo[] getVShopPackList() {
		return new VShopPackInfo[0];
	}

	public void execCheckoutVShopPacks(final int[] packIds, final int[] packCounts, final long clientTransactionId) {
		Log.i("QuabeLiaStandIn", "checkout " + packIds[0] + " x" + packCounts[0]);
		// The flag is read at call time, so a later setUserPays call does not change the answer to
		// this checkout.
		final boolean pays = sUserPays;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Each registered handler gets its own answer; with no handler added, the checkout
				// ends with no callback.
				for (IEventHandler handler : mHandlers) {
					if (pays) {
						TransactionInfo transaction = new TransactionInfo();
						transaction.clientTransactionId = clientTransactionId;
						transaction.vItems = new TransactionVItemInfo[packIds.length];
						for (int i = 0; i < packIds.length; i++) {
							transaction.vItems[i] = new TransactionVItemInfo();
							transaction.vItems[i].id = packIds[i];
						}
						handler.onCheckoutVShopPackSuccess(new IEventHandler.CheckoutVShopPackSuccessInfo(transaction));
					} else {
						handler.onCheckoutVShopPackFail(new IEventHandler.CheckoutVShopPackFailInfo(-999, "Purchase cancelled"));
					}
				}
			}
		});
	}
}
