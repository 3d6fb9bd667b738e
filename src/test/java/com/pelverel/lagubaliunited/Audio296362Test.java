/*
 * Checks the Audio296362 screen in two ways. The first test opens it, sees two rows and finds the
 * first track playing and titled. The second test sends SAVE and LOAD intents straight to the
 * screen's playlist manager through host.handle and reads back the status and the playlist it
 * keeps in static state.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio296362Test {
	@Test
	public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
		ScreenHarness host = new ScreenHarness();
		Audio296362 screen = host.open(Audio296362.class).get();

		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Placeholder song 2", ((TextView) ScreenHarness.row(screen, 1).itemView.findViewById(R.id.title)).getText().toString());
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		assertEquals("Placeholder song 1", host.audio.getCurrentItem().title);
		assertEquals("Placeholder song 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	/**
	 * Saving and then loading go through the same file name, so a playlist cleared between the two
	 * calls must come back from that file.
	 */
	@Test
	public void itsManagerSavesAndLoadsThePlaylistThroughItsIntents() {
		ScreenHarness host = new ScreenHarness();
		host.open(Audio296362.class);
		// Both intents take their action from this prefix plus SAVE or LOAD, and their file name
		// from the extra key below.
		String action = "com.pelverel.lagubaliunited.Audio296362.PlaylistManager.action.";
		String filename = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME";
		// The manager saves whatever is set as its current playlist, here the service's own
		// playlist.
		Audio296362_PlaylistManager.setCurrentPlaylist(host.audio.getPlaylist());
		host.handle(new Intent(action + "SAVE", null, host.app, Audio296362_PlaylistManager.class).putExtra(filename, "Audio296362_playlist.json"));
		assertEquals(PlaylistStatus.SAVED, Audio296362_PlaylistManager.getStatus(host.app));

		// Clearing the playlist first means that the item checked after LOAD can only come from
		// the saved file; a finished load reports FRESH.
		Audio296362_PlaylistManager.setCurrentPlaylist(null);
		host.handle(new Intent(action + "LOAD", null, host.app, Audio296362_PlaylistManager.class).putExtra(filename, "Audio296362_playlist.json"));
		assertEquals(PlaylistStatus.FRESH, Audio296362_PlaylistManager.getStatus(host.app));
		assertEquals("Placeholder song 2", Audio296362_PlaylistManager.getCurrentPlaylist().getItem(1).title);
	}
}
