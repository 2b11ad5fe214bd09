package ru.obnevel.vk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that draws its content clipped to the largest circle centered in it. It is rounded
 * by default (the user photos that never call setIsRounded); an order in progress turns it off.
 */
public class RoundedImageView extends ImageView {

    /**
     * A single path is reused and reset on each draw, so drawing allocates nothing.
     */
    private final Path mClipPath = new Path();
    private boolean mIsRounded = true;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsRounded(boolean isRounded) {
        // Redraws only when the value actually changes.
        if (mIsRounded != isRounded) {
            mIsRounded = isRounded;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mIsRounded) {
            super.onDraw(canvas);
            return;
        }
        mClipPath.reset();
        // The radius is half the shorter side. A 100x60 view gets a circle at (50, 30) with radius
        // 30, so both ends are cut off.
        mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // The canvas state is saved and restored so that the clip does not apply to anything drawn
        // afterwards on the same canvas.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
