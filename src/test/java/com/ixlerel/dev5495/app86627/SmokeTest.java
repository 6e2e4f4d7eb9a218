package com.ixlerel.dev5495.app86627;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity a = Robolectric.buildActivity(Website_1578264851_e06e958c2f_a4d88be5cd.class, launch).setup().get();
        WebView w = a.findViewById(R.id.webView1);
        System.out.println("TITLE " + a.getTitle() + " URL " + Shadows.shadowOf(w).getLastLoadedUrl());
        assertNotNull(w);
    }
}
