/*
 * LinearLayout that reads an animation duration from its XML attributes and loads a fade animation
 * when it is constructed. hideAnimationListener sets the panel to GONE once an animation it is
 * registered on ends. SavedState carries a single int through a Parcel alongside the superclass's
 * saved view state.
 */
package com.ixlerel.dev5495.app86627;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private Animation fadeAnimation = null;
    private boolean animating = false;
    private int animationDuration = 300;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // Takes the animationDuration attribute, or 300 when it is absent.
        animationDuration = styledAttrs.getInt(R.styleable.SlidingPanel_animationDuration, 300);

        styledAttrs.recycle();

        // Loaded once for each instance from the fade animation resource.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Only the end callback acts; start and repeat are left empty.
     */
    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation anim) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation anim) {
            SlidingPanel.this.setVisibility(View.GONE);
        }
    };

    /**
     * Keeps one extra int on top of the superclass state.
     */
    static class SavedState extends BaseSavedState {
        int value;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            // The superclass state must be read first, in the same order writeToParcel writes it,
            // or value would be read from the wrong position.
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Parcelable requires this static creator so the framework can rebuild SavedState from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
