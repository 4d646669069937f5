/*
 * Holds one instalment of a payment plan: its sequence number, principal, interest and their
 * total, paid and planned dates, status and currency. Amounts are rounded HALF_UP to the decimals
 * setting when they are stored.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.TraderEnums;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class InstalmentDetail {

    /**
     * Scale used by the setters. Changing it later does not rescale amounts already stored, only
     * those set afterwards.
     */
    private int decimals = 2;
    private int sequence;
    private BigDecimal principal;
    private BigDecimal interest;
    /**
     * The total of principal and interest. Only the four-argument constructor computes it;
     * setPrincipal and setInterest leave it unchanged.
     */
    private BigDecimal debitInterest;
    private Date paidDateTime;
    private Date paymentDateTimeOnPlan;
    private TraderEnums.InstalmentDetailStatus status;
    private Currency currency;

    public InstalmentDetail() {
    }

    /**
     * Rounds each part first and then adds them. For example, principal 100.005 and interest 1.234
     * with decimals 2 become 100.01 and 1.23, and debitInterest becomes 101.24. Null amounts throw
     * NullPointerException.
     */
    public InstalmentDetail(int sequence, BigDecimal principal, BigDecimal interest, int decimals) {
        this.sequence = sequence;
        this.principal = principal.setScale(decimals, RoundingMode.HALF_UP);
        this.interest = interest.setScale(decimals, RoundingMode.HALF_UP);
        this.debitInterest = this.principal.add(this.interest).setScale(decimals, RoundingMode.HALF_UP);
        this.decimals = decimals;
    }

    /**
     * Paid status depends only on whether a paid date is set; status is not consulted.
     */
    public boolean isPaid() {
        return this.paidDateTime != null;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public BigDecimal getPrincipal() {
        return principal;
    }

    public void setPrincipal(BigDecimal principal) {
        this.principal = principal.setScale(decimals, RoundingMode.HALF_UP);
    }

    public BigDecimal getInterest() {
        return interest;
    }

    public void setInterest(BigDecimal interest) {
        this.interest = interest.setScale(decimals, RoundingMode.HALF_UP);
    }

    public BigDecimal getDebitInterest() {
        return debitInterest;
    }

    public void setDebitInterest(BigDecimal debitInterest) {
        this.debitInterest = debitInterest.setScale(decimals, RoundingMode.HALF_UP);
    }

    public Date getPaidDateTime() {
        return paidDateTime;
    }

    public void setPaidDateTime(Date paidDateTime) {
        this.paidDateTime = paidDateTime;
    }

    public Date getPaymentDateTimeOnPlan() {
        return paymentDateTimeOnPlan;
    }

    public void setPaymentDateTimeOnPlan(Date paymentDateTimeOnPlan) {
        this.paymentDateTimeOnPlan = paymentDateTimeOnPlan;
    }

    public TraderEnums.InstalmentDetailStatus getStatus() {
        return status;
    }

    public void setStatus(TraderEnums.InstalmentDetailStatus status) {
        this.status = status;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }


}
