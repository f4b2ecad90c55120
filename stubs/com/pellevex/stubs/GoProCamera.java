// Stand-in for the GoPro camera, the outside machine whose HTTP server (10.5.5.9:8080) streams
// HLS to LiveStreamEncoder. Start: java -cp target/classes com.pellevex.stubs.GoProCamera
// <folder> [port, default 8080], then run the app with -Dvideocoach.gopro.host=127.0.0.1.
// On 127.0.0.1 it serves GET /live/amba.m3u8 and GET /live/<segment> from the folder, as the files
// stand at each request (a caller advances the stream by rewriting the playlist there): 404 when
// missing, 403 for a path that leaves the folder. The playlist is read with "\n" line ends.
package com.pellevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class GoProCamera {
	private final Path folder;
	private final int port;
	private HttpServer server;

	public GoProCamera(File folder, int port) {
		this.folder = folder.toPath().toAbsolutePath().normalize();
		this.port = port;
	}

	/** Binds 127.0.0.1 on the port given (0: any free one) and returns the bound port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/live/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/live/".length());
		Path file = folder.resolve(name).normalize();
		byte[] body = null;
		int status;
		if (!"GET".equals(exchange.getRequestMethod()))
			status = 405;
		else if (!file.startsWith(folder))
			status = 403;
		else if (!Files.isRegularFile(file))
			status = 404;
		else {
			body = Files.readAllBytes(file);
			status = 200;
		}
		if (body != null)
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".m3u8")
					? "application/vnd.apple.mpegurl" : "application/octet-stream");
		exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null)
				out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: GoProCamera <folder with amba.m3u8 and segments> [port]");
			System.exit(2);
		}
		GoProCamera camera = new GoProCamera(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		int bound = camera.start();
		System.out.println("GoPro stand-in: http://127.0.0.1:" + bound + "/live/amba.m3u8 from " + args[0]);
	}
}
