/*
 * Shows a full-screen view for ordering followers, paid with coins, either for the signed-in user
 * or for one of their friends. A ViewPager holds the user's own order settings, the friends list
 * and, only while a friend is chosen, a third order settings page. setState moves between these
 * three states and adds or removes that third page. The header shows whichever VkUser is selected,
 * with its photo fetched through ImageLoader. Data callbacks, registered while attached, refresh
 * the user, the friends list, the coin balance and the minimum order. Both order settings views
 * report to onCreateOrder, which asks for confirmation before placing the order.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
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

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.List;

import ru.obnevel.vk.data.ApiParams;
import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.RlSettings;
import ru.obnevel.vk.data.VkUser;
import ru.obnevel.vk.design.TabLayout;
import ru.obnevel.vk.views.RoundedImageView;

public class FullDialogAddFollowers extends FrameLayout implements Data.Listener, ImageLoader.Completer, 
	ListItemFollower.Listener, ViewOrderSettings3.CreateOrderListener {
	
	private final Resources mResources;
	private ToolTipRelativeLayout mToolTipFrameLayout;
	private ToolTipView mToolTipView;
	private TextView mTextTitle;
	private View mButtonBack;
	private TextView mTextCoins;
	private ViewOrderSettings3 mViewOrderSettingsSelf;
	private ViewOrderSettings3 mViewOrderSettingsFriend;
	private ViewPager mViewPager;
	private CustomPagerAdapter mPageAdapter;
	private TabLayout mTabs;
	private ImageView mImagePhoto;
	private TextView mTextName;
	private TextView mTextCount;
	private TextView mTextRating;
	
	private ViewGroup mPageOrderSettingsSelf;
	private ViewGroup mPageOrderSettingsFriend;	
	private ListView mFriendsListView;
	private ListAdapter mListAdapter;
	
	/**
	 * mUser is the active account and mSelectedUser the profile shown in the header and targeted
	 * by orders; mFollowers is the friends list that ListAdapter renders.
	 */
	private AppUser mUser;
	private List<VkUser> mFollowers;
	private VkUser mSelectedUser;
	
	/**
	 * Null until the first setState call. setState compares against it, so a request for the
	 * current state does nothing.
	 */
	private State mState;

	/**
	 * Both order settings pages and the friends list are built once here and later handed to the
	 * pager by CustomPagerAdapter, so their contents survive when a page is removed and re-added.
	 */
	public FullDialogAddFollowers(Context context) {
		super(context);
		
		FlurryHelper.logShowPage("AddSubscribers");
		
		mResources = context.getResources();		
		LayoutInflater.from(context).inflate(R.layout.full_dialog_add_followers, this, true);

		mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipframelayout);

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
		// A transparent selector, so tapping a row shows no highlight.
		mFriendsListView.setSelector(new ColorDrawable(0));
		mFriendsListView.setAdapter(mListAdapter);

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
		
		mPageAdapter = new CustomPagerAdapter();
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setAdapter(mPageAdapter);
		
        mTabs = (TabLayout) findViewById(R.id.tabs);
        mTabs.setTabsFromPagerAdapter(mPageAdapter);
		
		// The friend settings page (position 2) has no tab of its own
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs) {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (position != 2) {
					super.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (position != 2) {
					super.onPageSelected(position);
				}
			}
		});
	    mTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Switching tabs always drops a chosen friend: the header goes back to the own
				// user before the state changes.
				if (!isSelf()) {
					mSelectedUser = mUser.getVkUser();
					updateHeader();
				}
				setState(tab.getPosition() == 0 ? State.SelfSettings : State.FriendsList, true);
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// Reselecting the friends tab while a friend's settings are open also leads back
				// to the list.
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
		
		// Runs after all views are assigned, because updateData calls updateHeader and setState,
		// which use the header views and the pager.
		updateMinOrder();
		updateData();		
		updateCoins();
	}

	/**
	 * Fallback removal of the Data listener in case the view is collected without being detached.
	 */
	@Override
	protected void finalize() throws Throwable {
		Data.getInstance().removeListener(this);
		super.finalize();
	}
	
	/**
	 * Opens the dialog for a given user without animation. For a friend it first passes through
	 * FriendsList on page 1. Because setState ignores a request for the current state, this makes
	 * sure the final setState(FriendSettings) is a real change even if a friend page was already
	 * open.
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
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Listens to Data only while on screen, so a closed dialog is not kept alive by it.
		Data.getInstance().addListener(this);
		showTooltipForView(mViewOrderSettingsSelf, R.string.tooltip_add_followers);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		hideTooltip();
		Data.getInstance().removeListener(this);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Removes any tooltip already shown, so at most one exists; with a null view nothing new is
	 * shown.
	 */
	private void showTooltipForView(View view, int text) {
		hideTooltip();
		
		ToolTip toolTip = new ToolTip()
			.withText(text)
			.withColor(getResources().getColor(R.color.app_green))
			.withTextColor(Color.WHITE)
			.withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW);
		
		if (view != null) {
			mToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, view);
			mToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {			
				@Override
				public void onToolTipViewClicked(ToolTipView toolTipView) {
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
	
	/**
	 * For the own user the friends count is the loaded list size minus one, so 11 entries show 10
	 * (ListAdapter marks the own row with setMe). Friends use the count stored on their VkUser.
	 * The rating is shown one higher, so 0 appears as 1.
	 */
	private void updateHeader() {
		if (mSelectedUser != null) {
			mTextName.setText(mSelectedUser.getFirstName() + " " + mSelectedUser.getLastName());
			if (mSelectedUser.getId() == mUser.getVkUser().getId()) {
				mTextCount.setText((mUser.getFriends().size() - 1) + " / " + mSelectedUser.getFolowers());	
			}else {
				mTextCount.setText(mSelectedUser.getFriends() + " / " + mSelectedUser.getFolowers());
			}
			mTextRating.setText("" + (mSelectedUser.getRating() + 1));
			
			// Clears the previous photo so the old face is not shown while the new one loads;
			// onReceiveImage fills it in.
			mImagePhoto.setImageDrawable(null);
			ImageLoader.getInstance(getContext()).addJob(mSelectedUser.getImageUrl(), "user" + mSelectedUser.getId(), this);
		}
	}
	
	/**
	 * Each state maps to a pager page: 0 own settings, 1 friends list, 2 friend settings.
	 */
	private void setState(final State state, final boolean animated) {
		if (state != mState) {
			if (state == State.FriendSettings) {
				// The third page must exist before the pager can move to it. The move is posted so
				// that it runs after the adapter change has been applied.
				mPageAdapter.setHasFriendsSettings(true);
				mViewPager.post(new Runnable() {
					@Override
					public void run() {
						mViewPager.setCurrentItem(2, animated);
					}
				});
				
			} else if (state == State.SelfSettings) {
				mViewPager.setCurrentItem(0, animated);
				// Leaving friend settings removes the third page only after 500 ms, letting the
				// page scroll finish before the page disappears.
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
			
			// Assigned after the branches, because they compare against the previous state.
			mState = state;
		}
	}
	
	/**
	 * False when either user is null; otherwise the VK ids are compared.
	 */
	private boolean isSelf() {
		return mUser != null && mSelectedUser != null && mUser.getVkUser().getId() == mSelectedUser.getId();
	}
	
	/**
	 * Reloads from the active user: cancels the previous user's photo job, refreshes the list,
	 * selects the own user and resets the state. With no active user, the old values stay as they
	 * are.
	 */
	private void updateData() {
		if (mUser != null) {
			ImageLoader.getInstance(getContext()).removeJob(mUser.getVkUser().getImageUrl(), this);
		}
		
		mUser = Data.getInstance().getActiveUser();
		
		if (mUser != null) {
			mFollowers = mUser.getFriends();
			mListAdapter.notifyDataSetChanged();
			
			mSelectedUser = mUser.getVkUser();
			updateHeader();

			// isSelf is always true right after selecting the own user with mUser set, so this
			// picks SelfSettings.
			setState(isSelf() ? State.SelfSettings : State.FriendsList, false);
		}
	}

	@Override
	public void onReceiveImage(Drawable image, String url) {
		if (mSelectedUser != null) {
			if (mSelectedUser.getImageUrl().equals(url)) {
				mImagePhoto.setVisibility(View.VISIBLE);
				mImagePhoto.setImageDrawable(image);
			}
		}
	}
	
	@Override
	public void onChangedUsers() {
		// Nothing
	}

	@Override
	public void onChangedCurrentUser() {
		updateData();
		updateCoins();
	}

	@Override
	public void onChangedPhotos(AppUser user) {
		// Nothing
	}

	/**
	 * A changed friends list reloads all data, which also resets the selection to the own user.
	 */
	@Override
	public void onChangedFriends(AppUser user) {
		updateData();
	}

	@Override
	public void onChangedGroups(AppUser user) {
		// Nothing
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
		// Nothing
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
					
				} else {
					// The users are read when the button is pressed, not when the order was
					// requested, so a selection change in between applies.
					if (mSelectedUser != null && mUser != null) {
						String url = "https://vk.com/id" + mSelectedUser.getId();
						MainActivity.getLastActivity().createOrder(mUser, ApiParams.SocialType.Vk, ApiParams.Type.Fun, url, rate, country, count, gender, "vkandroidfree");			
					}
				}

				return true;
			}
		});		
		dialog.show();
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the header layout unchanged while there is no active user.
	 */
	private void updateCoins() {
		AppUser user = Data.getInstance().getActiveUser();
		if (user != null) {
			mTextCoins.setText(user.getRlUser().getBalance() + "");
			mTextCoins.setVisibility(View.VISIBLE);
		} else {
			mTextCoins.setText("");
			mTextCoins.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onChangedSettings() {
		updateMinOrder();
	}
	
	/**
	 * Both settings views share the minimum for Fun orders; nothing changes until settings have
	 * loaded.
	 */
	private void updateMinOrder() {
		RlSettings settings = Data.getInstance().getSettings();
		if (settings != null) {
			mViewOrderSettingsSelf.setMinOrder(settings.getMinOrderFun());
			mViewOrderSettingsFriend.setMinOrder(settings.getMinOrderFun());
		}
	}
	
	private enum State {
		SelfSettings,
		FriendsList,
		FriendSettings
	}
	
	/**
	 * Serves the prebuilt page views instead of creating new ones, and drops to two pages while no
	 * friend is chosen.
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
			// Position 2 gets no title, matching the tab strip, which has tabs only for the first
			// two pages.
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
			// Reports POSITION_NONE for the friend page once mHasFriendsSettings is off, which
			// makes the pager destroy that page on notifyDataSetChanged. The other pages keep
			// fixed positions.
			return (object == mPageOrderSettingsSelf) ? 0 : 
				(object == mFriendsListView ? 1 :
				((object == mPageOrderSettingsFriend && mHasFriendsSettings) ? 2 :  POSITION_NONE));
		}
	    
		@Override
		public View getPageTitleView(int position) {
		    final View customTabView = LayoutInflater.from(getContext()).inflate(R.layout.top_tab_indicator, mTabs, false);
		    
		    TextView titleText = ((TextView)customTabView.findViewById(android.R.id.text1));
		    titleText.setTypeface(Font.getRegular());
			
			AnimatedFrameLayout bg = (AnimatedFrameLayout) customTabView.findViewById(R.id.animatedBackground);
			bg.setBackgroundTapedColor(mResources.getColor(R.color.tabs_item_selected));
			bg.setCircleColor(mResources.getColor(R.color.tabs_item_unselected));

		    return customTabView;
		}
		
		/**
		 * Adds the same view instance each time; destroyItem removes it, so it can be added again
		 * later.
		 */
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
			
			if (view != null) {
				container.addView(view);
			}
			
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	/**
	 * Rows are ListItemFollower views, and each row reports taps back to onSelected.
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
			// Recycled rows already carry the listener, so it is set only on new rows.
			if (convertView != null) {
				view = (ListItemFollower) convertView;
			} else {
				view = new ListItemFollower(MainActivity.getLastActivity());
				view.setListener(FullDialogAddFollowers.this);				
			}
			
			VkUser user = (VkUser) getItem(position);
			view.setUser(user);
			// The own-user marker is left unchanged while no user is loaded.
			if (mUser != null) {
				view.setMe(mUser.getVkUser().getId() == user.getId());
			}
			
			return view;
		}
	}
}
