/*
 * Picks an H.264 encoder, sizes its bit rate from the highest AVC level the encoder reports and
 * from the frame area, then configures and starts it in the constructor, recording the outcome as
 * a status code (0 success, 1 no usable color format, 2 creation threw, 3 configure, surface
 * creation or start threw, 4 no encoder found). start spawns a Looper thread that does all later
 * codec input and output, and feedData posts each preview frame to it as a message with the 64-bit
 * timestamp split across two int arguments. For each frame message that thread queues the
 * converted NV21 frame (buffer mode only), then drains every ready output packet into the
 * CircularBuffer. In buffer mode it also turns codec config data into csd-0/csd-1. Calls must go
 * constructor, start, feedData, then stop, which shuts the thread down and joins it before
 * stopping and releasing the codec.
 */
package com.pellevex.videocoach.codec;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.pellevex.videocoach.activities.VideoActivity;
import com.pellevex.videocoach.util.AnalyticsTracker;
import com.pellevex.videocoach.util.DeviceFlags;
import com.pellevex.videocoach.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * H.264 encoder that hands its encoded packets to a {@link CircularBuffer}.
 * <p>
 * In texture mode the encoder reads its input from an input Surface; otherwise NV21 preview
 * frames are converted to the codec's color format and queued as input buffers.
 */
@TargetApi(18)
public class CircularEncoder implements Encoder {
    private static final String TAG = "CircularEncoder";
    
    private EncoderThread encoderThread;
    /**
     * Created in the constructor and passed to configure; in buffer mode parseCodecConfig later
     * adds csd-0 and csd-1 to this same object and hands it back as the thread's output format.
     */
    private MediaFormat format;
    private boolean mirrored;
    private FrameListener listener;
    /**
     * Set only in texture mode, after configure and before start; null in buffer mode.
     */
    private Surface inputSurface;
    private int bitRate;
    /**
     * COLOR_FormatSurface in texture mode, otherwise the first of the four handled YUV formats
     * that the codec lists; the encoder thread uses it to pick the NV21 conversion.
     */
    private int colorFormat;
    private MediaCodec codec;
    private Context context;
    /**
     * Result code returned by getCapabilities; stays 0 only if the codec was found, configured and
     * started.
     */
    private int status;
    private int width;
    private int height;

    /**
     * Callback function definitions.  CircularEncoder caller must provide one.
     */
    public interface FrameListener {
        /**
         * Called after a preview frame has been handed to the encoder (buffer mode only).
         */
        void onFrameRequested();

        /**
         * Called instead of draining the encoder on the frame after a drain failed.
         */
        void onFlush();
    }

    /**
     * Creates and configures the encoder; in texture mode also prepares the input Surface.
     *
     * @param context The VideoActivity that owns the encoder.
     * @param videoWidth Width of encoded video, in pixels.
     * @param videoHeight Height of encoded video, in pixels.
     * @param frameRate Expected frame rate.
     * @param videoQuality 0 for the lower bit rate, anything else for the higher one.
     * @param videoMirrored Whether preview frames are mirrored during color conversion.
     * @param videoListener Receives frame callbacks from the encoder thread.
     */
    public CircularEncoder(Context context, int videoWidth, int videoHeight, int frameRate, 
            int videoQuality, boolean videoMirrored, FrameListener videoListener) {
        this.context = context;
        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        mirrored = videoMirrored;
        listener = videoListener;
        width = videoWidth;
        height = videoHeight;
        status = 0;
        
        MediaCodecInfo encoderInfo = null;
        String name = "not set";
        try {
            
            // A context that is not a VideoActivity makes this cast throw, which the catch below
            // turns into status 2.
            boolean chooseCodecByType = ((VideoActivity) context).isTextureMode();
            
            codec = createCodec(chooseCodecByType);
            if (chooseCodecByType) {
                name = codec.getName();
                encoderInfo = codec.getCodecInfo();
            } else {
                // In buffer mode the codec info comes from findEncoderInfo, whose list scan uses
                // the same rules as createCodec and so stops at the same entry.
                encoderInfo = findEncoderInfo(chooseCodecByType);
                name = "not set";
            }
            } catch(Exception e) {
            Logger.error(TAG, "createEncoder failed. codec name=" + name + "," + Build.BRAND + "," + Build.DEVICE);
            AnalyticsTracker.trackEvent(context, "createEncoder failed:", "codecName=" + name);
            status = 2;
            return;
        }
        
        if(codec == null) {
            Logger.error(TAG, "Encoder not found !");
            status = 4;
            AnalyticsTracker.trackScreen(context, "Encoder not found:");
        } else {
            Logger.debug(TAG, "Encoder found: " + name);
            
            // A null encoderInfo makes getProfileLevels swallow the exception and return null,
            // which gives the 2000*1024 default.
            bitRate = calcBitRate(getProfileLevels(encoderInfo, MediaFormat.MIMETYPE_VIDEO_AVC), videoWidth, videoHeight, videoQuality);
            
            if (((VideoActivity) context).isTextureMode()) {
                colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
            } else {
                // Find a color profile that the codec supports
                colorFormat = selectColorFormat(encoderInfo, MediaFormat.MIMETYPE_VIDEO_AVC);
                // Status 1 returns with the codec created but never configured; stop still
                // releases it but skips codec.stop because status is not 0.
                if(colorFormat == -1) {
                    status = 1;
                    return;
                }
            }
            
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // One key frame per second of video.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // seconds
            Logger.debug(TAG, "format: " + format);
    
            // Configure the encoder; in texture mode it takes its input from a Surface.
            try {
                // The input Surface can only be created between configure and start, so this order
                // must stay.
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                if (((VideoActivity) context).isTextureMode()) {
                    inputSurface = codec.createInputSurface();
                }
                codec.start();
                } catch(Exception e) {
                Logger.error(TAG, "configure failed. codec name=" + name + ",colorfmt=" + colorFormat + ",bitrate=" + bitRate + "," + Build.BRAND + "," + Build.DEVICE);
                AnalyticsTracker.trackEvent(context, "configure failed: ", "codecName=" + name + ", colorfmt=" + colorFormat + ", bitrate=" + bitRate);
                status = 3;
            }
        }
    }
    
    /**
     * Lets callers predict the bit rate without building an encoder; any failure, or no encoder
     * found, falls back to 2000*1024 = 2048000 bits per second.
     */
    public static int estimateBitRate(int videoWidth, int videoHeight, boolean chooseCodecByType, int videoQuality) {
        int result;
        try {
            MediaCodecInfo encoderInfo = findEncoderInfo(chooseCodecByType);
            if (encoderInfo != null) {
                MediaCodecInfo.CodecProfileLevel[] profileLevels = getProfileLevels(encoderInfo, MediaFormat.MIMETYPE_VIDEO_AVC);
                result = calcBitRate(profileLevels, videoWidth, videoHeight, videoQuality);
            } else {
                result = 2000 * 1024;
            } 
        } catch(Exception e) {
            result = 2000 * 1024;
        }
        return result;
    }
    
    /**
     * Caps a size-and-quality target by a ceiling tied to the highest AVC level listed; a null
     * array returns 2000*1024, and an empty one leaves the level at AVCLevel1, giving 64*1024.
     */
    private static int calcBitRate(MediaCodecInfo.CodecProfileLevel[] profileLevels, 
            int videoWidth, int videoHeight, int videoQuality) {
        int originalBitRate, videoBitRate;
        if (profileLevels != null) {
            // Taking the numeric maximum works because the AVCLevel constants grow with the level.
            int maxProfileLevel = CodecProfileLevel.AVCLevel1;
            int profileLevelsCount = profileLevels.length;
            for (int i=0; i<profileLevelsCount; i++) {
                if (profileLevels[i].level > maxProfileLevel) {
                    maxProfileLevel = profileLevels[i].level;
                }
            }
            
            // Levels above AVCLevel22 fall into the default ceiling of 10000*1024.
            switch(maxProfileLevel) {
            case CodecProfileLevel.AVCLevel1:
                originalBitRate = 64*1024;
                break;
            case CodecProfileLevel.AVCLevel1b:
                originalBitRate = 128*1024;
                break;
            case CodecProfileLevel.AVCLevel11:
                originalBitRate = 192*1024;
                break;
            case CodecProfileLevel.AVCLevel12:
                originalBitRate = 384*1024;
                break;
            case CodecProfileLevel.AVCLevel13:
                originalBitRate = 768*1024;
                break;
            case CodecProfileLevel.AVCLevel2:
                originalBitRate = 2000*1024;
                break;
            case CodecProfileLevel.AVCLevel21:
                originalBitRate = 4000*1024;
                break;
            case CodecProfileLevel.AVCLevel22:
                originalBitRate = 4000*1024;
                break;
            default:
                originalBitRate = 10000 * 1024;
            }
    
            // Example: 1280x720 is 921600 pixels, which hits the middle band; quality 1 asks for
            // 4000*1024, and a level-2 codec caps that at 2000*1024.
            int x = videoWidth * videoHeight;
            // 640x360 and smaller get 2000*1024 whatever the quality; only larger frames use
            // videoQuality to pick between two targets.
            if (x <= (640*360)) {
                videoBitRate = 2000*1024;
                videoBitRate = Math.min(originalBitRate, videoBitRate);
            } else if (x <= (1280*720)) {
                if (videoQuality == 0) {
                    videoBitRate = 2000*1024;
                } else {
                    videoBitRate = 4000*1024;
                }
                videoBitRate = Math.min(originalBitRate, videoBitRate);
            } else {
                if (videoQuality == 0) {
                    videoBitRate = 4000*1024;
                } else {
                    videoBitRate = 8000*1024;
                }
                videoBitRate = Math.min(originalBitRate, videoBitRate);
            }
            return videoBitRate;
        } else {
            return 2000 * 1024;
        }
    }

    /**
     * Returns null when no entry matches in list-scan mode; the constructor reports that as status
     * 4. Type mode leaves the choice to MediaCodec.createEncoderByType.
     */
    private static MediaCodec createCodec(boolean chooseCodecByType) throws IOException {
		MediaCodec codec = null;
        if(chooseCodecByType == false) {
            boolean foundCodec = false;
            
            MediaCodecInfo codecInfo = null;
            
            int numCodecs = MediaCodecList.getCodecCount();
            // Stops at the first encoder entry that either has the exact name checked below or
            // lists the AVC MIME type.
            for (int i = 0; i < numCodecs && !foundCodec; i++) {
                codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!codecInfo.isEncoder()) {
                    continue;
                }
                
                String codecName = codecInfo.getName();
                // A name match is accepted without looking at the entry's supported types.
                if (codecName.equalsIgnoreCase("OMX.SEC.AVC.Encoder")) {
                    foundCodec = true;
                    break;
                }
                
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length && !foundCodec; j++) {
                    if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        foundCodec = true;
                        break;
                    }
                }
            }
            
            // codecInfo still holds the entry at which the scan stopped, so this creates that very
            // codec.
            if (foundCodec) {
                codec = MediaCodec.createByCodecName(codecInfo.getName());
            }
        } else {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
		return codec;
	}

    /**
     * Accepts only the four YUV layouts that convertColorFormat has a dedicated conversion for.
     */
    private boolean isSupportedColorFormat(int colorFormat) {
        boolean result;
        switch(colorFormat) {
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
        case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
        case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
            result = true;
            break;
        default:
            result = false;
        }
        return result;
    }

    /**
     * Answers true whenever it cannot check: below API 21, on any exception, or when no AVC
     * capabilities come back.
     */
    @TargetApi(21) 
    public static boolean isHardwareSizeSupported(Camera.Size size) {
        boolean result = true;
        if (DeviceFlags.atLeastApi21) {
            try {
                MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo codecInfo = codec.getCodecInfo();
                CodecCapabilities cap = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (cap != null) {
                    result = cap.getVideoCapabilities().isSizeSupported(size.width, size.height);
                    codec.release();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null if the capabilities lookup throws, for example when the codec does not handle
     * mimeType.
     */
    private int[] getColorFormats(MediaCodecInfo codecInfo, String mimeType) {
        int[] result = null;
        try {
            CodecCapabilities cap = codecInfo.getCapabilitiesForType(mimeType);
            result = cap.colorFormats;
        } catch(Exception e) {
        }
        return result;
    }
    
    /**
     * Same scan as createCodec but returns the MediaCodecInfo; in type mode it creates a throwaway
     * encoder only to read its info, then releases it.
     */
    private static MediaCodecInfo findEncoderInfo(boolean chooseCodecByType) throws IOException {
        MediaCodecInfo encoderInfo = null;
        if(chooseCodecByType == false) {
            boolean foundCodec = false;
            MediaCodecInfo codecInfo = null;
            
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs && !foundCodec; i++) {
                codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!codecInfo.isEncoder()) {
                    continue;
                }
                
                String codecName = codecInfo.getName();
                if (codecName.equalsIgnoreCase("OMX.SEC.AVC.Encoder")) {
                    foundCodec = true;
                    break;
                }
                
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length && !foundCodec; j++) {
                    if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        foundCodec = true;
                        break;
                    }
                }
            }
            if (foundCodec) {
                encoderInfo = codecInfo;
            }
        } else {
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            if (codec != null) {
                encoderInfo = codec.getCodecInfo();
                codec.release();
            } 
        }
        return encoderInfo;
    }
    
    /**
     * Swallows any exception and returns null, which calcBitRate treats as unknown and answers
     * with its 2000*1024 default.
     */
    private static MediaCodecInfo.CodecProfileLevel[] getProfileLevels(MediaCodecInfo encoderInfo, String mimeType) {
        MediaCodecInfo.CodecProfileLevel[] result = null;
        try {
            CodecCapabilities capabilities = encoderInfo.getCapabilitiesForType(mimeType); 
            result = capabilities.profileLevels;
        } catch(Exception e) {
        }
        return result;
    }
    
    /**
     * Keeps the codec's own preference order: the first listed format that isSupportedColorFormat
     * accepts wins; -1 means none, or that the list could not be read.
     */
    private int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        int result = -1;
        int[] availableFormats = getColorFormats(codecInfo, mimeType);
        if(availableFormats != null) {
            int count = availableFormats.length;
            
            for(int i=0; i<count; i++) {
                if(isSupportedColorFormat(availableFormats[i])) {
                    result = availableFormats[i];
                    break;
                }
            }
            
            // Logs and reports the whole list as comma-separated ints so unsupported devices can
            // be seen in analytics.
            if(result == -1) {
                String formats = "";
                for(int i=0; i<count; i++) {
                    formats = formats + availableFormats[i] + ",";
                }
                AnalyticsTracker.trackEvent(context, "Color format not supported: ", formats);
                Logger.error(TAG, "Color format not supported " + formats);
            }
        }
        return result;
    }
    
    @Override
    public int getCapabilities() {
        // See the status field for what each code means.
        return status;
    }
    
    @Override
    public void start(CircularBuffer buffer) {
        // The thread gets this encoder's codec and settings; the codec must already be started,
        // which holds only when status is 0.
        encoderThread = new EncoderThread(codec, buffer, colorFormat, width, height, mirrored, listener);
        encoderThread.start();
        // Blocks until the thread's Handler exists, so feedData and stop can post messages right
        // after this returns.
        encoderThread.waitUntilReady();
    }
    
    @Override
    public void feedData(byte[] data, long timestampUs) {
        // getHandler throws if start has not run or the thread has already quit.
        EncoderThread.EncoderHandler encoderHandler = encoderThread.getHandler();
        // Handled as a new preview frame carrying data and timestamp.
        Message message = encoderHandler.obtainMessage(EncoderThread.EncoderHandler.MSG_FRAME_AVAILABLE);
        message.obj = data;
        // A Message has only two int arguments, so the timestamp goes in as high and low 32 bits;
        // 4294967298 µs becomes arg1 = 1 and arg2 = 2, rebuilt in handleMessage.
        message.arg1 = (int) (timestampUs >> 32);
        message.arg2 = (int) (timestampUs & 0xffffffffL);
        encoderHandler.sendMessage(message);
    }
    
    @Override
    public Surface getInputSurface() {
        return inputSurface;
    }
    
    @Override
    public int getBitRate() {
        return bitRate;
    }
    
    @Override
    public float getFrameRate() {
        return 0;
    }
    
    @Override
    public void stop() {
        Logger.debug(TAG, "releasing encoder objects");
        
        EncoderThread.EncoderHandler encoderHandler = encoderThread.getHandler();
        // The shutdown message lands behind any frame messages already queued, so those frames are
        // handled before the Looper quits.
        encoderHandler.sendMessage(encoderHandler.obtainMessage(EncoderThread.EncoderHandler.MSG_SHUTDOWN));
        
        try {
            // Joining first ensures the encoder thread no longer touches the codec when it is
            // stopped and released below.
            encoderThread.join();
        } catch (InterruptedException ie) {
            Logger.debug(TAG, "Encoder thread join() was interrupted");
        }
        
        if (codec != null) {
            try {
                // Only a codec that configured and started fully (status 0) is stopped; every
                // codec is released.
                if(status == 0) {
                    // Only a codec that reached start (status 0) is stopped; in every other state
                    // codec.stop would throw.
                    codec.stop(); // throws IllegalStateException
                }
                codec.release();
            } catch(Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "Exception while stopping or releasing encoder");
            }
            // Clearing the field keeps a later stop from releasing the codec a second time.
            codec = null;
        }
    }
    
    @Override
    public void release() {
        EncoderThread.EncoderHandler encoderHandler = encoderThread.getHandler();
        // Posts a frame message with no data: the handler sets previewBuffer to null and timestamp
        // to 0, so the drain queues no input (buffer mode logs a warning) but still moves waiting
        // output into the buffer.
        encoderHandler.sendMessage(encoderHandler.obtainMessage(EncoderThread.EncoderHandler.MSG_FRAME_AVAILABLE));
    }
    
    @Override
    public MediaFormat getOutputFormat() {
        // Read from the caller's thread while the encoder thread writes it; null until the
        // format-changed event (texture mode) or codec config data (buffer mode) has been handled.
        return encoderThread.outputFormat;
    }

    /**
     * Thread that feeds the encoder and drains its output.  Work arrives as messages
     * through an {@link EncoderHandler} running on the thread's Looper.
     * <p>
     * This class does not manage the MediaCodec encoder startup/shutdown.  The encoder
     * should be fully started before the thread is created, and not shut down until this
     * thread has been joined.
     */
    private class EncoderThread extends Thread {
        private MediaCodec codec;
        /**
         * Destination for encoded packets; add receives each output buffer with its position and
         * limit set to the valid data.
         */
        private CircularBuffer callback;
        private FrameListener listener;
        private BufferInfo bufferInfo;
        private MediaFormat outputFormat;
        private EncoderHandler handler;

        /**
         * Guards ready and handler, which the calling thread reads through waitUntilReady and
         * getHandler.
         */
        private final Object lock = new Object();
        private volatile boolean ready = false;
        /**
         * True after a drain ended with an IllegalStateException; the next frame then calls
         * onFlush instead of draining.
         */
        private boolean framePending = false;
        /**
         * The latest frame and its timestamp, set by handleMessage and read by drainEncoder, both
         * on the encoder thread.
         */
        private byte[] previewBuffer;
        private long timestamp;
        private int colorFormat;
        private int width;
        private int height;
        private boolean mirrored;

        /**
         * Constructor.  Prepares objects, but doesn't start the thread.
         */
        public EncoderThread(MediaCodec mediaCodec, CircularBuffer callback, int colorFormat,
                int width, int height, boolean mirrored, FrameListener listener) {
            codec = mediaCodec;
            this.callback = callback;
            this.listener = listener;

            bufferInfo = new BufferInfo();
            this.colorFormat = colorFormat;
            this.width = width;
            this.height = height;
            this.mirrored = mirrored;
            setName("CircularEncoder");
        }
        
        /**
         * Finds the SPS and PPS NAL units in a codec config buffer and stores them
         * as csd-0 and csd-1 in the encoder's format.
         */
        private MediaFormat parseCodecConfig(ByteBuffer buffer) {
            // States: 0 seeks the first unit; 1 found a PPS first and seeks the SPS; 2 found an
            // SPS first and seeks the PPS; 3 and 4 seek the end of the second unit (SPS or PPS); 5
            // means both are bounded.
            int state=0;
            int pos=0;
            // Only the first 100 byte positions are scanned for start codes.
            int limit = 100;
            int sps_start=0, pps_start=0, sps_end=0, pps_end=0;

            while(state < 5 && pos < limit && ((pos+3) < buffer.limit())) {
                switch(state) {
                case 0:
                    // A unit starts at a four-byte start code 00 00 00 01; the low five bits of
                    // the byte after it give the unit type, 7 for SPS and 8 for PPS.
                    if(buffer.get(pos) == 0 && buffer.get(pos+1) == 0 && buffer.get(pos+2) == 0 && buffer.get(pos+3) == (byte) 0x01)
                    {
                        if ((buffer.get(pos+4) & 0x1f) == 7) {
                            state = 2;
                            sps_start = pos;
                            // Together with the pos++ at the bottom this puts the scan on the
                            // header byte, past the start code just matched.
                            pos = pos + 3;
                        }
                        else if ((buffer.get(pos+4) & 0x1f) == 8) {
                            state = 1;
                            pps_start = pos;
                            pos = pos + 3;
                        }
                    }
                    break;
                case 1:
                    if(buffer.get(pos) == 0 && buffer.get(pos+1) == 0 && buffer.get(pos+2) == 0 && buffer.get(pos+3) == (byte) 0x01)
                    {
                        if ((buffer.get(pos+4) & 0x1f) == 7) {
                            state = 3;
                            sps_start = pos;
                            // The first unit ends at the byte before the second unit's start code.
                            pps_end = pos - 1;
                            pos = pos + 3;
                        }
                    }
                    break;
                case 2:
                    if(buffer.get(pos) == 0 && buffer.get(pos+1) == 0 && buffer.get(pos+2) == 0 && buffer.get(pos+3) == (byte) 0x01)
                    {
                        if ((buffer.get(pos+4) & 0x1f) == 8) {
                            state = 4;
                            pps_start = pos;
                            sps_end = pos - 1;
                            pos = pos + 3;
                        }
                    }
                    break;
                case 3:
                    // The second unit ends before the next 00 00 00 01 or before a run of four
                    // zero bytes.
                    if(buffer.get(pos) == 0 && buffer.get(pos+1) == 0 && buffer.get(pos+2) == 0 && (buffer.get(pos+3) == (byte) 0x01 || buffer.get(pos+3) == 0)) {
                        state = 5;
                        sps_end = pos - 1;
                    }
                    break;
                case 4:
                    if(buffer.get(pos) == 0 && buffer.get(pos+1) == 0 && buffer.get(pos+2) == 0 && (buffer.get(pos+3) == (byte) 0x01 || buffer.get(pos+3) == 0)) {
                        state = 5;
                        pps_end = pos - 1;
                    }
                    break;
                }
                
                pos++;
            }
            
            // If the second unit ran to the end of the scanned range, its end is the last byte
            // scanned (the last check read up to pos+2), within the buffer.
            if (state == 3) {
                // Example: a 15-byte buffer with an SPS start code at 0 and a PPS start code at 8
                // leaves the loop in state 4 with pos 12, so pps_end = min(14, 14) = 14; the SPS
                // spans bytes 0-7 and the PPS bytes 8-14.
                sps_end = Math.min(pos + 2, buffer.limit() - 1);
                state = 5;
            } else if (state == 4) {
                pps_end = Math.min(pos + 2, buffer.limit() - 1);
                state = 5;
            }
            
            // State 5 is reached only through state 3 or 4, so both units have a start and an end
            // here; each extracted array keeps its leading start code.
            if (state == 5) {
                byte[] sps = new byte[sps_end - sps_start  + 1];
                ((Buffer) buffer).position(sps_start);
                buffer.get(sps, 0, sps.length);
                // csd-0 holds the SPS and csd-1 the PPS, whichever order they came in.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                
                byte[] pps = new byte[pps_end - pps_start + 1];
                ((Buffer) buffer).position(pps_start);
                buffer.get(pps, 0, pps.length);
                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            } else {
                // Dumps the first 50 bytes, or fewer in a shorter buffer, for diagnostics.
                byte[] data = new byte[Math.min(50, buffer.limit())];
                ((Buffer) buffer).rewind();
                buffer.get(data);
                
                String str = "";
                for(int i=0; i<data.length; i++) {
                    str = str + data[i] + ",";
                }
                
                Logger.error(TAG, "csd0/csd1 parsing not complete ! " + str);
                AnalyticsTracker.trackEvent(context, "csd0/csd1 parsing not complete: ", "data=" + str);
            }
            
            return format;
        }
        
        /**
         * Picks the NV21 converter that matches the codec's color format and passes the mirror
         * flag through; any nonzero result from the converter becomes a RuntimeException.
         */
        private void convertColorFormat(byte[] yuv) {
            int result;
            
            Logger.debug(TAG, "convertColorFormat() colorFormat=" + colorFormat + ", input size=" + yuv.length + ", width=" + width + ", height=" + height);
        
            switch(colorFormat)
            {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                result = ImageProcessor.convertNV21toYUV420Planar(yuv, width, height, mirrored);
                if(result != 0) {
                    throw new RuntimeException("convertNV21toYUV420Planar failed !");
                }
                break;
                
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: 
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                // The last argument is true for the two plain semi-planar formats and false for
                // the TI packed one.
                result = ImageProcessor.convertNV21toYUV420SemiPlanar(yuv, width, height, mirrored, true);
                if(result != 0) {
                    throw new RuntimeException("convertNV21toYUV420SemiPlanar failed !");
                }
                break;
    
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                result = ImageProcessor.convertNV21toYUV420SemiPlanar(yuv, width, height, mirrored, false);
                if(result != 0) {
                    throw new RuntimeException("COLOR_TI_FormatYUV420PackedSemiPlanar failed !");
                }
                break;
                
            default:
                // Should alraedy be caught.
                result = ImageProcessor.convertNV21toBW(yuv, width, height, mirrored);
                if(result != 0) {
                    throw new RuntimeException("convertNV21toBW failed !");
                }
            }
        }

        /**
         * Thread entry point.
         * <p>
         * Prepares the Looper, Handler, and signals anybody watching that we're ready to go.
         */
        @Override
        public void run() {
            Looper.prepare();
            // A Handler binds to the Looper of the thread that creates it, so this must run here
            // for messages to be handled on the encoder thread.
            handler = new EncoderHandler(this);    // must create on encoder thread
            Logger.debug(TAG, "encoder thread ready");
            synchronized (lock) {
                ready = true;
                lock.notify();    // signal waitUntilReady()
            }

            Looper.loop();

            synchronized (lock) {
                // Once the Looper has quit, getHandler throws instead of handing out a Handler
                // whose messages would never run.
                ready = false;
                handler = null;
            }
            Logger.debug(TAG, "looper quit");
        }

        /**
         * Waits until the encoder thread is ready to receive messages.
         * <p>
         * Call from non-encoder thread.
         */
        public void waitUntilReady() {
            synchronized (lock) {
                // Loops so that a wakeup that comes before ready is set goes back to waiting.
                while (!ready) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ie) { /* not expected */ }
                }
            }
        }

        /**
         * Returns the Handler used to send messages to the encoder thread.
         */
        public EncoderHandler getHandler() {
            synchronized (lock) {
                // Confirm ready state.
                if (!ready) {
                    throw new RuntimeException("not ready");
                }
            }
            // handler is read after the lock is dropped; it stays set until the Looper quits.
            return handler;
        }

        /**
         * Outside texture mode, queues the pending preview frame as encoder input; then drains
         * all pending output from the encoder into the circular buffer.
         * <p>
         * Returns true only if the codec threw an IllegalStateException.
         */
        @TargetApi(21)
        public boolean drainEncoder() {
            // Stays true only if an IllegalStateException skips the two places that set it to
            // false.
            boolean terminated = true;
            try {
                ByteBuffer[] encoderOutputBuffers = null;
                ByteBuffer[] encoderInputBuffers = null;
                // Before API 21 the codec hands out its buffers as arrays; from API 21 each buffer
                // is fetched by index instead.
                if (!DeviceFlags.atLeastApi21) {
                    encoderOutputBuffers = codec.getOutputBuffers();
                    encoderInputBuffers = codec.getInputBuffers();
                }
                
                if (((VideoActivity) context).isTextureMode() == false) {
                    if(previewBuffer != null) {
                        // A timeout of 0 means that when no input buffer is free the frame is
                        // dropped without waiting, while onFrameRequested below still fires.
                        int inputIndex = codec.dequeueInputBuffer(0);
                        if(inputIndex >= 0) {
                            ByteBuffer inputBuffer;
                            if (DeviceFlags.atLeastApi21) {
                                inputBuffer = codec.getInputBuffer(inputIndex);
                            } else {
                                inputBuffer = encoderInputBuffers[inputIndex];
                                ((Buffer) inputBuffer).clear();
                            }
                            
                            convertColorFormat(previewBuffer);
                            
                            inputBuffer.put(previewBuffer);
                            // The size queued is the whole preview array, and the timestamp is the
                            // one carried in the frame message.
                            codec.queueInputBuffer(inputIndex, 0, previewBuffer.length, timestamp, 0);
                        }
                    } else {
                        Logger.warn(TAG, "drainEncoder(). mPreviewBuffer is null !");
                    }
                    // Runs once per frame message in buffer mode, whether or not the frame was
                    // queued.
                    listener.onFrameRequested();
                }
                
                ByteBuffer outputBuffer;
                while (true) {
                    // Polls with a 0 timeout, so the loop takes every packet that is ready now and
                    // leaves at the first INFO_TRY_AGAIN_LATER.
                    int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 0);
                    if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                        terminated = false;
                        break;      // out of while
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        if (!DeviceFlags.atLeastApi21) {
                            // Before API 21 the cached output array goes stale on this event and
                            // must be fetched again.
                            encoderOutputBuffers = codec.getOutputBuffers();
                        }
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        if (((VideoActivity) context).isTextureMode()) {
                            // In texture mode the codec supplies the output format, csd included;
                            // buffer mode builds it from the config packet below instead.
                            outputFormat = codec.getOutputFormat();
                            Logger.debug(TAG, "encoder output format changed: " + outputFormat);
                        }
                    } else if (encoderStatus < 0) {
                        Logger.warn(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                                encoderStatus);
                    } else { // encoderStatus >= 0
                        if (DeviceFlags.atLeastApi21) {
                            outputBuffer = codec.getOutputBuffer(encoderStatus);
                        } else {
                            outputBuffer = encoderOutputBuffers[encoderStatus];
                        }
                        if (outputBuffer == null) {
                            // A RuntimeException here is not caught below and propagates out of
                            // handleMessage.
                            throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                    " was null");
                        }

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            if (((VideoActivity) context).isTextureMode() == false) {
                                // Build the output format from the SPS/PPS in the codec
                                // config data; the data itself is not passed on.
                                outputFormat = parseCodecConfig(outputBuffer);
                                Logger.debug(TAG, "encoder output format changed: " + outputFormat);
                            }
                            // Zeroing the size keeps config packets out of the circular buffer in
                            // both modes.
                            bufferInfo.size = 0;
                        }

                        if (bufferInfo.size != 0) {
                            ((Buffer) outputBuffer).position(bufferInfo.offset);
                            ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);

                            callback.add(outputBuffer, bufferInfo.flags, bufferInfo.presentationTimeUs);
                            Logger.debug(TAG, "sent " + bufferInfo.size + " bytes to muxer, ts=" +
                                    bufferInfo.presentationTimeUs);
                        }

                        // The buffer goes back to the codec after add, once its data has been
                        // handed on.
                        codec.releaseOutputBuffer(encoderStatus, false);

                       // End of stream ends this drain like an empty queue, returning false.
                       if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.warn(TAG, "reached end of stream unexpectedly");
                            terminated = false;
                            break;      // out of while
                        }
                    }
                }

            } catch (IllegalStateException e) {
            }
            // frameAvailableSoon stores this as framePending.
            return terminated;
        }

        /**
         * Handles a new frame: drains the encoder, or reports a flush if the previous
         * drain failed.
         */
        void frameAvailableSoon() {
            Logger.debug(TAG, "frameAvailableSoon");
            // Example: a drain that hits an IllegalStateException sets framePending; the next
            // frame calls onFlush and clears it, and the frame after that drains again.
            if(framePending) {
                listener.onFlush();
                framePending = false;
            } else {
                framePending = drainEncoder();
            }
        }

        /**
         * Tells the Looper to quit.
         */
        void shutdown() {
            Logger.debug(TAG, "shutdown");
            // Looper.myLooper must be the encoder thread's Looper, which holds because
            // handleMessage runs there; messages still queued behind this one are dropped.
            Looper.myLooper().quit();
        }

        /**
         * Handler for EncoderThread.  Used for messages sent from the UI thread (or whatever
         * is driving the encoder) to the encoder thread.
         */
        private class EncoderHandler extends Handler {
            public static final int MSG_FRAME_AVAILABLE = 1;
            public static final int MSG_SHUTDOWN = 3;

            /**
             * The Handler does not keep the thread alive; a cleared reference makes handleMessage
             * log and ignore the message.
             */
            private WeakReference<EncoderThread> encoderRef;

            /**
             * Constructor.  Instantiate object from encoder thread.
             */
            public EncoderHandler(EncoderThread encoder) {
                encoderRef = new WeakReference<EncoderThread>(encoder);
            }

            @Override  // runs on encoder thread
            public void handleMessage(Message msg) {
                int what = msg.what;

                Logger.debug(TAG, "EncoderHandler: what=" + what);

                EncoderThread encoder = encoderRef.get();
                if (encoder == null) {
                    Logger.warn(TAG, "EncoderHandler.handleMessage: weak ref is null");
                    return;
                }

                switch (what) {
                case MSG_FRAME_AVAILABLE:
                    // The frame data and timestamp are stored before frameAvailableSoon, because
                    // drainEncoder reads them from these fields.
                    EncoderThread.this.previewBuffer = (byte[]) msg.obj;
                    // Masking arg2 keeps a low word with its top bit set from sign-extending into
                    // the high 32 bits; arg1 = 1 and arg2 = 2 rebuild 4294967298.
                    EncoderThread.this.timestamp = (long) msg.arg1 << 32 |
                            (msg.arg2 & 0xffffffffL);
                    encoder.frameAvailableSoon();
                    break;
                case MSG_SHUTDOWN:
                    encoder.shutdown();
                    break;
                default:
                    // Only the two message codes above are ever posted by this class.
                    throw new RuntimeException("unknown message " + what);
                }
            }
        }
    }
}
