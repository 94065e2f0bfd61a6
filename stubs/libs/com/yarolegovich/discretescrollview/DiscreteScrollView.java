// Stand-in for the unserved com.yarolegovich:discrete-scrollview library: a horizontal list that
// snaps one item to the centre and lets an item transformer scale the items beside it.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

public class DiscreteScrollView extends RecyclerView {
    private SnapHelper mSnapHelper;
    private ScaleTransformer mItemTransformer;
    private int mOffscreenItems;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new CenteringLayoutManager(context));
        // Items beside the centre one are drawn in the padding that lets the first and last centre.
        setClipToPadding(false);
        setSlideOnFling(false);
    }

    /** How many items on each side of the centre one are kept laid out. */
    public void setOffscreenItems(int items) {
        mOffscreenItems = items;
        requestLayout();
    }

    /** true: a fling may move several items; false: one item per fling. */
    public void setSlideOnFling(boolean slideOnFling) {
        if (mSnapHelper != null) {
            mSnapHelper.attachToRecyclerView(null);
        }
        mSnapHelper = slideOnFling ? new LinearSnapHelper() : new PagerSnapHelper();
        mSnapHelper.attachToRecyclerView(this);
    }

    public void setItemTransformer(ScaleTransformer transformer) {
        mItemTransformer = transformer;
        applyItemTransformer();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View child = getChildAt(0);
        if (child != null) {
            // Pad both sides so that the first and the last item can reach the centre.
            int padding = Math.max(0, (getWidth() - child.getWidth()) / 2);
            if (padding != getPaddingLeft() || padding != getPaddingRight()) {
                int first = getChildAdapterPosition(child);
                setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
                // Lay out again, with the first shown item in the centre.
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(first, 0);
                super.onLayout(changed, l, t, r, b);
            }
        }
        applyItemTransformer();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyItemTransformer();
    }

    private void applyItemTransformer() {
        if (mItemTransformer == null) {
            return;
        }
        float centre = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() > 0) {
                float childCentre = (child.getLeft() + child.getRight()) / 2f;
                mItemTransformer.transformItem(child, (childCentre - centre) / child.getWidth());
            }
        }
    }

    private class CenteringLayoutManager extends LinearLayoutManager {
        CenteringLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        @Override
        protected void calculateExtraLayoutSpace(State state, int[] extraLayoutSpace) {
            super.calculateExtraLayoutSpace(state, extraLayoutSpace);
            View child = getChildAt(0);
            int extra = child == null ? 0 : mOffscreenItems * child.getWidth();
            extraLayoutSpace[0] += extra;
            extraLayoutSpace[1] += extra;
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
            LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                        int snapPreference) {
                    // Ends with the target's centre on the list's centre.
                    return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
                }
            };
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }
    }
}
