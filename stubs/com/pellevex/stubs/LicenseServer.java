// Stand-in for the licence server, the outside machine at https://licensing.example that
// LicenseRequest and UnlockCodeRequest ask. Start: java -cp target/classes
// com.pellevex.stubs.LicenseServer [port, default 8443], then run the app with
// -Dvideocoach.license.server=http://127.0.0.1:8443 (plain HTTP).
// It always refuses, on 127.0.0.1: GET /api/<app>/license.php?i=..&t=..&r=.. answers status 1
// (licence expired) with i and r echoed, d 0 and n the time now in seconds; GET
// /api/<app>/unlockcode.php?c=..&t=..&r=..&i=.. answers status 1 (unlock code not found) with c
// and r echoed. It signs nothing and holds no key: h is always empty.
package com.pellevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LicenseServer {
	private static final int STATUS_REFUSED = 1;

	private final int port;
	private HttpServer server;

	public LicenseServer(int port) {
		this.port = port;
	}

	/** Binds 127.0.0.1 on the port given (0: any free one) and returns the bound port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = null;
		int status = 404;
		try {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			if (!"GET".equals(exchange.getRequestMethod()))
				status = 405;
			else if (path.matches("/api/[^/]+/license\\.php")) {
				status = 400;
				if (query.containsKey("i") && query.containsKey("r"))
					body = "{\"s\":" + STATUS_REFUSED + ",\"i\":" + quote(query.get("i")) + ",\"d\":0,\"n\":"
							+ System.currentTimeMillis() / 1000 + ",\"r\":" + quote(query.get("r")) + ",\"h\":\"\"}";
			} else if (path.matches("/api/[^/]+/unlockcode\\.php")) {
				status = 400;
				if (query.containsKey("c") && query.containsKey("r"))
					body = "{\"s\":" + STATUS_REFUSED + ",\"c\":" + quote(query.get("c")) + ",\"r\":"
							+ quote(query.get("r")) + ",\"h\":\"\"}";
			}
		} catch (IllegalArgumentException e) {
			status = 400;
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (body != null) {
			status = 200;
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int pos = pair.indexOf('=');
				if (pos > 0)
					query.put(URLDecoder.decode(pair.substring(0, pos), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(pos + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	private static String quote(String value) {
		StringBuilder json = new StringBuilder("\"");
		for (char ch : value.toCharArray()) {
			if (ch == '"' || ch == '\\')
				json.append('\\').append(ch);
			else if (ch < 0x20)
				json.append(String.format("\\u%04x", (int) ch));
			else
				json.append(ch);
		}
		return json.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		int bound = server.start();
		System.out.println("Licence server stand-in (always refuses): http://127.0.0.1:" + bound);
	}
}
