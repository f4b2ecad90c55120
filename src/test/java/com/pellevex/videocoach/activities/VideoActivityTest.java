package com.pellevex.videocoach.activities;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.view.View;

import com.pellevex.videocoach.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void startShowsControlsAndViews() {
        VideoActivity activity = Robolectric.setupActivity(VideoActivity.class);
        for (int id : new int[] { R.id.playToggle, R.id.modeToggle, R.id.settings, R.id.save, R.id.decoder1, R.id.decoder2 })
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.decoder_row2).getVisibility());
    }
}
