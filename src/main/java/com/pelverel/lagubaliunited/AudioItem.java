package com.pelverel.lagubaliunited;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. For an asset the uri is the file name inside the playlist's asset
 * folder (assets/&lt;folder&gt;/&lt;uri&gt;); for every other kind it is a URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of a track. The resource arrays R.array.&lt;screen&gt;_track_types name it with the codes
	 * "asset", "file", "stream" and "feed"; {@link #fromCode(String)} is the only place that reads
	 * them.
	 */
	public enum SourceType {
		/** A file in the APK under assets/&lt;folder&gt;/&lt;file&gt;. */
		ASSET("asset"),
		/** A remote audio file: it can be downloaded into the cache and shared by its URL. */
		REMOTE_FILE("file"),
		/** A live stream URL: it cannot be downloaded or set as a ringtone. */
		LIVE_STREAM("stream"),
		/** A podcast RSS feed URL, which expanding replaces with the feed's episodes. */
		FEED("feed");

		final String code;

		SourceType(String code) {
			this.code = code;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * The kind named by a track-type code; null for null.
		 * @throws IllegalArgumentException for a code that names no kind
		 */
		static SourceType fromCode(String code) {
			if (code == null) {
				return null;
			}
			for (SourceType type : values()) {
				if (type.code.equals(code.trim())) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown track type: " + code);
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public SourceType source;

	AudioItem(String uri, String title, String description, SourceType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The "no item" instance: it has no uri, so it is the same as nothing but itself. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == SourceType.ASSET;
	}

	/** True for a remote file that is not a live stream, i.e. one the cache can download. */
	public boolean isCacheable() {
		return source == SourceType.REMOTE_FILE;
	}

	/** True when the uri is a web link worth appending to share text (anything but an asset). */
	public boolean showsUri() {
		return uri != null && !isAsset();
	}

	/** Same track: the same instance, or the same uri and title. */
	public boolean isSameAs(AudioItem other) {
		return other == this || (other != null && uri != null && uri.equals(other.uri)
				&& TextUtils.equals(title, other.title));
	}

	/** Null-safe {@link #isSameAs(AudioItem)}: two nulls are the same. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(source == null ? null : source.code);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			AudioItem item = new AudioItem(uri, in.readString(), null, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.source = SourceType.fromCode(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
