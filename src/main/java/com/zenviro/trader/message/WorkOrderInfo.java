/*
 * Carries a transaction ID, work ID and type with an error-message resource ID.
 */
package com.zenviro.trader.message;

import java.util.UUID;

public class WorkOrderInfo extends BMessage {
	public UUID TranId;
	public UUID WorkId;
	public String type;
	public int errorCodeResID = 0;// 错误内容消息ID
}
