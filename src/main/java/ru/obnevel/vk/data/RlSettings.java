/*
 * Parses app settings from server JSON: a map from price keys to price strings, an ad time value,
 * a payment flag, an embedded RlAd and minimum order sizes. toJSONObject writes the same keys
 * back, so a cached copy goes through the same constructor again. ItemCoins.updateList(RlSettings)
 * matches these price keys against Item ids.
 */
package ru.obnevel.vk.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RlSettings {
	/**
	 * Order follows the JSONObject key iterator, which org.json does not guarantee.
	 */
	private List<Price> mPrices = new ArrayList<Price>();
	private int mAdTime;
	private boolean mUseInterkassa;
	private RlAd mAd;
	private int mMinOrderLike;
	private int mMinOrderFun;
	private int mMinOrderGroup;
	
	public static class Price {
		public String key;
		public String value;
		
		/**
		 * Rebuilds the key/value map. If two prices share a key, the later one overwrites the
		 * earlier.
		 */
		public static JSONObject toJSONObject(List<Price> prices) throws JSONException {
			JSONObject json = new JSONObject();
			
			for (Price price : prices) {
				json.put(price.key, price.value);
			}
			
			return json;
		}
	}
	
	public RlSettings(JSONObject json) throws JSONException {
		JSONObject prices = json.getJSONObject("prices");
		Iterator<String> keys = prices.keys();
		
		while (keys.hasNext()) {
			String key = keys.next();
			Price price = new Price();
			
			price.key = key;
			price.value = prices.getString(key);
			
			mPrices.add(price);
		}
		
		// These three keys are required, and a missing one throws JSONException. The guest_ad
		// object is parsed by RlAd, which needs img, img_big and url.
		mAdTime = json.getInt("time_prmo");
		mUseInterkassa = json.getBoolean("guest_pay_interkassa");
		mAd = new RlAd(json.getJSONObject("guest_ad"));
		
		// The limits block is optional. If the block or any single field is missing, that minimum
		// defaults to 10.
		JSONObject limits = json.optJSONObject("vk_guest_limit");
		if (limits != null) {
			mMinOrderFun = limits.optInt("min_order_fun", 10);
			mMinOrderLike = limits.optInt("min_order_like", 10);
			mMinOrderGroup = limits.optInt("min_order_group", 10);
		} else {
			mMinOrderFun = 10;
			mMinOrderLike = 10;
			mMinOrderGroup = 10;
		}
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("prices", Price.toJSONObject(mPrices));
		json.put("time_prmo", mAdTime);
		json.put("guest_pay_interkassa", mUseInterkassa);
		json.put("guest_ad", mAd.toJSONObject());
		
		// The limits block is always written, so a reload uses the stored values and not the
		// defaults.
		JSONObject limits = new JSONObject();
		limits.put("min_order_fun", mMinOrderFun);
		limits.put("min_order_like", mMinOrderLike);
		limits.put("min_order_group", mMinOrderGroup);
		json.put("vk_guest_limit", limits);
		
		return json;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<Price> getPrices() {
		return mPrices;
	}
	
	public int getAdTime() {
		return mAdTime;
	}
	
	public boolean isUseInterkassa() {
		return mUseInterkassa;
	}
	
	public RlAd getAd() {
		return mAd;
	}
	
	public int getMinOrderLike() {
		return mMinOrderLike;
	}
	
	public int getMinOrderFun() {
		return mMinOrderFun;
	}
	
	public int getMinOrderGroup() {
		return mMinOrderGroup;
	}
}
