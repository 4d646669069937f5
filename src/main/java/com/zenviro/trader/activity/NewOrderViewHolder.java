/*
 * Connects an order-entry screen to a MakeOrder. InitView wires the order-type bar, the buy/sell
 * bar, the open/close toggle, and the lot, limit and stop buttons. Each user change is written
 * into MakeOrder and then passed to the controller's updateView. reSetPriceText redraws quotes
 * while holding the MakeOrder's monitor, and the number picker's callback writes entered values
 * back into the commit order. Call the constructor, then setController before any user click
 * arrives, because the listeners call _controller without a null check. On pad UI, and for
 * physical instruments, InitView also creates the sub-holders for the other flipper pages.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyButtonBar;
import com.zenviro.trader.widget.MyBuySellPriceButton;
import com.zenviro.trader.widget.MyDetailButton;

import java.math.BigDecimal;

public class NewOrderViewHolder {
	
	// 一些基本接口
	private View _view; // 当前显示的view
	private FragmentActivity _Activity; // 所属的activity
	private MakeOrder _newOrder; //下单接口类，主要获取数据
	private NewOrderController _controller; //设置对应的control
	/**
	 * Read once in the constructor and never reassigned here. InitView reads the allowed payment
	 * forms from this cached instance.
	 */
	private Instrument _instrument; //合约信息
	
	//界面其他控件处理类
	private CloseOrderHolder mCloseOrderHolder; //平仓View控制类
	private IfDoneHolder mIfDoneHolder; //IfDone View控制类
	private PhyInstalmentHolder mInstallmentHolder; //实物税 分期View
	private PhyPrepayHolder mPrepayHolder; //实物金 预付View
	private TextView mPriceText; //报价view
	private TextView mPTimeText; //报价时间view
	/**
	 * Null until InitView assigns it. setOrderType runs earlier in InitView, so resetLotShow has
	 * to fall back to a view lookup.
	 */
	private MyDetailButton mLotButton; 
	/**
	 * Declared as View because the concrete widget depends on the style. In the default style it
	 * is a Button; otherwise it is a MyDetailButton. Every cast below depends on
	 * TraderSetting.IsDefaultStyle().
	 */
	private View mLimitPriceBtn; //限价显示
	private View mStopPriceBtn; //止损显示
	
	/**
	 * Assigned only after setIsBuy has run in InitView. The first Style2 price refresh therefore
	 * skips the buy/sell buttons.
	 */
	private MyButtonBar mBuySellButtonBar; //购买出售按钮的View
	
	//一些类共有变量
	private boolean bLimitPriceVisible = false;
	private boolean bStopPriceVisible = false;
	/**
	 * The popup shown by onMenuMoreClick. It is kept so that the next click on the anchor
	 * dismisses it instead of opening a second one.
	 */
	private PopupWindow mPop = null;
	
	
	/**
	 * Only stores references and caches the instrument; no views are touched. mNewOrder must be
	 * non-null because getInstrument is called on it here.
	 */
	public NewOrderViewHolder(View view, MakeOrder mNewOrder, FragmentActivity activity)
	{
		super();
		this._view = view;
		this._Activity = activity;
		this._newOrder = mNewOrder;
		this._instrument = _newOrder.getInstrument();
	}
	
	public void setController(NewOrderController baseController ) {
		_controller = baseController;
	}

	
	private final String TAG = "NewOrderViewHolder";
	/**
	 * Builds the close-order page on flipper_1. setCloseLot uses this holder on pad UI, and both
	 * places are gated on TraderSetting.isPadUI().
	 */
	private void prepareCloseOrderHolder() {
		View cv = _view.findViewById(R.id.flipper_1);
		mCloseOrderHolder = new CloseOrderHolder(cv, _newOrder, _Activity);
		mCloseOrderHolder.InitWidget(cv);
	}
	
	/**
	 * Builds the if-done page on flipper_2, under the same pad-only condition as the close-order
	 * page.
	 */
	private void prepareIfDoneHolder() {
		View cv = _view.findViewById(R.id.flipper_2);
		mIfDoneHolder = new IfDoneHolder(cv, _newOrder, _Activity);
		mIfDoneHolder.InitWidget(cv);
	}
	
	/**
	 * Builds the instalment page on flipper_4. reSetPriceText refreshes it only while
	 * getFlipperViewID() returns 4.
	 */
	private void prepareInstallmentHolder() {
		View cv = _view.findViewById(R.id.flipper_4);
		mInstallmentHolder = new PhyInstalmentHolder(cv, _newOrder, _Activity);
	}
	
	/**
	 * Builds the prepay page on flipper_5. reSetPriceText refreshes it only while
	 * getFlipperViewID() returns 5.
	 */
	private void preparePhyPrepayHolder() {
		View cv = _view.findViewById(R.id.flipper_5);
		mPrepayHolder = new PhyPrepayHolder(cv, _newOrder, _Activity);
	}
	
	/**
	 * Null unless InitView ran on pad UI for an order that is not a pair-close.
	 */
	public IfDoneHolder getIfDoneHolder() {
		return mIfDoneHolder;
	}
	
	public CloseOrderHolder getmCloseOrderHolder() {
		return mCloseOrderHolder;
	}
	
	/**
	 * Null unless the instrument is physical and its allowed payments include Instalment.
	 */
	public PhyInstalmentHolder getInstallmentHolder() {
		return mInstallmentHolder;
	}
	
	/**
	 * Null unless the instrument is physical and its allowed payments include Prepay.
	 */
	public PhyPrepayHolder getPrepayHolder() {
		return mPrepayHolder;
	}
	
	/**
	 * Does nothing when MakeOrder has no instrument. For a pair-close order it only sets the
	 * title, so no listeners are attached and mPriceText stays null. In every other case it builds
	 * the page from top to bottom, and later steps depend on fields assigned by earlier ones.
	 */
	public void InitView(){
		
		if (_newOrder.getInstrument() == null) {
			return ;
		}
		
		if (_newOrder.isPairClose()) {
			//设置界面的标题
			TextView titletv = (TextView)_view.findViewById(R.id.text_title);
			titletv.setText(R.string.Place);
		}else{ 
			// The more-overflow link is shown only when MakeOrder carries a BO order.
			if(_newOrder.getMakeBOOrder() != null)
			{
				TextView text_moreoverflow = (TextView) _view.findViewById(R.id.text_moreoverflow);
				text_moreoverflow.setText(R.string.BOOrderListWindowTitle);
				text_moreoverflow.setVisibility(View.VISIBLE);
				text_moreoverflow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startBOOrderActivity();
					}
				});
			}
			
 			 if(TraderSetting.isPadUI()){
 				 prepareCloseOrderHolder();
 				prepareIfDoneHolder();
 			 }
 			 // The physical check goes through MakeOrder, but the payment forms come from the
 			 // cached _instrument.
 			 if (_newOrder.getInstrument().isPhysical()) {
	 			 if (_instrument.getAllowedPayments().contains(TraderEnums.PaymentForm.Instalment))
	 				prepareInstallmentHolder();
		 		 if (_instrument.getAllowedPayments().contains(TraderEnums.PaymentForm.Prepay))
		 			 preparePhyPrepayHolder();
 			 }

			View layout_header = _view.findViewById(R.id.layout_header);
			TextView titletv = (TextView) layout_header.findViewById(R.id.text_title);
			titletv.setText(R.string.Place);
			Button btnBack = (Button) layout_header.findViewById(R.id.button_headback);
			// The layout may have no back button, so a missing one is simply skipped.
			if (btnBack != null)
			{
				btnBack.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						doBack();
					}
				});
			}
			
			View layout_instrument_askbid = _view.findViewById(R.id.layout_instrument_askbid);
			if(layout_instrument_askbid!=null){
				// In Style2 the quotes are drawn inside the buy/sell buttons, so this header row
				// is hidden. A theme colour of 0 leaves the layout's own background in place.
				if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
					layout_instrument_askbid.setVisibility(View.GONE);
				} else {
					int color = MyTheme.getPlaceTitleBarBGColorForAskBid(0);
					if (color != 0) {
						layout_instrument_askbid.setBackgroundColor(color);
					}
				}
			}
			
			// Both views must be assigned before the reSetPriceText call that follows, otherwise
			// the header is not drawn.
			mPriceText = (TextView)_view.findViewById(R.id.text_instrument_askbid);
			mPTimeText = (TextView) _view.findViewById(R.id.text_priceTime);
			reSetPriceText();
			
			// 设置order的种类
			final MyButtonBar orderTyepBar = (MyButtonBar) _view.findViewById(R.id.MyButtonBar_bar1);
			// The ordinal of mType is used directly as the bar index, so the enum order must match
			// the bar's buttons. Index 0 is gated on DQ and index 1 on limit/stop.
			int pos = _newOrder.getCommitOrder().mType.ordinal();
			orderTyepBar.setMyButtonBar(pos);
			setOrderType(pos);
			// 设置某些控件是否有效
			if (!_newOrder.getInstrument().getDQEnableNow())
				orderTyepBar.setButtonEnable(0, false);
			if (!_newOrder.getInstrument().getLimitStopEnable())
				orderTyepBar.setButtonEnable(1, false);
			//设置点击事件
			orderTyepBar.setOnChildButtonClickListener(new MyButtonBar.OnChildButtonClickListener() {
				
				@Override
				public void onClick(int position) {
					setOrderType(position);
				}
			});
			
			// 设置order的买和卖
			MyButtonBar buysellButtonBar = (MyButtonBar) _view.findViewById(R.id.MyButtonBar_bar2);
			// Picks the bar index that means "buy". Style1 gives 1. Style2 gives 1 for an IsNormal
			// instrument and 0 otherwise. Any other style keeps 0.
			int buysellButtonBarposition_buy = 0;   //0 ：买在左边   1：买在右边
			if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style1)
				buysellButtonBarposition_buy = 1;
			else if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2)
				if(_newOrder.getInstrument().IsNormal){
					buysellButtonBarposition_buy = 1;
				}
				else	{
					buysellButtonBarposition_buy = 0;
				}
			
			buysellButtonBar.setbuyButtonPosition(buysellButtonBarposition_buy);
			
			final int buyPosition = buysellButtonBarposition_buy;
			// Turns the direction into a bar index. For example, with buy at index 1 a sell order
			// selects 1 - 1 = 0.
			if (_newOrder.getIsBuy()) {
				pos = buysellButtonBarposition_buy;
			}
			else	{
				pos = 1 - buysellButtonBarposition_buy;
			}
			
			buysellButtonBar.setMyButtonBar(pos);			
			// Runs before the bar's listener is attached, so the initial selection reaches
			// MakeOrder only through this call.
			setIsBuy(_newOrder.getIsBuy());
			
			if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2)
			{
				buysellButtonBar.getmPriceButton()[buysellButtonBarposition_buy].getBuySellView().setText(R.string.buy);
				buysellButtonBar.getmPriceButton()[1-buysellButtonBarposition_buy].getBuySellView().setText(R.string.sell);
			}
			//设置点击事件
			buysellButtonBar.setOnChildButtonClickListener(new MyButtonBar.OnChildButtonClickListener() {
				
				@Override
				public void onClick(int position) {
					
					// The clicked index means buy exactly when it equals the index chosen above.
					setIsBuy(position == buyPosition);
					_controller.updateView();
				}
			});
			mBuySellButtonBar = buysellButtonBar;
			
			//设置开仓 新开
			ToggleButton toggleIsOpen = (ToggleButton)_view.findViewById(R.id.ToggleButton_isOpen);
			// Only disables the toggle here. reSetOpenClose can enable it again later.
			if(!_newOrder.getIsCloseEnable())
				toggleIsOpen.setEnabled(false);
			toggleIsOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onOpenCloseChanged(isChecked);
				}
			});
			toggleIsOpen.setChecked(_newOrder.getIsOpen());
			setIsOpenOrder(_newOrder.getIsOpen());
			
			mLotButton = (MyDetailButton) _view.findViewById(R.id.button_order_volumeSet);
			mLotButton.Init();
			mLotButton.getTextView1().setText(_newOrder.getLotTitleString());
			// In an open order the lot is typed through the number picker (flag 0). In a close
			// order it comes from choosing the positions to close.
			mLotButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vw) {
					if(_newOrder.getIsOpen())
						setNumberEditValue(0);
					else
						setCloseLot(vw);
				}
			});
			
			resetLotShow(_newOrder.getIsOpen());
			
			if(!_newOrder.getIsOpen() && _newOrder.getCommitOrder().getCloseLot() != null){
				mLotButton.setText(_newOrder.getLot().toString());
			}
			
			
			mLimitPriceBtn = _view.findViewById(R.id.button_order_priceSet1);
			mStopPriceBtn = _view.findViewById(R.id.button_order_priceSet2);
			// In the default style both price buttons are plain Buttons. Otherwise they are
			// MyDetailButtons that also get short labels, a themed tab background, input boxes and
			// a text colour.
			if (TraderSetting.IsDefaultStyle()) {
				((Button)mLimitPriceBtn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vw) {
						setNumberEditValue(1);
					}
				});
				
				((Button)mStopPriceBtn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vw) {
						setNumberEditValue(2);
					}
				});
			} else {
				((MyDetailButton)mLimitPriceBtn).getTextView1().setText(R.string.Price_ShortLimit);
				((MyDetailButton)mStopPriceBtn).getTextView1().setText(R.string.Price_ShortStop);
				
				((MyDetailButton)mLimitPriceBtn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vw) {
						setNumberEditValue(1);
					}
				});
				
				((MyDetailButton)mStopPriceBtn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vw) {
						setNumberEditValue(2);
					}
				});

				// 调整样式
				View tabcontent = _view.findViewById(R.id.layout_tabcontent);
				ViewHelper.setViewBgDrawable(tabcontent, MyTheme.getTabContentBGDrawable());

				ViewHelper.setViewBgDrawable(((MyDetailButton)mLimitPriceBtn).getTextView2(), MyTheme.getLimitStopInputRectBgDrawable(true));
				ViewHelper.setViewBgDrawable(((MyDetailButton)mStopPriceBtn).getTextView2(), MyTheme.getLimitStopInputRectBgDrawable(false));
				
				// 颜色
				int color = MyTheme.getPlaceTabContextTextColor();
				ViewHelper.setViewTextColor(((MyDetailButton)mLimitPriceBtn).getTextView1(), color);
				ViewHelper.setViewTextColor(((MyDetailButton)mStopPriceBtn).getTextView1(), color);
			}
			
				
			Log.d("NewOrderViewHolder", "Init finish");

		}
	}
	
	/**
	 * The flag chooses the target: 0 is the lot, 1 the limit price and 2 the stop price. The lot
	 * cannot be cleared, but prices can. MakeOrder fills in the input data for the flag, and the
	 * picker later calls onBtnOkClick with the entered value, or with null when the field was
	 * cleared.
	 */
	private void setNumberEditValue(final int flag) {
		NumberInputData limitNumData = new NumberInputData();
		if (flag == 0) {
			limitNumData.setTitle(String.format(TraderFunc.getResString(R.string.place_pleaseInput), _newOrder.getLotTitleString()));
			limitNumData.setClearEnable(false);
		} else {
			limitNumData.setTitle(R.string.place_pleaseInputPrice);
			limitNumData.setClearEnable(true);
		}
		_newOrder.setVolumeOrPrice(limitNumData, flag);
		

		NumberInputData.OnBtnClickListener onListener = new NumberInputData.OnBtnClickListener() {
			@Override
			public void onBtnOkClick(BigDecimal value) {
				// Captured before the write so that a change in limit type can be detected
				// afterwards.
				String oldTypeString = _newOrder.getLimitTypeString();
				if(value != null){
					if (flag == 1) {
						_newOrder.getCommitOrder().setSetPriceLimit(value.toString());
						ViewHelper.setViewText(mLimitPriceBtn, value.toString());
					} else if (flag == 2) {
						_newOrder.getCommitOrder().setSetPriceStop(value.toString());
						ViewHelper.setViewText(mStopPriceBtn, value.toString());
					} else {
						_newOrder.getCommitOrder().Lot = value;
						ViewHelper.setViewText(mLotButton, value.toString());
					}
				} else {
					// A cleared price becomes null in the commit order. In the default style the
					// button then shows the Better or Stop label; in other styles it is left
					// empty.
					if (TraderSetting.IsDefaultStyle()) {
						if (flag == 1) {
							_newOrder.getCommitOrder().setSetPriceLimit(null);
							ViewHelper.setViewText(mLimitPriceBtn,R.string.TradeOption_Better);
						} else if (flag == 2) {
							_newOrder.getCommitOrder().setSetPriceStop(null);
							ViewHelper.setViewText(mStopPriceBtn, R.string.TradeOption_Stop);
						} else {
							_newOrder.getCommitOrder().Lot = null;
							ViewHelper.setViewText(mLotButton, _newOrder.getLotTitleString());
						}
					} else {
						if (flag == 1) {
							_newOrder.getCommitOrder().setSetPriceLimit(null);
							ViewHelper.setViewText(mLimitPriceBtn, "");
						} else if (flag == 2) {
							_newOrder.getCommitOrder().setSetPriceStop(null);
							ViewHelper.setViewText(mStopPriceBtn, "");
						} else {
							_newOrder.getCommitOrder().Lot = null;
							ViewHelper.setViewText(mLotButton, "");
						}
					}
				}
				// The comparison ignores case. Only when the limit-type text actually changed is
				// MakeOrder asked to reset its default lot.
				String newTypeString = _newOrder.getLimitTypeString();
				if (!newTypeString.equalsIgnoreCase(oldTypeString))
				{
					_newOrder.resetDefaultLotForChaneIfNeed();
				}
				_controller.updateView();				
			}
		};
		limitNumData.setOnListener(onListener);
		
		// Opens the application-wide number picker. The result arrives later through the listener
		// set above, not as a return value.
		TraderApplication.getTrader().mTraderData.startNumberPicker(_Activity, limitNumData);
	}


	public NewOrderController getController() {
		return _controller;
	}	
	
	private void setIsOpenOrder(boolean isOpenOrder)
	{
		_newOrder.onOpenCloseChanged(isOpenOrder);
		resetLotShow(isOpenOrder);
	}
	
	/**
	 * This is the user path for the toggle. Unlike setIsOpenOrder, it also asks the controller to
	 * redraw.
	 */
	private void onOpenCloseChanged(boolean isChecked)
	{
		this.setIsOpenOrder(isChecked);
		_controller.updateView();
	}
	
	/**
	 * Both branches build the close-order list with the same arguments. On pad UI the list is
	 * shown in flipper page 1. On a phone, CloseOrderActivity is opened and its result comes back
	 * to _Activity with request code 100.
	 */
	private void setCloseLot(View vw){
		if(TraderSetting.isPadUI()){
			_newOrder.closeOrders.setCloseOrderList(_newOrder, false, true);
			mCloseOrderHolder.updateCloseOrder();
			_controller.setShowFlipper(1);
		}else{ 
			_newOrder.closeOrders.setCloseOrderList(_newOrder, false, true);
			myStartActivity(CloseOrderActivity.class, 100);
		}
	}
	
	/**
	 * overridePendingTransition is called immediately after the activity starts, so the right-in
	 * and left-out slide applies to that transition.
	 */
	private void myStartActivity(Class<?> cls, int requestCode)
	{
		Intent intent = new Intent(_Activity, cls);
		_Activity.startActivityForResult(intent, requestCode);
		_Activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * 刷新手数按钮的显示
	 */
	private void resetLotShow(boolean isOpen){
		if(null != mLotButton) {
			mLotButton.setText(_newOrder.getLot().toString());
		} else { 		
			MyDetailButton btn = ((MyDetailButton)_view.findViewById(R.id.button_order_volumeSet));
			btn.setText(_newOrder.getLot().toString());
		}
	}
	
	/**
	 * 刷新限价和止损按钮的显示
	 */
	private void resetLSPrice(){
		if (mLimitPriceBtn != null)
		{
			if (TraderSetting.IsDefaultStyle()) {
				Button btn1 = (Button)mLimitPriceBtn;
				Button btn2 = (Button)mStopPriceBtn;
				if(_newOrder.getCommitOrder().setPriceLimit != null)
					btn1.setText(_newOrder.getCommitOrder().setPriceLimit);
				else
					btn1.setText(R.string.TradeOption_Better);
				if(_newOrder.getCommitOrder().setPriceStop != null)
					btn2.setText(_newOrder.getCommitOrder().setPriceStop);
				else
					btn2.setText(R.string.TradeOption_Stop);
			} else {
				if(_newOrder.getCommitOrder().setPriceLimit != null)
					ViewHelper.setViewText(mLimitPriceBtn, _newOrder.getCommitOrder().setPriceLimit);
				else
					ViewHelper.setViewText(mLimitPriceBtn, R.string.TradeOption_Better);
				if(_newOrder.getCommitOrder().setPriceStop != null)
					ViewHelper.setViewText(mStopPriceBtn, _newOrder.getCommitOrder().setPriceStop);
				else
					ViewHelper.setViewText(mStopPriceBtn, R.string.TradeOption_Stop);
			}
		}
	}
	
	/**
	 * 报价 变化时
	 * 动态显示 状态的变化信息
	 */
	public void reSetPriceText()
			
	{
		// The submit button is refreshed inside a try block, so a controller that is not yet set
		// only prints a stack trace.
		if (TraderSetting.IsDefaultStyle()) {
			try {
				_controller.getSubmitButton().updateView(_newOrder);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if (_newOrder == null)
			return ;
		// Holds the MakeOrder's monitor while the quote is read and drawn. The inner synchronized
		// blocks re-enter the same lock, which Java permits.
		synchronized (_newOrder) {
		Quotation mQuotation = _newOrder.getShowQuotation();
		if (TraderSetting.getTraderMobileStyle() != TraderEnums.TraderMobileStyle.Style2) {
			if(mPriceText != null && mQuotation != null ){
				if(mPriceText != null){
					// Single-price instruments show only the bid, and only in the default style.
					// All other cases show the "bid/ask" pair.
					if(_newOrder.getInstrument().getIsSinglePrice() && TraderSetting.IsDefaultStyle())
						setSinglePriceText(mPriceText, mQuotation.getBid(), _newOrder.getIsBuy(), _newOrder.getInstrument().IsNormal);
					else
						setPriceText(mPriceText, mQuotation.getBidAsk(), _newOrder.getIsBuy(), _newOrder.getInstrument().IsNormal);
				}
					
				// ViewHelper.setSeperateText splits the text at ':' so that the TimeStamp label
				// and the time get different colours.
				String textTimeStamp = _Activity.getString(R.string.TimeStamp)
						+ ":" + mQuotation.getTimeString();
				ViewHelper.setSeperateText(mPTimeText, textTimeStamp, ':',
						MyTheme.getMakeOrderPriceHeadTextColor(true), MyTheme.getMakeOrderPriceHeadTextColor(false));
			}
			
			// The prepay and instalment pages are refreshed only while their flipper page (5 or 4)
			// is the current one.
			if(mPrepayHolder != null && _newOrder.getFlipperViewID() == 5) 
				synchronized (_newOrder) {
					mPrepayHolder.update();
					Log.d("MY_TEST", "this.mPrepayHolder.update()");
				}
			if(mInstallmentHolder != null && _newOrder.getFlipperViewID() == 4)
				synchronized (_newOrder) {
					mInstallmentHolder.update();
					Log.d("MY_TEST", "this.mInstallmentHolder.update()");
				}
		} 
		else 
		{
			if (mBuySellButtonBar != null)
			{
				// Each of the two buttons is drawn as the buy side when its index equals the buy
				// position. It is drawn as selected when its index equals the bar's current
				// selection.
				int _position_buy = mBuySellButtonBar.getBuyButtonPosition();	//0 ：买在左边   1：买在右边
				MyBuySellPriceButton[] buttons = mBuySellButtonBar.getmPriceButton();
				if (buttons.length >= 2)
				{
					MyBuySellPriceButton.setPriceInfo(_Activity, buttons[0].getBuySellView(), buttons[0].getPriceView(), buttons[0].getPriceView2(), buttons[0].getImgUpdown(), _instrument, mQuotation, _position_buy == 0, mBuySellButtonBar.getMySelect() == 0);
					MyBuySellPriceButton.setPriceInfo(_Activity, buttons[1].getBuySellView(), buttons[1].getPriceView(), buttons[1].getPriceView2(), buttons[1].getImgUpdown(), _instrument, mQuotation, _position_buy == 1, mBuySellButtonBar.getMySelect() == 1);
				}
			}
		}
	}	
	}
	/**
	 * Expects text in the form "bid/ask" with a '/' separator. isSelectBid is isBuy XOR isNormal.
	 * For example, buying a normal instrument gives true ^ true = false, so the ask part is
	 * highlighted; selling gives true, so the bid part is highlighted. On a non-normal instrument
	 * both cases swap.
	 */
	private void setPriceText(TextView tv, String bidAskStr, boolean isBuy, boolean isNormal){
		boolean isSelectBid = isBuy ^ isNormal;
		int index = bidAskStr.indexOf('/');
		SpannableString ss =  new SpannableString(bidAskStr);
		int textBuySize = _Activity.getResources().getDimensionPixelSize(R.dimen.instrument_font);
		int textQuSize = _Activity.getResources().getDimensionPixelSize(R.dimen.normal_text_font);
		
		int selectedBuyColor = MyTheme.getPlaceTitleTextColor(true, true);
		int selectedSellColor = MyTheme.getPlaceTitleTextColor(true, false);
		int priceColor = MyTheme.getPlaceTitleTextColor(false, false);
		// The selected side gets its buy or sell colour and the large instrument_font; the other
		// side gets priceColor and normal_text_font.
		int bidColor = (isSelectBid ? (isNormal ? selectedSellColor : selectedBuyColor) : priceColor);
		int askColor = (isSelectBid ? priceColor : (isNormal ? selectedBuyColor : selectedSellColor));
		
		ForegroundColorSpan bidSpan = new ForegroundColorSpan(bidColor);
		ForegroundColorSpan askSpan = new ForegroundColorSpan(askColor);
		
		AbsoluteSizeSpan bidSizeSpan = new AbsoluteSizeSpan((isSelectBid ? textBuySize : textQuSize));
		AbsoluteSizeSpan askSizeSpan = new AbsoluteSizeSpan((isSelectBid ? textQuSize : textBuySize));
		
		ss.setSpan(bidSpan, 0, index, 
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(askSpan, index+1, bidAskStr.length(), 
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(bidSizeSpan, 0, index, 
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(askSizeSpan, index+1, bidAskStr.length(), 
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
	
	}
	
	/**
	 * Colours and sizes the whole string as one part, always in the large instrument font. Tracing
	 * both branches shows that a selected colour is always used, never priceColor. For example, a
	 * buy on a normal instrument takes askColor, which is selectedBuyColor.
	 */
	private void setSinglePriceText(TextView tv, String bidStr, boolean isBuy, boolean isNormal)
	{
		boolean isSelectBid = isBuy ^ isNormal;
		SpannableString ss =  new SpannableString(bidStr);
		int textBuySize = _Activity.getResources().getDimensionPixelSize(R.dimen.instrument_font);
		
		int selectedBuyColor = MyTheme.getPlaceTitleTextColor(true, true);
		int selectedSellColor = MyTheme.getPlaceTitleTextColor(true, false);
		int priceColor = MyTheme.getPlaceTitleTextColor(false, false);
		int bidColor = (isSelectBid ? (isNormal ? selectedSellColor : selectedBuyColor) : priceColor);
		int askColor = (isSelectBid ? priceColor : (isNormal ? selectedBuyColor : selectedSellColor));
		ForegroundColorSpan bidSpan = new ForegroundColorSpan(isSelectBid ? bidColor : askColor);
		AbsoluteSizeSpan bidSizeSpan = new AbsoluteSizeSpan((textBuySize));		
		
		ss.setSpan(bidSpan, 0, bidStr.length(), 
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(bidSizeSpan, 0, bidStr.length(), 
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
	}
	
	
	/**
	 * 点击不同的下单类型  切换后动态响应的变化
	 */
	public void setOrderType(int pos)
	{
		// MakeOrder is updated first, so the toggle and lot refreshes that follow read the state
		// after the type change.
		_newOrder.setOrderType(pos);
		bLimitPriceVisible = pos == 1;
		bStopPriceVisible = pos == 1;
		
		resetViewVisible();
		
		reSetOpenClose();   //设置下单类型时动态变化

		resetLotShow(_newOrder.getIsOpen());
		
		// The null check is needed because InitView calls this method, and it may run before
		// setController.
		if(_controller != null)
			_controller.updateView();
		
	}

	/**
	 * The enabled state follows getIsCloseEnable in both directions. Once InitView has attached
	 * the listener, a change in checked state here also fires onOpenCloseChanged.
	 */
	private void reSetOpenClose()
	{
		ToggleButton toggleIsOpen = (ToggleButton)_view.findViewById(R.id.ToggleButton_isOpen);
		toggleIsOpen.setChecked(_newOrder.getIsOpen());
		
		if(!_newOrder.getIsCloseEnable())
			toggleIsOpen.setEnabled(false);
		else
			toggleIsOpen.setEnabled(true);
	}
	
	/**
	 * Only physical instruments need their instalment data rebuilt. A failure is logged so that it
	 * does not stop the rest of setIsBuy.
	 */
	private void reSetInstalmentInfo(){
		try {
			if(_newOrder.getInstrument().isPhysical()){
				_newOrder.initInstalmentInfo();
			}
		} catch (Exception ex) {
			Log.e("MakeOrder", "reSetInstalmentInfo", ex);
		}
	}
	
	/**
	 * 设置买入  或  卖出
	 */
	private void setIsBuy(boolean isBuy)
	{
		// MakeOrder is told first, so every refresh below reads the new direction.
		_newOrder.onBuySellChanged(isBuy);
		resetLotShow(_newOrder.getIsOpen());
		resetLSPrice();
		reSetPriceText();   //点击 买入 卖出时动态 报价信息变化

		reSetOpenClose();
		reSetInstalmentInfo();
	}
	
	/**
	 * 设置可见性
	 */
	private void resetViewVisible()
	{
		// Also redraws the prices, because showing or hiding the rows comes together with an
		// order-type change.
		_view.findViewById(R.id.layout_order_priceSet1).setVisibility(bLimitPriceVisible ? View.VISIBLE : View.GONE);
		_view.findViewById(R.id.layout_order_priceSet2).setVisibility(bStopPriceVisible ? View.VISIBLE : View.GONE);
		reSetPriceText();
	}
	
	/**
	 * 返回
	 */
	private void doBack()
	{
		// The back action is handled entirely by the controller.
		_controller.doBack();
	}
	
	// BOOrderActivity 入口
	@SuppressLint({ "InlinedApi", "InflateParams" })
	public void onMenuMoreClick(View view) {
		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();
			mPop = null;
			return;
		}

		View view2 = null;
		if (view.getTag() == null) {
			view2 = LayoutInflater.from(_Activity).inflate(
					R.layout.layout_menuofheader, null);
			TextView text1 = (TextView) view2.findViewById(R.id.text1);
			text1.setVisibility(View.GONE);
			View div1 = view2.findViewById(R.id.view_div1);
			div1.setVisibility(View.GONE);
			TextView text2  = (TextView) view2.findViewById(R.id.text2);
			text2.setClickable(true);
			text2.setBackgroundResource(R.drawable.backgroud_headerimage_dark);
			
			text2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startBOOrderActivity();
				}
			});
			view.setTag(view2);
		} else {
			view2  = (View) view.getTag();
		}

		mPop = new PopupWindow(view2, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, false);
		mPop.setBackgroundDrawable(TraderFunc.getResDrawable(_Activity,
				R.drawable.transparent));
		mPop.setOutsideTouchable(true);
		mPop.showAsDropDown(view);
	}

	/**
	 * Passes the MakeOrder's BO order to the application-wide trader, which starts the screen from
	 * this activity.
	 */
	private void startBOOrderActivity() {
		TraderApplication.getTrader().startBOOrderActivity(_Activity, _newOrder.getMakeBOOrder());
	}
}
