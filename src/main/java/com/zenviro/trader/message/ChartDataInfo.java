/*
 * Carries one chart-data request and its reply. setParameter records the instrument, date range
 * and data cycle for a request. setValue reads the reply's XML nodes, unpacking the compressed
 * chart payload into ChartData and capturing the instrument and async result ids. The date range
 * and cycle are set only through setParameter and never from XML.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.com.util.ZlibHelper;

import java.util.UUID;

import org.w3c.dom.Node;

public class ChartDataInfo extends BMessage implements MessagePackable {
   String dateFrom;
   String dateTo;
   String dataCycle;
   public String ChartData;
   public UUID instrumentId;
   public UUID asyncResultId;

   public ChartDataInfo() {}

   public String getDateFrom() {
      return dateFrom;
   }

   public String getDateTo() {
      return dateTo;
   }

   public String getDataCycle() {
      return dataCycle;
   }

   public void setParameter(UUID instrumentId, String dataFrom, String dataTo, String dataCycle) {
      this.instrumentId = instrumentId;
      this.dateFrom = dataFrom;
      this.dateTo = dataTo;
      this.dataCycle = dataCycle;
   }

   @Override
   public boolean setValue(Node item) {
      boolean ret = true;
      String nodeName = item.getNodeName();
      if(nodeName.equals("ChartData")) {
         // The payload is Base64 text of zlib-compressed UTF-8. Any decoding or decompression
         // error is logged and leaves ChartData as it was, yet the node still counts as handled.
         String srcString = MyDom.getString(item);
         try {
            byte[] enBytes = MyStringHelper.decodeBase64(srcString);
            byte[] deBytes = ZlibHelper.Decompress(enBytes);
            this.ChartData = this.formatString(new String(deBytes, "UTF-8"));
            // Only payloads longer than 200 characters are logged, and only their first 200
            // characters.
            if(this.ChartData != null && this.ChartData.length() > 200) {
               Log.d("ChartDataInfo", "this.ChartData = " + this.ChartData.substring(0, 200) + " ...");
            }
         } catch (Exception e) {
            Log.e("ChartDataInfo", "setValue(Node item2)", e);
         }
      } else if(nodeName.equals("InstrumentId")) {
         this.instrumentId = MyDom.parseUUID(item);
         Log.d("ChartDataInfo", "this.InstrumentId = " + this.instrumentId);
      } else if(nodeName.equals("AsyncResultId")) {
         this.asyncResultId = MyDom.parseUUID(item);
         Log.d("ChartDataInfo", "this.AsyncResultId = " + this.asyncResultId);
      } else {
         ret = false;
      }

      return ret;
   }

   public UUID getInstrumentId() {
      return this.instrumentId;
   }

   /**
    * Lowers the first letter of each listed key word, so "QuoteTime" becomes "quoteTime". The
    * replacements match anywhere in the text, not only in keys, and run in the order written.
    */
   private String formatString(String src) {
      return src.replaceAll("High", "high").replaceAll("Low", "low").replaceAll("Ask", "ask").replaceAll("Bid", "bid").replaceAll("Close", "close").replaceAll("Open", "open").replaceAll("ChartQuotations", "chartQuotations").replaceAll("QuoteTime", "quoteTime").replaceAll("DataCycle", "dataCycle");
   }

   @Override
   public void parserXml(Node node) {
      super.parserXml(node);
   }

   public String getChartData() {
      return this.ChartData;
   }

   public UUID getAsyncResultId() {
      return this.asyncResultId;
   }

   public void setAsyncResultId(UUID asyncResultId) {
      this.asyncResultId = asyncResultId;
   }

   public void setChartData(String chartData) {
      this.ChartData = chartData;
   }
}
