package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the AudioCacheMap in AUDIO_CACHE to the file FILENAME in the app's files folder, and
 * answers SAVED, ERROR, or CANCELLED when there was nothing to save, each with FILENAME. The
 * file is written beside the old one and renamed over it, so a failed save keeps the old file.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.pelverel.lagubaliunited.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra("com.pelverel.lagubaliunited.extra.AUDIO_CACHE");
		if (fileName == null || fileName.length() == 0 || cache == null) {
			reply("com.pelverel.lagubaliunited.AudioCacheSaver.broadcast.CANCELLED", fileName);
			return;
		}

		File file = new File(getFilesDir(), fileName);
		File temp = new File(getFilesDir(), fileName + ".tmp");
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			try {
				cache.write(out);
			} finally {
				out.close();
			}
			if (!temp.renameTo(file)) {
				throw new IOException("Unable to move " + temp + " to " + file);
			}
			reply("com.pelverel.lagubaliunited.AudioCacheSaver.broadcast.SAVED", fileName);
		} catch (IOException e) {
			temp.delete();
			reply("com.pelverel.lagubaliunited.AudioCacheSaver.broadcast.ERROR", fileName);
		}
	}

	private void reply(String action, String fileName) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}
}
