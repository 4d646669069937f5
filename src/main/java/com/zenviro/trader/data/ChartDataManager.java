/*
 * Coordinates one chart view's data. It owns a ChartDataHolder with the request parameters, a
 * ChartSetting read from the ChartSetting.xml asset, a zoom ratio, and one listener for loaded,
 * update and indicator events. requestChartPriceDataAsync starts a worker thread that either takes
 * data from the shared cache (place charts only) or sends a request and blocks in waitData. The
 * response comes back through updateChartData, which stores it in the holder, broadcasts message
 * 10010, calls notifyData to release the worker and feeds the cache. The worker then checks the
 * holder and fires onChartDataGoten.
 */
package com.zenviro.trader.data;

import android.content.res.AssetManager;
import android.util.Log;

import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.message.ChartDataInfo;
import com.zenviro.trader.message.ChartSetting;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.TraderTrace;

import java.io.InputStream;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//行情图表数据管理类
public class ChartDataManager {
    public static final float CHARTZOOM_MAX = 7.0f;
    public static final float CHARTZOOM_MIN = 1.0f;
    public static final float CHARTZOOM_OFFSET = 0.001f;
    /**
     * The two RADIO constants are the factors setChartZoomRadio(boolean) multiplies by.
     */
    public final static float CHARTZOOM_RADIO_UP = 2.0f;
    public final static float CHARTZOOM_RADIO_DWON = 0.5f;


    /**
     * Replaced by each Init method. The listener may stay null, and every event method checks for
     * that.
     */
    private ChartDataHolder mChartDataHolder = null;
    private ChartDataEventListener mChartDataEventListener = null;
    private ChartSetting mChartSetting;
    private float mChartZoomRadio = 1.0f;

    /**
     * Static, so every manager reads and writes the same cache instance.
     */
    public static ChartQuotationCacheManager getCache() {
        return ChartQuotationCacheManager._default;
    }

    public ChartSetting getChartSetting() {
        return mChartSetting;
    }

    public void setChartSetting(ChartSetting cs) {
        this.mChartSetting = cs;
    }

    public ChartDataManager() {
        this.Init();
    }

    /**
     * Constructor path: the holder has no instrument yet. Any exception is swallowed, leaving
     * whichever fields were already assigned.
     */
    private void Init() {
        try {
            this.mChartDataHolder = new ChartDataHolder();
            this.mChartDataHolder.init();
            mChartSetting = new ChartSetting();
            init_chartSetting();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a fresh holder for the instrument with parmType as the cycle (null keeps
     * TIME_ARRAY[0]) and reloads the settings.
     */
    public void InitForTabChart(UUID instrumentId, String parmType) {
        try {
            this.mChartDataHolder = new ChartDataHolder();
            this.mChartDataHolder.init(instrumentId, parmType, false);
            mChartSetting = new ChartSetting();
            init_chartSetting();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same holder and settings as InitForTabChart.
     */
    public void InitForPlaceChart(UUID instrumentId, String parmType) {
        try {
            this.mChartDataHolder = new ChartDataHolder();
            this.mChartDataHolder.init(instrumentId, parmType, false);
            mChartSetting = new ChartSetting();
            init_chartSetting();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Settings are cleared first, so a missing asset or a file without a ChartSetting node leaves
     * them empty. Only the first top-level node named ChartSetting is parsed.
     */
    private void init_chartSetting() {
        mChartSetting.clearData();
        Trader app = TraderApplication.getTrader();
        AssetManager assets = app.mAppContext.getAssets();
        try {
            InputStream is = assets.open("ChartSetting.xml");
            NodeList fRoot = MyDom.getNodeListFromIputStream(is);
            boolean isFound = false;
            for (int i = 0; !isFound && i < fRoot.getLength(); i++) {
                Node fNode = fRoot.item(i);
                if (fNode.getNodeName().equals("ChartSetting")) {
                    mChartSetting.parserXml(fNode);
                    isFound = true;
                    break;
                }
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveData() {
        synchronized (this) {
        }
    }

    public void getData() {
        synchronized (this) {
        }
    }

    public ChartDataEventListener getChartDataEventListener() {
        return mChartDataEventListener;
    }

    public void setChartDataEventListener(ChartDataEventListener mChartDataEventListener) {
        this.mChartDataEventListener = mChartDataEventListener;
    }

    /**
     * Delegates to the holder, so it is null until an instrument-based init has run.
     */
    public UUID getInstrumentId() {
        return this.mChartDataHolder.getInstrumentId();
    }

    /**
     * Looks up the current instrument in the account and reads its price decimals; the lookup
     * result is dereferenced without a check.
     */
    public int getPriceDecimal() {
        return TraderApplication.getTrader().mTraderData.getAccount().getInstrumentById(getInstrumentId()).PriceDecimals;
    }

    // 取得缓存数据
    public ChartDataHolder getChartDataHolder() {
        return mChartDataHolder;
    }

    public ChartDataInfo getChartDataInfo() {
        return mChartDataHolder.getChartDataInfo();
    }

    public void updateChartInfo() {
        mChartDataHolder.updateChartInfo();
    }

    public void update() {
        //更新当前显示
        this.onChartDataupdate();
    }

    public float getChartZoomRadio() {
        return mChartZoomRadio;
    }

    public void setChartZoomRadio(float newRadio) {
        mChartZoomRadio = newRadio;
    }

    /**
     * For example, 1.0 becomes 2.0 after one zoom up, 4.0 after another, then 2.0 after a zoom
     * down; no bound is applied here.
     */
    public void setChartZoomRadio(boolean isUp) {
        mChartZoomRadio = mChartZoomRadio * (isUp ? CHARTZOOM_RADIO_UP : CHARTZOOM_RADIO_DWON);
    }

    //取价成功
    public void onChartDataGoten() {
        if (this.mChartDataEventListener != null) {
            this.mChartDataEventListener.onChartDataGoten();
        }
    }

    //更新显示
    public void onChartDataupdate() {
        if (this.mChartDataEventListener != null) {
            this.mChartDataEventListener.onChartDataupdate();
        }
    }

    //指标改变
    public void onIndicatorChanged() {
        if (this.mChartDataEventListener != null) {
            this.mChartDataEventListener.onIndicatorChanged();
        }
    }

    /**
     * Private lock shared by waitData, notifyData and requestChartPriceDataAsync; _dataNotified is
     * only touched while holding it.
     */
    private final Object _sysObject = new byte[0];
    private boolean _dataNotified = false;

    /**
     * Waits at most 10*6000 = 60000 ms, and only when no notify is pending. The flag is cleared
     * afterwards in every case, so the caller cannot tell a timeout or any other wakeup from a
     * notify and must inspect the holder itself.
     */
    public void waitData() {
        try {
            synchronized (_sysObject) {
                if (!_dataNotified) {
                    _sysObject.wait(10 * 6000);
                }
                _dataNotified = false;
            }
        } catch (Exception e) {
        }
    }

    public void notifyData() {
        try {
            synchronized (_sysObject) {
                // notify wakes a single waiter. A notify sent when nobody is waiting is kept for the next wait.
                _dataNotified = true;
                _sysObject.notify();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The first notify releases a worker still waiting on an earlier request. Clearing the flag
     * afterwards stops that same notify from ending the new worker's wait early.
     */
    public void requestChartPriceDataAsync() {
        notifyData();
        synchronized (_sysObject) {
            _dataNotified = false;
        }
        // Must run before the thread starts so the request carries the current instrument, range
        // and cycle.
        this.updateChartInfo();//同步之前先更新时间
        final ChartDataManager thisChartDataManager = this;
        new Thread(new Runnable() {
            @Override

            public void run() {
                try {
                    // The cache answers only for place charts whose instrument and cycle it
                    // already holds. The data is written straight into the info's ChartData field,
                    // and the event and broadcast fire without any request.
                    if (thisChartDataManager.mChartDataHolder.isPlaceChartData()
                            && getCache().isChartDataExist(thisChartDataManager.getInstrumentId(), thisChartDataManager.mChartDataHolder.getDataCycle())) {
                        thisChartDataManager.mChartDataHolder.getChartDataInfo().ChartData = ChartDataManager.getCache().getChartData(thisChartDataManager.getInstrumentId());
                        thisChartDataManager.onChartDataGoten();
                        TraderFunc.sendPublicMessage(10010, TraderPreferences.ACTION_NAME_PRICECHART);
                    } else {
                        //发送取价消息
                        TraderApplication.getTrader().GetChartData(thisChartDataManager.getChartDataInfo());
                        // Blocks until updateChartData calls notifyData or the wait times out.
                        thisChartDataManager.waitData();
                        // Fires the event only if data for the current instrument is present, so a
                        // timeout without data produces no event.
                        if (thisChartDataManager.mChartDataHolder.isChartgotten()) {
                            thisChartDataManager.onChartDataGoten();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Always returns an object; on a parse error it may be partly filled, and the error is logged
     * rather than thrown.
     */
    public static ChartDataInfo parserChartResult(Node resultNode) {
        ChartDataInfo resultChartDataInfo = new ChartDataInfo();
        try {
            resultChartDataInfo.parserXml(resultNode);
        } catch (Throwable e) {
            Log.e("ChartDataManager", "parserChartResult()", e);
        }
        return resultChartDataInfo;
    }

    /**
     * Results without chart data are ignored completely, including by the cache.
     */
    private void processUpdateChartData(ChartDataInfo resultChartDataInfo) {
        if (resultChartDataInfo.getChartData() != null) {
            TraderTrace.writeLogFile(TraderTrace.TraceType.DEBUG, "parserChartResult()", resultChartDataInfo.getChartData());
            ChartDataInfo tempChartDataInfo = resultChartDataInfo;
            if (tempChartDataInfo.getInstrumentId() != null) {
                // When both async ids are present and differ, the result answers an earlier
                // request and is dropped before it is stored or cached. If either id is null, this
                // check is skipped.
                if (tempChartDataInfo.getAsyncResultId() != null
                        && this.mChartDataHolder.getChartDataInfo().getAsyncResultId() != null) {
                    if (!tempChartDataInfo.getAsyncResultId().equals(this.mChartDataHolder.getChartDataInfo().getAsyncResultId())) {
                        Log.w("ChartData", "!tempChartDataInfo.getAsyncResultId().equals(this.mChartDataHolder.getChartDataInfo().getAsyncResultId())");
                        return;
                    }
                }
                // A result for another instrument is neither stored nor notified, so the worker
                // waits until its timeout, but the result still reaches the cache below.
                if (this.getInstrumentId().equals(tempChartDataInfo.instrumentId)) {
                    this.mChartDataHolder.getChartDataInfo().setChartData(tempChartDataInfo.getChartData());
                    TraderFunc.sendPublicMessage(10010, TraderPreferences.ACTION_NAME_PRICECHART);
                    this.notifyData();
                }
            } else {
                // With no instrument id on the result, the data is stored and the worker released
                // unconditionally.
                this.mChartDataHolder.getChartDataInfo().setChartData(tempChartDataInfo.getChartData());
                TraderFunc.sendPublicMessage(10010, TraderPreferences.ACTION_NAME_PRICECHART);
                this.notifyData();
            }
            // Every result that has chart data and passed the async-id check is added to the
            // shared cache.
            getCache().updateChartQuotations(tempChartDataInfo);
        }
    }

    /**
     * Catches any Throwable, so a failure in processing is logged and never reaches the caller.
     */
    public void updateChartData(ChartDataInfo resultChartDataInfo) {
        try {
            this.processUpdateChartData(resultChartDataInfo);
        } catch (Throwable e) {
            Log.e("ChartDataManager", "updateChartData()", e);
        }
    }
}
