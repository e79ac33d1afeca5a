/*
 * Holds the DES key and cipher settings used for stored downloads.
 */
package com.valteza.comm.test;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Constant {
	/**
	 * The DES key downloads are stored under.
	 */
	public static final Key DESKEY = new SecretKeySpec(new byte[]{0x50, 0x6B, 0x17, 0x1B, 0x02, 0x2c, 0x26, 0x0E}, "DES");

	/**
	 * Each call returns a new, uninitialised cipher that the caller inits with DESKEY; PKCS5 pads
	 * to 8-byte blocks, so 13 bytes encrypt to 16 and 16 to 24.
	 */
	public static Cipher getDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		return Cipher.getInstance("DES/ECB/PKCS5Padding");
	}
}
