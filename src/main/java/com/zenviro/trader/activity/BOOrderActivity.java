/*
 * Runs the screen for placing a binary-option bet that the price of an instrument will go up or
 * down. MakeBOOrderFragment takes the application's pending new BO order, builds a
 * BOOrderController around it and wraps its inflated layout in a MakeBOOrderViewHolder, which it
 * hands back to the controller. From then on, the holder's listeners forward user actions to the
 * controller, and the controller and the fragment's message callback drive the holder's update
 * methods. InstrumentRorateView shows a pager of DummySectionFragment pages, one per instrument,
 * and reports page changes as delayed message 104 through the controller's activity handler. The
 * static __Handler sends any message carrying a BOOrderController back to that controller.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.MakeBOOrder;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.message.BOSettingDetail;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.DrawableHelper;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.third.abhi.animated.TransitionViewPager;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyCyRorateView;
import com.zenviro.trader.widget.MyDetailButton;
import com.zenviro.trader.widget.MyTextView;
import com.zenviro.trader.widget.MyWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosting activity. Its own code only removes the title bar and sets the layout, and the screen
 * logic lives in the nested static classes below.
 */
public class BOOrderActivity extends BaseFragmentActivity {
	static final String TAG = "BOOrderActivity";	

    /**
     * Bet direction as bit flags. Bet_Down is 0 and Bet_Up is bit 0, and the up and down buttons
     * pass exactly one of these two values to the controller's onSubmit.
     */
    public static class BOBetOptionValue {
    	public final static long Bet_Down = 0;
    	public final static long Bet_Up = 1<<0; 

    	// Each true entry sets the bit at its index.
    	public final static long getBet(boolean[] upDown)
    	{		
    		long ret = Bet_Down;	
    		for(int i=0;i<upDown.length;i++)
    		{
    			if(upDown[i])
    				ret |= (1L<<i);
    		}    		
    		return ret;
    	}
    }
    
    public static final boolean Mode_menu_moreoverflow = false;
    
    /**
     * Shared by the whole class. The no-argument Handler binds to the Looper of the thread that
     * loads the class. Only messages whose obj is a BOOrderController are handled, each by that
     * controller, and all other messages are dropped. Exceptions are caught and logged so that one
     * bad message does not escape into the looper.
     */
    public static final Handler __Handler = new Handler(){ 
        public void handleMessage(Message msg) 
        { 
        	try
        	{
        		if(msg.obj != null && msg.obj instanceof BOOrderController)
        		{
        			BOOrderController msgOwner = (BOOrderController)msg.obj;
        			msgOwner.handleMessage(msg);
        		}
        	}
        	catch(Exception e)
        	{
        		Log.e(TAG, " MakeBOOrderFragment", e);
        	}
        }    	
    };
    
	/**
	 * requestWindowFeature must run before setContentView, because Android rejects window features
	 * requested after content has been added.
	 */
	@Override	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_new_boorder);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds the widget references for one inflated order fragment view and keeps them in step with
	 * the shared MakeBOOrder. Listeners hand user actions to _controller, and the controller and
	 * the fragment call updateView and updateAnimation to redraw.
	 */
	public static class MakeBOOrderViewHolder 
	{
    	private TextView text_accountBalance;
		private TextView mFloatPLText;		
		private InstrumentRorateView mInstrumentRorateView;		
		private MyDetailButton mExpirationTimeBtn;
		private MyDetailButton mBOBetAmountBtn;
		private TextView mBOOdds;
		private TextView mTextPrice;
		private View viewUp;
		private View viewDown;
		private ImageView image_up;
		private ImageView image_down;
		
		/**
		 * One holder per result-order row. Row i shows getBOResultOrders().get(i). The list starts
		 * with the single row taken from layout21 and grows in updateResultItems. Rows are never
		 * removed, only hidden when there are fewer results.
		 */
		private List<ResultItemViewHolder> resultItems = new ArrayList<MakeBOOrderViewHolder.ResultItemViewHolder>();
		private LinearLayout resultItemsLayout;
		private CheckBox checkbox_save;
		private View _view;	
		private ProgressBar mBar = null;
		private LinearLayout layout_anim_container;
		private TextView center_countdown;
		private ImageView image_state;
		/**
		 * Frame animation shown over the screen when an order's result is a win.
		 */
		private ImageView gif_gifview;
		
		public MyWebView getWebView()
		{
			return mWebView;
		}
		
		/**
		 * True only after onPageFinished has set the tag to true. A null tag (before InitWebView)
		 * and a false tag (a page still loading) both give false.
		 */
		public boolean isWebViewOk()
		{
	    	return mWebView.getTag() != null && (Boolean)mWebView.getTag();    		
		}
		
		/**
		 * Either reloads the chart when the page has not finished, or posts message 103 to the
		 * controller after 100 ms. onPageFinished posts the same message, so both paths end with
		 * the controller receiving 103 once the page is ready.
		 */
		public void prepareLoadChartView()
		{
			Boolean isPageLoadFinish = (Boolean) mWebView.getTag();
			if(!isPageLoadFinish)
			{
				InitWebView();
			}
			else
			{
		    	if(_controller.get_ActivityHandler() != null)
		    	{
		    		_controller.get_ActivityHandler().sendMessageDelayed(_controller.getActivityHandlerMessage(103),100);
		    	}
			}
		}
		
		public ProgressBar getProgressBar()
		{
			return mBar;
		}
		
		private Fragment _fragment;
		private FragmentActivity _activity;
		/**
		 * Same MakeBOOrder object that MakeBOOrderFragment gives to the controller, so both read
		 * and change one shared order state.
		 */
		private MakeBOOrder _newOrder;
		private MyWebView mWebView;
		/**
		 * Shows the controller's chart time type. updateViewForSetting refreshes its text, and a
		 * click asks the controller to change it.
		 */
		private Button _chartTimeType = null;
		private BOOrderController _controller;
		
		/**
		 * Moves the instrument pager. When the page actually changes, the page-change listener
		 * posts message 104 with the new position.
		 */
		public void setCurrentInstrumentItem(int position)
		{
			mInstrumentRorateView._CYRorateView.setCurrentItem(position);
		}
		
		/**
		 * Recycles every instrument icon in the pager's list. Later readers call
		 * getOrCreateIconBitmap, and DummySectionFragment checks isRecycled before it draws a
		 * bitmap.
		 */
		public void onStop()
		{
			mInstrumentRorateView.recycle();
		}
		/**
		 * initWidget must run before initViewValues, because the latter writes into the widgets
		 * the former looks up. fragment.getActivity() is read here, so the fragment must already
		 * be attached, as it is during onCreateView.
		 */
		public MakeBOOrderViewHolder(View view, MakeBOOrder newOrder, Fragment fragment,BOOrderController controller)
		{
			_view = view; 
			_fragment = fragment;
			_activity = fragment.getActivity();
			_newOrder = newOrder;	
			_controller = controller;
			initWidget(view);
			initViewValues();
		}
		
		private void initWidget(View view){
	    	Button btnBack = (Button) view.findViewById(R.id.button_headback);
	    	// Back closes the controller's parent activity when it is a NewOrderActivity, and then
	    	// this fragment's activity, so both screens go away together.
	    	btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(_controller != null && _controller.get_parentActivity() != null && _controller.get_parentActivity() instanceof NewOrderActivity)
					{
						_controller.get_parentActivity().finish();
					}
					_activity.finish();
				}
			});
	    	TextView text_title = (TextView) view.findViewById(R.id.text_title);
	    	text_title.setText(R.string.BOOrderListWindowTitle);
	    	
			checkbox_save = (CheckBox)view.findViewById(R.id.checkbox_save);
			// The initial state is set before the listener is attached, so this setChecked does
			// not call onInvestmentSaveCheckedChange.
			checkbox_save.setChecked(_controller.isSaveDefaultChecked());
			checkbox_save.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) 
				{
					_controller.onInvestmentSaveCheckedChange(isChecked);
				}			
			});
			
	    	ImageView  soundImageButton = (ImageView)view.findViewById(R.id.image_sound);
	    	soundImageButton.setImageResource(R.drawable.bg_sound_btn);
	    	// The selected state mirrors the controller. A click toggles the value in the
	    	// controller and then reads it back, so the icon always shows the controller's value
	    	// rather than a local toggle.
	    	soundImageButton.setSelected(_controller.isSoundEnable());
	    	soundImageButton.setVisibility(View.VISIBLE);
	    	soundImageButton.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					_controller.onSoundEnableChange();
					v.setSelected(_controller.isSoundEnable());
				}	    		
	    	});
	    	
	    	// The pager is filled from the controller's selector instrument list. That list object
	    	// is shared with the adapter and with recycle.
	    	mInstrumentRorateView = new InstrumentRorateView(_fragment, _controller,view.findViewById(R.id.scrollview_instrument),_controller.get_boInstrumentsForSelector());
	    	
	    	mExpirationTimeBtn = (MyDetailButton)view.findViewById(R.id.button1);
	    	mExpirationTimeBtn.Init();
	    	mExpirationTimeBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					_controller.onExpirationTimeSetting(v);
				}
	    	});
	    		    	
	    	mBOBetAmountBtn = (MyDetailButton)view.findViewById(R.id.button2);
	    	mBOBetAmountBtn.Init();
	    	// For multi-currency accounts, the amount label gets the name of the instrument's
	    	// currency appended in parentheses, because the bet is taken in that currency.
	    	if(_newOrder.getAccount().getIsMultiCurrency())
	    	{
	    		Currency currency = _newOrder.getAccount().getCurrency(_newOrder.getInstrument().getCurrencyId());
	    		mBOBetAmountBtn.getTextView1().setText(TraderFunc.getResString(R.string.PlacingOrder_BOBetAmount) + " (" + currency.getName() + ")");
	    	}
	    	mBOBetAmountBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					_controller.onBOBetAmountSetting(v);
				}
	    	});
	    	mFloatPLText = (TextView) _view.findViewById(R.id.text_float);	    	
	    	text_accountBalance = (TextView) _view.findViewById(R.id.text_accountBalance);
	    	text_accountBalance.setVisibility(View.VISIBLE);
	    	// Balance line as "<Balance label>:<balance>". It is written once here and rebuilt on
	    	// every updateResultItems call.
	    	text_accountBalance.setText(TraderFunc.getResString(R.string.Balance) + ":" + _newOrder.getAccount().getAccountFund().getFund().getBalance());

	    	View layout11 = view.findViewById(R.id.layout11);

	    	ViewHelper.setViewBgDrawable(layout11.findViewById(R.id.text1), MyTheme.getBOStepTileDrawable());
	    	ViewHelper.setViewBgDrawable(layout11.findViewById(R.id.text2), MyTheme.getBOStepTileDrawable());
	    	ViewHelper.setViewBgDrawable(layout11.findViewById(R.id.text3), MyTheme.getBOStepTileDrawable());
	    	mBOOdds = (TextView)view.findViewById(R.id.text_odds);
	    	mTextPrice = (TextView)view.findViewById(R.id.text_price);
	 
	    	View layout12 = view.findViewById(R.id.layout12);
	    	ViewHelper.setViewBgDrawable(layout12.findViewById(R.id.text4), MyTheme.getBOStepTileDrawable());	  
	    	
	    	viewUp = view.findViewById(R.id.layout_up);
	    	ViewHelper.setViewBgDrawable(viewUp, MyTheme.getBOPlacingBtnDrawable());
	    	// Up and down submit the same order with different directions: Bet_Up (1) here and
	    	// Bet_Down (0) below.
	    	viewUp.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					_controller.onSubmit(v, BOBetOptionValue.Bet_Up);
				}
	    	});
	    	viewDown = view.findViewById(R.id.layout_down);

	    	ViewHelper.setViewBgDrawable(viewDown, MyTheme.getBOPlacingBtnDrawable());
	    	viewDown.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					_controller.onSubmit(v, BOBetOptionValue.Bet_Down);
				}
	    	});
	    	image_up = (ImageView)viewUp.findViewById(R.id.image_up);
	    	image_down = (ImageView)viewDown.findViewById(R.id.image_down);
	    	
	    	resultItemsLayout = (LinearLayout)view.findViewById(R.id.layout2);
	    	// Header row with index -1. It is not added to resultItems, so updateResultItems never
	    	// hides it or fills it with order data. It only gets the tile background and the
	    	// normal text color.
	    	resultItemTitle = new ResultItemViewHolder(resultItemsLayout.findViewById(R.id.layout20), -1);
	    	ViewHelper.setViewBgDrawable(resultItemTitle.view, MyTheme.getItemTileDrawable());
	    	resultItemTitle.setTextViewColor(MyTheme.getNormalTextColor());
	    	
	    	// The first result row comes from the layout itself. Later rows are inflated on demand
	    	// in updateResultItems.
	    	ResultItemViewHolder resultItemViewHolder0 = new ResultItemViewHolder(resultItemsLayout.findViewById(R.id.layout21), 0);
	    	ViewHelper.setViewBgDrawable(resultItemViewHolder0.view, DrawableHelper.getColorDrawable(Color.WHITE,30));
	    	resultItems.add(resultItemViewHolder0);
	    	
	    	View layout_order_chart = view.findViewById(R.id.layout_order_chart);
	    	mWebView = (MyWebView) layout_order_chart.findViewById(R.id.webview_chart);
	    	// Tapping the small chart asks the controller to open the full placing chart.
	    	mWebView.setMyOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_controller.showPlaceChart();
				}
			});
	    	mBar = (ProgressBar) layout_order_chart.findViewById(R.id.progress_small);
	    	mBar.setVisibility(View.VISIBLE);
	    	
	    	_chartTimeType = (Button) layout_order_chart.findViewById(R.id.button_charttimetype);
	    	_chartTimeType.setVisibility(View.VISIBLE);
	    	_chartTimeType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_controller.onChartTimeTypeSetting(v);
				}
			});
	    	layout_anim_container = (LinearLayout)view.findViewById(R.id.layout_anim_container);
	    	image_state = (ImageView)layout_anim_container.findViewById(R.id.image_state);
	    	center_countdown = (TextView)layout_anim_container.findViewById(R.id.text_countdown);
	    	// The countdown and result overlay stays hidden until updateAnimation decides to show
	    	// it.
	    	layout_anim_container.setVisibility(View.INVISIBLE);

	    	try 
	    	{
				// Loading the firework animation is only logged if it fails. updateGifView catches
				// its own exceptions too, so the screen works without the effect.
				gif_gifview = (ImageView) view.findViewById(R.id.gif_gifview);
				gif_gifview.setImageResource(R.anim.bo_yanhua_anim);
				gif_gifview.setVisibility(View.INVISIBLE);
			} 
	    	catch (Exception e) 
	    	{
				Log.e(TAG,"",e);
			}
	    	 
	    	// An old BO order (an existing bet being viewed) locks the instrument pager and hides
	    	// the save checkbox. A new order shows the pager.
	    	if(_newOrder.isOldBO())
	    	{
	    		mInstrumentRorateView._CYRorateView.setClickable(false);
	    		mInstrumentRorateView._CYRorateView.setEnabled(false);
	    		checkbox_save.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		mInstrumentRorateView._CYRorateView.setVisibility(View.VISIBLE);
	    	}
	    	
	    	// The chart starts loading while the holder is being built, and the progress bar shown
	    	// above is already visible.
	    	InitWebView();
	    }
		
		
		/**
		 * The fields are filled in layers. For an old BO the active order's values go first.
		 * Settings detail then overwrites the expiration and odds and re-enables the inputs. Any
		 * active order then disables expiration and amount again. Trace for an old BO with detail:
		 * the expiration text comes from the detail, the button is enabled at 381, and it is
		 * disabled again at 399. Up and down are enabled only when there is no active order and
		 * getCheckSubmitEnableErrorCode() is 0.
		 */
		private void initViewValues()
		{
			if(_newOrder.isOldBO())
	    	{
	    		BOOrder boOrder = _newOrder.getActiveBOOrder();
	    		mExpirationTimeBtn.setText(boOrder.getExpirationTime());
	    		mBOOdds.setText(boOrder.getBOOddsString());
	    		mBOBetAmountBtn.setText(boOrder.getLotString(false));
	    		mExpirationTimeBtn.setEnabled(false);
	    		mBOBetAmountBtn.setEnabled(false);
	    		viewUp.setEnabled(false);
				viewDown.setEnabled(false);
				mFloatPLText.setText(boOrder.getBOFloatPLString());
	    		
	    	}
			BOSettingDetail detail = _newOrder.getBOSettingDetail();
			if(detail != null)
			{
				mExpirationTimeBtn.setEnabled(true);
	    		mExpirationTimeBtn.setText(detail.getNewExpirationTimeString());
	    		mBOBetAmountBtn.setEnabled(true);
	    		mBOOdds.setText(detail.getOddsString());
			}
    		else
    		{
    			mBOBetAmountBtn.setEnabled(false);
    			mBOOdds.setText("");
    		}
			
			if(_newOrder.getBetLot() != null)
			{
				mBOBetAmountBtn.setText(_newOrder.getBetLotString());
			}
			
			if(_newOrder.getActiveBOOrder() != null)
			{
				mExpirationTimeBtn.setEnabled(false);
    			mBOBetAmountBtn.setEnabled(false);
			}
			if(_newOrder.getActiveBOOrder() == null && _newOrder.getCheckSubmitEnableErrorCode() == 0)
			{
				viewUp.setEnabled(true);
				viewDown.setEnabled(true);
			}
			else
			{
				viewUp.setEnabled(false);
				viewDown.setEnabled(false);
			}
			
		}
		
    	/**
    	 * Resets the chart to "not loaded", applies the shared chart settings, and registers this
    	 * holder as the page's JavaScript object "client". It clears the cache and then loads the
    	 * chart URL. Calling it again repeats the whole setup and reload, which is how
    	 * prepareLoadChartView retries.
    	 */
    	@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "JavascriptInterface" })
		void InitWebView() 
    	{
    		mWebView.setBackgroundColor(MyTheme.isLightTheme() ?  Color.WHITE : Color.BLACK);  
    		
    		// The tag tells whether the chart page has finished loading.
    		mWebView.setTag(false);
    		WebView webView = mWebView;
    		TraderFunc.initChartWebViewSetting(webView);
    		webView.addJavascriptInterface(this, "client");
    		mWebView.clearCache(true);
    		webView.setWebChromeClient(new WebChromeClient()
    		{
    			// WebView progress runs 0–100 and Activity.setProgress expects 0–10000, so a page
    			// at 50% becomes 5000.
    			@Override
    			public void onProgressChanged(WebView view, int progress) 
    			{
    				//进度条.
    				_activity.setProgress(progress * 100);
    				Log.d("onProgressChanged", "progress = " + progress);
    			}
    		});
    		
    		webView.setWebViewClient(new WebViewClient()
    		{    			
    			@Override
    			public void onLoadResource(WebView view, String url) {
    			}
    			
	    		// Returning false keeps every navigation inside this WebView instead of handing it
	    		// to another app.
	    		@Override
	    		public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    		{
	    			return false;
	    		}
	    		
	    		// Any new navigation marks the page as not ready, so isWebViewOk stays false
	    		// during a reload.
	    		@Override
	    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    			mWebView.setTag(false);
	    		}
	    		
				   @Override  
		         public void onPageFinished(WebView view, String url) {  
			    	   Log.d("onProgressChanged", "progress = onPageFinished");
			    	   mWebView.setTag(true);
			    	   if(_controller.get_ActivityHandler() != null)
			    	   {
			    		   _controller.get_ActivityHandler().sendMessageDelayed(_controller.getActivityHandlerMessage(103),100);
			    	   }
			    	   mWebView.addJavascriptInterface(MakeBOOrderViewHolder.this, "client");
		         }
    		});
    		
    		Account account = TraderApplication.getTrader().getTraderData().getAccount(); 
    		// The URL is read and loaded while holding the trader account's monitor, so this runs
    		// one at a time with any other code that locks the same account object.
    		synchronized (account) 
    		{
		    	String url = TabChartActivity.getChartURL();
		    	webView.loadUrl(url);
    		}
    	}
    	
		/**
		 * The order of steps matters. The controller refreshes its order list first, so the
		 * settings, price and result views read current data. Only then are the countdown timer
		 * and animation updated. An exception stops the rest of this refresh and is only logged.
		 * The method is called from the fragment's onResume and on message 10015.
		 */
		public void updateView()
		{
			try
			{
				if(this._controller != null)
				{
					this._controller.updateBOOrderList();
				}
				
				updateViewForSetting();
				updatePriceView();
				updateResultItems();
				
				if(this._controller != null)
				{
					this._controller.startCountDownTimerState();
					_controller.updateAnimation();
				}
			}
			catch(Exception e)
			{
				Log.e(TAG,"updateView() exception", e);
			}
		}
		public void dissableEdit()
		{
			mExpirationTimeBtn.setEnabled(false);
			mBOBetAmountBtn.setEnabled(false);
			viewUp.setEnabled(false);
			viewDown.setEnabled(false);
		}
		
		public void reSetViewForResult(Instrument instrument)
		{
			if(instrument.getId().equals(_newOrder.getInstrument().getId())){
			}
		}
		
		
		/**
		 * Redraws only for a new order, and an old BO keeps what initViewValues set. Event
		 * listening is switched off while the checkbox is set from code, so the change is not
		 * taken as a user action. The previous flag is then restored rather than forced to false.
		 * Unlike initViewValues, up and down here depend only on the submit error code.
		 */
		public void updateViewForSetting()
		{
			if(!_newOrder.isOldBO())
			{
				boolean tempDisableListenEvent = _controller.setDisableListenEvent(true);	    	
				image_down.setImageResource(R.drawable.arrow_bo_down);
				image_up.setImageResource(R.drawable.arrow_bo_up);
		    	checkbox_save.setChecked(_controller.isSaveDefaultChecked());

		    	if(_newOrder.getActiveBOOrder() != null)
				{
					mFloatPLText.setText(_newOrder.getActiveBOOrder().getBOFloatPLString());
				}
				else
				{
					mFloatPLText.setText("");
				}
				BOSettingDetail detail = _newOrder.getBOSettingDetail();
				if(detail != null)
				{
					mExpirationTimeBtn.setEnabled(true);
		    		mExpirationTimeBtn.setText(detail.getNewExpirationTimeString());
		    		mBOBetAmountBtn.setEnabled(true);
		    		mBOOdds.setText(detail.getOddsString());
				}
        		else
        		{
        			mBOBetAmountBtn.setEnabled(false);
        			mBOOdds.setText("");
        		}
				
				if(_newOrder.getBetLot() != null)
				{
					mBOBetAmountBtn.setText(_newOrder.getBetLotString());
				}
				
				if(_newOrder.getCheckSubmitEnableErrorCode() == 0)
				{
					viewUp.setEnabled(true);
					viewDown.setEnabled(true);
				}
				else
				{
					viewUp.setEnabled(false);
					viewDown.setEnabled(false);
				}
				mInstrumentRorateView.updateCurView();
				_controller.setDisableListenEvent(tempDisableListenEvent);
				if(_chartTimeType != null)
				{
					_chartTimeType.setText(_controller.getChartTimeType());
				}
			}
		}
			
		public void updateInstrumentIcon()
		{
			mInstrumentRorateView.updateInstrumentIcon(_controller.get_boInstrumentsSelectIndex());
		}
		
		public void updatePriceView()
		{
			updatePriceView(_newOrder.getInstrument().getQuotation());
		}
	    /**
	     * A null quotation leaves the price as it was. The bid is shown with a background chosen
	     * by the price flag. Flag 0 maps to text color 1 and any other flag maps to 4.
	     */
	    public void updatePriceView(Quotation quotation)
	    {
			if(quotation == null) return;			
			mTextPrice.setText(quotation.getBid());
			int flag = quotation.getPriceFlag();
			ViewHelper.setViewBgDrawable(mTextPrice, MyTheme.getQuotesBGDrawable(flag));
			int quote_price_text = MyTheme.getQuoteTextColor(flag==0?1:4);
			ViewHelper.setViewTextColor(mTextPrice, quote_price_text);
	    }
	    
	    /**
	     * Refreshes the expiration, the balance and the results area. The area is INVISIBLE (its
	     * space is kept) only when there is neither an active order nor any result. Example
	     * growth: with 1 row holder and 3 results, rows 1 and 2 are inflated with ids layout21+1
	     * and layout21+2 and inserted at child positions 2 and 3. Holders beyond the result count
	     * are hidden with GONE rather than removed.
	     */
	    public void updateResultItems()
	    {
	    	if(_newOrder.getBOSettingDetail() != null)
	    	{
	    		mExpirationTimeBtn.setText(_newOrder.getBOSettingDetail().getNewExpirationTimeString());
	    	}
	    	text_accountBalance.setText(TraderFunc.getResString(R.string.Balance) + ":" + _newOrder.getAccount().getAccountFund().getFund().getBalance());
			BOOrder order = _newOrder.getActiveBOOrder();
			if(order == null && _newOrder.getBOResultOrders().size() <= 0)
			{
				resultItemsLayout.setVisibility(View.INVISIBLE);
			}
			else
			{
				resultItemsLayout.setVisibility(View.VISIBLE);
				if(order != null)
				{
					mFloatPLText.setText(order.getBOFloatPLString());
				}
				else
				{
					mFloatPLText.setText("");
				}
		    	if(resultItems.size() < _newOrder.getBOResultOrders().size())
		    	{
		    		for(int index = resultItems.size(); index < _newOrder.getBOResultOrders().size(); ++ index)
		    		{
		    			LayoutInflater inflater = _activity.getLayoutInflater();
		    			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    			View child = inflater.inflate(R.layout.item_makeboorder, resultItemsLayout, false);
		    			child.setId(R.id.layout21+index);
						resultItemsLayout.addView(child, index + 1, layoutParams);
		    			ViewHelper.setViewBgDrawable(child, DrawableHelper.getColorDrawable(Color.WHITE,30));
		    			ResultItemViewHolder resultItemViewHolder = new ResultItemViewHolder(child, index);
		    			resultItems.add(index, resultItemViewHolder);
		    		}
		    	}
		    	for(int i = 0; i < resultItems.size(); ++i)
		    	{
		    		ResultItemViewHolder holder = resultItems.get(i);
		    		if(i < _newOrder.getBOResultOrders().size())
		    		{
		    			order = (BOOrder) _newOrder.getBOResultOrders().get(i);
		    			holder.setVisible(true);
		    			holder.updateView(order);
		    		}
		    		else
		    		{
		    			holder.setVisible(false);
		    		}
		    	}
			}
	    }
	    
	    /**
	     * Starts the animation only when the view turns visible, so repeated calls with true do
	     * not restart it. setOneShot(false) makes it loop until a hide call stops it. A cast
	     * failure or a missing view is only logged.
	     */
	    private void updateGifView(boolean isShow)
	    {
	    	try
	    	{
	    		if(isShow)
	    		{
	    			if(gif_gifview.getVisibility() != View.VISIBLE)
	    			{
	    				gif_gifview.setVisibility(View.VISIBLE);
	    				AnimationDrawable animation = (AnimationDrawable) gif_gifview.getDrawable();
	    				animation.setOneShot(false);
	    				animation.start();
	    			}
	    		}
	    		else if(gif_gifview.getVisibility() == View.VISIBLE)
	    		{
	    			gif_gifview.setVisibility(View.INVISIBLE);
	    			AnimationDrawable animation = (AnimationDrawable) gif_gifview.getDrawable();
	    			animation.stop();
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		Log.e(TAG, "updateGifView", e);
	    	}
	    }
	    
	    /**
	     * With no order, the overlay and fireworks are hidden. Otherwise the pager title gets the
	     * seconds left, or blank for 0 or less. The overlay then follows animationType. 301 shows
	     * the go icon. 308 hides everything. 304 shows the win, lose or tie icon by BO phase, with
	     * fireworks only on Win. 302 keeps the go icon briefly. 303 shows the seconds with the
	     * last-5 animation. 305–307 keep the overlay with a blank count. Any other value hides it.
	     */
	    public void updateAnimation(BOOrder order, int animationType, int secondsInFuture)
	    {
	    	if(order == null)
	    	{
	    		mInstrumentRorateView.showCountDownText(_controller.get_boInstrumentsSelectIndex(), order, 0);
	    		layout_anim_container.setVisibility(View.INVISIBLE);
	    		updateGifView(false);
	    	}
	    	else
	    	{
	    		if(secondsInFuture > 0)
	    		{
	    			mInstrumentRorateView.showCountDownText(_controller.get_boInstrumentsSelectIndex(), order, secondsInFuture);
	    		}
	    		else
	    		{
	    			mInstrumentRorateView.showCountDownText(_controller.get_boInstrumentsSelectIndex(), order, 0);
	    		}
	    		
	    		if(animationType == 301)
	    		{
	    			center_countdown.setVisibility(View.GONE);
	    			image_state.setImageResource(R.drawable.icon_go);
	    			image_state.setVisibility(View.VISIBLE);
	    			updateGifView(false);
	    			layout_anim_container.setVisibility(View.VISIBLE);
	    			Log.d("updateAnimation", "----------------TYPE_AnimationStart");
	    		}
	    		else if(animationType == 308)
	    		{
	    			updateGifView(false);
	    			layout_anim_container.setVisibility(View.INVISIBLE);
	    			Log.d("updateAnimation", "----------------TYPE_AnimationStop");
	    		}
	    		else if(animationType == 304)
	    		{
	    			center_countdown.setVisibility(View.GONE);
	    			layout_anim_container.setVisibility(View.VISIBLE);
	    			if(order.getBOPhase() == TraderEnums.BOOrderPhase.Win)
	    			{
	    				image_state.setVisibility(View.VISIBLE);
	    				image_state.setImageResource(R.drawable.icon_win);
	    				updateGifView(true);
	    			}
	    			else if(order.getBOPhase() == TraderEnums.BOOrderPhase.Lose)
	    			{
	    				image_state.setVisibility(View.VISIBLE);
	    				image_state.setImageResource(R.drawable.icon_lose);
	    				updateGifView(false);
	    			}
	    			else if(order.getBOPhase() == TraderEnums.BOOrderPhase.Draw)
	    			{
	    				image_state.setVisibility(View.VISIBLE);
	    				image_state.setImageResource(R.drawable.icon_tie);
	    				updateGifView(false);
	    			}
	    			else
	    			{
	    				image_state.setVisibility(View.GONE);
	    				updateGifView(false);
	    			}
	    			Log.d("updateAnimation", "----------------TYPE_AnimationResult");
	    		}
	    		else if(animationType == 302)
	    		{
	    			// The "go" sign is shown only during the first 5 seconds after the order time.
	    			if(TimeHelper.getServerTimeInstance().getTime() - order.getTime().getTime() > 5000L)
	    			{
	    				layout_anim_container.setVisibility(View.INVISIBLE);
	    			}
	    			else
	    			{
	    				center_countdown.setVisibility(View.GONE);
	    				image_state.setImageResource(R.drawable.icon_go);
	    				image_state.setVisibility(View.VISIBLE);
	    				layout_anim_container.setVisibility(View.VISIBLE);
	    			}
	    			Log.d("updateAnimation", "----------------TYPE_AnimationCountDown");
	    		}
	    		else if(animationType == 303)
	    		{
	    			layout_anim_container.setVisibility(View.VISIBLE);
	    			image_state.setVisibility(View.GONE);
	    			center_countdown.setVisibility(View.VISIBLE);
	    			if(secondsInFuture > 0)
	    			{
	    				center_countdown.setText("" + secondsInFuture);
	    				Animation anim1 = AnimationUtils.loadAnimation(_activity, R.anim.bo_countdown_last5);
	    				anim1.setAnimationListener(new EffectAnimationListener());
	    				center_countdown.startAnimation(anim1);
	    			}
	    			Log.d("updateAnimation", "----------------TYPE_AnimationLastCountDown");
	    		}
	    		else if(animationType > 304 && animationType < 308)
	    		{
	    			layout_anim_container.setVisibility(View.VISIBLE);
	    			center_countdown.setText("");
	    			Log.d("updateAnimation", "----------------TYPE_AnimationResult -> TYPE_AnimationStop ");
	    		}
	    		else
	    		{
	    			layout_anim_container.setVisibility(View.INVISIBLE);
	    			Log.d("updateAnimation", "----------------TYPE_Other ");
	    		}
	    		
	    		// Brings the visible overlay in front of its sibling views so it is drawn on top
	    		// of them.
	    		if(layout_anim_container.getVisibility() == View.VISIBLE)
	    		{
	    			layout_anim_container.bringToFront();
	    		}
	    	}
	    }
	    
	    /**
	     * Only logs the countdown animation's lifecycle. No state depends on it.
	     */
	    class EffectAnimationListener implements Animation.AnimationListener
	    {
	    	@Override
	    	public void onAnimationEnd(Animation animation) {
	    		Log.d("EffectAnimationListener", "onAnimationEnd(Animation animation)");
	    	}
	    	@Override
	    	public void onAnimationRepeat(Animation animation) {
	    		Log.d("EffectAnimationListener", "onAnimationRepeat(Animation animation)");
	    	}
	    	@Override
	    	public void onAnimationStart(Animation animation) {
	    		Log.d("EffectAnimationListener", "onAnimationStart(Animation animation)");
	    	}
	    }
	    
	    /**
	     * One result row. index is the zero-based position in getBOResultOrders(), and it is shown
	     * to the user as index + 1.
	     */
	    class ResultItemViewHolder
	    {
	    	View view;
			MyTextView text_item_number;
	    	MyTextView text_item_phase;
	    	MyTextView text_item_type;
	    	MyTextView text_item_expirationdate;
	    	MyTextView text_item_price;
	    	MyTextView text_item_timer;
	    	int index;
	    	ResultItemViewHolder(View holder, int index)
	    	{
	    		view = holder;
	    		this.index = index;
	    		text_item_number = (MyTextView) view.findViewById(R.id.text_item_number);
	    		text_item_phase = (MyTextView) view.findViewById(R.id.text_item_phase);
	    		text_item_type = (MyTextView) view.findViewById(R.id.text_item_type);
	    		text_item_expirationdate = (MyTextView) view.findViewById(R.id.text_item_expirationdate);
	    		text_item_price = (MyTextView) view.findViewById(R.id.text_item_price);
	    		text_item_timer = (MyTextView) view.findViewById(R.id.text_item_timer);
	    	}
	    	public void setVisible(boolean isVisible)
	    	{
	    		view.setVisibility(isVisible? View.VISIBLE : View.GONE);
	    	}
	    	public void setTextViewColor(int color)
	    	{
	    		 text_item_number.setTextColor(color);
	    		 text_item_phase.setTextColor(color);
	    		 text_item_type.setTextColor(color);
	    		 text_item_expirationdate.setTextColor(color);
	    		 text_item_price.setTextColor(color);
	    		 
	    	}
    		/**
    		 * Row 0 shows "1 ". In debug builds, the row whose order id matches the active order
    		 * shows "1 *". The timer is blank for a null phase and for Placing, Placed and
    		 * Canceled, and other phases go through updateTimer.
    		 */
    		public void updateView(BOOrder order) {
				text_item_number.setText(""+(index+1) + " ");
				if(TraderSetting.IS_DEBUG() && _controller.get_newOrder().getActiveBOOrder() != null && _controller.get_newOrder().getActiveBOOrder().getId().equals(order.getId()))
				{
					text_item_number.setText(""+(index+1) + " *");
				}
				text_item_phase.setText(order.getBOPhaseString());
				text_item_type.setText(order.getBOTypeString());
				text_item_price.setText(order.getPrice());
				text_item_expirationdate.setText(order.getBOExpirationTate());
				
				if(order.getPhase() == null || order.getPhase() == TraderEnums.Phase.Placing || order.getPhase() == TraderEnums.Phase.Placed || order.getPhase() == TraderEnums.Phase.Canceled)
				{
					text_item_timer.setText("");
				}
				else 
				{
					updateTimer(order);
				}
	    	}
    		
    		/**
    		 * Only an Executed BO phase shows a time, taken from the first hit result: 12 gives
    		 * "12 s" and 0 or less gives blank. It relies on an executed order having at least one
    		 * hit result, because get(0) on an empty list throws.
    		 */
    		public void updateTimer(BOOrder order)
    		{
    			if(order.getBOPhase() != TraderEnums.BOOrderPhase.Executed)
    			{
    				text_item_timer.setText("");
    			}
    			else
    			{
		    		int SecondsInFuture = ((BOOrder.BOHitResult) order.getBOHitResults().get(0)).getSecondsInFuture();
		    		text_item_timer.setText(SecondsInFuture > 0 ? SecondsInFuture+" s" : "");
    			}
    		}
	    }
    	private ResultItemViewHolder resultItemTitle;
		
		class BOOrderItemViewHolder
	    {
	    	View view;
			MyTextView text1;
			MyTextView text2;
			MyTextView text3;
			BOOrderItemViewHolder(View holder)
			{
				view = holder;
				text1 = (MyTextView) view.findViewById(R.id.text1);
				text2 = (MyTextView) view.findViewById(R.id.text2);
				text3 = (MyTextView) view.findViewById(R.id.text3);
			}
			void setTextViewColor(int color)
			{
				text1.setTextColor(color);
				text2.setTextColor(color);
				text3.setTextColor(color);
				
			}
			void updateView(final BOOrder order) 
	    	{	    	
		    	text1.setText(order.Code);
		    	text2.setText(order.getCommissionSum());
		    	text3.setText(order.getRemarkString());
	    	}
	    }
		
		/**
		 * One page per instrument. The list is held by reference, so getCount follows the size of
		 * the shared list. Page fragments are numbered from 1, so position 0 becomes section 1,
		 * whose view gets id 1 and tag "tag1".
		 */
		static class MyPagerAdapter extends FragmentPagerAdapter
		{
			FragmentActivity _context;
			private int mNotifyChildCount = 0;
			private List<Instrument> _instruments;
			private InstrumentRorateView _rorateView;
			BOOrderController _controller;
			
			public MyPagerAdapter(BOOrderController controller, FragmentManager fm, InstrumentRorateView rorateView, List<Instrument> instruments)
			{
				super(fm);
				_instruments = instruments;
				_rorateView = rorateView;
				_controller = controller;
			}
			
			@Override
			public Fragment getItem(int position)
			{
				Log.d("MyCyRorateView", "MyPagerAdapter getItem(int position)" + position);
				DummySectionFragment fragment = new DummySectionFragment();
				Bundle args = new Bundle();
				args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
				fragment.setArguments(args);
				fragment.setController(_controller);
				fragment.setInstrument(_instruments.get(position));
				fragment.set_rorateView(_rorateView);
				// Registers each new page fragment with the pager under its position.
				_rorateView.get_CYRorateView().setObjectForPosition(fragment, position);
				return fragment;
			}
			
			@Override
			public int getCount()
			{
				return _instruments.size();
			}
			
			@Override
			public CharSequence getPageTitle(int position)
			{
				return _instruments.get(position).getDescription();
			}
			
			@Override
			public void notifyDataSetChanged()
			{
				// The counter is set before super runs, because super asks getItemPosition once
				// per page during the refresh.
				mNotifyChildCount = getCount();
				super.notifyDataSetChanged();
			}
			
			// After notifyDataSetChanged, every page is reported as changed once so it gets rebuilt.
			@Override
			public int getItemPosition(Object object)
			{
				// Example with 3 pages: the first 3 calls after a refresh return POSITION_NONE,
				// and later calls fall through to the default answer.
				if(mNotifyChildCount > 0)
				{
					mNotifyChildCount--;
					return POSITION_NONE;
				}
				return super.getItemPosition(object);
			}
		}
		
		/**
		 * Wraps the instrument pager. Callers find a page's view by tag "tag"+(index+1), which
		 * DummySectionFragment sets, and some methods fall back to view id index+1.
		 */
		public static class InstrumentRorateView
		{
			Fragment _fragment;
			BOOrderController _controller;
			MyCyRorateView _CYRorateView;
			List<Instrument> _instruments;
			MyPagerAdapter _myPagerAdapter;
			
			InstrumentRorateView(Fragment context, BOOrderController controller, View holder, List<Instrument> sortedInstruments)
			{
				_fragment = context;
				_controller = controller;
				_CYRorateView = (MyCyRorateView) holder;
				_instruments = sortedInstruments;
				// Uses the owning fragment's child fragment manager, so the page fragments belong
				// to the order fragment.
				_myPagerAdapter = new MyPagerAdapter(_controller, _fragment.getChildFragmentManager(), this, sortedInstruments);
				_CYRorateView.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
				{
					@Override
					public void onPageScrollStateChanged(int state) {
					}
					
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}
					
					@Override
					public void onPageSelected(int position)
					{
						if(_controller.get_ActivityHandler() != null)
						{
							Message msg = _controller.getActivityHandlerMessage(104);
							msg.arg1 = position;
							_controller.get_ActivityHandler().sendMessageDelayed(msg, 100);
						}
					}
				});
				ViewHelper.setViewBgDrawable(_CYRorateView, new ColorDrawable(Color.BLACK));
				_CYRorateView.setAdapter(_myPagerAdapter);
				_CYRorateView.setTransitionEffect(TransitionViewPager.TransitionEffect.CubeOut);
			}
			
			public MyCyRorateView get_CYRorateView()
			{
				return _CYRorateView;
			}
			
			/**
			 * The icon comes from the new order's current instrument, and a null bitmap hides the
			 * image. The adapter is then refreshed so the pages are rebuilt. If the page view
			 * cannot be found, the resulting exception is only logged as a warning.
			 */
			public void updateInstrumentIcon(int selectIndex)
			{
				try
				{
					View currentView = _CYRorateView.findViewWithTag("tag" + (selectIndex + 1));
					if(currentView == null)
					{
						Log.w("BOOrderController2", "updateInstrumentIcon findViewWithTag == null");
						currentView = _CYRorateView.findViewById(selectIndex + 1);
					}
					ImageView image_istrumenticon = (ImageView) currentView.findViewById(R.id.image_istrumenticon);
					Bitmap map = _controller.get_newOrder().getInstrument().getOrCreateIconBitmap();
					if(map != null)
					{
						image_istrumenticon.setVisibility(View.VISIBLE);
						image_istrumenticon.setImageBitmap(map);
					}
					else
					{
						image_istrumenticon.setVisibility(View.GONE);
						image_istrumenticon.setImageResource(R.drawable.transparent);
					}
					_myPagerAdapter.notifyDataSetChanged();
				}
				catch(Exception e)
				{
					Log.w("BOOrderController2", "showCountDownText", e);
				}
			}
			
			/**
			 * Does nothing for a null order. Otherwise a countdown of 5 shows "5" and 0 shows
			 * blank, and the bo_countdown animation restarts on every call.
			 */
			public void showCountDownText(int selectIndex, BOOrder order, int countDown)
			{
				try
				{
					if(order != null)
					{
						View currentView = _CYRorateView.findViewWithTag("tag" + (selectIndex + 1));
						if(currentView == null)
						{
							currentView = _CYRorateView.findViewById(selectIndex + 1);
						}
						TextView title_countdown = (TextView) currentView.findViewById(R.id.title_countdown);
						title_countdown.setText(countDown > 0 ? "" + countDown : "");
						Animation anim1 = AnimationUtils.loadAnimation(_fragment.getActivity(), R.anim.bo_countdown);
						title_countdown.startAnimation(anim1);
						_myPagerAdapter.notifyDataSetChanged();
					}
				}
				catch(Exception e)
				{
					Log.w("BOOrderController2", "showCountDownText", e);
				}
			}
			
			/**
			 * Reads the countdown from the active order's first hit result, if there is one.
			 * Unlike the methods above, a page not found by tag is skipped without the id
			 * fallback. The icon is replaced only when a bitmap exists.
			 */
			public void updateCurView()
			{
				try
				{
					int selectIndex = _controller.get_boInstrumentsSelectIndex();
					BOOrder order = _controller.get_newOrder().getActiveBOOrder();
					int countDown = 0;
					if(order != null && order.getBOHitResults().size() > 0)
					{
						countDown = ((BOOrder.BOHitResult) order.getBOHitResults().get(0)).getSecondsInFuture();
					}
					View currentView = _CYRorateView.findViewWithTag("tag" + (selectIndex + 1));
					if(currentView != null)
					{
						ImageView image_istrumenticon = (ImageView) currentView.findViewById(R.id.image_istrumenticon);
						Bitmap map = _controller.get_newOrder().getInstrument().getOrCreateIconBitmap();
						if(map != null)
						{
							image_istrumenticon.setImageBitmap(map);
						}
						TextView title_countdown = (TextView) currentView.findViewById(R.id.title_countdown);
						title_countdown.setText(countDown > 0 ? "" + countDown : "");
					}
					_myPagerAdapter.notifyDataSetChanged();
				}
				catch(Exception e)
				{
					Log.e("MyCyRorateView", "updateCurView", e);
				}
			}
			
			public void recycle()
			{
				// Calls recycleIcon on every instrument in the shared list.
				for(int i = 0; i < _instruments.size(); i++)
				{
					_instruments.get(i).recycleIcon();
				}
			}
		}
	}
    
	/**
	 * One instrument page in the pager. The instrument, controller and rorate view come from
	 * setters that getItem calls, not from the arguments bundle. If onCreateView runs without
	 * them, the error is caught and logged, and the view is left without its id and tag.
	 */
	public static class DummySectionFragment extends Fragment 
	{
		static public final String ARG_SECTION_NUMBER = "section_number";
		static public final String ARG_COUNTDOWN = "ARG_COUNTDOWN";
		/**
		 * The icon is applied once. Until a usable bitmap exists, each updateView tries again and
		 * shows a white placeholder.
		 */
		private boolean mInstrumentIconHasSet = false;
		private int section_number;
		private ImageView image_instrumentIcon;
		private TextView title_countdown;
		private Instrument instrument;
		private BOOrderController controller;
		
		public void setInstrument(Instrument instrument)
		{
			this.instrument = instrument;
		}
		
		public void setController(BOOrderController controller)
		{
			this.controller = controller;
		}

		private MakeBOOrderViewHolder.InstrumentRorateView _rorateView;
		public MakeBOOrderViewHolder.InstrumentRorateView get_rorateView() {
			return _rorateView;
		}

		public void set_rorateView(
				MakeBOOrderViewHolder.InstrumentRorateView _rorateView) {
			this._rorateView = _rorateView;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			Log.d("MyCyRorateView", getFragmentTag() + " onCreateView()");
			
			View layout_view = inflater.inflate(
					R.layout.layout_boorder_instrumentitem2, container, false);
			try
			{
				section_number  = getArguments().getInt(ARG_SECTION_NUMBER);
				TextView text_instrument = (TextView) layout_view.findViewById(R.id.text_instrument);
				text_instrument.setText(instrument.getDescription());
				ImageView imageView = (ImageView)layout_view.findViewById(R.id.image_istrumenticon);
				TextView countdownView = (TextView)layout_view.findViewById(R.id.title_countdown) ;
				countdownView.setText("");
				
				ImageView image_indicator = (ImageView)layout_view.findViewById(R.id.image_indicator);
				// The arrow appears only when the selector has more than one instrument. With the
				// flag set, page 1 points left and the others point right. Without it, the page
				// whose section equals the size of get_boInstruments() points left. Example with 3
				// instruments: sections 1 and 2 point right and section 3 points left.
				if(controller.get_boInstrumentsForSelector().size() > 1)
				{
					image_indicator.setVisibility(View.VISIBLE);
					if(BOOrderController._Rorate_Indicator_Flag)
					{
						image_indicator.setImageResource(section_number == 1? R.drawable.icon_arrowleft : R.drawable.icon_arrowright);
					}
					else
					{
						image_indicator.setImageResource(section_number == controller.get_boInstruments().size() ? R.drawable.icon_arrowleft : R.drawable.icon_arrowright);
					}
				}
				else
				{
					image_indicator.setVisibility(View.INVISIBLE);
				}
				 
							
				image_instrumentIcon = imageView;
				title_countdown = countdownView;
				Bitmap map = instrument.getOrCreateIconBitmap();
				
				// A bitmap recycled by InstrumentRorateView.recycle can no longer be drawn, so it
				// is treated the same as a missing icon.
				if(map != null && !map.isRecycled())
				{
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(map);
				}
				else
				{
					imageView.setVisibility(View.GONE);
					imageView.setImageResource(R.drawable.transparent);
				}
				// The id and tag both come from the 1-based section number. Section 2 gets id 2
				// and tag "tag2", which InstrumentRorateView looks up for select index 1.
				layout_view.setId(section_number);
				layout_view.setTag("tag"+section_number);
			}  
			catch (Throwable e) 
			{
				Log.e("MyCyRorateView", getFragmentTag() + " onCreateView()", e);
			}
			return layout_view;
		}

		@Override
		public void onResume()
		{
			super.onResume();
			updateView();
			Log.d("MyCyRorateView", getFragmentTag() + " onResume()");
		}
		
		@Override
		public void onDestroy()
		{
			super.onDestroy();						
			Log.d("MyCyRorateView", getFragmentTag() + " onDestroy()");
		}

		public String getFragmentTag()
		{			
			return "DummySectionFragment_" + section_number;
		}
		/**
		 * The countdown shows only on the page whose instrument matches the active order, and only
		 * when that order has hit results and a positive seconds count. Every other page is set to
		 * blank. Errors, such as fields not set by onCreateView, are caught and printed.
		 */
		public void updateView()
		{			
			try
			{
				String textCountdown = "";
				BOOrder order = controller.get_newOrder().getActiveBOOrder();
				if(order != null && order.getInstrument().getId().equals(instrument.getId()) && order.getBOHitResults().size() > 0)
				{
					int countDown = ((BOOrder.BOHitResult) order.getBOHitResults().get(0)).getSecondsInFuture();
					if(countDown > 0)
						textCountdown+=((BOOrder.BOHitResult) order.getBOHitResults().get(0)).getSecondsInFuture();
					
					Log.d("MyCyRorateView", getFragmentTag() + " onDestroy()");
				}
				
				title_countdown.setText(textCountdown);
				
				Log.d("MyCyRorateView", "this.title_countdown() = " + textCountdown);
				
				if(!mInstrumentIconHasSet)
				{
					Bitmap map = instrument.getOrCreateIconBitmap();	
					if(map != null && !map.isRecycled())
					{
						image_instrumentIcon.setImageBitmap(map);
						mInstrumentIconHasSet = true;
					}
					else
					{
						image_instrumentIcon.setImageDrawable(new ColorDrawable(Color.WHITE));
					}
				}
				
				Log.d("MyCyRorateView", getFragmentTag() + " onCreateView()");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Owns the controller and the view holder for the order screen and receives the message codes
	 * listed in getMyMessageWhats.
	 */
	public static class MakeBOOrderFragment extends BaseMsgFragment
	{
		private FragmentActivity _activity;
		private BOOrderController _controller;
		private MakeBOOrder _newBOOrder;
		private View _view;
		private MakeBOOrderViewHolder _viewHolder;
		private final String _handlerCallBackKey;
		private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack;
		
		public MakeBOOrderFragment()
		{
			_handlerCallBackKey = "MakeBOOrderFragmentCallBackKey";
			// The callback is registered under a fixed key. 10002 refreshes all price views unless
			// the controller's alert dialog is showing, and cancels the submit dialog with the
			// price-changed reason when the order reports isDQCancelByPriceChange. 10010 refreshes
			// the chart WebView. 10015 lets the controller process the order update before the
			// holder redraws.
			_handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this, _handlerCallBackKey)
			{
				@Override
				public void handleMessage(Message msg)
				{
					try
					{
						Log.d(TAG, " handleBaseMessage what =  " + msg.what);
						switch(msg.what)
						{
							case 10002:
								if(_viewHolder != null && _controller != null && !_controller.mAlertDialogIsShow())
								{
									_controller.updateAllViewsPriceShow();
								}
								if(_controller != null && _newBOOrder.isDQCancelByPriceChange())
								{
									_controller.cancelSubmitDialog(R.string.CancelReason_PriceChanged);
								}
								break;
							case 10010:
								if(_controller != null)
								{
									_controller.refreshChartWebViewOnChartDataGoted();
								}
								break;
							case 10015:
								if(_controller != null)
								{
									Log.d(TAG, "onBOOrderUpdate()");
									_controller.onBOOrderUpdate();
								}
								if(_viewHolder != null)
								{
									_viewHolder.updateView();
								}
								break;
							default:
								break;
						}
					}
					catch(Exception e)
					{
						Log.d(TAG, "handleBaseMessage  ", e);
					}
				}
			};
		}
		
		public static MakeBOOrderFragment newInstance(Bundle args)
		{
			MakeBOOrderFragment f = new MakeBOOrderFragment();
			f.setArguments(args);
			return f;
		}
		
		/**
		 * Takes the application's shared pending BO order. If building the controller fails, the
		 * error is logged and the activity is finished. _controller stays null, so onCreateView
		 * returns a bare view and onResume returns early.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			_activity = getActivity();
			try
			{
				_newBOOrder = TraderApplication.getTrader().getTraderData().getNewBOOrder();
				_controller = new BOOrderController(_activity, _newBOOrder);
				Log.d("MakeBOOrderFragment", " MakeBOOrderFragment onCreate ");
			}
			catch(Exception e)
			{
				TraderLog.e(TAG, "onCreate(Bundle savedInstanceState)", e);
				_activity.finish();
			}
		}
		
		@Override
		public void onStart()
		{
			super.onStart();
			Log.d("MakeBOOrderFragment", " MakeBOOrderFragment onstart() ");
		}
		
		@Override
		public void onResume()
		{
			super.onResume();
			Log.d("MakeBOOrderFragment", " MakeBOOrderFragment onResume() ");
			// Skips the update when creation failed. The controller starts before the holder
			// redraws, so the view reads state after the controller's start.
			if(_controller == null || _viewHolder == null) return;
			_controller.onStart();
			_viewHolder.updateView();
		}
		
		@Override
		public void onStop()
		{
			super.onStop();
			Log.d("MakeBOOrderFragment", " MakeBOOrderFragment onStop() ");
			if(_controller != null)
			{
				_controller.onStop();
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.fragment_makeboorder, container, false);
			_view = view;
			ViewHelper.setViewBgDrawable(view, MyTheme.getLightBgDrawable());
			// Without a controller, only the themed background is applied. Otherwise the holder is
			// built and handed to the controller, which uses it to drive later redraws.
			if(_controller == null) return view;
			_viewHolder = new MakeBOOrderViewHolder(_view, _newBOOrder, this, _controller);
			_controller.set_viewHolder(_viewHolder);
			return view;
		}
		
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			Log.d("MakeBOOrderFragment", " MakeBOOrderFragment onDestroy() ");
			// The controller is destroyed and set to null, so message callbacks arriving later
			// skip controller work. Destroying this fragment also finishes its activity, which
			// closes the screen.
			if(_controller != null)
			{
				_controller.onDestroy();
				_controller = null;
			}
			getActivity().finish();
		}
		
		@Override
		public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack()
		{
			return _handlerCallBack;
		}
		
		@Override
		public Integer[] getMyMessageWhats()
		{
			// Lists the three codes that the constructor's callback switch handles.
			return new Integer[]{10002, 10015, 10010};
		}
	}
}
