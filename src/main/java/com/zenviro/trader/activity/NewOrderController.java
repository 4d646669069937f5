/*
 * Drives an order-placing screen. One controller object owns a MakeOrder and a list of small view
 * controllers, each bound to one widget of the layout. It fans out setView once, updateView on
 * update and result messages, and flickerView on a one-second timer tick to all of them. Every
 * tick, dialog timeout and server reply arrives as a Message on one Handler, whose switch
 * refreshes views, blinks unfinished fields, cancels confirm dialogs and leaves the screen. An
 * order goes out either after a confirm dialog or straight to the trader or BVI submitter, and the
 * view flipper then shows the result list; getControllerInstance builds the screen in the required
 * order, and onStart and onStop bracket the timer and the application message queue switch.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.BVIManager;
import com.zenviro.trader.data.ChartDataHolder;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.QuoteAnswer;
import com.zenviro.trader.message.TraderEnums.ExpireType;
import com.zenviro.trader.message.TraderEnums.NewOrderType;
import com.zenviro.trader.message.TraderEnums.PaymentForm;
import com.zenviro.trader.message.TraderEnums.PaymentMode;
import com.zenviro.trader.message.TraderEnums.PlacingType;
import com.zenviro.trader.message.TraderEnums.TraderMobileStyle;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyAlertDialog;
import com.zenviro.trader.widget.MyButtonBar;
import com.zenviro.trader.widget.MyCheckTextBox;
import com.zenviro.trader.widget.MyDetailButton;
import com.zenviro.trader.widget.MyDialogHelper;
import com.zenviro.trader.widget.MyHeadTitle;
import com.zenviro.trader.widget.MySubmitButton;
import com.zenviro.trader.widget.MyToast;
import com.zenviro.trader.widget.MyWebView;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the state the screen parts share: the order, the Handler that every timer, dialog and
 * reply goes through, the registered view controllers and the single confirm dialog wrapper.
 */
public class NewOrderController {
    public static String TAG = NewOrderController.class.getSimpleName();


    /**
     * The order being edited. Every view controller reads and writes this one object, and several
     * listeners and setShowFlipper lock on it.
     */
    public MakeOrder mNewOrder;
    public PriceChart mPriceChart;
    /**
     * Result list controller. Both the normal and the pair close setup create it.
     */
    public ResultDlgList mReult;
    private SubmitButton mSubmit;
    /**
     * Set in every setup path. Its child index picks the page; this class uses 0 for main, 2 for
     * if-done, 3 for result, 4 for instalment and 5 for prepay.
     */
    public OrderVFlipper mOrderVFlipper;
    /**
     * Created only for physical instruments, so getPhyInstalmentController returns null for any
     * other instrument.
     */
    private PhyInstalmentController mPhyInstalmentController;

    /**
     * Only stores references and creates the Handler; widgets are wired later by Init. A Handler
     * built without a Looper binds to the constructing thread's Looper, so every message,
     * including the timer ticks, is handled on that thread.
     */
    public NewOrderController(MakeOrder newOrder, FragmentActivity activity, View view) {
        mNewOrder = newOrder;
        mActivity = activity;
        mNewOrderView = view;
        mHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onHandleMsg(msg);
            }
        };
    }

    public NewOrderViewHolder mViewHolder;
    /**
     * Builds a ready screen in the required order. Init creates every controller and runs setView,
     * then the holder is linked. The holder's order type is set to 0 for DQ and 1 otherwise, a
     * step skipped for pair close, which builds no type bar. Last, onStart begins the flicker
     * timer.
     */
    public static NewOrderController getControllerInstance(View _view, MakeOrder _newOrder, FragmentActivity _Activity, NewOrderViewHolder holder) {
        NewOrderController controller = new NewOrderController(_newOrder, _Activity, _view);
        controller.Init();
        holder.setController(controller);
        controller.mViewHolder = holder;
        //非PairClose时根据下单类型设置holder的订单类型
        if (!_newOrder.closeOrders.isPairClose()) {
            if (_newOrder.getCommitOrder().mType.equals(NewOrderType.DQ)) {
                holder.setOrderType(0);
            } else {
                holder.setOrderType(1);
            }
        }
        controller.onStart();
        return controller;
    }

    private FragmentActivity mActivity;
    public View mNewOrderView;
    public Fragment mFragment = null;

    /**
     * Controllers are called in the order they were registered. The list also serves as the lock
     * for the setView, updateView and flickerView fan-outs.
     */
    private final List<Controller> mVControllers = new ArrayList<Controller>();

    /**
     * Shared blink phase, flipped once per tick before any controller runs, so Limit, Stop and Lot
     * show or hide their titles in step.
     */
    private boolean isFlickerShow = true;
    public PriceChart getPriceChart() {
        return mPriceChart;
    }

    public SubmitButton getSubmitButton() {
        return mSubmit;
    }
    /**
     * Reads the wrapper's own shown flag, which the dialog button handlers clear themselves.
     * MSG_QUOTECHANGE_CANCEL_DIALOG instead checks the dialog's isShowing.
     */
    public boolean mAlertDialogIsShow() {
        return myDialog != null && myDialog.isShow();
    }



    /**
     * Contract for each screen part. setView runs once during Init, updateView runs whenever the
     * Handler gets an update or result message, and flickerView runs on each one-second tick.
     */
    public static interface Controller {
        public void setView(MakeOrder newOrder);

        public void updateView(MakeOrder newOrder);

        public void flickerView(MakeOrder newOrder);
    }

    /**
     * Base for the screen parts. It finds its widget by id inside the container during
     * construction, so subclass field initialisers that cast _view run after it is set. Its
     * flickerView does nothing, and a Controller keeps that behaviour unless it overrides it.
     */
    public class ViewController {
        public NewOrderController _CController;
        public View _Container;
        public View _view;

        public ViewController(NewOrderController c, View container, int id) {
            _CController = c;
            _Container = container;
            _view = container.findViewById(id);
        }

        public void flickerView(MakeOrder newOrder) {

        }
    }

    /**
     * Serialises every JavaScript call into the chart WebView, so a full chart refresh and a live
     * price push never interleave.
     */
    private final Object _jsLockObject = new Object();

    /**
     * One reusable dialog wrapper. Its getId value is stamped into each delayed cancel message and
     * compared again on arrival, so the timeout acts only when the ids match.
     */
    private MyAlertDialog myDialog = new MyAlertDialog();

    /**
     * Guarded by hasStarted, so repeated calls do nothing. It starts the tick timer and disables
     * the application message queue while the order screen is open; onStop reverses both.
     */
    public void onStart() {
        if (!hasStarted) {
            synchronized (this) {
                startFlicker();
                TraderApplication.getTrader().mTraderData
                        .getMsgQueue().setIsEnable(false);
            }
            hasStarted = true;
        }
    }

    private boolean hasStarted = false;

    /**
     * Removes every pending message and posted Runnable, since a null token matches all of them.
     * It then stops the timer, re-enables the message queue and marks any placing instruction
     * finished; failures are only logged.
     */
    public void onStop() {

        try {
            mHandle.removeCallbacksAndMessages(null);
            synchronized (this) {
                stopFlicker();
                TraderApplication.getTrader().mTraderData
                        .getMsgQueue().setIsEnable(true);
                if (mNewOrder.getPlacingInstruction() != null) {
                    mNewOrder.getPlacingInstruction().setFinished(true);
                }
            }
            hasStarted = false;
        } catch (Exception ex) {
            Log.e(TAG, "onStop() Error", ex);
        }
    }

    /**
     * Called from the Timer thread as well as from the Handler's own thread.
     */
    public synchronized Handler getmHandle() {
        synchronized (mHandle) {
            return mHandle;
        }
    }

    /**
     * Lets outside code drive onHandleMsg with one of the MyMessage codes.
     */
    public void sendMessage(int what) {
        mHandle.sendMessage(mHandle.obtainMessage(what));
    }

    private final Handler mHandle;

    public final void addController(Controller c) {
        mVControllers.add(c);
    }

    public final void removeController(Controller c) {
        mVControllers.remove(c);
    }

    /**
     * Runs once from the Init methods. Unlike updateView, an exception thrown by one controller
     * here stops the rest.
     */
    public final void setView() {
        synchronized (mVControllers) {
            for (Controller c : mVControllers) {
                c.setView(mNewOrder);
            }
        }
    }

    /**
     * Each controller's failure is caught and printed, so the remaining controllers still refresh.
     */
    public final void updateView() {
        synchronized (mVControllers) {
            for (Controller c : mVControllers) {
                try {
                    c.updateView(mNewOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Timer _flickerTimer = null;

    /**
     * Replaces any running timer. The new one runs on a daemon thread and first fires after one
     * second, then every second. Each tick posts MSG_UNSET_FLICKER, so flickerView runs on the
     * Handler's thread rather than the timer's.
     */
    public void startFlicker() {
        synchronized (this) {
            if (_flickerTimer != null) {
                _flickerTimer.cancel();
                _flickerTimer.purge();
            }
            _flickerTimer = new Timer(true);
            _flickerTimer.schedule(new TimerTask() {
                public void run() {
                    getmHandle().sendEmptyMessage(MyMessage.MSG_UNSET_FLICKER);
                }
            }, 1000L, 1000L);
        }
    }

    /**
     * A cancelled Timer cannot schedule again, which is why startFlicker always builds a new one.
     */
    public void stopFlicker() {
        synchronized (this) {
            if (_flickerTimer != null) {
                _flickerTimer.cancel();
                _flickerTimer.purge();
            }
        }
    }

    public void setShowFlipper(int whichChild) {
        mOrderVFlipper.setShowFlipper(mNewOrder, whichChild);
    }

    /**
     * The phase is flipped first, so every controller in this tick reads the same isFlickerShow.
     */
    public final void flickerView() {
        synchronized (mVControllers) {
            isFlickerShow = !isFlickerShow;
            for (Controller c : mVControllers) {
                c.flickerView(mNewOrder);
            }
        }
    }

    //////////////////////////////////
    private void InitForNormal() {

        // Full screen setup: the header title and back button, then one controller per widget,
        // registered in the order their callbacks will run, ending with a single setView pass.
        View title_holderview = mNewOrderView.findViewById(R.id.layout_header);
        TextView tv = (TextView) title_holderview.findViewById(R.id.text_title);
        tv.setText(mNewOrder.getInstrument().Description);
        Button btnBack = (Button) title_holderview.findViewById(R.id.button_headback);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        mOrderVFlipper = new OrderVFlipper(this, mNewOrderView, R.id.ViewFlipper_flipper);
        addController(mOrderVFlipper);

        // OrderTypeBar counts ticks toward the DQ idle timeout and reads the order's DQ delay
        // limit in its constructor.
        OrderTypeBar orderTypeBar = new OrderTypeBar(this, mNewOrderView, R.id.MyButtonBar_bar1);
        addController(orderTypeBar);

        // Constructing the chart starts the asynchronous chart data request. The
        // MSG_GETCHARTDATA_OK case later redraws it through mPriceChart.
        mPriceChart = new PriceChart(this,
                mNewOrderView, R.id.layout_order_price);
        addController(mPriceChart);

        BuySellBar buySellBar = new BuySellBar(this, mNewOrderView, R.id.MyButtonBar_bar2);
        addController(buySellBar);

        OpenClose openClose = new OpenClose(this, mNewOrderView, R.id.ToggleButton_isOpen);
        addController(openClose);

        IfDone ifDone = new IfDone(this, mNewOrderView, R.id.button_order_ifDone);
        addController(ifDone);

        MovePips movePips = new MovePips(this, mNewOrderView, R.id.button_order_MovePips);
        addController(movePips);

        SubmitButton submit = new SubmitButton(this, mNewOrderView, R.id.button_order_submit);
        addController(submit);
        // Kept in mSubmit so that submitOrder and OnSubmitConfirm can reach the button.
        mSubmit = submit;

        ExpireTime expireTime = new ExpireTime(this, mNewOrderView, R.id.button_order_dateSet);
        addController(expireTime);

        OCO oco = new OCO(this, mNewOrderView, R.id.layout_checkbox_oneCancelOther);
        addController(oco);

        // The payment type row and the instalment controller exist only for physical instruments.
        // For any other instrument the row is removed from the layout.
        if (mNewOrder.getInstrument().isPhysical()) {
            PayType2 payType2 = new PayType2(this, mNewOrderView, R.id.layout_paytype_setting);
            addController(payType2);

            mPhyInstalmentController = new PhyInstalmentController(mActivity, mNewOrder);
        } else {
            mNewOrderView.findViewById(R.id.layout_paytype_setting).setVisibility(View.GONE);
        }
        LimitPrice limit = new LimitPrice(this, mNewOrderView, R.id.button_order_priceSet1);
        addController(limit);
        StopPrice stop = new StopPrice(this, mNewOrderView, R.id.button_order_priceSet2);
        addController(stop);
        LotSet lotSet = new LotSet(this, mNewOrderView, R.id.button_order_volumeSet);
        addController(lotSet);
        mReult = new ResultDlgList(this, mNewOrderView, R.id.listview_resultdlg);
        addController(mReult);
        DefaultRecord dQRecord = new DefaultRecord(this, mNewOrderView, R.id.layout_order_save);
        addController(dQRecord);
        // setView runs last, after every controller is registered, so each one binds its widget in
        // a single pass.
        setView();
    }

    /**
     * Short close uses the normal screen unchanged.
     */
    private void InitForShortClose() {
        InitForNormal();
    }

    /**
     * Pair close has no editing widgets. Only the header title, the flipper and the result list
     * are built, the result page (child 3) is shown, and the order is submitted at once.
     */
    private void InitForPair() {
        View title_holderview = mNewOrderView.findViewById(R.id.layout_header);
        TextView tv = (TextView) title_holderview.findViewById(R.id.text_title);
        tv.setText(mNewOrder.getInstrument().Description);
        mOrderVFlipper = new OrderVFlipper(this, mNewOrderView, R.id.ViewFlipper_flipper);
        addController(mOrderVFlipper);
        mReult = new ResultDlgList(this, mNewOrderView, R.id.listview_resultdlg);
        addController(mReult);
        mOrderVFlipper.setShowFlipper(mNewOrder, 3);
        this.setView();
        startBuySellClose();
    }

    /**
     * Chooses the setup by close mode. Pair close gets the pair setup; short close and ordinary
     * placing both get the normal layout.
     */
    public void Init() {
        if (mNewOrder.closeOrders.isPairClose()) {
            InitForPair();
        } else {
            //shortclose 和普通的就用普通的初始化
            if (!mNewOrder.closeOrders.isNormalPlaceOrder()) {
                InitForShortClose();
            } else {
                InitForNormal();
            }
        }
    }

    /**
     * Submits only when checkUserInput passes. BVI counterparties go through BVIManager and all
     * others through the trader, and both report back on mHandle.
     */
    private void startBuySellClose() {
        if (mNewOrder.checkUserInput()) {
            if (mNewOrder.isCounterPartyForBVI()) {
                BVIManager._Def.submitNewOrderForBVI(mNewOrder, mHandle);
            } else {
                TraderApplication.getTrader().submitNewOrder(
                        mNewOrder, mHandle);
            }
        }
    }

    public void submitOrder() {
        if (mSubmit != null) {
            mSubmit.submitOrder();
        }
    }

    /**
     * Runs on the Handler's thread for every timer tick, dialog timeout and reply. MSG_SET and
     * unknown codes fall to default and do nothing.
     */
    private void onHandleMsg(Message msg) {
        switch (msg.what) {
            case MyMessage.MSG_UPDATE:
            case MyMessage.MSG_RESULT_BACK:
                updateView();
                break;
            case MyMessage.MSG_IFDONE_BACK:
                updateView();
                break;
            // Acts only if the dialog is up and arg1 equals its id, so a timeout scheduled for an
            // earlier dialog is dropped. For DQ, the waiting quote answer is first marked
            // QUOTE_TIMEOUT and notified. The dialog then closes without a toast, because resID is
            // 0.
            case MyMessage.MSG_CANCEL_DIALOG:
                if (mAlertDialogIsShow()) {
                    if (msg.arg1 == myDialog.getId() && mNewOrder.getCommitOrder().mType
                            .equals(NewOrderType.DQ)) {
                        QuoteAnswer answer = TraderApplication.getTrader().mTraderData
                                .getAccount().getQuoteAnswer();
                        answer.setQuoteState(QuoteAnswer.QUOTE_TIMEOUT);
                        answer.notifyAnswer();
                    }
                    if (msg.arg1 == myDialog.getId()) {
                        cancelSubmitDialog(0);
                    }
                }
                break;
            case MyMessage.MSG_UNSET_FLICKER:
                flickerView();
                break;
            case MyMessage.MSG_QUOTE_RETURN:
                onQuoteResult();
                break;
            // Checks the AlertDialog's own isShowing rather than the wrapper flag and closes with
            // the price-changed toast. For DQ, the quote waiter gets QUOTE_CHANGE first.
            case MyMessage.MSG_QUOTECHANGE_CANCEL_DIALOG:
                if (myDialog != null && myDialog.isShowing()) {
                    if (mNewOrder.getCommitOrder().mType
                            .equals(NewOrderType.DQ)) {
                        QuoteAnswer answer = TraderApplication.getTrader().mTraderData
                                .getAccount().getQuoteAnswer();
                        answer.setQuoteState(QuoteAnswer.QUOTE_CHANGE);
                        answer.notifyAnswer();
                    }
                    cancelSubmitDialog(R.string.CancelReason_PriceChanged);

                }
                break;
            // Stops the commit order's pending place request. Any failure is printed and ignored.
            case MyMessage.MSG_DQ_PLACED_TIMEOUT:
                try {
                    mNewOrder.getCommitOrder().getPlaceRequest().stopRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Idle DQ timeout raised by OrderTypeBar. The screen is left only when no dialog is
            // showing and the main page (flipper child 0) is in front, so a result page or an open
            // confirmation keeps the screen.
            case MyMessage.MSG_DQ_DELAY_TIMEOUT:
                if ((myDialog == null || !myDialog.isShowing())) {
                    if (mNewOrder.isMainView) {
                        doBack();
                    }
                }
                break;
            // mPriceChart exists only in the normal setup.
            case MyMessage.MSG_GETCHARTDATA_OK:
                mPriceChart.refreshChartView();
                break;
            default:
                break;
        }
    }

    /**
     * Closes the number picker first. On phones it then finishes the activity with a slide; in pad
     * UI it cancels and dismisses the hosting fragment, which must be a DialogFragment. If any
     * step throws, the exception is logged and the placing instruction is not marked finished.
     */
    public void doBack() {
        try {
            TraderApplication.getTrader().mTraderData.stopNumberPicker(mActivity);

            if (!TraderSetting.isPadUI()) {
                mActivity.finish();
                mActivity.overridePendingTransition(R.anim.left_in, R.anim.right_out);

            } else {
                ((DialogFragment) mFragment).getDialog().cancel();
                ((DialogFragment) mFragment).dismissAllowingStateLoss();
            }
            if (mNewOrder.getPlacingInstruction() != null) {
                mNewOrder.getPlacingInstruction().setFinished(true);
            }
        } catch (Exception e) {
            Log.e("my_error", "doBack()", e);
        }
    }

    /**
     * With the DQ shortcut the quote is accepted without asking. Otherwise a confirm dialog is
     * shown. The positive button carries the Cancel label and sets QUOTE_CANCEL; the negative
     * button carries the Confirm label and sets QUOTE_OK. Both clear the wrapper flag before
     * notifying the waiter.
     */
    private void onQuoteResult() {
        QuoteAnswer quoteAnswer = TraderApplication.getTrader().getTraderData().getAccount().getQuoteAnswer();

        if (mNewOrder.isDQShortCutEnable()) {

            quoteAnswer.setQuoteState(QuoteAnswer.QUOTE_OK);
            quoteAnswer.notifyAnswer();
        } else {
            String message = mNewOrder.getSubmitConfirmMsg(true) + "\n" + mActivity.getString(R.string.place_confirmSubmit);
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.ConfirmPlacing_Title)
                    .setMessage(message)
                    .setPositiveButton(R.string.Cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    quoteAnswer.setQuoteState(QuoteAnswer.QUOTE_CANCEL);
                                    NewOrderController.this.myDialog
                                            .setIsShow(false);
                                    quoteAnswer.notifyAnswer();
                                }
                            })
                    .setNegativeButton(R.string.PlacingConfrimation_Confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    quoteAnswer
                                            .setQuoteState(QuoteAnswer.QUOTE_OK);
                                    NewOrderController.this.myDialog
                                            .setIsShow(false);
                                    quoteAnswer.notifyAnswer();
                                }
                            }).create();
            // Uses the same spot trade confirm timeout as submitOrder. If no button is pressed in
            // time, MSG_CANCEL_DIALOG marks the quote timed out and closes the dialog.
            myDialog.resetDialog(dialog);
            myDialog.show();

            // 启动取消定时器
            Message msg = mHandle.obtainMessage(MyMessage.MSG_CANCEL_DIALOG);
            msg.arg1 = myDialog.getId();
            mHandle.sendMessageDelayed(msg, mNewOrder.getInstrument()
                    .getSpotTradeConfirmTimeOut());
        }
    }

    /**
     * Does nothing unless the wrapper reports the dialog shown. resID 0 closes silently, and any
     * positive string id is shown as a toast. The chart then replays the blocked quotes and the
     * holder redraws its price text.
     */
    public void cancelSubmitDialog(int resID) {
        if (mAlertDialogIsShow()) {
            try {
                myDialog.cancel();
                if (resID > 0) {
                    MyToast.makeTextWithIcon(mActivity, resID, Toast.LENGTH_SHORT)
                            .show();
                }
                updateBlockPrice();
                mViewHolder.reSetPriceText();
            } catch (Exception e) {
                Log.d(TAG, "cancelSubmitDialog", e);
            }
        }
    }

    /**
     * Safe to call in pair close, where no chart exists; errors are printed.
     */
    public void updateBlockPrice() {
        try {
            if (mPriceChart != null) {
                mPriceChart.updateBlockPrice();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the instrument's quotation, taken through Quotation.GetCopy, to the chart and the
     * price text, with the newest-price check on. Errors are printed.
     */
    public void updateAllViewsPriceShow() {
        try {
            Quotation quotation = Quotation.GetCopy(mNewOrder.getInstrument().getQuotation());
            updateAllViewsPriceShow(quotation, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a chart, as in pair close, only the holder's text is reset. Otherwise the work is
     * posted to the Handler and runs under the JS lock. It is skipped when isUpdateLivePrice is
     * set and the quotation is older than the last one drawn.
     */
    private void updateAllViewsPriceShow(final Quotation quotation, final boolean isUpdateLivePrice) {
        if (mPriceChart == null) {
            mViewHolder.reSetPriceText();
        } else {
            mHandle.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (_jsLockObject) {
                            if (!isUpdateLivePrice || mPriceChart.isNewestPrice(quotation)) {
                                mPriceChart.updateLivePriceTime(quotation.Timestamp);
                                mPriceChart._js_setRealTimePrice(quotation);
                                mViewHolder.reSetPriceText();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public PhyInstalmentController getPhyInstalmentController() {
        return mPhyInstalmentController;
    }

    /**
     * Binds each row map's name and value keys to the two text views of item_list_resultdlg. _Data
     * is the same list the SimpleAdapter reads, so edits show after notifyDataSetChanged.
     */
    static class ResultAdapter extends SimpleAdapter {

        public final static int[] _To = new int[]{R.id.text_name,
                R.id.text_value};
        public final static String[] _From = new String[]{"name",
                "value"};

        public final List<Map<String, Object>> _Data;

        ResultAdapter(Context context, List<Map<String, Object>> data,
                      int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            _Data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The background is set only on newly inflated rows; recycled rows already carry it.
            if (convertView == null) {
                view.setBackgroundDrawable(MyTheme.getListLikeItemBg());
            }
            return view;
        }

        public static ResultAdapter getResultAdapterInstance(Context context, ArrayList<Map<String, Object>> data) {
            return new ResultAdapter(context, data, R.layout.item_list_resultdlg, _From, _To);
        }

        /**
         * Replaces row i when it exists and otherwise appends, so calls must come in index order
         * to keep positions aligned. For example, with two rows and three messages, rows 0 and 1
         * are replaced and row 2 is appended. The id key is not in _From, so it is stored but
         * never shown.
         */
        public void setMessage(int i, String name, String text) {
            HashMap<String, Object> mMap = new HashMap<String, Object>();
            mMap.put("id", i);
            mMap.put(_From[0], name);
            mMap.put(_From[1], text);
            if (i < _Data.size()) {
                _Data.set(i, mMap);
            } else {
                _Data.add(mMap);
            }
        }
    }

    /**
     * Result page: one row per result time and message, plus a waiting bar and a back button whose
     * visibility follows the commit order.
     */
    public class ResultDlgList extends ViewController implements Controller {
        private ResultAdapter mAdapter = null;
        private View mBar;
        private Button mButton;
        private View layout_header_result;

        public void setView(MakeOrder newOrder) {
            ListView list = (ListView) _view;
            list.setAdapter(mAdapter);
            mBar = _Container.findViewById(R.id.listview_bar);
            mButton = (Button) _Container.findViewById(R.id.button_back);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vw) {
                    onBackClick();
                }
            });
            // Non-default styles show their own header titled Place, with its back arrow hidden,
            // so the list's back button is the only way out.
            if (!TraderSetting.IsDefaultStyle()) {
                layout_header_result = _Container.findViewById(R.id.layout_header_result);
                layout_header_result.setVisibility(View.VISIBLE);
                MyHeadTitle myResultTitle = (MyHeadTitle) layout_header_result.findViewById(R.id.title_normaltab);
                myResultTitle.findViewById(R.id.button_headback).setVisibility(View.INVISIBLE);
                TextView title = (TextView) myResultTitle.findViewById(R.id.text_title);
                title.setText(R.string.Place);
            }
            this.updateView(newOrder);
        }

        /**
         * Copies every result line into the adapter by index. The progress bar then shows while a
         * result is still awaited, and the back button shows only when the order allows leaving.
         */
        public void updateView(MakeOrder newOrder) {
            for (int i = 0; i < newOrder.getCommitOrder().mResultMsgList.size(); i++) {
                mAdapter.setMessage(i,
                        newOrder.getCommitOrder().getResultTime(i),
                        newOrder.getCommitOrder().getResultMsg(i));
            }
            mAdapter.notifyDataSetChanged();
            // Looks the views up again if updateView runs before setView has stored them.
            if (mBar == null || mButton == null) {
                mBar = _Container.findViewById(R.id.listview_bar);
                mButton = (Button) _Container.findViewById(R.id.button_back);
            }
            if (_CController.mNewOrder.getCommitOrder().isWaitResultMsg()) {
                mBar.setVisibility(View.VISIBLE);
            } else {
                mBar.setVisibility(View.INVISIBLE);
            }
            if (_CController.mNewOrder.getCommitOrder().isBackEnable()) {
                mButton.setVisibility(View.VISIBLE);
            } else {
                mButton.setVisibility(View.INVISIBLE);
            }
        }

        public ResultDlgList(NewOrderController c, View container, int id) {
            super(c, container, id);
            mAdapter = ResultAdapter.getResultAdapterInstance(c.mActivity, new ArrayList<Map<String, Object>>());
        }

        /**
         * Empties the rows so a later result list starts fresh, lets the trader check pending
         * notices, then leaves the screen.
         */
        private void onBackClick() {
            mAdapter._Data.clear();
            TraderApplication.getTrader().checkNotifyMsg();
            _CController.doBack();
        }

    }

    /**
     * Two checkboxes that store per-instrument defaults in the customer settings. A positive lot
     * means a saved default lot, and a move value of -1 means no saved move pips.
     */
    public class DefaultRecord extends ViewController implements Controller {
        private CheckBox lotCheckbox;
        private CheckBox mMovePipsCheckbox;
        private CustomerSetting mCustomerSettings = TraderApplication.getTrader().getSettings();
        private TextView textCheckLot = null;
        private TextView textChcekMovePips = null;

        /**
         * Checked states are set before the listeners are attached, so these setChecked calls do
         * not write back to the settings.
         */
        public void setView(MakeOrder newOrder) {
            if (mCustomerSettings.getNewOrderLotDefaultValue(newOrder.getInstrument().getId()).compareTo(BigDecimal.ZERO) > 0) {
                lotCheckbox.setChecked(true);
            } else {
                lotCheckbox.setChecked(false);
            }

            // The move pips default is offered only for non-market orders on instruments with a
            // positive DQ max move.
            if (newOrder.getOrderType() != PlacingType.Market && newOrder.getInstrument().getDQMaxMove() > 0) {
                mMovePipsCheckbox.setVisibility(View.VISIBLE);
                if (textChcekMovePips != null) {
                    textChcekMovePips.setVisibility(View.VISIBLE);
                }

                Log.d("MovePipsCheckbox", "VISIBLE");

                if (mCustomerSettings.getMoveDefaultValue(newOrder.getInstrument().getId()) >= 0) {
                    mMovePipsCheckbox.setChecked(true);
                } else {
                    mMovePipsCheckbox.setChecked(false);
                }
            } else {
                mMovePipsCheckbox.setVisibility(View.INVISIBLE);
                if (textChcekMovePips != null) {
                    textChcekMovePips.setVisibility(View.INVISIBLE);
                }
                Log.d("MovePipsCheckbox", "INVISIBLE");
            }
            // Saves the current lot when checked and clears it to null when unchecked. This
            // applies only to DQ opening orders; close orders are ignored.
            lotCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    synchronized (_CController.mNewOrder) {
                        if (_CController.mNewOrder.isDQ() && _CController.mNewOrder.getIsOpen()) {
                            if (isChecked) {//保存预设Lot
                                mCustomerSettings.saveLotDefaultValue(_CController.mNewOrder.getInstrument().getId(), _CController.mNewOrder.getLot());
                                Log.i("SaveDefaultValue", "Save Lot " + _CController.mNewOrder.getLot());
                            } else//清空预设Lot
                            {
                                mCustomerSettings.saveLotDefaultValue(_CController.mNewOrder.getInstrument().getId(), null);
                                Log.i("SaveDefaultValue", "Save Lot null");
                            }
                        } else {
                            Log.i("SaveDefaultValue", "donothing for Save close Lot ");
                        }
                    }
                }
            });
            // Saves the commit order's DQMoveSet when checked, or -1 to clear it, and only for DQ
            // orders.
            mMovePipsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    synchronized (_CController.mNewOrder) {
                        if (_CController.mNewOrder.isDQ()) {
                            if (isChecked) {//保存预设MovePips
                                mCustomerSettings.saveMoveDefaultValue(_CController.mNewOrder.getInstrument().getId(), _CController.mNewOrder.getCommitOrder().DQMoveSet);
                                Log.i("SaveDefaultValue", "Save DQMoveSet" + _CController.mNewOrder.getCommitOrder().DQMoveSet);
                            } else {//清空预设MovePips
                                mCustomerSettings.saveMoveDefaultValue(_CController.mNewOrder.getInstrument().getId(), -1);
                                Log.i("SaveDefaultValue", "Save Lot null");
                            }
                        } else {
                            Log.i("SaveDefaultValue", "donothing for Save LimitStop movepips");
                        }
                    }
                }
            });

        }

        /**
         * The listeners are attached by now, so a setChecked call here that changes the state also
         * runs them and saves or clears the value from the current order.
         */
        public void updateView(MakeOrder newOrder) {
            if (newOrder.isDQ()) {
                _view.setVisibility(View.VISIBLE);
                lotCheckbox.setEnabled(newOrder.getIsOpen());
                // Move pips can be toggled only on instruments with a positive DQ max move;
                // otherwise the box and its label are hidden.
                boolean movePipClickEnbale = newOrder.getInstrument().getDQMaxMove() > 0 ? true : false;
                mMovePipsCheckbox.setEnabled(movePipClickEnbale);

                mMovePipsCheckbox.setVisibility(movePipClickEnbale ? View.VISIBLE : View.INVISIBLE);
                if (textChcekMovePips != null) {
                    textChcekMovePips.setVisibility(movePipClickEnbale ? View.VISIBLE : View.INVISIBLE);
                }

                if (mCustomerSettings.getNewOrderLotDefaultValue(newOrder.getInstrument().getId()).compareTo(BigDecimal.ZERO) > 0) {
                    lotCheckbox.setChecked(true);
                } else {
                    lotCheckbox.setChecked(false);
                }

                if (mCustomerSettings.getMoveDefaultValue(newOrder.getInstrument().getId()) >= 0) {
                    mMovePipsCheckbox.setChecked(true);
                } else {
                    mMovePipsCheckbox.setChecked(false);
                }

            } else {
                // Non-DQ orders disable the lot box, uncheck move pips and remove the whole row.
                lotCheckbox.setEnabled(false);
                mMovePipsCheckbox.setChecked(false);
                _view.setVisibility(View.GONE);
            }
        }

        private void setViewVisible() {
        }

        /**
         * With MyCheckTextBox widgets, the labels are linked and kept for later visibility
         * changes. The whole row is hidden for non-DQ orders.
         */
        public DefaultRecord(NewOrderController c, View container, int id1) {
            super(c, container, id1);
            lotCheckbox = (CheckBox) _view.findViewById(R.id.checkbox2);
            mMovePipsCheckbox = (CheckBox) _view.findViewById(R.id.checkbox3);
            if (lotCheckbox instanceof MyCheckTextBox) {
                textCheckLot = (TextView) _view.findViewById(R.id.text2);
                textChcekMovePips = (TextView) _view.findViewById(R.id.text3);

                ((MyCheckTextBox) lotCheckbox).setRelationTextView(textCheckLot);
                ((MyCheckTextBox) mMovePipsCheckbox).setRelationTextView(textChcekMovePips);
            }
            _view.setVisibility(_CController.mNewOrder.isDQ() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The default style uses a three-part MySubmitButton; other styles use a plain Button, kept in
     * mBtn for flickerView.
     */
    public class SubmitButton extends ViewController implements Controller {

        private boolean isShowText = true;
        private MySubmitButton mSubmitBtn = null;
        private Button mBtn;


        /**
         * Each click locks on the clicked view before submitting.
         */
        public void setView(MakeOrder newOrder) {
            if (TraderSetting.IsDefaultStyle()) {
                mSubmitBtn = (MySubmitButton) _view;
                mSubmitBtn.initWidget();
                mSubmitBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View vw) {
                        synchronized (vw) {
                            submitOrder();
                        }
                    }
                });
            } else {
                Button btnSubmit = (Button) _view;
                btnSubmit.setOnClickListener(new OnClickListener() {
                    public void onClick(View vw) {
                        synchronized (vw) {
                            submitOrder();
                        }
                    }
                });
                mBtn = btnSubmit;
            }
        }

        /**
         * Only the default style redraws its labels here; other styles change text only in
         * flickerView.
         */
        public void updateView(MakeOrder newOrder) {
            if (TraderSetting.IsDefaultStyle()) {

                Quotation quotation = newOrder.getShowQuotation();
                String priceText;
                // Ask is shown when the buy side matches the instrument's IsNormal flag and the
                // instrument has two prices; otherwise bid is shown. For example, a buy on a
                // normal two-price instrument shows the ask.
                if (newOrder.getIsBuy() == newOrder.getInstrument().IsNormal
                        && !newOrder.getInstrument().getIsSinglePrice())
                    priceText = quotation.getAsk();
                else
                    priceText = quotation.getBid();
                // DQ puts Submit on the left, the price in the centre and buy or sell on the
                // right. Other types leave the left empty and put Submit in the centre.
                if (newOrder.isDQ()) {
                    mSubmitBtn.getLeftText().setText(R.string.PlacedOrder_Submit);
                    mSubmitBtn.getCenterText().setText(priceText);
                    mSubmitBtn.getRightText().setText(
                            newOrder.getIsBuy() ? R.string.buy : R.string.sell);
                } else {
                    mSubmitBtn.getLeftText().setText("");
                    mSubmitBtn.getCenterText().setText(
                            R.string.PlacedOrder_Submit);
                    mSubmitBtn.getRightText().setText(
                            newOrder.getIsBuy() ? R.string.buy : R.string.sell);

                }
            }
        }

        /**
         * Blinks the Submit word only while no dialog is up and checkIsSetOk passes, using this
         * button's own isShowText phase. In non-default styles the text returns to Submit whenever
         * blinking stops.
         */
        public void flickerView(MakeOrder newOrder) {
            if (TraderSetting.IsDefaultStyle()) {
                TextView submitTextView;
                if (newOrder.isDQ()) {
                    submitTextView = mSubmitBtn.getLeftText();
                } else {
                    submitTextView = mSubmitBtn.getCenterText();
                }
                if (!_CController.myDialog.isShow()
                        && _CController.mNewOrder.checkIsSetOk()) {
                    isShowText = !isShowText;
                    if (isShowText) {
                        submitTextView.setText(R.string.PlacedOrder_Submit);
                    } else {
                        submitTextView.setText("");
                    }
                }

            } else {
                Button btnSubmit = mBtn;
                if (!_CController.myDialog.isShow()
                        && _CController.mNewOrder.checkIsSetOk()) {
                    isShowText = !isShowText;
                    if (isShowText) {
                        btnSubmit.setText(R.string.PlacedOrder_Submit);
                    } else {
                        btnSubmit.setText("");
                    }
                } else {
                    btnSubmit.setText(R.string.PlacedOrder_Submit);
                }
            }
        }

        /**
         * After checkUserInput passes there are three routes. DQ with the account shortcut or a
         * required quote submits at once, and a confirm timeout of zero or less also submits at
         * once. Otherwise the instrument quotation is flagged as blocked, a confirm dialog is
         * shown, and a delayed MSG_CANCEL_DIALOG is scheduled.
         */
        public void submitOrder() {
            if (_CController.mNewOrder.checkUserInput()) {

                boolean DQShortCut = TraderApplication.getTrader().getTraderData().getAccount().Settings
                        .getIsSpotTradeShortCut();
                if (_CController.mNewOrder.isDQ()
                        && (DQShortCut || _CController.mNewOrder
                        .checkIsQuoteRequired())) {
                    OnSubmitConfirm();
                } else if (_CController.mNewOrder.getInstrument().getSpotTradeConfirmTimeOut() <= 0) {
                    OnSubmitConfirm();
                } else {

                    _CController.mNewOrder.getInstrument().setQuotationBlock(true);

                    String message = _CController.mNewOrder.getSubmitConfirmMsg(true) + "\n" + mActivity.getString(R.string.place_confirmSubmit);
                    // As in onQuoteResult, the positive button carries Cancel and only clears the
                    // shown flag. The negative button carries Confirm, submits, then clears the
                    // flag.
                    AlertDialog dialog = new AlertDialog.Builder(_CController.mActivity)
                            .setTitle(R.string.ConfirmPlacing_Title)
                            .setMessage(message)
                            .setPositiveButton(R.string.Cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // 撤消对话框
                                            myDialog.setIsShow(false);
                                        }
                                    })
                            .setNegativeButton(R.string.PlacingConfrimation_Confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            OnSubmitConfirm();
                                            myDialog.setIsShow(false);
                                        }
                                    }).create();

                    // 弹出对话框
                    myDialog.resetDialog(dialog);
                    myDialog.show();
                    // 启动取消定时器
                    Message msg = _CController.mHandle.obtainMessage(MyMessage.MSG_CANCEL_DIALOG);
                    // arg1 carries this dialog's id, so the timeout closes only this dialog.
                    msg.arg1 = myDialog.getId();
                    _CController.mHandle.sendMessageDelayed(msg, _CController.mNewOrder.getInstrument()
                            .getSpotTradeConfirmTimeOut());
                }
            }
        }

        /**
         * Saves the DQ record and disables the submit button against a second press. It then
         * switches to the result page (child 3) and sends the order; replies come back on mHandle.
         */
        private synchronized void OnSubmitConfirm() {

            NewOrderController.this.mNewOrder.reSaveDQRecord();

            _CController.mSubmit._view.setEnabled(false);
            _CController.mOrderVFlipper.setShowFlipper(_CController.mNewOrder, 3);
            if (NewOrderController.this.mNewOrder.isCounterPartyForBVI()) {
                BVIManager._Def.submitNewOrderForBVI(
                        _CController.mNewOrder, _CController.mHandle);
            } else {
                TraderApplication.getTrader().submitNewOrder(
                        _CController.mNewOrder, _CController.mHandle);
            }
        }

        public SubmitButton(NewOrderController c, View container, int id) {
            super(c, container, id);
        }
    }

    /**
     * Expiry row for pending orders. The default style opens a choice list on tap; other styles
     * cycle through the types.
     */
    public class ExpireTime extends ViewController implements Controller {
        private final String pattern_date = "yyyy-MM-dd";

        /**
         * An order with no expire type takes the instrument's first pending expire type, provided
         * that list is non-empty.
         */
        public void setView(MakeOrder newOrder) {
            if (TraderSetting.IsDefaultStyle()) {
                MyDetailButton mTimeSet = (MyDetailButton) _view;
                mTimeSet.Init();
                mTimeSet.getTextView1().setText(R.string.ExpireTime);
                mTimeSet.setOnClickListener(new OnClickListener() {
                    public void onClick(View vw) {
                        ExpireTime.this.setExpireTime(vw);
                    }
                });
            } else {
                Button mTimeSet = (Button) _view;
                mTimeSet.setOnClickListener(new OnClickListener() {
                    public void onClick(View vw) {
                        ExpireTime.this.setExpireTime2();
                    }
                });
            }
            if (newOrder.getCommitOrder().expireType == null
                    && newOrder.getInstrument().PendingOrderExpireTypes != null
                    && newOrder.getInstrument().PendingOrderExpireTypes.size() > 0) {
                newOrder.getCommitOrder().expireType = newOrder
                        .getInstrument().PendingOrderExpireTypes.get(0);
            }
            // Refreshes with _CController.mNewOrder, the same order the setView loop passes in.
            updateView(_CController.mNewOrder);
        }

        /**
         * DQ orders carry no expiry, so the row is hidden for them. GoodTillDate shows EndTime as
         * yyyy-MM-dd; every other type shows its type text.
         */
        public void updateView(MakeOrder newOrder) {
            View layout = _Container
                    .findViewById(R.id.layout_order_dateEdit);
            if (newOrder.isDQ()) {
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
                if (newOrder.getCommitOrder().expireType != null
                        && newOrder.getCommitOrder().expireType
                        .equals(ExpireType.GoodTillDate)) {
                    setTimeSetText(TraderFunc
                            .getTime(newOrder.getCommitOrder().EndTime,
                                    pattern_date));
                } else {
                    setTimeSetText(newOrder.getTimeTypes().getTimeText());
                }
            }
        }

        private void setTimeSetText(CharSequence text) {
            if (TraderSetting.IsDefaultStyle()) {
                ((MyDetailButton) _view).setText(text);
            } else {
                ((Button) _view).setText(text);
            }
        }

        /**
         * Choosing GoodTillDate opens the date picker, which stores the date itself. Any other
         * choice is stored by index and shown at once.
         */
        private void setExpireTime(View expireTimeButton) {
            final MakeOrder.InsExpireTime mTimeTypes = _CController.mNewOrder.getTimeTypes();

            AlertDialog.Builder builder = new AlertDialog.Builder(_CController.mActivity)
                    .setTitle(R.string.PlacingOrder_TimeExpired);
            builder.setItems(mTimeTypes.name, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mTimeTypes.types[which].equals(ExpireType.GoodTillDate)) {
                        setGoodTillDate();
                    } else {
                        setTimeSetText(mTimeTypes.name[which]);
                        _CController.mNewOrder.setExpireTime(which);
                    }
                }
            });
            builder.create().show();
        }

        /**
         * Advances to the next type and wraps: with three types at index 2, (2 + 1) % 3 gives 0.
         * Landing on GoodTillDate opens the date picker. With a single type, only GoodTillDate
         * reacts; with none, nothing happens.
         */
        private void setExpireTime2() {
            final MakeOrder.InsExpireTime mTimeTypes = _CController.mNewOrder.getTimeTypes();
            if (mTimeTypes.types.length > 1) {
                int index = _CController.mNewOrder.getExpireTimeTypeIndex();
                int newIndex = (index + 1) % mTimeTypes.types.length;
                setTimeSetText(mTimeTypes.name[newIndex]);
                _CController.mNewOrder.setExpireTime(newIndex);
                if (mTimeTypes.types[newIndex] == ExpireType.GoodTillDate) {
                    setGoodTillDate();
                }
            } else if (mTimeTypes.types.length == 1 && mTimeTypes.types[0] == ExpireType.GoodTillDate) {
                setGoodTillDate();
            }
        }

        /**
         * Opens the picker on the order's current end time if there is one, and on server time
         * otherwise. The lowest selectable date is the earliest of the opening date, device time
         * and server time.
         */
        @SuppressLint("NewApi")
        private void setGoodTillDate() {
            final Calendar calendar = Calendar.getInstance();
            final Date date_on_server = TimeHelper.getServerTimeInstance();
            //午夜时候打开日历,系统时间比服务器过前些时.则可以选择今天.
            final Date minDate = new Date();
            if (minDate.after(date_on_server)) {
                minDate.setTime(date_on_server.getTime());
            }
            // 设置默认显示 服务器时间
            calendar.setTime(date_on_server);

            if (_CController.mNewOrder.getExpreEndTime() != null) {
                calendar.setTimeInMillis(_CController.mNewOrder.getExpreEndTime().getTime());
            }

            final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    // A chosen day before the server's current day is raised to server time. A
                    // date on the server's own day is kept as chosen.
                    calendar.set(year, monthOfYear, dayOfMonth);
                    final Date dateSet = new Date();
                    dateSet.setTime(calendar.getTimeInMillis());
                    if (!TimeHelper.compDateDayEqual(dateSet, date_on_server)
                            && dateSet.before(date_on_server)) {
                        dateSet.setTime(date_on_server.getTime());
                    }
                    _CController.mNewOrder.setExpireTime(dateSet);
                    setTimeSetText(TraderFunc.getTime(dateSet, pattern_date));
                }
            };

            // In non-default styles, the picker's negative button moves on to the next expire
            // type, the same step that setExpireTime2 takes.
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 仅 非默认下使用。
                    if (!TraderSetting.IsDefaultStyle()) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            MakeOrder.InsExpireTime mTimeTypes = _CController.mNewOrder.getTimeTypes();
                            int index = _CController.mNewOrder.getExpireTimeTypeIndex();
                            int newIndex = (index + 1) % mTimeTypes.types.length;
                            setTimeSetText(mTimeTypes.name[newIndex]);
                            _CController.mNewOrder.setExpireTime(newIndex);
                        }
                    }
                }
            };
            // Taking the minimum keeps an existing end time that lies before today selectable.
            long minDateInMills = Math.min(calendar.getTimeInMillis(), minDate.getTime());
            MyDialogHelper.showDatePickerDialog(_CController.mActivity, mDateSetListener, calendar, dialogListener, false, 0L, minDateInMills);
        }

        public ExpireTime(NewOrderController c, View container, int id) {
            super(c, container, id);
        }
    }

    /**
     * Move pips row for DQ spot trades, set through a number picker or, in Style2, through up and
     * down buttons.
     */
    public class MovePips extends ViewController implements Controller {

        /**
         * Field initialisers run after the ViewController constructor, so _view has already been
         * found.
         */
        private MyDetailButton mMovePipsSet = (MyDetailButton) _view;
        private final int mMaxMove;


        public MovePips(NewOrderController c, View container, int id) {
            super(c, container, id);
            // Read once. It caps both the number picker and the up and down buttons.
            this.mMaxMove = c.mNewOrder.getInstrument().getDQMaxMove();
        }

        /**
         * The row shows for spot trades with a positive max move, after setDefaultMp fills the
         * default; a negative DQMoveSet is reset to 0. Otherwise the default style removes the
         * row. Other styles keep the space for spot trades, with an invisible, unclickable button,
         * and remove the row for everything else.
         */
        public void setView(MakeOrder newOrder) {
            mMovePipsSet.Init();
            mMovePipsSet.getTextView1().setText(R.string.InstrumentList_MovePips);
            View btnContainer = _Container.findViewById(R.id.layout_order_MovePipsRow);
            if (PlacingType.SpotTrade.equals(newOrder.getOrderType()) && mMaxMove > 0) {
                btnContainer.setVisibility(View.VISIBLE);
                mMovePipsSet.setVisibility(View.VISIBLE);
                mMovePipsSet.setClickable(true);
                newOrder.setDefaultMp();
                if (newOrder.getCommitOrder().DQMoveSet >= 0) {
                    mMovePipsSet.setText(newOrder.getCommitOrder().DQMoveSet + "");
                } else {
                    newOrder.getCommitOrder().DQMoveSet = 0;
                    mMovePipsSet.setText("0");
                }
            } else if (TraderSetting.IsDefaultStyle()) {
                btnContainer.setVisibility(View.GONE);
            } else if (PlacingType.SpotTrade.equals(newOrder.getOrderType())) {
                btnContainer.setVisibility(View.INVISIBLE);
                mMovePipsSet.setVisibility(View.INVISIBLE);
                mMovePipsSet.setClickable(false);
            } else {
                btnContainer.setVisibility(View.GONE);
            }
            mMovePipsSet.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    onBtnClick((MyDetailButton) arg0);
                }
            });
            if (TraderSetting.getTraderMobileStyle() == TraderMobileStyle.Style2) {
                mMovePipsSet.getUpButton().setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        onMovePipUpDownChange(true);
                    }
                });
                mMovePipsSet.getDownButton().setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        onMovePipUpDownChange(false);
                    }
                });
            }

        }

        /**
         * Same rules as setView, with two differences. In non-default styles a spot trade with no
         * max move shows the row with the button disabled. A negative DQMoveSet is displayed as 0
         * without being changed.
         */
        public void updateView(MakeOrder newOrder) {
            Log.d("mMovePipsSet", " this.updateView()");
            View btnContainer = _Container.findViewById(R.id.layout_order_MovePipsRow);
            if (PlacingType.SpotTrade.equals(newOrder.getOrderType()) && mMaxMove > 0) {
                btnContainer.setVisibility(View.VISIBLE);
                mMovePipsSet.setEnabled(true);
                if (newOrder.getCommitOrder().DQMoveSet >= 0) {
                    mMovePipsSet.setText(newOrder.getCommitOrder().DQMoveSet + "");
                } else {
                    mMovePipsSet.setText("0");
                }
                Log.d("mMovePipsSet", " this.updateView() VISIBLE");
            } else if (TraderSetting.IsDefaultStyle()) {
                btnContainer.setVisibility(View.GONE);
                Log.d("mMovePipsSet", " this.updateView() GONE");
            } else if (PlacingType.SpotTrade.equals(newOrder.getOrderType())) {
                btnContainer.setVisibility(View.VISIBLE);
                mMovePipsSet.setEnabled(false);
                Log.d("mMovePipsSet", " this.updateView() VISIBLE");
            } else {
                btnContainer.setVisibility(View.GONE);
                Log.d("mMovePipsSet", " this.updateView() GONE");
            }

        }

        /**
         * The number picker is limited by a ValueLimit built from the current move, mMaxMove, 0
         * and 1. An OK value is stored through intValue, which drops any fraction. A null value
         * restores the title.
         */
        private void onBtnClick(final MyDetailButton viewBtn) {

            NumberInputData limitNumData = new NumberInputData();
            limitNumData.setTitle(R.string.place_pleaseInputDqMaxMove);
            limitNumData.setClearEnable(false);
            ValueLimit setting = new ValueLimit(new BigDecimal(_CController.mNewOrder.getCommitOrder().getDQMoveSet()),
                    new BigDecimal(mMaxMove), new BigDecimal(0), new BigDecimal(1));
            limitNumData.setValueLimit(setting);
            limitNumData.setOnListener(new NumberInputData.OnBtnClickListener() {
                @Override
                public void onBtnOkClick(BigDecimal value) {
                    if (value != null) {
                        viewBtn.setText(value.toString());
                        _CController.mNewOrder.setDQMove(value.intValue());
                    } else {
                        viewBtn.setText(R.string.InstrumentList_MovePips);
                    }
                }
            });
            TraderApplication.getTrader().mTraderData.startNumberPicker(_CController.mActivity, limitNumData);
        }

        /**
         * Changes the move by one and keeps it only within 0 to mMaxMove. With a max of 5,
         * pressing up at 5 gives 6, which is ignored.
         */
        private void onMovePipUpDownChange(boolean updownClick) {
            int setValue = this._CController.mNewOrder.getCommitOrder().getDQMoveSet();
            if (updownClick)
                setValue++;
            else
                setValue--;

            if (setValue >= 0 && setValue <= mMaxMove) {
                _CController.mNewOrder.setDQMove(setValue);
                mMovePipsSet.setText(Integer.toString(setValue));
                Log.d("UpDown", " this.mMovePipsSet = " + setValue);
            }
        }

    }

    /**
     * If-done button for limit/stop orders; it leads to the if-done page or activity.
     */
    public class IfDone extends ViewController implements Controller {

        private Button btnIfDone = (Button) _view;

        public void setView(MakeOrder newOrder) {
            btnIfDone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setIsIfDone(v);
                }
            });
        }

        /**
         * In pad UI, the if-done page (child 2) is shown inside the flipper after its holder
         * refreshes. On phones, IfDoneActivity starts with the slide animation.
         */
        private void setIsIfDone(View buttonView) {
            if (TraderSetting.isPadUI()) {
                _CController.mViewHolder.getIfDoneHolder().UpdateView();
                _CController.mOrderVFlipper.setShowFlipper(_CController.mNewOrder, 2);
            } else {
                ActivityCall.myStartActivity(_CController, _CController.mActivity,
                        IfDoneActivity.class, ActivityCall.IfDoneRqsCode, true);
            }
        }

        /**
         * Hidden for DQ. Otherwise the button ends visible in both branches; only its enabled and
         * clickable state and its On or Off label depend on getIfDoneVisible.
         */
        public void updateView(MakeOrder newOrder) {

            View layout = _Container.findViewById(R.id.layout_order_ifDone);
            if (newOrder.isDQ()) {
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
                boolean _IsIfDoneShow = getIfDoneVisible(newOrder);

                btnIfDone.setVisibility(_IsIfDoneShow ? View.VISIBLE
                        : View.INVISIBLE);
                if (getIfDoneVisible(newOrder)) {
                    btnIfDone.setVisibility(View.VISIBLE);
                    btnIfDone.setEnabled(true);
                    btnIfDone.setClickable(true);
                    btnIfDone
                            .setText(_CController.mNewOrder.getCommitOrder().bIfDoneOpen ? R.string.PlacingOrder_IfDoneOn
                                    : R.string.PlacingOrder_IfDoneOff);
                } else {
                    btnIfDone.setVisibility(View.VISIBLE);
                    btnIfDone.setEnabled(false);
                    btnIfDone.setClickable(false);
                    btnIfDone.setText(R.string.PlacingOrder_IfDoneOff);
                }
            }
        }

        /**
         * Needs an opening order, an instrument whose placing types include IfDone, an LS commit
         * type, and at least one of the limit or stop prices set.
         */
        private boolean getIfDoneVisible(MakeOrder newOrder) {
            return newOrder.getIsOpen()
                    && newOrder.getInstrument().PlacingTypes != null
                    && newOrder.getInstrument().PlacingTypes
                    .contains(PlacingType.IfDone)
                    && NewOrderType.LS
                    .equals(newOrder.getCommitOrder().mType)
                    && (newOrder.getCommitOrder().setPriceLimit != null || newOrder
                    .getCommitOrder().setPriceStop != null);
        }

        public IfDone(NewOrderController c, View container, int id) {
            super(c, container, id);
        }
    }

    /**
     * Open/close toggle; it only reflects and corrects the order's direction.
     */
    public class OpenClose extends ViewController implements Controller {

        private ToggleButton mToggle = (ToggleButton) _view;

        public void setView(MakeOrder newOrder) {

        }

        /**
         * First moves the order off a direction that is no longer allowed. The toggle then shows
         * open as checked and is enabled only when the other direction is allowed. For example, an
         * opening order whose close is disabled shows checked and disabled.
         */
        public void updateView(MakeOrder newOrder) {
            if (newOrder.getIsOpen()) {
                if (!newOrder.getIsOpenEnable()) {
                    newOrder.onOpenCloseChanged(false);
                }
            } else {
                if (!newOrder.getIsCloseEnable()) {
                    newOrder.onOpenCloseChanged(true);
                }
            }
            if (newOrder.getIsOpen()) {
                mToggle.setChecked(true);
                mToggle.setEnabled(newOrder.getIsCloseEnable());
            } else {
                mToggle.setChecked(false);
                mToggle.setEnabled(newOrder.getIsOpenEnable());
            }
        }

        public OpenClose(NewOrderController c, View container, int id) {
            super(c, container, id);
        }
    }

    /**
     * Buy/sell bar; it only sets which side can be pressed.
     */
    public class BuySellBar extends ViewController implements Controller {

        private MyButtonBar mButtonBar;

        public void setView(MakeOrder newOrder) {
            mButtonBar = (MyButtonBar) _view;
        }

        public void updateView(MakeOrder newOrder) {

            // Buy sits at index 0 in the default style and at 1 otherwise, with sell at 1 - i. In
            // a non-default style, buy is button 1 and sell is button 0.
            int i = TraderSetting.IsDefaultStyle() ? 0 : 1;

            mButtonBar.setButtonEnable(i, newOrder.getBuySellEnable(true));
            mButtonBar
                    .setButtonEnable(1 - i, newOrder.getBuySellEnable(false));
        }

        public BuySellBar(NewOrderController c, View container, int id) {
            super(c, container, id);
        }
    }

    /**
     * Chart page: header price text, the high, low, close and time labels, and an HTML chart in a
     * WebView driven through JavaScript calls. Drawing waits until the page has loaded and the
     * chart data has arrived, and live prices are pushed only after the first full refresh.
     */
    public class PriceChart extends ViewController implements Controller {

        private MyWebView mWebView;
        private ProgressBar _bar = null;
        private ChartDataHolder _chartData;
        private Button _chartTimeType = null;
        private ImageButton _chartFullScreen = null;
        /**
         * Set only by onPageFinished; refreshChartView will not draw before it.
         */
        private boolean mWebViewOk = false;
        private TextView mPriceText;
        /**
         * Time of the latest quotation drawn; it only ever moves forward.
         */
        private Date livePriceTime = null;
        /**
         * Index into bo_chart_time. Index 0 always maps to the one-second chart.
         */
        private int _chartTimeTypeSelected = 0;

        public PriceChart(NewOrderController c, View container, int id1) {
            super(c, container, id1);
            ViewHelper.setViewBgDrawable(this._view.findViewById(R.id.item_title), MyTheme.getPlaceTitleBarBGDrawable());
            mWebView = (MyWebView) _view.findViewById(R.id.webview_chart);

            mPriceText = (TextView) _view
                    .findViewById(R.id.text_instrument_askbid);

            _bar = (ProgressBar) _view.findViewById(R.id.progress_small);

            _bar.setVisibility(View.VISIBLE);
            _chartTimeType = (Button) _view.findViewById(R.id.button_charttimetype);
            _chartTimeType
                    .setText(TraderFunc.getResArray(R.array.bo_chart_time)[_chartTimeTypeSelected]);
            _chartTimeType.setVisibility(View.VISIBLE);
            // 点击切换图表时间类型
            _chartTimeType.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onChartTimeTypeSetting(v);
                }
            });

            // Layouts with a full-screen button use it; otherwise a tap on the chart itself opens
            // the full chart.
            View button_chart_fullscreen = _view.findViewById(R.id.button_chart_fullscreen);
            if (button_chart_fullscreen != null) {
                _chartFullScreen = (ImageButton) button_chart_fullscreen;
                _chartFullScreen.setVisibility(View.VISIBLE);
                _chartFullScreen.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPlaceChart();

                    }
                });
            } else {
                mWebView.setMyOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPlaceChart();
                    }
                });
            }

            // Prepares the chart data for this order and starts the asynchronous fetch. The
            // progress bar stays visible until refreshChartView runs.
            _chartData = c.mNewOrder.getChartDataHolder();
            _chartData.init(c.mNewOrder);
            c.mNewOrder.getChartDataManager().requestChartPriceDataAsync();
        }

        private void showPlaceChart() {
            TraderFunc.showPlaceChart(_CController.mActivity, _CController.mNewOrder.getInstrument()
                    .getId());
        }

        /**
         * Steps to the next label and wraps. Index 0, or any index past TIME_ARRAY_PLACE, uses 1
         * sec with the default chart type; other indexes use their cycle with the place chart
         * type. With four labels at index 3, the next index is 0, so the one-second chart is
         * requested again.
         */
        private void onChartTimeTypeSetting(View view) {
            Button button = (Button) view;
            String[] srcArray = TraderFunc
                    .getResArray(R.array.bo_chart_time);
            int length = srcArray.length;
            _chartTimeTypeSelected = (_chartTimeTypeSelected + 1) % length;
            String dataCycle = "";
            if (_chartTimeTypeSelected > 0 && _chartTimeTypeSelected < ChartDataHolder.TIME_ARRAY_PLACE.length)
                dataCycle = ChartDataHolder.TIME_ARRAY_PLACE[_chartTimeTypeSelected];
            else dataCycle = "1 sec";
            _chartData.setDataCycle(dataCycle);
            //如果类型切换到是1秒,用1秒图.
            if (dataCycle.equals("1 sec")) {
                _chartData.setChartType(ChartDataHolder.DefaultchartType);
            } else {// 非1秒用下单图类型
                _chartData.setChartType(ChartDataHolder.PlaceChartType);
            }
            button.setText(srcArray[_chartTimeTypeSelected]);
            this.startGetChartDataRequest();
        }

        /**
         * Clearing chartUpdated lets refreshChartView draw again when the new data arrives, and
         * stops live price pushes meanwhile.
         */
        private void startGetChartDataRequest() {
            _bar.setVisibility(View.VISIBLE);
            _chartData.setChartUpdated(false);
            _CController.mNewOrder.getChartDataManager().requestChartPriceDataAsync();
        }

        /**
         * True when nothing has been drawn yet or the quotation is not earlier than the last one
         * drawn; an equal timestamp still counts as newest.
         */
        private boolean isNewestPrice(Quotation quotation) {
            if (livePriceTime == null
                    || !quotation.Timestamp.before(livePriceTime))
                return true;
            else
                return false;
        }

        /**
         * Keeps the later of the stored time and the new one.
         */
        private void updateLivePriceTime(Date newTime) {
            if (livePriceTime == null || newTime.after(livePriceTime))
                livePriceTime = newTime;
        }

        /**
         * initView fills the header once; the chart itself waits for the page to load.
         */
        public void setView(MakeOrder newOrder) {
            initView(newOrder);
            InitWebView();
        }

        public void updateView(MakeOrder newOrder) {
        }

        /**
         * Single-price instruments show only the bid; all others show the combined bid/ask header.
         */
        void initView(MakeOrder newOrder) {
            Quotation quotation = newOrder.getShowQuotation();
            String s = newOrder.getInstrument().getIsSinglePrice() ?
                    quotation.getBid() : quotation.getHeadBidAsk();
            mPriceText.setText(s);

            // 显示数据
            Resources r = _CController.mActivity.getResources();
            TextView tvHigh = (TextView) _view.findViewById(R.id.text_high);
            String textHigh = r.getString(R.string.High) + ":" + quotation.GetFullHigh();
            TextView tvLow = (TextView) _view.findViewById(R.id.text_low);
            String textLow = r.getString(R.string.Low) + ":" + quotation.GetFullLow();

            TextView tvPreClose = (TextView) _view.findViewById(R.id.text_openprice);
            String textPreClose = r.getString(R.string.PreClose) + ":" + quotation.getClose();
            TextView tvTime = (TextView) _view.findViewById(R.id.text_priceTime);
            String textTime = r.getString(R.string.TimeStamp) + ":" + quotation.getTimeString();

            // 设置数据字体颜色
            setPriceText(tvHigh, textHigh);
            setPriceText(tvLow, textLow);
            setPriceText(tvPreClose, textPreClose);
            setPriceText(tvTime, textTime);
        }

        /**
         * Loads the chart page with the JavaScript settings and exposes this chart part as client.
         * mWebViewOk is cleared so nothing is drawn before onPageFinished.
         */
        @SuppressLint({"SetJavaScriptEnabled", "NewApi", "JavascriptInterface"})
        void InitWebView() {
            mWebView.setBackgroundColor(MyTheme.isLightTheme() ? Color.WHITE : Color.BLACK);
            mWebViewOk = false;
            WebView webView = mWebView;
            TraderFunc.initChartWebViewSetting(webView);
            webView.addJavascriptInterface(this, "client");
            //清除缓存
            mWebView.clearCache(true);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Activities and WebViews measure progress with different scales.
                    _CController.mActivity.setProgress(progress * 100);
                }

            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                @Override
                public void onLoadResource(WebView view, String url) {

                }

                @Override
                public void onPageStarted(WebView view, String url,
                                          Bitmap favicon) {

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    mWebViewOk = true;
                    // Once loaded, the controller itself is registered as client and a refresh is
                    // tried, since the chart data may already be in.
                    mWebView.addJavascriptInterface(NewOrderController.this, "client");
                    refreshChartView();
                }
            });

            Account account = TraderApplication.getTrader()
                    .getTraderData().getAccount();

            // The chart URL is read and loaded while holding the account lock.
            synchronized (account) {
                String url = TabChartActivity.getChartURL();

                webView.loadUrl(url);

            }

        }

        /**
         * Draws once per data load, and only when the chart is not yet drawn, the page has loaded
         * and the data is present. The JavaScript sequence is initialize; refresh with the data
         * and the options decimals, dataCycle and chartType; the ask/bid side; the live price;
         * then zoom 1.0 for one-second data or 4.0 otherwise.
         */
        private void refreshChartView() {
            if (!_chartData.isChartUpdated() && mWebViewOk && _chartData.isChartgotten() && mWebView != null) {
                _CController.mHandle.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (_jsLockObject) {
                            try {
                                String initializeUrl = "javascript:initialize(" + false + ")";
                                mWebView.loadUrl(initializeUrl);

                                String optionsFormat = "{decimals:%1$s, dataCycle:'%2$s',chartType:'%3$s'}";
                                String data = _chartData
                                        .getChartDataJSONString();

                                String option = String.format(optionsFormat,
                                        _CController.mNewOrder.getInstrument().PriceDecimals,
                                        _chartData.getDataCycle(),
                                        _chartData.getChartType());
                                String type = ChartDataHolder.getChartType(false, true, false);
                                String args = "'" + data + "', " + option + ", " + type;
                                String url = "javascript:html5Chart.refresh("
                                        + args + ")";
                                Log.d(TAG, "#URL# = " + url);
                                Log.d(TAG, "#TYPE# = " + option + ", " + type);
                                mWebView.loadUrl(url);
                                _js_setRealTimeAskBid();
                                Quotation quotation = _CController.mNewOrder.getShowQuotation();
                                _js_setRealTimePrice(quotation);
                                if (_chartData.getDataCycle().equals("1 sec")) {
                                    String zoomUrl = "javascript:html5Chart.zoom('1.0')";
                                    mWebView.loadUrl(zoomUrl);
                                } else {
                                    String zoomUrl = "javascript:html5Chart.zoom('4.0')";
                                    mWebView.loadUrl(zoomUrl);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // The flag is set now, before the posted work runs. When called on the Handler's
                // thread, the live price push inside the Runnable therefore passes its
                // isChartUpdated check.
                _chartData.setChartUpdated(true);
                _bar.setVisibility(View.GONE);
            }

        }

        /**
         * Re-sends the ask/bid side and the current price on the Handler's thread under the JS
         * lock.
         */
        public void setRealTimeAskBid() {
            if (mWebView != null) {
                _CController.mHandle.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (_jsLockObject) {
                                _js_setRealTimeAskBid();
                                Quotation quotation = _CController.mNewOrder.getShowQuotation();
                                _js_setRealTimePrice(quotation);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Once the chart has been drawn, replays every quotation in the instrument's blocking
         * list, in order.
         */
        public void updateBlockPrice() {
            if (_chartData != null && _chartData.isChartUpdated() && mWebView != null) {
                _CController.mHandle.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (_jsLockObject) {
                                for (int i = 0; i < _CController.mNewOrder.getInstrument().getBlockingList().size(); i++) {
                                    Quotation quotation_ = (Quotation) _CController.mNewOrder.getInstrument().getBlockingList().get(i);
                                    _js_setRealTimePrice(quotation_);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Ask when the buy side matches IsNormal, bid otherwise. This is the submit button's rule
         * without its single-price case.
         */
        private void _js_setRealTimeAskBid() {
            String s = (_CController.mNewOrder.getIsBuy() == _CController.mNewOrder.getInstrument().IsNormal) ?
                    "ask"
                    : "bid";
            mWebView.loadUrl("javascript:html5Chart.setRealTimeAskBid( '" + s + "' )");
            Log.d(TAG, "javascript:html5Chart.setRealTimeAskBid args = " + s);
        }

        /**
         * Skipped until the chart is drawn. Sends ask, bid and the time as yyyyMMddHHmmss, each
         * quoted, to html5Chart.setRealTimePrice.
         */
        private void _js_setRealTimePrice(Quotation quotation) {
            if (_chartData != null && _chartData.isChartUpdated()) {
                //若 未更新  就不传数据 。
                if (quotation != null) {
                    String ask = quotation.getAsk();
                    String bid = quotation.getBid();
                    String date = TraderFunc.getTime(quotation.Timestamp, "yyyyMMddHHmmss");
                    String args = "'" + ask + "' , '" + bid + "' ,'"
                            + date + "'";
                    mWebView.loadUrl("javascript:html5Chart.setRealTimePrice("
                            + args + ")");
                    Log.d(TAG, "javascript:html5Chart.setRealTimePrice args = " + args);
                } else {
                    Log.d(TAG, "quotation is not update");
                }
            }
        }

        /**
         * Colours the head up to and including the first colon and the tail from the colon onward,
         * so the colon lies in both spans. The text must contain a colon; every caller in initView
         * adds one.
         */
        private void setPriceText(TextView view, String text) {
            char seperate = ':';
            int color1 = MyTheme.getMakeOrderPriceHeadTextColor(true);//left
            int color2 = MyTheme.getMakeOrderPriceHeadTextColor(false);//right
            int index = text.indexOf(seperate);
            SpannableString ss = new SpannableString(text);
            ForegroundColorSpan span1 = new ForegroundColorSpan(color1);
            ForegroundColorSpan span2 = new ForegroundColorSpan(color2);
            ss.setSpan(span1, 0, index + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(span2, index, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            view.setText(ss);
        }
    }

    /**
     * Stop price button. It is a plain Button or a MyDetailButton depending on the layout, and
     * isDetailBtn records which.
     */
    public class StopPrice extends ViewController implements Controller {

        private Button btnStop;
        private MyDetailButton mDetailButton;
        private boolean isDetailBtn;
        private boolean enable = true;

        public void setView(MakeOrder newOrder) {

        }

        /**
         * When stop is not allowed, the stored stop price is dropped and the text cleared; the
         * widget's enabled state then follows the same flag.
         */
        public void updateView(MakeOrder newOrder) {

            enable = newOrder.getStopEnable();
            if (!enable) {
                newOrder.getCommitOrder().setPriceStop = null;
                setText("");
            }
            if (isDetailBtn) {
                if (mDetailButton != null) {
                    mDetailButton.setEnabled(enable);
                }
            } else {
                btnStop.setEnabled(enable);
            }

        }

        /**
         * When disabled, it shows the Stop label, greyed on plain buttons. With an invalid price,
         * it alternates the label and blank using the shared phase. With a valid price, it
         * restores the label only if the text is empty.
         */
        public void flickerView(MakeOrder newOrder) {
            if (!enable) {
                setDisable();
            } else {
                if (!newOrder.checkIsPriceOk()) {
                    if (isFlickerShow) {
                        setText(TraderFunc.getResString(R.string.TradeOption_Stop));
                    } else {
                        setText("");
                    }
                } else {
                    String s;
                    if (isDetailBtn) {
                        s = mDetailButton.getText().toString();
                    } else {
                        s = btnStop.getText().toString();
                    }
                    if (s == null || s.equals("")) {
                        setText(TraderFunc.getResString(R.string.TradeOption_Stop));
                    }
                }
            }
        }

        private void setDisable() {
            setText(TraderFunc.getResString(R.string.TradeOption_Stop));
            if (!isDetailBtn) {
                btnStop.setTextColor(TraderPreferences.COLOR_DISABLE);
            }
        }

        /**
         * Resets the dark colour on every write, which also undoes the disabled grey.
         */
        private void setText(String text) {
            if (isDetailBtn) {
                mDetailButton.getTextView2().setTextColor(
                        MyTheme.getDarkTextColor());
                mDetailButton.setText(text);
            } else {
                btnStop.setTextColor(MyTheme.getDarkTextColor());
                btnStop.setText(text);
            }
        }

        public StopPrice(NewOrderController c, View container, int id) {
            super(c, container, id);
            if (_view instanceof Button) {
                btnStop = (Button) _view;
                isDetailBtn = false;
            } else {
                mDetailButton = (MyDetailButton) _view;
                isDetailBtn = true;
            }
        }
    }

    /**
     * One-cancels-other checkbox, shown with its linked label when the widget is a MyCheckTextBox.
     */
    public class OCO extends ViewController implements Controller {

        View parentLayout = null;
        CheckBox checkBox1;
        TextView text1 = null;

        public void setView(MakeOrder newOrder) {
            parentLayout = _view;
            checkBox1 = (CheckBox) parentLayout.findViewById(R.id.checkBox1);
            if (checkBox1 instanceof MyCheckTextBox) {
                text1 = (TextView) parentLayout.findViewById(R.id.text1);
                ((MyCheckTextBox) checkBox1).setRelationTextView(text1);
            }
            CheckBox box = checkBox1;
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    _CController.mNewOrder.onOCOCheckedChange(isChecked);
                }
            });
        }

        /**
         * When OCO becomes allowed while the box is hidden, OCO is forced on before the box is
         * shown, and the box then mirrors getIsOCO. When OCO is not allowed, any checked flag is
         * cleared; DQ hides the box and other types show it disabled.
         */
        public void updateView(MakeOrder newOrder) {
            CheckBox box = checkBox1;
            if (newOrder.getOcoEnable()) {
                box.setEnabled(true);
                if (box.getVisibility() != View.VISIBLE) {
                    /* 由不可见到可见时强置为选中 */
                    newOrder.onOCOCheckedChange(true);
                    box.setChecked(newOrder.getCommitOrder().isOCOchecked);
                    setViewVisible(View.VISIBLE);
                }
                box.setChecked(newOrder.getIsOCO());
            } else {
                if (newOrder.getCommitOrder().isOCOchecked) {
                    newOrder.getCommitOrder().isOCOchecked = false;
                    box.setChecked(false);
                }
                if (_CController.mNewOrder.isDQ()) {
                    setViewVisible(View.GONE);
                } else {
                    setViewVisible(View.VISIBLE);
                    box.setEnabled(false);
                }

            }
        }

        private void setViewVisible(int visible) {
            checkBox1.setVisibility(visible);
            if (text1 != null) {
                text1.setVisibility(visible);
            }
        }

        public OCO(NewOrderController c, View container, int id) {
            super(c, container, id);
        }

    }

    /**
     * Lot button, with up and down steppers in Style2.
     */
    public class LotSet extends ViewController implements Controller {

        private MyDetailButton mBtnLot;

        public void setView(MakeOrder newOrder) {
            mBtnLot = (MyDetailButton) _view;
            if (TraderSetting.getTraderMobileStyle() == TraderMobileStyle.Style2) {
                ((MyDetailButton) mBtnLot).getUpButton().setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        onLotUpDownChange(true);

                    }
                });
                ((MyDetailButton) mBtnLot).getDownButton().setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        onLotUpDownChange(false);

                    }
                });
            }

        }

        /**
         * Shows the lot when it is positive and the title otherwise. The default style labels it
         * Lot or CloseLot by direction; Style2 shows the up and down buttons only for opening
         * orders.
         */
        public void updateView(MakeOrder newOrder) {
            if (newOrder.getLot() != null
                    && newOrder.getLot().compareTo(BigDecimal.ZERO) > 0) {
                mBtnLot.setText(newOrder.getLot().toString());
            } else {
                mBtnLot.setText(getLotTitleString());
            }
            if (TraderSetting.getTraderMobileStyle() == TraderMobileStyle.Default) {
                mBtnLot.getTextView1().setText(
                        newOrder.getIsOpen() ? R.string.Lot
                                : R.string.CloseLot);
            } else if (TraderSetting.getTraderMobileStyle() == TraderMobileStyle.Style2) {
                ((MyDetailButton) mBtnLot).getUpButton().setEnabled(newOrder.getIsOpen());
                ((MyDetailButton) mBtnLot).getDownButton().setEnabled(newOrder.getIsOpen());
                ((MyDetailButton) mBtnLot).getUpButton().setVisibility(newOrder.getIsOpen() ? View.VISIBLE : View.GONE);
                ((MyDetailButton) mBtnLot).getDownButton().setVisibility(!newOrder.getIsOpen() ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * An invalid lot alternates between the title and blank. A valid lot only gets the title
         * back when the text is empty or "0".
         */
        public void flickerView(MakeOrder newOrder) {
            MyDetailButton btnLot = mBtnLot;
            if (!newOrder.checkIsLotOk()) {
                if (isFlickerShow) {
                    btnLot.setText(getLotTitleString());
                } else {
                    btnLot.setText("");
                }
            } else {
                String str = btnLot.getText().toString();
                if (str == null || str.equals("") || str.equals("0")) {

                    btnLot.setText(getLotTitleString());

                }
            }
        }

        /**
         * Style2 always uses the plain Lot string; other styles use the order's own lot title.
         */
        private String getLotTitleString() {
            return (TraderSetting.getTraderMobileStyle() == TraderMobileStyle.Style2) ? TraderFunc.getResString(R.string.Lot) : _CController.mNewOrder.getLotTitleString();
        }

        /**
         * Only for opening orders. Step and bounds come from the NumberInputData filled by
         * setVolumeOrPrice with 0, and a null lot counts as zero. The new value is kept only
         * within min and max, then cut to the shown decimals, rounding down. Example: at lot 1.0
         * with step 0.1 and max 5, up gives 1.1; at 5.0, up gives 5.1, which is ignored.
         */
        private void onLotUpDownChange(boolean updownClick) {

            if (_CController.mNewOrder.getIsOpen()) {
                NumberInputData numberData = new NumberInputData();
                _CController.mNewOrder.setVolumeOrPrice(numberData, 0);
                ValueLimit valueLimit = numberData.getValueLimit();
                BigDecimal lotValue = _CController.mNewOrder.getLot();
                if (lotValue == null)
                    lotValue = BigDecimal.ZERO;
                if (updownClick)
                    lotValue = lotValue.add(valueLimit.stepDecimalValue);
                else
                    lotValue = lotValue.subtract(valueLimit.stepDecimalValue);
                if (lotValue.compareTo(valueLimit.getMaxDecimalValue()) <= 0
                        && lotValue.compareTo(valueLimit.getMinDecimalValue()) >= 0) {
                    lotValue = lotValue.setScale(valueLimit.getShowDecimalLen(),
                            RoundingMode.DOWN);
                    _CController.mNewOrder.setLot(lotValue);
                    mBtnLot.setText(lotValue.toString());
                    // A full updateView, so every widget that depends on the lot refreshes.
                    _CController.updateView();
                    Log.d("UpDown", " this.lotValue = " + lotValue.toString());
                }
            }
        }

        public LotSet(NewOrderController c, View container, int id) {
            super(c, container, id);
        }

    }

    /**
     * Limit price button; it follows the same rules as StopPrice, using the limit price and the
     * Better label.
     */
    public class LimitPrice extends ViewController implements Controller {

        private Button btnLimit;
        private boolean isDetailBtn = false;
        private MyDetailButton mDetailButton;
        private boolean enable = true;

        public void setView(MakeOrder newOrder) {

        }

        /**
         * When limit is not allowed, the stored limit price is dropped and the text cleared before
         * the widget is disabled.
         */
        public void updateView(MakeOrder newOrder) {
            enable = newOrder.getLimitEnable();
            if (!enable) {
                newOrder.getCommitOrder().setPriceLimit = null;
                setText("");
            }
            if (isDetailBtn) {
                if (mDetailButton != null) {
                    mDetailButton.setEnabled(enable);
                }
            } else {
                btnLimit.setEnabled(enable);
            }
        }

        /**
         * When disabled, it shows the Better label. With an invalid price, it alternates the label
         * and blank. With a valid price, it restores the label only when the text is empty.
         */
        public void flickerView(MakeOrder newOrder) {

            if (!enable) {
                setDisable();
            } else {
                if (!newOrder.checkIsPriceOk()) {
                    if (isFlickerShow) {
                        setText(TraderFunc.getResString(R.string.TradeOption_Better));
                    } else {
                        setText("");
                    }
                } else {
                    String s;
                    if (isDetailBtn) {
                        s = mDetailButton.getText().toString();
                    } else {
                        s = btnLimit.getText().toString();
                    }
                    if (s == null || s.equals("")) {
                        setText(TraderFunc.getResString(R.string.TradeOption_Better));
                    }
                }
            }
        }

        private void setDisable() {
            setText(TraderFunc.getResString(R.string.TradeOption_Better));
            if (!isDetailBtn) {
                btnLimit.setTextColor(TraderPreferences.COLOR_DISABLE);
            }
        }

        private void setText(String text) {
            if (isDetailBtn) {
                mDetailButton.getTextView2().setTextColor(
                        MyTheme.getDarkTextColor());
                mDetailButton.setText(text);
            } else {
                btnLimit.setTextColor(MyTheme.getDarkTextColor());
                btnLimit.setText(text);
            }
        }

        public LimitPrice(NewOrderController c, View container, int id) {
            super(c, container, id);
            if (_view instanceof Button) {
                btnLimit = (Button) _view;
                isDetailBtn = false;
            } else {
                mDetailButton = (MyDetailButton) _view;
                isDetailBtn = true;
            }
        }
    }

    /**
     * DQ/limit order type bar; it also counts how long a DQ order stays on screen.
     */
    public class OrderTypeBar extends ViewController implements Controller {

        private MyButtonBar buttonBar;
        /**
         * Ticks spent on this screen while the order is DQ; reset on any tick where the order is
         * not DQ.
         */
        private int mDQDelayTime = 0;
        private int MAX_DELAY_TIME = 30;

        public void setView(MakeOrder newOrder) {
            buttonBar = (MyButtonBar) _view;
            // A market DQ instrument relabels the first button as Market.
            if(newOrder.isMarketDQ()){
                buttonBar.getButtons()[0].setText(R.string.PlacingOrder_Market);
            }
        }

        public void updateView(MakeOrder newOrder) {
            // Button 0 follows getDQLimitEnable(true) and button 1 follows
            // getDQLimitEnable(false).
            buttonBar.setButtonEnable(0, newOrder.getDQLimitEnable(true));
            buttonBar.setButtonEnable(1, newOrder.getDQLimitEnable(false));

        }

        /**
         * Counts one per second. With a limit of 30, the 31st DQ tick sends MSG_DQ_DELAY_TIMEOUT.
         * The count is not reset there, so every later tick sends it again until the screen is
         * left or the order stops being DQ.
         */
        public void flickerView(MakeOrder newOrder) {
            if (newOrder.isDQ()) {
                mDQDelayTime++;
                if (mDQDelayTime > MAX_DELAY_TIME) {
                    _CController.mHandle.sendMessage(_CController.mHandle
                            .obtainMessage(MyMessage.MSG_DQ_DELAY_TIMEOUT));
                }
            } else {
                mDQDelayTime = 0;
            }
        }

        public OrderTypeBar(NewOrderController c, View container, int id) {
            super(c, container, id);
            // The field's default of 30 is replaced by the order's DQ delay timeout.
            MAX_DELAY_TIME = c.mNewOrder.getDQDelayTimeOut();
        }
    }

    /**
     * Page switcher; it also syncs the back button and the pad dialog's outside-touch behaviour.
     */
    public class OrderVFlipper extends ViewController implements Controller {

        private ViewFlipper mVf = (ViewFlipper) _view;

        public void setView(MakeOrder newOrder) {

        }

        public void updateView(MakeOrder newOrder) {

        }

        public OrderVFlipper(NewOrderController c, View container, int id) {
            super(c, container, id);
        }

        /**
         * Locks the order while switching. Only child 0 counts as the main view: it shows the back
         * button and, in pad UI, lets a touch outside close the dialog. Other pages hide the back
         * button and block outside touches. The page id is stored on the order before it is
         * displayed.
         */
        public void setShowFlipper(MakeOrder newOrder, int whichChild) {
            synchronized (newOrder) {

                Button btnBack = (Button) _Container.findViewById(R.id.button_headback);
                if (whichChild == 0) {
                    newOrder.isMainView = true;
                    btnBack.setVisibility(View.VISIBLE);
                    if (_CController.mFragment != null && TraderSetting.isPadUI()) {
                        ((DialogFragment) _CController.mFragment).getDialog().setCanceledOnTouchOutside(true);
                    }
                } else {
                    newOrder.isMainView = false;
                    btnBack.setVisibility(View.INVISIBLE);
                    if (_CController.mFragment != null && TraderSetting.isPadUI()) {
                        ((DialogFragment) _CController.mFragment).getDialog().setCanceledOnTouchOutside(false);
                    }
                }
                newOrder.setFlipperViewID(whichChild);
                mVf.setDisplayedChild(whichChild);
            }
        }
    }

    /**
     * Codes carried in the Handler message's what field.
     */
    public static final class MyMessage {
        /**
         * Not handled by onHandleMsg, so it falls to the default case.
         */
        public final static int MSG_SET = 1;
        /**
         * 更新控件状态
         */
        public final static int MSG_UPDATE = 2;
        /**
         * 从某些选择项返回
         */
        public final static int MSG_IFDONE_BACK = 3;
        /**
         * Handled the same way as MSG_UPDATE: a full updateView.
         */
        public final static int MSG_RESULT_BACK = 4;
        /**
         * 确认窗口超时取消
         */
        public final static int MSG_CANCEL_DIALOG = 5;
        /**
         * 使某些控件设为空并闪烁
         */
        public final static int MSG_UNSET_FLICKER = 6;
        /**
         * 处理询价返回的报价
         */
        public final static int MSG_QUOTE_RETURN = 7;
        /**
         * 报价变化时取消确认窗口
         */
        public final static int MSG_QUOTECHANGE_CANCEL_DIALOG = 8;
        /**
         * dq下单超时,停止请求
         */
        public final static int MSG_DQ_PLACED_TIMEOUT = 9;
        /**
         * dq下单界面停留超时后自动返回
         */
        public final static int MSG_DQ_DELAY_TIMEOUT = 10;
        /**
         * K线数据返回.
         */
        public static final int MSG_GETCHARTDATA_OK = 11;

    }

    /**
     * Helpers that start screens through the application's ActivityControl.
     */
    public static class ActivityCall {

        /**
         * Both request codes share the value 10.
         */
        public static final int MoveNPDlgRqsCode = 10;
        public static final int IfDoneRqsCode = 10;


        /**
         * Passes the controller through to ActivityControl. anim1 selects the right-in/left-out
         * slide; false passes -1 for both animations.
         */
        public static void myStartActivity(Object controller, Activity activity,
                                           Class<?> cls, int requestCode, boolean anim1) {
            ActivityControl actCtrl = TraderApplication.getTrader().getActCtl();
            if (anim1) {
                actCtrl.startAct(controller, activity, cls, requestCode, R.anim.right_in, R.anim.left_out);
            } else {
                actCtrl.startAct(controller, activity, cls, requestCode, -1, -1);
            }
        }

        /**
         * Starts with a null controller; the shorter overload below also turns the animation on.
         */
        public static void myStartActivity(Activity activity, Class<?> cls,
                                           int requestCode, boolean anim) {
            myStartActivity(null, activity, cls, requestCode, anim);
        }

        public static void myStartActivity(Activity activity, Class<?> cls,
                                           int requestCode) {
            myStartActivity(activity, cls, requestCode, true);
        }
    }

    /**
     * Payment mode row for physical instruments. It shows the current mode and opens a chooser
     * whose Setup button leads to the instalment or prepay page.
     */
    public class PayType2 extends ViewController implements Controller {


        MakeOrder mOrder;
        MyDetailButton mPaytypeSettingButton;

        public PayType2(NewOrderController c, View container, int id) {
            super(c, container, id);
            mOrder = c.mNewOrder;
            mPaytypeSettingButton = (MyDetailButton) this._view.findViewById(R.id.detailButton_paytype_setting);
            mPaytypeSettingButton.Init();
        }

        /**
         * The row is visible when prepay or instalment is allowed and kept as blank space
         * otherwise; errors are logged.
         */
        @Override
        public void setView(MakeOrder newOrder) {
            try {
                if (newOrder.getInstrument().isPhysical()) {
                    View layout_paytypesetting = this._view;
                    layout_paytypesetting.setVisibility(View.VISIBLE);
                    if (!TraderSetting.IsDefaultStyle()) {
                        ViewHelper.setViewBgDrawable(layout_paytypesetting, MyTheme.getListLikeItemBg());
                    }
                    mPaytypeSettingButton.setOnClickListener(mPayTypeBtnClickListener);
                    List<PaymentForm> list = newOrder.getInstrument().getAllowedPayments();
                    if (list.contains(PaymentForm.Prepay) || list.contains(PaymentForm.Instalment)) {
                        layout_paytypesetting.setVisibility(View.VISIBLE);
                    } else {
                        this._view.setVisibility(View.INVISIBLE);
                    }
                } else {
                    this._view.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                TraderLog.w("NewOrderController", e);
                e.printStackTrace();
            }
        }

        /**
         * Only physical opening buys carry a payment mode; every other order hides the row.
         */
        @Override
        public void updateView(MakeOrder newOrder) {
            if (newOrder.getInstrument().isPhysical() && newOrder.getIsBuy() && newOrder.getIsOpen()) {
                this._view.setVisibility(View.VISIBLE);
                mPaytypeSettingButton.setText(getPaymodeString(newOrder.getInstalmentInfo().getPaymentMode()));
            } else {
                this._view.setVisibility(View.GONE);
            }

        }

        /**
         * Anything other than advance payment or instalment, null included, reads as full payment.
         */
        private String getPaymodeString(PaymentMode mode) {
            String ret;
            if (PaymentMode.AdvancePayment == mode) {
                ret = TraderFunc.getResString(R.string.Physical_AdvancePayment);
            } else if (PaymentMode.Instalment == mode) {
                ret = TraderFunc.getResString(R.string.Physical_Instalment);
            } else {
                ret = TraderFunc.getResString(R.string.Physical_FullPayment);
            }
            return ret;
        }

        private OnClickListener mPayTypeBtnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPayTypeClick(v);
            }
        };

        /**
         * Lists the allowed modes with the current one preselected; an indexOf result of -1
         * preselects nothing. Setup is disabled for full amount, and that runs after show because
         * AlertDialog.getButton returns the buttons only once the dialog is shown.
         */
        private void onPayTypeClick(View v) {
            MakeOrder mOrder = _CController.mNewOrder;
            final List<PaymentMode> _PaymentModelist = mOrder.getInstrument().getAllowedPaymentModes();
            int selectIndex = _PaymentModelist.indexOf(mOrder.getInstalmentInfo().getPaymentMode());
            String select_dialog_items[] = new String[_PaymentModelist.size()];
            for (int index = 0; index < _PaymentModelist.size(); index++) {
                select_dialog_items[index] = getPaymodeString(_PaymentModelist.get(index));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(NewOrderController.this.mActivity);
            builder.setTitle(R.string.Physical_PaymentType).setSingleChoiceItems(select_dialog_items, selectIndex,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onPayTypeChange(dialog, _PaymentModelist.get(whichButton));
                        }
                    })
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        // OK only closes the dialog; each choice takes effect as soon as it is
                        // tapped.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setNegativeButton(R.string.Setup, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onPayTypeSetting(dialog);
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
            try {
                if (mOrder.getInstalmentInfo().getPaymentMode() == PaymentMode.FullAmount) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setClickable(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Enables Setup for every mode except full amount, then stores the mode and refreshes the
         * row.
         */
        private void onPayTypeChange(DialogInterface dialogInterface, PaymentMode payment) {
            try {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(payment != PaymentMode.FullAmount);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setClickable(payment != PaymentMode.FullAmount);
            } catch (Exception e) {
                e.printStackTrace();
            }

            _CController.mNewOrder.setPaymentMode(payment);
            updateView(_CController.mNewOrder);

        }

        /**
         * Non-DQ orders need a limit or stop price first; otherwise a toast is shown. Instalment
         * opens page 4 only when the instrument has active instalment pay details, and advance
         * payment opens page 5. Full amount does nothing.
         */
        private void onPayTypeSetting(DialogInterface dialog) {
            MakeOrder mOrder = _CController.mNewOrder;
            if (mOrder.getInstalmentInfo().getPaymentMode() == PaymentMode.Instalment) {
                if (!mOrder.isDQ() && MyStringHelper.isNullOrEmpty(mOrder.getCommitOrder().getLimitPrice()) && MyStringHelper.isNullOrEmpty(mOrder.getCommitOrder().getStopPrice())) {
                    Toast.makeText(NewOrderController.this.mActivity, R.string.PriceAlert_PriceIsInvalid, Toast.LENGTH_LONG).show();
                } else {
                    if (mOrder.getInstrument().getInstalmentSettings().getActiveInstalmentPayDetails().size() > 0) {
                        mOrder.setPaymentMode(PaymentMode.Instalment);
                        _CController.mOrderVFlipper.setShowFlipper(_CController.mNewOrder, 4);
                        _CController.mViewHolder.getInstallmentHolder().update();

                    }
                }
            } else if (mOrder.getInstalmentInfo().getPaymentMode() == PaymentMode.AdvancePayment) {
                if (!mOrder.isDQ() && MyStringHelper.isNullOrEmpty(mOrder.getCommitOrder().getLimitPrice()) && MyStringHelper.isNullOrEmpty(mOrder.getCommitOrder().getStopPrice())) {
                    Toast.makeText(NewOrderController.this.mActivity, R.string.PriceAlert_PriceIsInvalid, Toast.LENGTH_LONG).show();
                } else {
                    mOrder.setPaymentMode(PaymentMode.AdvancePayment);
                    _CController.mOrderVFlipper.setShowFlipper(mOrder, 5);
                    _CController.mViewHolder.getPrepayHolder().update();
                }
            }


        }

    }
}
