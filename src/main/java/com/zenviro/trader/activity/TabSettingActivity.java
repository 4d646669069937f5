/*
 * Hosts the settings screen by placing a SettingFragment into the activity's content view, adding
 * it only when none is there yet so a recreated activity keeps the restored one. The fragment
 * inflates its layout, hands it to a SettingController and drives that controller from two places:
 * its own lifecycle and a message callback. The callback reacts to four message codes by reloading
 * controller data, refreshing its view, starting a disconnection, or logging out. On phone layouts
 * the back key is offered to the application's trader object before default handling.
 */
package com.zenviro.trader.activity;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.SettingController;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.TraderFunc;

public class TabSettingActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this check, a configuration change would add a second fragment on top of the one
		// the fragment manager already restored.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			SettingFragment setFragment = new SettingFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, setFragment).commit();
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only on non-pad UI is the back key routed to the trader; if it returns true the key is
		// consumed and the default back behaviour (finishing the activity) is skipped.
		if(keyCode == KeyEvent.KEYCODE_BACK && !TraderSetting.isPadUIEnable())
			if (TraderApplication.getTrader().onKeyBackDown(this, keyCode, event))
			    return true;
		return super.onKeyDown(keyCode, event);
	}

	public static class SettingFragment extends BaseMsgFragment {
		private final String TAG = "SettingFragment";
		private View _view = null;
		private SettingController _settingController;
		private final String _handlerCallBackKey = "SettingFragmentCallBackKey";
		/**
		 * Registered under a string key; the codes it branches on are exactly the four returned by
		 * getMyMessageWhats.
		 */
		private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this, _handlerCallBackKey) {
			@Override
			public void handleMessage(Message msg) {
				// Any exception from the controller or trader calls is caught and logged, so a
				// failing handler does not propagate out of message dispatch.
				try {
					Log.d("AccountStateFragment", " handleBaseMessage what =  " + msg.what);

					if (msg.what == 10008) {
						_settingController.updateData();
					} else if (msg.what == 10005) {
						_settingController.updateView();
					} else if (msg.what == 10006) {
						startRelogin();
					} else if (msg.what == 10020) {
						Log.d(TAG, " MessageWhat.MSG_USERACTIONTIMEOUT ");
						TraderApplication.getTrader().loginOutForActionTimeout(getActivity());
					}

				} catch (Exception e) {
					Log.d("AccountStateFragment", "handleBaseMessage  ", e);
				}
			}
		};

		@Override
		public Integer[] getMyMessageWhats(){
			return new Integer[]{10008, 10005, 10006, 10020};
		}

		@Override
		public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
			return _handlerCallBack;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.d(TAG, "onCreate");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.d(TAG, "onCreateView");

			_view = inflater.inflate(R.layout.fragment_setting, container, false);

			MyTheme.setMainBg(_view);

			// On first-login setting or pad UI the header stays but its back button is made
			// invisible, which keeps its layout space; otherwise the whole title bar goes through
			// setTitleBarGone.
			if(TraderApplication.getTrader().mTraderData.getCustomer().getSetting().getFirstLoginSetting() || TraderSetting.isPadUI()){
				View headback = _view.findViewById(R.id.button_headback);
				if(headback != null){
					headback.setVisibility(View.INVISIBLE);
				}
			}else{
				TraderFunc.setTitleBarGone(_view.findViewById(R.id.layout_header));
			}

			// A new controller is built for each inflated view, and prepare runs before the first
			// updateData. The field stays null until this point, which is what the null check in
			// onResume guards.
			_settingController = new SettingController(_view, getActivity());
			_settingController.prepare();
			_settingController.updateData();
			return _view;
		}

		@Override
		public void onStart() {
			super.onStart();
			Log.d(TAG, "onStart");
		}

		@Override
		public void onResume() {
			super.onResume();

			// Runs on every resume, not only the first, so returning from another screen refreshes
			// the view and rechecks the password-change requirement.
			if (_settingController != null){
				_settingController.updateView();
				_settingController.checkIsNeedChangePassWord();
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Log.d(TAG, "onActivityCreated");
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		/** Clears the login flag and starts the disconnection flow if a login was active. */
		private void startRelogin(){
			// Clearing the flag before onDisconnection means a repeated message does nothing until
			// the flag is set again, so one login triggers at most one disconnection.
			if(TraderApplication.getTrader().isOnLoginFlag()){
				TraderApplication.getTrader().setOnLoginFlag(false);
				TraderApplication.getTrader().onDisconnection(getActivity());
			}
		}
	}
}
