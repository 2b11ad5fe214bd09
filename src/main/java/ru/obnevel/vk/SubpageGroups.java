/*
 * Lists the active user's VK groups with pull-to-refresh and opens an add-to-group dialog for a
 * tapped group. updateData reads the groups from Data's active user and notifies ListAdapter; it
 * runs on construction, on user or group changes and after each refresh completes. A refresh
 * starts on a pull, from refreshData, or on attach when the groups were last updated more than a
 * day ago, and asks MainActivity to fetch the groups after a 500 ms delay.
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

import java.util.ArrayList;
import java.util.List;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.VkGroup;
import ru.obnevel.vk.views.SwipeRefreshLayout;

public class SubpageGroups extends FrameLayout
                           implements Data.Listener,
                                      ListItemGroup.Listener,
                                        MainActivity.Refreshable {
    private List<VkGroup> mItems;

    private SwipeRefreshLayout mRefreshLayout;
    private TextView mTextNoItems;
    private ListAdapter mListAdapter;
    private ListView mListView;

    public SubpageGroups(Context context) {
        super(context);
        FlurryHelper.logShowPage("Groups");

        LayoutInflater.from(context).inflate(R.layout.subpage_groups, this, true);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layoutRefresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        mTextNoItems = (TextView) findViewById(R.id.textNoItems);
        // Kept invisible until ListAdapter.getCount sees an assigned list.
        mTextNoItems.setTextColor(Color.TRANSPARENT);
        mTextNoItems.setTypeface(Font.getRegular());

        mListAdapter = new ListAdapter();

        mListView = (ListView) findViewById(R.id.listItems);
        mListView.setAdapter(mListAdapter);
        mListView.setEmptyView(mTextNoItems);

        Data.getInstance().addListener(this);
        updateData();
    }

    /**
     * fromUI marks a pull, which always proceeds; refreshes started from code are skipped while
     * the spinner is already running. The spinner is turned on inside the delayed task and off
     * only in the completion callback.
     */
    private void refresh(boolean fromUI) {
        if (fromUI || !mRefreshLayout.isRefreshing()) {
            AppUser user = Data.getInstance().getActiveUser();
            if (user != null) {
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
                // A pull has already started the spinner.
                mRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Data.getInstance().removeListener(this);
        super.finalize();
    }

    /**
     * Without an active user an empty list is used rather than null, so the empty view's message
     * becomes visible.
     */
    private void updateData() {
        AppUser user = Data.getInstance().getActiveUser();
        if (user != null) {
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
        updateData();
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
        // The dialog receives the tapped row's group and is pushed onto the last activity's view
        // stack.
        FullDialogAddToGroup dialog = new FullDialogAddToGroup(MainActivity.getLastActivity());
        dialog.setGroup(view.getGroup());
        MainActivity.getLastActivity().pushView(dialog);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppUser user = Data.getInstance().getActiveUser();
        // Stale after 24*60*60*1000 = 86,400,000 ms, one day, since the last group update.
        if (user != null && System.currentTimeMillis() - user.getLastUpdateTimeGroups() > 24*60*60*1000) {
            refresh(false);
        }
    }

    @Override
    public void refreshData() {
        refresh(false);
    }

    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int count = 0;
            if (mItems != null) {
                mTextNoItems.setTextColor(getContext().getResources().getColor(R.color.app_black));
                count = mItems.size();
            } else {
                mTextNoItems.setTextColor(Color.TRANSPARENT);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return mItems != null ? mItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemGroup view;
            if (convertView != null) {
                view = (ListItemGroup) convertView;
            } else {
                view = new ListItemGroup(MainActivity.getLastActivity());
                view.setListener(SubpageGroups.this);
            }
            VkGroup item = (VkGroup) getItem(position);
            view.setGroup(item);
            return view;
        }
    }
}
