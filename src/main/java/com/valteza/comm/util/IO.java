/*
 * Static helper that closes any Closeable, printing an IOException instead of throwing it.
 */
package com.valteza.comm.util;

import java.io.Closeable;
import java.io.IOException;

public class IO {
	/**
	 * Closes quietly; null is accepted.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
