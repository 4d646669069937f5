/*
 * One instalment option of a policy, identified by period and frequence and parsed from XML node
 * values by setValue. getHashKey turns the pair into a "period,frequence" string, the same form
 * GetKey builds for lookups, and compareTo orders details by period. isInvalidDownPayment checks a
 * down payment against the parsed minimum and maximum.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.UUID;

import org.w3c.dom.Node;

public class InstalmentPolicyDetail extends BMessage implements Comparable<InstalmentPolicyDetail> , IHashMapAbleMessage {	
	/**
	 * Frequence codes stored in _frequence; TillPayoff (-1) paired with Period_Prepay marks the
	 * advance-payment option that InstalmentSetting looks up.
	 */
	public static final int Frequence_TwoWeeks = 2;	
	public static final int Frequence_Month = 0;
	public static final int Frequence_Season = 1;
	public static final int Frequence_Year = 3;
	public static final int Period_InstalmentMin = 1;
	
	
	public static final int Frequence_TillPayoff = -1;
	public static final int Period_Prepay = 1;
	
	public int get_Period() {
		return _period;
	}
	public int get_Frequence() {
		return _frequence;
	}
	public TraderEnums.DownPaymentBasis get_DownPaymentBasis() {
		return _downPaymentBasis;
	}
	public BigDecimal get_MinDownPayment() {
		return _minDownPayment;
	}
	public BigDecimal get_MaxDownPayment() {
		return _maxDownPayment;
	}
	public BigDecimal get_InterestRate() {
		return _interestRate;
	}
	public TraderEnums.AdministrationFeeBase get_AdministrationFeeBase() {
		return _administrationFeeBase;
	}
	public BigDecimal get_AdministrationFee() {
		return _administrationFee;
	}
	public TraderEnums.ContractTerminateType get_ContractTerminateType() {
		return _contractTerminateType;
	}
	public BigDecimal get_ContractTerminateFee() {
		return _contractTerminateFee;
	}
	public boolean get_IsActive() {
		return _isActive;
	}

	/**
	 * Fields stay at their defaults until setValue runs; _isActive starts true.
	 */
	public InstalmentPolicyDetail(UUID instalmentPolicyId)
	{
		super();
		this.instalmentPolicyId = instalmentPolicyId;
	}	
	
	
	public int _period;
	public int _frequence;
	public boolean _isActive = true;
	public TraderEnums.DownPaymentBasis _downPaymentBasis;	
	
	public BigDecimal _minDownPayment;
	public BigDecimal _maxDownPayment;
	public BigDecimal _interestRate;
	
	public TraderEnums.AdministrationFeeBase _administrationFeeBase;				
	public BigDecimal _administrationFee;
	
	public TraderEnums.ContractTerminateType _contractTerminateType;
	public BigDecimal _contractTerminateFee;

	private UUID instalmentPolicyId;
	
	@Override
	public boolean setValue(Node item) {
		String k = item.getNodeName();		
		// Values come from the node's own value; a malformed or missing number outside the Id
		// branch throws out of this method, while Id errors are only printed.
		String v = item.getNodeValue();
		
		boolean ret = true;
		if (k.equals("Id"))
		{
			// Id has the form "period,frequence"
			try
			{
				// Example: "12,0" sets period 12 and frequence 0; with fewer than two parts the
				// exception is printed and a part already parsed stays set.
				String[] s = v.split(",");
				this._period= Integer.parseInt(s[0]);
				this._frequence= Integer.parseInt(s[1]);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (k.equals("IsActive"))
			_isActive = Boolean.valueOf(v);		
		else if (k.equals("Period"))
			_period= Integer.parseInt(v);
		else if (k.equals("Frequence"))
			_frequence= Integer.parseInt(v);		
		else if (k.equals("MinDownPayment"))
			_minDownPayment = new BigDecimal(v);
		else if (k.equals("MaxDownPayment"))
			_maxDownPayment = new BigDecimal(v);		
		else if (k.equals("InterestRate"))
			_interestRate = new BigDecimal(v);						
		else if (k.equals("AdministrationFeeBase"))		
			_administrationFeeBase = MyDom.parseEnumsName(v, TraderEnums.AdministrationFeeBase.class);
		else if (k.equals("DownPaymentBasis"))
			_downPaymentBasis = MyDom.parseEnumsName(v, TraderEnums.DownPaymentBasis.class);
		else if (k.equals("AdministrationFee"))		
			_administrationFee = new BigDecimal(v);				
		else if (k.equals("ContractTerminateType"))		
			_contractTerminateType = MyDom.parseEnumsName(v, TraderEnums.ContractTerminateType.class);
		else if (k.equals("ContractTerminateFee"))		
			_contractTerminateFee = new BigDecimal(v);				
		else			
			ret = false;
		return ret;
	}
	
	@Override
	public int compareTo(InstalmentPolicyDetail ipd) {
		// Ascending by period only; details with equal period but different frequence compare as
		// equal.
		return this._period - ipd._period;
	}
	
	@Override
	public String getHashKey()
	{
		return GetKey(_period, _frequence);
	}
	
	/**
	 * Example: GetKey(1, -1) gives "1,-1", the advance-payment key.
	 */
	public static String GetKey(int period, int frequence)
	{
		return period + "," + frequence;
	}

	public UUID getInstalmentPolicyId() {
		return instalmentPolicyId;
	}

	public void setInstalmentPolicyId(UUID instalmentPolicyId) {
		this.instalmentPolicyId = instalmentPolicyId;
	}

	/**
	 * Bounds are inclusive: with min 10 and max 50, 50 is accepted while 50.01 or 9.99 are
	 * rejected; both bounds must have been parsed first.
	 */
	public boolean isInvalidDownPayment(BigDecimal dowanPayment) {
		return (dowanPayment == null || this._maxDownPayment.compareTo(dowanPayment) < 0 || this._minDownPayment.compareTo(dowanPayment) > 0);
	}
	@Override
	public IHashMapAbleMessage getNewInstance() {		
		// Blank detail bound to the same policy id, with no parsed fields copied.
		return new InstalmentPolicyDetail(this.instalmentPolicyId);
	}
}
