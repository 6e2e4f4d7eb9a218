/*
 * A LinearLayout that stores the system-window insets handed to it and, after its children draw,
 * covers those four edge strips with the insetForeground drawable. It reads the
 * ScrimInsetsFrameLayout styleable, so the same XML attribute configures it. Painting is off until
 * insets arrive and a drawable is present.
 */
package com.ixlerel.dev5495.app86627;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    /**
     * Stays null until the first fitSystemWindows call, and draw skips the scrim until then.
     */
    private Rect insets;
    private Rect scratchBounds = new Rect();
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
        
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);

        if (attributes == null) return;

        scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        attributes.recycle();

        // View drawing is skipped while this flag is set and there is no background, so the scrim
        // waits for fitSystemWindows to turn drawing on.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);
        
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // True consumes the insets; since super is skipped, they are not applied as padding.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        // Paint the scrim over the top, bottom, left and right insets.
        if (insets != null && scrimDrawable != null) {
            final int restoreCount = canvas.save();

            // Translated by scroll so the strips stay at the edges the user sees.
            canvas.translate(getScrollX(), getScrollY());

            scratchBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scratchBounds);
            scrimDrawable.draw(canvas);

            // Bottom strip: with height 1920 and insets.bottom 126 it covers y 1794 to 1920 across
            // the full width.
            scratchBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scratchBounds);
            scrimDrawable.draw(canvas);

            scratchBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scratchBounds);
            scrimDrawable.draw(canvas);

            scratchBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scratchBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // As the callback, this view is asked to redraw when the drawable changes; detaching
            // clears it again.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
