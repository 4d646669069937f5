/*
 * Lot size limits for an order, read from XML as Max, Min, Default, Step and Decimals.
 * getDefaultLot clamps a requested lot to Min and Max and snaps an in-range lot to a multiple of
 * Step.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.w3c.dom.Node;

public class LotSetting extends BMessage
{
	public BigDecimal Max;
	public BigDecimal Min;
	public BigDecimal Default;
	public BigDecimal Step;
	public int Decimals;
	public LotSetting()
	{
		this(BigDecimal.ZERO);
		
	}
	/**
	 * Sets all three bounds to v and Step to zero. Step must be nonzero before getDefaultLot gets
	 * an in-range lot, because that branch divides by it.
	 */
	public LotSetting(BigDecimal v)
	{
		this.Max = v;
		this.Min = v;
		this.Default = v;
		this.Step = BigDecimal.ZERO;
		
	}
	@Override
	public boolean setValue(Node item)
	{
		boolean ret = true;
		String nodeName = item.getNodeName();
		if(nodeName.equals("Max"))
		{
			this.Max = MyDom.parseBigDecimal(item);
		}
		else if(nodeName.equals("Min"))
		{
			this.Min = MyDom.parseBigDecimal(item);
		}
		else if(nodeName.equals("Default"))
		{
			this.Default = MyDom.parseBigDecimal(item);
		}
		else if(nodeName.equals("Step"))
		{
			this.Step = MyDom.parseBigDecimal(item);
		}
		else if(nodeName.equals("Decimals"))
		{
			this.Decimals = MyDom.parseInteger(item);
		}
		else
		{
			ret = false;
		}
		return ret;
	}
	@Override
	public void parserXml(Node node)
	{
		super.parserXml(node);
		
	}
	
	/**
	 * A null lot returns Default, and a lot above Max or below Min returns that bound without
	 * snapping. An in-range lot is divided by Step to a whole number using mode, multiplied back,
	 * then scaled to Decimals. With Step 0.1, lot 0.37 and Decimals 2, mode DOWN gives 3 × 0.1 =
	 * 0.30, and HALF_UP gives 4 × 0.1 = 0.40.
	 */
	public BigDecimal getDefaultLot(BigDecimal	defaultLot, RoundingMode mode)
	{
		BigDecimal ret;
		if (defaultLot == null)
		{
			ret = this.Default;
		}
		else
		{
			if (defaultLot.compareTo(this.Max) > 0)
			{
				ret = this.Max;
			}
			else if (defaultLot.compareTo(this.Min) < 0)
			{
				ret = this.Min;
			}
			else
			{
				// snap the lot to a multiple of Step
				ret = this.Step.multiply(
						defaultLot.divide(this.Step, 0, mode))
						.setScale(this.Decimals, RoundingMode.HALF_DOWN);

			}
		}
		return ret;
	}
	

}
