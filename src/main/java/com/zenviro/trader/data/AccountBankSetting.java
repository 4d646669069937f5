/*
 * Holds the state of a bank-account edit form: the selected index of each picker row in
 * curSelected, the current country, bank, province and city, and a BankAccountSubmitInfo that
 * collects the values to send. A list adapter asks it for each row's choice labels through
 * getBindInfoSting and fills rows through updateWidget. A button tap opens a single-choice dialog
 * in onBtnSelectChange, and confirming it applies the choice through
 * updateHolderViewStateAndValue, which cascades dependent picks and then refreshes every holder.
 * Picking a country whose reference data isn't ready starts a background BankAccountTask, whose
 * result comes back through the static handler before the row is updated. checkSubmitInfo copies
 * the current selections into the submit info before it is sent.
 */
package com.zenviro.trader.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.Bank;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.City;
import com.zenviro.trader.message.Country;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.Province;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.w3c.dom.Node;

public class AccountBankSetting {
	public static final String TAG = "AccountBankSetting";
	/**
	 * Codes posted to _Handler once a country's data is ready or its load failed; handleMessage
	 * dispatches on them.
	 */
	static final int MSG_GETCOUNTRYSUCCESS = 101;
	static final int MSG_GETCOUNTRYFAILED = 102;
	/**
	 * Selected index per form row, indexed by row position rather than by row ID; with 14 slots,
	 * any row passed to getBindInfoSelected or setBindInfoSelect must be below 14.
	 */
	private final int[] curSelected = new int[14];
	private String[] mCountriesNames = null;
	/**
	 * Built on the first call of getIdTypeNames and kept afterwards, so the resource strings are
	 * read once.
	 */
	private String[] mIdTypeNames = null;
	
	/**
	 * Base-currency choices: the account's own currency at index 0, then the others in comparator
	 * order, so index 0 is the default for curSelected[11].
	 */
	private final ArrayList<Currency>mCurrencies = new ArrayList<Currency>();
	/**
	 * One bank account application. Its fields are strings so getSubmitStrings can send them in a
	 * fixed order, and setValue reads the server's status code back from the reply.
	 */
	public class BankAccountSubmitInfo extends BMessage {
		public static final int ApplicationType_Add = 0;
		public static final int ApplicationType_Modify = 1;
		public static final int ApplicationType_Delete = 2;

		public UUID id;// 编号
		public String accountBankApprovedId = "";// 审批编号
		public String accountId;
		public String countryId = "-1"; //国家Id
		public String bankId = Bank.Others.Id.toString(); //银行Id
		public String bankName = "";//银行名称，当用户选择的银行是其它银行时有效
		public String accountBankNo = "";//银行账号
		public String accountBankType = "00";//账号类型
		public String accountOpener = "";//开户人
		public String accountBankProp = "0";	//开户属性	0 个人 ，1 公司
		public UUID accountBankBCId = null; //基础货币编号
		public String accountBankBCName = "";	//美元USD，澳元AUD
		public String idType = "0";	//证件分类
		public String idNo = "";	//证件客户号码
		public String bankProvinceId = "";	//银行所在省份
		public String bankCityId = "";	//银行所在城市
		public String bankAddress = "";	//银行的address
		public String swiftCode = "";	//swiftcode
		/**
		 * Add by default; initEditBankAccountInfo switches to Modify, and Delete skips every
		 * required-field check.
		 */
		public int applicationType = ApplicationType_Add;

		/**
		 * -1 means no reply yet; checkSubmitInfo resets it to -1 before each submission, and
		 * setValue fills it from the reply.
		 */
		private int mResultCode = -1;

		/**
		 * Each instance gets a fresh random id and the current account's id, so
		 * getNewSubmitInfoInstance yields a distinct application.
		 */
		public BankAccountSubmitInfo() {
			this.id = UUID.randomUUID();
			this.accountId = TraderApplication.getTrader().getTraderData().getAccount().Id.toString();
		}

		@Override
		public boolean setValue(Node item) {
			boolean ret = true;
			String nodeName = item.getNodeName();

			// Either node name carries the status code; other nodes are ignored but still return
			// true, so parsing goes on.
			if (nodeName.equalsIgnoreCase("content_result")
					|| nodeName.equalsIgnoreCase("approved")) {
				mResultCode = MyDom.parseInteger(item); // 状态码
			}

			return ret;
		}

		/**
		 * Summary for confirmation: the account name, the bank account label, and an Add or Modify
		 * word only when the account may edit bank accounts; any type other than Add shows as
		 * Modify.
		 */
		public String getDescription() {
			StringBuilder sb = new StringBuilder();
			sb.append(TraderFunc.getResString(R.string.Account)).append(" : ");
			sb.append(TraderApplication.getTrader().getTraderData().getAccount().Name)
					.append("\n");
			sb.append(TraderFunc.getResString(R.string.BankAccount)).append(" ");
			if (TraderApplication.getTrader().getTraderData().getAccount()
					.isAllowEditBankAccount()) {
				sb.append(
						TraderFunc
								.getResString(this.applicationType == ApplicationType_Add ? R.string.Add
										: R.string.Modify))
						.append(" ");
			}

			return sb.toString();
		}

		/**
		 * Returns the row of the first required field that is empty, or -1.
		 */
		public int checkNotEmptyAble() {
			// Checks run in the order bank name, account number, opener, id number, and the first
			// failure wins: an empty account number together with an empty opener returns 10.
			// Values made only of spaces count as empty because of the trim.
			int row = -1;
			if (this.applicationType!=ApplicationType_Delete) {
				// A bank name is required only when the Others bank is chosen.
				if (bankId.equals(Bank.Others.Id.toString())
						&& MyStringHelper.isNullOrEmpty(bankName))
					row = 2;
				else if (MyStringHelper.isNullOrEmpty(this.accountBankNo)
						|| MyStringHelper
								.isNullOrEmpty(this.accountBankNo.trim()))
					row = 10;
				else if (MyStringHelper.isNullOrEmpty(this.accountOpener)
						|| MyStringHelper
								.isNullOrEmpty(this.accountOpener.trim()))
					row = 8;
				else if (MyStringHelper.isNullOrEmpty(this.idNo)
						|| MyStringHelper.isNullOrEmpty(this.idNo.trim()))
					row = 13;
			}
			return row;
		}

		public String[] getSubmitStrings() {
			// The array order is the order the server receives the fields in; a null base currency
			// id is sent as an empty string.
			return new String[] {
					id.toString(),
					accountBankApprovedId,
					accountId,
					countryId,
					bankId,
					bankName,
					accountBankNo,
					accountBankType,
					accountOpener,
					accountBankProp,
					this.accountBankBCId != null ? this.accountBankBCId
							.toString() : "", accountBankBCName, idType, idNo,
					bankProvinceId, bankCityId, bankAddress, swiftCode,
					Integer.toString(applicationType) };
		}
		
		public int getApplicationType() {
			return applicationType;
		}
		
		public void setApplicationType(int applicationType){
			this.applicationType = applicationType;
		}

		public int getResultCode() {
			return mResultCode;
		}
		
		public void setResultCode(int code) {
			mResultCode = code;
		}
	}

	/**
	 * Shared by all instances. It hands the message to the AccountBankSetting stored in msg.obj,
	 * so every sender must set obj to the target instance.
	 */
	static Handler _Handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof AccountBankSetting) {
				((AccountBankSetting) msg.obj).handleMessage(msg);
			}
		}
	};

	/**
	 * Starts as a fresh Add application; setSubmitInfo may replace it.
	 */
	private BankAccountSubmitInfo mSubmitInfo = new BankAccountSubmitInfo();

	private ArrayList<Country> mCountries = new ArrayList<Country>();

	private AccountBanks mAccountBanks;

	private Province mProvince = null;
	private City mCity = null;
	/**
	 * Set by the list adapter; UpdateWidget calls it after each confirmed choice, so it must be
	 * set before the user picks anything.
	 */
	private AccountBankEditAdapter mAccountBankEditAdapter;

	public AccountBankEditAdapter getAccountBankEditAdapter() {
		return mAccountBankEditAdapter;
	}

	public void setAccountBankEditAdapter(
			AccountBankEditAdapter mAccountBankEditAdapter) {
		this.mAccountBankEditAdapter = mAccountBankEditAdapter;
	}

	/**
	 * Reads the account's currencies and the cached reference data, then makes the first sorted
	 * country the default, with its first province, city and bank when present. mCountries.get(0)
	 * needs at least one country in the reference data.
	 */
	public AccountBankSetting() {
		Account account = TraderApplication.getTrader().getTraderData().getAccount();
	
		for (Currency c : account.Currencies.values()) {
			// The account currency is left out here and put at index 0 after sorting, so it stays
			// first whatever the comparator does.
			if (!account.getCurrency().Id.equals(c.Id))
				mCurrencies.add(c);
		}
		Collections.sort(this.mCurrencies, Currency.getComparatorInstance());
		mCurrencies.add(0, account.getCurrency());
		mAccountBanks = TraderApplication.getTrader().mTraderData.getAccountBanks();
		for (Country country : mAccountBanks.Countries.values()) {
			mCountries.add(country);
		}

		Collections.sort(mCountries, Country.getComparatorInstance());

		mCountry = mCountries.get(0);

		// Province and city defaults are skipped for the Others country.
		if (!mCountry.get_Id().equals(Country.Others.get_Id())) {
			if (mCountry.get_Provinces().size() > 0) {
				mProvince = mCountry.Provinces.get(0);
				if (mProvince.get_Cities().size() > 0) {
					mCity = (City) mProvince.get_Cities().get(0);
				}
			}
		}

		// The bank default applies to every country, Others included.
		if (mCountry.get_Banks().size() > 0) {
			mBank = (Bank) mCountry.get_Banks().get(0);
		}
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		// The pending country's data is ready: row 0 is refreshed with the holder saved in
		// prepareCountryData, which applies the new country, and then the pending fields are
		// cleared.
		case MSG_GETCOUNTRYSUCCESS: {
			this.updateHolderViewStateAndValue(0, false, mTempHolder);
			mChangeToCountry = null;
			mTempHolder = null;
		}
			break;
		// On failure the pending country is dropped without touching the form. The button keeps
		// the name set in prepareCountryData, while mCountry stays the previous country.
		case MSG_GETCOUNTRYFAILED:
			mChangeToCountry = null;
			mTempHolder = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Runs when the country dialog is confirmed. It shows the chosen name first, then either posts
	 * success at once when the country's data is ready or loads it in the background. Both paths
	 * end in handleMessage.
	 */
	private void prepareCountryData(Context context, Button button,
			int rowPositon) {

		int selected = this.getBindInfoSelected(rowPositon);

		if (this.getBindInfoSting(rowPositon) != null
				&& this.getBindInfoSting(rowPositon).length > selected) {
			button.setText(this.getBindInfoSting(rowPositon)[selected]);
		} else {
			button.setText("-");
		}

		// Only the country row loads data; other rows just get their label.
		if (rowPositon == 0) { // 国家
			Country country = mCountries.get(selected);
			mChangeToCountry = country;
			// Kept so that handleMessage can update the same row after the load.
			mTempHolder = (Depositing.ListItemHolder) button.getTag();
			if (country.get_IsReady()) {
				// Posted rather than called directly, so both paths go through handleMessage on
				// the handler's looper.
				Message msg = _Handler.obtainMessage(MSG_GETCOUNTRYSUCCESS);
				msg.obj = this;
				_Handler.sendMessage(msg);
			} else {
				// A load still running for an earlier pick is cancelled before a task for this
				// pick starts; the task reads mChangeToCountry, which is already set above.
				if (mTask != null
						&& mTask.getStatus() == AsyncTask.Status.RUNNING) {
					mTask.cancel(true);
					mTask = null;
				}
				mTask = new BankAccountTask(context, "prepareCountryData");
				mTask.setListener(mbankTaskListener);
				TaskParams params = new TaskParams();
				params.put("Type", "prepareCountryData");
				mTask.execute(params);

			}
		}
	}

	/**
	 * Refreshes the reference data and appends countries not yet listed, after the sorted ones and
	 * without sorting again.
	 */
	public void UpdateData() {
		mAccountBanks = TraderApplication.getTrader().mTraderData.getAccountBanks();
		Country countryOther = mAccountBanks.Countries.get(Country.Others.Id);
		// Inserting Others at index 0 shifts every existing index by one, including the one held
		// in curSelected[0].
		if (countryOther != null && !mCountries.contains(countryOther)) {
			this.mCountries.add(0, countryOther);
		}

		for (Country country : mAccountBanks.Countries.values()) {
			if (!mCountries.contains(country))
				mCountries.add(country);
		}
	}

	/**
	 * Copies the current picker choices into mSubmitInfo just before a submission, and resets the
	 * result code first so an earlier reply is not read as this one's.
	 */
	public void checkSubmitInfo() {
		mSubmitInfo.setResultCode(-1);
		// A listed bank supplies its own name, so any typed name is cleared; the name is kept only
		// for the Others bank.
		if (mBank != null && !mBank.Id.equals(Bank.Others.Id)) {
			mSubmitInfo.bankName = "";
		}
		
		// When no usable base currency id is set, the currency picked in row 11 is used, index 0
		// being the account currency.
		if(mSubmitInfo.accountBankBCId==null || mSubmitInfo.accountBankBCId.equals(new UUID(0, 0))){
			Currency c = mCurrencies.get(curSelected[11]);
			mSubmitInfo.accountBankBCId = c.Id;
			mSubmitInfo.accountBankBCName = "";
		}
		
		// Each id is overwritten only when its object is set, so a null province or city leaves
		// the id loaded by initEditBankAccountInfo.
		if(mCountry!=null){
			mSubmitInfo.countryId = mCountry.Id;
		}
		
		if(mBank!=null)
			mSubmitInfo.bankId = mBank.Id.toString();
		
		if(mProvince!=null)
			mSubmitInfo.bankProvinceId = mProvince.Id;
		
		if(mCity!=null)
			mSubmitInfo.bankCityId = mCity.Id;		
	}
	
	/**
	 * Refreshes every row from the current state.
	 */
	public void UpdateWidget(){
		mAccountBankEditAdapter.updateHolders();
	}
	
	/**
	 * Loads an existing account into the form: it looks up the country, bank, province and city in
	 * the reference maps to set both the current objects and the picker indices, then copies each
	 * field into mSubmitInfo. Any exception is logged, and the fields after it stay as they were.
	 */
	public void initEditBankAccountInfo(BankAccount bankAccount) {

		try {
			mCountry = this.mAccountBanks.Countries
					.get(bankAccount.CountryID);
			if (mCountry != null) {
				int position = mCountries.indexOf(mCountry);
				if(position>=0)
					curSelected[0] = position;
				
				mBank = this.mAccountBanks.Banks.get(bankAccount.BankId
						.toString());
				position = mCountry.Banks.indexOf(mBank);
				curSelected[1] = position;
				mProvince = this.mAccountBanks.Provinces
						.get(bankAccount.BankProvinceId);
				if (mProvince != null) {
					position = mCountry.Provinces.indexOf(mProvince);
					if(position>=0)
						curSelected[3] = position;
					
					mCity = this.mAccountBanks.Cities
							.get(bankAccount.BankCityId);
					if (mCity != null) {
						position = mProvince.Cities.indexOf(mCity);
						if(position>=0)
							curSelected[4] = position;
					}
				}
			}

			mSubmitInfo.accountBankApprovedId = bankAccount.Id
					.toString();
			mSubmitInfo.countryId = bankAccount.CountryID;
			mSubmitInfo.bankId = bankAccount.BankId
					.toString();
			mSubmitInfo.bankName = bankAccount.BankName;
			mSubmitInfo.accountBankNo = bankAccount.AccountBankNo;
			mSubmitInfo.accountBankType = bankAccount.AccountBankType;
			// The type is stored as "00" or "01" (see row 9 in updateHolderViewStateAndValue), so
			// parsing gives picker index 0 or 1; a value that isn't a number throws and stops the
			// rest of the copy.
			curSelected[9] = Integer.parseInt(mSubmitInfo.accountBankType);
			mSubmitInfo.accountOpener = bankAccount.AccountOpener;
			
			
			mSubmitInfo.accountBankProp = bankAccount.AccountBankProp;
			// accountBankProp "0" or "1" maps to picker index 0 (personal) or 1 (company).
			curSelected[7] = Integer.parseInt(mSubmitInfo.accountBankProp);
			
			mSubmitInfo.accountBankBCId = bankAccount.AccountBankBCId;
			Currency currency = TraderApplication.getTrader().getTraderData().getAccount().getCurrency(mSubmitInfo.accountBankBCId);
			// A currency not found gives -1 and falls back to index 0, the account currency.
			int position = mCurrencies.indexOf(currency);
			curSelected[11] = position>0?position:0;
			
			mSubmitInfo.accountBankBCName = bankAccount.AccountBankBCName;
			mSubmitInfo.idType = bankAccount.IdType;
			// Eleven id types, compared without case against "0" to "9" and "x": idType "X"
			// selects index 10. No match leaves curSelected[12] unchanged.
			for(int i=0; i<=10; i++){
				if(mSubmitInfo.idType.equalsIgnoreCase(this.getIdTypeValue(i))){
					curSelected[12] = i;
					break;
				}
			}
			
			mSubmitInfo.idNo = bankAccount.IdNo;
			mSubmitInfo.bankProvinceId = bankAccount.BankProvinceId;
			mSubmitInfo.bankCityId = bankAccount.BankCityId;
			mSubmitInfo.bankAddress = bankAccount.BankAddress;
			mSubmitInfo.swiftCode = bankAccount.SwiftCode;
			// An existing account is edited, so it is submitted as a modification and
			// checkNotEmptyAble applies the required-field checks.
			mSubmitInfo.applicationType = BankAccountSubmitInfo.ApplicationType_Modify;
		} catch (Throwable tr) {
			Log.e(TAG, "initEditBankAccountInfo", tr);
		}
		
		Log.e("MY_DEBUG", "initEditBankAccountInfo"+bankAccount.toString());
	}

	/**
	 * The same merge as UpdateData without the Others handling, done under this instance's lock.
	 */
	public void addCountries() {
		synchronized (this) {
			mAccountBanks = TraderApplication.getTrader().mTraderData.getAccountBanks();
			for (Country country : mAccountBanks.Countries.values()) {
				if (!mCountries.contains(country))
					mCountries.add(country);
			}
		}
	}

	public BankAccountSubmitInfo getSubmitInfo() {
		return mSubmitInfo;
	}

	public void setSubmitInfo(BankAccountSubmitInfo mSubmitInfo) {
		this.mSubmitInfo = mSubmitInfo;
	}

	public BankAccountSubmitInfo getNewSubmitInfoInstance() {
		return new BankAccountSubmitInfo();
	}

	
	public AccountBanks getAccountBanks() {
		return mAccountBanks;
	}

	/**
	 * Pairs a row position with a display text and a value.
	 */
	public class BindInfo {
		public int positon;		
		public String text;
		public String value;

		
		public BindInfo(int p, String t, String v) {
			positon = p;
			text = t;
			value = v;
		} 
	}

	private Bank mBank;
	private Country mCountry;

	private BankAccountTask mTask = null;
	/**
	 * Country picked in the dialog but not yet applied; the background task reads it and
	 * handleMessage clears it.
	 */
	private Country mChangeToCountry = null;
	/**
	 * Row holder waiting for the country load to finish.
	 */
	private Depositing.ListItemHolder mTempHolder = null;

	private Button button_submit;

	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}

	/**
	 * Returns the choice labels for a form row; rows without a picker, and the city row with no
	 * province, get an empty array. Callers compare the length with the selected index before
	 * indexing.
	 */
	public String[] getBindInfoSting(int id) {
		String[] ret = new String[] {};

		// Position_Items maps the row index to a row ID, and the ID, not the row index, selects
		// the list.
		int positionID = AccountBankEditAdapter.Position_Items[id].ID;

		if (positionID == 0) // 国家
			ret = getmCountriesNames();
		else if (positionID == 1) { // 银行
			ret = mCountry.getBankNames();
		} else if (positionID == 3) { // 省份
			ret = mCountry.getProvinceNames();
		} else if (positionID == 4) { // the city in province
			if (mProvince != null)
				ret = mProvince.getCityNames();
		} else if (positionID == 7) { // 开户属性
			ret = getBankPropNames();
		} else if (positionID == 9) { // 账号类型
			ret = getBankNoTypeNames();
		} else if (positionID == 11) { // 基础货币
			ret = this.getBaseCurrencyCodes();
		} else if (positionID == 12) { // 证件分类
			ret = getIdTypeNames();
		}	
		return ret;
	}
	
	private String[] getBaseCurrencyCodes() {
		String[] contents = new String[mCurrencies.size()];
		for (int i = 0; i < contents.length; i++) {
			Currency c = mCurrencies.get(i);
			contents[i] = c.getCode();
		}
		
		return contents;
	}

	/**
	 * Built from mCountries, and rebuilt whenever the country list has grown since the last call.
	 */
	private String[] getmCountriesNames() {
		if (mCountriesNames == null || mCountriesNames.length != mCountries.size()) {
			mCountriesNames = new String[mCountries.size()];
			for (int i = 0; i < mCountries.size(); i++) {
				mCountriesNames[i] = mCountries.get(i).Name;
			}
		}
		return mCountriesNames;
	}

	/**
	 * Index matches accountBankProp as row 7 sets it: 0 personal, 1 company.
	 */
	private String[] getBankPropNames() {
		String[] ret = new String[] {
				TraderFunc.getResString(R.string.PrivateBankProp),
				TraderFunc.getResString(R.string.CompanyBankProp) };
		
		return ret;
	}

	/**
	 * Index 0 or 1 becomes accountBankType "00" or "01" through row 9.
	 */
	private String[] getBankNoTypeNames() {
		String[] ret = new String[] { TraderFunc.getResString(R.string.BankCard),
				TraderFunc.getResString(R.string.BankBook) };
		
		return ret;
	}

	/**
	 * The order must match getIdTypeValue, since the same index picks both the label and the
	 * submitted code.
	 */
	private String[] getIdTypeNames() {
		if (mIdTypeNames == null)
			mIdTypeNames = new String[] {
					TraderFunc.getResString(R.string.ShenFenZheng),
					TraderFunc.getResString(R.string.HuKouBo),
					TraderFunc.getResString(R.string.HuZhao),
					TraderFunc.getResString(R.string.JunGuanZheng),
					TraderFunc.getResString(R.string.ShiBingZheng),
					TraderFunc.getResString(R.string.GangAoTongXingZheng),
					TraderFunc.getResString(R.string.TaiBaoZheng),
					TraderFunc.getResString(R.string.LinShiShenFenZheng),
					TraderFunc.getResString(R.string.JunLiuZheng),
					TraderFunc.getResString(R.string.JingGuanZheng),
					TraderFunc.getResString(R.string.QiTaZhengJian) };
		return mIdTypeNames;
	}

	/**
	 * Maps a picker index from 0 to 10 to the code sent as idType; an index outside that range
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String getIdTypeValue(int select){
		String [] rets = new String[]{
				"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "x"
		};
		
		return rets[select];
	}
	
	public int getBindInfoSelected(int id) {		
		return curSelected[id];
	}

	
	/**
	 * Only the index is stored; labels and submit fields change when the dialog is confirmed.
	 */
	public void setBindInfoSelect(Button button, int id, int selected) {
		curSelected[id] = selected;		
	}

	/**
	 * Opens a single-choice dialog for the row in the button's tag. Tapping an item only records
	 * its index; OK applies it, through prepareCountryData for the country row and directly for
	 * the others. An empty list shows a toast instead. Back still cancels the dialog, and then the
	 * recorded index stays in curSelected without being applied.
	 */
	public void onBtnSelectChange(final Context context, final Button button) {
		final Depositing.ListItemHolder holder = (Depositing.ListItemHolder) button.getTag();
		final int rowPosition = holder.mPosition;

		final AlertDialog dialog;
		if (this.getBindInfoSting(rowPosition) == null
				|| this.getBindInfoSting(rowPosition).length <= 0) {
			Toast.makeText(context, R.string.ListIsEmpty, Toast.LENGTH_LONG)
					.show();
		} else if (rowPosition == 0) {
			dialog = new AlertDialog.Builder(context)
					.setSingleChoiceItems(
							this.getBindInfoSting(rowPosition),
							this.getBindInfoSelected(rowPosition),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									setBindInfoSelect(button, rowPosition, which);
								}
							})
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									prepareCountryData(context, button,
											rowPosition);
								}
							}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			dialog = new AlertDialog.Builder(context)
					.setSingleChoiceItems(
							this.getBindInfoSting(rowPosition),
							this.getBindInfoSelected(rowPosition),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									setBindInfoSelect(button, rowPosition, which);
								}
							})
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									updateHolderViewStateAndValue(rowPosition,
											false, holder);
								}
							}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Shows the selected label when the index is within the list. When the index is past the end,
	 * the old text stays and the button stays clickable; an empty list shows "-" and disables it.
	 */
	private void updateButton(int row, Depositing.ListItemHolder holder,
			boolean isAllowEdit) {
		if (holder != null && holder.mBtn1 != null) {
			Button button = holder.mBtn1;
			if (getBindInfoSting(row) != null
					&& getBindInfoSelected(row) < getBindInfoSting(row).length) {
				button.setText(getBindInfoSting(row)[getBindInfoSelected(row)]);

				button.setClickable(isAllowEdit);
			} else if (getBindInfoSting(row) != null
					&& getBindInfoSting(row).length > 0) {
				button.setClickable(isAllowEdit);
			} else {
				button.setText("-");
				button.setClickable(false);
			}
		}
	}

	/**
	 * Fills one row's view: text rows from mSubmitInfo by their label resource, every other row as
	 * a picker button. Exceptions are logged, so one bad row doesn't stop the refresh.
	 */
	public void updateWidget(int row, Depositing.ListItemHolder holder) {
		try {
			int resID = AccountBankEditAdapter.Position_Items[row].getTextID();
			MyEditText mEdit = holder.mEdit;
			// Read on every refresh, so a change in edit permission shows on the next update.
			boolean isAllowEdit = TraderApplication.getTrader().getAccount()
					.isAllowEditBankAccount();

			if (resID == R.string.BankName) {
				// A listed bank's name is read-only; only Others lets the user type it, and only
				// when the account may edit.
				if (mBank != null && !mBank.Id.equals(Bank.Others.Id)) {
					mEdit.setText(mSubmitInfo.bankName);
					mEdit.setEnabled(false);
				} else {
					mEdit.setText(mSubmitInfo.bankName);
					mEdit.setEnabled(isAllowEdit);
				}
			} else if (resID == R.string.SwoftCode) {
				mEdit.setText(mSubmitInfo.swiftCode);
			} else if (resID == R.string.BankAddress) {
				mEdit.setText(mSubmitInfo.bankAddress);
			} else if (resID == R.string.BankAccountOpen) {
				mEdit.setText(mSubmitInfo.accountOpener);
			} else if (resID == R.string.BankNo) {
				mEdit.setText(mSubmitInfo.accountBankNo);
			} else if (resID == R.string.IdNo) {
				mEdit.setText(mSubmitInfo.idNo);
			} else {
				updateButton(row, holder, isAllowEdit);
			}

		} catch (Exception e) {
			Log.e("B", "updateWidget", e);
		}
	}

	/**
	 * Applies the confirmed index of a picker row to the current objects and submit fields,
	 * cascading resets from country down to bank, province and city, then refreshes every row. The
	 * submit button's state is worked out from the values held before this pick is applied.
	 */
	public void updateHolderViewStateAndValue(int rowPositon,
			boolean isEditItem, Depositing.ListItemHolder holder) {
		try {
			boolean isEnable = mSubmitInfo.checkNotEmptyAble()<0;
			setSubmitEnable(isEnable);
			// true means a text row, for which only the submit button's state is updated.
			if (!isEditItem) {
				Button btn = holder.mBtn1;

				int selected = this.getBindInfoSelected(rowPositon);
				if (this.getBindInfoSting(rowPositon) != null
						&& this.getBindInfoSting(rowPositon).length > selected)
					btn.setText(this.getBindInfoSting(rowPositon)[selected]);
				else
					btn.setText("-");

				if (rowPositon == 0) {
					Country country = mCountries.get(selected);
					// A new country resets the bank, province and city indices to 0 and their
					// objects to the first entries. A country without banks falls back to
					// Bank.Others, and one without provinces leaves province and city null;
					// picking the same country keeps the current picks.
					if (!country.equals(mCountry)) {
						mCountry = country;

						curSelected[4] = curSelected[3]=curSelected[1] = 0;

						if (mCountry.Banks.size() > 0) {
							mBank = (Bank) mCountry.get_Banks().get(0);
							mSubmitInfo.bankName = "";
						} else {
							mBank = Bank.Others;
							mSubmitInfo.bankName = "";
						}

						if (mCountry.Provinces.size() > 0) {
							mProvince = (Province) mCountry.get_Provinces().get(0);

							if (mProvince.get_Cities().size() > 0) {
								mCity = (City) mProvince.get_Cities().get(0);
							} else {
								mCity = null;
							}
						} else {
							mProvince = null;
							mCity = null;
						}						
					}
					if(mCountry != null){
						this.getSubmitInfo().countryId = mCountry.get_Id();
					}
				} else if (rowPositon == 1) { // 银行
					// Indexes the current country's banks directly, so selected must be in range;
					// switching to a different bank clears a typed bank name.
					mBank = mCountry.Banks.get(selected);
					if (mBank != null) {
						if(!mBank.Id.toString().equals(mSubmitInfo.bankId))
							mSubmitInfo.bankName = "";
						mSubmitInfo.bankId = mBank.Id.toString();
					}else{
						mSubmitInfo.bankName = "";
					}
				} else if (rowPositon == 3) { // 省份
					// For Others, province and city are cleared instead of looked up.
					if (!mCountry.get_Id().equals(Country.Others.Id)) {
						Province p = (Province) mCountry.get_Provinces().get(selected);
						if (!mProvince.equals(p)) {
							mProvince = p;
							curSelected[4] = 0;
							if (mProvince.get_Cities().size() > 0) {
								mCity = (City) mProvince.get_Cities().get(0);
							} else {
								mCity = null;
							}
						}
					} else {
						curSelected[4] = 0;
						mProvince = null;
						mCity = null;
					}
				} else if (rowPositon == 4) { // 城市
					if (!mCountry.get_Id().equals(Country.Others.Id))
						mCity = mProvince.Cities.get(selected);
				} else if (rowPositon == 7) { // 开户属性
					// Index 1 stores "1", the company type.
					getSubmitInfo().accountBankProp = selected + "";
				} else if (rowPositon == 9) { // 账号类型
					// Two-digit code: index 1 gives "01".
					getSubmitInfo().accountBankType = "0" + selected;
				} else if (rowPositon == 11) { // 基础货币
					// Stores both the id and the name of the picked currency; checkSubmitInfo then
					// keeps this id.
					Currency c = mCurrencies.get(selected);
					getSubmitInfo().accountBankBCId = c.Id;
					mSubmitInfo.accountBankBCName = c.Name;
				} else if (rowPositon == 12) { // 证件分类
					getSubmitInfo().idType = getIdTypeValue(selected);
				}
				UpdateWidget();
			}
		} catch (Exception e) {
			Log.e("AccountBank", "updateHolderViewState", e);
		}
	}
	
	/**
	 * Does nothing until setButton_submit has supplied a button.
	 */
	private void setSubmitEnable(boolean isEnable) {
		if (this.button_submit != null)
			this.button_submit.setEnabled(isEnable);
	}

	public void setButton_submit(Button button_submit) {
		this.button_submit = button_submit;
	}
	
	/**
	 * Turns the task's result into a success or failure message for this instance through
	 * _Handler, then stops the progress feedback tied to the task's context.
	 */
	private TaskListener mbankTaskListener = new TaskAdapter() {

		public void onPreExecute(GenericTask task) {
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			BankAccountTask mTask = (BankAccountTask) task;
			mTask.getType();

			Message msg = _Handler
					.obtainMessage(result == TaskResult.OK ? MSG_GETCOUNTRYSUCCESS
							: MSG_GETCOUNTRYFAILED);
			msg.obj = AccountBankSetting.this;
			_Handler.sendMessage(msg);

			// 停止进度提示
			TaskFeedback.getInstance(1,
					mTask.getContext()).cancel();
		}

		@Override
		public String getName() {
			return "BankAccount";
		}
	};

	/**
	 * Background load of the pending country's reference data into mAccountBanks; a connection
	 * error or any other exception is logged and reported as FAILED.
	 */
	private class BankAccountTask extends GenericTask {
		private Context context;

		/**
		 * 任务类型，如 prepareCountryData
		 */
		private String mType = "";

		public String getType() {
			return mType;
		}

		public Context getContext() {
			return context;
		}

		public BankAccountTask(Context context, String type) {
			this.context = context;
			mType = type;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			this.publishProgress(TraderFunc
					.getResString(R.string.str_please_wait));
			try {
				// Read once at the start, so a later pick does not change which country this run
				// loads.
				Country country = mChangeToCountry;
				TraderApplication.getTrader().getAccountBankReferenceDataOfAccountBanks(
						AccountBankSetting.this.mAccountBanks,
						new Country[] { country });
			} catch (ConnectionException ex) {
				Log.e(TAG, ex.getMessage(), ex);
				return TaskResult.FAILED;
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}
	}
}
