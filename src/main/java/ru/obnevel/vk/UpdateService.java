/*
 * Runs one long-lived background thread that first starts in-app billing setup, then loops every
 * 30 seconds checking queued test tasks and re-running the subscription check. A queued task whose
 * check returns true needs two passes: the first marks it with setTest1TestTaskItem, the second
 * removes it; a false result removes it at once, and a null result leaves it queued.
 * updateProducts queries subscription purchases and, for each purchased item, creates and
 * activates an order for the active user at most once per 24 hours per SKU. Starting the service
 * starts the thread only when it is not alive, and destroying the service interrupts it.
 */
package ru.obnevel.vk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import ru.obnevel.vk.billing.IabException;
import ru.obnevel.vk.billing.IabHelper;
import ru.obnevel.vk.billing.IabResult;
import ru.obnevel.vk.billing.Inventory;
import ru.obnevel.vk.billing.Purchase;
import ru.obnevel.vk.data.ApiDataExchange;
import ru.obnevel.vk.data.ApiParams;
import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ItemCoins;
import ru.obnevel.vk.data.RlOrder;
import ru.obnevel.vk.data.VkDataExchange;

public class UpdateService extends Service
{
	private IabHelper mIabHelper = null;
	/**
	 * Set while updateProducts is running, so an overlapping call from the setup callback or the
	 * loop returns without doing anything.
	 */
	private boolean mIsBillingUpdateProcessed = false;

	private Thread mServiceThread = new Thread("MyService")
	{
		public void run()
		{
			mIabHelper = IabHelper.getSharedInstance();
			
			if (mIabHelper != null)
			{
				mIabHelper.enableDebugLogging(true);
				mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
					public void onIabSetupFinished(IabResult result)
					{
						if (result.isSuccess() && mIabHelper != null)
						{
							updateProducts();
						}
					}
				});
			}
			// Ends only when the sleep below is interrupted, which onDestroy triggers.
			while (true)
			{
				List<Data.TestTaskItem> items = Data.getInstance().getTestTaskItems();
				
				for (Data.TestTaskItem item : items)
				{
					// A null result counts as undecided, so the item stays in the list for the
					// next 30-second pass.
					Boolean testResult = VkDataExchange.syncCheckTaskAndRollback(item.getUserId(), item.getTask());
					
					if (testResult != null)
					{
						if (testResult)
						{
							if (item.getTest1()) {
								Data.getInstance().removeTestTaskItem(item);
							} else {
								Data.getInstance().setTest1TestTaskItem(item);
							}
						}
						else
						{
							Data.getInstance().removeTestTaskItem(item);
						}
					}
				}
				try
				{
				    Thread.sleep(30 * 1000);
				}
				catch(InterruptedException e)
				{
				    break;
				}
				// Called each cycle after the sleep, in addition to the single call from the
				// billing setup callback.
				updateProducts();
			}
		}
	};
	
	public void updateProducts()
	{
		try
		{
			if (mIabHelper != null && !mIsBillingUpdateProcessed)
			{
				mIsBillingUpdateProcessed = true;
				
				List<String> skus = new ArrayList<String>();
				
				// The inventory query covers only items flagged as subscriptions.
				for (int i = 0; i < ItemCoins.Item.values().length; ++i)
				{
					if (ItemCoins.Item.values()[i].isSubscribe())
						skus.add(ItemCoins.Item.values()[i].getSku());
				}
			
				Inventory inventory = mIabHelper.queryInventory(false, skus);
		
				AppUser appUser = Data.getInstance().getActiveUser();
				
				if (appUser != null)
				{
					for (int i = 0; i < ItemCoins.Item.values().length; ++i)
					{
						String sku = ItemCoins.Item.values()[i].getSku();
						Purchase purchase = inventory.getPurchase(sku);
						
						if (purchase != null)
						{
							long currentTime = System.currentTimeMillis();
							long lastTime = appUser.getCreateOrder50friendsTime(sku);
							
							// 24 * 3600 * 1000 = 86,400,000 ms; with a last order at time T, a
							// pass at T + 23 h does nothing and one at T + 25 h creates a new
							// order.
							if (currentTime - lastTime > 24 * 3600 * 1000)
							{
								String url = "https://vk.com/id" + appUser.getVkUser().getId();
								
								RlOrder order = ApiDataExchange.syncCreateOrder(appUser, ApiParams.SocialType.Vk, ApiParams.Type.Fun, url, ApiParams.Rate.Rate4, ApiParams.Country.Any, 70, ApiParams.Gender.Any, "vkandroidfree");
								
								if (order != null)
								{
									Boolean res = ApiDataExchange.syncActivateOrder(appUser, order);
									
									if (res != null && res)
									{
										// The time is saved only after a successful activation, so
										// a failed creation or activation is retried on the next
										// cycle.
										appUser.setCreateOrder50friendsTime(sku, currentTime);
									}
								}
							}
						}
					}
				}
				mIsBillingUpdateProcessed = false;
			}
		}
		catch (IabException e)
		{
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid)
	{
		// onStart and onStartCommand share this guard, so repeated start requests leave the
		// running thread alone.
		if (!mServiceThread.isAlive())
			mServiceThread.start();
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (!mServiceThread.isAlive())
			mServiceThread.start();
		
		// START_STICKY asks the system to recreate the service after it is killed for memory.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// A sticky restart builds a new service with its own thread, so this one must end.
		mServiceThread.interrupt();
		super.onDestroy();
	}
}
