/*
 * Binds the fourteen rows of a bank-account form to the depositing object's bank account setting.
 * initHolders pairs each row layout with the entry at the same index in Position_Items, hides rows
 * the customer setting turns off, and shows either a picker button routed to onBtnSelectChange or
 * a text field watched by BankAccountWatcher; without edit rights these stay inert. It then calls
 * updateHolders, which lets the setting fill each visible row through updateWidget. initHolders
 * must run before updateHolders or disableHolderView, since it fills the holder array.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.TraderEnums;

public class AccountBankEditAdapter {

	/**
	 * Indexed by Position_Item; entries for hidden rows stay null.
	 */
	private Depositing.ListItemHolder[] mListItemHolders = new Depositing.ListItemHolder[14];
	private View mView;
	private Context mContext;
	private Depositing mDepositing;
	private AccountBankSetting mAccountBankSetting;
	private AccountBankSetting.BankAccountSubmitInfo mSubmitInfo;
	
	/**
	 * Read once in the constructor; a later change on the account does not reach rows already
	 * built.
	 */
	private boolean isAllowEditBankAccount = true;
	
	public AccountBankEditAdapter(Context context, Depositing depositing, View parentLayout) {
		mView = parentLayout;
		mDepositing = depositing;
		mContext = context;
		mAccountBankSetting = mDepositing.getBankAccountSetting();
		mSubmitInfo = mAccountBankSetting.getSubmitInfo();
		
		isAllowEditBankAccount = TraderApplication.getTrader().getAccount().isAllowEditBankAccount();
		
	}


	public Depositing.ListItemHolder[] getmListItemHolders() {
		return mListItemHolders;
	}

	
	/**
	 * Row indices; each value must equal the entry's position in Position_Items and in the layout
	 * id list of initHolders.
	 */
	public static final class Position_Item{
		public static final int Country=0;
		public static final int Bank=1;
		public static final int BankName=2;
		public static final int Province=3;
		public static final int City=4;
		public static final int SwoftCode=5;
		public static final int BankAddress=6;
		public static final int BankProp=7;
		public static final int BankAccountOpen=8;
		public static final int BankNoType=9;
		public static final int BankNo=10;
		public static final int BankAccountBaseCurrency=11;
		public static final int IdType=12;
		public static final int IdNo=13;
	}
	
	 /**
	  * IsChoiceItem true shows a picker button, false a free-text field.
	  */
	 static final public ItemObject[] Position_Items= new ItemObject[]{
		new ItemObject(Position_Item.Country,R.string.Country,true),
		new ItemObject(Position_Item.Bank,R.string.Bank,true),
		new ItemObject(Position_Item.BankName,R.string.BankName,false),
		new ItemObject(Position_Item.Province,R.string.Province,true),
		new ItemObject(Position_Item.City,R.string.City,true),
		new ItemObject(Position_Item.SwoftCode,R.string.SwoftCode,false),
		new ItemObject(Position_Item.BankAddress,R.string.BankAddress,false),
		new ItemObject(Position_Item.BankProp,R.string.BankProp,true),
		new ItemObject(Position_Item.BankAccountOpen,R.string.BankAccountOpen,false),
		new ItemObject(Position_Item.BankNoType,R.string.BankNoType,true),
		new ItemObject(Position_Item.BankNo,R.string.BankNo,false),
		new ItemObject(Position_Item.BankAccountBaseCurrency,R.string.BankAccountBaseCurrency,true),
		new ItemObject(Position_Item.IdType,R.string.IdType,true),
		new ItemObject(Position_Item.IdNo,R.string.IdNo,false)
		};
	
	public static final class ItemObject{
		public final int ID;
		public final int TextResId;
		public final boolean IsChoiceItem;
		public ItemObject(int id, int textID, boolean isChoiceItem) {
			ID = id;
			TextResId = textID;
			IsChoiceItem = isChoiceItem;
		}
		public int getTextID(){
			return TextResId;
		}
	}
	
	public void initHolders() {
		int[] arrayID= new int[]{R.id.layout0,R.id.layout1,R.id.layout2,R.id.layout3,R.id.layout4,
				                 R.id.layout5,R.id.layout6,R.id.layout7,R.id.layout8,R.id.layout9,
				                 R.id.layout10,R.id.layout11,R.id.layout12,R.id.layout13 };
		for (int i = 0; i < arrayID.length; i++) {
			// Row i is built from the i-th layout id and described by Position_Items[i], so the
			// two lists must stay in the same order.
			Depositing.ListItemHolder holder = new Depositing.ListItemHolder(mView.findViewById(arrayID[i]), i);
			// Hidden rows are gone from the layout and get no holder.
			if(isInvisibleItems(i)){
				holder.mView.setVisibility(View.GONE);
			}else{
				holder.mText.setText(Position_Items[i].TextResId);
				boolean isChoiceItem = Position_Items[i].IsChoiceItem;
				if (isChoiceItem) {
					holder.mEdit.setVisibility(View.GONE);
					holder.mBtn1.setVisibility(View.VISIBLE);
					holder.mBtn1.setTag(holder);
					// Without edit rights no listener is attached and the button ignores taps.
					if(isAllowEditBankAccount){
						holder.mBtn1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mDepositing.getBankAccountSetting().onBtnSelectChange(mContext, (Button) v);
							}
						});
					}else{
						holder.mBtn1.setClickable(false);
					}
				}
				else {
					// Every text row except the SwoftCode one shows the not-empty marker.
					if(Position_Items[i].ID != Position_Item.SwoftCode)
						holder.text_notEmpty.setVisibility(View.VISIBLE);
					holder.mBtn1.setVisibility(View.GONE);
					holder.mEdit.setVisibility(View.VISIBLE);
					holder.mEdit.setTag(holder);
					if(isAllowEditBankAccount){
						// Each text row gets its own watcher, given its index and holder.
						BankAccountWatcher watcher = new BankAccountWatcher(i, holder, mDepositing.getBankAccountSetting());
						holder.mEdit.addTextChangedListener(watcher);
					}else{
						holder.mEdit.setEnabled(false);
					}
				}
				mListItemHolders[i] = holder;
			}
		}
		// Lets the setting fill the rows just built.
		updateHolders();
	}

	/**
	 * Only the SwoftCode and BankAddress rows can be hidden; the customer setting is read fresh on
	 * each call.
	 */
	private boolean isInvisibleItems(int position) {
		CustomerSetting mCustomerSetting = TraderApplication.getTrader().getSettings();
		if(Position_Items[position].ID == Position_Item.SwoftCode){
			return mCustomerSetting.isPaymentInstructionOptionInVisible(TraderEnums.PaymentInstructionOption.SwiftCode);
		}else if(Position_Items[position].ID == Position_Item.BankAddress){
			return mCustomerSetting.isPaymentInstructionOptionInVisible(TraderEnums.PaymentInstructionOption.BankAddress);
		}
		return false;
	}

	public void updateHolders() {
		for (int i = 0; i < mListItemHolders.length; i++) {
			updateHolder(i);
		}
	}

	/**
	 * Hidden rows are skipped, so updateWidget only sees rows that have a holder after
	 * initHolders.
	 */
	public void updateHolder(int position) {
		if(!isInvisibleItems(position)){
			mDepositing.getBankAccountSetting().updateWidget(position, mListItemHolders[position]);
		}
	}
	
	/**
	 * Disables the text field and both buttons of each built row; controls a holder lacks are left
	 * alone.
	 */
	public void disableHolderView() {
		for (int i = 0; i < mListItemHolders.length; i++) {
			Depositing.ListItemHolder holder = mListItemHolders[i];
			// invisible items have no holder
			if (holder == null) {
				continue;
			}
			if (holder.mEdit != null) {
				holder.mEdit.setEnabled(false);
			}
			if (holder.mBtn1 != null) {
				holder.mBtn1.setEnabled(false);
			}
			if (holder.mBtn2 != null) {
				holder.mBtn2.setEnabled(false);
			}
		}
	}
	
}
