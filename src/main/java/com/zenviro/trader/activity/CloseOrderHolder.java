/*
 * Drives a close-lot screen for an order: the constructor takes the order's CloseOrders, prepare()
 * fills its close list, and InitWidget binds the title, the back and confirm buttons and the lot
 * list to it. On confirm, a normal close needs at least one checked lot; it then commits the lots
 * into the order and leaves. A pair close commits the lots, validates the order and may ask for
 * confirmation before starting the new-order activity. Leaving dismisses the dialog fragment if
 * one was set; otherwise it flips the pad controller back or finishes the activity.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.CloseOrders;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

import java.util.ArrayList;

public class CloseOrderHolder 
{
	public ListView mList;
	public View mContainer;
	/**
	 * Null means the holder is shown inside a plain activity; once set, every exit path calls
	 * dismiss() on it instead of finishing the activity.
	 */
	private DialogFragment mFragment=null;
	private Activity _activity;
	private CloseOrders closeOrders;
	private MakeOrder _newOrder;
	private AlertDialog mDialog;
	
	public DialogFragment getmFragment() {
		return mFragment;
	}

	public void setmFragment(DialogFragment mFragment) {
		this.mFragment = mFragment;
	}
	
	public CloseOrderHolder(View container, MakeOrder newOrder, final Activity activity)
	{
		mContainer = container;
		_activity = activity;
		_newOrder=newOrder;
        // The CloseOrders instance is read once here, so every later call works on this object
        // even if the order's field is reassigned.
        closeOrders=newOrder.closeOrders;
	}
	
	public void prepare()
	{
		// Prepares the close orders for the order's instrument and DQ flag, then builds the close
		// list from the order with both flags false.
		closeOrders.prepare(_newOrder.getInstrument(),_newOrder.isDQ());
		closeOrders.setCloseOrderList(_newOrder,false,false);
	}
	
	public void InitWidget(View container) 
	{
        mContainer = container;
        
        ViewHelper.setViewBgDrawable(container, MyTheme.getLightBgDrawable());

        TextView tv = (TextView) container.findViewById(R.id.text_title);
        tv.setText(R.string.CloseLot);

        Button btnBack = (Button) container.findViewById(R.id.button_headback);
        btnBack.setOnClickListener( new View.OnClickListener()
        {
	        @Override
	        public void onClick(View v)
	        {
	            doBack();
	        }
        });

        Button btnRight = (Button) container.findViewById(R.id.button_right);
        btnRight.setText(R.string.Confirm);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener( new View.OnClickListener()
        {
	        @Override
	        public void onClick(View v)
	        {
	        	// For a normal close, getChecked() must be true; otherwise a toast formats "0"
	        	// into the lot-not-valid text and the screen stays open.
	        	if (!closeOrders.isPairClose()) 
	        	{
		        	if (closeOrders.getChecked()) 
		        	{
		   	         // The chosen lots are written into the order before onOkClick runs, and only
		   	         // then is the screen closed.
		   	         closeOrders.setCommitOrderCloseLot(_newOrder);
		   	         closeOrders.onOkClick();
		   	         doBack();
		        	}
		        	else
		        	{
		        		String textToast = String.format(_activity.getString(R.string.Closing_LotNotValid), "0");
		        		Toast.makeText(_activity, textToast, Toast.LENGTH_SHORT).show();
		        	}
				}
	        	else
	        	{
	        		// The lots go into the order first, because onCloseOrderBSClick validates and
	        		// submits that same order.
	        		closeOrders.setCommitOrderCloseLot(_newOrder);
	        		
	        		onCloseOrderBSClick(_newOrder);
	        	}
	        	
	        }
        });
        
        ListView list = (ListView) container.findViewById(R.id.listview_closeVolume);
        list.setAdapter(closeOrders.getAdapter(_activity));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        	{
        		// Row taps go to CloseOrders with the order's DQ flag, which decides how the
        		// tapped lot row reacts.
        		closeOrders.onItemClick(_activity, parent, view, position, id,_newOrder.isDQ());
        	}
        });
        
        mList=list;
	}
	
    /**
     * Closes this screen in one of three ways: dismiss the fragment if set, show flipper page 0 on
     * the pad UI, or finish the activity with a slide-out animation.
     */
    private void doBack()
    {
        if (mFragment != null) {
            mFragment.dismiss();
        }
        else {
            if (TraderSetting.isPadUI()) {
                _newOrder.getContraller().setShowFlipper(0);
            }
            else {
                _activity.finish();
                _activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        }
    }
    
    public void updateCloseOrder()
    {
    	closeOrders.getAdapter().notifyDataSetChanged();
    }

    /**
     * On close order confirm click for a pair close.
     * Validates the user input, then either starts the order directly
     * or asks for a submit confirmation first.
     * 
     * @param order the new order
     */

    private void onCloseOrderBSClick(MakeOrder order) 
    {
        // If checkUserInput() fails, nothing else happens and the screen stays open.
        if (order.checkUserInput()) 
        {
            if (order.checkIsQuoteRequired()) 
            {
                // order is quote required, do not need to show confirm message. just go.
                startBuySellClose();
            }
            else 
            {
                // NOT quote required, need to show submit confirm message.
                String message = "";
                // Builds the message as one line per confirmation entry plus the submit prompt;
                // for entries "A" and "B" the text is "A\nB\n" followed by the prompt.
                ArrayList<String> strList = order.getSubmitConfirmMsgArrays(true);
                for (int i = 0; i < strList.size(); i++) {
                    message += strList.get(i) + "\n";
                }

                message += (String) _activity.getString(R.string.place_confirmSubmit);

                // Only the button labelled as the placing confirmation starts the order; the
                // Cancel button just closes the dialog. mDialog keeps the shown dialog.
                mDialog = new AlertDialog.Builder(_activity)
                    .setTitle(R.string.ConfirmPlacing_Title)
                    .setMessage(message)
                    .setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // do nothing.
                        }
                    })
                    .setNegativeButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startBuySellClose();
                        }
                    })
                    .create();
                mDialog.show();
            }
        }
    }
    
    /**
     * start buy sell close
     */
    private void startBuySellClose() {
        // The activity must be a FragmentActivity for this cast. After the new-order screen
        // starts, this one closes without the pad-flipper branch or the exit animation that doBack
        // uses.
        TraderApplication.getTrader().startNewOrderActivity((FragmentActivity) _activity, _newOrder);
        
        if (mFragment == null) {
            _activity.finish();
        } else {
            mFragment.dismiss(); 
        }
    }
}
