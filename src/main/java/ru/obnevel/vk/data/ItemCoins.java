/*
 * Keeps two static catalogues of coin packs, one built from a billing Inventory and one from
 * server RlSettings prices, and tells registered listeners whenever either one is rebuilt. The
 * Item enum is the fixed table that links each store SKU and each server price id to its string
 * resources, coin count and subscription flag. Each updateList overload clears only its own list,
 * then scans Item in declaration order and wraps every match in an ItemCoins. List order therefore
 * follows the enum, not the source. getList(ik) picks which list a caller reads.
 */
package ru.obnevel.vk.data;

import java.util.ArrayList;
import java.util.List;

import ru.obnevel.vk.R;
import ru.obnevel.vk.billing.Inventory;
import ru.obnevel.vk.billing.Purchase;
import ru.obnevel.vk.billing.SkuDetails;

public class ItemCoins {
	public static interface Listener {
		public void onChangedList();
	}

	/**
	 * Filled only by updateList(Inventory); rebuilt from scratch on each call.
	 */
	private static List<ItemCoins> mProductsGP = new ArrayList<ItemCoins>();
    /**
     * Filled only by updateList(RlSettings), from the server price map.
     */
    private static List<ItemCoins> mProductsIK = new ArrayList<ItemCoins>();
    /**
     * Shared by both lists; any rebuild notifies every listener here.
     */
    private static List<Listener> mListeners = new ArrayList<Listener>();

    private Item mItem;
    private String mPrice;
    private SkuDetails mSkuDetails;
        
    public static enum Item {
    	Coins150("ru.obnevel.vk.m150", "150", R.string.coins_150, R.string.coins_150_description, 150, false),
    	Coins330("ru.obnevel.vk.m330", "330", R.string.coins_330, R.string.coins_330_description, 330, false),
    	Coins2100("ru.obnevel.vk.m2100", "2100", R.string.coins_2100, R.string.coins_2100_description, 2100, false),
    	Coins4400("ru.obnevel.vk.m4400", "4400", R.string.coins_4400, R.string.coins_4400_description, 4400, false),
    	Friends50("ru.obnevel.vk.friends50", "", R.string.coins_friends_50, R.string.coins_friends_50_description, 0, true);
    	
    	private String mSku;
    	private String mId;
    	private int mName;
    	private int mDescription;
    	private int mCount;
    	private boolean mIsSubscribe;
    	
    	private Item(String sku, String id, int name, int description, int count, boolean isSubscribe) {
    		mSku = sku;
    		mId = id;
    		mName = name;
    		mDescription = description;
    		mCount = count;
    		mIsSubscribe = isSubscribe;
    	}
    	
    	public String getSku() {
    		return mSku;
    	}
    	
    	public String getId() {
    		return mId;
    	}
    	
    	public int getName() {
    		return mName;
    	}
    	
    	public int getDescription() {
    		return mDescription;
    	}
    	
    	public int getCount() {
    		return mCount;
    	}
    	
    	public boolean isSubscribe() {
    		return mIsSubscribe;
    	}
    	
    	/**
    	 * Linear scan that returns the first constant whose SKU equals sku. An unknown or null sku
    	 * returns null.
    	 */
    	public static Item getItemForSku(String sku) {
    		for (int i = 0; i < Item.values().length; ++i) {
        		if (Item.values()[i].getSku().equals(sku)) {
        			return Item.values()[i];
        		}
        	}
    		
    		return null;
    	}
    }
    
    /**
     * SKUs for which the inventory has no details are skipped, so the list can be shorter than
     * Item or empty. Listeners are notified even when it ends up empty.
     */
    public static void updateList(Inventory inventory) {
    	mProductsGP.clear();
    	
    	for (int i = 0; i < Item.values().length; ++i) {
    		SkuDetails skuDetails = inventory.getSkuDetails(Item.values()[i].getSku());
    		
    		if (skuDetails != null) {
    			ItemCoins itemCoins = new ItemCoins(skuDetails);
        		
        		mProductsGP.add(itemCoins);
    		}
    	}
    	
    	notifyChangedList();
    }
    
    /**
     * Each Item id is compared with every price key. Prices {"330":"199","150":"99"} give Coins150
     * and then Coins330, following enum order. A key that appears twice would add two entries, and
     * ids with no matching key are left out.
     */
    public static void updateList(RlSettings settings) {
    	mProductsIK.clear();
    	
    	for (int i = 0; i < Item.values().length; ++i) {
    		String id = Item.values()[i].getId();
    		
    		for (RlSettings.Price price : settings.getPrices()) {
    			if (id.equals(price.key)) {
    				ItemCoins itemCoins = new ItemCoins(price);
    				
    	    		mProductsIK.add(itemCoins);
    			}
    		}
    	}
    	
    	notifyChangedList();
    }
    
    /**
     * true returns the server-price list; false returns the store list.
     */
    public static List<ItemCoins> getList(boolean ik) {
    	return (ik ? mProductsIK : mProductsGP);
    }
    
    /**
     * Gives the same answer as Item.getItemForSku(purchase.getSku()) != null.
     */
    public static boolean isCoinsPurchase(Purchase purchase) {
    	String sku = purchase.getSku();
    	
    	for (int i = 0; i < Item.values().length; ++i) {
    		if (Item.values()[i].getSku().equals(sku)) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public static void addListener(Listener listener) {
    	mListeners.add(listener);
    }
    
    public static void removeListener(Listener listener) {
    	mListeners.remove(listener);
    }
    
    /**
     * Listeners are called synchronously, in registration order. A listener must not add or remove
     * listeners inside onChangedList, because the for-each iterator over the ArrayList would then
     * throw ConcurrentModificationException.
     */
    private static void notifyChangedList() {
    	for (Listener listener : mListeners) {
    		listener.onChangedList();
    	}
    }
    
    /**
     * The price is the store's formatted string, used as given. mItem stays null for a SKU outside
     * Item, but updateList only passes SKUs taken from Item.
     */
    private ItemCoins(SkuDetails skuDetails) {
    	mSkuDetails = skuDetails;
    	String sku = skuDetails.getSku();
    	mPrice = skuDetails.getPrice();
    	
    	for (int i = 0; i < Item.values().length; ++i) {
    		if (Item.values()[i].getSku().equals(sku)) {
    			mItem = Item.values()[i];
    			
    			break;
    		}
    	}
    }
    
    private ItemCoins(RlSettings.Price price) {
    	// Server values are plain numbers, so a currency suffix is appended: value "99" becomes
    	// "99 RUB". A null mSkuDetails marks a server-sourced entry.
    	mPrice = price.value + " RUB";
    	mSkuDetails = null;
    	
    	for (int i = 0; i < Item.values().length; ++i) {
    		if (Item.values()[i].getId().equals(price.key)) {
    			mItem = Item.values()[i];
    			
    			break;
    		}
    	}
    }
    
    public Item getItem() {
    	return mItem;
    }
    
    public String getPrice() {
    	return mPrice;
    }
    
    private SkuDetails getSkuDetails() {
    	return mSkuDetails;
    }
}
