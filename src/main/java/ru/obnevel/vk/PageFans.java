/*
 * Shows the active user's likers in three tabs, all, male and female, each in its own ViewFans
 * that displays up to six of them. The page registers with the Data singleton and rebuilds all
 * three lists when the current user or the likers change. A photo change or a pull gesture calls
 * refresh instead, which asks the most recent MainActivity to reload likers from the network and
 * then rebuilds the lists. The ViewPager adapter does not create pages; it hands out the three
 * views built in the constructor.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.VkLiker;
import ru.obnevel.vk.design.TabLayout;
import ru.obnevel.vk.views.SwipeRefreshLayout;

public class PageFans extends FrameLayout
					  implements Data.Listener,
					  	      	 MainActivity.Refreshable {

	//
	// Поля
	//
	private ViewPager mViewPager;
	private TabLayout   mTabs;
	private SwipeRefreshLayout mRefreshLayout;

	/**
	 * Built once and kept, so updateData can fill them whether or not the pager is showing them.
	 */
	private ViewFans mFansViewAll;
	private ViewFans mFansViewMale;
	private ViewFans mFansViewFemale;

	/**
	 * Each updateData call replaces these lists as a whole with the active user's likers.
	 */
	private List<VkLiker> mItemsAll;
	private List<VkLiker> mItemsMale;
	private List<VkLiker> mItemsFemale;

	
	//
	// Конструктор
	//
	public PageFans(Context context) {
		super(context);
		
		//
		// Проинициализировать элемент
		//
		LayoutInflater.from(context).inflate(R.layout.page_fans, this);

		
		// Final so the anonymous adapter below can read it.
		final Resources res= getResources();
		
		//
		// Создать страницы
		//
		mFansViewAll= new ViewFans(context);
		mFansViewMale= new ViewFans(context);
		mFansViewFemale= new ViewFans(context);


		//
		// Получить элементы
		//
		mViewPager= (ViewPager)findViewById(R.id.viewPager);
		mViewPager.setAdapter(new TabLayout.CustomTitleViewPagerAdapter() {
			@Override
			public int getCount() {
				// The fixed count must match the positions 0 to 2 handled in getPageTitle and
				// instantiateItem.
				return 3;
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so the key is compared
				// with the view by identity.
				return (object == view);
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
		    	// A position outside 0 to 2 gives a null title.
		    	CharSequence title= null;
				switch (position) {
				case 0:
					title= res.getText(R.string.sex_likers_all);
					break;
				case 1:
					title= res.getText(R.string.sex_likers_male);
					break;
				case 2:
					title= res.getText(R.string.sex_likers_female);
					break;
				}
				
		    	return title;
			}
			
			@Override
			public View getPageTitleView(int position) {
				// The tab view takes its layout params from mTabs but is not attached to it here.
				View view= LayoutInflater.from(getContext())
									.inflate(R.layout.top_tab_indicator, mTabs, false);
				
				TextView text= (TextView)view.findViewById(android.R.id.text1);
				text.setTypeface(Font.getRegular());

				Resources res= getResources();

				//
				// Цвета
				//
				AnimatedFrameLayout animatedBackground= (AnimatedFrameLayout)view.findViewById(R.id.animatedBackground);
				animatedBackground.setBackgroundTapedColor(res.getColor(R.color.tabs_item_selected));
				animatedBackground.setCircleColor(res.getColor(R.color.tabs_item_unselected));
				
		    	return view;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view= null;
				switch (position) {
				case 0:
					view= mFansViewAll;
					break;
				case 1:
					view= mFansViewMale;
					break;
				case 2:
					view= mFansViewFemale;
					break;
				}
				
				// An unknown position adds nothing and returns null.
				if (view != null) {
					view.setTag(position);
					container.addView(view);
				}
				
				return view;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Only detaches the view. The same object is added again the next time
				// instantiateItem runs for that position.
				container.removeView((View) object);
			}
		});
		
		mTabs= (TabLayout)findViewById(R.id.tabs);
		mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int position= tab.getPosition();
				// Logs the chosen filter as "all", "male" or "female".
				if (position == 0)
					FlurryHelper.logFansFilterTab("all");
				else if (position == 1)
					FlurryHelper.logFansFilterTab("male");
				else if (position == 2)
					FlurryHelper.logFansFilterTab("female");
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		mTabs.setupWithViewPager(mViewPager);

		//
		// добавиться к списку обработки событий
		//
		Data.getInstance().addListener(this);
		
		//
		// Обновление жестом SwipeRefreshLayout
		//
		mRefreshLayout= (SwipeRefreshLayout)findViewById(R.id.layoutRefresh);
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// true marks a user pull, which starts a network update even if the spinner is
				// already running.
				refresh(true);
			}
		});
		
		//
		// Данные
		//
		updateData();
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
		//
		// Удалиться из списка обработки событий
		//
		Data.getInstance().removeListener(this);
		
		super.finalize();
	}
	
	
	//
	// Обратные вызовы Data.Listener
	//
	
	@Override
	public void onChangedCurrentUser() {
		// A different active user means different likers, so all three lists are rebuilt.
		updateData();
	}

	@Override
	public void onChangedLikers(AppUser appUser) {
		updateData();
	}

	@Override
	public void onChangedPhotos(AppUser appUser) {
		// New photos may bring new likers, so a network refresh is started rather than just a
		// rebuild from stored data.
		refreshData();
	}

	/**
	 * Changes to settings, friends, groups, users or guests do not change the likers shown, so
	 * they are ignored.
	 */
	@Override
	public void onChangedSettings() {
	}

	@Override
	public void onChangedRlUser(AppUser appUser) {
	}

	@Override
	public void onChangedFriends(AppUser appUser) {
	}

	@Override
	public void onChangedGroups(AppUser appUser) {
	}

	@Override
	public void onChangedUsers() {
	}

	@Override
	public void onChangedGuests(AppUser appUser) {
	}
	
	
	//
	// Обратные вызовы MainActivity.Refreshable
	//
	@Override
	public void refreshData() {
		// Calls from MainActivity are not forced, so they do nothing while a refresh is already
		// showing its spinner.
		refresh(false);
	}
	
	
	//
	// Функции
	//

	/**
	 * Обновление
	 */
	private void refresh(boolean fromUI) {
		AppUser user= Data.getInstance().getActiveUser();
		// Nothing to refresh without an active user who has at least one photo. The spinner, which
		// a pull has already started, is stopped in that case.
		if (user == null || user.getPhotos().size() < 1) {
			// Pulling has already started the spinner, so it is stopped here.
			mRefreshLayout.setRefreshing(false);
			return;
		}
		
		//
		// Обновить из сети, если обновляет пользователь или обновление
		// ещё не выполняется
		//
		if (fromUI || !mRefreshLayout.isRefreshing()) {

			// The update runs through the most recent activity. If there is none, the spinner is
			// stopped and nothing is loaded.
			MainActivity activity= MainActivity.getLastActivity();
			if (activity != null) {
				mRefreshLayout.setRefreshing(true);
				activity.vkUpdateLikers(new MainActivity.OnUpdateListener() {
					@Override
					public void onCompleted() {
						// When the network update finishes, the spinner stops and the lists are
						// rebuilt from the updated data.
						mRefreshLayout.setRefreshing(false);
						
						updateData();
					}
				});
			}
			else {
				mRefreshLayout.setRefreshing(false);
			}
		}
		
	}
	
	/**
	 * Заполнить данные из активного пользователя
	 */
	private void updateData() {
		// With no active user, the three lists are empty, so every view is cleared.
		AppUser user= Data.getInstance().getActiveUser();
		if (user != null) {
			mItemsAll= user.getLikers(Data.Sex.All);
			mItemsMale= user.getLikers(Data.Sex.Male);
			mItemsFemale= user.getLikers(Data.Sex.Female);
		}
		else {
			mItemsAll= new ArrayList<VkLiker>();
			mItemsMale= new ArrayList<VkLiker>();
			mItemsFemale= new ArrayList<VkLiker>();
		}
		
		updateData(mFansViewAll, mItemsAll);
		updateData(mFansViewMale, mItemsMale);
		updateData(mFansViewFemale, mItemsFemale);
	}
	
	/**
	 * Заполнить данные в один фрагмент
	 */
	private void updateData(ViewFans view, List<VkLiker> items) {
		// The list is padded to six entries with null. With 4 likers, like5 and like6 are null;
		// likers after the sixth are not shown.
		VkLiker like1= (items.size() > 0) ? items.get(0) : null;
		VkLiker like2= (items.size() > 1) ? items.get(1) : null;
		VkLiker like3= (items.size() > 2) ? items.get(2) : null;
		VkLiker like4= (items.size() > 3) ? items.get(3) : null;
		VkLiker like5= (items.size() > 4) ? items.get(4) : null;
		VkLiker like6= (items.size() > 5) ? items.get(5) : null;
		view.setLikers(like1, like2, like3, like4, like5, like6);
	}
}
