/*
 * Shows one stored account in a list: avatar, full name, coin balance, a marker for the active
 * account and a delete button. setUser cancels the previous avatar request, fills the name, queues
 * the new avatar on the shared ImageLoader, registers the item with Data as a listener, and
 * refreshes the coins and the active state. Of the Data callbacks, only onChangedCurrentUser and
 * onChangedRlUser act, refreshing the marker and the balance respectively; finalize unregisters
 * the item from Data. Taps on the row and on the delete button go to the Listener.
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

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.views.RoundedImageView;

public class ListItemAccount extends FrameLayout implements ImageLoader.Completer, Data.Listener {

    private Listener mListener;
    /**
     * Text color of inactive rows; mGreyColor marks the active one.
     */
    private final int mBlackColor;
    private final int mGreyColor;
    private AnimatedFrameLayout mBgItem;
    private RoundedImageView mImagePhoto;
    private TextView mTextName;
    private TextView mTextCoins;
    private View mImageActive;
    private AppUser mUser;
    private Resources mResources;

    public ListItemAccount(Context context) {
        this(context, null);
    }

    public ListItemAccount(Context context, AttributeSet attrs) {
        super(context, attrs);

        mResources = context.getResources();
        LayoutInflater.from(context).inflate(R.layout.listitem_account, this, true);

        Resources res = context.getResources();

        mBlackColor = res.getColor(R.color.app_black);
        mGreyColor = res.getColor(R.color.app_gray);

        // The pressed color and the circle color are both app_black.
        int itemsTapedColor = res.getColor(R.color.app_black);
        int itemsCircleColor = res.getColor(R.color.app_black);

        mBgItem = (AnimatedFrameLayout)findViewById(R.id.bgItem);
        mBgItem.setBackgroundTapedColor(itemsTapedColor);
        mBgItem.setCircleColor(itemsCircleColor);
        mBgItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Row taps are ignored while no listener is set.
                if (mListener!=null) {
                    mListener.onSelect(ListItemAccount.this);
                }
            }
        });

        mImagePhoto = (RoundedImageView)findViewById(R.id.imagePhoto);

        mTextName = (TextView)findViewById(R.id.textName);

        mTextCoins = (TextView)findViewById(R.id.textCoins);

        mImageActive = findViewById(R.id.imageActive);

        findViewById(R.id.buttonDelete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDelete(ListItemAccount.this);
            }
        });
    }

    public void setUser(AppUser user) {
        // Cancels the avatar job of the account being replaced; a null URL is skipped, since no
        // job was queued for it.
        if (mUser!=null) {
            String imageUrl = mUser.getVkUser().getImageUrl();
            if (imageUrl!=null) {
                ImageLoader.getInstance(getContext()).removeJob(imageUrl, this);
            }
        }
        mUser = user;
        mImagePhoto.setImageDrawable(null);
        // A null user clears the name, and the updateCoins and updateActive calls below then hide
        // the balance and the marker.
        if (mUser!=null) {
            mTextName.setText(user.getVkUser().getFirstName() + " " + user.getVkUser().getLastName());
            String imageUrl = mUser.getVkUser().getImageUrl();
            if (imageUrl!=null) {
                // The second argument is "user" plus the VK id, the same form GridItemGuest builds
                // for its guests.
                ImageLoader.getInstance(getContext()).addJob(imageUrl, "user" + mUser.getVkUser().getId(), this);
            }
        } else {
            mTextName.setText("");
        }
        // Registers on each setUser call, so the balance and the active state follow later Data
        // changes.
        Data.getInstance().addListener(this);
        updateCoins();
        updateActive();
    }

    @Override
    protected void finalize() throws Throwable {
        Data.getInstance().removeListener(this);
        super.finalize();
    }

    private void updateCoins() {
        if (mUser!=null) {
            // The balance comes from the account's RL user, not from its VK profile.
            mTextCoins.setText("" + mUser.getRlUser().getBalance());
            mTextCoins.setVisibility(View.VISIBLE);
        } else {
            mTextCoins.setText("");
            // INVISIBLE keeps the row's height and alignment when there is no user.
            mTextCoins.setVisibility(View.INVISIBLE);
        }
    }

    private void updateActive() {
        AppUser activeUser = Data.getInstance().getActiveUser();
        // Accounts are matched by VK id rather than by object, so a different AppUser instance for
        // the same account still counts as active.
        if (mUser!=null && activeUser!=null && mUser.getVkUser().getId()==activeUser.getVkUser().getId()) {
            mImageActive.setVisibility(View.VISIBLE);
            mTextName.setTextColor(mGreyColor);
            mTextCoins.setTextColor(mGreyColor);
        } else {
            mImageActive.setVisibility(View.INVISIBLE);
            mTextName.setTextColor(mBlackColor);
            mTextCoins.setTextColor(mBlackColor);
        }
    }

    public AppUser getUser() {
        return mUser;
    }

    @Override
    public void onReceiveImage(Drawable image, String url) {
        // A late avatar for a previous user is dropped by the URL comparison; calling equals on
        // url keeps a null current URL from throwing.
        if (mUser!=null && url.equals(mUser.getVkUser().getImageUrl())) {
            mImagePhoto.setImageDrawable(image);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onSelect(ListItemAccount item);
        void onDelete(ListItemAccount item);
    }

    @Override
    public void onChangedUsers() {
    }

    @Override
    public void onChangedCurrentUser() {
        updateActive();
    }

    @Override
    public void onChangedPhotos(AppUser user) {
    }

    @Override
    public void onChangedFriends(AppUser user) {
    }

    @Override
    public void onChangedGroups(AppUser user) {
    }

    @Override
    public void onChangedRlUser(AppUser user) {
        // A reference comparison: only an update for this very AppUser object refreshes the
        // balance.
        if (mUser==user) {
            updateCoins();
        }
    }

    @Override
    public void onChangedGuests(AppUser user) {
    }

    @Override
    public void onChangedLikers(AppUser user) {
    }

    @Override
    public void onChangedSettings() {
    }
}
