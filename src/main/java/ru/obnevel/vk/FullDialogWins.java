/*
 * Lists one row per ApiParams.Type and opens a task page for the chosen type. It keeps one current
 * FullDialogTasks for each of Like, Fun and Group and reuses it on later selections. When a page
 * is replaced by its successor, it reports this through onNextPage, and this class stores the
 * successor, so the next selection resumes at the newest task. A change of active user drops all
 * stored pages. The coin balance follows Data changes while the view is attached.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.obnevel.vk.data.ApiParams;
import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;

public class FullDialogWins extends FrameLayout implements ListItemWins.Listener, FullDialogTasks.Listener, Data.Listener {
    private final Resources mResources;
    private TextView mTextTitle;
    private View mButtonBack;
    private TextView mTextCoins;
    private ListAdapter mListAdapter;
    private ListView mListView;
    /**
     * Current page per type. Each is null until its type is first selected, and again after a user
     * change.
     */
    private FullDialogTasks mDialogLike;
    private FullDialogTasks mDialogFun;
    private FullDialogTasks mDialogGroup;
    public FullDialogWins(Context context) {
        super(context);

        FlurryHelper.logShowPage("PromoCode");

        mResources = context.getResources();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.full_dialog_wins, this, true);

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
                FullDialogBuyCoins dialog = new FullDialogBuyCoins(MainActivity.getLastActivity());
                MainActivity.getLastActivity().pushView(dialog);
            }
        });

        mListAdapter = new ListAdapter();
        mListView = (ListView)findViewById(R.id.listItems);
        mListView.setAdapter(mListAdapter);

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
        Data.getInstance().removeListener(this);
        super.finalize();
    }

    @Override
    public void onChangedSettings() {

    }

    private class ListAdapter extends BaseAdapter {
        public int getCount() {
            // One row per enum constant in declaration order, so a position maps straight to
            // values()[position].
            return ApiParams.Type.values().length;
        }

        public Object getItem(int position) {
            return ApiParams.Type.values()[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemWins view;

            // Recycled rows keep the listener set when they were created; only the type is bound
            // again.
            if (convertView != null) {
                view = (ListItemWins) convertView;
            }
            else {
                view = new ListItemWins(MainActivity.getLastActivity());
                view.setListener(FullDialogWins.this);
            }

            ApiParams.Type item = (ApiParams.Type) getItem(position);
            view.setType(item);

            return view;
        }
    }

    @Override
    public void onSelected(ListItemWins view) {

        FlurryHelper.logShowPage("Tasks");

        // Any type other than Like, Fun or Group only logs the event and opens nothing.
        if (view.getType() == ApiParams.Type.Like) {
            // Built once and then reused. setType starts the fetch before the page is pushed; if
            // that fetch fails before attach, onAttachedToWindow runs it again.
            if (mDialogLike == null) {
                mDialogLike = new FullDialogTasks(MainActivity.getLastActivity());
                mDialogLike.setType(ApiParams.Type.Like);
                mDialogLike.setListener(this);
            }
            MainActivity.getLastActivity().pushView(mDialogLike);
        }
        else if (view.getType() == ApiParams.Type.Fun) {
            if (mDialogFun == null) {
                mDialogFun = new FullDialogTasks(MainActivity.getLastActivity());
                mDialogFun.setType(ApiParams.Type.Fun);
                mDialogFun.setListener(this);
            }
            MainActivity.getLastActivity().pushView(mDialogFun);
        }
        else if (view.getType() == ApiParams.Type.Group) {
            if (mDialogGroup == null) {
                mDialogGroup = new FullDialogTasks(MainActivity.getLastActivity());
                mDialogGroup.setType(ApiParams.Type.Group);
                mDialogGroup.setListener(this);
            }
            MainActivity.getLastActivity().pushView(mDialogGroup);
        }
    }

    @Override
    public void onNextPage(FullDialogTasks current, FullDialogTasks next) {
        // Matches by identity. A page no longer stored here, for example after
        // onChangedCurrentUser cleared the fields, is ignored. The successor gets this class as
        // its listener, so the chain keeps reporting.
        if (current == mDialogLike) {
            mDialogLike = next;
            mDialogLike.setListener(this);
        }
        else if (current == mDialogFun) {
            mDialogFun = next;
            mDialogFun.setListener(this);
        }
        else if (current == mDialogGroup) {
            mDialogGroup = next;
            mDialogGroup.setListener(this);
        }
    }

    @Override
    public void onChangedUsers() {

    }

    /**
     * Dropping the stored pages forces new ones on the next selection. Each task page fetches for
     * the user who was active when its fetch ran. The balance shown becomes the new user's.
     */
    @Override
    public void onChangedCurrentUser() {
        mDialogLike = null;
        mDialogFun = null;
        mDialogGroup = null;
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
            // With no active user the field is emptied and hidden, and INVISIBLE keeps its layout
            // space.
            mTextCoins.setText("" + user.getRlUser().getBalance());
            mTextCoins.setVisibility(VISIBLE);
        }
        else {
            mTextCoins.setText("");
            mTextCoins.setVisibility(INVISIBLE);
        }
    }
}
