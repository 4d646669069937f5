/*
 * Holds one trading order as parsed from XML messages. setValue maps one child node at a time onto
 * the order's fields and returns false for any node name it does not recognise. While it parses,
 * setValue blocks phase downgrades, queues change events for working orders, and merges open/close
 * relations in place rather than replacing them. The remaining methods look up the instrument,
 * account and resources through the global TraderApplication to build display strings, currency
 * amounts and a market value.
 */
package com.zenviro.trader.message;

import android.content.Context;
import android.content.res.Resources;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.InstrumentSelectableItem;
import com.zenviro.trader.data.MsgQueue;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.UUIDHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Order extends BMessage implements IHashMapAbleMessage{

	/**
	 * Key returned by getHashKey; it stays null until an "Id" node is parsed.
	 */
	public UUID Id;
	public UUID InstrumentId;
	public String Code;
	/**
	 * Stays null until a "Lot" node arrives. In that case getMarketValue returns zero, and
	 * getLotString returns an empty string for an order with no instrument.
	 */
	public BigDecimal Lot; 	
	/**
	 * OpenLevy and OpenCommission are never filled from XML here, only through their setters.
	 * Their getters render null or zero as an empty string.
	 */
	private BigDecimal OpenLevy; 
	private BigDecimal OpenCommission; 
	/**
	 * Kept as the raw node text and never parsed into a number.
	 */
	public String Price; 
	public boolean IsOpen;
	public boolean IsBuy;
	/**
	 * Filled from either a "PlacingType" or an "OrderType" node.
	 */
	public TraderEnums.OrderType PlacingType;
	public TraderEnums.LimitStopOptions LimitStopOptions;
	public Date EndTime;
	
	public TraderEnums.BOOption boOption;
	public Date BOSettleTime;
	/**
	 * Moves only to a higher ordinal, except that Canceled, Deleted and Completed are always
	 * accepted; see the Phase branch of setValue.
	 */
	public TraderEnums.Phase _Phase;
	public Date SubmitTime;
	/**
	 * Holds a code string that getRemarkString and getRemarkResId turn into a resource through
	 * ErrorCode.
	 */
	public String Remark=""; 
	public Date ExecuteTradeDay;
	public UUID AccountId;
	public BigDecimal  ContractSize;
	public String InstrumentDescription;
	public BigDecimal InterestPerLot;
	public BigDecimal StoragePerLot;
	public BigDecimal  TradePL;
	public BigDecimal CommissionSum;
	public BigDecimal LevySum;
	public BigDecimal CommissionClose; 
	public BigDecimal LevyClose;
	public UUID TransactionId;
	
	public Date Time;
	public TraderEnums.TradeOptionType TradeOption;
	/**
	 * Updated in place by the "Relations" branch of setValue and read under this object's lock in
	 * getPendingCloseRelationString.
	 */
	public List<OpenCloseRelation> OpenCloseRelations =new ArrayList<OpenCloseRelation>();
	public BigDecimal TradePLFloat=null;
	public BigDecimal InterestPLFloat;
	public BigDecimal StoragePLFloat;
	
	public String SetPrice;
	//Physical Delivery
	public UUID AssigningOrderId=null;
	public UUID InstalmentPolicyId;
	
	//0 期末一次性付款；-1 Prepayment 一次性付款；其他 分期付款且分期付款次数
	public int InstalmentFrequence;  
	public int Period; 
	public BigDecimal InstalmentFee=BigDecimal.ZERO; 
	public TraderEnums.InstalmentType PhysicalInstalmentType; 
	public BigDecimal DownPayment=BigDecimal.ZERO;
	//已支付 抵押现货
	public BigDecimal PaidPledge=BigDecimal.ZERO;
	//未支付 抵押现货
	public BigDecimal PaidPledgeBalance=BigDecimal.ZERO;
	//未支付 原币资金
	public BigDecimal PhysicalOriginValueBalance=BigDecimal.ZERO;
	//支付除   已行权的 权利金合约实际支付折扣
	public BigDecimal PhysicalPaymentDiscount=BigDecimal.ZERO;
	//库存利率
	public BigDecimal  InterestRate=BigDecimal.ZERO; 
	//交付数量与持仓单关系表
	public HashMap<String,PendingInventory.DeliveryRequestOrderRelation> DeliveryRequestOrderRelations=new HashMap< String,PendingInventory. DeliveryRequestOrderRelation>();

	public TraderEnums.RecalculateRateType _RecalculateRateType;

	public int HitCount;
	public int BOFrequency;
	public BigDecimal BOOdds;
	public long BOBetOption;
	public UUID BOBetTypeId;
	/**
	 * Follows the same no-downgrade rule as _Phase, except that only Canceled is exempt.
	 */
	public TraderEnums.BOOrderPhase BOPhase;
	/**
	 * Sorted by BOHitResult's natural order after every parse.
	 */
	public List<BOOrder.BOHitResult> BOHitResults=new ArrayList<BOOrder.BOHitResult>();
	/**
	 * A null value means not approved (see isOfficialFixingApproved). An empty node resets it to
	 * null.
	 */
	public Date OfficialFixingDate=null;
	
	public Order(){
	}
	
	/**
	 * Orders are keyed by Id, so Id must be parsed before an order is stored or looked up by key.
	 */
	@Override
	public UUID getHashKey() {
		return Id;
	}


	/**
	 * Returns a blank Order; none of this instance's fields carry over.
	 */
	@Override
	public IHashMapAbleMessage getNewInstance() {
		return new Order();
	}
	
	public UUID getId(){
		return Id;
	}
	
	public UUID getInstrumentId(){
		return InstrumentId;
	}
	
	public BigDecimal getCommissionClose(){
		return CommissionClose;
	}
	
	public BigDecimal getLevyClose(){
		return LevyClose;
	}
	
	public Date getSubmitTime() {
		return SubmitTime;
	}
	
	/**
	 * Compares most node names exactly but some ignoring case, so "boodds" would match while
	 * "phase" would not. When the name is not recognised, no field changes and the method returns
	 * false.
	 */
	@Override
	public boolean setValue(Node item) {
		boolean ret=true;
		String nodeName=item.getNodeName();
		
		if (nodeName.equals("InstrumentId"))
			 InstrumentId = MyDom.parseUUID(item);
		else if (nodeName.equals("Id"))
			 Id = MyDom.parseUUID(item);
		else if (nodeName.equals("Code"))
			 Code =MyDom.getString(item);
		else if (nodeName.equals("Lot"))
			 Lot =MyDom.parseBigDecimal(item);
		else if (nodeName.equals("Price"))
			Price =MyDom.getString(item);
		else if (nodeName.equals("IsOpen"))
			IsOpen=MyDom.parseBool(item);
		else if (nodeName.equals("IsBuy"))
			 IsBuy =MyDom.parseBool(item);
		else if (nodeName.equals("PlacingType") || nodeName.equals("OrderType"))
			PlacingType=MyDom.parseEnumsType(item, TraderEnums.OrderType.class);
		else if (nodeName.equals("LimitStopOptions"))
			 LimitStopOptions =MyDom.parseEnumsType(item, TraderEnums.LimitStopOptions.class);
		else if (nodeName.equals("Phase")){
			// Parses the incoming phase before deciding whether to accept it.
			TraderEnums.Phase temp=MyDom.parseEnumsType(item, TraderEnums.Phase.class);
			// Rejects a move to a lower ordinal unless the new phase is Canceled, Deleted or
			// Completed. For example, with a current ordinal of 3 and an incoming non-exempt
			// ordinal of 1, temp reverts to _Phase and nothing changes.
			if(getPhase()!=null 
					&& temp!=null 
					&& getPhase().ordinal()>temp.ordinal()
					&& temp!=TraderEnums.Phase.Canceled
					&& temp!=TraderEnums.Phase.Deleted
					&&temp!=TraderEnums.Phase.Completed){
				//不允许降级
				temp=_Phase;
			}	
			// Queues an event only for a WorkingOrder that already had a phase and whose phase
			// really changes after the downgrade check. The first phase assignment therefore
			// raises no event.
			if(_Phase!=null && _Phase!=temp && this instanceof WorkingOrder){
				TraderApplication.getTrader().mTraderData.getMsgQueue().addWorkMsg((WorkingOrder)this,MsgQueue.MsgElementType.WorkOrderPhaseChange);
			}
			_Phase=temp;
		}else 
			if (nodeName.equals("EndTime"))
			 EndTime =MyDom.parseDate(item);
		else if (nodeName.equalsIgnoreCase("BOSettleTime"))
			BOSettleTime =MyDom.parseDate(item);
		else if (nodeName.equals("Remark")){
			// Checked before Remark is overwritten. It queues a cancel-state event on every such
			// message for working orders, even if Remark already held the same text.
			if(MyDom.getString(item).equals("CanceleRefuse") && this instanceof WorkingOrder){
				TraderApplication.getTrader().mTraderData.getMsgQueue().addWorkMsg((WorkingOrder)this,MsgQueue.MsgElementType.WorkOrderCancelStateChange);
			}
			Remark =MyDom.getString(item);
		}else 
			 if (nodeName.equals("ExecuteTradeDay"))
				 ExecuteTradeDay =MyDom.parseDate(item);
		else if (nodeName.equals("AccountId"))
			 AccountId =MyDom.parseUUID(item);
		else if (nodeName.equals("ContractSize"))
			ContractSize =MyDom.parseBigDecimal(item);
		else if (nodeName.equals("InstrumentDescription"))
			InstrumentDescription =MyDom.getString(item);
		else if (nodeName.equals("InterestPerLot"))
			InterestPerLot =MyDom.parseBigDecimal(item);
		else if (nodeName.equals("StoragePerLot"))
			StoragePerLot =MyDom.parseBigDecimal(item);
		else if (nodeName.equals("TradePL"))
			TradePL =MyDom.parseBigDecimal(item);
		else if (nodeName.equals("CommissionSum"))
			 CommissionSum =MyDom.parseBigDecimal(item);
		else if (nodeName.equals("LevySum"))
			 LevySum =MyDom.parseBigDecimal(item);
		else if (nodeName.equals("CommissionClose"))
			 CommissionClose =MyDom.parseBigDecimal(item);
		else if (nodeName.equals("LevyClose"))
			 LevyClose =MyDom.parseBigDecimal(item);
		else if (nodeName.equals("TransactionId"))
			TransactionId =MyDom.parseUUID(item);
		else if (nodeName.equals("SubmitTime"))
			 SubmitTime =MyDom.parseDate(item);
		else if (nodeName.equals("Time"))
			 Time = MyDom.parseDate(item);
		else if (nodeName.equals("TradeOption"))
			 TradeOption =MyDom.parseEnumsType(item, TraderEnums.TradeOptionType.class);
		else if (nodeName.equals("Relations")){
			// Recreates the list when it is null so the merge below has a target.
			if(OpenCloseRelations==null)
				OpenCloseRelations=new ArrayList<OpenCloseRelation>();
			// Merges the Add, Updated and Removed children into the existing list instead of
			// rebuilding it.
			this.<OpenCloseRelation>setLisByXmlNode(item,new OpenCloseRelation());
		}else if (nodeName.equals("TradePLFloat"))
			TradePLFloat =MyDom.parseBigDecimal(item);
		else if(nodeName.equals("InterestPLFloat"))
			InterestPLFloat =MyDom.parseBigDecimal(item);
		else if(nodeName.equals("StoragePLFloat"))
			StoragePLFloat =MyDom.parseBigDecimal(item);
		else if(nodeName.equalsIgnoreCase("SetPrice"))
			SetPrice =MyDom.getString(item);
		else if(nodeName.equalsIgnoreCase("AssigningOrderId"))
			AssigningOrderId =MyDom.parseUUID(item);
		else if(nodeName.equalsIgnoreCase("InstalmentPolicyId"))
			InstalmentPolicyId =MyDom.parseUUID(item);
		//InstalmentType是持仓单的字段
		else if(nodeName.equalsIgnoreCase("InstalmentType"))
			PhysicalInstalmentType= MyDom.parseEnumsType(item, TraderEnums.InstalmentType.class);
		else if(nodeName.equalsIgnoreCase("Period"))
			Period=MyDom.parseInteger(item);
		else if(nodeName.equalsIgnoreCase("InstalmentFrequence")||nodeName.equalsIgnoreCase("Frequence"))
			InstalmentFrequence=MyDom.parseInteger(item);
		else if(nodeName.equalsIgnoreCase("InstalmentFee"))
			InstalmentFee= MyDom.parseBigDecimal(item);
		else if(nodeName.equalsIgnoreCase("InstalmentFee"))
			InstalmentFee= MyDom.parseBigDecimal(item);
		
		else if(nodeName.equalsIgnoreCase("DownPayment"))
			DownPayment= MyDom.parseBigDecimal(item);
		
		//******Position
		else if(nodeName.equalsIgnoreCase("RecalculateRateType")){
			_RecalculateRateType=MyDom.parseEnumsType(item, TraderEnums.RecalculateRateType.class);
		}else if(nodeName.equalsIgnoreCase("PaidPledge")){
			PaidPledge= MyDom.parseBigDecimal(item);
		}else if(nodeName.equalsIgnoreCase("PaidPledgeBalance")){
			PaidPledgeBalance= MyDom.parseBigDecimal(item);
		}else if(nodeName.equalsIgnoreCase("PhysicalOriginValueBalance")){
			PhysicalOriginValueBalance= MyDom.parseBigDecimal(item);
		}else if(nodeName.equalsIgnoreCase("PhysicalPaymentDiscount")){
			PhysicalPaymentDiscount= MyDom.parseBigDecimal(item);
		}else if(nodeName.equalsIgnoreCase("InterestRate")){
			InterestRate= MyDom.parseBigDecimal(item);
		}else if(nodeName.equalsIgnoreCase("HitCount"))
			HitCount=MyDom.parseInteger(item);
		else if(nodeName.equalsIgnoreCase("BOFrequency"))
			BOFrequency=MyDom.parseInteger(item);
		else if(nodeName.equalsIgnoreCase("BOOdds"))
			BOOdds=MyDom.parseBigDecimal(item);
		else if(nodeName.equalsIgnoreCase("BOBetOption"))
			BOBetOption=MyDom.parseInteger(item);
		else if(nodeName.equals("DeliveryRequestOrderRelations")){
			// Fills the map from the node's DeliveryRequestOrderRelation child elements.
			BMessage.parseValuesToMap(DeliveryRequestOrderRelations, item, new PendingInventory.DeliveryRequestOrderRelation(), "DeliveryRequestOrderRelation");
		}
		else if(nodeName.equalsIgnoreCase("HitCount"))
			HitCount=MyDom.parseInteger(item);
		else if(nodeName.equalsIgnoreCase("BOBetTypeId"))
			BOBetTypeId=MyDom.parseUUID(item);
		else if(nodeName.equalsIgnoreCase("BOBetOption"))
			BOBetOption=MyDom.parseInteger(item);
		else if(nodeName.equalsIgnoreCase("BOOdds"))
			BOOdds=MyDom.parseBigDecimal(item);
		else if(nodeName.equalsIgnoreCase("BOPhase")){
			// Applies the same downgrade guard as Phase, with only Canceled allowed to go
			// backwards. No event is queued here.
			TraderEnums.BOOrderPhase temp=MyDom.parseEnumsType(item, TraderEnums.BOOrderPhase.class);
			if(BOPhase!=null && temp!=null 
					&& BOPhase.ordinal()>temp.ordinal()
					&& temp!=TraderEnums.BOOrderPhase.Canceled){
				//不允许降级
				temp=BOPhase;
			}	
			BOPhase=temp;		
		}
		else if(nodeName.equalsIgnoreCase("BOHitResults")){
			 // Sorting after the parse keeps getBOHitResults ordered, whatever order the message
			 // listed the results in.
			 MyDom.parseValuesToList(item,BOHitResults,new BOOrder.BOHitResult(),"BOHitResult");
			 Collections.sort(BOHitResults);
		}else if(nodeName.equalsIgnoreCase("BOOption"))
			 	boOption=   MyDom.parseEnumsType(item, TraderEnums.BOOption.class); 		
		else if(nodeName.equalsIgnoreCase("OfficialFixingDate")){
			// A blank or missing date clears the field instead of being handed to the date parser.
			String dateString = MyDom.getString(item);
			if(!MyStringHelper.isNullOrEmpty(dateString))
				this.OfficialFixingDate = MyDom.parseDate(dateString);
			else
				this.OfficialFixingDate = null;
		}
		else
			ret=false;
		return ret;
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}
	
	/**
	 * Acts only when t is an OpenCloseRelation; t is a type marker and is never stored. Under
	 * "Add", every relation is appended. Under "Updated", each entry is parsed into a temporary
	 * relation to find its match through getRelation, then the same XML is parsed again into that
	 * match so it changes in place. An update with no match is dropped. Under "Removed", entries
	 * are deleted by their open/close id pair.
	 */
	private <T> void setLisByXmlNode(Node item,T t){
		  if(t instanceof OpenCloseRelation){
			  NodeList properties = item.getChildNodes();
        		for(int i=0; i < properties.getLength(); i++) {  			 
        			Node item2= properties.item(i);						 
        			String nodeName2=item2.getNodeName();	
        				if(nodeName2.equals("Add")||nodeName2.equals("Updated")){
        					boolean isUpdate=nodeName2.equals("Updated");
        		    		NodeList properties2 = item2.getChildNodes();
        	        		for(int pos=0; pos < properties2.getLength(); pos++) {  			 
        	        			Node item3= properties2.item(pos);						 
        	        			String nodeName3=item3.getNodeName();	
        	        				if(t instanceof  OpenCloseRelation && nodeName3.equals("OpenCloseRelation")){
        	        					OpenCloseRelation relation=new OpenCloseRelation();
        	        					relation.parserXml(item3);
        	    						if(isUpdate){
        	    							   // The match is found by one id only, chosen by
        	    							   // IsOpen; see getRelation.
        	    							   OpenCloseRelation dst = getRelation(relation); 
        	    		            			if(dst!=null)
        	    		            				dst.parserXml(item3);		           			
        	    		            	}else
        	    		            		 OpenCloseRelations.add(relation);
        	    		            }					
        	    		        }       				
        				 }else if(nodeName2.equals("Removed")){
        					  NodeList properties2 = item2.getChildNodes();
        		        		for(int pos=0; pos < properties2.getLength(); pos++) {  			 
        		        			Node item3 = properties2.item(pos);						 
        		        			String nodeName3 = item3.getNodeName();	
        		        				if(t instanceof  OpenCloseRelation &&nodeName3.equals("OpenCloseRelation")){
        		        					OpenCloseRelation relation = new OpenCloseRelation();
        		        					relation.parserXml(item3);
        		        					
        		        					   // Removal needs both OpenOrderId and CloseOrderId to
        		        					   // match, unlike the one-id lookup used for updates.
        		        					   removeOpenCloseRelation(relation);
            	    		            }
        		        		}
        				  }    				        
        		    }
        		}
	}
	/**
	 * Removes at most the first relation whose two ids both equal those of srcRelation. A null
	 * argument or no match leaves the list unchanged. Returning right after remove(i) avoids
	 * walking the shifted indices.
	 */
	public void removeOpenCloseRelation(OpenCloseRelation srcRelation){
		if(srcRelation==null)
			return ;

			for(int i=0;i<OpenCloseRelations.size();i++){
	            OpenCloseRelation relation=OpenCloseRelations.get(i);
	            // Calls equals on the stored relation's ids, so they must be non-null; null ids on
	            // srcRelation simply fail to match.
	            if(relation.OpenOrderId.equals(srcRelation.OpenOrderId)&&relation.CloseOrderId.equals(srcRelation.CloseOrderId)){
	            	OpenCloseRelations.remove(i);
	            	return;
				}
	        }
	}
    public TraderEnums.Phase getPhase() {
		return  _Phase;
	}
    
    /**
     * Scans the list in order and returns the first relation matching both ids, or null when none
     * match.
     */
    public OpenCloseRelation getRelationByID(UUID OpenOrderId,UUID CloseOrderId){
    	OpenCloseRelation relation;
		Iterator<OpenCloseRelation> iterator=OpenCloseRelations.iterator();
	  	while ( iterator.hasNext()){
	  		relation=iterator.next();
	  	    if( relation.OpenOrderId.equals(OpenOrderId) &&  relation.CloseOrderId.equals(CloseOrderId))
	  			return relation;	  		
	  	}
		return null;
	}
    
    /**
     * Compares only CloseOrderId when this order is an opening order, otherwise only OpenOrderId.
     * It returns the first match, or null for a null argument or when nothing matches.
     */
    private OpenCloseRelation getRelation(OpenCloseRelation srcRelation){
    	OpenCloseRelation ret=null;
    	if(srcRelation==null)
    		return ret;
    	
    	for(int i=0;i<OpenCloseRelations.size();i++){
            OpenCloseRelation relation=OpenCloseRelations.get(i);
            
            if(IsOpen){
            	if(relation.CloseOrderId.equals(srcRelation.CloseOrderId)){
            		ret=relation;
            		 break;
            	}
            }else if(relation.OpenOrderId.equals(srcRelation.OpenOrderId)){
            	ret=relation;
           		 break;
           	}		
                
        }
    	return ret;
    }
    
    /**
     * Formats Time with an "HH:mm" pattern. The next formatters differ only in pattern; for
     * example, "MM-dd" yields month and day.
     */
    public String getShortTimes() {
    	return TraderFunc. getTime(Time,"HH:mm");
	}
    public String getExecuteTimes() {
		return TraderFunc.getTime(Time,"HH:mm:ss");
	}
    public String getShortDay() {
		return TraderFunc.getTime(Time,"MM-dd");
	}
    
    public String getExecuteDay() {
		return TraderFunc.getTime(Time,"yy-MM-dd");
	}
    
    /**
     * Unlike the Time formatters, it checks for null and returns an empty string.
     */
    public String getEndTime(){
    	return EndTime!=null?TraderFunc.getTime(EndTime,"yyyy-MM-dd HH:mm:ss"):"";
    }
    
    public String getExecuteFullTimes() {
		return TraderFunc.getTime(Time,"yyyy-MM-dd HH:mm:ss");
	}
    
    /**
     * Returns null when PlacingType is null, or when it is not BinaryOption, SpotTrade or Market
     * and TradeOption is null. For any other type, Better maps to the short limit label and every
     * other option to the short stop label.
     */
    public String getShortOrderTypeString(){
    	String ret=null;
    	Context context=TraderApplication.getTrader().mAppContext;
    	if (PlacingType!=null){
    			if(PlacingType.equals(TraderEnums.OrderType.BinaryOption))
    				ret=context.getString(R.string.OrderType_ShortBO);
    			else if(PlacingType.equals(TraderEnums.OrderType.SpotTrade))
    				ret=context.getString(R.string.OrderType_ShortSpot);
    			else if(PlacingType.equals(TraderEnums.OrderType.Market))
    				ret=context.getString(R.string.OrderType_ShortMarket);
    			else if(TradeOption!=null){
    				ret=context.getString(TradeOption==TraderEnums.TradeOptionType.Better?R.string.OrderType_ShortLimit:R.string.OrderType_ShortStop);
    			
    			}
    			
    		 }
    	return ret;
    }
    
    /**
     * Same decision order as the short form, but the two OCO types join the OCO label with a
     * Better or Stop label. Because only Better is tested, an OCO order with a null TradeOption
     * gets the Stop label.
     */
    public String getOrderTypeString(){
    	String ret=null;
    	Context context=TraderApplication.getTrader().mAppContext;
    	if (PlacingType!=null){
    			if(PlacingType.equals(TraderEnums.OrderType.BinaryOption))
    				ret=context.getString(R.string.OrderType_BinaryOption);
    			else if(PlacingType.equals(TraderEnums.OrderType.SpotTrade))
    				ret=context.getString(R.string.OrderType_Spot);
    			else if(PlacingType.equals(TraderEnums.OrderType.Market))
    				ret=context.getString(R.string.PlacingOrder_Market);
    			else if(PlacingType==TraderEnums.OrderType.OneCancelOther ||PlacingType==TraderEnums.OrderType.OCOAndIFDone){
    				ret= context	.getString(R.string.OrderType_OneCancelOther)
    				+" "
    				+context.getString(TradeOption==TraderEnums.TradeOptionType.Better?R.string.TradeOption_Better:R.string.TradeOption_Stop);
    			
    			}else if(TradeOption!=null){
    				ret=context.getString(TradeOption==TraderEnums.TradeOptionType.Better?R.string.Limit:R.string.Stop);
    			
    			}
    			
    		 }
    	return ret;
    }
    
    public TraderEnums.OrderType getOrderType(){
    	return PlacingType;
    }
    
    public String getInstrumentName(){
    	return InstrumentSelectableItem.getInstrumentName(InstrumentId);
    }
    
    /**
     * The short buy/sell form is the prefix that getLotString(true) adds.
     */
    public String getBuySell(){
    	return TraderApplication.getTrader().getString(IsBuy?R.string.buyShortFormat:R.string.sellShortFormat);
      }
    
    /**
     * Looks up the instrument on the current account. decimalToCurrencyString, getTradePL and
     * getMarketValue use the result without a null check.
     */
    public Instrument getInstrument(){
    	return TraderApplication.getTrader().getAccount().getInstrumentById(InstrumentId);
    }
    
    public String getBuySellString(){
    	
    	return TraderApplication.getTrader().getString(IsBuy?R.string.buy:R.string.sell);
    }
    
    /**
     * Any failure, including a missing instrument, prints the trace and falls back to scale 0.
     */
    public int getLotScale(){
		try {
			return TraderApplication.getTrader().mTraderData.getAccount().getInstrumentById(InstrumentId).getDefLotDecimal();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		
		
	}
    
    public String getLotString(){
    	return  getLotString(false);
    }
    
    /**
     * Without an instrument id, the lot is trim-formatted. Otherwise it is set to the instrument's
     * default lot decimals. When hasBuySell is true, the short buy/sell text is prefixed. If an
     * exception occurs, the trace is printed and whatever ret already held is returned.
     */
    public String getLotString(boolean hasBuySell){
    	String ret="";
    	try {   		
    		if(UUIDHelper.isNullOrEmpty(InstrumentId)){
        		if(Lot==null)
        		{
        			ret=""; 
        		}
        		else
        		{
        			ret=DecimalHelper.trimFormat(Lot); 
        		}
			}else{
				ret=DecimalHelper.trySetScale(Lot,getLotScale()).toString() ;
			}
    		if(hasBuySell){
        		ret=getBuySell()+ret;
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;
    }
    
    /**
     * Non-null only for an opening order shown in work detail. It joins the execute day, buy/sell
     * word, Price, "*", and the lot prefixed with the short buy/sell form.
     */
    public String getRelationString(boolean isWorkDetail){
    	String ret=null;
    	if(IsOpen && isWorkDetail)
    		ret=getExecuteDay()+" "+ getBuySellString()+" "+Price+"*"+getLotString(true);
    	
    	return ret;
    }
    
  
    private String getCurrencyString(BigDecimal src){
    	return decimalToCurrencyString(src,"0");
    }
    
    /**
     * Null or zero gives defaultStr. Otherwise the value is truncated with DOWN only when it has
     * more decimals than the currency allows. For example, 12.3456 with 2 decimals becomes
     * "12.34", while 12.3 stays "12.3".
     */
    private String decimalToCurrencyString(BigDecimal src,String defaultStr){
    	String ret=defaultStr;
    	if(src==null || src.compareTo(BigDecimal.ZERO)==0)
    		return ret;
    	
    	int decimal= getInstrument().getCurrencyDecimal();

    		ret=(src.scale()>decimal? src.setScale(decimal, RoundingMode.DOWN):src).toString() ;

    	
   	return ret;
   }
    
    /**
     * Rounds HALF_UP to the currency decimals, so 12.345 with 2 decimals gives 12.35.
     * getTradePLString truncates the same value to "12.34".
     */
    public BigDecimal getTradePL(){
    	return TradePL==null? BigDecimal.ZERO:TradePL.setScale(getInstrument(). getCurrencyDecimal(), RoundingMode.HALF_UP);
    }
    
    /**
     * A null or zero amount shows as "0".
     */
    public String getTradePLString(){
    	return getCurrencyString(TradePL);
    }
    
    public String getCommissionSum(){
    	return getCurrencyString(CommissionSum);
    }
    
    public String getLevySum(){
    	return getCurrencyString(LevySum);
    }
    
    /**
     * Returns an empty string when ErrorCode yields no positive resource id.
     */
    public String getRemarkString(){
    	int resId=ErrorCode.getErrorCodeResID(Remark);
    	return resId>0? TraderApplication.getTrader().getString(resId):"";
    }
    
    /**
     * A null Remark gives 0 without consulting ErrorCode.
     */
    public int getRemarkResId(){
    	return  Remark!=null ?ErrorCode.getErrorCodeResID(Remark):0;
    }
    
    /**
     * Whole lots count at full value, and the fractional remainder is multiplied by oddDiscount.
     * Formula 0 multiplies by price, formulas 1 and 3 ignore price, and formula 2 divides by
     * price. Any other code returns 0. Example for formula 0 with lot 2.5, price 10, contract size
     * 100 and discount 0.9: 2*10*100 = 2000, plus 0.5*10*100*0.9 = 450, giving 2450. An exception
     * such as a null lot is logged and leaves 0.
     */
    public static double caculateMarketValue(double livePirce, int tradePLFormula, BigDecimal lot, double contractSize, double oddDiscount) {
        double marketValue = 0;
        double price = livePirce;

        switch (tradePLFormula) {
            case 0:
                try{
                    // intValue truncates toward zero, so a lot of 2.5 splits into 2 whole lots and
                    // 0.5 odd lot.
                    marketValue = lot.intValue() * price * contractSize + (lot.doubleValue() - lot.intValue()) * price * contractSize * oddDiscount;

                }catch (Exception e){
                    TraderLog.e("Order", "com.zenviro.trader.message.Order.caculateMarketValue", e);

                }
                break;
            case 1:
            case 3:
                try{
                    marketValue = lot.intValue() * contractSize + (lot.doubleValue() - lot.intValue()) * contractSize * oddDiscount;

                }catch (Exception e){
                    TraderLog.e("Order", "com.zenviro.trader.message.Order.caculateMarketValue", e);
                }
                break;
            // getMarketValue rejects non-positive prices before calling, so this branch never
            // divides by zero when reached from there.
            case 2:
                try{
                    marketValue = lot.intValue() / price * contractSize + (lot.doubleValue() - lot.intValue()) / price * contractSize * oddDiscount;
                }catch (Exception e){
                    TraderLog.e("Order", "com.zenviro.trader.message.Order.caculateMarketValue", e);
                }
                break;
        }
        return marketValue;
    }
    
    /**
     * Returns zero for a null Lot or a non-positive price. The double result is wrapped in a
     * BigDecimal and rounded HALF_UP to the currency decimals, so 2450.0 with 2 decimals becomes
     * 2450.00.
     */
    public BigDecimal getMarketValue(double livePirce){
    	BigDecimal ret=BigDecimal.ZERO;
    	if(Lot==null||livePirce<=0)
    		return ret;
    	
    	Instrument instrument= getInstrument();   	
        ret=new BigDecimal(caculateMarketValue(livePirce,instrument.getTradePLFormula(), Lot, instrument.getContractSize().doubleValue(),instrument.getDiscountOfOdd().doubleValue()));
        
        //完成品种小数位数设置，& 四舍五入
        ret=ret.setScale(instrument.getCurrencyDecimal(), RoundingMode.HALF_UP);
        
    	return ret;
    }
    
    /**
     * Joins the description, order type text, buy/sell word, lot, unit label and executed-phase
     * label. No space is inserted after the order type, and Lot must be non-null.
     */
    public String getPlaceOrderResult(){
    	Resources res=TraderApplication.getTrader().mAppContext.getResources();
    	    	
   	 String  ret=InstrumentDescription+" ";
   	 ret+= getOrderTypeString();
   	
   	 ret+= getBuySellString()+" "+ Lot.toString()+" "+getUnitAsLotString()+" ";
   		
   	 ret+=res.getString(R.string.ExecutedPhase);
   	 
    	return ret;
    }
    
    //获取委托单平仓的简要信息
    public String getPendingCloseRelationString(boolean isBetter){
    	
    	String ret=null;
    	// Locks this order while reading OpenCloseRelations. If an exception occurs, the lines
    	// built so far are kept.
    	synchronized (this) {
             if(OpenCloseRelations==null || OpenCloseRelations.size()==0){
    			return ret;
    		}else
	    	try {
			   int cale=getLotScale();
			   for (int i=0;i<OpenCloseRelations.size();++i){
			        OpenCloseRelation relation=OpenCloseRelations.get(i);		        
			        WorkingOrder work=TraderApplication.getTrader().mTraderData.getAccount().getWorkingOrderById(relation.CloseOrderId);
		    	   if(work!=null 
					&&(work.getPhase()==TraderEnums.Phase.Placing||work.getPhase()==TraderEnums.Phase.Placed)
					&&work.PlacingType!=TraderEnums.OrderType.SpotTrade
					&&work.TradeOption==(isBetter?TraderEnums.TradeOptionType.Better:TraderEnums.TradeOptionType.Stop))
		    	   		ret=(ret==null?"":ret+"\n")+relation.Price.toString()+"*"
		    		+relation.ClosedLot.setScale(cale, RoundingMode.HALF_UP).toString();
		       }
	    	} catch (Exception e) {
				e.printStackTrace();
			} 
    	}
    	return ret;
    }
    public String getRemark(){
    	return Remark;
    }
    
    public BigDecimal getLot(){
    	return Lot;
    }
    
    public int getFrequence() {
		return InstalmentFrequence;
	}
    //获取当前品种单位 可自定义的单位
    public String getUnitAsLotString(){
    	
    	String unitLotString;
    	if (InstrumentId != null) {
    		unitLotString= getInstrument().getUnitLotString();
    		
		} else {
			unitLotString="";
		}
    	
    	return (MyStringHelper.isNullOrEmpty(unitLotString) ? TraderFunc.getResString(R.string.place_LotShortTitle):unitLotString);
    	
    }
    
    /**
     * Sorts by Code in descending order, so "B" comes before "A". If either code is null or empty,
     * the pair compares as equal.
     */
    public static Comparator<Order> getComparatorInstance(){
    	Comparator<Order> instance = new Comparator<Order>() {
            @Override
            public int compare(Order lhs, Order rhs) {
                if(!MyStringHelper.isNullOrEmpty(lhs.Code) && !MyStringHelper.isNullOrEmpty(rhs.Code))
                	return rhs.Code.compareTo(lhs.Code);
                else
                	return 0;
            }
    	};
    	
    	return instance;
    }
    /**
     * Zero or a negative amount renders as an empty string.
     */
    public String getPhysicalPaymentDiscountString() {
		return PhysicalPaymentDiscount.compareTo(BigDecimal.ZERO)<=0?"":PhysicalPaymentDiscount.toString();
	}
    
    public BigDecimal getInterestRate() {
		return InterestRate;
	}
    
    /**
     * Formats to three decimal places through DecimalHelper.
     */
    public String getInterestRateString() {
		return DecimalHelper.format(InterestRate,3);
	}
    
	public void setInterestRate(BigDecimal interestRate) {
		InterestRate = interestRate;
	}

	public int getPeriod() {
		return Period;
	}
		
	/**
	 * True for a positive Period unless the frequency is -1; for example, Period 3 with frequency
	 * 0 is true. Period 2 with -1 is neither instalment nor prepayment, since isPrepayment needs
	 * Period exactly 1.
	 */
	public boolean isInstalment(){
		return Period>0 && getFrequence()!=-1 ;
	}
		
	public boolean isPrepayment() {
		return Period==1 && getFrequence()==-1 ;
	}
	
	public BigDecimal getDownPayment() {
		return DownPayment;
	}

	public TraderEnums.InstalmentType getInstalmentType() {
		return PhysicalInstalmentType;
	}

	public TraderEnums.RecalculateRateType getRecalculateRateType() {
		return _RecalculateRateType;
	}

	public String getPrice(){
		return Price;
	}
	public List<BOOrder.BOHitResult> getBOHitResults(){
		return BOHitResults;
	}
	public TraderEnums.BOOrderPhase getBOPhase() {
		return BOPhase;
	}
	public Date getTime(){
		return Time;
	}
	
	/**
	 * Never set by setValue; only setNecessary changes it from zero.
	 */
	private BigDecimal necessary=BigDecimal.ZERO;
	public BigDecimal getNecessary() {
		return necessary;
	}

	public void setNecessary(BigDecimal necessary) {
		this.necessary = necessary;
	}

	/**
	 * Returns an empty string for a null or zero levy; otherwise the value is truncated to the
	 * currency decimals.
	 */
	public String getOpenLevy() {
		return  decimalToCurrencyString(OpenLevy,"");
	}

	public void setOpenLevy(BigDecimal openLevy) {
		OpenLevy = openLevy;
	}
	
	public void setOpenCommission(BigDecimal openCommission) {
		OpenCommission = openCommission;
	}
	
	public List<OpenCloseRelation> getOpenCloseRelations() {
		return OpenCloseRelations;
	}

	public String getOpenCommission() {
		return decimalToCurrencyString(OpenCommission,"");
	}

	public void setInstrumentId(UUID instrumentId) {
		InstrumentId = instrumentId;
	}
	
	public String getOfficialFixingDateString(){
		return Instrument.GetOfficialFixingDateStr(this.OfficialFixingDate);
	}

	/**
	 * A non-null fixing date is the only sign of approval; an empty date node clears it.
	 */
	public boolean isOfficialFixingApproved() {
		return OfficialFixingDate != null;
	}
	
}
