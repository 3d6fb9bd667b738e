/*
 * Robolectric tests drive the "Track info" row action of Audio296330 from the menu choice to the
 * finished dialog or toast. A local HTTP server stands in for remote files and stream status
 * pages. The shadowed retriever below reads remote URLs through that server before returning tags
 * registered with ShadowMediaMetadataRetriever. Each test puts tracks in place, chooses the
 * action, idles the harness until the dialog with a title section shows, and reads its sections,
 * treating hidden ones as null. A fresh harness, screen and server exist for each test, and the
 * server is stopped after it.
 */
package com.pelverel.lagubaliunited;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** "Track info" from a row's context menu (group 6) of Audio296330: spinner (dialog 3), then the info dialog (2). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoDialogTest.FetchingRetriever.class)
public class TrackInfoDialogTest {
	private ScreenHarness host;
	private Audio296330 screen;
	/**
	 * Serves the remote files and the status page at /7.html; its hits counter is compared across
	 * steps to see whether the screen made another request.
	 */
	private LocalServer server;

	/**
	 * The host's part: a device's retriever reads a URL itself, so this one fetches it from the
	 * server and fails as the device's does when it cannot; the tags are the ones the host holds.
	 */
	@Implements(MediaMetadataRetriever.class)
	public static class FetchingRetriever extends ShadowMediaMetadataRetriever {
		/**
		 * A non-200 answer and an IOException both become IllegalArgumentException. The screen
		 * therefore meets the same failure it would meet on a device when a remote file is gone or
		 * unreachable.
		 */
		@Implementation
		@Override
		protected void setDataSource(String uri, Map<String, String> headers) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
				if (connection.getResponseCode() != 200) {
					throw new IllegalArgumentException("setDataSource failed: HTTP " + connection.getResponseCode());
				}
				// The whole body is read so the fetch completes as a real read would, rather than
				// stopping at the status line.
				connection.getInputStream().readAllBytes();
			} catch (IOException e) {
				throw new IllegalArgumentException("setDataSource failed", e);
			}
			// This is reached only after a successful fetch, so tags that addMetadata keyed by
			// this URI are served only for files the server actually delivered.
			super.setDataSource(uri, headers);
		}
	}

	@Before
	public void openFromLauncher() throws IOException {
		host = new ScreenHarness();
		screen = host.open(Audio296330.class).get();
		server = new LocalServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Puts a playlist into the screen the way it gets one: the manager loads it from its file. */
	private void load(String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
		// The file must be saved before the load intent is handled, because the manager reads it
		// by name. deliver() then hands the loaded playlist back to the screen.
		Playlist playlist = new Playlist.PlaylistExpander("Audio296330/playlist_778367_495624_296330", "Bali United Songs")
				.expand(files, titles, descriptions, types).build();
		new Playlist.PlaylistLoader(playlist).save(screen, "Audio296330_playlist.json");
		host.handle(new Intent(Audio296330_PlaylistManager.ACTION_LOAD, null, screen, Audio296330_PlaylistManager.class)
				.putExtra(Audio296330_PlaylistManager.EXTRA_FILENAME, "Audio296330_playlist.json"));
		host.deliver();
	}

	/** Chooses "Track info" on a row and waits for the info dialog. */
	private Dialog trackInfo(int row) {
		ScreenHarness.chooseFromRowMenu(screen, row, 6);
		// A spinner is also a dialog, so waiting for a showing dialog that has title_text is what
		// tells the info dialog apart from it.
		host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a dialog section, or null when the section is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Both INVISIBLE and GONE count as hidden and give null. The cast assumes every id passed
		// is a TextView.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void close(Dialog dialog) {
		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// After idling, the closed dialog is no longer showing, so the next trackInfo wait cannot
		// be satisfied by this old dialog.
		host.idle();
	}

	@Test
	public void anAssetTracksInfoShowsItsTitleDescriptionAndTheTagsItsFileCarries() throws IOException {
		// The host's part: the retriever knows the asset by its place in the apk, and the tags song2.ogg carries.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		AssetFileDescriptor song = screen.getAssets().openFd("Audio296330/song2.ogg");
		DataSource source = DataSource.toDataSource(song.getFileDescriptor(), song.getStartOffset(), song.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Placeholder artist");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Placeholder album");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2026");

		Dialog info = trackInfo(1);
		assertEquals("Placeholder song 2", text(info, R.id.title_text));
		assertEquals("Placeholder artist", text(info, R.id.artist_text));
		assertEquals("Placeholder album", text(info, R.id.album_text));
		assertEquals("2026", text(info, R.id.year_text));
		assertEquals("A second placeholder tone.", text(info, R.id.description_text));
		// Row 1 is not a stream, so the stream status section and its heading both stay hidden.
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
	}

	@Test
	public void aRemoteFilesTagsAndALiveStreamsStatusPageReachTheDialog() throws IOException {
		InputStream song = screen.getAssets().open("Audio296330/song3.ogg");
		server.serve("/song.ogg", 200, song.readAllBytes(), null);
		// Status fields in order: 12 listeners, 1 for online, 40 peak, 100 max, 9 unique, 128
		// kbps, then the current song title.
		server.serve("/7.html", 200, "<html><body>12,1,40,100,9,128,Kita Garuda - Live</body></html>");
		ShadowMediaMetadataRetriever.addMetadata(server.url("/song.ogg"), METADATA_KEY_ARTIST, "Remote artist");
		ShadowMediaMetadataRetriever.addMetadata(server.url("/song.ogg"), METADATA_KEY_ALBUM, "Remote album");
		load(new String[]{server.url("/song.ogg"), server.url("/live")}, new String[]{"Remote song", "Live radio"},
				new String[]{"A file on a server.", "The club's radio."}, new String[]{"file", "stream"});

		Dialog info = trackInfo(0);
		assertEquals("Remote song", text(info, R.id.title_text));
		assertEquals("Remote artist", text(info, R.id.artist_text));
		assertEquals("Remote album", text(info, R.id.album_text));
		// No year tag was registered for this URL, so the year section is hidden.
		assertNull(text(info, R.id.year_text));
		assertEquals("A file on a server.", text(info, R.id.description_text));
		close(info);
		info = trackInfo(1);
		// For a stream, the status page's song title is appended to the track title after a blank
		// line.
		assertEquals("Live radio\n\nKita Garuda - Live", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (unique: 9)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals("The club's radio.", text(info, R.id.description_text));
		// Two requests are expected in total: the retriever's read of the file and the single
		// status-page request for the stream.
		assertEquals(2, server.hits.get());
	}

	@Test
	public void aFetchThatFailsEndsAsTheScreenHasIt() throws IOException {
		server.serve("/gone.ogg", 404, "");
		server.serve("/7.html", 200, "<html><body>Not a status page</body></html>");
		// The URL points at a port whose server has already stopped, so any connection to it
		// fails.
		LocalServer closed = new LocalServer();
		String nowhere = closed.url("/live");
		closed.stop();
		load(new String[]{server.url("/gone.ogg"), server.url("/live"), nowhere}, new String[]{"Gone song", "Live radio", "Dead radio"},
				new String[]{"No longer there.", "The club's radio.", "Off the air."}, new String[]{"file", "stream", "stream"});

		// A file that cannot be read: the dialog shows the track's own title and description only.
		Dialog info = trackInfo(0);
		assertEquals("Gone song", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals("No longer there.", text(info, R.id.description_text));
		close(info);

		// No page at all (-3), and a page that is not a status page (-1): spinner closed, message shown.
		for (int row = 2; row >= 1; row--) {
			// Clearing toasts stops the wait below from being met by the previous iteration's
			// toast.
			ShadowToast.reset();
			ScreenHarness.chooseFromRowMenu(screen, row, 6);
			// The spinner is captured right after the choice, before idling lets the task finish
			// and close it.
			Dialog spinner = ShadowDialog.getLatestDialog();
			host.idleUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			assertFalse(spinner.isShowing());
		}
		// The stream whose page was bad last is not asked again: its dialog opens with what the screen has.
		int hits = server.hits.get();
		assertEquals("Live radio", text(trackInfo(1), R.id.title_text));
		assertEquals(hits, server.hits.get());
	}

	@Test
	public void cancellingTheSpinnerCancelsTheTask() throws IOException {
		// The latch holds back the status-page response, so the task is still running when the
		// spinner is cancelled.
		CountDownLatch gate = new CountDownLatch(1);
		server.serve("/7.html", 200, "12,1,40,100,9,128,Late".getBytes(), gate);
		load(new String[]{server.url("/live")}, new String[]{"Live radio"}, new String[]{"The club's radio."}, new String[]{"stream"});

		ScreenHarness.chooseFromRowMenu(screen, 0, 6);
		Dialog spinner = ShadowDialog.getLatestDialog();
		TrackInfoTask task = screen.trackInfoTask;
		assertTrue(spinner.isShowing());
		spinner.cancel();
		host.idle();
		assertTrue(task.isCancelled());
		assertFalse(spinner.isShowing());

		// Once the response is released, the cancelled task runs to FINISHED. It must then open no
		// info dialog and show no toast, so the spinner remains the latest dialog.
		gate.countDown();
		host.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertSame(spinner, ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());
	}
}
