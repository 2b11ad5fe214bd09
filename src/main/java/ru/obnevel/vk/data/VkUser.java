/*
 * Holds one VK user profile with friend, follower and rating counts, built from JSON in one of two
 * layouts. With local true the constructor reads what toJSONObject writes, where sex and country
 * are enum ordinals. With local false it maps API codes onto the enums. Rating and friends are set
 * later through their setters when the source lacks them.
 */
package ru.obnevel.vk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class VkUser {

	private long mId;

	private String mFirstName;
	private String mLastName;

	private Sex mSex;

	private String mImageUrl;

	private int mFriends;
	private int mFolowers;
	
	private int mRating;

	private boolean mActive;

	private Country mCountry;

	public VkUser(JSONObject json, boolean local) throws JSONException {
		if (local) {
			mId = json.getLong("id");
			mFirstName = json.getString("first_name");
			mLastName = json.getString("last_name");
			mSex = Sex.values()[json.getInt("sex")];
			mImageUrl = json.getString("photo_url");
			// The counters are optional in the stored layout and default to 0 when absent.
			mFriends = json.optInt("friends");
			mFolowers = json.optInt("followers");
			mRating = json.optInt("rating");
			mActive = json.getBoolean("active");
            // A missing country reads as ordinal 0, which is Undefined, and an out-of-range
            // ordinal throws ArrayIndexOutOfBoundsException.
            mCountry = Country.values()[json.optInt("country", 0)];
		}
		else {
			mId = json.getLong("id");
			// An account counts as active only when the deactivated key is absent, whatever its
			// value.
			mActive = json.opt("deactivated") == null;
			mFirstName = json.getString("first_name");
			mLastName = json.getString("last_name");
			mSex = Sex.Undefined;
			int sex = json.optInt("sex");
			if (sex == 1) {
				mSex = Sex.Female;
			}
			else if (sex == 2) {
				mSex = Sex.Male;
			}
			mImageUrl = json.optString("photo_100", "http://vk.com/images/camera_b.gif");
			mFolowers = json.optInt("followers_count", 0);
			// Friends default to 0 unless the optional counters object supplies them, and rating
			// is never read in this branch.
			mFriends = 0;
			JSONObject counters = json.optJSONObject("counters");
			if (counters != null) {
				mFriends = counters.optInt("friends");
			}
			mCountry = Country.Undefined;
			JSONObject country = json.optJSONObject("country");
			if (country != null) {
				// Only API ids 1, 2 and 3 are recognised, and any other id or a missing country
				// stays Undefined.
				int countryId = country.optInt("id", -1);
				if (countryId == 1) {
					mCountry = Country.Russia;
				}
				else if (countryId == 2) {
					mCountry = Country.Ukraine;
				}
				else if (countryId == 3) {
					mCountry = Country.Belarus;
				}
			}
		}
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("id", mId);
		result.put("first_name", mFirstName);
		result.put("last_name", mLastName);
		result.put("sex", mSex.ordinal());
		result.put("photo_url", mImageUrl);
		result.put("friends", mFriends);
		result.put("followers", mFolowers);
		result.put("rating", mRating);
		result.put("active", mActive);
		result.put("country", mCountry.ordinal());
		return result;
	}

	public long getId() {
		return mId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	/**
	* 
	* Пол пользователя
	*/
	public static enum Sex {
		/**
		 * По умолчанию
		 */
		Undefined,
		/**
		 * Женский
		 */
		Female,
		/**
		 * Мужской
		 */
		Male
	}

	public Sex getSex() {
		return mSex;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public int getFriends() {
		return mFriends;
	}

	public void setFriends(int value) {
		mFriends = value;
	}

	public int getFolowers() {
		return mFolowers;
	}

	public int getRating() {
		return mRating;
	}

	public void setRating(int value) {
		mRating = value;
	}

	public boolean isActive() {
		return mActive;
	}

	public Country getCountry() {
		return mCountry;
	}

	/**
	 * Constant order fixes the stored ordinals, so Undefined must stay first to match the default
	 * of 0.
	 */
	public static enum Country {
	    Undefined, Russia, Ukraine, Belarus
    }

}
