/*
 * Shows the outcome of a payment object held by the application's activity controller, picking a
 * screen by the object's type. For a Payment_Dinpay it reads trade_status from the "xml" intent
 * extra, shows a success, unpaid or failed message, stores that result on the object and passes
 * the object to a save-pay-result request on a background thread. For a Payment_JinQian it hosts a
 * fragment that draws a QR code from the order's pay URL. That fragment's button saves the QR
 * layout as an image and launches another app. Any exception while the activity is being set up
 * finishes it.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.message.Payment_Basic;
import com.zenviro.trader.message.Payment_Basic.PayResult;
import com.zenviro.trader.message.Payment_Dinpay;
import com.zenviro.trader.message.Payment_JinQian;
import com.zenviro.trader.util.MyFilesHelper;
import com.zenviro.trader.util.NormalQRCode;

public class PaymentResultActivity extends BaseFragmentActivity {

	/**
	 * Assigned only in the Payment_Dinpay branch, which is also the only caller of savePayResult,
	 * so the runnable's lock and cast always see this object.
	 */
	private Payment_Basic _paymentOrderInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Object cObject = TraderApplication.getTrader().getActCtl()
					.getCObject();
			if (cObject instanceof Payment_Dinpay) {
				_paymentOrderInfo = (Payment_Dinpay) cObject;
				// The window feature must be requested before setContentView, or Android throws.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.layput_pay_result);
				TextView merchant_payResult = (TextView) this
						.findViewById(R.id.merchant_payResult);
				Bundle extrasBundle = getIntent().getExtras();
				if (extrasBundle != null) {
					String response = extrasBundle.getString("xml");
					TraderLog.d(PaymentResultActivity.class.getSimpleName(),
							"response = " + response);
					try {
						String status = "<trade_status>";
						// Example: for "<a><trade_status>SUCCESS</trade_status></a>", startIndex
						// is 3 and the tag is 14 characters long, so the substring runs from 17 to
						// endIndex 24 and gives "SUCCESS".
						int startIndex = response == null ? -1 : response
								.indexOf(status);
						int endIndex = response == null ? -1 : response
								.indexOf("</trade_status>");
						// A missing tag, or a closing tag that comes before the opening tag ends,
						// gives null, which falls through to the failed branch.
						String tradeStatus = (startIndex < 0 || endIndex < startIndex
								+ status.length()) ? null : response.substring(
								startIndex + status.length(), endIndex);
						if ("SUCCESS".equals(tradeStatus)) {
							merchant_payResult
									.setText(R.string.PaymentSuccess);
							_paymentOrderInfo
									.setPayResult(PayResult.Success);
						} else if ("UNPAY".equals(tradeStatus)) {
							merchant_payResult.setText(R.string.PaymentUnpay);
							_paymentOrderInfo.setPayResult(PayResult.UNPAY);
						} else {
							merchant_payResult.setText(R.string.PaymentFailed);
							_paymentOrderInfo.setPayResult(PayResult.Failed);
						}
						// This runs after every branch, but the runnable ignores UNPAY results.
						savePayResult();
					} catch (Exception e) {
						TraderLog.e(PaymentResultActivity.class.getSimpleName(),
								"PaymentResult", e);
					}
				}
			} else if (cObject instanceof Payment_JinQian) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				// If the activity is recreated, the fragment manager restores the existing
				// fragment, so a second one is not added.
				if (getSupportFragmentManager().findFragmentById(
						android.R.id.content) == null) {
					Payment_JinQianFragment pf = new Payment_JinQianFragment();
					this.getSupportFragmentManager().beginTransaction()
							.add(android.R.id.content, pf).commit();
				}
			}
		} catch (Exception e) {
			finish();
		}
	}

	public static class Payment_JinQianFragment extends Fragment {

		FragmentActivity _activity;
		View _view;
		NormalQRCode _normalQRCode = new NormalQRCode();
		private Payment_JinQian _paymentOrderInfo = null;
		View _layout_payQRCode;

		public static Payment_JinQianFragment newInstance(Bundle args) {
			Payment_JinQianFragment pqrf = new Payment_JinQianFragment();
			pqrf.setArguments(args);
			return pqrf;
		}

		@SuppressLint("InlinedApi")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			_activity = getActivity();
			// Reads the same shared object as the activity; if it is not a Payment_JinQian, the
			// field stays null and onCreateView throws, which is caught there.
			Object cObject = TraderApplication.getTrader().getActCtl()
					.getCObject();
			if (cObject instanceof Payment_JinQian) {
				_paymentOrderInfo = (Payment_JinQian) cObject;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			_view = inflater.inflate(R.layout.layput_pay_jinqian, container,
					false);
			try {
				TextView text_payQRCode = (TextView) _view
						.findViewById(R.id.text_payQRCode);
				text_payQRCode.setText(_paymentOrderInfo.getdescription());
				_layout_payQRCode = _view.findViewById(R.id.layout_payQRCode);
				ImageView img_payQRCode = (ImageView) _view
						.findViewById(R.id.img_payQRCode);
				// The QR image encodes the pay URL and is named after the order number.
				_normalQRCode.setPicture(_paymentOrderInfo.getOrderNo()
						+ ".jpg", _paymentOrderInfo.getPayUrl());
				img_payQRCode.setImageBitmap(_normalQRCode.getBitmap());
				Button button_submit = (Button) _view
						.findViewById(R.id.button_submit);
				button_submit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						launcherWeXin();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// The inflated view is still returned even though the activity is finishing.
				getActivity().finish();
			}
			return _view;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Recycles the QR bitmap when the fragment is destroyed, and only if one was created.
			if (_normalQRCode != null && _normalQRCode.getBitmap() != null) {
				_normalQRCode.recycleBitmap();
			}
		}

		private void launcherWeXin() {
			try {
				// The whole QR layout, text and image together, is saved to the gallery under the
				// order's file name before the launch.
				MyFilesHelper.SaveViewAsImageToGallery(_layout_payQRCode,
						_paymentOrderInfo.getOrderNo() + ".jpg");
				Intent intent = new Intent();
				ComponentName cmp = new ComponentName("com.tencent.mm",
						"com.tencent.mm.ui.LauncherUI");
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// FLAG_ACTIVITY_NEW_TASK starts the external app in its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(cmp);
				startActivity(intent);
			} catch (Exception e) {
				// A failed save or a failed launch (for example, when the component is not
				// installed) both end here and show a long toast.
				Toast.makeText(getActivity(), "请检查本机微信是否已安装", Toast.LENGTH_LONG)
						.show();
			}
		}

	}

	private void savePayResult() {
		// Each call starts a new thread, so the request runs off the UI thread.
		Thread thread = new Thread(savePayResultRunnable);
		thread.start();
	}

	private Runnable savePayResultRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Results that are null or UNPAY are not saved.
				synchronized (_paymentOrderInfo) {
					if ((_paymentOrderInfo.getPayResult() != null)
							&& (_paymentOrderInfo.getPayResult() != PayResult.UNPAY)) {
						SampleRequest request = SampleRequest
								.savePayResultRequest((Payment_Dinpay) _paymentOrderInfo);
						request.onRequest();
						Log.e(PaymentResultActivity.class.getSimpleName(),
								"SavePayResult "
										+ _paymentOrderInfo.getPayResult()
												.toString());
					}
				}
			} catch (Exception e) {
				Log.e(PaymentResultActivity.class.getSimpleName(),
						"savePayResultRunnable", e);
			}
		}
	};
}
