/*
 * Asks the license server about this device's license and verifies the signed JSON answer before
 * storing it. send makes a random nonce and builds the URL from the app name, the device's license
 * id, the time zone and the nonce. onResult accepts the answer only if the id and nonce come back
 * unchanged and the HMAC-SHA1 over status, id, end date, server time and nonce matches "h".
 * Accepted answers go into SignedStorage, where License.getLicenseStatus reads them, and
 * subclasses get the final status through onResponse.
 */
package com.pellevex.license;

import android.util.Base64;
import android.util.Log;

import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseRequest extends BaseRequest {

	private static String appName;
	/**
	 * Reading License here throws unless License.setUp has already run.
	 */
	private String licenseId = License.getLicenseID();
	private static SecretKeySpec secretKey;
	private String nonce;
	private String url2;

	public static final int STATUS_AUTHENTICATION_FAILED = -1;
	public static final int STATUS_NETWORK_ERROR = -2;

	public static final int STATUS_LICENSE_VALID = 0;
	public static final int STATUS_LICENSE_EXPIRED = 1;
	public static final int STATUS_WRONG_DEVICE_DATE = 2;
	public static final int STATUS_LICENSE_REQUEST_NEEDED = 3;

	public LicenseRequest() {
		LicenseRequest.appName = License.getAppName();
		LicenseRequest.secretKey = License.getSecretKey();
	}
	private String sign(String dataToHmac) {
		String hmsha1;
		try {
			SecretKeySpec key;
			Mac mac;

			key = LicenseRequest.secretKey;

			mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			// Base64 HMAC-SHA1 over the text's default-charset bytes; on a key or algorithm error
			// the method returns an empty string.
			hmsha1 = Base64.encodeToString(mac.doFinal(dataToHmac.getBytes()), Base64.NO_WRAP);
		} catch (InvalidKeyException e) {
			Log.e("LicenseRequest", "Invalid key !");
			e.printStackTrace();
			hmsha1 = new String("");
		} catch (NoSuchAlgorithmException e) {
			Log.e("LicenseRequest", "Algorithm not found !");
			e.printStackTrace();
			hmsha1 = new String("");
		}

		return hmsha1;
	}

	@Override
	void onResult(int responseCode, String result) {
		Log.d("LicenseRequest", "onResponse. result : " + result);
		int status;

		if (responseCode == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject json = new JSONObject(result);

				// A missing field or wrong type throws JSONException and is reported as a network
				// error.
				status = json.getInt("s");
				String i = json.getString("i");
				long d = json.getLong("d");
				long n = json.getLong("n");
				String r = json.getString("r");
				String h = json.getString("h");
				sign(status + i + d + n + r);

				// The parts are joined as plain decimal text, e.g. status 0, id "X", d 1700, n
				// 1701 and r "N" are signed as "0X17001701N".
				if (i.equals(licenseId) && r.equals(nonce) && sign(status + i + d + n + r).equals(h)) {
					// n is server time in seconds; more than 72000 s (20 hours) away from the
					// device clock is a wrong device date, and nothing is stored.
					if (Math.abs(n - System.currentTimeMillis() / 1000) > 20 * 60 * 60) {
						status = STATUS_WRONG_DEVICE_DATE;
					} else {
						// Any other server status passes to onResponse unchanged, with nothing
						// stored.
						if (status == STATUS_LICENSE_VALID) {
							// d arrives in seconds and is stored in milliseconds.
							SignedStorage.putSignedLong(SignedStorage.KEY_LICENSE_END_DATE, d * 1000);
							SignedStorage.putSignedLong(SignedStorage.KEY_LICENSE_LAST_CHECKED_DATE, System.currentTimeMillis());
							// Storing 5, which is neither 3 nor 4, makes getLicenseStatus judge
							// the dates just stored, so the result is valid or expired.
							SignedStorage.putSignedInt(SignedStorage.KEY_LICENSE_LOCAL_STATUS, 5);
							status = License.getLicenseStatus();
						} else if (status == STATUS_LICENSE_EXPIRED) {
							SignedStorage.putSignedLong(SignedStorage.KEY_LICENSE_END_DATE, -1);
							SignedStorage.putSignedLong(SignedStorage.KEY_LICENSE_LAST_CHECKED_DATE, System.currentTimeMillis());
							// 4 is the value getLicenseStatus reports as expired whatever the
							// dates say.
							SignedStorage.putSignedInt(SignedStorage.KEY_LICENSE_LOCAL_STATUS, 4);
						}
					}
				} else {
					status = STATUS_AUTHENTICATION_FAILED;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				status = STATUS_NETWORK_ERROR;
			}
		} else {
			status = STATUS_NETWORK_ERROR;
		}

		onResponse(status);
	}

	/**
	 * Subclass hook, empty by default; it runs on the main thread.
	 */
	protected void onResponse(int status) {};

	@Override
	public final void send() {

		// 10 random bytes make a 16-character URL-safe nonce, kept in the field so onResult can
		// compare the echoed "r".
		byte[] buffer = new byte[10];
		(new SecureRandom()).nextBytes(buffer);
		String nonce = Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_WRAP);
		this.nonce = nonce;

		if (LicenseRequest.appName == null) {
			throw new RuntimeException("setAppName must be called first with non null parameter");
		}
		// The server base comes from a system property with a default; the app name fills the %1$s
		// path segment.
		url2 = new String(String.format(System.getProperty("videocoach.license.server", "https://licensing.example") + "/api/%1$s/license.php?i=", LicenseRequest.appName));
		super.setUrl(url2 + licenseId + "&t=" + TimeZone.getDefault().getID() + "&r=" + nonce);
		super.send();
	}
}
