/*
 * Re-checks the saved app language through TraderFunc when the fragment is created and again after
 * each configuration change, resetting it on the host activity when needed. Views come from the
 * default DialogFragment behaviour.
 */
package com.zenviro.trader.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenviro.trader.util.TraderFunc;

public class BaseDialogFragment extends DialogFragment {
	private final String TAG = "BaseFragmentActivity";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check saved Language
        if (TraderFunc.checkAndResetLanguageIfNeed(getActivity()))
        {
			Log.d(TAG, "been Reset Language");
        }
    }
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) 
    {        
    	return super.onCreateView(inflater, container, savedInstanceState);
    }
    
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");	
		
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged(Configuration newConfig)");
        super.onConfigurationChanged(newConfig);
        
        // A configuration change can bring back the system locale, so the saved language is
        // checked again.
        if (TraderFunc.checkAndResetLanguageIfNeed(getActivity()))
        {
			Log.d(TAG, "been Reset Language");
        }
    }
}
