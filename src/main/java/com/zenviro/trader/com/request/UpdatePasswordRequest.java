/*
 * Changes either the login password or, when the PWInfo marks a telephone PIN, the telephone
 * identification code. The same isTelephonePin flag picks the method and arguments in BuildRequest
 * and the reply handling in onRequest. The PIN path throws on failure. The password path reports
 * through the PWInfo's message and succeed flag, and on success it marks an expired password as
 * checked.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.PWInfo;
import com.zenviro.trader.message.PasswordValidInfo;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class UpdatePasswordRequest extends BRequest {
	
	public PWInfo pInfo;

	public UpdatePasswordRequest(OutputStream os, MessagePackable info) {
		super(os, info);
		pInfo = (PWInfo)info;
	}

	@Override
	public void onRequest() throws ConnectionException {
		super.onRequest();

		Node node = getResultNode();
		
		// On the PIN path a failed parse sets the message and flag and then throws with the
		// RecoverPassword_Failed resource, so callers see both the exception and the PWInfo state.
		if(pInfo.isTelephonePin()){
			pInfo.parserXml(node);
			if(pInfo.isSucceed == false){
				pInfo.setMessage("Return Node is Null");
				pInfo.setSucceed(false);
				throw new ConnectionException("Failed", R.string.RecoverPassword_Failed);
			}
		}else{
		
			// Without a node the password path does not throw; the caller learns of the failure
			// only from isSucceed and the message.
			if (node != null) {
				pInfo.parserXml(node);
				if(pInfo.isSucceed()){
					PasswordValidInfo pv = TraderApplication.getTrader()
							.getAccount().getPasswordValidInfo();
					// The null check guards an account without PasswordValidInfo, and only an
					// expired one is marked checked, and only after a successful change.
					if (pv != null && pv.isExpired()) {
						pv.setExpiredChecked(true);
					}
				}
			} else {
				pInfo.setMessage("Return Node is Null");
				pInfo.setSucceed(false);
	
			}
		}
	}

	@Override
	public ComunicationObject BuildRequest() {
		
		if(pInfo.isTelephonePin()){
			//ModifyTelephoneIdentificationCode
			methods = "ModifyTelephoneIdentificationCode";
			arguments = new Element("Arguments");
			arguments.appendChild(XmlElementHelper.create("loginID",
					pInfo.id));			
			arguments.appendChild(XmlElementHelper.create("oldPW",
					pInfo.oldPw));
			arguments.appendChild(XmlElementHelper.create("newPW",
					pInfo.newPw));
			// isReset is sent as the text "true" or "false" through string concatenation.
			arguments.appendChild(XmlElementHelper.create("isReset",
					pInfo.isTelephoneReset()+""));
		}else{
			methods = "UpdatePassword";
			arguments = new Element("Arguments");
			arguments.appendChild(XmlElementHelper.create("loginID",
					pInfo.id));
			arguments.appendChild(XmlElementHelper.create("oldPW",
					pInfo.oldPw));
			arguments.appendChild(XmlElementHelper.create("newPW",
					pInfo.newPw));
		}
		return super.BuildRequest();
	}

}
