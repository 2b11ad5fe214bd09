/*
 * Holds one VK user as a liker with a like count, built from JSON in one of two layouts. With
 * local true the constructor reads the layout that toJSONObject writes. With local false it reads
 * an API user object, where likes are not present and stay 0 until setLikes is called. Sex is
 * stored locally as the enum ordinal.
 */
package ru.obnevel.vk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class VkLiker {

	private long mId;

	private String mFirstName;
	private String mLastName;

	private Sex mSex;

	private String mImageUrl;

	private int mLikes;

	public VkLiker(JSONObject json, boolean local) throws JSONException {
		if (local) {
			mId = json.getLong("id");
			mFirstName = json.getString("first_name");
			mLastName = json.getString("last_name");
			// The ordinal written by toJSONObject is mapped back, so a stored value outside 0..2
			// throws ArrayIndexOutOfBoundsException.
			mSex = Sex.values()[json.getInt("sex")];
			mImageUrl = json.getString("photo_url");
			mLikes = json.getInt("likes");
		}
		else {
			mId = json.getLong("id");
			mFirstName = json.getString("first_name");
			mLastName = json.getString("last_name");
			mSex = Sex.Undefined;
			// API codes 1 and 2 map to Female and Male, and any other value or a missing key
			// leaves Undefined.
			int sex = json.optInt("sex");
			if (sex == 1) {
				mSex = Sex.Female;
			}
			else if (sex == 2) {
				mSex = Sex.Male;
			}
			// A fixed placeholder image URL is used when the API object has no original-size
			// photo.
			mImageUrl = json.optString("photo_max_orig", "http://vk.com/images/camera_b.gif");
		}
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("id", mId);
		result.put("first_name", mFirstName);
		result.put("last_name", mLastName);
		result.put("sex", mSex.ordinal());
		result.put("photo_url", mImageUrl);
		result.put("likes", mLikes);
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

	public int getLikes() {
		return mLikes;
	}

	public void setLikes(int value) {
		mLikes = value;
	}

}
