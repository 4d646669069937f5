/*
 * Holds one binary-option policy row read from XML and turns its raw numbers into display-ready
 * bet amounts, odds text and expiry text. setValue fills the fields one child node at a time, and
 * parsing StepBet also fixes the scale that the bet getters round to. The odds text depends on the
 * account's BO settings. The static helpers format an expiry either as a clock time or as a
 * duration built from Frequency in seconds.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.R;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.w3c.dom.Node;

public class BOPolicyDetail extends BCmpMessage {

	public int Frequency;
	public BigDecimal MinBet;
	public BigDecimal MaxBet;
	public BigDecimal StepBet;
	public BigDecimal Odds;

	public Integer MaxOrderCount = null;
	public BigDecimal TotalBetLimit = null;

	/**
	 * Scale for bet amounts; stays 2 unless a StepBet node is parsed, so it follows StepBet's
	 * decimals only once that node has been seen.
	 */
	private int decimal = 2;

	@Override
	public boolean setValue(Node item) {
		String node_name = item.getNodeName();
		if (node_name.equals("Frequency")) {
			Frequency = MyDom.parseInteger(item);
		} else if (node_name.equals("MinBet")) {
			MinBet = MyDom.parseBigDecimal(item);
		} else if (node_name.equals("MaxBet")) {
			MaxBet = MyDom.parseBigDecimal(item);
		} else if (node_name.equals("StepBet")) {
			StepBet = MyDom.parseBigDecimal(item);
			decimal = DecimalHelper.getAbsDecimal(StepBet);
		} else if (node_name.equals("Odds")) {
			Odds = MyDom.parseBigDecimal(item);
		} else if (node_name.equalsIgnoreCase("MaxOrderCount")) {
			// An empty or missing text value leaves the limit null rather than parsing it; the
			// node name is matched case-insensitively, unlike the fields above.
			MaxOrderCount = MyStringHelper.isNullOrEmpty(MyDom.getString(item)) ? null : MyDom.parseInteger(item);
		} else if (node_name.equalsIgnoreCase("TotalBetLimit")) {
			TotalBetLimit = MyStringHelper.isNullOrEmpty(MyDom.getString(item)) ? null : MyDom.parseBigDecimal(item);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}

	@Override
	public BOPolicyDetail getNewInstance() {
		return new BOPolicyDetail();
	}

	public int getFrequency() {
		return Frequency;
	}

	public BigDecimal getMinBet() {
		// Minimum rounds HALF_DOWN while maximum rounds HALF_UP at the same scale.
		return MinBet.setScale(decimal, RoundingMode.HALF_DOWN);
	}

	public BigDecimal getMaxBet() {
		return MaxBet.setScale(decimal, RoundingMode.HALF_UP);
	}

	public BigDecimal getStepBet() {
		return StepBet;
	}

	public BigDecimal getOdds() {
		return Odds;
	}

	public int getDecimal() {
		return decimal;
	}

	/**
	 * Returns the larger of MinBet and StepBet, e.g. MinBet 0.5 and StepBet 1 at scale 0 gives 1.
	 */
	public BigDecimal getMinDefaultBet() {
		BigDecimal ret = MinBet;
		if (ret.compareTo(StepBet) < 0)
			ret = StepBet;
		return ret.setScale(decimal, RoundingMode.HALF_UP);
	}

	/**
	 * Odds 1.8 shows as 180% when principal is included, otherwise as (1.8 - 1) * 100 = 80%.
	 */
	public String getOddsString() {
		BigDecimal revertForPrincipal = BigDecimal.ZERO;
		if (getAccount().getSettings().isBOincludePrincipal())
			revertForPrincipal = Odds.multiply(new BigDecimal(100));
		else
			revertForPrincipal = Odds.subtract(BigDecimal.ONE).multiply(new BigDecimal(100));

		return DecimalHelper.format(revertForPrincipal, DecimalHelper.getAbsDecimal(revertForPrincipal)) + "%";
	}

	public Integer getMaxOrderCount() {
		return MaxOrderCount;
	}

	public BigDecimal getTotalBetLimit() {
		return TotalBetLimit;
	}

	/**
	 * A known expiration date wins and is shown as HH:mm:ss; with null the Frequency is shown as a
	 * duration.
	 */
	public static String getExpirationTime(Date expirationTime, int Frequency) {
		if (expirationTime != null)
			return TimeHelper.getTimeString(expirationTime, "HH:mm:ss");
		else
			return getExpirationTime(Frequency);
	}

	@Override
	public int compareTo(BCmpMessage another) {
		BOPolicyDetail other = (BOPolicyDetail) another;
		// Orders ascending by Frequency; the cast throws ClassCastException for any other message
		// type.
		return Frequency - other.Frequency;
	}

	public String getNewExpirationTime() {
		return getExpirationTime(Frequency);
	}

	/**
	 * Frequency is read as seconds; 100 and 200 are shown directly in seconds. A single hour is
	 * folded into minutes and a single minute into seconds, so 7200 gives "2 h ", 3600 gives "60
	 * min ", 90 gives "90 s " and 0 gives an empty string; each part keeps a trailing space.
	 */
	private static String getExpirationTime(int Frequency) {
		String TraderExpireTimeValue;
		if (Frequency == 100 || Frequency == 200) {
			TraderExpireTimeValue = Frequency + " " + TraderFunc.getResString(R.string.BOOrderFrequency_Second);
			return TraderExpireTimeValue;
		}
		int hour = Frequency / (60 * 60);
		int minute = (Frequency % (60 * 60)) / 60;
		int seconed = (Frequency % 60);

		StringBuilder sb = new StringBuilder();

		if (hour > 1) {
			sb.append(hour).append(" ").append(TraderFunc.getResString(R.string.BOOrderFrequency_Hour)).append(" ");
		} else {
			minute += hour * 60;
		}

		if (minute > 1) {
			sb.append(minute).append(" ").append(TraderFunc.getResString(R.string.BOOrderFrequency_Minute))
					.append(" ");
		} else {
			seconed += (minute * 60);
		}

		if (seconed > 0) {
			sb.append(seconed).append(" ").append(TraderFunc.getResString(R.string.BOOrderFrequency_Second))
					.append(" ");
		}
		TraderExpireTimeValue = sb.toString();
		return TraderExpireTimeValue;
	}
}
