/*
 * encrypt writes a 16-byte header and then the XORed bytes; decrypt reads the header, XORs the
 * bytes back, and succeeds only if the CRC matches and nothing follows. Both go through transform,
 * which streams the file in buffers, reports to progress and deletes dest whenever it fails.
 */
package com.valteza.comm.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts whole files with a key string. The file starts with a header (a mark, the plain length
 * and the plain bytes' CRC32), so decrypt can tell a damaged file or a wrong key. The bytes are
 * AES/CTR under the key's MD5.
 */
public class EncryptionTool {
	private static final int MAGIC = 0x565a5431;
	private static final int BUFFER = 64 * 1024;

	public boolean encrypt(String srcPath, String destPath, String key) {
		return transform(new File(srcPath), new File(destPath), key, null, true);
	}

	public boolean decrypt(String srcPath, String destPath, String key) {
		return transform(new File(srcPath), new File(destPath), key, null, false);
	}

	/**
	 * Told after each buffer, in bytes.
	 */
	public void progress(long fileSize, long currentSize) {
	}

	/**
	 * parts, when given, has 100 entries: only the hundredths of the file flagged 1 are transformed.
	 * A failed decrypt leaves no dest file.
	 */
	protected boolean transform(File src, File dest, String key, int[] parts, boolean encrypt) {
		DataInputStream in = null;
		DataOutputStream out = null;
		boolean ok = false;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(src)));
			long size;
			long expectedCrc = 0;
			if (encrypt) {
				size = src.length();
			} else {
				// A file without the mark fails at once, and the finally block still deletes dest.
				if (in.readInt() != MAGIC) {
					return false;
				}
				size = in.readLong();
				// Masked to an unsigned long to match CRC32.getValue: a stored int of -1 becomes
				// 4294967295.
				expectedCrc = in.readInt() & 0xffffffffL;
			}
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dest)));
			CRC32 crc = new CRC32();
			if (encrypt) {
				out.writeInt(MAGIC);
				out.writeLong(size);
				// checksum reads the whole source in a pass before the main one; the cast keeps
				// the low 32 bits, which hold the entire CRC32 value.
				out.writeInt((int) checksum(src));
			}
			Cipher cipher = cipher(key);
			byte[] buffer = new byte[BUFFER];
			long done = 0;
			progress(size, 0);
			while (done < size) {
				// Never reads past size, so on decrypt the header's length, not the file's, bounds
				// the loop; a file that ends early throws EOFException.
				int len = in.read(buffer, 0, (int) Math.min(buffer.length, size - done));
				if (len == -1) {
					throw new EOFException();
				}
				// Encrypting zeros with a CTR cipher yields the keystream itself; its counter
				// moves over every byte, transformed or not, so each position gets the same
				// keystream byte in both directions.
				byte[] stream = cipher.update(new byte[len]);
				for (int i = 0; i < len; i++) {
					// The part index is the byte's hundredth of size: with size 1000, byte 250
					// uses parts[25]; done+i stays below size, so the index runs from 0 to 99.
					if (parts == null || parts[(int) ((done + i) * 100 / size)] == 1) {
						buffer[i] ^= stream[i];
					}
				}
				if (!encrypt) {
					crc.update(buffer, 0, len);
				}
				out.write(buffer, 0, len);
				done += len;
				progress(size, done);
			}
			// A decrypt also fails when bytes remain after size, or when the CRC of the restored
			// bytes differs, as it does with a wrong key.
			ok = encrypt || (in.read() == -1 && crc.getValue() == expectedCrc);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} finally {
			IO.close(in);
			IO.close(out);
			if (!ok) {
				dest.delete();
			}
		}
		return ok;
	}

	private long checksum(File file) throws IOException {
		CRC32 crc = new CRC32();
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[BUFFER];
			int len;
			while ((len = in.read(buffer)) != -1) {
				crc.update(buffer, 0, len);
			}
		} finally {
			IO.close(in);
		}
		return crc.getValue();
	}

	private Cipher cipher(String key) throws GeneralSecurityException, IOException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, "AES"), new IvParameterSpec(new byte[16]));
		return cipher;
	}
}
