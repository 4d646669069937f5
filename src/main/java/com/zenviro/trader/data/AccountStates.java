/*
 * Builds the rows of an Android account status list and the adapter that shows them. The
 * constructor creates a fixed, ordered set of rows keyed by string resource ids. update()
 * processes the account, keeps the rows that pass visibility rules, refreshes each row's value and
 * per-currency detail, and rebuilds listData as one map per shown row. The adapter from
 * getAdapterInstance is bound to that same listData, so its getView reads what the last update()
 * produced, colours negative values and shows or hides the detail block and divider from the map
 * keys.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.AccountFund;
import com.zenviro.trader.message.Fund;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountStates {
	/**
	 * Keys of each row map; the adapter binds NAME, LABEL and VALUE to text views, getView reads
	 * DETAIL and DIV, and SRC and ID hold the row object and its index in listSrcData.
	 */
	public static final String LABEL = "label";
	public static final String VALUE = "value";
	public static final String DIV = "DIV";
	public static final String NAME = "name";
	public static final String SRC = "src";
	public static final String ID = "id";
	public static final String DETAIL = "detail";
	
	/**
	 * Rows are identified everywhere by comparing against these resource ids, which also supply
	 * each row's display name.
	 */
	public final int ID_Account = R.string.Account;
	public final int ID_AccountName = R.string.AccountName;
	public final int ID_Balance = R.string.Balance;
	public final int ID_TotalPledge = R.string.TotalPledge;
	public final int ID_TotalUnpaidAmount = R.string.TotalUnpaidAmount;
	public final int ID_PedgeAmount = R.string.PedgeAmount;
	public final int ID_PartialPaymentPhysicalNecessary = R.string.PartialPaymentPhysicalNecessary;
	public final int ID_FrozenFund = R.string.FrozenFund;
	public final int ID_TradePLFloat = R.string.TradePLFloat;
	
	public final int ID_Equity = R.string.Equity;
    public final int ID_Necessary = R.string._AccountInfor__necessaryCaption;
    public final int ID_Usable = R.string.Usable;
    public final int ID_Rate = R.string._AccountInfor__marginbilvCaption;
    public final int ID_Credit = R.string._AccountInfor__creditCaption;
    public final int ID_NetAsset = R.string._AccountInfor__NetAsset;
	
	/**
	 * listSrcData holds every row in display order and is built once; listData holds only the
	 * visible, non-empty rows and is rebuilt by update().
	 */
	private List<AccountStateRow> listSrcData=null;
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private AccountStatesAdopter mAdapter=null;
	/**
	 * Starts as the application's current account; setListData replaces it before updating.
	 */
	private Account mAccount = TraderApplication.getTrader().getAccount();
	private MobileType.Group mAccountStatusGroup;
	
	public AccountStates()
	{
		// Read once here; isVisible consults it only when the settings' MobileType is above 1.
		mAccountStatusGroup = mAccount.getSettings().getMobileType().getAccountStatus();
		
		listSrcData = new ArrayList<AccountStateRow>();
		// The account and name rows use the code and name as label, the rate row has an empty
		// label, and every other row is labelled with the account currency name.
		listSrcData.add(new AccountStateRow(ID_Account, mAccount.Code));
        listSrcData.add(new AccountStateRow(ID_AccountName, mAccount.Name));
    	final String currencyName = mAccount.getCurrency().getName();
        listSrcData.add(new AccountStateRow(ID_Balance, currencyName));
        listSrcData.add(new AccountStateRow(ID_TotalPledge, currencyName));
        listSrcData.add(new AccountStateRow(ID_TotalUnpaidAmount, currencyName));
        listSrcData.add(new AccountStateRow(ID_PedgeAmount, currencyName));
        listSrcData.add(new AccountStateRow(ID_PartialPaymentPhysicalNecessary, currencyName));
        listSrcData.add(new AccountStateRow(ID_FrozenFund, currencyName));
        listSrcData.add(new AccountStateRow(ID_TradePLFloat, currencyName));
        listSrcData.add(new AccountStateRow(ID_Equity, currencyName));
        listSrcData.add(new AccountStateRow(ID_Necessary, currencyName));
        listSrcData.add(new AccountStateRow(ID_Usable, currencyName));
        listSrcData.add(new AccountStateRow(ID_Rate, ""));
        listSrcData.add(new AccountStateRow(ID_Credit, currencyName));
        listSrcData.add(new AccountStateRow(ID_NetAsset, currencyName));
	}
	
	/**
	 * Levels 1 to 3 map to their own prompts; any other level, or a null account, gives the
	 * level-0 prompt, so level 5 yields AlertLevel0Prompt.
	 */
	public int getAlertLevelResId() {
		int level = 0;
		if (mAccount != null) {
			level = mAccount.getAlertLevel();
		}
		int ret = level == 1 ? R.string.AlertLevel1Prompt :
			      level == 2 ? R.string.AlertLevel2Prompt :
			      level == 3 ? R.string.AlertLevel3Prompt : R.string.AlertLevel0Prompt;
		
		return ret;
	}
	
	/**
	 * Each field is a newline-joined column with one line per currency, filled by updateDetails.
	 */
	public class MultiCurrencyDetail {
		public String names = ""; //name1\nname2\nname3
		public String labels = ""; //label1\nlabel2\nlabel3
		public String values = ""; //value1\nvalue2\nvalue3
		
		public boolean isAllValuesEqualZero() {
			// Newlines and every '0' become spaces, and a blank result after trimming means only
			// zeros; "0\n00" gives true, but "0.00" leaves "." and gives false.
			String temp = this.values.replace("\n", " ").replace("0", " ").trim();
			return MyStringHelper.isNullOrEmpty(temp);
		}
	}
	
	public class AccountStateRow
	{
		public String Name;
		public String Label;
		public String Value;
		public final int ID;
		public MultiCurrencyDetail Details = null;
		public boolean hasDiv = false;
		public boolean isEmpty = false;
		
		public AccountStateRow(int id)
		{
			ID = id;
			// The display name is resolved from the resource id once, at construction.
			Name = TraderFunc.getResString(ID);
		}
		public AccountStateRow(int id, String label)
		{
			this(id);
			Label = label;
		}
		
		/**
		 * The divider is drawn below the account name and floating P/L rows.
		 */
		public boolean hasBottomDiv() {
        	return ID == ID_AccountName || ID == ID_TradePLFloat;
        }
		
		/**
		 * Takes Value from the account's aggregate fund, refreshes Details, then sets isEmpty by
		 * row group; rows not handled below (account, name, necessary, usable) keep isEmpty false
		 * and are always listed when visible.
		 */
		public void updateValue(Account account) {
			Value = getNewValue(account.accountFund.mFund);
			updateDetails(account);
			
			// Rate and credit are hidden when their value is null, "" or exactly "0".
			if (ID == ID_Rate || ID == ID_Credit) {
				isEmpty = isZeroOrEmpty(Value);
			} else if (ID == ID_Balance || ID == ID_TradePLFloat) {
				// Balance and floating P/L are never marked empty; only their all-zero
				// multi-currency detail is dropped, so the row shows without a dropdown.
				if (account.IsMultiCurrency) {
					// Details is non-null here because updateDetails creates it for these ids when
					// the account is multi-currency.
					if(this.Details.isAllValuesEqualZero()) {
						Details = null;
					}
				} 
			} else if (ID == ID_PartialPaymentPhysicalNecessary ||
				ID == ID_TotalPledge || ID == ID_TotalUnpaidAmount || ID == ID_PedgeAmount ||
				ID == ID_FrozenFund || ID == ID_NetAsset || ID == ID_Equity) {
				
				// Multi-currency rows are empty when every currency value is zero; single-currency
				// rows test their aggregate Value instead.
				if (account.IsMultiCurrency) {
					if(this.Details.isAllValuesEqualZero()) {
						Details = null;
						isEmpty = true;
					} else {
						isEmpty = false;
					}
				} else {
					isEmpty = isZeroOrEmpty(Value);
				}
			} 
		}
		
		/**
		 * Dispatches on the row id to the matching Fund getter; account, name and any unmatched id
		 * yield "". It is called with the aggregate fund and with each currency fund.
		 */
		private String getNewValue(Fund fund) {
			String ret = "";
    		if (ID == ID_Account || ID == ID_AccountName) {
    			ret = "";//不需要新值
        	} else if (ID == ID_Balance) {
        		ret = fund.getBalance();
        	} else if (ID == ID_TotalPledge) {
        		ret = fund.getTotalPaidAmountString();
        	} else if (ID == ID_TotalUnpaidAmount) {
        		ret = fund.getTotalUnpaidAmountString();
        	} else if (ID == ID_PedgeAmount) {
        		ret = fund.getValueAsMarginString();
        	} else if (ID == ID_PartialPaymentPhysicalNecessary) {
        		ret = fund.getPartialPaymentPhysicalNecessaryString();
        	} else if (ID == ID_FrozenFund) {
        		ret = fund.getFrozenFundString();
        	} else if (ID == ID_TradePLFloat) {
        		ret = fund.getFloating();
        	} else if (ID == ID_Equity) {
        		ret = fund.getEquity();
        	} else if (ID == ID_Necessary) {
        		ret = fund.getNecessary();
        	} else if (ID == ID_Usable) {
        		ret = fund.getUsable();
        	} else if (ID == ID_Rate) {
        		ret = fund.getRate();
        	} else if (ID == ID_Credit) {
        		ret = fund.getCreditAmount();
        	} else if (ID == ID_NetAsset)
        	{
        		ret = fund.getNetAsset();
        	}
    		
    		return ret;
		}
		
		/**
		 * Single-currency accounts, and the account, name, rate and credit rows, carry no detail;
		 * all other rows get one line per currency.
		 */
		private void updateDetails(Account account) {
			if(!account.getIsMultiCurrency()) {
				Details = null;
				return;
			} else {
				AccountFund accountFund = account.accountFund;
				if (ID == ID_Account || ID == ID_AccountName
		    				|| ID == ID_Rate || ID == ID_Credit) 
		    	{
					Details = null;
		    	} else {
		    		// The detail object is reused across updates and only its labels and values
		    		// are overwritten.
		    		if (Details == null) {
						Details = new MultiCurrencyDetail();
					}
					StringBuilder labelBuilder = new StringBuilder();
					StringBuilder valueBuilder = new StringBuilder();
		    		for (int curencyLine = 0; curencyLine < accountFund.mCurrencyFundList.size(); curencyLine++) {
						Fund curFund = accountFund.mCurrencyFundList.get(curencyLine);
						// Balance and floating P/L list every currency even when zero; other rows
						// skip zero or empty values. For Equity with currencies valued 100, 0 and
						// 5, labels hold two names and values is "100\n5".
						if (ID == ID_Balance || ID == ID_TradePLFloat) {
							if (curencyLine > 0) {
								labelBuilder.append("\n");
								valueBuilder.append("\n");
							}
							labelBuilder.append(account.getCurrency(curFund.Id).getName());
							valueBuilder.append(getNewValue(curFund));
						} else {
							String value = getNewValue(curFund); 
							if (!isZeroOrEmpty(value)) {
								// The separator depends on what was already written, so skipped
								// leading currencies leave no leading newline.
								if (valueBuilder.length() > 0) {
									labelBuilder.append("\n");
									valueBuilder.append("\n");
								}
								labelBuilder.append(account.getCurrency(curFund.Id).getName());
								valueBuilder.append(getNewValue(curFund));
							}
						}
					}
					Details.labels= labelBuilder.toString();
					Details.values= valueBuilder.toString();
				}
			}			
		}
	}
	
	/**
	 * An exact string test, so "0.00" or "0.0" counts as non-zero here.
	 */
	private static boolean isZeroOrEmpty(String value) {
		boolean ret = (value == null || value.equals("") || value.equals("0"));
		return ret;
	}
	
	/**
	 * Settings-driven hiding first returns false early; otherwise the settings chain below
	 * decides, and the net asset check always applies last.
	 */
	private boolean isVisible(Account account, int srcID) {
		boolean ret = true;
		
		//判断MobileType
		if (mAccount.getSettings().MobileType > 1 && mAccountStatusGroup != null) {
			//要隐藏的Item
			if (srcID == ID_PartialPaymentPhysicalNecessary) {
				// A missing item leaves the row visible; only a visible flag other than 1 hides
				// it.
				MobileType.Item item = mAccountStatusGroup.getItem("PartialPaymentPhysicalNecessary");
				if (item != null && item.getVisible() != 1) {
					Log.d("MobileType", "PartialPaymentPhysicalNecessary invisible");
					return false;
				}
			} else if (srcID == ID_FrozenFund) {
				MobileType.Item item = mAccountStatusGroup.getItem("FrozenFund");
				if (item != null && item.getVisible() != 1) {
					Log.d("MobileType", "FrozenFund invisible");
					return false;
				}
			} else if (srcID == ID_Necessary) {
				MobileType.Item item = mAccountStatusGroup.getItem("Necessary");
				if (item != null && item.getVisible() != 1) {
					Log.d("MobileType", "_AccountInfor__necessaryCaption invisible");
					return false;
				}
			} else if (srcID == ID_Usable) {
				MobileType.Item item = mAccountStatusGroup.getItem("UsableMargin");
				if (item != null && item.getVisible() != 1) {
					Log.d("MobileType", "Usable invisible");
					return false;
				}
			} else if (srcID == ID_Rate) {
				MobileType.Item item = mAccountStatusGroup.getItem("Ratio");
				if (item != null && item.getVisible() != 1) {
					Log.d("MobileType", "Usable invisible");
					return false;
				}
			}
		}
		
		//允许NoShowAccountStatus
		if (account.getSettings().isNoShowAccountStatus()
			&& (srcID == ID_TradePLFloat
			|| srcID == ID_Equity
			|| srcID == ID_Necessary
			|| srcID == ID_Usable 
			|| srcID == ID_Rate
			|| srcID == ID_Credit)) {
			// With NoShowAccountStatus set, the floating, equity, necessary, usable, rate and
			// credit rows are hidden.
			ret = false;
		} else if ((account.getSettings().isNoShowAccountStatus()
				|| !account.hasInstruemnt(TraderEnums.InstrumentCategory.Physical))
				&& (srcID == ID_TotalPledge
					|| srcID == ID_TotalUnpaidAmount
					|| srcID == ID_PedgeAmount
					|| srcID == ID_PartialPaymentPhysicalNecessary
					|| srcID == ID_FrozenFund)) {
			// The pledge, unpaid, margin, partial-payment and frozen rows are hidden under
			// NoShowAccountStatus or when the account holds no Physical instrument.
			ret = false;
		}
		else if(account.getSettings().isHideNoneBOMenu())
		{
			// Reached only when neither branch above matched; it keeps just the account, name and
			// balance rows.
			if (srcID != ID_Account &&
				srcID != ID_AccountName &&
				srcID != ID_Balance)
			{
				ret = false;
			}
		}
		
		// Checked apart from the chain above, so the net asset row hides whenever the setting is
		// off.
		if (!account.getSettings().isEnableNetAsset() &&
			srcID == ID_NetAsset) {
			ret = false;
		}
		
    	return ret;
	}
	
	public void getEnableCommission_backgroud() {
	}
	
	/**
	 * Replaces the account used by update() and by isVisible's MobileType check, then rebuilds the
	 * list.
	 */
	public void setListData(Account account){
			mAccount = account;
			update();
	}
	
	public void update()
	{
		Account account = mAccount;
		// Called before any row reads accountFund, so every value read in this pass follows it.
		AccountFundHelper.Calculate(account);
		
		// Clearing and refilling happen under the list's own lock, so other code that locks on
		// listData never sees a half-built list.
		synchronized (listData)
		{
			listData.clear();
			int srcCount = listSrcData.size();
			for(int pos=0; pos<srcCount; pos++)
			{
				AccountStateRow row = listSrcData.get(pos);
				if(isVisible(account, row.ID))
				{
					row.updateValue(account);
					if (!row.isEmpty) {
						final HashMap<String, Object> mMap = new HashMap<String, Object>();
						mMap.put(SRC, row);
						// Stores the position in listSrcData, not in listData, so it stays the
						// same when earlier rows are hidden.
						mMap.put(ID, pos);
						mMap.put(NAME, row.Name);
						mMap.put(LABEL, row.Label);
						mMap.put(VALUE, row.Value);
						if(row.hasBottomDiv())
							mMap.put(DIV, "true");
						// A null DETAIL is what getView uses to collapse the detail block and hide
						// the dropdown.
						if (mAccount.getIsMultiCurrency()) {
							mMap.put(DETAIL, row.Details);
						} else {
							mMap.put(DETAIL, null);
						}
						listData.add(mMap);
					}
				}
			}
		}
	}
		
    /**
     * Returns null until getAdapterInstance has been called.
     */
    public AccountStatesAdopter getAdapter() {
		return mAdapter;
	}
    
    /**
     * The adapter is created once; later calls return it and ignore the given context.
     */
    public AccountStatesAdopter getAdapterInstance(Context context) {
    	if (mAdapter != null) {
			return mAdapter;
		} else {
			mAdapter = new AccountStatesAdopter(
					context, 
					listData, 
					R.layout.item_list_accountstate,
					new String[]{NAME, LABEL, VALUE}, 
					new int[]{R.id.text_itemAccountState_name, R.id.text_itemAccountState_label, R.id.text_itemAccountState_value});
			
		}
    	
		return mAdapter;
	}
    
	public class AccountStatesAdopter extends SimpleAdapter
	{
		public Context mContext = null;
		List<Map<String, Object>> mListData;
		
		public AccountStatesAdopter(Context context, 
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mContext = context;
			// The cast keeps the same list object as listData, so getView can fetch the map at the
			// same position the base adapter bound.
			mListData = (List<Map<String, Object>>) data;
		}
		
		@Override
		public View getView(final int position,
				View convertView, ViewGroup parent)
		{	
			// The base class fills the name, label and value views from the NAME, LABEL and VALUE
			// keys.
			final View ret = super.getView(position, convertView, parent);
			
			// Theme backgrounds and label colour are set only on newly inflated views; recycled
			// views already carry them.
			if(convertView == null)
			{
				ViewHelper.setViewBgDrawable(ret.findViewById(R.id.layout1), MyTheme.getItemTileDrawable());	
				ViewHelper.setViewBgDrawable(ret.findViewById(R.id.text_itemAccountState_name), MyTheme.getGroupBarDrawable());
				if(MyTheme.is4Default()){
					TextView accountState_label= (TextView)ret.findViewById(R.id.text_itemAccountState_label);
					accountState_label.setTextColor(MyTheme.getAccoutStateLableColor4D());
				}
			}
			TextView textValue= (TextView)ret.findViewById(R.id.text_itemAccountState_value);
			String strValue=textValue.getText().toString();
			// A value whose bound text starts with '-' gets the negative colour; any other text,
			// including empty, gets the positive one.
			if(strValue!=null && strValue.length()>0 && strValue.charAt(0)=='-')
				textValue.setTextColor(MyTheme.getDecimalTextColor(false));
			else
				textValue.setTextColor(MyTheme.getDecimalTextColor(true));
			HashMap<String, Object> map = (HashMap<String, Object>) mListData.get(position);
			// With a detail, the dropdown shows and the three detail columns are filled; without
			// one, the detail layout is removed and the dropdown goes INVISIBLE, keeping its
			// space.
			if(map.get(DETAIL) != null) {
				MultiCurrencyDetail detailValue = (MultiCurrencyDetail) map.get(DETAIL);
				
				ret.findViewById(R.id.imge_dropdown).setVisibility(View.VISIBLE);
				TextView name = (TextView) ret.findViewById(R.id.text_detail_name);
				name.setText(detailValue.names);
				TextView label = (TextView) ret.findViewById(R.id.text_detail_label);
				label.setText(detailValue.labels);
				TextView value = (TextView) ret.findViewById(R.id.text_detail_value);
				value.setText(detailValue.values);
			} else {
				ret.findViewById(R.id.layout_detail).setVisibility(View.GONE);
				ret.findViewById(R.id.imge_dropdown).setVisibility(View.INVISIBLE);
			}
			
			// The divider shows only when update() put a DIV entry in the map, which happens for
			// rows with hasBottomDiv.
			ret.findViewById(R.id.layout_div).setVisibility((map.get(DIV) != null) ? View.VISIBLE : View.GONE);
			
			return ret;
		}
	}

}
