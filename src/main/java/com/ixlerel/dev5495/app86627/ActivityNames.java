/*
 * Turns an index into the R.array.activity_000_classes resource into the activity's manifest
 * label, falling back to the bare array entry, and also supplies a fixed ad-state value of 0.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Names of the app's screens, the entries of R.array.activity_000_classes. */
final class ActivityNames {
    private ActivityNames() {
    }

    /** The screens keep this value but never read it; with the ad stand-in there is no ad state: 0. */
    static int getAdState(Activity activity) {
        return 0;
    }

    /** The manifest label (title) of the listed screen at index. */
    static CharSequence getName(Context context, int index) {
        // The index must lie inside the array; an index out of range throws
        // ArrayIndexOutOfBoundsException rather than falling back.
        String name = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        PackageManager pm = context.getPackageManager();
        try {
            // Array entries are relative to the package, so an entry "Foo" becomes
            // "<package>.Foo"; loadLabel gives the activity's label, or the application's when the
            // activity sets none.
            return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + name), 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            // An entry that names no declared activity shows its raw class name instead of
            // failing.
            return name;
        }
    }
}
