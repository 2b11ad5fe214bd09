/*
 * Shows the active user's photos in a grid whose column count follows the view's width, and lets a
 * swipe or an outside caller ask for a fresh photo load. The constructor registers with the shared
 * Data singleton, and the item list is rebuilt from the active user whenever the current user or
 * that user's photos change; the inner adapter reads that list directly. Refreshes go through the
 * last MainActivity, and the spinner is cleared by the completion callback, or at once when no
 * activity exists. Tapping add-likes on a cell pushes a dialog for that cell's photo.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.List;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.VkPhoto;
import ru.obnevel.vk.views.SwipeRefreshLayout;

public class SubpagePhotos extends FrameLayout implements GridItemPhoto.Listener, Data.Listener, MainActivity.Refreshable
{
	private GridView mGridViewAll = null;
	private GridAdapter mGridAdapterAll = null;
	/**
	 * Shared with the adapter; null means no active user, and the adapter then reports zero items.
	 */
	private List<VkPhoto> mItemsAll = null;
	
	private SwipeRefreshLayout mRefreshLayout;

	public SubpagePhotos(Context context)
	{
		super(context);
		LayoutInflater.from(context).inflate(R.layout.subpage_photos, this);
		mGridAdapterAll = new GridAdapter();

		mGridViewAll = (GridView)findViewById(R.id.listItems);
		mGridViewAll.setAdapter(mGridAdapterAll);
		
		// Registered before the first load so that later user or photo changes reach updateData;
		// the listener is removed only in finalize.
		Data.getInstance().addListener(this);

		mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.layoutRefresh);
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh()
			{
				refresh(true);
			}
		});

		// Fills the grid with whatever photos the active user already holds, without waiting for a
		// network refresh.
		updateData();
	}
	
    @Override
    protected void finalize() throws Throwable
    {
    	Data.getInstance().removeListener(this);
        super.finalize();
    }
	
	@Override
	public void refreshData()
	{
		refresh(false);
	}

	/**
	 * fromUI is true for the swipe, which has already put the layout into its refreshing state, so
	 * the isRefreshing test would otherwise skip it; a programmatic call made while a refresh is
	 * running is dropped.
	 */
	private void refresh(boolean fromUI)
	{
		if (fromUI || !mRefreshLayout.isRefreshing())
		{
			MainActivity mainActivity = MainActivity.getLastActivity();
			
			if (mainActivity != null)
			{
				mRefreshLayout.setRefreshing(true);
				mainActivity.vkUpdatePhotos(new MainActivity.OnUpdateListener()
				{
					@Override
					public void onCompleted()
					{
						mRefreshLayout.setRefreshing(false);
					}
				});
			}
			else
			{
				// Clears a spinner that the swipe may have started, since no activity is there to
				// run the update.
				mRefreshLayout.setRefreshing(false);
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// 320 dp converted to pixels for this screen; at density 2.0 an item is 640 px, so a 1400
		// px wide view gets 1400 / 640 = 2.19, truncated to 2 columns.
		float itemWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, this.getResources().getDisplayMetrics());
		int countItem = (int)(getWidth() / itemWidth);

		mGridViewAll.setNumColumns(countItem);
	}

	/**
	 * Reads mItemsAll from the enclosing view on each call, so notifyDataSetChanged after
	 * updateData is all it needs to show a new list.
	 */
	public class GridAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return (mItemsAll != null) ? mItemsAll.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return (mItemsAll != null) ? mItemsAll.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Object item = getItem(position);
			GridItemPhoto view = null;

			// A recycled cell is reused only if it is a GridItemPhoto; otherwise a new cell is
			// made and gets this subpage as its listener once, at creation.
			if (convertView != null && convertView instanceof GridItemPhoto)
			{
				view = (GridItemPhoto)convertView;
			}
			else
			{
				view = new GridItemPhoto(MainActivity.getLastActivity());
				view.setListener(SubpagePhotos.this);
			}
			view.setPhoto((VkPhoto)item);
			view.showTop1(false);
			
			return view;
		}
	}

	@Override
	public void onAddLikes(GridItemPhoto view)
	{
		FullDialogAddLikes dialog = new FullDialogAddLikes(MainActivity.getLastActivity());
		dialog.setPhoto(view.getPhoto());
		MainActivity.getLastActivity().pushView(dialog);
	}
	
	/**
	 * Both onChangedCurrentUser and onChangedPhotos land here; the other Data events are ignored
	 * by this view.
	 */
	private void updateData()
	{
		AppUser user = Data.getInstance().getActiveUser();
		
		if (user != null)
		{
			mItemsAll = user.getPhotos();
		}
		else
		{
			mItemsAll = null;
		}
		mGridAdapterAll.notifyDataSetChanged();
	}
	
	@Override
	public void onChangedUsers()
	{
	}

	@Override
	public void onChangedCurrentUser()
	{
		updateData();
	}

	@Override
	public void onChangedRlUser(AppUser user)
	{
	}

	@Override
	public void onChangedGuests(AppUser user)
	{
	}

	@Override
	public void onChangedFriends(AppUser user)
	{
	}

	@Override
	public void onChangedGroups(AppUser user)
	{
	}

	@Override
	public void onChangedPhotos(AppUser user)
	{
		updateData();
	}

	@Override
	public void onChangedLikers(AppUser user)
	{
	}

	@Override
	public void onChangedSettings()
	{
	}	
}
