package com.pelverel.lagubaliunited;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast-v1 status page (/7.html) of a live stream's server and parses it into a
 * TrackInfo2. Run with the stream uri; on failure the listener gets onLookupError(uri, code).
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String> {
	/** A page came back but is not a status page. */
	private static final int ERROR_NOT_STATUS_PAGE = -1;
	/** No page came back. */
	private static final int ERROR_NO_PAGE = -3;

	/** SHOUTcast servers answer /7.html only to browsers. */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";
	private static final int TIMEOUT_MILLIS = 15000;

	private final LookupCallbacks.LookupListener listener;
	private String streamUri;
	private int errorCode;

	public HtmlTrackInfoTask(LookupCallbacks.LookupListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		streamUri = params[0];

		String page;
		try {
			page = fetch(streamUri);
		} catch (IOException e) {
			errorCode = ERROR_NO_PAGE;
			return null;
		}

		try {
			return new TrackInfo2(page);
		} catch (IllegalArgumentException e) {
			errorCode = ERROR_NOT_STATUS_PAGE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		if (result != null) {
			listener.onLookupResult((TrackInfo2) result);
		} else {
			listener.onLookupError(streamUri, errorCode);
		}
	}

	/**
	 * Reads the status page of the server at the scheme, host and port of the stream uri.
	 */
	private static String fetch(String streamUri) throws IOException {
		URL stream = new URL(streamUri);
		URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

		HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
		try {
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);

			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
