package com.pelverel.lagubaliunited;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static AudioItem resumeItem;
    static boolean interstitialShown,
            awaitingResume;
    boolean shouldShowAd = true;

    /**
     * The context kept for state-change events from {@link AudioService}.
     */
    static Context appContext;

    /**
     * A private object to help occupy the {@link #stateReceiver} field.
     * It's been implemented this way so as to ensure only one instance
     * of this receiver is ever registered.<br>
     * The object is initialized using {@link #registerStateReceiver(Context)}.
     */
    private static AudioServiceReceiver stateReceiver;

    /**
     * A custom receiver for {@link AudioService} state-change broadcasts. Used to determine
     * when {@link AudioService} has paused itself, and to set appropriate values for the {@link
     * #awaitingResume} and {@link #resumeItem} fields.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {

            // Register playback state changes
            if (intent != null && "com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(intent.getAction())) {

                String stateExtra = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");

                // A missing or unrecognised state extra makes valueOf throw instead of matching no
                // case.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {

                    case Paused:

                        // Check if service paused due to interstitial ad flow
                        if (InterstitialHelperBase.awaitingResume) {

                            // Only the first pause after awaitingResume is set records the item;
                            // clearing the flag keeps later pauses from overwriting it.
                            resumeItem = intent.getParcelableExtra("com.pelverel.lagubaliunited.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingResume = false;
                        }

                        break;
                }
            }
        }
    }


    /**
     * Helper method to coordinate receiving audio service broadcasts
     */
    static void registerStateReceiver(Context appContext) {

        // Repeated calls do nothing while a receiver exists, so at most one is ever registered.
        if (stateReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();

            // Register this receiver
            appContext.registerReceiver(stateReceiver, intentFilter);
        }
    }

    /**
     * Helper method to coordinate unregistering receiver for audio-service broadcasts
     */
    static void unregisterStateReceiver(Context appContext) {

        if (stateReceiver != null) {

            // Unregister broadcast receiver
            try {

                // Throws IllegalArgumentException if this receiver was never registered on this
                // context.
                appContext.unregisterReceiver(stateReceiver);

            } catch (final IllegalArgumentException ex) {

                ex.printStackTrace();
            }

            // Cleared even when unregistering failed, so the next register call creates a new
            // receiver.
            stateReceiver = null;
        }
    }

    private Runnable pendingAction;


    protected abstract int getAdState();

    protected abstract boolean canShowAd(Activity activity);


    public final boolean showAd(Activity activity, Runnable action) {

        // Replaces any action still pending from an earlier call.
        pendingAction = action;

        // With BEFORE_SHOW the action runs before the ad, and the ad is still displayed
        // afterwards.
        if (getAdState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.finishAdFlow();
        }

        boolean success = displayAd(activity);

        // A failed display always runs the action, whatever the state. The action was cleared
        // after running, so BEFORE_SHOW never runs it twice.
        if (!success || getAdState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdManager.finishAdFlow();
        }

        return success;
    }

    protected abstract boolean isAdReady();
    protected abstract boolean displayAd(Activity activity);
    protected abstract void loadAd();
    protected void onAdDismissed() {}

    protected final void completeAdFlow() {
        // ON_COMPLETE runs the action only here; ON_COMPLETE_OR_ABORT also runs it on abort. The
        // flow finishes either way.
        if (getAdState() == AdState.ON_COMPLETE || getAdState() == AdState.ON_COMPLETE_OR_ABORT) runPendingAction();
        AdManager.finishAdFlow();
    }

    protected final void abortAdFlow() {
        if (getAdState() == AdState.ON_COMPLETE_OR_ABORT) runPendingAction();
        AdManager.finishAdFlow();
    }

    /**
     * Clearing after the run makes the action run at most once per showAd call.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
