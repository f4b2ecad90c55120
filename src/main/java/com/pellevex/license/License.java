/*
 * Tracks the app's license state on the device. setUp stores the app name, derives an HMAC key
 * from the secret and sets up SignedStorage, and each setUp call counts one session. Status,
 * expiry and device id are read from SignedStorage records, and getLicenseStatus also updates
 * them. Once the session count passes maxSessions, countSession stores the "request needed"
 * status, which LicenseRequest replaces when it stores a verified server answer. The public
 * getters throw until setUp has run.
 */
package com.pellevex.license;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

public class License {

	private static String appName;
	private static boolean isSetUp = false;
	private static int maxSessions;
	private static SecretKeySpec secretKey;

	static String getAppName() {
		return appName;
	}

	static SecretKeySpec getSecretKey() {
		return secretKey;
	}
	
	// Counts sessions and forces a license request once the maximum number of sessions is exceeded
	static final void countSession() {
		// A missing or tampered count reads as Integer.MAX_VALUE, so it exceeds maxSessions and
		// forces a request. Example: maxSessions 5 and a stored 6 set the status to 3 and store
		// the count as 1.
		int nbSessions = SignedStorage.getSignedInt(SignedStorage.KEY_LICENSE_NB_SESSIONS_SERVER_REQ, Integer.MAX_VALUE);
		
		if(nbSessions > maxSessions) {
			SignedStorage.putSignedInt(SignedStorage.KEY_LICENSE_LOCAL_STATUS, LicenseRequest.STATUS_LICENSE_REQUEST_NEEDED);
			nbSessions = 0;
		}
		
		SignedStorage.putSignedInt(SignedStorage.KEY_LICENSE_NB_SESSIONS_SERVER_REQ, ++nbSessions);
	}

	private static void ensureSetUp() {
		if(!isSetUp) {
			throw new RuntimeException("setUp must be called first");
		}
	}

	public static final long getLicenseExpiry() {
		ensureSetUp();
		
		// 0 when no valid record exists, -1 after the server reported expiry, otherwise
		// milliseconds since the epoch.
		return SignedStorage.getSignedLong(SignedStorage.KEY_LICENSE_END_DATE, 0);
	}
	
	public static final String getLicenseExpiryDate() {
		ensureSetUp();
		
		// A stored 0 or -1 formats as a date at the epoch, in the default locale's medium style.
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(getLicenseExpiry()));
	}

	public static final String getLicenseID() {
		ensureSetUp();
		
		// This device id is what LicenseRequest sends as the license id.
		return SignedStorage.getDeviceId();
	}

	// Computes the license status from the signed local state.
	// A last checked date in the future means the device date was set back.
	// Local status 4 is stored when the server reported the license as expired.
	public static final int getLicenseStatus() {
		ensureSetUp();
		
		int status;
		
		// Missing or badly signed status records fall back to "request needed".
		if(SignedStorage.getSignedInt(SignedStorage.KEY_LICENSE_LOCAL_STATUS, LicenseRequest.STATUS_LICENSE_REQUEST_NEEDED) != LicenseRequest.STATUS_LICENSE_REQUEST_NEEDED) {
			if(SignedStorage.getSignedInt(SignedStorage.KEY_LICENSE_LOCAL_STATUS, LicenseRequest.STATUS_LICENSE_REQUEST_NEEDED) == 4) {
				status = LicenseRequest.STATUS_LICENSE_EXPIRED;
			} else {
				// A missing record reads as Long.MAX_VALUE, which is always ahead of now, so it is
				// reported as a wrong device date and the status is reset to force a new request.
				if (SignedStorage.getSignedLong(SignedStorage.KEY_LICENSE_LAST_CHECKED_DATE, Long.MAX_VALUE) > System.currentTimeMillis()) {
					SignedStorage.putSignedInt(SignedStorage.KEY_LICENSE_LOCAL_STATUS, LicenseRequest.STATUS_LICENSE_REQUEST_NEEDED);
					status = LicenseRequest.STATUS_WRONG_DEVICE_DATE;
				} else {
					// Recording now on each check lets a later backwards clock change be caught by
					// the test above.
					SignedStorage.putSignedLong(SignedStorage.KEY_LICENSE_LAST_CHECKED_DATE, System.currentTimeMillis());
			
					// Example: an end date 1000 ms ahead of now gives valid; 0 or -1 give expired.
					if (SignedStorage.getSignedLong(SignedStorage.KEY_LICENSE_END_DATE, 0) > System.currentTimeMillis()) {
						status = LicenseRequest.STATUS_LICENSE_VALID;
					} else {
						status = LicenseRequest.STATUS_LICENSE_EXPIRED;
					}
				}
			}
		} else {
			status = LicenseRequest.STATUS_LICENSE_REQUEST_NEEDED;
		}

		return status;
	}

	public static final void setUp(Context context, String appName, String secret, int maxSessions) {
		// Only the first call sets things up; later calls with other arguments change nothing but
		// still count a session.
		if (License.appName == null) {
			License.appName = appName;

			try {
				String suffix = new String(new byte[] {(byte) 46, (byte) 97});
				// The class and method are named by the byte arrays; the method turns the secret
				// into the key text, and any exception is logged and leaves secretKey unset.
				Method method = Class.forName("com.pellevex.license" + suffix).getMethod(new String(new byte[] {(byte) 103}), String.class);
	            String result = (String) method.invoke(null, secret);
	            
				secretKey = new SecretKeySpec(result.getBytes(), "HmacSHA1");
			} catch (Exception e) {
				Log.e("License", "Key setup failed !");
				e.printStackTrace();
			}

			// isSetUp is set even when key setup failed above.
			SignedStorage.setUp(context, secret);
			License.maxSessions = maxSessions;
			isSetUp = true;
		}
		
		// Runs on every setUp call, so calling setUp once per session keeps the count equal to
		// sessions.
		countSession();
	}
}
