/*
 * Reads and writes XML fields for message classes through the standard DOM API. Parse helpers read
 * a node's first child value and turn it into booleans, numbers, UUIDs, decimals, dates or enum
 * constants, usually falling back to a default or null. Loader helpers parse XML from assets, raw
 * resources, files or streams and pick a top-level node by name. packerDocument and node2String
 * turn a DOM tree back into bytes or text. parseValuesToList and parseValuesToMap hand list and
 * map filling to BMessage.
 */
package com.zenviro.trader.message;

import android.content.res.AssetManager;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MyDom {
	
	public static final String DATE_PATTERN2 = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * True only for a non-null node with no children and no attributes whose own value is null or
	 * empty; under DOM an element's node value is null, so an empty element such as <Lot/> counts.
	 * A null node gives false.
	 */
	public static boolean IsNull(Node node) {
		if (node != null) {
			if (!node.hasChildNodes() && !node.hasAttributes()) {
				return MyStringHelper.isNullOrEmpty(node.getNodeValue());
			}
		}
		return false;
	}

	/**
	 * Reads only the first child's value, so <Lot>1.5</Lot> gives "1.5". Text split across several
	 * child nodes is cut after the first one. A node without children, such as an attribute, gives
	 * its own value.
	 */
	public static String myGetTextContent(Node node) {
		return node.hasChildNodes() ? node.getFirstChild().getNodeValue()
				: node.getNodeValue();
	}

	public static boolean parseBool(Node item) {
		return parseBool(item, false);
	}

	/**
	 * Only "true" in any case, or "1", sets the result to true; any other text keeps the given
	 * default, so "0" with a default of true still returns true.
	 */
	public static boolean parseBool(Node item, boolean rst) {
		String str = null;
		if (item != null) {
			str = myGetTextContent(item);
			if (str != null && (str.equalsIgnoreCase("true") || str.equals("1"))) {
				rst = true;
			}
		}
		return rst;
	}

	public static String formatBool(boolean bool) {
		return bool ? "True" : "False";
	}

	/**
	 * A missing node gives the default; text that is not an integer makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static int parseInteger(Node item, int rst) {
		return item != null ? Integer.parseInt(myGetTextContent(item)) : rst;
	}

	public static int parseInteger(Node item) {
		return parseInteger(item, 0);
	}

	public static String formatInt(int val) {
		return Integer.toString(val);
	}

	public static double parseDouble(Node item) {
		return Double.valueOf(myGetTextContent(item)).doubleValue();
	}

	public static UUID parseUUID(Node item) {
		String str = myGetTextContent(item);
		return (MyStringHelper.isNullOrEmpty(str)) ? null : UUID
				.fromString(str);
	}

	public static String formatUUID(UUID uuid) {
		return uuid.toString();
	}

	/**
	 * The cast applies before the mask, so this keeps the low 32 bits of the least significant
	 * half and clears the sign bit: low bits 0xFFFFFFFF give 2147483647.
	 */
	@Deprecated
	public static int UUID2Integer(UUID uuid) {
		return (int) uuid.getLeastSignificantBits() & 0x7fffffff;
	}

	/**
	 * Empty or null text maps to null instead of throwing.
	 */
	public static BigDecimal parseBigDecimal(Node item) {
		String str = myGetTextContent(item);
		return MyStringHelper.isNullOrEmpty(str) ? null : new BigDecimal(str);
	}

	public static String formatBigDecimal(BigDecimal value) {
		return value.toString();
	}

	
	/**
	 * Length decides the pattern. A 26-character string is cut to 23 and read with milliseconds. A
	 * 20-character string is cut to 19 and read without them. A string shorter than 19 keeps the
	 * millisecond pattern as it is. If parsing fails, the current time is returned in place of an
	 * error.
	 */
	public static Date parseDate(String str) {

		String pattern = DATE_PATTERN;
		
		// Truncate the input to the longest pattern it can fill
		if(str.length() >= DATE_PATTERN.length()) {
			str = str.substring(0, DATE_PATTERN.length());
			pattern = DATE_PATTERN;
		} else  {
			if (str.length() >= DATE_PATTERN2.length() && 
					str.length() < DATE_PATTERN.length()) {
				str = str.substring(0, DATE_PATTERN2.length());
				pattern = DATE_PATTERN2;
				str = str.substring(0, DATE_PATTERN2.length());
			}
		}
		
		SimpleDateFormat bartDateFormat = new SimpleDateFormat(
				pattern,
				java.util.Locale.CHINA);
		Date date = null;
		try {
			date = bartDateFormat.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			
			Log.e("MyDom", "parseDate Exception");
			date = new Date();		
		}
		return date;
	}

	public static Date parseDate(Node item) {
		return parseDate(myGetTextContent(item));
	}

	/**
	 * Always writes the millisecond pattern, so parseDate reads the output back at full precision.
	 */
	public static String formatDate(Date date) {
		SimpleDateFormat bartDateFormat = new SimpleDateFormat(
				DATE_PATTERN,
				java.util.Locale.CHINA);
		return bartDateFormat.format(date);
	}

	public static String getString(Node item, String def) {
		return (item != null ? myGetTextContent(item) : def);
	}

	public static String getString(Node item) {
		return getString(item, "");
	}

	/**
	 * Matches the text against each constant's toString first. Only if nothing matches is the text
	 * read as an integer and looked up through TraderEnums. Any exception, such as non-numeric
	 * text, is logged and gives null.
	 */
	public static <T> T parseEnumsType(Node item, Class<T> enumClassType) {
		T ret = null;
		try {
			ret = parseEnumsName(getString(item), enumClassType);
			if (ret == null) {
				ret = TraderEnums
						.getValueOf(enumClassType, parseInteger(item));
			}
		} catch (Exception e) {
			Log.i("MyDom", "parseEnumsType", e);
		}
		return ret;
	}

	/**
	 * Compares by toString, not identity, and removes only the first match. Returns false when
	 * nothing matched or an exception was caught.
	 */
	public static <T> boolean  removeEnumFromList(List<T> listValues, T item) {
		try {
			for (int i = 0; i < listValues.size(); i++) {
				if (listValues.get(i).toString().equals(item.toString())) {
					listValues.remove(i);
					return true;
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Each direct child of item is a section: matches found under a child named "Add" are
	 * appended, matches under "Removed" are removed, and any other section is ignored. Each
	 * matching TnodeName node must carry a "Value" attribute naming a constant. Adding a value
	 * that is already present adds it again. Returns null if any of the first three arguments is
	 * null.
	 */
	public static <T> List<T> parseEnumList(List<T> listValues, Node item,
			Class<T> enumClassType, String TnodeName) {
		if (listValues == null || item == null || enumClassType == null)
			return null;
		NodeList properties = item.getChildNodes();
		for (int k = 0; k < properties.getLength(); k++) {
			Node daoItem = properties.item(k);
			List<Node> nodeList = new ArrayList<Node>();
			MyDom.getNodeChildList(daoItem, nodeList, TnodeName);
			for (int i = 0; i < nodeList.size(); i++) {
				Node itemChild;
				try {
					itemChild = nodeList.get(i).getAttributes()
							.getNamedItem("Value");
					if (itemChild != null) {
						T eenum = parseEnumsName(getString(itemChild),
								enumClassType);
						if (eenum != null) {
							
							if(daoItem.getNodeName().equals("Add")) {
								listValues.add(eenum);
							} else if (daoItem.getNodeName().equals("Removed")) {
								if(!removeEnumFromList(listValues, eenum)) {
									Log.e("MY_DEBUG", "un removed from list " + eenum.toString());
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return listValues;
	}

	/**
	 * Depth-first in document order. Descent stops at a node whose name matches, so matching nodes
	 * nested inside a match are not collected. The list passed in is filled in place and returned.
	 */
	public static List<Node> getNodeChildList(Node srcNode,
			List<Node> dstChildList, String TnodeName) {
		if (srcNode == null || dstChildList == null || TnodeName == null) {
			return dstChildList;
		}

		if (srcNode.getNodeName().equals(TnodeName)) {
			dstChildList.add(srcNode);
		} else {

			NodeList properties = srcNode.getChildNodes();

			for (int i = 0; i < properties.getLength(); i++) {
				Node item = properties.item(i);

				try {
					getNodeChildList(item, dstChildList, TnodeName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return dstChildList;
	}

	/**
	 * Compares against toString rather than name(), so a constant whose toString is overridden
	 * matches its overridden text. A null name matches nothing and gives null.
	 */
	public static <T> T parseEnumsName(String enumName, Class<T> enumClassType) {
		 
		T[] t = enumClassType.getEnumConstants();
		for (int i = 0; i < t.length; i++) {
			if (t[i].toString().equals(enumName)) {
				return t[i];
			}
		}

		return null;
	}
	
	public static <T> T parseEnumsNameIgnoreCase(String enumName, Class<T> enumClassType) {
		 
		T[] t = enumClassType.getEnumConstants();
		for (int i = 0; i < t.length; i++) {
			if (t[i].toString().equalsIgnoreCase(enumName)) {
				return t[i];
			}
		}

		return null;
	}

	/**
	 * Returns null if no DocumentBuilder can be configured.
	 */
	public static Document createDocument() {
		Document ret = null;
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory
				.newInstance();
		try {
			DocumentBuilder domBuilder = dbfactory.newDocumentBuilder();
			ret = domBuilder.newDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static <T extends BCmpMessage> int parseValuesToList(Node srcNode,
			List<T> dstList, T child, String TnodeName) {
		return BMessage.parseValuesToList(srcNode, dstList, child, TnodeName);
	}


	public static <TKey, TObject extends IHashMapAbleMessage> void parseValuesToMap(
			HashMap<TKey, TObject> dstMaps, Node node, TObject child,
			String childNodeName) {
		BMessage.parseValuesToMap(dstMaps, node, child, childNodeName);

	}

	/**
	 * If the transformer cannot be created, the error is only printed and the stream stays empty.
	 * Transform errors propagate to the caller. The first 38 bytes, the XML declaration, are left
	 * out.
	 */
	public static byte[] packerDocument(Document doc)
			throws TransformerException {
		// A TransformerConfigurationException is caught here, but a failure of transform itself
		// leaves the method.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer;
			transformer = tf.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(os);
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		}
		byte[] src = os.toByteArray();
		// Output of 38 bytes or fewer is returned whole.
		if (src.length > 38) {
			byte[] ret = new byte[src.length - 38];
			System.arraycopy(src, 38, ret, 0, ret.length);
			src = ret;
		}

		return src;
	}
	
	/**
	 * Returns the document's top-level nodes: the root element plus any top-level comments or
	 * processing instructions. Any parser, SAX or I/O error is printed and gives null. The stream
	 * is not closed here, so callers close it.
	 */
	public static NodeList getNodeListFromIputStream(InputStream input) {
		
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory
				.newInstance();
		
		NodeList list = null;
		try {
			DocumentBuilder domBuilder = dbfactory.newDocumentBuilder();			
			Document dom = domBuilder.parse(new InputSource(input));
			list = dom.getChildNodes();
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	public static NodeList getNodeListFromAsset(String assetFileFullName) {
		
		// Needs the application object and its context to be set up before this is called.
		AssetManager am = TraderApplication.getTrader().mAppContext.getAssets();

		InputStream is;
		NodeList nodeList = null;
		try {
			is = am.open(assetFileFullName);
			nodeList = getNodeListFromIputStream(is);
			is.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return nodeList;
	}
	
	/**
	 * Same flow as the asset loader, but reads a raw resource by id; any failure gives null.
	 */
	public static NodeList getNodeListFromRaw(int resId) {
		NodeList nodeList = null;
		try {
			InputStream is = TraderApplication.getTrader().mAppContext.getResources().openRawResource(resId);
			nodeList = getNodeListFromIputStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nodeList;
		
	}
	
	public static Node getNodeFromAssets(String assetFileFullName, String rootName) {
		Node node = null;
		
		NodeList list = getNodeListFromAsset(assetFileFullName);
		
		// Does not stop at the first match, so if several top-level nodes share rootName the last
		// one wins.
		for(int i = 0; list != null && i < list.getLength(); i++ ) {
			if(list.item(i).getNodeName().equals(rootName)) {		
				node = list.item(i);
			}
		}		
		
		return node;
	}
	
	public static Node getNodeFromResource(int resId, String rootName) {
		Node node = null;
		
		NodeList list = getNodeListFromRaw(resId);
		
		for(int i = 0; list != null && i < list.getLength(); i++ ) {
			if(list.item(i).getNodeName().equals(rootName)) {		
				node = list.item(i);
			}
		}
		
		return node;
	}
	
	/**
	 * Unlike the asset and resource versions, this stops at the first match. A parse failure
	 * leaves list null, so the loop throws, the catch prints the error, and null is returned.
	 */
	public static Node getNodeFromFile(String fileFullName, String rootName) {
		Node node = null;
		
		try {
		
			File file = new File(fileFullName);
			FileInputStream fis = new FileInputStream(file);
			
			NodeList list = getNodeListFromIputStream(fis);
			fis.close();
			
			for(int i = 0; i < list.getLength(); i++) {
				if(list.item(i).getNodeName().equals(rootName)) {
					
					node = list.item(i);
					break;
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return node;
	}

	/**
	 * Rejects null with IllegalArgumentException. Transformer setup and transform errors are
	 * rethrown as RuntimeException carrying only the message text.
	 */
	public static String node2String(Node node) {
        String result = null;

        if (node == null) {
          throw new IllegalArgumentException();
        }

        Transformer transformer;
 		try {
 			transformer = TransformerFactory.newInstance().newTransformer();
 		} catch (Exception e) {
 			throw new RuntimeException(e.getMessage());
 		}

 		if(transformer != null) {
 			StringWriter sw;
 			try {
 				sw = new StringWriter();
 				transformer.transform(new DOMSource(node), new StreamResult(sw));
 				result = sw.toString();
 			} catch(TransformerException te) {
 				throw new RuntimeException(te.getMessage());
 			}
 		}

 		return result;
    }


}
