/*
 * Price settings parsed by exact, case-sensitive tag name, where setValue reports false for any
 * tag it does not know. Two helpers derive values from the Denominator: getDecimal gives the
 * number of decimal places, and getPriceStep gives the price step.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;

import org.w3c.dom.Node;

public class PriceSetting extends BMessage {

	public double AcceptCloseLmtVariation;
	public double AcceptIfDoneVariation;
	public double AcceptLmtVariation;
	public int AcceptDQVariation;
	public int NumeratorUnit;
	public int Denominator;
	public double quotePolicySpread;

    @Override
    public boolean setValue(Node childNode){

        boolean ret = true;
        String tag = childNode.getNodeName();
        if(tag.equals("QuotePolicySpread")){
            quotePolicySpread = MyDom.parseDouble(childNode);
        }
        else if(tag.equals("AcceptLmtVariation")){
            AcceptLmtVariation = MyDom.parseDouble(childNode);
        }
        else if(tag.equals("AcceptCloseLmtVariation")){
            AcceptCloseLmtVariation = MyDom.parseDouble(childNode);
        }
        else if(tag.equals("AcceptIfDoneVariation")){
            AcceptIfDoneVariation = MyDom.parseDouble(childNode);
        }
        else if(tag.equals("AcceptDQVariation")){
            AcceptDQVariation = MyDom.parseInteger(childNode);
        }
        else if(tag.equals("NumeratorUnit")){
            NumeratorUnit = MyDom.parseInteger(childNode);
        }
        else if(tag.equals("Denominator")){
            Denominator = MyDom.parseInteger(childNode);
        }
        else{
            ret = false;
        }
        return ret;
    }

	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}
	
	/**
	 * Uses one less than the number of decimal digits in Denominator. For example, 1000 gives
	 * "1000", which is 4 characters, so the result is 3; a Denominator of 0 gives 0.
	 */
	public int getDecimal()
	{
		String temp = Integer.toString(this.Denominator,10);
		int ret = temp.length();
		return ret>0?ret-1:0;			
	}
	
	/**
	 * Divides the NumeratorUnit field by the Denominator field, so 1 and 100 give 0.01. Because no
	 * MathContext is given, a Denominator of 0 throws ArithmeticException, and so does a quotient
	 * that does not terminate, such as 1/3.
	 */
	public BigDecimal getPriceStep(int numeratorUnit,int denominator)
	{
		return new BigDecimal(this.NumeratorUnit).divide(new BigDecimal(this.Denominator));
	}

	public int getAcceptDQVariation() {
		return AcceptDQVariation;
	}
}
