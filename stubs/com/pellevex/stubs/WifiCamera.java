// Stand-in for the Wi-Fi Direct camera, the outside machine (192.168.49.1, UDP port 9540) whose
// stream WifiCamEncoder reads. Start: java -cp target/classes com.pellevex.stubs.WifiCamera <folder>
// <width> <height> <bitRate> [profile, default 1] [frameRate, default 30] [port, default 9540],
// the folder holding sps.bin, pps.bin and the frames (every other file, sorted by name), then run
// the app with -Dvideocoach.wificam.host=127.0.0.1.
// On 127.0.0.1, a hello datagram (one byte 0) is answered with the stream header (an
// ObjectOutputStream: mime, width, height, bit rate, profile, SPS, PPS) in one datagram; then the
// frames go to that sender in a loop at the frame rate until a bye datagram (one byte 1) from its
// host or stop(). Each frame is split into datagrams of at most 64512 + 5 bytes: a flags byte
// (bit 1 first packet, bit 0 more follow), on the first packet then the frame size, the frame id
// and the timestamp in microseconds, then the payload. WifiCamEncoder hands the frame id on as the
// sample flag, so it carries 1 (key frame) for a frame with an IDR slice (Annex B), else 0.
package com.pellevex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiCamera {
	private static final int MAX_DATAGRAM = 64512 + 5;
	private static final int FIRST_HEAD = 1 + 4 + 4 + 8;

	private final int port;
	private final byte[] header;
	private final List<byte[]> frames;
	private final int[] frameIds;
	private final float frameRate;
	private DatagramSocket socket;
	private Thread receiver;
	private Thread sender;
	private InetSocketAddress client;
	private int nextFrame;

	public WifiCamera(int port, int width, int height, int bitRate, int profile, byte[] sps, byte[] pps,
			List<byte[]> frames, float frameRate) throws IOException {
		this.port = port;
		this.frames = new ArrayList<byte[]>(frames);
		this.frameRate = frameRate;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject("video/avc");
		out.writeInt(width);
		out.writeInt(height);
		out.writeInt(bitRate);
		out.writeInt(profile);
		out.writeInt(sps.length);
		out.write(sps);
		out.writeInt(pps.length);
		out.write(pps);
		out.flush();
		header = bytes.toByteArray();
		frameIds = new int[frames.size()];
		for (int i = 0; i < frameIds.length; i++)
			frameIds[i] = hasIdrSlice(frames.get(i)) ? 1 : 0;
	}

	/** Binds 127.0.0.1 on the port given (0: any free one) and returns the bound port. */
	public int start() throws IOException {
		final DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		socket = s;
		receiver = new Thread(() -> receive(s), "WifiCamera-receive");
		sender = new Thread(() -> send(s), "WifiCamera-send");
		receiver.start();
		sender.start();
		return s.getLocalPort();
	}

	public void stop() {
		if (socket == null)
			return;
		socket.close();
		sender.interrupt();
		try {
			receiver.join();
			sender.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		socket = null;
	}

	private void receive(DatagramSocket s) {
		byte[] buffer = new byte[MAX_DATAGRAM];
		while (!s.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				s.receive(packet);
				if (packet.getLength() != 1)
					continue;
				synchronized (this) {
					if (buffer[0] == 0) {
						s.send(new DatagramPacket(header, header.length, packet.getSocketAddress()));
						client = (InetSocketAddress) packet.getSocketAddress();
						nextFrame = 0;
					} else if (buffer[0] == 1 && client != null && client.getAddress().equals(packet.getAddress())) {
						client = null;
					}
				}
			} catch (IOException e) {
				if (!s.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void send(DatagramSocket s) {
		long intervalNs = (long) (1e9 / frameRate);
		long next = System.nanoTime();
		long sent = 0;
		while (!s.isClosed()) {
			long waitNs = next - System.nanoTime();
			try {
				if (waitNs > 0)
					Thread.sleep(waitNs / 1000000, (int) (waitNs % 1000000));
			} catch (InterruptedException e) {
				return;
			}
			next += intervalNs;
			synchronized (this) {
				if (client == null || frames.isEmpty())
					continue;
				try {
					sendFrame(s, client, frames.get(nextFrame), frameIds[nextFrame], (long) (sent * 1e6 / frameRate));
				} catch (IOException e) {
					if (!s.isClosed())
						e.printStackTrace();
				}
				nextFrame = (nextFrame + 1) % frames.size();
				sent++;
			}
		}
	}

	private static void sendFrame(DatagramSocket s, SocketAddress to, byte[] frame, int frameId, long timestampUs)
			throws IOException {
		int offset = 0;
		do {
			boolean first = offset == 0;
			int head = first ? FIRST_HEAD : 1;
			int length = Math.min(frame.length - offset, MAX_DATAGRAM - head);
			boolean more = offset + length < frame.length;
			ByteBuffer packet = ByteBuffer.allocate(head + length);
			packet.put((byte) ((first ? 2 : 0) | (more ? 1 : 0)));
			if (first)
				packet.putInt(frame.length).putInt(frameId).putLong(timestampUs);
			packet.put(frame, offset, length);
			s.send(new DatagramPacket(packet.array(), packet.position(), to));
			offset += length;
		} while (offset < frame.length);
	}

	private static boolean hasIdrSlice(byte[] frame) {
		for (int i = 2; i + 1 < frame.length; i++)
			if (frame[i] == 1 && frame[i - 1] == 0 && frame[i - 2] == 0 && (frame[i + 1] & 0x1f) == 5)
				return true;
		return false;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("usage: WifiCamera <folder with sps.bin, pps.bin, frames> <width> <height> <bitRate>"
					+ " [profile] [frameRate] [port]");
			System.exit(2);
		}
		File folder = new File(args[0]);
		File[] files = folder.listFiles();
		if (files == null)
			throw new IOException("not a folder: " + folder);
		Arrays.sort(files);
		List<byte[]> frames = new ArrayList<byte[]>();
		for (File file : files)
			if (file.isFile() && !file.getName().equals("sps.bin") && !file.getName().equals("pps.bin"))
				frames.add(Files.readAllBytes(file.toPath()));
		WifiCamera camera = new WifiCamera(args.length > 6 ? Integer.parseInt(args[6]) : 9540,
				Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]),
				args.length > 4 ? Integer.parseInt(args[4]) : 1,
				Files.readAllBytes(new File(folder, "sps.bin").toPath()),
				Files.readAllBytes(new File(folder, "pps.bin").toPath()),
				frames, args.length > 5 ? Float.parseFloat(args[5]) : 30);
		int bound = camera.start();
		System.out.println("Wi-Fi camera stand-in: udp 127.0.0.1:" + bound + ", " + frames.size() + " frames");
	}
}
