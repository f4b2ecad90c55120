// Base of the HTTP stand-ins (GoProCamera, LicenseServer): a server on 127.0.0.1 that answers
// GET requests under one path prefix, and 405 to any other method.
package com.pellevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

abstract class HttpStandIn {
	private final int port;
	private final String prefix;
	private HttpServer server;

	HttpStandIn(int port, String prefix) {
		this.port = port;
		this.prefix = prefix;
	}

	/** Binds 127.0.0.1 on the port given (0: any free one) and returns the bound port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(prefix, this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** Answers a GET of uri: returns the status and, for 200, writes the body to body. */
	abstract int answer(URI uri, ByteArrayOutputStream body) throws IOException;

	abstract String contentType(URI uri);

	private void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int status = 405;
		if ("GET".equals(exchange.getRequestMethod()))
			status = answer(exchange.getRequestURI(), body);
		if (status == 200)
			exchange.getResponseHeaders().set("Content-Type", contentType(exchange.getRequestURI()));
		exchange.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
		try (OutputStream out = exchange.getResponseBody()) {
			body.writeTo(out);
		}
	}
}
