package com.valteza.comm.util;

import java.io.File;

/**
 * Like EncryptionTool, but only the hundredths of the file flagged 1 in the 100-entry part array
 * are transformed; the rest is stored as it is.
 */
public class EncryptionTool2 extends EncryptionTool {

	public boolean encrypt(File src, File dest, String key, int[] parts) {
		return transform(src, dest, key, parts, true);
	}

	public boolean decrypt(File src, File dest, String key, int[] parts) {
		return transform(src, dest, key, parts, false);
	}
}
