/*
 * Shows the volume-selection screen for closing open positions. showDialog stores the order in the
 * shared trader data and then shows CloseVolumeDialogFragment, whose onCreate reads it back, so
 * setNewOrder must run before the fragment is created. Both fragment classes prepare the order's
 * closeOrders for its instrument and DQ flag, fill the close list, and hand the inflated layout to
 * a CloseOrderHolder. The dialog variant also sets its style and closes on an outside touch; the
 * embedded CloseVolumeFragment sets the order's context only for pair closes.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.CloseOrders;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.style.MyTheme;

public class CloseOrderActivity extends BaseFragmentActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, so this call must stay ahead
		// of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_closeorder);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public static void showDialog(FragmentActivity fragActivity,MakeOrder newOrder)
	{
		// Overwrites any order stored there earlier; the fragment reads back whatever is stored
		// when its onCreate runs.
		TraderApplication.getTrader().mTraderData.setNewOrder(newOrder);

		CloseVolumeDialogFragment newFragment = CloseVolumeDialogFragment.newInstance();
		newFragment.show(fragActivity.getSupportFragmentManager(), "CloseOrder");
	}
	
	public static class CloseVolumeDialogFragment extends BaseDialogFragment {
		
		public static CloseVolumeDialogFragment newInstance() {
			return new CloseVolumeDialogFragment();
		}

		private MakeOrder externalNewOrder;
		private CloseOrders closeOrders;
		private Activity _activity;
		private View _view;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			_activity = getActivity();
			externalNewOrder = TraderApplication.getTrader().getTraderData().getNewOrder();
			// Needs a stored order; if no order was stored, this line fails with a null
			// dereference.
			closeOrders = externalNewOrder.closeOrders;
			
			externalNewOrder.setContext(_activity);
			closeOrders.prepare(externalNewOrder.getInstrument(),externalNewOrder.isDQ());
			closeOrders.setCloseOrderList(externalNewOrder, false, false);
			setStyle(STYLE_NO_TITLE, R.style.AppTheme_Black);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			_view = inflater.inflate(R.layout.layout_order_closevolume, container, false);
			MyTheme.setMainBg(_view);
			CloseOrderHolder closeViewHolder = new CloseOrderHolder(_view, externalNewOrder, _activity);
			closeViewHolder.InitWidget(_view);
			closeViewHolder.setmFragment(this);
			
			return _view;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState )
		{
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			// A touch outside the dialog cancels it.
			dialog.setCanceledOnTouchOutside(true);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			return dialog;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

	}
	
	public static class CloseVolumeFragment extends Fragment {
		
		public static CloseVolumeFragment newInstance(Bundle args) {
			CloseVolumeFragment f = new CloseVolumeFragment();
			f.setArguments(args);
			return f;
		}

		private MakeOrder externalNewOrder;
		private CloseOrders closeOrders;
		private Activity _activity;
		private View _view;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			_activity = getActivity();
			externalNewOrder = TraderApplication.getTrader().getTraderData().getNewOrder();
			closeOrders = externalNewOrder.closeOrders;
			
			// Unlike the dialog variant, the context is set only for pair closes; otherwise the
			// order keeps whatever context it already holds.
			if(closeOrders.isPairClose())
				externalNewOrder.setContext(_activity);
			closeOrders.prepare(externalNewOrder.getInstrument(),externalNewOrder.isDQ());
			closeOrders.setCloseOrderList(externalNewOrder, false, false);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			_view = inflater.inflate(R.layout.layout_order_closevolume, container, false);
			CloseOrderHolder closeViewHolder = new CloseOrderHolder(_view, externalNewOrder, _activity);
			closeViewHolder.InitWidget(_view);
			return _view;
		}

		@Override
		public void onStop() {
			super.onStop();
		}
	}
}
