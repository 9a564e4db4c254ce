/*
 * Stand-in for the app's remote server and the outside hosts it names: the SOAP (axis) label
 * service at www.service-host.example, the juhe weather service at op.juhe.cn, the app download
 * host www.herbal-app.example and any image URL. Set as the JVM's HTTP proxy (useAsProxy), it
 * receives every http:// request the app makes, with the full URL. JDK only; its state lives in
 * memory and is loaded fresh from the data files (system property standin.data, default
 * stubs/server/data) at each start.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	public static final String SERVICE_HOST = "www.service-host.example";
	public static final String SERVICE_PATH = "/km-portlet/axis/Plugin_label_LabelService";
	public static final String NAMESPACE = "urn:http.service.label.service.pribetia.cn";
	public static final String WEATHER_HOST = "op.juhe.cn";
	public static final String WEATHER_PATH = "/onebox/weather/query";
	public static final String DOWNLOAD_HOST = "www.herbal-app.example";

	private static volatile AppService current;

	private final HttpServer server;
	private final ExecutorService executor;
	private final AppService service;

	private StandInServer(int port) throws Exception {
		File data = new File(System.getProperty("standin.data", "stubs/server/data"));
		service = new AppService(data);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		current = service;
	}

	public static StandInServer start(int port) {
		try {
			return new StandInServer(port);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		System.clearProperty("http.nonProxyHosts");
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Texts stored through addSuggestion since the last start. */
	public static List<String> suggestions() {
		return current == null ? java.util.Collections.<String>emptyList() : current.suggestions;
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("stand-in server on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				String h = ex.getRequestHeaders().getFirst("Host");
				host = h == null ? "" : h.replaceAll(":\\d+$", "");
			}
			String path = uri.getRawPath() == null ? "" : uri.getRawPath();
			byte[] body = readAll(ex.getRequestBody());
			if (SERVICE_HOST.equals(host) && SERVICE_PATH.equals(path) && "POST".equals(ex.getRequestMethod())) {
				soap(ex, body);
			} else if (WEATHER_HOST.equals(host) && WEATHER_PATH.equals(path)) {
				String city = query(uri.getRawQuery(), "cityname");
				String weather = service.weather(city);
				if (weather == null) {
					send(ex, 404, "text/plain", "unknown city".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/json;charset=utf-8", weather.getBytes(StandardCharsets.UTF_8));
				}
			} else if (DOWNLOAD_HOST.equals(host) && path.equals(service.apkUrl())) {
				// The download answer is a small zip archive holding only a README text entry. A
				// real package download gives an installable Android package.
				send(ex, 200, "application/vnd.android.package-archive", apk());
			} else if (path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpg")) {
				// Any path ending in .png or .jpg, on any host, gets a generated 32x32
				// solid-colour PNG whose colour comes from the path's hash. It is labelled
				// image/png even for .jpg paths, whereas a real image host serves the actual
				// picture stored at that URL.
				send(ex, 200, "image/png", png(path.hashCode()));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException | RuntimeException ignored) {
				// the answer had already begun, or the client left
			}
		}
	}

	private void soap(HttpExchange ex, byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
		Element soapBody = child(doc.getDocumentElement(), "Body");
		Element call = soapBody == null ? null : child(soapBody, null);
		if (call == null) {
			fault(ex, "no method element");
			return;
		}
		String method = call.getLocalName();
		Element param = child(call, null);
		String answer = service.call(method, param == null ? "" : param.getTextContent());
		if (answer == null) {
			fault(ex, "No such operation '" + method + "'");
			return;
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<soapenv:Body><ns1:" + method + "Response soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:ns1=\"" + NAMESPACE + "\"><" + method + "Return xsi:type=\"xsd:string\">" + escape(answer)
				+ "</" + method + "Return></ns1:" + method + "Response></soapenv:Body></soapenv:Envelope>";
		send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private void fault(HttpExchange ex, String text) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(text)
				+ "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
		send(ex, 500, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String query(String rawQuery, String name) throws IOException {
		if (rawQuery != null) {
			for (String kv : rawQuery.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0 && kv.substring(0, eq).equals(name)) {
					return URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
				}
			}
		}
		return "";
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/** A zip archive standing for the new app package. */
	private byte[] apk() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bos);
		zip.putNextEntry(new ZipEntry("README.txt"));
		zip.write(("stand-in package for " + service.apkUrl()).getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return bos.toByteArray();
	}

	/** A 32x32 solid-colour PNG, its colour taken from the hash. */
	static byte[] png(int hash) throws IOException {
		int size = 32;
		int r = 64 + ((hash >> 16) & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + (hash & 0x7f);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(r);
				raw.write(g);
				raw.write(b);
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(idat);
		dos.write(raw.toByteArray());
		dos.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		byte[] ihdr = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int len = data.length;
		out.write(new byte[] {(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
	}
}
