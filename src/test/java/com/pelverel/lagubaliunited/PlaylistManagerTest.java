/*
 * Tests Audio296330's playlist manager through its own intents and broadcasts, and through the
 * screen's use of them. The tests cover expanding the screen's arrays and saving them, loading
 * saved files that are missing, stale or unnamed, cancelling an expand, and expanding a podcast
 * feed. A LocalServer on loopback serves the feed. FeedManager swaps the second track for that
 * feed, so only the test changes. reports turns each broadcast into a short string and clears the
 * list, so each call sees only what happened since the last one.
 */
package com.pelverel.lagubaliunited;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Audio296330's playlist manager, through its own intents and broadcasts, and the screen's use of it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The manager's default file name for this screen. The expand-and-save test checks that the
	 * file exists in the app's files directory.
	 */
	private static final String FILE = "Audio296330_playlist.json";
	/**
	 * The playlist id the manager keeps; expanded, loaded and hand-built playlists all use it.
	 */
	private static final String ID = "Audio296330/playlist_778367_495624_296330";

	private ScreenHarness host;
	private Audio296330 screen;
	private LocalServer server;

	/**
	 * The screen's arrays are all assets; this manager reads a feed in place of the second track
	 * (the only test-side change: the arrays it gets for the screen's resource ids).
	 */
	public static class FeedManager extends Audio296330_PlaylistManager {
		/**
		 * Static, because Robolectric builds the service itself. A test sets the feed URL here
		 * before the service reads its arrays.
		 */
		static String feed;

		@Override
		public Resources getResources() {
			Resources base = super.getResources();
			// Each call wraps the base assets, metrics and configuration in a new Resources object
			// whose getStringArray rewrites entry 1 of the two track arrays.
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					String[] array = super.getStringArray(id);
					if (id == R.array.Audio296330_track_files) {
						// Index 1 is the second track. Its file becomes the feed URL, and at 574
						// its type becomes "feed".
						array[1] = feed;
					} else if (id == R.array.Audio296330_track_types) {
						array[1] = "feed";
					}
					return array;
				}
			};
		}
	}

	@Before
	public void openFromLauncher() throws IOException {
		host = new ScreenHarness();
		screen = host.open(Audio296330.class).get();
		server = new LocalServer();
		// The launcher and the screen have already broadcast on opening. Clearing those leaves
		// reports() with only this test's broadcasts.
		shadowOf(host.app).clearBroadcastIntents();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The manager's broadcasts so far, as "ACTION" or "ACTION STATUS", then forgets them. */
	private List<String> reports() {
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		List<Intent> copy;
		// The copy and the clear happen under the list's own lock, because in the cancel test the
		// service's worker thread can broadcast while the test reads.
		synchronized (sent) {
			copy = new ArrayList<>(sent);
			sent.clear();
		}
		List<String> reports = new ArrayList<>();
		for (Intent intent : copy) {
			if (intent.getAction().startsWith(Audio296330_PlaylistManager.BROADCAST_PREFIX)) {
				String status = intent.getStringExtra(Audio296330_PlaylistManager.EXTRA_STATUS);
				// For example, the action PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
				// "PLAYLIST_NOT_LOADED NOT_FOUND", and an action with no status stays bare.
				reports.add(intent.getAction().substring(Audio296330_PlaylistManager.BROADCAST_PREFIX.length()) + (status == null ? "" : " " + status));
			}
		}
		return reports;
	}

	private void load(String filename, Long maxAge) {
		Intent intent = new Intent(Audio296330_PlaylistManager.ACTION_LOAD, null, host.app, Audio296330_PlaylistManager.class)
				.putExtra(Audio296330_PlaylistManager.EXTRA_FILENAME, filename);
		// Leaving out the max-age extra lets the manager apply its own limit.
		if (maxAge != null) {
			intent.putExtra(Audio296330_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		}
		host.handle(intent);
		// Idling runs the screen's receivers for the broadcasts the load sent.
		host.idle();
	}

	private static List<String> tracks(Playlist playlist) {
		List<String> tracks = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			// One string per track, for example "Placeholder song 3 | song3.ogg | A third
			// placeholder tone. | ASSET", so whole playlists compare as lists.
			tracks.add(item.title + " | " + item.uri + " | " + item.description + " | " + item.source);
		}
		return tracks;
	}

	private List<String> rows(Audio296330 screen) {
		List<String> rows = new ArrayList<>();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
			rows.add(((TextView) ScreenHarness.row(screen, i).itemView.findViewById(R.id.title)).getText().toString());
		}
		return rows;
	}

	/** Hands the EXPAND intent the screen started to the feed-reading manager. */
	private void expandWithFeed(String feed) {
		// Idling first lets the screen's refresh post the EXPAND intent, so it can be taken from
		// the started-service queue.
		host.idle();
		Intent intent = shadowOf(host.app).getNextStartedService();
		assertEquals(Audio296330_PlaylistManager.ACTION_EXPAND, intent.getAction());
		FeedManager.feed = feed;
		// The intent runs on the test thread in FeedManager, with the feed URL set just before.
		// deliver then lets the screen react to the broadcasts.
		Robolectric.buildService(FeedManager.class, intent).create().get().onHandleIntent(intent);
		host.deliver();
	}

	private String rss() {
		// The feed has one channel with two enclosures on the local server. Episode 1 also has an
		// itunes:title of "One", and the later test expects the plain title "Episode 1" to be
		// kept.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>Bali United Podcast</title><description>Talk about the club.</description>"
				+ "<item><title>Episode 1</title><itunes:title>One</itunes:title><description>The first talk.</description>"
				+ "<enclosure url=\"" + server.url("/ep1.mp3") + "\" length=\"1\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Episode 2</title><description>The second talk.</description>"
				+ "<enclosure url=\"" + server.url("/ep2.mp3") + "\" length=\"1\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>";
	}

	@Test
	public void expandingTheScreensArraysSavesAFileThatLoadsBackTheSameTracks() {
		// Refresh makes the screen start an EXPAND. deliver runs it, and the manager then expands,
		// broadcasts, saves and broadcasts again.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.deliver();
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), reports());
		assertEquals(PlaylistStatus.SAVED, Audio296330_PlaylistManager.getStatus(screen));
		assertTrue(new File(screen.getFilesDir(), FILE).exists());
		List<String> expanded = tracks(Audio296330_PlaylistManager.getCurrentPlaylist());
		assertEquals("Placeholder song 3 | song3.ogg | A third placeholder tone. | ASSET", expanded.get(2));

		// Clearing the current playlist means the comparison below checks what came from the file.
		Audio296330_PlaylistManager.setCurrentPlaylist(null);
		load(FILE, null);
		assertEquals("PLAYLIST_LOADED", reports().get(0));
		assertEquals(PlaylistStatus.FRESH, Audio296330_PlaylistManager.getStatus(screen));
		Playlist loaded = Audio296330_PlaylistManager.getCurrentPlaylist();
		assertEquals(expanded, tracks(loaded));
		assertEquals(ID, loaded.id);
		assertEquals("Audio296330", loaded.folder);
	}

	@Test
	public void aMissingStaleOrUnnamedFileIsNotLoadedAndSaysWhy() throws IOException {
		// The missing file is reported as NOT_FOUND, and the screen answers by starting an EXPAND
		// with the save flag set.
		load("none.json", null);
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), reports());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio296330_PlaylistManager.getStatus(screen));
		// The screen then asks the manager to expand its arrays and save them.
		Intent next = shadowOf(host.app).getNextStartedService();
		assertEquals(Audio296330_PlaylistManager.ACTION_EXPAND, next.getAction());
		assertTrue(next.getBooleanExtra(Audio296330_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

		Playlist playlist = new Playlist.PlaylistExpander(ID, "Old").expand(new String[]{"song1.ogg"}, new String[]{"Old song"},
				new String[]{"Saved two days ago."}, new String[]{"asset"}).build();
		new Playlist.PlaylistLoader(playlist).save(screen, "old.json");
		// 2 × 86,400,000 ms dates the file two days back, which the default max age treats as
		// STALE.
		assertTrue(new File(screen.getFilesDir(), "old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		load("old.json", null);
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), reports());
		assertEquals(PlaylistStatus.STALE, Audio296330_PlaylistManager.getStatus(screen));
		// With a max age of 0 the same two-day-old file loads.
		load("old.json", 0L);
		assertEquals("PLAYLIST_LOADED", reports().get(0));
		assertEquals("Old song", Audio296330_PlaylistManager.getCurrentPlaylist().getItem(0).title);

		// An empty file name ends in the ERROR broadcast with ERROR_LOADING rather than a
		// not-loaded report.
		load("", null);
		assertEquals(asList("ERROR ERROR_LOADING"), reports());
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio296330_PlaylistManager.getStatus(screen));
	}

	@Test
	public void cancelStopsARunningExpand() throws IOException {
		// The latch holds back the server's answer, so the expand is still fetching the feed when
		// the cancel arrives.
		CountDownLatch gate = new CountDownLatch(1);
		server.serve("/feed.xml", 200, rss().getBytes("UTF-8"), gate);
		FeedManager.feed = server.url("/feed.xml");
		Audio296330_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, null).build());
		Intent expand = new Intent(Audio296330_PlaylistManager.ACTION_EXPAND, null, host.app, FeedManager.class)
				.putExtra(Audio296330_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio296330_track_files)
				.putExtra(Audio296330_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio296330_track_titles)
				.putExtra(Audio296330_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio296330_track_descriptions)
				.putExtra(Audio296330_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio296330_track_types)
				.putExtra(Audio296330_PlaylistManager.EXTRA_FILENAME, FILE)
				.putExtra(Audio296330_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

		// As on a device: the intent runs on the service's worker thread, the cancel arrives on the main thread.
		ServiceController<FeedManager> manager = Robolectric.buildService(FeedManager.class, expand).create().startCommand(0, 1);
		// Waiting for the first request means the expand is already in progress, which isExpanding
		// then confirms.
		host.idleUntil(() -> server.asked.get() == 1);
		assertTrue(Audio296330_PlaylistManager.isExpanding(screen));
		manager.get().onStartCommand(new Intent(Audio296330_PlaylistManager.ACTION_CANCEL, null, host.app, FeedManager.class), 0, 2);
		// The gate opens only after the cancel, so the fetch completes into an expand that has
		// already been cancelled.
		gate.countDown();
		List<String> reports = new ArrayList<>();
		// addAll returns true only when broadcasts arrived, so the loop ends at the first
		// non-empty batch and keeps it.
		host.idleUntil(() -> reports.addAll(reports()) || !reports.isEmpty());
		assertEquals(asList("ERROR CANCELLED_EXPANDING"), reports);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio296330_PlaylistManager.getStatus(screen));
		// A cancelled expand with the save flag set still leaves no file behind.
		assertFalse(new File(screen.getFilesDir(), FILE).exists());
	}

	@Test
	public void anExpandAfterACancelIsReportedCancelledOnce() {
		Audio296330_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, null).build());
		Intent expand = new Intent(Audio296330_PlaylistManager.ACTION_EXPAND, null, host.app, Audio296330_PlaylistManager.class)
				.putExtra(Audio296330_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio296330_track_files)
				.putExtra(Audio296330_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio296330_track_titles)
				.putExtra(Audio296330_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio296330_track_descriptions)
				.putExtra(Audio296330_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio296330_track_types);
		// The service is built without a start intent, so both intents reach it only through the
		// direct calls below.
		Audio296330_PlaylistManager manager = Robolectric.buildService(Audio296330_PlaylistManager.class).create().get();
		// The cancel reaches the service while the expand still waits in its queue.
		manager.onStartCommand(new Intent(Audio296330_PlaylistManager.ACTION_CANCEL, null, host.app, Audio296330_PlaylistManager.class), 0, 1);
		// The expand runs after the cancel and yields exactly one cancelled report.
		manager.onHandleIntent(expand);
		assertEquals(asList("ERROR CANCELLED_EXPANDING"), reports());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio296330_PlaylistManager.getStatus(screen));
	}

	@Test
	public void aPodcastFeedEntryExpandsIntoItsEpisodes() throws IOException {
		server.serve("/feed.xml", 200, rss());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// Refresh starts the EXPAND, and FeedManager carries it out with the feed from the local
		// server.
		expandWithFeed(server.url("/feed.xml"));

		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), reports());
		// The feed entry is replaced in place by its two episodes, which puts them between songs 1
		// and 3.
		assertEquals(asList("Placeholder song 1", "Episode 1", "Episode 2", "Placeholder song 3"), rows(screen));
		Playlist playlist = Audio296330_PlaylistManager.getCurrentPlaylist();
		assertEquals("Episode 2 | " + server.url("/ep2.mp3") + " | The second talk. | REMOTE_FILE", tracks(playlist).get(2));
		// The playlist takes its title from the feed channel's title.
		assertEquals("Bali United Podcast", playlist.title);
	}

	@Test
	public void aFeedThatCannotBeFetchedEndsInTheErrorBroadcastAndStopsTheSpinner() {
		// An empty body makes LocalServer send a length of -1, so the 404 reply has no body.
		server.serve("/feed.xml", 404, "");
		// An expandable screen coming back (rotation): it keeps its Refresh item.
		Bundle saved = new Bundle();
		saved.putBoolean("NeedRefreshAction", true);
		// This screen comes from a saved state rather than the launcher, with the flag that keeps
		// its Refresh item in the menu.
		Audio296330 screen = Robolectric.buildActivity(Audio296330.class).setup(saved).get();
		host.deliver();
		shadowOf(host.app).clearBroadcastIntents();
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertNotNull(menu);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While the expand runs, the Refresh item shows an action view.
		assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));

		expandWithFeed(server.url("/feed.xml"));
		assertEquals(asList("ERROR ERROR_EXPANDING"), reports());
		// The error broadcast removes the action view, and the rows stay the three from the
		// arrays.
		assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
		assertEquals(asList("Placeholder song 1", "Placeholder song 2", "Placeholder song 3"), rows(screen));
	}
}
