/*
 * Holds one currency's fund figures for a trading account, filled from XML nodes through setValue
 * and turned into derived and display values. CalculateInit derives Floating and recomputes
 * Equity, so Floating stays unset until it runs and Equity reflects later changes only after it
 * runs again. Display scale comes from defScale, which setDecimals() reads from the account
 * currency matching Id before rounding the stored amounts. String getters format through
 * DecimalHelper at defScale. Rate, credit and net asset values read the account through
 * getAccount, and only account-level funds (isAccountFund) report a rate or credit.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.util.DecimalHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import org.w3c.dom.Node;

public class Fund extends BMessage implements MessagePackable
{
	public UUID Id;
	public BigDecimal Balance;
	public BigDecimal Equity;
	public BigDecimal UsableMargin;
	public BigDecimal Necessary;
	public BigDecimal InterestPLFloat;
	public BigDecimal StoragePLFloat;
	public BigDecimal TradePLFloat;
	public BigDecimal InterestPLNotValued;
	public BigDecimal StoragePLNotValued;
	public BigDecimal TradePLNotValued;	
	public BigDecimal FrozenFund = BigDecimal.ZERO;
	public BigDecimal TotalPaidAmount = BigDecimal.ZERO;
	
	public BigDecimal PartialPaymentPhysicalNecessary = BigDecimal.ZERO;
	
	public BigDecimal ValueAsMargin = BigDecimal.ZERO;
	private BigDecimal totalPledge = BigDecimal.ZERO;
	private BigDecimal totalUnpaidAmount = BigDecimal.ZERO;
	/**
	 * Stays null until CalculateInit runs; getFloatingValue turns null into zero, while
	 * getFloating hands the field to the formatter as is.
	 */
	private BigDecimal Floating;
	/**
	 * Decimal places used by every formatter and by getUsableValue; 2 until setDecimals or
	 * setDefScale changes it.
	 */
	private int defScale = 2;
	/**
	 * Only read by getUnclearAmountValue in this class.
	 */
	private BigDecimal UnclearAmount = BigDecimal.ZERO;
	/**
	 * Set by the boolean constructor or setAccountFund; gates getRate and getCreditAmount.
	 */
	private boolean isAccountFund = false;
	
	/**
	 * Starts with a random Id and zero amounts, but UsableMargin is left null until a UsableMargin
	 * node is parsed.
	 */
	public Fund()
	{
		super();
		Id = UUID.randomUUID();
		Balance = BigDecimal.ZERO;
		Equity = BigDecimal.ZERO;
		Necessary = BigDecimal.ZERO;
		InterestPLFloat = BigDecimal.ZERO;
		StoragePLFloat = BigDecimal.ZERO;
		TradePLFloat = BigDecimal.ZERO;
		InterestPLNotValued = BigDecimal.ZERO;
		StoragePLNotValued = BigDecimal.ZERO;
		TradePLNotValued = BigDecimal.ZERO;
		PartialPaymentPhysicalNecessary = BigDecimal.ZERO;
	}
	
	public Fund(boolean isAccountFund)
	{
		this();
		this.isAccountFund = isAccountFund;
	}
	
	public boolean isAccountFund() {
		return isAccountFund;
	}

	public void setAccountFund(boolean isAccountFund) {
		this.isAccountFund = isAccountFund;
	}

	@Override
	public boolean setValue(Node item)
	{
		
		// Dispatches on the element name with exact, case-sensitive matching; any name not listed
		// returns false and leaves every field untouched.
		String k = item.getNodeName();
		boolean ret = true;

		if (k.equals("Id"))
			this.Id = MyDom.parseUUID(item);
		else if (k.equals("Balance"))
			this.Balance = MyDom.parseBigDecimal(item);
		else if (k.equals("Equity"))
			this.Equity = MyDom.parseBigDecimal(item);
		else if (k.equals("InterestPLFloat"))
			this.InterestPLFloat = MyDom.parseBigDecimal(item);
		else if (k.equals("InterestPLNotValued"))
			this.InterestPLNotValued = MyDom.parseBigDecimal(item);
		else if (k.equals("Necessary"))
			this.Necessary = MyDom.parseBigDecimal(item);
		else if (k.equals("StoragePLFloat"))
			this.StoragePLFloat = MyDom.parseBigDecimal(item);
		else if (k.equals("StoragePLNotValued"))
			this.StoragePLNotValued = MyDom.parseBigDecimal(item);
		else if (k.equals("TradePLFloat"))
			this.TradePLFloat = MyDom.parseBigDecimal(item);
		else if (k.equals("TradePLNotValued"))
			this.TradePLNotValued = MyDom.parseBigDecimal(item);
		else if (k.equals("UsableMargin"))
			this.UsableMargin = MyDom.parseBigDecimal(item);
		else if (k.equals("FrozenFund"))
			this.FrozenFund = MyDom.parseBigDecimal(item);
		else if (k.equals("TotalPaidAmount"))
			this.TotalPaidAmount = MyDom.parseBigDecimal(item);
		else if (k.equals("PartialPaymentPhysicalNecessary"))
			this.PartialPaymentPhysicalNecessary = MyDom.parseBigDecimal(item);
		else if (k.equals("ValueAsMargin"))
			this.ValueAsMargin = MyDom.parseBigDecimal(item);
		else
			ret = false;
		return ret;
		
	}
	@Override
	public void parserXml(Node node){
		super.parserXml(node);
	}

	/**
	 * Synchronized together with setDecimals(int) so a rescale cannot interleave with the
	 * recomputation. Example: Balance 1000, TradePLFloat 50, InterestPLFloat -5, StoragePLFloat -2
	 * and all other terms zero give Floating 43 and Equity 1043.
	 */
	public synchronized void CalculateInit(){
		//Equity = Balance + Floating + NotValued + TotalPaidAmount + ValueAsMargin.
		Floating = TradePLFloat.add(InterestPLFloat).add(StoragePLFloat);
		Equity = Balance.add(Floating).add(InterestPLNotValued).add(StoragePLNotValued).add(TradePLNotValued).add(TotalPaidAmount).add(ValueAsMargin);
	}

	/**
	 * Rounds half-up to scale, so 12.345 becomes 12.35 at scale 2; Necessary, Floating, the
	 * not-valued P/L and the other amounts keep their parsed scale.
	 */
	private synchronized void setDecimals(int scale){
		defScale = scale;
		Balance = Balance.setScale(scale, RoundingMode.HALF_UP);
		TradePLFloat = TradePLFloat.setScale(scale, RoundingMode.HALF_UP);
		InterestPLFloat = InterestPLFloat.setScale(scale, RoundingMode.HALF_UP);
		StoragePLFloat = StoragePLFloat.setScale(scale, RoundingMode.HALF_UP);
		Equity = Equity.setScale(scale, RoundingMode.HALF_UP);
	}

	public int getDefScale(){
		return defScale;
	}

	public void setDefScale(int defScale) {
		this.defScale = defScale;
	}
	
	/**
	 * Looks up the account currency whose id equals this fund's Id, so Id must already be a
	 * currency id; then rescales the stored amounts.
	 */
	public void setDecimals(){
		defScale = TraderApplication.getTrader().mTraderData.getAccount().getCurrency(Id).Decimals;
		setDecimals(defScale);
	}

	public BigDecimal getEquityValue(){
		return Equity;
	}
	
	public BigDecimal getFloatingValue(){
		if (Floating == null)
			Floating = BigDecimal.ZERO;
		
		return Floating;
	}

	public BigDecimal getBalanceValue(){
		return Balance;
	}
	
	/**
	 * Required margin including the physical partial-payment requirement, e.g. Necessary 300 plus
	 * 50 gives 350.
	 */
	public BigDecimal getNecessaryValue(){
		return Necessary.add(PartialPaymentPhysicalNecessary);
	}
	
	public BigDecimal getUnclearAmountValue(){
		return UnclearAmount;
	}
	
	public BigDecimal getNecessaryForPartialPayValue(){
		return PartialPaymentPhysicalNecessary;
	}

	/**
	 * Equity minus getNecessaryValue, rounded half-up; zero at defScale when Equity or Necessary
	 * is null. Example: Equity 1000, Necessary 300, partial 50, scale 2 gives 650.00.
	 */
	public BigDecimal getUsableValue(){
		return (Equity != null && Necessary != null) ? Equity.subtract(getNecessaryValue()).setScale(defScale, RoundingMode.HALF_UP) : BigDecimal.ZERO.setScale(defScale);
	}

	/**
	 * Unlike getUsableValue, starts from getNetAssetValue, which adds the account credit for the
	 * account's own currency; the empty string is returned only when the net asset is null.
	 */
	public String getUsable(){
		String s = "";
		if (getNetAssetValue() != null && getNecessaryValue() != null)
		{
			BigDecimal usableValue = getNetAssetValue().subtract(getNecessaryValue());
			s = DecimalHelper.format(usableValue, defScale);
		}
		return s;
	}

	public String getEquity(){
		return DecimalHelper.format(Equity, defScale);
	}

	public String getBalance(){
		return DecimalHelper.format(Balance, defScale);
	}

	public String getFloating(){
		return DecimalHelper.format(Floating, defScale);
	}

	public String getNecessary(){
		return DecimalHelper.format(Necessary, defScale);
	}

	/**
	 * Margin ratio as a percentage; empty for non-account funds, null Equity, or a requirement of
	 * zero or less. The quotient keeps four decimals before scaling, e.g. Equity 1500 over 600
	 * gives 2.5000, times 100 at scale 2 is 250.00%. When the account settings include credit, the
	 * credit amount is added to Equity first.
	 */
	public String getRate(){
		if(this.isAccountFund)
		{
			BigDecimal necessary = getNecessaryValue();
			if (Equity != null && getNecessaryValue() != null && necessary.compareTo(BigDecimal.ZERO) > 0)
			{
				if (getAccount().getSettings().isRatioIncludeCredit())
				{
					BigDecimal rate = Equity.add(getAccount().getCreditAmount()).divide(necessary, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(defScale, RoundingMode.HALF_UP);
					return rate.toString() + "%";
				}
				else
				{
					BigDecimal rate = Equity.divide(necessary, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(defScale, RoundingMode.HALF_UP);
					return rate.toString() + "%";
				}
			}
		}
		return "";
	}

	
	public void setTotalUnpaidAmount(BigDecimal totalUnpaidAmount) {
		this.totalUnpaidAmount = totalUnpaidAmount;
	}

	public BigDecimal getTotalPaidAmount() {
		return TotalPaidAmount;
	}
	
	public String getTotalPaidAmountString() {
		return DecimalHelper.format(TotalPaidAmount, defScale);
	}

	/**
	 * @return the totalPledge
	 */
	public BigDecimal getTotalPledge() {
		return totalPledge;
	}
	public String getTotalPledgeString() {
		return DecimalHelper.format(totalPledge, defScale);
	}

	public BigDecimal getTotalUnpaidAmount() {
		return totalUnpaidAmount;
	}
	
	public String getTotalUnpaidAmountString() {
		return DecimalHelper.format(totalUnpaidAmount, defScale);
	}

	public BigDecimal getValueAsMargin() {
		return ValueAsMargin;
	}

	public void setValueAsMargin(BigDecimal valueAsMargin) {
		ValueAsMargin = valueAsMargin;
		Log.d("ValueAsMargin", "Set  ID " + Id.toString() + " valueAsMargin = " + valueAsMargin);
	}

	/**
	 * Accumulates instead of replacing, so repeated calls sum; Equity only reflects the new total
	 * after CalculateInit runs again.
	 */
	public void addValueAsMargin(BigDecimal valueAsMargin) {
		ValueAsMargin = ValueAsMargin.add(valueAsMargin);
		Log.d("ValueAsMargin", "Set  ID " + Id.toString() + " valueAsMargin = " + ValueAsMargin);
	}
	
	public String getValueAsMarginString() {
		{
			String valueAsMargin = DecimalHelper.format(ValueAsMargin, defScale);
			Log.d("ValueAsMargin", "Get  ID " + Id.toString() + " ValueAsMargin = " + valueAsMargin);
			return valueAsMargin;
		}
	}

	public String getPartialPaymentPhysicalNecessaryString() {
		return DecimalHelper.format(PartialPaymentPhysicalNecessary, defScale);
	}

	public BigDecimal getPhysicalNecessary() {
		return PartialPaymentPhysicalNecessary;
	}

	public void setPhysicalNecessary(BigDecimal physicalNecessary) {
		this.PartialPaymentPhysicalNecessary = physicalNecessary;
	}

	/**
	 * @return the frozenFund
	 */
	public BigDecimal getFrozenFund() {
		return FrozenFund;
	}

	/**
	 * @return the frozenFund String
	 */
	public String getFrozenFundString() {
		return DecimalHelper.format(FrozenFund, defScale);
	}

	public String getCreditAmount(){
		return isAccountFund ? getAccount().getCreditAmountString() : "";
	}
	
	/**
	 * For the account's base currency, adds the account credit to Equity unless Equity is null or
	 * zero; any other currency returns Equity as is.
	 */
	private BigDecimal getNetAssetValue()
	{
		BigDecimal nav = BigDecimal.ZERO;
		if (Id.equals(getAccount().getCurrency().getId()))
		{
			nav = Equity;
			if (nav != null && nav.signum() != 0)
			{
				nav = nav.add(getAccount().getCreditAmount());
			}
		}
		else
		{
			nav = Equity;
		}
		return nav;
	}
	
	public String getNetAsset(){
		BigDecimal nav = getNetAssetValue();
		// Returns the literal "0" unformatted when nav is null or is the BigDecimal.ZERO instance
		// itself; any other value, including a zero of another scale, is formatted.
		return nav != null && nav != BigDecimal.ZERO ? DecimalHelper.format(nav, defScale) : "0";
	}

}
