/*
 * Holds what InstalmentCaculator.calculate builds. All three totals are stored, but only the row
 * list can be read back, and it is the caller's own list rather than a copy.
 */
package com.zenviro.trader.data;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A repayment schedule with its totals.
 */
public class InstalmentCaculateResult {
	private BigDecimal totalPrincipal;
	private BigDecimal totalInterest;
	/**
	 * The calculator passes totalPrincipal plus totalInterest, so a loan of 1000 with 30 interest
	 * stores 1030.
	 */
	private BigDecimal totalAmount;
	private ArrayList<InstalmentDetail> instalmentDetails;

	public InstalmentCaculateResult(BigDecimal totalPrincipal, BigDecimal totalInterest, BigDecimal totalAmount, ArrayList<InstalmentDetail> instalmentDetails) {
		this.totalPrincipal = totalPrincipal;
		this.totalInterest = totalInterest;
		this.totalAmount = totalAmount;
		this.instalmentDetails = instalmentDetails;
	}

	public ArrayList<InstalmentDetail> get_InstalmentDetails() {
		return instalmentDetails;
	}
}
