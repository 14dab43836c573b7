package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a worker thread and tells its callback, on the main thread, whether
 * they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		/**
		 * @param deleted true when none of the files exists any more
		 */
		void onComplete(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			// A failed delete counts against the result only when the file is still there, so a
			// path that never existed counts as deleted.
			if (!file.delete() && file.exists()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// The callback may be null, in which case the result is dropped.
		if (this.callback != null) {
			this.callback.onComplete(deleted);
		}
	}
}
