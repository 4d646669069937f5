/*
 * Binds a nine-row payment form to the payment info held by a Depositing object and keeps the two
 * in step both ways. The rows are found by fixed layout ids. Init builds one holder per row
 * through getListItemHolder, which sets labels, required markers, listeners and initial text. Each
 * PaymentWatcher then copies edits back into the payment info, colours invalid text red and
 * re-evaluates the submit button. updateView pushes payment info back into every row, reapplies
 * the enabled and required state for the chosen bank account, and refreshes the submit button.
 * Init must run before updateView or updateHolder, and setButtons before any bank account change
 * reaches resetViewState, which uses the IPS button.
 */
package com.zenviro.trader.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.BankAccountManager;
import com.zenviro.trader.activity.DepositingActivity;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.TraderEnums;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PaymentAdapter
{
	/**
	 * Row indices; each is also the position in TEXT_RES_ID, in mListItemHolders and in the layout
	 * id array in Init, so all three must keep the same order.
	 */
	public static final int EMAIL = 0, CURRENCYVALUE = 1, BANKACCOUNTSELECT = 2, BENEFICIARYNAME = 3, BANKACCOUNT = 4, BANKERNAME = 5, BANKERADDRESS = 6, SWIFTCODE = 7, REMARKS = 8;
	/**
	 * Label string for each row, indexed by the constants above; its length fixes the size of
	 * mListItemHolders.
	 */
	public final static int[] TEXT_RES_ID = { R.string.Margin_EmailTel, R.string.Margin_Amount, R.string.BankAccount,
			R.string.Margin_NameOfBeneficiary, R.string.Margin_BankAccountNo, R.string.Margin_NameOfBanker, R.string.Margin_BankersAddress, R.string.Margin_SwiftCode, R.string.Margin_Remarks, };
	/**
	 * Filled only by Init; entries stay null until then.
	 */
	private Depositing.ListItemHolder[] mListItemHolders = new Depositing.ListItemHolder[TEXT_RES_ID.length];
	private FragmentActivity mFragmentActivity;
	private DepositingActivity.DepositingDialogFragment mDepositingDialogFragment;
	private Depositing mDepositing;
	private View mView;
	/**
	 * Both buttons come from setButtons; until then setSubmitButtonEnable does nothing.
	 */
	private Button submit_button = null;
	private Button ips_button = null;

	public PaymentAdapter(FragmentActivity context, DepositingActivity.DepositingDialogFragment mDepositingDialogFragment, Depositing depositing, View view)
	{
		super();
		mDepositing = depositing;
		this.mFragmentActivity = context;
		this.mDepositingDialogFragment = mDepositingDialogFragment;
		this.mView = view;
	}

	/**
	 * The null check lets validation run from watchers before setButtons has supplied the button.
	 */
	public void setSubmitButtonEnable(boolean able)
	{
		if (submit_button != null)
		{
			submit_button.setEnabled(able);
		}
	}

	public void setButtons(Button submit_btn, Button ips_btn)
	{
		this.submit_button = submit_btn;
		this.ips_button = ips_btn;
	}

	/**
	 * Opens a single-choice dialog over the bank accounts in the bank account setting,
	 * preselecting the one already in the payment info; with no accounts nothing is shown. Tapping
	 * an item applies it at once through onBankAccountChanged, and OK only refreshes the view.
	 */
	private void onBankAccountSelect(final Button btn)
	{
		String[] selectItems = new String[mDepositing.getBankAccountSetting().getAccountBanks().BankAccounts.size()];

		if (selectItems.length > 0)
		{
			final BankAccount[] bankAccounts = new BankAccount[selectItems.length];
			// selected stays -1 when the current account is not in the list, so no item is
			// checked; with three accounts and the current one second, selected becomes 1.
			int selected = -1, index = 0;
			for (BankAccount bAccount : mDepositing.getBankAccountSetting().getAccountBanks().BankAccounts.values())
			{
				if (bAccount.equals(mDepositing.getPaymentInfo().getBankAccount()))
				{
					selected = index;
				}
				// bankAccounts keeps the same order as the labels so the dialog's click index maps
				// back to the account object.
				bankAccounts[index] = bAccount;
				selectItems[index++] = bAccount.toDetailString();
			}

			AlertDialog dialog = new AlertDialog.Builder(mFragmentActivity).setSingleChoiceItems(selectItems, selected, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					onBankAccountChanged(bankAccounts[whichButton]);
				}
			}).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					updateView();
				}
			}).create();
			// Taps outside the dialog do not close it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Stores the new account, then rebuilds field states only when there was no previous account
	 * or the choice crosses between IPS and non-IPS types. A switch between two non-IPS accounts
	 * leaves enabled flags and markers untouched. bankAccount is dereferenced, so it must not be
	 * null.
	 */
	private void onBankAccountChanged(BankAccount bankAccount)
	{
		BankAccount originBankAccount = mDepositing.getPaymentInfo().getBankAccount();
		mDepositing.getPaymentInfo().setBankAccount(bankAccount);
		if (originBankAccount == null 
				|| (originBankAccount.getAccountBankTypes() == TraderEnums.AccountBankTypes.IPS && bankAccount.getAccountBankTypes() != TraderEnums.AccountBankTypes.IPS)
				|| (originBankAccount.getAccountBankTypes() != TraderEnums.AccountBankTypes.IPS && bankAccount.getAccountBankTypes() == TraderEnums.AccountBankTypes.IPS))
		{
			resetViewState(bankAccount);
		}

		if (bankAccount.getAccountBankTypes() == TraderEnums.AccountBankTypes.IPS)
		{
			Log.i("MY_DEBUG", "bankAccount.getIpsState() = "+bankAccount.getIpsState());
			if (bankAccount.getIpsState() != 3)
			{
			}

		}
	}

	

	/**
	 * Binds each layout id, in order, to the row of the same index, so layout0 is the email row
	 * and layout8 the remarks row.
	 */
	public void Init()
	{
		int[] resIds = { R.id.layout0, R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4, R.id.layout5, R.id.layout6
				, R.id.layout7, R.id.layout8
				 };
		
		CustomerSetting setting = TraderApplication.getTrader().getSettings();
		for (int i = 0; i < resIds.length; i++)
		{
			View convertView = mView.findViewById(resIds[i]);
			Depositing.ListItemHolder holder = this.getListItemHolder(setting, i, convertView);
			this.mListItemHolders[i] = holder;
		}
		
		// When the setting restricts input to bank accounts, the five manual bank-detail fields
		// become read-only. Black text overrides any red the watchers set during the initial
		// setText calls.
		if (TraderApplication.getTrader().getSettings().BankAccountOnly)
		{
			int[] disableIndexs = { BENEFICIARYNAME, BANKACCOUNT, BANKERNAME, BANKERADDRESS, SWIFTCODE };
			for (int i = 0; i < disableIndexs.length; i++)
			{
				// Rows without an edit field are skipped.
				if (this.mListItemHolders[disableIndexs[i]].mEdit != null)
				{
					this.mListItemHolders[disableIndexs[i]].mEdit.setEnabled(false);
					this.mListItemHolders[disableIndexs[i]].mEdit.setTextColor(Color.BLACK);
				}
			}
		}
	}
	
	/**
	 * A null account leaves everything as it is. An IPS account shows the IPS button, disables the
	 * five bank-detail fields and hides four required markers. Any other type hides the button,
	 * enables the fields unless BankAccountOnly is set, and restores the markers from the
	 * customer's payment instruction rules.
	 */
	private void resetViewState(BankAccount selectBankAccount)
	{
		if (selectBankAccount != null)
		{
			ips_button.setVisibility(selectBankAccount.getAccountBankTypes() == TraderEnums.AccountBankTypes.IPS ? View.VISIBLE : View.GONE);

			int[] disableIndexs = { BENEFICIARYNAME, BANKACCOUNT, BANKERNAME, BANKERADDRESS, SWIFTCODE };

			if (selectBankAccount.getAccountBankTypes() == TraderEnums.AccountBankTypes.IPS)
			{
				for (int i = 0; i < disableIndexs.length; i++)
				{
					if (this.mListItemHolders[disableIndexs[i]].mEdit != null)
					{
						this.mListItemHolders[disableIndexs[i]].mEdit.setEnabled(false);
						this.mListItemHolders[disableIndexs[i]].mEdit.setTextColor(Color.BLACK);
					}
				}
			}
			else
			{
				boolean bankAccountOnly = TraderApplication.getTrader().getSettings().BankAccountOnly;
				for (int i = 0; i < disableIndexs.length; i++)
				{
					if (this.mListItemHolders[disableIndexs[i]].mEdit != null)
					{
						this.mListItemHolders[disableIndexs[i]].mEdit.setEnabled(!bankAccountOnly);
					}
				}
			}

			// SWIFT code is left out, so its required marker is not touched here.
			int[] emptyEnableIndexs = { BENEFICIARYNAME, BANKACCOUNT, BANKERNAME, BANKERADDRESS };
			if (selectBankAccount.getAccountBankTypes() == TraderEnums.AccountBankTypes.IPS)
			{
				for (int i = 0; i < emptyEnableIndexs.length; i++)
				{
					if (this.mListItemHolders[emptyEnableIndexs[i]].text_notEmpty != null)
					{
						this.mListItemHolders[emptyEnableIndexs[i]].text_notEmpty.setVisibility(View.INVISIBLE);
					}
				}
			}
			else
			{
				CustomerSetting setting = TraderApplication.getTrader().getSettings();
				for (int i = 0; i < emptyEnableIndexs.length; i++)
				{
					Depositing.ListItemHolder holder = this.mListItemHolders[emptyEnableIndexs[i]];
					if (holder.text_notEmpty != null)
					{
						switch (emptyEnableIndexs[i])
						{
						case BENEFICIARYNAME:
							holder.text_notEmpty.setVisibility(setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BeneficiaryName) ? View.VISIBLE
									: View.INVISIBLE);
							break;
						case BANKACCOUNT:
							holder.text_notEmpty.setVisibility(setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankAccountNo) ? View.VISIBLE
									: View.INVISIBLE);
							break;
						case BANKERNAME:
							holder.text_notEmpty.setVisibility(setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankName) ? View.VISIBLE : View.INVISIBLE);
							break;
						case BANKERADDRESS:
							holder.text_notEmpty.setVisibility(setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankAddress) ? View.VISIBLE : View.INVISIBLE);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Any non-negative result from checkNotEmptyAble disables submit; only a negative one enables
	 * it.
	 */
	private void updateSubmitButtonEnable()
	{
		if (mDepositing.getPaymentInfo().checkNotEmptyAble() >= 0)
		{
			setSubmitButtonEnable(false);
		}
		else
		{
			setSubmitButtonEnable(true);
		}
	}

	/**
	 * Order matters: the text is set first, and each setText fires that row's watcher, which may
	 * colour it red. resetViewState then applies enabled state and markers, with disabled IPS
	 * fields set back to black. Last, the submit button reflects the final payment info.
	 */
	public void updateView()
	{
		for (int i = 0; i < this.mListItemHolders.length; i++)
		{
			this.updateHolder(i);
		}
		resetViewState(mDepositing.getPaymentInfo().getBankAccount());
		this.updateSubmitButtonEnable();
	}
	
	/**
	 * Copies one payment info field into its row; setText fires that row's PaymentWatcher, which
	 * writes the value back and recolours it. The bank account select row has no edit field and
	 * shows "-" when no account is chosen.
	 */
	public void updateHolder(int position)
	{
		Depositing.ListItemHolder holder = this.mListItemHolders[position];
		switch (position)
		{
		case EMAIL:
			holder.mEdit.setText(mDepositing.getPaymentInfo().emailOrPhoneNumber);
			break;
		case BENEFICIARYNAME:
			holder.mEdit.setText(mDepositing.getPaymentInfo().beneficiaryName);
			break;
		case CURRENCYVALUE:
			holder.mEdit.setText(mDepositing.getPaymentInfo().currencyValue);
			holder.mBtn1.setText(mDepositing.getPaymentInfo().getCurrencyName());
			Log.d("PaymentInfo", "mDepositing.getPaymentInfo().currency = "+mDepositing.getPaymentInfo().getCurrencyName());
			break;
		case BANKACCOUNTSELECT:
			BankAccount bankAccount = mDepositing.getPaymentInfo().getBankAccount();
			holder.mBtn1.setText(bankAccount == null ? "-" : bankAccount.toDetailString());
			break;
		case BANKACCOUNT:
			holder.mEdit.setText(mDepositing.getPaymentInfo().bankAccount);
			break;
		case BANKERNAME:
			holder.mEdit.setText(mDepositing.getPaymentInfo().bankerName);
			Log.d("MY_DEBUG", "mDepositing.getPaymentInfo().bankerName = "+mDepositing.getPaymentInfo().bankerName);
			break;
		case BANKERADDRESS:
			holder.mEdit.setText(mDepositing.getPaymentInfo().bankerAddress);
			break;
		case SWIFTCODE:
			holder.mEdit.setText(mDepositing.getPaymentInfo().swiftCode);
			break;
		case REMARKS:
			holder.mEdit.setText(mDepositing.getPaymentInfo().remarks);
			break;
		}
	}

	/**
	 * Builds the holder for one row from the given view and wires it by position. Each setText
	 * here runs after the watcher is attached, so the watcher at once writes the initial value
	 * back and colours it.
	 */
	public Depositing.ListItemHolder getListItemHolder(CustomerSetting setting, final int position, View convertView)
	{
		Depositing.ListItemHolder holder = new Depositing.ListItemHolder(convertView, position);
		switch (position)
		{
		case EMAIL:
			holder.text_notEmpty.setVisibility(setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.Email) ? View.VISIBLE : View.INVISIBLE);
			holder.mText.setText(TEXT_RES_ID[position]);
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setText(mDepositing.getPaymentInfo().emailOrPhoneNumber);
			break;
		case CURRENCYVALUE:
			holder.text_notEmpty.setVisibility(setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.Amount) ? View.VISIBLE : View.INVISIBLE);
			holder.mText.setText(TEXT_RES_ID[position]);
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));

			// On both gaining and losing focus, truncates the amount to the currency's decimal
			// count with RoundingMode.DOWN; "12.349" with 2 decimals becomes "12.34". The text is
			// rewritten only when it differs, and currencyValue always receives the truncated
			// string.
			holder.mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					EditText editText = (EditText) view;
					String value = editText.getText().toString();
					BigDecimal value1 = MyStringHelper.getBigDecimal(value, BigDecimal.ZERO).setScale(mDepositing.getPaymentInfo().getCurrency().Decimals, RoundingMode.DOWN);
					// Comparing strings first avoids a setText that would re-fire the watcher and
					// reset the cursor.
					if (!value.equals(value1.toString()))
					{
						editText.setText(value1.toString());
					}
					mDepositing.getPaymentInfo().currencyValue = value1.toString();
				}
			});
			holder.mEdit.setText(mDepositing.getPaymentInfo().currencyValue);
			// Choosing the currency is handed to the payment info, which receives the button
			// itself.
			holder.mBtn1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mDepositing.getPaymentInfo().onCurrencyChange(v.getContext(), (Button) v);
				}
			});
			holder.mBtn1.setText(mDepositing.getPaymentInfo().getCurrencyName());
			break;
		case BANKACCOUNTSELECT:
			holder.mText.setText(TEXT_RES_ID[position]);
			BankAccount bankAccount = mDepositing.getPaymentInfo().getBankAccount();
			holder.mBtn1.setText(bankAccount == null ? "-" : bankAccount.toDetailString());
			holder.mBtn1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBankAccountSelect((Button) v);
				}
			});
			holder.mBtn2.setText(R.string.Add);
			// Add works only when bank account editing is allowed and the customer is below the
			// maximum bank count; a maximum of 3 with 3 accounts disables it.
			if (TraderApplication.getTrader().getAccount().isAllowEditBankAccount()
					&& TraderApplication.getTrader().getSettings().MaxCustomerBankNo > mDepositing.getBankAccounts().length)
			{
				holder.mBtn2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						BankAccountManager.showBankAccountEditDialog(mFragmentActivity, null, mDepositingDialogFragment);
					}
				});
			}
			else
			{
				holder.mBtn2.setEnabled(false);
			}
			break;
		case BENEFICIARYNAME:
			holder.text_notEmpty.setVisibility(setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BeneficiaryName) ? View.VISIBLE : View.INVISIBLE);
			holder.mText.setText(TEXT_RES_ID[position]);
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setText(mDepositing.getPaymentInfo().beneficiaryName);
			break;
		case BANKACCOUNT:
			holder.text_notEmpty.setVisibility(setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankAccountNo) ? View.VISIBLE : View.INVISIBLE);
			holder.mText.setText(TEXT_RES_ID[position]);
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setText(mDepositing.getPaymentInfo().bankAccount);
			break;
		case BANKERNAME:
			holder.text_notEmpty.setVisibility(setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankName) ? View.VISIBLE : View.INVISIBLE);
			holder.mText.setText(TEXT_RES_ID[position]);
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setText(mDepositing.getPaymentInfo().bankerName);
			break;
		case BANKERADDRESS:
			holder.text_notEmpty.setVisibility(setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankAddress) ? View.VISIBLE : View.INVISIBLE);
			holder.mText.setText(TEXT_RES_ID[position]);
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setText(mDepositing.getPaymentInfo().bankerAddress);
			break;
		case SWIFTCODE:
			// A SWIFT row hidden by settings gets no label, listener or text, so swiftCode is
			// never updated from it.
			if (setting.isPaymentInstructionOptionInVisible(TraderEnums.PaymentInstructionOption.SwiftCode))
			{
				holder.mView.setVisibility(View.GONE);

			}
			else
			{

				holder.mText.setText(TEXT_RES_ID[position]);
				holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
				holder.mEdit.setText(mDepositing.getPaymentInfo().swiftCode);
			}
			break;
		case REMARKS:
			holder.mText.setText(TEXT_RES_ID[position]);
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setText(mDepositing.getPaymentInfo().remarks);
			break;
		}

		return holder;
	}

	/**
	 * One watcher per editable row; the position taken from the holder at creation picks which
	 * payment info field receives the text.
	 */
	private class PaymentWatcher implements TextWatcher
	{
		private Depositing.ListItemHolder holder;
		private int position;

		public PaymentWatcher(Depositing.ListItemHolder holder)
		{
			this.holder = holder;
			position = holder.mPosition;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			String value = s.toString();
			switch (position)
			{
			case EMAIL:
				mDepositing.getPaymentInfo().emailOrPhoneNumber = value;
				// Text turns red when it matches neither the email nor the phone format, but only
				// while the field is enabled; disabled fields stay black.
				if (!MyStringHelper.isEmail(value) && !MyStringHelper.isPhoneNumbers(value) && holder.mEdit.isEnabled())
				{
					holder.mEdit.setTextColor(Color.RED);
				}
				else
				{
					holder.mEdit.setTextColor(Color.BLACK);
				}
				break;
			case BENEFICIARYNAME:
				mDepositing.getPaymentInfo().beneficiaryName = value;
				// A value of one character or less counts as invalid: "A" is red, "Al" is black.
				if ((value == null || value.length() <= 1) && holder.mEdit.isEnabled())
					holder.mEdit.setTextColor(Color.RED);
				else
					holder.mEdit.setTextColor(Color.BLACK);
				break;
			case CURRENCYVALUE:
				// The amount is stored in its BigDecimal string form, not as raw text; anything
				// not greater than zero, such as "0", is marked red.
				BigDecimal checkValue = MyStringHelper.getBigDecimal(value, BigDecimal.ZERO);
				mDepositing.getPaymentInfo().currencyValue = checkValue.toString();
				boolean able = true;
				if (!(checkValue.compareTo(BigDecimal.ZERO) > 0))
				{
					able = false;
				}
				if (!able && holder.mEdit.isEnabled())
					holder.mEdit.setTextColor(Color.RED);
				else
					holder.mEdit.setTextColor(Color.BLACK);
				break;
			case BANKACCOUNT:
				mDepositing.getPaymentInfo().bankAccount = value;
				if ((value == null || value.length() <= 1) && holder.mEdit.isEnabled())
					holder.mEdit.setTextColor(Color.RED);
				else
					holder.mEdit.setTextColor(Color.BLACK);
				break;
			case BANKERNAME:
				mDepositing.getPaymentInfo().bankerName = value;
				if ((value == null || value.length() <= 1) && holder.mEdit.isEnabled())
					holder.mEdit.setTextColor(Color.RED);
				else
					holder.mEdit.setTextColor(Color.BLACK);
				break;
			case BANKERADDRESS:
				mDepositing.getPaymentInfo().bankerAddress = value;
				if ((value == null || value.length() <= 1) && holder.mEdit.isEnabled())
					holder.mEdit.setTextColor(Color.RED);
				else
					holder.mEdit.setTextColor(Color.BLACK);
				break;
			// SWIFT code and remarks are stored without any colour check.
			case SWIFTCODE:
				mDepositing.getPaymentInfo().swiftCode = value;
				break;
			case REMARKS:
				mDepositing.getPaymentInfo().remarks = value;
				break;
			}
			// Runs after every edit so the submit button follows the current payment info.
			updateSubmitButtonEnable();
		}
	}
}
