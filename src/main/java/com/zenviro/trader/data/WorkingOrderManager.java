/*
 * Groups the account's working orders for a list screen, by trading day then instrument or by
 * instrument alone, and flattens the groups into a list of string maps that a BaseAdapter binds to
 * row views. Init picks the grouping from SORT_GROUP_ByDay; the reset methods refill the group
 * lists from account.WorkingOrders and set isUpdate, and update rebuilds listData only while
 * isUpdate is set, then clears it. For search results, setSearchResult turns day grouping off, and
 * reSetWorkOrderForSearch then groups a supplied order list by instrument description. Header keys
 * such as TITLEDAY and INSTRUMENTNAME go only on the first row of a group, and the adapter shows
 * or hides header views by whether those keys are present.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.OpenCloseRelation;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.WorkingOrder;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.UUIDHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class WorkingOrderManager {
	/**
	 * One instrument's bucket of orders. Buckets built from the account settings carry only
	 * instrumentId; search buckets carry UUIDHelper.Empty plus the order's instrument description
	 * as instrumentName.
	 */
	class InsWorkOrder{
		public UUID instrumentId;
		public String instrumentName;
		public ArrayList<WorkingOrder> orders = new ArrayList<WorkingOrder>();
		
		public String getInstrumentName(){
			// An explicit name wins, so search buckets keyed by the empty UUID still show a title;
			// other buckets resolve their name from the id.
			return MyStringHelper.isNullOrEmpty(instrumentName)?InstrumentSelectableItem.getInstrumentName(instrumentId):instrumentName;
		}
		
		/**
		 * Returns {buy total, sell total}. Example: buys of 1.5 and 2 with a sell of 0.5 give
		 * {3.5, 0.5}.
		 */
		public BigDecimal[] getSumLot(){
			BigDecimal lot_buy = BigDecimal.ZERO;
			BigDecimal lot_sel = BigDecimal.ZERO;
			for(WorkingOrder workOrder:orders){
				if(workOrder.IsBuy){
					lot_buy = lot_buy.add(workOrder.Lot);
				}else{
					lot_sel = lot_sel.add(workOrder.Lot);
				}
			}
			BigDecimal[] result = new BigDecimal[2];
			result[0] = lot_buy;
			result[1] = lot_sel;
			return result;
		}
		
		/**
		 * Adds both sides without netting, so {3.5, 0.5} is shown as "4.0" rather than a net 3.0.
		 */
		public String getSumLotString(){
			BigDecimal[] lots = getSumLot();
			return lots[0].add(lots[1]).toString();
		}
		
		/**
		 * Sums each order's getTradePL, then formats the total with DecimalHelper.trimFormat for
		 * the group header.
		 */
		public String getTraderPLString(){
			BigDecimal sum = BigDecimal.ZERO;
			for(WorkingOrder workOrder:orders){
				sum =  sum.add(workOrder.getTradePL());
			}
			return DecimalHelper.trimFormat(sum);	
		}
	}
	 /**
	  * One trading day's group, holding one bucket per selectable instrument. An empty instance
	  * also serves as the Comparator that reSetDateWorkOrder passes to Collections.sort.
	  */
	 public class DateInsWorkOrder implements Comparator<DateInsWorkOrder>{
		public Date date;
		public ArrayList<InsWorkOrder> InsOrders = new ArrayList<InsWorkOrder>();
		/**
		 * Adds the order only to a bucket whose instrumentId matches, and skips it if an order
		 * with the same Id is already there. An order whose instrument has no bucket is not added
		 * anywhere.
		 */
		public void addWorkOrder(WorkingOrder workOrder){
			for(int j=0;j<InsOrders.size();j++){
				if(InsOrders.get(j).instrumentId.equals(workOrder.InstrumentId)){
					 ArrayList<WorkingOrder> orders = InsOrders.get(j).orders;
					 boolean isexist = false;
					 for(int i=0;i<orders.size();i++){
							if(orders.get(i).Id.equals(workOrder.Id)){
								isexist = true;
								break;
							}
						}
						if(!isexist)
							orders.add(workOrder);
				}
			}			
		}
		@Override
	    public int compare(DateInsWorkOrder lhs, DateInsWorkOrder rhs) {
	            if( lhs.date != null && rhs.date!=null )
	            {
	                if( lhs.date.after(rhs.date) )
	                    return -1; //时间轴降序排列
	                else if( lhs.date.before(rhs.date) )
	                    return 1;
	            }
	            return 0;
	    }
		
	}
	 
	 
	
	/**
	 * True selects day-then-instrument grouping. setSearchResult sets it to false, and nothing in
	 * this class sets it back to true.
	 */
	private boolean SORT_GROUP_ByDay = true; 
	
	
	public static final String TAG = "WorkingOrderManager";
	public static final String TITLEDAY = "TITLEDAY";//当天日期、用于分组显示
	public static final String DETAIL = "detail";//气泡
	public static final String PHASE = "Phase";//左标
	public static final String PHASECOLOR = "PhaseColor";//左标颜色	
	public static final String DATE = "date";//成交日
	public static final String TIME = "time";//成交时间
	public static final String CODE = "code";//ticket number
	public static final String ORDERTYPE = "placetype";//市价、限价、Stop
	public static final String ISBUY = "isBuy";//买、Sell
	public static final String PRICE = "price";//委托价格/止损价格
	public static final String LOT = "lot";//手数
	public static final String OPENLOT = "openlot";//减仓，持仓信息-手数
	public static final String OPENPRICE = "openprice";//减仓，持仓信息-价格
	public static final String ID = "id";//订单ID	
	public static final String ISOPENRELATION = "isOpenRelation";//是否存在开平仓
	public static final String INSTRUMENTNAME = "instrumentName";
	public static final String INSTRUMENT_SUMLOT = "instrumentSumLot";
	public static final String INSTRUMENTID = "instrumentId";
	public static final String INSTRUMENT_PL = "instrumentPL";
	public static final String TraderPL = "TraderPL";	
	public static final String BO_UPDOWN = "BOUpDown";
	
	private boolean isSearchResult = false;//是否查询结果
	/**
	 * Set once any order in a search result is a binary option. After that the lot total is
	 * blanked and BO_UPDOWN replaces the lot column; nothing in this class resets it to false.
	 */
	private boolean isBOOrderQueryResult = false;//BO 委托查询结果
	private List<InsWorkOrder> listInsWorks = new ArrayList<InsWorkOrder>();  //分品种
	private List<DateInsWorkOrder> listDateInsWorks = new ArrayList<DateInsWorkOrder>();  //分日期分品种
	
	
	/**
	 * Flattened display rows. Adapters built here keep this same list object, so the clear and
	 * refill in update change the rows they read.
	 */
	private List<HashMap<String, String>> listData = new ArrayList<HashMap<String,String>>();
	/**
	 * Dirty flag: the reset methods set it, and the flattening in update runs only while it is
	 * true, then clears it.
	 */
	private boolean isUpdate = false;
	/**
	 * A zero-length array used only as the monitor that guards rebuilding listData.
	 */
	private byte[] synchronizedStatement = new byte[0];	
	
	public void Init(){
		if(SORT_GROUP_ByDay)
			onDateInsListUpdate();
		else
			onInsListUpdate();
	}

	/**
	 * Empties every group and row. Setting isUpdate makes the next update rebuild listData, which
	 * stays empty until the groups are refilled.
	 */
	public void clear(){
		synchronized(this){
			isUpdate = true;
			listDateInsWorks.clear();
			listInsWorks.clear();
			listData.clear();
		}
	}
	/**
	 * Creates one empty bucket per selectable instrument in settings order, which fixes the order
	 * of the instrument sections, then fills the buckets and flattens them.
	 */
	private void onInsListUpdate(){
		if (listInsWorks == null) {
			listInsWorks = new ArrayList<InsWorkOrder>();
		}else{
			listInsWorks.clear();
		}
		Account account = TraderApplication.getTrader().mTraderData.getAccount();
		CustomerSetting setting = account.Settings;
		for(int i=0;i<setting.SelectableInstruments.size();i++){
			InsWorkOrder insWorkOrder = new InsWorkOrder();
			insWorkOrder.instrumentId = setting.SelectableInstruments.get(i).Id;
			listInsWorks.add(insWorkOrder);
		}
		reSetWorkOrder();
		update(); 
	}
	
	/**
	 * In instrument mode the buckets are emptied but kept, so instruments with no orders stay as
	 * empty buckets that produce no rows. In day mode the work is delegated to reSetDateWorkOrder.
	 */
	public void reSetWorkOrder() {
		if(!SORT_GROUP_ByDay){
			
			synchronized (listInsWorks) {
				for(int i=0;i<listInsWorks.size();i++){
					listInsWorks.get(i).orders.clear();
				}
			}
			Account account = TraderApplication.getTrader().mTraderData.getAccount();
			// Holds the account lock while walking WorkingOrders, so the list is read under that
			// monitor while buckets are filled.
			synchronized (account) {
				List<WorkingOrder> allWorkOrders = account.WorkingOrders;
				for(int i=0;i<allWorkOrders.size();i++){
					WorkingOrder workOrder = allWorkOrders.get(i);
					setWorkOrderToInsWorkList(workOrder);
				}				
			}
			isUpdate = true;
			 
		}else{
			reSetDateWorkOrder();
		}
		
	}
	
	/**
	 * Compares only the instrumentName field, which only search buckets set; buckets built from
	 * settings leave it null and never match. Returns -1 when nothing matches.
	 */
	public int getInsWorkOrderPosition(String instrumentName){
		if (!MyStringHelper.isNullOrEmpty(instrumentName)) {
			for(int i=0;i<listInsWorks.size();i++){
				if(instrumentName.equals(listInsWorks.get(i).instrumentName)){
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Empty or null ids return -1 without scanning, because search buckets all share
	 * UUIDHelper.Empty.
	 */
	public int getInsWorkOrderPosition(UUID instrumentID){
		if (!UUIDHelper.isNullOrEmpty(instrumentID)) {
			for(int i=0;i<listInsWorks.size();i++){
				if(instrumentID.equals(listInsWorks.get(i).instrumentId)){
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Walks the groups in the same nested order that update uses to build rows, so a row index
	 * maps back to its order. Example: buckets holding 2 and 3 orders, position 3 gives the second
	 * bucket's order at index 1. Positions past the total return null.
	 */
	public WorkingOrder getWorkOrder(int position){
		if(SORT_GROUP_ByDay){
			int count= 0;
			for(int k=0;k<listDateInsWorks.size();k++){
			List<InsWorkOrder> InsWorks = listDateInsWorks.get(k).InsOrders;					
			for(int i=0;i<InsWorks.size();i++){
				InsWorkOrder insWorkOrder = InsWorks.get(i);
				for(int j=0;j<insWorkOrder.orders.size();j++){
					if(count==position)
						return insWorkOrder.orders.get(j);
					count++;
				}
			 }
		    }
		} else{
			int count= 0;
			for(int i=0;i<listInsWorks.size();i++){
				InsWorkOrder insWorkOrder = listInsWorks.get(i);
				for(int j=0;j<insWorkOrder.orders.size();j++){
					if(count==position)
						return insWorkOrder.orders.get(j);
					count++;
				}
			}
		}
		return null;
	}
	
	/**
	 * Cleared and invisible orders are logged and left out, so they never become rows.
	 */
	private void setWorkOrderToInsWorkList(WorkingOrder workOrder){				
		if(workOrder.hasCleared()){
			TraderLog.d("SetWorkOrderToInsWorkList", "HasClear: workOrder.ID = "+workOrder.Id+"workOrder.remark = " + workOrder.getRemark());
			return;
		}
		if(workOrder.isInvisible()){
			TraderLog.d("SetWorkOrderToInsWorkList", "workOrder.ID = "+workOrder.Id+"workOrder.remark = " + workOrder.getRemark());
			return;
		}
		for(int j=0;j<listInsWorks.size();j++){
			if(listInsWorks.get(j).instrumentId.equals(workOrder.InstrumentId)){
				ArrayList<WorkingOrder> orders = listInsWorks.get(j).orders;
				 boolean isexist = false;
				for(int i=0;i<orders.size();i++){
					if(orders.get(i).Id.equals(workOrder.Id)){
						isexist = true;
						break;
					}
				}
				if(!isexist)
					orders.add(workOrder);
			}
		}		
		
	}
	/**
	 * Groups search results by InstrumentDescription, creating a bucket on first sight. Example:
	 * descriptions A, B, A give two buckets, with A holding two orders. Unlike
	 * setWorkOrderToInsWorkList, there is no Id duplicate check here.
	 */
	private void setOrderToQueryResultList(WorkingOrder workOrder){	
		int position = getInsWorkOrderPosition(workOrder.InstrumentDescription);
		if(position>=0 && position < listInsWorks.size()){
			ArrayList<WorkingOrder> orders = listInsWorks.get(position).orders;
			orders.add(workOrder);
		}else{
			InsWorkOrder insWorkOrder = new InsWorkOrder();
			insWorkOrder.instrumentId = UUIDHelper.Empty;
			insWorkOrder.instrumentName = workOrder.InstrumentDescription;
			insWorkOrder.orders.add(workOrder);
			listInsWorks.add(insWorkOrder);
		}
				
	}
	
	/**
	 * A new day group gets one empty bucket per selectable instrument, so orders for other
	 * instruments are not added to it.
	 */
	private DateInsWorkOrder getDateInsWorkOrderInstance(java.util.Date date){
		DateInsWorkOrder dateWorkOrder = new DateInsWorkOrder();
		dateWorkOrder.date = date;
		Account account = TraderApplication.getTrader().mTraderData.getAccount();
		CustomerSetting setting = account.Settings;
		for(int i=0;i<setting.SelectableInstruments.size();i++){
			InsWorkOrder insWorkOrder = new InsWorkOrder();
			insWorkOrder.instrumentId = setting.SelectableInstruments.get(i).Id;
			dateWorkOrder.InsOrders.add(insWorkOrder);
		}
		return dateWorkOrder;
	}
	
	private void onDateInsListUpdate(){
		if (listDateInsWorks == null) {
			listDateInsWorks = new ArrayList<DateInsWorkOrder>();
		}else{
			synchronized (listDateInsWorks) {
				listDateInsWorks.clear();
			}
		}
		reSetDateWorkOrder();
		update();
	}
	
	/**
	 * Joins the first existing group whose date falls on the same day as the order's Time.
	 * Otherwise it starts a new group dated with that order's time.
	 */
	private void setWorkOrderToDateInsWorkList(WorkingOrder workOrder){				
		if(workOrder.hasCleared()){
			TraderLog.d("SetWorkOrderToInsWorkList", "HasClear: workOrder.ID = "+workOrder.Id+"workOrder.remark = " + workOrder.getRemark());
			return;
		}
		if(workOrder.isInvisible()){
			TraderLog.d("SetWorkOrderToInsWorkList", "workOrder.ID = "+workOrder.Id+"workOrder.remark = " + workOrder.getRemark());
			return;
		}
		boolean isOk = false;
		for(int j=0;j<listDateInsWorks.size();j++){
			DateInsWorkOrder dateWorkOrder = listDateInsWorks.get(j);
			if(TimeHelper.compDateDayEqual(dateWorkOrder.date, workOrder.Time)){				
				dateWorkOrder.addWorkOrder(workOrder);
				isOk = true;
				break;
			}
		}		
		if(!isOk){
			 DateInsWorkOrder dateWorkOrder = getDateInsWorkOrderInstance(workOrder.Time);
			 dateWorkOrder.addWorkOrder(workOrder);
			 listDateInsWorks.add(dateWorkOrder);	
		}
	}
	
	/**
	 * Rebuilds the day groups from scratch, then sorts them newest first before marking the rows
	 * stale.
	 */
	private void reSetDateWorkOrder() {
		synchronized (listDateInsWorks) {
			for(int i=0;i<listDateInsWorks.size();i++){
				listDateInsWorks.clear();
			}				
		}
		Account account = TraderApplication.getTrader().mTraderData.getAccount();
		List<WorkingOrder> allWorkOrders = account.WorkingOrders;
		for(int i=0;i<allWorkOrders.size();i++){
			WorkingOrder workOrder = allWorkOrders.get(i);
			setWorkOrderToDateInsWorkList(workOrder);
		}
		Collections.sort(listDateInsWorks, new DateInsWorkOrder());
		isUpdate = true; 
	}
	
	
	/**
	 * Flattens day groups into rows while holding synchronizedStatement. A day's first row gets
	 * TITLEDAY, and each bucket's first row gets the instrument header.
	 */
	private void upateDateWork(){
		synchronized (synchronizedStatement) {
			if(isUpdate){
				listData.clear();
				for(int k=0;k<listDateInsWorks.size();k++){
				List<InsWorkOrder> InsWorks = listDateInsWorks.get(k).InsOrders;
				boolean hasDateAdd = false;//是否加过日期
				for(int i=0;i<InsWorks.size();i++){
					InsWorkOrder insWorkOrder = InsWorks.get(i);
					for(int j=0;j<insWorkOrder.orders.size();j++){
						// A failing row is logged and left as an empty row, so list positions still
						// match getWorkOrder and the remaining orders are still listed.
						try {
							WorkingOrder item = insWorkOrder.orders.get(j);
							Log.d("SetWorkOrderToInsWorkList","add WorkingOrder" + item.Id);
							HashMap<String, String> mMap = new HashMap<String, String>();
							// hasDateAdd is reset per day group, so the date header lands on the
							// first row that day actually produces, even when the first buckets
							// are empty.
							if(!hasDateAdd){
								// The header date is formatted from that first row's own order
								// time, not from the group's stored date.
								mMap.put(TITLEDAY, TraderFunc.getTime(item.Time, "yyyy-MM-dd"));
								hasDateAdd = true;
							}
							// An empty bucket yields no rows, so its instrument header never
							// appears.
							if(j == 0){
								mMap.put(INSTRUMENTNAME, insWorkOrder.getInstrumentName());
								if(isSearchResult){
									mMap.put(INSTRUMENT_SUMLOT, isBOOrderQueryResult?"":insWorkOrder.getSumLotString());
									mMap.put(INSTRUMENT_PL, insWorkOrder.getTraderPLString());
								}
							}							
							mMap.put(INSTRUMENTID, insWorkOrder.instrumentId.toString());
							putNormalMapObject(mMap,item);
							listData.add(mMap);

						} catch (Exception e) {
							Log.w("SetWorkOrderToInsWorkList","add WorkingOrder",e);
							e.printStackTrace();
							listData.add(new HashMap<String, String>());
						}
					}				
				 }}
				isUpdate = false;
			}
		}
	}
	
	/**
	 * Fills the per-order columns shared by both modes. Outside search mode, OPENLOT and OPENPRICE
	 * are always present, possibly empty.
	 */
	private void putNormalMapObject(HashMap<String, String> mMap,WorkingOrder item){
		mMap.put(ID, item.Id.toString());
		mMap.put(PHASE, item.getphaseShortString());
		mMap.put(PHASECOLOR, "" + item.getPhaseColor());
		mMap.put(DATE, item.getShortDay());
		mMap.put(TIME, item.getShortTimes());
		mMap.put(CODE, item.Code);
		mMap.put(ORDERTYPE,
				item.getShortOrderTypeString());
		mMap.put(ISBUY, Boolean.valueOf(item.IsBuy).toString());
		mMap.put(LOT, item.getLotString(true));
		mMap.put(PRICE, item.getPriceShow());
		mMap.put(TraderPL, item.getTradePLString());
		if(!isSearchResult)
		{
			// Only closing orders with at least one open/close relation get ISOPENRELATION, whose
			// presence tells the adapter to show the open-position block.
			if(!item.IsOpen && item.OpenCloseRelations.size()>0){
				mMap.put(ISOPENRELATION, Integer.valueOf(item.OpenCloseRelations.size()).toString());
				mMap.put(OPENLOT, getOpenInfo(item, true));
				mMap.put(OPENPRICE, getOpenInfo(item, false));
			}else{
				mMap.put(OPENLOT, "");
				mMap.put(OPENPRICE, "");
			}				
		}
		if(isBOOrderQueryResult){
			// A positive BOBetOption is shown as bullish; zero or negative is shown as bearish.
			mMap.put(BO_UPDOWN, TraderFunc.getResString(item.BOBetOption>0?R.string.Bullish:R.string.Bearish));
		}
	}

	/**
	 * In instrument mode the flattening is done inline under the same lock and dirty flag as in
	 * day mode, but without the per-row try/catch and without a date header.
	 */
	public void update(){	
		if(SORT_GROUP_ByDay){
			upateDateWork();	
		}else{
			synchronized (synchronizedStatement) {
				if(isUpdate){					
					listData.clear();
					for(int i=0;i<listInsWorks.size();i++){
						InsWorkOrder insWorkOrder = listInsWorks.get(i);
						for(int j=0;j<insWorkOrder.orders.size();j++){
							WorkingOrder item = insWorkOrder.orders.get(j);
							HashMap<String, String> mMap = new HashMap<String, String>();
							if(j == 0){
								mMap.put(INSTRUMENTNAME, insWorkOrder.getInstrumentName());
								if(isSearchResult){
									mMap.put(INSTRUMENT_SUMLOT, isBOOrderQueryResult?"":insWorkOrder.getSumLotString());
									mMap.put(INSTRUMENT_PL, insWorkOrder.getTraderPLString());
								}
							}							
							mMap.put(INSTRUMENTID, insWorkOrder.instrumentId.toString());
							putNormalMapObject(mMap,item);
							listData.add(mMap);					
						}
					}
					isUpdate = false;
				}
			}
		}
		
		

	}
	
	/**
	 * Joins one line per open/close relation. Lots are rounded half-up to the order's lot scale:
	 * ClosedLot 1.235 at scale 2 gives "1.24", and two relations give "1.24\n0.50". Prices use
	 * their own toString.
	 */
	private String getOpenInfo(WorkingOrder order,boolean isLot){
		String ret = "";
		int lotScale = order.getLotScale();
		for(int i=0; i<order.OpenCloseRelations.size();i++){
			OpenCloseRelation r = order.OpenCloseRelations.get(i);
			ret += ((i>0?"\n":"")+(isLot?r.ClosedLot.setScale(lotScale, RoundingMode.HALF_UP):r.Price.toString()));
		}
		return ret;
	}
	
	public MyWorkingsAdapter getAdapterInstance(Context context){
		// Binds the rows of the manager returned by mTraderData.getWorkings(), not this instance's
		// listData, and adds the open lot and open price columns.
		MyWorkingsAdapter Adapter = new MyWorkingsAdapter(
				context,
				TraderApplication.getTrader().mTraderData.getWorkings().listData,
				R.layout.item_list_workorder,
				new String[] {PHASE, TIME, LOT, ORDERTYPE, PRICE,OPENLOT,OPENPRICE},
				new int[] {R.id.text_item_workorder_phase, R.id.text_item_workorder_time,
						R.id.text_item_workorder_lot, R.id.text_item_workorder_type,
						R.id.text_item_workorder_price, R.id.text_item_workorder_openlot,
						R.id.text_item_workorder_openprice});
		return Adapter;
	}
	
	

	public boolean isSearchResult() {
		return isSearchResult;
	}

	/**
	 * Also turns day grouping off for good. In search mode buckets start empty and are created by
	 * reSetWorkOrderForSearch, so this call must come first. Otherwise one bucket per selectable
	 * instrument is prebuilt.
	 */
	public void setSearchResult(boolean isSearchResult) {
		if(SORT_GROUP_ByDay) 	SORT_GROUP_ByDay = false;
		this.isSearchResult = isSearchResult;
		if (listInsWorks == null) {
			listInsWorks = new ArrayList<InsWorkOrder>();
		}else{
			listInsWorks.clear();
		}
		if(!isSearchResult){
			Account account = TraderApplication.getTrader().mTraderData.getAccount();
			CustomerSetting setting = account.Settings;
			for(int i=0;i<setting.SelectableInstruments.size();i++){
				InsWorkOrder insWorkOrder = new InsWorkOrder();
				insWorkOrder.instrumentId = setting.SelectableInstruments.get(i).Id;				
				listInsWorks.add(insWorkOrder);
			}
		}		
	}
		
	
	public boolean isBOOrderQueryResult() {
		return isBOOrderQueryResult;
	}

	

	/**
	 * A null list does nothing. Each order is appended without a duplicate check, and the rows are
	 * rebuilt immediately because isUpdate is set just before update.
	 */
	public void reSetWorkOrderForSearch(List<WorkingOrder> allWorkOrders) {
		if(allWorkOrders!=null){
			for(int i=0;i<allWorkOrders.size();i++){
				WorkingOrder workOrder = allWorkOrders.get(i);
				setOrderToQueryResultList(workOrder);
				// One binary-option order is enough to switch the whole result to binary-option
				// display.
				if(!isBOOrderQueryResult && workOrder.PlacingType == TraderEnums.OrderType.BinaryOption)
					isBOOrderQueryResult = true;
				Log.d("reSetWorkOrderForSearch", workOrder.Code);
			}
			isUpdate = true;
			update();
		}
	}

	public MyWorkingsAdapter getAdapterInstance(Context context, boolean isSearchResult) {
		MyWorkingsAdapter Adapter;
		if(isSearchResult){
			Adapter = new MyWorkingsAdapter(
				context,
				listData,
				R.layout.item_list_workresult,
				new String[] {PHASE, DATE,TIME, isBOOrderQueryResult?BO_UPDOWN:LOT, ORDERTYPE ,PRICE,TraderPL},
				new int[] {R.id.text_item_workorder_phase,R.id.text_item_workorder_date, R.id.text_item_workorder_time,
						R.id.text_item_workorder_lot,R.id.text_item_workorder_type,
						R.id.text_item_workorder_price,R.id.text_item_workorder_traderPL});
		}else{
			Adapter = new MyWorkingsAdapter(
				context,
				listData,
				R.layout.item_list_workorder,
				new String[] {PHASE, TIME, LOT, ORDERTYPE,PRICE},
				new int[] {R.id.text_item_workorder_phase, R.id.text_item_workorder_time,
						R.id.text_item_workorder_lot,R.id.text_item_workorder_type,
						R.id.text_item_workorder_price});
		}

		
		return Adapter;
	}
	
	/**
	 * Binds each row map to a layout, copying the value of key mFrom[i] into the view with id
	 * mTo[i]. Both arrays must be the same length, because the holder sizes its views from mTo and
	 * setTextView indexes mFrom with the same i.
	 */
	public class MyWorkingsAdapter extends BaseAdapter{
		private List<HashMap<String, String>> mData;		
		private Context mContext;
		private int mResource;
		private String[] mFrom;
		private int[] mTo;		
		
		public MyWorkingsAdapter(Context context,List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
			mContext = context;
			mData = data;
			mResource = resource;
			mFrom = from;
			mTo = to;
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, because rows have no stable key of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemHolder itemHolder = null;
			// Styling is applied only when a row is inflated; recycled views keep their
			// backgrounds and dividers and just get their text rebound.
			if(convertView==null){
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(mResource, null);
				itemHolder = new ListItemHolder(convertView);
				convertView.setTag(itemHolder);
				ViewHelper.setViewBgDrawable(itemHolder.dayText, MyTheme.getGroupBarDrawable());
				if(isSearchResult){
					ViewHelper.setViewBgDrawable(itemHolder.titlelayout, MyTheme.getGroupBarDrawable());
				}
				ViewHelper.setListViewDiv(convertView.findViewById(R.id.view_div1), 0);
				ViewHelper.setListViewDiv(convertView.findViewById(R.id.view_div2), 0);
			}else{
				itemHolder = (ListItemHolder) convertView.getTag();
			}
			setTextView(position, itemHolder);
			return convertView;
		}
		

		
		/**
		 * Caches a row's views so recycled rows skip findViewById. The date header may be absent
		 * from a layout, so it is null-checked. The title layout is dereferenced directly, so
		 * every layout must contain it.
		 */
		public final class ListItemHolder{   
	        public View convertView;
	        View[] items = null;
	        View titleDay;
	        TextView dayText;
	        View titlelayout;
	        TextView titleText;
	        TextView titleSumLot, titleSumPL;
	        View openLayout;
		            
		    public ListItemHolder(View view){
		    	convertView = view;
		    	
		    	titleDay = convertView.findViewById(R.id.layout_workorder_date);     
		        if(titleDay != null){
		        	dayText = (TextView)titleDay.findViewById(R.id.text_date);  
		        }
		        
		        titlelayout = convertView.findViewById(R.id.layout_workorder_title);
		        titleText = (TextView)titlelayout.findViewById(R.id.text_name);
		        titleSumLot = (TextView)titlelayout.findViewById(R.id.text_SumLot);
		        titleSumPL = (TextView)titlelayout.findViewById(R.id.text_SumPL);
		        
		        openLayout = convertView.findViewById(R.id.layout_workorder_openinfo);
		        
		        // An id missing from the layout leaves a null slot, which setTextView skips
		        // through its instanceof check.
		        items = new View[mTo.length];
		        for(int i=0; i<mTo.length;i++){
		            View itemView = convertView.findViewById(mTo[i]);
		            items[i] = itemView;
		       }
		   }
		}
		/**
		 * Every header's visibility is set on each bind, because a recycled view may still show
		 * the header of the row it held before.
		 */
		private void setTextView(int position, ListItemHolder itemHolder){
			HashMap<String, String> map = mData.get(position);
			if(map.containsKey(TITLEDAY)){
				itemHolder.titleDay.setVisibility(View.VISIBLE);
				itemHolder.dayText.setText(map.get(TITLEDAY));
			}else{
				if(itemHolder.titleDay!=null)
					itemHolder.titleDay.setVisibility(View.GONE);
			}
			
			if(map.containsKey(INSTRUMENTNAME)){
				itemHolder.titlelayout.setVisibility(View.VISIBLE);
		        itemHolder.titleText.setText(map.get(INSTRUMENTNAME));
		        // Totals are written only when the layout has a sum view and the row carries
		        // INSTRUMENT_SUMLOT, which only search-mode rows do.
		        if(itemHolder.titleSumLot!=null && map.containsKey(INSTRUMENT_SUMLOT)){
		        	itemHolder.titleSumLot.setText(map.get(INSTRUMENT_SUMLOT));
		        	itemHolder.titleSumPL.setText(map.get(INSTRUMENT_PL));
		        }
			}else{
				itemHolder.titlelayout.setVisibility(View.GONE);
			}
			
			// The open-info block is shown whenever ISOPENRELATION is present, and hidden
			// otherwise if the layout has one.
			if(map.containsKey(ISOPENRELATION)){
				itemHolder.openLayout.setVisibility(View.VISIBLE);				
			}else{
				if(itemHolder.openLayout!=null)
					itemHolder.openLayout.setVisibility(View.GONE);
			}
			
	           // Each bound view gets the string under its paired key. The phase and lot branches
	           // currently do the same as the default branch.
	           if(itemHolder.items!=null){
	               for(int i=0; i<itemHolder.items.length;i++){
	            	   if(itemHolder.items[i] instanceof TextView){
	            		   if(mTo[i] == R.id.text_item_workorder_phase){
	            			   String phaseText = map.get(mFrom[i]);           			   
	            			   TextView tv = (TextView)itemHolder.items[i];
	            			   tv.setText(phaseText);
	            		   }else if(mTo[i] == R.id.text_item_workorder_lot){
	            			   TextView tv = (TextView)itemHolder.items[i];
	            			   tv.setText((map.get(mFrom[i])));
	            		   }else
	            			   ((TextView)itemHolder.items[i]).setText(map.get(mFrom[i]));            		   
	            	   }            	   
	               }
	            } 
		}

		
	}

	
	
}
