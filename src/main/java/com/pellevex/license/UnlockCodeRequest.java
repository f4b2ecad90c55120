/*
 * Sends an unlock code and item id to the server and, when the answer is valid and correctly
 * signed, stores the signed "unlock code validated" flag. send makes a random nonce and builds the
 * URL, and onResult checks the JSON fields "s", "c", "r" and "h" before passing the final status
 * to onResponse. UnlockCode.setUp must run first, because the constructor copies its app name and
 * key and send throws while the name is null.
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

public class UnlockCodeRequest extends BaseRequest {
	protected final int STATUS_UNLOCK_CODE_VALID = 0;
	protected final int STATUS_UNLOCK_CODE_NOT_FOUND = 1;
	protected final int STATUS_UNLOCK_CODE_EXPIRED = 2;
	protected final int STATUS_UNLOCK_CODE_EXHAUSTED = 3;
	protected final int STATUS_UNLOCK_CODE_ITEM_MISMATCH = 4;

	protected final int STATUS_AUTHENTICATION_FAILED = -1;
	protected final int STATUS_NETWORK_ERROR = -2;

	private static String appName;
	private String unlockCode;
	private String itemId;
	private String nonce;
	private static SecretKeySpec secretKey;
	private String url3;
	private final String urlTemplate = new String(System.getProperty("videocoach.license.server", "https://licensing.example") + "/api/%1$s/unlockcode.php?c=");

	/**
	 * Example: a 25-character code is kept as its first 20 characters, and this trimmed form is
	 * both sent and compared with the echoed "c".
	 */
	public UnlockCodeRequest(String unlockCode, String itemId) {
		// Keep at most 20 characters of the unlock code
		this.unlockCode = unlockCode.substring(0, Math.min(unlockCode.length(), 20));
		this.itemId = itemId;
		// These static fields are shared by all instances and overwritten on each construction.
		UnlockCodeRequest.appName = UnlockCode.getAppName();
		secretKey = UnlockCode.getSecretKey();
	}

	private final String sign(String base64Data) {
		String hmsha1A;
		
		try {

			Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            // Base64 HMAC-SHA1 over the text's default-charset bytes, or an empty string on a key
            // or algorithm error.
            hmsha1A = Base64.encodeToString(mac.doFinal(base64Data.getBytes()), Base64.NO_WRAP);
		} catch (InvalidKeyException e) {
			Log.e("UnlockCodeRequest", "Invalid key !");
			e.printStackTrace();
			hmsha1A = new String("");
		} catch (NoSuchAlgorithmException e) {
			Log.e("UnlockCodeRequest", "Algorithm not found !");
			e.printStackTrace();
			hmsha1A = new String("");
		}

		return hmsha1A;
    }

	@Override
	void onResult(int responseCode, String result) {
		int status;

        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject json = new JSONObject(result);

                // c, r and h are read for every status, so a missing field is reported as a
                // network error even for non-valid statuses.
                status = json.getInt("s");
                String c = json.getString("c");
                String r = json.getString("r");
                String h = json.getString("h");

                // Only a valid status is verified; any other code passes to onResponse unchecked,
                // with nothing stored.
                if (status == STATUS_UNLOCK_CODE_VALID) {
                    sign(status + c + r);
                    // Example: status 0, code "ABC" and nonce "N" are signed as "0ABCN"; all three
                    // checks must pass for the flag to be stored.
                    if (c.equals(unlockCode) && r.equals(nonce) && sign(status + c + r).equals(h)) {
                    	SignedStorage.putSignedBoolean(SignedStorage.KEY_UNLOCK_CODE_VALIDATED, true);
                    } else {
                        status = STATUS_AUTHENTICATION_FAILED;
                    }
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

	protected void onResponse(int status) {};

	@Override
	public final void send() {
		byte[] buffer = new byte[10];
        (new SecureRandom()).nextBytes(buffer);
        // 10 random bytes make 16 URL-safe characters, kept in the field for onResult.
        String nonce = Base64.encodeToString(buffer, Base64.URL_SAFE |
                Base64.NO_WRAP);
        this.nonce = nonce;

        if(UnlockCodeRequest.appName == null) {
			throw new RuntimeException("setAppName must be called first with non null parameter");
		}
        
        url3 = new String(String.format(urlTemplate, UnlockCodeRequest.appName));
        // The query carries the trimmed code, the time zone id, the nonce and the item id, in that
        // order.
        super.setUrl(url3 + unlockCode + "&t=" + TimeZone.getDefault().getID() + "&r=" + nonce + "&i=" + itemId);

        super.send();
	}
}
