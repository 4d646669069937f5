/*
 * Collects the commands carried by one incoming package into mCmdList, from either an XML command
 * root or a binary quotation payload. parserXml keeps the root and walks its direct children. Only
 * children named N.Normal.Quotation become a QuotationCmd; other children are logged and skipped.
 * parsePrice decodes the bytes with Quotation4BitHelper into text for a QuotationCmd. On error it
 * only logs and adds nothing.
 */
package com.zenviro.trader.com;

import android.util.Log;

import com.zenviro.trader.com.util.Quotation4BitHelper;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.QuotationCmd;
import com.zenviro.trader.tcp.PackageHead;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Element;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BCommand implements MessagePackable{

	private final String TAG = "BCommand";

	/**
	 * Grows with each parse call and is returned as is by getCmdList.
	 */
	private List<Object> mCmdList = new ArrayList<Object>();

	public Node mRootNode;
	// for the binary data parser
	public byte[] contentBuf;
	public PackageHead head;

	public List<Object> getCmdList() {
		return mCmdList;
	}

	public Node getCommandNode() {
		return mRootNode;
	}

	@Override
	public boolean setValue(Node item) {
		return true;
	}

	@Override
	public Element createElement() {
		return null;
	}

	@Override
	public void parserXml(Node rootNode) {
		mRootNode = rootNode;
		parserCommand();
	}

	public void parsePrice(PackageHead head, byte[] courted) {

		try {
			// The head and raw bytes are kept even if the decoding below fails.
			this.head = head;
			this.contentBuf = courted;

			QuotationCmd quotationCmd = new QuotationCmd();

			String content = Quotation4BitHelper.decode(courted);
			quotationCmd.parserContent(content);
			Log.d("MY_LOG_FILE", "parsePrice:" + content);
			mCmdList.add(quotationCmd);
		} catch (Exception e) {
			Log.e(TAG, "parsePrice Error", e);
		}
	}

	private void parserCommand() {
		Node rootNode = mRootNode;
		NodeList childList = rootNode.getChildNodes();
		int childCount = childList.getLength();

		for (int i = 0; i < childCount; i++) {
			Node item = childList.item(i);

			MessagePackable cmd = null;

			String childName = item.getNodeName();

			if (childName.equals(N.Normal.Quotation)) {
				cmd = new QuotationCmd();
				Log.w(TAG, "get a QuotationCmd");
			} else {
				Log.w(TAG, " unknown command child node NAME = " + childName);
			}

			if (cmd != null) {
				cmd.parserXml(item);
				mCmdList.add(cmd);
			}
		}
	}
}
