/*
 * Finds the calling screen in a resource list of class names and looks up screen titles by their
 * index.
 */
package com.ixlerel.dev5495.app86627;

import android.content.Context;
import java.util.Arrays;

/** Position and title of a screen in R.array.activity_000_classes. */
final class ThemeInfo {
    private ThemeInfo() {
    }

    /** The index of the context's own screen, or -1 when it is not listed. */
    static int getIndex(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(context.getClass().getName().substring(context.getPackageName().length() + 1));
    }

    static String getTitle(Context context, int index) {
        return ActivityNames.getName(context, index).toString();
    }
}
