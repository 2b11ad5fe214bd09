/*
 * User account record read from one of two JSON shapes, chosen by the local flag. The server shape
 * has a date string, and country and gender as strings under "country" and "male". The cached
 * shape, written by toJSONObject, stores the date as epoch millis and country and gender as enum
 * ordinals under "country" and "gender". Every other key is shared: the required ones throw
 * JSONException when absent, and the optional ones default to false or 0. Only the cached shape
 * round-trips through toJSONObject.
 */
package ru.obnevel.vk.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RlUser {
    private long mId;
    private Date mCreatedDate;
    private String mDeviceId;
    private int mBalance;
    private boolean mIsV2User;
    private String mPromo;
    private boolean mIsPromoUsed;
    private String mVkId;
    private int mPromoCoins;
    private ApiParams.Country mCountry;
    private ApiParams.Gender mGender;
    private boolean mIsShowAllGuests;
    private int mAllGuestsPrice;
    private int mCustomPrice1;
    
    /**
     * local must match how json was produced; reading one shape as the other fails or misreads the
     * date, country and gender.
     */
    public RlUser(JSONObject json, boolean local) throws JSONException {
    	if (local) {
    		mId = json.getLong("id");
            // Epoch millis, exactly as toJSONObject writes them with getTime().
            mCreatedDate = new Date(json.getLong("created_at"));
            mDeviceId = json.getString("device_id");
            mBalance = json.getInt("balans");
            mIsV2User = json.optBoolean("is_user_v2", false);
            mPromo = json.getString("promocod");
            mIsPromoUsed = json.getBoolean("used_promo");
            mVkId = json.getString("vk_id");
            mPromoCoins = json.optInt("promo_coins_count", 0);
            // Ordinals index into the enums, and a missing key selects the first constant. An
            // out-of-range index throws ArrayIndexOutOfBoundsException, so reordering Country or
            // Gender breaks older cached users.
            mCountry = ApiParams.Country.values()[json.optInt("country", 0)];
            mGender = ApiParams.Gender.values()[json.optInt("gender", 0)];
            mIsShowAllGuests = json.getBoolean("open_all_guest");
            mAllGuestsPrice = json.getInt("all_guest_cost");
            mCustomPrice1 = json.optInt("castom_price_1", 0);
    	} else {
    		mId = json.getLong("id");
        	
    		// Server dates are strings; an unparsable one rejects the whole record.
    		mCreatedDate = ApiUtils.parseDate(json.getString("created_at"));
    		if (mCreatedDate == null) {
    			throw new JSONException("Incorrect param 'created_at'");
    		}
    		
    		mDeviceId = json.getString("device_id");
        	mBalance = json.getInt("balans");
        	mIsV2User = json.optBoolean("is_user_v2", false);
        	mPromo = json.getString("promocod");
        	mIsPromoUsed = json.getBoolean("used_promo");
        	mVkId = json.getString("vk_id");
        	mPromoCoins = json.optInt("promo_coins_count", 0);
        	
            // optString yields "" when the key is absent, and whatever parseString returns is
            // stored unchecked. Gender is read from "male", not "gender".
            mCountry = ApiParams.Country.parseString(json.optString("country"));
            mGender = ApiParams.Gender.parseString(json.optString("male"));
        	
        	mIsShowAllGuests = json.getBoolean("open_all_guest");
        	mAllGuestsPrice = json.getInt("all_guest_cost");
        	mCustomPrice1 = json.optInt("castom_price_1", 0);
    	}
    }

    /**
     * Always writes the cached shape. If server parsing left country or gender null, the ordinal()
     * calls throw NullPointerException.
     */
    public JSONObject toJSONObject() throws JSONException {
    	JSONObject json = new JSONObject();
    	
    	json.put("id", mId);
    	json.put("created_at", mCreatedDate.getTime());
    	json.put("device_id", mDeviceId);
    	json.put("balans", mBalance);
    	json.put("is_user_v2", mIsV2User);
    	json.put("promocod", mPromo);
    	json.put("used_promo", mIsPromoUsed);
    	json.put("vk_id", mVkId);
    	json.put("promo_coins_count", mPromoCoins);
    	json.put("country", mCountry.ordinal());
    	json.put("gender", mGender.ordinal());
    	json.put("open_all_guest", mIsShowAllGuests);
    	json.put("all_guest_cost", mAllGuestsPrice);
    	json.put("castom_price_1", mCustomPrice1);
    	
    	return json;
    }

    public long getId() {
        return mId;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getBalance() {
        return mBalance;
    }

    public boolean isV2User() {
        return mIsV2User;
    }

    public String getPromo() {
        return mPromo;
    }

    public boolean isPromoUsed() {
        return mIsPromoUsed;
    }

    public String getVkId() {
        return mVkId;
    }

    public int getPromoCoins() {
        return mPromoCoins;
    }

    public ApiParams.Country getCountry() {
        return mCountry;
    }

    public ApiParams.Gender getGender() {
        return mGender;
    }
    
    public boolean isShowAllGuests() {
        return mIsShowAllGuests;
    }

    public int getAllGuestsPrice() {
        return mAllGuestsPrice;
    }
    
    public int getCustomPrice1() {
        return mCustomPrice1;
    }
}
