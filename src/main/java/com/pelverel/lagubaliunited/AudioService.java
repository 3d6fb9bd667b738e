package com.pelverel.lagubaliunited;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a MediaPlayer. Screens bind to it (action
 * {@code audio.action.START}) for direct calls, and start it with the command intents named by
 * {@link #getPlayAction()} and the other action getters, so playback goes on after they unbind.
 * Every change is broadcast to this app: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED and ERROR under {@code com.pelverel.lagubaliunited.broadcast.}.
 */
public class AudioService extends Service {

	/** Broadcast by name in the STATE extra. */
	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PLAY = "com.pelverel.lagubaliunited.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.pelverel.lagubaliunited.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.pelverel.lagubaliunited.audio.action.STOP";
	private static final String ACTION_PREV = "com.pelverel.lagubaliunited.audio.action.PREV";
	private static final String ACTION_NEXT = "com.pelverel.lagubaliunited.audio.action.NEXT";

	private static final String BROADCAST = "com.pelverel.lagubaliunited.broadcast.";
	private static final String EXTRA = "com.pelverel.lagubaliunited.extra.";

	/**
	 * The track a PLAY command without a TRACK_INDEX extra plays, and the track
	 * {@link #setPlaylist(Playlist)} starts while auto play is on.
	 */
	public int startIndex;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);

	private Playlist playlist;
	private boolean autoPlay;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/** True once the player of the current track has been prepared. */
	private boolean prepared;
	/** True while the current track is read from the network. */
	private boolean streaming;
	/** The track loaded last; kept after a stop. */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/** The PLAYER_TYPE extra of the last bind or PLAY intent, sent back with every state. */
	private int playerType;

	/** Holds downloaded copies of remote files; null until bound. */
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return binder;
	}

	/**
	 * PLAY plays item TRACK_INDEX of the playlist (-1 = its current item), PAUSE, STOP, PREV and
	 * NEXT act on the playback; PREV and NEXT move through the playlist and play the track reached.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", startIndex));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			playlist.previous();
			playCurrent();
		} else if (ACTION_NEXT.equals(action)) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			playCurrent();
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes a playlist, also a new object for the one being played: the loaded track goes on
	 * playing, and the playlist's current index decides where it continues. While stopped with
	 * auto play on, item {@link #startIndex} starts.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;

		if (autoPlay && state == PlaybackState.Stopped) {
			play(startIndex);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True when a track is prepared, so its position and duration can be read. */
	public boolean hasTrack() {
		return prepared;
	}

	/** True when the loaded track comes from the network, not from an asset or a cached file. */
	public boolean isStreaming() {
		return streaming;
	}

	/** The track loaded last (kept after a stop), or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** Playback position in milliseconds, -1 when no track is prepared. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** Duration in milliseconds, -1 when no track is prepared or it is unknown (live streams). */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);

			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			send(intent);
		}
	}

	/** The title of the loaded track (its uri when it has none); "" before the first track. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Sets the mode of the playlist, which applies it when a track ends. */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Plays an item of the playlist and makes it current. The track already loaded is not
	 * restarted: if paused it resumes, otherwise it goes on.
	 */
	private void play(int index) {
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}

		AudioItem item = playlist.getItem(index);

		if (item == null) {
			return;
		}

		playlist.setCurrentIndex(index);

		if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				resume();
			}
		} else {
			start(item);
		}
	}

	/** Starts the playlist's current item, or stops when there is none. */
	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();

		if (item != null) {
			start(item);
		} else {
			stop();
		}
	}

	/**
	 * Loads an item into a new player and prepares it asynchronously; it starts sounding in
	 * onPrepared. An asset is read from the playlist's folder, a remote file from the cache when
	 * AudioCacheService holds it, anything else from its URL.
	 */
	private void start(AudioItem item) {
		releasePlayer();

		currentItem = item;
		nowPlayingText = TextUtils.isEmpty(item.title) ? item.uri : item.title;

		send(new Intent(BROADCAST + "TRACK_CHANGED"));

		Intent textIntent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
		send(textIntent);

		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;

				// A pause during preparation keeps the track paused.
				if (state == PlaybackState.Preparing) {
					mp.start();
					setState(PlaybackState.Playing);
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The playlist applies the repeat and shuffle modes.
				playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
				playCurrent();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				fail();
				return true;
			}
		});

		try {
			if (item.isAsset()) {
				String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				String file = getCachedFile(item.uri);
				streaming = file == null;
				player.setDataSource(streaming ? item.uri : file);
			}
		} catch (IOException e) {
			fail();
			return;
		}

		player.prepareAsync();
	}

	/** The downloaded file of a url when AudioCacheService holds one that exists, else null. */
	private String getCachedFile(String uri) {
		if (cacheService != null && cacheService.isDownloaded(uri)) {
			String path = cacheService.getPath(uri);

			if (new File(path).exists()) {
				return path;
			}
		}

		return null;
	}

	private void resume() {
		if (prepared) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			// Paused while preparing: onPrepared starts it.
			setState(PlaybackState.Preparing);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
		}

		if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
			setState(PlaybackState.Paused);
		}
	}

	/** Releases the player and ends the started state; a bound screen keeps the service alive. */
	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/** Stops, then reports that the current track cannot be played. */
	private void fail() {
		stop();

		String name = Uri.parse(currentItem.uri).getLastPathSegment();

		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_open_file, name != null ? name : currentItem.uri));
		send(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}

		prepared = false;
		streaming = false;
	}

	private void setState(PlaybackState state) {
		this.state = state;

		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		send(intent);
	}

	/**
	 * Sends a broadcast to this app only. It carries CATEGORY_DEFAULT like the filters of the
	 * receivers (an intent without categories would match them too).
	 */
	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/** True while the current track is being prepared, before it starts playing. */
	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}
}
