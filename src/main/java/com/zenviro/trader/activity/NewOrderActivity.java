/*
 * Hosts the new-order screen. The activity holds the pending order taken from the application-wide
 * trader data, and it swallows the back key while that order's commit step disallows going back.
 * The nested fragment inflates a layout chosen by the mobile style setting, builds a view holder
 * and a controller around the same order, and points the order at the controller. Messages from
 * the base message manager reach the fragment's callback and become controller refreshes or
 * controller handler messages. When no order or instrument is available, the activity is finished
 * instead.
 */
package com.zenviro.trader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;

public class NewOrderActivity extends BaseFragmentActivity {
    private MakeOrder mNewOrder;
    private final String TAG = "NewOrderActivity";
    public static final boolean _DEBUG = false;

    public NewOrderActivity() {
        // The order is read once, at construction, from the trader singleton. It may be null,
        // which onKeyDown checks.
        mNewOrder = TraderApplication.getTrader().getTraderData().getNewOrder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_order);
        Log.d("TIME_COUNT", "onCreate");
    }

    // Activity转跳标示
    public static final int VFlipper_MAIN = 0;
    public static final int VFlipper_CLOSE = 1;
    public static final int VFlipper_IFDONE = 2;
    public static final int VFlipper_SUBMIT = 3;
    public static final int VFlipper_INSTALMENT = 4;
    public static final int VFlipper_PREPAY = 5;
    public static final int REQUEST_CLOSEOK = 100;
    public static final int REQUEST_IFDONEOK = 101;
    public static final int REQUEST_MUTI_CLOSEOK = 102;

    @Override
    public void onResume() {
        super.onResume();
        if (TraderFunc.checkAndResetLanguageIfNeed(this)) {
            Log.d(TAG, "been Reset Language");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed only when an order exists, it is off its main view, and its commit
        // order disables back. Every other case falls through to normal key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mNewOrder != null && !mNewOrder.isMainView && mNewOrder.getCommitOrder().isBackEnable() == false) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No request code is handled here; results go only to super.
        switch (requestCode) {
            default:
                break;
        }
    }

    /**
     * Owns the order screen's view holder and controller, and receives pushed messages for the
     * codes listed in getMyMessageWhats.
     */
    public static class NewOrderFragment extends BaseMsgFragment {
        private final String TAG = "NewOrderFragment";
        private FragmentActivity _Activity;
        private View _view;
        private MakeOrder _newOrder;
        private NewOrderViewHolder mHolder;
        private NewOrderController _controller;

        public static NewOrderFragment newInstance(Bundle args) {
            NewOrderFragment f = new NewOrderFragment();
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            _Activity = getActivity();
            // The order is read again from the trader data instead of the activity's field.
            // Without it the host is finished, and onCreateView checks again because finish does
            // not stop view creation.
            _newOrder = TraderApplication.getTrader().mTraderData.getNewOrder();
            if (_newOrder == null) {
                _Activity.finish();
            } else {
                _newOrder.setContext(_Activity);
            }
            Log.d("TIME_COUNT", " NewOrderFragment onCreate ");
        }

        @Override
        public void onStart() {
            super.onStart();
            Log.d("TIME_COUNT", " NewOrderFragment onstart() ");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = null;
            // The layout depends on the global mobile style; any style other than Style1 or Style2
            // uses the default fragment_order.
            if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style1) {
                view = inflater.inflate(R.layout.fragment_order_style1, container, false);
            } else if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
                view = inflater.inflate(R.layout.fragment_order_style2, container, false);
            } else {
                view = inflater.inflate(R.layout.fragment_order, container, false);
            }

            // With no order or instrument, the inflated view is still returned but no holder or
            // controller is built, so _controller stays null for the callback and for onDestroy.
            if (_newOrder == null || _newOrder.getInstrument() == null) {
                Log.e(TAG, "_newOrder == null || _newOrder.getInstrument() == null");
                _Activity.finish();
            } else {
                _view = view;
                ViewHelper.setViewBgDrawable(view, MyTheme.getLightBgDrawable());
                mHolder = new NewOrderViewHolder(_view, _newOrder, _Activity);
                // The holder is initialised before it is passed to the controller.
                mHolder.InitView();
                _controller = NewOrderController.getControllerInstance(view, _newOrder, _Activity, mHolder);
                // The controller keeps a back-reference to this fragment, and the order is given
                // the controller.
                _controller.mFragment = this;
                _newOrder.setViewContraller(_controller);

                Log.d("TIME_COUNT", " NewOrderFragment onCreateView ");
            }
            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops the controller only if onCreateView built one.
            if (_controller != null)
                _controller.onStop();
            Log.d(TAG, "onDestroy finish");
        }

        private final String _handlerCallBackKey = "NewOrderFragmentCallBackKey";
        /**
         * The callback is identified to the message manager by this fixed key and this fragment.
         */
        private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this, _handlerCallBackKey) {

            @Override
            public void handleMessage(Message msg) {
                try {
                    Log.d("NewOrderFragment", " handleBaseMessage what =  " + msg.what);
                    switch (msg.what) {
                        case 10002:// 推送合约
                            if (_controller != null) {
                                // While the dialog is open the price views are not redrawn. Only
                                // when the order reports isDQCancelByPriceChange is message 8
                                // posted to the controller's handler; otherwise every price view
                                // is refreshed.
                                if (_controller.mAlertDialogIsShow()) {// 正在输入价格
                                    if (_newOrder.isDQCancelByPriceChange()) {
                                        _controller.getmHandle().sendMessage(_controller.getmHandle().obtainMessage(8));
                                    }
                                } else {
                                    _controller.updateAllViewsPriceShow();
                                }
                            }
                            break;
                        case 10010:
                            // UPDATEDATA
                            _controller.sendMessage(11);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.d("NewOrderFragment", "handleBaseMessage  ", e);
                }

            }
        };

        @Override
        public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
            return _handlerCallBack;
        }

        @Override
        public Integer[] getMyMessageWhats() {
            // These are the same two codes that handleMessage switches on.
            return new Integer[] { 10010, 10002 };
        }
    }

}
