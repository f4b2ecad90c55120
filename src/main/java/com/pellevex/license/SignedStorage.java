/*
 * Stores key/value pairs in a private SharedPreferences file, each tagged with an HMAC-SHA1 bound
 * to its key and to this device's id. Edited values, or values copied to another device or key,
 * read back as the caller's default. Each record is Base64 of "key;value", a semicolon, and the
 * Base64 HMAC of Base64("key;value" plus the device id). Typed getters and setters convert through
 * the string form. setUp loads the preferences, key and device id, and the other methods throw
 * until it has run.
 */
package com.pellevex.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignedStorage {
	public static String PREFS_FILE_NAME = "signed_storage";
	public static String KEY_UNLOCK_CODE_VALIDATED = "kucv";
	public static String KEY_LICENSE_LOCAL_STATUS = "kls";
	public static String KEY_LICENSE_END_DATE = "kled";
	public static String KEY_LICENSE_LAST_CHECKED_DATE = "kllcd";
	public static String KEY_LICENSE_NB_SESSIONS_SERVER_REQ = "knssr";
	public static String KEY_LICENSE_NB_REQ_CANCEL_LOCAL = "knrcl";

	private static SharedPreferences preferences;
	private static boolean isSetUp = false;
	private static SecretKeySpec secretKey;
	private static String deviceId;

	static final String getDeviceId() {
		ensureSetUp();

		return deviceId;
	}

	/**
	 * Returns the Base64 tag, or an empty string when init or lookup throws, including when no key
	 * was set up.
	 */
	private static final String sign(byte[] base64Data) {
		String hmsha1 = new String("");

		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(secretKey);
			hmsha1 = Base64.encodeToString(mac.doFinal(base64Data), Base64.NO_WRAP);
		} catch (InvalidKeyException e) {
			Log.e("SignedStorage", "Invalid key !");
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Log.e("SignedStorage", "Algorithm not found !");
			e.printStackTrace();
		}

		return hmsha1;
	}

	private static void ensureSetUp() {
		if (!isSetUp) {
			throw new RuntimeException("setUp must be called first");
		}
	}

	public static final boolean getSignedBoolean(String key, boolean defaultValue) {
		ensureSetUp();

    	boolean value; 

    	try {
    		// parseBoolean does not throw; any text other than "true", in any case, reads as
    		// false.
    		value = Boolean.parseBoolean(getSignedString(key, String.valueOf(defaultValue)));
    	} catch (Exception e) {
    		value = defaultValue;
    	}

    	return value;
    }

    public static final float getSignedFloat(String key, float defaultValue) {
    	ensureSetUp();
    	
    	float value; 

    	try {
    		value = Float.parseFloat(getSignedString(key, String.valueOf(defaultValue)));
    	} catch (Exception e) {
    		value = defaultValue;
    	}

    	return value;
    }

    public static final int getSignedInt(String key, int defaultValue) {
    	ensureSetUp();
    	
    	int value; 

    	try {
    		// A record that fails the check yields String.valueOf(defaultValue), which parses back
    		// to the default; the catch covers signed records holding non-numeric text.
    		value = Integer.parseInt(getSignedString(key, String.valueOf(defaultValue)));
    	} catch (Exception e) {
    		value = defaultValue;
    	}

    	return value;
    }

    public static final long getSignedLong(String key, long defaultValue) {
    	ensureSetUp();
    	
    	long value; 

    	try {
    		value = Long.parseLong(getSignedString(key, String.valueOf(defaultValue)));
    	} catch (Exception e) {
    		value = defaultValue;
    	}

    	return value;
    }

    public static final String getSignedString(String key, String defaultValue) {
    	ensureSetUp();

    	// Check authenticity and integrity of data
    	String value;
    	// A missing key yields the default text itself, which then fails the signature check and
    	// is returned as is.
    	String[] record = preferences.getString(key, defaultValue).split(";");
        String[] splitedRecord;

        String data = new String(Base64.decode(record[0], Base64.NO_WRAP));
        // The tag input is rebuilt from the decoded data and this device's id, so a record from
        // another device fails.
        String imprint = new String(Base64.encode((data + deviceId).getBytes(), Base64.NO_WRAP));

        if (record.length == 2 && sign(imprint.getBytes()).equals(record[1])) {
            splitedRecord = data.split(";");

            // A value containing ";" splits into more than two parts and reads as the default, so
            // only semicolon-free values survive a round trip; the key check rejects a record
            // stored under another key.
            if (splitedRecord.length == 2 && splitedRecord[0].equals(key)) {
                value = splitedRecord[1];
            } else {
                value = defaultValue;
            }
        } else {
            value = defaultValue;
        }

        return value;
    }

	public static final boolean putSignedBoolean(String key, boolean value) {
		ensureSetUp();

		return putSignedString(key, String.valueOf(value));
	}

	public static final boolean putSignedFloat(String key, float value) {
		ensureSetUp();
		
    	return putSignedString(key, String.valueOf(value));
    }

    public static final boolean putSignedInt(String key, int value) {
    	ensureSetUp();
		
    	return putSignedString(key, String.valueOf(value));
    }

    public static final boolean putSignedLong(String key, long value) {
    	ensureSetUp();
		
    	return putSignedString(key, String.valueOf(value));
    }

    public static final boolean putSignedString(String key, String value) {
    	ensureSetUp();
		
    	String record = key + ";" + value;
        // Example: key "kls" and value 3 give the record "kls;3", tagged with the HMAC of
        // Base64("kls;3" plus the device id).
        String imprint = sign(Base64.encode((record + deviceId).getBytes(), Base64.NO_WRAP));

        // commit writes at once and returns whether it succeeded, which is what every setter
        // returns.
        return preferences.edit().putString(key, new String(Base64.encode(record.getBytes(), Base64.NO_WRAP)) + ";" + imprint).commit();
    }

    public static final void removeSignedKey(String key) {
    	ensureSetUp();
		
        // Once removed, reads of this key return the default.
        preferences.edit().remove(key).commit();
    }

	public static final void setUp(Context context, String secret) {
		// Only the first call sets up; the preferences field serves as the guard.
		if (preferences == null) {
			preferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

			try {
				String suffix = new String(new byte[] {(byte) 46, (byte) 97});
				// The HMAC key comes from a static method, found by reflection and named by the
				// byte arrays, applied to the secret.
				Method method = Class.forName("com.pellevex.license" + suffix).getMethod(new String(new byte[] {(byte) 103}), String.class);
	            String result = (String) method.invoke(null, secret);
				secretKey = new SecretKeySpec(result.getBytes(), "HmacSHA1");
	            method = Class.forName("com.pellevex.license" + suffix).getMethod(new String(new byte[] {(byte) 104}), String.class);
	            // A second reflected method turns the platform ANDROID_ID into the device id that
	            // every tag is bound to.
	            result = (String) method.invoke(null, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
				deviceId = result;

			} catch (Exception e) {
				Log.e("SignedStorage", "Key setup failed !");
				e.printStackTrace();
			}

			// isSetUp is set even when key setup failed above.
			isSetUp = true;
		}
	}

    public final void reset() {
    	ensureSetUp();
		
        // Clears every stored key, license state included, so the license then reads as "request
        // needed".
        preferences.edit().clear().commit();
    }
}
