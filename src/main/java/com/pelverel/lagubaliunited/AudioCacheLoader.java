package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved by AudioCacheSaver in the file FILENAME of the app's files folder
 * and answers LOADED with the map in AUDIO_CACHE, ERROR, or CANCELLED when no file was named,
 * each with FILENAME. A file that was never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.pelverel.lagubaliunited.extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		if (fileName == null || fileName.length() == 0) {
			broadcast(new Intent("com.pelverel.lagubaliunited.AudioCacheLoader.broadcast.CANCELLED")
					.putExtra(EXTRA_FILENAME, fileName));
			return;
		}

		File file = new File(getFilesDir(), fileName);
		try {
			AudioCacheMap cache;
			if (!file.exists()) {
				cache = new AudioCacheMap();
			} else {
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					cache = AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			}
			broadcast(new Intent("com.pelverel.lagubaliunited.AudioCacheLoader.broadcast.LOADED")
					.putExtra(EXTRA_FILENAME, fileName)
					.putExtra("com.pelverel.lagubaliunited.extra.AUDIO_CACHE", cache));
		} catch (IOException e) {
			broadcast(new Intent("com.pelverel.lagubaliunited.AudioCacheLoader.broadcast.ERROR")
					.putExtra(EXTRA_FILENAME, fileName));
		}
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
