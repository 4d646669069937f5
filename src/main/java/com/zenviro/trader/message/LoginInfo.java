/*
 * Holds the state of one login attempt: the credentials, the account Id looked up for the login
 * Id, the authentication and notify-login flags, and any LoginError parsed from the server. It
 * reads no XML itself, since setValue accepts every node and parserXml ignores its node.
 * prepareLogin must come before a request waits. Then stopLoginRequestWaitingWithException can
 * stop that request and mark the attempt failed, after which finishLogin throws
 * ConnectionException. LoginError maps server status elements to a LoginErrorCode.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.request.LoginRequest;
import com.zenviro.trader.tcp.ConnectionException;

import org.w3c.dom.Node;

public class LoginInfo extends BMessage implements MessagePackable
{

	public String version = "";
	private boolean _isNotifyLogin = false;
	public String loginId;
	public int whichAccout;
	public String password;
	private boolean isAuthentication;
	private LoginError loginError = null;
	public String accountId;

	private boolean mLoginFailed;
	private LoginRequest mLoginRqst;

	/**
	 * Starts true until a caller records a failed account-setting update.
	 */
	private boolean updateAccountSettingSuccess = true;
	public static final String appType = "10";

	/**
	 * Returns the company path from the path settings, or "" with the exception logged if reading
	 * it throws.
	 */
	public static String getAcceptOrganization()
	{
		String ret = "";
		try
		{
			ret = TraderSetting.getPathSetting().getCompanyPath();
		}
		catch (final Exception e)
		{
			Log.e(LoginInfo.class.getSimpleName(), "getAcceptOrganization", e);
		}
		return ret;
	}
	public LoginInfo()
	{

	}

	public LoginInfo(String loginId, String password)
	{
		this.loginId = loginId;
		this.password = password;
		// The account Id is resolved once here, so a later setLoginId does not update it.
		this.accountId = CustomerSetting.getLoginAccountId(loginId);
	}

	/**
	 * @return the loginId
	 */
	public String getLoginId()
	{
		return loginId;
	}

	/**
	 * @param loginId
	 *            the loginId to set
	 */
	public void setLoginId(String loginId)
	{
		this.loginId = loginId;
	}

	/**
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * @return the isAuthentication
	 */
	public boolean getAuthentication()
	{
		return isAuthentication;
	}

	/**
	 * @param isAuthentication
	 *            the isAuthentication to set
	 */
	public void setAuthentication(boolean isAuthentication)
	{
		this.isAuthentication = isAuthentication;
	}

	@Override
	public boolean setValue(Node item)
	{

		// Accepts every element without storing anything.
		return true;
	}

	@Override
	public void parserXml(Node node)
	{
		// nothing is read from the node
	}


	/**
	 * @return the loginError
	 */
	public LoginError getErrorCode()
	{
		return loginError;
	}

	/**
	 * @param loginError
	 *            the loginError to set
	 */
	public void setErrorCode(LoginError loginError)
	{
		this.loginError = loginError;
	}

	public static class LoginError extends BMessage
	{
		public String Status;
		public boolean DisallowLogin;

		/**
		 * Stays null unless a recognised status element sets it. Later elements overwrite earlier
		 * ones, so the last mapped element wins.
		 */
		public TraderEnums.LoginErrorCode code = null;
		public String infomation = "";

		public String getInfomation()
		{
			return infomation;
		}

		@Override
		public boolean setValue(Node item)
		{
			boolean ret = true;
			String nodeName = item.getNodeName();
			if (nodeName.equals("Status"))
			{
				this.Status = MyDom.getString(item);

				// Only these two Status values set a code, and LoginIdIsEmpty maps to
				// LoginIsNotAllow; any other value is kept only in Status.
				if (this.Status.equals("LoginIdIsEmpty"))
				{
					this.code = TraderEnums.LoginErrorCode.LoginIsNotAllow;
				}
				else if (this.Status.equals("ExceedMaxRetryCount"))
				{
					this.code = TraderEnums.LoginErrorCode.ExceedMaxRetryLimit;
				}
			}
			else if (nodeName.equals("DisallowLogin"))
			{
				this.DisallowLogin = MyDom.parseBool(item);
				if (DisallowLogin)
				{
					this.code = TraderEnums.LoginErrorCode.LoginIsNotAllow;
				}
			}
			else if (nodeName.equals("BelowMinimumVersionSupported"))
			{
				// The element text is kept as infomation alongside the code.
				this.code = TraderEnums.LoginErrorCode.BelowMinimumVersionSupported;
				this.infomation = MyDom.getString(item);
			}
			else
			{
				ret = false;
			}
			return ret;
		}
	}

	public void prepareLogin(LoginRequest loginRqst)
	{
		// Clears the failure flag left by any earlier attempt and remembers the request that may
		// later need stopping.
		mLoginFailed = false;
		mLoginRqst = loginRqst;
	}

	public void finishLogin() throws ConnectionException
	{
		// Throws only when stopLoginRequestWaitingWithException has run since prepareLogin.
		if (mLoginFailed)
		{
			Log.d("MY_DEBUG", "finishLogin loginFailed");
			throw new ConnectionException(" stopLoginRequestWaitingWithException,loginFailed");
		}
	}

	public void stopLoginRequestWaitingWithException()
	{
		// The request is stopped only when it has a signal, but the failure flag is set either
		// way.
		if (mLoginRqst != null && mLoginRqst.signal != null)
		{
			mLoginRqst.stopRequest();
		}
		Log.d("MY_DEBUG", "stopLoginRequestWaitingWithException()");
		mLoginFailed = true;
	}

	/**
	 * @return the updateAccountSettingSuccess
	 */
	public boolean isUpdateAccountSettingSuccess()
	{
		return updateAccountSettingSuccess;
	}

	/**
	 * @param updateAccountSettingSuccess
	 *            the updateAccountSettingSuccess to set
	 */
	public void setUpdateAccountSettingSuccess(boolean updateAccountSettingSuccess)
	{
		this.updateAccountSettingSuccess = updateAccountSettingSuccess;
	}

	public boolean isNotifyLogin()
	{
		return _isNotifyLogin;
	}

	public void setIsNotifyLogin(boolean ifNotifyLogin)
	{
		this._isNotifyLogin = ifNotifyLogin;
	}
}
