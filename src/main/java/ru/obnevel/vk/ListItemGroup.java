/*
 * Shows one community as a row with its name, member count, a type label and a photo loaded
 * asynchronously. A tap on the background view passes the row to the listener, and getGroup lets
 * the listener read back the bound group.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.VkGroup;
import ru.obnevel.vk.views.RoundedImageView;

public class ListItemGroup extends FrameLayout implements ImageLoader.Completer
{
    @SuppressWarnings("UnusedDeclaration")
    public interface Listener
    {
        public void onSelected(ListItemGroup item);
    }

    private AnimatedFrameLayout mBgItem;

    private RoundedImageView mImagePhoto;
    private TextView mTextName;
    private TextView mTextCount;
    private TextView mTextType;

    private VkGroup mGroup;
    private Listener mListener;

    public ListItemGroup(Context context)
    {
        this(context, null);
    }

    public ListItemGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.listitem_group, this, true);

        final Resources res = context.getResources();
        final int itemsTapedColor = res.getColor(R.color.app_black);
        final int itemsCircleColor = res.getColor(R.color.app_black);

        // The background is the tappable part; its click reports this row only if a listener is
        // set at that moment.
        mBgItem = (AnimatedFrameLayout)findViewById(R.id.bgItem);
        mBgItem.setBackgroundTapedColor(itemsTapedColor);
        mBgItem.setCircleColor(itemsCircleColor);
        mBgItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                    mListener.onSelected(ListItemGroup.this);
            }
        });

        mImagePhoto = (RoundedImageView)findViewById(R.id.imagePhoto);

        mTextName = (TextView)findViewById(R.id.textName);
        mTextName.setTypeface(Font.getRegular());
        mTextCount = (TextView)findViewById(R.id.textCount);
        mTextCount.setTypeface(Font.getRegular());
        mTextType = (TextView)findViewById(R.id.textType);
        mTextType.setTypeface(Font.getRegular());
    }

    /**
     * The group must not be null: it is dereferenced right after the previous group's photo
     * request is cancelled.
     */
    public void setGroup(VkGroup group)
    {
        if (mGroup != null)
        {
            ImageLoader.getInstance(getContext()).removeJob(mGroup.getImageUrl(), this);
        }

        mGroup = group;

        mTextName.setText(mGroup.getName());
        // The "" prefix passes text, since TextView.setText(int) would treat the number as a
        // resource id.
        mTextCount.setText("" + mGroup.getMembers());

        // Picks a fixed Russian label for each of the three types. There is no default branch, so
        // any other value leaves the label from the previous bind.
        switch (mGroup.getType())
        {
            case Group:
                mTextType.setText("Группа");
                break;
            case Page:
                mTextType.setText("Публичная страница");
                break;
            case Event:
                mTextType.setText("Мероприятие");
                break;
        }

        mImagePhoto.setImageDrawable(null);
        // The "group" prefix keeps the key apart from the "user" keys that other rows build from
        // the same numeric ids, for example "group7" against "user7".
        ImageLoader.getInstance(getContext()).addJob(mGroup.getImageUrl(), "group" + mGroup.getId(), this);
    }

    public VkGroup getGroup()
    {
        return mGroup;
    }

    /**
     * Only a URL equal to the current group's image URL is shown, so replies for a replaced group
     * are dropped.
     */
    @Override
    public void onReceiveImage(Drawable image, String url)
    {
        if (mGroup != null && mGroup.getImageUrl().equals(url))
        {
            mImagePhoto.setImageDrawable(image);
        }
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }
}
