/*
 * Holds one instrument's quote as the price strings received, filled node by node through setValue
 * or field by field by QuotationCmd, plus display values derived from them. Any path that changes
 * the raw fields (parserXml, copyFrom, updateFrom, QuotationCmd's parsers) ends by calling
 * initPrivateData, which recomputes the price head, the short ask/bid tails, a fallback High/Low
 * and the change from the previous close. The static getSubLen overloads decide how many trailing
 * characters form the short tail: the account's instrument precision when it is set, otherwise
 * where ask and bid stop sharing a prefix. Getters and the GetFull* methods then join a full bid
 * with the short ask tail for display.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Node;

public class Quotation extends BMessage implements MessagePackable {
	public UUID InstrumentId; 
	public Date Timestamp; 
	public String Ask; 
	public String Bid;
	public String Open; 
	public String High; 
	public String Low; 
	public String PrevClose;
	public String PrevAsk;
	public String Volume; 
	public String TotalVolume; 

	public String AskHigh;
	public String AskLow;
	public String AskOpen;
	
	/**
	 * Bid minus PrevClose, recomputed by initPrivateData only when both are present; otherwise it
	 * keeps its previous value, ZERO at first.
	 */
	private BigDecimal mPriceChange = BigDecimal.ZERO;
	/*
	 * 1:新价格比旧价格大
	 * -1：新价格比旧价格小 
	 * 0：新价格和旧价格一样大 
	 * */
	private int mPriceFlag = 0;
	
	
	public Quotation() {
		super();
		mPriceFlag = 0;
	}

	public void setPriceFlag(int pf){
		mPriceFlag = pf;
	}
	public int getPriceFlag() {
		return mPriceFlag;
	}

	/**
	 * Returns false for any node name it does not know, so the caller can tell handled nodes from
	 * others; names are matched case-sensitively.
	 */
	public boolean setValue(Node item){


			boolean ret = true;
			String nodeName = item.getNodeName();
			if (nodeName.equals("Id")) {
				InstrumentId = MyDom.parseUUID(item);
			} else if (nodeName.equals("Timestamp")) {
				Timestamp = MyDom.parseDate(item);
			} else if (nodeName.equals("Ask")) {
				Ask = MyDom.getString(item);
			} else if (nodeName.equals("AskHigh")) {
				AskHigh = MyDom.getString(item); 
			} else if (nodeName.equals("AskLow")) {
				AskLow = MyDom.getString(item); 
			} else if (nodeName.equals("AskOpen")) {
				AskOpen = MyDom.getString(item); 
			} else if (nodeName.equals("PrevAsk")) {
				PrevAsk = MyDom.getString(item); 
			} else if (nodeName.equals("Bid")) {
				Bid = MyDom.getString(item);
			} else if (nodeName.equals("Open")) {
				Open = MyDom.getString(item);
			} else if (nodeName.equals("High")) {
				High = MyDom.getString(item);
			} else if (nodeName.equals("Low")) {
				Low = MyDom.getString(item);
			} else if (nodeName.equals("PrevClose")) {
				PrevClose = MyDom.getString(item);
			} else if (nodeName.equals("Volume")) {
				Volume = MyDom.getString(item);
			} else if (nodeName.equals("TotalVolume")) {
				TotalVolume = MyDom.getString(item);
			} else {
				ret = false;
			}
			return ret;		

	}

	/**
	 * Runs initPrivateData after the superclass has parsed the node, so the derived display fields
	 * match the newly parsed prices.
	 */
	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
		initPrivateData();
	};
	

	/**
	 * Any exception, such as a null Ask or an unparsable number, is printed and swallowed, so the
	 * derived fields may be left partly updated.
	 */
	public void initPrivateData() {
		try{
		boolean cmp = false;
		// 计算这个产品的价格位数
		int subLen  = getSubLen();
		// With Ask "1.23456", Bid "1.23446" and no instrument precision, subLen is 2, giving
		// shortPriceAsk "56", shortPriceBid "46" and priceHead "1.234"; the head is always cut
		// from Ask.
		if ( subLen > 0 ){
			shortPriceAsk = Ask.substring( Ask.length() - subLen );
			shortPriceBid = Bid.substring( Bid.length() - subLen );
			priceHead = Ask.substring( 0, Ask.length() - subLen );
		}else{
			shortPriceAsk = Ask;
			shortPriceBid = Bid;
			priceHead= "";
		}
		// With no High received, High and Low come from the larger and smaller of Ask and Bid,
		// compared as numbers when both are present.
		if (High == null|| High.equals("") ) {
			cmp = (MyStringHelper.isNullOrEmpty(Ask) || MyStringHelper.isNullOrEmpty(Bid))
					? (Ask.compareTo(Bid) > 0)
					: (new BigDecimal(Ask).compareTo(new BigDecimal(Bid)) > 0);
			High =  cmp ? Ask : Bid;
			Low =  cmp ? Bid : Ask;
		}
		
		// Bid 1.2550 with PrevClose 1.2500 gives mPriceChange 0.0050.
		if(!MyStringHelper.isNullOrEmpty(Bid)
				&& !MyStringHelper.isNullOrEmpty(PrevClose)){

			BigDecimal Bid = new BigDecimal(this.Bid);
			BigDecimal close = new BigDecimal(PrevClose);
			mPriceChange = Bid.subtract(close);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/*
	 * 将对象sq内部的值拷贝到新的对象中,sq可以是null
	 * */
	public void copyFrom(Quotation sq){
		if(sq != null){
			InstrumentId = sq.InstrumentId;
			Timestamp    = sq.Timestamp;
			Ask    = sq.Ask; 
			Bid    = sq.Bid; 
			Open   = sq.Open;
			High   = sq.High;
			Low    = sq.Low;
			Volume = sq.Volume;
			TotalVolume = sq.TotalVolume; 
			AskHigh = sq.AskHigh;
			AskLow = sq.AskLow;
			// PrevClose, AskOpen and PrevAsk keep their current values when the source lacks them;
			// every other field is copied even when null, and initPrivateData then rebuilds the
			// derived values.
			if ( sq.PrevClose != null ){
				PrevClose = sq.PrevClose;
			}
			if ( sq.AskOpen != null )
				AskOpen = sq.AskOpen; 
				
			if ( sq.PrevAsk != null )
				PrevAsk = sq.PrevAsk; 				
			
			mPriceFlag = sq.mPriceFlag;
			initPrivateData();
		}
	}
	
	/*
	 * 使用新的行情sq去更新以前的行情数据，
	 * 	sq为null时，函数不进行任何处理
	 * 	本函数保证ID相同的产品更新，且sq中无值的数据域，会保持原先的值不动
	 * 		主要用于缓存的更新
	 * */
	public void updateFrom(Quotation srcQuotation) {
		try{

			// Nothing changes when the ids differ, so a cache entry is only updated by a quote for
			// the same instrument.
			if (InstrumentId.equals(srcQuotation.InstrumentId)){
				if(!MyStringHelper.isNullOrEmpty(Bid)
						&& !MyStringHelper.isNullOrEmpty(srcQuotation.Bid)){
					BigDecimal price0 = new BigDecimal(this.Bid);
					BigDecimal price1 = new BigDecimal(srcQuotation.Bid);
					// The flag compares the new bid with the bid still held, so it must run before
					// Bid is overwritten; old 1.20 and new 1.25 give 1, and a missing bid on
					// either side gives 0.
					setPriceFlag(price1.compareTo(price0));
				}else{
					setPriceFlag(0);
				}



			// Each field is replaced only when the source value is non-null; an empty string still
			// overwrites.
			if ( srcQuotation.Timestamp != null ){
				Timestamp = srcQuotation.Timestamp;
			}
			
			if ( srcQuotation.Ask != null ){
				Ask = srcQuotation.Ask;
			}
			
			if ( srcQuotation.Bid != null ){
				Bid = srcQuotation.Bid;
			}
			
			if ( srcQuotation.Open != null )
				Open = srcQuotation.Open; 
				
			if ( srcQuotation.High != null )
				High = srcQuotation.High; 
				
			if ( srcQuotation.Low != null )
				Low = srcQuotation.Low; 
				
			if ( srcQuotation.PrevClose != null )
				PrevClose = srcQuotation.PrevClose; 
				
			if ( srcQuotation.Volume != null )
				Volume = srcQuotation.Volume; 
			
			if ( srcQuotation.TotalVolume != null )
				TotalVolume = srcQuotation.TotalVolume; 
			
			if ( srcQuotation.AskHigh != null )
				AskHigh = srcQuotation.AskHigh; 
			
			if ( srcQuotation.AskLow != null )
				AskLow = srcQuotation.AskLow; 
			
			if ( srcQuotation.AskOpen != null )
				AskOpen = srcQuotation.AskOpen; 
			
			if ( srcQuotation.PrevAsk != null )
				PrevAsk = srcQuotation.PrevAsk; 				
			initPrivateData();
			}
		}
		catch(NumberFormatException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Instance shortcut for the static lookup using this quote's id, Ask and Bid.
	 */
	private int getSubLen(  ){
		return getSubLen( InstrumentId, Ask, Bid );
	} 

	/**
	 * Derived by initPrivateData; the getters return "" while they are still null.
	 */
	private String shortPriceAsk;
	private String shortPriceBid;
	private String priceHead;

	private String TAG = Quotation.class.getSimpleName();
	
	
	public String getPriceHead(){
		return priceHead != null ? priceHead : "";
	}

	public String getShortPriceAsk( ) {
		return shortPriceAsk != null ? shortPriceAsk : "";
	}

	public String getShortPriceBid( ) {
		return shortPriceBid != null ? shortPriceBid : "";
	}
	
	/**
	 * Keeps the last three characters and drops the first when none of them is a dot: "456" gives
	 * "56", ".45" stays ".45", and "12" stays "12".
	 */
	private String getShortSub( String str ){
		String ret = "";
		if ( str != null ){
			ret = str.substring( str.length() >= 3 ? str.length() - 3 : 0 , str.length() );
			if ( ret.length() == 3 && !ret.contains( "." )){
				ret = ret.substring(1);
			}
		}
		return ret;
	}
	
	public String getShortSubAsk( ){
		return getShortSub( shortPriceAsk );
	}
	
	public String getShortSubBid( ){
		return getShortSub( shortPriceBid );
	}
	
	
	public String getAsk(){
		return Ask != null ? Ask : "";
	}

	public String getBid(){
		return Bid != null ? Bid : "";
	}

	/**
	 * PrevClose is used only when the requested side is empty; the result is null when that side
	 * and PrevClose are both empty.
	 */
	public BigDecimal getLivePrice( boolean isForAsk ){
		BigDecimal ret=null;
		if ( isForAsk && !MyStringHelper.isNullOrEmpty(Ask )) {
			ret = new BigDecimal(Ask);
		}else if ( !isForAsk && !MyStringHelper.isNullOrEmpty(Bid)) {
			ret = new BigDecimal(Bid);
		}else{
			if ( !MyStringHelper.isNullOrEmpty(PrevClose)){
				ret = new BigDecimal( PrevClose );
			}
		}
		return ret;
	}
	
	public BigDecimal getOpenPrice(){
		return !MyStringHelper.isNullOrEmpty(Open) ? new BigDecimal(Open) : null;
	}

	public String getBidAsk(){
		return getBid() + "/" + getAsk();
	}

	public String getHeadBidAsk(){
		return getBid() + "/" + getShortPriceAsk();
	}

	public String getTimeString( ){
		String s;
		if ( Timestamp != null ){
			String pattern = "HH:mm:ss";
			SimpleDateFormat ft = new SimpleDateFormat (pattern);
			s = ft.format(Timestamp);
		}else{
			s ="--:--:--";
		}
		return s;
	} 

	public String getVolume( ){
		return Volume; 
	}

	public String getTotalVolume( ){
		return TotalVolume; 
	}
	
	/**
	 * Only positive values get a '+', since negative values carry their own sign; zero prints as
	 * "0".
	 */
	public String getUpdown(){
		return (mPriceChange.compareTo(BigDecimal.ZERO) > 0 ? "+":"") + mPriceChange.toString();
	}

	/**
	 * With Denominator true the result is the absolute change at Bid's scale, and only when the
	 * close is above zero. Otherwise it is a percentage with two decimals: Bid 1.2100 and close
	 * 1.2000 give 1.0000/1.2000 = "0.83%". A zero close in percent mode ends in the generic catch
	 * and returns "".
	 */
	public String getPriceChange(boolean Denominator ){
		String ret = "";
		try{
			if (Bid != null && PrevClose != null) {
				BigDecimal Bid = new BigDecimal(this.Bid);
				BigDecimal close = new BigDecimal(PrevClose);
				if ( Denominator ){	
					if ( close.compareTo( new BigDecimal( 0 )) > 0 ){
						BigDecimal change = Bid.subtract(close).setScale(Bid.scale(),
								RoundingMode.HALF_UP);
						ret = change.toString();
					}
				}else{
					BigDecimal change = Bid.subtract(close).multiply(
							new BigDecimal(100)).divide(close, 2, RoundingMode.HALF_UP);
					ret = change.toString() + "%";	
				}
			}
		}catch(NumberFormatException e){
			
		}
		catch (Exception e) {

			e.printStackTrace();

		}
		return ret;
	}

	/**
	 * Joins High with the short tail of AskHigh, for example High "1.23446" and AskHigh "1.23456"
	 * give "1.23446/56"; it falls back to High alone, which may be null.
	 */
	public String GetFullHigh(){
		if ( !MyStringHelper.isNullOrEmpty(AskHigh) ){
			int subLen = getSubLen( InstrumentId,  AskHigh, High );
			if ( subLen > 0 && AskHigh.length() > subLen ){
				return High + "/" + AskHigh.substring( AskHigh.length() - subLen  );
			}
		}
		return High;
	}

	public String GetFullLow(){
		if ( !MyStringHelper.isNullOrEmpty(AskLow ) ){
			int subLen = getSubLen( InstrumentId,  AskLow, Low );
			if ( subLen > 0 && AskLow.length() > subLen ){
				return Low + "/" + AskLow.substring( AskLow.length() - subLen  );
			}
		}
		return Low;
	}

	/**
	 * Unlike GetFullHigh and GetFullLow, this returns "" rather than null when PrevClose is empty.
	 */
	public String GetFullClose(){
		return this.GetFullPrice( InstrumentId,  PrevAsk, PrevClose );
	}
	
	public String getClose() {
		return PrevClose;
	}

	/**
	 * A null argument yields a quotation with every field at its default, because copyFrom ignores
	 * null.
	 */
	public static Quotation GetCopy( Quotation sq){
		Quotation q = new Quotation();
		q.copyFrom( sq );
		return q;
	}

	/**
	 * Returns BidPrice alone when the tail length is not positive or would cover the whole ask
	 * string.
	 */
	public  static String GetFullPrice( UUID instrumentId, String AskPrice, String BidPrice ){
		if ( !MyStringHelper.isNullOrEmpty(AskPrice) ){
			int subLen = getSubLen( instrumentId, AskPrice, BidPrice );
			if ( subLen > 0 && AskPrice.length() > subLen ){
				return BidPrice + "/" + AskPrice.substring( AskPrice.length() - subLen );
			}
		}
		return MyStringHelper.isNullOrEmpty(BidPrice) ? "" : BidPrice;
	}

	/**
	 * Takes the precision from the account's instrument for this id and falls back to prefix
	 * comparison when there is none or it is not positive.
	 */
	public static int getSubLen( UUID productId, String Ask, String Bid ){
		/*得到InstrumentAsk的有效位数*/
		int nPrecision = 0;
		Instrument instrument = TraderApplication.getTrader( ).getAccount().getInstrumentById( productId );
		if ( instrument == null ){
			nPrecision = 0;
		}else{
			nPrecision = instrument.getRearPrice( );
		}
		if ( nPrecision <= 0 ){
			nPrecision = getSubLen( Ask, Bid );
		}else if ( Ask.length() > nPrecision && Bid.length() > nPrecision ){
			String sub =  Ask.substring( Ask.length() - nPrecision );
			if ( sub.contains( "." ) ){
				nPrecision  = nPrecision + 1;
			}
		}else{
			// When either price is no longer than the precision, the whole shorter length is used
			// as the tail.
			nPrecision = Math.min(Ask.length(), Bid.length());
		}
		return nPrecision;
	}

	/**
	 * Returns -1 when either price is null or at most two characters long. Otherwise it cuts i
	 * characters from both, starting at 2, until the remaining prefixes match: "1.23456" against
	 * "1.23356" fails at 2 ("1.234" against "1.233") and matches at 3, returning 3.
	 */
	private static int getSubLen( String Ask, String Bid ){
		if ( Ask == null || Bid == null || Ask.length() <= 2 || Bid.length() <= 2 ){
			return -1;
		}
		int i = 2;
		String ShortAsk = Ask.substring( 0, Ask.length() - i );
		String ShortBid = Bid.substring( 0, Bid.length() - i );
		// The loop also stops when a prefix becomes empty or i reaches either length, so the
		// result never exceeds the shorter length.
		while (  ShortAsk.length() > 0  && 
				!ShortAsk.equals( ShortBid ) && 
				i < Ask.length() && i < Bid.length()){
			i++;
			ShortAsk = Ask.substring( 0, Ask.length() - i );
			ShortBid = Bid.substring( 0, Bid.length() - i );
		}	
		return i;
	}
}
