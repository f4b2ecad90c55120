/*
 * Builds SettingsActivity under varied device cameras, stored preferences and billing products,
 * then inspects its PreferenceFragment: summaries, list entries, enabled states, titles, and the
 * intents started when rows are tapped. The helpers prepare state before start() builds the
 * activity: cameras() sets up the cameras Robolectric reports, store() commits preferences, and
 * IabHelper is primed with products, purchases or a setup failure. choose() imitates picking from
 * a list dialog, and click() imitates tapping a row and returns the intent that tap started, if
 * any. Every test begins from IabHelper.reset().
 */
package com.pellevex.videocoach.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pellevex.billing.IabHelper;
import com.pellevex.videocoach.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;

    @Before
    public void setUp() {
        // Runs before every test, so products, purchases and the setup-failure flag set by one
        // test do not carry into the next.
        IabHelper.reset();
    }

    private static void cameras(int... facings) {
        // Clears the camera list first, so cameras() with no arguments leaves a device with no
        // camera; camera ids follow argument order from 0.
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < facings.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[i];
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    private static void store(int key, Object value) {
        String k = RuntimeEnvironment.getApplication().getString(key);
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // An Integer is stored with putInt; any other value is cast to String, so passing some
        // other type throws ClassCastException.
        if (value instanceof Integer) e.putInt(k, (Integer) value); else e.putString(k, (String) value);
        // commit() is synchronous, so the value is in place before start() builds the activity.
        e.commit();
    }

    private static boolean stored(int key) {
        // Returns false both when the key is missing and when it is stored as false.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(RuntimeEnvironment.getApplication().getString(key), false);
    }

    private void start() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling the main looper runs work the activity posted during setup, such as billing
        // answers, before the test reads any preference.
        ShadowLooper.idleMainLooper();
    }

    private PreferenceFragment fragment() {
        // The preferences live in a fragment placed in the activity's content container, not in
        // the activity itself.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_settings_content);
    }

    private Preference pref(int key) {
        return fragment().findPreference(activity.getString(key));
    }

    private ListPreference list(int key) {
        return (ListPreference) pref(key);
    }

    private String summary(int key) {
        CharSequence s = pref(key).getSummary();
        // Keeps a null summary as null instead of failing on toString().
        return s == null ? null : s.toString();
    }

    /** The user picks a value in a list's dialog: the change listener, then the value. */
    private void choose(int key, String value) {
        ListPreference p = list(key);
        // The preference must already have a change listener; the value is stored only if the
        // listener accepts it, which is what the real dialog does.
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) p.setValue(value);
        ShadowLooper.idleMainLooper();
    }

    /** The user taps the item in the settings list. */
    private Intent click(int key) {
        ListView view = fragment().getView().findViewById(android.R.id.list);
        // The root adapter lists the rows in the order the ListView shows them; a match by
        // identity gives the row position to click.
        ListAdapter adapter = fragment().getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == pref(key)) view.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
        // Returns the next activity start Robolectric recorded, or null if the tap started
        // nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private AlertDialog hint(String tag) {
        DialogFragment df = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Returns null when no dialog fragment with that tag has been added.
        return df == null ? null : (AlertDialog) df.getDialog();
    }

    @Test
    public void summariesShowChoicesDelayAndFolder() {
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        store(R.string.key_saved_video_folder, "/sdcard/Movies/VideoCoach");
        start();
        // With no stored choices the screen shows its defaults: two delayed views, the back
        // camera, 640x480 and normal quality.
        assertEquals("2", summary(R.string.key_num_delayed_views));
        assertEquals("Back camera", summary(R.string.key_camera));
        assertArrayEquals(new String[] { "640x480", "320x240" }, list(R.string.key_resolution).getEntries());
        assertEquals("640x480", summary(R.string.key_resolution));
        assertEquals("Normal", summary(R.string.key_quality));
        // 16 MiB buffer at the default 2000 kbit/s: 65 s, less the 10 s margin
        assertEquals("55 s", summary(R.string.key_delay_max));
        assertEquals("/sdcard/Movies/VideoCoach", summary(R.string.key_saved_video_folder));

        choose(R.string.key_num_delayed_views, "3");
        choose(R.string.key_quality, "high");
        choose(R.string.key_camera, "front");
        assertEquals("3", summary(R.string.key_num_delayed_views));
        assertEquals("High", summary(R.string.key_quality));
        assertEquals("Front camera", summary(R.string.key_camera));
        // Switching to the front camera leaves the resolution value as it was.
        assertEquals("640x480", list(R.string.key_resolution).getValue());
        choose(R.string.key_resolution, "320x240");
        assertEquals("320x240", summary(R.string.key_resolution));
        // The delay estimate does not change with the resolution here; it still comes out at 55 s.
        assertEquals("55 s", summary(R.string.key_delay_max));
    }

    @Test
    public void cameraListOffersExternalCamerasOnlyWithTheirOption() {
        // the Wi-Fi camera is already chosen in the settings; without its option it is not offered
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        store(R.string.key_camera, "wificam");
        store(R.string.key_video_bitrate, 1024000);
        start();
        // Only the two device cameras are entry values, even though the stored choice is the Wi-Fi
        // camera.
        assertArrayEquals(new String[] { "back", "front" }, list(R.string.key_camera).getEntryValues());
        // The camera list stays enabled, but the settings that belong to a device camera are
        // locked because the stored choice is still external.
        assertTrue(pref(R.string.key_camera).isEnabled());
        assertFalse(pref(R.string.key_cam_hflip).isEnabled());
        assertFalse(pref(R.string.key_quality).isEnabled());
        assertFalse(pref(R.string.key_resolution).isEnabled());
        assertEquals("Set on the Wi-Fi camera", summary(R.string.key_quality));
        assertEquals("Set on the Wi-Fi camera", summary(R.string.key_resolution));
        // the delay follows the bit rate that the camera reported: 131 s less 10
        assertEquals("121 s", summary(R.string.key_delay_max));
    }

    @Test
    public void externalCameraLocksItsSettingsAndShowsItsHint() {
        // the GoPro is already chosen in the settings (its option check stays in force)
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        store(R.string.key_camera, "gopro");
        store(R.string.key_quality, "high");
        start();
        assertFalse(pref(R.string.key_cam_hflip).isEnabled());
        assertFalse(pref(R.string.key_quality).isEnabled());
        // The stored high quality gives way to normal while this external camera is chosen, and
        // the resolution shows the camera's fixed size.
        assertEquals("normal", list(R.string.key_quality).getValue());
        assertFalse(pref(R.string.key_resolution).isEnabled());
        assertEquals("432x240", summary(R.string.key_resolution));
        assertTrue(pref(R.string.key_debug_gopro).isEnabled());

        // the hint that the settings show once the GoPro is chosen
        activity.showExternalCameraHint("gopro");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = hint("gopro_hint_dialog_frag_id");
        assertTrue(dialog.isShowing());
        ((CheckBox) shadowOf(dialog).getView()).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(stored(R.string.key_dont_show_again_gopro_hint));
        activity.showExternalCameraHint("gopro");
        ShadowLooper.idleMainLooper();
        // Once the flag is saved, asking for the same hint again adds no dialog.
        assertNull(hint("gopro_hint_dialog_frag_id"));

        activity.showExternalCameraHint("wificam");
        ShadowLooper.idleMainLooper();
        hint("wificam_hint_dialog_frag_id").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The negative button starts nothing and saves no flag, so this hint would be shown again.
        assertFalse(stored(R.string.key_dont_show_again_wificam_hint));

        // back to a device camera: its settings come back
        choose(R.string.key_camera, "back");
        // Choosing a device camera through the listener unlocks its settings and brings back its
        // resolution.
        assertTrue(pref(R.string.key_cam_hflip).isEnabled());
        assertTrue(pref(R.string.key_quality).isEnabled());
        assertTrue(pref(R.string.key_resolution).isEnabled());
        assertEquals("640x480", summary(R.string.key_resolution));
    }

    @Test
    public void upgradeItemsShowStorePricesAndOpenTheUpgradeScreen() {
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        // Each product's price is a display string that the titles show exactly as given.
        IabHelper.putProduct("pro_version", "4,99 €");
        IabHelper.putProduct("license_full_options", "9,99 €");
        IabHelper.putProduct("option_zoom", "1,99 €");
        IabHelper.putProduct("option_drawing_tools", "1,49 €");
        // A purchased item's title shows it as purchased instead of its price.
        IabHelper.putPurchase("option_drawing_tools");
        start();
        assertEquals("Pro version: 4,99 €", pref(R.string.key_pro_version).getTitle().toString());
        assertEquals("Pro version with all options: 9,99 €", pref(R.string.key_license_full_options).getTitle().toString());
        assertEquals("Zoom tool: 1,99 €", pref(R.string.key_option_zoom).getTitle().toString());
        assertEquals("Drawing tools: purchased", pref(R.string.key_option_drawing_tools).getTitle().toString());
        // An item with no product put on IabHelper gets the price-unavailable title.
        assertEquals("GoPro camera: price unavailable", pref(R.string.key_option_ext_cam_gopro).getTitle().toString());

        Intent upgrade = click(R.string.key_license_full_options);
        // A tap opens UpgradeActivity, passing the item key and its price as extras.
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("license_full_options", upgrade.getStringExtra("upgrade_item"));
        assertEquals("9,99 €", upgrade.getStringExtra("item_price"));
        upgrade = click(R.string.key_pro_version);
        assertEquals("pro_version", upgrade.getStringExtra("upgrade_item"));
        assertEquals("4,99 €", upgrade.getStringExtra("item_price"));
        // a done upgrade closes the settings so that they are built again
        shadowOf(activity).receiveResult(upgrade, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutItemsOpenStoreMailAndCommunity() {
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        start();
        Intent rate = click(R.string.key_rate_app);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pellevex.videocoach", rate.getDataString());
        assertEquals("http://play.google.com/store/search?q=pub:PelleVex", click(R.string.key_other_apps_link).getDataString());
        Intent mail = click(R.string.key_email_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@pellevex.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("VideoCoach feedback (id="));
        assertEquals("https://plus.google.com/u/0/communities/100788067523347891474",
                click(R.string.key_join_community).getDataString());

        // With activity checks on, an intent that no activity resolves cannot be started, so
        // nothing is recorded and the app's no-mail toast shows instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(click(R.string.key_dont_like_app));
        assertEquals("No e-mail app found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singleCameraAndUnusableResolutions() {
        // the one camera is chosen and locked, even over another saved choice
        cameras(Camera.CameraInfo.CAMERA_FACING_FRONT);
        store(R.string.key_camera, "back");
        store(R.string.key_resolution, "1920x1080");
        start();
        // With a single front camera, the saved back camera is replaced by front and the list is
        // locked.
        assertEquals("front", list(R.string.key_camera).getValue());
        assertEquals("Front camera", summary(R.string.key_camera));
        assertFalse(pref(R.string.key_camera).isEnabled());
        // a saved resolution that the camera does not offer gives way to the camera's best one
        assertEquals("640x480", list(R.string.key_resolution).getValue());
        assertEquals("640x480", summary(R.string.key_resolution));

        // no camera at all: no parsable size, so no estimate
        cameras();
        // start() builds a fresh activity, which sees the empty camera list set just before.
        start();
        assertEquals("Unable to estimate the maximum delay", summary(R.string.key_delay_max));
    }

    @Test
    public void billingSetupFailureShowsNoPriceAndOpensNothing() {
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        IabHelper.putProduct("pro_version", "4,99 €");
        IabHelper.putProduct("option_wificam", "2,99 €");
        // With billing setup failing, no product's price can be shown, even for products that were
        // put.
        IabHelper.setSetupFailing(true);
        start();
        assertEquals("Pro version: price unavailable", pref(R.string.key_pro_version).getTitle().toString());
        assertEquals("Wi-Fi camera: price unavailable", pref(R.string.key_option_wificam).getTitle().toString());
        assertFalse(pref(R.string.key_pro_version).isEnabled());
        // The disabled row starts nothing when tapped.
        assertNull(click(R.string.key_pro_version));
    }
}
