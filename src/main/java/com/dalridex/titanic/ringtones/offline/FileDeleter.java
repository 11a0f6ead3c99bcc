package com.dalridex.titanic.ringtones.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public FileDeleter(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		callback.onResult(success);
	}

	public interface DeleteCallback {
		void onResult(boolean success);
	}
}
