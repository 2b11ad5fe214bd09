// Stand-in for jp.wasabeef.blurry.Blurry (wasabeef's Blurry library): only the members the app
// calls, written from its caller. The blur is a plain box blur in Java, done at once.
package jp.wasabeef.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Blurs a snapshot of a view: {@code Blurry.with(context).radius(r).sampling(s).color(c)
 * .sync(listener).capture(view).into(target)}.
 */
public class Blurry {

    /** Box blur passes; three come close to a gaussian blur. */
    private static final int PASSES = 3;

    public static Composer with(Context context) {
        return new Composer(context);
    }

    public static class Composer {
        private final Context mContext;
        private int mRadius;
        private int mSampling = 1;
        private int mColor;
        private ImageComposer.ImageComposerListener mListener;

        private Composer(Context context) {
            mContext = context;
        }

        public Composer radius(int radius) {
            mRadius = radius;
            return this;
        }

        public Composer sampling(int sampling) {
            mSampling = sampling;
            return this;
        }

        public Composer color(int color) {
            mColor = color;
            return this;
        }

        /**
         * The listener gets the result before into() returns.
         */
        public Composer sync(ImageComposer.ImageComposerListener listener) {
            mListener = listener;
            return this;
        }

        public ImageComposer capture(View view) {
            return new ImageComposer(this, view);
        }
    }

    public static class ImageComposer {
        private final Composer mComposer;
        private final View mView;

        private ImageComposer(Composer composer, View view) {
            mComposer = composer;
            mView = view;
        }

        /**
         * Draws the view scaled down by the sampling, blurs and tints it, then hands it to the
         * listener and to the target when there is one. A view of zero size gives nothing.
         */
        public void into(ImageView target) {
            int width = mView.getWidth() / mComposer.mSampling;
            int height = mView.getHeight() / mComposer.mSampling;
            if (width <= 0 || height <= 0) {
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(1f / mComposer.mSampling, 1f / mComposer.mSampling);
            mView.draw(canvas);

            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < PASSES; i++) {
                boxBlur(pixels, width, height, mComposer.mRadius, true);
                boxBlur(pixels, width, height, mComposer.mRadius, false);
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            new Canvas(bitmap).drawColor(mComposer.mColor, PorterDuff.Mode.SRC_ATOP);

            BitmapDrawable drawable = new BitmapDrawable(mComposer.mContext.getResources(), bitmap);
            if (target != null) {
                target.setImageDrawable(drawable);
            }
            if (mComposer.mListener != null) {
                mComposer.mListener.onImageReady(drawable);
            }
        }

        /**
         * One pass of a box blur along rows (horizontal) or columns, averaging each channel over
         * the pixels within radius, with the edge pixels repeated past the border.
         */
        private static void boxBlur(int[] pixels, int width, int height, int radius, boolean horizontal) {
            int lines = horizontal ? height : width;
            int length = horizontal ? width : height;
            int step = horizontal ? 1 : width;
            int window = 2 * radius + 1;
            int[] line = new int[length];
            for (int l = 0; l < lines; l++) {
                int start = horizontal ? l * width : l;
                for (int i = 0; i < length; i++) {
                    line[i] = pixels[start + i * step];
                }
                int a = 0, r = 0, g = 0, b = 0;
                for (int i = -radius; i <= radius; i++) {
                    int p = line[Math.max(0, Math.min(i, length - 1))];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                for (int i = 0; i < length; i++) {
                    pixels[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
                    int out = line[Math.max(0, i - radius)];
                    int in = line[Math.min(length - 1, i + radius + 1)];
                    a += (in >>> 24) - (out >>> 24);
                    r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                    g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                    b += (in & 0xff) - (out & 0xff);
                }
            }
        }

        public interface ImageComposerListener {
            void onImageReady(BitmapDrawable drawable);
        }
    }
}
