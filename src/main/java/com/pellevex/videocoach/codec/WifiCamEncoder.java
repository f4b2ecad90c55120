/*
 * Acts as an Encoder whose frames come already encoded from a camera over a Wi-Fi Direct UDP link
 * rather than from a local codec. start() launches UdpReceiver. That thread waits for the link,
 * sends a one-byte hello, and parses the reply as a serialized stream header that fills the width,
 * height, bit rate, profile and MediaFormat fields. It then reassembles multi-packet frames and
 * posts each one, plus the initial frame info, to EncoderListener on the constructing thread's
 * looper. stop() flags the receiver and joins it, after which the thread sends a one-byte goodbye.
 */
package com.pellevex.videocoach.codec;

import android.content.Context;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.Surface;

import com.pellevex.videocoach.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class WifiCamEncoder implements Encoder {
    private Context context;

    private EncoderListener callback;
    /**
     * Created without a looper argument, so it binds to the constructing thread, which must have a
     * looper. All listener callbacks run on that thread.
     */
    private Handler handler;
    private UdpReceiver receiver;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private int width;
    private int height;
    private int bitRate;
    private int profile;
    /**
     * Written by the receiver thread in parseHeader; null until a header parses and after a failed
     * parse.
     */
    private MediaFormat format;
    private final int defaultBitRate = 2048000;
    private final int defaultFrameRate = 30;
    private int frameRate = 30;


    public WifiCamEncoder(Context context, EncoderListener callback) {
        this.bitRate = defaultBitRate;
        this.frameRate = defaultFrameRate;
        this.context = context;
        this.callback = callback;
        this.handler = new Handler();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    /**
     * Counts the link as up only when the SSID contains "DIRECT-" and the active network reports
     * itself connected. The receiver polls this before every receive.
     */
    private boolean isWifiDirectConnected() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();
        boolean infoConnected =  false;
        if (info != null) {
            infoConnected = info.isConnected();
        }
        return wifiInfo.getSSID().contains("DIRECT-") && infoConnected;
    }
    @Override
    public int getCapabilities() {
        return 0;
    }

    @Override
    public void start(CircularBuffer buffer) {
        receiver = new UdpReceiver();
        receiver.start();
    }

    @Override
    public void feedData(byte[] bytes, long timeout) {

    }

    @Override
    public Surface getInputSurface() {
        return null;
    }

    @Override
    public int getBitRate() {
        return bitRate;
    }

    @Override
    public float getFrameRate() {
        return frameRate;
    }

    @Override
    public void stop() {
        // join() waits for the receiver to see the flag, which can take up to one 3000 ms receive
        // timeout, and then to send its goodbye.
        try {
            receiver.requestStop();
            receiver.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {

    }

    private class UdpReceiver extends Thread {

        private volatile boolean stopRequested;
        private DatagramSocket socket;
        private ByteBuffer frameBuffer;
        private int frameId;
        private long timestamp;

        public UdpReceiver() {
            setName("WiFiCamEncoder");
        }

        /**
         * Copies 8 bytes from offset and reads them in ByteBuffer's default big-endian order.
         */
        private long readTimestamp(byte[] data, int offset) {
            ByteBuffer buffer = ByteBuffer.allocate(8 * 8);
            buffer.put(data, offset, 8);
            buffer.flip();//need flip
            return buffer.getLong();
        }

        private void requestStop() {
            stopRequested = true;
        }
        /**
         * Returns false when the header can't be read: no format and no stream are known then.
         */
        private boolean parseHeader(byte[] data) {
            format = new MediaFormat();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            ObjectInput objectInput = null;
            try {
                // Resolving only String, and rejecting proxies, limits the stream to the one
                // object the header needs; any other class aborts the parse as an IOException.
                objectInput = new ObjectInputStream(byteArrayInputStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        if (String.class.getName().equals(desc.getName())) {
                            return super.resolveClass(desc);
                        }
                        throw new InvalidClassException(desc.getName(), "unexpected class in header");
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces)
                            throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("proxy", "unexpected class in header");
                    }
                };
                // Field order must match the sender: MIME string, then width, height, bit rate,
                // profile, then length-prefixed SPS and PPS.
                String mime = (String) objectInput.readObject();
                width = objectInput.readInt();
                height = objectInput.readInt();
                bitRate = objectInput.readInt();
                profile = objectInput.readInt();
                int spsLength =objectInput.readInt();
                // A length above the packet size cannot be satisfied, so it is rejected before
                // allocating.
                if (spsLength < 0 || spsLength > data.length)
                    throw new IOException("bad sps length " + spsLength);
                byte[] csd0 = new byte[spsLength];
                objectInput.read(csd0, 0, spsLength);
                int ppsLength =objectInput.readInt();
                if (ppsLength < 0 || ppsLength > data.length)
                    throw new IOException("bad pps length " + ppsLength);
                byte[] csd1 = new byte[ppsLength];
                objectInput.read(csd1, 0, ppsLength);
                // Only MIME, size and the two codec-specific-data buffers go into the format; bit
                // rate and profile stay in fields for onFrameInfo.
                format.setString(MediaFormat.KEY_MIME, mime);
                format.setInteger(MediaFormat.KEY_HEIGHT, height);
                format.setInteger(MediaFormat.KEY_WIDTH, width);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
                return true;
            } catch (IOException e) {
                e.printStackTrace();

            } catch (ClassNotFoundException e) {
                e.printStackTrace();

            } finally {
                if (objectInput != null) {
                    try {
                        objectInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        byteArrayInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached after any caught exception, so getOutputFormat returns null when the header
            // failed.
            format = null;
            return false;
        }

        /**
         * Reads 4 bytes at offset as a big-endian int.
         */
        private int readInt(byte[] data, int offset) {
            ByteBuffer buffer = ByteBuffer.allocate(4 * 8);
            buffer.put(data, offset, 4);
            buffer.flip();//need flip
            return buffer.getInt();
        }
        @Override
        public void run() {
            // Sized to the largest packet plus 5 bytes; the same array is reused for every
            // receive.
            byte[] inBuf = new byte[64512 + 5];//data package
            boolean condition = true;
            try {
                InetAddress IPAddress = InetAddress.getByName(System.getProperty("videocoach.wificam.host", "192.168.49.1"));
                socket = new DatagramSocket();
                // Each receive waits at most 3000 ms, which bounds how long stop flags and link
                // checks go unchecked.
                socket.setSoTimeout(3000);
                byte[] sendData = new byte[1];
                sendData[0] = 0; //hello
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, 9540);
                //handshake
                while (!stopRequested && !isWifiDirectConnected()) {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!stopRequested) {
                    socket.send(sendPacket);
                    DatagramPacket receivePacket = new DatagramPacket(inBuf, inBuf.length);
                    // Resends the hello after each timeout until a reply arrives. If no link is
                    // up, this loop spins without sleeping.
                    while (!stopRequested) {
                        if (isWifiDirectConnected()) {
                            try {
                                socket.receive(receivePacket);
                                break;
                            } catch (SocketTimeoutException ste) {
                                ste.printStackTrace();
                                if (isWifiDirectConnected()) {
                                    socket.send(sendPacket);
                                }
                            }
                        }
                    }
                    // getData() returns the whole shared buffer, so the header is parsed from
                    // inBuf past the packet length too.
                    if (parseHeader(receivePacket.getData()))
                        handler.post(new Runnable() {
                            // Copies the fields at post time, so later writes by the receiver do
                            // not change what the callback sees.
                            private int width = WifiCamEncoder.this.width;
                            private int height = WifiCamEncoder.this.height;
                            private int bitRate = WifiCamEncoder.this.bitRate;
                            private int profile = WifiCamEncoder.this.profile;
                            @Override
                            public void run() {
                                callback.onFrameInfo(width, height, bitRate, profile);
                            }
                        });
                }

                DatagramPacket receivePacket;
                // 0: resynchronize, 1: wait for a frame start packet, 2: receiving frames
                int syncState = 1;
                while(!stopRequested) {
                    receivePacket = new DatagramPacket(inBuf, inBuf.length);
                    condition = true;
                    int packetNumber = 0;
                    // Each pass of this inner loop consumes one packet, and the loop ends when a
                    // packet clears the more-packets bit, so one outer pass builds at most one
                    // frame.
                    while(condition) {
                        if (stopRequested) {
                            break;
                        }
                        try {
                            if (isWifiDirectConnected()) {
                                socket.receive(receivePacket);
                                // After a resync, the first packet received is thrown away and the
                                // state moves to waiting for a frame start.
                                if (syncState <= 0) {
                                    frameBuffer = null;
                                    syncState = 1;
                                    continue;
                                }
                            } else {
                                frameBuffer = null;
                                syncState = 0;
                                continue;
                            }
                            byte[] data = receivePacket.getData();
                            // bit 0: more packets of this frame follow
                            condition = (data[0] & 0x00000001) == 0x00000001;
                            // Bit 1 marks the first packet of a frame.
                            boolean beginFrameFlag = (data[0] & 0x00000002) == 0x00000002;
                            // Until a begin packet arrives, each other packet ends the inner loop
                            // with no frame to post. After that the state stays at 2, so the next
                            // frame's first packet is read as a header without checking the flag.
                            if (syncState == 1) {
                                if (!beginFrameFlag) {
                                    break;
                                }
                                packetNumber = 0;
                                syncState = 2;
                            }
                            // The first packet holds 1 flag byte, a 4-byte frame size, a 4-byte
                            // frame id and an 8-byte timestamp, and the payload starts at byte 17.
                            if (packetNumber == 0) {
                                int frameSize = readInt(data, 1);
                                // 512 << 10 is 524288 bytes. A size outside 1..524288 forces a
                                // resync instead of allocating.
                                if (!(frameSize > 0 && frameSize <= 512 << 10)) {
                                    Logger.error("WebCamEncoder","udp packet received with wrong length : " + frameSize);
                                    syncState = 0;
                                    break;
                                }
                                frameBuffer = ByteBuffer.allocateDirect(frameSize);
                                frameId = readInt(data, 1 + 4);
                                timestamp = readTimestamp(data, 1 + 4 + 4);
                                // Payload length is the packet length minus the 17 header bytes;
                                // continuation packets carry it after the single flag byte.
                                frameBuffer.put(data, 1 + 4 + 4 + 8, receivePacket.getLength() - (1 + 4 + 4 + 8));
                            } else  {
                                // If the frame holds more bytes than its announced size, put()
                                // throws BufferOverflowException, which the RuntimeException catch
                                // turns into a resync.
                                frameBuffer.put(data, 1, receivePacket.getLength() - 1);
                            }
                            packetNumber++;
                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                            frameBuffer = null;
                            if (isWifiDirectConnected()) {
                                socket.send(sendPacket);
                            }
                            syncState = 1;
                        } catch (SocketException e) {
                            e.printStackTrace();
                            frameBuffer = null;
                            syncState = 0;
                        } catch (IOException e) {
                            e.printStackTrace();
                            frameBuffer = null;
                            syncState = 0;
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            frameBuffer = null;
                            syncState = 0;
                        }
                    }

                    // Rewinds to position 0 rather than flipping, so the listener sees the
                    // buffer's full capacity as remaining.
                    if (frameBuffer != null) {
                        frameBuffer.position(0);
                        handler.post(new Runnable() {
                            private ByteBuffer buffer = frameBuffer;
                            private int frameId = UdpReceiver.this.frameId;
                            private long timestamp = UdpReceiver.this.timestamp;
                            @Override
                            public void run() {
                                callback.onBufferReady(buffer, frameId, timestamp);
                            }
                        });
                        // Nulled after posting, so the next frame allocates a fresh buffer and the
                        // posted one is never written again.
                        frameBuffer = null;
                    }

                }
                // The goodbye goes out on a new socket, carrying a single byte 1 to the same host
                // and port as the hello.
                socket.close();
                socket.disconnect();
                socket = new DatagramSocket();
                sendData = new byte[1];
                sendData[0] = 1; //bye
                sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, 9540);
                socket.send(sendPacket);
                socket.close();
                socket.disconnect();

            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes whichever socket is current when an exception skips the normal shutdown
                // sequence.
                if (socket != null)
                    socket.close();
            }
        }
    }

    @Override
    public MediaFormat getOutputFormat() {
        return format;
    }
}
