/*
 * Shared base for interstitial helpers: show stores a pending action, and the subclass's getState,
 * compared with DisplayState values, decides when it runs: before the show, after it, on
 * stopPlayback, or on onStop. Each run clears the action, so a stored action runs at most once,
 * and each of these paths notifies AdLoader. Static fields hold state shared by every helper,
 * including playback state; registerReceiver installs one shared receiver that copies currentItem
 * from a Paused broadcast while awaitingItem is set.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;
    static boolean playing;
    static AudioItem currentItem;
    static boolean awaitingItem;
    private static AudioServiceReceiver stateReceiver;
    private Runnable pendingAction;
    boolean enabled = true;

    /**
     * Installs the receiver only when none is held, so repeated calls do nothing; pass the same
     * context to unregisterReceiver.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * An IllegalArgumentException from unregistering is printed and ignored, and the field is
     * cleared either way so a later registerReceiver installs a fresh receiver.
     */
    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException illAEx) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(illAEx.getMessage());
                illAEx.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    /**
     * Nulls the action after running it so a later state callback cannot run it a second time.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean isReady(Activity activity);

    /**
     * The action runs before the ad when the state is BEFORE_SHOW, runs once canShowFor returns
     * when the state is AFTER_SHOW, and runs right away when canShowFor returns false. The result
     * is canShowFor's answer.
     */
    public final boolean show(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;

        if (getState() == DisplayState.BEFORE_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialEvent();
        }

        boolean shown = canShowFor(activity);

        if (!shown || getState() == DisplayState.AFTER_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialEvent();
        }

        return shown;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean canShowFor(Activity activity);

    protected abstract void load();

    protected void onHidden() {

    }

    /**
     * Only the two stop-playback states run the action here, but AdLoader is notified in every
     * case.
     */
    protected final void stopPlayback() {
        if (getState() == DisplayState.ON_STOP_PLAYBACK || getState() == DisplayState.ON_STOP_PLAYBACK_OR_STOP) {
            runPendingAction();
        }
        AdLoader.onInterstitialEvent();
    }

    /**
     * ON_STOP_PLAYBACK_OR_STOP is the only state handled here, so that state runs the action on
     * whichever of stopPlayback or onStop comes first.
     */
    protected final void onStop() {
        if (getState() == DisplayState.ON_STOP_PLAYBACK_OR_STOP) {
            runPendingAction();
        }
        AdLoader.onInterstitialEvent();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.Bravenix.Poppy.Mercury.Offline.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String playerStateStr = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.STATE");

                // valueOf throws if the extra is missing or names no PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateStr);
                switch (state) {
                    case Paused:
                        if (awaitingItem) {
                            // The item is taken only while awaitingItem is set, and the flag is
                            // then cleared so later Paused broadcasts leave currentItem as it is.
                            InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.Bravenix.Poppy.Mercury.Offline.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }
}
