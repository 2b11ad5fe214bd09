/*
 * Draws a tab strip's selection indicator and the dividers between tabs itself, instead of using
 * TabWidget's own dividers. setCurrentTab and every layout pass call updateTabIndicator, which
 * computes the selected tab's span and then either jumps to it or animates the two edges. The
 * animation runs through ObjectAnimator, whose setters store each edge and invalidate.
 * dispatchDraw then paints the indicator at the top or bottom and a 1 px divider after each tab
 * but the last.
 */
package ru.obnevel.vk;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

public class GtTabWidget extends TabWidget {

    /**
     * Milliseconds for each edge animation of the indicator.
     */
    private static final long INDICATOR_DURATION = 50L;

    private Paint mPaint = new Paint();
    private AnimatorSet mIndicatorAnimator;

    /**
     * Last index passed to setCurrentTab; 0 until the first call.
     */
    private int mCurrentTabIndex;

    // drawable
    private float mDrawLeftPosition;
    private float mDrawRightPosition;
    private boolean mIsTopIndicator;
    private float mIndicatorHeight;
    private int mIndicatorColor;
    private int mDeviderColor;

    public GtTabWidget(Context context) {
        this(context, null);
    }

    public GtTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The built-in dividers are off because dispatchDraw draws its own.
        super.setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        mPaint.setColor(mIndicatorColor);
        mPaint.setStyle(Paint.Style.FILL);

        // draw indicator
        if(mIsTopIndicator) {
            canvas.drawRect(mDrawLeftPosition, 0, mDrawRightPosition, mIndicatorHeight, mPaint);
        } else {
            canvas.drawRect(mDrawLeftPosition, getHeight()-mIndicatorHeight, mDrawRightPosition, getHeight(), mPaint);
        }

        mPaint.setColor(mDeviderColor);
        mPaint.setStyle(Paint.Style.FILL);
        // draw devider
        for(int i = 0; i <getTabCount()-1; i++) {
            View tab = getChildTabViewAt(i);

            float left = (tab.getX() + tab.getWidth());
            float width = 1;
            canvas.drawRect(left, 2 * mIndicatorHeight, left + width, getHeight() - 2 * mIndicatorHeight, mPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        updateTabIndicator();
    }

    @Override
    public void setCurrentTab(int index) {
        super.setCurrentTab(index);
        mCurrentTabIndex = index;

        updateTabIndicator();
    }

    private void updateTabIndicator() {
        if (getTabCount()<=0) {
            return;
        }

        View tab = getChildTabViewAt(mCurrentTabIndex);

        float indicatorLeft = tab.getX();
        float indicatorRight = (tab.getX() + tab.getWidth());

        // The first tab's indicator stretches to the left edge and the last tab's to the right
        // edge, covering any space outside the tabs.
        if(mCurrentTabIndex == 0) {
            indicatorLeft = 0;
        }

        if(mCurrentTabIndex == getChildCount() - 1) {
            indicatorRight = getWidth();
        }

        // The first placement, with both edges still equal, jumps without animation, so the
        // indicator does not grow out of a zero-width point at x 0.
        if (mDrawLeftPosition==mDrawRightPosition) {
            mDrawLeftPosition = indicatorLeft;
            mDrawRightPosition = indicatorRight;
            return;
        }

        // Cancels a running animation so that two sets never drive the same edges at once.
        if (mIndicatorAnimator!=null) {
            mIndicatorAnimator.cancel();
            mIndicatorAnimator = null;
        }

        mIndicatorAnimator = new AnimatorSet();

        ObjectAnimator leftAnim;
        // The property names resolve by reflection to setDrawLeftPosition and
        // setDrawRightPosition, so renaming those setters stops the animation; both edges move
        // together.
        leftAnim = ObjectAnimator.ofFloat(this, "drawLeftPosition", mDrawLeftPosition, indicatorLeft);
        leftAnim.setDuration(INDICATOR_DURATION);

        ObjectAnimator rightAnim;
        rightAnim = ObjectAnimator.ofFloat(this, "drawRightPosition", mDrawRightPosition, indicatorRight);
        rightAnim.setDuration(INDICATOR_DURATION);

        mIndicatorAnimator
                .play(leftAnim)
                .with(rightAnim);

        mIndicatorAnimator.start();
    }

    /**
     * Animator target; the invalidate redraws the indicator on each frame.
     */
    public void setDrawLeftPosition(float value) {
        mDrawLeftPosition = value;
        invalidate();
    }

    public void setDrawRightPosition(float value) {
        mDrawRightPosition = value;
        invalidate();
    }

    public void setIsTopIndicator(boolean isTopIndicator) {
        mIsTopIndicator = isTopIndicator;
        invalidate();
    }

    public void setIndicatorHeight(float indicatorHeight) {
        mIndicatorHeight = indicatorHeight;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    /**
     * There is no invalidate here, so a new divider color shows at the next redraw.
     */
    public void setDeviderColor(int color) {
        mDeviderColor = color;
    }
}
