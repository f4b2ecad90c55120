/*
 * Holds the recorder's on-screen controls (play/pause, realtime/replay, tools, settings, save) and
 * a small camera preview. It turns taps and horizontal scrolls into state changes, which it
 * reports to a ControlListener and to the hosting VideoActivity. The paused, realtime and toolMode
 * fields are the shared state: each click handler changes one of them, then calls
 * showControls(true), which redraws the icons, may reset toolMode, resizes the preview and re-arms
 * a 10 second auto-hide task on hideHandler. Zoom and drawing tools are unlocked at construction.
 * The context must be a VideoActivity, because several paths cast it to one.
 */
package com.pellevex.videocoach.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pellevex.license.License;
import com.pellevex.license.SignedStorage;
import com.pellevex.videocoach.R;
import com.pellevex.videocoach.activities.VideoActivity;
import com.pellevex.videocoach.util.DeviceFlags;
import com.pellevex.videocoach.util.Logger;
import com.pellevex.videocoach.util.PreferenceStore;

public class ControlFrameLayout extends FrameLayout {
    private final String logTag = "ControlFrameLayout";
    /**
     * speedUnit is the scroll count per playback-rate step and speedFactor is the highest rate, so
     * replaySpeed is kept in 20..120 and shown as rate 1..6. scrollPixels scales a paused scroll
     * into a seek offset.
     */
    private final int speedUnit = 20, speedFactor = 6, scrollPixels = speedUnit;

    private PreferenceStore settings;
    private Context context;
    private Handler hideHandler = new Handler();
    private ControlListener listener;
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    /**
     * controlsShown records which branch showControls last took; modeEnabled decides whether
     * hideControlsTask may hide the controls.
     */
    private boolean cameraAvailable, controlsShown, modeEnabled, paused = false, realtime = true, zoomEnabled, drawingEnabled;
    /**
     * replaySpeed starts at 5, below the clamp range, so the first replay scroll lifts it to at
     * least 20. toolMode 1 is only entered with zoom enabled and toolMode 2 only with drawing
     * enabled.
     */
    private int replaySpeed = 5, toolMode = 0, previewSize;

    /**
     * Every call site checks for a null listener, so no callback fires after release().
     */
    public interface ControlListener {
        void onToolModeChanged(int toolMode);
        void onSettingsClicked();
        void onPauseToggled(boolean paused);
        void onReplaySeek();
        void onControlsVisibilityChanged(boolean controlsShown);
        void onRealtimeToggled(boolean realtime);
    }


    public ControlFrameLayout(Context context) {
        this(context, null);
    }
    public ControlFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ControlFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        settings = new PreferenceStore(this.context);

        // gestureListener is already set here, because the instance initializer further down runs
        // before this constructor body.
        gestureDetector = new GestureDetector(this.context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);

        // Side length in pixels of the square preview that resizePreview uses.
        previewSize = (int) context.getResources().getDimension(R.dimen.preview_size);

        // A tool is on if its signed stored option is true or if License.getLicenseStatus()
        // returns 0; the OR means either source alone unlocks it.
        SignedStorage.setUp(this.context, "YOUR_LICENSE_KEY");
        zoomEnabled = SignedStorage.getSignedBoolean(this.context.getString(R.string.key_option_zoom), false);
        drawingEnabled = SignedStorage.getSignedBoolean(this.context.getString(R.string.key_option_drawing_tools), false);
        License.setUp(this.context, "videocoach", "YOUR_LICENSE_KEY", 20);
        zoomEnabled = zoomEnabled | (License.getLicenseStatus() == 0);
        drawingEnabled = drawingEnabled | (License.getLicenseStatus() == 0);

        // cameraAvailable is true only when the stored camera choice (default: the back camera)
        // equals the back or the front camera value; any other stored value turns the preview off.
        if (!settings.getStringRes(R.string.key_camera, context.getString(R.string.val_back_camera))
            .equals(this.context.getString(R.string.val_back_camera)) &&
            !settings.getStringRes(R.string.key_camera, this.context.getString(R.string.val_back_camera))
                .equals(this.context.getString(R.string.val_front_camera)))
            cameraAvailable = false;
        else
            cameraAvailable = true;
    }


    /**
     * Runs 10 s after the controls are shown. showControls(false) only hides them when the display
     * setting is off; with the setting on, the call shows them again and re-arms this task.
     */
    private Runnable hideControlsTask = new Runnable() {
        public void run() {
            // Prevent hiding the control bar automatically when switch mode is disabled
            if (modeEnabled)
                showControls(false);
            else
                hideHandler.postDelayed(hideControlsTask, 10000);
        }
    };


    /**
     * Advances toolMode to the next enabled tool and wraps to 0. With both tools on and not
     * paused, the order is 0, 1, 2, 0. When paused, mode 0 skips zoom: it goes to 2 if drawing is
     * on, else stays at 0.
     */
    private void cycleToolMode() {
        switch (toolMode) {
            case 0:
                if (zoomEnabled)
                    toolMode = 1;
                else if (drawingEnabled)
                    toolMode = 2;
                // paused mode does not need a zoom mode
                if (paused) {
                    if (drawingEnabled)
                        toolMode = 2;
                    else
                        toolMode = 0;
                }
                break;
            case 1:
                if (drawingEnabled)
                    toolMode = 2;
                else
                    toolMode = 0;
                break;
            case 2:
                toolMode = 0;
                break;
            default:
                break;
        }
    }


    /**
     * Cancels the pending auto-hide and drops the listener, so no callbacks follow.
     */
    public void release() {
        hideHandler.removeCallbacks(hideControlsTask);
        listener = null;
    }

    /**
     * Show recorder controls.
     *
     * @param forceShow whether to show the controls even if the display setting is off
     */
    public void showControls(boolean forceShow) {
        Logger.debug(logTag, "showControls()" + forceShow);
        // forceShow forces the controls on. Otherwise the stored display setting decides, and it
        // defaults to shown.
        boolean showControls = forceShow || settings.getBooleanRes(R.string.key_controls_display, true);
        // The preview needs both shown controls and a usable camera; tool modes 1 and 2 clear it
        // below.
        boolean showPreview = showControls && cameraAvailable;

        if (showControls) {
            if (paused)
                ((ImageButton) findViewById(R.id.playToggle)).setImageResource(R.drawable.play);
            else 
                ((ImageButton) findViewById(R.id.playToggle)).setImageResource(R.drawable.pause);
            if (realtime)
                ((ImageButton) findViewById(R.id.modeToggle)).setImageResource(R.drawable.replay);
            else 
                ((ImageButton) findViewById(R.id.modeToggle)).setImageResource(R.drawable.realtime);
            
            // the tools toggle shows the next tool among zoom, drawing and delay
            if (zoomEnabled || drawingEnabled) {
                if (realtime) {
                    // A paused realtime view has no zoom mode, so zoom falls back to 0 and the
                    // host is told. In that branch the toggle's visibility is left as it was.
                    if (paused && toolMode == 1) {
                        toolMode = 0;
                        if (listener != null)
                            listener.onToolModeChanged(toolMode);
                    }
                    else 
                        findViewById(R.id.tools_toggle).setVisibility(View.VISIBLE);
                }
                else {
                    // Replay mode allows no tools: toolMode is forced to 0 and the toggle hidden,
                    // though the switch below still sets its icon.
                    toolMode = 0;
                    if (listener != null)
                        listener.onToolModeChanged(toolMode);
                    findViewById(R.id.tools_toggle).setVisibility(View.GONE);
                }
                // The icon follows the cycleToolMode order. Example: mode 1 with drawing off
                // cycles back to 0, so the delay icon is shown.
                switch (toolMode){
                    case 0 :
                        if (zoomEnabled && !paused)
                            ((ImageButton) findViewById(R.id.tools_toggle)).setImageResource(R.drawable.tools_zoom);
                        else if (drawingEnabled)
                            ((ImageButton) findViewById(R.id.tools_toggle)).setImageResource(R.drawable.tools_drawing);
                        else 
                            findViewById(R.id.tools_toggle).setVisibility(View.GONE);
                        break;
                    case 1 :
                        if (drawingEnabled)
                            ((ImageButton) findViewById(R.id.tools_toggle)).setImageResource(R.drawable.tools_drawing);
                        else 
                            ((ImageButton) findViewById(R.id.tools_toggle)).setImageResource(R.drawable.tools_delay);
                        showPreview = false;
                        break;

                    case 2 :
                        ((ImageButton) findViewById(R.id.tools_toggle)).setImageResource(R.drawable.tools_delay);
                        showPreview = false;
                        break;
                }
            }
            findViewById(R.id.settings).setVisibility(View.VISIBLE);
            findViewById(R.id.playToggle).setVisibility(View.VISIBLE);
            findViewById(R.id.modeToggle).setVisibility(View.VISIBLE);
            // Save only appears where DeviceFlags.hasMediaMuxer is set; the hide branch hides it
            // in every case.
            if (DeviceFlags.hasMediaMuxer)
                findViewById(R.id.save).setVisibility(View.VISIBLE);

            controlsShown = true;

            // Cancelling before posting keeps a single timer, so each call restarts the full 10 s.
            hideHandler.removeCallbacks(hideControlsTask);
            // keep the controls shown if operating
            if (toolMode != 2)
                hideHandler.postDelayed(hideControlsTask, 10000);
        } else {
            findViewById(R.id.playToggle).setVisibility(View.GONE);
            findViewById(R.id.settings).setVisibility(View.GONE);
            findViewById(R.id.modeToggle).setVisibility(View.GONE);
            findViewById(R.id.save).setVisibility(View.GONE);
            findViewById(R.id.tools_toggle).setVisibility(View.GONE);

            controlsShown = false;
        }

        // Runs in both branches, so hiding the controls also shrinks the preview to 1x1.
        resizePreview(showPreview);
        // The listener gets the effective visibility, not forceShow.
        if (listener != null)
            listener.onControlsVisibilityChanged(showControls);
    }


    /**
     * When the controls are already shown, a tap neither redraws them nor restarts the timer.
     */
    public void showControlsIfHidden() {
        if (!controlsShown)
            showControls(true);
    }

    /**
     * Besides enabling the toggle, this decides whether hideControlsTask hides the controls or
     * only re-posts itself.
     */
    public void setModeEnabled(boolean enabled) {
        modeEnabled = enabled;
        findViewById(R.id.modeToggle).setEnabled(enabled);
    }


    /**
     * Enabled in realtime: the preview becomes a previewSize square and the drag handle shows.
     * Enabled in replay: nothing changes. Disabled: the preview shrinks to 1x1 and the drag handle
     * hides.
     */
    private void resizePreview(boolean enabled) {
        final AspectFrameLayout previewLayout = (AspectFrameLayout) findViewById(
                R.id.camera_preview);
        if (enabled) {
            if (realtime) {
                double ratio = previewLayout.getAspectRatio();
                previewLayout.setLayoutParams(
                        new FrameLayout.LayoutParams(previewSize, previewSize));
                // Preserve the video ratio
                previewLayout.setAspectRatio(ratio);
                findViewById(R.id.drag).setVisibility(View.VISIBLE);
            }
        } else {
            previewLayout.setLayoutParams(
                    new FrameLayout.LayoutParams(1, 1));
            findViewById(R.id.drag).setVisibility(View.GONE);
        }
        requestLayout();
    }


    @Override protected void onSizeChanged(int w, int h, int width_old, int height_old) {
        super.onSizeChanged(w, h, width_old, height_old);
        Logger.debug(logTag, "w: " + w + ", h: " + h);
    }


    /**
     * Each finger lift hides the replay speed prompt; the event then goes to the gesture detector,
     * whose result is returned.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                findViewById(R.id.replayPrompt).setVisibility(View.GONE);
                break;
            default:
                break;
        }
        return gestureDetector.onTouchEvent(event);
    }


    {
        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event lets the detector see the rest of the gesture, so scrolls
            // and taps are reported.
            @Override public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                    float distanceY) {
                // Scrolls only act in replay mode. When paused, a scroll seeks by -distanceX*20
                // truncated to int, so a distanceX of -3.5 seeks 70. When playing, it changes the
                // speed instead.
                if (realtime)
                    return false;
                showControls(true);
                if (paused) {
                    ((VideoActivity) context).seekReplay((int) (-distanceX * scrollPixels));
                    if (listener != null)
                        listener.onReplaySeek();
                } else {
                    // The compound assignment adds the float and truncates the sum, which is then
                    // clamped to 20..120. Example: 20 plus a 25.7 scroll gives 45, shown and
                    // applied as rate 45/20 = 2.
                    replaySpeed += distanceX;
                    if (replaySpeed < speedUnit)
                        replaySpeed = speedUnit;
                    else if (replaySpeed > speedFactor * speedUnit)
                        replaySpeed = speedFactor * speedUnit;
                    // Rate 1 has its own string; every other rate fills the replay_speed format.
                    if (replaySpeed / speedUnit == 1)
                        ((TextView) findViewById(R.id.replayPrompt)).setText(
                            context.getString(R.string.replay_speed_1));
                    else
                        ((TextView) findViewById(R.id.replayPrompt)).setText(
                            String.format(context.getString(R.string.replay_speed),
                            replaySpeed / speedUnit));
                    findViewById(R.id.replayPrompt).setVisibility(View.VISIBLE);
                    ((VideoActivity) context).setPlaybackRate(replaySpeed / speedUnit);
                }
                return true;
            }

            @Override public boolean onSingleTapUp(MotionEvent e) {
                showControlsIfHidden();
                return true;
            }
        };
    }


    /**
     * Toggle the pause state and refresh the controls.
     *
     * @param v  the UI view that triggered the event
     */
    public void pauseToggleClicked(View v) {
        // showControls runs first, so the play icon is redrawn and a paused zoom tool is reset
        // before the host learns the new state.
        paused = !paused;
        showControls(true);
        if (listener != null)
            listener.onPauseToggled(paused);
    }

    /**
     * Toggle between realtime and replay mode and update the controls and the preview.
     *
     * @param v  the UI view that triggered the event
     */
     public void realtimeToggleClicked(View v) {
        // showControls already resizes the preview. resizePreview(realtime) then runs again, so in
        // replay the preview is 1x1 whatever the tool mode. The listener gets the tool mode after
        // showControls, which forces it to 0 in replay.
        realtime = !realtime;
        showControls(true);
        resizePreview(realtime);
        if (listener != null) {
            listener.onRealtimeToggled(realtime);
            // Synchronize tool mode
            listener.onToolModeChanged(toolMode);
        }
        ((VideoActivity) context).setDecoderOverlayVisible(!realtime);
    }

    /**
     * Cycle through tool modes and update the icon.
     *
     * @param v  the UI view that triggered the event
     */
    public void toolsToggleClicked(View v) {
        // The new mode is drawn before the host is notified.
        cycleToolMode();
        showControls(true);
        if (listener != null)
            listener.onToolModeChanged(toolMode);
    }

    /**
     * Show the controls and notify the listener of the settings click.
     *
     * @param v  the UI view that triggered the event
     */
    public void settingsClicked(View v) {
        showControls(true);
        if (listener != null)
            listener.onSettingsClicked();
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the state. The controls update on the next showControls call.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Unlike realtimeToggleClicked, this does not redraw the controls; it only updates the decoder
     * overlay.
     */
    public void setRealtime(boolean realtime) {
        this.realtime = realtime;
        ((VideoActivity) context).setDecoderOverlayVisible(!realtime);
    }
}
