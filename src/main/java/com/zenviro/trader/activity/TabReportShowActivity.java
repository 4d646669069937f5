/*
 * Shows a report page full-screen in a WebView inside a dialog fragment. showDialog packs the
 * title and URL into the fragment's arguments; onCreate reads them back, onCreateView builds a
 * ReportShowController that sets up the WebView, and onStart loads the URL. Page-start and
 * page-finish callbacks are posted through a Handler that shows or hides the progress bar, and
 * links to another host open in an outside app instead of the WebView.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.TraderFunc;

public class TabReportShowActivity {

	static final String key_report_title = "report_title";
	static final String key_report_url = "report_url";

	/**
	 * The title and URL travel as fragment arguments, so they are read back in onCreate rather
	 * than passed to a constructor.
	 */
	public static void showDialog(FragmentActivity fragActivity,  String report_title,
			String report_url) {
		Bundle savedInstanceState = new Bundle();
		savedInstanceState.putString(key_report_title, report_title);
		savedInstanceState.putString(key_report_url, report_url);

		ReportShowDialogFragment newFragment = ReportShowDialogFragment
				.newInstance(savedInstanceState);
		newFragment.show(fragActivity.getSupportFragmentManager(),
				"ReportShowDialogFragment");
	}

	public static class ReportShowDialogFragment extends BaseDialogFragment {
		private String _title = "";
		private String _reportUrl = "";

		public static ReportShowDialogFragment newInstance(Bundle args) {
			ReportShowDialogFragment f = new ReportShowDialogFragment();
			f.setArguments(args);
			return f;
		}

		public ReportShowController mController;
		public FragmentActivity _activity;
		public View _view;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this._activity = getActivity();

			// Without arguments both fields keep their empty-string defaults.
			Bundle myBunde = getArguments();
			if (myBunde != null) {
				_title = (String) myBunde.get(key_report_title);
				_reportUrl = (String) myBunde.get(key_report_url);

			}
			// Drops the dialog title; the layout's own text_title shows the report name instead.
			this.setStyle(STYLE_NO_TITLE,
					android.R.style.Theme_Black);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			_view = inflater.inflate(R.layout.fragment_report_show, container,
					false);
			MyTheme.setMainBg(_view);
			mController = new ReportShowController(_activity, _view, this,
					_reportUrl);
			// The title is set before InitWidet, which reads it to fill text_title.
			mController.setReportTitle(_title);
			mController.InitWidet(_view);
			return _view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onStart() {
			super.onStart();
			// Loading waits until onStart, after onCreateView has set up the WebView, and runs
			// again each time the fragment starts.
			mController.loadWebView();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
	}

	static class ReportShowController {

		FragmentActivity _activity;
		View _view;
		BaseDialogFragment _dialgFragment;
		String _report_url;
		String _report_title;

		ReportShowController(FragmentActivity fragActivity, View view,
				BaseDialogFragment dialgFragment, String url) {
			_activity = fragActivity;
			_view = view;
			_dialgFragment = dialgFragment;
			_report_url = url;
		}

		ProgressBar _bar = null;
		WebView _webView = null;

		/**
		 * Message codes sent from the WebViewClient callbacks; WEBVIEW_LOADING has no case below,
		 * so it changes nothing.
		 */
		final int WEBVIEW_LOADING = 1;
		final int WEBVIEW_START = 2;
		final int WEBVIEW_FINISH = 3;

		/**
		 * Created with the controller on the thread running onCreateView, so handleMessage runs on
		 * that thread's looper.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				_handleMessage(msg);
			}
		};

		private void _handleMessage(Message msg) {
			// Messages that arrive before InitWidet has found the bar and the WebView are ignored.
			if (_bar == null || _webView == null) {
				return;
			}
			switch (msg.what) {
			case WEBVIEW_START: {
				_bar.setVisibility(View.VISIBLE);
				break;
			}
			case WEBVIEW_FINISH: {
				_bar.setVisibility(View.GONE);
				break;
			}
			}
		}

		@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "JavascriptInterface" })
		void InitWidet(View container) {

			TextView tv = ((TextView) container.findViewById(R.id.text_title));
			// A null or empty title falls back to the generic Report string.
			if (!MyStringHelper.isNullOrEmpty(_report_title)) {
				tv.setText(_report_title);
			} else {
				tv.setText(R.string.Report);
			}

			Button btnBack = (Button) container
					.findViewById(R.id.button_headback);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_dialgFragment.dismiss();
				}
			});

			_bar = (ProgressBar) _view.findViewById(R.id.progress_report);
			_webView = (WebView) container.findViewById(R.id.webview_report);
			WebView webView = _webView;
			 TraderFunc.initReportWebViewSetting(webView);
			// Exposes this controller to the page's JavaScript under the name "client".
			webView.addJavascriptInterface(this, "client");

			webView.setWebChromeClient(new WebChromeClient()
			{
			 @Override
			 public void onProgressChanged(WebView view, int progress) {
				 // WebView progress runs 0 to 100 while Activity progress runs to 10000, so 50
				 // percent becomes 5000.
				 _activity.setProgress(progress * 100); //设置Activity进度为网页进度  
			 }
			});


			webView.setWebViewClient(new WebViewClient() {
			 @Override
			 public boolean shouldOverrideUrlLoading(WebView view, String url){
				 // Links on the report's own host, compared without case, stay in the WebView by
				 // returning false; anything else, including a URL without a host, goes to an
				 // outside app and the WebView loads nothing.
				 Uri target = Uri.parse(url);
				 String reportHost = Uri.parse(_report_url).getHost();
				 if (target.getHost() != null && target.getHost().equalsIgnoreCase(reportHost)) {
					 return false;//同站链接用本webview访问
				 }
				 // Other sites open in the default browser, outside this view.
				 try {
					 _activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
				 } catch (ActivityNotFoundException e) {
					 Log.d("MY_TEST", "No activity for " + url);
				 }
				 return true;
			 }

			 @Override  
			 public void onLoadResource(WebView view, String url) {  
				 mHandler.sendMessage(mHandler.obtainMessage(WEBVIEW_LOADING)); 
			 }  

			 @Override
			 public void onPageStarted(WebView view, String url, Bitmap favicon) {
				 mHandler.sendMessage(mHandler.obtainMessage(WEBVIEW_START));
			 }

			 @Override
			 public void onPageFinished(WebView view, String url) {
				 mHandler.sendMessage(mHandler.obtainMessage(WEBVIEW_FINISH));
			 }
			});
			
			// Clears cached content, disk files included, before the first load so an earlier
			// report is not shown from cache.
			_webView.clearCache(true);

		}

		public void loadWebView() {

			Log.d("MY_TEST", "REPORT_URL = " + _report_url);

			_webView.loadUrl(_report_url);
		}

		/**
		 * Called before InitWidet for the title to appear.
		 */
		public void setReportTitle(String _report_title) {
			this._report_title = _report_title;
		}
	}

}
