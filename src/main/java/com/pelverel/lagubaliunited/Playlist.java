package com.pelverel.lagubaliunited;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 = none). Indices are always list positions;
 * in shuffle mode a separate play order decides where {@link #advance} and {@link #previous} go.
 * Playlists are made by {@link PlaylistExpander#build()} and {@link PlaylistLoader#read(Context)}.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** How feed entries are resolved: by {@link PlaylistExpander#expand} on a manager's worker thread. */
	public enum ExpandMode { AUTOMATIC }

	/** Why {@link #advance} is called: the user's "next", or the end of the current track. */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	private static final String TAG = "Playlist";
	private static final Random RANDOM = new Random();

	/** For example "Audio296330/playlist_778367_495624_296330". */
	public String id;
	/** Asset sub-folder of the ASSET items (assets/&lt;folder&gt;/&lt;uri&gt;); may be null. */
	public String folder;
	/** Class name of the activity that owns the playlist. */
	public String className;
	public String title;
	public String description;
	public String version;
	public String trackType;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** order[n] is the list index played n-th in shuffle mode. */
	private final int[] order;
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = new ArrayList<>(items);
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** The item at a list index, or null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Makes an index current; an invalid one leaves no current track (-1). */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/** The current item, or null when there is none. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** Steps back in play order, from the first track round to the last. */
	public void previous() {
		int position = positionOf(currentIndex);
		currentIndex = items.isEmpty() ? -1 : playedAt(position > 0 ? position - 1 : items.size() - 1);
	}

	/**
	 * Steps forward in play order. A finished track is repeated in ONE_TRACK mode; past the last
	 * track a MANUAL step or ALL_TRACKS mode goes round to the first, otherwise no track is current.
	 */
	public void advance(AdvanceReason reason) {
		boolean manual = reason == AdvanceReason.MANUAL;
		if (!manual && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return;
		}
		int next = positionOf(currentIndex) + 1;
		if (next < items.size()) {
			currentIndex = playedAt(next);
		} else if (!items.isEmpty() && (manual || repeatMode == RepeatMode.ALL_TRACKS)) {
			currentIndex = playedAt(0);
		} else {
			currentIndex = -1;
		}
	}

	/** Makes a new random play order (used in SHUFFLE mode). */
	public void shuffle() {
		for (int i = order.length - 1; i > 0; i--) {
			int j = RANDOM.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
	}

	/** Same tracks in the same shuffle order (true for the same instance). */
	public boolean hasSameOrder(Playlist other) {
		return isEqualTo(other) && Arrays.equals(order, other.order);
	}

	/** Same playlist identity: the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same instance, or a playlist with the same id and the same tracks. */
	public boolean isEqualTo(Object object) {
		if (object == this) {
			return true;
		}
		if (!(object instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) object;
		if (!isSamePlaylist(other) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** List index of the first item that is the same track, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/** List index of the first item with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The uri of the item at an index (also its key in the audio cache), or null. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/**
	 * True when any entry of the track-types array is a feed, i.e. the playlist must be expanded
	 * by a playlist manager. The kind alone decides, so the files array is not read.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.SourceType.fromCode(type) == AudioItem.SourceType.FEED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before comparing with the service's playlist. A playlist is complete once built, so
	 * there is nothing to do.
	 */
	public static void ensureLoaded() {
	}

	/** Position of a list index in the play order, -1 for none. */
	private int positionOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		for (int position = 0; position < order.length; position++) {
			if (order[position] == index) {
				return position;
			}
		}
		return -1;
	}

	/** List index played at a position of the play order. */
	private int playedAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Collects tracks and playlist attributes, then builds a Playlist. Activities fill it from their
	 * resource arrays; playlist managers expand feed entries with it on their worker thread.
	 */
	public static class PlaylistExpander {
		private static final int TIMEOUT_MS = 15000;
		private static final int MAX_REDIRECTS = 5;

		/** Playlist id, "Audio2963NN/playlist_..."; the part before "/" is the asset folder. */
		public String id;
		/** Class name of the activity that owns the playlist. */
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		/** Playlist title; when null, expanding takes the title of the first feed. */
		public String title;
		/** Playlist description; when null, expanding takes the description of the first feed. */
		public String description;
		public String version;
		public String trackType;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;

		/** An expander owned by the given activity. */
		public PlaylistExpander(Context context) {
			ownerClassName = context.getClass().getName();
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per entry of the four parallel resource arrays, at once and without
		 * network: feed entries stay as feed items.
		 */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.SourceType.fromCode(types[i])));
			}
			return this;
		}

		/**
		 * Adds the entries of the four parallel arrays, replacing each feed entry by the episodes
		 * the feed lists. Blocks on the network, so it runs on a worker thread; a cancel stops it
		 * between steps. If a feed cannot be fetched or parsed, {@link #build()} returns null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.SourceType type = AudioItem.SourceType.fromCode(types[i]);
					if (type == AudioItem.SourceType.FEED) {
						addFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				Log.w(TAG, "Could not expand playlist " + id, e);
				failed = true;
			} finally {
				finished = true;
			}
			return this;
		}

		/** Stops a running {@link #expand} at its next step. */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** {@link #expand} is under way. */
		public boolean isRunning() {
			return started && !finished;
		}

		/** {@link #expand} has not begun yet. */
		public boolean isPending() {
			return !started;
		}

		/** The playlist made of the tracks added so far, or null when expanding failed. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
			playlist.className = ownerClassName;
			playlist.title = title;
			playlist.description = description;
			playlist.version = version;
			playlist.trackType = trackType;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/**
		 * Adds the episodes of an RSS feed in document order: title, description and enclosure
		 * url of each item, as remote files. Items without an enclosure are skipped.
		 */
		private void addFeed(String address) throws IOException, XmlPullParserException {
			InputStream in = openFeed(address);
			try {
				XmlPullParser parser = Xml.newPullParser();
				// Prefixed names such as itunes:title stay distinct from title.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				AudioItem episode = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							episode = new AudioItem(null, null, null, AudioItem.SourceType.REMOTE_FILE);
						} else if (episode != null) {
							if ("title".equals(tag)) {
								episode.title = parser.nextText();
							} else if ("description".equals(tag)) {
								episode.description = parser.nextText();
							} else if ("enclosure".equals(tag)) {
								episode.uri = parser.getAttributeValue(null, "url");
							}
						} else if (parser.getDepth() == 3) {
							// rss > channel > title / description
							if ("title".equals(tag) && title == null) {
								title = parser.nextText();
							} else if ("description".equals(tag) && description == null) {
								description = parser.nextText();
							}
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
						if (episode.uri != null) {
							items.add(episode);
						}
						episode = null;
					}
				}
			} finally {
				in.close();
			}
		}

		/** Opens a feed URL, following redirects also between http and https. */
		private static InputStream openFeed(String address) throws IOException {
			for (int redirects = 0; ; redirects++) {
				HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				if (code == HttpURLConnection.HTTP_OK) {
					return connection.getInputStream();
				}
				connection.disconnect();
				if (code / 100 != 3 || location == null || redirects == MAX_REDIRECTS) {
					throw new IOException("HTTP " + code + " for " + address);
				}
				address = new URL(new URL(address), location).toString();
			}
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private files directory.
	 * new PlaylistLoader() then load() and read() reads one; new PlaylistLoader(playlist) then
	 * save() writes one.
	 */
	public static class PlaylistLoader {

		public enum CancelState { NOT_CANCELLED, CANCELLED }

		private enum Step { PENDING, LOADING, SAVING, DONE }

		/** Set to CANCELLED (from any thread) to make a running load skip the parsing. */
		public volatile CancelState cancelState = CancelState.NOT_CANCELLED;
		/** Last-modified time of the file read by {@link #load}, epoch ms. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;
		private volatile Step step = Step.PENDING;
		private volatile boolean failed;

		public PlaylistLoader() {
		}

		/** A loader that saves the given playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads and parses the file and sets {@link #timestamp}.
		 * @throws java.io.FileNotFoundException when the file does not exist
		 * @throws IOException when it cannot be read or is not JSON
		 */
		public void load(Context context, String filename) throws IOException {
			step = Step.LOADING;
			boolean done = false;
			try {
				File file = new File(context.getFilesDir(), filename);
				String text = readText(file);
				timestamp = file.lastModified();
				if (!isCancelled()) {
					json = new JSONObject(text);
				}
				done = true;
			} catch (JSONException e) {
				throw new IOException("Not a playlist file: " + filename, e);
			} finally {
				failed = !done;
				step = Step.DONE;
			}
		}

		/** The playlist in the file that {@link #load} read. */
		public Playlist read(Context context) throws IOException {
			step = Step.LOADING;
			boolean done = false;
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					AudioItem item = new AudioItem(string(object, "uri"), string(object, "title"),
							string(object, "description"), AudioItem.SourceType.fromCode(string(object, "source")));
					item.artist = string(object, "artist");
					item.album = string(object, "album");
					item.year = string(object, "year");
					items.add(item);
				}
				Playlist result = new Playlist(items);
				result.id = string(json, "id");
				result.folder = string(json, "folder");
				result.className = string(json, "className");
				result.title = string(json, "title");
				result.description = string(json, "description");
				result.version = string(json, "version");
				result.trackType = string(json, "trackType");
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				if (result.shuffleMode == ShuffleMode.SHUFFLE) {
					result.shuffle();
				}
				result.setCurrentIndex(json.getInt("currentIndex"));
				done = true;
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist file", e);
			} finally {
				failed = !done;
				step = Step.DONE;
			}
		}

		/** Writes the playlist given to the constructor to the file. */
		public void save(Context context, String filename) throws IOException {
			step = Step.SAVING;
			boolean done = false;
			try {
				byte[] data = toJson(playlist).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				done = true;
			} catch (JSONException e) {
				throw new IOException("Cannot write playlist " + playlist.id, e);
			} finally {
				failed = !done;
				step = Step.DONE;
			}
		}

		public boolean isCancelled() {
			return cancelState == CancelState.CANCELLED;
		}

		/** The last load, read or save ended in an error. */
		public boolean hasFailed() {
			return failed;
		}

		/** No load, read or save has begun yet. */
		public boolean isPending() {
			return step == Step.PENDING;
		}

		/** A load or read is under way. */
		public boolean isLoading() {
			return step == Step.LOADING;
		}

		/** A save is under way. */
		public boolean isSaving() {
			return step == Step.SAVING;
		}

		/** A load, read or save is under way. */
		public boolean isRunning() {
			return isLoading() || isSaving();
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray array = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject object = new JSONObject();
				object.put("uri", item.uri);
				object.put("title", item.title);
				object.put("artist", item.artist);
				object.put("album", item.album);
				object.put("year", item.year);
				object.put("description", item.description);
				object.put("source", item.source == null ? null : item.source.code);
				array.put(object);
			}
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("folder", playlist.folder);
			json.put("className", playlist.className);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("version", playlist.version);
			json.put("trackType", playlist.trackType);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("currentIndex", playlist.currentIndex);
			json.put("items", array);
			return json;
		}

		/** A string member, null when absent. */
		private static String string(JSONObject object, String name) throws JSONException {
			return object.isNull(name) ? null : object.getString(name);
		}

		private static String readText(File file) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		}
	}
}
