/*
 * A full-screen list of the active user's orders, with pull-to-refresh, a back button and a coin
 * balance that opens the coin-purchase screen. Orders are fetched through ApiDataExchange into
 * mItems, and the inner ListAdapter draws each one with a ListItemOrder row. Attaching to the
 * window registers with Data and starts a fetch, and detaching unregisters. A fetch result, or an
 * empty list on error, replaces mItems and notifies the adapter. User switches trigger a new
 * fetch, and account changes update the balance.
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

import ru.obnevel.vk.data.ApiDataExchange;
import ru.obnevel.vk.data.ApiRequest;
import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.RlOrder;
import ru.obnevel.vk.views.SwipeRefreshLayout;

public class FullDialogMyOrders extends FrameLayout implements Data.Listener, ListItemOrder.Listener{
    private ListAdapter                         mListAdapter;
    private ListView                            mListView;
    /**
     * Null means no fetch has finished yet, so the adapter reports zero rows and keeps the
     * empty-list text invisible. After an error the field holds an empty list, so the empty-list
     * text shows.
     */
    private List<RlOrder>                mItems;
    private TextView                            mTextNoItems;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView                            mTextTitle;
    private View                                mButtonBack;
    private TextView                            mTextCoins;

    public FullDialogMyOrders(Context context) {
        super(context);
        FlurryHelper.logShowPage("MyOrders");
        LayoutInflater.from(context).inflate(R.layout.full_dialog_my_orders, this, true);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layoutRefresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        mTextNoItems = (TextView) findViewById(R.id.textNoItems);
        // Transparent at first so the empty view shows nothing before the first load; getCount
        // sets the real colour.
        mTextNoItems.setTextColor(Color.TRANSPARENT);
        mTextNoItems.setTypeface(Font.getRegular());
        mListAdapter = new ListAdapter();
        mListView = (ListView) findViewById(R.id.listItems);
        mListView.setAdapter(mListAdapter);
        // Whenever the adapter count is zero, the ListView shows mTextNoItems in place of the
        // rows.
        mListView.setEmptyView(mTextNoItems);

        mTextTitle = (TextView) findViewById(R.id.textTitle);
        mTextTitle.setTypeface(Font.getRegular());
        mButtonBack = findViewById(R.id.buttonBack);
        mButtonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getLastActivity().popView();
            }
        });
        mTextCoins = (TextView) findViewById(R.id.textCoins);
        mTextCoins.setTypeface(Font.getRegular());
        mTextCoins.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FullDialogBuyCoins fullDialog = new FullDialogBuyCoins(MainActivity.getLastActivity());
                MainActivity.getLastActivity().pushView(fullDialog);
            }
        });

        updateData();
        updateCoins();
    }

    /**
     * With fromUI false, for example on attach, the call is skipped if a refresh is already
     * spinning. With fromUI true, for a pull or a user switch, it always proceeds. The user is
     * captured now, so the request is for this user even if another becomes active during the 500
     * ms delay. The spinner is set and the request made inside the posted runnable on the UI
     * thread.
     */
    private void refresh(boolean fromUI) {
        if (!fromUI && mRefreshLayout.isRefreshing())
            return;
        final AppUser user = Data.getInstance().getActiveUser();
        if (user != null) {
            mRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRefreshLayout.setRefreshing(true);
                    ApiDataExchange.asyncGetUserOrders(user,
                            new ApiDataExchange.Completer<List<RlOrder>>() {
                                @Override
                                public void onResult(List<RlOrder> result) {
                                    // The result replaces the whole list; a null result would
                                    // return the adapter to the not-yet-loaded state.
                                    mItems = result;
                                    updateData();
                                    mRefreshLayout.setRefreshing(false);
                                }

                                @Override
                                public void onError(ApiRequest.Error error) {
                                    // An empty list, unlike null, makes the empty-list text
                                    // visible after a failed fetch.
                                    mItems = new ArrayList<>();
                                    updateData();
                                    mRefreshLayout.setRefreshing(false);
                                }
                            }
                    );
                }
            }, 500);
        } else {
            // A pull has already started the spinner.
            mRefreshLayout.setRefreshing(false);
        }
    }
    @Override
    protected void finalize() throws Throwable {
        Data.getInstance().removeListener(this);
        super.finalize();
    }

    private void updateData() {
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * getCount also sets the empty-list text colour on every call, so the text's visibility
     * follows the loaded state whenever the ListView asks for the row count.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // the empty-list text stays hidden until the first load completes
            if (mItems != null) {
                mTextNoItems.setTextColor(getContext().getResources().getColor(R.color.app_black));
                return mItems.size();
            } else {
                mTextNoItems.setTextColor(Color.TRANSPARENT);
                return 0;
            }
        }
        @Override
        public Object getItem(int position) {
            // Returns null only before any load, and then the count is zero, so the ListView
            // requests no rows.
            return mItems != null ? mItems.get(position) : null;
        }
        @Override
        public long getItemId(int position) {
            // Ids are row positions, so they do not stay attached to an order across reloads.
            return position;
        }
        @Override
        public View getView(int position, final View convertView, ViewGroup parent) {
            ListItemOrder itemView;
            // A recycled row already got its listener when it was first created, so only new rows
            // call setListener.
            if (convertView != null) {
                itemView = (ListItemOrder)convertView;
            } else {
                itemView = new ListItemOrder(MainActivity.getLastActivity());
                itemView.setListener(FullDialogMyOrders.this);
            }
            RlOrder order = (RlOrder)getItem(position);
            itemView.setOrder(order);
            return itemView;
        }
    }

    @Override
    public void onChangedUsers() {

    }

    @Override
    public void onChangedCurrentUser() {
        // The new user's orders are fetched, even while an earlier fetch runs.
        updateData();
        updateCoins();
        refresh(true);
    }

    @Override
    public void onChangedPhotos(AppUser user) {

    }

    @Override
    public void onChangedFriends(AppUser user) {
        // Only redraws the rows from the current mItems; no new fetch is made.
        updateData();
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

    @Override
    public void onSelected(ListItemOrder view) {

    }

    /**
     * Listens to Data only while on screen, so a closed dialog is not kept alive by it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Data.getInstance().addListener(this);
        // Passes false so a refresh that is already running is not started a second time.
        refresh(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        Data.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }
    /**
     * Shows the active user's balance, or clears the label and makes it INVISIBLE when there is no
     * active user.
     */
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

    @Override
    public void onChangedSettings() {

    }


}
