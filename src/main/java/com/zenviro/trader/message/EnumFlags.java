package com.zenviro.trader.message;

public class EnumFlags {
	/**
	 * Plain int constants rather than an enum, so the values 0 and 1 can be compared directly with
	 * ints.
	 */
	public class DiscountBasis {
		/**
		 * Calculate the discount on percentage
		 */
		public static final int OnPercentage = 0;

		/**
		 * Calculate the discount on unit amount
		 */
		public static final int OnUnitAmount = 1;
	}

	public enum TcpStatus {
		/**
		 * normally.
		 */
		Normall,

		/**
		 * is recovering
		 */
		Recovering,

		/**
		 * is unAvailable
		 */
		Unavailable
	}
}
