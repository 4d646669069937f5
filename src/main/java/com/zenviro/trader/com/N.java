/*
 * Element names and separators used in request and result XML. Request and Result group the child
 * names of those two roots. Normal lists data node names, and BCommand.parserCommand matches
 * Quotation from it. ModifyType names change kinds, and two string separators follow.
 */
package com.zenviro.trader.com;

public final class N {

	public final static String Root_Request = "Request";
	public final static String Root_Result = "Result";

	/**
	 * one tcp package may have more than one command, make controller easy
	 * to parser
	 */
	public final static String Root_Commands = "Commands";

	public final static class Request {

		public final static String Arguments = "Arguments";
		public final static String Method = "Method";
	}

	public final static class Result {
		public final static String error = "error";

		public final static String ByParameter = "ByParameter";
		public final static String ByNormal = "ByNormal";

		public final static String Orders = "Orders";
		public final static String content_result = "content_result";

		/**
		 * Another types of quotation data
		 */
		public final static String ChartData = "ChartData";
		
	}

	public final static class Normal {
		public final static String ErrorCode = "ErrorCode";

		public final static String Account="Account";
		
		public final static String Fund="Fund";
		public final static String Funds="Funds";
		
		public final static String Settings = "Settings";
		public final static String PlacingOrder = "PlacingOrder";
		public final static String PlacingInstruction = "PlacingInstruction";
		public final static String SelectableItem = "SelectableItem";
		public final static String OpenCloseRelation = "OpenCloseRelation";
		public final static String KickoutCommand = "KickoutCommand";
		public final static String Quotation = "Quotation";
	}

	public final static class ModifyType {
		public final static String Add = "Add";
		/**
		 * The value "Updated" differs from the constant name Update.
		 */
		public final static String Update = "Updated";
		public final static String Removed = "Removed";
	}
	
	/**
	 * Separates version parts, while ArrayItemSeparator splits list items.
	 */
	public final static String VersionSeperater = "~";
	public final static String ArrayItemSeparator = ",";

}
