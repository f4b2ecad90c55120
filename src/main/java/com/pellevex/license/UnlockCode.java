/*
 * Sets up unlock-code support. The first setUp stores the app name, derives an HMAC key from the
 * secret through reflected static methods, and sets up SignedStorage with the same secret.
 * UnlockCodeRequest copies the name and key from here. isUnlockCodeValidated reports the signed
 * flag that a verified server answer sets. Later setUp calls change nothing.
 */
package com.pellevex.license;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

import javax.crypto.spec.SecretKeySpec;

public class UnlockCode {

	private static boolean isSetUp = false;
	private static String appName;
	private static SecretKeySpec secretKey;
	private static String signatureAlgorithm;

	static final String getAppName() {
		return appName;
	}

	static final SecretKeySpec getSecretKey() {
		return secretKey;
	}

	private static void ensureSetUp() {
		if(!isSetUp) {
			throw new RuntimeException("setUp must be called first");
		}
	}

	public static final boolean isUnlockCodeValidated() {
		ensureSetUp();

		// Missing or tampered records read as false.
		return SignedStorage.getSignedBoolean(SignedStorage.KEY_UNLOCK_CODE_VALIDATED, false);
	}

	public static final void setUp(Context context, String appName, String secret) {
		if (UnlockCode.appName == null) {
			UnlockCode.appName = appName;

			try {

				String suffix = new String(new byte[] {(byte) 46, (byte) 97});
				Method method = Class.forName("com.pellevex.license" + suffix).getMethod(new String(new byte[] {(byte) 103}), String.class);
				String result = (String) method.invoke(null, secret);
				secretKey = new SecretKeySpec(result.getBytes(), "HmacSHA1");

				method = Class.forName("com.pellevex.license" + suffix).getMethod(new String(new byte[] {(byte) 104}), String.class);
				result = (String) method.invoke(null, "HmacSHA256");
				signatureAlgorithm = result;

			} catch (Exception e) {
				Log.e("UnlockCode", "Key setup failed !");
				e.printStackTrace();
			}

			// SignedStorage ignores repeated setUp calls, so with License.setUp also called, the
			// first caller's secret sets the storage key.
			SignedStorage.setUp(context, secret);
			isSetUp = true;
		}
	}
}
