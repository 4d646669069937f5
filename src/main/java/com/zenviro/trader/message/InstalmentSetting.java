/*
 * Instalment policy settings parsed from XML, including a map of policy details keyed by
 * "period,frequence". Allowed instalment and recalculation types are kept as raw strings and
 * tested by substring, which drives the default-type choices. Query methods filter the detail map
 * by active flag and frequence and sort results by period, and parserXml stamps the policy id onto
 * every parsed detail.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

public class InstalmentSetting extends BMessage
{		
	public UUID InstalmentPolicyId;	
	public String AllowedInstalmentTypes;
	public String RecalculateRateTypes;
	public boolean IsDownPayAsFirstPay;
	public TraderEnums.AllowCloseInstalment AllowClose;

	public TraderEnums.AdvancePayment _advancePayment;
		
	public BigDecimal ValueDiscountAsMargin;
	
	/**
	 * Looked up with InstalmentPolicyDetail.GetKey strings, so a period and frequence pair finds
	 * its detail directly.
	 */
	public HashMap<String, InstalmentPolicyDetail> InstalmentPolicyDetails = new HashMap<String, InstalmentPolicyDetail>();
	
	public boolean isInstalmentTypeAllowed(TraderEnums.InstalmentType instalmentType){
		// A substring test on the raw text; null text allows no type.
		return this.AllowedInstalmentTypes!=null && this.AllowedInstalmentTypes.contains(instalmentType.toString());
	}
	
	public TraderEnums.InstalmentType getDefaultInstalmentType(){
		// Prefers EqualPrincipal, then EqualInstalment, and falls back to FullAmount even when
		// FullAmount is not listed.
		return isInstalmentTypeAllowed(TraderEnums.InstalmentType.EqualPrincipal) ? TraderEnums.InstalmentType.EqualPrincipal : 
			(isInstalmentTypeAllowed(TraderEnums.InstalmentType.EqualInstalment) ? TraderEnums.InstalmentType.EqualInstalment : TraderEnums.InstalmentType.FullAmount);
	}

	public TraderEnums.RecalculateRateType getDefaultRecalculateRateType(){
		// NextMonth when listed, otherwise NextYear without checking that NextYear is listed.
		return isRecalculateRateTypeAllowed(TraderEnums.RecalculateRateType.NextMonth) ? TraderEnums.RecalculateRateType.NextMonth : TraderEnums.RecalculateRateType.NextYear;
	}
	
	public boolean isRecalculateRateTypeAllowed(TraderEnums.RecalculateRateType recalculateRateType){
		return this.RecalculateRateTypes!=null && this.RecalculateRateTypes.contains(recalculateRateType.toString());
	}

	public InstalmentPolicyDetail getInstalmentPolicyDetail(int period, int frequence){
		return InstalmentPolicyDetails.get(InstalmentPolicyDetail.GetKey(period, frequence));
	}
	
	public InstalmentPolicyDetail getAdvancePaymentDetail(){
		return InstalmentPolicyDetails.get(InstalmentPolicyDetail.GetKey(InstalmentPolicyDetail.Period_Prepay, InstalmentPolicyDetail.Frequence_TillPayoff));
	}

	/**
	 * Only active details with exactly this frequence, ascending by period; an empty list when
	 * none match.
	 */
	public List<InstalmentPolicyDetail> getActiveInstalmentDetails(int frequence){
		List<InstalmentPolicyDetail> ret = new ArrayList<InstalmentPolicyDetail>();
		for (InstalmentPolicyDetail d : InstalmentPolicyDetails.values())
		{
			if (d.get_IsActive() && d.get_Frequence() == frequence)
			{
				ret.add(d);
			}
		}
		Collections.sort(ret);
		return ret;
	}
	
	/**
	 * Every active detail except till-payoff ones, across all other frequences, sorted by period.
	 */
	public List<InstalmentPolicyDetail> getActiveInstalmentPayDetails(){
		List<InstalmentPolicyDetail> ret = new ArrayList<InstalmentPolicyDetail>();
		for (InstalmentPolicyDetail d : InstalmentPolicyDetails.values())
		{
			if (d.get_IsActive() && d.get_Frequence() != InstalmentPolicyDetail.Frequence_TillPayoff)
			{
				ret.add(d);
			}
		}
		Collections.sort(ret);
		return ret;
	}

	@Override
	public void parserXml(Node node)
	{
		// setValue builds the detail prototype from whatever InstalmentPolicyId holds at that
		// moment, which is null if that field has not been set yet; the loop below gives every
		// detail the final id.
		super.parserXml(node);
		// propagate the policy id to the parsed details
		for (InstalmentPolicyDetail d : this.InstalmentPolicyDetails.values())
		{
			d.setInstalmentPolicyId(this.InstalmentPolicyId);
		}
	}

	
	@Override
	public boolean setValue(Node item) {
		String k = item.getNodeName();		
		String v = item.getNodeValue();
		boolean ret = true;
		// InstalmentPolicyId matches case-sensitively while every other name ignores case; unknown
		// names return false.
		if (k.equals("InstalmentPolicyId"))
			InstalmentPolicyId = MyDom.parseUUID(item);
		else if (k.equalsIgnoreCase("AllowedInstalmentTypes"))
			AllowedInstalmentTypes = v;
		else if (k.equalsIgnoreCase("RecalculateRateTypes"))
			RecalculateRateTypes = v;		
		else if (k.equalsIgnoreCase("AllowClose"))
			AllowClose = MyDom.parseEnumsType(item, TraderEnums.AllowCloseInstalment.class);
		else if (k.equalsIgnoreCase("IsDownPayAsFirstPay"))
			IsDownPayAsFirstPay = MyDom.parseBool(item);
		else if (k.equalsIgnoreCase("ValueDiscountAsMargin"))
			ValueDiscountAsMargin = MyDom.parseBigDecimal(item);
		else if (k.equalsIgnoreCase("InstalmentPolicyDetails"))
		{
			// The new detail passed here carries the id current at this point; parserXml later
			// overwrites it on each map entry.
			BMessage.parseValuesToMap(this.InstalmentPolicyDetails , item, new InstalmentPolicyDetail(this.InstalmentPolicyId), "InstalmentPolicyDetail");
		}
		else if (k.equalsIgnoreCase("AdvancePayment"))
			this._advancePayment = MyDom.parseEnumsType(item, TraderEnums.AdvancePayment.class);		
		else			
			ret = false;
		return ret;
	}

	/**
	 * Unlike getActiveInstalmentPayDetails, ignores the active flag; returns the non-till-payoff
	 * detail with the smallest period, or null when there is none.
	 */
	public InstalmentPolicyDetail getDefaultInstalmentPayDetails() {
		List<InstalmentPolicyDetail> ret = new ArrayList<InstalmentPolicyDetail>();
		for (InstalmentPolicyDetail d : InstalmentPolicyDetails.values())
		{
			if (d.get_Frequence() != InstalmentPolicyDetail.Frequence_TillPayoff)
			{
				ret.add(d);
			}
		}
		Collections.sort(ret);
		return ret.size() > 0 ? ret.get(0) : null;
	}


	public TraderEnums.AdvancePayment get_AdvancePayment() {
		return _advancePayment;
	}

	public UUID get_InstalmentPolicyId() {
		return InstalmentPolicyId;
	}
	
	public boolean isFrequenceTypeAllowed(int frequence){
		// True as soon as one active detail has this frequence; inactive details do not count.
		for (InstalmentPolicyDetail d : InstalmentPolicyDetails.values())
		{
			if (d.get_IsActive() && d.get_Frequence() == frequence)
			{
				return true;
			}
		}
		return false;
	}

}
