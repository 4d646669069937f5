/*
 * Holds an organisation's display texts, filled one XML child node at a time by setValue and read
 * back through getters. Each exact, case-sensitive node name sets one field, with Label1 and
 * Label1Content feeding Label and LabelContent; any other name leaves the fields untouched and
 * returns false.
 */
package com.zenviro.trader.message;

import org.w3c.dom.Node;

public class OrganizationInformation extends BMessage {

	/**
	 * Every field starts as an empty string, so a text the message never carried reads as ""
	 * rather than null.
	 */
	public String Name = "";
	public String Address = "";
	public String Slogan = "";
	public String Label = "";
	public String LabelContent = "";
	public String Label2 = "";
	public String Label2Content = "";
	public String PaymentMessage = "";

	public String FundTransFerNote = "";

	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equals("Name")) {
			Name = MyDom.getString(item);
		} else if (nodeName.equals("Address")) {
			Address = MyDom.getString(item);
		} else if (nodeName.equals("Slogan")) {
			Slogan = MyDom.getString(item);
		} else if (nodeName.equals("Label1")) {
			Label = MyDom.getString(item);
		} else if (nodeName.equals("Label1Content")) {
			LabelContent = MyDom.getString(item);
		} else if (nodeName.equals("Label2")) {
			Label2 = MyDom.getString(item);
		} else if (nodeName.equals("Label2Content")) {
			Label2Content = MyDom.getString(item);
		} else if (nodeName.equals("PaymentMessage")) {
			PaymentMessage = MyDom.getString(item);
		} else if (nodeName.equals("FundTransFerNote")) {
			FundTransFerNote=MyDom.getString(item);
		} else {
			ret = false;
		}
		return ret;
	}

	public String getFundTransFerNote() {
		return FundTransFerNote;
	}

	public String getPaymentMessage() {
		return PaymentMessage;
	}

	public String getName() {
		return Name;
	}

	public String getAddress() {
		return Address;
	}

	public String getSlogan() {
		return Slogan;
	}

	public String getLabel() {
		return Label;
	}

	public String getLabelContent() {
		return LabelContent;
	}

	public String getLabel2() {
		return Label2;
	}

	public String getLabel2Content() {
		return Label2Content;
	}
}
