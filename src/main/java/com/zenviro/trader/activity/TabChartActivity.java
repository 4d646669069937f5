/*
 * Shows a price chart for one instrument by loading a bundled HTML page into a MyWebView and
 * driving it through "javascript:" URLs. TabChartActivity only hosts a ChartFragment and keeps the
 * task alive on back. TabChartControler holds the selected instrument, time cycle and chart type
 * as list positions and pushes each choice into the ChartDataHolder. The usual path is onStart,
 * which loads the page; then onPageFinished, which requests data asynchronously; then a data
 * callback routed through mHandler, after which refreshChartView sends data and options to the
 * page. Listener callbacks, base-manager messages and WebView events are all turned into mHandler
 * messages, so page updates run on the handler's thread.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderException;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.ChartDataEventListener;
import com.zenviro.trader.data.ChartDataHolder;
import com.zenviro.trader.data.ChartDataManager;
import com.zenviro.trader.data.InstrumentSelectableItem;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.UUIDHelper;
import com.zenviro.trader.widget.MyWebView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Activity for chart
 */
public class TabChartActivity extends BaseFragmentActivity {
	/**
	 * Shared by all fragment instances. While true, each initWebView clears the WebView cache; the
	 * first refreshChartView that carries both new data and new options sets it to false.
	 */
	static boolean _IsFirstLoadChart = true;
	public static final String CHART_URL_ASSERT = "file:///android_asset/MobileExtension/chart.htm";

	/**
	 * load the chart
	 */
	public static String getChartURL() {
		// Every path returns the bundled asset page, because the debug branch leaves url
		// unchanged.
		String url = CHART_URL_ASSERT;

		if (TraderSetting.IS_DEBUG()) {
		}
		return url;
	}

	/**
	 * Controler
	 */
	public static class TabChartControler {
		/**
		 * Supplied by the fragment; every setter below forwards its choice into this manager's
		 * ChartDataHolder.
		 */
		final ChartDataManager chartData;

		/**
		 * The message codes below are the what values mHandler in ChartFragment dispatches on. The
		 * WEBVIEW_* values come from the WebViewClient, the rest from data events and the base
		 * message manager.
		 */
		public static final int MSG_QUOTATIOAN = 100;
		public static final int MSG_INSTRUMENT = 101;
		public static final int MSG_GETCHARTDATA_OK = 201;
		public static final int MSG_INDICATOR_OK = 202;
		public static final int MSG_PAGERCHANGE_OK = 203;
		public static final int MSG_CHART_LOAD_OK = 204;
		public static final int _MSG_UPDATE = 10;
		public static final int WEBVIEW_LOADING = 1;
		public static final int WEBVIEW_START = 2;
		public static final int WEBVIEW_FINISH = 3;

		/**
		 * The three positions index into the arrays the setters read: mInsIdList, the TIME array
		 * chosen by isBOExist, and PARM_ARRAY.
		 */
		private int insPosition = 0;
		private int parmTypePosition = 0;
		private int timeTypePosition = 0;
		/**
		 * mInsList and mInsIdList are rebuilt together by getInstrumentNames, so index i refers to
		 * the same instrument in both lists and in the returned names.
		 */
		private final ArrayList<Instrument> mInsList = new ArrayList<Instrument>();
		private final ArrayList<UUID> mInsIdList = new ArrayList<UUID>();
		/**
		 * Read once at construction; it picks which time array getTimeType indexes for the life of
		 * this controller.
		 */
		private boolean isBOExist;

		/**
		 * The instrument list must be filled before setInstrument(0), which returns without change
		 * when the list is empty.
		 */
		public TabChartControler(ChartDataManager chartData) {
			this.chartData = chartData;
			isBOExist = TraderApplication.getTrader().getAccount().isBinaryOptionExist();
			getInstrumentNames();
			setInstrument(0);
		}

		public UUID getInstrumentId() {
			return this.chartData.getInstrumentId();
		}

		public int getInsPosition() {
			return insPosition;
		}

		public int getTimeTypePosition() {
			return timeTypePosition;
		}

		public int getParmTypePosition() {
			return parmTypePosition;
		}

		public void setInstrumentId(UUID instrumentId) {
			synchronized (this) {
				try {
					// indexOf gives -1 when the id is not in mInsIdList; the id is still passed to
					// the holder, so insPosition and the holder can then disagree.
					this.insPosition = mInsIdList.indexOf(instrumentId);
					chartData.getChartDataHolder().setInstrumentId(instrumentId);
				} catch (Exception ex) {

				}
			}
		}

		public void setInstrument(int pos) {
			synchronized (this) {
				if (mInsIdList.size() > 0) {
					// An out-of-range position falls back to the first instrument. For example,
					// with 3 instruments and pos 5, instrument 0 is selected.
					if (mInsIdList.size() <= pos) {
						pos = 0;
					}
					insPosition = pos;
					chartData.getChartDataHolder().setInstrumentId(mInsIdList.get(pos));
				}
			}
		}

		/**
		 * Stores the position first because getTimeType reads timeTypePosition to find the cycle
		 * string it passes on.
		 */
		public void setTimeType(int pos) {
			timeTypePosition = pos;
			chartData.getChartDataHolder().setDataCycle(getTimeType());
		}

		// getDataCycle
		public String getTimeType() {
			// Binary-option accounts index TIME_ARRAY2, others TIME_ARRAY; pos must be within
			// whichever array applies.
			return isBOExist ? ChartDataHolder.TIME_ARRAY2[timeTypePosition] : ChartDataHolder.TIME_ARRAY[timeTypePosition];
		}

		/**
		 * Same pattern as setTimeType: the position is stored, then mapped through PARM_ARRAY into
		 * the holder.
		 */
		public void setParmType(int pos) {
			parmTypePosition = pos;
			chartData.getChartDataHolder().setChartType(getParmType());
		}

		public ChartDataHolder.ChartType getParmType() {
			return ChartDataHolder.PARM_ARRAY[parmTypePosition];
		}

		/**
		 * Called again by the toolbar and dialogs, so each call discards and refills both lists
		 * from the account's selected instruments. The account object is locked while the lists
		 * are read.
		 */
		public String[] getInstrumentNames() {
			mInsList.clear();
			mInsIdList.clear();
			Account ins = TraderApplication.getTrader().mTraderData.getAccount();
			synchronized (ins) {
				List<InstrumentSelectableItem> list = TraderApplication.getTrader().getTraderData().getAccount().getSelectedInstrumentList();
				String[] ret = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					InstrumentSelectableItem item = list.get(i);
					// Resolves each selected item to the full Instrument so the id and description
					// stay paired by index.
					Instrument ints = ins.getInstrumentById(item.Id);
					mInsList.add(ints);
					mInsIdList.add(ints.Id);
					ret[i] = ints.Description;
				}
				return ret;
			}
		}
	}

	static final String TAG = "TabChartActivity";
	static final boolean isUseSingleChoiceItems = true;

	/**
	 * Chart fragment
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public static class ChartFragment extends BaseMsgFragment {
		public final static String TAG = "ChartFragment";
		View _view;
		Activity _activity;
		ProgressBar _bar = null;
		ProgressBar _data_bar = null;
		MyWebView _webView = null;
		ZoomControls _zoomControls;
		Account _account;
		ChartDataManager _chartData;

		TextView _instrumentText = null;
		TabChartControler _controler;
		// Set only in onPageFinished; price pushes, zoom and chart refreshes do nothing until it
		// is true.
		private boolean isLoadFinished = false;
		// Controls whether setProgressVisible still drives the layout_chart_add view. After the
		// first hide, reSetWebViewSize takes over, and onStart resets it.
		private boolean isAddlayoutReseted = false;

		// Timestamp of the last quote sent to the page, used to skip older quotes. It is cleared
		// whenever new chart data is sent.
		private Date livePriceTime = null;

		// Created on the thread that builds the fragment, so its messages and posted runnables run
		// there. Every WebView call in this class goes through it.
		@SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				_handleMessage(msg);
			}
		};

		public ChartFragment() {
		};

		public static ChartFragment newInstance() {
			return new ChartFragment();
		}

		// Data-manager callbacks only post message codes here. The work happens in _handleMessage,
		// whatever thread raised the event.
		private ChartDataEventListener mChartDataEventListener = new ChartDataEventListener() {

			@Override
			public void onChartDataupdate() {
				mHandler.sendMessage(mHandler.obtainMessage(TabChartControler._MSG_UPDATE));
			}

			@Override
			public void onIndicatorChanged() {
				mHandler.sendMessage(mHandler.obtainMessage(TabChartControler.MSG_INDICATOR_OK));
			}

			@Override
			public void onChartDataGoten() {
				mHandler.sendMessage(mHandler.obtainMessage(TabChartControler.MSG_GETCHARTDATA_OK));
			}
		};

		// Builds the controller from the shared ChartDataManager, so the instrument and time it
		// selects already exist when onStart initialises the chart data.
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			_activity = getActivity();
			_account = TraderApplication.getTrader().getAccount();
			_chartData = TraderApplication.getTrader().getTraderData().getChartDataManager();
			_controler = new TabChartControler(_chartData);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			_view = inflater.inflate(R.layout.fragment_chart, container, false);
			initWidget();
			return _view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

		}

		@Override
		public void onStart() {
			super.onStart();
			// The manager is set up for the controller's current instrument and cycle before the
			// listener is attached and before the page starts loading.
			_chartData.InitForTabChart(_controler.getInstrumentId(), _controler.getTimeType());
			_chartData.setChartDataEventListener(mChartDataEventListener);
			// Lets the next progress show and hide again drive the layout_chart_add view after a
			// restart.
			isAddlayoutReseted = false;
			initWebView();
		}

		// Only a change to landscape reloads the page. That reload ends in onPageFinished, which
		// requests the chart data again.
		public void onConfigurationChanged(android.content.res.Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			try {
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					reLoadWebView();
				}
			} catch (Exception ex) {
				Log.e(TAG, "onConfigurationChanged(Configuration newConfig)", ex);
			}
		}

		// Detaching the listener and dropping queued messages and runnables stops later events and
		// posted JavaScript calls from reaching this fragment once it is destroyed.
		@Override
		public void onDestroy() {
			super.onDestroy();
			if (_chartData != null) {
				_chartData.setChartDataEventListener(null);
			}
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
			}

		};

		// zoom
		private void onZoomCtrl(boolean inZoomIn) {
			// Zoom is ignored until the page has loaded. The manager steps its ratio, and the new
			// ratio is sent to the page as text.
			if (isLoadFinished) {
				try {
					_chartData.setChartZoomRadio(inZoomIn);
					float radio = _chartData.getChartZoomRadio();
					zoomChart(Float.toString(radio));
					// The 0.001 margin absorbs float error at the limits. For example, a ratio of
					// 7.0 gives 7.001 > 7, so zoom-in is disabled; a ratio of 1.0 is below 1.001,
					// so zoom-out is disabled. Both buttons are enabled only for ratios in
					// between.
					if ((radio + 0.001f) > 7.0f) {
						_zoomControls.setIsZoomInEnabled(false);
					} else {
						if (radio < (1f + 0.001f)) {
							_zoomControls.setIsZoomOutEnabled(false);
						} else {
							_zoomControls.setIsZoomInEnabled(true);
							_zoomControls.setIsZoomOutEnabled(true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Any button other than instrument or time is treated as the chart-type button. Instrument
		// and time changes request new data, while a chart-type change only resends options. The
		// button label is updated even when the same item is chosen again.
		private void onItemSelect(final Button button) {
			final String[] items;
			AlertDialog dialog;
			int selectIndex;
			if (button.getId() == R.id.button_instrument) {
				items = _controler.getInstrumentNames();
				selectIndex = _controler.getInsPosition();
			} else if (button.getId() == R.id.button_time) {
				items = ChartDataHolder.getTimeArray();
				selectIndex = _controler.getTimeTypePosition();
			} else {
				items = ChartDataHolder.getParmArray();
				selectIndex = _controler.getParmTypePosition();
			}
			dialog = new AlertDialog.Builder(_activity).setSingleChoiceItems(items, selectIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (button.getId() == R.id.button_instrument) {
						if (_controler.getInsPosition() != whichButton) {
							_controler.setInstrument(whichButton);
							updateWebViewOnChange();
						}
					} else if (button.getId() == R.id.button_time) {
						if (_controler.getTimeTypePosition() != whichButton) {
							_controler.setTimeType(whichButton);
							updateWebViewOnChange();
						}
					} else {
						if (_controler.getParmTypePosition() != whichButton) {
							_controler.setParmType(whichButton);
							updateWebViewOnOptionChange();
						}
					}
					button.setText(items[whichButton]);
					dialog.dismiss();
				}
			}).create();
			dialog.show();
		}

		// Spinner form of the same three choices as the toolbar buttons. Each listener acts only
		// when the position actually changes, so the setSelection calls here do not start a data
		// request.
		private void initSpinner(View toolbarView) {
			Spinner spinner;
			spinner = (Spinner) toolbarView.findViewById(R.id.spinner_instrument);
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(_activity, R.layout.layout_spinner_chart, _controler.getInstrumentNames());
			adapter1.setDropDownViewResource(R.layout.layout_spinner_chartdropdown);
			spinner.setAdapter(adapter1);
			spinner.setSelection(_controler.getInsPosition());
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (_controler.getInsPosition() != position) {
						_controler.setInstrument(position);
						updateWebViewOnChange();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});

			spinner = (Spinner) toolbarView.findViewById(R.id.spinner_time);
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(_activity, R.layout.layout_spinner_chart, ChartDataHolder.getTimeArray());
			adapter2.setDropDownViewResource(R.layout.layout_spinner_chartdropdown);
			spinner.setAdapter(adapter2);
			spinner.setSelection(_controler.getTimeTypePosition());
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (_controler.getTimeTypePosition() != position) {
						_controler.setTimeType(position);
						updateWebViewOnChange();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});

			spinner = (Spinner) toolbarView.findViewById(R.id.spinner__parm);
			ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(_activity, R.layout.layout_spinner_chart, ChartDataHolder.getParmArray());
			adapter3.setDropDownViewResource(R.layout.layout_spinner_chartdropdown);
			spinner.setAdapter(adapter3);
			spinner.setSelection(_controler.getParmTypePosition());
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (_controler.getParmTypePosition() != position) {
						_controler.setParmType(position);
						updateWebViewOnOptionChange();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});
		}

		/**
		 * Init toolbar2
		 */
		private void initToolbar2(View toolbarView2) {
			Button butonIns;
			Button buttonTime;
			Button buttonParm;

			android.view.View.OnClickListener butonOnClickListener = new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemSelect((Button) v);
				}
			};

			// The label is set only when the stored position indexes into the freshly built name
			// array; otherwise the button keeps its layout text and gets no listener.
			if (_controler.getInstrumentNames().length > _controler.getInsPosition()) {
				butonIns = (Button) toolbarView2.findViewById(R.id.button_instrument);
				butonIns.setText(_controler.getInstrumentNames()[_controler.getInsPosition()]);
				butonIns.setOnClickListener(butonOnClickListener);
			}

			if (_controler.getInstrumentNames().length > _controler.getInsPosition()) {
				butonIns = (Button) toolbarView2.findViewById(R.id.button_instrument);
				butonIns.setText(_controler.getInstrumentNames()[_controler.getInsPosition()]);
				butonIns.setOnClickListener(butonOnClickListener);
			}

			buttonTime = (Button) toolbarView2.findViewById(R.id.button_time);
			// Labels come from ChartDataHolder's arrays indexed by the controller's positions, so
			// those positions must stay within the arrays' bounds.
			buttonTime.setText(ChartDataHolder.getTimeArray()[_controler.getTimeTypePosition()]);
			buttonTime.setOnClickListener(butonOnClickListener);

			buttonParm = (Button) toolbarView2.findViewById(R.id.button_parm);
			buttonParm.setText(ChartDataHolder.getParmArray()[_controler.getParmTypePosition()]);
			buttonParm.setOnClickListener(butonOnClickListener);
		}

		// Only toolbar2 is shown and wired; the first toolbar is hidden. The data progress bar is
		// looked up inside toolbar2.
		private void initWidget() {
			_bar = (ProgressBar) _view.findViewById(R.id.progress_small);
			_instrumentText = (TextView) _view.findViewById(R.id.instrument_text);
			_webView = (MyWebView) _view.findViewById(R.id.webview_chart);
			_webView.setBackgroundColor(MyTheme.isLightTheme() ? Color.WHITE : Color.BLACK);

			_view.findViewById(R.id.layout_chart_toolbar).setVisibility(View.GONE);
			View layout_toolbar = _view.findViewById(R.id.layout_chart_toolbar2);
			layout_toolbar.setVisibility(View.VISIBLE);
			initToolbar2(layout_toolbar);
			_data_bar = (ProgressBar) layout_toolbar.findViewById(R.id.progress_loadData);

			ImageButton btn = (ImageButton) layout_toolbar.findViewById(R.id.button_cross);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSettingChart();
				}
			});

			_zoomControls = (ZoomControls) _view.findViewById(R.id.zoomControls1);
			_zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onZoomCtrl(true);
				}
			});
			_zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onZoomCtrl(false);
				}
			});
		}

		// Registers this fragment as the page's "Html5Chart" object and turns page events into
		// mHandler messages. It ends by loading the page through updateView.
		@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "JavascriptInterface" })
		private void initWebView() {
			WebView webView = _webView;

			TraderFunc.initChartWebViewSetting(webView);

			webView.addJavascriptInterface(this, "Html5Chart"); // 增加api接口
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// WebView progress runs from 0 to 100 and Activity progress from 0 to 10000;
					// for example, 55 becomes 5500.
					_activity.setProgress(progress * 100);
				}
			});
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false lets the WebView itself follow any link, so navigation stays
					// inside the chart view.
					return false;
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					Log.d(TAG, "onLoadResource...");
					mHandler.sendMessage(mHandler.obtainMessage(TabChartControler.WEBVIEW_LOADING));
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					Log.d(TAG, "onPageStart...");
					mHandler.sendMessage(mHandler.obtainMessage(TabChartControler.WEBVIEW_START));
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					Log.d(TAG, "onPageFinished");
					mHandler.sendMessage(mHandler.obtainMessage(TabChartControler.WEBVIEW_FINISH));
					// Set before InitChartWebViewData so the data request and the later
					// refreshChartView see the page as ready.
					isLoadFinished = true;
					InitChartWebViewData();
				}
			});

			if (_IsFirstLoadChart) {
				_webView.clearCache(true);
			}
			updateView();
		}

		@SuppressLint("SetJavaScriptEnabled")
		private void _handleMessage(Message msg) {

			// Messages that arrive before onCreateView has bound the views are dropped.
			if (_bar == null || _webView == null) {
				return;
			}
			switch (msg.what) {
			case TabChartControler.MSG_QUOTATIOAN:
				updatePrice();
				break;
			case TabChartControler.MSG_INSTRUMENT:
				InitChartWebViewData();
				break;
			case TabChartControler.MSG_GETCHARTDATA_OK:
				updateWebViewOnChangeFinish();
				break;
			case TabChartControler.MSG_INDICATOR_OK:
				updateWebViewOnIndicatChangeFinish();
				break;
			case TabChartControler.MSG_PAGERCHANGE_OK:
				reSetWebViewSize();
				break;
			case TabChartControler.MSG_CHART_LOAD_OK:
				reSetWebViewSize();
				break;
			case TabChartControler.WEBVIEW_LOADING:
				break;
			case TabChartControler.WEBVIEW_START:
				_bar.setVisibility(View.VISIBLE);
				break;
			// Hides the page spinner and only then makes the WebView clickable and focusable.
			case TabChartControler.WEBVIEW_FINISH:
				_bar.setVisibility(View.GONE);
				onWebviewLoadFinish();
				break;
			// A chart-data update reloads the whole page, and the page's finish event starts a new
			// data request.
			case TabChartControler._MSG_UPDATE:
				updateView();
				break;

			default:
				break;
			}
		}

		/**
		 * After load finish
		 */
		private void onWebviewLoadFinish() {
			_webView.setClickable(true);
			_webView.setFocusable(true);
			_webView.setFocusableInTouchMode(true);
		}

		/**
		 * update view
		 */
		private void updateView() {
			// The page reload runs first. An exception from either step, including a missing
			// instrument for the label, is only printed.
			try {
				reLoadWebView();
				_instrumentText.setText(TraderApplication.getTrader().getTraderData().getAccount().getInstrumentById(_chartData.getInstrumentId()).Description);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * load from html
		 * */
		private void loadChart() {
			// Locks the account object while loadUrl is called, the same object other readers here
			// lock.
			synchronized (_account) {
				String url = TabChartActivity.getChartURL();
				Log.d(TAG, "loadChart() " + url);
				_webView.loadUrl(url);
			}
		}

		/**
		 * Reload the web page.
		 */
		public void reLoadWebView() throws TraderException {
			try {
				loadChart();
			} catch (Exception e) {
				throw new TraderException(e);
			}
		}

		private void onSettingChart() {
			// The settings dialog opens only when an instrument is selected.
			if (_chartData == null || UUIDHelper.isNullOrEmpty(_chartData.getInstrumentId())) {
				return;
			}
			TabChartSetting.showDialog((FragmentActivity) _activity);
		}

		/**
		 * Get chart data
		 */
		private void GetChartData() {
			_chartData.requestChartPriceDataAsync();
		}

		/**
		 * Shows the loading progress and requests new chart data.
		 */
		private void updateWebViewOnChange() {
			try {
				setProgressVisible(true);
				GetChartData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Hides the progress, then sends both new data and new options to the page.
		private void updateWebViewOnChangeFinish() {
			try {
				setProgressVisible(false);
				refreshChartView(true, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// An indicator change resends the options only; the page keeps its current data because
		// chartDataInfo is empty.
		private void updateWebViewOnIndicatChangeFinish() {
			try {
				refreshChartView(false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void updateWebViewOnOptionChange() {
			try {
				refreshChartView(false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Passes the instrument list and the language to the chart page.
		 */
		public void InitChartWebView() {
			if (isLoadFinished) {
				String url = "[";
				try {
					Account account = TraderApplication.getTrader().mTraderData.getAccount();
					if (account.Instruments.size() == 0) {
						return;
					}
					synchronized (account) {
						_controler.setInstrumentId(account.Instruments.get(0).Id);
						for (int i = 0; i < account.Instruments.size(); i++) {
							Instrument instrument = account.Instruments.get(i);
							url += (i == 0 ? "" : ",") + String.format("{Id:'%1$s',Name:'%2$s',QuotePolicyId:'%3$s',PriceDecimals:'%4$d'}", instrument.Id, escapeJavaScript(instrument.Description), instrument.QuotePolicyId, instrument.PriceDecimals);
						}
					}
					url += "]";
					url += ",'" + TraderApplication.getTrader().getLanguageString() + "'";
					final String urltoload = "javascript:html5Chart.refreshInstruments(" + url + ")";
					Log.d(TAG, "url=" + url);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							_webView.loadUrl(urltoload);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Entry point used after the page finishes and on the instrument message; it simply starts
		// a new data request.
		public void InitChartWebViewData() {
			updateWebViewOnChange();
		}

		// The data bar toggles every time. The layout_chart_add view follows it only until the
		// first hide; after that, reSetWebViewSize controls it.
		private void setProgressVisible(boolean Visible) {
			synchronized (_view) {
				_data_bar.setVisibility(Visible ? View.VISIBLE : View.INVISIBLE);
				if (!isAddlayoutReseted) {
					Log.d(TAG, "####setProgressVisible(boolean Visible)" + Visible);
					_view.findViewById(R.id.layout_chart_add).setVisibility(Visible ? View.VISIBLE : View.GONE);
					if (!Visible) {
						isAddlayoutReseted = true;
					}
				}
			}
		}

		// After the first hide, each MSG_CHART_LOAD_OK or MSG_PAGERCHANGE_OK flips
		// layout_chart_add. For example, it goes GONE, then VISIBLE after the next refresh, then
		// GONE after the one after that.
		private void reSetWebViewSize() {
			if (isAddlayoutReseted && _view != null) {
				synchronized (_view) {
					Log.d(TAG, "####reSetWebViewSize()");
					View add = _view.findViewById(R.id.layout_chart_add);
					add.setVisibility(add.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
				}
			}
		}

		// Returns early while the page is not loaded or the account has no instruments. With
		// isNewData, the page is first reinitialised with initialize(false), then
		// html5Chart.refresh gets the escaped data, the option object and the model state.
		private void refreshChartView(boolean isNewData, boolean isNewOption) throws TraderException {
			Account ac = TraderApplication.getTrader().getAccount();

			if (ac.getInstruments().size() <= 0 || !isLoadFinished) {
				return;
			}

			if (_webView == null) {
				return;
			}

			if (_IsFirstLoadChart && isNewData && isNewOption) {
				_IsFirstLoadChart = false;
			}
			TraderEnums.LanguageType languageType = TraderFunc.getLanguageType(null);

			// Without new data an empty string is sent, and without new options the literal '' is
			// sent in place of the option object.
			final String chartDataInfo = (isNewData ? _chartData.getChartDataInfo().getChartData() : "");
			final String chartOption = isNewOption ? String.format("{decimals:%1$s, dataCycle:'%2$s',chartType:'%3$s',indicator1:%4$s,indicator2:%5$s}", _chartData.getPriceDecimal(), _controler.getTimeType(), _controler.getParmType(), _chartData.getChartSetting().getMainIndicator().getString(languageType), _chartData.getChartSetting().getOtherIndicator().getString(languageType)) : "''";
			final String modelState = ChartDataHolder.getChartType(false, false, true);

			if (_webView != null) {

				if (isNewData) {
					// Clearing the timestamp lets the next quote through updatePrice whatever its
					// time.
					livePriceTime = null;
				}

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isNewData) {
							String args = "false";
							String url = "javascript:initialize(" + args + ")";
							_webView.loadUrl(url);
						}
						String args = "'" + escapeJavaScript(chartDataInfo) + "'," + chartOption + ", " + modelState;
						String url = "javascript:html5Chart.refresh(" + args + ")";
						Log.d(TAG, "#URL# = " + url);
						Log.d(TAG, "#option# = " + chartOption + "type = " + modelState);
						_webView.loadUrl(url);
						// Sent after the refresh call so the layout flip in reSetWebViewSize
						// follows each chart load.
						mHandler.sendMessage(mHandler.obtainMessage(TabChartControler.MSG_CHART_LOAD_OK));
					}
				});
			}
		}

		/**
		 * Encodes a value for use inside a single-quoted JavaScript string literal.
		 */
		private static String escapeJavaScript(String value) {
			String text = String.valueOf(value);
			StringBuilder sb = new StringBuilder(text.length() + 16);
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				switch (c) {
				case '\\':
					sb.append("\\\\");
					break;
				case '\'':
					sb.append("\\'");
					break;
				case '"':
					sb.append("\\\"");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '%':
				case '<':
				case '>':
				case '\u2028':
				case '\u2029':
					sb.append(String.format("\\u%04x", (int) c));
					break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
					break;
				}
			}
			return sb.toString();
		}

		// The instrumentId parameter is not part of the call. Ask, bid and time are escaped and
		// sent as three quoted strings to html5Chart.setRealTimePrice.
		private void setRealTimePrice(final UUID instrumentId, final String ask, final String bid, final String date) throws TraderException {
			if (_webView != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String args = "'" + escapeJavaScript(ask) + "' , '" + escapeJavaScript(bid) + "' ,'" + escapeJavaScript(date) + "'";
						_webView.loadUrl("javascript:html5Chart.setRealTimePrice(" + args + ")");
						Log.d(TAG, "javascript:html5Chart.setRealTimePrice args = " + args);
					}
				});
			}
		}

		/**
		 * updatePrice
		 */
		private void updatePrice() {
			// A quote is pushed only after the page has loaded and while an instrument is set.
			Log.d(TAG, "TabChartActivity updatePrice");
			if (!isLoadFinished) {
				Log.d(TAG, "this.isLoadFinished == false return");
				return;
			}
			try {
				if (_chartData == null || _chartData.getInstrumentId() == null) {
					Log.d(TAG, "this._chartData.getInstrumentId() == null return");
					return;
				}
				synchronized (this) {
					Quotation quotation = TraderApplication.getTrader().getTraderData().getQuotes().getQuotations(_chartData.getInstrumentId());
					// Only a quote strictly newer than the last one sent is pushed. For example,
					// after 10:00:05, a quote stamped 10:00:03 is skipped; the else branch logs
					// both a missing quote and a stale one.
					if (quotation != null && (livePriceTime == null || livePriceTime.before(quotation.Timestamp))) {
						livePriceTime = quotation.Timestamp;
						setRealTimePrice(_chartData.getInstrumentId(), quotation.getAsk(), quotation.getBid(), TraderFunc.getTime(quotation.Timestamp, "yyyyMMddHHmmss"));
						Log.d(TAG, "setRealTimePrice");
					} else {
						Log.d(TAG, "quotation is null");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.w(TAG, ex);
			}
		}

		// The ratio string is put into single quotes without escaping, so it must be plain numeric
		// text such as "1.5".
		private void zoomChart(final String ratio) throws TraderException {
			if (_webView != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String args = "'" + ratio + "'";
						String url = "javascript:html5Chart.zoom(" + args + ")";
						_webView.loadUrl(url);
						Log.d(TAG, url);
					}
				});
			}
		}

		private final String _handlerCallBackKey = "ChartFragmentCallBackKey";
		// Registered with the base message manager under its key. It maps app-wide codes 10002,
		// 10005 and 10010 onto the local quotation, instrument and chart-data messages.
		private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this, _handlerCallBackKey) {
			public void handleMessage(Message msg) {
				try {
					Log.d(TAG, " handleBaseMessage what =  " + msg.what);
					switch (msg.what) {
					case 10002:
						mHandler.sendMessage(mHandler.obtainMessage(TabChartControler.MSG_QUOTATIOAN));
						break;
					case 10005:
						mHandler.sendMessage(mHandler.obtainMessage(TabChartControler.MSG_INSTRUMENT));
						break;
					case 10010:
						mHandler.sendMessage(mHandler.obtainMessage(TabChartControler.MSG_GETCHARTDATA_OK));
						break;
					default:
						break;
					}
				} catch (Exception ex) {
					Log.d(TAG, "handleBaseMessage  ", ex);
				}
			}
		};

		@Override
		public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
			return _handlerCallBack;
		}

		// These three codes match the cases handled by _handlerCallBack.
		@Override
		public Integer[] getMyMessageWhats() {
			return new Integer[] { 10005, 10002, 10010 };
		}

		public MyWebView getWebView() {
			return _webView;
		}

	}

	/**
	 * The fragment is added only when android.R.id.content holds none, so a recreated activity
	 * keeps its restored fragment instead of stacking another.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			ChartFragment log = new ChartFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, log).commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back sends the whole task to the background instead of finishing the activity, and
		// returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.moveTaskToBack(true);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
