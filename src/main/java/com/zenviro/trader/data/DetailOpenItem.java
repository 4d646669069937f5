/*
 * Turns an open position, or a physical (delivery) order, into label/value rows for a detail list,
 * and runs the actions offered from that screen. setListData stores the order and decides which
 * kind it is; updateListData then rebuilds listData from parallel arrays of label resource ids and
 * display strings, dropping rows the account settings hide or whose value is empty. Closing,
 * delivery and prepayment hand off to other screens or dialogs. Official fixing confirms with the
 * user, then sends a request on a background task, and reuses one cached OfficialFixingInfo
 * message for every attempt.
 */
package com.zenviro.trader.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.DeliveryActivity;
import com.zenviro.trader.activity.RepaymentFragment;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.message.Order;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.task.SampleTask;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.util.DecimalHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.w3c.dom.Node;

public class DetailOpenItem extends ListItemDetail {

    /**
     * Set only when setListData receives a non-physical OpenPosition; getOfficialFixingInfo reads
     * it, so official fixing needs this to be non-null.
     */
    private OpenPosition mOpenOrder = null;
    private PhysicalOrder mPhysicalOrder = null;
    /**
     * The same object as whichever typed field is set, kept as an Order so code common to both
     * kinds can read it.
     */
    private Order mOrder;
    private boolean isPhysicalOrder = false;
    /**
     * Created lazily by getOfficialFixingInfo and then reused, so every apply attempt sends the
     * same account, order and fixing date.
     */
    private OfficialFixingInfo mOfficialFixingInfo = null;

    @Override
    public void setListData(Object obj) {
        if (obj instanceof Order) {
            mOrder = (Order) obj;

            if (obj instanceof PhysicalOrder) {
                mPhysicalOrder = (PhysicalOrder) obj;
                isPhysicalOrder = true;
                mPhysicalOrder.reCalcCommission();
            } else if (obj instanceof OpenPosition) {
                mOpenOrder = (OpenPosition) obj;
                isPhysicalOrder = false;
                mOpenOrder.reCalcCommission();
            }
            updateListData();
        }

    }

    /**
     * Recomputes commission before reading values, so it can be called alone to refresh the rows.
     * It needs setListData to have run first; for a physical item mPhysicalOrder is dereferenced
     * without a null check. If neither order is set, both arrays stay empty and the list is simply
     * cleared.
     */
    public void updateListData() {
        if (isPhysicalOrder()) {
            mPhysicalOrder.reCalcCommission();
        } else {
            if (mOpenOrder != null) {
                mOpenOrder.reCalcCommission();
            }
        }
        int nameIds[] = {};
        String strValue[] = {};

        // Each nameIds entry labels the strValue entry at the same index, so a row added to one
        // array must be added to the other at the same position.
        if (!isPhysicalOrder && mOpenOrder != null) {
            nameIds = new int[]{
                    R.string.OrderCode,
                    R.string.Instruction_InstrumentCode,
                    R.string.Instruction_BuyOrSell,
                    R.string.Instruction_Lot,
                    R.string.Instruction_SetPirce,
                    R.string.ExecuteTime,
                    R.string.ContractSize,
                    R.string._workContractTable__commissionTitle,
                    R.string._workContractTable__levyTitle,

                    R.string._openContractDiv__pendingLimitCloseOrderTitle,
                    R.string._openContractDiv__pendingStopCloseOrderTitle,

                    R.string.officialFixing,
            };
            strValue = new String[]{
                    mOrder.Code,
                    mOrder.getInstrumentName(),
                    mOrder.getBuySellString(),
                    mOrder.Lot.toString(),
                    mOrder.Price,
                    mOrder.getExecuteFullTimes(),
                    DecimalHelper.format(mOrder.ContractSize),
                    mOrder.getOpenCommission(),
                    mOrder.getOpenLevy(),

                    mOrder.getPendingCloseRelationString(true),
                    mOrder.getPendingCloseRelationString(false),

                    mOrder.getOfficialFixingDateString()
            };

        } else if (mPhysicalOrder != null) {
            nameIds = new int[]{
                    R.string.OrderCode,
                    R.string.Instruction_InstrumentCode,
                    R.string.Instruction_BuyOrSell,
                    R.string.Instruction_Lot,
                    R.string.Instruction_SetPirce,
                    R.string.ExecuteTime,
                    R.string.ContractSize,
                    R.string.Physical_PaymentType,
                    R.string._workContractTable__commissionTitle,
                    R.string._workContractTable__levyTitle,
                    R.string.TradePLFloat,
                    R.string.PhysicalItem_PaidPledge,
                    R.string.Physical_PaymentDiscount,
                    R.string.PhysicalBalanceOfCost_BalanceOfCost,
                    R.string._openContractDiv__pendingLimitCloseOrderTitle,
                    R.string._openContractDiv__pendingStopCloseOrderTitle,
            };
            strValue = new String[]{
                    mOrder.Code,
                    mOrder.getInstrumentName(),
                    mOrder.getBuySellString(),
                    mOrder.Lot.toString(),
                    mOrder.Price,
                    mOrder.getExecuteFullTimes(),
                    DecimalHelper.format(mOrder.ContractSize),
                    mPhysicalOrder.getPaymentTypeDetail(),
                    mOrder.getOpenCommission(),
                    mOrder.getOpenLevy(),
                    mPhysicalOrder.IsBuy && !mPhysicalOrder.isPayOff() ? mPhysicalOrder.getTradePLFloatString() : "",
                    mPhysicalOrder.IsBuy && !mPhysicalOrder.isPayOff() ? mPhysicalOrder.getPaidString() : "",
                    mPhysicalOrder.getPhysicalPaymentDiscountString(),
                    mPhysicalOrder.IsBuy && mPhysicalOrder.getUnpaidValue().compareTo(BigDecimal.ZERO) > 0 ? mPhysicalOrder.getUnpaidValueString() : "",


                    mOrder.getPendingCloseRelationString(true),
                    mOrder.getPendingCloseRelationString(false),

            };

        }
        // Cleared before refilling, so repeated calls replace the rows instead of appending to
        // them.
        listData.clear();
        for (int i = 0; i < strValue.length; i++) {
            HashMap<String, String> mMap = new HashMap<>();
            // The id is the index into the full arrays, not the row's position in listData, so the
            // ids skip numbers wherever rows are dropped.
            mMap.put("id", i + "");
            mMap.put("name", TraderApplication.getTrader().getString(nameIds[i]));
            mMap.put("value", strValue[i]);
            if (nameIds[i] == R.string.Instruction_BuyOrSell) {
                mMap.put("color",
                        MyTheme.getBuySellColor4D(mOrder.IsBuy) + "");
            }

            // MobileType 0 or 1 hides the payment type row, which only the physical list contains.
            // MobileType 2 lets the open-contract group in the settings hide ContractSize when its
            // item has visible set to 0.
            if (mOrder.getAccount().getSettings().MobileType <= 1) {
                //普通订货初始化
                if (nameIds[i] == R.string.Physical_PaymentType) {
                    mMap = null;
                }
            } else if (mOrder.getAccount().getSettings().MobileType == 2) {
                MobileType.Group group = mOrder.getAccount().getSettings().getMobileType().getOpenContract();
                if (null != group) {
                    //判断单量列表默认操作
                    if (nameIds[i] == R.string.ContractSize) {
                        if (group.getItem("ContractSize") != null)
                            if (group.getItem("ContractSize").getVisible() == 0)
                                mMap = null;
                    }
                    //判断多空
                    if (null != mMap && nameIds[i] == R.string.ContractSize) {
                        if (group.getItem("BuyType") != null)
                            if (group.getItem("BuyType").getVisible() == 1)
                                ;
                    }
                }
            }

            // string is null don't show
            if (null != mMap && MyStringHelper.isNullOrEmpty(strValue[i])) {
                mMap = null;
            }

            if (mMap != null) {
                listData.add(mMap);
            }
        }
        Log.d("DetailOpenItem", "update list Data");
    }


    /**
     * Both kinds come back as an OpenPosition; callers that need physical fields cast the result.
     */
    public OpenPosition getOrder() {
        return isPhysicalOrder ? mPhysicalOrder : mOpenOrder;
    }

    /**
     * Builds a new order for the same instrument as the held position, sets it up to close that
     * position, then opens the order entry screen with it.
     */
    public void OnCloseOrder(Context ctx, boolean isLimit) { //执行平仓委托
        MakeOrder mo = new MakeOrder(getOrder().getInstrument());
        setCloseOpenOrder(ctx, mo, getOrder(), isLimit);
        TraderApplication.getTrader().startNewOrderActivity(ctx, mo);
    }

    public void setCloseOpenOrder(Context ctx, MakeOrder mo, Order openOrder,
                                  boolean isLimit) {
        // Order type 1 is used for a limit close and 0 otherwise. The side is flipped, so a buy
        // position is closed by a sell.
        mo.setOrderType(isLimit ? 1 : 0);
        mo.setIsBuy(!openOrder.IsBuy); // 反向
        mo.setIsOpen(false); // 平仓
        mo.closeOrders.setPairClose(false);
        mo.closeOrders.setNormalPlaceOrder(true);
        // These steps must run in this order: the close list is bound to the order first, then the
        // commit order derives the close relations from the open order, those relations are copied
        // into the close list, and the lot is read from the commit order's close lot only after
        // the relations exist.
        mo.closeOrders.setCloseOrderList(mo);
        mo.getCommitOrder().setOpenCloseRelations(openOrder); // 生成平仓列表
        mo.closeOrders.setCloseItemList(mo.getCommitOrder().openCloseRelations); // 把平仓关系赋给平仓列表
        mo.setLot(mo.getCommitOrder().getCloseLot()); // 计算手数
    }

    public boolean isPhysicalOrder() {
        return isPhysicalOrder;
    }

    public void onDeliveryOrder(Context ctx) {
        // Both casts throw ClassCastException unless ctx is a FragmentActivity and this item holds
        // a physical order.
        DeliveryActivity.showDialog((FragmentActivity) ctx, getOrder().getInstrument(), (PhysicalOrder) getOrder());
    }

    /**
     * Asks the user to confirm early payoff of a physical instalment order. The dialog shows the
     * order code, balance, termination fee and total payable, all taken from one
     * InstalmentPayoffInfo. Ok starts the asynchronous payoff; on success the button is hidden and
     * the activity is closed. The cast requires a physical order.
     */
    public void onRepayment(final Activity activity, final View btn_view) {
        final PhysicalOrder physicalOrder = (PhysicalOrder) getOrder();
        final InstalmentPayoffInfo instalmentPayoffInfo = new InstalmentPayoffInfo(physicalOrder);

        final RepaymentFragment.OnFinishListener listener = new RepaymentFragment.OnFinishListener() {
            @Override
            public void onFinish(Context context, boolean isSuccess) {
                if (isSuccess) {
                    btn_view.setVisibility(View.GONE);
                    activity.finish();
                }
            }
        };


        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RepaymentFragment.instalmentPayoffAsync(instalmentPayoffInfo, activity, listener);
                    }
                })
                .setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

        // Inflated with no parent because the dialog takes the view through setView.
        View view = activity.getLayoutInflater().inflate(R.layout.layout_repayment2, null, false);

        TextView codeText = (TextView) view.findViewById(R.id.text1);
        codeText.setText(physicalOrder.Code);

        TextView balanceAmountText = (TextView) view.findViewById(R.id.text2);
        balanceAmountText.setText(instalmentPayoffInfo.getBalanceAmount());

        TextView repaymentFeeText = (TextView) view.findViewById(R.id.text3);
        repaymentFeeText.setText(instalmentPayoffInfo.getTerminateFee());

        TextView totalPayableText = (TextView) view.findViewById(R.id.text4);
        totalPayableText.setText(instalmentPayoffInfo.getAmount());

        dialog.setView(view);
        dialog.setTitle(R.string.Physical_Prepayment);
        dialog.show();
    }

    /**
     * Shows the instrument's official fixing date in a confirmation; only Ok goes on to
     * applyOfficialFixing.
     */
    public void onOfficialFixing(final Activity activity, final View btn_view) {
        String message = activity.getString(R.string.officialFixing_apply, mOrder.getInstrument().getOfficialFixingDateString());
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.officialFixing)
                .setMessage(message)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyOfficialFixing(activity, btn_view);
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                }).create();

        dialog.show();
    }


    /**
     * Request and reply for an official fixing application: the final fields identify account,
     * order and settlement date, and a reply fills ErrorCode and the success flag.
     */
    public static class OfficialFixingInfo extends BMessage {

        public final UUID AccountId;
        public final UUID OrderId;
        public final Date SetteDate;
        public String ErrorCode;

        private boolean applySuccess = false;

        public OfficialFixingInfo(UUID AccountId, UUID OrderId, Date SetteDate) {
            this.AccountId = AccountId;
            this.OrderId = OrderId;
            this.SetteDate = SetteDate;
        }

        @Override
        public boolean setValue(Node item) {
            boolean ret = true;
            if (item.getNodeName().equalsIgnoreCase("ErrorCode")) {
                this.ErrorCode = MyDom.getString(item);
                if (this.ErrorCode.equalsIgnoreCase("OK")) {
                    this.applySuccess = true;
                }
            } else {
                ret = false;
            }
            return ret;
        }

        public boolean isApplySuccess() {
            return applySuccess;
        }

        /**
         * Called before each request so that a success or error code from an earlier attempt on
         * this reused object cannot be read as the new result.
         */
        public void resetApplySuccess() {
            this.applySuccess = false;
            this.ErrorCode = "";
        }

        public String getErrorCode() {
            return ErrorCode;
        }
    }

    private OfficialFixingInfo getOfficialFixingInfo() {
        if (this.mOfficialFixingInfo == null) {
            this.mOfficialFixingInfo = new OfficialFixingInfo(mOpenOrder.getAccount().getId(), mOpenOrder.getId(), mOpenOrder.getInstrument().getOfficialFixingDate());
        }
        return mOfficialFixingInfo;
    }

    private void applyOfficialFixing(final Activity activity, final View btn_view) {
        // The task's field takes the shared cached message, so the background work and the result
        // callback read the same ErrorCode.
        final SampleTask sampleTask = new SampleTask(activity) {

            private OfficialFixingInfo mOfficialFixingInfo = getOfficialFixingInfo();

            @Override
            public void onPostExecuteResult(TaskResult result) {
                if (result == TaskResult.OK) {
                    Toast.makeText(mContext, R.string.officialFixing_applySuccess, Toast.LENGTH_LONG).show();
                    activity.finish();
                } else {
                    String errorMessage = activity.getString(R.string.officialFixing_applyFailed);
                    // The failure text gets the mapped reason in brackets only when the code maps
                    // to a resource id above 0; otherwise the generic failure text is shown alone.
                    int errorMessageId = ErrorCode.getErrorCodeResID(mOfficialFixingInfo.getErrorCode());
                    if (errorMessageId > 0) {
                        errorMessage += "[" + activity.getString(errorMessageId) + "]";
                    }
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onTaskCancelled() {
                Toast.makeText(mContext, "Apply Canceled!", Toast.LENGTH_LONG).show();
            }

            @Override
            protected TaskResult _doInBackground(TaskParams... params) {
                // The request runs synchronously on the background thread. Success is judged from
                // the message's flag, not from the call itself, so a reply without an OK code, or
                // any exception, gives FAILED.
                try {
                    mOfficialFixingInfo.resetApplySuccess();
                    final SampleRequest sq = SampleRequest.GetApplyOfficialFixingRequest(mOfficialFixingInfo);
                    sq.onRequest();
                    if (mOfficialFixingInfo.isApplySuccess()) {
                        return TaskResult.OK;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return TaskResult.FAILED;
            }
        };

        sampleTask.executeTask();
    }

}
