/*
 * Shows the details of one open order, either as a full-screen activity or inside a dialog
 * fragment. Both hosts read the item that the caller left in the application's shared control
 * object (getActCtl().getCObject()). Each host wraps its inflated view in a DetailOpenController
 * and calls InitView. The controller fills a list from the item's adapter and adds a footer of
 * action buttons; each button is shown only when its enable check passes, and each refuses to act
 * while the account disallows trading. The activity also subscribes to message code 10002, which
 * makes the controller rebuild the list data.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.DetailOpenItem;
import com.zenviro.trader.data.ListItemDetail;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.message.Order;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;

/**
 * @ Title 	DetailOpenActivity.java
 * @ Description 构建、維護、持倉明細Activity
 *
 */

public class DetailOpenActivity extends BaseFragmentActivity{

	private static final String TAG = "DetailOpenActivity";
	private DetailOpenController mCtrl;
	private BaseMessageManager.IMessageReceiver _messageReceiver;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_detailopen);
		// The item is handed over through a shared control object set before this screen starts;
		// if it is not a DetailOpenItem, mCtrl stays null and no list or footer is built.
		Object cObject = TraderApplication.getTrader().getActCtl().getCObject();
		findView();
		if(cObject instanceof DetailOpenItem){
			DetailOpenItem detailOpenItem = (DetailOpenItem)cObject;
			mCtrl = new DetailOpenController(findViewById(R.id.layout_detail),this,detailOpenItem);
			mCtrl.InitView();
		}
		// The receiver is registered even without a controller; a later 10002 message then raises
		// an exception, which handleMessage catches and logs.
		_messageReceiver = new DetailOpenMessageReceiver();
		setMessageReceiver(_messageReceiver);

	}
	
	/**
	 * Pairs a handler callback with the message codes it wants, so that setMessageReceiver can
	 * route only those codes to this activity's callback.
	 */
	class DetailOpenMessageReceiver implements BaseMessageManager.IMessageReceiver {

		private final String _handlerCallBackKey = "DetailOpenActivityCallBackKey";
		private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack;
		
		DetailOpenMessageReceiver() {
			// The key string identifies this callback to BaseMessageManager, and the callback is
			// bound to the enclosing activity instance.
			_handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(DetailOpenActivity.this,_handlerCallBackKey) {
				
				
				@Override
				public void handleMessage(Message msg){
					
					try {
						Log.d(TAG, " handleBaseMessage what =  " + msg.what);
						switch (msg.what) {
						case 10002:
							// Refreshes the list in place from the item's current data; the screen
							// is not rebuilt.
							mCtrl.updateView();
							break;
						default:
							break;
						}
					} catch (Exception e) {
						Log.d(TAG, "handleBaseMessage  ", e);
					}
				}
			};
		}

		@Override
		public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
			return _handlerCallBack;
		}

		@Override
		public Integer[] getMyMessageWhats() {
			// Only 10002 is subscribed, so the default branch above does nothing for any other
			// code that arrives.
			return new Integer[] { 10002 };
		}
	}

	@Override	
	public void onDestroy(){
		Log.i(TAG, "Fragment-->onDestroy");
		super.onDestroy();
	}

	private void findView() {
		MyTheme.setMainActivity(this);
		TextView title = (TextView) findViewById(R.id.text_title);
		title.setText(R.string.Instruction_OpenOrder);
		
		Button back = (Button) findViewById(R.id.button_headback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// TraderFunc.doKeyBack gets the first chance at the key; the default handling runs only
		// when it did not consume the event.
		if(TraderFunc.doKeyBack(DetailOpenActivity.this, keyCode, event)){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Shows the same detail content as a dialog; showAsDialog must store the item in the control
	 * object before this is shown, since onCreateView reads it there.
	 */
	public static class DetailOpenDialog  extends BaseDialogFragment{

		private View _View;
        private DetailOpenController mCtrl;
        private FragmentActivity _Activity;

        public static DetailOpenDialog newInstance(){
        	return new DetailOpenDialog();
        }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The host activity is captured here because the controller needs an Activity for
			// inflating the footer, showing toasts, running order actions and finishing.
			_Activity = this.getActivity();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

			// A tap outside the dialog dismisses it.
			getDialog().setCanceledOnTouchOutside(true);
			View v = inflater.inflate(R.layout.fragment_detailopen, container, false);
			_View = v;
			Object cObject = TraderApplication.getTrader().getActCtl().getCObject();
			if(cObject instanceof DetailOpenItem){
				DetailOpenItem detailOpenItem = (DetailOpenItem)cObject;
				mCtrl = new DetailOpenController(_View,_Activity,detailOpenItem);
				// This must run before setTitle, which only acts when a fragment is set; onFinish
				// also uses the fragment to dismiss the dialog in pad UI.
				mCtrl.setDFragment(this);
				mCtrl.setTitle();
				mCtrl.InitView();
			}
			return v;
		}

	}
	
	/**
	 * Holds the view logic shared by the activity and the dialog; mFragment is set only in dialog
	 * mode.
	 */
	static class DetailOpenController{
		private View mView;
		private DetailOpenItem detailOpenItem;
		private Order mOpens;
		private Activity mActivity;
		private ListItemDetail.ListItemDetailAdapter mAdatpter;
		private DialogFragment mFragment;
		public DetailOpenController(View container,Activity mActivity,DetailOpenItem detailOpenItem){
			mView = container;
			this.mActivity = mActivity;
			this.detailOpenItem = detailOpenItem;
			// The order is cached once at construction, and the enable checks below read it
			// instead of asking the item again.
			mOpens = detailOpenItem.getOrder();
		}
		public DialogFragment getDFragment() {
			return mFragment;
		}
		public void setDFragment(DialogFragment mFragment) {
			this.mFragment = mFragment;
		}
		
		public void setTitle() {
			if(mFragment!=null){
				Dialog dialog = mFragment.getDialog();
				dialog.setTitle(R.string.Instruction_OpenOrder);
			}
		}		
		
		@SuppressWarnings("deprecation")
		public void InitView(){
			LayoutInflater inflater = mActivity.getLayoutInflater();
			ListView listView = (ListView) mView.findViewById(R.id.listview_detail);
			
			// The footer is inflated with the list as parent so its layout params fit, but it is
			// not attached; addFooterView attaches it before setAdapter, the order older ListView
			// versions require.
			View footerView = inflater.inflate(R.layout.layout_footerview_detailopen, listView, false);			
			listView.addFooterView(footerView);	
			
			ViewHelper.setListView(listView,0);
			
			mAdatpter = detailOpenItem.getAdapterInstance(mActivity);
			listView.setAdapter(mAdatpter);
			//停利、停損 ;平倉
			Button button1 = (Button) footerView.findViewById(R.id.button_limit);
			
			// One listener serves both the limit/stop button (tag true) and the close button (tag
			// false); it passes the tag to OnCloseOrder and then closes this screen.
			View.OnClickListener close = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Trading permission is checked again at click time, because the enable checks
					// ran only once, when the view was built.
					if (!TraderApplication.getTrader().getTraderData().getAccount().Settings.isTradingAllowed()) {
						Toast.makeText(mActivity, R.string.DisallowTrade, Toast.LENGTH_LONG).show();
						return;
					}
					Boolean isTag = (Boolean)v.getTag();
					detailOpenItem.OnCloseOrder(mActivity,isTag);
					onFinish();
				}
			};
			
			button1.setTag(true);
			button1.setOnClickListener(close);
			// Button visibility is fixed here from the enable checks; updateView does not
			// re-evaluate it.
			button1.setVisibility(getCloseEnable(true)?View.VISIBLE:View.GONE);
			button1 = (Button) footerView.findViewById(R.id.button_close);
			button1.setTag(false);
			button1.setOnClickListener(close);
			button1.setVisibility(getCloseEnable(false)?View.VISIBLE:View.GONE);
			
			//交割;
			button1 = (Button) footerView.findViewById(R.id.button_delivery);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!TraderApplication.getTrader().getTraderData().getAccount().Settings.isTradingAllowed()) {
						Toast.makeText(mActivity, R.string.DisallowTrade, Toast.LENGTH_LONG).show();
						return;
					}
					detailOpenItem.onDeliveryOrder(mActivity);
				}
			});
			button1.setVisibility(getDeliveryEnable()?View.VISIBLE:View.GONE);
			//回购;
			button1 = (Button) footerView.findViewById(R.id.button_repayment);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!TraderApplication.getTrader().getTraderData().getAccount().Settings.isTradingAllowed()) {
						Toast.makeText(mActivity, R.string.DisallowTrade, Toast.LENGTH_LONG).show();
						return;
					}
					detailOpenItem.onRepayment(mActivity, v);
				}
			});
			button1.setVisibility(getRepaymentEnable()?View.VISIBLE:View.GONE);
			//官方定价;
			button1 = (Button) footerView.findViewById(R.id.button_officialFixing);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!TraderApplication.getTrader().getTraderData().getAccount().Settings.isTradingAllowed()) {
						Toast.makeText(mActivity, R.string.DisallowTrade, Toast.LENGTH_LONG).show();
						return;
					}
					detailOpenItem.onOfficialFixing(mActivity, v);
				}
			});
			button1.setVisibility(getOfficialFixingEnable()?View.VISIBLE:View.GONE);
		}
		
		
		/**
		 * Rebuilds the item's list rows and then tells the adapter to redraw; any failure,
		 * including one before InitView has set the adapter, is only logged.
		 */
		public void updateView(){
			try{
				detailOpenItem.updateListData();
				mAdatpter.notifyDataSetChanged();
				TraderLog.e("Commission", "updateView()  success");
			}
			catch(Exception e){
				TraderLog.e("DetailOpenActivity", "update()", e);
			}
		}
		
		
		/**
		 * Gives false when the instrument is not tradable or the order has official fixing
		 * approved. Physical instruments also need a closeable order; the flag then picks the
		 * limit/stop setting or the DQ setting. Example: physical instrument, order not closeable,
		 * so both buttons are hidden. Any exception also gives false.
		 */
		private boolean getCloseEnable(boolean isLimit) {
			boolean ret = false;
			try {
				Instrument ins = TraderApplication.getTrader().getTraderData().getAccount().getInstrumentById(mOpens.InstrumentId);
				if(!ins.getTraderEnable()) {
				} else if(mOpens.isOfficialFixingApproved()){//执行官订定价单  
				} else if(ins.isPhysical()) {
					if (detailOpenItem.getOrder().isCloseAble()) {
						if(isLimit){
							ret = ins .getLimitStopEnable();
						}else{
							ret = ins .getDQEnableNow();
						}
					} 
				} else {
					if(isLimit){
						ret = ins .getLimitStopEnable();
					}else{
						ret = ins .getDQEnableNow();
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG , "getCloseEnable", e);
			}
			return ret;
		}
		
		/**
		 * Needs trading allowed, an account that has not expired, delivery enabled on the
		 * instrument, and the order's own delivery flag. An order that is not a PhysicalOrder
		 * fails the cast, which is caught and gives false.
		 */
		private boolean getDeliveryEnable(){
			boolean ret = false;
			try {
				Account account = TraderApplication.getTrader().getAccount();
				if (!account.getSettings().isTradingAllowed()
						|| account.getSettings().isAccountExpired()) {
					return ret;
				}
				
				Instrument ins = TraderApplication.getTrader().getTraderData().getAccount().getInstrumentById(mOpens.InstrumentId);
				if(!ins.isDeliveryEnable()){
					return ret;
				}
				PhysicalOrder physicalOrder = (PhysicalOrder) detailOpenItem.getOrder();
				ret = physicalOrder.isDeliveryEnable();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG , "getCloseEnable", e);
			}
			
			return ret;
		}
		/**
		 * Only physical orders can show repayment; every other case, including an exception, falls
		 * through to false.
		 */
		private boolean getRepaymentEnable(){
			boolean ret = false;
			try {
				if(detailOpenItem.isPhysicalOrder()){
					PhysicalOrder physicalOrder = (PhysicalOrder) detailOpenItem.getOrder();
					return physicalOrder.isRepaymentEnable();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG , "getRepaymentEnable", e);
			}
			return ret;
		}
		private boolean getOfficialFixingEnable(){
			boolean ret = false;
			try {
				// Both the instrument and the open position must enable official fixing; if the
				// order is not an OpenPosition, the cast fails and the result stays false.
				ret=detailOpenItem.getOrder().getInstrument().isOfficialFixingEnable() && ((OpenPosition)mOpens).isOfficialFixingEnable();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG , "getRepaymentEnable", e);
			}
			Log.d(TAG , "Open.getRepaymentEnable = " + ret);
			return ret;
		}
		
		/**
		 * In pad UI the screen is a dialog and is dismissed; otherwise the host activity is
		 * finished.
		 */
		private void onFinish(){
			if (TraderSetting.isPadUI()) {
				if (mFragment != null) {
					mFragment.dismiss();
				}
			} else {
				mActivity.finish();
			}
		}
		
	}
	@Deprecated
	public static void showAsDialog(FragmentActivity fragActivity,DetailOpenItem detailOpenItem) {
		// The item must be stored first, because the dialog reads it from the control object in
		// onCreateView.
		TraderApplication.getTrader().getActCtl().setControlObject(detailOpenItem);
		DetailOpenDialog newFragment = DetailOpenDialog.newInstance();
		newFragment.show(fragActivity.getSupportFragmentManager(), "DetailOpen");		
	}
}
