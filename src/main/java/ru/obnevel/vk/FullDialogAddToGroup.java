/*
 * Screen for ordering new members for one VK community. It shows the community's name, member
 * count, type and photo, the active user's coin balance, and an order-settings view whose create
 * callback sends an order for a URL built from the community's screen name. setGroup must be
 * called after construction to fill the screen; until then the order callback does nothing because
 * the group is null. While attached it follows Data to refresh the coin balance and minimum order
 * size, and it receives the photo through ImageLoader's completion callback.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.obnevel.vk.data.ApiParams;
import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.RlSettings;
import ru.obnevel.vk.data.VkGroup;
import ru.obnevel.vk.views.RoundedImageView;

public class FullDialogAddToGroup extends FrameLayout implements ImageLoader.Completer, Data.Listener {

    private View mButtonBack;
    private TextView mTextTitle;
    private ViewOrderSettings3 mViewOrderSettings;
    private TextView mTextCoins;

    /**
     * Group this screen orders for. It is null until setGroup runs, and both the order callback
     * and the image callback check it.
     */
    private VkGroup mGroup;
    private TextView mTextName;
    private TextView mTextCount;
    private TextView mTextType;
    private RoundedImageView mImagePhoto;

    public FullDialogAddToGroup(Context context) {
        super(context);
        FlurryHelper.logShowPage("AddToGroup");
        LayoutInflater.from(context).inflate(R.layout.full_dialog_add_to_group, this, true);

        mTextTitle = (TextView) findViewById(R.id.textTitle);
        mTextTitle.setTypeface(Font.getRegular());
        mButtonBack = findViewById(R.id.buttonBack);
        mButtonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops the current view from the last activity.
                MainActivity.getLastActivity().popView();
            }
        });
        mTextCoins = (TextView) findViewById(R.id.textCoins);
        mTextCoins.setTypeface(Font.getRegular());
        mTextCoins.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the balance opens the coin purchase screen on top of this one.
                FullDialogBuyCoins dialog = new FullDialogBuyCoins(MainActivity.getLastActivity());
                MainActivity.getLastActivity().pushView(dialog);
            }
        });
        mImagePhoto = (RoundedImageView) findViewById(R.id.imagePhoto);
        mTextName = (TextView) findViewById(R.id.textName);
        mTextName.setTypeface(Font.getBold());
        mTextCount = (TextView) findViewById(R.id.textCount);
        mTextCount.setTypeface(Font.getRegular());
        mTextType = (TextView) findViewById(R.id.textType);
        mTextType.setTypeface(Font.getRegular());
        mViewOrderSettings = (ViewOrderSettings3) findViewById(R.id.viewOrderSettings);
        mViewOrderSettings.setCreateOrderListener(new ViewOrderSettings3.CreateOrderListener() {
            @Override
            public void onCreateOrder(ApiParams.Country country, ApiParams.Rate rate, ApiParams.Gender gender, int limit) {
                // The order is skipped without notice when there is no active user or setGroup has
                // not run yet. ViewOrderSettings3 supplies country, rate, gender and limit, and
                // the last argument is always the same fixed string.
                AppUser user = Data.getInstance().getActiveUser();
                if (user != null && mGroup != null) {
                    String url = "https://vk.com/" + mGroup.getScreenName();
                    MainActivity.getLastActivity().createOrder(user, ApiParams.SocialType.Vk, ApiParams.Type.Group, url, rate, country, limit, gender, "vkandroidfree");
                }
            }
        });

        // Both are filled once now from Data's current state, because listening starts only on
        // attach. Later changes arrive through onChangedSettings and the user callbacks.
        updateMinOrder();
        updateCoins();
    }

    /**
     * Listens to Data only while on screen, so a closed dialog is not kept alive by it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Data.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Data.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes the listener once more in case the view is collected without having been
        // detached.
        Data.getInstance().removeListener(this);
        super.finalize();
    }

    public void setGroup(VkGroup group) {
        // Cancels the previous group's photo job so a late image for it is not delivered here.
        // onReceiveImage also compares URLs as a second guard.
        if (mGroup != null) {
            ImageLoader.getInstance(getContext()).removeJob(mGroup.getImageUrl(), this);
        }
        mGroup = group;
        mTextName.setText(mGroup.getName());
        // Concatenating with an empty string turns the member count into its decimal text, so 1250
        // becomes "1250".
        mTextCount.setText("" + mGroup.getMembers());
        // The labels are Russian strings. A type outside these three cases leaves the previous
        // label in place.
        switch (mGroup.getType()) {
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
        // Clears the old photo before requesting the new one. The second argument to addJob is a
        // name built from the group id, for example "group42" for id 42.
        mImagePhoto.setImageDrawable(null);
        ImageLoader.getInstance(getContext()).addJob(mGroup.getImageUrl(), "group" + mGroup.getId(), this);
    }

    @Override
    public void onReceiveImage(Drawable drawable, String url) {
        // Ignores images for any URL other than the current group's, which covers jobs that finish
        // after setGroup has switched groups.
        if (mGroup != null && mGroup.getImageUrl().equals(url)) {
            mImagePhoto.setVisibility(VISIBLE);
            mImagePhoto.setImageDrawable(drawable);
        }
    }

    @Override
    public void onChangedUsers() {

    }

    @Override
    public void onChangedCurrentUser() {
        updateCoins();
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
        updateCoins();
    }

    @Override
    public void onChangedGuests(AppUser user) {

    }

    @Override
    public void onChangedLikers(AppUser user) {

    }

    private void updateCoins() {
        AppUser user = Data.getInstance().getActiveUser();
        if (user != null) {
            // Shows the active user's balance as text. With no active user the label is emptied
            // and made INVISIBLE, so it still keeps its space in the layout.
            mTextCoins.setText("" + user.getRlUser().getBalance());
            mTextCoins.setVisibility(VISIBLE);
        } else {
            mTextCoins.setText("");
            mTextCoins.setVisibility(INVISIBLE);
        }
    }
    @Override
    public void onChangedSettings() {
        updateMinOrder();
    }

    private void updateMinOrder() {
        RlSettings settings = Data.getInstance().getSettings();
        if (settings != null) {
            // If settings have not loaded yet, the view keeps its current minimum until
            // onChangedSettings fires.
            mViewOrderSettings.setMinOrder(settings.getMinOrderGroup());
        }
    }
}
