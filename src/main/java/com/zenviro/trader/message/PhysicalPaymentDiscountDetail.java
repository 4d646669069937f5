/*
 * Holds one discount tier parsed from XML and sorts tiers by their From threshold in ascending
 * order.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.UUID;

public class PhysicalPaymentDiscountDetail extends BMessage {

	private UUID _id;
	private UUID _physicalPaymentDiscountID;
	private BigDecimal _from;
	private BigDecimal _discountValue;

	@Override
	public boolean setValue(org.w3c.dom.Node item) {
		// Returns true for every node; names other than the four listed leave all fields
		// unchanged.
		boolean ret = true;
		 String nodeName = item.getNodeName();
		if (nodeName.equals("ID")) {
			_id = MyDom.parseUUID(item);
		} else if (nodeName.equals("PhysicalPaymentDiscountID")) {
			_physicalPaymentDiscountID = MyDom.parseUUID(item);
		} else if (nodeName.equals("From")) {
			_from = MyDom.parseBigDecimal(item);
		} else if (nodeName.equals("DiscountValue")) {
			_discountValue = MyDom.parseBigDecimal(item);
		}
		
		return ret;
	}

	public UUID get_Id() {
		return _id;
	}

	public UUID get_PhysicalPaymentDiscountID() {
		return _physicalPaymentDiscountID;
	}

	public BigDecimal get_From() {
		return _from;
	}

	public BigDecimal get_DiscountValue() {
		return _discountValue;
	}

	public static Comparator<PhysicalPaymentDiscountDetail> getComparatorInstance() {
		return new Comparator<PhysicalPaymentDiscountDetail>() {

			@Override
			public boolean equals(Object arg0) {
				return false;
			}

			@Override
			public int compare(PhysicalPaymentDiscountDetail src1,
					PhysicalPaymentDiscountDetail src2) {
				// A null entry compares equal to anything, while both From values must be
				// non-null; thresholds 100 and 500 sort as 100 then 500.
				if (src1 == null || src2 == null) {
					return 0;
				}
				return src1.get_From().compareTo(src2.get_From());
			}

		};
	}

}
