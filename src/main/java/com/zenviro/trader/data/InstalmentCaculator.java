package com.zenviro.trader.data;

import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.InstalmentPolicyDetail;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Repayment schedules of a loan over a number of periods. The interest rate is a yearly fraction
 * (0.05 = 5 %), shared out over the periods of a year at the given frequence. Amounts are rounded
 * to decimals, and the last instalment takes what is left of the principal, so the principal
 * parts add up to the loan exactly. The currency is not used (callers pass null).
 */
public class InstalmentCaculator {

	/**
	 * Equal instalments (annuity): every period pays the same amount, interest on the balance
	 * first and the rest off the principal.
	 */
	public static InstalmentCaculateResult CalculateEqualInstalment(Currency currency, BigDecimal loanAmount, int frequence, int periods, BigDecimal interestRate, int decimals) {
		BigDecimal rate = getPeriodRate(interestRate, frequence);
		BigDecimal payment;
		if (rate.signum() == 0) {
			payment = loanAmount.divide(BigDecimal.valueOf(periods), decimals, RoundingMode.HALF_UP);
		} else {
			// loan * r * (1 + r)^n / ((1 + r)^n - 1)
			BigDecimal growth = BigDecimal.ONE.add(rate).pow(periods, MathContext.DECIMAL64);
			payment = loanAmount.multiply(rate).multiply(growth).divide(growth.subtract(BigDecimal.ONE), decimals, RoundingMode.HALF_UP);
		}
		return calculate(loanAmount, periods, rate, decimals, payment);
	}

	/**
	 * Equal principal: every period pays the same part of the principal plus the interest on the
	 * balance.
	 */
	public static InstalmentCaculateResult CalculateEqualPrincipal(Currency currency, BigDecimal loanAmount, int frequence, int periods, BigDecimal interestRate, int decimals) {
		return calculate(loanAmount, periods, getPeriodRate(interestRate, frequence), decimals, null);
	}

	/**
	 * With a payment the principal part is the payment less the interest; without one it is an
	 * equal share of the loan.
	 */
	private static InstalmentCaculateResult calculate(BigDecimal loanAmount, int periods, BigDecimal rate, int decimals, BigDecimal payment) {
		ArrayList<InstalmentDetail> details = new ArrayList<InstalmentDetail>();
		BigDecimal share = loanAmount.divide(BigDecimal.valueOf(periods), decimals, RoundingMode.DOWN);
		BigDecimal balance = loanAmount;
		BigDecimal totalInterest = BigDecimal.ZERO;
		for (int i = 1; i <= periods; i++) {
			BigDecimal interest = balance.multiply(rate).setScale(decimals, RoundingMode.HALF_UP);
			BigDecimal principal = payment == null ? share : payment.subtract(interest);
			if (i == periods || principal.compareTo(balance) > 0) {
				principal = balance;
			}
			details.add(new InstalmentDetail(i, principal, interest, decimals));
			balance = balance.subtract(principal);
			totalInterest = totalInterest.add(interest);
		}
		return new InstalmentCaculateResult(loanAmount, totalInterest, loanAmount.add(totalInterest), details);
	}

	private static BigDecimal getPeriodRate(BigDecimal interestRate, int frequence) {
		int periodsPerYear;
		switch (frequence) {
		case InstalmentPolicyDetail.Frequence_Season:
			periodsPerYear = 4;
			break;
		case InstalmentPolicyDetail.Frequence_TwoWeeks:
			periodsPerYear = 26;
			break;
		case InstalmentPolicyDetail.Frequence_Year:
			periodsPerYear = 1;
			break;
		default: // Frequence_Month
			periodsPerYear = 12;
			break;
		}
		return interestRate.divide(BigDecimal.valueOf(periodsPerYear), MathContext.DECIMAL64);
	}
}
