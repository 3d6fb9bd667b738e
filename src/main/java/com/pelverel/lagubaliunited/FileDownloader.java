package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. The data goes to TO_PATH + TEMP_SUFFIX
 * and is renamed to TO_PATH only when complete, so a failed or cancelled download leaves no file.
 * Progress is reported with the FileDownloader broadcasts that AudioCacheService listens to.
 */
public class FileDownloader extends IntentService {

	/** Suffix of the file a download is written to until it is complete. */
	static final String TEMP_SUFFIX = ".part";

	private static final String ACTION_CANCEL = "com.pelverel.lagubaliunited.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.pelverel.lagubaliunited.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.pelverel.lagubaliunited.extra.TO_PATH";
	private static final int MAX_REDIRECTS = 5;

	/** The uri being downloaded, null between downloads. */
	private volatile String currentUri;
	private volatile boolean cancelRequested;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A CANCEL must reach the download that is running now, so it is seen here rather than after
	 * that download in the queue. It is still queued, as a no-op, so that the service stops itself
	 * at the right time.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if (uri != null && uri.equals(currentUri)) {
				cancelRequested = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String accept = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ACCEPT_HEADER");
		boolean autoplay = intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
		boolean overwrite = intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.pelverel.lagubaliunited.extra.UNACCEPTABLE_MIME_TYPES");

		File target = new File(toPath);
		// Without OVERWRITE a file already there counts as the download.
		if (!overwrite && target.exists()) {
			broadcastDownloaded(uri, toPath, autoplay);
			return;
		}

		File temp = new File(toPath + TEMP_SUFFIX);
		cancelRequested = false;
		currentUri = uri;
		broadcast(new Intent("com.pelverel.lagubaliunited.FileDownloader.broadcast.DOWNLOADING")
				.putExtra(EXTRA_FROM_URI, uri)
				.putExtra(EXTRA_TO_PATH, toPath));

		HttpURLConnection connection = null;
		try {
			connection = open(uri, accept);
			String mimeType = connection.getContentType();
			if (mimeType != null && unacceptable != null) {
				mimeType = mimeType.split(";")[0].trim();
				for (String refused : unacceptable) {
					if (refused.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
					}
				}
			}

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!cancelRequested && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}

			if (cancelRequested) {
				temp.delete();
				broadcast(new Intent("com.pelverel.lagubaliunited.FileDownloader.broadcast.CANCELLED")
						.putExtra(EXTRA_FROM_URI, uri));
				return;
			}
			if (overwrite) {
				target.delete();
			}
			if (!temp.renameTo(target)) {
				throw new IOException("Unable to move " + temp + " to " + target);
			}
			broadcastDownloaded(uri, toPath, autoplay);
		} catch (IOException e) {
			temp.delete();
			broadcast(new Intent("com.pelverel.lagubaliunited.FileDownloader.broadcast.ERROR")
					.putExtra(EXTRA_FROM_URI, uri)
					.putExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			currentUri = null;
		}
	}

	/**
	 * Connects and follows redirects, including http <-> https ones that HttpURLConnection does
	 * not follow itself. Fails unless the final answer is 2xx.
	 */
	private static HttpURLConnection open(String uri, String accept) throws IOException {
		URL url = new URL(uri);
		for (int redirects = 0; ; ++redirects) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
				connection.disconnect();
				url = new URL(url, location);
				continue;
			}
			if (code < 200 || code >= 300) {
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + uri);
			}
			return connection;
		}
	}

	private void broadcastDownloaded(String uri, String toPath, boolean autoplay) {
		broadcast(new Intent("com.pelverel.lagubaliunited.FileDownloader.broadcast.DOWNLOADED")
				.putExtra(EXTRA_FROM_URI, uri)
				.putExtra(EXTRA_TO_PATH, toPath)
				.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", autoplay));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
