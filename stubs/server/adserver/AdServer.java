/*
 * Stand-in for the ad server that the SDK talks to, which can't be had here. It is not a real ad
 * server: it answers on 127.0.0.1 only, from the small banner inventory beside this file
 * (inventory.txt and its art), and serves
 * - spcjs.php: the banner XML in the form that BackgroundService.parse reads,
 * - banners/<file>: an inventory file, with its Content-Length,
 * - any other path (log, click and video track URLs): 200 with no body.
 * Each request's path and query is printed on stdout. The SDK's URLs name ads.example; point them
 * here with the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=PORT).
 *
 * Run alone from the project folder: java stubs/server/adserver/AdServer.java PORT
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts serving on the loopback address as soon as it is constructed; port 0 lets the system pick
 * a free port, which getPort then reports. Every request goes to handle, which logs it and chooses
 * the body by path. The banner XML is rebuilt from inventory.txt on each spcjs.php request, with
 * the request's Host header as the base of every URL. main returns at once while the server's own
 * threads keep answering.
 */
public class AdServer {

	public static final Path DATA = Path.of("stubs", "server", "adserver");

	/** Each request's path and query, in the order received. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private final HttpServer server;

	public AdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		String line = path + (query == null ? "" : "?" + query);
		requests.add(line);
		System.out.println("ad server: " + exchange.getRequestMethod() + " " + line);

		String host = exchange.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host == null ? "ads.example" : host);
		byte[] body = null;
		String contentType = "text/plain";
		int status = 200;

		if (path.endsWith("/spcjs.php")) {
			body = bannerXml(base).getBytes(StandardCharsets.UTF_8);
			contentType = "text/xml; charset=utf-8";
		} else if (path.startsWith("/banners/")) {
			Path file = DATA.resolve(path.substring("/banners/".length()));
			if (Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
				contentType = file.toString().endsWith(".mp4") ? "video/mp4" : "image/png";
			} else {
				status = 404;
			}
		}

		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** The root element, then one zone a banner, with the URLs URL-encoded as parse() decodes them. */
	private static String bannerXml(String base) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<seventynine>\n");
		for (String line : Files.readAllLines(DATA.resolve("inventory.txt"), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split(",", 6);
			String id = f[0].trim(), zone = f[1].trim(), type = f[2].trim(), content = f[5].trim();
			boolean text = type.equals("txt");
			xml.append("<zone>")
					.append(element("bannerid", id))
					.append(element("zoneid", zone))
					.append(element("type", type))
					.append(element("contenttype", text ? "" : content.substring(content.lastIndexOf('.') + 1)))
					.append(element("width", f[3].trim()))
					.append(element("height", f[4].trim()))
					.append(element("bannerContent", encode(text ? content : base + "/banners/" + content)))
					.append(element("logUrl", encode(base + "/www/delivery/lg.php?bannerid=" + id + "&zoneid=" + zone)))
					.append(element("clickUrl", encode(base + "/www/delivery/ck.php?bannerid=" + id + "__zoneid=" + zone)))
					.append(element("vdTrack", type.equals("video") ? encode(base + "/www/delivery/vt.php?bannerid=" + id) : ""))
					.append("</zone>\n");
		}
		return xml.append("</seventynine>\n").toString();
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		AdServer adServer = new AdServer(Integer.parseInt(args[0]));
		System.out.println("ad server: listening on 127.0.0.1:" + adServer.getPort());
	}
}
