/*
 * Reads the per-order outcome of a placement reply and turns each error code into a localized
 * message. setValue handles one child node at a time. For an Order node it records the order's
 * UUID and code and looks the code up in the static table of code-to-string-resource pairs; an
 * Account node is handed to the application's account object instead. Results are kept in parallel
 * lists in arrival order, so getResString can pair an order UUID with its message, and isResultOk
 * checks whether any order came back as OK.
 */
package com.zenviro.trader.com.result;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ErrorCode extends BMessage {
	public static final String CODE_PriceIsDisabled = "PriceIsDisabled";
	public static final String CODE_SplittedForHasShortSell = "SplittedForHasShortSell";
	public static final String CODE_InvalidPrice = "InvalidPrice";
	public static final String CODE_AdjustedToFullPaidOrderForHasShortSell = "AdjustedToFullPaidOrderForHasShortSell";
	public static final String CODE_Action_NeedDealerConfirmCanceling = "Action_NeedDealerConfirmCanceling";
	/**
	 * Holds the last code seen for each order UUID; a repeated Id overwrites the earlier entry
	 * here while the lists below still grow.
	 */
	public HashMap<UUID, String> IdCodeMap = new HashMap<UUID, String>();
	/**
	 * orderIDList, keyList and resStingList each get exactly one entry per Order node, so one
	 * index refers to the same order in all three.
	 */
	public List<UUID> orderIDList = new ArrayList<UUID>();
	public List<String> keyList = new ArrayList<String>();
	public List<String> resStingList = new ArrayList<String>();
	
	public static final String KEY_OK = "OK";
	
	/**
	 * Only stored and returned by its accessors; nothing else in this class reads it.
	 */
	private boolean isForBVI = false;

	
	/**
	 * Pairs a server code with an Android string resource id.
	 */
	static class CodeKeyString {
		public String keyCode;
		public int KeyStrId;
		public CodeKeyString() {
		}
		public CodeKeyString(String key,int id){
			keyCode = key;
			KeyStrId = id;
		}
	}
	
	/**
	 * getCodeKeyString scans this table. A key listed twice, as OutOfAcceptDQVariation is, just
	 * overwrites the map entry with the same id, and a code absent here has no message.
	 */
	static final CodeKeyString array[] = 
		{
		new CodeKeyString("OutOfAcceptDQVariation",R.string.TransactionError_OutOfAcceptDQVariation),
		new	CodeKeyString("AccountIsInAlerting",R.string.TransactionError_AccountIsInAlerting),
		new	CodeKeyString("AccountIsNotTrading",R.string.TransactionError_AccountIsNotTrading),
		new	CodeKeyString("AccountResetFailed",R.string.TransactionError_AccountResetFailed),
		new	CodeKeyString("NeedDealerConfirmCanceling",R.string.PlacingConfrimation_NeedDealerConfirmCanceling),
		new	CodeKeyString("AssigningOrderNotExists",R.string.TransactionError_AssigningOrderNotExists),
		new	CodeKeyString("CanceleFailed",R.string.TransactionError_TransactionCannotBeCanceled),
		new	CodeKeyString("CancelRejected",R.string.PlacingConfrimation_CancelRejected),
		new	CodeKeyString("CustomerCanceled",R.string.TransactionError_CustomerCanceled),
		new	CodeKeyString("DatabaseDataIntegralityViolated",R.string.TransactionError_DatabaseDataIntegralityViolated),
		new	CodeKeyString("DbOperationFailed",R.string.TransactionError_DbOperationFailed),
		new	CodeKeyString("DealerCanceled",R.string.TransactionError_DealerCanceled),
		new	CodeKeyString("ExceedAssigningLotBalance",R.string.TransactionError_ExceedAssigningLotBalance),
		new	CodeKeyString("ExceedMaxOpenLot",R.string.TransactionError_ExceedMaxOpenLot),
		new	CodeKeyString("ExceedOpenLotBalance",R.string.TransactionError_ExceedOpenLotBalance),
		new	CodeKeyString("ExecuteTimeMustBeInTradingTime",R.string.TransactionError_ExecuteTimeMustBeInTradingTime),
		new	CodeKeyString("FillOnMarketCloseNotAllowed",R.string.TransactionError_FillOnMarketCloseNotAllowed),
		new	CodeKeyString("HasNoAccountsLocked",R.string.TransactionError_HasNoAccountsLocked),
		new	CodeKeyString("HasNoOrders",R.string.TransactionError_HasNoOrders),
		new	CodeKeyString("HasNoQuotationExists",R.string.TransactionError_HasNoQuotationExists),
		new	CodeKeyString("HasUnassignedOvernightOrders",R.string.TransactionError_HasUnassignedOvernightOrders),
		new	CodeKeyString("InstrumentIsNotAccepting",R.string.TransactionError_InstrumentIsNotAccepting),
		new	CodeKeyString("InvalidLotBalance",R.string.TransactionError_InvalidLotBalance),
		new	CodeKeyString("InvalidOrderRelation",R.string.TransactionError_InvalidOrderRelation),
		new	CodeKeyString("InvalidPrice",R.string.TransactionError_InvalidPrice),
		new	CodeKeyString("InvalidRelation",R.string.TransactionError_InvalidRelation),
		new	CodeKeyString("InvalidTransactionPhase",R.string.TransactionError_InvalidTransactionPhase),
		new	CodeKeyString("IsLockedByAgent",R.string.TransactionError_IsLockedByAgent),
		new	CodeKeyString("IsNotAccountOwner",R.string.TransactionError_IsNotAccountOwner),
		new	CodeKeyString("IsNotLockedByAgent",R.string.TransactionError_IsNotLockedByAgent),
		new	CodeKeyString("StopNewPositionIsNotAllowed",R.string.StopNewPositionIsNotAllowed),
		new	CodeKeyString("LossExecutedOrderInOco",R.string.TransactionError_LossExecutedOrderInOco),
		new	CodeKeyString("MarginIsNotEnough",R.string.TransactionError_MarginIsNotEnough),
		new	CodeKeyString("MooMocNewPositionNotAllowed",R.string.TransactionError_LmtMooMocNewPositionNotAllowed),
		new	CodeKeyString("NecessaryIsNotWithinThreshold",R.string.TransactionError_NecessaryIsNotWithinThreshold),
		new	CodeKeyString("OneCancelOtherPrompt",R.string.TransactionError_OneCancelOtherPrompt),
		new	CodeKeyString("OnlySptMktIsAllowedForPreCheck",R.string.TransactionError_OnlySptMktIsAllowedForPreCheck),
		new	CodeKeyString("OpenOrderIsClosed",R.string.CancelReason_OpenOrderIsClosed),
		new	CodeKeyString("OpenOrderNotExists",R.string.TransactionError_OpenOrderNotExists),
		new	CodeKeyString("OrderCannotBeDeleted",R.string.TransactionError_OrderCannotBeDeleted),
		new	CodeKeyString("OrderLotExceedMaxLot",R.string.TransactionError_OrderLotExceedMaxLot),
		new	CodeKeyString("OrderTypeIsNotAcceptable",R.string.TransactionError_OrderTypeIsNotAcceptable),
		new	CodeKeyString("OutOfAcceptDQVariation",R.string.TransactionError_OutOfAcceptDQVariation),
		new	CodeKeyString("PriceChangedSincePlace",R.string.TransactionError_PriceChangedSincePlace),
		new	CodeKeyString("PriceIsDisabled",R.string.TransactionError_PriceIsDisabled),
		new	CodeKeyString("PriceIsOutOfDate",R.string.TransactionError_PriceIsOutOfDate),
		new	CodeKeyString("RejectDQByDealer",R.string.TransactionError_RejectDQByDealer),
		new	CodeKeyString("RiskMonitorDelete",R.string.TransactionError_RiskMonitorDelete),
		new	CodeKeyString("RuntimeError",R.string.RuntimeError),
		new	CodeKeyString("SetPriceTooCloseToMarket",R.string.TransactionError_SetPriceTooCloseToMarket),
		new	CodeKeyString("TimingIsNotAcceptable",R.string.TransactionError_TimingIsNotAcceptable),
		new	CodeKeyString("TradePolicyIsNotActive",R.string.TransactionError_TradePolicyIsNotActive),
		new	CodeKeyString("TransactionAlreadyExists",R.string.TransactionError_TransactionAlreadyExists),
		new	CodeKeyString("TransactionCannotBeBooked",R.string.TransactionError_TransactionCannotBeBooked),
		new	CodeKeyString("TransactionCannotBeCanceled",R.string.TransactionError_TransactionCannotBeCanceled),
		new	CodeKeyString("TransactionCannotBeExecuted",R.string.TransactionError_TransactionCannotBeExecuted),
		new	CodeKeyString("TransactionExpired",R.string.TransactionError_TransactionExpired),
		new	CodeKeyString("TransactionNotExists",R.string.TransactionError_TransactionNotExists),
		new	CodeKeyString("ExceedMaxPhysicalValue",R.string.TransactionError_ExceedMaxPhysicalValue),
		new	CodeKeyString("BalanceOrEquityIsShort",R.string.TransactionError_BalanceOrEquityIsShort),
		new	CodeKeyString("SplittedForHasShortSell",R.string.TransactionError_SplittedForHasShortSell),
		new	CodeKeyString("ShortSellNotAllowed",R.string.TransactionError_ShortSellNotAllowed),
		new	CodeKeyString("TimeSpanBetweenOrders",R.string.TransactionError_TimeSpanBetweenOrders),
		};

	/**
	 * True only when rootNode is named Result and has an ErrorCode child or attribute, since
	 * getContextNode returns null for any other root.
	 */
	public boolean isErrorCodeNode(Node rootNode){
		Node node = BResult.getContextNode(rootNode, "ErrorCode");
		return node != null?true:false;
	}
	/**
	 * True if at least one order's stored code is exactly OK, so a mix of OK and failed orders
	 * still gives true.
	 */
	public boolean isResultOk(){
		return keyList.contains(KEY_OK);
	}
	/**
	 * Handles one child node and returns false only for an Order whose code is neither OK nor in
	 * the table; nodes other than Order and Account are ignored and give true.
	 */
	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if(nodeName != null && nodeName.equals("Order")){
			NamedNodeMap attrs = item.getAttributes();
			UUID id = MyDom.parseUUID(attrs.getNamedItem("Id"));
			String codeValue = attrs.getNamedItem("ErrorCode").getNodeValue();
			
			// OK is matched ignoring case and always gets the OrderPlaced message rather than a
			// table entry.
			if(codeValue.equalsIgnoreCase(KEY_OK)){
				String codeString = TraderFunc.getResString(R.string.OrderPlaced);
				IdCodeMap.put(id, KEY_OK);
				orderIDList.add(id);
				keyList.add(codeValue);
				resStingList.add(codeString);
			}else{
				IdCodeMap.put(id, codeValue);
				orderIDList.add(id);
				keyList.add(codeValue);
				// The map is rebuilt from the table on every call. For code MarginIsNotEnough the
				// message comes from TransactionError_MarginIsNotEnough, and for an unknown code
				// an empty string keeps the lists aligned.
				HashMap<String, Integer> map = getCodeKeyString();
				if(map.containsKey(codeValue)){
					String codeString = TraderFunc.getResString( map.get(codeValue).intValue() );
					resStingList.add( codeString );
				}else{
					resStingList.add("");
					ret = false;
				}
			}
		}else if(nodeName != null && nodeName.equals("Account")){
			// Account data goes to the shared trader account, not into this object's lists.
			TraderApplication.getTrader().getTraderData().getAccount().parserXml(item);
		}
		return ret;
	}
	
	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}
	
	public boolean isForBVI() {
		return isForBVI;
	}
	public void setForBVI(boolean isForBVI) {
		this.isForBVI = isForBVI;
	}
	
	/**
	 * Uses the first index of id, so with a repeated Id the earliest message is returned; null
	 * comes back if the id is unknown or has no message at that index.
	 */
	public String getResString(UUID id){
		if(orderIDList.contains( id )){
			int index =  orderIDList.indexOf(id);
			if(index < resStingList.size()){
				return resStingList.get( index );
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
	
	/**
	 * Builds a fresh map on each call, so callers may change it without touching the table.
	 */
	public static HashMap<String, Integer> getCodeKeyString(){
		HashMap<String, Integer> keyIdMap = new HashMap<String, Integer>();
		for( int i=0;i< array.length;i++){
			keyIdMap.put(array[i].keyCode, array[i].KeyStrId);
		}
		return keyIdMap;
	}
	
	/**
	 * Returns 0 for a null or unlisted code, so callers must treat 0 as no resource. For example,
	 * "RuntimeError" yields R.string.RuntimeError.
	 */
	public static int getErrorCodeResID(String code) {
		int ret = 0;
		if ( code != null ) {
			HashMap<String, Integer> map = getCodeKeyString();
			Integer v = map.get(code);
			if ( v != null ) {
				ret = v;
			}
		}
		return ret;
	}
}
