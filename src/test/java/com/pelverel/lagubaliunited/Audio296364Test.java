/*
 * Checks that Audio296364, opened through the launcher entry, lists two tracks and starts playing
 * the first. It also checks that its playlist manager saves and reloads the playlist through its
 * own intents, with the status read by readStatus. A third test checks that the current-time view
 * blinks while playing and holds its visibility once the pause button has been pressed.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio296364Test {
	@Test
	public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
		ScreenHarness host = new ScreenHarness();
		Audio296364 screen = host.open(Audio296364.class).get();

		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Placeholder song 2", ((TextView) ScreenHarness.row(screen, 1).itemView.findViewById(R.id.title)).getText().toString());
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		assertEquals("Placeholder song 1", host.audio.getCurrentItem().title);
		assertEquals("Placeholder song 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void itsManagerSavesAndLoadsThePlaylistThroughItsIntents() {
		ScreenHarness host = new ScreenHarness();
		host.open(Audio296364.class);
		String action = "com.pelverel.lagubaliunited.Audio296364.PlaylistManager.action.";
		String filename = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME";
		Audio296364_PlaylistManager.setCurrentPlaylist(host.audio.getPlaylist());
		host.handle(new Intent(action + "SAVE", null, host.app, Audio296364_PlaylistManager.class).putExtra(filename, "Audio296364_playlist.json"));
		// Here the status is read through readStatus, and a successful save leaves it SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio296364_PlaylistManager.readStatus(host.app));

		Audio296364_PlaylistManager.setCurrentPlaylist(null);
		host.handle(new Intent(action + "LOAD", null, host.app, Audio296364_PlaylistManager.class).putExtra(filename, "Audio296364_playlist.json"));
		// A successful load leaves the status FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio296364_PlaylistManager.readStatus(host.app));
		assertEquals("Placeholder song 2", Audio296364_PlaylistManager.getCurrentPlaylist().getItem(1).title);
	}

	/** This screen's own blink is the reverse of Audio296330's: the time blinks while playing and stops when paused. */
	@Test
	public void theTimeBlinksWhilePlayingAndStandsStillWhilePaused() {
		ScreenHarness host = new ScreenHarness();
		Audio296364 screen = host.open(Audio296364.class).get();
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// Advancing the main looper's clock by 600 ms runs the blink callbacks posted in that
		// span, so a running blinker changes the view's visibility.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotEquals(before, time.getVisibility());

		screen.findViewById(R.id.pause).performClick();
		// The pause click starts an intent for the audio service, and deliver hands it over, so
		// the state below is already Paused.
		host.deliver();
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getPlaybackState());
		before = time.getVisibility();
		// The wait is 1200 ms of main-looper time. The visibility must still match the value read
		// just after the pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(before, time.getVisibility());
	}
}
