/*
 * Shows the active user's guests in three grids (all, male and female), each a page of a ViewPager
 * tied to a TabLayout. The constructor builds one GridAdapter per sex over item lists that
 * updateData pulls from the active AppUser. It also registers the page with the shared Data
 * instance, so changes to guests, the current user or the rl-user reload the lists or the show-all
 * flag. While that flag is off, each grid shows at most four cells and the fourth gets a marker. A
 * GridItemGuest tap runs a coin check and a confirm dialog before asking the activity to show all
 * guests.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.VkGuest;
import ru.obnevel.vk.design.TabLayout;
import ru.obnevel.vk.views.SwipeRefreshLayout;

public class PageGuests extends FrameLayout implements GridItemPhoto.Listener, Data.Listener, MainActivity.Refreshable, GridItemGuest.Listener {

	/**
	 * One adapter per sex. Each reads its list through listForSex on every call, so replacing the
	 * item fields and notifying is enough to reload a grid.
	 */
	private GridAdapter mGridAdapterAll;
	private GridAdapter mGridAdapterMale;
	private GridAdapter mGridAdapterFemale;
	
	/**
	 * Built once in the constructor and kept for the life of the page; the pager adds and removes
	 * these same instances rather than creating new ones.
	 */
	private GridView mGridViewAll;
	private GridView mGridViewMale;
	private GridView mGridViewFemale;
	private ViewPager mViewPager;
	private TabLayout mTabs;
	private SwipeRefreshLayout mRefreshLayout;
	
	/**
	 * Builds a grid with a transparent selector and 5dp gaps between cells in both directions; the
	 * column count is set later, in onLayout.
	 */
	private GridView makeGridView() {
		GridView view = new GridView(getContext());
		view.setSelector(new ColorDrawable(0x0));
		int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		view.setHorizontalSpacing(spacing);
		view.setVerticalSpacing(spacing);
		return view;
	}
	
	public PageGuests(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.page_guests, this);
		Resources res = getResources();

		// The adapters must exist before updateData runs at the end of the constructor, because it
		// notifies them; until then the item lists are null and every adapter reports zero items.
		mGridAdapterAll = new GridAdapter(Data.Sex.All);
		mGridAdapterMale = new GridAdapter(Data.Sex.Male);
		mGridAdapterFemale = new GridAdapter(Data.Sex.Female);
		
		mGridViewAll = makeGridView();
		mGridViewAll.setAdapter(mGridAdapterAll);
		
		mGridViewMale = makeGridView();
		mGridViewMale.setAdapter(mGridAdapterMale);
		
		mGridViewFemale = makeGridView();
		mGridViewFemale.setAdapter(mGridAdapterFemale);
		
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		// Three fixed pages, positions 0, 1 and 2, for all, male and female; the tab titles and
		// the analytics labels below use the same order.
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
					return res.getText(R.string.sex_guests_all); 
				case 1:
					return res.getText(R.string.sex_guests_male);
				case 2:
					return res.getText(R.string.sex_guests_female);
				}
				return null;
			}
			
			@Override
			public View getPageTitleView(int position) {
				// Inflated with the tab layout as parent only to get its layout params; the false
				// argument leaves it unattached.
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
				View child = null;
				// A position outside 0 to 2 leaves child null, so nothing is added to the
				// container and null is returned.
				switch (position) {
				case 0:
					child = mGridViewAll;
					break;
				case 1:
					child = mGridViewMale;
					break;
				case 2:
					child = mGridViewFemale;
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
				// Reports which filter tab was picked, using the same position order as the pages.
				int position = tab.getPosition();
				if (position == 0) {
					FlurryHelper.logGuestsFilterTab("all");
				} else if (position == 1) {
					FlurryHelper.logGuestsFilterTab("male");
				} else if (position == 2) {
					FlurryHelper.logGuestsFilterTab("female");
				}
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		mTabs.setupWithViewPager(mViewPager);

		// From here on, data changes reach this page; the listener is removed again in
		// onDetachedFromWindow and in finalize.
		Data.getInstance().addListener(this);
		
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layoutRefresh);
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The pull gesture passes true so that refresh does not skip it because of the
				// already-refreshing check.
				refresh(true);
			}
		});
		
		// Fills the lists first, then reads the show-all flag; both steps notify the adapters.
		updateData();
		updateShowAll();
	}

	/**
	 * A page leaves its window only when the activity is destroyed, so it stops listening then.
	 */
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
	public void refreshData() {
		refresh(false);
	}

	/**
	 * With forceRefresh false, an update is not started while the spinner already shows one. The
	 * spinner is turned on before vkUpdateGuests and cleared in its completion callback; with no
	 * activity available it is cleared at once so it cannot keep spinning.
	 */
	private void refresh(boolean forceRefresh) {
		if (!forceRefresh && mRefreshLayout.isRefreshing()) {
			return;
		}
		MainActivity activity = MainActivity.getLastActivity(); 
		if (activity != null) {
			mRefreshLayout.setRefreshing(true);
			activity.vkUpdateGuests(new MainActivity.OnUpdateListener() {
				@Override
				public void onCompleted() {
					mRefreshLayout.setRefreshing(false);
				}
			});
		} else {
			mRefreshLayout.setRefreshing(false);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Columns are the number of whole 160dp cells that fit in the width. At density 3, a
		// 1080px-wide page gives 1080 / 480 = 2.25, truncated to 2. All three grids share the same
		// count.
		float photoSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
		int numColumns = (int) (getWidth() / photoSize);
		mGridViewMale.setNumColumns(numColumns);
		mGridViewFemale.setNumColumns(numColumns);
		mGridViewAll.setNumColumns(numColumns);
	}
	
	/**
	 * Any sex other than the three handled here gives null, which the adapter treats as an empty
	 * list.
	 */
	private List<VkGuest> listForSex(Data.Sex sex) {
		return (sex == Data.Sex.Male) ? itemsMale : (sex == Data.Sex.Female) ? itemsFemale : (sex == Data.Sex.All) ? itemsAll : null;
	}
	
	public class GridAdapter extends BaseAdapter {
		private Data.Sex mSex;
		public GridAdapter(Data.Sex sex) {
			super();
			mSex = sex;
		}

		@Override
		public int getCount() {
			List<VkGuest> list = listForSex(mSex);
			int count = 0;
			if (list != null) {
				count = list.size();
				// While show-all is off, lists longer than three are cut to four cells: 10 guests
				// show 4, 4 guests stay 4, and 3 guests show 3.
				if (!mShowAll && count > 3) {
					count = 4;
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			List<VkGuest> list = listForSex(mSex);
			return list != null ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			GridItemGuest view;
			// Reuses a recycled GridItemGuest. Otherwise a new one is created with the last
			// activity as context and this page as its listener, so onTap reaches this class.
			if (convertView != null && convertView instanceof GridItemGuest) {
				view = (GridItemGuest) convertView;
			} else {
				view = new GridItemGuest(MainActivity.getLastActivity());
				view.setListener(PageGuests.this);
			}
			// The second argument is true only for the fourth cell, at position 3, and only while
			// show-all is off.
			view.setGuest((VkGuest) item, !mShowAll && position == 3);
			return view;
		}
	}
	
	@Override
	public void onAddLikes(GridItemPhoto view) {
		// Opens the add-likes dialog for the tapped photo by passing it to pushView on the last
		// activity.
		FullDialogAddLikes dialog = new FullDialogAddLikes(MainActivity.getLastActivity());
		dialog.setPhoto(view.getPhoto());
		MainActivity.getLastActivity().pushView(dialog);
	}
	
	private List<VkGuest> itemsAll;
	private List<VkGuest> itemsMale;
	private List<VkGuest> itemsFemale;
	private boolean mShowAll;

	/**
	 * With no active user the lists become empty rather than null, so every adapter shows zero
	 * items.
	 */
	private void updateData() {
		AppUser user = Data.getInstance().getActiveUser();
		if (user != null) {
			itemsMale = user.getGuests(Data.Sex.Male);
			itemsFemale = user.getGuests(Data.Sex.Female);
			itemsAll = user.getGuests(Data.Sex.All);
		} else {
			itemsMale = new ArrayList<VkGuest>();
			itemsFemale = new ArrayList<VkGuest>();
			itemsAll = new ArrayList<VkGuest>();
		}
		
		mGridAdapterMale.notifyDataSetChanged();
		mGridAdapterFemale.notifyDataSetChanged();
		mGridAdapterAll.notifyDataSetChanged();
	}
	
	/**
	 * The adapters are notified only when the flag changes. mShowAll starts false, so with no user
	 * nothing is redrawn.
	 */
	private void updateShowAll() {
		AppUser user = Data.getInstance().getActiveUser();
		boolean showAll = false;
		if (user != null) {
			showAll = user.getRlUser().isShowAllGuests();
		}
		
		if (mShowAll != showAll) {
			mShowAll = showAll;
			mGridAdapterMale.notifyDataSetChanged();
			mGridAdapterFemale.notifyDataSetChanged();
			mGridAdapterAll.notifyDataSetChanged();
		}
	}

	@Override
	public void onChangedUsers() {
	}

	@Override
	public void onChangedCurrentUser() {
		// A new current user means new guest lists and possibly a different show-all flag, so both
		// are reloaded.
		updateData();
		updateShowAll();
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
		updateShowAll();
	}

	@Override
	public void onChangedGuests(AppUser user) {
		updateData();
	}

	@Override
	public void onChangedLikers(AppUser user) {
	}

	@Override
	public void onChangedSettings() {
	}

	@Override
	public void onTap(GridItemGuest view) {
		// Nothing happens without an active user. The activity checks the coins against the user's
		// all-guests price. Only when it reports enough coins is a confirm dialog shown, with that
		// price in its message. Only the second button, index 1, asks the activity to show all
		// guests.
		final AppUser user = Data.getInstance().getActiveUser();
		if (user != null) {
			MainActivity.getLastActivity().checkCoinsForGuests(user.getRlUser().getAllGuestsPrice(), new MainActivity.OnCheckListener() {
				@Override
				public void onCompleted(boolean hasCoins) {
					if (hasCoins) {
						String message = getContext().getResources().getString(R.string.show_all_guests_prepare_message, user.getRlUser().getAllGuestsPrice());
						DialogTwoButtons dialog = new DialogTwoButtons(getContext());
						dialog.setMessage(message);
						dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
						dialog.setButtons(R.string.dialog_button_cancel, R.string.dialog_button_continue);
						dialog.setListener(new DialogTwoButtons.Listener() {
							@Override
							public boolean onButtonClick(DialogTwoButtons dialog, int index) {
								if (index == 1) {
									MainActivity.getLastActivity().showAllGuests(user);
								}
								return true;
							}
						});
						dialog.show();
					}
				}
			});
		}
	}
}
