/*
 * Broadcast receiver whose onReceive does nothing, so each delivered intent is ignored.
 */
package com.ixlerel.dev5495.app86627;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
