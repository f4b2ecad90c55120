/*
 * Shows one decoder's output on a TextureView and turns touch gestures into callbacks to a
 * DecoderListener, keyed by a view id. bindDecoder must run first: it sets the id, the starting
 * delay, the listener and the prompt TextView, and once the texture is available the listener
 * receives a Surface. Gesture mode 0 scrolls the delay between 1 s and maxDelay and reports it on
 * finger lift. Mode 1 reports pinch steps and drags, and mode 2 hides the prompt and ignores
 * touches. setScaling and panBy update zoom and offsets in the transform matrix, keeping the
 * zoomed image inside the view's bounds.
 */
package com.pellevex.videocoach.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.pellevex.videocoach.R;
import com.pellevex.videocoach.util.Logger;

public class DecoderView extends TextureView implements TextureView.SurfaceTextureListener {
    private final String logTag = "DecoderView";
    /**
     * Milliseconds of delay added per scroll pixel.
     */
    private final int scrollScale = 100;
    /**
     * Static, so setMaxDelay changes the upper bound for every instance.
     */
    private static int maxDelay = 60000;
    /**
     * Indexed by the viewId given to bindDecoder, so ids run from 0 to 3.
     */
    private final int promptIds[] = { R.id.delayPrompt1, R.id.delayPrompt2, R.id.delayPrompt3, R.id.delayPrompt4 };

    private Context context;
    private DecoderListener listener;
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener scrollListener;
    private ScaleGestureDetector scaleDetector;
    private int decoderViewId, delayMs, modeGesture = 0;
    private boolean touchLocked;

    private TextView promptView;
    private String prompt;

    /**
     * offsetX and offsetY track the translation applied to transform, kept within plus or minus
     * size*(zoom-1)/2; lastX and lastY hold the previous drag point.
     */
    private float offsetX, offsetY, zoom = 1f, lastX, lastY;
    private boolean dragging;
    private Matrix transform;
    /**
     * Kept so it can be released when the texture is destroyed.
     */
    private Surface checkedSurface;

    public interface DecoderListener {
        void onSurfaceReady(int viewId, Surface surface);
        /**
         * Invoked when the delay is set. The view id and the delay in millisecond are passed as
         * arguments.
         */
        void onDelayChanged(int viewId, int delayMs);
        /**
         * Invoked when a zoom step is set. True/false for zoom in/out.
         */
        void onZoomStep(int viewId, boolean zoomIn);
        /**
         * Invoked when panning for a possibly-dragging movement. deltaX and deltaY are passed as
         * arguments indicating the distance (in screen coordinates) received in this step.
         */
        void onPan(int viewId, float deltaX, float deltaY);
    }


    public DecoderView(Context context) {
        this(context, null);
    }
    public DecoderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public DecoderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        transform = new Matrix();
        // The identity matrix is applied at once; later zoom and pan steps change it and set it
        // again.
        setTransform(transform);
        setSurfaceTextureListener(this);
    }


    private void refreshPrompt() {
        // Does nothing until bindDecoder has found the prompt view.
        if (promptView != null)
            promptView.setText(prompt);
    }

    public static void setMaxDelay(int ms) {
        maxDelay = ms;
    }

    public void updateZoomPrompt() {
        // Relies on promptView from bindDecoder; shows the current zoom through the zoom format
        // string.
        promptView.setText(context.getString(R.string.zoom, zoom));
    }

    public void panBy(float deltaX, float deltaY) {
        float actDeltaX = deltaX, actDeltaY = deltaY;
        // Each axis is clamped to half the overflow of the zoomed image. Example: width 1000 at
        // zoom 1.5 allows 250; with offsetX 200 and deltaX 100, only 50 is applied and offsetX
        // becomes 250. At zoom 1 no pan is possible.
        if (Math.abs(offsetX + deltaX) > getWidth() * (zoom - 1)/2) {
            actDeltaX = Math.signum(offsetX + deltaX) * getWidth() * (zoom - 1)/2 - offsetX;
            offsetX = Math.signum(offsetX + deltaX) * getWidth() * (zoom - 1)/2;
        } else
            offsetX += deltaX;
        transform.postTranslate(actDeltaX, 0);
        if (Math.abs(offsetY + deltaY) > getHeight() * (zoom - 1)/2) {
            actDeltaY = Math.signum(offsetY + deltaY) * getHeight() * (zoom - 1)/2 - offsetY;
            offsetY = Math.signum(offsetY + deltaY) * getHeight() * (zoom - 1)/2;
        } else
            offsetY += deltaY;
        transform.postTranslate(0, actDeltaY);
        setTransform(transform);
    }

    public void bindDecoder(int viewId, int delay, DecoderListener listener) {
        decoderViewId = viewId;
        delayMs = delay;
        this.listener = listener;
        // viewId picks the prompt from promptIds; the delay prompt shows whole seconds, so 4500 ms
        // reads as 4.
        promptView = (TextView) getRootView().findViewById(promptIds[decoderViewId]);
        setPrompt(context.getString(R.string.delay, delayMs / 1000));
        setPromptVisible(true);
    }

    public void setTouchLocked(boolean lock) {
        touchLocked = lock;
    }

    public void setPromptVisible(boolean enabled) {
        if (promptView != null) {
            // Mode 2 keeps the prompt hidden even when asked to show it.
            if (enabled && modeGesture != 2)
                promptView.setVisibility(View.VISIBLE);
            else
                promptView.setVisibility(View.GONE);
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // scrollListener is set by the instance initializer, which runs before any constructor
        // body.
        gestureDetector = new GestureDetector(context, scrollListener);
        gestureDetector.setIsLongpressEnabled(false);

        scaleDetector = new ScaleGestureDetector(
                context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    public boolean onScale(ScaleGestureDetector detector) {
                        // One step per scale event, whatever its size; a factor of exactly 1
                        // counts as zoom out.
                        if (detector.getScaleFactor() > 1) {
                            if (listener != null)
                                listener.onZoomStep(decoderViewId, true);
                        } else {
                            if (listener != null)
                                listener.onZoomStep(decoderViewId, false);
                        }
                        return true;
                    }
                }
        );

        Logger.debug(logTag, "onAttachedToWindow(). decoderViewId=" + decoderViewId);
    }


    /**
     * A failed lockCanvas logs and returns null instead of throwing, so users of the canvas must
     * handle null.
     */
    private class CheckedSurface extends Surface {

        private CheckedSurface(SurfaceTexture st) {
            super(st);
        }


        @Override public Canvas lockCanvas(Rect dirty) {
            Logger.debug(logTag, "lockCanvas(). decoderViewId=" + decoderViewId);
            Canvas canvas;
            try {
                canvas = super.lockCanvas(dirty);
            } catch (OutOfResourcesException e) {
                e.printStackTrace();
                Logger.debug(logTag, "lockCanvas() failed. decoderViewId=" +
                        decoderViewId);
                canvas = null;
            }
            return canvas;
        }
    }


    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Assumes bindDecoder has set the listener; the surface is handed over under this
            // view's id.
            checkedSurface = new CheckedSurface(surface);
            listener.onSurfaceReady(decoderViewId, checkedSurface);
            Logger.debug(logTag, "onSurfaceTextureAvailable() w=" + width + "h=" +
                    height);
        } catch (Surface.OutOfResourcesException e) {
            e.printStackTrace();
        }
    }


    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }


    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.debug(logTag, "onSurfaceTextureDestroyed()");
        if (checkedSurface != null)
            checkedSurface.release();
        // Returning true leaves the TextureView to release the SurfaceTexture itself once the
        // wrapper surface is released.
        return true;
    }


    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.debug(logTag, "onSurfaceTextureSizeChanged() w=" + width + "h=" +
                height);
    }


    {
        scrollListener = new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override public boolean onScroll(
                    MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Logger.debug(logTag, "onScroll x : " + distanceX);
                // Scroll pixels times 100 ms, truncated: distanceX 12 adds 1200 ms. The result is
                // clamped to 1 s through maxDelay.
                delayMs += distanceX * scrollScale;
                if (delayMs < 1000)
                    delayMs = 1000;
                else if (delayMs > maxDelay)
                    delayMs = maxDelay;

                // The prompt shows whole seconds, and showing the controls restarts their
                // auto-hide timer.
                setPrompt(String.format(context.getString(R.string.delay), delayMs / 1000));
                ((ControlFrameLayout) getRootView().findViewById(R.id.control)).showControls(true);
                return true;
            }

            @Override public boolean onSingleTapUp(MotionEvent e) {
                Logger.debug(logTag, "Single tap up");
                (
                    (ControlFrameLayout) getRootView().findViewById(R.id.control)
                ).showControlsIfHidden();
                return true;
            }
        };
    }


    @Override public boolean onTouchEvent(MotionEvent event) {
        if (touchLocked)
            return false;

        boolean result = false;
        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();

        if (modeGesture == 0) {
            // Sent on every finger lift in this mode, rounded down: 4700 ms is reported as 4000,
            // while delayMs keeps the exact value.
            if (action == MotionEvent.ACTION_UP && listener != null) {
                // Round down to whole seconds
                listener.onDelayChanged(decoderViewId, delayMs / 1000 * 1000);
            }
            result = gestureDetector.onTouchEvent(event);
        }
        else if (modeGesture == 1) {
            // Mode gesture == 1
            result = scaleDetector.onTouchEvent(event);
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The first move after a down only records the point, so a drag starts without a
                // jump; later moves report the step since the last point.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                if (dragging)
                    listener.onPan(
                        decoderViewId,
                        event.getX(pointerIndex) - lastX,
                        event.getY(pointerIndex) - lastY);
                lastX = x;
                lastY = y;
                dragging = true;
                result |= true;
                break;
            case MotionEvent.ACTION_UP:
                ((ControlFrameLayout) getRootView().findViewById(R.id.control)).showControlsIfHidden();
                break;
            }
        }

        return result;
    }


    public void setModeGestureMode(int mode) {
        // Switching mode swaps the prompt between the delay text and the zoom level; mode 2 hides
        // it.
        modeGesture = mode;
        switch (mode) {
        case 0:
            refreshPrompt();
            setPromptVisible(true);
            break;
        case 1:
            updateZoomPrompt();
            setPromptVisible(true);
            break;
        case 2:
            setPromptVisible(false);
            break;
        }
    }


    /**
     * Set the prompt text shown for this decoder.
     */
    public void setPrompt(String p) {
        prompt = p;
        refreshPrompt();
    }

    /**
     * Zoom the view in or out by one step.
     */
    public void setScaling(boolean zoomingIn) {
        float previousZoom = zoom;
        if (zoomingIn) {
            // Each step scales by 1/0.97, about 3%, around the view centre, up to the cap of 5.
            zoom /= 0.97f;
            // From zoom 1, reaching the cap takes 53 steps.
            if (zoom > 5)
                zoom = 5;
            transform.preScale(zoom / previousZoom, zoom / previousZoom, getWidth()/2, getHeight()/2);
        } else {
            zoom *= 0.97f;
            // Zoom never goes below 1.
            if (zoom < 1)
                zoom = 1;
            transform.preScale(zoom / previousZoom, zoom / previousZoom, getWidth()/2, getHeight()/2);

            // Zooming out shrinks the allowed offset, so an offset past it, with 1 px of slack, is
            // pulled back. Example: width 1000 and zoom 2 to 1.94 shrink the bound from 500 to
            // 470; offsetX 500 gives deltaX 30, and the image moves back 30 px.
            float deltaX = 0, deltaY = 0;
            if (offsetX < -getWidth() * (zoom - 1)/2 + 1)
                deltaX = offsetX + getWidth() * (zoom - 1)/2;
            else if (offsetX > getWidth() * (zoom - 1)/2 - 1)
                deltaX = offsetX - getWidth() * (zoom - 1)/2;
            if (deltaX != 0)
                transform.postTranslate(-deltaX, 0);
            offsetX -= deltaX;

            if (offsetY < -getHeight() * (zoom - 1)/2 + 1)
                deltaY = offsetY + getHeight() * (zoom - 1)/2;
            else if (offsetY > getHeight() * (zoom - 1)/2 - 1)
                deltaY = offsetY - getHeight() * (zoom - 1)/2;
            if (deltaY != 0)
                transform.postTranslate(0, -deltaY);
            offsetY -= deltaY;
        }
        // One setTransform applies the scale and any correction together; the zoom prompt is then
        // refreshed.
        setTransform(transform);
        updateZoomPrompt();
    }
}
