/*
 * Holds the client's session data in one place: customer, account, quotes, positions, working
 * orders, message queue, chart data and several managers. Init() creates a fresh set of these.
 * prepareForAccountChange() clears the account-bound state and disables the message queue, and
 * onAccountChangeFinish() clears work messages and enables the queue again, so the two are called
 * as a pair around an account switch. clearDataForLogout() nulls most members, so their plain
 * getters return null until Init() runs again. The lazy getters build a new manager on demand. A
 * lock and a flag allow only one number picker activity to run at a time.
 */
package com.zenviro.trader.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.activity.BaseMessageManager;
import com.zenviro.trader.activity.NumberPickDlgActivity;
import com.zenviro.trader.activity.PriceAlertController;
import com.zenviro.trader.activity.WorkmodifyController;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Customer;
import com.zenviro.trader.message.SelectableItem;

import java.util.ArrayList;

public class TraderData {
	private NumberInputData mNumberInputData;
	private MsgQueue mMsgQueue;	
	
	private Quotes mQuotes;
	private PositionsGroups mPositionsGroup;
	private WorkingOrderManager mWorkings;
	private Customer mCustomer;
	private Account mAccount;
	private MakeOrder mNewOrder;
	private MakeBOOrder mNewBOOrder;

	private SettingData mSettingData=null;	
	private ChartDataManager mChartDataManager=null;	
	private ChartDataManager mPlaceChartDataManager;
	private AccountBanks mAccountBanks=null;
	private PhysicalOrderManager mPhysicalOrderManager=null;
	private BOOrderManager mBOOrderManager=null;
	private InstrumentSelectableItem[][] mInstrumentGroupItems=null;

	private BaseMessageManager mBaseMessageManager=null;
	
	private AgentSystemData mAgentSystemData=null;
	

	/**
	 * Also resets shared state held outside this object: the chart quotation cache and the price
	 * alert controller instance.
	 */
	public void Init(){
		mCustomer = new Customer();
		mAccount = new Account();			
		mQuotes = new Quotes();		
		mPositionsGroup = new PositionsGroups();			
		mWorkings = new WorkingOrderManager();
	
		mMsgQueue = new MsgQueue();
		
		mSettingData=null;	
		mAccountBanks=null;
		mPhysicalOrderManager=null;
		mBOOrderManager=null;
		mInstrumentGroupItems=null;
		mChartDataManager= new ChartDataManager(); 
		ChartQuotationCacheManager._default.clearCache();
		PriceAlertController.setInstanceToNull();
		
		mBaseMessageManager=BaseMessageManager.newInstance();
		
		bNumberPickerRunning=false;
		mAgentSystemData=new AgentSystemData();
		
	}
	
	/**
	 * Any exception is only logged, so a failure in one step skips every step after it.
	 */
	public void prepareForAccountChange(){
		try{
			mAccount.clear();
			mPositionsGroup.InitData();
			mWorkings.clear(); 			 
			mMsgQueue.setIsEnable(false); 

			if(mAccountBanks!=null)
				mAccountBanks=null;
			PriceAlertController.setInstanceToNull();
			mPhysicalOrderManager=null;
			mInstrumentGroupItems=null;
			// In the new login mode, the customer's selectable instruments are emptied as well.
			if(TraderSetting.IS_NewLoginMode())
				mCustomer.setting.SelectableInstruments.clear();
		}catch(Exception ex){
			Log.e("MY_DEBUG", "TraderData.prepareForAccountChange()", ex);
		}
	}
	
	public void clearDataForLogout(){
		mCustomer = null;
		mAccount = null;			
		// Quotes is replaced rather than nulled, so getQuotes() still returns an object after
		// logout.
		mQuotes = new Quotes();
		
		mPositionsGroup = null;			
		mWorkings = null;
	
		mMsgQueue = null;
		
		mAccountBanks=null;
		mPhysicalOrderManager=null;
		mBOOrderManager=null;
		mNewBOOrder=null;
		mChartDataManager=null;
		
		if(mBaseMessageManager!=null){
			mBaseMessageManager.Clear();
			mBaseMessageManager=null;
		}
		mBaseMessageManager=null;		
		bNumberPickerRunning=false;
		
	}
	public void onAccountChangeFinish() {		
		// Pending work messages are dropped before the queue is enabled, so none left over from
		// the old account get processed.
		mMsgQueue.clearWorkMsg();	
		mMsgQueue.setIsEnable(true);
	}
	
	public Customer getCustomer() {
		return mCustomer;
	}
	
	public Quotes getQuotes() {
		return mQuotes;
	}
	
	public Account getAccount() {
		return mAccount;
	}
	
	/**
	 * The ID is not used; the one held account is always returned.
	 */
	public Account getAccount(int nAccountID) {
		return mAccount;
	}
	
	public WorkingOrderManager getWorkings() {
		return mWorkings;
	}
	
	public void setNewOrder(MakeOrder newOrder) {
		mNewOrder = newOrder;
	}
	
	public void setNewBOOrder(MakeBOOrder newBOOrder){
		mNewBOOrder=newBOOrder;
	}
	
	public PositionsGroups getmPositionsGroup() {
		return mPositionsGroup;
	}

	public void setmPositionsGroup(PositionsGroups mPositionsGroup) {
		this.mPositionsGroup = mPositionsGroup;
	}

	public MakeOrder getNewOrder() {
		return mNewOrder;
	}
	
	public MakeBOOrder getNewBOOrder(){
		return mNewBOOrder;
	}
	
	public NumberInputData getNumberInputData(){
		synchronized(mNumberInputData){
			return mNumberInputData;
		}
	}
	
	public MsgQueue getMsgQueue() {
		return mMsgQueue;
	}

	public void setMsgQueue(MsgQueue msgQueue) {
		synchronized(mMsgQueue){
			mMsgQueue = msgQueue;
		}
	}
	
	/**
	 * Built on first use, and built again after logout has set it to null.
	 */
	public BaseMessageManager getMessageManager(){
		if(mBaseMessageManager==null)
			mBaseMessageManager=BaseMessageManager.newInstance();
		return mBaseMessageManager;
	}
	
	/**
	 * True from startNumberPicker until finishNumberPicker; while it is true, further starts do
	 * nothing.
	 */
	private Boolean bNumberPickerRunning=false;
	private final Object mNumberPickerLock = new Object();
	/**
	 * Finishes the activity that was started with request code 257. The context must be an
	 * Activity; a failed cast or finish is only printed. The flag stays set, so finishNumberPicker
	 * must still run before the picker can start again.
	 */
	public void stopNumberPicker(Context context){			
		synchronized(mNumberPickerLock){
			if(bNumberPickerRunning){				
				try {
					((Activity)context).finishActivity(257);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Stores the input data for the picker, then starts it for a result under request code 257,
	 * the code stopNumberPicker uses to close it. A context that is not an Activity throws here.
	 */
	public void startNumberPicker(Context context, NumberInputData numberInputData) {
		synchronized(mNumberPickerLock){
			if(!bNumberPickerRunning){
				bNumberPickerRunning=true;
				mNumberInputData = numberInputData;
				Intent intent = new Intent(context, NumberPickDlgActivity.class);
				((Activity)context).startActivityForResult(intent, 257);				
			}
		}
	}
	
	/**
	 * Clears the flag so that the next startNumberPicker call opens the picker again.
	 */
	public void finishNumberPicker() {	
		synchronized (mNumberPickerLock) {
			bNumberPickerRunning = false;
		}
	}
	
	public SettingData getmSettingData() {
		return mSettingData;
	}
	public void setmSettingData(SettingData mSettingData) {
		this.mSettingData = mSettingData;
	}
	
	private WorkmodifyController.WorkModifiy mOldWork;
	public WorkmodifyController.WorkModifiy getOldWork() {
		return mOldWork;
	}
	public void setOldWork(WorkmodifyController.WorkModifiy oldWork) {
		this.mOldWork = oldWork;
	}
	
	public ChartDataManager getChartDataManager() {
		return mChartDataManager;
	}
		
	public ChartDataManager getPlaceChartDataManager() {		
		return mPlaceChartDataManager;
	}
	
	public void setPlaceChartDataManager(ChartDataManager pDm) {
		mPlaceChartDataManager = pDm;
	}
		
	/**
	 * Created lazily. prepareForAccountChange and logout set it to null, so the next call makes a
	 * new one.
	 */
	public AccountBanks getAccountBanks(){
		if(mAccountBanks==null)
			mAccountBanks=new AccountBanks();
		return mAccountBanks;
	}
	
	public PhysicalOrderManager getPhysicalOrderManager(){
		if(mPhysicalOrderManager==null)
			mPhysicalOrderManager=new PhysicalOrderManager();
		return mPhysicalOrderManager;
	}
	public BOOrderManager getBOOrderManager(){
		if(mBOOrderManager==null)
			mBOOrderManager=new BOOrderManager();
		return mBOOrderManager;
	}
	
		
	public InstrumentSelectableItem[][] getGroupInstruments(boolean isForceRestart) {
		// The group list is always rebuilt, whatever the argument
		if (mInstrumentGroupItems == null || true) {
			Account objAccount = TraderApplication.getTrader().getTraderData().getAccount();
			
			ArrayList<ArrayList<SelectableItem>> list = objAccount.Settings.getInstrumentGroup();
			// One row per instrument group from the account settings, each row sized to the number
			// of items in that group.
			mInstrumentGroupItems = new InstrumentSelectableItem[list.size()][];
			for (int i = 0; i < list.size(); i++) {
				ArrayList<SelectableItem> cItem = list.get(i);
				mInstrumentGroupItems[i] = new InstrumentSelectableItem[cItem.size()];
				for (int j = 0; j < cItem.size(); j++) {
					SelectableItem sItem = cItem.get(j);
					InstrumentSelectableItem instrumentSelectableItem = new InstrumentSelectableItem(sItem);
					// An item counts as selected when the account holds that instrument or the
					// item was already selected. Example: a group with one instrument the account
					// holds and one unselected instrument it lacks yields true and false.
					boolean flag = (objAccount.getInstrumentById(instrumentSelectableItem.Id) != null) || instrumentSelectableItem.IsSelected;
					instrumentSelectableItem.SetIsSelect(flag);
					mInstrumentGroupItems[i][j] = instrumentSelectableItem;
				}
			}
		}
		return mInstrumentGroupItems;
	}

	public AgentSystemData getAgentSystemData(){
		return mAgentSystemData;
	}

}
