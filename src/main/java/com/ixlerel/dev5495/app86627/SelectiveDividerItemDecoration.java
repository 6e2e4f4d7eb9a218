/*
 * Draws RecyclerView dividers only before items whose view holder reports itself selectable, and
 * reserves matching space and padding through item offsets. getItemOffsets and the two draw
 * routines both ask shouldDrawDivider, so the divider's intrinsic size is reserved before an item
 * exactly where drawVertical or drawHorizontal later paints it. Offsets skip adapter position 0,
 * while the draw loops skip the first attached child. Extra edge padding goes to the first content
 * item and the last item. Orientation is fixed at construction and picks vertical or horizontal
 * geometry throughout.
 */
package com.ixlerel.dev5495.app86627;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Implemented by a view holder to decide, item by item, whether a divider precedes it; holders
     * without it fall back to defaultSelectable.
     */
    public interface Selectable {
        boolean isSelectable();
    }

    /**
     * Extra space at the leading side of the first content item and the trailing side of the last
     * item; starts equal to basePadding.
     */
    private int edgeOffset;
    private int basePadding;

    private Drawable divider;
    private int orientation;

    /**
     * When true, position 1 counts as the first content item, so position 0 gets no edge offset;
     * the constructor sets it to true.
     */
    private boolean hasLeadingItem;
    /**
     * Result for view holders that don't implement Selectable; nothing here assigns it, so it is
     * false.
     */
    private boolean defaultSelectable;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted, since every later branch
        // treats anything not VERTICAL as HORIZONTAL.
        if (orientation != LinearLayoutManager.VERTICAL
                && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasLeadingItem = true;

        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = basePadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        int firstItemPosition = hasLeadingItem ? 1 : 0;
        int itemCount = parent.getAdapter().getItemCount();

        int leadOffset = 0;
        int trailOffset = 0;
        // Because of the else-if, an item that is both first and last gets only the lead offset:
        // with a leading item and 2 items, position 1 matches firstItemPosition and never reaches
        // the trailing check.
        if (itemPosition == firstItemPosition) {
            leadOffset = edgeOffset;
        } else if (itemPosition == itemCount - 1) {
            trailOffset = edgeOffset;
        }

        // With basePadding 16 and a 1px divider, the first content item before which a divider is
        // drawn gets a lead of 16 + 16 = 32, so its top inset is 33.
        if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
            leadOffset += basePadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The second set replaces the first, leaving the divider size plus lead offset
                // before the item and the trail offset after it.
                outRect.set(0, divider.getIntrinsicHeight() + leadOffset, 0, trailOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + leadOffset, 0, trailOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leadOffset, 0, trailOffset);
            } else {
                outRect.set(leadOffset, 0, trailOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Dividers span the parent's width inside its padding and sit just above each child's top
     * margin; starting at index 1 means the first attached child never gets one painted.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        final int dh = divider.getIntrinsicHeight();

        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            if (!shouldDrawDivider(child, parent)) {
                continue;
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider is drawn in the inset reserved above the child, ending at the outer edge
            // of its top margin.
            final int bottom = child.getTop() - params.topMargin;
            final int top = bottom - dh;
            // Adding 0.5 before truncating rounds a positive translation to the nearest pixel (2.6
            // becomes 3), so the divider moves with an item during animations.
            divider.setBounds(left, top + (int) (child.getTranslationY() + 0.5f), right, bottom + (int) (child.getTranslationY() + 0.5f));
            divider.draw(c);
        }
    }

    /**
     * Mirrors drawVertical: full height inside the parent's padding, divider just left of each
     * child's left margin, shifted by translationX.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        final int dw = divider.getIntrinsicWidth();

        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            if (!shouldDrawDivider(child, parent)) {
                continue;
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int right = child.getLeft() - params.leftMargin;
            final int left = right - dw;
            divider.setBounds(left + (int) (child.getTranslationX() + 0.5f), top, right + (int) (child.getTranslationX() + 0.5f), bottom);
            divider.draw(c);
        }
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable) {
            Selectable selectable = (Selectable) holder;
            return selectable.isSelectable();
        }
        return defaultSelectable;
    }
}
