/*
 * Hosts the promotion screen: a ViewPager with three subpages for photos, followers and groups,
 * tied to a TabLayout. Selecting the followers or groups tab shows a hint tooltip on that subpage
 * until the user clicks it. Whether a hint was clicked is tracked through flags on the shared Data
 * instance. Selecting the first tab removes any hint on screen. refreshData passes the refresh on
 * to all three subpages.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.design.TabLayout;

public class PagePromotion extends FrameLayout implements MainActivity.Refreshable {

	private ViewPager mViewPager;
	private TabLayout mTabs;
	private SubpagePhotos mPagePhotos;
	private SubpageFollowers mPageFollowers;
	private SubpageGroups mPageGroups;

	/**
	 * The tooltip currently on screen, or null; at most one is kept, because every show first
	 * calls hideTooltip.
	 */
	private ToolTipView mToolTipView;
	/**
	 * The layout this page shows its tooltips in.
	 */
	private ToolTipRelativeLayout mToolTipFrameLayout;
	
	public PagePromotion(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.page_promotion, this);		
		final Resources res = getResources();
		
		mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipframelayout);
		
		// The subpages are built once and reused; the pager adds and removes these same instances.
		mPagePhotos = new SubpagePhotos(context);
		mPageFollowers = new SubpageFollowers(context);
		mPageGroups = new SubpageGroups(context);
		
		mViewPager = (ViewPager) findViewById(R.id.viewPager);		
		mViewPager.setAdapter(new TabLayout.CustomTitleViewPagerAdapter() {
			
			@Override
			public int getCount() {
				return 3;
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return object == view;
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
				switch (position) {
				case 0:
					return res.getText(R.string.promotion_tab_likes); 
				case 1:
					return res.getText(R.string.promotion_tab_followers);
				case 2:
					return res.getText(R.string.promotion_tab_groups);
				}
				return null;
			}
			
			@Override
			public View getPageTitleView(int position) {
				View view = LayoutInflater.from(getContext()).inflate(R.layout.top_tab_indicator, mTabs, false);
				TextView label = (TextView) view.findViewById(android.R.id.text1);
				label.setTypeface(Font.getRegular());
				AnimatedFrameLayout backgroundFrame = (AnimatedFrameLayout) view.findViewById(R.id.animatedBackground);
				backgroundFrame.setBackgroundTapedColor(res.getColor(R.color.tabs_item_selected));
				backgroundFrame.setCircleColor(res.getColor(R.color.tabs_item_unselected));
				return view;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// An out-of-range position adds nothing and returns null.
				View child = null;
				switch (position) {
				case 0:
					child = mPagePhotos;
					break;
				case 1:
					child = mPageFollowers;
					break;
				case 2:
					child = mPageGroups;
					break;
				}
				if (child != null) {
					child.setTag(position);
					container.addView(child);
				}
				return child;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		
		mTabs = (TabLayout) findViewById(R.id.tabs);
		mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// The first tab has no tooltip and hides the one shown; the second and third show
				// their own hint.
				int position = tab.getPosition();
				if (position == 0) {
					hideTooltip();
				}
				if (position == 1) {
					showTooltipForView(mPageFollowers, R.string.tooltip_add_followers);
				}
				if (position == 2) {
					showTooltipForView(mPageGroups, R.string.tooltip_groups);
				}
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		mTabs.setupWithViewPager(mViewPager);
	}
	
	@Override
	public void refreshData() {
		// Refreshes every subpage, not only the one on screen.
		mPagePhotos.refreshData();
		mPageFollowers.refreshData();
		mPageGroups.refreshData();
	}

	private void showTooltipForView(final View view, int messageKey) {
		hideTooltip();
		// The tooltip is built before it is known whether it will be shown: app green background,
		// white text, animated out from the target view.
		ToolTip toolTip = new ToolTip()
				.withText(messageKey)
				.withColor(getResources().getColor(R.color.app_green))
				.withTextColor(Color.WHITE)
				.withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW);
		if (view != null) {
			boolean showTooltip = true;
			// A hint is skipped once its flag in Data is set. Only clicking the tooltip below sets
			// the flag, so selecting the tab again keeps showing the hint until it is clicked.
			if (view == mPageFollowers && Data.getInstance().isTooltipShowedAddFollowers()) {
				showTooltip = false;
			}
			if (view == mPageGroups && Data.getInstance().isTooltipShowedGroups()) {
				showTooltip = false;
			}
			if (showTooltip) {
				// Kept in mToolTipView so that hideTooltip can remove it on the next tab change.
				mToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, view);
				mToolTipView.setInternal(true);
				mToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
					@Override
					public void onToolTipViewClicked(ToolTipView tooltipView) {
						if (view == mPageFollowers) {
							Data.getInstance().setTooltipShowedAddFollowers();
						}
						if (view == mPageGroups) {
							Data.getInstance().setTooltipShowedGroups();
						}
					}
				});
			}
		}
	}
	
	private void hideTooltip() {
		// Clearing the field after removal makes a second call do nothing.
		if (mToolTipView != null) {
			mToolTipView.remove();
			mToolTipView = null;
		}
	}
}
