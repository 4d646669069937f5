package com.zenviro.trader.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.zenviro.trader.R;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.PaymentAdapter;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

/**
 * A payment instruction (withdrawal) form, sent to the server method PaymentInstruction. The
 * reply carries PaymentResultCode and PaymentReturnValue (names matched ignoring case); a
 * negative return value is a failure.
 */
public class PaymentInfo extends BMessage {
	public String emailOrPhoneNumber = "";
	public String currencyValue = "";
	public String beneficiaryName = "";
	public String bankAccount = "";
	public String bankerName = "";
	public String bankerAddress = "";
	public String swiftCode = "";
	public String remarks = "";

	private BankAccount mBankAccount;
	private Currency mCurrency;
	private String mResultCode;
	private int mReturnValue = -1;

	/**
	 * Starts in the account currency. The trader's account must already be loaded.
	 */
	public PaymentInfo() {
		mCurrency = getAccount().getCurrency();
	}

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equalsIgnoreCase("PaymentResultCode")) {
			mResultCode = MyDom.getString(item);
		} else if (nodeName.equalsIgnoreCase("PaymentReturnValue")) {
			mReturnValue = MyDom.parseInteger(item);
		}
		return ret;
	}

	public BankAccount getBankAccount() {
		return mBankAccount;
	}

	/**
	 * The account's details are copied into the bank fields, which the form then shows.
	 */
	public void setBankAccount(BankAccount bankAccount) {
		mBankAccount = bankAccount;
		beneficiaryName = bankAccount.AccountOpener;
		this.bankAccount = bankAccount.AccountBankNo;
		bankerName = bankAccount.getBankName();
		bankerAddress = bankAccount.getAddress();
		swiftCode = bankAccount.SwiftCode;
	}

	public Currency getCurrency() {
		return mCurrency;
	}

	public String getCurrencyName() {
		return mCurrency.Name;
	}

	/**
	 * Offers the account currency and, for a multi-currency account, the others by code. A pick
	 * takes effect at once and is shown on the button.
	 */
	public void onCurrencyChange(Context context, final Button button) {
		Account account = getAccount();
		final ArrayList<Currency> currencies = new ArrayList<Currency>();
		if (account.getIsMultiCurrency()) {
			for (Currency c : account.Currencies.values()) {
				if (!c.Id.equals(account.getCurrency().Id)) {
					currencies.add(c);
				}
			}
			Collections.sort(currencies, Currency.getComparatorInstance());
		}
		currencies.add(0, account.getCurrency());
		String[] names = new String[currencies.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = currencies.get(i).Name;
		}
		new AlertDialog.Builder(context).setSingleChoiceItems(names, currencies.indexOf(mCurrency), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mCurrency = currencies.get(which);
				button.setText(mCurrency.Name);
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Returns the PaymentAdapter row of the first required field that is empty, or -1. The amount
	 * must be above zero; the other fields are required as the settings say, and the bank fields
	 * not at all for an IPS account.
	 */
	public int checkNotEmptyAble() {
		CustomerSetting setting = getAccount().getSettings();
		boolean isIPS = mBankAccount != null && mBankAccount.getAccountBankTypes() == TraderEnums.AccountBankTypes.IPS;
		if (isMissing(setting, TraderEnums.PaymentInstructionOption.Email, emailOrPhoneNumber)) {
			return PaymentAdapter.EMAIL;
		} else if (MyStringHelper.getBigDecimal(currencyValue, BigDecimal.ZERO).compareTo(BigDecimal.ZERO) <= 0) {
			return PaymentAdapter.CURRENCYVALUE;
		} else if (isIPS) {
			return -1;
		} else if (isMissing(setting, TraderEnums.PaymentInstructionOption.BeneficiaryName, beneficiaryName)) {
			return PaymentAdapter.BENEFICIARYNAME;
		} else if (isMissing(setting, TraderEnums.PaymentInstructionOption.BankAccountNo, bankAccount)) {
			return PaymentAdapter.BANKACCOUNT;
		} else if (isMissing(setting, TraderEnums.PaymentInstructionOption.BankName, bankerName)) {
			return PaymentAdapter.BANKERNAME;
		} else if (isMissing(setting, TraderEnums.PaymentInstructionOption.BankAddress, bankerAddress)) {
			return PaymentAdapter.BANKERADDRESS;
		}
		return -1;
	}

	private static boolean isMissing(CustomerSetting setting, TraderEnums.PaymentInstructionOption option, String value) {
		return setting.isPaymentInstructionNotAllowNull(option) && (value == null || value.trim().length() == 0);
	}

	public String getDescription() {
		return TraderFunc.getResString(R.string.Account) + " : " + getAccount().Name;
	}

	/**
	 * Order is fixed: 11 entries, ending with the chosen bank account's Id ("" when none).
	 */
	public String[] getSubmitStrings() {
		return new String[] {
				getAccount().Id.toString(),
				mCurrency.Id.toString(),
				currencyValue,
				emailOrPhoneNumber,
				beneficiaryName,
				bankAccount,
				bankerName,
				bankerAddress,
				swiftCode,
				remarks,
				mBankAccount != null ? mBankAccount.Id.toString() : "" };
	}

	public String getResultCode() {
		return mResultCode;
	}

	public int getReturnValue() {
		return mReturnValue;
	}

	/**
	 * The same test that decides the success message: a result code and no negative value.
	 */
	public boolean isResultSuccess() {
		return mReturnValue >= 0 && !MyStringHelper.isNullOrEmpty(mResultCode);
	}

	public void resetResult() {
		mResultCode = null;
		mReturnValue = -1;
	}
}
