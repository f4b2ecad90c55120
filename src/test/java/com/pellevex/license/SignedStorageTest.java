/*
 * Robolectric tests of SignedStorage and SignedCheckBoxPreference, each starting from static state
 * cleared by LicenseTest.forgetSetUp and a new SignedStorage.setUp. Records are read back raw
 * through LicenseTest.record to show what was written, and through the getters to show what they
 * accept.
 */
package com.pellevex.license;

import static com.pellevex.license.LicenseTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SignedStorage and SignedCheckBoxPreference with the code's own placeholder secret: no key is set. */
@RunWith(RobolectricTestRunner.class)
public class SignedStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        LicenseTest.forgetSetUp();
        SignedStorage.setUp(app, "YOUR_LICENSE_KEY");
    }

    @Test
    public void recordsItCannotVerifyReadAsTheDefault() {
        // putSignedInt reports success and the raw record holds "a;5", yet each typed getter below
        // returns the default it is passed.
        assertTrue(SignedStorage.putSignedInt("a", 5));
        SignedStorage.putSignedLong("l", 5);
        SignedStorage.putSignedBoolean("z", true);
        assertEquals("a;5", record("a"));
        // Written, but with no key nothing signs it
        assertEquals(7, SignedStorage.getSignedInt("a", 7));
        assertEquals(7, SignedStorage.getSignedLong("l", 7));
        assertFalse(SignedStorage.getSignedBoolean("z", false));

        SharedPreferences preferences = app.getSharedPreferences(SignedStorage.PREFS_FILE_NAME, 0);
        // Three hand-made records, each of which must also read as the default: another key's
        // stored value copied under "other", one with only the Base64 part, and one with an extra
        // part after a ';'.
        preferences.edit().putString("other", preferences.getString("a", null))
                .putString("unsigned", Base64.encodeToString("unsigned;5".getBytes(), Base64.NO_WRAP))
                .putString("tampered", Base64.encodeToString("tampered;5".getBytes(), Base64.NO_WRAP) + ";AAAA")
                .commit();
        // Passing the key as the assertion message names whichever record fails.
        for (String key : new String[] { "other", "unsigned", "tampered" })
            assertEquals(key, 7, SignedStorage.getSignedInt(key, 7));
    }

    @Test
    public void checkBoxPreferenceGoesThroughSignedStorage() {
        SignedCheckBoxPreference preference = new SignedCheckBoxPreference(app);
        // setChecked writes through SignedStorage under the preference's key: the record shows up
        // in the signed file, the default preferences file never gets the key, and reading it back
        // gives the default false.
        preference.setKey("key_option_zoom");
        preference.setChecked(true);
        assertEquals("key_option_zoom;true", record("key_option_zoom"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("key_option_zoom"));
        assertFalse(preference.getPersistedBoolean(false));
    }
}
