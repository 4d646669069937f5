/*
 * Shows the details of one working (pending) order, either as an activity or as a dialog fragment.
 * The DetailWorkItem comes from the application's shared control object. The activity titles
 * itself from the order's trade option and placing type, then hands its view to
 * DetailWorkController and calls InitView. When the control object holds no DetailWorkItem, the
 * activity only creates an empty item and builds no views. A result of RESULT_OK for request code
 * 2 closes the activity.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.DetailWorkItem;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.WorkingOrder;
import com.zenviro.trader.style.MyTheme;

public class DetailWorkActivity extends BaseFragmentActivity {

	public static final int TYPE_CANCEL = 1;
	public static final int TYPE_MODIFY = 2;
	public static final int TYPE_CLEAR = 0;
	private WorkingOrder order;
	
	private DetailWorkItem detailWorkItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detailwork);
		Object cObject = TraderApplication.getTrader().getActCtl().getCObject();
		if(cObject instanceof DetailWorkItem){
			detailWorkItem = (DetailWorkItem)cObject;
			// order must be set before findView, which reads its TradeOption and PlacingType to
			// choose the title.
			order = (WorkingOrder) detailWorkItem.getOrder();
			findView();
			DetailWorkController mCtrl = new DetailWorkController(findViewById(R.id.layout_detail), DetailWorkActivity.this, detailWorkItem);
			mCtrl.InitView();
		}else{
			detailWorkItem = new DetailWorkItem();
			// Fallback: an empty item with null list data, and no title, back button or controller
			// is set up.
			detailWorkItem.setListData(null);
		}
		
	}

	private void findView() {
		MyTheme.setMainActivity(this);
		TextView title = (TextView) findViewById(R.id.text_title);
		// Title choice: null option gives the generic working-orders title, Invalid gives Market
		// or Spot by placing type, Better gives Limit, and any other option gives Stop.
		if (order.TradeOption != null) {
			if (order.TradeOption.equals(TraderEnums.TradeOptionType.Invalid)) {
				// 一般交易
				title.setText(order.PlacingType==TraderEnums.OrderType.Market ? R.string.Market : R.string.OrderType_Spot);
			} else if (order.TradeOption.equals(TraderEnums.TradeOptionType.Better)) {
				title.setText(R.string.OrderType_Limit);
			} else {
				title.setText(R.string.OrderType_Stop);
			}
		} else {
			title.setText(R.string._workingOrdersDiv__titleText);
		}

		Button back = (Button) findViewById(R.id.button_headback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 2 is handled; when that screen returns RESULT_OK, this detail screen
		// closes as well.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK){
				finish();
			}
		}
	}

	static void showAsDialog(FragmentActivity fragActivity,DetailWorkItem detailWorkItem) {
		// The item is stored before the dialog is shown, since its onCreateView reads it from the
		// control object.
		TraderApplication.getTrader().getActCtl().setControlObject(detailWorkItem);
		DetailWorkDialogFragment newFragment = DetailWorkDialogFragment.newInstance();
		newFragment.show(fragActivity.getSupportFragmentManager(), "DetailWork");
	}

	public static class DetailWorkDialogFragment extends BaseDialogFragment{

		private View _View;
        private DetailWorkController mCtrl;
        private FragmentActivity _Activity;

        public static DetailWorkDialogFragment newInstance(){
        	return new DetailWorkDialogFragment();
        }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The host activity is kept so that the controller built in onCreateView has an
			// Activity to work with.
			_Activity = this.getActivity();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

			// A tap outside the dialog dismisses it.
			getDialog().setCanceledOnTouchOutside(true);
			View v = inflater.inflate(R.layout.fragment_detailwork, container, false);
			_View = v;
			Object cObject = TraderApplication.getTrader().getActCtl().getCObject();
			if(cObject instanceof DetailWorkItem){
				DetailWorkItem detailOpenItem = (DetailWorkItem)cObject;
				mCtrl = new DetailWorkController(_View,_Activity,detailOpenItem);
				// The fragment is set before setTitle, so the title is applied to this dialog
				// rather than skipped.
				mCtrl.setDFragment(this);
				mCtrl.setTitle();
				mCtrl.InitView();
			}
			
			return v;
		}

	}
}
