/*
 * Shows the active user's header (photo, name, friend counts, rating) above a list of that user's
 * friends, and opens an add-followers dialog either for the user from the header button or for any
 * tapped friend. The constructor wires the views, registers with Data and calls updateData, and
 * later Data events for current-user or friend changes call updateData again. updateData cancels
 * the previous user's photo request before queuing the new one, and onReceiveImage shows a photo
 * only if it belongs to the user still active. Pull-to-refresh and refreshData both go through
 * refresh, which asks MainActivity to reload friends after a short delay.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.VkUser;
import ru.obnevel.vk.views.SwipeRefreshLayout;

public class PageRating
   extends FrameLayout
   implements
   Data.Listener,
   ImageLoader.Completer,
   ListItemFollower.Listener,
   MainActivity.Refreshable {
   /**
    * Active user from the last updateData, null while Data has none; it is kept so that user's
    * image job can be cancelled when the active user changes.
    */
   private AppUser mUser;
   /**
    * The list returned by getFriends, read by the adapter in place; null makes the adapter report
    * zero rows.
    */
   private List<VkUser> mFollowers;
   private ImageView mImagePhoto;
   private ActivityIndicator mActivityIndicator;
   private TextView mTextName;
   private TextView mTextFollowersValue;
   private TextView mTextFollowersTitle;
   private TextView mTextRatingValue;
   private TextView mTextRatingTitle;
   private AnimatedFrameLayout mBgButtonAddFollowers;
   private TextView mButtonAddFollowers;
   private ListView mListView;
   private ListAdapter mListAdapter;
   private SwipeRefreshLayout mRefreshLayout;
   
   public PageRating(Context context) {
      super(context);
      LayoutInflater
         .from(context)
         .inflate(R.layout.page_rating,
                  this);
      
      Resources res = context.getResources();
      int itemsTapedColor = res.getColor(R.color.app_black);
      int itemsCircleColor = res.getColor(R.color.app_black);
      
      mImagePhoto = (ImageView) findViewById(R.id.imagePhoto);
      mActivityIndicator = (ActivityIndicator) findViewById(R.id.activityIndicator);
      mTextName = (TextView) findViewById(R.id.textName);
      mTextName.setTypeface(Font.getItalic());
      mTextFollowersValue = (TextView) findViewById(R.id.textFollowersValue);
      mTextFollowersValue.setTypeface(Font.getRegular());
      mTextFollowersTitle = (TextView) findViewById(R.id.textFollowersTitle);
      mTextFollowersTitle.setTypeface(Font.getItalic());
      mTextRatingValue = (TextView) findViewById(R.id.textRatingValue);
      mTextRatingValue.setTypeface(Font.getBold());
      mTextRatingTitle = (TextView) findViewById(R.id.textRatingTitle);
      mTextRatingTitle.setTypeface(Font.getItalic());
      mBgButtonAddFollowers = (AnimatedFrameLayout) findViewById(R.id.bgButtonAddFollowers);
      mBgButtonAddFollowers.setBackgroundTapedColor(itemsTapedColor);
      mBgButtonAddFollowers.setCircleColor(itemsCircleColor);
      mButtonAddFollowers = (TextView) findViewById(R.id.buttonAddFollowers);
      mButtonAddFollowers.setTypeface(Font.getRegular());
      mButtonAddFollowers.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Taps do nothing until an active user is loaded, since the dialog needs that user's
            // VkUser.
            if (mUser != null) {
               FullDialogAddFollowers dialog = new FullDialogAddFollowers(getContext());
               dialog.setSelectedUser(mUser.getVkUser());
               MainActivity.getLastActivity().pushView(dialog);
            }
         }
      });
      
      mListAdapter = new ListAdapter();
      mListView = (ListView) findViewById(R.id.listFollowers);
      mListView.setAdapter(mListAdapter);
      
      // Removed when the page leaves its window.
      Data.getInstance().addListener(this);
      
      mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layoutRefresh);
      mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
         @Override
         public void onRefresh() {
            refresh(true);
         }
      });
      
      // The photo stays hidden behind the indicator until onReceiveImage delivers an image
      // matching the current user.
      mActivityIndicator.setVisibility(VISIBLE);
      mImagePhoto.setVisibility(INVISIBLE);
      
      // Fills the header and list from whatever Data already holds, so the page is not blank until
      // the first notification.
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
   
   /**
    * Drops the listener again when the object is collected, mirroring onDetachedFromWindow.
    */
   @Override
   protected void finalize()
      throws Throwable {
      Data
         .getInstance()
         .removeListener(this);
      super.finalize();
   }
   
   
   
   /**
    * Serves mFollowers by index; row ids are simply positions.
    */
   private class ListAdapter
      extends BaseAdapter {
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
         ListItemFollower view = null;
         // Recycled rows already carry this page as listener from when they were created, so only
         // new rows need setListener.
         if (convertView != null) {
            view = (ListItemFollower) convertView;
         }
         else {
            view = new ListItemFollower(parent.getContext());
            view.setListener(PageRating.this);
         }
         
         VkUser user = (VkUser) getItem(position);
         view.setUser(user);
         // Flags the row holding the active user; mUser is non-null whenever rows exist, because
         // updateData sets mFollowers only together with it.
         if (mUser != null) {
            view.setMe(mUser.getVkUser().getId() == user.getId());
         }
         return view;
      }
   }
   
   /**
    * Programmatic refresh passes false, so it is skipped while the spinner is already showing.
    */
   @Override
   public void refreshData() {
      refresh(false);
   }
   
   /**
    * A swipe (fromUI true) always proceeds, while a programmatic call is dropped if a refresh is
    * visibly running, so that path does not stack reloads.
    */
   private void refresh(boolean fromUI) {
      if (fromUI || !mRefreshLayout.isRefreshing()) {
         final MainActivity ma = MainActivity.getLastActivity();
         if (ma != null) {
            // After 500 ms the spinner is shown and vkUpdateFriends starts; the spinner is cleared
            // only by its onCompleted callback.
            mRefreshLayout.postDelayed(new Runnable() {
               @Override
               public void run() {
                  mRefreshLayout.setRefreshing(true);
                  ma.vkUpdateFriends(new MainActivity.OnUpdateListener() {
                     @Override
                     public void onCompleted() {
                        mRefreshLayout.setRefreshing(false);
                     }
                  });
               }
            }, 500);
         }
         else {
            // With no activity there is nothing to reload, so the spinner is just turned off.
            mRefreshLayout.setRefreshing(false);
         }
      }
   }
   
   private void updateData() {
      // Cancels the old user's photo request so its late result is not queued for this page.
      if (mUser != null) {
         ImageLoader
            .getInstance(getContext())
            .removeJob(mUser.getVkUser().getImageUrl(),
                       this);
      }
      
      mUser = Data
         .getInstance()
         .getActiveUser();
      
      if (mUser != null) {
         mFollowers = mUser.getFriends();
         mListAdapter.notifyDataSetChanged();
         
         mActivityIndicator.setVisibility(VISIBLE);
         mImagePhoto.setVisibility(INVISIBLE);
         mTextName.setText(mUser.getVkUser().getFirstName() + " " + mUser.getVkUser().getLastName());
         // One entry is subtracted because the friends list also contains the user's own row,
         // which the loop below searches for: with 11 entries and getFolowers 40 the text reads
         // "10 / 40".
         mTextFollowersValue.setText((mUser.getFriends().size() - 1) + " / " + mUser.getVkUser().getFolowers());
         // The rating is shown one-based: a stored value of 0 displays as "1".
         mTextRatingValue.setText((mUser.getVkUser().getRating() + 1) + "");
         
         // The old photo is cleared and stays hidden until onReceiveImage matches the new user's
         // image URL.
         mImagePhoto.setImageDrawable(null);
         ImageLoader
            .getInstance(getContext())
            .addJob(mUser.getVkUser().getImageUrl(),
                    "user" + mUser.getVkUser().getId(),
                    this);
         
         // Looks for the active user's own row; if it is absent, the list keeps its scroll
         // position.
         int currentPosition = -1;
         for (int i = 0; i < mFollowers.size(); i++) {
            if (mFollowers.get(i).getId() == mUser.getVkUser().getId()) {
               currentPosition = i;
               break;
            }
         }
         if (currentPosition != -1) {
            final int position = currentPosition;
            // Deferred by 100 ms so the list takes in the new data before it jumps to that row.
            mListView.postDelayed(new Runnable() {
               @Override
               public void run() {
                  mListView.setSelection(position);
               }
            }, 100);
         }
      }
      else {
         // Without an active user the list empties, the header text is blanked and the indicator
         // replaces the photo.
         mFollowers = null;
         mListAdapter.notifyDataSetChanged();
         
         mActivityIndicator.setVisibility(VISIBLE);
         mImagePhoto.setVisibility(INVISIBLE);
         mTextName.setText("");
         mTextFollowersValue.setText("");
         mTextRatingValue.setText("");
         
         mImagePhoto.setImageDrawable(null);
      }
   }
   
   // ImageLoader.Completer
   
   @Override
   public void onReceiveImage(Drawable image, String hash) {
      // Images for a user who is no longer active are dropped by comparing the hash with the
      // current image URL.
      if (mUser != null && mUser.getVkUser().getImageUrl().equals(hash)) {
         mActivityIndicator.setVisibility(INVISIBLE);
         mImagePhoto.setVisibility(VISIBLE);
         mImagePhoto.setImageDrawable(image);
      }
   }
   
   // Data.Listener
   
   @Override
   public void onChangedUsers() {
   }
   
   /**
    * Both current-user and friend changes rebuild the whole page; the other Data events leave it
    * unchanged.
    */
   @Override
   public void onChangedCurrentUser() {
      updateData();
   }
   
   @Override
   public void onChangedPhotos(AppUser user) {
   }
   
   @Override
   public void onChangedFriends(AppUser user) {
      updateData();
   }
   
   @Override
   public void onChangedGroups(AppUser user) {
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
   
   // ListItemFollower.Listener
   
   @Override
   public void onSelected(ListItemFollower view) {
      // Unlike the header button, this needs no active user, because the tapped row supplies the
      // VkUser.
      VkUser user = view.getUser();
      FullDialogAddFollowers dialog = new FullDialogAddFollowers(MainActivity.getLastActivity());
      dialog.setSelectedUser(user);
      MainActivity.getLastActivity().pushView(dialog);
   }
}
