/*
 * Stand-in for the vendor's config server (sign-in and provisioning), which is not rebuilt here.
 * It answers GET /mobile?imei=..&vaucherId=.. with the XML that SalesRaiderAuth parses, from a
 * small file of registered devices (stubs/devices.txt): a registered device and voucher get their
 * profile, a device without a voucher gets the file's demo profile (imei "*"), anything else gets
 * no data. It listens on port 80, as the app's URL implies; runs and tests map the vendor's host
 * names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigServer {

	private final HttpServer server;

	private ConfigServer(final File devicesFile, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mobile", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
				String answer = answer(Files.readAllLines(devicesFile.toPath(), StandardCharsets.UTF_8),
						query.getOrDefault("imei", ""), query.getOrDefault("vaucherId", ""));
				byte[] body = answer.getBytes(Charset.forName("Windows-1251"));
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=windows-1251");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public static ConfigServer start(File devicesFile) throws IOException {
		return new ConfigServer(devicesFile, 80);
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * A line of the devices file is imei;voucher;fields 1 to 19 of the answer's data; field 0 is
	 * the device id itself.
	 */
	static String answer(List<String> lines, String imei, String voucher) {
		String profile = null;
		for (String line : lines) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] parts = line.split(";", 3);
			boolean demo = parts[0].equals("*") && voucher.isEmpty();
			boolean registered = parts[0].equals(imei) && parts[1].equals(voucher) && !voucher.isEmpty();
			if (demo || registered) {
				profile = parts[2];
				if (registered) break;
			}
		}
		if (profile == null || imei.isEmpty()) {
			return "<?xml version=\"1.0\" encoding=\"windows-1251\"?><response><status>Error</status></response>";
		}
		return "<?xml version=\"1.0\" encoding=\"windows-1251\"?><response><deviceid>" + imei
				+ "</deviceid><data>" + imei + ";" + profile + "</data></response>";
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "stubs/devices.txt"));
		System.out.println("config server stand-in on port 80");
	}
}
