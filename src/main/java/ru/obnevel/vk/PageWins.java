/*
 * Lists one row per ApiParams.Type value and opens a tasks dialog for the tapped row's type. For
 * each of Like, Fun and Group, a FullDialogTasks is created on the first tap and reused on later
 * taps. When a dialog moves to a next page, onNextPage replaces the stored reference, so a later
 * tap reopens the latest page. A change of current user in Data drops all three references so
 * fresh dialogs are built afterwards.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import ru.obnevel.vk.data.ApiParams;
import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;

public class PageWins
   extends FrameLayout
   implements
   ListItemWins.Listener,
   FullDialogTasks.Listener,
   Data.Listener {
   private ListAdapter mListAdapter;
   private ListView mListView;
   /**
    * Cached dialogs, one per task type; null means the next tap for that type builds a new one.
    */
   private FullDialogTasks mDialogLike;
   private FullDialogTasks mDialogFun;
   private FullDialogTasks mDialogGroup;
   
   public PageWins(Context context) {
      super(context);
      LayoutInflater
         .from(context)
         .inflate(R.layout.page_wins,
                  this);
      
      mListAdapter = new ListAdapter();
      mListView = (ListView) findViewById(R.id.listItems);
      mListView.setAdapter(mListAdapter);
      
      Data.getInstance().addListener(this);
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
   protected void finalize()
      throws Throwable {
      Data
         .getInstance()
         .removeListener(this);
      super.finalize();
   }
   
   private class ListAdapter
      extends BaseAdapter {
      @Override
      public int getCount() {
         // The row count follows the enum, but onSelected opens a dialog only for Like, Fun and
         // Group; rows of any other type open nothing.
         return ApiParams.Type.values().length;
      }
      
      @Override
      public Object getItem(int position) {
         return ApiParams.Type.values()[position];
      }
      
      @Override
      public long getItemId(int position) {
         return position;
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         ListItemWins view = null;
         if (convertView != null) {
            view = (ListItemWins) convertView;
         }
         else {
            // New rows take MainActivity.getLastActivity as context rather than the parent's, and
            // get this page as listener once at creation.
            view = new ListItemWins(MainActivity.getLastActivity());
            view.setListener(PageWins.this);
         }
         ApiParams.Type item = (ApiParams.Type) getItem(position);
         view.setType(item);
         return view;
      }
   }

   @Override
   public void onSelected(ListItemWins view) {
      // Logged on every tap, including types that open no dialog.
      FlurryHelper.logShowPage("Tasks");
      
      if (view.getType() == ApiParams.Type.Like) {
         // Built once and then reused, so reopening shows the same dialog and whatever state it
         // holds.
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

   /**
    * Matches by identity against the cached dialogs; if current is none of them (for example after
    * onChangedCurrentUser cleared them), nothing is stored and next gets no listener from here.
    */
   @Override
   public void onNextPage(FullDialogTasks current, FullDialogTasks next) {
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
    * Only the references are dropped, which forces new dialogs for the new user; dialogs already
    * pushed are not closed here.
    */
   @Override
   public void onChangedCurrentUser() {
      mDialogLike = null;
      mDialogFun = null;
      mDialogGroup = null;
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
}
