// Stand-in for the licence server, the outside machine at https://licensing.example that
// LicenseRequest and UnlockCodeRequest ask. Start: java -cp target/classes
// com.pellevex.stubs.LicenseServer [port, default 8443], then run the app with
// -Dvideocoach.license.server=http://127.0.0.1:8443 (plain HTTP).
// It always refuses, on 127.0.0.1: GET /api/<app>/license.php?i=..&t=..&r=.. answers status 1
// (licence expired) with i and r echoed, d 0 and n the time now in seconds; GET
// /api/<app>/unlockcode.php?c=..&t=..&r=..&i=.. answers status 1 (unlock code not found) with c
// and r echoed. It signs nothing and holds no key: h is always empty.
package com.pellevex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LicenseServer extends HttpStandIn {
	private static final int STATUS_REFUSED = 1;

	public LicenseServer(int port) {
		super(port, "/api/");
	}

	@Override
	int answer(URI uri, ByteArrayOutputStream out) {
		String path = uri.getPath();
		String body;
		Map<String, String> query;
		try {
			query = parseQuery(uri.getRawQuery());
		} catch (IllegalArgumentException e) {
			return 400;
		}
		if (path.matches("/api/[^/]+/license\\.php")) {
			if (!query.containsKey("i") || !query.containsKey("r"))
				return 400;
			body = "{\"s\":" + STATUS_REFUSED + ",\"i\":" + quote(query.get("i")) + ",\"d\":0,\"n\":"
					+ System.currentTimeMillis() / 1000 + ",\"r\":" + quote(query.get("r")) + ",\"h\":\"\"}";
		} else if (path.matches("/api/[^/]+/unlockcode\\.php")) {
			if (!query.containsKey("c") || !query.containsKey("r"))
				return 400;
			body = "{\"s\":" + STATUS_REFUSED + ",\"c\":" + quote(query.get("c")) + ",\"r\":"
					+ quote(query.get("r")) + ",\"h\":\"\"}";
		} else
			return 404;
		out.writeBytes(body.getBytes(StandardCharsets.UTF_8));
		return 200;
	}

	@Override
	String contentType(URI uri) {
		return "application/json; charset=utf-8";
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
