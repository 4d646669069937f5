package com.zenviro.trader.message;

import com.zenviro.trader.TraderApplication;

import java.util.ArrayList;
import java.util.List;

public class Customer {

	public List<Instrument> InsList = new ArrayList<Instrument>();

	public LoginInfo loginInfo;

	public CustomerSetting setting;

	private PWInfo mPWInfo = null;
	private PWInfo mTelephonePinInfo = null;
	/**
	 * @return the setting
	 */
	public CustomerSetting getSetting() {
		return setting;
	}

	/**
	 * Returns "" when no setting has been assigned yet.
	 */
	public String getSession() {
		String ret = "";
		if (setting != null) {
			ret = setting.getSessionId();
		}
		return ret;
	}

	/**
	 * @param setting
	 *            the setting to set
	 */
	public void setSetting(CustomerSetting setting) {
		this.setting = setting;
	}

	/**
	 * @return the loginInfo
	 */
	public LoginInfo getLoginInfo() {
		return loginInfo;
	}

	/**
	 * @param loginInfo
	 *            the loginInfo to set
	 */
	public void setLoginInfo(LoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	/**
	 * Get a value indicating whether this customer has multiple accounts
	 */
	public boolean isMultiAccount() {

		// Needs setting to be assigned first; otherwise this and the next two checks throw
		// NullPointerException.
		return setting.SelectableAccounts.size() > 1;
	}

	/**
	 * Get a value indicating whether this customer has default account
	 */
	public boolean isDefAccount() {
		return setting.getDefaultAccount() >= 0;
	}

	/**
	 * Get a value indicating whether this customer need to active customer
	 * 
	 * @return
	 */
	public boolean needActiveCustomer() {
		return setting.isNeedActivateAccount();
	}

	public PWInfo getPWInfo() {
		return this.mPWInfo;
	}

	/**
	 * Reuses one PWInfo, created on first use, and overwrites its contents on each call. loginInfo
	 * must be set.
	 */
	public PWInfo setPWInfo(String oldPW, String newPW) {
		if (this.mPWInfo == null) {
			this.mPWInfo = new PWInfo();
		}
		this.mPWInfo.setPWInfo(this.loginInfo.loginId, oldPW, newPW);
		return this.mPWInfo;
	}
	
	public PWInfo getTelephonePinInfo() {
		return this.mTelephonePinInfo;
	}
	
	/**
	 * Keyed by the current account id rather than the login id, and always passes true. The
	 * trader's account must be loaded.
	 */
	public PWInfo setTelephonePinInfo(String oldPW, String newPW, boolean isReset) {
		if (this.mTelephonePinInfo == null) {
			this.mTelephonePinInfo = new PWInfo();
		}
		this.mTelephonePinInfo.setPWInfo(TraderApplication.getTrader().getAccount().getId().toString(), oldPW, newPW, true, isReset);
		return mTelephonePinInfo;
	}

}
