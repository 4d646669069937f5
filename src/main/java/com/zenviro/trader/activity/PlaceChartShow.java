/*
 * Shows a trading chart drawn by a web page inside a WebView and drives it from native toolbar
 * buttons and pushed messages. onCreate takes the chart data manager from the trader data and
 * builds the inner controller. onStart binds the toolbar, configures the WebView and loads the
 * page. When the page finishes, the controller requests price data asynchronously. Message 10010
 * then hides the progress bar and pushes data and options into the page as javascript: URLs, and
 * message 10002 pushes the latest ask and bid. All script calls are posted through one static
 * handler.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ZoomControls;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderException;
import com.zenviro.trader.data.ChartDataHolder;
import com.zenviro.trader.data.ChartDataManager;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyWebView;

import java.util.Date;
import java.util.UUID;

/**
 * 显示下单图表的Activity
 */
public class PlaceChartShow extends BaseMsgFragmentActivity {
    public final static String TAG = "PlaceChartShow";
    //发出LoadUrl命令，便于集成执行
    static Handler __Handler = new Handler() {
        // Any message whose obj is a PlaceChartControler is handed to that controller's
        // handleMessage, and other messages are dropped. The script methods below use this handler
        // only through post, so their Runnables run on the Looper of the thread that created it.
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof PlaceChartControler) {
                ((PlaceChartControler) msg.obj).handleMessage(msg);
            }
        }
    };
    //是否首次加载Chart页面。首次加载需要做缓存清理
    static boolean _IsFirstLoadChart = true;
    //金融图标显示的控制管理器
    private PlaceChartControler _Controler;
    //基础数据管理模块
    private ChartDataManager _PlaceChartData;
    //响应消息的回调
    private final String _handlerCallBackKey = "PlaceChartShowCallBackKey";
    /**
     * Receives the base message manager's dispatches for the codes listed in getMyMessageWhats.
     * Exceptions are logged at debug level, so one failed update does not stop later messages.
     * Both branches rely on _Controler having been built in onCreate.
     */
    private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(
            this,
            _handlerCallBackKey) {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 10002:
                        //更新实时价格
                        _Controler.updatePrice();
                        break;
                    // Code 10010 ends a data reload: the progress bar is hidden and the chart is
                    // redrawn with both fresh data and fresh options.
                    case 10010:
                        _Controler.updateWebViewOnChangeFinish();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.d(TAG, "handleBaseMessage  ", e);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, because Android rejects a window
        // feature request once content has been set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_placechart);
        //step1：初始化数据管理模块，进行数据管理模块检查
        _PlaceChartData = TraderApplication.getTrader().getTraderData().getPlaceChartDataManager();
        // Without a data manager the activity finishes at once, and no controller is created.
        if (_PlaceChartData != null) {
            //step2：初始化Chart控制管理器，并初始化
            _Controler = new PlaceChartControler(this, _PlaceChartData);
        } else {
            Log.e(TAG, "PlaceChartDataManager is NULL!");
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //控件UI创建和事件响应，WebView网络组件设定和加载
        _Controler.initWidget();
        // initWebView works on the _webView that initWidget just looked up, so the order matters.
        // loadChart comes last, so that the client set in initWebView is in place to see the page
        // start and finish.
        _Controler.initWebView();
        _Controler.loadChart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns true only when the language had to be reset, and only then is a line logged.
        if (TraderFunc.checkAndResetLanguageIfNeed(this)) {
            Log.d(TAG, "been Reset Language");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the manager from the trader data once the activity stops. The controller keeps
        // the reference it took in onCreate, so a later onStart on this same instance still has
        // one.
        TraderApplication.getTrader().getTraderData()
                .setPlaceChartDataManager(null);
    }

    @Override
    public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
        return _handlerCallBack;
    }

    @Override
    public Integer[] getMyMessageWhats() {
        // Only these codes reach _handlerCallBack. A case added to its switch has to be listed
        // here as well.
        return (Integer[]) new Integer[]{
                10010,
                10002
        };
    }

    /**
     * inner class界面的信息控制类
     */
    class PlaceChartControler implements Handler.Callback {
        /**
         * 基本信息部分成员
         */
        //底层网络数据获取管理类
        private ChartDataManager _chartData;
        //显示窗口Activity
        private Activity _activity;

        /**
         * 界面显示控制部分成员
         */
        //合约合约在数组中的位置
        private int insPosition = 0;
        //参数值（MA等）（数组中）的位置
        private int chartTypePosition = 0;
        //周期数据（数组）在数组中的位置
        private int timeTypePosition = 0;
        //标志是否完成Chart页面的加载
        private boolean isLoadFinished = false;
        //前次设定的实时价格的时间
        private Date livePriceTime = null;

        //时间周期数组
        private String[] _placeChartTimeArray = TraderFunc
                .getResArray(R.array.bo_chart_time);
        //Chart参数数组
        private String[] _placeParmArray = ChartDataHolder.getParmArray();
        //数据读取进度条
        ProgressBar _data_bar = null;
        //WebView控件
        MyWebView _webView = null;
        //放大缩小控制按钮
        ZoomControls _zoomControls;

        /**
         * init(Activity, ChartDataManager)
         *
         * @param activity
         * @param chartData
         */
        public PlaceChartControler(Activity activity, ChartDataManager chartData) {
            //赋值访问变量
            this._activity = activity;
            // _chartData must be assigned before the two setters below, because each of them
            // writes the chosen entry into the manager's ChartDataHolder. Both selections start at
            // index 1 of their arrays, not at index 0.
            this._chartData = chartData;
            //初始化周期数据和参数信息
            setTimeType(1);
            setParmType(1);
        }

        /**
         * handleMessage:不做处理。<br/>
         *
         * @param msg
         * @return 始终返回true
         */
        @Override
        public boolean handleMessage(Message msg) {
            if (_webView != null) {
            }
            // Always returns true, which under Handler.Callback marks the message as consumed.
            // __Handler calls this method directly for any message that carries a controller.
            return true;
        }

        /* ----------------------------------------------------------------
         * 外部访问接口函数定义
		 * ---------------------------------------------------------------- */
        public UUID getInstrumentId() {
            return _chartData.getInstrumentId();
        }

        public int getInsPosition() {
            return this.insPosition;
        }

        public int getTimeTypePosition() {
            return this.timeTypePosition;
        }

        public int getParmTypePosition() {
            return this.chartTypePosition;
        }

        /**
         * Stores the index and sets the cycle from ChartDataHolder.TIME_ARRAY_PLACE on the holder.
         * The same index also picks the button label from _placeChartTimeArray, so both arrays
         * must cover every index that is reached.
         */
        public void setTimeType(int pos) {
            this.timeTypePosition = pos;
            this._chartData.getChartDataHolder().setDataCycle(
                    getTimeType());
        }

        public String getTimeType() {
            return ChartDataHolder.TIME_ARRAY_PLACE[this.timeTypePosition];
        }

        /**
         * Same pattern for the chart type. The index picks from ChartDataHolder.PARM_ARRAY and
         * labels the button from ChartDataHolder.getParmArray(), so the two must line up entry for
         * entry.
         */
        public void setParmType(int pos) {
            this.chartTypePosition = pos;
            this._chartData.getChartDataHolder().setChartType(
                    getParmType());
        }

        public ChartDataHolder.ChartType getParmType() {
            return ChartDataHolder.PARM_ARRAY[this.chartTypePosition];
        }

        /**
         * initWidget:引用到的控件的初始化<br/>
         *
         */
        private void initWidget() {
            // Both toolbar buttons show the labels for the current indices. They share
            // butonOnClickListener, which tells them apart by view id in onItemClick.
            View toolbarView = _activity.findViewById(R.id.layout_chart_toolbar);
            // 时间按钮设置
            Button buttonTime = (Button) toolbarView.findViewById(R.id.button_time);
            buttonTime.setText(_placeChartTimeArray[getTimeTypePosition()]);
            buttonTime.setOnClickListener(butonOnClickListener);
            // 参数按钮设置
            Button buttonParm = (Button) toolbarView.findViewById(R.id.button_parm);
            buttonParm.setText(_placeParmArray[getParmTypePosition()]);
            buttonParm.setOnClickListener(butonOnClickListener);
            // 缩放按钮设置
            _zoomControls = (ZoomControls) toolbarView.findViewById(R.id.zoomControls1);
            // 放大按钮响应函数
            _zoomControls.setOnZoomInClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onZoomCtrl(true);
                }
            });
            // 缩小按钮响应函数
            _zoomControls.setOnZoomOutClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onZoomCtrl(false);
                }
            });
            // 关闭按钮
            ImageView image_shrink = (ImageView) toolbarView
                    .findViewById(R.id.image_shrink);
            image_shrink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _activity.finish();
                }
            });
            //-----------------------------------
            _webView = (MyWebView) _activity.findViewById(R.id.webview_chart);
            _webView.setBackgroundColor(MyTheme.isLightTheme() ? Color.WHITE
                    : Color.BLACK);
            _data_bar = (ProgressBar) _activity
                    .findViewById(R.id.progress_loadData);
        }

		/*----------------------------------------------------------------
         * private function
		 * ---------------------------------------------------------------- */

        /**
         * initWebView:WebView初始化<br/>
         *
         */
        @SuppressLint({"SetJavaScriptEnabled", "NewApi", "JavascriptInterface"})
        private void initWebView() {
            //WebView设定
            WebView webView = _webView;
            // TraderFunc applies the shared chart WebView settings. The controller object is then
            // registered with the page under the script name Html5Chart.
            TraderFunc.initChartWebViewSetting(webView);
            webView.addJavascriptInterface(this, "Html5Chart");
            //web Chrome Client
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // WebView reports progress from 0 to 100, while Activity.setProgress expects 0
                    // to 10000. So 45 percent becomes 4500.
                    _activity.setProgress(progress * 100);
                }
            });
            //web view client
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                                                        String url) {
                    // Returning false lets the WebView load each navigated URL itself.
                    return false;
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    Log.d(TAG, "onLoadResource...");
                }

                @Override
                public void onPageStarted(WebView view, String url,
                                          Bitmap favicon) {
                    Log.d(TAG, "onPageStart...");
                    //显示进度条
                    setProgressVisible(true);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d(TAG, "onPageFinished");
                    // isLoadFinished gates zooming, price pushes and refreshChartView. It is set
                    // before the data request that follows, so the redraw triggered when the data
                    // arrives is not skipped.
                    isLoadFinished = true;
                    //load完了以后，就重新load一次数据
                    updateWebViewOnChange();
                }
            });
            //首次加载时清理缓存
            if (_IsFirstLoadChart) {
                // _IsFirstLoadChart is static, so the cache is cleared on every start until some
                // instance completes a refresh with both new data and new options.
                _webView.clearCache(true);
            }
        }

        private void loadChart() {
            // The page address comes from TabChartActivity, so both screens load the chart from
            // the same URL source.
            String url = TabChartActivity.getChartURL();
            Log.d(TAG, "loadChart() " + url);
            _webView.loadUrl(url);
        }

        // 参数按钮和时间按钮响应
        private void onItemClick(Button button) {
            // Each tap advances the index by one and wraps around: with four entries, index 3
            // becomes (3+1)%4 = 0. A new time cycle needs new prices, so it refetches. A new chart
            // type only redraws the page with the data it already holds.
            if (button.getId() == R.id.button_time) {
                int nextSelectIndex = (getTimeTypePosition() + 1)
                        % _placeChartTimeArray.length;
                setTimeType(nextSelectIndex);
                button.setText(_placeChartTimeArray[nextSelectIndex]);
                updateWebViewOnChange();
            } else if (button.getId() == R.id.button_parm) {
                int nextSelectIndex = (getParmTypePosition() + 1)
                        % _placeParmArray.length;
                setParmType(nextSelectIndex);
                button.setText(_placeParmArray[nextSelectIndex]);
                updateWebViewOnOptionChange();
            }
        }

        /**
         * Starts the asynchronous request without touching the progress bar; callers show the bar
         * themselves. startGetChartDataRequest below does both steps in one call.
         */
        private void getChartDataStart() {
            this._chartData.requestChartPriceDataAsync();
        }

        public void startGetChartDataRequest() {
            this.setProgressVisible(true);
            this._chartData.requestChartPriceDataAsync();
        }

        /**
         * updateWebViewOnChange:周期、参数等发生改变时，执行此函数更新WebView.<br/>
         *
         */
        private void updateWebViewOnChange() {
            // Shows the progress bar and requests new data. The redraw happens later, when message
            // 10010 reaches updateWebViewOnChangeFinish. If an exception is caught here, the bar
            // stays shown.
            try {
                // 显示进度条
                setProgressVisible(true);
                // 重新获取数据
                getChartDataStart();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void updateWebViewOnChangeFinish() {
            try {
                // 隐藏进度条
                setProgressVisible(false);
                // Passing true for both new data and new option also resets livePriceTime, and on
                // the first such call it clears _IsFirstLoadChart.
                refreshChartView(true, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 窗口缩放（或者文字缩小）时，控制按钮的控制
         *
         * @param isZoomIn
         */
        private void onZoomCtrl(boolean isZoomIn) {
            // Taps are ignored until onPageFinished has set isLoadFinished. The manager steps the
            // ratio, and the new value is read back before it is sent to the page.
            if (this.isLoadFinished) {
                try {
                    _chartData.setChartZoomRadio(isZoomIn);
                    float zoomradio = _chartData.getChartZoomRadio();
                    // The 0.001 margins absorb float rounding. A ratio of 6.9995 counts as the
                    // maximum, since 6.9995 + 0.001 = 7.0005 > 7, and 1.0005 counts as the
                    // minimum, since it is below 1.001. Both buttons are enabled again only
                    // strictly between the bounds; at a bound, only the blocked direction is
                    // switched off.
                    zoomChart(Float.toString(zoomradio));
                    // 放大的值达到设定最大值时，放大按钮不可用
                    if (zoomradio + 0.001f > 7) {
                        // 放大不可用
                        _zoomControls.setIsZoomInEnabled(false);
                    } else if (zoomradio < 1.001f) {
                        // 缩小不可用
                        _zoomControls.setIsZoomOutEnabled(false);
                    } else {
                        // 放大和缩小都可用
                        _zoomControls.setIsZoomInEnabled(true);
                        _zoomControls.setIsZoomOutEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "onZoomCtrl", e);
                }
            }
        }

        /**
         * For a ratio of 2.0 this posts javascript:html5Chart.zoom('2.0'), so the ratio reaches
         * the page as a quoted string.
         */
        private void zoomChart(final String ratio) throws TraderException {
            if (_webView != null) {
                __Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String args = "'" + ratio + "'";
                        String url = "javascript:html5Chart.zoom(" + args + ")";
                        _webView.loadUrl(url);
                        Log.d(TAG, url);
                    }
                });
            }
        }

        /**
         * updateWebViewOnOptionChange:参数发生改变（EP、RI）时，不需要再次读取网络数据.但是Chart需要重新显示。<br/>
         *
         */
        private void updateWebViewOnOptionChange() {
            // With isNewData false the page gets an empty data string, initialize is not called,
            // and livePriceTime keeps its value.
            try {
                refreshChartView(false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * INVISIBLE rather than GONE keeps the bar's layout space, so the surrounding views do not
         * shift when the bar toggles.
         */
        private void setProgressVisible(boolean Visible) {
            synchronized (_activity) {
                _data_bar.setVisibility(Visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * refreshChartView:根据周期、参数等的不同重新构成js的函数参数. <br/>
         *
         * @throws TraderException
         */
        private void refreshChartView(boolean isNewData, boolean isNewOption)
                throws TraderException {
            // Does nothing while the account has no instruments, the page has not finished
            // loading, or the WebView is missing. For 2 decimals the option text is {decimals:2,
            // dataCycle:'<cycle>',chartType:'<type>'}. With isNewOption false it is the literal
            // ''. The type from getChartType(false, true, true) is inserted without quotes.
            Account account = TraderApplication.getTrader().getAccount();
            if ((account.getInstruments().size() > 0) && (isLoadFinished)
                    && (_webView != null)) {
                // 首次加载Chart后，清除首次加载标志
                if (_IsFirstLoadChart && isNewData && isNewOption) {
                    // Only a refresh with both new data and new options counts as the first full
                    // load. From then on, initWebView stops clearing the cache.
                    _IsFirstLoadChart = false;
                }
                //新的数据
                String data = isNewData ? _chartData.getChartDataInfo().getChartData() : "";
                //K Line + Option
                String s = isNewOption ? String
                        .format("{decimals:%1$s, dataCycle:'%2$s',chartType:'%3$s'}",
                                _chartData.getPriceDecimal(), getTimeType(),
                                getParmType()) : "''";
                //Chart TYpe 
                String type = ChartDataHolder.getChartType(false, true, true);
                //执行命令转送
                if (_webView != null) {
                    //新数据时重置实时价格的时间
                    if (isNewData) {
                        // Forgetting the last pushed quote time lets the next quotation through in
                        // updatePrice, whatever its timestamp.
                        livePriceTime = null;
                    }
                    final String s1 = data;
                    final String option = s;
                    __Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With new data, the page's initialize(false) is loaded first and
                            // refresh second, both inside the same Runnable and in that order.
                            if (isNewData) {
                                String args = "false";
                                String url = "javascript:initialize(" + args + ")";
                                _webView.loadUrl(url);
                            }
                            // 重新显示Chart
                            String args = "'" + s1 + "'," + option + ", " + type;
                            // With data D, option O and type T, this loads
                            // javascript:html5Chart.refresh('D',O, T).
                            String url = "javascript:html5Chart.refresh(" + args
                                    + ")";
                            Log.d(TAG, "#URL# = " + url);
                            Log.d(TAG, "#option# = " + option + "type = " + type);
                            _webView.loadUrl(url);
                        }
                    });
                }
            }
        }

        /**
         * 实时显示报价开始
         */
        private void updatePrice() {
            // Pushes a quote only when it is newer than the last one sent. With livePriceTime at
            // 10:00:05, a quote stamped 10:00:05 is skipped and one stamped 10:00:06 is sent. The
            // check and the update of livePriceTime share one synchronized block, so two callers
            // cannot both send the same quote.
            Log.d(TAG, "TabChartActivity updatePrice");
            //页面加载没有结束，返回
            if (!isLoadFinished) {
                Log.d(TAG, "this.isLoadFinished == false return");
                return;
            }
            try {
                if ((this._chartData == null) || (this._chartData.getInstrumentId() == null)) {
                    Log.d(TAG, "this._chartData.getInstrumentId() == null return");
                    return;
                }
                synchronized (this) {
                    Quotation quotation = TraderApplication
                            .getTrader().getTraderData().getQuotes()
                            .getQuotations(this._chartData.getInstrumentId());
                    //--------------------------------------------------
                    if ((quotation != null)
                            && ((livePriceTime == null) || livePriceTime.before(quotation.Timestamp))) {
                        livePriceTime = quotation.Timestamp;
                        // The quote time is formatted as yyyyMMddHHmmss, fourteen digits, before
                        // it is handed to the page.
                        setRealTimePrice(this._chartData.getInstrumentId(),
                                quotation.getAsk(),
                                quotation.getBid(),
                                TraderFunc.getTime(quotation.Timestamp, "yyyyMMddHHmmss"));
                        Log.d(TAG, "setRealTimePrice");
                    } else {
                        Log.d(TAG, "quotation is null");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, e);
            }
        }

        /**
         * setRealTimePrice: 设定实时更新价格.<br/>
         *
         * @param id
         * @param ask
         * @param bid
         * @param date
         * @throws TraderException
         */
        private void setRealTimePrice(UUID id, final String ask, final String bid, final String date)
                throws TraderException {
            if (_webView != null) {
                PlaceChartShow.__Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // For ask A, bid B and time T, this loads
                        // javascript:html5Chart.setRealTimePrice('A' , 'B' ,'T').
                        String args = "'" + ask + "' , '"
                                + bid + "' ,'" + date + "'";
                        _webView.loadUrl("javascript:html5Chart.setRealTimePrice(" + args + ")");
                        Log.d(TAG, "javascript:html5Chart.setRealTimePrice args = " + args);
                    }
                });
            }
        }

        /* ----------------------------------------------------------------
         * listener
         * ---------------------------------------------------------------- */
        final OnClickListener butonOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast holds because only the two toolbar Buttons are given this listener.
                onItemClick((Button) v);
            }
        };
    }
}
