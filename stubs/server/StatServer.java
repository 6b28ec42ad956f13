/*
 * Stand-in for the statistics server, which cannot be had. JDK only, on 127.0.0.1:
 *   java stubs/server/StatServer.java PORT APPID SECRET
 * It checks the HmacSHA256 signature that XHttpParams.setSign makes with APPID and SECRET,
 * keeps the items of each put-statistics and, on submit-statistics, prints them and forgets
 * them. A wrong signature gets 403; a body that is not the XML of Stat.post gets 400.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StatServer {

	public static void main(String[] args) throws Exception {
		String appId = args[1];
		byte[] secret = args[2].getBytes(UTF_8);
		List<String> kept = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String action = path.substring(path.lastIndexOf('/') + 1);
			String query = String.valueOf(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			int status = 200;
			try {
				if (!signed(action, query, body, appId, secret)) {
					status = 403;
				}
				else if (action.equals("put-statistics")) {
					List<String> items = items(body);
					synchronized (kept) { kept.addAll(items); }
				}
				else if (action.equals("submit-statistics")) {
					synchronized (kept) {
						kept.forEach(System.out::println);
						kept.clear();
					}
				}
				else {
					status = 404;
				}
			}
			catch (Exception ex) {
				status = 400;
			}
			System.out.println(action + ": " + status);
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Statistics server at http://127.0.0.1:" + args[0] + "/bistat/mobile/ for app " + appId);
	}

	/** The query ends in &sign=HmacSHA256(secret, action?query-before-sign + body), in hex. */
	private static boolean signed(String action, String query, byte[] body, String appId, byte[] secret) throws Exception {
		int at = query.lastIndexOf("&sign=");
		if (at < 0 || !query.substring(0, at).endsWith("&key=" + appId)) {
			return false;
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		mac.update((action + "?" + query.substring(0, at)).getBytes(UTF_8));
		StringBuilder sign = new StringBuilder();
		for (byte b : mac.doFinal(body)) {
			sign.append(String.format("%02x", b));
		}
		return MessageDigest.isEqual(sign.toString().getBytes(UTF_8), query.substring(at + 6).getBytes(UTF_8));
	}

	/** The items of <xps><statistics><item type date duration>body</item>...</statistics></xps>. */
	private static List<String> items(byte[] body) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body)).getDocumentElement();
		Node statistics = root.getFirstChild();
		if (!root.getTagName().equals("xps") || statistics == null || !statistics.getNodeName().equals("statistics")
				|| statistics.getNextSibling() != null) {
			throw new IllegalArgumentException("not statistics");
		}
		List<String> items = new ArrayList<>();
		for (Node node = statistics.getFirstChild(); node != null; node = node.getNextSibling()) {
			Element item = (Element) node;
			if (!item.getTagName().equals("item") || item.getAttribute("type").isEmpty()) {
				throw new IllegalArgumentException("not an item");
			}
			items.add(item.getAttribute("type") + " | " + item.getAttribute("date") + " | "
					+ Integer.parseInt(item.getAttribute("duration")) + " s | " + item.getTextContent());
		}
		return items;
	}
}
