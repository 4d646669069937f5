/*
 * Holds the working orders of an orders reply and merges in pending orders known locally.
 * parserXml stores the root, finds its Orders section through getContextNode and rebuilds
 * WorkingOrders: Add entries append orders, and Updated entries refresh listed ones in place.
 * addUnconfirmPendingOrders then adds pending orders whose code is not yet listed.
 */
package com.zenviro.trader.com.result;

import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.WorkingOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrdersResult extends BResult {
	public  ArrayList<WorkingOrder> WorkingOrders = new ArrayList<WorkingOrder>();
	
	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
		Node child = getContextNode(node, "Orders");
		setWorkList(child);
		
	}

	public void setWorkList( Node node){
		WorkingOrders.clear();			
		this.<WorkingOrder>setLisByXmlNode(node,new WorkingOrder() );
	}
	
	/**
	 * t serves only for the instanceof test that chooses WorkingOrder parsing. Only Add and
	 * Updated children are read, and inside them only WorkingOrder or Order nodes.
	 */
	private <T> void setLisByXmlNode(Node item,T t){
		NodeList properties = item.getChildNodes();                	 
		for (int i = 0; i < properties.getLength(); i++) {   
			Node child = properties.item(i);
			String childName = child.getNodeName();
			if(childName.equals("Add")|| childName.equals("Updated"))
			{
				boolean isUpdate = childName.equals("Updated");
				NodeList children = child.getChildNodes();
				for (int pos = 0; pos < children.getLength(); pos++) {   
					Node grandChild = children.item(pos);
					String grandChildName = grandChild.getNodeName();
					if(t instanceof WorkingOrder && (grandChildName.equals("WorkingOrder") || grandChildName.equals("Order")))
					{
						WorkingOrder wo = new WorkingOrder();
						wo.parserXml(grandChild);
						
						// An update goes to the existing order with the same Id; an update for an
						// order not yet listed is dropped, not added.
						if(isUpdate)
						{
							WorkingOrder updateWo = this.getWorkingOrderById(wo.Id);
							if (updateWo != null)
								updateWo.parserXml(grandChild);
						}
						else
						{
							WorkingOrders.add(wo);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Scans the whole list, so with duplicate Ids the last match is returned; null if none.
	 */
	public WorkingOrder getWorkingOrderById(UUID Id)
	{
		WorkingOrder ret = null;
		for(int i=0; i < WorkingOrders.size() ;i++ ){
			if(WorkingOrders.get(i).Id.equals(Id)){
				ret = WorkingOrders.get(i);
			}
		}
		return ret; 
	}

	/**
	 * Orders match only by a non-empty, equal Code, so an order with a null or empty Code never
	 * counts as present.
	 */
	private boolean isWorkingOrderExist(WorkingOrder order) {
		boolean exists = false;
		
		for(WorkingOrder workingOrder : WorkingOrders)
			if (!MyStringHelper.isNullOrEmpty(workingOrder.Code) && !MyStringHelper.isNullOrEmpty(order.Code) && workingOrder.Code.equals(order.Code)) {
				exists = true;
				break;
			}

		return exists;
	}
	
	// Adds placed or placing non-spot orders that are not yet listed (matched by code).
	public void addUnconfirmPendingOrders(List<WorkingOrder> unconfirmPendingOrders, UUID instrumentID)
	{
		synchronized (this) {			
			for(WorkingOrder order : unconfirmPendingOrders) {		
				// A null instrumentID lets orders of every instrument through.
				if (instrumentID != null && !order.getInstrumentId().equals(instrumentID) )
					continue;
				TraderEnums.Phase orderPhase = order.getPhase();
				if ((order.PlacingType != null) && (order.PlacingType != TraderEnums.OrderType.SpotTrade) && 
						((TraderEnums.Phase.Placed == orderPhase) || (TraderEnums.Phase.Placing == orderPhase))) {
					if (!isWorkingOrderExist(order))
						WorkingOrders.add(order);
				}
			}
		}
	}

}
