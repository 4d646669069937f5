/*
 * Represents an open position and derives its floating interest, storage and trade profit or loss
 * from the current quotation, along with how much of its lot can still be closed. CalculatePLFloat
 * reads the quote from the application-wide trader data, arranges the open and market prices, and
 * passes them to the static CalculateTradePLFloat; reCalcCommission runs it before recomputing
 * commission and levy. getCloseAbleLot and getCloseingLots total lots held by Placing or Placed
 * working orders while locking this position, and isOfficialFixingEnable uses the latter.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.AccountFundHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.w3c.dom.Node;

public class OpenPosition extends Order {

	public final static String TAG = "OpenPosition";

	private boolean isChecked = false;

	public boolean isChecked() {
		return isChecked;
	}

	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	@Override
	public boolean setValue(Node item) {
		// Adds no fields of its own, so the result is exactly what the Order parser reports for
		// the node.
		boolean ret = true;

		if (!super.setValue(item)) {
			ret = false;
		}

		return ret;
	}

	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}

	@Override
	public IHashMapAbleMessage getNewInstance() {
		return new OpenPosition();
	}

	/**
	 * 计算浮动盈亏相关信息
	 */
	public void CalculatePLFloat(Account account, Instrument instrument) {
		// The three float fields are written together at the end of the quote path, so an
		// exception before that point, which is printed and swallowed, leaves their earlier values
		// in place.
		try {
			// A paid-off buy on a physical instrument gets all three floats set to zero and skips
			// the quote calculation.
			boolean isWaitingPayoffPosition = false;
			if (instrument.isPhysical()) {
				if(!(this instanceof PhysicalOrder)){
					Log.e(TAG, "!(openOrder instanceof PhysicalOrder) id = " + getId());
					return;
				}
				PhysicalOrder phyOrder = (PhysicalOrder) this;

				if (phyOrder.IsBuy) {

					if (phyOrder.isPayOff()) {
						this.InterestPLFloat = BigDecimal.ZERO;
						this.StoragePLFloat = BigDecimal.ZERO;

						this.TradePLFloat = BigDecimal.ZERO;
						isWaitingPayoffPosition = true;
					}
				}
			}
			// Closed positions and those with a zero or negative lot keep their existing floats.
			if (!isWaitingPayoffPosition && this.IsOpen
					&& this.Lot.compareTo(BigDecimal.ZERO) > 0) {
				Quotation q = TraderApplication.getTrader().mTraderData.getQuotes().getQuotations(InstrumentId);
				// When IsNormal is false the quote sides are swapped, so the quoted Ask is read as
				// the bid and the Bid as the ask.
				String bid = instrument.IsNormal ? q.Bid : q.Ask;
				String ask = instrument.IsNormal ? q.Ask : q.Bid;
				BigDecimal buy = MyStringHelper.getBigDecimal(bid, null);
				BigDecimal sell = MyStringHelper.getBigDecimal(ask, null);
				// If either price fails to parse, nothing is recalculated and only the current
				// trade float is logged.
				if (buy != null && sell != null) {
					BigDecimal openPrice = new BigDecimal(this.Price);
					BigDecimal cal = null;
					// Prices are arranged so that sell minus buy is the gain and cal holds the
					// market price: a buy opened at 1.2000 with bid 1.2050 gives buy 1.2000, sell
					// 1.2050, cal 1.2050; a sell opened at 1.2000 with ask 1.1980 gives buy
					// 1.1980, sell 1.2000, cal 1.1980.
					if (this.IsBuy) {
						cal = buy;
						buy = openPrice;
						sell = cal;
					} else {
						cal = sell;
						buy = cal;
						sell = openPrice;
					}
					// Interest and storage scale linearly with the lot, e.g. Lot 2 at
					// InterestPerLot -1.5 gives -3.0.
					BigDecimal interesPLFloat = this.Lot
							.multiply(this.InterestPerLot);
					BigDecimal storagePLFloat = this.Lot
							.multiply(this.StoragePerLot);
					BigDecimal tradePLFloat = calculateTradePLFloat(buy, sell,
							cal);
					Currency currency;
					// Multi-currency accounts keep the amounts in the instrument's currency,
					// rounded half-up to its Decimals (12.345 at 2 decimals becomes 12.35); other
					// accounts convert them into the account currency.
					if (account.getIsMultiCurrency()) {
						currency = account.getCurrency(instrument.CurrencyId);
						int BigDecimals = currency.Decimals;
						interesPLFloat = interesPLFloat.setScale(BigDecimals,
								RoundingMode.HALF_UP);
						storagePLFloat = storagePLFloat.setScale(BigDecimals,
								RoundingMode.HALF_UP);
						tradePLFloat = tradePLFloat.setScale(BigDecimals,
								RoundingMode.HALF_UP);
					} else {
						Currency dstCurrency = account.getCurrency();
						Currency srcCur = account.Currencies.get(instrument
								.getCurrencyId());
						interesPLFloat = srcCur.ExchangeTo(interesPLFloat,
								dstCurrency);
						storagePLFloat = srcCur.ExchangeTo(storagePLFloat,
								dstCurrency);
						tradePLFloat = srcCur.ExchangeTo(tradePLFloat,
								dstCurrency);

					}
					this.InterestPLFloat = interesPLFloat;
					this.StoragePLFloat = storagePLFloat;
					this.TradePLFloat = tradePLFloat;
				} else {
					Log.d("CalculatePLFloat", "TradePLFloat" + this.TradePLFloat);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private BigDecimal calculateTradePLFloat(BigDecimal buyPrice, BigDecimal sellPrice,
			BigDecimal cal) {
		return CalculateTradePLFloat(getInstrument(), this, buyPrice, sellPrice, cal);
	}

	/**
	 * Calculates the trade PL with the formula selected by the instrument's
	 * TradePLFormula; unknown formulas give zero.
	 */
	public static BigDecimal CalculateTradePLFloat(final Instrument instrument,
			final OpenPosition openOrder, BigDecimal buy, BigDecimal sell,
			BigDecimal cal) {
		// With Lot 1, ContractSize 100000, buy 1.2000, sell 1.2050, cal 1.2050: formula 0 gives
		// 500, formula 1 divides by cal to 414.937759, formula 2 gives (0.829876 - 0.833333) x
		// 100000 = -345.7 from six-place reciprocals, and formula 3 divides by whichever of buy or
		// sell is not cal, here 1.2000, giving 416.666667. A zero divisor throws
		// ArithmeticException.
		int tradePLFormula = instrument.TradePLFormula;
		BigDecimal decimalContractSize = openOrder.ContractSize;
		BigDecimal tradePLFloat = new BigDecimal(0);
		switch (tradePLFormula) {
		case 0:
			tradePLFloat = openOrder.Lot.multiply(sell.subtract(buy))
					.multiply(decimalContractSize);
			break;
		case 1:
			tradePLFloat = openOrder.Lot.multiply(sell.subtract(buy))
					.multiply(decimalContractSize)
					.divide(cal, 6, RoundingMode.HALF_UP);
			break;
		case 2:
			BigDecimal decimalOne = new BigDecimal(1);
			tradePLFloat = openOrder.Lot
					.multiply(
							decimalOne.divide(sell, 6, RoundingMode.HALF_UP)
									.subtract(
											decimalOne.divide(buy, 6,
													RoundingMode.HALF_UP)))
					.multiply(decimalContractSize);
			break;
		case 3:
			BigDecimal dev = cal.equals(buy)?sell:buy;
			tradePLFloat = openOrder.Lot
					.multiply(sell.subtract(buy))
					.multiply(decimalContractSize)
					.divide(dev, 6, RoundingMode.HALF_UP);
			break;
		}
		return tradePLFloat;
	}

	// 比较成交顺序: 按成交时间, 时间缺失时按Id
	public int compare(OpenPosition x, OpenPosition y) {
		// Orders by Time when both positions have one and by Id otherwise; the receiver itself is
		// not consulted.
		if (x.Time == null || y.Time == null) {
			return x.Id.compareTo(y.Id);
		} else {
			return x.Time.compareTo(y.Time);
		}
	}

	public boolean isCloseAble() {
		// Uses DQ mode, so pending limit or stop orders do not reduce the lot; only open state,
		// official fixing and instalment rules decide.
		boolean ret = this.IsOpen;
		if (ret) {
			ret = (this.getCloseAbleLot(true, "").compareTo(BigDecimal.ZERO) > 0) ? true : false;
		}
		return ret;
	}
	
	public BigDecimal getCloseAbleLot(boolean isDQ, String type) {
		Instrument instrument = getInstrument();
		// Every early exit returns this zero: official fixing already approved, or an unpaid
		// physical buy whose instalment setting forbids closing that kind of order.
		BigDecimal ret = BigDecimal.ZERO;
		// 是否在实物期间
		if (isOfficialFixingApproved()) {
			return ret;
		}
		// 是否在分期付款期间
		if (instrument.isPhysical() && this.IsBuy) {
			PhysicalOrder phyOrder = (PhysicalOrder) this;
			InstalmentSetting instalmentSetting = instrument.getInstalmentSettings();
			
			// AllowAll or a paid-off order skips these checks; DisAllow blocks every unpaid order,
			// AllowPrepayment blocks instalment orders, AllowWhenNoOutstandingInstalment blocks
			// prepayment orders.
			if(!phyOrder.isPayOff() && instalmentSetting.AllowClose != TraderEnums.AllowCloseInstalment.AllowAll) {
				if(instalmentSetting.AllowClose == TraderEnums.AllowCloseInstalment.DisAllow) {
					return ret;
				} else if(phyOrder.isInstalment() && instalmentSetting.AllowClose == TraderEnums.AllowCloseInstalment.AllowPrepayment) {
					return ret;
				} else if(phyOrder.isPrepayment() && instalmentSetting.AllowClose == TraderEnums.AllowCloseInstalment.AllowWhenNoOutstandingInstalment) {
					return ret;
				}
			}
		}
		BigDecimal BetterCloseLot = new BigDecimal(0);
		BigDecimal StopCloseLot = new BigDecimal(0);
		// In DQ mode the whole lot is closable regardless of pending close orders.
		if (isDQ) {
			ret = Lot;
		} else {
			// 查找关联的止赢止损单, 根据状态计算已平仓数量
			synchronized (this) {
				Account account = TraderApplication.getTrader().mTraderData.getAccount();
				// Walks this position's own relations; only close orders still Placing or Placed
				// count, Better into the better total and Stop into the stop total, other trade
				// options ignored.
				for (int i = 0; i < this.OpenCloseRelations.size(); i++) {
					OpenCloseRelation relation = OpenCloseRelations.get(i);
					WorkingOrder workOrder = account.getWorkingOrderById(relation.CloseOrderId);
					if (workOrder != null && (workOrder.getPhase() == TraderEnums.Phase.Placing || workOrder.getPhase() == TraderEnums.Phase.Placed)) {
						if (workOrder.TradeOption.equals(TraderEnums.TradeOptionType.Better)) {
							BetterCloseLot = BetterCloseLot.add(relation.ClosedLot);
						} else if (workOrder.TradeOption.equals(TraderEnums.TradeOptionType.Stop)) {
							StopCloseLot = StopCloseLot.add(relation.ClosedLot);
						}
					}
				}
				// The type, matched ignoring case, picks what to subtract; Better&Stop takes the
				// larger total, so Lot 10 with better 3 and stop 5 gives 5. If that total reaches
				// the lot, or the type matches none of the three, the result stays zero.
				if (type.equalsIgnoreCase("better")) {
					if( Lot.compareTo(BetterCloseLot) > 0 )
						ret = Lot.subtract(BetterCloseLot);
				} else if (type.equalsIgnoreCase("stop")) {
					if( Lot.compareTo(StopCloseLot) > 0 )
						ret = Lot.subtract(StopCloseLot);
				} else if (type.equalsIgnoreCase("Better&Stop")) {
					BigDecimal temp = BetterCloseLot.compareTo(StopCloseLot) > 0 ? BetterCloseLot : StopCloseLot;
					if( Lot.compareTo(temp) > 0 )
						ret = Lot.subtract(temp);
				}
			}
		}
		return ret;
	}
	
	/** 返回3个挂单平仓量, 分别是Limit, Stop, DQ */
	public BigDecimal[] getCloseingLots() {
		
		// Unlike getCloseAbleLot, scans every working order in the account and keeps relations
		// whose OpenOrderId is this position's Id; pending orders neither Better nor Stop count as
		// DQ.
		BigDecimal DQCloseingLot = BigDecimal.ZERO;
		BigDecimal BetterCloseLot = BigDecimal.ZERO;
		BigDecimal StopCloseLot = BigDecimal.ZERO;

		// 查找关联的挂单, 根据状态计算平仓中数量
		synchronized (this) {
			Account account = TraderApplication.getTrader().mTraderData
					.getAccount();
			List<WorkingOrder> workingOrders = account.getWorkingOrders();
			for (WorkingOrder workingOrder : workingOrders) {
				if (workingOrder == null)
					continue;
				if (workingOrder.getPhase() != TraderEnums.Phase.Placing
						&& workingOrder.getPhase() != TraderEnums.Phase.Placed)
					continue;
				for (OpenCloseRelation relation : workingOrder
						.getOpenCloseRelations()) {
					if (getId().equals(relation.OpenOrderId)) {
						if (workingOrder.TradeOption
								.equals(TraderEnums.TradeOptionType.Better)) {
							BetterCloseLot = BetterCloseLot
									.add(relation.ClosedLot);
						} else if (workingOrder.TradeOption
								.equals(TraderEnums.TradeOptionType.Stop)) {
							StopCloseLot = StopCloseLot.add(relation.ClosedLot);
						} else {
							DQCloseingLot = DQCloseingLot
									.add(relation.ClosedLot);
						}
					}
				}
			}
		}
		return new BigDecimal[] { BetterCloseLot, StopCloseLot, DQCloseingLot };
	}

	public void reCalcCommission() {
		// Floats are refreshed first, then commission and levy come from the same
		// CalculateCommission call with the flag true and false respectively.
		CalculatePLFloat(getAccount(),getInstrument());
		setOpenCommission(AccountFundHelper.CalculateCommission(getAccount(),
				getInstrument(), this, true));
		setOpenLevy(AccountFundHelper.CalculateCommission(getAccount(),
				getInstrument(), this, false));
	}
	
	public boolean isOfficialFixingEnable() {
		// False when a fixing date is already set, when any Better, Stop or DQ lot is still
		// pending, or when the instrument disallows official fixing; each refusal logs its reason.
		boolean ret = false;
		if( this.OfficialFixingDate != null ) {
			Log.i(TAG, "getOfficialFixingEnable() = false, this.OfficialFixingDate != null");
		} else {
			BigDecimal[] CloseingLots = this.getCloseingLots();
			Log.i(TAG, String.format("this.getCloseingLots() LIMIT=%1s, STOP=%2s, DQ=%3s", CloseingLots[0].toString(), CloseingLots[1].toString(), CloseingLots[2].toString()));
			if( CloseingLots[0].compareTo(BigDecimal.ZERO) > 0 
					|| CloseingLots[1].compareTo(BigDecimal.ZERO) > 0
					|| CloseingLots[2].compareTo(BigDecimal.ZERO) > 0 ) {
				Log.i(TAG, "getOfficialFixingEnable() = false, unCloseAbleLot.compareTo(BigDecimal.ZERO) > 0");
			} else if( ! this.getInstrument().isOfficialFixingEnable() ) {
				Log.i(TAG, "getOfficialFixingEnable() = false, this.getInstrument().isOfficialFixingEnable() == false");
			} else {
				ret = true;
			}
		}
		return ret;
	}

}
