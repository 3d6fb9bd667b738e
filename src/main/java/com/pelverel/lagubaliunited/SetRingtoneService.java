package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. It copies the track's
 * audio (an asset, or a remote file it downloads) into the matching public directory, adds the
 * file to the media store and makes it the default for the type. Then it broadcasts RINGTONE_SET,
 * or ERROR when any step failed.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
	private static final String EXTRA_RINGTONE_TYPE = "com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.pelverel.lagubaliunited.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		boolean done;
		try {
			done = setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			done = false;
		}

		Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	/**
	 * Returns false when the media store did not take the file.
	 */
	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directoryName;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directoryName = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directoryName = Environment.DIRECTORY_ALARMS;
				break;
			default:
				directoryName = Environment.DIRECTORY_RINGTONES;
				break;
		}

		File directory = Environment.getExternalStoragePublicDirectory(directoryName);
		directory.mkdirs();

		String fileName = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(directory, fileName);
		String path = file.getAbsolutePath();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		// A file set before is added again, not twice. The media store deletes a row's file with
		// it, so this comes before the copy.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		copyAudio(item, folder, file);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(fileName));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		Uri uri = getContentResolver().insert(contentUri, values);
		if (uri == null) {
			return false;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/**
	 * Copies the item's audio into the file: an asset at folder + "/" + uri (just uri when the
	 * folder is empty), or else the file downloaded from its uri. A partly written file is deleted.
	 */
	private void copyAudio(AudioItem item, String folder, File file) throws IOException {
		InputStream in;
		if (item.isAsset()) {
			String assetPath = item.uri;
			if (folder != null && !"".equals(folder)) {
				assetPath = folder + "/" + assetPath;
			}
			in = getAssets().open(assetPath);
		} else {
			in = new URL(item.uri).openStream();
		}

		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		} finally {
			in.close();
		}
	}

	/**
	 * The mime type for the file's extension, audio/mpeg when it is unknown.
	 */
	private static String mimeType(String fileName) {
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return type != null ? type : "audio/mpeg";
	}
}
