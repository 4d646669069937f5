/*
 * Turns a batch of quote updates held as text into Quotation objects. The text comes either from
 * the "Overrided" attribute of a Quotation XML element, read in the plain tab-separated layout, or
 * from parserContent, which switches to the compact 4-bit layout. getUpdateQuotes picks the parser
 * from that flag and returns one Quotation per record, each finished with initPrivateData. In the
 * 4-bit layout the instrument is found through the account by a sequence number, so the account's
 * instrument list must already be loaded.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.util.Quotation4BitHelper;

import java.util.ArrayList;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QuotationCmd extends BMessage implements MessagePackable {

	private String mContent = null;
	private boolean is4BitFormat = false;

	@Override
	public void parserXml(Node node) {
		// Within a Commands element, the last Quotation child's attribute is the one kept.
		if (node.getNodeName().equals("Commands")) {
			NodeList properties = node.getChildNodes();
			for (int i = 0; i < properties.getLength(); i++) {
				Node item = properties.item(i);
				if (item.getNodeName().equals("Quotation")) {
					mContent=MyDom.getString(item.getAttributes().getNamedItem("Overrided"));
				}
			}
		}
		else if( node.getNodeName().equals("Quotation")){
			mContent =MyDom.getString(node.getAttributes().getNamedItem("Overrided"));
		}
	}

	
	/**
	 * Removes a single trailing '/', and sets the 4-bit flag even for null content; parserXml
	 * never clears that flag.
	 */
	public void parserContent( String content ){
		if( content != null && content.endsWith("/") )
			mContent = content.substring(0, content.length()-1);
		else
			mContent = content;
		is4BitFormat = true;
		Log.d("QuotationCmd", "QuotationCmd:" + content);
		return ;
	}

	// Plain format: one quotation per line, fields separated by tabs.
	// 4-bit format: quotations separated by ';', fields separated by ':'.
	public ArrayList<com.zenviro.trader.message.Quotation> getUpdateQuotes() {
		ArrayList<com.zenviro.trader.message.Quotation> returnQuotation = new ArrayList<com.zenviro.trader.message.Quotation>();
		if( !is4BitFormat ){
			// Each newline-ended line is parsed, then whatever follows the last newline is parsed
			// as a final record. Lines too short for getQuotation come back as null and are still
			// added to the list.
			String str = mContent;
			String nextStr = str;
			int start = 0;
			int end = 0;
			int strLenght = str.length();
			while ((start < strLenght) && (end > 0 || start == 0) 
				       && (0<(end = nextStr.indexOf( (char) 0x0a)))) {
				
				String subStr = nextStr.substring(start, end);
				com.zenviro.trader.message.Quotation quotation = getQuotation(subStr);
				returnQuotation.add(quotation);
				nextStr = nextStr.substring(end + 1);
			}
			end = nextStr.length();
			String subStr = nextStr.substring(start, end);
			com.zenviro.trader.message.Quotation quotation = getQuotation(subStr);
			returnQuotation.add(quotation);
		}
		else
		{
			try{
				// A parse error in any record jumps to the catch and ends the loop, so records
				// after it are dropped while earlier ones stay in the list.
				String quotationsStringArray[] = mContent.split(";");
				for (String quotationString : quotationsStringArray) {
					com.zenviro.trader.message.Quotation quotation = getQuotation4bitFormat(quotationString);
					if (quotation != null)
						returnQuotation.add(quotation);
				}
			}catch(Exception e)
			{
				TraderLog.e("BMessage", "getUpdateQuotes", e);
			}
		}

		return returnQuotation;
	}

	/**
	 * A 36-character id, one separator character and a 19-character timestamp; the tab-separated
	 * fields start at this offset.
	 */
	private static final int QHead_Length = 56;

	private com.zenviro.trader.message.Quotation getQuotation(String str) {
		com.zenviro.trader.message.Quotation q = null;
		
		// Runs of tabs are skipped, so empty fields do not use up an index: "\t\t1.2345\t1.2340"
		// sets Ask to 1.2345 and Bid to 1.2340.
		if (str.length() >= QHead_Length) {
			int i = 0;
			q = new com.zenviro.trader.message.Quotation();
			setQuotationValue(q, i++, str.substring(0, 36));
			setQuotationValue(q, i++, str.substring(37, QHead_Length));

			String nextStr = str.substring(QHead_Length);

			int start = 0;
			int end = 0;
			while (true) {
				start = 0;
				while ((start < nextStr.length())
						&& (nextStr.charAt(start) == '\t')) {
					start++;
				}

				if (start >= nextStr.length()) {
					break;
				}
				nextStr = nextStr.substring(start);

				end = nextStr.indexOf((char) 0x09);
				if (end > 0) {
					String subStr = nextStr.substring(0, end);
					setQuotationValue(q, i++, subStr);
					nextStr = nextStr.substring(end + 1);
				} else {
					end = nextStr.length();
					String subStr = nextStr.substring(0, end);
					setQuotationValue(q, i++, subStr);
					break;
				}
			}
			q.initPrivateData();
		} else {
			TraderLog.w("BMessage", " Not Enough INFOs in the quotation ? STR = "
					+ str);
		}
		return q;
	}

	private void setQuotationValue(com.zenviro.trader.message.Quotation sq, int idx,
			String value) {
		// Indexes 2 to 7 follow the order Ask, Bid, High, Low, Volume, TotalVolume, and any
		// further field is ignored.
		switch (idx) {

		case 0:// instrumentId
			sq.InstrumentId = UUID.fromString(value);
			break;
		case 1:
			sq.Timestamp = MyDom.parseDate(value);
			break;
		case 2:
			sq.Ask = value;
			break;
		case 3:
			sq.Bid = value;
			break;
		case 4:
			sq.High = value;
			break;
		case 5:
			sq.Low = value;
			break;
		case 6:
			sq.Volume = value;
			break;
		case 7:
			sq.TotalVolume = value;
			break;

		}
	}
	
	private com.zenviro.trader.message.Quotation getQuotation4bitFormat(String str4bitFormat) {
		com.zenviro.trader.message.Quotation retQuotation = null;
	
		String valueStrings[] = str4bitFormat.split(":");
		// At least seven parts are needed so index 6, the timestamp, exists; a record whose
		// sequence number maps to no instrument is dropped.
		if (valueStrings.length > 6) {
			retQuotation = new com.zenviro.trader.message.Quotation();
			for (int i = 0; i < valueStrings.length; i++) {
				setQuotationValue4Bit(retQuotation, i, valueStrings[i]);
			}
			if (retQuotation.InstrumentId == null
					|| retQuotation.Timestamp == null)
				retQuotation = null;
			else
				retQuotation.initPrivateData();
		} else {
			Log.w("BMessage", " Not Enough INFOs in the quotation ? STR = "
					+ str4bitFormat);
		}
		return retQuotation;
	}

	// 0: sequence
	// 1-2: ask/bid
	// 3-4: high/low
	// 6: timestamp
	// 7: volume
	// 8: totalVolume
	// 10: ask high
	// 11: ask low
	private void setQuotationValue4Bit( 
			com.zenviro.trader.message.Quotation quotation, int idx, String value) {
		// Indexes 5, 9 and any above 11 are ignored, and a non-numeric sequence or timestamp
		// throws NumberFormatException up to getUpdateQuotes.
		switch (idx) {

		case 0:
			int sequenceForQuotation = Integer.parseInt(value);
			quotation.InstrumentId = TraderApplication.getTrader()
					.getAccount().getInstrumentId(sequenceForQuotation);
			if (quotation.InstrumentId == null){
				Log.w("QuotationCmd", " Not InstrumentId in the quotation ? sequenceForQuotation = "
						+sequenceForQuotation );
			}
			break;
		case 1:
			quotation.Ask = value;
			break;
		case 2:
			quotation.Bid = value;
			break;
		case 3:
			quotation.High = value;
			break;
		case 4:
			quotation.Low = value;
			break;
		case 6:
			quotation.Timestamp = Quotation4BitHelper.GetDate(Integer
					.parseInt(value));
			break;
		case 7:
			quotation.Volume = value;
			break;
		case 8:
			quotation.TotalVolume = value;
			break;
		case 10:
			quotation.AskHigh = value;
			break;
		case 11:
			quotation.AskLow = value;
			break;
		}
	}
}
