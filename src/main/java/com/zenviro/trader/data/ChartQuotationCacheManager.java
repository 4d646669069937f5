/*
 * Keeps a bounded, per-instrument history of real-time chart quotations in memory and serves it
 * back as a chart-data string. The single shared instance holds an LruCache keyed by instrument id
 * whose entries are ChartQuotations, each a list capped at MaxQuotationCount with running high and
 * low prices. A full chart payload creates or extends an entry, live quotations then append only
 * to entries that already exist, and getChartData renders the stored list. Every cache access
 * holds _lockObject, and each entry's list also has its own lock. isChartDataExist and both update
 * methods do nothing while __isUseCacheEnable is false, its initial value.
 */
package com.zenviro.trader.data;

import android.annotation.SuppressLint;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.ChartDataInfo;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.util.TraderTrace;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ChartQuotationCacheManager {

	public static final ChartQuotationCacheManager _default = new ChartQuotationCacheManager();

	/**
	 * Gates isChartDataExist and both updateChartQuotations overloads; getChartData and clearCache
	 * ignore it.
	 */
	public static boolean __isUseCacheEnable = false;
	/**
	 * Per-instrument cap: when an append makes a list hold 501 items the oldest is dropped, so at
	 * most 500 remain.
	 */
	public static final int MaxQuotationCount = 500 ;
	public static class ChartQuotations {
		
		private UUID mInstrumentId = null;

		public ChartQuotations(UUID instrumentId) {
			mInstrumentId = instrumentId;
			
		}

		public Instrument getInstrument() {
			return TraderApplication.getTrader().getAccount().getInstrumentById(mInstrumentId);
		}


		/**
		 * These start values let the first real price win: any high above -1 or any low below
		 * Double.MAX_VALUE replaces them, so getLow returns Double.MAX_VALUE until a low has been
		 * seen.
		 */
		private double highPrice = -1;
		private double lowPrice = Double.MAX_VALUE;
		
		private final LinkedList<ChartQuotation> mQuotationList = new LinkedList<>();

		public LinkedList<ChartQuotation> getQuotationList() {
			return this.mQuotationList;
		}

		@SuppressLint("NewApi")
		public void updateQuotation(Quotation quotation) {
			
			synchronized(mQuotationList) {
				
				// Only a quotation for this instrument is appended; the high/low update below runs
				// outside this check.
				if (quotation.InstrumentId.equals(mInstrumentId)) {
						ChartQuotation value = new ChartQuotation(quotation);
						this.mQuotationList.addLast(value);
						if (this.mQuotationList.size() > ChartQuotationCacheManager.MaxQuotationCount) {
							this.mQuotationList.pollFirst();// 移除最舊的資料
						}
				}
				
				updateHighLow(
						ChartQuotation.getDoubleValue(quotation.High),
						ChartQuotation.getDoubleValue(quotation.Low));	
				
			}
			
		}
		
		@SuppressLint("NewApi")
		public void updateQuotation(String chartData) {
			
			synchronized(mQuotationList) {
				// Takes the text from the first '[' through the first ']' inclusive, e.g.
				// {"q":[a,b],"n":1} yields [a,b].
				int startIndex = chartData.indexOf('[');
				int lastIndex = chartData.indexOf(']') + 1;
				String value = chartData.substring(startIndex , lastIndex);
				
				if (value != null && value.length()>100)
				{
					Log.d("MY_TEST" , value.substring(0 , 100));
					Log.d("MY_TEST" , value.substring(value.length()-100 , value.length()));					
				}
								
				List<ChartQuotation> list = ChartQuotation.toListObject(value);
				Log.d("MY_TEST" , "list.SIZE = " +list.size());
				for (ChartQuotation chartQuotation : list) {
					this.mQuotationList.addLast(chartQuotation);
					if (this.mQuotationList.size() > ChartQuotationCacheManager.MaxQuotationCount) {
						this.mQuotationList.pollFirst();// 移除最舊的資料
					}
				}
				// Bounds are scanned after all appends, so they include the whole new batch.
				reCalc();
			}
			
		}
		
		/**
		 * Widens highPrice and lowPrice from every stored quotation, starting from the current
		 * bounds instead of resetting them, so the bounds never narrow, even after old items are
		 * trimmed.
		 */
		private void reCalc()
		{
			
			for (ChartQuotation q : mQuotationList) {
				if (this.highPrice < q.high)
				{
					this.highPrice = q.high;
				}
				if (this.lowPrice > q.low)
				{
					this.lowPrice = q.low;
				}
			}
			Log.d("MY_TEST" , "this.highPrice = " + this.highPrice);
			Log.d("MY_TEST" , "this.lowPrice = " + this.lowPrice);
			
		}

		/**
		 * Merges one quotation's prices into the running bounds; the high only rises and the low
		 * only falls.
		 */
		private void updateHighLow(double highPrice , double lowPrice)
		{
			if (this.highPrice < highPrice) {
				this.highPrice  = highPrice;
			}
			
			// An empty Low comes as -1, which is no price.
			if (lowPrice > 0 && this.lowPrice > lowPrice){
			this.lowPrice = lowPrice;
			}
			
			
		}
		
		
		public double getHigh() {
			return this.highPrice;
		}

		public double getLow() {
			return this.lowPrice;
		}

		/**
		 * Builds {"chartQuotations":<list>,"dataCycle":"1 sec","high":h,"low":l}, serialising the
		 * list under its lock so no update interleaves with it, then logs the result.
		 */
		public String getRealTimeChartData() {
			StringBuilder mBuilder = new StringBuilder("{\"chartQuotations\":");
						
			synchronized (mQuotationList) 
			{
				mBuilder.append(ChartQuotation.toGsonString(mQuotationList));
			}
			// "%1f" is width 1 with the default six decimals, so 1.5 renders as "1.500000". The
			// number formatting uses Locale.US.
			String fmt = ",\"dataCycle\":\"1 sec\",\"high\":%1f,\"low\":%2f}";
			String value2 = String.format(Locale.US, fmt, this.getHigh(), this.getLow());
			mBuilder.append(value2);
			Log.d("MY_TEST" , "value2 = "+value2);
			
			TraderTrace.writeLogFile(TraderTrace.TraceType.DEBUG,"getRealTimeChartData()", mBuilder.toString());
			return mBuilder.toString();
		}

	}
	/**
	 * 記憶體快取的最大上限
	 */
	public static final int MaxSize = 1024 * 1024 * 2;

	/**
	 * An empty array used only as the monitor guarding every cache operation and both size
	 * callbacks.
	 */
	private final Object _lockObject = new byte[0];

	private ChartQuotationCacheManager() {

	}

	/**
	 * Capacity is counted in sizeOf units, not entries: MaxSize is 2097152 units.
	 */
	private final LruCache<UUID, ChartQuotations> mChartQuotationsCache = new LruCache<UUID, ChartQuotations>(
			MaxSize) {

		/**
		 * 計算快取物件的大小(此資料大小)
		 */
		@Override
		public int sizeOf(UUID key, ChartQuotations value) {
			synchronized (_lockObject) {

				// An entry weighs its list size times ChartQuotation.getMeasureSize(), and an
				// empty or null list counts as one item, so 500 quotations weigh 500 measures and
				// an empty entry weighs one.
				int ret = ChartQuotation.getMeasureSize();
				if (value != null && value.getQuotationList() != null && value.getQuotationList().size() > 0) {
					ret = value.getQuotationList().size() * ChartQuotation.getMeasureSize();
				}

				return ret;
			}
		}

		@Override
		protected void entryRemoved(boolean evicted, UUID key,
				ChartQuotations oldValue, ChartQuotations newValue) {
			synchronized (_lockObject) {
				super.entryRemoved(evicted, key, oldValue, newValue);
			}
		}

	};

	/**
	 * Reports cached data only for the "1 sec" cycle; the get also marks the entry as recently
	 * used.
	 */
	public boolean isChartDataExist(UUID instrumentId, String dataCycle) {

if (__isUseCacheEnable) {
		if (dataCycle.equals("1 sec")) {
			synchronized (_lockObject) {
				if (this.mChartQuotationsCache.get(instrumentId) != null) {
					return true;
				}
			}
		}
}
		return false;
	}

	public void updateChartQuotations(List<Quotation> quotations) {

if (__isUseCacheEnable)
{
	
		synchronized (_lockObject) {
			for (Quotation quotation : quotations) {
				// The entry is taken out and put back because LruCache measures an entry's size
				// only when it is put, so updating in place would leave the stored size stale.
				// Instruments without an entry are skipped, so live quotations never create one.
				ChartQuotations data = this.mChartQuotationsCache
						.remove(quotation.InstrumentId);
				if (data != null) {
					try {
						data.updateQuotation(quotation);
					} finally {
						// Putting it back in finally keeps the entry cached even if the update
						// throws.
						this.mChartQuotationsCache.put(quotation.InstrumentId, data);
					}
				}

			}
		}
		}
	}

	public void updateChartQuotations(ChartDataInfo chartDataInfo) {
		if (__isUseCacheEnable)
{
		synchronized (_lockObject) {
			if (chartDataInfo.getInstrumentId() != null) {
				
			ChartQuotations data = this.mChartQuotationsCache.remove(chartDataInfo
					.getInstrumentId());
			// Unlike the list overload, a missing entry is created here, so a chart payload is
			// what first fills the cache for an instrument.
			if (data == null)
			{
				data = new ChartQuotations(chartDataInfo
						.getInstrumentId());
			}
			try {
				data.updateQuotation(chartDataInfo.getChartData());
			} finally {
				this.mChartQuotationsCache.put(chartDataInfo.getInstrumentId() , data);
			}
			}
			
		}
		}
	}

	/**
	 * Returns an empty string when no entry exists; this lookup is not gated by
	 * __isUseCacheEnable.
	 */
	public String getChartData(UUID InstrumentId) {
		synchronized (_lockObject) {
			String result = "";
			if (this.mChartQuotationsCache.get(InstrumentId) != null) {
				
	result = this.mChartQuotationsCache.get(InstrumentId).getRealTimeChartData();
			}
			return result;
		}
	}

	public void clearCache() {
		
		synchronized (_lockObject) {
			try {
				// Drops every entry, which runs entryRemoved for each one.
				this.mChartQuotationsCache.evictAll();
				Log.d("ChartQuotationsCache", "mChartQuotationsCache.evictAll() ");
			} catch (IllegalStateException e) {
				Log.e("ChartQuotationsCache", "clearCache " , e);
			} catch (Exception e){
				Log.e("ChartQuotationsCache", "clearCache " , e);
			}
		}
	}

}
