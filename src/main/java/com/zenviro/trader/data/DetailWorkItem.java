/*
 * Builds the label/value rows for the detail view of a working (pending) order. setListData pairs
 * string resource ids with the order's display strings by index, then drops rows that do not apply
 * to this order before adding the rest to listData.
 */
package com.zenviro.trader.data;

import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.WorkingOrder;
import com.zenviro.trader.style.MyTheme;

import java.math.BigDecimal;
import java.util.HashMap;

public class DetailWorkItem extends ListItemDetail {

    private WorkingOrder order = null;
    private final String TAG = "WorkItemDetail";

    @Override
    public void setListData(Object obj) {
        // Input that is not a WorkingOrder leaves the current order in place; when none has ever
        // been set, only an error is logged.
        if (obj instanceof WorkingOrder) {
            order = (WorkingOrder) obj;
        }
        if (order != null) {
            int[] nameIds = new int[]{
                    R.string.OrderCode,
                    R.string.Instruction_InstrumentCode,
                    R.string.Instruction_BuyOrSell,
                    R.string.Instruction_Lot,
                    R.string.Instruction_SetPirce,
                    R.string.Confirmation_Time,
                    R.string.Instruction_OrderType,
                    R.string._workContractTable__tradePLTitle,
                    R.string._workContractTable__commissionTitle,
                    R.string._workContractTable__levyTitle,
                    R.string.ClosingContract_OpenOrder,
                    R.string._workContractTable__endTimeTitle,
                    R.string._workContractTable__workRemarks,
            };
            String[] strValue = new String[]{
                    order.Code,
                    order.getInstrumentName(),
                    order.getBuySellString(),
                    order.Lot.toString(),
                    order.getPriceShow(),
                    order.getExecuteFullTimes(),
                    order.getOrderTypeString(),
                    order.getTradePLString(),
                    order.getCommissionSum(),
                    order.getLevySum(),
                    order.getOpenRelationString(),
                    order.getEndTime(),
                    order.getRemarkString()
            };

            // As in the open detail, the id is the array index, so ids stay the same whichever
            // rows are dropped. For example, an opening order with zero commission loses the
            // commission, trade P/L and open-order relation rows, and the remaining rows keep ids
            // such as 9 and 11.
            for (int i = 0; i < nameIds.length; i++) {
                HashMap<String, String> mMap = new HashMap<>();
                mMap.put("id", i + "");
                mMap.put("name",
                        TraderApplication.getTrader().getString(nameIds[i]));
                mMap.put("value", strValue[i]);
                if (nameIds[i] == R.string.Instruction_BuyOrSell) {
                    mMap.put("color",
                            MyTheme.getBuySellColor4D(order.IsBuy) + "");
                } else if (nameIds[i] == R.string.ClosingContract_OpenOrder) {
                    if (order.IsOpen)
                        mMap = null;
                } else if (nameIds[i] == R.string._workContractTable__commissionTitle) {
                    // A null commission and a commission of exactly zero are both hidden;
                    // compareTo ignores scale, so 0.00 counts as zero.
                    if (order.CommissionSum == null || BigDecimal.ZERO.compareTo(order.CommissionSum) == 0)
                        mMap = null;
                } else if (nameIds[i] == R.string._workContractTable__levyTitle) {
                    if (order.LevySum == null || BigDecimal.ZERO.compareTo(order.LevySum) == 0)
                        mMap = null;
                } else if (nameIds[i] == R.string._workContractTable__tradePLTitle) {
                    if (order.IsOpen)
                        mMap = null;
                } else if (nameIds[i] == R.string._workContractTable__endTimeTitle) {
                    // The end time row is hidden for spot trades and for cancelled orders.
                    if (order.getOrderType() == TraderEnums.OrderType.SpotTrade
                            || order._Phase == TraderEnums.Phase.Canceled)
                        mMap = null;
                }

                if (mMap != null)
                    listData.add(mMap);
            }
        } else {
            Log.e(TAG, "this.order == null no srcuse work");
        }
    }

    public Object getOrder() {
        return order;
    }

    public void OnCommendListener(String str) {
        if (str.equals("cancel")) {

        } else if (str.equals("clear")) {

        } else if (str.equals("modify")) {

        }
    }
}
