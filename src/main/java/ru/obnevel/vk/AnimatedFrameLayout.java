/*
 * Frame layout that draws a touch ripple over its children: a press tints the whole area and grows
 * a filled circle from the touch point, and a release or cancel widens the circle while fading
 * both tint and circle out. The touch handlers build ObjectAnimator sets that drive the public
 * float setters by property name; each setter stores its value and invalidates, and dispatchDraw
 * paints from those fields. The two color setters must be called before touches show anything,
 * because unset colors are fully transparent.
 */
package ru.obnevel.vk;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class AnimatedFrameLayout extends FrameLayout {

    public static final long DOWN_ANIMATION_DURATION = 300;

    public static final long UP_ANIMATION_DURATION = 300;

    private Paint mPaint = new Paint();

    /**
     * Set on the first touch and never cleared; after the release animation both alphas are 0, so
     * drawing goes on invisibly.
     */
    private boolean mIsNeedDraw;

    private float mDrawX;

    private float mDrawY;

    private float mDrawCircleRadius;

    private int mCircleColor;

    private int mBackgroundTapedColor;

    private float mDrawCircleAlpha;

    private float mDrawBackgroundAlpha;

    private AnimatorSet mDownAnimator;

    private AnimatorSet mUpAnimator;

    public AnimatedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedFrameLayout(Context context) {
        this(context, null);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mIsNeedDraw) {
            // Alpha fields hold 0..1 and replace the color's own alpha byte, e.g. 0.2 * 255 = 51 =
            // 0x33, the alpha the color setters store. Painting after super.dispatchDraw puts tint
            // and circle on top of the children.
            int backgroundColor = (mBackgroundTapedColor & 0x00ffffff) | ((int) (mDrawBackgroundAlpha * 255) << 24);
            canvas.drawColor(backgroundColor);

            int circleColor = (mCircleColor & 0x00ffffff) | ((int) (mDrawCircleAlpha * 255) << 24);
            mPaint.setColor(circleColor);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(mDrawX, mDrawY, mDrawCircleRadius, mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean onTouched = false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            onTouchDown(event.getX(), event.getY());
            onTouched = true;
        } else if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
            onTouchUp();
            onTouched = true;
        }

        // Children still get the touch, but a down, up or cancel counts as handled even when no
        // child takes it, so this view keeps getting the rest of the gesture.
        onTouched |= super.dispatchTouchEvent(event);

        if (onTouched) {
            // pass the event on to the parent as well
            View parent = (View) getParent();
            if (parent != null) {
                parent.onTouchEvent(event);
            }
        }

        return onTouched;
    }

    private void onTouchDown(float x, float y) {
        // Both sets are cancelled first so an unfinished earlier animation stops writing the same
        // properties as the new one.
        if (mDownAnimator != null) {
            mDownAnimator.cancel();
            mDownAnimator = null;
        }
        if (mUpAnimator != null) {
            mUpAnimator.cancel();
            mUpAnimator = null;
        }

        mIsNeedDraw = true;
        // The tint restarts at the alpha stored by setBackgroundTapedColor, 0x33 / 255 = 0.2.
        mDrawBackgroundAlpha = Color.alpha(mBackgroundTapedColor) / 255f;
        mDrawX = x;
        mDrawY = y;

        mDownAnimator = new AnimatorSet();

        // getWidth() / 4 is integer division: a 402-pixel width ends at radius 100. The property
        // name must match the public setter setDrawCircleRadius, which the animator finds by
        // reflection.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this,
                "drawCircleRadius",
                new float[] { 0, getWidth() / 4 });
        objectAnimator.setDuration(DOWN_ANIMATION_DURATION);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this,
                "drawCircleAlpha",
                new float[] { 0, Color.alpha(mCircleColor) / 255f });
        alphaAnimator.setDuration(DOWN_ANIMATION_DURATION);

        mDownAnimator.play(objectAnimator).with(alphaAnimator);
        mDownAnimator.start();
    }

    private void onTouchUp() {
        if (mDownAnimator != null) {
            mDownAnimator.cancel();
            mDownAnimator = null;
        }
        if (mUpAnimator != null) {
            mUpAnimator.cancel();
            mUpAnimator = null;
        }

        mIsNeedDraw = true;

        mUpAnimator = new AnimatorSet();

        // Each release animation starts from the current values, so a release during the press
        // animation carries on from where it stopped; the radius ends at half the width.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this,
                "drawCircleRadius",
                new float[] { mDrawCircleRadius, getWidth() / 2 });
        objectAnimator.setDuration(UP_ANIMATION_DURATION);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this,
                "drawCircleAlpha",
                new float[] { mDrawCircleAlpha, 0 });
        alphaAnimator.setDuration(UP_ANIMATION_DURATION);

        ObjectAnimator backgroundAlphaAnimator = ObjectAnimator.ofFloat(this,
                "drawBackgroundAlpha",
                new float[] { mDrawBackgroundAlpha, 0 });
        backgroundAlphaAnimator.setDuration(UP_ANIMATION_DURATION);

        mUpAnimator.play(objectAnimator).with(alphaAnimator).with(backgroundAlphaAnimator);
        mUpAnimator.start();
    }

    public void setDrawCircleAlpha(float drawCircleAlpha) {
        mDrawCircleAlpha = drawCircleAlpha;
        invalidate();
    }

    public void setDrawBackgroundAlpha(float drawBackgroundAlpha) {
        mDrawBackgroundAlpha = drawBackgroundAlpha;
        invalidate();
    }

    public void setDrawCircleRadius(float drawCircleRadius) {
        mDrawCircleRadius = drawCircleRadius;
        invalidate();
    }

    public void setCircleColor(int color) {
        // The alpha byte is forced to 0x33 whatever the argument holds, e.g. 0xFF00FF00 becomes
        // 0x3300FF00; the press animation then ramps the circle alpha up to 0.2.
        mCircleColor = (color & 0x00ffffff) | 0x33000000;
        invalidate();
    }

    public void setBackgroundTapedColor(int color) {
        mBackgroundTapedColor = (color & 0x00ffffff) | 0x33000000;
        invalidate();
    }

}
