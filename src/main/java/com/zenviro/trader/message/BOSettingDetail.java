/*
 * Holds one binary-option setting read from XML, identified by Id and keyed by Option plus
 * Frequency, and works out when an order placed now would expire. setValue fills the fields one
 * child node at a time, and StepBet also sets the rounding scale used by the bet getters.
 * GetNewExpirationTime computes the expiry from server time and the option type.
 * getNewExpirationTimeString formats that expiry and records it in mSettleExpirationTime, which
 * getExpirationTime later returns. compareTo gives the sort order that BOSettings applies to its
 * list.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.TraderEnums.BOOption;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Node;

public class BOSettingDetail extends BCmpMessage {
	private final static String TAG = "BOSettingDetail";

	private String Id;
	public UUID BOBetTypeId;
	public BOOption Option = BOOption.Instance;
	public int Frequency;
	public BigDecimal MinBet;
	public BigDecimal MaxBet;
	public BigDecimal StepBet;
	public BigDecimal Odds;
	public int LastOrderTimeSpan = 0;

	public Integer MaxOrderCount = null;
	public BigDecimal TotalBetLimit = null;

	/**
	 * Scale for bet amounts, 2 until a StepBet node is parsed.
	 */
	private int mDecimal = 2;

	/**
	 * Last expiry chosen by getNewExpirationTimeString or setExpirationTime; null for Instance
	 * options.
	 */
	private Date mSettleExpirationTime = null;

	@Override
	public boolean setValue(Node item) {
		String node_name = item.getNodeName();
		if (node_name.equals("Id")) {
			Id = MyDom.getString(item);
		} else if (node_name.equals("BOBetTypeId")) {
			BOBetTypeId = MyDom.parseUUID(item);
		} else if (node_name.equals("Option")) {
			Option = MyDom.parseEnumsType(item, BOOption.class);
		} else if (node_name.equals("Frequency")) {
			Frequency = MyDom.parseInteger(item);
		} else if (node_name.equals("MinBet")) {
			MinBet = MyDom.parseBigDecimal(item);
		} else if (node_name.equals("MaxBet")) {
			MaxBet = MyDom.parseBigDecimal(item);
		} else if (node_name.equals("StepBet")) {
			StepBet = MyDom.parseBigDecimal(item);
			mDecimal = DecimalHelper.getAbsDecimal(StepBet);
		} else if (node_name.equals("Odds")) {
			Odds = MyDom.parseBigDecimal(item);
		} else if (node_name.equals("LastOrderTimeSpan")) {
			LastOrderTimeSpan = MyDom.parseInteger(item);
		} else if (node_name.equalsIgnoreCase("MaxOrderCount")) {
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
	public BOSettingDetail getNewInstance() {
		return new BOSettingDetail();
	}

	/**
	 * Equal Ids compare as 0 regardless of other fields; otherwise Option ordinal decides, then
	 * Frequency ascending. A null argument sorts this object after it.
	 */
	@Override
	public int compareTo(BCmpMessage another) {
		BOSettingDetail other = (BOSettingDetail) another;
		if (other != null) {
			if (getId().equals(other.getId())) {
				return 0;
			} else {
				// first sort by Option, then sort by Frequency
				if (Option != other.Option) {
					return Option.ordinal() - other.Option.ordinal();
				} else {
					return Frequency - other.Frequency;
				}
			}
		} else {
			return 1;
		}
	}

	/**
	 * Adapts compareTo for Collections.sort.
	 */
	public static Comparator<BOSettingDetail> getComparatorInstance() {
		return new Comparator<BOSettingDetail>() {
			@Override
			public int compare(BOSettingDetail lhs, BOSettingDetail rhs) {
				return lhs.compareTo(rhs);
			}
		};
	};

	public String getId() {
		return Id;
	}

	public UUID getBOBetTypeId() {
		return BOBetTypeId;
	}

	public BOOption getBOOption() {
		return Option;
	}

	public int getFrequency() {
		return Frequency;
	}

	public BigDecimal getMinBet() {
		return MinBet.setScale(mDecimal, RoundingMode.HALF_DOWN);
	}

	public BigDecimal getMaxBet() {
		return MaxBet.setScale(mDecimal, RoundingMode.HALF_UP);
	}

	public BigDecimal getStepBet() {
		return StepBet;
	}

	public BigDecimal getOdds() {
		return Odds;
	}

	public int getDecimal() {
		return mDecimal;
	}

	public BigDecimal getMinDefaultBet() {
		BigDecimal ret = MinBet;
		if (ret.compareTo(StepBet) < 0)
			ret = StepBet;
		return ret.setScale(mDecimal, RoundingMode.HALF_UP);
	}

	public String getOddsString() {
		BigDecimal revertForPrincipal = BigDecimal.ZERO;
		if (getAccount().getSettings().isBOincludePrincipal())
			revertForPrincipal = Odds.multiply(new BigDecimal(100));
		else
			revertForPrincipal = Odds.subtract(BigDecimal.ONE).multiply(new BigDecimal(100));

		return DecimalHelper.format(revertForPrincipal, DecimalHelper.getAbsDecimal(revertForPrincipal)) + "%";
	}

	public Date getExpirationTime() {
		return mSettleExpirationTime;
	}

	public void setExpirationTime(Date expirationTime) {
		mSettleExpirationTime = expirationTime;
	}

	/**
	 * Computes the date before branching, so every call reads server time even for Instance.
	 */
	public String getNewExpirationTimeString() {
		Date newDate = GetNewExpirationTime(Option, Frequency, LastOrderTimeSpan);

		String TraderExpireTimeValue = "";
		if (Option == BOOption.Instance) {
			mSettleExpirationTime = null;
			TraderExpireTimeValue = getExpirationTime(Frequency);
		} else if (Option == BOOption.IntegralMinute) {
			// Stores the same Date instance that GetNewExpirationTime returned, whereas LimitHour
			// stores a separate copy.
			mSettleExpirationTime = newDate;
			mSettleExpirationTime.setTime(newDate.getTime());
			TraderExpireTimeValue = TimeHelper.getTimeString(mSettleExpirationTime, getBOSetteTimeFormat());
		} else if (Option == BOOption.LimitHour) {
			mSettleExpirationTime = new Date();
			mSettleExpirationTime.setTime(newDate.getTime());
			TraderExpireTimeValue = TimeHelper.getTimeString(mSettleExpirationTime, getBOSetteTimeFormat());
		} else {
			// Any other option clears the stored time and returns an empty string.
			mSettleExpirationTime = null;
		}

		Log.d(TAG, "getNewExpirationTimeString()" + TraderExpireTimeValue);
		return TraderExpireTimeValue;
	}

	public Integer getMaxOrderCount() {
		return MaxOrderCount;
	}

	public BigDecimal getTotalBetLimit() {
		return TotalBetLimit;
	}

	/**
	 * Instance yields null here even though the static method can compute it.
	 */
	public Date getNewExpirationTime() {
		if (Option == BOOption.IntegralMinute || Option == BOOption.LimitHour) {
			return GetNewExpirationTime(Option, Frequency, LastOrderTimeSpan);
		} else {
			return null;
		}
	}

	/**
	 * Calendar fields are read in the device's default time zone from the server-time instant. Any
	 * option not handled below returns null.
	 */
	public static Date GetNewExpirationTime(BOOption option, int Frequency, int LastOrderTimeSpan) {
		Date newExpirationTime = TimeHelper.getServerTimeInstance();
		Date nowTime = TimeHelper.getServerTimeInstance();
		Calendar calendarSet = Calendar.getInstance();

		if (option == BOOption.Instance) {
			// Instance: now plus Frequency seconds.
			newExpirationTime.setTime(nowTime.getTime() + (1000L * Frequency));
		} else if (option == BOOption.IntegralMinute) {
			calendarSet.setTime(nowTime);
			calendarSet.set(calendarSet.get(Calendar.YEAR), calendarSet.get(Calendar.MONTH),
					calendarSet.get(Calendar.DATE), calendarSet.get(Calendar.HOUR_OF_DAY),
					calendarSet.get(Calendar.MINUTE), 0);
			calendarSet.set(Calendar.MILLISECOND, 0);
			// Truncates to the whole minute, then adds Frequency + 1 minutes, e.g. 10:15:40 with
			// Frequency 5 gives 10:15:00 + 6 min = 10:21:00.
			calendarSet.add(Calendar.MINUTE, Frequency + 1);

			newExpirationTime.setTime(calendarSet.getTimeInMillis());
		} else if (option == BOOption.LimitHour) {
			calendarSet.setTime(nowTime);
			// LimitHour reads Frequency as the minute of the current hour at which orders expire.
			calendarSet.set(calendarSet.get(Calendar.YEAR), calendarSet.get(Calendar.MONTH),
					calendarSet.get(Calendar.DATE), calendarSet.get(Calendar.HOUR_OF_DAY), Frequency, 0);
			calendarSet.set(Calendar.MILLISECOND, 0);

			// Moves to the next hour when that minute falls within LastOrderTimeSpan seconds of
			// now, e.g. minute 30 with a 60 s span at 10:29:30 gives 10:30:00 <= 10:30:30, so the
			// expiry becomes 11:30:00; at 10:20:00 it stays 10:30:00.
			if (calendarSet.getTimeInMillis() <= nowTime.getTime() + (1000L * LastOrderTimeSpan))
				calendarSet.add(Calendar.HOUR_OF_DAY, 1);

			newExpirationTime.setTime(calendarSet.getTimeInMillis());

		} else {
			return null;
		}

		return newExpirationTime;
	}

	/**
	 * Instance shows a duration; every other option shows the given date as HH:mm.
	 */
	public static String getBOTimeString(BOOption option, int frequency, Date settleExpirationTime) {
		if (option == BOOption.Instance) {
			return getExpirationTime(frequency);
		} else {
			return TimeHelper.getTimeString(settleExpirationTime, getBOSetteTimeFormat());
		}
	}

	public static String getBOSetteTimeFormat() {
		return "HH:mm";
	}

	/**
	 * Frequency is read as seconds; 100 and 200 are shown directly in seconds. A single hour is
	 * folded into minutes and a single minute into seconds, so 3600 gives "60 min " and 90 gives
	 * "90 s "; parts keep a trailing space.
	 */
	public static String getExpirationTime(int Frequency) {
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
