/*
 * Binary-option view of Order, built from inherited fields such as BOPhase, BOBetOption,
 * BOFrequency, Lot, BOOdds, BOHitResults and OpenCloseRelations. It adds lookups through the
 * account (bet types, settings) and the instrument (BO settings, quotation). getBOSettleTime fills
 * and caches the settle time, and the countdown, hit-result timer and close-check methods build on
 * it. It also produces phase labels, up/down strings and profit strings.
 */
package com.zenviro.trader.message;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.UUIDHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;

import org.w3c.dom.Node;

public class BOOrder extends Order {
	public static final String TAG = "BOOrder";

	public BOOrder() {
		
	}

	@Override
	public IHashMapAbleMessage getNewInstance() {
		return new BOOrder();
	}
	
	/**
	 * Computes the time once, only for instance-style orders in the Executed phase, then caches it
	 * in the field. For example, Time 12:00:00 with frequency 60 gives 12:01:00; 1000L keeps the
	 * product a long.
	 */
	public Date getBOSettleTime() {
		if (BOBetTypeId != null )
		{
			if (this.BOSettleTime == null && isBOInstance()) {
				// settle time is the execution time plus the frequency in seconds
				if (this.BOPhase == TraderEnums.BOOrderPhase.Executed)
					this.BOSettleTime = new Date(Time.getTime() + BOFrequency * 1000L);
			}
		}
		return this.BOSettleTime;
	}

	public BOBetType getBOOrderType() {
		return (BOBetType) getAccount().getBOBetTypes().get(this.BOBetTypeId); 
	}

	public BOSettingDetail getBOSettingDetail() {
		return getInstrument().getBOSettings().getBOSettingDetail(boOption, BOFrequency);
	}

	public int getBOPhaseColor() {
		return MyTheme.getOrderBOPhaseColor(this.BOPhase);
	}

	public SpannableString getBOPhaseSpanString() {
		SpannableString str = new SpannableString(getBOPhaseString());
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getBOPhaseColor());
		str.setSpan(colorSpan, 0, str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return str;
	}

	/**
	 * Waiting and any phase not listed get the waiting label.
	 */
	public String getBOPhaseString() {

		String str = "";

		String phaseStr = _Phase.toString();
		Resources resources = TraderApplication.getTrader().mAppContext.getResources();

		switch (BOPhase) {
		case Executed:
			str = resources.getString(R.string.PlacingOrder_BOInProgress);

			break;
		case Canceled:
			str = resources.getString(R.string.place_short_OrderPhase1);

			break;
		case Win:
			str = resources.getString(R.string.BOResultSuccess);

			break;
		case Draw:
			str = resources.getString(R.string.BOResultDraw);

			break;
		case Lose:
			str = resources.getString(R.string.BOResultFailed);

			break;
		case Waiting:
		default:
			str = resources.getString(R.string.PlacingOrder_BOHitResultWaiting);
			break;
		}

		return str;
	}

	/**
	 * Newest first: orders with a submit time come first, by submit time, the rest by Time. The long difference is
	 * reduced to its sign because casting it to int could overflow. Any exception puts lhs first.
	 */
	public static Comparator<BOOrder> GetBOOrderComparator() {
		return new Comparator<BOOrder>() {

			@Override
			public int compare(BOOrder lhs, BOOrder rhs) {
				try {
					if (lhs.getSubmitTime() != null && rhs.getSubmitTime() != null) {
						return rhs.getSubmitTime().compareTo(lhs.getSubmitTime());
					} else if (lhs.getSubmitTime() != null || rhs.getSubmitTime() != null) {
						return lhs.getSubmitTime() != null ? -1 : 1;
					} else {
						long dt = rhs.getTime().getTime() - lhs.getTime().getTime();

						return dt > 0 ? 1 : (dt < 0 ? -1 : 0);
					}
				} catch (Exception e) {
					return -1;

				}
			}
		};
	}

	/**
	 * One hit of a multi-hit bet. compareTo orders by HitCount (2 against 5 gives -3) and places
	 * non-hit messages after.
	 */
	public static class BOHitResult extends BCmpMessage {

		public int HitCount; // index of the hit
		public boolean UpDown = true; // guessed direction
		public TraderEnums.BetResult BinaryOptionHitResult; // result of the hit
		/**
		 * Stays -1 until a non-negative value is set; the setter ignores negatives, so it never
		 * returns to -1.
		 */
		private int secondsInFuture = -1;

		@Override
		public int compareTo(BCmpMessage another) {
			if (another instanceof BOHitResult)
				return this.HitCount - ((BOHitResult) another).HitCount;
			return 1;
		}

		@Override
		public boolean setValue(Node item) {
			String nodeName = item.getNodeName();

			if (nodeName.equalsIgnoreCase("HitCount")) {
				this.HitCount = MyDom.parseInteger(item);
			} else if (nodeName.equalsIgnoreCase("UpDown")) {
				this.UpDown = MyDom.parseBool(item);
			} else if (nodeName.equalsIgnoreCase("BinaryOptionHitResult")) {
				this.BinaryOptionHitResult = MyDom.parseEnumsType(item, TraderEnums.BetResult.class);
			} else {
				return false;
			}
			return true;
		}

		@Override
		public BOHitResult getNewInstance() {
			return new BOHitResult();
		}

		public int getHitCount() {
			return HitCount;
		}

		public boolean getUpDown() {
			return UpDown;
		}

		public TraderEnums.BetResult getBinaryOptionHitResult() {
			return BinaryOptionHitResult;
		}

		public int getSecondsInFuture() {
			return secondsInFuture;
		}

		public void setSecondsInFuture(int secondsInFuture) {
			if (secondsInFuture >= 0)
				this.secondsInFuture = secondsInFuture;
		}
	}

	/**
	 * For a canceled order with no results, placeholders are added permanently to BOHitResults, so
	 * later calls skip this step. Bit i of BOBetOption is the direction of hit i: 5 (binary 101)
	 * with 3 hits gives up, down, up.
	 */
	public String getBOTypeString() {
		String str = "";
		try {
			// canceled orders without hit results get placeholder results built from the bet option bits
			if (this._Phase == TraderEnums.Phase.Canceled && this.BOHitResults.size()==0)
			{
				for (int i = 0; this.getBOOrderType()!=null && i < this.getBOOrderType().HitCount; i++) {
					BOHitResult result = new BOHitResult();
					result.HitCount = i;
					result.BinaryOptionHitResult = TraderEnums.BetResult.Canceled;
					result.UpDown = ((this.BOBetOption & (1L << i)) > 0);
					BOHitResults.add(result);
				}
			}

			for (int i = 0; i < this.BOHitResults.size(); i++) {
				str += TraderFunc.getResString(this.BOHitResults.get(i).getUpDown() ? R.string.BOOrderList_BOOptionUp
						: R.string.BOOrderList_BOOptionDown);
			}
		} catch (Exception e) {
			Log.e(TAG, "getBOTypeString()", e);
		}

		return str;
	}
	
	public String getBOExpirationTate() {
		String text = "";
		try {
			text = TraderFunc.getTime(this.getBOSettleTime(), "HH:mm:ss");
		} catch (Exception exception) {
			Log.e(TAG, "getBOExpirationTate()", exception);
		}

		return text;
	}

	/**
	 * Calls getBOTypeString first, which adds any placeholder results the loop below relies on. If
	 * an exception occurs, the plain text from that call is returned.
	 */
	public SpannableString getBOTypeSpanString(Context context) {
		SpannableString str = new SpannableString(getBOTypeString());

		try {

			String TT = "";
			// ii holds cumulative offsets, so span i covers ii[i] to ii[i+1]: labels "Up" and
			// "Down" give [0, 2, 6].
			int[] ii = new int[this.BOHitResults.size() + 1];
			int len = context.getResources().getDimensionPixelSize(R.dimen.normal_text_font);

			AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(len, false);
			ForegroundColorSpan ccUp = new ForegroundColorSpan(0xff15A0F5);
			ForegroundColorSpan ccDown = new ForegroundColorSpan(Color.RED);

			ii[0] = 0;
			for (int i = 0; i < this.BOHitResults.size(); i++) {
				TT += context.getResources().getString(
						this.BOHitResults.get(i).getUpDown() ? R.string.BOOrderList_BOOptionUp
								: R.string.BOOrderList_BOOptionDown);
				ii[i + 1] = TT.length();
			}

			str = new SpannableString(TT);
			for (int i = 0; i < this.BOHitResults.size(); i++) {
				ForegroundColorSpan spans = BOHitResults.get(i).getUpDown() ? ccUp : ccDown;
				str.setSpan(spans, ii[i], ii[i + 1], Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			str.setSpan(sizeSpan, 0, TT.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		} catch (Exception exception) {
			Log.e(TAG, "getBOTypeSpanString(Context context)", exception);
		}
		return str;
	}

	@Override
	public String getLotString(boolean showBinaryOption) {
		String text = null;
		if (UUIDHelper.isNullOrEmpty(InstrumentId))
		{
			text = super.getLotString(showBinaryOption);
		} else {
			try {
				Lot = Lot.setScale(this.getBOSettingDetail().getDecimal(), RoundingMode.DOWN);
				text = (showBinaryOption ? this.getBuySell() : "") + Lot.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return text;
	}

	/**
	 * With principal included, odds 1.85 shows 185%; without it, (1.85 - 1) * 100 shows 85%.
	 */
	public String getBOOddsString() {
		{
			BigDecimal rate = BigDecimal.ZERO;
			if (this.getAccount().getSettings().isBOincludePrincipal())
				rate = this.BOOdds.multiply(new BigDecimal(100));
			else
				rate = this.BOOdds.subtract(BigDecimal.ONE).multiply(new BigDecimal(100));

			return DecimalHelper.format(rate, DecimalHelper.getAbsDecimal(rate)) + "%";
		}
	}

	public boolean isBOType1() {
		return true;
	}

	/**
	 * A null option is treated as Instance.
	 */
	public boolean isBOInstance() {
		return this.boOption == null || this.boOption == TraderEnums.BOOption.Instance;
	}
	
	/**
	 * 越过期时为0
	 * @return
	 */
	public long getCountDownMillisInFuture() {
		// Returns -1 unless the order phase is Executed. For example, settle 12:01:00 with server
		// time 12:00:45 gives 15000.
		long time = -1;
		if (this.getPhase() == TraderEnums.Phase.Executed) {
			time = this.getBOSettleTime().getTime() - TimeHelper.getServerTimeInstance().getTime();
			if ( time <=0)
				time = 0;
		}
		return time;
	}

	/**
	 * The argument is only logged. While the order is Waiting or Executed, hits at an index of at
	 * least the order's HitCount with no Win, Draw or Lose get the whole seconds left (15999 ms
	 * gives 15). A -1 countdown becomes 0. Every other hit gets 0.
	 */
	public void updateHitResult(long hitResultTime) {
		synchronized (this) {
			Log.d(TAG, "updateHitResult(long millisInFuture) " + hitResultTime);
			for (int i = 0; i < this.BOHitResults.size(); i++) {
				BOHitResult hitResult= this.BOHitResults.get(i);
				if (this.BOPhase == TraderEnums.BOOrderPhase.Waiting
						|| this.BOPhase == TraderEnums.BOOrderPhase.Executed) {
					if (this.HitCount <= i && !(hitResult.BinaryOptionHitResult == TraderEnums.BetResult.Win
							|| hitResult.BinaryOptionHitResult == TraderEnums.BetResult.Draw || hitResult.BinaryOptionHitResult == TraderEnums.BetResult.Lose)) {
						int secondsInFuture = (int) (getCountDownMillisInFuture()/ 1000);
						hitResult.setSecondsInFuture(secondsInFuture>0?secondsInFuture:0);
						Log.d(TAG, "hitResult.setSecondsInFuture " + secondsInFuture);
					} else {
						hitResult.setSecondsInFuture(0);
						Log.d(TAG, "hitResult.setSecondsInFuture(0); this.HitCount > i");
					}
				} else {
					hitResult.setSecondsInFuture(0);
					Log.d(TAG, "hitResult.setSecondsInFuture(0); this.BOPhase != BOOrderPhase.Waiting &&  this.BOPhase != BOOrderPhase.Executed ");
				}
			}
		}
	}

	/**
	 * The local BOPhase estimates the result. For Executed, a bid equal to Price is a Draw. For
	 * single-hit types, BOBetOption 1 means up, and a bid that moves in the chosen direction wins.
	 * Canceled and Waiting leave no format, so the result is an empty string. With Lot 100 and
	 * odds 1.8, a win gives 180, or 80 without principal; a loss without principal gives -100.
	 */
	public String getBOFloatPLString() {

		String ret = "";
		try {
			BigDecimal value = BigDecimal.ZERO;
			TraderEnums.BOOrderPhase BOPhase = this.BOPhase;
			String format = null;
			int deciaml = this.getInstrument().getCurrencyDecimal();

			if (this.BOPhase == TraderEnums.BOOrderPhase.Canceled || this.BOPhase == TraderEnums.BOOrderPhase.Waiting) {

				BOPhase = null;
			} else if (this.BOPhase == TraderEnums.BOOrderPhase.Executed) { // 当前
				
				Quotation q = this.getInstrument().getQuotation();
				BigDecimal livePrice = new BigDecimal(q.getBid());
				int compare = livePrice.compareTo(new BigDecimal(this.Price));
				if (compare == 0)
					BOPhase = TraderEnums.BOOrderPhase.Draw;
				else {
					if(this.getBOOrderType().HitCount ==1)
					{
						boolean buyUp = this.BOBetOption ==1 ?true:false; 
						
						BOPhase = (buyUp == (compare>0?true:false) ? TraderEnums.BOOrderPhase.Win : TraderEnums.BOOrderPhase.Lose);
					}
				}
				format = TraderFunc.getResString(this.BOPhase==TraderEnums.BOOrderPhase.Executed?R.string.BOOrderList_BOFloatPL:R.string.BOOrderList_BOPL)+": %1$s";
				
			} else { // 历史订单
				format = TraderFunc.getResString(R.string.BOOrderList_BOPL)+": %1$s";
			}
			
			
			if (BOPhase == TraderEnums.BOOrderPhase.Draw)
				value = this.Lot;
			else if (BOPhase == TraderEnums.BOOrderPhase.Win)
				value = this.BOOdds.multiply(Lot);
			else if (BOPhase == TraderEnums.BOOrderPhase.Lose)
				value = BigDecimal.ZERO;

			if (!this.getAccount().getSettings().isBOincludePrincipal()) {
				value = value.subtract(this.Lot);
			}

			if (format != null && value != null) {
				ret = String.format(format, DecimalHelper.format(value,deciaml));
			}
		} catch (Exception e) {
			Log.e(TAG, "getBOFloatPLString()", e);
		}
		Log.d(TAG, "getBOFloatPLString() = " + ret);
		return ret;
	}
	
	/**
	 * A -1 countdown (order phase not Executed) also counts as finished. Settled phases stay true
	 * until a close relation arrives.
	 */
	public boolean isCountDownTimeFinishAndWaitClose() {
		synchronized (this) {
			if (this.getBOPhase() == TraderEnums.BOOrderPhase.Executed) {
				long time = getCountDownMillisInFuture();
				if (time <= 1000) { // 1秒钟内将要结束的
					return true;
				}
			} else if (this.getBOPhase() == TraderEnums.BOOrderPhase.Win || this.getBOPhase() == TraderEnums.BOOrderPhase.Draw
					|| this.getBOPhase() == TraderEnums.BOOrderPhase.Lose) {
				return this.OpenCloseRelations.size() <= 0;
			}
			return false;
		}
	}

	/**
	 * Uses only the first close relation; ask and bid are both its price.
	 */
	public Quotation getBOCloseOrderQuotation() {
		Quotation quotation = null;
		if (this.OpenCloseRelations.size() > 0) {
			// quotation built from the price and time of the first close relation
			OpenCloseRelation relation = this.OpenCloseRelations.get(0);
			quotation = new Quotation();
			quotation.Ask = relation.Price.toString();
			quotation.Bid = relation.Price.toString();
			quotation.Timestamp = relation.Time;
		}
		return quotation;
	}

	/**
	 * Reads the settle time field directly, so it shows only a value that was parsed or cached
	 * earlier by getBOSettleTime.
	 */
	public String getExpirationTime() {
		if (this.boOption == TraderEnums.BOOption.Instance)
			return BOSettingDetail.getExpirationTime(BOFrequency);
		return TimeHelper.getTimeString(this.BOSettleTime, BOSettingDetail.getBOSetteTimeFormat());
	}

	public String getBOSettleTimeString() {
		return TimeHelper.getTimeString(this.BOSettleTime, BOSettingDetail.getBOSetteTimeFormat());
	}

}
