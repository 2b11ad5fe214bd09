/*
 * Shows one photo as a grid card with like and comment counts, a top-one badge and an add-likes
 * button. setPhoto fills the counts and queues the image on the shared ImageLoader, and
 * onReceiveImage sets the image only while its URL still matches the current photo. dispatchDraw
 * paints a rounded shadow offset by mDelta, then clips all children to the same rounded rectangle,
 * using the radius, offset and color read once in the constructor. Taps on the add-likes area go
 * to the Listener.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.VkPhoto;

public class GridItemPhoto extends FrameLayout implements ImageLoader.Completer {

    private Listener mListener;
    private VkPhoto mPhoto;
    private ImageView mImageTop1;
    private ImageView mImagePhoto;
    private TextView mTextLikes;
    private TextView mTextComments;
    private AnimatedFrameLayout mLayoutAddLikes;
    private TextView mTextAddLikes;
    /**
     * Corner radius in pixels, used for both the shadow and the clip.
     */
    float mRadius;
    /**
     * Shadow offset in pixels, applied to both x and y.
     */
    float mDelta;
    int mColor;
    View mView;

    public GridItemPhoto(Context context) {
        this(context, null);
    }

    public GridItemPhoto(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Hardware rendering has no clipPath before API 18, so below it the view renders in
        // software; dispatchDraw relies on clipPath.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2)
            setLayerType(LAYER_TYPE_SOFTWARE, null);

        Resources res = context.getResources();
        mRadius = res.getDimension(R.dimen.holder_radius);
        mDelta = res.getDimension(R.dimen.holder_delta);
        mColor = res.getColor(R.color.holder_shadow);

        LayoutInflater.from(context).inflate(R.layout.griditem_photo, this, true);

        mView = findViewById(R.id.root);

        mLayoutAddLikes = (AnimatedFrameLayout)findViewById(R.id.layoutAddLikes);
        mLayoutAddLikes.setBackgroundTapedColor(res.getColor(R.color.tabs_item_selected));
        mLayoutAddLikes.setCircleColor(res.getColor(R.color.tabs_item_unselected));
        mLayoutAddLikes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tap is ignored while no listener is set.
                if (mListener!=null) {
                    mListener.onAddLikes(GridItemPhoto.this);
                }
            }
        });

        mTextAddLikes = (TextView)findViewById(R.id.textAddLikes);
        mTextAddLikes.setTypeface(Font.getRegular());

        mImagePhoto = (ImageView)findViewById(R.id.imagePhoto);

        mTextLikes = (TextView)findViewById(R.id.textLikes);
        mTextLikes.setTypeface(Font.getRegular());
        mTextComments = (TextView)findViewById(R.id.textComments);
        mTextComments.setTypeface(Font.getRegular());
        mImageTop1 = (ImageView)findViewById(R.id.imageTop1);
    }

    public void setPhoto(VkPhoto photo) {
        // Cancels the previous photo's pending image job before the cell is reused.
        if (mPhoto!=null) {
            ImageLoader.getInstance(getContext()).removeJob(mPhoto.getImageUrl(), this);
        }
        mPhoto = photo;
        mTextLikes.setText("" + photo.getLikes());
        mTextComments.setText("" + photo.getComments());
        mImagePhoto.setImageDrawable(null);
        // The photo's filename is passed along with its URL.
        ImageLoader.getInstance(getContext()).addJob(photo.getImageUrl(), photo.getFilename(), this);
    }

    public VkPhoto getPhoto() {
        return mPhoto;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void showTop1(boolean show) {
        if (show) {
            mImageTop1.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the rest of the card does not
            // shift.
            mImageTop1.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onReceiveImage(Drawable image, String url) {
        if (mPhoto!=null && mPhoto.getImageUrl().equals(url)) {
            mImagePhoto.setImageDrawable(image);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Path path = new Path();
        // Follows the root child's bounds, trimmed by its right and bottom padding; the shadow
        // drawn below is shifted right and down by mDelta toward that side.
        RectF rect = new RectF(mView.getLeft(), mView.getTop(), mView.getRight()-mView.getPaddingRight(), mView.getBottom()-mView.getPaddingBottom());
        path.addRoundRect(rect , mRadius, mRadius, Path.Direction.CCW);
        Paint paint = new Paint();
        paint.setColor(mColor);

        // The shadow is drawn first, under the children. Example: with mDelta of 4 px it lands 4
        // px right and 4 px down, and the reverse translate restores the canvas before clipping.
        canvas.translate(mDelta, mDelta);
        canvas.drawPath(path, paint);
        canvas.translate(-mDelta, -mDelta);

        // The clip applies only to super.dispatchDraw, so the photo's corners follow the rounded
        // shape; restoreToCount removes it afterwards.
        int count  = canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }

    public interface Listener {
        void onAddLikes(GridItemPhoto item);
    }
}
