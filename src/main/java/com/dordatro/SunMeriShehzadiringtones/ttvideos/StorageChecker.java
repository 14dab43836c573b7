package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.os.Environment;

/**
 * Tells whether the external storage, where the audio cache lives, can be read or written.
 */
public final class StorageChecker {

	private StorageChecker() {
	}

	/**
	 * True when the external storage is mounted, also read-only.
	 */
	public static boolean isAvailable() {
		String state = Environment.getExternalStorageState();
		// A read-only mount counts. Every other state, such as unmounted or removed, gives false.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * True when the external storage is mounted for reading and writing.
	 */
	public static boolean isWritable() {
		// A read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
