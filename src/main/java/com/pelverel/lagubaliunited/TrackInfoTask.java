package com.pelverel.lagubaliunited;

import android.os.AsyncTask;

/**
 * Base of the track-info fetchers: each one works in the background and delivers its result to
 * its listener on the main thread, unless it was cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
}
