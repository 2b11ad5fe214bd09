/*
 * Shows one user as a row with name, friend and follower counts, a 1-based rating and a photo
 * loaded asynchronously. A tap on the background view reports the row to the listener, and setMe
 * switches between highlighted and muted colours.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.VkUser;
import ru.obnevel.vk.views.RoundedImageView;

public class ListItemFollower extends FrameLayout implements ImageLoader.Completer
{
    @SuppressWarnings("UnusedDeclaration")
    public interface Listener
    {
        public void onSelected(ListItemFollower item);
    }

    /**
     * The tappable background that receives the click and draws the touch colours.
     */
    private AnimatedFrameLayout mBgItem;

    private RoundedImageView mImagePhoto;
    private TextView mTextName;
    private TextView mTextCount;
    private TextView mTextRating;

    private VkUser mUser;
    private Listener mListener;

    public ListItemFollower(Context context)
    {
        this(context, null);
    }

    public ListItemFollower(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.listitem_follower, this, true);

        final Resources res = context.getResources();
        // The tapped colour and the circle colour both come from app_black.
        final int itemsTapedColor = res.getColor(R.color.app_black);
        final int itemsCircleColor = res.getColor(R.color.app_black);

        mBgItem = (AnimatedFrameLayout)findViewById(R.id.bgItem);
        mBgItem.setBackgroundTapedColor(itemsTapedColor);
        mBgItem.setCircleColor(itemsCircleColor);
        // mListener is read at click time, so the listener can be set after construction or
        // cleared with null.
        mBgItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                    mListener.onSelected(ListItemFollower.this);
            }
        });

        mImagePhoto = (RoundedImageView)findViewById(R.id.imagePhoto);

        mTextName = (TextView)findViewById(R.id.textName);
        mTextName.setTypeface(Font.getRegular());
        mTextCount = (TextView)findViewById(R.id.textCount);
        mTextCount.setTypeface(Font.getRegular());
        mTextRating = (TextView)findViewById(R.id.textRating);
        mTextRating.setTypeface(Font.getBold());
    }

    /**
     * The user must not be null, since its fields are read right after the old photo request is
     * cancelled.
     */
    public void setUser(VkUser user)
    {
        if (mUser != null)
        {
            ImageLoader.getInstance(getContext()).removeJob(mUser.getImageUrl(), this);
        }

        mUser = user;

        mTextName.setText(user.getFirstName() + " " + user.getLastName());
        // For example, 120 friends and 45 followers give "120 / 45".
        mTextCount.setText(user.getFriends() + " / " + user.getFolowers());
        // The rating is shown 1-based. The parentheses make the addition numeric before the string
        // concatenation, so a rating of 0 shows "1" instead of "01".
        mTextRating.setText("" + (user.getRating() + 1));
        mImagePhoto.setImageDrawable(null);
        // The key is the user prefix plus the id, for example "user42".
        ImageLoader.getInstance(getContext()).addJob(user.getImageUrl(), "user" + user.getId(), this);
    }

    public VkUser getUser()
    {
        return mUser;
    }

    /**
     * Both branches set every colour explicitly, so calling this on each bind resets a reused row
     * that was highlighted before.
     */
    public void setMe(boolean me)
    {
        Resources res = getResources();

        int gray = res.getColor(R.color.app_gray);
        int black = res.getColor(R.color.app_black);
        int green = res.getColor(R.color.app_green);

        if (me)
        {
            mTextName.setTextColor(black);
            mTextCount.setTextColor(black);
            mTextRating.setTextColor(green);
            setBackgroundColor(Color.WHITE);
        }
        else
        {
            mTextName.setTextColor(gray);
            mTextCount.setTextColor(gray);
            mTextRating.setTextColor(gray);
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onReceiveImage(Drawable image, String url)
    {
        // A late reply for a previously bound user doesn't match the current URL and is ignored.
        if (mUser != null && mUser.getImageUrl().equals(url))
        {
            mImagePhoto.setImageDrawable(image);
        }
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }
}
