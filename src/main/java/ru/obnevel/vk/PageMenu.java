/*
 * Lists the entries of ListItemMenu.Item in a ListView and opens a full-screen dialog when one is
 * chosen. The adapter walks the enum's values in declaration order. Each row reports its selection
 * back to this page, which builds the matching dialog with the last activity and hands it to that
 * activity's pushView.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PageMenu extends FrameLayout implements ListItemMenu.Listener {
	
	private ListAdapter mListAdapter;
	private ListView mListView;
	
	public PageMenu(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.page_menu, this);
		
		mListAdapter = new ListAdapter();
		
		mListView = (ListView) findViewById(R.id.listItems);
		mListView.setAdapter(mListAdapter);
	}
	
	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ListItemMenu.Item.values().length - 1; // the last item is not listed
		}

		@Override
		public Object getItem(int position) {
			// Positions map straight onto declaration order, so position 0 is the first enum
			// value; the count above keeps the final value out of reach.
			return ListItemMenu.Item.values()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemMenu view;
			// Reuses a recycled ListItemMenu row. New rows register this page as their listener so
			// that taps arrive in onSelected.
			if (convertView != null && convertView instanceof ListItemMenu) {
				view = (ListItemMenu) convertView;
			} else {
				view = new ListItemMenu(MainActivity.getLastActivity());
				view.setListener(PageMenu.this);
			}
			ListItemMenu.Item item = (ListItemMenu.Item) getItem(position);
			view.setItem(item);
			return view;
		}
	}
	
	@Override
	public void onSelected(ListItemMenu view) {
		// Five items open their own dialog; any other value falls through to default and does
		// nothing.
		switch (view.getItem()) {
		case Coins:
			FullDialogBuyCoins fullDialogCoins = new FullDialogBuyCoins(MainActivity.getLastActivity());
			MainActivity.getLastActivity().pushView(fullDialogCoins);
			break;
		case Share:
			FullDialogShare fullDialogShare = new FullDialogShare(MainActivity.getLastActivity());
			MainActivity.getLastActivity().pushView(fullDialogShare);
			break;
		case Wins:
			FullDialogWins fullDialogWins = new FullDialogWins(MainActivity.getLastActivity());
			MainActivity.getLastActivity().pushView(fullDialogWins);
			break;
		case AccountManager:
			FullDialogAccountManager fullDialogAccountManager = new FullDialogAccountManager(MainActivity.getLastActivity());
			MainActivity.getLastActivity().pushView(fullDialogAccountManager);
			break;
		case Orders:
			FullDialogMyOrders fullDialogMyOrders = new FullDialogMyOrders(MainActivity.getLastActivity());
			MainActivity.getLastActivity().pushView(fullDialogMyOrders);
			break;
		default:
			break;
		}
	}
}
