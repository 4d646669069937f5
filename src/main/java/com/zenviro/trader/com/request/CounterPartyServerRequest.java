/*
 * Builds requests aimed at a counterparty server. Each factory picks the TCP connection for the
 * login info's counterparty and returns an anonymous subclass that carries the counterparty
 * session. One factory logs in and stores the returned session on the login info; the other places
 * a transaction and stores the parsed error code on the placing instruction. Both pass null as
 * info, so the base does no parsing and all reply handling is in the overrides.
 */
package com.zenviro.trader.com.request;

import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.data.BVIManager;
import com.zenviro.trader.data.CounterPartyLoginInfo;
import com.zenviro.trader.message.InstrumentMarket;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.message.QuotationClient;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.tcp.TcpConnection;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class CounterPartyServerRequest extends BRequest {

	private static final String TAG = "CounterPartyServerRequest";
	
	public CounterPartyServerRequest(OutputStream os, MessagePackable info, CounterPartyLoginInfo loginInfo) {
		super(os, info);
		// The counterparty session replaces the one the base constructor picked. It is read when
		// the request is created, not when it is sent.
		if(loginInfo != null)
		{
			session = loginInfo.getSessionId();
			loginInfo.updateConnectState();
		}
	}

	public static CounterPartyServerRequest loginForCounterPartyServer(final CounterPartyLoginInfo loginInfo, final QuotationClient quotationClientInfo)
	{
		InstrumentMarket.CounterParty counterParty = loginInfo.getCounterParty();
		TcpConnection t = TraderApplication.getTrader().getTcpClient().getTcpConnection(counterParty);
		OutputStream os = t.get_os();
		CounterPartyServerRequest request = new CounterPartyServerRequest(os, null, loginInfo){

			@Override
			public void onRequest() throws ConnectionException {
				super.onRequest();

				try{

					// Runs before the reply is checked, whenever the quotation client reports that
					// it needs a watchword.
					if(quotationClientInfo.isNeedGetWatchWord()){
						BVIManager._Def.notifyAll_infosSingel();
					}

					Node node = getResultNode();
					if (null == node || ErrorResult.isErrorNode(node))
					{
						// A failed login clears the stored session id before throwing.
						loginInfo.setSessionId("");
						throw new ConnectionException("loginForCounterPartyServer Failed!");
					}
					else{
						// The session is read from the reply node's Session attribute, or from the
						// node itself if it is named Session. The local variable shadows the
						// field, so this request's own session stays unchanged.
						String session = MyDom.getString(getResultAttribute(node, "Session"));
						loginInfo.setSessionId(session);
						Log.d(TAG, "loginForCounterPartyServer Success session = " + session);
					}
				}
				catch(Exception ex){
					// Every exception, including the ConnectionException thrown above, is logged
					// and wrapped in a new ConnectionException.
					Log.e(TAG, "loginForCounterPartyServer", ex);
					throw new ConnectionException(ex);
				}
			}
			@Override
			public ComunicationObject BuildRequest() {
				methods = "LoginCounterTrader";
				arguments = new Element("Arguments");
				arguments.appendChild(XmlElementHelper.create("userId", quotationClientInfo.getUserId().toString()));
				arguments.appendChild(XmlElementHelper.create("clientId", quotationClientInfo.getClientId().toString()));
				arguments.appendChild(XmlElementHelper.create("appType", "10"));
				arguments.appendChild(XmlElementHelper.create("watchword", quotationClientInfo.PopWatchWord()));
				arguments.appendChild(XmlElementHelper.create("organizationCode", loginInfo.getAccount().OrganizationCode));
				return super.BuildRequest();
			}
		};
		return request;
	}

	/**
	 * Places a transaction on the counterparty server. The reply is parsed into an ErrorCode
	 * flagged for BVI use and attached to the placing instruction; an error or missing reply
	 * throws.
	 */
	public static CounterPartyServerRequest PlaceForCounterTraderRequest(
			final CounterPartyLoginInfo loginInfo, final PlacingInstruction placeInfo) {
		InstrumentMarket.CounterParty counterParty = loginInfo.getCounterParty();
		TcpConnection t = TraderApplication.getTrader().getTcpClient().getTcpConnection(counterParty);
		OutputStream os = t.get_os();
		
		CounterPartyServerRequest request = new CounterPartyServerRequest(os, null, loginInfo){
			@Override
			public void onRequest() throws ConnectionException {
				super.onRequest();

				try{
					Node node = getResultNode();
					if (null == node || ErrorResult.isErrorNode(node))
						throw new ConnectionException("Return Error Node", R.string.TransactionError_TransactionNotExists);
					else{
						ErrorCode result = new ErrorCode();
						result.setForBVI(true);
						result.parserXml(node);
						placeInfo.setResultErrorCode(result);
					}
				}
				catch(Exception ex){
					Log.e(TAG, "CounterPartyServerRequest", ex);
					throw new ConnectionException(ex);
				}
			}
			@Override
			public ComunicationObject BuildRequest() {
				methods = "PlaceForCounterTrader";
				arguments = new Element("Arguments");
				arguments.appendChild(XmlElementHelper.create("organizationCode", loginInfo.getAccount().OrganizationCode));
				arguments.appendChild(XmlElementHelper.create("account", loginInfo.getAccount().getId().toString()));
				arguments.appendChild(XmlElementHelper.create("transXml", placeInfo.getConvertedPlaceToTransactionXml()));
				return super.BuildRequest();
			}
		};
		return request;
	}
}
