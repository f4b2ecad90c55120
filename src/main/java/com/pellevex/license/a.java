/*
 * Provides two static string transforms that reorder characters taken from fixed positions. g
 * requires exactly 20 characters, throwing otherwise, and returns a rearrangement of all 20. h
 * returns input shorter than 16 characters unchanged; otherwise it builds a 16-character string
 * from characters in the first 15 positions.
 */
package com.pellevex.license;

// Looked up by reflection under this class and method names
public class a {

	public static String g(String key) {
		if(key.length() != 20) {
			throw new RuntimeException("Wrong key length !");
		}

		// Example: "ABCDEFGHIJKLMNOPQRST" gives "EBQDFMNLTIJSHKGORPAC".
		return key.substring(4, 5) + key.substring(1, 2) + key.substring(16, 17) +
				key.substring(3, 4) + key.substring(5, 6) + key.substring(12, 13) +
				key.substring(13, 14) + key.substring(11, 12) + key.substring(19, 20) +
				key.substring(8, 9) + key.substring(9, 10) + key.substring(18, 19) +
				key.substring(7, 8) + key.substring(10, 11) + key.substring(6, 7) +
				key.substring(14, 15) + key.substring(17, 18) + key.substring(15, 16) +
				key.substring(0, 1) + key.substring(2, 3);
	}

	public static String h(String secret) {
		if(secret.length() < 16) {
			return secret;
		}
		
		// Example: "ABCDEFGHIJKLMNOP" gives "MEKBDFNLGIJHGOAC"; characters from position 15 onward
		// never appear.
		return secret.substring(12, 13) + secret.substring(4, 5) + secret.substring(10, 11) +
				secret.substring(1, 2) + secret.substring(3, 4) + secret.substring(5, 6) +
				secret.substring(13, 14) + secret.substring(11, 12) + secret.substring(6, 7) +
				secret.substring(8, 9) + secret.substring(9, 10) + secret.substring(7, 8) +
				secret.substring(6, 7) + secret.substring(14, 15) + secret.substring(0, 1) +
				secret.substring(2, 3);
	}
}
