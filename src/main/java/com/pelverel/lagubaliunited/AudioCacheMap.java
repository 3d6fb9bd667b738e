package com.pelverel.lagubaliunited;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The url -> CacheItem map behind AudioCacheService. Downloads live in the "audio" folder of the
 * app's cache directory, each under the MD5 of its url plus the url's file extension. The methods
 * are synchronized because the screens' cache sync runs on a background thread. The listener is
 * not parcelled or saved.
 */
public class AudioCacheMap implements CacheHolder, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener listener;

	/** The item of the url, created when missing. */
	private CacheItem itemFor(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = CacheItem.empty();
			items.put(url, item);
		}
		return item;
	}

	@Override
	public synchronized void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized boolean hasItem(String url) {
		return items.containsKey(url);
	}

	@Override
	public synchronized boolean isDownloaded(String url) {
		CacheItem item = items.get(url);
		return item != null && item.available;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** The listener hears of the change only when the state really changes. */
	@Override
	public synchronized void setStatus(String url, CacheItem.CacheState state) {
		CacheItem item = itemFor(url);
		if (item.state == state) {
			return;
		}
		item.state = state;
		if (listener != null) {
			listener.onStatusChanged(url, state);
		}
	}

	@Override
	public synchronized void setAvailable(String url, boolean available) {
		itemFor(url).available = available;
	}

	@Override
	public synchronized void setTempPath(String url, String tempPath) {
		itemFor(url).tempPath = tempPath;
	}

	@Override
	public synchronized void setPosition(String url, int position) {
		itemFor(url).position = position;
	}

	@Override
	public synchronized void setStatusAt(String url, int position, CacheItem.CacheState state) {
		itemFor(url).position = position;
		setStatus(url, state);
	}

	@Override
	public String getCachePath() {
		return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getAbsolutePath();
	}

	/** The same url always gives the same file name; the extension of the url's file is kept. */
	@Override
	public String getPath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		int dot = (name != null) ? name.lastIndexOf('.') : -1;
		String extension = (dot >= 0) ? name.substring(dot) : "";
		if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
			extension = "";
		}
		return new File(getCachePath(), md5(url) + extension).getAbsolutePath();
	}

	@Override
	public synchronized String getTempPath(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.tempPath : "";
	}

	/** The file FileDownloader writes while it downloads to getPath(url). */
	@Override
	public String createPath(String url) {
		return getPath(url) + FileDownloader.TEMP_SUFFIX;
	}

	/** The stored item itself, or a new empty item for an unknown url. */
	@Override
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the items for AudioCacheSaver; read(DataInputStream) reads them back. */
	final synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.available);
			out.writeUTF(item.state.name());
			out.writeInt(item.position);
			out.writeUTF(item.tempPath);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; ++i) {
			String url = in.readUTF();
			CacheItem item = CacheItem.empty();
			item.available = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.position = in.readInt();
			item.tempPath = in.readUTF();
			map.items.put(url, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeInt(item.available ? 1 : 0);
			dest.writeString(item.state.name());
			dest.writeInt(item.position);
			dest.writeString(item.tempPath);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; ++i) {
				String url = source.readString();
				CacheItem item = CacheItem.empty();
				item.available = source.readInt() != 0;
				item.state = CacheItem.CacheState.valueOf(source.readString());
				item.position = source.readInt();
				item.tempPath = source.readString();
				map.items.put(url, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
