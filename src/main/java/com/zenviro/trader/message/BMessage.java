/*
 * Base for XML-backed messages. parserXml hands every child node and then every attribute of a DOM
 * node to setValue, which subclasses override to store the names they recognise. Any other name
 * that does not start with '#' is logged as not set. The static helpers apply Add, Updated and
 * Removed sections to a list or a hash map. Each matching item is parsed into a fresh instance
 * from a prototype, then merged into an existing entry, inserted or removed.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.XmlElementHelper;

import java.util.HashMap;
import java.util.List;

import nu.xom.Element;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BMessage implements MessagePackable {
	public static final String TAG = "BMessage";

	@Override
	public boolean setValue(Node item) {
		// The base version treats names starting with '#' (such as #text) as handled and rejects
		// all other names.
		String nodeName = item.getNodeName();
		if (nodeName.charAt(0)=='#')
			return true;
		return false;
	}

	
	@Override
	public void parserXml(Node node) {
		if (node==null)
			return;
		
		// Holds this object's lock for the whole parse, the same lock BOOrder's synchronized
		// methods take.
		synchronized (this) {
			NodeList itemList = node.getChildNodes();
			for (int i = 0; itemList!=null && i < itemList.getLength(); i++) {
				Node item = itemList.item(i);
				// The '#' test is repeated so that subclasses that return false for text nodes
				// still produce no warning.
				if (!setValue(item)&&item.getNodeName().charAt(0)!='#') {
					String clas = this.getClass().getName();
					Log.w(TAG,  clas+"--"+item.getNodeName()+"  not set ");
				}

			}
			// Attributes are applied after child elements, so an attribute and a child with the
			// same name leave the attribute's value.
			NamedNodeMap attributes=node.getAttributes();
			for (int i = 0; attributes!=null && i < attributes.getLength(); i++) {
				Node item = attributes.item(i);
				if (!setValue(item)&&item.getNodeName().charAt(0)!='#') {
					String clas = this.getClass().getName();
					Log.w(TAG,  clas+"--"+item.getNodeName()+"  not set ");
				}

			}
		}
	
	}

	@Override
	public Element createElement() {
		return null;
	}
	
	
	/**
	 * The account comes from the application-wide trader, not from the message itself.
	 */
	public Account getAccount(){
		return TraderApplication.getTrader().getAccount();
	}
	
	
	
	public boolean isNodeValueNull(Node node) {
		return XmlElementHelper.isNodeValueNull(node);

	}
	/**
	 * Matches items through BCmpMessage.getIndexOf. Updated re-parses the found entry in place, or
	 * logs an error if none is found. Add appends without checking for a duplicate. Removed
	 * deletes the found index. Returns the list size afterwards: 3 items, one Add and one matching
	 * Removed gives 3.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends BCmpMessage> int parseValuesToList(Node node,
			List<T> bbList, T bb, String TnodeName) {
		NodeList itemList = node.getChildNodes();
		for (int i = 0; i < itemList.getLength(); i++) {
			Node item = itemList.item(i);
			String nodeName = item.getNodeName();
			if (nodeName.equals("Add") || nodeName.equals("Updated")) {
				NodeList ChildItems = item.getChildNodes();
				for (int cc = 0; cc < ChildItems.getLength(); cc++) {
					Node childItem = ChildItems.item(cc);
					String CncstNodeName = childItem.getNodeName();

					// A fresh instance is made for every grandchild, but only those named
					// TnodeName are parsed.
					T ser = (T) bb.getNewInstance();
					if (TnodeName.equals(CncstNodeName)) {
						ser.parserXml(childItem);
						int idx = BCmpMessage.getIndexOf(bbList, ser);
						if (nodeName.equals("Updated")) {
							T oldObj;
							if (idx >= 0) {
								oldObj = bbList.get(idx);
								oldObj.parserXml(childItem);
							}else
								Log.e(TAG, "parseValuesToList Update not exist");
						} else {
							if (nodeName.equals("Add"))
								bbList.add(ser);
						}
					}
				}
			} else if (nodeName.equals("Removed")) {
				NodeList ChildItems = item.getChildNodes();
				for (int cc = 0; cc < ChildItems.getLength(); cc++) {
					Node childItem = ChildItems.item(cc);
					String CncstNodeName = childItem.getNodeName();

					T ser = (T) bb.getNewInstance();
					if (TnodeName.equals(CncstNodeName)) {
						ser.parserXml(childItem);
						int idx = BCmpMessage.getIndexOf(bbList, ser);
						if (idx >= 0 && idx < bbList.size())
							bbList.remove(idx);
					}
				}
			}
		}
		return  bbList.size();

	}

	/**
	 * Applies the Add, Updated and Removed children of node to the map,
	 * keyed by each item's hash key.
	 * 
	 * @param maps
	 *            the map to update
	 * @param node
	 *            the node holding the Add/Updated/Removed sections
	 * @param PBMsg
	 *            prototype used to create new items
	 * @param TnodeName
	 *            name of the item nodes
	 */
	@SuppressWarnings("unchecked")
	public static <TKey,TObject extends IHashMapAbleMessage> void parseValuesToMap(HashMap<TKey,TObject> maps,
			Node node, TObject PBMsg, String TnodeName) {

		// Unlike the list version, item names match case-insensitively, and Add and Updated behave
		// the same. A failing item is logged and the loop moves on to the next one.
		NodeList itemList = node.getChildNodes();
		for (int i = 0; i < itemList.getLength(); i++) {
			Node item = itemList.item(i);

			String nodeName = item.getNodeName();
			if (nodeName.equals("Add") || nodeName.equals("Updated")||nodeName.equals("Removed")) {
				boolean isRemove = nodeName.equals("Removed"); 
				
				NodeList ChildItems = item.getChildNodes();
				for (int cc = 0; cc < ChildItems.getLength(); cc++) {
					try {
						Node childItem = ChildItems.item(cc);
						String CncstNodeName = childItem.getNodeName();
						if (CncstNodeName.equalsIgnoreCase(TnodeName)) {
							
							// The key is read only after parsing, because it comes from the parsed
							// content.
							IHashMapAbleMessage ser = PBMsg.getNewInstance();
							ser.parserXml(childItem);

							if (isRemove)
							{
								 maps.remove(ser.getHashKey());
							}else{
								// An existing entry is re-parsed from the same node, so fields
								// absent from the node keep their old values and the temporary
								// instance is dropped.
								if (maps.containsKey(ser.getHashKey()))
								maps.get(ser.getHashKey()).parserXml(childItem);
								else
									maps.put((TKey) ser.getHashKey(),(TObject) ser);
								
							}
							
							
						} else if(!CncstNodeName.equals("#text")){
							String clas = PBMsg.getClass().getName();
							Log.w(TAG,  clas+"--"+CncstNodeName+"  not set ");
						}
					} catch (Exception e) {
						Log.w(TAG, "parseValuesToMap", e);
					}
				}
			}
		}

	}

}
