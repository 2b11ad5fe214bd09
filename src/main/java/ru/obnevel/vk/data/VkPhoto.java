package ru.obnevel.vk.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents one photo with like and comment counts and an image URL, built either from an API
 * photo object or from the stored layout written by toJSONObject. The date is kept in seconds in
 * both layouts and converted only when getDate is called.
 */
public class VkPhoto {

	private long mUserId;
	private long mId;

	private long mDate;
	private String mText;

	private int mLikes;
	private int mComments;

	private String mImageUrl;

	/**
	 * userId is passed in separately because the API photo object is not read for an owner field.
	 */
	public VkPhoto(JSONObject json, long userId) throws JSONException {
		mUserId = userId;
		mId = json.getLong("id");
		mDate = json.getLong("date");
		mText = json.getString("text");
		mLikes = json.getJSONObject("likes").getInt("count");
		mComments = json.getJSONObject("comments").getInt("count");
		// Falls back from photo_604 to photo_130 to photo_75. If all three are missing, getString
		// throws JSONException.
		mImageUrl = json.optString("photo_604", null);
		if (mImageUrl == null) {
			mImageUrl = json.optString("photo_130", null);
			if (mImageUrl == null) {
				mImageUrl = json.getString("photo_75");
			}
		}
	}

	public VkPhoto (JSONObject json) throws JSONException {
		mUserId = json.getLong("user_id");
		mId = json.getLong("id");
		mDate = json.getLong("date");
		mText = json.getString("text");
		mLikes = json.getInt("likes_count");
		mComments = json.getInt("comments_count");
		mImageUrl = json.getString("photo_url");
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("user_id", mUserId);
		result.put("id", mId);
		result.put("date", mDate);
		result.put("text", mText);
		result.put("likes_count", mLikes);
		result.put("comments_count", mComments);
		result.put("photo_url", mImageUrl);
		return result;
	}

	public long getId() {
		return mId;
	}

	public Date getDate() {
		// Seconds become milliseconds, for example 60 becomes 60000.
		Date date = new Date(mDate * 1000);
		return date;
	}

	public String getText() {
		return mText;
	}

	public int getLikes() {
		return mLikes;
	}

	public int getComments() {
		return mComments;
	}

	public String getImageUrl() { return mImageUrl; }

	/**
	 * For example, user 5 and photo 7 give "photo5_7".
	 */
	public String getFilename() {	return "photo" + mUserId + "_" + mId;	}
}
