/*
 * Collects the binary-option policy's settings from XML: a policy id, optional order-count and
 * bet-total limits, and a list of BOSettingDetail rows. The list is sorted as soon as it is
 * parsed, so lookups and the default choice depend on BOSettingDetail.compareTo.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.TraderEnums.BOOption;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

public class BOSettings extends BMessage {

	private UUID BOPolicyID;
	public List<BOSettingDetail> Details = new ArrayList<BOSettingDetail>();

	public Integer MaxOrderCount = null;
	public BigDecimal TotalBetLimit = null;

	@Override
	public boolean setValue(Node item) {
		String node_name = item.getNodeName();
		if (node_name.equalsIgnoreCase("BOPolicyID")) {
			BOPolicyID = MyDom.parseUUID(item);
		} else if (node_name.equalsIgnoreCase("MaxOrderCount")) {
			MaxOrderCount = MyStringHelper.isNullOrEmpty(MyDom.getString(item)) ? null : MyDom.parseInteger(item);
		} else if (node_name.equalsIgnoreCase("TotalBetLimit")) {
			TotalBetLimit = MyStringHelper.isNullOrEmpty(MyDom.getString(item)) ? null : MyDom.parseBigDecimal(item);
		} else if (node_name.equalsIgnoreCase("Details")) {
			if (Details == null)
				Details = new ArrayList<BOSettingDetail>();
			MyDom.parseValuesToList(item, Details, new BOSettingDetail(), "BOSettingDetail");
			// Sorting right after parsing puts the lowest Option ordinal, then the lowest
			// Frequency, first.
			Collections.sort(Details, BOSettingDetail.getComparatorInstance());
		} else
			return false;
		return true;
	}

	private UUID getBOPolicyID() {
		return BOPolicyID;
	}

	/**
	 * Linear scan returning the first detail with matching option and frequency, or null when none
	 * matches.
	 */
	public BOSettingDetail getBOSettingDetail(BOOption option, int BOFrequency) {
		for (BOSettingDetail detail : Details) {
			if (detail.Option == option && detail.Frequency == BOFrequency)
				return detail;
		}
		return null;
	}

	public List<BOSettingDetail> getDetails() {
		return Details;
	}

	/**
	 * Relies on the sort order; throws IndexOutOfBoundsException when the list is empty.
	 */
	public BOSettingDetail getDefaultDetail() {
		return Details.get(0);
	}

	public Integer getMaxOrderCount() {
		return MaxOrderCount;
	}

	public BigDecimal getTotalBetLimit() {
		return TotalBetLimit;
	}

	/**
	 * Largest bet scale among all details, used so every amount fits; an empty list gives 0.
	 */
	public int getDeLotDecimal(){
		int ret = 0;
		for(BOSettingDetail item: Details){
			if(item.getDecimal() > ret)
				ret = item.getDecimal();
		}
		return ret;
	}

}
