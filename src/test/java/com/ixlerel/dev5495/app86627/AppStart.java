/*
 * Finds the package's launcher activity through the package manager's launch intent and builds it
 * with Robolectric's full setup. It then prints the toolbar title, the text of each drawer row and
 * the web view's last loaded URL to standard output. Nothing is asserted, so the run fails only
 * when a lookup, cast or null dereference throws.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (run on request: -Dtest=AppStart): runs the manifest's launcher in Robolectric and
 * prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by the name in the launch intent's component. setup() runs the
        // activity through create, start and resume, so the drawer and web view have their content
        // when they are read.
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Toolbar title: " + screen.getSupportActionBar().getTitle());
        RecyclerView drawer = screen.findViewById(R.id.drawer_list);
        // getChildCount covers only rows that are laid out, so rows outside the drawer's visible
        // area are not printed.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            System.out.println("Drawer entry:  " + ((TextView) drawer.getChildAt(i)).getText());
        }
        System.out.println("WebView URL:   " + shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
