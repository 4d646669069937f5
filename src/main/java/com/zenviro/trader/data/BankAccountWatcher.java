/*
 * Watches one row's text field in the bank account form. Each change copies the text into the
 * matching field of the shared submit info, chosen by the row's item ID, and colours it red under
 * two characters and black otherwise. After each edit, the bank setting refreshes that row's view.
 */
package com.zenviro.trader.data;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

public class BankAccountWatcher implements TextWatcher {
	private int postion;
	private Depositing.ListItemHolder mHolder;
	private AccountBankSetting mAccountBankSetting;
	private AccountBankSetting.BankAccountSubmitInfo mSubmitInfo;

	public BankAccountWatcher(int pos,Depositing.ListItemHolder holder,AccountBankSetting accountBankSetting){
		postion=pos;
		mHolder=holder;
		mAccountBankSetting =accountBankSetting;	
		// The submit info is fetched once, at construction, and every edit writes to that object.
		this.mSubmitInfo=mAccountBankSetting.getSubmitInfo();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		mAccountBankSetting.updateHolderViewStateAndValue(postion, true,mHolder);
		Log.i("BankAccountWatcher", "afterTextChanged postion = " + postion);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s,int start, int before, int count) {
		final int key=AccountBankEditAdapter.Position_Items[postion].ID;
		String valueString=(s==null)?"":s.toString();
		// IDs other than 2, 5, 6, 8, 10 and 13 store nothing but still get the length colouring;
		// null text counts as empty, so it shows red.
		if(key==2){
			mSubmitInfo.bankName=valueString;
		}else if(key==5){
			mSubmitInfo.swiftCode=valueString;
		}else if(key==6){
			mSubmitInfo.bankAddress=valueString;
		}else if(key==8){
			mSubmitInfo.accountOpener=valueString;
		}else if(key==10){
			mSubmitInfo.accountBankNo=valueString;
		}else if(key==13){
			mSubmitInfo.idNo=valueString;
		}
		
		if(valueString.length()<2){
			//alert
			mHolder.mEdit.setTextColor(Color.RED);
		}else{
			mHolder.mEdit.setTextColor(Color.BLACK);
		}
	}
}
