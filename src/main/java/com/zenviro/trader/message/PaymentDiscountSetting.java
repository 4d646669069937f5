/*
 * Describes a physical payment discount: which payment forms it allows, whether it is flat or
 * progressive, whether it applies per unit or to market value, and tier details keyed by id.
 * setValue reads these fields and applies Add, Updated and Removed batches to the detail map;
 * CalculateDiscount then works over the details as sorted by getDetailList.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaymentDiscountSetting extends BMessage {

	/**
	 * Compared against _discountBasis and _option as parsed from the DiscountBasis and Option
	 * nodes.
	 */
	public static final int Basis_OnUnitAmount = 1;
	public static final int Basis_OnPercentage = 0;

	public static final int Option_Flat = 1;
	public static final int Option_Progessive = 0;

	private UUID _id;
	private String _code;
	private int _option;
	private String _allowedPaymentForm;
	private int _discountBasis;
	private HashMap<UUID, PhysicalPaymentDiscountDetail> Details = new HashMap<UUID, PhysicalPaymentDiscountDetail>();

	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;

		String nodeName = item.getNodeName();
		String nodeValue = item.getNodeValue();
		if (nodeName.equals("Id")) {
			_id = MyDom.parseUUID(item);

		} else if (nodeName.equals("Code")) {
			_code = nodeValue;

		} else if (nodeName.equals("Option")) {
			_option = MyDom.parseInteger(item);

		} else if (nodeName.equals("AllowedPaymentForms")) {
			_allowedPaymentForm = nodeValue;

		} else if (nodeName.equals("DiscountBasis")) {
			_discountBasis = MyDom.parseInteger(item);

		} else if (nodeName.equals("Details")) {
			if (Details == null) {
				Details = new HashMap<UUID, PhysicalPaymentDiscountDetail>();
			}
			parsePhysicalPaymentDiscountDetails(item);

		} else {
			ret = false;
		}
		return ret;
	}

	private void parsePhysicalPaymentDiscountDetails(Node node) {

		// Only Add, Updated and Removed children are read; each PhysicalPaymentDiscountDetail
		// inside is parsed into a throwaway object just to learn its id, then removed, re-parsed
		// into the stored instance, or inserted.
		NodeList properties = node.getChildNodes();
		for (int i2 = 0; i2 < properties.getLength(); i2++) {
			Node item2 = properties.item(i2);
			String nodeName2 = item2.getNodeName();
			if (nodeName2.equals("Add") || nodeName2.equals("Updated")
					|| nodeName2.equals("Removed")) {
				boolean isRemoved = nodeName2.equals("Removed") ? true : false;

				NodeList properties2 = item2.getChildNodes();
				for (int pos = 0; pos < properties2.getLength(); pos++) {
					Node item3 = properties2.item(pos);

					String nodeName3 = item3.getNodeName();
					if (nodeName3
							.equalsIgnoreCase("PhysicalPaymentDiscountDetail")) {
						PhysicalPaymentDiscountDetail detail = new PhysicalPaymentDiscountDetail();
						detail.parserXml(item3);
						if (isRemoved) {
							this.Details.remove(detail.get_Id());
						} else if (this.Details.containsKey(detail.get_Id())) {
							this.Details.get(detail.get_Id()).parserXml(item3);
						} else {
							this.Details.put(detail.get_Id(), detail);
						}
					}
				}
			}
		}
	}

	public UUID get_Id() {
		return _id;
	}

	public String get_Code() {
		return _code;
	}

	public int get_PaymentDiscountOption() {
		return _option;
	}

	public String get_AllowedPaymentForm() {
		return _allowedPaymentForm;
	}

	public int get_DiscountBasis() {
		return _discountBasis;
	}

	public boolean isAllowedPaymentForm(TraderEnums.PaymentForm payform) {
		boolean ret = false;
		// A substring test: the form's name only has to appear somewhere in the allowed-forms
		// string; a null form yields false.
		if (payform != null
				&& this._allowedPaymentForm.contains(payform.toString())) {
			ret = true;
		}
		return ret;
	}

	public boolean isDiscountBasis(int basis) {
		return this._discountBasis == basis;
	}

	public List<PhysicalPaymentDiscountDetail> getDetailList() {
		// Builds a fresh sorted copy on each call, so callers may change it without touching the
		// map.
		List<PhysicalPaymentDiscountDetail> details = new ArrayList<PhysicalPaymentDiscountDetail>();
		for (PhysicalPaymentDiscountDetail detail : this.Details.values()) {
			details.add(detail);
		}
		Collections.sort(details,
				PhysicalPaymentDiscountDetail.getComparatorInstance());
		return details;
	}

	private PhysicalPaymentDiscountDetail findLastDiscountDetail(
			List<PhysicalPaymentDiscountDetail> details, BigDecimal lot) {
		PhysicalPaymentDiscountDetail detail = null;
		// Scans from the end for the last tier whose From is strictly below the lot; with tiers
		// from 0, 10 and 50, a lot of 30 picks the tier from 10 and a lot of exactly 10 the tier
		// from 0. Returns null if none qualifies.
		for (int i = details.size() - 1; i >= 0; i--) {
			if (details.get(i).get_From().compareTo(lot) < 0) {
				detail = details.get(i);
				break;
			}
		}
		return detail;
	}

	public boolean hasDiscount(TraderEnums.PaymentForm paymentForm) {
		List<PhysicalPaymentDiscountDetail> details = this.getDetailList();
		// True only when the form is allowed, at least one tier exists and the first sorted tier
		// has a discount value.
		return (this.isAllowedPaymentForm(paymentForm) && details.size() != 0) ? (details
				.get(0).get_DiscountValue() != null) : false;
	}

	public BigDecimal CalculateDiscount(BigDecimal lot,
			BigDecimal marketValue, TraderEnums.PaymentForm paymentForm) {
		BigDecimal ret;
		List<PhysicalPaymentDiscountDetail> details = this.getDetailList();

		if (!this.hasDiscount(paymentForm)) {
			ret = BigDecimal.ZERO;
		} else if (this._option == PaymentDiscountSetting.Option_Flat) {
			PhysicalPaymentDiscountDetail detail = this.findLastDiscountDetail(
					details, lot);
			ret = BigDecimal.ZERO;
			if (detail != null) {
				if (this.isDiscountBasis(PaymentDiscountSetting.Basis_OnUnitAmount)) {
					ret = lot.multiply(detail.get_DiscountValue());
				} else {
					ret = marketValue.multiply(detail.get_DiscountValue());
				}
			}
		} else if (this._option == PaymentDiscountSetting.Option_Progessive) {
			ret = BigDecimal.ZERO;
			int index = 0;
			// Progressive: each tier below the lot discounts only the part between its From and
			// the next tier's From, the last tier uncapped, stopping at the first tier the lot
			// does not exceed. Tiers from 0 at 0.01 and from 10 at 0.02, lot 30, market value 3000
			// give shares 1000 and 2000, so 10 + 40 = 50, or 0.1 + 0.4 = 0.5 per unit.
			while (index < details.size()) {
				if (lot.compareTo(details.get(index).get_From()) > 0) {
					PhysicalPaymentDiscountDetail detail = details.get(index);

					BigDecimal calculateLot = lot.subtract(detail.get_From());
					if (index < details.size() - 1) {
						BigDecimal range = ((index + 1) < details.size() ? details
								.get(index + 1).get_From() : null).subtract(detail
								.get_From());
						if (calculateLot.compareTo(range) > 0) {
							calculateLot = range;
						}
					}

					// Market value is split in proportion to the tier's share of the lot, rounded
					// half-up to five places.
					BigDecimal calculateValue = marketValue
							.multiply(calculateLot).divide(lot, 5,
									RoundingMode.HALF_UP);
					ret = ret
							.add(detail
									.get_DiscountValue()
									.multiply(
											(this
													.isDiscountBasis(PaymentDiscountSetting.Basis_OnUnitAmount)) ? calculateLot
													: calculateValue));
				} else {
					break;
				}
				index++;
			}
		} else {
			ret = BigDecimal.ZERO;
		}
		return ret;
	}
}
