/*
 * Shows a title-less dialog where the user fills in a deposit payment instruction and sends it to
 * the trading server. On creation it picks a default bank account into a shared Depositing model,
 * then a PaymentAdapter builds the form from that model and receives the submit and IPS buttons.
 * Submitting runs margin and blank-field checks, optionally asks for a margin PIN, and then starts
 * a background task that sends the instruction. The task's listener shows a wait indicator and
 * then a result dialog chosen from the returned code and value, while bank-account update
 * callbacks refetch approved banks on a separate thread.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.Depositing;
import com.zenviro.trader.data.PaymentAdapter;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.VerifyMarginPinInfo;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;

public class DepositingActivity {
	public static final String TAG = "DepositingActivity";
	
	/**
	 * Passes an empty Bundle as the fragment arguments and registers the fragment under the tag
	 * "ChartSettingDialogFragment", which is the tag any later lookup in the fragment manager must
	 * use.
	 */
	public static void showDialog(FragmentActivity fragActivity) {
        Bundle savedInstanceState = new Bundle();
        DepositingDialogFragment newFragment = DepositingDialogFragment.newInstance(savedInstanceState);
        newFragment.show(fragActivity.getSupportFragmentManager(), "ChartSettingDialogFragment");
    }
       
    public static class DepositingDialogFragment extends BaseDialogFragment implements
    			IBankAccountUpdateListener {
		
		private FragmentActivity mActivity;
		
		/**
		 * Holds the last started task; submit checks it so that a press while a task is running
		 * cancels that task instead of starting a second one.
		 */
		private DepositingTask mDepositingTask = null;
		
		private View mView;
		
		/**
		 * Shared payment model read and written by initData, the adapter, the validation checks,
		 * the background task and the result handler; it is created in onCreate, so it exists
		 * before onCreateView uses it.
		 */
		private Depositing mDepositing;
		
		private PaymentAdapter mPaymentAdapter;
		
		private Button button_IPS;
		
		public ListView mList;
		
		// 是否開啟保証金密碼
		private boolean mEnableMarginPin = TraderApplication.getTrader().getSettings().EnableMarginPin;
		
		// 保証金密碼類
		private VerifyMarginPinInfo mVerifyMarginPinInfo = new VerifyMarginPinInfo();
		
		public DepositingDialogFragment() {
	        // Empty constructor required for DialogFragment
	    }
		
		public static DepositingDialogFragment newInstance(Bundle args)
	    {
			DepositingDialogFragment f = new DepositingDialogFragment();
		    f.setArguments(args);
		    return f;
	    }
		
		@Override
	    public void onCreate(Bundle savedInstanceState)
	    {
			super.onCreate(savedInstanceState);
			// The activity is captured here because the dialogs, string lookups and TaskFeedback
			// calls below all go through mActivity.
			mActivity = this.getActivity();
			mDepositing = new Depositing();
	    	// The style is set in onCreate, before onCreateDialog builds the dialog, so the
	    	// no-title theme takes effect.
	    	setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
	    }
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mView = inflater.inflate(R.layout.fragment_depositing, container, false);
			MyTheme.setMainBg(mView);
			
			// initData must run before prepareView, because prepareView reads the chosen bank
			// account to decide the IPS button's visibility, and the adapter reads the same model.
			initData();
			prepareView();
			return mView;
		}
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        Dialog dialog = super.onCreateDialog(savedInstanceState);
	        // A tap outside does not close the dialog; it closes through the header back button,
	        // the IPS path or a successful result.
	        dialog.setCanceledOnTouchOutside(false);
	        return dialog;
	 	}
		
		@SuppressWarnings("deprecation")
		private void prepareView()
	    {		
			// Header
			TextView tv = (TextView) mView.findViewById(R.id.text_title);
			tv.setText(R.string.Short_PaymentInstructionTitle);
			
			((Button) mView.findViewById(R.id.button_right)).setVisibility(View.INVISIBLE);
			Button btnBack = (Button) mView.findViewById(R.id.button_headback);
			btnBack.setVisibility(View.VISIBLE);
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		
			TextView text_name = (TextView) mView.findViewById(R.id.text_name);
			text_name.setText(mDepositing.getPaymentInfo().getDescription());
			
			//IPS			
			Button button_ips = (Button)mView.findViewById(R.id.button_IPS);
			button_ips.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openIPS();  
				}
			});
			// The IPS button is visible only when the selected account is of IPS type; otherwise
			// it is GONE and takes no layout space.
			if (mDepositing.getPaymentInfo().getBankAccount() != null && 
				mDepositing.getPaymentInfo().getBankAccount().getAccountBankTypes() == TraderEnums.AccountBankTypes.IPS) 
			{
				
				 button_ips.setVisibility(View.VISIBLE);
			} else {
				button_ips.setVisibility(View.GONE);
			}
			
			button_IPS = button_ips;
			
			//SUBMIT
			Button button_submit = (Button) mView.findViewById(R.id.button_submit);
			button_submit.setVisibility(View.VISIBLE);
			// Submit starts disabled; the adapter below is the only other code here that is given
			// this button.
			button_submit.setEnabled(false);
			button_submit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (isSubmitEnable()) {
						// With the margin PIN enabled, submission is deferred to the PIN dialog,
						// whose OK handler calls submit itself.
						if (mEnableMarginPin == true) {
							onVerifyMarginPin();
						} else {
							submit();
						}	
					}
				}
			});
			
	        // The adapter is built after both buttons exist because setButtons needs them; Init
	        // runs before updateView.
	        mPaymentAdapter = new PaymentAdapter(mActivity, this, mDepositing, mView);
	        mPaymentAdapter.setButtons(button_submit, button_IPS);
	        mPaymentAdapter.Init();
	        mPaymentAdapter.updateView();
	        
	        // initial labels
        	if (MyStringHelper.isNullOrEmpty(TraderApplication.getTrader().getSettings().getPaymentInstructionRemark()) == false) {
        		TextView textView = (TextView) mView.findViewById(R.id.text_PaymentInstructionRemark);
        		textView.setVisibility(View.VISIBLE);
	        	textView.setText(TraderApplication.getTrader().getSettings().getPaymentInstructionRemark());
	        	
	        	ViewHelper.setTextView(textView, 0);
        	}
	    }
		
		@SuppressWarnings("deprecation")
	    private void openIPS()
	    {
			BankAccount bankAccount = mDepositing.getPaymentInfo().getBankAccount();
	    	// Acts only for an account with EnableIPS set: it opens the account's IPS intent,
	    	// calls clearForIPS on the stored account banks and closes this dialog.
	    	if (bankAccount != null && bankAccount.EnableIPS)
	    	{
	    		startActivity(bankAccount.getIPSOpenURLIntent());
	    		TraderApplication.getTrader().getTraderData().getAccountBanks().clearForIPS();
	    		this.dismiss();
	    	}
	    }
		
		@SuppressWarnings("deprecation")
		private void initData()
		{
			// Picks the first qualifying account and stops there. An IPS account qualifies only
			// when enabled and in state 3, and any other non-null account only when it has a bank
			// number. For example, [null, IPS in state 2, a regular account with number "123"]
			// selects the regular account. An empty array, or one with no match, leaves the
			// payment info's bank account untouched.
			if (mDepositing.getBankAccounts().length > 0)
			{
				BankAccount[] bankAccounts = mDepositing.getBankAccounts();
				
				for(int i=0; i<bankAccounts.length; i++)
				{
					BankAccount bankAcc = bankAccounts[i];  
					if (bankAcc != null &&  bankAcc.getAccountBankTypes() == TraderEnums.AccountBankTypes.IPS)
					{
						// IPS state 3: ready for use
						if (bankAcc.EnableIPS && bankAcc.getIpsState() == 3) {
							mDepositing.getPaymentInfo().setBankAccount(bankAcc);
							break;
						}
					} else if (bankAcc != null && MyStringHelper.isNullOrEmpty(bankAcc.AccountBankNo) == false) {
						mDepositing.getPaymentInfo().setBankAccount(bankAcc);
						break;
					}
				}
			}
		}
		
		@SuppressLint("InflateParams")
		private void onVerifyMarginPin() {
			// The stored password is cleared each time the dialog opens, so an earlier PIN is not
			// reused if this dialog is left without pressing OK.
			mVerifyMarginPinInfo.setPassword("");
			
			LayoutInflater inflater = mActivity.getLayoutInflater();
			// Inflated with a null parent because the AlertDialog supplies its own container,
			// which is why the lint warning is suppressed.
			final LinearLayout dialogView = (LinearLayout)inflater.inflate(R.layout.layout_verifymarginpin, null);
			final EditText pwEdit = (EditText) dialogView.findViewById(R.id.password_edit);
			final Button okButton = (Button) dialogView.findViewById(R.id.button1);

			final AlertDialog verifyMarginPinDialog = 
					new AlertDialog.Builder(mActivity)
			        .setTitle(R.string.PlsInputMarginPIN)
			        .setView(dialogView)
					.create();
			
			//Create and show verifyMarginPinDialog
			final View.OnClickListener dialogListener = new View.OnClickListener() {
				public void onClick(View v) {
					String password = pwEdit.getText().toString();
					// Input shorter than two characters leaves the dialog open and sends nothing.
					if (password != null && password.length() >= 2) {
						mVerifyMarginPinInfo.setPassword(password);
						verifyMarginPinDialog.dismiss();
						submit();
					}
				}
			};
			
			final TextWatcher dialogWatcher = new TextWatcher() {
				  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				  }
				  public void onTextChanged(CharSequence s, int start, int before, int count) {
					  // The OK button turns on once at least two characters are typed, matching
					  // what the click handler accepts.
					  boolean enabled = (s != null && s.length() >= 2);
					  okButton.setEnabled(enabled);
				  }
				  public void afterTextChanged(Editable s) {
				  }
			};
			
			okButton.setOnClickListener(dialogListener);
			// OK starts disabled so that an empty field cannot be confirmed before the watcher
			// first runs.
			okButton.setEnabled(false);
			pwEdit.addTextChangedListener(dialogWatcher);
			
			verifyMarginPinDialog.show();
		}
		
		/**
		 * Runs the checks in order (usable margin, then the second margin check, then blank
		 * fields), and the first failure sets the message. Any message shows an alert and makes
		 * the method return false, so the caller does not submit.
		 */
		private boolean isSubmitEnable() {
			boolean submitEnabled = true;
			
			String errorMessage = null;
			
			Account userAccount = TraderApplication.getTrader().getAccount();
			// The typed amount is turned into a BigDecimal and checked against the margin for the
			// selected currency id.
			if (!userAccount.hasSufficientUsableMargin(mDepositing.getPaymentInfo().getCurrency().Id, MyStringHelper.getBigDecimal(mDepositing.getPaymentInfo().currencyValue))) {	
				errorMessage = mActivity.getResources().getString(R.string.UsableMarginNotSufficient);
			} else if (!userAccount.hasSufficientUsableMargin2(mDepositing.getPaymentInfo().getCurrency().Id, MyStringHelper.getBigDecimal(mDepositing.getPaymentInfo().currencyValue))) {	
				errorMessage = mActivity.getResources().getString(R.string.BalanceOrEquityIsShort);
			} else if (MyStringHelper.isNullOrEmpty(errorMessage)) {
				// 檢查是否有空白
				int emptyPosition = mDepositing.getPaymentInfo().checkNotEmptyAble();
				if (emptyPosition >= 0) {
					// checkNotEmptyAble returns the index of the first blank field, or a negative
					// value when none is blank; the index picks that field's label from
					// TEXT_RES_ID, so index 2 gives the label at TEXT_RES_ID[2] followed by the
					// "please complete" text.
					errorMessage = mActivity.getString(PaymentAdapter.TEXT_RES_ID[emptyPosition]) + " " + mActivity.getString(R.string.PleaseCompleteInfo);
				}
			}
			
			if (MyStringHelper.isNullOrEmpty(errorMessage) == false) {
				submitEnabled = false;
				AlertDialog dialog = new AlertDialog.Builder(mActivity)
					.setMessage(errorMessage)
				    .setNegativeButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton){
					    }
					})
					.create();
				dialog.show();
			}
			
			return submitEnabled;
		}	
		
		private void submit()
		{	
			// A call while the task is running cancels it and starts nothing; the next call then
			// starts a fresh task.
			if (mDepositingTask != null && mDepositingTask.getStatus() == AsyncTask.Status.RUNNING) {
				mDepositingTask.cancel(true);
				mDepositingTask = null;
			} else {
				// The blank-field check runs again here because the PIN path reaches submit after
				// the earlier check, and the fields may have changed in between.
				int emptyPosition = mDepositing.getPaymentInfo().checkNotEmptyAble();
				String site = "";
				if (emptyPosition >= 0) {
					site = mActivity.getString(PaymentAdapter.TEXT_RES_ID[emptyPosition]) + " ";
					String msg = site + mActivity.getString(R.string.PleaseCompleteInfo);
		
					AlertDialog dialog = new AlertDialog.Builder(mActivity)
					    .setMessage(msg)
					    .setNegativeButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton){
						    	
						    }
						})
						.create();
					dialog.show();
				} else {
					mDepositingTask = new DepositingTask();
					mDepositingTask.setListener(mDepositingTaskListener);
					TaskParams params = new TaskParams();
					// The params carry nothing; the task reads the payment info and PIN info
					// directly from this fragment's fields.
					mDepositingTask.execute(new TaskParams[] { params });
				}
			}
		}
		
		private TaskListener mDepositingTaskListener = new TaskAdapter(){

			@Override
			public void onPreExecute(GenericTask task) {
				onBegin();
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				onResult(result == TaskResult.OK);
				// The wait indicator is cancelled after onResult in every case, whichever branch
				// onResult took.
				TaskFeedback.getInstance(1, mActivity).cancel();
			}

			@Override
			public String getName() {
				return "Depositing";
			}
		};

		private void onBegin() {
			TaskFeedback.getInstance(1, mActivity).start(getString(R.string.str_please_wait));
		}

		/**
		 * Only an OK task result produces a result dialog; a failed task just closes the wait
		 * indicator.
		 */
		private void onResult(boolean isSuccess) {
			
			if (isSuccess) {
				TaskFeedback.getInstance(1, mActivity).success("");
				
				//PaymentResultCode
				String resultCode = mDepositing.getPaymentInfo().getResultCode();
				//PaymentReturnValue
				int returnValue = mDepositing.getPaymentInfo().getReturnValue();
					
				String message;
				
				// A negative return value is a failure, and the code is compared ignoring case, so
				// returnValue -1 with code "ipsnotready" shows the IPS-not-ready text. A value of
				// zero or more counts as success only when a result code is present.
				if (returnValue < 0) {
					if("IPSNotReady".equalsIgnoreCase(resultCode)){
						message = mActivity.getString(R.string.IPS_notReady);
					}else {
						message = mActivity.getString(R.string.PaymentInstructionFailed);
					}
				} else if (MyStringHelper.isNullOrEmpty(resultCode) == false) {
					message = mActivity.getString(R.string.Margin_SubmitSuccessMessage);
					// An organization payment message, when set, replaces the default success
					// text.
					String paymentMessage = TraderApplication.getTrader().getAccount().getOrganizationInfo().getPaymentMessage();
					if (MyStringHelper.isNullOrEmpty(paymentMessage) == false) {
						if (paymentMessage.contains("{0}")) {
							// Replaces the "{0}" placeholder with the result code. For example,
							// "Ref {0}" with code "A12" becomes "Ref A12". A message without the
							// placeholder is shown as it is.
							message = paymentMessage.replace("{0}", resultCode);
						} else {
							message = paymentMessage;
						}
					}
				} else {
					message = mActivity.getString(R.string.PaymentInstructionFailed);
				}
				
				AlertDialog dialog = new AlertDialog.Builder(mActivity)
				    .setMessage(message)
				    .setNegativeButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton){
					    	
					    	// The form closes only when the payment info reports success, so after
					    	// a failure the user stays on the filled-in form to try again.
					    	if (mDepositing.getPaymentInfo().isResultSuccess()) {
					    		dismiss();
					    	}
					    }
				    })
				    .create();

				dialog.show();
			}
			else {
				TaskFeedback.getInstance(1, mActivity).cancel();
			}
		}
		
		/**
		 * With the PIN enabled, the PIN is verified first and the instruction is sent only when
		 * verification passes; otherwise the result is reset so that onResult sees no success.
		 * Without the PIN, the result is reset and then the instruction is sent.
		 */
		private class DepositingTask extends GenericTask {
			
			@Override
			protected TaskResult _doInBackground(TaskParams... params) {
				publishProgress(getString(R.string.str_please_wait));
				
				TaskResult result;
				
				try {	
					if (mEnableMarginPin == true) {
						TraderApplication.getTrader().VerifyMarginPin(mVerifyMarginPinInfo);
						if (mVerifyMarginPinInfo.isVerified()) {
							TraderApplication.getTrader().paymentInstruction(mDepositing.getPaymentInfo());
						} else {
							mDepositing.getPaymentInfo().resetResult();
						}
					} else {
						mDepositing.getPaymentInfo().resetResult();
						TraderApplication.getTrader().paymentInstruction(mDepositing.getPaymentInfo());
					}
	            	
					// OK means only that no exception was thrown; whether the payment went through
					// is read later from the payment info's code and value.
					result = TaskResult.OK;
				} catch (ConnectionException e) {
					Log.e(DepositingActivity.TAG, e.getMessage(), e);
					// Any failure is logged and mapped to FAILED, which leads onResult to show no
					// dialog.
					result = TaskResult.FAILED;
				} catch (Exception e) {
					Log.e(DepositingActivity.TAG, e.getMessage(), e);
					result = TaskResult.FAILED;
				}

				return result;
			}
		}
		
		/**
		 * Refetches the approved banks into the trader data. Errors are logged and dropped,
		 * because this runs on its own thread with no caller waiting on it.
		 */
		private final Runnable mBankUpdate = new Runnable() {
	        @Override
			public void run() {
	        	try {
					TraderApplication.getTrader().GetAccountBanksApproved(TraderApplication.getTrader().mTraderData.getAccountBanks());
	        	} catch (Throwable t) {
	        		Log.e("getBankAccountAsync", "", t);
	        	}
			}
	    };
	    
		private void getBankAccountAsync() {
			// Starts a new thread on every call, so repeated updates can run fetches at the same
			// time.
			Thread bankUpdateThread = new Thread(mBankUpdate);
			bankUpdateThread.start();
	    }

		@Override
		public void onBankAccountUpdate() {
			getBankAccountAsync();
		}
	}
}
