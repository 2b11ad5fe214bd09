package ru.obnevel.vk.design;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row of equally wide tabs, one per page of a {@link CustomTitleViewPagerAdapter}. Each tab is
 * the adapter's title view with the page title in its {@code android.R.id.text1}. The selected
 * tab's view is marked with {@link View#setSelected(boolean)}.
 */
public class TabLayout extends LinearLayout {

    /**
     * A tab's index in mTabs is its page position; populate adds tabs in page order, and
     * onPageSelected looks tabs up by that index.
     */
    private final ArrayList<Tab> mTabs = new ArrayList<>();
    private final ArrayList<OnTabSelectedListener> mListeners = new ArrayList<>();
    /**
     * Kept so that the next setOnTabSelectedListener call can take exactly this listener back out
     * of mListeners.
     */
    private OnTabSelectedListener mSetListener;
    private Tab mSelectedTab;
    private ViewPager mViewPager;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Builds the tabs from the pager's adapter and links both ways: the selected tab follows the
     * pager's page, and tapping a tab shows its page.
     */
    public void setupWithViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // Each call adds another page listener to the pager, and this method never removes one.
        viewPager.addOnPageChangeListener(new TabLayoutOnPageChangeListener(this));
        // The pager must already hold its adapter, and it must be a CustomTitleViewPagerAdapter;
        // otherwise the cast or getCount throws.
        populate((CustomTitleViewPagerAdapter) viewPager.getAdapter(), viewPager.getCurrentItem());
    }

    /**
     * Builds the tabs only; nothing links them to a pager. The tabs are not rebuilt when the
     * adapter's count changes later.
     */
    public void setTabsFromPagerAdapter(CustomTitleViewPagerAdapter adapter) {
        populate(adapter, 0);
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        mListeners.add(listener);
    }

    /**
     * Replaces the listener given by the previous call; those added with addOnTabSelectedListener
     * stay.
     */
    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        // Removes only the first occurrence, so a listener also added through
        // addOnTabSelectedListener is still notified once.
        mListeners.remove(mSetListener);
        mSetListener = listener;
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * The listeners set at this time are told of the first selection.
     */
    private void populate(CustomTitleViewPagerAdapter adapter, int selected) {
        // The old views, tabs and selection are dropped first, so the selectTab call below reports
        // a fresh selection rather than a reselection of a stale tab.
        removeAllViews();
        mTabs.clear();
        mSelectedTab = null;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View view = adapter.getPageTitleView(i);
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            // A title view without android.R.id.text1 keeps whatever text it already has.
            if (title != null) {
                title.setText(adapter.getPageTitle(i));
            }
            final Tab tab = new Tab(i, view);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab);
                    // The pager is null when only setTabsFromPagerAdapter was used. The tab is
                    // selected first, so the onPageSelected that setCurrentItem triggers finds it
                    // already selected and does nothing.
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(tab.getPosition());
                    }
                }
            });
            mTabs.add(tab);
            // Zero width with weight 1 gives every tab an equal share: 3 tabs across 360dp get
            // 120dp each.
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // When the index is at or past the count, for example with an empty adapter, no tab is
        // selected. A negative index would throw.
        if (selected < mTabs.size()) {
            selectTab(mTabs.get(selected));
        }
    }

    /**
     * Selecting the selected tab again reports it as reselected.
     */
    private void selectTab(Tab tab) {
        Tab previous = mSelectedTab;
        if (previous == tab) {
            // Each loop iterates over a copy, so a listener may add or remove listeners while it
            // is being told.
            for (OnTabSelectedListener listener : new ArrayList<>(mListeners)) {
                listener.onTabReselected(tab);
            }
            return;
        }
        mSelectedTab = tab;
        // Listeners always hear onTabUnselected for the old tab before onTabSelected for the new
        // one.
        if (previous != null) {
            previous.mView.setSelected(false);
            for (OnTabSelectedListener listener : new ArrayList<>(mListeners)) {
                listener.onTabUnselected(previous);
            }
        }
        tab.mView.setSelected(true);
        for (OnTabSelectedListener listener : new ArrayList<>(mListeners)) {
            listener.onTabSelected(tab);
        }
    }

    public static final class Tab {
        private final int mPosition;
        private final View mView;

        private Tab(int position, View view) {
            mPosition = position;
            mView = view;
        }

        public int getPosition() {
            return mPosition;
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    /**
     * Moves the selection to the tab of the selected page. A page without a tab is skipped.
     */
    public static class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final TabLayout mTabLayout;

        public TabLayoutOnPageChangeListener(TabLayout tabLayout) {
            mTabLayout = tabLayout;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // A pager with more pages than tabs leaves the selection where it is.
            if (position < mTabLayout.mTabs.size()) {
                Tab tab = mTabLayout.mTabs.get(position);
                // This skip keeps a page change that a tab tap caused from also being reported as
                // a reselection.
                if (tab != mTabLayout.mSelectedTab) {
                    mTabLayout.selectTab(tab);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * An adapter that also gives the view of each page's tab.
     */
    public abstract static class CustomTitleViewPagerAdapter extends PagerAdapter {
        /**
         * Called once for each page on every populate; the view it returns becomes that page's tab
         * and its click target.
         */
        public abstract View getPageTitleView(int position);
    }
}
