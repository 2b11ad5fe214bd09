/*
 * Screen listing coin packs for purchase, with one extra trailing row that leads to the share
 * screen. The pack list comes from ItemCoins for the payment mode in the current settings. When
 * Interkassa is off, or settings are missing, a refresh first asks the activity to update billing
 * products; otherwise ItemCoins rebuilds its list from the settings directly. mSettings is read by
 * refresh, updateData and onSelected, so the list stays empty until settings arrive. While
 * attached, the screen listens to Data for balance and settings changes and to ItemCoins for list
 * changes.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ItemCoins;
import ru.obnevel.vk.data.RlSettings;
import ru.obnevel.vk.views.SwipeRefreshLayout;

public class FullDialogBuyCoins extends FrameLayout implements Data.Listener, ItemCoins.Listener, ListItemCoins.Listener {
    private View mButtonBack;
    private TextView mTextTitle;
    private TextView mTextCoins;

    private ListAdapter mListAdapter;
    private ListView mListView;
    private List<ItemCoins> mItems;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Settings that choose the payment mode. While this is null, updateData leaves the list as it
     * was.
     */
    private RlSettings mSettings;

    public FullDialogBuyCoins(Context context) {
        super(context);
        FlurryHelper.logShowPage("BuyCoins");
        LayoutInflater.from(context).inflate(R.layout.full_dialog_buy_coins, this, true);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layoutRefresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        mListAdapter = new ListAdapter();
        mListView = (ListView) findViewById(R.id.listItems);
        mListView.setAdapter(mListAdapter);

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

            }
        });
        updateData();
        updateCoins();
        // Settings are read now by calling the listener method directly, because Data listening
        // begins only on attach. That call also schedules a refresh.
        onChangedSettings();
        refresh(false);
    }

    private void refresh(boolean imd) {
        // A pull (imd true) always schedules a run, while other callers are skipped if the spinner
        // is showing. The work starts 500 ms later and reads mSettings at that time, not when it
        // was scheduled.
        if (imd || (!mRefreshLayout.isRefreshing())) {
            mRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Null settings are treated like billing mode. Billing mode is asynchronous,
                    // so the spinner stays on until the activity calls onCompleted. In Interkassa
                    // mode the list is rebuilt in place and the spinner is cleared at once.
                    if (mSettings == null || !mSettings.isUseInterkassa()) {
                        mRefreshLayout.setRefreshing(true);
                        MainActivity.getLastActivity().billingUpdateProducts(new MainActivity.OnUpdateListener() {
                            @Override
                            public void onCompleted() {
                                updateData();
                                mRefreshLayout.setRefreshing(false);
                            }
                        });
                    } else {
                        ItemCoins.updateList(mSettings);
                        updateData();
                        mRefreshLayout.setRefreshing(false);
                    }
                }
            }, 500);

        }
    }

    /**
     * Listens to Data and ItemCoins only while on screen, so a closed dialog is not kept alive by
     * them.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Data.getInstance().addListener(this);
        ItemCoins.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        ItemCoins.removeListener(this);
        Data.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void finalize() throws Throwable {
        ItemCoins.removeListener(this);
        Data.getInstance().removeListener(this);
        super.finalize();
    }

    private void updateData() {
        if (mSettings != null) {
            // The list returned depends on the mode, so a mode change in settings needs another
            // call here.
            mItems = ItemCoins.getList(mSettings.isUseInterkassa());
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onChangedList() {
        updateData();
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

    @Override
    public void onChangedSettings() {
        RlSettings settings = Data.getInstance().getSettings();
        // Every branch stores the new settings and calls refresh(false). A null result from Data
        // also clears mSettings, after which updateData stops updating the list.
        if (mSettings != null && settings != null) {
            if (mSettings.isUseInterkassa() != settings.isUseInterkassa()) {
                mSettings = settings;
                refresh(false);
            } else {
                mSettings = settings;
                refresh(false);
            }
        } else {
            mSettings = settings;
            refresh(false);
        }
    }

    @Override
    public void onSelected(ListItemCoins view) {
        ItemCoins item = view.getItem();
        // With Interkassa a pack opens the payment screen. Otherwise it starts a billing purchase.
        // The extra row, whose item is null, opens the share screen in both cases.
        if (mSettings != null && mSettings.isUseInterkassa() && item != null) {
            FullDialogInterkassa dialog = new FullDialogInterkassa(MainActivity.getLastActivity());
            dialog.setItem(item.getItem());
            MainActivity.getLastActivity().pushView(dialog);
        } else {
            if (item != null) {
                MainActivity.getLastActivity().billingStartPurchase(view.getItem());
            } else {
                FullDialogShare dialog = new FullDialogShare(getContext());
                MainActivity.getLastActivity().pushView(dialog);
            }
        }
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
            // Adds one row beyond the packs, so 4 packs give 5 rows. There are no rows at all
            // before the first updateData that has settings.
            return (mItems != null) ? mItems.size() + 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the last pack return null. That null marks the trailing share row
            // both in the row view and in onSelected.
            return (mItems != null && position < mItems.size()) ? mItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view != null) {
                // Reuses a recycled row, or creates one and sets this screen as its listener.
                // setItem then rebinds the row, passing null for the last one.
                view = (ListItemCoins) view;
            } else {
                view = new ListItemCoins(parent.getContext());
                ((ListItemCoins) view).setListener(FullDialogBuyCoins.this);
            }
            ((ListItemCoins) view).setItem((ItemCoins) getItem(position));
            return view;
        }
    }
}
