/*
 * Builds SOAP requests for the app's service at Constant.URL and GET requests for a weather query,
 * then returns the reply text or the single string "error" on any failure. getRemoteInfo wraps one
 * escaped string argument in an envelope, POSTs it and walks the reply from Envelope to Body, then
 * to the response element, then to its first child element. It reads that child's text through
 * firstChild and localName. getJuheTqybByCityName reads the whole reply body as UTF-8 text. Each
 * call opens and disconnects its own connection, so no state is shared between calls.
 */
package cn.pribetia.tcm.cosmetology.webservice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import cn.pribetia.tcm.cosmetology.constans.Constant;

/**
 * Calls the app's SOAP service at Constant.URL and the outside weather service. Every failure
 * (exception, non-200 answer, fault, no return element) gives "error".
 */
public class Webservice {

	/**
	 * Name of the one string parameter every service method takes.
	 */
	public static final String PARAM_NAME = "text";
	public static final String JUHE_TQYB_URL = "http://op.juhe.cn/onebox/weather/query";
	public static final String JUHE_TQYB_KEY = "";
	/**
	 * Milliseconds, applied separately to connecting and to each read, so one slow call can wait
	 * about ten seconds for each.
	 */
	public static final int TIMEOUT = 10000;

	public static String getRemoteInfo(String method, String text) {
		HttpURLConnection conn = null;
		try {
			// The method name becomes the element name in Constant.NAMESPACE and goes in as given.
			// Only the argument passes through escape.
			String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
					+ "<soapenv:Body><ns1:" + method + " xmlns:ns1=\"" + Constant.NAMESPACE + "\">"
					+ "<" + PARAM_NAME + " xsi:type=\"xsd:string\">" + escape(text) + "</" + PARAM_NAME + ">"
					+ "</ns1:" + method + "></soapenv:Body></soapenv:Envelope>";
			// The length is taken in bytes, not characters, so that the fixed streaming length
			// matches what is written. For example, "中" is one char but three UTF-8 bytes.
			byte[] body = envelope.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(Constant.URL).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"\"");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// Asking for the code also sends the request. Any non-200 status gives "error" before
			// parsing, and that includes a SOAP fault sent with status 500.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "error";
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With namespaces on, getLocalName returns the name without its prefix. Without them,
			// localName falls back to stripping the prefix itself.
			factory.setNamespaceAware(true);
			InputStream is = conn.getInputStream();
			Document doc = factory.newDocumentBuilder().parse(is);
			is.close();
			Element soapBody = firstChild(doc.getDocumentElement(), "Body");
			Element response = soapBody == null ? null : firstChild(soapBody, null);
			// The element inside Body must be named after the method plus "Response", for example
			// "login" needs "loginResponse". Any other first element, such as a Fault, gives
			// "error".
			if (response == null || !(method + "Response").equals(localName(response))) {
				return "error";
			}
			Element ret = firstChild(response, null);
			if (ret == null) {
				return "error";
			}
			// getTextContent joins the text of every descendant, so a return element that holds
			// child elements comes back as their joined text.
			return ret.getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			// This runs on every exit, including the early "error" returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String getJuheTqybByCityName(String cityName) {
		HttpURLConnection conn = null;
		try {
			// The city name is percent-encoded as UTF-8, so spaces and Chinese characters survive
			// in the query string.
			String url = JUHE_TQYB_URL + "?cityname=" + URLEncoder.encode(cityName, "UTF-8")
					+ "&dtype=json&key=" + JUHE_TQYB_KEY;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "error";
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			is.close();
			// The bytes are always decoded as UTF-8, whatever charset the reply declares.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String escape(String s) {
		// A null argument becomes an empty element rather than the text "null".
		if (s == null) {
			return "";
		}
		// "&" must be replaced first. Otherwise the "&" in an already produced "&lt;" would turn
		// into "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String localName(Node n) {
		String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
		// When no colon is present, indexOf gives -1 and substring(0) keeps the whole name.
		// "soapenv:Body" becomes "Body".
		return name.substring(name.indexOf(':') + 1);
	}

	/**
	 * The first child element, or the first one with the given local name when name is set.
	 */
	private static Element firstChild(Element parent, String name) {
		// Text and whitespace nodes between elements are skipped, so indentation in the reply does
		// not count as a child.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n)))) {
				return (Element) n;
			}
		}
		return null;
	}
}
