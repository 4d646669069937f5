// Part of the trade-server stand-in: XML output in the app's form and lookups in its requests.
package standin;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Output is compact (no indentation) and has no empty value elements, as the app's parsers need.
 */
final class Xml {
	private Xml() {
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Attribute text: tabs and line feeds must survive attribute normalisation (price ticks). */
	static String attr(String s) {
		return esc(s).replace("\t", "&#9;").replace("\n", "&#10;").replace("\r", "&#13;");
	}

	/** Appends <name>value</name>; a null or empty value is left out, as the app fails on empty elements. */
	static StringBuilder el(StringBuilder sb, String name, Object value) {
		String s = value == null ? null : value.toString();
		if (s != null && !s.isEmpty())
			sb.append('<').append(name).append('>').append(esc(s)).append("</").append(name).append('>');
		return sb;
	}

	static Element parse(byte[] content) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement();
	}

	/** First child element with that name (the app orders a request's children freely). */
	static Element child(Element e, String name) {
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				return (Element) n;
		return null;
	}

	static String text(Element e, String name) {
		Element c = child(e, name);
		return c == null ? null : c.getTextContent();
	}
}
