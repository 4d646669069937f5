/*
 * Represents one chart price point: open, high, low, close, ask, bid and a quote time held as
 * yyyyMMddHHmmss text. Points are built from price strings or from a live Quotation and converted
 * back to a Quotation. A list of points is written to and read from a JSON string with Gson. A
 * missing price is held as -1, which getValueString turns back into an empty string.
 */
package com.zenviro.trader.data;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Quotation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChartQuotation {

    @Expose
    public double  close ;//当前报价
    @Expose
    public double  high;//最高价
    @Expose
    public double  low;//最低价
    @Expose
    public double  open;//开盘价
    @Expose
    public String quoteTime;//交易时间

    @Expose
    public double  ask ;//当前卖出价
    @Expose
    public double  bid;//当前买入



    public double getAsk() {
        return ask;
    }
    public void setAsk(double ask) {
        this.ask = ask;
    }


    public double getBid() {
        return bid;
    }
    public void setBid(double bid) {
        this.bid = bid;
    }


    public double getClose() {
        return close;
    }
    public void setClose(double close) {
        this.close = close;
    }


    public double getHigh() {
        return high;
    }

    public void setHigh(double high) {
        this.high = high;
    }


    public double getLow() {
        return low;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public double getOpen() {
        return open;
    }

    public void setOpen(double open) {
        this.open = open;
    }


    public String getQuoteTime() {
        return quoteTime;
    }

    public void setQuoteTime(String quoteTime) {
        this.quoteTime = quoteTime;
    }




    /**
     * Each price goes through getDoubleValue: null or empty gives -1, and non-numeric text throws
     * NumberFormatException. ask and bid stay 0.0.
     */
    public ChartQuotation(String  close, String  high , String low,String  open,String quoteTime) {
        this. close =getDoubleValue(close);//当前报价
        this.  high= getDoubleValue(high);//最高价
        this.  low=getDoubleValue(low);//最低价
        this.  open=getDoubleValue(open);//开盘价
        this.quoteTime=quoteTime;//交易时间


    }
    /**
     * OHLC are all set to the mid price, for example ask 1.2000 and bid 1.1998 give 1.1999. An
     * empty side is left out of the mid, so ask 1.2 with no bid gives 1.2; both empty give -1.
     */
    public ChartQuotation(Quotation q) {
        this.ask =getDoubleValue(q.Ask);
        this.bid= getDoubleValue(q.Bid);
        double tempValue=MyStringHelper.isNullOrEmpty(q.Ask)?this.bid
                :MyStringHelper.isNullOrEmpty(q.Bid)?this.ask:(this.ask+this.bid)/2;
        this. close =tempValue;//当前报价
        this.  high= tempValue ;//最高价
        this.  low=tempValue;//最低价
        this.  open=tempValue;//开盘价
        this.quoteTime="";//交易时间
        // A null Timestamp leaves quoteTime empty; convert2Quotation then fails to parse it and
        // substitutes the current time.
        if(q.Timestamp!=null){
            String pattern = "yyyyMMddHHmmss";
            SimpleDateFormat ft = new SimpleDateFormat(pattern);
            this.quoteTime=ft.format(q.Timestamp);
        }
    }
    public static int  getMeasureSize(){
        return 8*8;
    }


    /**
     * For example, "1.2345" gives 1.2345, and null or "" gives -1.
     */
    public static double getDoubleValue(String value){
        return !MyStringHelper.isNullOrEmpty(value)?Double.valueOf(value):-1;
    }
    /**
     * Only positive values produce text: 1.5 gives "1.5", while 0 and the -1 marker give "".
     */
    public static String getValueString(double value){
        return value > 0 ? Double.toString(value):"";
    }

    /**
     * Copies ask, bid, high and low; open and close are not carried over. A quoteTime that cannot
     * be parsed, including "", is logged and replaced by the current device time.
     */
    public static Quotation convert2Quotation(ChartQuotation chartQuotation){
        Quotation ret=new Quotation();
        ret.Ask= getValueString(chartQuotation.ask);
        ret.Bid=getValueString(chartQuotation.bid);

        ret.High= getValueString(chartQuotation.high);
        ret.Low=getValueString(chartQuotation.low);

        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        Date d;
        try {
            d = f.parse(chartQuotation.quoteTime);
        } catch (ParseException e) {
            e.printStackTrace();
            d = new Date();
        }
        ret.Timestamp =d;

        return  ret;

    }

    public static String toGsonString(List<ChartQuotation> chartQuotations){
        Gson gson = new Gson();
        // The TypeToken keeps the List element type so Gson serializes each element as a
        // ChartQuotation.
        String gsonString = gson.toJson(chartQuotations, new TypeToken<List<ChartQuotation>>(){}.getType());
        return gsonString;
    }

    public static List<ChartQuotation> toListObject (String gsonString){
        Gson gson = new Gson();
        // Gson returns null for a null input string; elements are created without calling the
        // declared constructors.
        List<ChartQuotation> resultList = gson.fromJson(gsonString, new TypeToken<List<ChartQuotation>>(){}.getType());
        return  resultList;
    }
}
