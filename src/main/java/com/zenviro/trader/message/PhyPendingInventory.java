/*
 * Abstract base for a pending physical inventory entry: it keeps the shared fields and formats the
 * common ones, while subclasses supply the instrument name, status text, settlement time, decimal
 * count and initStatus. The submit time is shown as full date and time, and getAccount returns the
 * account stored on this object.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public abstract class PhyPendingInventory extends BMessage {

	protected UUID id; 	// 现货订单Id
	protected UUID instrumentId;
	protected String code; 	// 现货订单编号
	protected Date submitTime; 	// 提交时间
	protected BigDecimal weight;
	protected String unit;
	protected Short status; 	// 合约状态
	protected Account account;

	protected abstract void initStatus();

	public abstract String get_SettlementTime();

	public UUID getId() {
		return id;
	}

	public abstract String get_Instrument();

	public String get_Code() {
		return code;
	}

	public abstract String get_Status();

	public String get_SubmitTime() {
		return TraderFunc.getTime(submitTime, "yyyy-MM-dd HH:mm:ss");
	}

	public String get_Weight() {
		return DecimalHelper.format(this.weight);
	}

	public String get_Unit() {
		return this.unit;
	}

	public UUID get_InstrumentId() {
		return this.instrumentId;
	}

	@Override
	public Account getAccount() {
		return this.account;
	}

	public abstract int get_Decimals();

}
