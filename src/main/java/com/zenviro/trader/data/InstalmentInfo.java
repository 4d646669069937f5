/*
 * Holds the payment choice for a physical buy order (advance payment, full amount or instalment)
 * with the policy terms copied from an InstalmentPolicyDetail, and turns them into confirmation
 * text and an XML fragment. getDefaultDInstalmentInfo builds the first instance from an order's
 * allowed payment forms. update and updateValue refresh it when the policy, lot or price changes.
 * The static calculation chain runs in a fixed order: market value, then administration fee, then
 * payment discount, then down payment amount, converting to account currency first when the
 * account is not multi-currency. Callers here read index 1 of the result array as the fee and
 * index 3 as the amount to pay.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.InstalmentPolicyDetail;
import com.zenviro.trader.message.InstalmentSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Order;
import com.zenviro.trader.message.PaymentDiscountSetting;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.TraderEnums.AdministrationFeeBase;
import com.zenviro.trader.message.TraderEnums.DownPaymentBasis;
import com.zenviro.trader.message.TraderEnums.InstalmentType;
import com.zenviro.trader.message.TraderEnums.PaymentForm;
import com.zenviro.trader.message.TraderEnums.PaymentMode;
import com.zenviro.trader.message.TraderEnums.RecalculateRateType;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.UUID;

import nu.xom.Element;

public class InstalmentInfo {
	private UUID instalmentPolicyId;
	private int period;

	private int frequence;
	/**
	 * Starts as FixedAmountPerLot and keeps that value when the two-argument constructor is used,
	 * because only the policy-based paths and setDownPaymentBasis overwrite it.
	 */
	private TraderEnums.DownPaymentBasis downPaymentBasis = TraderEnums.DownPaymentBasis.FixedAmountPerLot;

	private TraderEnums.InstalmentType instalmentType;
	private TraderEnums.RecalculateRateType recalculateRateType;

	private BigDecimal downPayment = BigDecimal.ZERO;
	private BigDecimal administrationFee = BigDecimal.ZERO;

	/**
	 * Stays null until an advance-payment path stores element 3 of the calculation result. The
	 * instalment branch of getDefaultDInstalmentInfo never sets it.
	 */
	private BigDecimal downPaymentAmount = null;
	
	/**
	 * Held as a fraction and multiplied by 100 only for display. The full constructor leaves it at
	 * zero, so it changes only through update or setInterestRate.
	 */
	private BigDecimal interestRate = BigDecimal.ZERO;       //利率
	private PaymentMode paymentMode;

	public BigDecimal getDownPayment() {
		return downPayment;
	}

	public BigDecimal getFee() {
		return administrationFee;
	}

	public boolean isAdvancePayment() {
		return paymentMode == PaymentMode.AdvancePayment;
	}

	public boolean isInstalment() {
		return paymentMode == PaymentMode.Instalment;
	}

	public boolean isFullAmount() {
		return paymentMode == PaymentMode.FullAmount;
	}

	public static InstalmentInfo getDefaultInstalmentInfo(
			InstalmentPolicyDetail instalmentPolicyDetail,
			BigDecimal downPayment,
			InstalmentType instalmentType,
			RecalculateRateType recalculateRateType,
			BigDecimal fee,
			PaymentMode paymentMode) {
		return new InstalmentInfo(instalmentPolicyDetail, downPayment,
				instalmentType, recalculateRateType, fee, paymentMode);
	}

	/**
	 * Lightweight constructor. Period and frequence stay 0 and the type enums stay null; a null
	 * policy id or mode makes isEmpty return true.
	 */
	public InstalmentInfo(UUID instalmentPolicyId, PaymentMode mode) {
		this.instalmentPolicyId = instalmentPolicyId;
		this.paymentMode = mode;
	}

	/**
	 * Copies period, frequence and down payment basis from the policy detail but not its interest
	 * rate, which callers must set separately.
	 */
	public InstalmentInfo(InstalmentPolicyDetail instalmentPolicyDetail,
			BigDecimal downPayment, InstalmentType instalmentType,
			RecalculateRateType recalculateRateType, BigDecimal fee,
			PaymentMode paymentMode) {
		this.instalmentPolicyId = instalmentPolicyDetail.getInstalmentPolicyId();
		this.period = instalmentPolicyDetail.get_Period();
		this.frequence = instalmentPolicyDetail.get_Frequence();
		this.downPaymentBasis = instalmentPolicyDetail.get_DownPaymentBasis();
		this.instalmentType = instalmentType;
		this.downPayment = downPayment;
		this.recalculateRateType = recalculateRateType;
		this.administrationFee = fee;
		this.paymentMode = paymentMode;
	}

	/**
	 * A null down payment, instalment type or recalculate type keeps the current value. Fee and
	 * payment mode are always overwritten, even with null, and the interest rate is always taken
	 * from the detail.
	 */
	public void update(InstalmentPolicyDetail instalmentPolicyDetail,
			BigDecimal downPayment,
			InstalmentType instalmentType,
			RecalculateRateType recalculateRateType,
			BigDecimal fee,
			PaymentMode paymentMode) {
		this.instalmentPolicyId = instalmentPolicyDetail
				.getInstalmentPolicyId();
		this.period = instalmentPolicyDetail.get_Period();
		this.frequence = instalmentPolicyDetail.get_Frequence();
		this.downPaymentBasis = instalmentPolicyDetail.get_DownPaymentBasis();
		if (downPayment != null) {
			this.downPayment = downPayment;
		}
		if (instalmentType != null) {
			this.instalmentType = instalmentType;
		}
		if (recalculateRateType != null) {
			this.recalculateRateType = recalculateRateType;
		}
		this.administrationFee = fee;
		this.paymentMode = paymentMode;
		this.interestRate = instalmentPolicyDetail.get_InterestRate();
	}
	
	/**
	 * Pulls instrument, lot and live physical price from the order so both overloads share one
	 * calculation path.
	 */
	public void updateValue(MakeOrder newOrder)
	{
		updateValue(newOrder.getInstrument(),newOrder.getLot(),newOrder.getLivePriceForPhysical());
	}

	/**
	 * Only advance payment is recalculated; other modes keep their stored fee and amount. It uses
	 * the instrument's advance-payment detail rather than the stored policy, together with the
	 * stored per-unit down payment.
	 */
	public void updateValue(Instrument mInstrument, BigDecimal lot, String price) {
		if (isAdvancePayment()) {
			InstalmentPolicyDetail instalmentPolicyDetail = mInstrument
					.getInstalmentSettings().getAdvancePaymentDetail();
			BigDecimal[] values = caculate_MarketValue_Fee_Discount_PayAmount(
					mInstrument, instalmentPolicyDetail, this.downPayment, lot, price);
			this.administrationFee = values[1];
			this.setDownPaymentAmount(values[3]);	
		}
	}

	/**
	 * Buy orders pick the first allowed form in the order Prepay, FullPayment, Instalment,
	 * starting from the policy's minimum down payment. Sell orders get an instance with null id
	 * and mode, so isEmpty is true. If none of the three forms is allowed, the method returns
	 * null.
	 */
	public static InstalmentInfo getDefaultDInstalmentInfo(MakeOrder newOrder) {
		InstalmentInfo instalmentInfo = null;
		if (newOrder.getIsBuy()) {
			Instrument instrument = newOrder.getInstrument();
			List<PaymentForm> PaymentFormList = instrument
					.getAllowedPayments();
			InstalmentSetting instalmentSetting = instrument
					.getInstalmentSettings();

			if (PaymentFormList.contains(PaymentForm.Prepay)) {
				InstalmentPolicyDetail instalmentPolicyDetail = instalmentSetting
						.getAdvancePaymentDetail();
				BigDecimal downPayment = instalmentPolicyDetail
						.get_MinDownPayment();
				
				BigDecimal[] values = caculate_MarketValue_Fee_Discount_PayAmount(
						instrument,instalmentPolicyDetail,downPayment, newOrder.getLot(), newOrder.getLivePriceForPhysical());
				BigDecimal fee = values[1];
				BigDecimal downPaymentAmount = values[3];

				instalmentInfo = new InstalmentInfo(instalmentPolicyDetail,
						downPayment,
						instalmentSetting.getDefaultInstalmentType(),
						instalmentSetting.getDefaultRecalculateRateType(),
						fee, PaymentMode.AdvancePayment);
				instalmentInfo.setInterestRate(instalmentPolicyDetail.get_InterestRate());
				instalmentInfo.setDownPaymentAmount(downPaymentAmount);
				
			} else if (PaymentFormList.contains(PaymentForm.FullPayment)) {
				// Only the full-payment branch accepts a missing instalment setting; the other two
				// branches dereference it directly.
				if (instalmentSetting==null) {
					instalmentInfo = new InstalmentInfo(null, PaymentMode.FullAmount);
				}else {
					instalmentInfo = new InstalmentInfo(
							instalmentSetting.get_InstalmentPolicyId(),
							PaymentMode.FullAmount);
				}
			} else if (PaymentFormList.contains(PaymentForm.Instalment)) {
				InstalmentPolicyDetail instalmentPolicyDetail = instalmentSetting
						.getDefaultInstalmentPayDetails();
				BigDecimal downPayment = instalmentPolicyDetail
						.get_MinDownPayment();
				
				BigDecimal[] values = caculate_MarketValue_Fee_Discount_PayAmount(
						instrument,
						instalmentPolicyDetail,
						downPayment, newOrder.getLot(), 
						newOrder.getLivePriceForPhysical());
				// Only the fee is kept here. The down payment amount and interest rate are left at
				// their defaults until update is called.
				BigDecimal fee = values[1];

				instalmentInfo = new InstalmentInfo(instalmentPolicyDetail,
						downPayment,
						instalmentSetting.getDefaultInstalmentType(),
						instalmentSetting.getDefaultRecalculateRateType(),
						fee, PaymentMode.Instalment);
			}
		} else {
			instalmentInfo = new InstalmentInfo(null, null);
		}
		return instalmentInfo;
	}

	public boolean isEmpty() {
		// True when either the policy id or the mode is missing. The two-argument constructor can
		// produce both cases.
		return this.instalmentPolicyId == null || this.paymentMode == null;
	}

	public PaymentMode getPaymentMode() {
		return paymentMode;
	}

	public void setPaymentMode(PaymentMode value) {
		this.paymentMode = value;
	}

	public boolean isFullPayment() {
		// Unlike isFullAmount, this calls equals on the field, so a null payment mode throws
		// NullPointerException.
		return this.paymentMode.equals(PaymentMode.FullAmount);
	}

	public UUID getInstalmentPolicyId() {
		return instalmentPolicyId;
	}

	public InstalmentType getInstalmentType() {
		return instalmentType;
	}

	public int getPeriod() {
		return period;
	}

	public RecalculateRateType get_RecalculateRateType() {
		return recalculateRateType;
	}

	public int getFrequence() {
		return frequence;
	}

	/**
	 * Sell orders show the instrument's prepayment sell rate whatever the mode. Buy orders use the
	 * instrument's prepayment buy rate for advance payment and the stored interestRate for
	 * instalment. Full amount, a null rate or a zero rate all give an empty string.
	 */
	public String getRateverificationInfo(MakeOrder mNewOrder) {
		Instrument instrument = mNewOrder.getInstrument();
		String rateverificationInfo = "";
		BigDecimal rate = BigDecimal.ZERO;
		String rateInfo = "";

		int PercentageDecimal = 2;
		
		if(!mNewOrder.getIsBuy())
		{
			rateInfo = TraderFunc.getResString(R.string.InterestRateSell);
			rate = instrument.getPrepaymentInterestRateSell();

			if (rate != null && rate.compareTo(BigDecimal.ZERO) != 0) {
				// Scale is capped at 2 but never raised. For example, 0.0525 times 100 gives
				// 5.2500 (scale 4), shown as 5.25, while 0.5 times 100 gives 50.0 (scale 1), shown
				// unchanged.
				rate = rate.multiply(new BigDecimal(100));
				rateverificationInfo = ( " " + rateInfo + ":"
						+ rate
								.setScale(
										Math.min(rate.scale(),
												PercentageDecimal),
										RoundingMode.HALF_UP).toString()
						+ "% " );
			}

		} else if (isAdvancePayment() || isInstalment()) {
			rateInfo = TraderFunc.getResString(mNewOrder.getIsBuy() ? R.string.InterestRateBuy : R.string.InterestRateSell);
			if (isAdvancePayment()) {
				if(mNewOrder.getIsBuy())
					rate = instrument.getPrepaymentInterestRateBuy();
				else {
					rate = instrument.getPrepaymentInterestRateSell();
				}
				
			} else {
				rate = interestRate;
			}

			if (rate != null && rate.compareTo(BigDecimal.ZERO) != 0) {
				rate = rate.multiply(new BigDecimal(100));
				rateverificationInfo = (" " + rateInfo + ":"
						+ rate
								.setScale(
										Math.min(rate.scale(),
												PercentageDecimal),
										RoundingMode.HALF_UP).toString()
						+ "% " );
			}
		}

		return rateverificationInfo;
	}
	
	/**
	 * Builds the confirmation line for advance payment or instalment. Full amount, or a null mode,
	 * returns an empty string.
	 */
	public String getVerificationInfo(MakeOrder newOrder) {
		int currencyDecimal = newOrder.getCurrencyDecimal();
		String retString = "";
		if (isAdvancePayment()) {
			// downPaymentAmount must already be set by updateValue or the Prepay default path for
			// this to show the real amount.
			String advanceAmount = DecimalHelper.getAccountCurrencyValueShow(downPaymentAmount, null, newOrder.getInstrument());
			retString = TraderFunc.getResString(R.string.Physical_PaymentType)
					+ ":"
					+ TraderFunc.getResString(R.string.Physical_AdvancePayment)
					+ "  "
					+ TraderFunc
							.getResString(R.string.Physical_AdvanceAmount)
					+ ":"
					+ advanceAmount;				
			// The rate suffix appears only for a positive rate and is formatted with zero decimals
			// after scaling by 100.
			if (getInterestRate().compareTo(BigDecimal.ZERO) > 0) {
				retString = retString
						+ " "
						+ TraderFunc.getResString(R.string.InterestRate)
						+ ":"
						+ DecimalHelper.format(getInterestRate()
								.multiply(new BigDecimal(100)), 0) + "%";
			}
			
		} else if (isInstalment()) {
			String recalucateInfo = "";
			// Recalculation text is added only when frequence is 0. Any other frequence leaves the
			// text after the recalculation label empty.
			if (getFrequence() == 0) {
				recalucateInfo = TraderFunc
						.getResString((recalculateRateType == RecalculateRateType.NextMonth ? R.string.Physical_RecalucateNextMonth
								: R.string.Physical_RecalucateNextYear))
						+ "  ";

			}
			// The down payment shows as an amount per lot under FixedAmountPerLot. Under any other
			// basis it is shown as a percentage, so 0.2 is printed as 20 with the order's currency
			// decimals followed by "%".
			retString = TraderFunc.getResString(R.string.Physical_PaymentType)
					+ ":"
					+ TraderFunc.getResString(R.string.Physical_Instalment)
					+ "  "
					+ TraderFunc
							.getResString(R.string.Physical_InstalmentType)
					+ ":"
					+ TraderFunc
							.getResString((instalmentType == InstalmentType.EqualPrincipal ? R.string.Physical_EqualPrincipal
									: R.string.Physical_EqualInstalment))
					+ "  "
					+ TraderFunc.getResString(R.string.Physical_Period) + ":"
					+ period
					+ "  "
					+ TraderFunc.getResString(R.string.Physical_DownPayment)
					+ ":"
					+ (downPaymentBasis == DownPaymentBasis.FixedAmountPerLot ? DecimalHelper
							.format(downPayment, currencyDecimal)
							+ TraderFunc
									.getResString(R.string.Physical_PerLot)
							: DecimalHelper.format(
									downPayment.multiply(new BigDecimal(100)),
									currencyDecimal)
									+ "%")
					+ "  "
					+ TraderFunc
							.getResString(R.string.Physical_InterestRecalculationRateType)
					+ ":" + recalucateInfo;
		}
		return retString;
	}

	/**
	 * Converts from the instrument currency to the account currency only for single-currency
	 * accounts. Multi-currency accounts get the input back unchanged.
	 */
	public static BigDecimal toAccountCurrencyValue(Instrument mInstrument,BigDecimal src)
	{
		Account account = TraderApplication.getTrader().getAccount();
		if(!account.IsMultiCurrency)
		{
			Currency srcCur = account.getCurrency(mInstrument.getCurrencyId());
			src = srcCur.ExchangeTo(src, account.getCurrency());
		}

		return src;
	}

	// Returns { marketValue, fee, discount, payAmount }
	public static BigDecimal[] caculate_MarketValue_Fee_Discount_PayAmount(
			Instrument mInstrument,
			InstalmentPolicyDetail instalmentPolicyDetail, BigDecimal downPayment,
			BigDecimal lot, String price) {
		BigDecimal[] retArray;
		
		Account account = TraderApplication.getTrader().getAccount();
		// Multi-currency accounts keep every value in the instrument currency.
		if(account.getIsMultiCurrency())
		{
			BigDecimal marketValue = caculateMarketValue(mInstrument, lot, price);
			BigDecimal fee = caculateFee(instalmentPolicyDetail, lot, marketValue);
			BigDecimal discount = caculatePaymentDiscount(mInstrument,instalmentPolicyDetail, lot, marketValue);
			BigDecimal PayAmount = calculateDownPaymentAmount(instalmentPolicyDetail, downPayment, lot, marketValue, discount);
			retArray = new BigDecimal[] { marketValue, fee, discount, PayAmount };
			
		}else {
			Currency insCurrency = account.getCurrency(mInstrument.getCurrencyId());
			BigDecimal marketValue = caculateMarketValue(mInstrument, lot, price);
			// Market value is converted before the fee and discount are computed, so PerValue fees
			// and value-based discounts come out in account currency.
			marketValue = insCurrency.getAccountValueShow(marketValue,false);
			
			BigDecimal fee = caculateFee(instalmentPolicyDetail, lot, marketValue);
			BigDecimal discount = caculatePaymentDiscount(mInstrument, instalmentPolicyDetail, lot, marketValue);
			
			// The discount is converted separately only when the discount setting exists and
			// isDiscountBasis(1) holds. Otherwise it is used as CalculateDiscount returned it.
			if(mInstrument.getPhysicalPaymentDiscount() != null
					&& mInstrument.getPhysicalPaymentDiscount().isDiscountBasis(1))
			{
				discount = insCurrency.getAccountValueShow(discount, true);
			}
			
			BigDecimal PayAmount = calculateDownPaymentAmount(instalmentPolicyDetail, downPayment, lot, marketValue, discount);
			retArray = new BigDecimal[] { marketValue, fee, discount, PayAmount };
		}

		return retArray;
	}

	public static BigDecimal caculateMarketValue(Instrument mInstrument, BigDecimal lot, String price) {
		// A non-numeric price throws NumberFormatException and a null price throws
		// NullPointerException, before any calculation runs.
		double livePirce = Double.valueOf(price);
		double amountValue = Order
				.caculateMarketValue(livePirce, mInstrument.getTradePLFormula(),
						lot, mInstrument.getContractSize().doubleValue(),
						mInstrument.getDiscountOfOdd().doubleValue());
		// The double's exact binary value is carried over with no rounding, so the result can have
		// many digits, for example 0.1 becomes
		// 0.1000000000000000055511151231257827021181583404541015625.
		BigDecimal marketValue = new BigDecimal(amountValue);
		return marketValue;
	}

	public static BigDecimal caculateFee(
			InstalmentPolicyDetail instalmentPolicyDetail,
			BigDecimal lot, BigDecimal marketValue) {
		// Any fee base other than the three handled below leaves the fee at zero.
		BigDecimal retValue = BigDecimal.ZERO;
		AdministrationFeeBase administrationFeeBase = instalmentPolicyDetail
				.get_AdministrationFeeBase();
		if (administrationFeeBase
				.equals(AdministrationFeeBase.PerLot)) {
			// PerLot: a fee of 5 with lot 2 gives 10. PerValue: 0.01 of a 1000 market value also
			// gives 10. LumpSum ignores both lot and value.
			retValue = instalmentPolicyDetail
					.get_AdministrationFee().multiply(lot);
		} else if (administrationFeeBase
				.equals(AdministrationFeeBase.PerValue)) {
			retValue = instalmentPolicyDetail
					.get_AdministrationFee().multiply(marketValue);
		} else if (administrationFeeBase
				.equals(AdministrationFeeBase.LumpSum)) {
			retValue = instalmentPolicyDetail
					.get_AdministrationFee();
		}
		return retValue;
	}

	public static BigDecimal calculateDownPaymentAmount(
			InstalmentPolicyDetail instalmentPolicyDetail,
			BigDecimal downPayment, BigDecimal lot,
			BigDecimal marketValue, BigDecimal paymentDiscount) {
		BigDecimal downPaymentAmount = BigDecimal.ZERO;

		if (instalmentPolicyDetail.get_DownPaymentBasis().equals(
				DownPaymentBasis.PercentageOfAmount)) {
			// A percentage basis multiplies the fraction by market value, so 0.2 of 5000 gives
			// 1000. A fixed basis of 300 per lot with lot 2 gives 600.
			downPaymentAmount = downPayment
					.multiply(marketValue);
		} else if (instalmentPolicyDetail.get_DownPaymentBasis()
				.equals(DownPaymentBasis.FixedAmountPerLot)) {
			downPaymentAmount = downPayment.multiply(lot); // 首付款额
		}

		// Only a positive discount is added, so 600 plus 50 gives 650. A zero or negative discount
		// leaves the amount unchanged.
		if (paymentDiscount.compareTo(BigDecimal.ZERO) > 0) { // 总付款额加上额外收取的金额
			downPaymentAmount = downPaymentAmount.add(paymentDiscount);
		}

		return downPaymentAmount;
	}

	public static BigDecimal caculatePaymentDiscount(Instrument mInstrument,
			InstalmentPolicyDetail instalmentPolicyDetail,
			BigDecimal lot, BigDecimal marketValue) {
		BigDecimal ret = BigDecimal.ZERO;
		// A frequence of -1 marks the advance-payment detail. Any other value is treated as
		// instalment when choosing the discount rule.
		PaymentForm paymentForm = instalmentPolicyDetail.get_Frequence() == -1 ? PaymentForm.Prepay
				: PaymentForm.Instalment;
	
		PaymentDiscountSetting paymentDiscountSetting = mInstrument.getPhysicalPaymentDiscount();
		// An instrument with no discount setting yields a zero discount.
		if(paymentDiscountSetting != null)
			ret = paymentDiscountSetting.CalculateDiscount(lot, marketValue, paymentForm);
		
		return ret;
	}

	public DownPaymentBasis getDownPaymentBasis() {
		return downPaymentBasis;
	}

	public BigDecimal getInterestRate() {
		return interestRate;
	}
	
	public void setInterestRate(BigDecimal interestRate) {
		this.interestRate = interestRate;
	}

	public String getWorkModifyInfo() {
		String retValue = "";
		// The XML fragment is built only when a policy id exists and the mode is advance payment
		// or instalment; otherwise the result is an empty string.
		if ((this.instalmentPolicyId != null) && (this.isAdvancePayment() || this.isInstalment())) {
			Element elem = new Element("InstalmentData");

			XmlElementHelper.addAttr(elem, "InstalmentPolicyId",
					this.getInstalmentPolicyId());
			XmlElementHelper.addAttr(elem, "Period", Integer.valueOf(this.getPeriod()));
			XmlElementHelper.addAttr(elem, "InstalmentFrequence",
					Integer.valueOf(this.getFrequence()));
			XmlElementHelper.addAttr(elem, "DownPayment", this.getDownPayment());

			// Both enum fields must be non-null here, because name() is called on them directly.
			XmlElementHelper.addAttr(elem, "RecalculateRateType", this.get_RecalculateRateType().name());
			XmlElementHelper.addAttr(elem, "InstalmentType",
					this.getInstalmentType().name());

			retValue = elem.toXML();
		}
		return retValue;
	}

	public BigDecimal getDownPaymentAmount() {
		return downPaymentAmount;
	}

	public void setDownPaymentAmount(BigDecimal downPaymentAmount) {
		this.downPaymentAmount = downPaymentAmount;
	}

	public void setDownPaymentBasis(DownPaymentBasis downPaymentBasis) {
		this.downPaymentBasis = downPaymentBasis;
	}
}
