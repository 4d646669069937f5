/*
 * Shows two full-screen dialog fragments for the trader's bank accounts: a list of accounts with
 * add, edit, delete and IPS actions, and a form that submits a new or changed account. The static
 * helpers create each fragment with an argument Bundle and show it through the activity's support
 * fragment manager. The list fragment passes itself to the form as its IBankAccountUpdateListener,
 * so a successful submit closes the form and makes the list fetch approved accounts again. Server
 * calls run in GenericTask subclasses; each fragment keeps one task field and cancels a running
 * task before starting another. Each fragment builds its own Depositing, whose BankAccountSetting
 * holds the submit info that the tasks send and whose result code is read afterwards.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.AccountBankEditAdapter;
import com.zenviro.trader.data.AccountBankSetting;
import com.zenviro.trader.data.Depositing;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.task.BaseTaskListener;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyButton;
import com.zenviro.trader.widget.MyTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the entry points and the two nested fragments; apart from TAG it keeps no state.
 */
public class BankAccountManager {
	public static final String TAG = "BankAccountManager";
	/**
	 * The manager fragment reads no arguments, so an empty Bundle is enough; the string passed to
	 * show is the fragment manager tag.
	 */
	public static void showBankAccountManagerDialog(FragmentActivity fragActivity) {
		Bundle savedInstanceState = new Bundle();

	    // Create the fragment and show it as a dialog.
		BankAccountManagerFragment newFragment = BankAccountManagerFragment.newInstance(savedInstanceState);
	    newFragment.show(fragActivity.getSupportFragmentManager(), "BankAccountManagerFragment");
	}
	
	/**
	 * A null bankAccount opens the form in add mode. Otherwise only the account's id travels, as a
	 * string under "BankAccountID", and the edit fragment's onCreate parses it back into a UUID to
	 * look the account up again.
	 */
	public static void showBankAccountEditDialog(FragmentActivity fragActivity,  BankAccount bankAccount, IBankAccountUpdateListener bankAccountUpdateListener) {
		Bundle savedInstanceState = new Bundle();
		if(bankAccount != null)
			savedInstanceState.putString("BankAccountID", bankAccount.get_Id().toString());
		
		// Create the fragment and show it as a dialog.
		BankAccountEditFragment newFragment = BankAccountEditFragment.newInstance(savedInstanceState);
		newFragment.setBankAccountUpdateListener(bankAccountUpdateListener);
	    newFragment.show(fragActivity.getSupportFragmentManager(), "BankAccountEditFragment");
	}
	
    /**
     * Form for adding or changing one bank account, driven by an AccountBankEditAdapter bound to
     * the inflated layout.
     */
    public static class BankAccountEditFragment extends BaseDialogFragment {
    	private View mView;
    	private Activity _activity;
    	public AccountBankEditAdapter mAdapter;
    	private Depositing mDepositing;
    	private BankAccountTask mTask = null;
    	private IBankAccountUpdateListener mBankAccountUpdateListener = null;
    	private BankAccount oldBankAccount;
    	/**
    	 * Message codes for mHandler; handleMessage acts only on MSG_SUBMITSUCCESS, which is
    	 * attached to the success result dialog.
    	 */
    	public final int MSG_GETCOUNTRYSUCCESS = 101;
    	public final int MSG_GETCOUNTRYFAILED = 102;
    	public final int MSG_SUBMITSUCCESS = 105;
    	
    	/**
    	 * Arguments go through setArguments, so onCreate can read the account id from
    	 * getArguments().
    	 */
    	public static BankAccountEditFragment newInstance(Bundle args) {
    		BankAccountEditFragment f = new BankAccountEditFragment();
    		f.setArguments(args);
    		return f;
    	}
    	

    	/**
    	 * Fragments need a public no-argument constructor so the framework can recreate them.
    	 */
    	public BankAccountEditFragment(){}

    	
    	public IBankAccountUpdateListener getBankAccountUpdateListener() {
			return mBankAccountUpdateListener;
		}


		/**
		 * Within this file it is called only by showBankAccountEditDialog, just before show, so
		 * the listener is in place before any submit can finish.
		 */
		public void setBankAccountUpdateListener(
				IBankAccountUpdateListener mBankAccountUpdateListener) {
			this.mBankAccountUpdateListener = mBankAccountUpdateListener;
		}


		/**
		 * Chooses the mode before any view exists. A fresh Depositing refreshes its setting data,
		 * then the id argument is parsed and looked up in that setting's account map. A missing
		 * id, a string that is not a UUID, null arguments or an unknown id all leave
		 * oldBankAccount null, which gives add mode. Edit mode copies the old account into the
		 * submit info with application type 1; add mode starts a new submit info with a random id
		 * and type 0. removeBankAccount uses type 2 for deletes.
		 */
		@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		_activity = getActivity();
    		mDepositing = new Depositing();
    		mDepositing.getBankAccountSetting().UpdateData();
    		try {
    			// Any exception here is logged and swallowed, so a bad id quietly falls back to
    			// add mode instead of crashing.
    			String bankAccountID = getArguments().getString("BankAccountID");
    			if (bankAccountID != null)
	    			oldBankAccount = mDepositing.getBankAccountSetting().getAccountBanks().BankAccounts.get(UUID.fromString(bankAccountID));
    		}catch(Exception e) {
                Log.e("BankAccountEditFragment","public void onCreate(Bundle savedInstanceState)", e);
            }
    		if(oldBankAccount!=null) {
    			mDepositing.getBankAccountSetting().initEditBankAccountInfo(oldBankAccount);
    			mDepositing.getBankAccountSetting().getSubmitInfo().setApplicationType(1);
    		}else{
    			mDepositing.getBankAccountSetting().setSubmitInfo(mDepositing.getBankAccountSetting().getNewSubmitInfoInstance());
    			mDepositing.getBankAccountSetting().getSubmitInfo().id =  UUID.randomUUID();
    			mDepositing.getBankAccountSetting().getSubmitInfo().setApplicationType(0);
    		}
    		// setStyle has to run before the dialog is created, so it is set here and not in
    		// onCreateDialog.
    		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
    	}
    	
    	
    	
    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
    		// prepareView needs mView to be assigned first, because it looks up every widget from
    		// it.
    		mView = inflater.inflate(R.layout.fragment_bankaccout_edit, container, false);
    		prepareView();
            return mView;
    	}

    	@Override
        public void onStart() {
            super.onStart();
        }

    	/**
    	 * Only the back button or a successful submit closes the form; a tap outside it does
    	 * nothing.
    	 */
    	@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    	
    	
    	
    	/**
    	 * Wires the header and the form. The right header button also calls onSubmit, but it is
    	 * hidden and disabled here, so the submit button below is the working path.
    	 */
    	private void prepareView() {
    		MyTheme.setMainBg(mView);
    		TextView tv = (TextView)mView.findViewById(R.id.text_title);
    		tv.setText(R.string.BankAccount);
    		Button button_right = (Button)mView.findViewById(R.id.button_right);
    		button_right.setVisibility(View.INVISIBLE);
    		button_right.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
    				onSubmit();
    			}
    		});
    		button_right.setEnabled(false);
    		Button btnBack = (Button)mView.findViewById(R.id.button_headback);
    		btnBack.setVisibility(View.VISIBLE);
    		btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
    		TextView text_name = (TextView)mView.findViewById(R.id.text_name);
    		// The name field shows the submit info's description, which in edit mode was filled
    		// from the old account in onCreate.
    		text_name.setText(mDepositing.getBankAccountSetting().getSubmitInfo().getDescription());
    		mAdapter = new AccountBankEditAdapter(_activity,mDepositing,mView);
    		mDepositing.getBankAccountSetting().setAccountBankEditAdapter(mAdapter);
    		mAdapter.initHolders();
    		Button button_submit =(Button)(mView.findViewById(R.id.button_submit));
    		button_submit.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onSubmit();
				}
			});
    		// The setting keeps the submit button; both branches below start it disabled.
    		mDepositing.getBankAccountSetting().setButton_submit(button_submit);
    		mDepositing.getBankAccountSetting().UpdateWidget();
    		// This reads the flag from the trader settings; the manager fragment's updateView
    		// reads it from the account's settings.
    		if(TraderApplication.getTrader().getSettings().AllowEditBankAccountInTrader) {
    			button_submit.setVisibility(View.VISIBLE);
    			button_submit.setEnabled(false); 				
			}
			else{
				button_submit.setVisibility(View.INVISIBLE);
    			button_submit.setEnabled(false);
			}
    		// With a limit of zero the form's holders are disabled and the submit row is removed
    		// with GONE, so it also takes no space.
    		if(TraderApplication.getTrader().getSettings().MaxCustomerBankNo == 0){
    			mDepositing.getBankAccountSetting().getAccountBankEditAdapter().disableHolderView();
    			mView.findViewById(R.id.layout_submitrect).setVisibility(View.GONE);
    		}
    		
    	}
    	/**
    	 * Handler() binds to the looper of the thread that creates the fragment, so the message
    	 * sent when the result dialog is dismissed runs on that thread.
    	 */
    	private Handler mHandler = new Handler(){
    		@Override
			public void handleMessage(Message msg) {
				BankAccountEditFragment.this.handleMessage(msg);
			}
    	};
    	/**
    	 * Dismisses the form first and then notifies the listener; the manager fragment reacts by
    	 * fetching its list again.
    	 */
    	private void handleMessage(Message msg) {
    		switch (msg.what) {
    			case MSG_SUBMITSUCCESS:
    				dismiss();
    				if(mBankAccountUpdateListener!=null)
    					mBankAccountUpdateListener.onBankAccountUpdate();
    				break;
    		}
    	}
    	/**
    	 * A task still running is cancelled and dropped before a new one is made.
    	 * checkNotEmptyAble returns an index into AccountBankEditAdapter.Position_Items; any value
    	 * above 0 names the first missing field. For example, a return of 3 shows
    	 * PleaseCompleteInfo followed by the text of Position_Items[3] in brackets, and no task
    	 * starts. A value of 0 or below counts as complete.
    	 */
    	private void onSubmit() {
    		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
				mTask = null;
			}
    		
    		int emptyPosition = mDepositing.getBankAccountSetting().getSubmitInfo().checkNotEmptyAble();
    		if(emptyPosition>0){
    			String info = TraderFunc.getResString(R.string.PleaseCompleteInfo) +"[" +TraderFunc.getResString(AccountBankEditAdapter.Position_Items[emptyPosition].getTextID()) +"]";
    			Toast toast = Toast.makeText(_activity, info, Toast.LENGTH_LONG);
    			toast.show();
    		}else {
    			mTask = new BankAccountTask();
    			mTask.setListener(mbankTaskListener);
    			TaskParams params = new TaskParams();
    			params.put("Type","Submit");
    			mTask.execute(params);
    		}
    		
    			
    	}
    	
    	
    	/**
    	 * Shows the wait indicator before the task and hides it after the result dialog is built.
    	 * The same getInstance arguments are used for start and cancel, so both refer to the same
    	 * feedback.
    	 */
    	private TaskListener mbankTaskListener = new TaskAdapter() {
        	@Override
			public void onPreExecute(GenericTask task) {
				TaskFeedback.getInstance(1, _activity).start(getString(R.string.str_please_wait));
			}
        	@Override
        	public void onPostExecute(GenericTask task, TaskResult result) {
        		onSubmitResult(result == TaskResult.OK);
    			TaskFeedback.getInstance(1, _activity).cancel();
        	}
        	@Override
            public String getName() {
                return "BankAccount";
            }
        };
        
        /**
         * Success needs both a task result of OK and a result code of 0 or more. Application type
         * 0 picks the add strings and any other type picks the modify strings. A code of 0 reports
         * that the request was submitted, and a positive code reports that it is done. For
         * example, an edit that returns 1 shows AccountBankModified, while a failed task or a code
         * of -1 shows FailedToModifyAccountBank.
         */
        private void onSubmitResult(boolean isSuccess) {
        	int resultCode = mDepositing.getBankAccountSetting().getSubmitInfo().getResultCode();
        	String result=null;
        	
			if (isSuccess && resultCode >= 0) {
				if(mDepositing.getBankAccountSetting().getSubmitInfo().applicationType==0){
					result=_activity.getString(resultCode==0? R.string.AccountBankAddSubmit
					                         :R.string.AccountBankAdded);
				}else {
					result=_activity.getString(resultCode==0?R.string.AccountBankModificationSubmit
	                                         :R.string.AccountBankModified);
				}
			}else{
				result=_activity.getString(mDepositing.getBankAccountSetting().getSubmitInfo().applicationType==0?R.string.FailedToAddAccountBank
				                           :R.string.FailedToModifyAccountBank);
			}
			
			// The button's handler is empty; the dialog only closes, and any further work comes
			// from the dismiss message set below.
			AlertDialog dialog = new AlertDialog.Builder(_activity).setMessage(result).setNegativeButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();

			// On success, closing the result dialog also closes this fragment
			if (isSuccess && resultCode >= 0) {
				dialog.setDismissMessage(mHandler.obtainMessage(MSG_SUBMITSUCCESS));
			}
			dialog.show();
        }
        
        /**
         * Runs checkSubmitInfo and then the edit call off the UI thread. Any exception becomes
         * FAILED, and anything more detailed is read afterwards from the same submit info by
         * onSubmitResult.
         */
        private class BankAccountTask extends GenericTask {
			@Override
            protected TaskResult _doInBackground(TaskParams... params) {
	            try {
	            	mDepositing.getBankAccountSetting().checkSubmitInfo();
	            	TraderApplication.getTrader().BankAccountEdit(mDepositing.getBankAccountSetting().getSubmitInfo());
	            } catch (ConnectionException e) {
	                Log.e(TAG, e.getMessage(), e);
	                return TaskResult.FAILED;
	            } catch (Exception e) {
	                Log.e(TAG, e.getMessage(), e);
	                return TaskResult.FAILED;
	            }
	            return TaskResult.OK;
            }	    	
	    }
    	
    
    }
	
	
	
	
	
	
	/**
	 * Lists the accounts and starts add, edit, delete or IPS actions. mBankAccounts is the source
	 * list, and mData holds one display map per account in the same order, so a list position
	 * indexes both.
	 */
	public static class BankAccountManagerFragment extends BaseDialogFragment implements IBankAccountUpdateListener {
		private FragmentActivity _activity;
		private View mView;
		private Depositing mDepositing;
		private ListView mList;
		private TextView mText;
		private Button mAddButton;
		private BankAccountManagerTask mTask;
		private ArrayList<BankAccount> mBankAccounts = new ArrayList<BankAccount>();
		/**
		 * Remembers which row a delete targets while its task runs, so onRemoveResult can drop
		 * that row once the server reports it deleted.
		 */
		private int removeIndexOfBankAccount = 0;
		public BankAccountManagerAdapter mAdapter;
		
		public static BankAccountManagerFragment newInstance(Bundle args) {
    		BankAccountManagerFragment f = new BankAccountManagerFragment();
    		f.setArguments(args);
    		return f;
    	}
    	
    	public BankAccountManagerFragment() {

    	}

    	/**
    	 * Copies the accounts already held in trader data, so the list has rows to show before the
    	 * fetch started in onCreateView returns.
    	 */
    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		_activity = getActivity();
    		mDepositing = new Depositing();
    		mDepositing.getBankAccountSetting().UpdateData();
    		Collection<BankAccount> bankAccounts = TraderApplication.getTrader().mTraderData.getAccountBanks().BankAccounts.values();
    		for (BankAccount b : bankAccounts) {
				mBankAccounts.add(b);
			}
    		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
    	}
    	
    	/**
    	 * The view is built from the cached copy first, then the fetch refreshes it;
    	 * onGetBankResult rebuilds the rows when it succeeds.
    	 */
    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
    		mView = inflater.inflate(R.layout.fragment_bankaccount, container, false);
    		prepareView();
    		getAccountBanksApproved();
            return mView;
    	}

    	@Override
    	public void onStart() {
    		super.onStart();
    	}

    	@Override
    	public void onResume() {
    		super.onResume();
    	}

    	/**
    	 * A tap outside the list does not close it; the back button, or opening an IPS account,
    	 * does.
    	 */
    	@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
        
        /**
         * Fills the setting's single submit info as a delete request: a fresh random id, the
         * chosen account's id as accountBankApprovedId, and type 2. A bad position throws from
         * mBankAccounts.get, which is caught and logged, so no task starts.
         */
        public void removeBankAccount(int mPosition) {
        	try{
        	removeIndexOfBankAccount = mPosition;
        	BankAccount remove = mBankAccounts.get(mPosition);
    		AccountBankSetting.BankAccountSubmitInfo info = mDepositing.getBankAccountSetting().getSubmitInfo();
    		info.id = UUID.randomUUID();
    		info.accountBankApprovedId = remove.Id.toString();
    		info.setApplicationType(2);
    		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
    			mTask.cancel(true);
    			mTask = null;
    		}
    		mTask = new BankAccountManagerTask();
    		mTask.setListener(mRemoveTaskListener);
    		TaskParams params = new TaskParams("Type","removeBankAccount");
    		mTask.execute(params);
        	}catch(Exception e) {
                Log.e(TAG,"removeBankAccount", e);
            }
        }
        
        /**
         * Replaces any running task with a fetch; the task reads the "Type" value to choose
         * between fetching and deleting.
         */
        public void getAccountBanksApproved() {
        	try{
	        	if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
	    			mTask.cancel(true);
	    			mTask = null;
	    		}
	    		if (mBankAccounts != null) {
		    		mTask = new BankAccountManagerTask();
		    		mTask.setListener(mGetBankListener);
		    		TaskParams params = new TaskParams("Type","getAccountBanksApproved");
		    		mTask.execute(params);
	    		}
        	}catch(Exception e) {
                Log.e(TAG,"removeBankAccount", e);
            }
        }

    	/**
    	 * SimpleAdapter binds Manager_FROM keys to Manager_TO views by index: "String1" goes to
    	 * text_accountname and "String2" to text_bankname. The other two keys carry the account
    	 * object and the short text for the delete prompt.
    	 */
    	private final static String Manager_BankAccount = "BankAccount";
    	private final static String Manager_BankAccountText = "BankAccountText";
    	private final static String[] Manager_FROM = new String[]{ "String1", "String2" };
        private final static int[] Manager_TO = new int[]{ R.id.text_accountname, R.id.text_bankname};
        
    	private void prepareView() {
    		MyTheme.setMainBg(mView);
    		TextView tv = (TextView)mView.findViewById(R.id.text_title);
    		tv.setText(R.string.BankAccount);
    		Button btnBack = (Button)mView.findViewById(R.id.button_headback);
    		btnBack.setVisibility(View.VISIBLE);
    		btnBack.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				dismiss();
    			}
    		});
    		mList = (ListView)mView.findViewById(R.id.listview_bankaccouts);
    		mText = (TextView)mView.findViewById(R.id.text_name);
    		// The adapter is given the mData list object itself, so updateView can refill that
    		// list in place and then notify.
    		mAdapter = new BankAccountManagerAdapter(_activity,mData,R.layout.item_list_bankaccount,Manager_FROM,Manager_TO);
        	mList.setAdapter(mAdapter);
        	// The click position indexes mBankAccounts, which matches the row because updateView
        	// builds mData in the same order. Non-IPS accounts open the edit form with this
        	// fragment as listener; IPS accounts open their external intent.
        	mList.setOnItemClickListener(new ListView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					BankAccount bankAccount =mBankAccounts.get(position);
					if(bankAccount.getAccountBankTypes()!=TraderEnums.AccountBankTypes.IPS) 
						showBankAccountEditDialog(_activity, bankAccount, BankAccountManagerFragment.this);
					else {
						openIPS(bankAccount);
					}
				}
        	});
        	mAddButton = (Button)mView.findViewById(R.id.button1);
        	mAddButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BankAccountManager.showBankAccountEditDialog(_activity,null,BankAccountManagerFragment.this);
				}
			});
        	updateView();
    	}
    	
    	/**
    	 * Starts the account's IPS intent, clears the IPS data on the trader's account banks, then
    	 * closes this dialog.
    	 */
    	private void openIPS(BankAccount bankAccount) {
    		_activity.startActivity(bankAccount.getIPSOpenURLIntent());
    		TraderApplication.getTrader().getTraderData().getAccountBanks().clearForIPS();
    	
    		dismiss();

    	}

    	
    	/**
    	 * Views of one row, plus its position and prompt text, so the delete button's handler can
    	 * read them back from the button's tag.
    	 */
    	class ListItemHolder {
    		public int mPosition = 0;
    		public View mView;
    		public MyTextView text_accountname;
    		public MyTextView text_bankname;
    		public MyButton mButton1;
    		public String mBankAccountText;
    		public ListItemHolder(View c,int position) {
    			mView = c;
    			mPosition = position;
    			text_accountname = (MyTextView)c.findViewById(R.id.text_accountname);
    			text_bankname = (MyTextView)c.findViewById(R.id.text_bankname);
    			mButton1 = (MyButton)c.findViewById(R.id.button1);
    			mBankAccountText ="";
    		}
    	}
    	
    	final List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    	/**
    	 * Rebuilds every row while holding the mData lock. The first text shows three labelled
    	 * lines (opener, bank name and account number), the second text is empty, and sb3 holds
    	 * the one-line text used in the delete prompt. The add button is then hidden when editing
    	 * is not allowed or the limit is reached. For example, with MaxCustomerBankNo 3, three
    	 * accounts hide it and two show it.
    	 */
    	private void updateView() {
    		synchronized(mData) {
	        	mData.clear();
	        	for(int i=0;i<mBankAccounts.size();i++) {
	        		Map<String,Object> map = new HashMap<String,Object>();
	        		BankAccount bankAccount = mBankAccounts.get(i);
	        		StringBuilder sb1 = new StringBuilder();
	        		sb1.append(TraderFunc.getResString(R.string.BankAccountOpen)).append(": \t").append(bankAccount.AccountOpener) .append("\n"); 
					sb1.append(TraderFunc.getResString(R.string.BankName)).append(":  \t").append(bankAccount.getBankName()).append("\n");
					sb1.append(TraderFunc.getResString(R.string.BankAccount)).append(":  \t").append(bankAccount.AccountBankNo).append("\n");
					StringBuilder sb3 = new StringBuilder();
					sb3.append(TraderFunc.getResString(R.string.BankAccount)).append(" : ").append(bankAccount.AccountBankNo).append("\n");
	        		map.put(Manager_FROM[0],sb1.toString());
	        		map.put(Manager_FROM[1],"");
	        		map.put(Manager_BankAccount, bankAccount);
	        		map.put(Manager_BankAccountText, sb3.toString());
	        		mData.add(map);
	        	}
	        	if(mAdapter!=null)
	        		mAdapter.notifyDataSetChanged();
    		}
        	if(!TraderApplication.getTrader().getTraderData().getAccount().getSettings().AllowEditBankAccountInTrader) {
        		setAddButtonState(false);
        	}else if(mBankAccounts.size()>=TraderApplication.getTrader().getSettings().MaxCustomerBankNo)
         		setAddButtonState(false);
        	else
        		setAddButtonState(true);

        	
    	}
    	
    	
    	/**
    	 * Disabling also makes the button INVISIBLE, so it keeps its space in the layout; the null
    	 * check covers any call before prepareView has found the button.
    	 */
    	private void setAddButtonState(boolean enable) {
    		if(mAddButton!=null) {
    			mAddButton.setEnabled(enable);
    			mAddButton.setVisibility(enable?View.VISIBLE:View.INVISIBLE);
    		}
    	}
    	
		/**
		 * Reads count and items from the same mData list that updateView fills.
		 */
		class BankAccountManagerAdapter extends SimpleAdapter {
			
			private Context mContext; 
			private List<Map<String, Object>> mData;
			
			/**
			 * The resource, from and to arguments are not used; the fixed row layout and the
			 * Manager_FROM and Manager_TO mappings are always passed on.
			 */
			public BankAccountManagerAdapter(Context context, List<? extends Map<String,?>> data,int resource, String[] from, int[] to) {
				super(context,(List<? extends Map<String, ?>>) data, R.layout.item_list_bankaccount, Manager_FROM, Manager_TO);
				mContext = context;
				mData = (List<Map<String, Object>>) data;
			}
			
			@Override
			public int getCount() {
				return mData.size();
			}

			@Override
			public Object getItem(int position) {
				return mData.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The parent binds the mapped texts, which may reuse convertView, and a new holder
				// is then attached to the view on every call.
				View view = super.getView(position,convertView,parent);
				ListItemHolder holder = new ListItemHolder(view,position);
				view.setTag(holder);
				final BankAccount bankAccount =(BankAccount) mData.get(position).get(Manager_BankAccount);
				// IPS rows get a deposit button whatever the edit settings are; its handler acts
				// on the account's IPS state as noted inside it.
				if(bankAccount.getAccountBankTypes()==TraderEnums.AccountBankTypes.IPS) {
					holder.mButton1.setText(R.string.IPS_deposit);
					holder.mButton1.setVisibility(View.VISIBLE);
					holder.mButton1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(bankAccount.getIpsState()== 3){
								//start the IPS deposit
								_activity.startActivity(bankAccount.getIPSDepositIntent());
								TraderApplication.getTrader().getTraderData().getAccountBanks().clearForIPS();
							}else if(bankAccount.getIpsState()==2)
							{
								//Prompt the user to use Onlineservice to deposit first.
								Toast.makeText( _activity, R.string.IPS_depositPrompt, Toast.LENGTH_LONG).show();
							}else {
								//Prompt the IPS is not ready
								Toast.makeText( _activity, R.string.IPS_notReady, Toast.LENGTH_LONG).show();
							}
							
						}
					});
				}
				else if(TraderApplication.getTrader().getTraderData().getAccount().getSettings().AllowEditBankAccountInTrader && TraderApplication.getTrader().getSettings().MaxCustomerBankNo>0 ) {
					// Delete appears only when editing is allowed and the limit is above zero. The
					// holder goes into the button's tag so the handler can read the row position
					// and prompt text from it.
					holder.mButton1.setText(R.string.Delete);
					holder.mButton1.setVisibility(View.VISIBLE);
					holder.mButton1.setTag(holder);
					holder.mButton1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							final ListItemHolder tagHolder = (ListItemHolder)v.getTag();
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle(R.string.ConfirmWindow_Title);
							// mBankAccountText is filled at the end of getView, before any click
							// can happen, so the prompt already has the account line.
							String message = String.format(mContext.getString(R.string.ConfirmToDeleteBankAccount),tagHolder.mBankAccountText);
							builder.setMessage(message);
							if(message!=null)
								builder.setMessage(message);
							// The negative button is labelled Confirm and starts the removal; the
							// positive button is labelled Cancel and only closes the dialog.
							builder.setNegativeButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton) {
									removeBankAccount(tagHolder.mPosition);
								}
							});
							builder.setPositiveButton(R.string.Cancel, null);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
				}else {
					// Other rows drop the button with GONE, so it takes no space in the row.
					holder.mButton1.setVisibility(View.GONE);
				}
				
				
				String text_accountname = (String)mData.get(position).get(Manager_FROM[0]);
				String text_bankname = (String)mData.get(position).get(Manager_FROM[1]);
				String bankAccountText = (String) mData.get(position).get(Manager_BankAccountText);
				holder.text_accountname.setText(text_accountname);
				holder.text_bankname.setText(text_bankname);
				holder.mBankAccountText = bankAccountText;
				Log.d(TAG, "bankAccount="+bankAccount.toDetailString());
		        return view;
		        
			}
			
		}
		
    	
    	/**
    	 * This listener starts no wait indicator in onPreExecute, yet it still cancels the
    	 * feedback when the fetch finishes or is cancelled.
    	 */
    	private TaskListener mGetBankListener = new BaseTaskListener() {
    		@Override
    		public void onProgressUpdate(GenericTask task, Object param) {}
    		@Override
    		public void onPostExecute(GenericTask task, TaskResult result) {
    			TaskFeedback.getInstance(1, _activity).cancel();
    			onGetBankResult(result.equals(TaskResult.OK));
    		}
    		
    		@Override
    		public void onCancelled(GenericTask task) {
    			TaskFeedback.getInstance(1, _activity).cancel();
    		}
    	};
        
        /**
         * A "Type" of "removeBankAccount" sends the delete request from the submit info; any other
         * value fetches approved accounts into the setting's account banks. A missing params[0] or
         * "Type" throws inside the try, so the result is FAILED.
         */
        class BankAccountManagerTask extends GenericTask {
			@Override
            protected TaskResult _doInBackground(TaskParams... params) {
          	  try {
	            	if (params[0].get("Type").equals("removeBankAccount")) {
		            	TraderApplication.getTrader().BankAccountEdit(mDepositing.getBankAccountSetting().getSubmitInfo());
	            	}else {
		            	TraderApplication.getTrader().GetAccountBanksApproved(mDepositing.getBankAccountSetting().getAccountBanks());	
	            	}
	            } catch (ConnectionException e) {
	                Log.e(TAG ,e.getMessage(), e);
	                return TaskResult.FAILED;
	            } catch (Exception e) {
	                Log.e(TAG, e.getMessage(), e);
	                return TaskResult.FAILED;
	            }
	            
	            return TaskResult.OK;
            }	    	
	    }
        
        
        /**
         * On success it initializes the setting's account banks if needed, then copies the trader
         * data's map into mBankAccounts under its lock, as onCreate does, and rebuilds the rows.
         * On failure it shows an alert and the current list stays.
         */
        private void onGetBankResult(boolean isSuccess) {
    		if (isSuccess) {
    			synchronized(mBankAccounts) {
        			if(!mDepositing.getBankAccountSetting().getAccountBanks().isInit()) {
        				mDepositing.getBankAccountSetting().getAccountBanks().Init();
        			}
        			mBankAccounts.clear();
        			Collection<BankAccount> bankAccounts = TraderApplication.getTrader().mTraderData.getAccountBanks().BankAccounts.values();
		    		for (BankAccount b : bankAccounts) {
						mBankAccounts.add(b);
					}
    			}
        		updateView();
    		} else {
    			AlertDialog dialog = new AlertDialog.Builder(_activity).setMessage(R.string.FailedToGetAccountBank).setNegativeButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int whichButton) {
    				}
    			}).create();
    			dialog.show();
    		}
    	}
        
        
        private void onRemoveResult(boolean isSuccess) {
        	int result = R.string.FailedToDeleteAccountBank;
    		if (isSuccess) {
    			int approved = mDepositing.getBankAccountSetting().getSubmitInfo().getResultCode();
    			// A result code of 0 only reports that the delete was submitted, and the row stays
    			// in the list. A positive code removes the row locally at removeIndexOfBankAccount,
    			// with no new fetch. A negative code reports the delete as failed.
    			if (approved == 0) {
    			result = R.string.AccountBankDeleteSubmit;
    			} else if (approved > 0) {
    			result = R.string.AccountBankDeleted;
    			removeBankAccounts(removeIndexOfBankAccount);
    			}
    		}
    		AlertDialog dialog = new AlertDialog.Builder(_activity).setMessage(result).setNegativeButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int whichButton) {
    			}
    		}).create();
    		dialog.show();
    	}
        
        
        
        /**
         * Shows the wait indicator for the delete task and always hides it, whether the task
         * finishes or is cancelled.
         */
        private TaskListener mRemoveTaskListener = new BaseTaskListener() {
        	@Override
            public String getName() {
                return "BankAccountManagerTask";
            }

        	@Override
			public void onPreExecute(GenericTask task) {
				TaskFeedback.getInstance(1, _activity).start(getString(R.string.str_please_wait));
			}
        	
    		@Override
    		public void onProgressUpdate(GenericTask task, Object param) {}
    		
    		@Override
    		public void onPostExecute(GenericTask task, TaskResult result) {
    			TaskFeedback.getInstance(1, _activity).cancel();
    			onRemoveResult(result.equals(TaskResult.OK));
    		}
    		
    		@Override
    		public void onCancelled(GenericTask task) {
    			TaskFeedback.getInstance(1, _activity).cancel();
    		}
    	};
    	
    	/**
    	 * The index must still be in range for mBankAccounts, or ArrayList.remove throws.
    	 * updateView already notifies the adapter, so the second notify only repeats it.
    	 */
    	public void removeBankAccounts(int index) {
    		synchronized(mBankAccounts) {
    			mBankAccounts.remove(index);
        		updateView();
    			mAdapter.notifyDataSetChanged();
    		}
    	}

		/**
		 * Called by the edit form after a successful submit, so the list shows the server's
		 * current accounts.
		 */
		@Override
		public void onBankAccountUpdate() {
			getAccountBanksApproved();
		}
		
    }
}
