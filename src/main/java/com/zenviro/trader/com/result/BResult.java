/*
 * Wraps a DOM node from a server reply and offers lookups over it. parserXml only stores the node
 * in mRootNode for getinvokeID to scan. The static helpers search just the direct children of
 * whatever node they are given, and getContextNode also searches its attributes.
 */
package com.zenviro.trader.com.result;

import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.MyDom;

import java.util.UUID;

import nu.xom.Element;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BResult implements MessagePackable {
	public Node mRootNode;
	
	public Node getResultNode(){
		return this.mRootNode;
	}
	
	/**
	 * The first direct child named exactly InvokeId wins, and null comes back if there is none;
	 * mRootNode must already be set.
	 */
	public UUID getinvokeID(){
		UUID ret = null;
		NodeList properties = mRootNode.getChildNodes();
		for (int i = 0; i < properties.getLength(); i++) {
			Node item = properties.item(i);
			if(item.getNodeName().equals("InvokeId")){
				ret = MyDom.parseUUID(item);
				break;
			}	
		}
		return ret;
	}
	
	/**
	 * Only a root named Result, in any case, is searched, with children tried before attributes
	 * and names compared ignoring case. For <Result ErrorCode="x"/> and "errorcode", the attribute
	 * node comes back.
	 */
	public static Node getContextNode(Node mRootNode,String dstName){
		Node ret = null;
		if(mRootNode == null){
			return ret;
		}
		if(!mRootNode.getNodeName().equalsIgnoreCase("Result")){
			return ret;
		}
		NodeList childlist = mRootNode.getChildNodes();
		for (int i = 0; i < childlist.getLength(); i++) {
			ret = childlist.item(i);
			String nodeName = ret.getNodeName();
			if (nodeName.equalsIgnoreCase( dstName )) {
				return ret;
			}
		}
		NamedNodeMap attrs = mRootNode.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			ret = attrs.item(i);
			String nodeName = ret.getNodeName();
			if (nodeName.equalsIgnoreCase(dstName)) {
				return ret;
			}
		}
		return null;
	}
	
	/**
	 * 從Result 標簽 獲取 content_result 標簽及其中的文本
	 * @param node result標簽
	 * @return 輸出result結果
	 */
	public static String getContextResult(Node node){
		// A content_result node gives its own text, otherwise the text of its first such child,
		// otherwise null.
		Node ret = null;
		if(!node.getNodeName().equalsIgnoreCase("content_result")){
			NodeList properties = node.getChildNodes();
			for (int i = 0; i < properties.getLength(); i++) {
				Node item = properties.item(i);
				if(item.getNodeName().equalsIgnoreCase("content_result")){
					return item.getTextContent();
				}
			}
			return null;
		}else{
			return node.getTextContent();
		}
	}
	
	@Override
	public boolean setValue( Node child){
		return true;
	}
	
	@Override
	public void parserXml(Node node) {
		mRootNode = node;
	}
	@Override
	public Element createElement() {
		return null;
	}
}
