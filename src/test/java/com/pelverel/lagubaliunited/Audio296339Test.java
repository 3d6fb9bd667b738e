/*
 * Checks that the Audio296339 screen, opened through the shared harness, lists three rows, labels
 * row 0 "Stadium Anthems 1", starts that track on the audio service and shows its title in the
 * player bar.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio296339Test {
	@Test
	public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
		ScreenHarness host = new ScreenHarness();
		Audio296339 screen = host.open(Audio296339.class).get();

		// The row count comes from the recycler's adapter, while the playing item comes from the
		// audio service, so both the list and playback are covered.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Stadium Anthems 1", ((TextView) ScreenHarness.row(screen, 0).itemView.findViewById(R.id.title)).getText().toString());
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		assertEquals("Stadium Anthems 1", host.audio.getCurrentItem().title);
		assertEquals("Stadium Anthems 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
