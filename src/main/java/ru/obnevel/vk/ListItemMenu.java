/*
 * Shows one menu entry as an icon and a title taken from an Item constant, on a tappable
 * background that reports the row to a listener. The owner can read the bound Item back with
 * getItem to decide what the tap means.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ListItemMenu extends FrameLayout
{
    @SuppressWarnings("UnusedDeclaration")
    public interface Listener
    {
        public void onSelected(ListItemMenu item);
    }

    @SuppressWarnings("UnusedDeclaration")
    public enum Item
    {
        Coins(R.drawable.menu_coin, R.string.menu_coins),
        Wins(R.drawable.menu_wins, R.string.menu_wins),
        Share(R.drawable.menu_share, R.string.menu_share),
        Orders(R.drawable.menu_orders, R.string.menu_orders),
        AccountManager(R.drawable.menu_account_manager, R.string.menu_account_manager),
        AddUser(R.drawable.ic_add_account, R.string.menu_add_user);

        private int mIconId;
        private int mTextId;

        private Item(int iconId, int textId)
        {
            mIconId = iconId;
            mTextId = textId;
        }

        public int getIconId()
        {
            return mIconId;
        }

        public int getTextId()
        {
            return mTextId;
        }
    }

    private AnimatedFrameLayout mBgItem;

    private ImageView mImageIcon;
    private TextView mTextTitle;

    private Listener mListener;

    private Item mItem;

    public ListItemMenu(Context context)
    {
        this(context, null);
    }

    public ListItemMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.listitem_menu, this, true);

        final Resources res = context.getResources();
        final int itemsTapedColor = res.getColor(R.color.app_black);
        final int itemsCircleColor = res.getColor(R.color.app_black);

        mBgItem = (AnimatedFrameLayout)findViewById(R.id.bgItem);
        mBgItem.setBackgroundTapedColor(itemsTapedColor);
        mBgItem.setCircleColor(itemsCircleColor);
        // The listener is read when the click happens, so a click before setListener does nothing.
        mBgItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                    mListener.onSelected(ListItemMenu.this);
            }
        });

        mImageIcon = (ImageView) findViewById(R.id.imageIcon);
        mTextTitle = (TextView) findViewById(R.id.textTitle);
        mTextTitle.setTypeface(Font.getRegular());
    }

    /**
     * The item must not be null. Unlike the counts in the other rows, the int passed to setText
     * here is meant as a string resource id.
     */
    public void setItem(Item item)
    {
        mItem = item;

        mImageIcon.setImageResource(mItem.getIconId());
        mTextTitle.setText(mItem.getTextId());
    }

    /**
     * Returns null until setItem has been called.
     */
    public Item getItem()
    {
        return mItem;
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }
}
