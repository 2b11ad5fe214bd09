/*
 * Profile visitor record read from VK API user data or from JSON cached by toJSONObject. The
 * cached shape also carries like, comment, wall and answer counters and a visit date. The API path
 * leaves the counters at 0 and the date null, so callers fill them through the setters before
 * caching. Sex is kept as an enum whose ordinals line up with VK's numeric codes.
 */
package ru.obnevel.vk.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VkGuest {
	public static enum Sex {
		Undefined,
		Female,
		Male
	}
	
	private long mId;
	private String mFirstName;
	private String mLastName;
	private Sex mSex;
	private String mImageUrl;
	private int mLikes;
	private int mComments;
	private int mWall;
	private int mAnswers;
	private Date mDate;
	
	public VkGuest(JSONObject json, boolean local) throws JSONException {
		if (local) {
			mId = json.getLong("id");
			mFirstName = json.getString("first_name");
			mLastName = json.getString("last_name");
			// Cached sex is an ordinal into Sex, and an index outside 0..2 throws.
			mSex = Sex.values()[json.getInt("sex")];
			mImageUrl = json.getString("photo_url");
			mLikes = json.getInt("likes");
			mComments = json.getInt("comments");
			mWall = json.getInt("wall");
			mAnswers = json.getInt("answers");
			// Epoch millis, as written by toJSONObject.
			mDate = new Date(json.getLong("date"));
		} else {
			mId = json.getLong("id");
	        mFirstName = json.getString("first_name");
	        mLastName = json.getString("last_name");
	        
	        mSex = Sex.Undefined;
	        
	        // VK code 1 maps to Female and 2 to Male. Any other value, including a missing key
	        // (optInt gives 0), stays Undefined. The enum order makes each ordinal equal the VK
	        // code, so 2 is stored as 2.
	        int sex = json.optInt("sex");
	        if (sex == 1) {
	        	mSex = Sex.Female;
	        } else if (sex == 2) {
	        	mSex = Sex.Male;
	        }
	        
	        // Uses the largest original photo, or a placeholder when it is absent.
	        mImageUrl = json.optString("photo_max_orig", "http://vk.com/images/camera_b.gif");
		}
	}
	
	/**
	 * An API-built guest has no date until setDate is called, and mDate.getTime() needs it to be
	 * non-null.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("id", mId);
		json.put("first_name", mFirstName);
		json.put("last_name", mLastName);
		json.put("sex", mSex.ordinal());
		json.put("photo_url", mImageUrl);
		json.put("likes", mLikes);
		json.put("comments", mComments);
		json.put("wall", mWall);
		json.put("answers", mAnswers);
		json.put("date", mDate.getTime());
		
		return json;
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
	
	public Sex getSex() {
		return mSex;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public int getLikes() {
		return mLikes;
	}
	
	public void setLikes(int likes) {
		mLikes = likes;
	}
	
	public int getComments() {
		return mComments;
	}
	
	public void setComments(int comments) {
		mComments = comments;
	}

	public int getWall() {
		return mWall;
	}
	
	public void setWall(int wall) {
		mWall = wall;
	}
	
	public int getAnswers() {
		return mAnswers;
	}
	
	public void setAnswers(int answers) {
		mAnswers = answers;
	}
	
	public Date getDate() {
		return mDate;
	}
	
	public void setDate(Date date) {
		mDate = date;
	}
}
