/*
 * A full-screen view that lists the app's accounts, followed by a trailing "add account" row, and
 * shows the active user's coin balance in the header. Back pops it off MainActivity's view stack,
 * and a tap on the coins label pushes the buy-coins screen. The inner adapter builds rows from
 * Data.getInstance().getUsers(), and row taps return here through the ListItemMenu and
 * ListItemAccount listener methods, which change Data. While the view is attached it is registered
 * as a Data.Listener and refreshes its list or balance from those callbacks.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;

public class FullDialogAccountManager extends FrameLayout implements ListItemMenu.Listener, ListItemAccount.Listener, Data.Listener
{
	private TextView mTextTitle;
	private View mButtonBack;
	private ListView mListView;
	private ListAdapter mListAdapter;
	private TextView mTextCoins;

	public FullDialogAccountManager(Context context)
	{
		super(context);
		// Logged in the constructor, so every new instance counts as a page view.
		FlurryHelper.logShowPage("AccountManager");

		LayoutInflater.from(context).inflate(R.layout.full_dialog_account_manager, this, true);

		mListAdapter = new ListAdapter();
		mListView = (ListView)findViewById(R.id.listItems);
		mListView.setAdapter(mListAdapter);

		mTextTitle = (TextView)findViewById(R.id.textTitle);
		mTextTitle.setTypeface(Font.getRegular());

		mButtonBack = findViewById(R.id.buttonBack);
		mButtonBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MainActivity.getLastActivity().popView();
			}
		});

		mTextCoins = (TextView)findViewById(R.id.textCoins);
		mTextCoins.setTypeface(Font.getRegular());
		mTextCoins.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				FullDialogBuyCoins dialog = new FullDialogBuyCoins(MainActivity.getLastActivity());
				MainActivity.getLastActivity().pushView(dialog);
			}
		});

		// Fills the balance once at construction; later updates come through the Data callbacks
		// while the view is attached.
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
	protected void finalize() throws Throwable
	{
		Data.getInstance().removeListener(this);
		super.finalize();
	}

	/**
	 * With no active user the label is made INVISIBLE, which unlike GONE keeps its space in the
	 * header.
	 */
	private void updateCoins()
	{
		AppUser user = Data.getInstance().getActiveUser();
		if (user != null)
		{
			mTextCoins.setText("" + user.getRlUser().getBalance());
			mTextCoins.setVisibility(View.VISIBLE);
		}
		else
		{
			mTextCoins.setText("");
			mTextCoins.setVisibility(View.INVISIBLE);
		}
	}

	private class ListAdapter extends BaseAdapter
	{
		public int getCount()
		{
			// One row per user plus the add row; with no users the count is 1 and only the add row
			// shows.
			return Data.getInstance().getUsers().size() + 1;
		}

		public Object getItem(int position)
		{
			int type = getItemViewType(position);
			// With 3 users, positions 0 to 2 return those users and position 3 returns AddUser;
			// any other type would give null.
			return (type == 0) ? ListItemMenu.Item.AddUser : (type == 1) ? Data.getInstance().getUsers().get(position) : null;
		}

		public long getItemId(int position)
		{
			// Ids are plain positions, so a row's id changes when a user before it is removed.
			return position;
		}

		public int getViewTypeCount()
		{
			// This must equal the number of distinct values getItemViewType returns, which are 0
			// and 1.
			return 2;
		}

		// The last row is the "add user" menu item, all others are accounts
		public int getItemViewType(int position)
		{
			return (position == Data.getInstance().getUsers().size()) ? 0 : 1;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;

			final int type = getItemViewType(position);
			if (type == 0)
			{
				ListItemMenu item;
				// A recycled view is reused only when it is the right class; otherwise a new row
				// is built.
				if (convertView != null && convertView instanceof ListItemMenu)
				{
					item = (ListItemMenu)convertView;
					view = convertView;
				}
				else
				{
					item = new ListItemMenu(MainActivity.getLastActivity());
					view = item;
					// The listener is set only on newly built rows, because recycled rows already
					// carry it.
					item.setListener(FullDialogAccountManager.this);
				}

				ListItemMenu.Item itemData = (ListItemMenu.Item)getItem(position);
				item.setItem(itemData);
			}
			else if (type == 1)
			{
				ListItemAccount item;
				if (convertView != null && convertView instanceof ListItemAccount)
				{
					item = (ListItemAccount)convertView;
					view = convertView;
				}
				else
				{
					item = new ListItemAccount(MainActivity.getLastActivity());
					view = item;
					item.setListener(FullDialogAccountManager.this);
				}

				AppUser user = (AppUser)getItem(position);
				item.setUser(user);
			}

			return view;
		}
	}

	/**
	 * Only AddUser is handled, and nothing happens when there is no active user.
	 */
	public void onSelected(ListItemMenu view)
	{
		switch (view.getItem())
		{
			case AddUser:
				final AppUser user = Data.getInstance().getActiveUser();
				if (user != null)
				{
					// The dialog is shown only when the check reports that the user has the
					// getCustomPrice1 coins, and the message includes that price.
					MainActivity.getLastActivity().checkCoinsForAddAccount(user.getRlUser().getCustomPrice1(), new MainActivity.OnCheckListener()
					{
						public void onCompleted(boolean found)
						{
							if (found)
							{
								String message = getContext().getResources().getString(R.string.add_account_prepare_message, user.getRlUser().getCustomPrice1());
								DialogTwoButtons dialog = new DialogTwoButtons(getContext());
								dialog.setMessage(message);
								dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
								// Index 0 is cancel and index 1 is continue, matching the listener
								// check below.
								dialog.setButtons(R.string.dialog_button_cancel, R.string.dialog_button_continue);
								dialog.setListener(new DialogTwoButtons.Listener()
								{
									public boolean onButtonClick(DialogTwoButtons dialog, int index)
									{
										// Every click returns true, so the dialog always closes.
										// Only continue pays, and only a successful payment starts
										// vkLogin.
										if (index == 1)
										{
											MainActivity.getLastActivity().payAddAccount(user, new MainActivity.OnPayAddAccountListener()
											{
												public void onCompleted(boolean successed)
												{
													if (successed)
														MainActivity.getLastActivity().vkLogin();
												}
											});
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

	public void onSelect(ListItemAccount view)
	{
		// Only Data is changed here; the coin label updates in onChangedCurrentUser and the rows
		// in onChangedUsers.
		Data.getInstance().setActiveUser(view.getUser());
	}

	public void onDelete(ListItemAccount view)
	{
		Data.getInstance().removeUser(view.getUser());
	}

	public void onChangedUsers()
	{
		// Rebuilds the rows, so getCount again reflects the current number of users.
		mListAdapter.notifyDataSetChanged();
	}

	public void onChangedCurrentUser()
	{
		updateCoins();
	}

	/**
	 * This callback and the per-user data callbacks below do nothing, because this screen shows
	 * only the account list and the balance.
	 */
	public void onChangedSettings()
	{
	}

	public void onChangedRlUser(AppUser user)
	{
		updateCoins();
	}

	public void onChangedGuests(AppUser user)
	{
	}

	public void onChangedLikers(AppUser user)
	{
	}

	public void onChangedPhotos(AppUser user)
	{
	}

	public void onChangedFriends(AppUser user)
	{
	}

	public void onChangedGroups(AppUser user)
	{
	}
}
