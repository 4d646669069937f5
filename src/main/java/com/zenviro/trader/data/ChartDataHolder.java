/*
 * Holds the request parameters for one price chart (instrument, date range, data cycle and chart
 * style) together with the ChartDataInfo that carries both the outgoing request and the returned
 * chart data. One of the init overloads runs first: each creates a fresh ChartDataInfo and clears
 * the updated flag, then fills the parameters from an instrument id or an order. updateChartInfo
 * copies the parameters into the ChartDataInfo as formatted text before a request.
 * parseChartDataNode fills it from a response, and isChartgotten tells whether data for the
 * current instrument has arrived. Static helpers build chart option strings and the localized
 * cycle and style lists.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.ChartDataInfo;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Node;

//临时取价数据保存类
public class ChartDataHolder {
    /**
     * Option object in the same layout getChartType2 produces, with a fixed theme; it is an object
     * literal with single-quoted strings, not strict JSON.
     */
    public static final String chart_type = "{ showLastPriceLine:false, disableIndicator:true, showPriceTip:false, themeName:'WF_PaleGold' }";
    /**
     * Three nested arrays: an indicator key with its label, a colour list, and a number list; this
     * one has three colours and the numbers 5, 10 and 20.
     */
    public static final String indct1 = "[['MovingAverages','平均数指标'],['#ff0000','#0000ff','#00ff00'],[5,10,20]]";
    public static final String indct2 = "[['AccumulativeSwingIndex','振动升降指标'],['#ff0000'],[15]]";
    /**
     * Cycle labels; element 0 is the starting value of the dataCycle field.
     */
    public static final String[] TIME_ARRAY = {"1 Min", "5 Min", "15 Min", "Hourly", "2 Hours", "3 Hours", "4 Hours", "5 Hours",
            "6 Hours", "7 Hours", "8 Hours", "Daily", "Weekly", "Monthly"};
    /**
     * Adds two second-based cycles in front of the TIME_ARRAY entries; getTimeArray uses only its
     * length, 16, to size the list it builds.
     */
    public static final String[] TIME_ARRAY2 = {"100 sec", "200 sec", "1 Min", "5 Min", "15 Min", "Hourly", "2 Hours", "3 Hours",
            "4 Hours", "5 Hours", "6 Hours", "7 Hours", "8 Hours", "Daily", "Weekly", "Monthly"};
    public static final String[] TIME_ARRAY_PLACE = {"1 Sec", "1 Min", "5 Min", "30 Min", "Hourly", "4 Hours", "Daily"};
    /**
     * Element 0, HLC, is the starting value of the chartType field.
     */
    public static final ChartType[] PARM_ARRAY = new ChartType[]{ChartType.HLC, ChartType.Candle,
            ChartType.Bar, ChartType.Line};
    public static final ChartType DefaultchartType = ChartType.Line;
    public static final ChartType PlaceChartType = ChartType.Candle;
    /**
     * Cycle used by both order-based init overloads.
     */
    public static final String DefaultDataCycle = "1 sec";
    protected UUID instrumentId;
    protected Date dateFrom;
    protected Date dateTo;
    protected String dataCycle = TIME_ARRAY[0];
    protected ChartType chartType = PARM_ARRAY[0];
    /**
     * Read and written under the holder's own monitor through isChartUpdated and setChartUpdated;
     * the init methods reset it without taking the lock.
     */
    protected boolean isChartUpdated = false;
    /**
     * Replaced on every init call and null before the first one, which is why
     * getChartDataJSONString, parseChartDataNode and isInitialized test it.
     */
    protected ChartDataInfo mChartDataInfo;//不要直接使用
    /**
     * True after either order-based init; ChartDataManager uses it to decide whether the shared
     * cache may answer a request.
     */
    private boolean isPlaceChartData = false;

    /**
     * Base reset called first by every other init, so a reused holder drops the previous response.
     * It does not reset dataCycle or chartType.
     */
    public void init() {
        mChartDataInfo = new ChartDataInfo();
        this.isChartUpdated = false;
    }

    /**
     * Both ends of the range are the same server-time instant. A null ParmType keeps the current
     * cycle, which is TIME_ARRAY[0] on a new holder.
     */
    public void init(UUID InstrumentId, String ParmType, boolean isPlace) {
        this.init();
        Date d = TimeHelper.getServerTimeInstance();
        initChartDataParameter(InstrumentId, d, d, ParmType);
        this.isPlaceChartData = isPlace;
    }

    /**
     * Takes the instrument from the order, which must have a non-null instrument, and switches to
     * the default cycle and a line chart. It marks the holder as a place chart so the cache may be
     * used.
     */
    public void init(MakeOrder Order) {
        this.init();
        this.instrumentId = Order.getInstrument().getId();
        this.isChartUpdated = false;
        Date d = TimeHelper.getServerTimeInstance();
        dateFrom = d;
        dateTo = d;
        this.dataCycle = DefaultDataCycle;
        this.chartType = DefaultchartType;
        this.isPlaceChartData = true;
    }

    /**
     * Same steps as the MakeOrder overload, applied to a MakeBOOrder.
     */
    public void init(MakeBOOrder Order) {
        this.init();
        this.instrumentId = Order.getInstrument().getId();
        this.isChartUpdated = false;
        Date d = TimeHelper.getServerTimeInstance();
        dateFrom = d;
        dateTo = d;
        this.dataCycle = DefaultDataCycle;
        this.chartType = DefaultchartType;
        this.isPlaceChartData = true;
    }

    /**
     * A null dataCycle leaves the previous cycle in place; the instrument id and dates are stored
     * as given, including null.
     */
    public void initChartDataParameter(UUID idInstrumentId, Date dateFrom,
                                       Date dateTo, String dataCycle) {
        this.instrumentId = idInstrumentId;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        if (dataCycle != null) {
            this.dataCycle = dataCycle;
        }
    }

    public UUID getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(UUID idInstrumentId) {
        this.instrumentId = idInstrumentId;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public String getDataCycle() {
        return dataCycle;
    }

    public void setDataCycle(String dataCycle) {
        this.dataCycle = dataCycle;
    }

    /**
     * Returns the enum constant name, for example "Candle"; chartType must be non-null or name()
     * throws.
     */
    public String getChartType() {
        return chartType.name();
    }

    public void setChartType(ChartType chartType) {
        this.chartType = chartType;
    }

    public boolean isPlaceChartData() {
        return isPlaceChartData;
    }

    public void setPlaceChartData(boolean isPlaceChartData) {
        this.isPlaceChartData = isPlaceChartData;
    }

    /**
     * Locks the same monitor as parseChartDataNode, so reading the flag is ordered with an
     * in-progress parse.
     */
    public boolean isChartUpdated() {
        synchronized (this) {
            return isChartUpdated;
        }
    }

    public void setChartUpdated(boolean isChartUpdate) {
        synchronized (this) {
            this.isChartUpdated = isChartUpdate;
        }
    }

    /**
     * True only when an info exists, its JSON is non-empty and its instrument equals the holder's.
     * The last check rejects data left over from a previous instrument. instrumentId must be set,
     * or equals throws.
     */
    public boolean isChartgotten() {
        return (mChartDataInfo != null
                && !MyStringHelper.isNullOrEmpty(this.getChartDataJSONString())
                && instrumentId.equals(mChartDataInfo.getInstrumentId()));
    }

    public ChartDataInfo getChartDataInfo() {
        return mChartDataInfo;
    }

    public void setChartDataInfo(ChartDataInfo mChartDataInfo) {
        this.mChartDataInfo = mChartDataInfo;
    }

    /**
     * Does not require chart data to have arrived; an instrument and an info object are enough.
     */
    public boolean isInitialized() {
        return (this.instrumentId != null && this.mChartDataInfo != null);
    }

    public String getChartDataJSONString() {
        return this.mChartDataInfo != null ? this.mChartDataInfo.getChartData() : null;
    }

    /**
     * Parses into the existing info under the lock; if no info exists yet the node is ignored.
     */
    public void parseChartDataNode(Node Node) {
        synchronized (this) {
            if (mChartDataInfo != null) {
                mChartDataInfo.parserXml(Node);
            }
        }
    }

    /**
     * Creates the info lazily, then writes the instrument, both dates formatted as "yyyy-MM-dd
     * HH:mm:ss" (24-hour clock) and the cycle.
     */
    public void updateChartInfo() {
        if (mChartDataInfo == null) {
            mChartDataInfo = new ChartDataInfo();
        }
        mChartDataInfo.setParameter(instrumentId, TimeHelper.getTimeString(dateFrom, "yyyy-MM-dd HH:mm:ss"), TimeHelper.getTimeString(dateTo, "yyyy-MM-dd HH:mm:ss"), dataCycle);
    }

    /**
     * With binary options, slots 0 and 1 hold "100" and "200" plus the localized seconds word, and
     * the chart_time resource is copied from slot 2 onward. For example, 14 resource entries fill
     * slots 2 to 15. Without binary options, the resource array is returned unchanged.
     */
    public static String[] getTimeArray() {
        String[] ret;
        if (TraderApplication.getTrader().getAccount().isBinaryOptionExist()) {
            ret = new String[TIME_ARRAY2.length];
            ret[0] = "100 " + TraderFunc.getResString(R.string.BOOrderFrequency_Second);
            ret[1] = "200 " + TraderFunc.getResString(R.string.BOOrderFrequency_Second);
            String[] temp = TraderFunc.getResArray(R.array.chart_time);
            for (int i = 0; i < temp.length; i++) {
                ret[i + 2] = temp[i];
            }
        } else {
            ret = TraderFunc.getResArray(R.array.chart_time);
        }
        return ret;
    }

    public static String[] getParmArray() {
        return TraderFunc.getResArray(R.array.chart_parm);
    }

    /**
     * Uses the theme from the app setting when it is non-empty; otherwise the themeName key is
     * left out entirely.
     */
    public static String getChartType(boolean showLastPriceLine, boolean disableIndicator, boolean showPriceTip) {
        String themeName = TraderSetting.getInstance().getAppSetting().getChartThemeName();
        if (!MyStringHelper.isNullOrEmpty(themeName))
            return getChartType2(showLastPriceLine, disableIndicator, showPriceTip, themeName);
        else
            return getChartType2(showLastPriceLine, disableIndicator, showPriceTip);
    }

    /**
     * For example, (false, true, false) gives "{ showLastPriceLine:false, disableIndicator:true,
     * showPriceTip:false }".
     */
    public static String getChartType2(boolean showLastPriceLine, boolean disableIndicator, boolean showPriceTip) {
        String argsFormat1 = "showLastPriceLine:%1$s, disableIndicator:%2$s, showPriceTip:%3$s";
        String args1 = String.format(argsFormat1, Boolean.toString(showLastPriceLine), Boolean.toString(disableIndicator),
                Boolean.toString(showPriceTip));

        String chart_type = "{ " + args1 + " }";
        return chart_type;
    }

    /**
     * The theme is inserted verbatim between single quotes. For example, (true, false, true,
     * "Dark") gives "{ showLastPriceLine:true, disableIndicator:false, showPriceTip:true,
     * themeName:'Dark'}".
     */
    public static String getChartType2(boolean showLastPriceLine, boolean disableIndicator, boolean showPriceTip, String themeName) {
        String argsFormat1 = "showLastPriceLine:%1$s, disableIndicator:%2$s, showPriceTip:%3$s, themeName:'%4$s'";
        String args1 = String.format(argsFormat1, Boolean.toString(showLastPriceLine), Boolean.toString(disableIndicator),
                Boolean.toString(showPriceTip), themeName);

        String chart_type = "{ " + args1 + "}";
        return chart_type;
    }

    /**
     * getChartType returns the name of one of these constants.
     */
    public enum ChartType {
        HLC, Candle, Bar, Line
    }
}
