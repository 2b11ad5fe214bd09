/*
 * Shows up to three likers as left, center and right slots of one row, each with a name, a like
 * count and a photo loaded asynchronously. It can use either of two layouts. setLikers rebuilds
 * the views only when the top flag changes, cancels the photo requests of the previous likers,
 * then fills or hides each slot and starts new requests. onReceiveImage later routes each arriving
 * drawable to the slot whose liker URL matches. In the top layout the first two likers swap slots
 * and the logo icons are shown or hidden with their slots; in the plain layout the logos are never
 * touched.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.VkLiker;
import ru.obnevel.vk.views.RoundedImageView;

public class ListItemFans extends FrameLayout implements ImageLoader.Completer
{
    /**
     * Chooses the layout: false (the default) inflates listitem_fans and true inflates
     * listitem_fans_top. The slot mapping in setLikers and onReceiveImage depends on it.
     */
    private boolean mTop;

    private VkLiker mLiker1;
    private VkLiker mLiker2;
    private VkLiker mLiker3;

    private RoundedImageView mImagePhotoLeft;
    private TextView mTextTitleLeft;
    private TextView mTextCountLeft;
    private ImageView mImageLogoLeft;

    private RoundedImageView mImagePhotoCenter;
    private TextView mTextTitleCenter;
    private TextView mTextCountCenter;
    private ImageView mImageLogoCenter;

    private RoundedImageView mImagePhotoRight;
    private TextView mTextTitleRight;
    private TextView mTextCountRight;
    private ImageView mImageLogoRight;

    private Listener mListener;

    public ListItemFans(Context context)
    {
        this(context, null);
    }

    public ListItemFans(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        updateView();
    }

    /**
     * Builds the child views for the current mTop and rebinds every view field. It must run again
     * after each layout switch, because the old references point at views that have just been
     * removed. Both layouts must define every id looked up here, or the setTypeface calls hit a
     * null view.
     */
    private void updateView()
    {
        Context context = getContext();

        // Without this, inflating on a layout switch would stack the new layout on top of the old
        // one inside the FrameLayout.
        removeAllViews();

        if (mTop)
        {
            LayoutInflater.from(context).inflate(R.layout.listitem_fans_top, this, true);
        }
        else
        {
            LayoutInflater.from(context).inflate(R.layout.listitem_fans, this, true);
        }

        mImagePhotoLeft = (RoundedImageView) findViewById(R.id.roundedImageLeft);
        mTextTitleLeft = (TextView) findViewById(R.id.textTitleLeft);
        mTextTitleLeft.setTypeface(Font.getRegular());
        mTextCountLeft = (TextView) findViewById(R.id.textCountLeft);
        mTextCountLeft.setTypeface(Font.getRegular());
        mImageLogoLeft = (ImageView) findViewById(R.id.imageLogoLeft);

        mImagePhotoCenter = (RoundedImageView) findViewById(R.id.roundedImageCenter);
        mTextTitleCenter = (TextView) findViewById(R.id.textTitleCenter);
        mTextTitleCenter.setTypeface(Font.getRegular());
        mTextCountCenter = (TextView) findViewById(R.id.textCountCenter);
        mTextCountCenter.setTypeface(Font.getRegular());
        mImageLogoCenter = (ImageView) findViewById(R.id.imageLogoCenter);

        mImagePhotoRight = (RoundedImageView) findViewById(R.id.roundedImageRight);
        mTextTitleRight = (TextView) findViewById(R.id.textTitleRight);
        mTextTitleRight.setTypeface(Font.getRegular());
        mTextCountRight = (TextView) findViewById(R.id.textCountRight);
        mTextCountRight.setTypeface(Font.getRegular());
        mImageLogoRight = (ImageView) findViewById(R.id.imageLogoRight);
    }

    /**
     * Binds three likers, any of which may be null, to the row. Liker 1 goes to the center when
     * top is true and to the left otherwise, liker 2 goes to the other of those two slots, and
     * liker 3 always goes to the right.
     */
    public void setLikers(VkLiker liker1, VkLiker liker2, VkLiker liker3, boolean top)
    {
        // The views are inflated again only on an actual mode change, so repeated calls in the
        // same mode reuse the existing views.
        if (mTop != top)
        {
            mTop = top;

            updateView();
        }

        // Cancelling must happen before the fields are overwritten below, since only the old
        // fields still hold the URLs of the requests this row started.
        if (mLiker1 != null)
        {
            ImageLoader.getInstance(getContext()).removeJob(mLiker1.getImageUrl(), this);
        }

        if (mLiker2 != null)
        {
            ImageLoader.getInstance(getContext()).removeJob(mLiker2.getImageUrl(), this);
        }

        if (mLiker3 != null)
        {
            ImageLoader.getInstance(getContext()).removeJob(mLiker3.getImageUrl(), this);
        }

        mLiker1 = liker1;
        mLiker2 = liker2;
        mLiker3 = liker3;

        // In the top layout the first liker goes to the center and the second to the left
        if (mLiker1 != null)
        {
            if (mTop)
            {
                mTextTitleCenter.setText(mLiker1.getFirstName() + " " + mLiker1.getLastName());
                // Concatenating with "" passes a string, because TextView.setText(int) would treat
                // the count as a string resource id.
                mTextCountCenter.setText("" + mLiker1.getLikes());
                // Clears the previous photo so a reused row doesn't show the wrong face until the
                // new image arrives.
                mImagePhotoCenter.setImageDrawable(null);
                // The key is the user prefix plus the id, for example id 42 gives "user42".
                ImageLoader.getInstance(getContext()).addJob(mLiker1.getImageUrl(), "user" + mLiker1.getId(), this);
                mTextTitleCenter.setVisibility(VISIBLE);
                mTextCountCenter.setVisibility(VISIBLE);
                mImagePhotoCenter.setVisibility(VISIBLE);
                mImageLogoCenter.setVisibility(VISIBLE);
            }
            else
            {
                mTextTitleLeft.setText(mLiker1.getFirstName() + " " + mLiker1.getLastName());
                mTextCountLeft.setText("" + mLiker1.getLikes());
                mImagePhotoLeft.setImageDrawable(null);
                ImageLoader.getInstance(getContext()).addJob(mLiker1.getImageUrl(), "user" + mLiker1.getId(), this);
                mTextTitleLeft.setVisibility(VISIBLE);
                mTextCountLeft.setVisibility(VISIBLE);
                mImagePhotoLeft.setVisibility(VISIBLE);
            }
        }
        else
        {
            // A null liker hides its slot with INVISIBLE rather than GONE, so the slot keeps its
            // space and the other slots don't shift sideways.
            if (mTop)
            {
                mTextTitleCenter.setVisibility(INVISIBLE);
                mTextCountCenter.setVisibility(INVISIBLE);
                mImagePhotoCenter.setVisibility(INVISIBLE);
                mImageLogoCenter.setVisibility(INVISIBLE);
            }
            else
            {
                mTextTitleLeft.setVisibility(INVISIBLE);
                mTextCountLeft.setVisibility(INVISIBLE);
                mImagePhotoLeft.setVisibility(INVISIBLE);
            }
        }

        // The same pattern as liker 1 with the slots mirrored: left in the top layout, center
        // otherwise.
        if (mLiker2 != null)
        {
            if (mTop)
            {
                mTextTitleLeft.setText(mLiker2.getFirstName() + " " + mLiker2.getLastName());
                mTextCountLeft.setText("" + mLiker2.getLikes());
                mImagePhotoLeft.setImageDrawable(null);
                ImageLoader.getInstance(getContext()).addJob(mLiker2.getImageUrl(), "user" + mLiker2.getId(), this);
                mTextTitleLeft.setVisibility(VISIBLE);
                mTextCountLeft.setVisibility(VISIBLE);
                mImagePhotoLeft.setVisibility(VISIBLE);
                mImageLogoLeft.setVisibility(VISIBLE);
            }
            else
            {
                mTextTitleCenter.setText(mLiker2.getFirstName() + " " + mLiker2.getLastName());
                mTextCountCenter.setText("" + mLiker2.getLikes());
                mImagePhotoCenter.setImageDrawable(null);
                ImageLoader.getInstance(getContext()).addJob(mLiker2.getImageUrl(), "user" + mLiker2.getId(), this);
                mTextTitleCenter.setVisibility(VISIBLE);
                mTextCountCenter.setVisibility(VISIBLE);
                mImagePhotoCenter.setVisibility(VISIBLE);
            }
        }
        else
        {
            if (mTop)
            {
                mTextTitleLeft.setVisibility(INVISIBLE);
                mTextCountLeft.setVisibility(INVISIBLE);
                mImagePhotoLeft.setVisibility(INVISIBLE);
                mImageLogoLeft.setVisibility(INVISIBLE);
            }
            else
            {
                mTextTitleCenter.setVisibility(INVISIBLE);
                mTextCountCenter.setVisibility(INVISIBLE);
                mImagePhotoCenter.setVisibility(INVISIBLE);
            }
        }

        // The right slot is the same in both layouts; only its logo depends on the mode.
        if (mLiker3 != null)
        {
            mTextTitleRight.setText(mLiker3.getFirstName() + " " + mLiker3.getLastName());
            mTextCountRight.setText("" + mLiker3.getLikes());
            mImagePhotoRight.setImageDrawable(null);
            ImageLoader.getInstance(getContext()).addJob(mLiker3.getImageUrl(), "user" + mLiker3.getId(), this);
            mTextTitleRight.setVisibility(VISIBLE);
            mTextCountRight.setVisibility(VISIBLE);
            mImagePhotoRight.setVisibility(VISIBLE);
            if (mTop)
                mImageLogoRight.setVisibility(VISIBLE);
        }
        else
        {
            mTextTitleRight.setVisibility(INVISIBLE);
            mTextCountRight.setVisibility(INVISIBLE);
            mImagePhotoRight.setVisibility(INVISIBLE);
            if (mTop)
                mImageLogoRight.setVisibility(INVISIBLE);
        }
    }

    /**
     * Each liker is checked on its own, so two likers with the same URL both get the image. A URL
     * that matches none of the current likers, such as a late reply for a replaced liker, changes
     * nothing. The slot choice mirrors setLikers.
     */
    @Override
    public void onReceiveImage(Drawable image, String url)
    {
        if (mLiker1 != null && mLiker1.getImageUrl().equals(url))
        {
            if (mTop)
                mImagePhotoCenter.setImageDrawable(image);
            else
                mImagePhotoLeft.setImageDrawable(image);
        }

        if (mLiker2 != null && mLiker2.getImageUrl().equals(url))
        {
            if (mTop)
                mImagePhotoLeft.setImageDrawable(image);
            else
                mImagePhotoCenter.setImageDrawable(image);
        }

        if (mLiker3 != null && mLiker3.getImageUrl().equals(url))
        {
            mImagePhotoRight.setImageDrawable(image);
        }
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    public interface Listener
    {
        void onSelected(ListItemFollower item);
    }
}
