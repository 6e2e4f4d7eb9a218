/*
 * Robolectric tests that build each custom view from a one-attribute XML attribute set, or none,
 * and check the behaviour that attribute drives. The scrim layouts draw only once they have both
 * an inset drawable and system-window insets. The tint, panel duration and marquee focus are read
 * straight after construction. A RecyclerView test lays out three selectable rows to check divider
 * offsets, divider drawing and adapter release on detach. The last test checks the decode format
 * that the Glide instance returned by Glide.get reports.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.*;

/** The custom views read their attributes from XML; the Glide module is applied through Glide.get. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * JUnit makes a new test instance per test method, so every test gets its own created, started
     * and resumed activity to serve as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds an attribute set holding exactly one attribute, so each test sees only the attribute
     * it names.
     */
    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    @Test
    public void scrimLayoutsDrawOnlyWithTheirInsetDrawable() {
        // The same attribute set, which carries an insetForeground colour, is shared by the three
        // scrim layouts; bare gets an empty set for comparison.
        AttributeSet withScrim = attrs(R.attr.insetForeground, "#80000000");
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, withScrim);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, withScrim);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, withScrim);
        ScrimInsetsFrameLayout bare = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet().build());
        for (View v : new View[]{frame, linear, relative, bare}) {
            // Before any insets arrive, every layout, with or without a scrim drawable, is
            // expected to skip drawing.
            assertTrue(v.willNotDraw());
        }
        // Insets of 24 at the top and 48 at the bottom; the frame layout is expected to report
        // them as consumed.
        assertTrue(frame.fitSystemWindows(new Rect(0, 24, 0, 48)));
        linear.fitSystemWindows(new Rect(0, 24, 0, 48));
        relative.fitSystemWindows(new Rect(0, 24, 0, 48));
        bare.fitSystemWindows(new Rect(0, 24, 0, 48));
        assertFalse(frame.willNotDraw());
        assertFalse(linear.willNotDraw());
        assertFalse(relative.willNotDraw());
        // Without an inset drawable, receiving insets must not turn drawing on.
        assertTrue(bare.willNotDraw());
    }

    @Test
    public void tintableImageViewTintsWithItsColor() {
        TintableImageView view = new TintableImageView(activity, attrs(R.attr.tintColor, "#ff0000"));
        // A tintColor of #ff0000 must become a SRC_IN colour filter in Color.RED.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDuration() throws Exception {
        Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
        duration.setAccessible(true);
        // The private field is read by reflection: 120 comes from the attribute, and 300 is the
        // value used when the attribute is absent.
        assertEquals(120, duration.getInt(new SlidingPanel(activity, attrs(R.attr.animationDuration, "120"))));
        assertEquals(300, duration.getInt(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));
    }

    @Test
    public void scrollingTextViewKeepsFocusForTheMarquee() {
        TextView view = new ScrollingTextView(activity, Robolectric.buildAttributeSet().build());
        // The view reports itself focused without any focus request, which is what keeps its
        // marquee scrolling.
        assertTrue(view.isFocused());
    }

    /**
     * Row holder that reports itself selectable, so the divider decoration treats every row as one
     * that can get a divider.
     */
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        Row(View view) {
            super(view);
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterAndDividersSkipTheFirstRow() throws Exception {
        // DetachingRecyclerView is used so the test can check that removing it from the window
        // releases its adapter.
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new Row(new TextView(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        SelectiveDividerItemDecoration divider = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(divider);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // The list must be in an attached hierarchy with a fixed 400 by 400 size, or the explicit
        // measure and layout below would create no child rows.
        root.addView(list, new FrameLayout.LayoutParams(400, 400));
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        Rect first = new Rect();
        Rect second = new Rect();
        divider.getItemOffsets(first, list.getChildAt(0), list, null);
        divider.getItemOffsets(second, list.getChildAt(1), list, null);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The first row gets no top offset, so no divider sits above the list.
        assertEquals(0, first.top);
        // Later rows reserve at least twice the material padding above themselves for their
        // divider.
        assertTrue(second.top >= 2 * padding);
        // Each divider is drawn in the space reserved above its row.
        Field drawable = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        drawable.setAccessible(true);
        // After onDraw the shared divider drawable keeps the bounds of the last divider drawn,
        // which is the one above the third row.
        divider.onDraw(new Canvas(), list, null);
        Rect bounds = ((Drawable) drawable.get(divider)).getBounds();
        assertEquals(list.getChildAt(2).getTop(), bounds.bottom);
        assertEquals(((Drawable) drawable.get(divider)).getIntrinsicHeight(), bounds.height());
        root.removeView(list);
        // Detaching from the window must drop the adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideModuleFromTheManifestSetsTheDecodeFormat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getDecodeFormat is private on Glide, so it is called by reflection to read the format
        // that the manifest-declared module set.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(context)));
    }
}
