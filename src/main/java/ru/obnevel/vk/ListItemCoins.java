/*
 * Shows one coin offer in a list, or a free option when the item is null. setItem fills a "name =
 * price" title and a description, and a tap on the row background hands this row to the Listener
 * through onSelected, whose receiver can read the item back with getItem.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.obnevel.vk.data.ItemCoins;

public class ListItemCoins extends FrameLayout {

    private Listener mListener;
    private AnimatedFrameLayout mBgItem;
    private TextView mTextTitle;
    private TextView mTextDescription;

    /**
     * Null stands for the free option.
     */
    private ItemCoins mItem;

    public ListItemCoins(Context context) {
        this(context, null);
    }

    public ListItemCoins(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.listitem_coins, this, true);

        Resources res = context.getResources();

        int itemsTapedColor = res.getColor(R.color.app_black);
        int itemsCircleColor = res.getColor(R.color.app_black);

        mBgItem = (AnimatedFrameLayout)findViewById(R.id.bgItem);
        mBgItem.setBackgroundTapedColor(itemsTapedColor);
        mBgItem.setCircleColor(itemsCircleColor);
        mBgItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tap is ignored while no listener is set.
                if (mListener!=null) {
                    mListener.onSelected(ListItemCoins.this);
                }
            }
        });

        mTextTitle = (TextView)findViewById(R.id.textTitle);
        mTextTitle.setTypeface(Font.getRegular());

        mTextDescription = (TextView)findViewById(R.id.textDescription);
        mTextDescription.setTypeface(Font.getRegular());
    }

    public void setItem(ItemCoins item) {
        mItem = item;
        if (mItem!=null) {
            // The item's name is a string resource id resolved here. Example: a name resolving to
            // "Gold" with price 50 gives the title "Gold = 50".
            String text = String.format("%s = %s", getContext().getString(mItem.getItem().getName()), mItem.getPrice());
            mTextTitle.setText(text);
            mTextDescription.setText(mItem.getItem().getDescription());
            mTextDescription.setVisibility(VISIBLE);
        } else {
            mTextTitle.setText(R.string.text_buy_free);
            // GONE collapses the description, so the free row shows only its title.
            mTextDescription.setVisibility(GONE);
        }
    }

    public ItemCoins getItem() {
        return mItem;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onSelected(ListItemCoins item);
    }
}
