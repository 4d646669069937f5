/*
 * Holds one instrument's open positions for an account, its money figures, and a list of string
 * maps that a list view reads. setPosition inserts or replaces an OpenPosition by its Id and
 * raises a change flag. update() rebuilds listData from listOpenPositions only while that flag is
 * set, so listData shows the positions as of the last update() call. Most list reads and writes
 * lock the shared synchronizedStatement array, while the PLFloat accessors lock the object itself.
 * The static helpers and the lot methods add up lots by buy or sell side, over checked positions
 * or over all of them.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.OpenPosition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 代表帳戶中某一商品的部位.
 */
public class Positions {
	/**
	 * Source list of positions; setPosition matches entries by OpenPosition.Id, so filling it only
	 * through that method keeps one entry per Id.
	 */
	public final List<OpenPosition> listOpenPositions = new ArrayList<OpenPosition>();
	/**
	 * Display rows built by update(); after an update, row i mirrors entry i of listOpenPositions,
	 * keyed by the constants below.
	 */
	public final List<Map<String, String>> listData = new ArrayList<Map<String, String>>();

	/**
	 * Note that the ID entry of a row holds the position's InstrumentId, not its own Id.
	 */
	public static final String ID = "id";
	public static final String CODE = "code";
	public static final String PRICE = "price";
	public static final String BUYSELL = "buySell";
	public static final String LOT = "lot";
	public static final String DATE = "date";
	public static final String FLOAT = "float";//浮動損益
	public static final String DETAIL = "detail";
	public static final String ISCLOSESELECT = "isCloseSelect";

	public BigDecimal BuyMarginSum; // 買進部位保證金總額
	public BigDecimal SellMarginSum; // 賣出部位保證金總額

	public BigDecimal BuySum;
	public BigDecimal SellSum;

	public BigDecimal payoffBuySum;
	public BigDecimal payoffSellSum;

	/**
	 * Lock shared by the list methods and the static helpers; because the one-element array is
	 * private, code outside this class cannot lock it.
	 */
	private byte[] synchronizedStatement = { 0 };

    /**
     * 將指定的商品新增部位，若已有該部位，則更新部位.
     *
     * @param q
     *            新部位或屬於該商品的既有部位.
     */
    public void setPosition(OpenPosition q) {
		// A match replaces the entry in place, so it keeps its index and its listData row; with no
		// match the position is appended. Either way the next update() rebuilds the rows.
		synchronized (synchronizedStatement) {
			for (int i = 0; i < listOpenPositions.size(); i++) {
				if (q.Id.equals(listOpenPositions.get(i).Id)) {
					listOpenPositions.set(i, q);
					isUpdate = true;
					return;
				}
			}
			listOpenPositions.add(q);
			isUpdate = true;
		}
	}

	/**
	 * 商品 Id，所有 OpenPosition 的 Instrument 即為此 Id 所代表的商品.
	 */
	public UUID mInstrumentID;

	public UUID getInstrumentId() {
		return mInstrumentID;
	}

	/**
	 * 本商品的交易浮動損益 (PL = ProfitLoss, 損益值)，不會為 null.
	 */
    private BigDecimal PLFloat = BigDecimal.ZERO;
    
	/**
	 * 應付款, 應收款
	 */
	private BigDecimal unpaidAmount = BigDecimal.ZERO;
	/**
	 * 商品的交收所需款項
	 */
	private BigDecimal physicalNecessary = BigDecimal.ZERO;

	/**
	 * 商品的保証金所需款項
	 */
	private BigDecimal Necessary = BigDecimal.ZERO;

	/**
	 * 商品質押金額
	 */
	private BigDecimal pedgeAmount = BigDecimal.ZERO;
	
	/**
	 * 未平倉買進部位總數
	 */
	public BigDecimal physicalUnPayoffBuySumLot = BigDecimal.ZERO;
	/**
	 * 未平倉賣出部位總數
	 */
	public BigDecimal physicalPaidShortSellSumLot = BigDecimal.ZERO;


	// 部位資料是否有了異動
	private boolean isUpdate;

	/**
	 * Returns true after rebuilding the rows, or false with listData untouched when nothing
	 * changed since the last rebuild.
	 */
	public boolean update() {
		synchronized (synchronizedStatement) {
			if (isUpdate) {
				for (int i = 0; i < listOpenPositions.size(); i++) {

					OpenPosition pData = listOpenPositions.get(i);

					// Each row is a fresh map that replaces the old one, so a map a caller already
					// holds keeps its old values.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(ID, pData.InstrumentId.toString());
					map.put(CODE, pData.Code);
					map.put(PRICE, pData.Price);
					map.put(BUYSELL, Boolean.toString(pData.IsBuy));
					map.put(LOT, pData.getLotString(true));
					map.put(DATE, pData.getExecuteDay());
					// A null TradePLFloat becomes an empty string, which the adapter colours as
					// non-negative because it does not start with '-'.
					map.put(FLOAT,
							pData.TradePLFloat != null ? pData.TradePLFloat
									.toString() : "");
					map.put(ISCLOSESELECT,
							Boolean.toString(pData.isChecked() ? true : false));

					// Existing slots are reused by index and new ones appended, e.g. 3 rows and 5
					// positions sets rows 0 to 2 and then adds 3 and 4.
					if (listData.size() > i) {
						listData.set(i, map);
					} else {
						listData.add(map);
					}
				}

				// Extra rows are removed from the end backwards so the indices stay valid, e.g. 5
				// rows and 2 positions removes rows 4, 3 and 2.
				if (listData.size() > listOpenPositions.size()) {
					for (int i = listData.size() - 1; i >= listOpenPositions
							.size(); i--) {
						listData.remove(i);
					}
				}
				isUpdate = false;
				return true;
			}
			return false;
		}
	}

	/**
	 * PositionsGroups.updatePrice sets this to true for every Positions, so the next update()
	 * rebuilds rows with fresh float values.
	 */
	public void setUpdate(boolean isUpdate) {
		synchronized (synchronizedStatement) {
			this.isUpdate = isUpdate;
		}
	}

	/**
	 * 取得商品资讯 依 InstrumentID 来找目前账户下 此商品, 如没有则会回NULL
	 */
	public Instrument getInstrument() {
		return TraderApplication.getTrader().getAccount().getInstrumentById(getInstrumentId());
	}

	public String getInstrumentName() {
		return InstrumentSelectableItem.getInstrumentName(mInstrumentID);
	}

	/**
	 * 判断该商品是否为实物交收
	 */
	public boolean IsPhysical() {
		// An instrument the account does not know counts as not physical.
		Instrument ins = TraderApplication.getTrader().getTraderData().getAccount().getInstrumentById(getInstrumentId());
		if (ins != null) {
			return ins.isPhysical();
		} else {
			return false;
		}
	}

	/**
	 * 取得目前勾選數量
	 */
	public static int getCheckedCount(Positions mPositions) {
		// Reads the list under synchronizedStatement.
		int count = 0;
		// An empty list gives 0.
		synchronized (mPositions.synchronizedStatement) {
			for (int i = 0; i < mPositions.listOpenPositions.size(); i++) {
				OpenPosition item = mPositions.listOpenPositions.get(i);
				if (item.isChecked()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Returns the checked buy lots, the checked sell lots and their absolute difference; e.g.
	 * checked buys of 3 and 2 and a checked sell of 4 give {5, 4, 1}.
	 */
	public static BigDecimal[] getBuySellSubLots(Positions mPositions) {
		BigDecimal buyLot = new BigDecimal(0);
		BigDecimal sellLot = new BigDecimal(0);

		synchronized (mPositions.synchronizedStatement) {
			for (int i = 0; i < mPositions.listOpenPositions.size(); i++) {
				OpenPosition item = mPositions.listOpenPositions.get(i);
				if (item.isChecked()) {
					if (item.IsBuy) {
						buyLot = buyLot.add(item.Lot);
					} else {
						sellLot = sellLot.add(item.Lot);
					}
				}
			}
		}
		return new BigDecimal[] { buyLot, sellLot,
				buyLot.subtract(sellLot).abs() };
	}

	/**
	 * 取得可平仓量(可减仓量)
	 * 
	 * @param isBuy
	 *            是否买进
	 * @param isDQ
	 *            是否为 DQ
	 * @param type
	 *            平仓类型
	 * @return 可平仓量
	 */
	public BigDecimal getOpenLot(boolean isBuy, boolean isDQ,
			String type) {
		// Adds each same-side position's closable lot as getCloseAbleLot reports it for isDQ and
		// type; the result is zero when that side has no positions.
		synchronized (synchronizedStatement) {
			BigDecimal ret = BigDecimal.ZERO;
			for (OpenPosition open : listOpenPositions) {
				if (open.IsBuy == isBuy) {
					ret = ret.add(open.getCloseAbleLot(isDQ, type));
				}
			}
			return ret;
		}
	}
	
	/**
	 * Same side filter, but adds the raw Lot with no regard to check state or close rules.
	 */
	public BigDecimal getOpenLot(final boolean isBuy) {
		synchronized (synchronizedStatement) {
			BigDecimal ret = BigDecimal.ZERO;
			for (OpenPosition open : listOpenPositions) {
				if (open.IsBuy == isBuy) {
					ret = ret.add(open.Lot);
				}
			}
			return ret;
		}
	}
	
	/**
	 * Absolute net of all lots, e.g. buys of 5 and sells of 8 give 3.
	 */
	public BigDecimal getLotBalance() {
		BigDecimal[] LotBalance = getBuySellLotBalance();
		return LotBalance[0].subtract(LotBalance[1]).abs();
	}
	
	/**
	 * Returns {buyLot, sellLot} over every position, checked or not.
	 */
	public BigDecimal[] getBuySellLotBalance() {
		BigDecimal buyLot = new BigDecimal(0);
		BigDecimal sellLot = new BigDecimal(0);
		// Reads the list under synchronizedStatement.
		synchronized (synchronizedStatement) {
			for (OpenPosition open : listOpenPositions) {
				if (open.IsBuy) {
					buyLot = buyLot.add(open.Lot);
				} else {
					sellLot = sellLot.add(open.Lot);
				}
			}
		}
		
		return new BigDecimal[] { buyLot, sellLot };
	}

	public BigDecimal getNecessary() {
		return Necessary;
	}

	public void setNecessary(BigDecimal necessary) {
		Necessary = necessary;
	}


	/**
	 * Locks this object rather than synchronizedStatement, so it does not wait on the list
	 * methods.
	 */
	public BigDecimal getPLFloat() {
		synchronized (this) {
			return PLFloat;
		}
	}

	public void setPLFloat(BigDecimal pLFloat) {
		synchronized (this) {
			// Null is stored as zero, which keeps getPLFloat from returning null.
			PLFloat = (pLFloat != null) ? pLFloat : BigDecimal.ZERO;
		}
	}

	/**
	 * 应收款或应付款, 按商品区别存放
	 */
	public BigDecimal getUnpaidAmount() {
		return unpaidAmount;
	}

	/**
	 * Unlike setPLFloat, this stores whatever is passed, null included.
	 */
	public void setUnpaidAmount(BigDecimal unpaidAmount) {
		this.unpaidAmount = unpaidAmount;
	}

	public BigDecimal getPhysicalNecessary() {
		return physicalNecessary;
	}


	public void setPhysicalNecessary(BigDecimal partialPaymentPhysicalNecessary) {
		this.physicalNecessary = partialPaymentPhysicalNecessary;
	}


	/** 质押金額 */
	public BigDecimal getPedgeAmount() {
		return pedgeAmount;
	}


	public void setPedgeAmount(BigDecimal pedgeAmount) {
		this.pedgeAmount = pedgeAmount;
	}

}
