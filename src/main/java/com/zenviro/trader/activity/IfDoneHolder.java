/*
 * Drives the if-done screen, where up to four follow-up prices are entered for a new order: a
 * limit and a stop price for the if-limit part and for the if-stop part. InitWidget colors the
 * bars, wires the back, confirm and four price buttons, then calls UpdateView to fill the labels
 * and restore prices already held in the order's CommitOrder. Each price button opens a number
 * picker and keeps its value only in its ButtonTag. Confirm copies the four values into the
 * CommitOrder, updates the checked flags and if-done flag, closes the screen and sends code 3 to
 * the order controller's handler. InitWidget must run before UpdateView, which uses the widgets it
 * finds.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.message.CommitOrder;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

import java.math.BigDecimal;

public class IfDoneHolder {
	public View _view;

	private Activity _Activity;
	private MakeOrder mNewOrder;
	private TextView title;
	private TextView mLimitTextView, mStopTextView;
	private View layoutLimit, layoutStop;
	private boolean isBuy;
	private boolean mLimitChecked = false;
	private boolean mStopChecked = false;
	/**
	 * Indexes 0 to 3 match btnPriceSet and the fields LimitPriceForIfLimit, StopPriceForIfLimit,
	 * LimitPriceForIfStop and StopPriceForIfStop.
	 */
	private ButtonTag[] mButtonTags = new ButtonTag[4];
	private Button[] btnPriceSet = new Button[4];
	
	public IfDoneHolder(View view,  MakeOrder newOrder, Activity activity) {
		_view = view;
		_Activity = activity;
		mNewOrder = newOrder;
	}

	public void InitWidget(View view) {
		ViewHelper.setViewBgDrawable(view, MyTheme.getLightBgDrawable());
		// In Style2 the id order matters: bars 1, 3 and 4 get the limit color, and bars 2, 5 and 6
		// the stop color.
		final int[] arrLayoutLimitStopPriceResId = {R.id.layout_order_priceSet1
				, R.id.layout_order_priceSet3 
				, R.id.layout_order_priceSet4
				, R.id.layout_order_priceSet2
				, R.id.layout_order_priceSet5
				, R.id.layout_order_priceSet6};
		if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {			
			
			// the first three bars belong to the limit part, the rest to the stop part
			int i = 0;
			for (int layoutResId : arrLayoutLimitStopPriceResId) {
				View vLayout = view.findViewById(layoutResId);
				ViewHelper.setViewBgDrawable(vLayout, MyTheme.getIfDoneLimitStopBarBgColor(i<3));
				i++;
			}
		}
		else {
			for (int layoutResId : arrLayoutLimitStopPriceResId) {
				View vLayout = view.findViewById(layoutResId);
				ViewHelper.setViewBgDrawable(vLayout, MyTheme.getContentBarDrawable());
			}
		}

		title = (TextView) view.findViewById(R.id.text_title);
		// UpdateView at the end of InitWidget replaces this title with a buy or sell variant.
		title.setText(R.string.PlacingOrder_IfDone);
		
		Button btnBack = (Button) view.findViewById(R.id.button_headback);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back discards the picked values, since only confirm copies them into the order.
				onFinishSetPrice(true);
			}
		});
		
		Button btnRight = (Button) view.findViewById(R.id.button_right);
		btnRight.setText(R.string.Confirm);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onFinishSetPrice(false);
			}
		});
		
		mLimitTextView = (TextView) view.findViewById(R.id.text_IfDoneLimit);
		mStopTextView = (TextView) view.findViewById(R.id.text_IfDoneStop);
		
		layoutLimit = view.findViewById(R.id.layout_order_IfLimitDoneSBPrice);
		layoutStop = view.findViewById(R.id.layout_order_IfStopDoneSBPrice);
		
		// Buttons priceSet3 to priceSet6 become indexes 0 to 3. setPrice adds 3 to the index, so
		// each button's kind matches its id number.
		btnPriceSet[0] = (Button) view.findViewById(R.id.button_order_priceSet3);
		btnPriceSet[1] = (Button) view.findViewById(R.id.button_order_priceSet4);
		btnPriceSet[2] = (Button) view.findViewById(R.id.button_order_priceSet5);
		btnPriceSet[3] = (Button) view.findViewById(R.id.button_order_priceSet6);
		
		View.OnClickListener btnsOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				Button btn = (Button)clickedView;
				setPrice(btn);
			}
		};
		for (int i = 0; i < btnPriceSet.length; i++) {
			// Instruction_SetPirce is the fallback text shown when the picker returns null.
			mButtonTags[i] = new ButtonTag(i, R.string.Instruction_SetPirce);
			mButtonTags[i].btn = btnPriceSet[i];
			btnPriceSet[i].setTag(mButtonTags[i]);
			btnPriceSet[i].setOnClickListener(btnsOnClickListener);
		}
		UpdateView();
	}
	
	public void UpdateView() {
		isBuy = mNewOrder.getIsBuy();
		// A buy order shows the if-done-sell title, and a sell order the if-done-buy title.
		title.setText(isBuy ? R.string.PlacingOrder_IfDoneSell : R.string.PlacingOrder_IfDoneBuy);
        CommitOrder comOrder = mNewOrder.getCommitOrder();
        // The label row is shown only for a non-empty price. For example, "1.2345" gives the limit
        // title followed by " ( 1.2345 ) ".
        if (comOrder.setPriceLimit != null && comOrder.setPriceLimit.length() > 0) {
	        mLimitTextView.setText(getLabelString(true, comOrder.setPriceLimit));
	        layoutLimit.setVisibility(View.VISIBLE);
        }
        else {
        	layoutLimit.setVisibility(View.GONE);
        }
        if (comOrder.setPriceStop != null && comOrder.setPriceStop.length() > 0) {
	        mStopTextView.setText(getLabelString(false, comOrder.setPriceStop));
	        layoutStop.setVisibility(View.VISIBLE);
        }
        else {
        	layoutStop.setVisibility(View.GONE);
        }
        
        //初始化
        if ( comOrder.bIfDoneOpen ) {
	        if (comOrder.LimitPriceForIfLimit != null) {
	        	mButtonTags[0].valueSet = new BigDecimal(comOrder.LimitPriceForIfLimit);
	        	btnPriceSet[0].setText(comOrder.LimitPriceForIfLimit);
		        setLimitCheck(true);
	        } 
	  	    if (comOrder.StopPriceForIfLimit != null) {
	  	    	mButtonTags[1].valueSet = new BigDecimal(comOrder.StopPriceForIfLimit);
	  	    	btnPriceSet[1].setText(comOrder.StopPriceForIfLimit);
	  		    setLimitCheck(true);
	  	   	} 
	  	  	if (comOrder.LimitPriceForIfStop != null) { 
	  	  		mButtonTags[2].valueSet = new BigDecimal(comOrder.LimitPriceForIfStop);
	  	  	    btnPriceSet[2].setText(comOrder.LimitPriceForIfStop);
	  		    setStopCheck(true);
	  		}
	  		if (comOrder.StopPriceForIfStop != null) { 
	  			mButtonTags[3].valueSet = new BigDecimal(comOrder.StopPriceForIfStop);
	  			btnPriceSet[3].setText(comOrder.StopPriceForIfStop);
	  			setStopCheck(true);
	  		}
        }
    }

	private void setPrice(final Button btn) {
		// Clicks are blocked while the picker is set up, and the earlier clickable state is
		// restored once startNumberPicker returns.
		final boolean boolback=btn.isClickable();
		btn.setClickable(false);
		final ButtonTag btnTag = (ButtonTag) btn.getTag();
		final NumberInputData limitNumData = new NumberInputData();
		limitNumData.setTitle(R.string.place_pleaseInputPrice);
		// Button index 2 (priceSet5), for example, passes kind 5.
		mNewOrder.setVolumeOrPrice(limitNumData, btnTag.tag + 3);
		// A value picked earlier preloads the picker.
		if (btnTag.valueSet != null) {
			limitNumData.getValueLimit().setValue = btnTag.valueSet;
		}
		limitNumData.setOnListener(new NumberInputData.OnBtnClickListener() {
			@Override
			public void onBtnOkClick(BigDecimal value) {
				// The value is kept only in the tag until confirm. A null result puts the fallback
				// text back on the button.
				btnTag.valueSet = value;
				if (value != null) {
					btn.setText(value.toString());
				}
				else {
					btn.setText(btnTag.srtId);
				}
			}
		});
		
		TraderApplication.getTrader().mTraderData.startNumberPicker(_Activity,limitNumData);
		btn.setClickable(boolback);
	}

	private String getLabelString(boolean isLimit, String price) {
		String checkName = _Activity.getString(isLimit ? R.string._ifDonePriceInputPanel__limitPriceTitle : R.string._ifDonePriceInputPanel__stopPriceTitle);
		String ret = checkName + " ( " + price + " ) ";
		return ret;
	}
	
	/**
	 * Unchecking always applies. Checking holds only if at least one if-limit price is set; with
	 * both null both flags are forced back to false. The local flag and the CommitOrder flag are
	 * always kept equal.
	 */
	private void setLimitCheck(boolean check) {
        mLimitChecked = check;
        mNewOrder.getCommitOrder().bIfLimitChecked = check;
        if ( check && mNewOrder.getCommitOrder().LimitPriceForIfLimit == null && mNewOrder.getCommitOrder().StopPriceForIfLimit == null) {
        	mLimitChecked = false;
        	mNewOrder.getCommitOrder().bIfLimitChecked = false;
        }
	}
	
	/**
	 * Same rule as setLimitCheck, applied to the two if-stop prices.
	 */
	private void setStopCheck(boolean check) {
	   mStopChecked =  check;
	   mNewOrder.getCommitOrder().bIfStopChecked =  check;
	   if ( check && mNewOrder.getCommitOrder().LimitPriceForIfStop == null && mNewOrder.getCommitOrder().StopPriceForIfStop == null ) {
		   mStopChecked = false;
		   mNewOrder.getCommitOrder().bIfStopChecked = false;
	   }
	}
	
	private void onFinishSetPrice(boolean isCancel) {
		if (!isCancel) {
			final MakeOrder newOrder = mNewOrder;
			// Each part is checked again after its second price is written, so that check sees
			// both new values. For example, a cleared limit with a set stop price still leaves the
			// part checked.
			for (int i = 0; i < mButtonTags.length; i++) {
				String value = (mButtonTags[i].valueSet!=null)? mButtonTags[i].valueSet.toString():null;
				switch (i) {
				case 0:
					newOrder.getCommitOrder().LimitPriceForIfLimit = value;
					setLimitCheck(true);
					break;
				case 1:
					newOrder.getCommitOrder().StopPriceForIfLimit = value;
					setLimitCheck(true);
					break;
				case 2:
					newOrder.getCommitOrder().LimitPriceForIfStop = value;
					setStopCheck(true);
					break;
				case 3:
					newOrder.getCommitOrder().StopPriceForIfStop = value;
					setStopCheck(true);
					break;
				default:
					break;
				}
			}
			// If-done is on when either part holds at least one price.
			newOrder.getCommitOrder().setIfDone(mLimitChecked || mStopChecked ? true:false);
			onFinish(true);
			// The screen is closed before the controller's handler is sent message code 3.
			newOrder.getContraller().getmHandle().sendMessage(newOrder.getContraller().getmHandle().obtainMessage(3));
		}
		else {
			onFinish(false);
		}
	}
	
	/**
	 * On pad layouts the controller's flipper returns to page 0 rather than finishing. On phones
	 * the activity finishes, and a cancel also plays the left-in, right-out transition.
	 */
	private void onFinish(boolean isOK) {
		if (TraderSetting.isPadUI()) {
			mNewOrder.getContraller().setShowFlipper(0);
		}
		else {
			if (isOK) {
				_Activity.finish();			
			}
			else {
				_Activity.finish();			
				_Activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		}
	}
	
	/**
	 * Links a price button to its picked value, its index (0 to 3) and its fallback text id.
	 */
	public class ButtonTag {
		public Button btn;
		public BigDecimal valueSet = null;
		int tag;
		final int srtId;
		public ButtonTag(int tg, int id) {
			tag = tg;
			srtId = id;
		}
	}

}
