/*
 * Records the tail of an encoded video ring buffer into an MPEG-4 file on a dedicated looper
 * thread. The constructor starts SaverThread and blocks until its Handler exists. save() and
 * release() then only queue messages, which the thread runs one at a time in queue order.
 * saveVideo picks a start frame that fits the requested duration, writes frames from the first key
 * frame onward through MediaMuxer, and reports 0, 1 or 2 to the SaveCallback on the saver thread.
 * stop() sets a volatile flag that the copy loop checks after each frame.
 */
package com.pellevex.videocoach.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pellevex.videocoach.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@TargetApi(18)
public class VideoFileSaver {
        /**
         * Every public method goes through this thread's Handler, so the constructor must return
         * before any of them is called.
         */
        private SaverThread saverThread;

        /**
         * Callback for save completion.
         */
        public interface SaveCallback {
            /**
             * Called when the save is complete.
             *
             * @param result 0 for success, 1 for interrupted, 2 for error.
             */
            void onResult(int result);
        }

        /**
         * Blocks the caller until run() has prepared the looper and created the handler, so save()
         * and release() can be called straight after this returns.
         */
        public VideoFileSaver(CircularBuffer encBuffer, MediaFormat format, SaveCallback listener) {
            saverThread = new SaverThread(encBuffer, format, listener);
            saverThread.start();
            saverThread.awaitReady();
        }

        /**
         * Takes effect only between frames of a running save, and the flag stays set until a save
         * ends. If no save is running, the next save writes at most its first frame and reports 1.
         */
        public void stop() {
            saverThread.stopRequested = true;
        }

        /**
         * Ends the saver thread once the save in progress, if any, has ended.
         */
        public void release() {
            // Queued behind any pending SAVE_BUFFER message, so earlier saves finish first. Once
            // the looper has quit, getHandler() throws, so calling this a second time throws.
            Handler handler = saverThread.getHandler();
            handler.sendMessage(handler.obtainMessage(SaverThread.SaverHandler.SHUTDOWN));
        }
        /**
         * Initiates saving a previously-encoded video.
         */
        public void save(File file, int duration) {
            // The duration travels in arg1 and the File in obj; handleMessage unpacks them in the
            // same slots.
            Handler handler = saverThread.getHandler();
            handler.sendMessage(handler.obtainMessage(SaverThread.SaverHandler.SAVE_BUFFER,
                    duration, 0, file));
        }

        private class SaverThread extends Thread {
            /**
             * Guards ready and handler together, so getHandler() never sees ready without the
             * handler having been assigned.
             */
            private final Object lock = new Object();
            private SaveCallback listener;
            private volatile boolean ready = false;
            private MediaFormat format;
            private CircularBuffer frameBuffer;
            private SaverHandler handler;
            private volatile boolean stopRequested;

            public SaverThread(CircularBuffer encBuffer, MediaFormat format, SaveCallback listener) {
                frameBuffer = encBuffer;
                this.format = format;
                this.listener = listener;

                setName("VideoFileSaver");
            }

            /**
             * Interrupts are swallowed and the wait goes on, so this returns only once ready is
             * true.
             */
            public void awaitReady() {
                synchronized (lock) {
                    while (!ready) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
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
                // The Handler must be created after Looper.prepare(), because it binds to the
                // calling thread's looper.
                Looper.prepare();
                handler = new SaverHandler(this);

                Logger.debug("!VideoFileSaver", "encoder thread ready");
                synchronized (lock) {
                    ready = true;
                    lock.notify(); // signal awaitReady()
                }

                // Blocks here, running handleMessage, until shutdown() quits the looper.
                Looper.loop();

                // Clearing ready makes any later getHandler(), and so any later save() or
                // release(), throw.
                synchronized (lock) {
                    ready = false;
                    handler = null;
                }
                Logger.debug("!VideoFileSaver", "looper quit");
            }

            /**
             * Returns the Handler used to send messages to the saver thread.
             */
            public SaverHandler getHandler() {
                synchronized (lock) {
                    // Confirm ready state.
                    if (!ready) {
                        throw new RuntimeException("not ready");
                    }
                }

                return handler;
            }

            void shutdown() {
                Logger.debug("!VideoFileSaver", "shutdown");
                // quit() drops messages still queued behind SHUTDOWN, so saves queued after
                // release() never run.
                Looper.myLooper().quit();
            }

            /**
             * Runs on the saver thread. The listener is called exactly once on every path through
             * this method.
             */
            void saveVideo(File file, int durationSec) {
                Logger.debug("!VideoFileSaver", "saveVideo " + file);
                long lastPts = frameBuffer.getPresentationTime(frameBuffer.getNewestIndex());

                int index = frameBuffer.getOldestIndex();
                if (index < 0) {
                    Logger.warn("!VideoFileSaver", "Unable to get first index");
                    listener.onResult(2);
                    return;
                }

                // Skip forward from the oldest frame in the ring buffer until the remaining
                // frames fit into the requested duration.
                long desiredSpan = durationSec * 1000;
                long framePts = frameBuffer.getPresentationTime(index);
                // Advances while the frame is more than desiredSpan plus 2000 units older than the
                // newest. Example: lastPts 10000 and durationSec 5 give desiredSpan 5000, so
                // frames with a PTS below 3000 are skipped.
                while (lastPts - framePts - 2000L > desiredSpan) {
                    index = frameBuffer.nextIndex(index, false);
                    framePts = frameBuffer.getPresentationTime(index);
                }

                // Start muxing the output.
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                MediaMuxer muxer = null;
                // Starts as error, so any failure before the success assignment reports 2.
                int result = 2;
                try {
                    muxer = new MediaMuxer(file.getPath(),
                            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    int videoTrack = muxer.addTrack(format);
                    muxer.start();

                    boolean keyFrameSeen = false;
                    do {  // for each frame...
                        // Get a frame from the ring buffer and write it to the muxer, from the
                        // first key frame on. A chunk that has left the ring is skipped.
                        ByteBuffer buf = frameBuffer.getFrameData(index, info);
                        // Once a key frame has been seen it stays latched, so every later non-null
                        // frame is written, key frame or not. Frames before the first key frame
                        // are dropped, because a decoder cannot start on them.
                        keyFrameSeen |= buf != null && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        if (buf != null && keyFrameSeen) {
                            Logger.debug("!VideoFileSaver", "SAVE "+ index + " flags=0x" + Integer.toHexString(info.flags));
                            muxer.writeSampleData(videoTrack, buf, info);
                        }
                        // A negative index from nextIndex ends the loop; the flag is rechecked
                        // after every frame.
                        index = frameBuffer.nextIndex(index, false);
                    } while (index >= 0 && !stopRequested);
                    if (stopRequested) {
                        result = 1;
                    } else {
                        result = 0; //muxer finished without error
                    }


                } catch (IOException e) {
                    result = 2;
                    Logger.error("!VideoFileSaver", "muxer failed");
                } finally {
                    // stop() can throw, and an IllegalStateException there overrides a success
                    // result with 2. release() still runs afterward.
                    if (muxer != null) {
                        try {
                            muxer.stop();
                        } catch(IllegalStateException ex) {
                            result = 2;
                            Logger.error("!VideoFileSaver", "muxer Stop failed");
                        }
                        muxer.release();
                    }
                }
                Logger.debug("!VideoFileSaver", "muxer stopped, result=" + result);
                // Runs on the saver thread, not on the thread that called save().
                listener.onResult(result);

                // back to normal
                stopRequested = false;
            }

            /**
             * Handler for SaverThread.  Used for messages sent to the saver thread.
             */
            private class SaverHandler extends Handler {
                public static final int SAVE_BUFFER = 1;
                public static final int SHUTDOWN = 2;

                /**
                 * If the thread object has been collected, messages are dropped with a warning
                 * instead of being handled.
                 */
                private WeakReference<SaverThread> saverRef;
                public SaverHandler(SaverThread saver) {
                    saverRef = new WeakReference<SaverThread>(saver);
                }
                @Override  // runs on saver thread
                public void handleMessage(Message msg) {
                    int what = msg.what;
                    Logger.debug("!VideoFileSaver", "handleMessage: what=" + what);

                    SaverThread saver = saverRef.get();
                    if (saver == null) {
                        Logger.warn("!VideoFileSaver", "handleMessage.handleMessage: weak ref is null");
                        return;
                    }

                    // Any other what value throws on the saver thread, which ends its loop.
                    switch (what) {
                        case SAVE_BUFFER:
                            saver.saveVideo((File) msg.obj, msg.arg1);
                            break;
                        case SHUTDOWN:
                            saver.shutdown();
                            break;
                        default:
                            throw new RuntimeException("unknown message " + what);
                    }
                }
            }
        }
    }
