package com.telvinix.billing;

/**
 * The Market billing protocol's numbers: a response code or a purchase state is its ordinal.
 */
public class MarketConstants {
	/**
	 * Only RESULT_OK is listed, so only ordinal 0 maps to a constant.
	 */
	public enum ResponseCode {
		RESULT_OK,
	}

	public enum PurchaseState {
		/**
		 * The order is the protocol's: PURCHASED 0, CANCELED 1, REFUNDED 2. Reordering changes the
		 * mapping.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** An unknown number reads as CANCELED. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
