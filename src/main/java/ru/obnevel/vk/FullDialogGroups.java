/*
 * Screen listing the active user's VK groups, where tapping a row opens the order screen for that
 * group. The list is read from the active user on construction and on Data changes. A pull asks
 * the activity to reload groups and then rereads them, and so does attaching when the last groups
 * update is more than a day old. The coin balance at the top opens the purchase screen. On each
 * attach a tooltip is shown over the list while Data reports it not yet shown, and it is removed
 * on detach.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.List;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.VkGroup;
import ru.obnevel.vk.views.SwipeRefreshLayout;

public class FullDialogGroups extends FrameLayout implements Data.Listener, ListItemGroup.Listener {
    /**
     * The layout this screen shows its tooltip in.
     */
    private ToolTipRelativeLayout mToolTipFrameLayout;

    private View mButtonBack;
    private TextView mTextTitle;
    private TextView mTextNoItems;


    private TextView mTextCoins;

    private ListAdapter mListAdapter;
    private ListView mListView;
    private List<VkGroup> mItems;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Tooltip currently on screen, or null. hideTooltip removes it before a new one is shown and
     * on detach.
     */
    private ToolTipView mToolTipView;

    public FullDialogGroups(Context context) {
        super(context);
        FlurryHelper.logShowPage("Groups");
        LayoutInflater.from(context).inflate(R.layout.full_dialog_groups, this, true);
        mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipframelayout);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layoutRefresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        mTextNoItems = (TextView) findViewById(R.id.textNoItems);
        // The empty-list text starts transparent, so it stays hidden until the adapter first
        // counts. getCount then gives it its real color whenever a list exists.
        mTextNoItems.setTextColor(Color.TRANSPARENT);
        mTextNoItems.setTypeface(Font.getRegular());
        mListAdapter = new ListAdapter();
        mListView = (ListView) findViewById(R.id.listItems);
        mListView.setAdapter(mListAdapter);
        // The ListView shows mTextNoItems instead of rows when the adapter count is zero.
        mListView.setEmptyView(mTextNoItems);

        mTextTitle = (TextView) findViewById(R.id.textTitle);
        mTextTitle.setTypeface(Font.getRegular());
        mButtonBack = findViewById(R.id.buttonBack);
        mButtonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.getLastActivity().popView();
            }
        });
        mTextCoins = (TextView) findViewById(R.id.textCoins);
        mTextCoins.setTypeface(Font.getRegular());
        mTextCoins.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FullDialogBuyCoins dialog = new FullDialogBuyCoins(MainActivity.getLastActivity());
                MainActivity.getLastActivity().pushView(dialog);
            }
        });
        updateData();
        updateCoins();
    }

    private void refresh(boolean imd) {
        if (imd || (!mRefreshLayout.isRefreshing())) {
            AppUser user = Data.getInstance().getActiveUser();
            // Without an active user no refresh is scheduled, and the spinner a pull has started is
            // stopped.
            if (user != null) {
                // The reload starts 500 ms later. The spinner stays on until the activity's
                // onCompleted rereads the groups.
                mRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(true);
                        MainActivity.getLastActivity().vkUpdateGroups(new MainActivity.OnUpdateListener() {
                            @Override
                            public void onCompleted() {
                                updateData();
                                mRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }, 500);

            } else {
                mRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes the listener once more in case the view is collected without having been
        // detached.
        Data.getInstance().removeListener(this);
        super.finalize();
    }

    private void updateData() {
        AppUser user = Data.getInstance().getActiveUser();
        if (user != null) {
            // Without an active user an empty list is used, so the adapter shows the empty text
            // rather than nothing.
            mItems = user.getGroups();
        } else {
            mItems = new ArrayList<>();
        }
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChangedUsers() {

    }

    @Override
    public void onChangedCurrentUser() {
        // Switching users changes both the group list and the balance.
        updateData();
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
        updateData();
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

    @Override
    public void onChangedSettings() {

    }

    @Override
    public void onSelected(ListItemGroup view) {
        // setGroup fills the order screen with the tapped row's group before the screen is pushed.
        FullDialogAddToGroup dialog = new FullDialogAddToGroup(MainActivity.getLastActivity());
        dialog.setGroup(view.getGroup());
        MainActivity.getLastActivity().pushView(dialog);
    }

    private void updateCoins() {
        AppUser user = Data.getInstance().getActiveUser();
        if (user != null) {
            mTextCoins.setText("" + user.getRlUser().getBalance());
            mTextCoins.setVisibility(VISIBLE);
        } else {
            mTextCoins.setText("");
            mTextCoins.setVisibility(INVISIBLE);
        }
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int count = 0;
            if (mItems != null) {
                // getCount also controls the empty text. A list, even an empty one, makes the text
                // visible in app_black, while a null list makes it transparent.
                mTextNoItems.setTextColor(getContext().getResources().getColor(R.color.app_black));
                count = mItems.size();
            } else {
                mTextNoItems.setTextColor(Color.TRANSPARENT);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return (mItems != null) ? mItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view != null) {
                view = (ListItemGroup) view;
            } else {
                // New rows use the last activity as context and get this screen as their listener
                // once. Reused rows are only rebound to their group.
                view = new ListItemGroup(MainActivity.getLastActivity());
                ((ListItemGroup) view).setListener(FullDialogGroups.this);
            }
            VkGroup item = (VkGroup) getItem(position);
            ((ListItemGroup) view).setGroup(item);
            return view;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listens to Data only while on screen, so a closed screen is not kept alive by it.
        Data.getInstance().addListener(this);
        AppUser user = Data.getInstance().getActiveUser();
        // Reloads only when the last groups update is more than 24 * 60 * 60 * 1000 = 86,400,000
        // ms old. A timestamp from 25 hours ago triggers refresh(false), while one from 23 hours
        // ago does not.
        if (user != null && System.currentTimeMillis() - user.getLastUpdateTimeGroups() > 24 * 60 * 60 * 1000) {
            refresh(false);
        }
        showTooltip(R.string.tooltip_groups);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the tooltip sets mToolTipView to null, so the next attach can show a fresh one.
        hideTooltip();
        Data.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }

    private void showTooltip(int textResourceId) {
        // Any tooltip still tracked in mToolTipView is removed first, so at most one tracked
        // tooltip exists.
        if (!Data.getInstance().isTooltipShowedGroups()) {
            hideTooltip();
            ToolTip toolTip = new ToolTip()
                    .withText(textResourceId)
                    .withColor(getResources().getColor(R.color.app_green))
                    .withTextColor(Color.WHITE)
                    .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW);
            // The tooltip is anchored to the refresh layout that holds the list.
            mToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, mRefreshLayout);
            mToolTipView.setInternal(true);
            mToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView tipView) {
                    // Only a tap marks the tooltip as seen in Data, so it is offered again on
                    // every attach until the user taps it.
                    Data.getInstance().setTooltipShowedGroups();
                }
            });
        }
    }

    private void hideTooltip() {
        if (mToolTipView != null) {
            mToolTipView.remove();
            mToolTipView = null;
        }
    }
}
