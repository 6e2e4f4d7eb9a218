/*
 * Wraps one startActivity call as a Runnable, so the start can be handed to code that runs it
 * later; the activity is held until then.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Activity;
import android.content.Intent;

/** Starts its intent from its activity when run, e.g. after an interstitial. */
class IntentLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
