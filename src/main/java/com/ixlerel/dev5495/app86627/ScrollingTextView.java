/*
 * A TextView that always reports itself focused and passes only focus gains on to TextView.
 */
package com.ixlerel.dev5495.app86627;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losing focus is dropped, so TextView never sees the view go unfocused.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Same for window focus: only a gain reaches TextView, a loss is ignored.
        if (focused)
            super.onWindowFocusChanged(focused);
    }

    // Always report focus so that marquee scrolling keeps running.
    @Override
    public boolean isFocused() {
        return true;
    }
}
