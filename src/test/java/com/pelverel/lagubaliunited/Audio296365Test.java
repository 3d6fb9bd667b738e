/*
 * Checks that Audio296365, opened through the launcher entry, shows two tracks, starts the first,
 * uses its own playlist id, and switches playback to a row's track when that row is tapped.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio296365Test {
	@Test
	public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
		ScreenHarness host = new ScreenHarness();
		Audio296365 screen = host.open(Audio296365.class).get();

		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Placeholder song 2", ((TextView) ScreenHarness.row(screen, 1).itemView.findViewById(R.id.title)).getText().toString());
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		assertEquals("Placeholder song 1", host.audio.getCurrentItem().title);
		assertEquals("Audio296365/playlist_778367_495624_296365", host.audio.getPlaylist().id);

		// The tap only starts an intent, so deliver must run the audio service before the current
		// item changes.
		ScreenHarness.row(screen, 1).itemView.performClick();
		host.deliver();
		assertEquals("Placeholder song 2", host.audio.getCurrentItem().title);
	}
}
