/*
 * ImageView that applies a color filter taken from a tint ColorStateList, picking the color that
 * matches the current drawable state. The tint is read from the tintColor attribute at
 * construction, applied again on every drawable state change when the list is stateful, and can be
 * replaced through setTint. The blend mode starts as SRC_IN, so the drawable's shape is filled
 * with the tint color.
 */
package com.ixlerel.dev5495.app86627;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Tintable widget implemented by subclassing ImageView
 */
public class TintableImageView extends ImageView {

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs,
                                    int defStyle) {
        // With no context there are no attributes to read, so the view keeps no tint.
        if (context == null) {
            return;
        }

        // A missing resource ends loading with no tint applied.
        try {
            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                    R.styleable.TintableImageView, defStyle, 0);
            // tintColor may be a color resource reference or an inline color. A reference is
            // resolved through AppCompatResources so color state list resources also load on older
            // platforms.
            int colorResId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
            if (colorResId != 0) {
                tintList = AppCompatResources.getColorStateList(context, colorResId);
            } else {
                // An inline color becomes a single-color list; when the attribute is absent this
                // gives null and applyTint does nothing.
                tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
            }

            a.recycle();

            applyTint();
        } catch (Resources.NotFoundException e) {
            // Do nothing
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list, such as one with pressed and default colors, can change color when
        // the state changes.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    /**
     * Sets tint to this ImageView.
     */
    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    /**
     * Same lookup as setTint, used at load time and on state changes; a null list leaves any
     * existing filter in place.
     */
    private void applyTint() {
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }
}
