/*
 * Drives the Audio296330 screen through Robolectric. Each test opens it through the harness, which
 * also exposes the audio service as host.audio. The test then acts on views or menu items, calls
 * host.deliver, and checks both the service's state and the screen's views. prefs reads the shared
 * preferences where the shuffle and repeat modes are kept, so a second screen built later in the
 * same test can be checked for the restored modes. Other tests cover recreation, reopening after
 * destroy, unbinding before connection and the messages shown with no playlist.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio296330Test {
	private ScreenHarness host;
	/**
	 * Kept so that tests can recreate, pause or destroy the same activity that screen refers to.
	 */
	private ActivityController<Audio296330> controller;
	private Audio296330 screen;

	@Before
	public void openFromLauncher() {
		host = new ScreenHarness();
		controller = host.open(Audio296330.class);
		screen = controller.get();
	}

	/**
	 * Every click is followed by host.deliver, so the service's reaction can be asserted right
	 * after.
	 */
	private void click(int id) {
		screen.findViewById(id).performClick();
		host.deliver();
	}

	/**
	 * Answers null for a key that was never written; the stored values are enum names such as
	 * "SHUFFLE" or "ONE_TRACK".
	 */
	private String prefs(String key) {
		return screen.getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
		// Three rows, with row 0 playing as soon as the screen opens, so the pause button is the
		// one shown.
		assertEquals(3, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Placeholder song 1", ((TextView) ScreenHarness.row(screen, 0).itemView.findViewById(R.id.title)).getText().toString());
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		assertEquals("Placeholder song 1", host.audio.getCurrentItem().title);
		assertEquals("Placeholder song 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void rowsAndButtonsDrivePlayback() {
		// Row index 2 is the third track; next wraps from it to song 1 and prev wraps back to song
		// 3.
		ScreenHarness.row(screen, 2).itemView.performClick();
		host.deliver();
		assertEquals("Placeholder song 3", host.audio.getCurrentItem().title);

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		assertEquals("Placeholder song 3", host.audio.getCurrentItem().title);

		click(R.id.next);
		assertEquals("Placeholder song 1", host.audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Placeholder song 3", host.audio.getCurrentItem().title);

		shadowOf(screen).clickMenuItem(R.id.stop);
		host.deliver();
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
	}

	/**
	 * A maximum of 90000 ms shows as "1:30". A user change to 61000 seeks the service to 61000 and
	 * shows "1:01", since 61 seconds is 1 minute 1 second.
	 */
	@Test
	public void theSeekBarMovesPlaybackAndTheTimeBlinksWhilePaused() {
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(90000, seekBar.getMax());
		assertEquals("1:30", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		host.idle();
		assertEquals(61000, host.audio.getPosition());
		assertEquals("1:01", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// After pausing, 600 ms on the main looper must flip the visibility of the current time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotEquals(before, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreSetAndKept() {
		// The shuffle indicator turns shuffle on with a message and stores "SHUFFLE"; the menu
		// item stores "SEQUENTIAL".
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

		// Three presses of the repeat indicator step through current song, all songs and off, and
		// each step shows its message.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));

		// A new screen takes the kept modes.
		Audio296330 again = Robolectric.buildActivity(Audio296330.class).setup().get();
		host.deliver();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getPlaylist().shuffleMode);
	}

	@Test
	public void shareSendsWhatIsPlayingAndTheChosenTrack() {
		// The share text is "Listening to " followed by the title; for the row menu the check uses
		// startsWith, so the text may go on after the title.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Placeholder song 1", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Entry 4 of the popup menu on row 1 shares that row's track, not the one playing.
		ScreenHarness.chooseFromRowMenu(screen, 1, 4);
		sent = shadowOf(screen).getNextStartedActivity();
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Placeholder song 2"));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsTheStateAndUpLeadsToTheLauncher() {
		ScreenHarness.row(screen, 1).itemView.performClick();
		host.deliver();
		// recreate replaces the activity, so the new instance is read from the controller and must
		// show the track chosen before.
		controller.recreate();
		host.deliver();
		Audio296330 rotated = controller.get();
		assertEquals("Placeholder song 2", host.audio.getCurrentItem().title);
		assertEquals("Placeholder song 2", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());

		// The up button starts MainActivity.
		shadowOf(rotated).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(rotated).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reopeningTheScreenWhileItPlaysKeepsTheTrack() {
		ScreenHarness.row(screen, 1).itemView.performClick();
		host.deliver();
		// The first screen is fully destroyed while song 2 plays; the new screen must not restart
		// from the first track or stop playback.
		controller.pause().stop().destroy();
		Robolectric.buildActivity(Audio296330.class).setup();
		host.deliver();
		assertEquals("Placeholder song 2", host.audio.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
	}

	@Test
	public void leavingBeforeThePlayerConnectsUnbindsIt() {
		// Builds a screen that is stopped and destroyed before any resume or deliver, then checks
		// that the number of bound connections is back where it started.
		int bound = shadowOf(host.app).getBoundServiceConnections().size();
		Robolectric.buildActivity(Audio296330.class).create().start().stop().destroy();
		host.idle();
		assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
	}

	@Test
	public void withNoPlaylistOrTrackTheScreensOwnMessagesShow() {
		// A screen opened while its manager is still loading has no playlist yet.
		host.app.getSharedPreferences("com.pelverel.lagubaliunited.Audio296330.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.deliver();
		Audio296330 empty = Robolectric.buildActivity(Audio296330.class).setup().get();
		host.deliver();

		// Next shows the no-playlist message, and share falls back to the app's name in place of a
		// track title.
		empty.findViewById(R.id.next).performClick();
		assertEquals(empty.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		shadowOf(empty).clickMenuItem(R.id.share);
		assertEquals("Listening to Lagu Bali United", shadowOf(empty).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
