// Stand-in for the GoPro camera, the outside machine whose HTTP server (10.5.5.9:8080) streams
// HLS to LiveStreamEncoder. Start: java -cp target/classes com.pellevex.stubs.GoProCamera
// <folder> [port, default 8080], then run the app with -Dvideocoach.gopro.host=127.0.0.1.
// On 127.0.0.1 it serves GET /live/amba.m3u8 and GET /live/<segment> from the folder, as the files
// stand at each request (a caller advances the stream by rewriting the playlist there): 404 when
// missing, 403 for a path that leaves the folder. The playlist is read with "\n" line ends.
package com.pellevex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public class GoProCamera extends HttpStandIn {
	private final Path folder;

	public GoProCamera(File folder, int port) {
		super(port, "/live/");
		this.folder = folder.toPath().toAbsolutePath().normalize();
	}

	@Override
	int answer(URI uri, ByteArrayOutputStream body) throws IOException {
		Path file = folder.resolve(uri.getPath().substring("/live/".length())).normalize();
		if (!file.startsWith(folder))
			return 403;
		if (!Files.isRegularFile(file))
			return 404;
		body.write(Files.readAllBytes(file));
		return 200;
	}

	@Override
	String contentType(URI uri) {
		return uri.getPath().endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream";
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
