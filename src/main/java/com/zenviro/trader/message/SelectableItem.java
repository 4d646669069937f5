/*
 * A selectable entry with id, name, group, code, required, selected and sequence values. It is
 * filled from XML child nodes whose names are matched case-insensitively, or built directly with
 * the four-argument constructor.
 */
package com.zenviro.trader.message;

import java.util.UUID;

import org.w3c.dom.Node;

public class SelectableItem extends BMessage {
	public UUID Id;
	public String Name;
	public String Group = "";
	public String Code;
	/**
	 * Group defaults to "" rather than null, and IsSelected defaults to true.
	 */
	public boolean IsRequired = false;

	public boolean IsSelected = true;

	public int Sequence = 0;

	public SelectableItem() {
	}

	/**
	 * Code stays null, IsSelected stays true and Sequence stays 0.
	 */
	public SelectableItem(UUID id, String name, String group, boolean required) {
		this.Id = id;
		this.Name = name;
		this.Group = group;
		this.IsRequired = required;
	}

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equalsIgnoreCase("Id"))
			this.Id = MyDom.parseUUID(item);
		else if (nodeName.equalsIgnoreCase("Name"))
			this.Name = MyDom.getString(item);
		else if (nodeName.equalsIgnoreCase("Group"))
			Group = MyDom.getString(item);
		else if (nodeName.equalsIgnoreCase("Code"))
			Code = MyDom.getString(item);
		else if (nodeName.equalsIgnoreCase("IsRequired")) {
			this.IsRequired = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("IsSelected"))
			this.IsSelected = MyDom.parseBool(item);
		else if (nodeName.equalsIgnoreCase("Sequence"))
			this.Sequence = MyDom.parseInteger(item);
		// Returns true for every node name, including names it does not recognise, which it
		// ignores.
		return ret;
	}

	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}

	public boolean getIsRequired() {
		return this.IsRequired;
	}

	public boolean getIsSelected() {
		return this.IsSelected;
	}

	/**
	 * Writes the same field that getIsSelected reads.
	 */
	public void SetIsSelect(boolean isSelect) {

		this.IsSelected = isSelect;

	}

}
