/*
 * Shows, as a dialog, the price alerts that have been hit, using a PriceAlertController for both
 * the row data and the list adapter. showDialog hands the controller over before showing the
 * dialog. onCreate falls back to the activity's cached controller when none was set. While the
 * dialog is started, the controller's showing flag stays true. A Handler forwards messages to
 * handleMessage, where the failure code shows a toast.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.widget.MyButton;

public class PriceAlertFragment extends BaseDialogFragment
{
    /**
     * Codes checked by handleMessage: the success code is only logged, and the failure code shows
     * the save-failed toast.
     */
    private static final int MSG_UpdatePriceAlertStateSuccess = 101;
    private static final int MSG_UpdatePriceAlertStateFailed = 100;
    private View mView;
    private String TAG = "PriceAlertFragment";
    /**
     * Built with the no-argument constructor, this handler delivers on the Looper of the thread
     * that created the fragment.
     */
    Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            PriceAlertFragment.this.handleMessage(msg);
        }
    };
    private ListView mListView;
    private Activity mActivity;
    private PriceAlertController mController;
    
    /**
     * The controller is set on the field, not in the arguments Bundle. onCreateView, onStart and
     * onStop all dereference it; a recreated fragment takes the activity's controller in onCreate.
     */
    public static void showDialog(FragmentActivity fragActivity, PriceAlertController controller)
    {
	Log.d("checkPriceAlertStatus", "PriceAlertFragment showDialog()");
	    
	Bundle args = new Bundle();
	PriceAlertFragment newFragment = PriceAlertFragment.newInstance(args);
    	newFragment.mController = controller;
	// The fragment is added to the activity's support fragment manager under the tag
	// "PriceAlertFragment".
	newFragment.show(fragActivity.getSupportFragmentManager(), "PriceAlertFragment");
    }
    
    public void handleMessage(Message msg)
    {
        if (msg.what == MSG_UpdatePriceAlertStateSuccess)
        {
            Log.d(TAG, "MSG_UpdatePriceAlertStateSuccess");
        }
        else if (msg.what == MSG_UpdatePriceAlertStateFailed)
        {
            Toast.makeText(mActivity, R.string.SaveFailed,
                    Toast.LENGTH_LONG).show();
        }
    }
    
    public static PriceAlertFragment newInstance(Bundle args)
    {
    	PriceAlertFragment f = new PriceAlertFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "Fragment-->onCreate");
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Recreated by the system, the fragment takes the activity's own controller, which the
        // activity's price alert check on start fills again.
        if (mController == null)
            mController = PriceAlertController.getInstance((FragmentActivity) mActivity, TraderApplication.getTrader().getAccount());
    }

    @Override
    public void onStart() {
	super.onStart();
	// The showing flag stays true from onStart until onStop clears it.
	mController.setShowing(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
        // initWidget reads views from mView, so the layout has to be inflated first.
        mView = inflater.inflate(R.layout.fragment_pricealert, container, false);
        initWidget();

        return mView;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A touch outside does not cancel the dialog, so it closes through the confirm button or
        // Back.
        dialog.setTitle(R.string.PriceAlertBeenHit);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mController.setShowing(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mHandler = null;
    }

    private void initWidget()
    {
        View list_normal_lbar = mView.findViewById(R.id.list_normal_bar);
        
        Drawable d = MyTheme.getItemTileDrawable() ;
        // Alpha 76 out of 255 makes the tile background about 30 percent opaque.
        d.setAlpha(76);
        ViewHelper.setViewBgDrawable(list_normal_lbar, d);

        MyButton button_confirm = (MyButton) mView.findViewById(R.id.button_confirm);

        button_confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        mListView = (ListView) mView.findViewById(R.id.listview_pricealert);
        // Rows are rebuilt from the controller's current alerts before the adapter is attached, so
        // the list opens with the alerts held at that moment.
        mController.updateListData();
        mListView.setAdapter(mController.getListAdapter());
    }
}
