/*
 * Holds an instrument's margin settings, read from XML. setValue maps each known child element
 * name to a field and returns false for any other name. A VolumeNecessaryDetails element has its
 * VolumeNecessaryDetail children parsed into one list, which is then sorted by From while locked
 * on that list. getVolumeNecessaryDetail walks the sorted list to pick the tier that applies to a
 * given net lot.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

public class InstrumentMarginSetting extends BMessage
{
	/**
	 * Stays 0 when no MarginFormula element is present.
	 */
	public int MarginFormula = 0;
	public BigDecimal MarginD;
	public BigDecimal MarginLockedD;
	public BigDecimal MarginLockedO;
	public BigDecimal MarginO;
	public String VolumeNecessaryOption;
	/**
	 * Final, so parsing fills this same list instance instead of replacing it; it is also the lock
	 * object used while parsing and sorting.
	 */
	public final List<VolumeNecessaryDetail> VolumeNecessaryDetails= new ArrayList<InstrumentMarginSetting.VolumeNecessaryDetail>();

	@Override
	public boolean setValue(Node item)
	{
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equals("MarginFormula"))
		{
			MarginFormula = MyDom.parseInteger(item);
		}
		else if (nodeName.equals("MarginD"))
		{
			MarginD = MyDom.parseBigDecimal(item);
		}
		else if (nodeName.equals("MarginLockedD"))
		{
			MarginLockedD = MyDom.parseBigDecimal(item);
		}
		else if (nodeName.equals("MarginLockedO"))
		{
			MarginLockedO = MyDom.parseBigDecimal(item);
		}
		else if (nodeName.equals("MarginO"))
		{
			MarginO = MyDom.parseBigDecimal(item);
		}
		else if (nodeName.equals("VolumeNecessaryOption"))
		{
			VolumeNecessaryOption = MyDom.getString(item);
		}
		else if (nodeName.equals("VolumeNecessaryDetails"))
		{
			parseVolumeNecessaryDetails(item);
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
	public boolean isVolumeNecessary()
	{
		// Volume necessity counts as on whenever the option element was read, whatever its text.
		return null != VolumeNecessaryOption;
	}
	public String getVolumeNecessaryOption()
	{
		return VolumeNecessaryOption;
	}
	public void parseVolumeNecessaryDetails(Node node)
	{
		synchronized(VolumeNecessaryDetails)
		{
			MyDom.parseValuesToList(node, VolumeNecessaryDetails, new VolumeNecessaryDetail(), "VolumeNecessaryDetail");
			// Sorting by From puts the first entry whose From is above a lot at the lowest
			// matching tier, which getVolumeNecessaryDetail relies on.
			Collections.sort(VolumeNecessaryDetails, VolumeNecessaryDetail.GetIComparable());
		}
	}
	public VolumeNecessaryDetail getVolumeNecessaryDetail(BigDecimal netLot)
	{
		VolumeNecessaryDetail ret;
		// Returns the first detail whose From is strictly greater than netLot. For From values -1,
		// 10 and 50 with netLot 10, the entry at 50 is returned. When no From exceeds netLot, the
		// last entry, the one with the largest From, is returned. An empty list makes get(-1)
		// throw IndexOutOfBoundsException.
		for(int i = 0; i < VolumeNecessaryDetails.size(); i++)
		{
			ret = VolumeNecessaryDetails.get(i);
			if(ret.From.compareTo(netLot) > 0)
				return ret;
		}
		ret = VolumeNecessaryDetails.get(VolumeNecessaryDetails.size() - 1);
		return ret;
	}
/*
<VolumeNecessaryDetail>
<Id>e87c135b-e402-4e6a-9862-739c24aa4e03</Id>
<VolumeNecessaryId />
<From>-1</From>
<MarginD>6500</MarginD>
<MarginO>650</MarginO>
</VolumeNecessaryDetail>
*/
	public static class VolumeNecessaryDetail extends BCmpMessage
	{
		public UUID Id;
		/**
		 * Tier bound that getVolumeNecessaryDetail compares against the net lot.
		 */
		public BigDecimal From;
		public BigDecimal MarginD;
		public BigDecimal MarginO;
		
		@Override
		public boolean setValue(Node item)
		{
			boolean ret = true;
			String nodeName = item.getNodeName();
			if (nodeName.equals("Id"))
			{
				Id = MyDom.parseUUID(item);
			}
			else if (nodeName.equals("VolumeNecessaryId"))
			{
				// accepted but not stored
			}
			else if (nodeName.equals("From"))
			{
				From = MyDom.parseBigDecimal(item);
			}
			else if (nodeName.equals("MarginD"))
			{
				MarginD = MyDom.parseBigDecimal(item);
			}
			else if (nodeName.equals("MarginO"))
			{
				MarginO = MyDom.parseBigDecimal(item);
			}
			else
			{
				ret = false;
			}
			return ret;
		}
		@Override
		public int compareTo(BCmpMessage another)
		{
			if (another != null)
			{
				VolumeNecessaryDetail other = (VolumeNecessaryDetail)another;
				// Equal Ids compare as equal whatever their From values; otherwise order follows
				// From. Id must be non-null here, and a null argument sorts this detail after it.
				if (Id.compareTo(other.Id) == 0)
				{
					return 0;
				}
				return From.compareTo(other.From);
			}
			return 1;
		}

		@Override
		public BCmpMessage getNewInstance()
		{
			return new VolumeNecessaryDetail();
			
		}
		/**
		 * Comparator that delegates to compareTo, used by parseVolumeNecessaryDetails for
		 * Collections.sort.
		 */
		public static Comparator<VolumeNecessaryDetail> GetIComparable() {
			return new Comparator<InstrumentMarginSetting.VolumeNecessaryDetail>() {

				@Override
				public int compare(VolumeNecessaryDetail lhs, VolumeNecessaryDetail rhs) {
					return lhs.compareTo(rhs);
				}
			};
		} 
	}
}
