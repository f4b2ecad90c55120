/*
 * Drives an AnalyticsActivity through setup and stop, calling AnalyticsTracker's screen and event
 * methods in between. It then gathers, in order, the messages logged under the "Analytics" tag.
 * The expected list holds the start report, a screen hit holding just its name as category, an
 * event hit with category, action and a label of Build.BRAND and Build.DEVICE, and then the stop
 * report.
 */
package com.pellevex.videocoach.util;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.pellevex.videocoach.activities.AnalyticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** AnalyticsActivity and AnalyticsTracker report to the analytics stand-in, which logs each report. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    @Test
    public void screensEventsAndActivityStartStopReachTheTracker() {
        ActivityController<AnalyticsActivity> controller = Robolectric.buildActivity(AnalyticsActivity.class).setup();
        AnalyticsTracker.trackScreen(controller.get(), "Settings");
        AnalyticsTracker.trackEvent(controller.get(), "Save", "done");
        // Stopping the activity is what produces the final stop report in the list.
        controller.stop();
        List<String> reports = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
            reports.add(item.msg);
        String name = AnalyticsActivity.class.getName();
        assertEquals("[start " + name + ", hit {category=Settings}, hit {category=Save, action=done, label="
                + Build.BRAND + "," + Build.DEVICE + "}, stop " + name + "]", reports.toString());
    }
}
