/*
 * A single shared instance hashes a text's UTF-8 bytes with MD5. Each call gets its own
 * MessageDigest, so concurrent calls share no state.
 */
package com.jd.order.purchase.config.common.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of config texts, as lowercase hex.
 */
public class MD5 {
	private static final MD5 instance = new MD5();

	private MD5() {
	}

	public static MD5 getInstance() {
		return instance;
	}

	public String getMD5String(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes(StandardCharsets.UTF_8));
			// BigInteger(1, …) reads the digest as positive; "%032x" restores the leading zeros,
			// e.g. a first byte of 0x0f.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
