package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio296366Test {
	private ScreenHarness host;
	private Audio296366 screen;

	@Before
	public void openFromLauncher() {
		host = new ScreenHarness();
		screen = host.open(Audio296366.class).get();
	}

	@Test
	public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Placeholder song 3", ((TextView) ScreenHarness.row(screen, 2).itemView.findViewById(R.id.title)).getText().toString());
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		assertEquals("Placeholder song 1", host.audio.getCurrentItem().title);
		assertEquals("Audio296366/playlist_778367_495624_296366", host.audio.getPlaylist().id);

		ScreenHarness.row(screen, 2).itemView.performClick();
		host.deliver();
		assertEquals("Placeholder song 3", host.audio.getCurrentItem().title);
	}

	/** Runs track-info tasks at once, and makes every asset the one data source "asset". */
	private void readAssetsAsOne() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "asset";
			}
		});
	}

	/** The screen's own way: a file's tags are read but only its title and description show. */
	@Test
	public void fileTrackInfoShowsTitleAndDescriptionOnly() {
		readAssetsAsOne();
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");

		ScreenHarness.chooseFromRowMenu(screen, 1, 6);
		host.idle();
		assertTrue(screen.showingTrackInfo);
		assertEquals("Placeholder song 2", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoArtist);
	}

	/** The screen's own way: a file that cannot be read gives a toast and no info dialog. */
	@Test
	public void unreadableFileToasts() {
		readAssetsAsOne();
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));

		ScreenHarness.chooseFromRowMenu(screen, 1, 6);
		host.idle();
		assertEquals(screen.getString(R.string.could_not_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.showingTrackInfo);
	}

	/** The screen's own way (blinker start/stop swapped against Audio296330): the time blinks while playing. */
	@Test
	public void theTimeBlinksWhilePlayingAndNotWhilePaused() {
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotEquals(before, time.getVisibility());

		screen.findViewById(R.id.pause).performClick();
		host.deliver();
		before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(before, time.getVisibility());
	}

	/** The screen's own way: asked for track info with no track chosen, it says so in a toast. */
	@Test
	public void trackInfoWithNoTrackChosenToasts() {
		screen.showDialog(3);
		host.idle();
		assertEquals(screen.getString(R.string.no_track_is_selected), ShadowToast.getTextOfLatestToast());
	}
}
