/*
 * Support-library fragment base that ties a screen's message subscription to its started state.
 * onStart passes getMyMessageHandlerCallBack() and getMyMessageWhats() to the host activity when
 * that activity implements IHandlerOwner, and onStop removes the callback again by its key.
 * Failures in either step are logged and swallowed, so the fragment still starts and stops if
 * registration throws.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

public abstract class BaseMsgFragment extends Fragment implements BaseMessageManager.IMessageReceiver {
	private Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host is captured once here; start and stop both use this reference.
		mActivity = getActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
		setMessageHandler();
		Log.d("BaseMsgFragment", " onstart() ");
	}
	
	@Override
    public void onResume() {
        super.onResume();
        Log.d("BaseMsgFragment", " onResume() ");
    }

	@Override
	public void onStop() {
		super.onStop();
		removeMessageHandler();
		Log.d("BaseMsgFragment", " onStop() ");
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BaseMsgFragment", " onDestroy() ");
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
			Log.e("BaseMsgFragment", " setMessageHandler() ", e);
		}
	}

	private void removeMessageHandler() {
		try {
			if (mActivity instanceof BaseMessageManager.IHandlerOwner) {
				BaseMessageManager.IHandlerOwner owner = (BaseMessageManager.IHandlerOwner) mActivity;
				if (owner != null) {
					// Matches on key, so the callback returned here needs the same key as the one
					// registered in onStart.
					owner.removeMessagehandlerCallback(getMyMessageHandlerCallBack().getKey());
				}
			}
		} catch (Exception e) {
			Log.e("BaseMsgFragment", " removeMessageHandler() ", e);
		}
	}

}
