/*
 * Hosts a quote detail fragment in a title-less activity and keeps its table in step with the
 * application's shared Quotes object. The activity adds the fragment only on first creation. When
 * the device is not in portrait and auto-rotate is on, pressing back shows a toast instead of
 * leaving. The fragment takes Quotes from the application in onCreate and builds a pad or phone
 * header and adapter in initQuote2. It refreshes the table on message 10002, finishes the activity
 * on a configuration change to portrait, and sets the quote type back to 0 when destroyed.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.data.QuoteDetailAdapter;
import com.zenviro.trader.data.Quotes;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyTextView;
import com.zenviro.trader.widget.MyToast;

public class ListQuotesDetailActivity extends BaseFragmentActivity 
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.fragment_contain);

		QuotesDetailFragment newOrderFragment = null;

		Bundle b = getIntent().getExtras();
		// The intent extras become the fragment's arguments; a new fragment is built on every
		// onCreate, but it is added only when there is no saved state, under the back-stack name
		// QuotesDetail.
		newOrderFragment = QuotesDetailFragment.newInstance(b);
		FragmentManager fm = getSupportFragmentManager();

		
		if (savedInstanceState == null)
			fm.beginTransaction()
					.add(R.id.fragment_container, newOrderFragment)
					.addToBackStack("QuotesDetail")
					.commit();	
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		Configuration Config=getResources().getConfiguration();
		Log.i("QuotesDetailFragment", "ListQuotesDetailActivity onKeyDown(int keyCode, KeyEvent event) Config.orientation == " + Config.orientation);
        boolean ret = false;
        // Back is consumed while auto-rotate is enabled and the screen is not portrait, so the
        // user leaves by turning the device; the fragment's onConfigurationChanged then finishes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && TraderFunc.getAutoRotateEnable(this) && Config.orientation != Configuration.ORIENTATION_PORTRAIT) {
        	
        	MyToast.makeText(this, R.string.str_for_exit_port, Toast.LENGTH_SHORT).show();
        	ret = true;
        }
        		
        // Every other key, and back in portrait or with auto-rotate off, goes to the default
        // handling.
        if (!ret) 
            ret = super.onKeyDown(keyCode, event);	
        
        return ret;
    }
	/**
	 * Detail view over the shared Quotes object, with a header row whose horizontal scroll follows
	 * touches on both the header and the list.
	 */
	public static class QuotesDetailFragment extends BaseMsgFragment {
		private String TAG = "QuotesDetailFragment";

		private Activity mActivity;

		private View mView;
		private ListView mListView2;

		private View mHead;

		private Quotes mQuotes = null;
		private QuoteDetailAdapter mAdapter2 = null;

		private Boolean isPad = null;

		private final String _handlerCallBackKey = "QuotesDetailFragmentCallBackKey";

		
		private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this, _handlerCallBackKey){
			@Override
			public void handleMessage(Message msg)
	        {
	        	try
	        	{
	           	 Log.d(TAG," handleBaseMessage what =  " + msg.what );
	           	 switch(msg.what)
	           	 {
	           	// Reloads the shared Quotes, then tells the adapter, which that same Quotes object
	           	// created, to redraw; an exception here, such as one raised before the adapter
	           	// exists, is caught and logged below.
	           	case 10002:
	       			mQuotes.update();
	       			mAdapter2.notifyDataSetChanged();
	           			 Log.i(TAG,"Quotes TraderPreferences.ACTION_NAME_QUOTATION");
	           		 break;
	           	default:
	           		break;	 
	           	 }
	           		
	        	}
	        	catch(Exception e)
	        	{
	        		 Log.d(TAG,"handleBaseMessage  ", e);
	        	}	
	        }
					
		};	
		
		 
		
		@Override
		public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {			
			return _handlerCallBack;
		}

		@Override
		public Integer[] getMyMessageWhats() {

			Integer[] whats={10002
					};
			return whats;
		}
		
		
		public static QuotesDetailFragment newInstance(Bundle args) {
			QuotesDetailFragment f = new QuotesDetailFragment();
			f.setArguments(args);
			return f;
		}

		
		public void onCreate(Bundle savedInstanceState){

			
			Log.i(TAG, "Fragment-->onCreate");
			super.onCreate(savedInstanceState);

			mActivity = getActivity();

			// updateInstrument and update run each time the fragment is created, before
			// onCreateView builds the adapter from these Quotes.
			mQuotes = TraderApplication.getTrader().mTraderData.getQuotes();
			mQuotes.updateInstrument();
			mQuotes.update();

		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		
		
			// The layout is chosen by device type, and the same cached check later decides how the
			// header and adapter are set up.
			int maincontent = getIsPad() ? R.layout.fragment_quote2_pad
					: R.layout.fragment_quote2;
			
			View view = inflater.inflate(maincontent, container, false);
			initQuote2(view);
			return view;
		}

		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			Log.i(TAG, "Fragment-->onConfigurationChanged(Configuration newConfig)");
			super.onConfigurationChanged(newConfig);
			Log.i(TAG, "newConfig.orientation == " + newConfig.orientation );
			// Turning to portrait ends the whole activity instead of relaying out; landscape with
			// quote type 1 only logs.
			if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
			{
				Log.i(TAG, "Fragment-->onConfigurationChanged(Configuration newConfig) mQuotes.getQuoteType() == 1 ");
				mActivity.finish();
				Log.i(TAG, "onConfigurationChanged finish this.mActivity.finish()");
			}
			else if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && mQuotes.getQuoteType() == 1 )
			{
				TraderLog.d(TAG,"mQuotes.getQuoteType() == 1 && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE");
			}
		}
		
		@Override
		public void onStop() {
				super.onStop();
		}

		@Override
		public void onDestroy() {
			Log.i(TAG, "Fragment-->onDestroy");
			super.onDestroy();
			// The Quotes object comes from the application rather than this fragment, so a
			// non-zero quote type is reset to 0 on destroy.
			if (mQuotes != null && mQuotes.getQuoteType() != 0) {
					mQuotes.setQuoteType(0);
			}
		}

		/**
		 * Runs the device check once and caches the answer; it uses mActivity, so it gives a valid
		 * result only after onCreate has run.
		 */
		public boolean getIsPad() {
			if (isPad != null)
				return isPad;

			isPad = Boolean.valueOf(TraderFunc.isPadDevices(mActivity));
			return isPad;
		}

		

		/**
		 * Passes each touch to the header's horizontal scroller, then returns false so the touched
		 * view still handles the event itself.
		 */
		@SuppressLint("ClickableViewAccessibility")
		class ListViewAndHeadViewTouchLinstener implements
				View.OnTouchListener 
		{

			public boolean onTouch(View arg0, MotionEvent arg1) 
			{
				// 当在列头 和 列表上 touch 时，都能横向滚动
				HorizontalScrollView headSrcrollView = (HorizontalScrollView) mHead
						.findViewById(R.id.horizontalScrollView1);
				headSrcrollView.onTouchEvent(arg1);
				return false;
			}
		}
		
		
	private void initQuote2(View view ) 
	{
		mView = view;
		
		MyTheme.setMainBg(mView);
		mListView2 = (ListView) mView.findViewById(R.id.listView2);

		mHead = mView.findViewById(R.id.head);
			
		// The pad layout styles every MyTextView directly inside the header. The phone layout
		// styles the name cell and the cells of the inner quote-item row, and adds a one-pixel
		// list divider.
		if( getIsPad() )
		{
			LinearLayout headBar = (LinearLayout) mHead;
			ViewHelper.setViewBgDrawable(headBar, MyTheme.getItemTileDrawable());
			for( int i = 0; i < headBar.getChildCount(); i++)
			{
				View child = headBar.getChildAt(i);
				if( child instanceof MyTextView )
				{
					( (MyTextView)child ).setMyStyle(1);
				}
			}
					
		}
		else
		{
			mListView2.setDivider(MyTheme.getListDivDrawble());
			mListView2.setDividerHeight(1);
					
			ViewHelper.setViewBgDrawable(mHead, MyTheme.getItemTileDrawable());
			
			View child = mHead.findViewById(R.id.text_item_quote_name);
			if( child instanceof MyTextView )
			{
				((MyTextView)child ).setMyStyle(1);
			}
			
			LinearLayout headBar = (LinearLayout) mHead
								.findViewById(R.id.layout_quote_item);
				
			for( int i = 0; i < headBar.getChildCount(); i++)
			{
				child = headBar.getChildAt(i);
				if( child instanceof MyTextView )
				{
					( (MyTextView)child ).setMyStyle(1);
				}
			}
		}
		// Only the phone layout forwards touches to the header scroller and hands the header view
		// to its adapter; the pad adapter is given a row layout instead.
		if (getIsPad()) 
		{
				mAdapter2 = mQuotes.createQuoteDetailAdapterForPad(mActivity,
						R.layout.item_list_quote2_pad);
				Log.i("MY_TEST","this.getIsPad()");
		} 
		else 
		{		
					// 呼应ListViewAndHeadViewTouchLinstener()，使之可以滑动
					mListView2.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());

					mHead.setFocusable(true);
					mHead.setClickable(true);
					mHead.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());

					ViewHelper.setViewBgDrawable(mHead, MyTheme.getItemTileDrawable());
					
					mAdapter2 = mQuotes.createQuoteDetailAdapter(mActivity, mHead);
		}

		mListView2.setAdapter(mAdapter2);
			
	}

	}




}
