package ru.obnevel.vk;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * Spinner image that rotates while it is attached: each full turn queues the next one when it
 * ends.
 */
public class ActivityIndicator extends ImageView {

    private Handler mMainHandler;

    private class AnimationRunnable implements Runnable {

        @Override
        public void run() {
            // One 360-degree turn per second at constant speed. Rotation accumulates, so the angle
            // grows by 360 on every pass.
            ViewPropertyAnimator animator = animate();
            animator.rotationBy(360f);
            animator.setDuration(1000);
            animator.setInterpolator(new LinearInterpolator());
            animator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Queue the next turn on the main thread; this is what makes the rotation
                    // repeat.
                    mMainHandler.post(new AnimationRunnable());
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }
            });
        }

    }

    public ActivityIndicator(Context context) {
        this(context, null);
    }

    public ActivityIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Main-looper handler, so every turn is started on the UI thread.
        mMainHandler = new Handler(context.getMainLooper());

        Drawable drawable = context.getResources().getDrawable(R.drawable.spinner);
        drawable.setColorFilter(context.getResources().getColor(R.color.app_green), PorterDuff.Mode.SRC_ATOP);
        setImageDrawable(drawable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first turn is posted rather than run here, so it starts after the attach has
        // returned.
        mMainHandler.post(new AnimationRunnable());
    }

    @Override
    protected void onDetachedFromWindow() {
        // The cancelled turn's end still queues a next one, which is then removed.
        animate().cancel();
        mMainHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

}
