/*
 * Shows the account's live quote list in a fragment and turns a tap on a row into an order screen,
 * or into a message saying why trading is blocked. Row taps, per-side price taps and long presses
 * look up the instrument id stored in the adapter row, and NewOrderTypes checks it for a normal
 * order and a binary-option (BO) order. The side from the last tap is kept in mBuySellSetting, and
 * createNewOrder reads it, so a side must be set before the order is built. Message codes 10002
 * and 10005 refresh prices or the instrument list. A counterparty that is not yet enabled goes
 * through an agreement dialog, and the agreement is signed in a background task.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.MakeBOOrder;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.Quotes;
import com.zenviro.trader.data.QuotesAdapter;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.InstrumentMarket;
import com.zenviro.trader.message.OrganizationInformation;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.SampleTask;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Hosts QuotesFragment in the fragment_contain layout. Because the fragment is added with
 * addToBackStack, the first back press pops the fragment and leaves the empty container before the
 * activity itself is left.
 */
public class ListQuotesActivity extends BaseFragmentActivity {

	static final String TAG = "ListQuotesActivity";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.fragment_contain);

		// The launching intent's extras, which may be null, become the fragment's arguments as
		// they are.
		Bundle args = getIntent().getExtras();
		QuotesFragment newfragment = QuotesFragment.newInstance(args);
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager restores the earlier fragment, so a new one is
		// added only on first creation and the instance from the line above is then just dropped.
		if (savedInstanceState == null)
			fm.beginTransaction()
					.add(R.id.fragment_container, newfragment)
					.addToBackStack("QuotesFragment")
					.commit();


	}


	/**
	 * Quote list screen that owns the adapter and the order-entry logic, and refreshes when the
	 * message manager delivers the codes from getMyMessageWhats.
	 */
	public static class QuotesFragment extends BaseMsgFragment implements MenuTraderController.ICounterPartyChangeListener {
		//数据逻辑
		private Activity mActivity;
		/**
		 * Log calls inside the fragment use this tag, which shadows the activity's TAG.
		 */
		private String TAG = "QuotesFragment";
		/**
		 * Taken from the application-wide trader data in onCreate, so this screen shares the
		 * Quotes object instead of building its own.
		 */
		private Quotes mQuotes = null;
		private QuotesAdapter mAdapter = null;
		boolean isPortLayout = true;
		/**
		 * Side requested by the most recent tap. showAllPlaceTypes and onQuoteItemBOClick do not
		 * reset it, so they build orders with whatever value the last tap left.
		 */
		private BuySellSetting mBuySellSetting = BuySellSetting.Unlimited;


		public static QuotesFragment newInstance(Bundle args) {
			QuotesFragment f = new QuotesFragment();
			f.setArguments(args);
			return f;
		}

		//界面逻辑
		private View mView;
		private ListView mListView;

		/**
		 * Local handler codes; 10002 and 10005 arrive through the message manager callback
		 * instead.
		 */
		private final int MSG_CHECK_WIDTH = 10;
		private final int MSG_ShowAllPlaceType = 11;

		/**
		 * A no-argument Handler binds to the looper of the thread that constructs the fragment,
		 * which is the UI thread when built from the activity's onCreate, so onHandleMsg can touch
		 * views.
		 */
		private final Handler mHandle = new Handler() {
			public void handleMessage(android.os.Message msg) {
				onHandleMsg(msg);
			}
		};

		/**
		 * MSG_CHECK_WIDTH reads the width of the ask/bid text in the first visible row. A missing
		 * row or view throws, and the catch just leaves the stored width as it was.
		 */
		private void onHandleMsg(android.os.Message msg) {
			if (msg.what == MSG_CHECK_WIDTH) {
				if (mAdapter != null) {
					try {
						View v = mListView.getChildAt(0);
						View tv = v.findViewById(R.id.text_item_quote_askbid);
						int w = tv.getWidth();
						// A width of 100 px or less, such as 0 before layout, is ignored. A width
						// of 240 is stored and the list is redrawn.
						if (w > 100) {
							mAdapter.list_View_Width = w;
							mAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {

					}
				}
			} else if (msg.what == MSG_ShowAllPlaceType) {
				// arg1 carries the row position, and there is no anchor view for a message toast.
				showAllPlaceTypes(null, msg.arg1);
			}
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);

			// On the pad UI, with no price rows and quote type 0, turning to landscape opens the
			// detail screen. Setting the quote type to 1 then fails the type-0 check in
			// isPriceStyle2ShowEnable, so a later rotation does not open it again.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (isPriceStyle2ShowEnable()) {
					Intent intent = new Intent();
					intent.setClass(mActivity, ListQuotesDetailActivity.class);
					mActivity.startActivity(intent);
					mQuotes.setQuoteType(1);
				}
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			Log.i(TAG, "Fragment-->onCreate");
			super.onCreate(savedInstanceState);

			// Refreshes the instrument list and then the prices before any view exists, so the
			// adapter made in initQuote starts from current data.
			mQuotes = TraderApplication.getTrader().mTraderData.getQuotes();
			mQuotes.updateInstrument();
			mQuotes.update();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			Log.i(TAG, "Fragment-->onCreateView");
			View v = inflater.inflate(R.layout.fragment_quote, container, false);
			mView = v;
			// mActivity is first set here, so toasts, dialogs and order screens started from this
			// fragment depend on onCreateView having run.
			mActivity = getActivity();

			initQuote();

			return v;
		}

		@Override
		public void onResume() {
			Log.i(TAG, "Fragment-->onResume");
			super.onResume();

			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			// The 100 ms delay lets the list lay out its rows before their width is read. It is
			// posted again on every resume.
			mHandle.sendMessageDelayed(
					mHandle.obtainMessage(MSG_CHECK_WIDTH), 100);
		}

		@Override
		public void onDestroy() {
			Log.i(TAG, "Fragment-->onDestroy");

			super.onDestroy();
		}

		private boolean isPriceStyle2ShowEnable() {
			return TraderSetting.isPadUIEnable()
					&& TraderApplication.getTrader().getSettings().getPriceRow() <= 0
					&& mQuotes != null
					&& mQuotes.getQuoteType() == 0;
		}

		@Override
		public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
			return _handlerCallBack;
		}

		@Override
		public Integer[] getMyMessageWhats() {
			// Codes this fragment subscribes to; each is handled in _handlerCallBack.
			return new Integer[]{10005, 10002};
		}

		private final String _handlerCallBackKey = "QuotesFragmentCallBackKey";
		/**
		 * 10002 refreshes prices and 10005 refreshes the instrument list, each followed by a
		 * redraw. Any exception, such as a null adapter before the view exists, is logged so one
		 * failed refresh does not escape the callback.
		 */
		private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this, _handlerCallBackKey) {
			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					Log.d(TAG, " handleBaseMessage what =  " + msg.what);
					switch (msg.what) {
						case 10002:
							mQuotes.update();
							mAdapter.notifyDataSetChanged();
							break;
						case 10005:
							{
								mQuotes.updateInstrument();
								mAdapter.notifyDataSetChanged();
							}
							break;
					}
				} catch (Exception ex) {
					Log.d(TAG, "handleBaseMessage  ", ex);
				}
			}
		};

		private void showInstrumentMessage(View view, int i) {
			showInstrumentMessage(view, getString(i));
		}

		/**
		 * With an anchor view, the toast sits at the top with offsets equal to the view's screen
		 * position: a view at (20, 300) gives offsets 20 and 300. Without one it uses the default
		 * placement.
		 */
		private void showInstrumentMessage(View view, String messString) {
			Toast toast = MyToast.makeTextWithIcon(mActivity, messString, Toast.LENGTH_SHORT);
			if (view != null) {
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				int x = location[0];
				int y = location[1];
				toast.setGravity(Gravity.TOP, x, y);
			}
			toast.show();
		}


		/**
		 * Wires the list. A row tap places an order with no fixed side. A long press offers an
		 * order-type menu only when the account has binary options. Style2 adds per-side buy/sell
		 * taps, and the default style adds a price-panel tap.
		 */
		private void initQuote() {
			mListView = (ListView) mView.findViewById(R.id.listView1);
			ViewHelper.setViewBgDrawable(mListView, MyTheme.getLightBgDrawable());
			if (TraderSetting.IsDefaultStyle()) {
				setSloganView();
			}
			mAdapter = mQuotes.createQuotesAdapter(mActivity);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onQuoteItemPlaceClick(view, position);
				}
			});


			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Returning false leaves the long press unconsumed when the account has no
					// binary options.
					boolean ret = false;
					Log.d(TAG, "onItemLongClick(AdapterView<?> parent, View view, int position, long id) view.id = " + view.getId());
					if (TraderApplication.getTrader().getAccount().isBinaryOptionExist()) {
						ret = true;
						showAllPlaceTypes(view, position);
					}
					return ret;
				}
			});

			if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
				mAdapter.setClickListener(new QuotesAdapter.OnPriceClickListener() {
					@Override
					public boolean onBuySellClick(View v, int position, boolean IsBuy) {
						Log.d("QuotesClick", "position = " + position + ", IsBuy = " + IsBuy);
						onQuoteItemPlaceClick(v, position, IsBuy);
						return true;
					}
				});
			}
			if (TraderSetting.IsDefaultStyle()) {
				mAdapter.setPricePanelClickListener(new QuotesAdapter.OnPricePanelClickListener() {
					@Override
					public boolean onPricePanelClick(View v, int position) {
						return OnPricePanelClick(v, position);
					}
				});
			}
		}

		/**
		 * Shows the slogan strip only when organization info exists with a non-empty slogan. Each
		 * label line is joined as label, colon, content, so "Tel" and "123" give "Tel:123".
		 */
		private void setSloganView() {
			View layoutSlogen = mView.findViewById(R.id.layout2);
			Account account = TraderApplication.getTrader().getAccount();
			OrganizationInformation oi = account.getOrganizationInfo();
			if (oi != null && !MyStringHelper.isNullOrEmpty(oi.Slogan)) {
				layoutSlogen.setVisibility(View.VISIBLE);
				TextView t0 = (TextView) layoutSlogen.findViewById(R.id.text);
				TextView t1 = (TextView) layoutSlogen.findViewById(R.id.text1);
				TextView t2 = (TextView) layoutSlogen.findViewById(R.id.text2);
				t0.setText(oi.Slogan);
				t1.setText(oi.Label + ":" + oi.LabelContent);
				t2.setText(oi.Label2 + ":" + oi.Label2Content);
				ViewHelper.setViewBgDrawable(layoutSlogen, MyTheme.getSloganBGDrawable());
				int color = MyTheme.getSloganTextColor();
				t0.setTextColor(color);
				t1.setTextColor(color);
				t2.setTextColor(color);
			} else {
				layoutSlogen.setVisibility(View.GONE);
			}
		}

		/**
		 * Builds a menu holding only the order kinds the instrument currently allows. The normal
		 * entry needs code 0 and a built order, and the BO entry needs a built BO order. With
		 * neither, nothing is shown.
		 */
		private void showAllPlaceTypes(View view, int position) {
			HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItem(position);
			if (item != null) {
				UUID instrumentId = (UUID) item.get("id");
				if (instrumentId != null) {
					NewOrderTypes newOrderTypes = createNewOrder(instrumentId);

					final ArrayList<OrderType> OrderTypes = new ArrayList<OrderType>();
					if (newOrderTypes._newOrderCode == 0 && newOrderTypes._newOrder != null) {
						OrderTypes.add(new OrderType(OrderType.TYPE_NORMAL, getString(R.string.Place)));
					}
					if (newOrderTypes._makeBOorder != null) {
						OrderTypes.add(new OrderType(OrderType.TYPE_BO, getString(R.string.OrderType_BinaryOption)));
					}
					if (OrderTypes.size() <= 0) {
						return;
					}
					// Menu indexes match OrderTypes indexes, so "which" in the click handler picks
					// the same entry. For example, with only BO allowed there is one item, and
					// which 0 is TYPE_BO.
					String[] items = new String[OrderTypes.size()];
					for (int i = 0; i < items.length; i++) {
						items[i] = OrderTypes.get(i).name;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.OrderType);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							OrderType orderType = OrderTypes.get(which);
							if (orderType.type == OrderType.TYPE_NORMAL) {
								// The normal choice reruns the whole row-tap path, including the
								// counterparty check. The null view puts any message toast at the
								// default position.
								onQuoteItemPlaceClick(null, position);
							} else if (orderType.type == OrderType.TYPE_BO) {
								onQuoteItemBOClick(dialog, null, position);
							}

						}
					});
					builder.setPositiveButton(R.string.Cancel, null);

					AlertDialog dilalog = builder.create();
					dilalog.setCanceledOnTouchOutside(true);
					dilalog.show();
				} else {
					// A row without an instrument id only produces a message.
					showInstrumentMessage(view, R.string.InstrumentIsNotAccepting);
				}

				Log.e(TAG, "############################# showAllPlaceTypes ");
			}
		}

		private void onQuoteItemPlaceClick(View view, int position) {
			onQuoteItemPlaceClick(view, position, null);
		}

		/**
		 * Resolves the row to its instrument and blocks trading when its counterparty is not
		 * enabled: employees get a toast, and others get the agreement dialog. Otherwise it sets
		 * the side, builds the orders, and opens the normal order screen first, the BO screen
		 * second, or else a message. A null isClickLeftPlace means a plain row tap.
		 */
		private void onQuoteItemPlaceClick(View view, int position, Boolean isClickLeftPlace) {
			try {
				HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItem(position);
				if (item != null) {
					UUID instrumentId = (UUID) item.get("id");
					Instrument instrument = TraderApplication.getTrader().getAccount().getInstrumentById(instrumentId);

					InstrumentMarket.CounterParty counterParty = instrument.getCounterParty();
					if (counterParty != null) {
						boolean isTypeEnable = counterParty.isTypeEnable();
						if (!isTypeEnable) {
							Log.d(TAG, "isCounterPartyTypeEnable = false");
							if (TraderApplication.getTrader().getAccount().isEmployee()) {
								Toast.makeText(mActivity, R.string.DisallowTrade, Toast.LENGTH_LONG).show();
							} else {
								showAgreeDialog(counterParty);
							}
							return;
						} else {
							Log.d(TAG, "isCounterPartyTypeEnable = true");
						}
					}


					// Which side is "buy" depends on the instrument's price orientation
					if (isClickLeftPlace != null) {
						// XOR picks the side. A left tap (true) on an instrument with IsNormal
						// true gives Sell. The same tap with IsNormal false gives Buy. A right tap
						// (false) with IsNormal true gives Buy.
						mBuySellSetting = (isClickLeftPlace ^ instrument.IsNormal) ? BuySellSetting.Buy : BuySellSetting.Sell;
					} else {
						mBuySellSetting = BuySellSetting.Unlimited;
					}

					mNewOrderTypes = createNewOrder(instrumentId);
					if (mNewOrderTypes._newOrder != null
							&& MyStringHelper.isNullOrEmpty(mNewOrderTypes._newOrderDisableMsg)) {
						TraderApplication.getTrader().startNewOrderActivity(mActivity, mNewOrderTypes._newOrder);
					} else if (mNewOrderTypes._makeBOorder != null
							&& MyStringHelper.isNullOrEmpty(mNewOrderTypes._makeBOOrderDisableMsg)) {
						TraderApplication.getTrader().startBOOrderActivity(mActivity, mNewOrderTypes._makeBOorder);
					} else {
						// When neither order can be opened, the normal order's reason is shown,
						// even if only the BO order carried a different one.
						showInstrumentMessage(view, mNewOrderTypes._newOrderDisableMsg);
					}
				}
			} catch (ClassCastException e) {
				Log.e(TAG, "ClassCastException" + e.getMessage());
			} catch (Exception e) {
				showInstrumentMessage(view, R.string.TransactionError_TransactionCannotBeExecuted);
				Log.e(TAG, "onQuoteItemClick Exception", e);
			}
		}

		/**
		 * Opens only the BO order screen. It skips the counterparty check done on a row tap, and
		 * shows the BO reason when the order is unavailable.
		 */
		private void onQuoteItemBOClick(DialogInterface dialog, View view, int position) {
			try {
				HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItem(position);
				if (item != null) {
					UUID instrumentId = (UUID) item.get("id");

					mNewOrderTypes = createNewOrder(instrumentId);

					if (mNewOrderTypes._makeBOorder != null
							&& MyStringHelper.isNullOrEmpty(mNewOrderTypes._makeBOOrderDisableMsg)) {
						TraderApplication.getTrader().startBOOrderActivity(mActivity, mNewOrderTypes._makeBOorder);
					} else {
						showInstrumentMessage(view, mNewOrderTypes._makeBOOrderDisableMsg);
					}
				}
			} catch (Exception e) {
				showInstrumentMessage(view, R.string.TransactionError_TransactionCannotBeExecuted);
				Log.e(TAG, "onQuoteItemClick Exception", e);
			}
		}

		/**
		 * Single-price instruments open the price-row dialog when the account has price rows, and
		 * only that case returns true. Two-price instruments go through the normal row-tap path
		 * but still return false.
		 */
		private boolean OnPricePanelClick(View view, int position) {
			boolean ret = false;
			try {
				HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItem(position);
				if (item != null) {
					UUID instrumentId = (UUID) item.get("id");
					Instrument instrument = TraderApplication.getTrader().getAccount().getInstrumentById(instrumentId);
					if (instrument.getIsSinglePrice()) {
						if (instrument.getAccount().getSettings().getPriceRow() > 0) {
							ListPriceRowFragment.ShowPriceRowDialog((FragmentActivity) mActivity, instrument);
							ret = true;
						}
					} else {
						onQuoteItemPlaceClick(view, position);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "onQuoteItemClick Exception", e);
			}
			return ret;
		}


		/**
		 * Opens the URL in whatever app handles ACTION_VIEW. startActivity throws
		 * ActivityNotFoundException when none does, and only the WebView caller catches it.
		 */
		private void showWebviewWithUrl(String url) {
			Context context = mActivity;
			Intent intent = new Intent();
			intent.setData(Uri.parse(url));
			intent.setAction(Intent.ACTION_VIEW);
			context.startActivity(intent);
		}

		@SuppressLint("InflateParams")
		private void showAgreeDialog(final InstrumentMarket.CounterParty counterParty) {
			LayoutInflater factory = LayoutInflater.from(mActivity);
			View view = factory.inflate(R.layout.layout_dialog_agreecounter, null);
			TextView text1 = (TextView) view.findViewById(R.id.text1);
			text1.setText(counterParty.getAgreementUrl());
			text1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			text1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showWebviewWithUrl(counterParty.getAgreementUrl());
				}
			});
			WebView webview_agree = (WebView) view.findViewById(R.id.webview_agree);

			InitWebView(webview_agree, counterParty);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(view);
			builder.setNegativeButton(R.string.Cancel, null);
			builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onSignAgreementProcess(counterParty);
				}
			});

			AlertDialog dilalog = builder.create();
			dilalog.setCanceledOnTouchOutside(true);
			dilalog.show();
		}

		@SuppressLint({"SetJavaScriptEnabled", "NewApi", "JavascriptInterface"})
		void InitWebView(WebView webView, final InstrumentMarket.CounterParty counterParty) {
			// The shared chart settings come first, so the interface and clients below are set on
			// a configured view.
			TraderFunc.initChartWebViewSetting(webView);

			// The interface is attached before the first load, and every frame of a page gets it.
			// Before API 17 that exposes every public method (getClass too), so it is attached only
			// from API 17 on, where a page reaches just the methods marked @JavascriptInterface.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				webView.addJavascriptInterface(counterParty, "counterParty");
			// Clearing the cache, including disk files, makes the agreement load fresh from the
			// network.
			webView.clearCache(true);

			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView WebView, int Progress) {

				}
			});

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Same-origin links load inside the dialog with the interface still attached.
					// Any other link opens in an external viewer, and the interface is removed
					// from the WebView's next load on (a removal does not reach a loaded page).
					if (isSameOrigin(url, counterParty.getAgreementUrl())) {
						return false;
					}
					view.removeJavascriptInterface("counterParty");
					try {
						showWebviewWithUrl(url);
					} catch (Exception e) {
						Log.e(TAG, "shouldOverrideUrlLoading Exception", e);
					}
					return true;
				}

				@Override
				public void onLoadResource(WebView view, String url) {
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {

				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// The interface is re-checked after every load; the change takes effect from the
					// next load, as the page that has just finished keeps what it was loaded with.
					if (isSameOrigin(url, counterParty.getAgreementUrl())) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
							view.addJavascriptInterface(counterParty, "counterParty");
					} else {
						view.removeJavascriptInterface("counterParty");
					}
				}

			});


			// Loading comes last, after both clients are set, so even the first navigation passes
			// through shouldOverrideUrlLoading and onPageFinished.
			webView.loadUrl(counterParty.getAgreementUrl());
		}

		private static boolean isSameOrigin(String url, String baseUrl) {
			if (url == null || baseUrl == null) {
				return false;
			}
			Uri a = Uri.parse(url);
			Uri b = Uri.parse(baseUrl);
			return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
					&& a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
					&& a.getPort() == b.getPort();
		}

		/**
		 * Only one signing task runs at a time; starting another cancels the earlier one first.
		 */
		private SampleTask taskSignAgreement = null;

		/**
		 * Sends the sign-agreement request off the UI thread, then reads isTypeEnable again. It
		 * reports success only if the counterparty is enabled afterwards. Any exception gives
		 * FAILED, and the result toast runs back on the UI thread. The user must tap the row again
		 * to place the order.
		 */
		private void onSignAgreementProcess(final InstrumentMarket.CounterParty counterParty) {
			if (taskSignAgreement != null) {
				taskSignAgreement.cancel(true);
			}
			taskSignAgreement = new SampleTask(mActivity) {
				@Override
				public void onPostExecuteResult(TaskResult result) {
					Toast.makeText(mActivity, result == TaskResult.OK ? R.string.AllowTrade : R.string.counterparty_activateTradeFailed, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onTaskCancelled() {

				}

				@Override
				protected TaskResult _doInBackground(TaskParams... params) {
					TaskResult res = TaskResult.FAILED;
					try {

						SampleRequest sr = SampleRequest.SignAgreementRequest(counterParty);
						sr.onRequest();
						boolean isTypeEnable = counterParty.isTypeEnable();
						if (isTypeEnable) {
							res = TaskResult.OK;
						}
					} catch (Exception ex) {
						Log.e(TAG, "SignAgreementRequest() Exception", ex);
					}

					return res;
				}
			};
			taskSignAgreement.executeTask();
		}

		/***************************************能否挂单，委托单，一级操作码*/
		static class OrderType {
			public static final int TYPE_NORMAL = 0;
			public static final int TYPE_BO = 1;
			int type;
			String name;

			OrderType(int type, String name) {
				this.type = type;
				this.name = name;
			}
		}

		/**
		 * Result of checking one instrument for a normal order and a BO order. Each code is a
		 * string resource id, with 0 meaning allowed, and a disable message goes with each nonzero
		 * code. An order object is kept only when its kind is allowed.
		 */
		static class NewOrderTypes {
			UUID _instrumentId;
			MakeOrder _newOrder;
			MakeBOOrder _makeBOorder;
			/**
			 * Captured when the object is constructed, so each NewOrderTypes uses the account
			 * current at that moment.
			 */
			Account _account = TraderApplication.getTrader().getAccount();
			int _newOrderCode = 0;
			int _makeBOOrderCode = 0;
			String _newOrderDisableMsg = null;
			String _makeBOOrderDisableMsg = null;

			public String get_NewOrderDisableMsg() {
				return _newOrderDisableMsg;
			}

			public String get_MakeBOOrderDisableMsg() {
				return _makeBOOrderDisableMsg;
			}

			/**
			 * Locks the account so positions and instrument state are read together against other
			 * code that synchronizes on the same account. An exception is only logged, and any
			 * order left null sends callers to their message branch.
			 */
			public void initData(UUID InstrumentId, BuySellSetting buySellSetting) {
				try {
					synchronized (_account) {
						initMakeOrderInfo(InstrumentId, buySellSetting);
					}
				} catch (Exception e) {
					Log.e("NewOrderTypes", "", e);
				}
			}

			/**
			 * Runs the checks in order: trader disable reason, order mode, side and open/close,
			 * new-position permission, then BO availability.
			 */
			private void initMakeOrderInfo(UUID InstrumentId, BuySellSetting buySellSetting) {
				_instrumentId = InstrumentId;
				Instrument instrument = null;
				_newOrderCode = 0;
				_makeBOOrderCode = 0;
				instrument = _account.getInstrumentById(InstrumentId);

				if (instrument != null) {
					String traderDisabaleReason = instrument.getTraderDisableReason();
					// A disable reason blocks both kinds, and its own text becomes both messages
					// instead of the resource text.
					if (!MyStringHelper.isNullOrEmpty(traderDisabaleReason)) {
						_newOrderCode = R.string.DisallowTrade;
						_makeBOOrderCode = R.string.DisallowTrade;
						_makeBOOrderDisableMsg = traderDisabaleReason;
						_newOrderDisableMsg = traderDisabaleReason;
					} else {

						MakeOrder newOrder = new MakeOrder(instrument);
						MakeBOOrder makeBOOrder = null;

						// Order type 0 when DQ is enabled now, and 1 when limit/stop is. Otherwise
						// it is blocked, with the reason depending on whether it is trading time.
						if (instrument.getDQEnableNow()) {
							newOrder.setOrderType(0);
						} else if (instrument.getLimitStopEnable()) {
							newOrder.setOrderType(1);
						} else {
							if (instrument.isTradingTime()) {
								_newOrderCode = R.string.PlacingOrder_InvalidOperateTime;
							} else {
								_newOrderCode = R.string.InstrumentIsNotAccepting;
							}
						}
						boolean IS_BUY = true;
						// Resource ids are positive, so any code at or below zero counts as still
						// allowed.
						if (_newOrderCode <= 0) {
							_account.updatePositions();

							if (buySellSetting == BuySellSetting.Unlimited) {
								IS_BUY = true;
							} else if (buySellSetting == BuySellSetting.Buy) {
								IS_BUY = true;
							} else {
								IS_BUY = false;
							}
							newOrder.setIsBuy(IS_BUY);

							// Under CloseFirst it calls onOpenCloseChanged(true) and then, when
							// the current side can close, onOpenCloseChanged(false). With no
							// requested side, if buy cannot close but sell can, the order becomes
							// sell. Otherwise it returns to buy.
							if (_account.getSettings().getDefaultTraderOption() == CustomerSetting.DefaultTraderOption.CloseFirst) {
								newOrder.onOpenCloseChanged(true);
								if (newOrder.getIsCloseEnable()) {
									newOrder.onOpenCloseChanged(false);
								} else {
									// Try the opposite side for closing when no side was requested
									if (buySellSetting == BuySellSetting.Unlimited) {
										newOrder.setIsBuy(!IS_BUY);
										if (newOrder.getIsCloseEnable()) {
											newOrder.onOpenCloseChanged(false);
										} else {
											newOrder.setIsBuy(IS_BUY);
										}
									}
								}
							} else {
								newOrder.onOpenCloseChanged(true);
							}
							// A new position needs account permission. With no requested side it
							// tries buy and then sell, so buy disallowed with sell allowed yields
							// a sell order. A requested side is checked alone.
							if (newOrder.getIsOpen()) {
								if (!_account.isAllowAddNewPosition()) {
									_newOrderCode = R.string.PlacingOrder_NewPositionIsNotAllowed;
								} else {
									if (buySellSetting == BuySellSetting.Unlimited) {
										if (!instrument.getAllowedNewTradeSides(newOrder.getIsBuy())) {
											newOrder.setIsBuy(!newOrder.getIsBuy());
											if (!instrument.getAllowedNewTradeSides(newOrder.getIsBuy())) {
												_newOrderCode = R.string.PlacingOrder_NewPositionIsNotAllowed;
											}
										}
									} else {
										if (!instrument.getAllowedNewTradeSides(IS_BUY)) {
											_newOrderCode = R.string.PlacingOrder_NewPositionIsNotAllowed;
										}
									}
								}
							}
						}
						if (_newOrderCode <= 0) {
							_newOrder = newOrder;
						} else {
							// The order object is dropped when blocked, and the code turns into
							// its message text.
							_newOrderDisableMsg = TraderFunc.getResString(_newOrderCode);
						}
						// _makeBOOrderCode is still 0 here, so the outcome rests on
						// isBOTraderEnable. When BO is not enabled, the reason depends on trading
						// time.
						if (_makeBOOrderCode == 0
								&& instrument.isBOTraderEnable()) {
							makeBOOrder = new MakeBOOrder(_account, instrument);
						} else {
							if (!instrument.isTradingTime()) {
								_makeBOOrderCode = R.string.OutTradingTime;
							} else {
								_makeBOOrderCode = R.string.InstrumentIsNotAccepting;
							}
						}
						if (_makeBOOrderCode == 0) {
							_makeBOorder = makeBOOrder;
						} else {
							_makeBOOrderDisableMsg = TraderFunc.getResString(_makeBOOrderCode);
						}
						// When both kinds are allowed, each order keeps a reference to the other.
						if (_makeBOOrderCode == 0 && _newOrderCode == 0) {
							makeBOOrder.setNormalPalceNewOrder(newOrder);
							newOrder.setMakeBOOrder(makeBOOrder);
						}
					}
				} else {
					// An unknown instrument blocks both kinds with the same message.
					_newOrderCode = _makeBOOrderCode = R.string.InstrumentIsNotAccepting;
					_newOrderDisableMsg = _makeBOOrderDisableMsg = TraderFunc.getResString(R.string.InstrumentIsNotAccepting);
				}
			}

		}

		private NewOrderTypes mNewOrderTypes;

		/**
		 * Replaces mNewOrderTypes on every call, using the side currently in mBuySellSetting.
		 */
		private NewOrderTypes createNewOrder(UUID InstrumentId) {
			mNewOrderTypes = new NewOrderTypes();
			mNewOrderTypes.initData(InstrumentId, mBuySellSetting);
			return mNewOrderTypes;
		}

		private void showPartySelect() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.InstrumentsWindowTitle);
			// Refreshes the market list before reading names, so dialog indexes match the list
			// onChange uses.
			InstrumentMarket._Def.update();
			String[] items = InstrumentMarket._Def.getSelectCounterPartyNames();

			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					changeCounterParty(which);
				}
			});
			builder.setPositiveButton(R.string.Cancel, null);

			AlertDialog dilalog = builder.create();
			dilalog.setCanceledOnTouchOutside(true);
			dilalog.show();
		}

		/**
		 * Switches to the chosen counterparty, then reloads the instruments and redraws. Failures
		 * are only logged.
		 */
		private void changeCounterParty(int which) {
			try {
				InstrumentMarket._Def.onChange(which);
				mQuotes.updateInstrument();
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				Log.e(TAG, "onCounterPartyChangeClick() Exception", e);
			}
		}

		@Override
		public void onCounterPartyChangeClick() {
			showPartySelect();
		}
	}

	/**
	 * Side wanted for a new order. Unlimited fixes no side: the order starts as buy and may flip
	 * to sell when closing or permissions require it.
	 */
	public enum BuySellSetting {
		Buy,
		Sell,
		Unlimited
	}
}
