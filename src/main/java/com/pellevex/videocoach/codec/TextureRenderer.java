/*
 * Sets up an EGL context and two window surfaces on one config: one for the preview's
 * SurfaceTexture and one for the encoder's input Surface. It also creates the external texture the
 * camera writes into. Every camera frame calls onFrameAvailable, which latches the frame and draws
 * the full-screen quad twice, first to the preview and then to the encoder surface, stamped with
 * the frame's time. It then calls feedData with null data and the time in microseconds. release
 * tears this down and sets display to null, so any late frame callback returns at once.
 */
package com.pellevex.videocoach.codec;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Texture mode: the camera fills an external OES texture; each frame is drawn with GL to the
 * preview and to the encoder's input Surface, with the frame's time, and then the encoder is
 * told to drain. Everything runs on the thread that creates the renderer, which must have a
 * Looper for the frame callbacks.
 */
public class TextureRenderer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Passed with value 1 among the config attributes, so the chosen config can also back the
     * encoder's input Surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * Positions pass through unchanged; texture coordinates are transformed by the
     * SurfaceTexture's matrix, with the mirror flip applied when mirrored is set.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    /**
     * Camera frames can only be sampled through an external OES sampler, which needs this
     * extension line.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    /** Full-screen strip: x, y, then s, t for each corner. */
    private static final float[] QUAD = { -1, -1, 0, 0,  1, -1, 1, 0,  -1, 1, 0, 1,  1, 1, 1, 1 };

    private final Encoder encoder;
    private final boolean mirrored;
    private final int previewWidth, previewHeight, videoWidth, videoHeight;
    private final float[] texMatrix = new float[16];
    private final FloatBuffer quad;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface previewSurface, encoderSurface;
    private SurfaceTexture cameraTexture;
    private int program;

    public TextureRenderer(SurfaceTexture preview, int previewWidth, int previewHeight,
            Encoder encoder, int videoWidth, int videoHeight, boolean mirrored) {
        this.encoder = encoder;
        this.mirrored = mirrored;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        // A direct buffer in native order, 16 floats × 4 = 64 bytes, so GL can read the vertices
        // from client memory.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);

        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attributes = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        // Only the first matching config is taken; the context and both surfaces share it, which
        // lets one context draw to either.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, new int[1], 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        int[] none = { EGL14.EGL_NONE };
        previewSurface = EGL14.eglCreateWindowSurface(display, configs[0], preview, none, 0);
        encoderSurface = EGL14.eglCreateWindowSurface(display, configs[0], encoder.getInputSurface(), none, 0);
        // The preview surface is made current so that the GL setup below has a current context.
        EGL14.eglMakeCurrent(display, previewSurface, previewSurface, context);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);

        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The camera is pointed at this SurfaceTexture through getCameraTexture; each new frame
        // reaches onFrameAvailable.
        cameraTexture = new SurfaceTexture(texture[0]);
        cameraTexture.setOnFrameAvailableListener(this);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** The texture that the camera previews into. */
    public SurfaceTexture getCameraTexture() {
        return cameraTexture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (display == null)
            return;
        // The preview surface is made current again, since the previous frame ended on the encoder
        // surface.
        EGL14.eglMakeCurrent(display, previewSurface, previewSurface, context);
        // updateTexImage latches the newest camera frame, and the matrix is fetched fresh for it.
        cameraTexture.updateTexImage();
        cameraTexture.getTransformMatrix(texMatrix);
        // The translate and scale together map s to 1 - s before the camera matrix: s = 0 becomes
        // 1 and s = 1 becomes 0, so the image is flipped left to right.
        if (mirrored) {
            Matrix.translateM(texMatrix, 0, 1, 0, 0);
            Matrix.scaleM(texMatrix, 0, -1, 1, 1);
        }
        draw(previewWidth, previewHeight);
        EGL14.eglSwapBuffers(display, previewSurface);

        EGL14.eglMakeCurrent(display, encoderSurface, encoderSurface, context);
        draw(videoWidth, videoHeight);
        // The camera timestamp in nanoseconds is set before the swap so the encoded frame carries
        // it; feedData receives the same time divided by 1000, in microseconds.
        EGLExt.eglPresentationTimeANDROID(display, encoderSurface, cameraTexture.getTimestamp());
        EGL14.eglSwapBuffers(display, encoderSurface);
        encoder.feedData(null, cameraTexture.getTimestamp() / 1000);
    }

    /**
     * Each vertex is 4 floats (16 bytes): the position is read from float 0 and the texture
     * coordinate from float 2. Locations are looked up on every draw.
     */
    private void draw(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void release() {
        // The listener is removed first so that no frame is drawn during teardown. display becomes
        // null last, which makes any later onFrameAvailable return early.
        cameraTexture.setOnFrameAvailableListener(null);
        cameraTexture.release();
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, previewSurface);
        EGL14.eglDestroySurface(display, encoderSurface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
        display = null;
    }
}
