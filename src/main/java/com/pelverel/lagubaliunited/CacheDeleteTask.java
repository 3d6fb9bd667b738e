package com.pelverel.lagubaliunited;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then reports on the main thread whether it was deleted.
 */
public class CacheDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onComplete(boolean success);
	}

	private final DeleteListener listener;

	public CacheDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onComplete(success.booleanValue());
	}
}
