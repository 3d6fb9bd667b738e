/*
 * Tests Audio296330's download cache end to end against a small HTTP server on loopback, started
 * before each test and stopped after it. The server hands out the bytes of an asset song, a slow
 * stream, a web page or a 404. ScreenHarness opens the screen with its player and cache services.
 * Each test starts cache actions, either through intents to AudioCacheService or through the row
 * context menu. It then checks the cache status, the file on disk, the row's state label, the menu
 * groups offered and the player's state.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio296330CacheTest {
	private static final String EXTRA = "com.pelverel.lagubaliunited.extra.";
	/**
	 * The bytes every /music/ path serves, read from the app's own asset, so a download can be
	 * compared byte for byte.
	 */
	private static byte[] song;

	private HttpServer server;
	private ScreenHarness host;
	private Audio296330 screen;

	@Before
	public void serveAndOpen() throws IOException {
		song = Files.readAllBytes(Paths.get("src/main/assets/Audio296330/song2.ogg"));
		// Port 0 lets the system pick a free port, so url() has to read the real one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		// A thread pool lets the slow response run while other requests are served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		host = new ScreenHarness();
		screen = host.open(Audio296330.class).get();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** /music/* is audio, /slow.ogg trickles for up to 10 s, /page.html is a web page, the rest is missing. */
	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try (OutputStream out = exchange.getResponseBody()) {
			if (path.startsWith("/music/")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
				exchange.sendResponseHeaders(200, song.length);
				out.write(song);
			} else if (path.equals("/slow.ogg")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
				// A length of 0 sends a chunked body of unknown length, so the client cannot tell
				// when the download will end.
				exchange.sendResponseHeaders(200, 0);
				// 500 writes of 1 KiB with 20 ms between them, about 10 s in all, give a cancel
				// time to reach a download that is still running.
				for (int i = 0; i < 500; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(20);
				}
			} else if (path.equals("/page.html")) {
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, 0);
				out.write("<html><body>Not here</body></html>".getBytes("UTF-8"));
			} else {
				// -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away (a cancelled download)
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Gives the screen its playlist with two remote files after the first asset, as its manager would. */
	private void loadPlaylist(String a, String b) {
		// Row 0 is the asset and rows 1 and 2 are the remote files a and b, which is the order the
		// row-index tests below rely on.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio296330/playlist_778367_495624_296330", "Songs");
		Audio296330_PlaylistManager.setCurrentPlaylist(expander.expand(new String[]{"song1.ogg", a, b},
				new String[]{"Placeholder song 1", "Remote A", "Remote B"}, new String[]{"", "", ""}, new String[]{"asset", "file", "file"}).build());
		// The screen picks up the stored playlist when it receives this broadcast, which needs the
		// DEFAULT category to match.
		screen.sendBroadcast(new Intent("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		host.deliver();
	}

	private void startCache(String action, String url, boolean autoplay) {
		// The action name is the cache's action prefix followed by DOWNLOAD or DELETE. FROM_URI
		// names the file and AUTOPLAY asks for it to be played once it is stored.
		screen.startService(new Intent("com.pelverel.lagubaliunited.AudioCache.action." + action, null, screen, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", autoplay));
		host.deliver();
	}

	/**
	 * Polls up to 1000 times at 10 ms, about 10 s, and runs the main looper each time so results
	 * posted from worker threads arrive. It fails the test if the condition never holds.
	 */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private List<Integer> menuGroups(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu goes through PlaylistAdapter's context-menu listener, so the groups it
		// collects are the ones the screen adds for that row, in order.
		ScreenHarness.row(screen, row).itemView.createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	private String rowState(int row) {
		// The adapter writes an empty string when a row has no cache state, so "" means no state
		// is shown.
		return ((TextView) ScreenHarness.row(screen, row).itemView.findViewById(R.id.cache_state)).getText().toString();
	}

	@Test
	public void downloadStoresTheFileAndWithAutoplayPlaysIt() throws IOException {
		String a = url("/music/a.ogg");
		String b = url("/music/b.ogg");
		loadPlaylist(a, b);

		startCache("DOWNLOAD", a, false);
		assertTrue(host.cache.isDownloaded(a));
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getStatus(a));
		assertArrayEquals(song, Files.readAllBytes(Paths.get(host.cache.getPath(a))));
		// Without autoplay the download leaves the player on the first item.
		assertEquals("Placeholder song 1", host.audio.getCurrentItem().title);

		startCache("DOWNLOAD", b, true);
		assertEquals(b, host.audio.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		// With autoplay the downloaded b becomes the current item and plays, and it is not
		// streamed.
		assertFalse(host.audio.isStreaming());
	}

	@Test
	public void cancelStopsARunningDownload() throws InterruptedException {
		String slow = url("/slow.ogg");
		host.cache.startDownload(slow, false, false);
		Intent download = shadowOf(host.app).getNextStartedService();
		// The test builds the downloader itself and feeds it the captured intents with start ids 1
		// and 2, so the start and the cancel reach one and the same instance.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		downloader.onStartCommand(download, 0, 1);
		// The cancel is sent only once the slow transfer is really under way.
		waitFor(() -> host.cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);

		host.cache.cancelDownload(slow);
		Intent cancel = shadowOf(host.app).getNextStartedService();
		assertEquals("com.pelverel.lagubaliunited.FileDownloader.action.CANCEL", cancel.getAction());
		downloader.onStartCommand(cancel, 0, 2);
		waitFor(() -> host.cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
		assertFalse(host.cache.isDownloaded(slow));
		assertFalse(new File(host.cache.getPath(slow)).exists());
		// Neither path holds a file after the cancel.
		assertFalse(new File(host.cache.createPath(slow)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndTheEntry() throws InterruptedException {
		String a = url("/music/a.ogg");
		startCache("DOWNLOAD", a, false);
		File file = new File(host.cache.getPath(a));
		assertTrue(file.exists());

		startCache("DELETE", a, false);
		// Deleting returns the entry to READY rather than removing it from the cache.
		waitFor(() -> host.cache.getStatus(a) == CacheItem.CacheState.READY);
		assertFalse(file.exists());
		assertFalse(host.cache.isDownloaded(a));
	}

	@Test
	public void theRowMenuOffersTheCacheEntriesThatFitAndTheRowShowsTheState() throws InterruptedException {
		String a = url("/music/a.ogg");
		String b = url("/music/b.ogg");
		loadPlaylist(a, b);
		// Row 0 is an asset and gets only the five common groups; remote row 1 also gets 14, 18,
		// 11 and 12.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4), menuGroups(0));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 18, 11, 12), menuGroups(1));
		assertEquals("", rowState(1));

		// After choosing 12, file a is stored and the row shows "Downloaded", and the menu offers
		// 19 where it offered 11 and 12.
		ScreenHarness.chooseFromRowMenu(screen, 1, 12);
		host.deliver();
		assertTrue(host.cache.isDownloaded(a));
		assertEquals("Downloaded", rowState(1));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 18, 19), menuGroups(1));

		// A saved position of 42000 ms is back at 0 after group 18 is chosen.
		host.cache.setPosition(a, 42000);
		ScreenHarness.chooseFromRowMenu(screen, 1, 18);
		assertEquals(0, host.cache.getItem(a).position);

		// Choosing 19 removes the stored file; the wait covers the delete finishing in the
		// background.
		ScreenHarness.chooseFromRowMenu(screen, 1, 19);
		waitFor(() -> !host.cache.isDownloaded(a));
		assertEquals("", rowState(1));
		assertFalse(new File(host.cache.getPath(a)).exists());

		// Choosing 14 makes b the current item, and then the row offers 16 and 17 in place of 14.
		ScreenHarness.chooseFromRowMenu(screen, 2, 14);
		host.deliver();
		assertEquals(b, host.audio.getCurrentItem().uri);
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 16, 17, 18, 11, 12), menuGroups(2));
		// Choosing 16 pauses playback, and the row then offers 15 in place of 16.
		ScreenHarness.chooseFromRowMenu(screen, 2, 16);
		host.deliver();
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getPlaybackState());
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 17, 18, 11, 12), menuGroups(2));
	}

	@Test
	public void theCacheIsKeptForTheNextRun() {
		String a = url("/music/a.ogg");
		startCache("DOWNLOAD", a, false);
		// Each download is written to this file in the app's files directory.
		assertTrue(new File(host.app.getFilesDir(), "Audio296330_cache.dat").exists());

		// The next run: a new service instance, bound by the screen opened again.
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent bind = new Intent(host.app, AudioCacheService.class);
		// Makes the reopened screen's bindService hand back the new instance, so the lookup below
		// must come from what that instance read from the file.
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), next.onBind(null));
		Robolectric.buildActivity(Audio296330.class).setup();
		host.deliver();
		assertTrue(next.isDownloaded(a));
		assertEquals(host.cache.getPath(a), next.getPath(a));
	}

	@Test
	public void aWebPageOrAFailedFetchGivesAnErrorAndNoFile() {
		final List<Intent> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, filter);

		// A text/html response and a 404 are both rejected: each ends in ERROR with no file at
		// either path.
		for (String url : new String[]{url("/page.html"), url("/missing.ogg")}) {
			startCache("DOWNLOAD", url, false);
			assertEquals(CacheItem.CacheState.ERROR, host.cache.getStatus(url));
			assertFalse(host.cache.isDownloaded(url));
			assertFalse(new File(host.cache.getPath(url)).exists());
			assertFalse(new File(host.cache.createPath(url)).exists());
		}
		// One ERROR broadcast per failed download, so two in all.
		assertEquals(2, errors.size());
	}
}
