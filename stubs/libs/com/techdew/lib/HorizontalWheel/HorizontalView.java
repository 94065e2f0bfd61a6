// Stand-in for the unserved com.techdew.lib HorizontalWheel library: the adapter's items in a row
// of equal-width slots, shifted so that the current item is centred.
package com.techdew.lib.HorizontalWheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalView extends AbstractWheel {
    private int mItemWidth;

    public HorizontalView(Context context) {
        this(context, null);
    }

    public HorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getItemWidth() {
        return mItemWidth;
    }

    @Override
    protected void onItemsChanged() {
        removeAllViews();
        for (int i = 0; i < mAdapter.getItemsCount(); i++) {
            addView(mAdapter.getItem(i, null, this));
        }
        requestLayout();
    }

    @Override
    protected void updateItemPositions() {
        // Item i sits at i * mItemWidth; shift the row so the current item is in the middle.
        float shift = (getWidth() - mItemWidth) / 2f - mCurrentItem * mItemWidth + mScrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationX(shift);
            child.setAlpha(i == mCurrentItem ? 1f : 0.5f);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        // Every slot is as wide as the widest item.
        mItemWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
            mItemWidth = Math.max(mItemWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(mItemWidth * getChildCount(), widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = (getHeight() - child.getMeasuredHeight()) / 2;
            child.layout(i * mItemWidth, top, (i + 1) * mItemWidth, top + child.getMeasuredHeight());
        }
        updateItemPositions();
    }
}
