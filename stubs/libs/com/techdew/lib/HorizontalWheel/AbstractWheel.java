// Stand-in for the unserved com.techdew.lib HorizontalWheel library: a picker whose current item
// follows a horizontal drag; subclasses place the item views.
package com.techdew.lib.HorizontalWheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends ViewGroup {
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
    private final int mTouchSlop;
    protected ArrayWheelAdapter<?> mAdapter;
    protected int mCurrentItem;
    /** Pixels the items are shifted from the position with the current item centred. */
    protected float mScrollOffset;
    private float mDownX;
    private float mLastX;
    private boolean mScrolling;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Width of one item: a drag of this many pixels moves the current item by one. */
    protected abstract int getItemWidth();

    /** Called when the adapter changed: recreate the item views. */
    protected abstract void onItemsChanged();

    /** Called when the current item or the scroll offset changed: move the item views. */
    protected abstract void updateItemPositions();

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /** Moves to the item without telling the scrolling listeners. */
    public void setCurrentItem(int index) {
        mCurrentItem = index;
        mScrollOffset = 0;
        updateItemPositions();
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        mAdapter = adapter;
        onItemsChanged();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mLastX = mDownX;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling && Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mScrolling = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    for (OnWheelScrollListener l : mScrollingListeners) {
                        l.onScrollingStarted(this);
                    }
                }
                if (mScrolling) {
                    dragBy(event.getX() - mLastX);
                    mLastX = event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mScrolling) {
                    mScrolling = false;
                    // dragBy keeps the current item the one nearest the centre: settle on it.
                    setCurrentItem(mCurrentItem);
                    for (OnWheelScrollListener l : mScrollingListeners) {
                        l.onScrollingFinished(this);
                    }
                }
                break;
        }
        return true;
    }

    private void dragBy(float dx) {
        int itemWidth = getItemWidth();
        int last = mAdapter.getItemsCount() - 1;
        mScrollOffset += dx;
        // Dragging left (dx < 0) brings the next items to the centre.
        while (mScrollOffset <= -itemWidth / 2f && mCurrentItem < last) {
            mCurrentItem++;
            mScrollOffset += itemWidth;
        }
        while (mScrollOffset >= itemWidth / 2f && mCurrentItem > 0) {
            mCurrentItem--;
            mScrollOffset -= itemWidth;
        }
        if ((mCurrentItem == 0 && mScrollOffset > 0) || (mCurrentItem == last && mScrollOffset < 0)) {
            mScrollOffset = 0;
        }
        updateItemPositions();
    }
}
