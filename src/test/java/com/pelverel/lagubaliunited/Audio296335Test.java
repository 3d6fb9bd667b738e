/*
 * Checks the Audio296335 screen: it lists three rows and plays "Bali United Chants 1" when opened.
 * Its current-time view blinks while playing and holds still while paused, the opposite of the
 * Audio296330 screen's test. Each test opens its own harness and screen.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio296335Test {
	@Test
	public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
		ScreenHarness host = new ScreenHarness();
		Audio296335 screen = host.open(Audio296335.class).get();

		// Three rows, with row 0 both labelled and playing as the first chant.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Bali United Chants 1", ((TextView) ScreenHarness.row(screen, 0).itemView.findViewById(R.id.title)).getText().toString());
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		assertEquals("Bali United Chants 1", host.audio.getCurrentItem().title);
		assertEquals("Bali United Chants 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	/** This screen's own way: the time blinks while a track plays and holds still while paused. */
	@Test
	public void theTimeBlinksWhilePlayingAndNotWhilePaused() {
		ScreenHarness host = new ScreenHarness();
		Audio296335 screen = host.open(Audio296335.class).get();
		View time = screen.findViewById(R.id.time_current);

		// Playback starts on open, so 600 ms on the main looper must change the time view's
		// visibility.
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotEquals(before, time.getVisibility());

		screen.findViewById(R.id.pause).performClick();
		host.deliver();
		// The visibility is read again after pausing; the same 600 ms must now leave it unchanged.
		before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(before, time.getVisibility());
	}
}
