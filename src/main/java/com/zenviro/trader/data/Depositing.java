/*
 * Holds the data of a deposit screen: payment details, the account's bank settings and an array
 * snapshot of its bank accounts. It also provides a view holder for the screen's list rows.
 */
package com.zenviro.trader.data;

import android.view.View;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.PaymentInfo;
import com.zenviro.trader.widget.MyButton;
import com.zenviro.trader.widget.MyEditText;
import com.zenviro.trader.widget.MyTextView;

public class Depositing{
    private PaymentInfo mPaymentInfo;
    private AccountBankSetting mBankAccountSetting;

    /**
     * The adapters start null and nothing here assigns them.
     */
    private AccountBankEditAdapter mAccountBankEditAdapter = null;
    private PaymentAdapter mPaymentAdapter = null;


    private BankAccount[] bankAccounts;

    public Depositing(){
        mPaymentInfo = new PaymentInfo();
        mBankAccountSetting = new AccountBankSetting();

        mAccountBankEditAdapter = null;
        mPaymentAdapter = null;

        // The array is sized to the bank account map's value count and filled in the map's
        // iteration order. It is a snapshot, so later changes to the settings, or a new setting
        // from setBankAccountSetting, do not reach it unless setBankAccounts is called.
        this.bankAccounts = new BankAccount[this.getBankAccountSetting().getAccountBanks().BankAccounts.values().size()] ;
        int index = 0 ;
        for (BankAccount bAccount : this.getBankAccountSetting().getAccountBanks().BankAccounts.values()){
            this.bankAccounts[index++] = bAccount ;
        }
    }

    public BankAccount[] getBankAccounts() {
        return bankAccounts;
    }

    public void setBankAccounts(BankAccount[] bankAccounts) {
        this.bankAccounts = bankAccounts;
    }


    public AccountBankSetting getBankAccountSetting() {
        return mBankAccountSetting;
    }

    public void setBankAccountSetting(AccountBankSetting mBankAccount) {
        this.mBankAccountSetting = mBankAccount;
    }

    public PaymentInfo getPaymentInfo(){
        return mPaymentInfo;
    }

    /**
     * Binds one list row's views by fixed ids and remembers the position it was created for; a
     * view missing from the layout leaves its field null.
     */
    public static class ListItemHolder {
        public View mView;
        public int mPosition;

        public TextView text_notEmpty;
        public MyTextView mText;
        public MyEditText mEdit;
        public MyButton mBtn1;
        public MyButton mBtn2;


        public ListItemHolder(View c, int position)
        {
            mView = c;
            mPosition = position;

            text_notEmpty = (TextView)c.findViewById(R.id.text_notEmpty);
            mText = (MyTextView)c.findViewById(R.id.text_name);
            mEdit = (MyEditText)c.findViewById(R.id.value_edit);
            mBtn1 = (MyButton)c.findViewById(R.id.button1);
            mBtn2 = (MyButton)c.findViewById(R.id.button2);
        }
    }

}
