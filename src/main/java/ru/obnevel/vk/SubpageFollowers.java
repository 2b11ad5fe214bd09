/*
 * Lets the active user order followers either for their own profile or for one of their friends. A
 * header card shows whoever is selected, above a tabbed pager. The pager holds the user's own
 * order settings and the friend list, plus a third page of order settings for a friend, but only
 * while a friend is open; the private State value and CustomPagerAdapter's flag decide which pages
 * exist and which one is shown. Selection changes from the tabs, the list rows and setSelectedUser
 * all end in updateHeader and setState. Data listener callbacks reload the user and the minimum
 * order size, and both settings views report back through onCreateOrder, which asks for
 * confirmation in a dialog before placing the order.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import ru.obnevel.vk.data.ApiParams;
import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.RlSettings;
import ru.obnevel.vk.data.VkUser;
import ru.obnevel.vk.design.TabLayout;
import ru.obnevel.vk.views.RoundedImageView;

public class SubpageFollowers extends FrameLayout
                              implements Data.Listener,
                                         ImageLoader.Completer,
                                         ListItemFollower.Listener,
                                         ViewOrderSettings3.CreateOrderListener,
                                         MainActivity.Refreshable{
    private AppUser mUser;
    private List<VkUser> mFollowers;
    /**
     * User whose header is shown and for whom an order is placed; either the active user's own
     * VkUser or a friend picked from the list.
     */
    private VkUser mSelectedUser;

    private ImageView mImagePhoto;
    private TextView mTextName;
    private TextView mTextCount;
    private TextView mTextRating;

    private CustomPagerAdapter mPageAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabs;

    private ViewGroup mPageOrderSettingsSelf;
    private ViewGroup mPageOrderSettingsFriend;
    private ListView mFriendsListView;

    private ViewOrderSettings3 mViewOrderSettingsSelf;
    private ViewOrderSettings3 mViewOrderSettingsFriend;

    private ListAdapter mListAdapter;

    /**
     * Starts null so the first setState call always applies; setState does nothing when asked for
     * the state it is already in.
     */
    private State mState;

    private final Resources mResources;

    public SubpageFollowers(Context context) {
        super(context);
        FlurryHelper.logShowPage("AddSubscribers");
        mResources = context.getResources();

        LayoutInflater.from(context).inflate(R.layout.subpage_followers, this, true);

        // The three page views are built once here and handed out by
        // CustomPagerAdapter.instantiateItem, so they must exist before the adapter is attached;
        // being held in fields, they outlive removal from the pager.
        mViewOrderSettingsSelf = new ViewOrderSettings3(context);
        mViewOrderSettingsSelf.setCreateOrderListener(this);
        mPageOrderSettingsSelf = new ScrollView(context);
        mPageOrderSettingsSelf.addView(mViewOrderSettingsSelf);

        mViewOrderSettingsFriend = new ViewOrderSettings3(context);
        mViewOrderSettingsFriend.setCreateOrderListener(this);
        mPageOrderSettingsFriend = new ScrollView(context);
        mPageOrderSettingsFriend.addView(mViewOrderSettingsFriend);

        mListAdapter = new ListAdapter();
        mFriendsListView = new ListView(context);
        // A transparent selector keeps the list from drawing its default press highlight over the
        // rows.
        mFriendsListView.setSelector(new ColorDrawable(0));
        mFriendsListView.setAdapter(mListAdapter);

        mPageAdapter = new CustomPagerAdapter();
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mPageAdapter);

        mTabs = (TabLayout) findViewById(R.id.tabs);
        // Called while the adapter reports two pages, so only the self and friends tabs are
        // created.
        mTabs.setTabsFromPagerAdapter(mPageAdapter);
        // The friend settings page (position 2) has no tab of its own
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs) {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position != 2)
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (position != 2)
                    super.onPageSelected(position);
            }
        });
        // Tapping a tab always returns the header to the user's own card; tab 0 shows own settings
        // and tab 1 the friend list, which also leaves, and later drops, a friend's settings page.
        mTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!isSelf()) {
                    mSelectedUser = mUser.getVkUser();
                    updateHeader();
                }
                setState(tab.getPosition() == 0 ? State.SelfSettings : State.FriendsList, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Reselecting matters when a friend's settings are open: page 2 does not move the tab
            // indicator, so the friends tab still shows as selected and tapping it again goes back
            // to the list.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (!isSelf()) {
                    mSelectedUser = mUser.getVkUser();
                    updateHeader();
                }
                setState(tab.getPosition() == 0 ? State.SelfSettings : State.FriendsList, true);
            }
        });

        mImagePhoto = (RoundedImageView) findViewById(R.id.imagePhoto);
        mTextName = (TextView) findViewById(R.id.textName);
        mTextName.setTypeface(Font.getRegular());
        mTextCount = (TextView) findViewById(R.id.textCount);
        mTextCount.setTypeface(Font.getRegular());
        mTextRating = (TextView) findViewById(R.id.textRating);
        mTextRating.setTypeface(Font.getBold());

        Data.getInstance().addListener(this);

        // updateData runs last because it needs the list adapter, the pager and the header views
        // above, and its setState call gives the pager its first state.
        updateMinOrder();
        updateData();
    }

    @Override
    protected void finalize() throws Throwable {
        Data.getInstance().removeListener(this);
        super.finalize();
    }

    /**
     * Opens the page for a given user from outside. For a friend it passes through FriendsList
     * first, with the selection briefly set to the user's own card, so page 1 and its tab are
     * current before the third page is added and scrolled to; the friend is then restored for the
     * header.
     */
    public void setSelectedUser(VkUser user) {
        mSelectedUser = user;
        if (isSelf()) {
            setState(State.SelfSettings, false);
            mViewPager.setCurrentItem(0, false);
        } else {
            mSelectedUser = mUser.getVkUser();
            setState(State.FriendsList, false);
            mViewPager.setCurrentItem(1, false);
            mSelectedUser = user;
            setState(State.FriendSettings, false);
        }
        updateHeader();
    }

    /**
     * Fills the header from mSelectedUser. On the user's own card the first figure is the friend
     * list size minus one, e.g. 11 entries read as "10 / n"; a friend's card shows that user's
     * getFriends value. The rating is shown plus one, so a rating of 0 reads "1". The photo is
     * cleared before a new load so the previous user's picture does not linger.
     */
    private void updateHeader() {
        if (mSelectedUser != null) {
            mTextName.setText(mSelectedUser.getFirstName() + " " + mSelectedUser.getLastName());
            if (mSelectedUser.getId() == mUser.getVkUser().getId())
                mTextCount.setText(mUser.getFriends().size() - 1 + " / " + mSelectedUser.getFolowers());
            else
                mTextCount.setText(mSelectedUser.getFriends() + " / " + mSelectedUser.getFolowers());
            mTextRating.setText(mSelectedUser.getRating() + 1 + "");
            mImagePhoto.setImageDrawable(null);
            ImageLoader.getInstance(getContext()).addJob(mSelectedUser.getImageUrl(), "user" + mSelectedUser.getId(), this);
        }
    }

    /**
     * Moves the pager to the page for the state and keeps the optional friend settings page in
     * step. Entering FriendSettings adds the third page, then posts the jump to page 2 so it runs
     * after the pager has handled the adapter change. Leaving FriendSettings removes that page 500
     * ms after the move away has been requested.
     */
    private void setState(State state, final boolean animated) {
        if (state != mState) {
            if (state == State.FriendSettings) {
                mPageAdapter.setHasFriendsSettings(true);
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(2, animated);
                    }
                });
            } else if (state == State.SelfSettings) {
                mViewPager.setCurrentItem(0, animated);
                if (mState == State.FriendSettings) {
                    mViewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Kept when a friend was opened again in the meantime.
                            if (mState != State.FriendSettings) mPageAdapter.setHasFriendsSettings(false);
                        }
                    }, 500);
                }
            } else if (state == State.FriendsList) {
                mViewPager.setCurrentItem(1, animated);
                if (mState == State.FriendSettings) {
                    mViewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Kept when a friend was opened again in the meantime.
                            if (mState != State.FriendSettings) mPageAdapter.setHasFriendsSettings(false);
                        }
                    }, 500);
                }
            }
            mState = state;
        }
    }

    /**
     * False when there is no active user or no selection, so a missing selection counts as not
     * self.
     */
    private boolean isSelf() {
        return (mUser != null && mSelectedUser != null && mUser.getVkUser().getId() == mSelectedUser.getId());
    }

    /**
     * Reloads after the active user or their friends change. The image job for the previous user's
     * photo is cancelled, the selection is reset to the user's own card, and setState then
     * resolves to SelfSettings, moving the pager to page 0 unless it is already in that state.
     * With no active user the list and selection are left as they were.
     */
    private void updateData() {
        if (mUser != null)
            ImageLoader.getInstance(getContext()).removeJob(mUser.getVkUser().getImageUrl(), this);
        mUser = Data.getInstance().getActiveUser();
        if (mUser != null) {
            mFollowers = mUser.getFriends();
            mListAdapter.notifyDataSetChanged();
            mSelectedUser = mUser.getVkUser();
            updateHeader();
            setState(isSelf() ? State.SelfSettings : State.FriendsList, false);
        }
    }

    @Override
    public void onReceiveImage(Drawable image, String url) {
        if (mSelectedUser != null && mSelectedUser.getImageUrl().equals(url)) {
            mImagePhoto.setVisibility(VISIBLE);
            mImagePhoto.setImageDrawable(image);
        }
    }

    @Override
    public void onChangedUsers() {

    }

    @Override
    public void onChangedCurrentUser() {
        updateData();
    }

    @Override
    public void onChangedPhotos(AppUser user) {

    }

    @Override
    public void onChangedFriends(AppUser user) {
        updateData();
    }

    @Override
    public void onChangedGroups(AppUser user) {

    }

    @Override
    public void onChangedRlUser(AppUser user) {

    }

    @Override
    public void onChangedGuests(AppUser user) {

    }

    @Override
    public void onChangedLikers(AppUser user) {

    }

    @Override
    public void onSelected(ListItemFollower view) {
        VkUser user = view.getUser();
        mSelectedUser = user;
        updateHeader();

        if (isSelf()) {
            setState(State.SelfSettings, true);
        } else {
            setState(State.FriendSettings, true);
        }
    }

    @Override
    public void onCreateOrder(final ApiParams.Country country, final ApiParams.Rate rate, final ApiParams.Gender gender, final int count) {
        DialogTwoButtons dialog = new DialogTwoButtons(getContext());
        dialog.setMessage(Html.fromHtml(getResources().getString(R.string.dialog_message_show_settings)));
        dialog.setButtons(R.string.dialog_button_cancel, R.string.dialog_button_open);
        dialog.setListener(new DialogTwoButtons.Listener() {
            @Override
            public boolean onButtonClick(DialogTwoButtons dialog, int button) {
                if (button == 1) {
                    FullDialogVkSettings showDialog = new FullDialogVkSettings(MainActivity.getLastActivity());
                    MainActivity.getLastActivity().pushView(showDialog);
                } else if (mSelectedUser != null && mUser != null) {
                    String url = "https://vk.com/id" + mSelectedUser.getId();
                    MainActivity.getLastActivity().createOrder(mUser,
                            ApiParams.SocialType.Vk, ApiParams.Type.Fun, url,
                            rate, country, count, gender,
                            "vkandroidfree");
                }
                return true;
            }
        });
        dialog.show();
    }

    @Override
    public void refreshData() {

    }

    /**
     * Which page the subpage shows: own settings (page 0), friend list (page 1) or a friend's
     * settings (page 2).
     */
    private enum State {
        SelfSettings, FriendsList, FriendSettings;
    }

    /**
     * Rows for mFollowers; getItem is only asked for positions below getCount, which is zero while
     * the list is null.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFollowers != null ? mFollowers.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mFollowers != null ? mFollowers.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemFollower view;
            if (convertView != null) {
                view = (ListItemFollower) convertView;
            } else {
                view = new ListItemFollower(MainActivity.getLastActivity());
                view.setListener(SubpageFollowers.this);
            }
            VkUser user = (VkUser) getItem(position);
            view.setUser(user);
            if (mUser != null) {
                view.setMe(mUser.getVkUser().getId() == user.getId());
            }
            return view;
        }
    }

    /**
     * Serves the page views held by the outer class instead of creating them; the page count is
     * two or three depending on mHasFriendsSettings.
     */
    private class CustomPagerAdapter extends TabLayout.CustomTitleViewPagerAdapter {
        private boolean mHasFriendsSettings;

        public void setHasFriendsSettings(boolean has) {
            mHasFriendsSettings = has;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mHasFriendsSettings ? 3 : 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence text = null;
            switch (position) {
                case 0:
                    text = mResources.getText(R.string.add_followers_self);
                    break;
                case 1:
                    text = mResources.getText(R.string.add_followers_frend);
                    break;
            }

            return text;
        }

        @Override
        public int getItemPosition(Object object) {
            return object == mPageOrderSettingsSelf ? 0 :
                    object == mFriendsListView ? 1 :
                            object == mPageOrderSettingsFriend && mHasFriendsSettings ? 2 : POSITION_NONE;
        }

        @Override
        public View getPageTitleView(int position) {
            View tabIndicator = LayoutInflater.from(getContext()).inflate(R.layout.top_tab_indicator, mTabs, false);
            TextView titleView = (TextView) tabIndicator.findViewById(android.R.id.text1);
            titleView.setTypeface(Font.getRegular());
            AnimatedFrameLayout bg = (AnimatedFrameLayout) tabIndicator.findViewById(R.id.animatedBackground);
            bg.setBackgroundTapedColor(mResources.getColor(R.color.tabs_item_selected));
            bg.setCircleColor(mResources.getColor(R.color.tabs_item_unselected));
            return tabIndicator;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            switch (position) {
                case 0:
                    view = mPageOrderSettingsSelf;
                    break;
                case 1:
                    view = mFriendsListView;
                    break;
                case 2:
                    view = mPageOrderSettingsFriend;
                    break;
            }
            if (view != null)
                container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public void onChangedSettings() {
        updateMinOrder();
    }

    /**
     * Both settings views take the same minimum from the Fun order setting; nothing changes while
     * settings are not loaded.
     */
    private void updateMinOrder() {
        RlSettings settings = Data.getInstance().getSettings();
        if (settings != null) {
            mViewOrderSettingsSelf.setMinOrder(settings.getMinOrderFun());
            mViewOrderSettingsFriend.setMinOrder(settings.getMinOrderFun());
        }
    }
}
