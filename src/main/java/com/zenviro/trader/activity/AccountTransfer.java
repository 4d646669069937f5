/*
 * Runs a dialog for moving funds from the trader's own account to another account. The user enters
 * a target account code, picks a source currency, an amount and an expiry day, then checks the
 * target, which loads its name, currency, converted amount and rate. After that the user can
 * submit the transfer, optionally behind a margin PIN check. The dialog also lists pending
 * transfers and lets the user cancel one. TransferController holds the widgets and the shared
 * AccountTransferData and runs every request through a single AccountTransferTask; each result
 * comes back through onRequestSuccess or onRequestFailed, which choose what to redraw.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.AccountTransferData;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.AccountTransferDetail;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.VerifyMarginPinInfo;
import com.zenviro.trader.style.DrawableHelper;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.SampleTask;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyDialogHelper;
import com.zenviro.trader.widget.MyEditText;
import com.zenviro.trader.widget.MyTextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holder for the transfer dialog's fragment, controller and list adapter; callers only need
 * showDialog.
 */
public class AccountTransfer {
		
	
	
	/**
	 * Opens the dialog on the activity's support fragment manager. The dialog has no arguments,
	 * because all of its state is built later by the controller.
	 */
	public static void showDialog(final FragmentActivity fragActivity) {
		Bundle args = new Bundle();
		AccountTransferFragment newFragment = AccountTransferFragment.newInstance(args);
		
		// The tag lets the fragment manager find or replace this dialog by name.
		newFragment.show(fragActivity.getSupportFragmentManager(), "AccountTransferFragment");
	}
	
	
	/**
	 * Feeds the pending-transfer ListView. Row 0 is always a column header, and rows 1..n map to
	 * entries 0..n-1 of a private copy of the controller's detail list.
	 */
	public static class TransferDetailAdapter extends BaseAdapter
	{
		private TransferController _controller;
		/**
		 * Private snapshot of the controller's details, refreshed only by updateListView, so the
		 * list shows nothing new until that method runs.
		 */
		private final List<AccountTransferDetail> _detailList;
		public TransferDetailAdapter(TransferController controller)
		{
			_controller = controller;
			_detailList = new ArrayList<AccountTransferDetail>();
			// At construction the controller has usually not fetched any transfers yet, so
			// get_detailList returns null and the snapshot stays empty; only the header row shows.
			updateListView();
		}

		@Override
		public int getCount() {
			// The extra 1 is the header row. With 3 details the count is 4.
			return _detailList.size() + 1;
		}

		@Override
		public AccountTransferDetail getItem(int position) {
			// Position 0 is the header and returns null, which the item click listener uses to
			// ignore header taps. With 3 details, position 2 returns _detailList.get(1).
			return (position > 0 && position < getCount())
				? _detailList.get(position - 1)
				: null;
		} 

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view already carries its holder in its tag; a new one is inflated once
			// and tagged so later binds skip findViewById.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(_controller._activity);
				convertView = inflater.inflate(R.layout.item_list_accounttransfer_detail, null, false);
				TransferDetailViewHolder holder = new TransferDetailViewHolder(convertView);
				convertView.setTag(holder);
			}

			TransferDetailViewHolder holder = (TransferDetailViewHolder)convertView.getTag();
			// The header row gets the tile background and fixed column titles. Its cancel column
			// is blanked with spaces so it does not read as a cancel action.
			if (position == 0)
			{
				ViewHelper.setViewBgDrawable(convertView, MyTheme.getItemTileDrawable());
				
				holder.text_item_account.setText(R.string.Account);
				holder.text_item_currency.setText(R.string.Currency);
				holder.text_item_amount.setText(R.string.Amount);
				holder.text_item_cancel.setText("  ");
			}
			else {
				// For position >= 1, getItem cannot return null because position is below
				// getCount.
				AccountTransferDetail detail = getItem(position);
				// Data rows use a white colour drawable with 30 as the second argument, which sets
				// them apart from the header tile.
				ViewHelper.setViewBgDrawable(convertView, DrawableHelper.getColorDrawable(
						Color.WHITE,
						30));

				holder.text_item_account.setText(detail.AccountCode);
				holder.text_item_currency.setText(detail.CurrencyCode);
				holder.text_item_amount.setText(detail.Amount);
				// The cancel label is text only; tapping anywhere on the row goes through the
				// list's item click listener instead.
				holder.text_item_cancel.setText(R.string.Cancel);
			}

			return convertView;
		}
		
		/**
		 * Rebuilds the snapshot from the controller's current list. Callers must call
		 * notifyDataSetChanged afterwards for the ListView to redraw.
		 */
		public void updateListView()
		{
			_detailList.clear();

			List<AccountTransferDetail> details = _controller.get_detailList();
			if (details != null)
			{
				// Copies while holding the source list's monitor, so that any writer locking the
				// same list cannot change it during the copy.
				synchronized (details)
				{
					for(int i = 0; i < details.size(); i++) {
						_detailList.add(details.get(i));
					}
				}
			}
		}

		
		/**
		 * Caches the four column TextViews of one row layout.
		 */
		class TransferDetailViewHolder
		{
			TextView text_item_account;
			TextView text_item_currency;
			TextView text_item_amount;
			TextView text_item_cancel;

			TransferDetailViewHolder(View convertView)
			{
				text_item_account = (TextView)convertView.findViewById(R.id.text_item_account);
				text_item_currency = (TextView)convertView.findViewById(R.id.text_item_currency);
				text_item_amount = (TextView)convertView.findViewById(R.id.text_item_amount);
				text_item_cancel = (TextView)convertView.findViewById(R.id.text_item_cancel);
			}
		}
	}
	
	
	/**
	 * Full-screen dialog fragment that inflates the transfer layout and hands it to a new
	 * TransferController.
	 */
	public static class AccountTransferFragment extends BaseDialogFragment {
		FragmentActivity _activity;
		
		View _view;
		TransferController _transferController;


		/**
		 * The bundle is stored as the fragment's arguments so the fragment manager can re-create
		 * it, but this class reads nothing from it.
		 */
		public static AccountTransferFragment newInstance(Bundle args) {
			AccountTransferFragment f = new AccountTransferFragment();
			f.setArguments(args);

			return f;
		}

		@SuppressLint("InlinedApi")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        
	        // The activity is cached here because onCreateView passes it to the controller for
	        // toasts, dialogs and tasks.
	        _activity = getActivity();
	        
	        if(TraderFunc.getAndroidBuildApiLevel() < 11) {

	        }
        	// Title-less black full-screen style, so the layout's own header row serves as the
        	// title bar.
        	setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);

		}

		 
		 @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			 // A new controller is built each time the view is inflated, so its state (fetched
			 // target info, transfer list, running task) lives only as long as this view.
			 _view = inflater.inflate(R.layout.layout_account_transfer, container, false);

				_transferController = new TransferController(_activity, _view, this);
				// init must run before onResume posts its message, because the detail fetch uses
				// the controller's widgets and adapter.
				_transferController.init();
				
			return _view;
		}
		 

			@Override
			public void onActivityCreated(Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);
							
			}
			
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onResume() {
				super.onResume();

				// The detail fetch is posted through the shared static handler, carrying the
				// controller as msg.obj so the handler knows whom to call back.
				Message msg = TransferController.getHandler().obtainMessage(TransferController.MSG_GetTransferDetails);
				msg.obj = _transferController;
				// The 200 ms delay lets the dialog finish showing before the request starts.
				// Repeated resumes fetch nothing new, because onGetAccountTransferDetails only
				// runs when no transfer list exists yet.
				TransferController.getHandler().sendMessageDelayed(msg, 200);
			}

			@Override
			public void onDestroy() {
				super.onDestroy();
			}
	}
	
	
	
	/**
	 * Owns the widgets, the AccountTransferData model and the single background task. User events
	 * and task results all come back here and redraw through updateView or
	 * updateTransferDetailView.
	 */
	public static class TransferController
		implements Handler.Callback
	{
		/**
		 * What code posted with this number through __Handler triggers the transfer-detail fetch.
		 */
		public static final int MSG_GetTransferDetails = 101;
		/**
		 * These four type strings serve both as task identifiers and as keys for choosing the
		 * success or failure handling.
		 */
		public static final String TYPE_getAccountInfo = "getAccountInfo";
		public static final String TYPE_ApplyTransfer = "applyTransfer";
		public static final String TYPE_getTransfers = "getTransfers";
		public static final String TYPE_CancelTransfer = "cancelTransfer"; 
		/**
		 * Upper bound of the expiry seek bar, so the expiry can be set from 0 to 30 days ahead.
		 */
		private static final int MAX_DAYS = 30;
		
		/**
		 * A static Handler binds to the looper of the thread that first loads this class. Here
		 * that is the UI thread, where onCreateView constructs a controller. It only forwards
		 * messages whose obj is a TransferController, and drops the rest.
		 */
		private static Handler __Handler = new Handler()
		{
			public void handleMessage(android.os.Message msg) {
				if (msg.obj instanceof TransferController) {
					((TransferController)msg.obj).handleMessage(msg);
				}
			};
		};
		
		public static Handler getHandler()
		{
			return __Handler;
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case MSG_GetTransferDetails:
						onGetAccountTransferDetails();
						break;
				}
			}
			catch (Exception e) {
				Log.e("TransferController", "TransferController.handleMessage(Message msg)", e);
			}

			return true;
		}


		FragmentActivity _activity;
		private View _view;
		

		/**
		 * These four read-only fields show the checked target's name, currency, converted amount
		 * and rate.
		 */
		private MyEditText _accountNameView;
		private MyEditText _currencyNameView;
		private MyEditText _targetAmountView;
		private MyEditText _rateView;
		
		
		/**
		 * The user-editable inputs; _currencyView is a clickable text view that opens a currency
		 * picker.
		 */
		private MyEditText _accountCodeView;
		private MyTextView _currencyView;
		private MyEditText _expireTimeView;
		private MyEditText _sourceAmountView;
		private Button _checkButton;
		private Button _submitButton;
		private Button _resetButton;
		private ListView _transferDetailListView;
		private TextView text_FundTransFerNote;
		private SeekBar _expireTimeSeekBar;

		private TransferDetailAdapter _adapter;
		private View __accountNameLayout;
		private View _currencyNameLayout;
		private View _targetAmountLayout;
		private View _rateViewLayout;
		private View _layout_changeshow;
		/**
		 * Forwards every keystroke in the account code field. onAccountCodeChanged ignores the
		 * text while isTextChangeListener is false.
		 */
		private TextWatcher _AccountCodeWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onAccountCodeChanged(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		
		/**
		 * Forwards amount edits so the target amount is recomputed live, under the same
		 * isTextChangeListener guard.
		 */
		private TextWatcher _amountWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onAmountTextChanged(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		
		/**
		 * Shared model read and written both by the UI thread and by AccountTransferTask's
		 * background request.
		 */
		AccountTransferData _transferData;
		/**
		 * At most one request runs at a time. Each new request cancels and replaces the one held
		 * here.
		 */
		AccountTransferTask _accountTransferTask;
		/**
		 * Stays null until the first detail fetch. That null check makes
		 * onGetAccountTransferDetails fetch only once per controller.
		 */
		AccountTransferDetail.AccountTransfers _accountTransfers = null;
		/**
		 * Created only when the account's settings require a margin PIN for transfers. When it is
		 * non-null, submits go through PIN verification first.
		 */
		VerifyMarginPinInfo _verifyMarginPinInfo = null;
		
		
        BaseDialogFragment _dialgFragment;

		
		TransferController (FragmentActivity fragActivity, View view, BaseDialogFragment dialgFragment) {
			_activity = fragActivity;
			_view = view;
			_dialgFragment = dialgFragment;
			
		}
		
		/**
		 * Display mode flag. VISIBLE shows the pending-transfer list and hides the four
		 * target-info rows; GONE does the reverse. updateView and the change handlers read it to
		 * decide which group is shown.
		 */
		private int _transferDetailListViewVisable = TextView.GONE;
		
		/**
		 * Order matters: the model must exist before the widgets read it, and updateView needs
		 * every widget looked up. A failure at any step is only logged, which leaves the dialog
		 * partly set up.
		 */
		private void init() {
			try {
				InitData();
	        	InitWidet();
				updateView();
				
				Log.d("Payment", "init()");

			} catch (Exception e) {
				Log.e("AccountTransfer", "init()", e);
			}
			
		}
		
		private void InitData() {
			_transferData = new AccountTransferData();
			// The PIN listener's onConfirm is the only route from a verified PIN to applyTransfer.
			if(_transferData.getAccount().getSettings().isEnableTransferMarginPin()) {
				_verifyMarginPinInfo = new VerifyMarginPinInfo();
				_verifyMarginPinInfo.setListener(new VerifyMarginPinInfo.OnListener() {
					
					@Override
					public void onConfirm() {
						applyTransfer();
						
					}
				});
			}
		}
		
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void InitWidet() {
			ViewHelper.setViewBgDrawable(_view, MyTheme.getLightBgDrawable());
			
			View layout_header = _view.findViewById(R.id.layout_header);
			TextView titleText = (TextView) layout_header.findViewById(R.id.text_title);
			titleText.setText(R.string.MarginDocument_AccountTransfer);

			
			Button button_headback = (Button) layout_header.findViewById(R.id.button_headback);
			button_headback.setVisibility(View.VISIBLE);
			button_headback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_dialgFragment.dismiss();
				}
			});
			
			{
				// Account code input; editing it clears any checked target info.
				View accountCodeLayout = _view.findViewById(R.id.layout1);
				
				TextView text_name = (TextView) accountCodeLayout.findViewById(R.id.text_name);
				text_name.setText(R.string.AccountCode);

				_accountCodeView = (MyEditText) accountCodeLayout.findViewById(R.id.value_edit);
				_accountCodeView.addTextChangedListener(_AccountCodeWatcher);
			}

			{
				// Currency field, styled like an edit box but opening a picker on tap instead of
				// taking typed text.
				View currencyLayout = _view.findViewById(R.id.layout2);
				
				TextView text_name = (TextView) currencyLayout.findViewById(R.id.text_name);
				text_name.setText(R.string.Currency);

				_currencyView = (MyTextView) currencyLayout.findViewById(R.id.value_edit);
				_currencyView.setTextColor(MyTheme.getInputTextColor());			
				_currencyView.setBackgroundResource(R.drawable.bg_myedittext);
				_currencyView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCurrencySelectedChange(v);
					}
				});
			}
			
			{
				View sourceAmountLayout = _view.findViewById(R.id.layout3);
				
				TextView text_name = (TextView) sourceAmountLayout.findViewById(R.id.text_name);
				text_name.setText(R.string.Amount);

				_sourceAmountView = (MyEditText) sourceAmountLayout.findViewById(R.id.value_edit);
				// Numeric keyboard with a decimal point, so amounts such as 12.5 can be typed.
				_sourceAmountView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				_sourceAmountView.addTextChangedListener(_amountWatcher);
			}
			
			{
				View _expireTimeSeekBarLayout = _view.findViewById(R.id.layout4);
				
				TextView text_name = (TextView) _expireTimeSeekBarLayout.findViewById(R.id.text_name);
				text_name.setText(R.string.ExpireDay);

				_expireTimeSeekBar = (SeekBar) _expireTimeSeekBarLayout.findViewById(R.id.seekBar1);
				// Progress is the number of days from today, passed straight to onDataChange.
				_expireTimeSeekBar.setMax(MAX_DAYS);
				_expireTimeSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
			}
			
			{
				View expireTimeLayout = _view.findViewById(R.id.layout5);
				
				TextView text_name = (TextView) expireTimeLayout.findViewById(R.id.text_name);
				text_name.setText(R.string.ExpireTime);

				_expireTimeView = (MyEditText) expireTimeLayout.findViewById(R.id.value_edit);
				// Disabled: the expiry text is only set from the seek bar.
				_expireTimeView.setEnabled(false);
			}

			{
				View accountNameLayout = _view.findViewById(R.id.layout6);
				
				TextView text_name = (TextView) accountNameLayout.findViewById(R.id.text_name);
				text_name.setText(R.string.AccountName);

				_accountNameView = (MyEditText) accountNameLayout.findViewById(R.id.value_edit);
				_accountNameView.setEnabled(false);

				// The row containers are kept so whole rows can be hidden when the transfer list
				// is shown.
				__accountNameLayout = accountNameLayout;
			}

			{
				View currencyNameLayout = _view.findViewById(R.id.layout7);
				
				TextView text_name = (TextView) currencyNameLayout.findViewById(R.id.text_name);
				text_name.setText(R.string.Currency);

				_currencyNameView = (MyEditText) currencyNameLayout.findViewById(R.id.value_edit);
				_currencyNameView.setEnabled(false);

				_currencyNameLayout = currencyNameLayout;
			}
			
			{
				View targetAmountLayout = _view.findViewById(R.id.layout8);
				
				TextView text_name = (TextView) targetAmountLayout.findViewById(R.id.text_name);
				text_name.setText(R.string.Margin_Amount);

				_targetAmountView = (MyEditText) targetAmountLayout.findViewById(R.id.value_edit);
				_targetAmountView.setEnabled(false);

				_targetAmountLayout = targetAmountLayout;
			}
			
			{
				View rateViewLayout = _view.findViewById(R.id.layout9);
				
				TextView text_name = (TextView) rateViewLayout.findViewById(R.id.text_name);
				text_name.setText(R.string.CurrencyRate);

				_rateView = (MyEditText) rateViewLayout.findViewById(R.id.value_edit);
				_rateView.setEnabled(false);

				_rateViewLayout = rateViewLayout;
			}
			
			_layout_changeshow = _view.findViewById(R.id.layout_changeshow);
			_transferDetailListView = (ListView)_layout_changeshow.findViewById(R.id.listview_accounttransferdetail);
			_adapter = new TransferDetailAdapter(this);
			_transferDetailListView.setAdapter(_adapter);
			_transferDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// getItemAtPosition returns null for the header row, so only data rows reach
					// the cancel confirmation.
					AccountTransferDetail detail = (AccountTransferDetail)parent.getItemAtPosition(position);
					if (detail != null) {
						onCancelTransfer(detail);
					}
				}

			});
			// Starts GONE, so the list stays hidden until details arrive or reset switches the
			// mode.
			_transferDetailListView.setVisibility(_transferDetailListViewVisable);
			
			View layout_toolbar = _view.findViewById(R.id.layout_toolbar);
			
			text_FundTransFerNote = (TextView) layout_toolbar.findViewById(R.id.text_FundTransFerNote);
			// The organization's transfer note is shown in red.
			text_FundTransFerNote.setTextColor(Color.rgb(0xFF, 0x22, 0x22));
			text_FundTransFerNote.setText(TraderApplication.getTrader().getAccount().getOrganizationInfo().getFundTransFerNote());
			
						
			_checkButton = (Button) _view.findViewById(R.id.button_check);
			_checkButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getAccountInfoStart();
				}
			});
			
			
			_submitButton = (Button) _view.findViewById(R.id.button_submit);
			// Submit starts disabled. updateView enables it only once the target has been checked
			// and a target amount exists.
			_submitButton.setEnabled(false);
			_submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onApplyTransferSubmit();
				}
			});
			
			_resetButton = (Button) _view.findViewById(R.id.button_reset);
			_resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reset();
				}
			});
			
			
			// Text watchers are turned on only after every widget exists, because their handlers
			// touch views that are set up further down.
			isTextChangeListener=true;
		}
		
		/**
		 * Guard for the text watchers. While it is false, programmatic setText calls do not count
		 * as user edits.
		 */
		private boolean isTextChangeListener=false;
		/**
		 * Copies the model into every widget, then decides between the target-info rows and the
		 * detail list. The watcher guard is turned off during the writes and restored afterwards,
		 * so setting the account code here does not clear the target info it is about to show.
		 */
		public void updateView() {
			try {

				boolean oldValueForBack = isTextChangeListener;
				isTextChangeListener=false;
				
				_accountCodeView.setText(_transferData.getTargetAccountCode());
				_currencyView.setText(_transferData.getSourceCurrency().getCode());
				
				_expireTimeView.setText(_transferData.getExpireDateString());
				
				_sourceAmountView.setText(_transferData.getSourceAmountText());
				
				Account account = TraderApplication.getTrader().getAccount();
				
				AccountTransferData.AccountTransferTargetInfo info = _transferData.getTargetInfo();
				if(info != null) {
					_accountNameView.setText(info.getLastNameText());
					// Looks up the target's currency by id in the trader's own account to get its
					// display name.
					_currencyNameView.setText(account.getCurrency(info.currencyID).Name);
					_targetAmountView.setText(_transferData.getTargetAmountText());
					_rateView.setText(_transferData.getRateString()); 
					
					if(_transferDetailListViewVisable == TextView.VISIBLE) {
						__accountNameLayout.setVisibility(TextView.GONE);
						_currencyNameLayout.setVisibility(TextView.GONE);
						_targetAmountLayout.setVisibility(TextView.GONE);
						_rateViewLayout.setVisibility(TextView.GONE);
						_transferDetailListView.setVisibility(TextView.VISIBLE);
					} else {
						__accountNameLayout.setVisibility(TextView.VISIBLE);
						_currencyNameLayout.setVisibility(TextView.VISIBLE);
						_targetAmountLayout.setVisibility(TextView.VISIBLE);
						_rateViewLayout.setVisibility(TextView.VISIBLE);
						_transferDetailListView.setVisibility(TextView.GONE);
					}
					
				} else {
					// With no target info, the four result fields are blanked; the same mode flag
					// still picks which group is visible.
					_transferData.setTargetInfo(null);
					_accountNameView.setText("");
					_currencyNameView.setText("");
					_targetAmountView.setText("");
					_rateView.setText("");
					
					if(_transferDetailListViewVisable == TextView.VISIBLE) {
						__accountNameLayout.setVisibility(TextView.GONE);
						_currencyNameLayout.setVisibility(TextView.GONE);
						_targetAmountLayout.setVisibility(TextView.GONE);
						_rateViewLayout.setVisibility(TextView.GONE);
						_transferDetailListView.setVisibility(_transferDetailListViewVisable); 
					}  else {
						__accountNameLayout.setVisibility(TextView.VISIBLE);
						_currencyNameLayout.setVisibility(TextView.VISIBLE);
						_targetAmountLayout.setVisibility(TextView.VISIBLE);
						_rateViewLayout.setVisibility(TextView.VISIBLE);
						_transferDetailListView.setVisibility(_transferDetailListViewVisable); 
					}
				}

				// Checked last, after all fields are written, because isSubmitEnable reads the
				// amount text just set above.
				_submitButton.setEnabled(isSubmitEnable());
				isTextChangeListener=oldValueForBack;
				
			} catch (Exception e) {
				Log.e("MY_TEST", "updateView()", e);
			}
		}
		
		/**
		 * Called after a detail fetch or cancel succeeds. The first time details are non-empty, it
		 * switches to list mode. In list mode it copies the new details into the adapter and
		 * redraws it.
		 */
		public void updateTransferDetailView()
		{
			// Once the mode is VISIBLE this block is skipped, so the adapter refresh below still
			// runs but the rows are not toggled again.
			if(_accountTransfers.getDetails().size() > 0 && _transferDetailListViewVisable != TextView.VISIBLE) {
				_transferDetailListViewVisable = TextView.VISIBLE;
				__accountNameLayout.setVisibility(TextView.GONE);
				_currencyNameLayout.setVisibility(TextView.GONE);
				_targetAmountLayout.setVisibility(TextView.GONE);
				_rateViewLayout.setVisibility(TextView.GONE);
				_transferDetailListView.setVisibility(TextView.VISIBLE); 
				
			}
			
			if(_transferDetailListViewVisable == TextView.VISIBLE) {
				_adapter.updateListView();
				_adapter.notifyDataSetChanged();
			}
		}

		
		/**
		 * Submit is allowed only when the target has been checked, the amount field is not empty,
		 * and the model yields a non-empty target amount. As a side effect, the typed amount is
		 * written into the model. A parse error is caught and gives false.
		 */
		private boolean isSubmitEnable() {
			try {
				if(_transferData == null)return false;
				if (_transferData != null && _transferData.isTargetInfoUpdated()) {
					String sourceAmountString = _sourceAmountView.getText().toString();
					if (!MyStringHelper.isNullOrEmpty(sourceAmountString)) {
						_transferData.setSourceAmount(new BigDecimal(sourceAmountString));
						if(!MyStringHelper.isNullOrEmpty( _transferData.getTargetAmountText()))
							return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		/**
		 * Sets the expiry to the trade day's EndTime, `day` days ahead. For example, progress 3
		 * gives that end time three days from today.
		 */
		private void onDataChange(int day) {
			Date expireDate = TimeHelper.getNowDate(
					TraderApplication.getTrader().getSettings().getTradeDay().EndTime, day);
			
	        _transferData.setExpireDate(expireDate);
	        _expireTimeView.setText(_transferData.getExpireDateString());
		}
		
		
		/**
		 * Works only when a different index is picked, so picking the current currency keeps the
		 * checked target. On a real change, target info shown for the old currency is dropped and
		 * the view redrawn.
		 */
		private void onCurrencyChange(int which) {

			if(_transferData.getSelectCurrency() != which) {
				_transferData.setSelectCurrency(which);
				_currencyView.setText(_transferData.getSourceCurrency().getCode());

				if(_transferData.getTargetInfo() != null)
				{
					_transferData.setTargetInfo(null);
					updateView();
				}
			}
		}
		
		/**
		 * Every progress change, whether by the user or by reset's setProgress, updates the expiry
		 * at once.
		 */
		final private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				onDataChange(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		};
		

		/**
		 * Returns an empty string when the transfer may go ahead, otherwise the message to show.
		 * The checks run in order: target checked first, then a positive stored amount. Only after
		 * both pass are the account code and amount re-read from the fields into the model. For
		 * example, a stored amount of 0 fails compareTo and returns PaymentInfoError.
		 */
		private String checkInput() {
			String errorInfo = "";
			try {
				if(!_transferData.isTargetInfoUpdated()) {
					errorInfo = _activity.getString(R.string.AccountTransfer_InvalidAccount);
				} else {
					 if(_transferData.getSourceAmount() == null || _transferData.getSourceAmount().compareTo(BigDecimal.ZERO) <= 0) {
						 errorInfo = _activity.getString(R.string.PaymentInfoError);
					 } else {
						String accountCode = _accountCodeView.getText().toString();
						_transferData.setTargetAccountCode(accountCode);
						
						String sourceAmountString = _sourceAmountView.getText().toString();
						if (!MyStringHelper.isNullOrEmpty(sourceAmountString)) {
							_transferData.setSourceAmount(new BigDecimal(sourceAmountString));
						} else {
							errorInfo = _activity.getString(R.string.PaymentInfoError);
						}
					 }
					
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				errorInfo = _activity.getString(R.string.PaymentInfoError);
			}

			return errorInfo;
		}
		

		
		/**
		 * Validates before the target lookup: a non-empty code, a code that differs from the
		 * trader's own account code ignoring case (so "ab12" matches "AB12" and is refused), and a
		 * positive amount already in the model.
		 */
		private void getAccountInfoStart() {
			
			if(MyStringHelper.isNullOrEmpty(_accountCodeView.getText().toString())){
				Toast.makeText(_activity, R.string.PleaseCompleteInfo, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (_accountCodeView.getText().toString().equalsIgnoreCase(_transferData.getAccount().Code)) {
				Toast.makeText(_activity, R.string.AccountTransfer_SameAccountNotAllowed, Toast.LENGTH_SHORT).show();
				 return;
			}
			if(_transferData.getSourceAmount() == null || _transferData.getSourceAmount().compareTo(BigDecimal.ZERO) <= 0) {
				Toast.makeText(_activity, R.string.PaymentInfoError, Toast.LENGTH_SHORT).show();
				return;
			}
			
			_transferData.setTargetAccountCode(_accountCodeView.getText().toString());
			
			// Any request still running, such as the detail fetch, is cancelled so its result
			// cannot overwrite this one.
			if(_accountTransferTask != null) {
				_accountTransferTask.cancel(true);
				_accountTransferTask = null;
			}
			
			_accountTransferTask = new AccountTransferTask(_activity, TYPE_getAccountInfo);
			
			TaskParams params = new TaskParams("Type", TYPE_getAccountInfo);
			_accountTransferTask.execute(params);
			
		}
		
		/**
		 * Maps a failed request type to feedback: a dialog for the lookup and apply failures, a
		 * toast otherwise.
		 */
		private void onRequestFailed(String type) {
			
			if(type.equals(TYPE_getAccountInfo)) {
				MyDialogHelper.getAndShowAlertDialog(_activity,
					null,
					_activity.getString(R.string.AccountTransfer_OperationFailed),
					true,
					new Dialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
								int which) {									
							}
						},
					false);
			} else if(type.equals(TYPE_ApplyTransfer)) {
				// -2 is the error code the background task sets when margin PIN verification
				// fails, so the user is asked to retry the password instead of seeing a general
				// failure dialog.
				if(_transferData.getErrorCode() == -2) {
					Toast.makeText(_activity, R.string.PasswordErrorPlsTryAgain, Toast.LENGTH_SHORT).show();
				}
				else {
					int errorCodeResID = 0;
					if (!_transferData.getTransactionError().equalsIgnoreCase("OK"))
					{
						errorCodeResID = R.string.AccountTransfer_OperationFailed;
					}
					
					MyDialogHelper.getAndShowAlertDialog(_activity,
							null,
							_activity.getString(errorCodeResID > 0 ? errorCodeResID : R.string.AccountTransfer_OperationFailed),
							true,
							new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
										int which) {									
									}
								},
							false);
				}
			} else if(type.equals(TYPE_getTransfers)) {
				Toast.makeText(_activity, R.string.AccountTransfer_OperationFailed, Toast.LENGTH_SHORT).show();
			} else if(type.equals(TYPE_CancelTransfer)) {
				Toast.makeText(_activity, R.string.AccountTransfer_OperationFailed, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(_activity, R.string.AccountTransfer_OperationFailed, Toast.LENGTH_SHORT).show();
			}
			
		}
		
		
		/**
		 * On a successful lookup the mode is forced to GONE so the fetched target rows become
		 * visible. A successful apply shows a confirmation whose button closes the whole dialog.
		 * Detail fetches and cancels refresh the list.
		 */
		private void onRequestSuccess(String type) {
			if(type.equals(TYPE_getAccountInfo)) {
				
				_transferDetailListViewVisable = TextView.GONE;
				updateView();
			} else if(type.equals(TYPE_ApplyTransfer)) {
				MyDialogHelper.getAndShowAlertDialog(_activity,
						null,
						_activity.getString(R.string.AccountTransfer_ApplySuccess),
						true,
						new Dialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
									int which) {
									
									_dialgFragment.dismiss();
								}
							},
						false);
				
			} else if(type.equals(TYPE_getTransfers)) {
				updateTransferDetailView();
			}else if(type.equals(TYPE_CancelTransfer)) {
				updateTransferDetailView();
			}
		}
		
		
		/**
		 * Clears the form back to its first state: no target, no amount, first currency, expiry
		 * today at trade-day end. The mode is set to VISIBLE so the pending-transfer list shows
		 * again.
		 */
		private void reset() {
			_transferData.setTargetAccountCode("");
			_transferData.setSourceAmount(null);
			_transferData.setSelectCurrency(0);
			// If the bar is already at 0 no progress change fires, so the expiry date is also set
			// directly below.
			_expireTimeSeekBar.setProgress(0);
			Date expireDate = TimeHelper.getNowDate(
					TraderApplication.getTrader().getSettings().getTradeDay().EndTime, 0);
			_transferData.setExpireDate(expireDate);
			_transferData.setTargetInfo(null);
			_transferDetailListViewVisable = TextView.VISIBLE;
			updateView();
		}

		/**
		 * Background worker whose mType selects the request. Failures are judged from the state
		 * the request leaves in the shared model or list, not from the request's own return.
		 */
		private class AccountTransferTask extends SampleTask {

			private String mType;
			
			public AccountTransferTask(Context context) {
				super(context);
			}

			public AccountTransferTask(Context context, String type) {
				super(context);
				mType = type;
			}

			@Override
			public void onPostExecuteResult(TaskResult result) {

				// Anything other than OK, including an exception caught in the background, goes to
				// the failure handler for this type.
				if (result == TaskResult.OK) {
					onRequestSuccess(mType);
				} else {
					onRequestFailed(mType);
				}
			}

			@Override
			public void onTaskCancelled() {

			}

			@Override
			protected TaskResult _doInBackground(TaskParams... params) {
				TaskResult result = TaskResult.OK;

				// Both exceptions and other Throwables are turned into FAILED, so the UI always
				// gets a result for this type.
				try {
					if(mType.equals(TYPE_getAccountInfo)) {
						SampleRequest request = SampleRequest.getAccountTransferTargetInfo(_transferData);
						request.onRequest();
						
						// The lookup counts as a failure when the request did not mark the target
						// info as updated. On success, values derived from the new target are
						// recomputed in the model.
						if(!_transferData.isTargetInfoUpdated()) {
							result = TaskResult.FAILED;
						} else {
							_transferData.updateForTargetInfoChange();
						}
					} else if(mType.equals(TYPE_ApplyTransfer)) {
						// When a PIN is required it is checked here, off the UI thread, before the
						// apply request is sent. A wrong PIN stops the request and leaves error
						// code -2 for onRequestFailed.
						if(_verifyMarginPinInfo != null)
						{
							TraderApplication.getTrader().VerifyMarginPin(_verifyMarginPinInfo);
							if(!_verifyMarginPinInfo.isVerified()) {
								// -2 marks a wrong margin PIN
								_transferData.setErrorCode(-2);
								result = TaskResult.FAILED;
							} else {
								SampleRequest request = SampleRequest.applyAccountTransfer(_transferData);
								request.onRequest();
								
								// The apply succeeds only when the transaction error text is "OK",
								// ignoring case.
								if (!_transferData.getTransactionError().equalsIgnoreCase("OK"))
								{
									result = TaskResult.FAILED;
								}
							}
						} else {
							SampleRequest request = SampleRequest.applyAccountTransfer(_transferData);
							request.onRequest();
							
							if (!_transferData.getTransactionError().equalsIgnoreCase("OK"))
							{
								result = TaskResult.FAILED;
							}
						}
					} else if(mType.equals(TYPE_getTransfers)) {
						SampleRequest request = SampleRequest.GetAccountTransferDetails(_accountTransfers);
						request.onRequest();
					} else if(mType.equals(TYPE_CancelTransfer)) {
						
						// The detail to cancel travels in the task params under the key set by
						// cancelTransfer.
						AccountTransferDetail detail = (AccountTransferDetail)params[0].get("AccountTransferDetail");
						SampleRequest request = SampleRequest.CancelAccountTransfer(_accountTransfers, detail);
						request.onRequest();
						
						// A cancel counts as successful only if the detail is gone from the list
						// after the request.
						if (_accountTransfers.getDetails().contains(detail)) {
							result = TaskResult.FAILED;
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					result = TaskResult.FAILED;
				} catch (Throwable e) {
					e.printStackTrace();
					result = TaskResult.FAILED;
				}


				

				return result;

			}
		}
		
		
		
		/**
		 * A user edit of the account code makes any checked target out of date. The code is
		 * stored, the check button is enabled only for non-empty text, the target fields are
		 * blanked, and the view leaves list mode.
		 */
		private void onAccountCodeChanged(CharSequence s) {
			synchronized (_accountCodeView) {
				if(isTextChangeListener)
				{
					String targetAccountCode = s.toString();
					_transferData.setTargetAccountCode(targetAccountCode);
					_checkButton.setEnabled(!MyStringHelper.isNullOrEmpty(targetAccountCode));
					_transferDetailListViewVisable = TextView.GONE;
					__accountNameLayout.setVisibility(TextView.VISIBLE);
					_currencyNameLayout.setVisibility(TextView.VISIBLE);
					_targetAmountLayout.setVisibility(TextView.VISIBLE);
					_rateViewLayout.setVisibility(TextView.VISIBLE);
					
					
					_transferData.setTargetInfo(null);
					_accountNameView.setText("");
					_currencyNameView.setText("");
					_targetAmountView.setText("");
					_rateView.setText("");
					
					_transferDetailListView.setVisibility(TextView.GONE);
				}
			}
		}
		
		
		/**
		 * Recomputes the target amount on each amount edit, with BigDecimal.ZERO passed as the
		 * fallback for text that cannot be read, and leaves list mode if it was on.
		 */
		private void onAmountTextChanged(CharSequence s) {
			
			synchronized (_targetAmountView) {
				if(isTextChangeListener)
				{
					BigDecimal sourceAmount = DecimalHelper.string2Decimal(s.toString(), BigDecimal.ZERO);
					_transferData.onSourceAmountChange(sourceAmount);
					_targetAmountView.setText(_transferData.getTargetAmountText());
					
					if(_transferDetailListViewVisable != TextView.GONE) {
						_transferDetailListViewVisable = TextView.GONE;
						_transferDetailListView.setVisibility(TextView.GONE);
					}
				}
			}
		}
		
		
		/**
		 * Opens a single-choice picker of currency codes with the current index preselected. Each
		 * pick applies at once through _onCurrencyClickListener, and the confirm button only
		 * redraws. With an empty currency list no picker opens, but list mode is still left.
		 */
		private void onCurrencySelectedChange(View v) {
			if(_transferData != null) {
				List<Currency> currencies = _transferData.get_currencies(); 
				if(currencies.size() > 0) {
					String[] currencyNames = new String[currencies.size()];
					for(int i = 0; i < currencies.size(); i++) {
						currencyNames[i] = currencies.get(i).getCode();
					}
					
					AlertDialog dialog = new AlertDialog.Builder(_activity).setSingleChoiceItems(currencyNames, 
							_transferData.getSelectCurrency(), _onCurrencyClickListener)
					.setNegativeButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							updateView();
						}
					}).create();

					dialog.show();
				}
				if(_transferDetailListViewVisable != TextView.GONE) {
					_transferDetailListViewVisable = TextView.GONE;
					_transferDetailListView.setVisibility(TextView.GONE);
				}
			}
		}
		
		
		
		private DialogInterface.OnClickListener _onCurrencyClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onCurrencyChange(which);
			}
		};
		
		/**
		 * Sends the transfer, replacing any running task. It is reached directly from submit, or
		 * from the PIN dialog's confirm when a PIN is required.
		 */
		private void applyTransfer() {
			if(_accountTransferTask != null) {
				_accountTransferTask.cancel(true);
				_accountTransferTask = null;
			}
			
			_accountTransferTask = new AccountTransferTask(_activity, TYPE_ApplyTransfer);

			TaskParams params = new TaskParams("Type", TYPE_ApplyTransfer);
			_accountTransferTask.execute(params);
		}
		
		
		/**
		 * Asks for confirmation before cancelling. Only the confirm button starts the request; the
		 * Cancel button only closes the prompt.
		 */
		private void onCancelTransfer(final AccountTransferDetail detail)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			builder.setMessage(R.string.ConfirmCancelAccountTransfer);
			builder.setNegativeButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					cancelTransfer(detail);
				}

			});
			builder.setPositiveButton(R.string.Cancel, null);


			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		
		private void cancelTransfer(AccountTransferDetail detail)
		{

			if(_accountTransferTask != null) {
				_accountTransferTask.cancel(true);
				_accountTransferTask = null;
			}
			
			_accountTransferTask = new AccountTransferTask(_activity, TYPE_CancelTransfer);

			TaskParams params = new TaskParams("Type", TYPE_CancelTransfer);
			params.put("AccountTransferDetail", detail);
			_accountTransferTask.execute(params);
		}
		
		/**
		 * The error code is cleared first so a -2 left by an earlier wrong PIN is not reported
		 * again. When a PIN is required, submit only opens the PIN prompt and the transfer starts
		 * from its onConfirm.
		 */
		private void onApplyTransferSubmit() {
			
			_transferData.setErrorCode(0); 
			String errorInfo = checkInput();

			if(MyStringHelper.isNullOrEmpty(errorInfo)) {
				if(_verifyMarginPinInfo != null)
				{
					_verifyMarginPinInfo.onVerifyMarginPin(_activity);
				} else {
					applyTransfer();
				}
			} else {
				MyDialogHelper.showDialog(_activity, errorInfo);
			}
		}
		
		/**
		 * Fetches pending transfers into a new, empty AccountTransfers the first time only; later
		 * calls do nothing once the list object exists.
		 */
		public void onGetAccountTransferDetails() {
			
			if(_accountTransfers == null) {
				if(_accountTransferTask != null) {
					_accountTransferTask.cancel(true);
					_accountTransferTask = null;
				}
				
				_accountTransfers = new AccountTransferDetail.AccountTransfers();
				
				_accountTransferTask = new AccountTransferTask(_activity, TYPE_getTransfers);

				TaskParams params = new TaskParams("Type", TYPE_getTransfers);
				_accountTransferTask.execute(params);
			}
		}
		
		
		/**
		 * Returns the live Details list, not a copy, or null before the first fetch. The adapter
		 * copies it while holding its lock.
		 */
		public List<AccountTransferDetail> get_detailList() {
			return _accountTransfers != null ? _accountTransfers.Details : null;
		}
	}
	
	
	
	
}
