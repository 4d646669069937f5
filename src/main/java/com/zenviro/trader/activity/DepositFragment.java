/*
 * Shows a list of deposit-related actions, built from the current account's flags, and opens the
 * matching dialog when one is tapped. Approve payment and account transfer open at once. Payment
 * instruction and bank account first need bank data in the shared AccountBanks; if it is not
 * ready, a background DepositTask fetches it. On success, the result handler opens the dialog for
 * the item at the remembered tap position, so mSelectedItemPosition, mTask and mAccountBanks are
 * shared between the tap handler and the task callbacks.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.AccountBanks;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.BaseTaskListener;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.MyColorHelper;
import com.zenviro.trader.widget.MyTextView;

import java.util.ArrayList;
import java.util.List;

public class DepositFragment extends Fragment  {
    public static final String TAG = "DepositFragment";
    
    /**
     * These ids identify an action regardless of its row, because rows are only added for enabled
     * actions and positions shift.
     */
    private static final int _id_approvePayment = 1;
    private static final int _id_PaymentInstruction = 2;
    private static final int _id_BankAccount = 3;
    private static final int _id_MarginDocument_AccountTransfer = 4;

    private Activity _activity;
    
    private View mView;
    public ListView mList;
    
    /**
     * This initializer runs when the fragment object is built, before onCreate, so it reads the
     * trader data that exists at construction.
     */
    private AccountBanks mAccountBanks = TraderApplication.getTrader().getTraderData().getAccountBanks();
    private Account mAccount;
    
    private final List<DepositItem> mDepositItemList = new ArrayList<DepositItem>();
    
    private DepositTask mTask;
    /**
     * Remembered at tap time so the task result, which arrives later, can tell which row started
     * the fetch.
     */
    private int mSelectedItemPosition = 0;
    
    public static DepositFragment newInstance(Bundle bundle) {
        DepositFragment f = new DepositFragment();
        f.setArguments(bundle);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        _activity = getActivity();
        mAccount = TraderApplication.getTrader().mTraderData.getAccount();
        // mAccount must be set first, because initDepositItem reads its settings.
        initDepositItem();
    }
    
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_deposit, container, false);

        MyTheme.setMainBg(mView);

        prepareView();

        return mView;
    }
    
    /**
     * Rows are added in a fixed order (approve payment, payment instruction, bank account, account
     * transfer), and only when their flag is true. For example, with deposit disabled and payment
     * instruction enabled, payment instruction is row 0. Bank account needs both the
     * payment-instruction flag and a customer user.
     */
    private void initDepositItem(){
        mDepositItemList.clear();
        DepositItem approvePayment = new DepositItem(_id_approvePayment,R.string.approvePayment);
        boolean enable = mAccount.getSettings().isEnableAccountDeposit();
        
        if(enable) {
            approvePayment.enable = enable;
            approvePayment.visible = enable;
            mDepositItemList.add(approvePayment);
        }
        
        DepositItem paymentInstruction = new DepositItem(_id_PaymentInstruction,R.string.Margin_PaymentInstructionTitle);
        enable = mAccount.isEnablePI();
        
        if(enable){
            paymentInstruction.enable = enable;
            paymentInstruction.visible = enable;
            mDepositItemList.add(paymentInstruction);
        }
        
        DepositItem BankAccount = new DepositItem(_id_BankAccount,R.string.BankAccount);
        enable = (mAccount.isEnablePI()) && (mAccount.isCustomerUser());
        if(enable){
            BankAccount.enable = enable;
            BankAccount.visible = enable;
            mDepositItemList.add(BankAccount);
        }
        
        DepositItem accountTransfer = new DepositItem(_id_MarginDocument_AccountTransfer,R.string.MarginDocument_AccountTransfer);
        enable = mAccount.isEnableAccountTransfer();
        if(enable){
            accountTransfer.enable = enable;
            accountTransfer.visible = enable;
            mDepositItemList.add(accountTransfer);
        }
    }
    
    private void prepareView()
    {
        LinearLayout layout_rect=(LinearLayout)mView.findViewById(R.id.layout_rect);
        ViewHelper.setViewBgDrawable(layout_rect, MyTheme.getListLikeItemBg());

        this.mList = (ListView) mView.findViewById(R.id.listview_deposit);
        // The adapter holds the same list object as mDepositItemList, not a copy.
        MyAdapter Adapter = new MyAdapter(_activity, mDepositItemList);
        mList.setAdapter(Adapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DepositFragment.this.onItemClick(position);
            }
        });
    }
    
    private void onItemClick(int position){
        mSelectedItemPosition = position;
        
        // Taps outside the list are ignored; the row's id, not its position, picks the action.
        if(mDepositItemList.size() > position){
            int clickId = mDepositItemList.get(position).getId();
            
            if(clickId== _id_PaymentInstruction){
                // When the bank data is already marked ready, the dialog opens directly and no
                // task runs.
                if(!mAccountBanks.isBankAccountReady()){
                    getAccountBanksApproved();
                }else{
                    DepositingActivity.showDialog((FragmentActivity)_activity);
                }
            }else if(clickId == _id_BankAccount){
                if(!mAccountBanks.isReferenceDataReady()){
                    getAccountBankReferenceData();
                }else{
                    BankAccountManager.showBankAccountManagerDialog((FragmentActivity)_activity);
                }
            }else if(clickId ==_id_approvePayment){
                PaymentActivity.showDialog((FragmentActivity)_activity);
            }else if(clickId == _id_MarginDocument_AccountTransfer){
                AccountTransfer.showDialog((FragmentActivity)_activity);
            }
            
        }
    }
    
    /**
     * The listener shows a progress indicator before the task runs and reduces the result to
     * success only when it equals TaskResult.OK.
     */
    private TaskListener mDepositTaskListener = new BaseTaskListener() {

        @Override
        public void onPreExecute(GenericTask task) {
            TaskFeedback.getInstance(1, _activity).start(getString(R.string.str_please_wait));
        }
        
        public void onPostExecute(GenericTask task, TaskResult result) {
            onDepositTaskResult(result.equals(TaskResult.OK));
        }
        
        @Override
        public String getName() {
            return "DepositTask";
        }        
    };
    /**
     *   get account bank approved
     */
    private void getAccountBanksApproved() {
        // A tap while a fetch is still running cancels it and clears mTask without starting a new
        // one; the next tap starts a fresh task.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
            mTask = null;
        } else {
            mTask = new DepositTask();
            mTask.setListener(mDepositTaskListener);

            // The "Type" value selects the branch in DepositTask._doInBackground.
            TaskParams params = new TaskParams("Type","getAccountBanksApproved");
            mTask.execute(params);
        }
    }
    /**
     *  get account bank reference data
     */
    private void getAccountBankReferenceData() {
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
            mTask = null;
        } else {
            mTask = new DepositTask();
            mTask.setListener(mDepositTaskListener);

            TaskParams params = new TaskParams("Type","getAccountBankReferenceData");
            mTask.execute(params);
        }
    }
    
    private void onDepositTaskResult(boolean success)
    {
        // The progress indicator is closed before either outcome is handled.
        TaskFeedback.getInstance(1, _activity).cancel();
        
        if (success) {
            // Only payment instruction and bank account start a fetch, so only those two ids open
            // a dialog here.
            if(mDepositItemList.size() > mSelectedItemPosition) {
                DepositItem clickItem = mDepositItemList.get(mSelectedItemPosition);
                if(clickItem.getId() == _id_PaymentInstruction){
                    DepositingActivity.showDialog((FragmentActivity)_activity);
                }else if(clickItem.getId() == _id_BankAccount){
                    BankAccountManager.showBankAccountManagerDialog((FragmentActivity)_activity);
                }
            }
        } else {
            // A failure shows an alert with a single button that just closes it.
            int messageResId = R.string.FailedToGetAccountBank;
            if(mDepositItemList.size() > mSelectedItemPosition) {
                DepositItem clickItem = mDepositItemList.get(mSelectedItemPosition);

                if(clickItem.getId() == _id_PaymentInstruction){
                    messageResId = R.string.FailedToGetAccountBank;
                }else if(clickItem.getId() == _id_BankAccount){
                    messageResId = R.string.FailedToGetAccountBank;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity).setMessage(messageResId)
                .setNegativeButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing.
                    }
                }) ;
            AlertDialog dialog = builder.create();
            dialog.show();
        }       
    }
    
    /**
     * A row model: id selects the action, stringResId is the label, and enable controls the text
     * colour in the adapter.
     */
    class DepositItem{
        int id;
        int stringResId;
        boolean visible = true;
        boolean enable = true;
        
        DepositItem(int id, int stringResId)
        {
            this.id = id;
            this.stringResId = stringResId;
        }
        
        DepositItem(int id, int stringResId , boolean visible , boolean enable){
            this.id = id;
            this.stringResId = stringResId;
            this.visible = true;
            this.enable = true;
        }
        
        public int getId(){
            return this.id ;
        }
        
        public int getStringResId() {
            return this.stringResId;
        }
        
        public boolean isVisible() {
            return visible;
        }
        
        public boolean isEnable() {
            return enable;
        }
    }
    
    class MyAdapter extends BaseAdapter {
        private List<DepositItem> mData;
        private Context mContext ;
        
        public MyAdapter (Context context, List<DepositItem> data ) {
            this.mContext = context;
            this.mData  = data ;
        }
        
        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public DepositItem getItem(int position) {
            // getItem returns null past the end, but getView reads the list directly and expects a
            // valid position.
            return position < mData.size() ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            
            // New rows are inflated once and keep their holder in the tag, so recycled rows skip
            // the findViewById lookup.
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_deposit, null);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (ItemViewHolder)convertView.getTag();
            }
            
            DepositItem item = mData.get(position);
            // Disabled rows would be drawn in grey, but initDepositItem only adds rows whose
            // enable flag is true.
            holder.text_name.setTextColor(item.isEnable() ? MyTheme.getNormalTextColor() : MyColorHelper.getGreyColor(MyTheme.getNormalTextColor()));
            holder.text_name.setText(item.getStringResId());
            convertView.setClickable(!item.isEnable());
            return convertView;
        }
    }
    
    class ItemViewHolder {
        
        MyTextView text_name;
        ItemViewHolder(View row){
            text_name= (MyTextView) row.findViewById(R.id.text_name);
        }
    }
    
    private class DepositTask extends GenericTask {
        
        @Override
        protected TaskResult _doInBackground(TaskParams... params) {

            try {
                // The type is read from the first parameter's "Type" key. An unrecognised type
                // matches no branch and still returns OK.
                String type = params[0].get("Type").toString();
                if (type.equalsIgnoreCase("getAccountBanksApproved")) {
                    // Both branches make the same two calls in the same order, so either item
                    // fetches approved banks and reference data.
                    TraderApplication.getTrader().GetAccountBanksApproved(mAccountBanks);
                    TraderApplication.getTrader().GetAccountBankReferenceData(mAccountBanks);
                }
                else if (type.equalsIgnoreCase("getAccountBankReferenceData")) {
                    TraderApplication.getTrader().GetAccountBanksApproved(mAccountBanks);
                    TraderApplication.getTrader().GetAccountBankReferenceData(mAccountBanks);
                }
            } catch (ConnectionException ex) {
                Log.e(TAG, "ConnectionException" , ex);
                return TaskResult.FAILED;
            } catch (Throwable ex) {
                Log.e(TAG, "", ex);
                return TaskResult.FAILED;
            }
            return TaskResult.OK;
        }
    }
}
