/*
 * Offers the ad calls the screens make (loading into a layout, resuming, showing an interstitial),
 * but none of them touches the layout or keeps any state.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ad and leaves the ad layout
 * empty; an interstitial is skipped and its launcher runs at once.
 */
final class AdLoader {
    enum AdPlacement {CONTENT}

    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout layout, AdPlacement... placement) {
    }

    static void resume() {
    }

    static void showInterstitial(Activity activity, IntentLauncher launcher) {
        // The launcher runs synchronously on the caller's thread, so any navigation it does
        // happens before this call returns.
        launcher.run();
    }
}
