/*
 * Draws a list of items as strings and lets the user drag or fling through them. All motion lives
 * in one float, mScrollY, in pixels: item p is centred when mScrollY equals p times the row
 * height. Touch moves shift mScrollY directly. On release, settle picks a target row and animateTo
 * eases the scroll there. stopAnimation cancels any running ease, so the next drag or jump starts
 * from where the wheel stands.
 */
package com.evvirio.neckmassager.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker. The selected item is drawn centred, larger and darker; its neighbours
 * above and below fade out. Dragging up moves to higher positions. After a drag or fling the
 * wheel settles on the nearest item, and the listener is told once, when it settles, if the
 * position changed.
 */
public class WheelView<T> extends View {
    private static final int SELECTED_COLOR = 0xFF333333;
    /**
     * A row one item height or more from the centre is drawn at 70% of the text size and at alpha
     * MIN_ALPHA out of 255.
     */
    private static final float MIN_SCALE = 0.7f;
    private static final int MIN_ALPHA = 90;
    /**
     * Row height as a multiple of the text size; used both for measuring and for choosing five or
     * three visible rows.
     */
    private static final float ITEM_HEIGHT_RATIO = 1.6f;
    private static final int MAX_SETTLE_DURATION = 1000;

    public interface OnItemSelectedListener<T> {
        void onItemSelected(WheelView<T> wheelView, T data, int position);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller mFlingScroller;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;

    private List<T> mData = new ArrayList<>();
    private OnItemSelectedListener<T> mListener;
    private float mTextSize;
    private int mItemHeight;
    /**
     * Kept between 0 and maxScroll() while dragging; an animation passes through values between
     * its start and its target.
     */
    private float mScrollY;
    /**
     * Set as soon as a target row is chosen, before the scroll reaches it.
     */
    private int mSelectedPosition;
    private int mTouchStartPosition;
    private float mLastY;
    /**
     * Only moves that change Y update this, so a finger that holds still before lifting counts as
     * stopped.
     */
    private long mLastMoveTime;
    private VelocityTracker mVelocityTracker;
    /**
     * Null when no scroll animation runs; the end listener compares against this reference to tell
     * whether its animation is still the current one.
     */
    private ValueAnimator mAnimator;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
        mFlingScroller = new Scroller(context);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(SELECTED_COLOR);
        // Before layout getHeight() is 0, so the row height starts at 0 and is set again in
        // onSizeChanged.
        setTextSize(18f, true);
    }

    public void setData(List<T> data) {
        stopAnimation();
        mData = data == null ? new ArrayList<>() : new ArrayList<>(data);
        // With no data this gives 0, since min(position, -1) is -1 and max(0, -1) is 0.
        mSelectedPosition = clamp(mSelectedPosition);
        mScrollY = mSelectedPosition * mItemHeight;
        requestLayout();
        invalidate();
    }

    /** Text size of the selected item; {@code isSp} converts it from sp, otherwise it is in px. */
    public void setTextSize(float size, boolean isSp) {
        mTextSize = isSp ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()) : size;
        updateItemHeight();
        requestLayout();
        invalidate();
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    /** Jumps to {@code position} and tells the listener. */
    public void setSelectedItemPosition(int position) {
        setSelectedItemPosition(position, false, true);
    }

    /**
     * Out-of-range positions are clamped. When {@code smooth}, the listener (if {@code notify})
     * is told once the scroll settles.
     */
    public void setSelectedItemPosition(int position, boolean smooth, boolean notify) {
        stopAnimation();
        if (mData.isEmpty()) {
            return;
        }
        mSelectedPosition = clamp(position);
        if (!smooth) {
            // Snapping mScrollY first lets animateTo find the target already reached, so it
            // redraws and notifies at once without animating.
            mScrollY = mSelectedPosition * mItemHeight;
        }
        animateTo(mSelectedPosition, 250, notify);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        mPaint.setTextSize(mTextSize);
        for (T item : mData) {
            widest = Math.max(widest, mPaint.measureText(String.valueOf(item)));
        }
        // The width fits the widest item at full text size; the height fits three rows. Example: a
        // 36 px text size gives 3 x 1.6 x 36 = 172.8, truncated to 172 px plus padding.
        int width = (int) Math.ceil(widest) + getPaddingLeft() + getPaddingRight();
        int height = (int) (3 * ITEM_HEIGHT_RATIO * mTextSize) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateItemHeight();
    }

    /** Five items when they fit at 1.6 x the text size, otherwise three. Ends any scroll. */
    private void updateItemHeight() {
        if (mAnimator != null) {
            // end() jumps the running animation to its target and runs its end listener, which may
            // notify; the scroll is then re-snapped to the selected row at the new row height.
            mAnimator.end();
        }
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: at a 36 px text size, five rows need 5 x 1.6 x 36 = 288 px. A content height of
        // 300 px therefore gives five rows of 60 px; 250 px gives three rows of 83 px.
        int visible = height >= 5 * ITEM_HEIGHT_RATIO * mTextSize ? 5 : 3;
        mItemHeight = Math.max(height / visible, 0);
        mScrollY = mSelectedPosition * mItemHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData.isEmpty() || mItemHeight <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Only indices within half a view height of the scroll point, widened by one row each way
        // and then clipped to the data, are drawn.
        int first = (int) Math.floor((mScrollY - centerY) / mItemHeight) - 1;
        int last = (int) Math.ceil((mScrollY + centerY) / mItemHeight) + 1;
        for (int i = Math.max(first, 0); i <= Math.min(last, mData.size() - 1); i++) {
            float y = centerY + i * mItemHeight - mScrollY;
            // Distance is measured in rows and capped at 1. Example: a row half a row from the
            // centre gets 0.85 of the text size and alpha 255 - 165 x 0.5, truncated to 172.
            float distance = Math.min(Math.abs(y - centerY) / mItemHeight, 1f);
            mPaint.setTextSize(mTextSize * (1f - (1f - MIN_SCALE) * distance));
            mPaint.setAlpha((int) (255 - (255 - MIN_ALPHA) * distance));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Shifting the baseline by minus half of ascent plus descent centres the glyphs
            // vertically on y.
            canvas.drawText(String.valueOf(mData.get(i)), centerX, y - (fm.ascent + fm.descent) / 2f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopAnimation();
                mTouchStartPosition = mSelectedPosition;
                mLastY = event.getY();
                mLastMoveTime = event.getEventTime();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up lowers Y, which raises mScrollY and moves toward higher
                // positions.
                mScrollY = Math.max(0, Math.min(mScrollY + mLastY - event.getY(), maxScroll()));
                if (event.getY() != mLastY) {
                    mLastMoveTime = event.getEventTime();
                }
                mLastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                // Like the platform tracker: a pointer still for 40 ms before release has stopped.
                boolean moving = event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getEventTime() - mLastMoveTime <= 40;
                // A cancel always settles with velocity 0, so it snaps to the nearest row without
                // flinging.
                settle(moving ? mVelocityTracker.getYVelocity() : 0);
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }

    /** Picks the item a release with {@code velocity} (px/s) lands on and scrolls to it. */
    private void settle(float velocity) {
        if (mData.isEmpty() || mItemHeight <= 0) {
            return;
        }
        float target = mScrollY;
        int duration = 200;
        if (Math.abs(velocity) >= mMinFlingVelocity) {
            // The Scroller only computes where a fling would stop. The velocity is negated because
            // a downward finger speed scrolls toward lower positions, and the bounds are open
            // because the row is clamped afterwards.
            mFlingScroller.fling(0, (int) mScrollY, 0, (int) -velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            target = mFlingScroller.getFinalY();
            duration = Math.min(mFlingScroller.getDuration(), MAX_SETTLE_DURATION);
            mFlingScroller.abortAnimation();
        }
        // Example: with no fling, mScrollY 130 and 60 px rows give 130 / 60 = 2.17, which rounds
        // to row 2 and eases to 120 px over 200 ms.
        mSelectedPosition = clamp(Math.round(target / mItemHeight));
        animateTo(mSelectedPosition, duration, mSelectedPosition != mTouchStartPosition);
    }

    /** Scrolls to {@code position}, telling the listener (if {@code notify}) when it gets there. */
    private void animateTo(int position, int duration, boolean notify) {
        float target = position * mItemHeight;
        // Already at the target: no animator is created, and the listener, if asked, is told right
        // away.
        if (target == mScrollY) {
            invalidate();
            if (notify) {
                notifySelected();
            }
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mScrollY, target);
        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mScrollY = (Float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animation was already cleared by stopAnimation().
                if (animation != mAnimator) {
                    return;
                }
                mAnimator = null;
                if (notify) {
                    notifySelected();
                }
            }
        });
        mAnimator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            // Clearing the field before cancel() matters: cancel runs onAnimationEnd, which then
            // sees a different animator and skips the notify.
            mAnimator = null;
            animator.cancel();
        }
    }

    private void notifySelected() {
        if (mListener != null && !mData.isEmpty()) {
            mListener.onItemSelected(this, mData.get(mSelectedPosition), mSelectedPosition);
        }
    }

    private int maxScroll() {
        return Math.max(mData.size() - 1, 0) * mItemHeight;
    }

    private int clamp(int position) {
        return Math.max(0, Math.min(position, mData.size() - 1));
    }
}
