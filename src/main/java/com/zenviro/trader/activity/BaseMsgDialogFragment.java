/*
 * Dialog fragment base that keeps its receiver callback subscribed through the host activity only
 * while started. onStart registers the callback for getMyMessageWhats(), and onStop removes it by
 * the callback's key. Hosts that do not implement IHandlerOwner get nothing registered.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class BaseMsgDialogFragment extends BaseDialogFragment implements BaseMessageManager.IMessageReceiver {
	private final String TAG = "BaseMsgDialogFragment";
	private Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept from onCreate for registering in onStart and removing in onStop.
		mActivity = getActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
		setMessageHandler();
		Log.d(TAG, " onstart() ");
	}

	@Override
	public void onStop() {
		super.onStop();
		removeMessageHandler();
		Log.d(TAG, " onStop() ");
	}

	private void setMessageHandler() {
		try {
			if (mActivity instanceof BaseMessageManager.IHandlerOwner) {
				BaseMessageManager.IHandlerOwner owner = (BaseMessageManager.IHandlerOwner) mActivity;
				if (owner != null) {
					owner.addMessagehandlerCallback(getMyMessageHandlerCallBack(), getMyMessageWhats());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, " setMessageHandler() ", e);
		}
	}

	private void removeMessageHandler() {
		try {
			if (mActivity instanceof BaseMessageManager.IHandlerOwner) {
				BaseMessageManager.IHandlerOwner owner = (BaseMessageManager.IHandlerOwner) mActivity;
				if (owner != null) {
					// Removal matches on key, so getMyMessageHandlerCallBack() must return a
					// callback with the same key as at start, or the earlier registration stays
					// behind.
					owner.removeMessagehandlerCallback(getMyMessageHandlerCallBack().getKey());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, " removeMessageHandler() ", e);
		}
	}

}
