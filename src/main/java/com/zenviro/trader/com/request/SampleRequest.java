/*
 * Wraps individual server calls as request objects. Each static factory returns an anonymous
 * SampleRequest subclass for one named server method. Its BuildRequest override sets the inherited
 * methods name and a freshly made Arguments element before delegating to the base class. Its
 * onRequest override, where present, first calls the base onRequest and then reads getResultNode()
 * to update a model object: either the one passed to the constructor (the inherited info) or one
 * captured from the factory's parameters. Every factory writes to the trader TCP client's main
 * output stream, except loginForQuotationServer, which uses the quotation stream from get_os_Q.
 */
package com.zenviro.trader.com.request;

import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.data.AccountTransferData;
import com.zenviro.trader.data.AgentSystemData;
import com.zenviro.trader.data.DetailOpenItem;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.AccountTransferDetail;
import com.zenviro.trader.message.ChatMessage;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.EnumFlags;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.InstrumentMarket;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.Payment_Basic;
import com.zenviro.trader.message.Payment_Dinpay;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.message.QuotationClient;
import com.zenviro.trader.message.VerificationInfo;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.io.OutputStream;
import java.util.UUID;

import nu.xom.Element;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The factories below create anonymous subclasses that override BuildRequest, and most also
 * override onRequest. The constructor passes the stream and the model object to BRequest and also
 * keeps the model object in its own field.
 */
public class SampleRequest extends BRequest {
	public static final String TAG = "SampleRequest";

	/**
	 * Holds the same reference that was passed to the base constructor.
	 */
	MessagePackable mSampleInfo;

    public SampleRequest(OutputStream os, MessagePackable sampleInfo) {
        super(os, sampleInfo);
        mSampleInfo = sampleInfo;
    }

    /**
     * Delegates unchanged; the factory subclasses replace this to read their specific reply after
     * the base handling has run.
     */
    @Override
    public void onRequest() throws ConnectionException {
        super.onRequest();
    }

    /**
     * Delegates unchanged; the factory subclasses set methods and arguments here before
     * delegating.
     */
    @Override
    public ComunicationObject BuildRequest() {
        return super.BuildRequest();
    }

    /**
     * Only the message id is sent, and there is no onRequest override, so the reply is left
     * entirely to the base class.
     */
    static public SampleRequest getDeleteMessageRequest(MessagePackable sampleInfo, final String MsgID) {
    	OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
    	SampleRequest ret = new SampleRequest(os, sampleInfo) {
    		@Override
    		public ComunicationObject BuildRequest() {
    			// methods and arguments are assigned before super.BuildRequest so the base call
    			// sees them. A new Arguments element is made on every call, so building twice does
    			// not duplicate the child elements.
    			methods = "DeleteMessage";
    			arguments = new Element("Arguments");
    			arguments.appendChild(XmlElementHelper.create("MsgID", MsgID));
    			return super.BuildRequest();
    		}
    	};
    	return ret;
    }
    /**
     * The reply is checked for a failure code first, and any account data in the same reply is
     * then applied.
     */
    static public SampleRequest createSetIsSptReconfirmtRequest(MessagePackable sampleInfo, final UUID userID, final boolean IsSptReconfirm){
    	OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
    	SampleRequest ret = new SampleRequest(os, sampleInfo) {
    		@Override
    		public void onRequest() throws ConnectionException {
    			super.onRequest();
    			Node contentNode = BResult.getContextNode(getResultNode(), "content_result");
    			if(contentNode != null){
    				// Only an exact content_result of "0" counts as failure and raises a
    				// ConnectionException carrying R.string.SaveFailed. Any other text, for
    				// example "1", counts as success, and a missing node skips the check entirely.
    				boolean result = MyDom.getString(contentNode).equals("0") ? false : true;
    				if(!result)
    					throw new ConnectionException("Return Error Node", R.string.SaveFailed);
    			}
    			// An Account node in the reply, if present, is parsed into the trader's current
    			// account after the success check; without one the account is not touched.
    			Node accNode = BResult.getContextNode(getResultNode(), "Account");
    			if(accNode != null){
    				TraderApplication.getTrader().getAccount().parserXml(accNode);
    			}
    		}
    		@Override
    		public ComunicationObject BuildRequest() {
    			methods = "SetIsSptReconfirmt";
    			arguments = new Element("Arguments");
    			arguments.appendChild(XmlElementHelper.create("UserId", userID.toString()));
    			// Boolean.toString sends the literal text "true" or "false".
    			arguments.appendChild(XmlElementHelper.create("IsSptReconfirm", Boolean.toString(IsSptReconfirm)));
    			return super.BuildRequest();
    		}
    	};
    	return ret;
    	
    }
    
    /**
     * Currency data is parsed from the whole result node into the payment object; the only
     * argument is the account id.
     */
    static public SampleRequest getPaymentCurrenciesRequest(Payment_Basic paymentOrderInfo) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest ret = new SampleRequest(os, paymentOrderInfo) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                Node xmlNode = getResultNode();
                // A null reply or an error node is ignored without throwing, so the payment object
                // simply keeps its previous data.
                if(xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                	paymentOrderInfo.parserXml(getResultNode());
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "GetPaymentCurrencies";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("accountId", paymentOrderInfo.getAccount().getId().toString()));
                return super.BuildRequest();
            }
        };
        return ret;
    }
    /**
     * Sends the full order description and parses the returned PaymentOrderInfo child back into
     * the same payment object.
     */
    static public SampleRequest getPaymentOrderInfoRequest(Payment_Basic paymentOrderInfo) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest ret = new SampleRequest(os, paymentOrderInfo) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                Node xmlNode = getResultNode();
                if(xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                    // Here only the PaymentOrderInfo child is parsed, unlike the currency request,
                    // which parses the whole result node.
                    Node paymentOrderInfoNode = BResult.getContextNode(getResultNode(), "PaymentOrderInfo");
                	paymentOrderInfo.parserXml(paymentOrderInfoNode);
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "GetPaymentOrderInfo";
                arguments = new Element("Arguments");
                // The login name comes from the trader's current customer, not from the payment
                // object.
                arguments.appendChild(XmlElementHelper.create("loginName", TraderApplication.getTrader().getTraderData().getCustomer().getLoginInfo().getLoginId()));
                arguments.appendChild(XmlElementHelper.create("accountId", paymentOrderInfo.getAccount().getId().toString()));
                arguments.appendChild(XmlElementHelper.create("payCurrencyId", paymentOrderInfo.getPayCurrencyId().toString()));
                arguments.appendChild(XmlElementHelper.create("originAmount", paymentOrderInfo.getOriginalAmount().toString()));
                arguments.appendChild(XmlElementHelper.create("payAmount", paymentOrderInfo.getOrderAmount().toString()));
                // payType is sent as the enum ordinal, so the first constant is sent as "0" and
                // the second as "1". Reordering the enum constants therefore changes what the
                // server receives.
                arguments.appendChild(XmlElementHelper.create("payType", "" + paymentOrderInfo.getPaymentType().ordinal()));
                return super.BuildRequest();
            }
        };
        return ret;
    }
    /**
     * Reports the outcome of a payment by order number and reads the updated order info back.
     */
    static public SampleRequest savePayResultRequest(Payment_Dinpay paymentOrderInfo) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest ret = new SampleRequest(os, paymentOrderInfo) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                Node xmlNode = getResultNode();
                if(xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                	Node _node = BResult.getContextNode(getResultNode(), "PaymentOrderInfo");
                	// The reply is parsed into the inherited info field rather than into the
                	// captured paymentOrderInfo parameter.
                	info.parserXml(_node);
                	Log.d("savePayResultRequest", "Success");
                } else {
                	Log.e("savePayResultRequest", "Failed");
                }
                
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "SavePayResult";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("OrderNo", paymentOrderInfo.getOrderNo()));
                // The pay result is sent as the numeric value from getValue, turned into text by
                // concatenation.
                arguments.appendChild(XmlElementHelper.create("PayResult", "" + paymentOrderInfo.getPayResult().getValue()));
                
                return super.BuildRequest();
            }
        };
        return ret;
    }

    /**
     * Updates instruments of the given account from an Instruments list in the reply; the request
     * is built from the account's user id and an optional instrument id.
     */
    static public SampleRequest GetInstrumentIconActionRequest(Account account, Instrument instrument) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        // Final copies captured by the anonymous class; acc is used both for the user id argument
        // and for looking up the instruments to update.
        final Account acc = account;
        final Instrument inst = instrument;
        SampleRequest ret = new SampleRequest(os, account) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if(xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                        // Children are filtered by name, so text nodes and any elements other than
                        // Instrument are skipped.
                        Node instrumentsNodes = getResultNode(xmlNode, "Instruments");
                        NodeList properties = instrumentsNodes.getChildNodes();
                        for(int i = 0; (properties != null) && (i < properties.getLength()); i++) {
                            // Each child has its own try block, so a bad Id attribute or an id the
                            // account cannot resolve only logs that child and the loop moves on to
                            // the next.
                            try{
                                Node curNode = properties.item(i);
                                String nodeName = curNode.getNodeName();
                                if(nodeName.equals("Instrument")) {
                                    UUID instrumentID = UUID.fromString(MyDom.getString(curNode.getAttributes().getNamedItem("Id")));
                                    // The instrument is chosen by the reply's Id attribute. This
                                    // local inst shadows the captured one, so the instruments
                                    // updated are those listed in the reply, not necessarily the
                                    // instrument that was requested.
                                    Instrument inst = acc.getInstrumentById(instrumentID);
                                    inst.parserXml(curNode);
                                }
                            }catch(Exception e){
                                Log.e("getInstrumentIconByteArray", e.getMessage(), e);
                            }
                        }
                        Log.d("getInstrumentIconByteArray", "GetInstrumentIconActionRequest success");
                    }
                }catch(Exception e) {
                    Log.e("getInstrumentIconByteArray", e.getMessage(), e);
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "GetInstrumentIcon";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("userID", acc.getUserId().toString()));
                // When no instrument is given an empty string is sent, which leaves the selection
                // to the server.
                arguments.appendChild(XmlElementHelper.create("instruemnt", inst != null ? inst.getId().toString() : ""));
                return super.BuildRequest();
            }
        };
        return ret;
    }
//请求转账的账号信息
    static public SampleRequest getAccountTransferTargetInfo(AccountTransferData accountTransferData) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest request = new SampleRequest(os, accountTransferData) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if(xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                        Node accountNode = getResultNode(xmlNode, "AccountTransferInfo");
                        // info is cast back to AccountTransferData, which holds because this
                        // factory constructs the request with that type. The local variable
                        // shadows the factory parameter.
                        AccountTransferData accountTransferData = (AccountTransferData)info;
                        AccountTransferData.AccountTransferTargetInfo targetInfo = accountTransferData.getTargetInfo();
                        // A target info object is created and attached only if none exists yet, so
                        // repeated calls re-parse into the same object.
                        if(targetInfo == null) {
                            targetInfo = new AccountTransferData.AccountTransferTargetInfo();
                            accountTransferData.setTargetInfo(targetInfo);
                        }
                        targetInfo.parserXml(accountNode);
                        Log.d("getAccountInfo", "getAccountInfo success");
                    }
                }catch(Exception e) {
                    Log.e("getAccountInfo", e.getMessage(), e);
                    throw new ConnectionException(e);
                }
            }
            
            @Override
            public ComunicationObject BuildRequest() {
                methods = "GetAccountTransferTargetInfo";
                arguments = new Element("Arguments");
                // Both arguments are read from info when the request is built, so they reflect the
                // data object's state at send time rather than at creation.
                arguments.appendChild(XmlElementHelper.create("accountCode", ((AccountTransferData)info).getTargetAccountCode()));
                arguments.appendChild(XmlElementHelper.create("sourceCurrencyID", ((AccountTransferData)info).getSourceCurrency().getId().toString()));
                return super.BuildRequest();
            }
        };
        return request;
    }
//转账请求
    static public SampleRequest applyAccountTransfer(AccountTransferData accountTransferData) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest request = new SampleRequest(os, accountTransferData) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if(xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                        Node accountNode = getResultNode(xmlNode, "AccountInfo");
                        ((AccountTransferData)info).parserXml(accountNode);
                        Log.d("getAccountInfo", "getAccountInfo success");
                    }
                }catch(Exception e) {
                    Log.e("getAccountInfo", e.getMessage(), e);
                    throw new ConnectionException(e);
                }
            }
            
            @Override
            public ComunicationObject BuildRequest() {
                AccountTransferData accountTransferData = (AccountTransferData)info;
                // Reads the target info that getAccountTransferTargetInfo attaches, so that
                // request has to complete first. With no target info, reading the target account
                // id here throws.
                AccountTransferData.AccountTransferTargetInfo targetAccountData = accountTransferData.getTargetInfo();
                methods = "ApplyTransfer";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("sourceAccountID", accountTransferData.getAccount().getId().toString()));
                arguments.appendChild(XmlElementHelper.create("sourceCurrencyID", accountTransferData.getSourceCurrency().getId().toString()));
                // Amounts, rate and expiry date are sent as strings already formatted by the data
                // object; no formatting happens in this method.
                arguments.appendChild(XmlElementHelper.create("sourceAmount", accountTransferData.getSourceAmountString()));
                arguments.appendChild(XmlElementHelper.create("targetAccountID", targetAccountData.getAccountID().toString()));
                arguments.appendChild(XmlElementHelper.create("targetCurrencyID", targetAccountData.getCurrencyID().toString()));
                arguments.appendChild(XmlElementHelper.create("targetAmount",accountTransferData.getTargetAmountString()));
                arguments.appendChild(XmlElementHelper.create("rate",accountTransferData.getRateString()));
                arguments.appendChild(XmlElementHelper.create("expireDate",accountTransferData.getExpireDateString()));
                return super.BuildRequest();
            }
        };
        return request;
    }
//转账结果列表
    static public SampleRequest GetAccountTransferDetails(AccountTransferDetail.AccountTransfers accountTransfers) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest request = new SampleRequest(os, accountTransfers) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if(xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                        Node accountNode = getResultNode(xmlNode, "AccountTransfers");
                        ((AccountTransferDetail.AccountTransfers)info).parserXml(accountNode);
                        Log.d("GetAccountTransferDetails", "GetAccountTransferDetails success");
                    }
                }catch(Exception e) {
                    Log.e("GetAccountTransferDetails", e.getMessage(), e);
                }
            }
            
            @Override
            public ComunicationObject BuildRequest() {
                // The account id comes from the trader's current account, not from the object
                // passed in.
                Account account = TraderApplication.getTrader().getAccount();
                methods = "GetAccountTransferDetails";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("AccountID", account.getId().toString()));
                return super.BuildRequest();
            }
        };
        return request;
    }
    
    /**
     * Sends the message's transfer state and records whether the server accepted it.
     */
    static public SampleRequest SetTransferState(ChatMessage transferMessage) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest request = new SampleRequest(os, transferMessage) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if(xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                        Node accountNode = getResultNode(xmlNode, "TransactionError");
                        String _error = MyDom.getString(accountNode);
                        // Success is a TransactionError text equal to "OK" in any letter case, for
                        // example "ok". Any other text, including an empty string, marks the state
                        // as not OK.
                        boolean isStateOK = ("OK".equalsIgnoreCase(_error));
                        transferMessage.setStateOK(isStateOK);
                        if(isStateOK) {
                        
                            // On success the message is deleted from its account, and then a
                            // public message with code 10009 is sent under the chat message action
                            // name.
                            transferMessage.getAccount().deleteMessageById(transferMessage.getId());
                            TraderFunc.sendPublicMessage(10009, TraderPreferences.ACTION_NAME_CHATMESSAGE);
                        }
                    }else {
                        // A null or error reply also marks the state as not OK, without throwing.
                        transferMessage.setStateOK(false);
                    }
                    
                }catch(Exception e) {
                    Log.e("GetAccountTransferDetails", e.getMessage(), e);
                    // Unlike GetAccountTransferDetails above, failures here are rethrown as
                    // ConnectionException rather than only logged.
                    throw new ConnectionException(e);
                }
            }
            
            @Override
            public ComunicationObject BuildRequest() {
                methods = "SetTransferState";
                arguments = new Element("Arguments");
                // The transfer id is read from the message's public Id field.
                arguments.appendChild(XmlElementHelper.create("TransferID", transferMessage.Id.toString()));
                arguments.appendChild(XmlElementHelper.create("State", transferMessage.getTransferState()));
                return super.BuildRequest();
            }
        };
        return request;
    }
    
    /**
     * Declines a transfer and removes it from the local list once the server confirms.
     */
    static public SampleRequest CancelAccountTransfer(final AccountTransferDetail.AccountTransfers accountTransfers, final AccountTransferDetail detail) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest request = new SampleRequest(os, accountTransfers) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if(xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                        Node accountNode = getResultNode(xmlNode, "TransactionError");
                        String _error = MyDom.getString(accountNode);
                        boolean isStateOK = ("OK".equalsIgnoreCase(_error));
                        if(isStateOK) {
                        
                            // The detail is removed only on an "OK" result, so any other answer
                            // leaves the list unchanged.
                            accountTransfers.getDetails().remove(detail);
                            
                        }
                    }
                    
                }catch(Exception e) {
                    Log.e("CancelAccountTransfer", e.getMessage(), e);
                    throw new ConnectionException(e);
                }
            }
            
            @Override
            public ComunicationObject BuildRequest() {
                // Reuses the SetTransferState server method with a fixed "Decline" state,
                // identifying the transfer by the detail's ID.
                methods = "SetTransferState";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("TransferID", detail.ID.toString()));
                arguments.appendChild(XmlElementHelper.create("State", "Decline"));
                return super.BuildRequest();
            }
        };
        return request;
        
    }
    
    /**
     * Sends a message's read flag and mirrors it onto the account's stored copy of that message.
     */
    static public SampleRequest getUpdateMessageStateRequest(ChatMessage sampleInfo) {
        OutputStream os = TraderApplication.getTrader().getTcpClient()
                .getOutputStream();
        // Captured alias of the message; both the id and the read flag are taken from it when the
        // request is built.
        final ChatMessage copyMessageInstance = sampleInfo;
        SampleRequest ret = new SampleRequest(os, sampleInfo) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if (xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                        Account account = copyMessageInstance.getAccount();
                        // The account's stored message with the same id gets the flag, which may
                        // be a different object from the one sent. If the lookup yields null, the
                        // resulting exception is caught and rethrown as a ConnectionException.
                        ChatMessage message = account
                                .getMessageById(copyMessageInstance.getId());
                        message.setIsRead(copyMessageInstance.isRead());
                    }
                } catch (Exception e) {
                    Log.e("UpdateMessageState", e.getMessage(), e);
                    throw new ConnectionException(e);
                }
            }

            @Override
            public ComunicationObject BuildRequest() {
                methods = "UpdateMessageState";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("MsgID",
                        copyMessageInstance.getId().toString()));
                arguments.appendChild(XmlElementHelper.create("IsRead",
                        Boolean.toString(copyMessageInstance.isRead())));
                return super.BuildRequest();
            }
        };
        return ret;
    }

    /**
     * Refreshes the account data of a customer setting from the Account child of the reply.
     */
    static  public SampleRequest GetSelectableItemsForSettingRequest(CustomerSetting sampleInfo){
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        final CustomerSetting customerSetting = sampleInfo;
        SampleRequest ret = new SampleRequest(os, sampleInfo) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if (xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                        Node accountNode = getResultNode(xmlNode, "Account");
                        customerSetting.getAccount().parserXml(accountNode);
                    }
                } catch (Exception e) {
                    Log.e("UpdateMessageState", e.getMessage(), e);
                    throw new ConnectionException(e);
                }
            }

            @Override
            public ComunicationObject BuildRequest() {
                methods = "GetSelectableItemsForSetting";
                arguments = new Element("Arguments");
                // IsAfresh is always sent as "false"; no caller choice affects it.
                arguments.appendChild(XmlElementHelper.create("IsAfresh", "false"));
                return super.BuildRequest();
            }
        };
        return ret;
    }
    
    /**
     * Asks the server to recover the session, then sets the TCP status and may reload the account.
     */
    public static SampleRequest recoverRequest(CustomerSetting sampleInfo) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest ret = new SampleRequest(os, sampleInfo) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if (xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                    	Node _node = getResultNode(xmlNode, "content_result");
                    	// The content_result flag selects Normall or Unavailable for the TCP
                    	// client. A false result therefore marks the connection unavailable
                    	// instead of throwing.
                    	boolean isrecover = MyDom.parseBool(_node);
                    	TraderApplication.getTrader().getTcpClient().setTcpStatus(isrecover ? EnumFlags.TcpStatus.Normall : EnumFlags.TcpStatus.Unavailable);
                    	Log.i("TCP_Recover", isrecover ? "recoverRequest Success" : "recoverRequest Failed");
                    	_node = getResultNode(xmlNode, "Account");
                    	if(_node != null) {
                    		Account account = TraderApplication.getTrader().getAccount();
                    		// The current account is cleared before the Account node is parsed
                    		// into it. With no Account node in the reply, the account is left
                    		// untouched.
                    		account.clear();
                            TraderApplication.getTrader().getAccount().parserXml(_node);
                    	}
                    }
                } catch (Exception e) {
                    Log.e("TCP_Recover", e.getMessage(), e);
                    throw new ConnectionException(e);
                }
            }

            @Override
            public ComunicationObject BuildRequest() {
                // Recover takes no arguments, so an empty Arguments element is sent.
                methods = "Recover";
                arguments = new Element("Arguments");
                return super.BuildRequest();
            }
        };
        return ret;
    }
    
    public static SampleRequest getEnableCommissionByLoginName(AgentSystemData agentSystemData) {
        // A fresh EnableCommission object is filled from the reply and stored into agentSystemData
        // only if its value ends up non-null. A reply without a value therefore keeps the earlier
        // setting.
        final AgentSystemData.EnableCommission enableCommission = new AgentSystemData.EnableCommission();
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        // The base receives null as its model object; results go only to the captured objects.
        SampleRequest ret = new SampleRequest(os, null) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if (xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                    	Node _node = getResultNode(xmlNode, "content_result");
                        // content_result carries JSON text, which updateFromJson parses.
                        String json = MyDom.getString(_node);
                        enableCommission.updateFromJson(json);
                        if(enableCommission.getValue() != null){
                        	agentSystemData.setEnableCommission(enableCommission);
                        }
                    }
                } catch (Exception ex) {
                	Log.e("AgentSystemData", "getEnableCommissionByLoginName", ex);
                    throw new ConnectionException(ex);
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "GetEnableCommissionByLoginName";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("loginName", TraderApplication.getTrader().getTraderData().getCustomer().loginInfo.loginId));
                return super.BuildRequest();
            }
        };
        return ret;
    }
    
    public static SampleRequest getFansByLoginNameRequest(AgentSystemData agentSystemData) {
        // A fresh AccountFans object is filled from the whole result node and stored only if it
        // passes the count check.
        final AgentSystemData.AccountFans accountFans = new AgentSystemData.AccountFans();
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest ret = new SampleRequest(os, null) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if (xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                    	accountFans.parserXml(xmlNode);
                    	// A negative DirectAccountCount after parsing keeps the old fans data;
                    	// zero is accepted and stored.
                    	if(accountFans.DirectAccountCount >= 0){
                    		agentSystemData.setAccountFans(accountFans);
                    	}
                    }
                } catch (Exception ex) {
                	Log.e("AgentSystemData", "getEnableCommissionByLoginName", ex);
                    throw new ConnectionException(ex);
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "GetFansByLoginName";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("loginName", TraderApplication.getTrader().getTraderData().getCustomer().loginInfo.loginId));
                return super.BuildRequest();
            }
        };
        return ret;
    }

    public static SampleRequest getTopListByLoginName(AgentSystemData agentSystemData, final AgentSystemData.RankingRequestArgs rankingRequestArgs) {
    	// The ranking lists are fetched once, when the request is created, and are updated in
    	// place. The same rankingRequestArgs object chooses both the query arguments and which
    	// list the JSON reply updates.
    	final AgentSystemData.RankingLists rankingLists = agentSystemData.getRankingLists();
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest ret = new SampleRequest(os, null) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if (xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                    	Node _node = getResultNode(xmlNode, "content_result");
                        String json = MyDom.getString(_node);
                        rankingLists.updateFromJson(json, rankingRequestArgs);
                    }
                } catch (Exception ex) {
                	Log.e("AgentSystemData", "GetTopListByLoginName", ex);
                    throw new ConnectionException(ex);
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "GetTopListByLoginName";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("loginName", TraderApplication.getTrader().getTraderData().getCustomer().loginInfo.loginId));
                // Numbers are sent as decimal text by concatenation, for example a pageSize of 20
                // becomes "20".
                arguments.appendChild(XmlElementHelper.create("type", "" + rankingRequestArgs.type));
                arguments.appendChild(XmlElementHelper.create("pageSize", "" + rankingRequestArgs.pageSize));
                arguments.appendChild(XmlElementHelper.create("pageNumber", "" + rankingRequestArgs.pageNumber));
                return super.BuildRequest();
            }
        };
        return ret;
    }
    
    
    static public SampleRequest loginForQuotationServer(final LoginInfo loginInfo, final QuotationClient quotationClient) {
        // This request is written to the quotation stream from get_os_Q, unlike the other requests
        // here, which use the main trading output stream.
        OutputStream os = TraderApplication.getTrader().getTcpClient().get_os_Q();
        SampleRequest ret = new SampleRequest(os, null) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if (xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                    	// The client is marked authenticated only on a non-error reply; otherwise
                    	// its flag is left as it was.
                    	quotationClient.setAuthenticated(true);
                    }
                } catch (Exception ex) {
                	Log.e("loginForQuotationServer", "GetTopListByLoginName", ex);
                    throw new ConnectionException(ex);
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "Login";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("loginName", TraderApplication.getTrader().getTraderData().getCustomer().loginInfo.loginId));
                arguments.appendChild(XmlElementHelper.create("userId", quotationClient.getUserId().toString()));
                arguments.appendChild(XmlElementHelper.create("clientId", quotationClient.getClientId().toString()));
                arguments.appendChild(XmlElementHelper.create("appType", "10"));
                // PopWatchWord is called every time BuildRequest runs, so each build of this
                // request asks the client for a watchword again.
                arguments.appendChild(XmlElementHelper.create("watchword", quotationClient.PopWatchWord()));
                // The instrument and quote policy ids are sent as the single value returned by
                // getInstrumentQuotePolicyIDArray.
                arguments.appendChild(XmlElementHelper.create("instrumentAndQuotePolicyIDs", quotationClient.getInstrumentQuotePolicyIDArray()));
                arguments.appendChild(XmlElementHelper.create("containsMilSInQuotationTime", "false"));
                return super.BuildRequest();
            }
        };
        return ret;
    }
    
    public static SampleRequest ResetAlertLevelRequest(final UUID accountID) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest ret = new SampleRequest(os, null) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                	Node node = getResultNode();
                	// The content_result flag is read straight from the reply. When it is true,
                	// the current trader account's AlertLevel is set to 0; when it is false,
                	// nothing changes.
                	Node _node = getResultNode(node, "content_result");
                	boolean value = MyDom.parseBool(_node);
                	if(value){
                		// The reset applies to the trader's current account, not to an account
                		// looked up by the accountID that was sent.
                		TraderApplication.getTrader().getAccount().AlertLevel = 0;
                	}
                	Log.d("MY_DEBUG", "ResetAlertLevelRequest = " + value);
                } catch (Exception ex) {
                	Log.e("ResetAlertLevelRequest", "ResetAlertLevelRequest", ex);
                    throw new ConnectionException(ex);
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "ResetAlertLevel";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("accountID", accountID.toString()));
                return super.BuildRequest();
            }
        };
        return ret;
    }

    public static SampleRequest SignAgreementRequest(final InstrumentMarket.CounterParty counterParty) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest ret = new SampleRequest(os, null) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                	Node node = getResultNode();
                	Node _node = getResultNode(node, "content_result");
                	boolean value = MyDom.parseBool(_node);
                	if(value){
                		// Only a true result enables the counterparty type; false leaves the
                		// counterparty as it was.
                		counterParty.setTypeEnable();
                	}
                	Log.d("MY_DEBUG", "SignAgreementRequest = " + value);
                } catch (Exception ex) {
                	Log.e("ResetAlertLevelRequest", "ResetAlertLevelRequest", ex);
                    throw new ConnectionException(ex);
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "SignAgreement";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("accountID", counterParty.getAccount().getId().toString()));
                // The counterparty id is turned into text by concatenation, whatever its type.
                arguments.appendChild(XmlElementHelper.create("counterPartyId", "" + counterParty.getId()));
                return super.BuildRequest();
            }
        };
        return ret;
    }
    
    /**
     * Asks the server to turn a placing instruction into transaction XML and stores that XML back
     * on the instruction.
     */
    static public SampleRequest ConvertPlaceToTransactionRequest(final PlacingInstruction placeInfo) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest ret = new SampleRequest(os, null) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                    Node xmlNode = getResultNode();
                    if (xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
                    	// The XML is read from a TransationsXML attribute of the result node, not
                    	// from a child element. Without that attribute, nothing is stored.
                    	Node content_result = xmlNode.getAttributes().getNamedItem("TransationsXML");
                    	if(content_result != null){
                    		String transactionXml = MyDom.getString(content_result);
                        	placeInfo.setConvertedPlaceToTransactionXml(transactionXml);
                    	}
                    } else {
                        Log.e("SampleRequest", "loginForQuotationServer Failed!");
                    }
                } catch (Exception ex) {
                	Log.e("SampleRequest", "GetTopListByLoginName", ex);
                    throw new ConnectionException(ex);
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "ConvertPlaceToTransaction";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("account", placeInfo.getAccount().getId().toString()));
                arguments.appendChild(XmlElementHelper.create("instrument", placeInfo.InstrumentId.toString()));
                // The instruction's own element is appended after the account and instrument ids,
                // so the full instruction travels inside Arguments.
                arguments.appendChild(placeInfo.createElement());
                return super.BuildRequest();
            }
        };
        return ret;
    }
    static public SampleRequest GetWatchWorldsRequest(final QuotationClient quotationClient) {
    	OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
    	SampleRequest ret = new SampleRequest(os, null) {
    		@Override
    		public void onRequest() throws ConnectionException {
    			super.onRequest();
    			try {
    				Node xmlNode = getResultNode();
    				if (xmlNode != null && !ErrorResult.isErrorNode(xmlNode)) {
    					Node content_result = getResultNode(xmlNode, "content_result");
    					if(content_result != null){
    						String WatchwordsXML = MyDom.getString(content_result);
    						// The whole content_result text is passed to resetWatchwords.
    						quotationClient.resetWatchwords(WatchwordsXML);
    					}
    					
    				} else {
    					Log.e("SampleRequest", "loginForQuotationServer Failed!");
    				}
    			} catch (Exception ex) {
    				Log.e("SampleRequest", "GetTopListByLoginName", ex);
    				throw new ConnectionException(ex);
    			}
    		}
    		@Override
    		public ComunicationObject BuildRequest() {
    			methods = "GetWatchWorlds";
    			arguments = new Element("Arguments");
    			arguments.appendChild(XmlElementHelper.create("userId", quotationClient.getUserId().toString()));
    			arguments.appendChild(XmlElementHelper.create("clientId", quotationClient.getClientId().toString()));
    			// The count argument is always "16".
    			arguments.appendChild(XmlElementHelper.create("count", "16"));
    			return super.BuildRequest();
    		}
    	};
    	return ret;
    }
    
    static public SampleRequest GetSendSMSVerificationRequest(final VerificationInfo _VerificationInfo) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest ret = new SampleRequest(os, null) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                	Node result = getResultNode();
                	Node accountVerification = getResultNode(result, "VerificationInfo");
                	// A reply without VerificationInfo sets the state to GotFailed before
                	// throwing. That throw is caught just below and wrapped again, so callers get
                	// a ConnectionException whose cause is another ConnectionException.
                	if (accountVerification == null) {
                	    _VerificationInfo.setState(VerificationInfo.VerificationState.GotFailed);
                	    throw new ConnectionException("GetSendSMSVerificationRequest Failed");
                	}
                	_VerificationInfo.parserXml(accountVerification);
            	    // The state becomes Received only when the parsed Code is non-empty; otherwise
            	    // the state is left as it was after parsing.
            	    if(!MyStringHelper.isNullOrEmpty(_VerificationInfo.Code))
            	        _VerificationInfo.setState(VerificationInfo.VerificationState.Received);
                	
                } catch (Exception ex) {
                	Log.e("SampleRequest", "GetTopListByLoginName", ex);
                    throw new ConnectionException(ex);
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "SendSMSVerification";
                arguments = new Element("Arguments");
                return super.BuildRequest();
            }
        };
        return ret;
    }
    
    static public SampleRequest NotifyLoginRequest(final LoginInfo loginInfo) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest ret = new SampleRequest(os, null) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                	Node node = getResultNode();
                	Node _node = getResultNode(node, "content_result");
                	boolean value = MyDom.parseBool(_node);
                	// The result flag is only logged and changes no state.
                	Log.d("SampleRequest", "NotifyLoginRequest result = " + value);
                } catch (Exception ex) {
                	Log.e("SampleRequest", "GetTopListByLoginName", ex);
                    throw new ConnectionException(ex);
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "NotifyLogin";
                arguments = new Element("Arguments");
                return super.BuildRequest();
            }
        };
        // The notify flag is set when the request is created, before anything is sent. It stays
        // set even if the request later fails or is never sent.
        loginInfo.setIsNotifyLogin(true);
        return ret;
    }
    
    static public SampleRequest GetApplyOfficialFixingRequest(final DetailOpenItem.OfficialFixingInfo officialFixingInfo) {
        OutputStream os = TraderApplication.getTrader().getTcpClient().getOutputStream();
        SampleRequest ret = new SampleRequest(os, officialFixingInfo) {
            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();
                try {
                	Node result = getResultNode();
                	// The OfficialFixing and Account children are handled separately: either may
                	// be missing and the other is still parsed.
                	Node _node = getResultNode(result, "OfficialFixing");
                	if(_node != null){
                	    officialFixingInfo.parserXml(_node);
                	}
                	_node = getResultNode(result, "Account");
                	if(_node != null){
                	    officialFixingInfo.getAccount().parserXml(_node);
                	}
                } catch (Exception ex) {
                	Log.e("SampleRequest", "ApplyOfficialFixingRequest", ex);
                    throw new ConnectionException(ex);
                }
            }
            @Override
            public ComunicationObject BuildRequest() {
                methods = "ApplyOfficialFixing";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("accountId", officialFixingInfo.AccountId.toString()));
                arguments.appendChild(XmlElementHelper.create("orderId", officialFixingInfo.OrderId.toString()));
                // The settle date is formatted with TimeHelper.getTimeString before it is sent.
                arguments.appendChild(XmlElementHelper.create("settleDate", TimeHelper.getTimeString(officialFixingInfo.SetteDate)));
                return super.BuildRequest();
            }
        };
        return ret;
    }
}
