/*
 * Checks that Audio296368, opened through the launcher entry, lists two tracks, plays the first
 * and switches tracks on a row tap. It also checks that the current-time view blinks only while
 * playing. A request for track info with no track chosen shows a toast, with this screen's own
 * message string.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio296368Test {
	private ScreenHarness host;
	private Audio296368 screen;

	/**
	 * Each test gets a fresh harness and a fresh screen, so the playback state left by one test
	 * does not carry into the next.
	 */
	@Before
	public void openFromLauncher() {
		host = new ScreenHarness();
		screen = host.open(Audio296368.class).get();
	}

	@Test
	public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Placeholder song 2", ((TextView) ScreenHarness.row(screen, 1).itemView.findViewById(R.id.title)).getText().toString());
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		assertEquals("Placeholder song 1", host.audio.getCurrentItem().title);
		assertEquals("Audio296368/playlist_778367_495624_296368", host.audio.getPlaylist().id);

		ScreenHarness.row(screen, 1).itemView.performClick();
		host.deliver();
		assertEquals("Placeholder song 2", host.audio.getCurrentItem().title);
	}

	/** The screen's own way (inverted against Audio296330): the time blinks while playing. */
	@Test
	public void theTimeBlinksWhilePlayingAndNotWhilePaused() {
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// 600 ms of main-looper time is long enough here for a running blinker to change the
		// view's visibility.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotEquals(before, time.getVisibility());

		screen.findViewById(R.id.pause).performClick();
		// deliver runs the pause intent on the audio service before the visibility is sampled
		// again.
		host.deliver();
		before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(before, time.getVisibility());
	}

	/** The screen's own way: asked for track info with no track chosen, it says so in a toast. */
	@Test
	public void trackInfoWithNoTrackChosenToasts() {
		screen.showDialog(3);
		// Idling runs the work that showDialog posted to the main looper, so the toast exists
		// before it is read.
		host.idle();
		// This screen answers with unable_to_get_track_info_now, whereas Audio296366 answers the
		// same request with no_track_is_selected.
		assertEquals(screen.getString(R.string.unable_to_get_track_info_now), ShadowToast.getTextOfLatestToast());
	}
}
