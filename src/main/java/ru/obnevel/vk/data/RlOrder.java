/*
 * Parses a server order record from JSON. The constructor throws JSONException when created_at,
 * social or order_rate cannot be parsed, but keeps whatever the country and gender parsers return.
 * typeurl_id picks the order Type and decides how the target user id and image id are pulled out
 * of the url. The image URL is never read from JSON; callers supply it, and may replace the image
 * id, through the setters.
 */
package ru.obnevel.vk.data;

import android.net.Uri;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RlOrder {
	/**
	 * Finds "photo" followed by two digit runs joined by "_". Group 1 is the whole pair and group
	 * 2 the first number. For ".../photo123_456", group 1 is "123_456" and group 2 is "123".
	 */
	private static final Pattern mPhotoPattern = Pattern.compile("photo((\\d+)_(\\d+))");
	
	private long mId;
	private Date mCreatedDate;
	private ApiParams.SocialType mSocialType;
	private ApiParams.Country mCountry;
	private ApiParams.Gender mGender;
	private ApiParams.Rate mRate;
	private int mLikeCount;
	private int mLikeReady;
	private int mAmount;
	private ApiParams.Type mType;
	private String mUrl;
	private int mTypeUrl;
	/**
	 * Set only through setImageId after construction; for Like orders it starts as the photo pair.
	 */
	private String mImageId;
	/**
	 * Null until setImageUrl is called.
	 */
	private String mImageUrl;
	private String mUserId;
	private boolean mIsReady;
	private String mExternalUserId;
	
	public RlOrder(JSONObject json) throws JSONException {
		mId = json.getLong("id");
		
		mCreatedDate = ApiUtils.parseDate(json.getString("created_at"));
		if (mCreatedDate == null) {
			throw new JSONException("Incorrect param 'created_at'");
		}
		
		mSocialType = ApiParams.SocialType.parseString(json.getString("social"));
		if (mSocialType == null) {
			throw new JSONException("Incorrect param 'social'");
		}
		
		// Unlike created_at, social and order_rate, these are not checked, so they hold whatever
		// parseString returns.
		mCountry = ApiParams.Country.parseString(json.getString("country_name"));
		mGender = ApiParams.Gender.parseString(json.getString("male"));
		
		mRate = ApiParams.Rate.parseInt(json.getInt("order_rate"));
		if (mRate == null) {
			throw new JSONException("Incorrect param 'order_rate'");
		}
		
		mLikeCount = json.getInt("like_count");
		mLikeReady = json.getInt("like_ready");
		mAmount = json.getInt("amount");
		
		mUrl = json.getString("url");
		
		mTypeUrl = json.getInt("typeurl_id");
		// Like orders target a photo. A url without the photo pattern leaves both ids null.
		if (mTypeUrl == 1) {
			mType = ApiParams.Type.Like;
			
			try {
				Matcher matcher = mPhotoPattern.matcher(mUrl);
				
				if (matcher.find()) {
					mImageId = matcher.group(1);
					mUserId = matcher.group(2);
				} else {
					mImageId = null;
					mUserId = null;
				}
			} catch (Exception e) {
				mImageId = null;
				mUserId = null;
			}
		} else if (mTypeUrl == 2) {
			mType = ApiParams.Type.Group;
			
			try {
				Uri uri = Uri.parse(mUrl);
				mUserId = uri.getLastPathSegment();
			} catch (Exception e) {
				mUserId = null;
			}
			
			mImageId = mUserId;
		} else if (mTypeUrl == 4) {
			// Fun orders keep the last path segment as the user id and have no image id.
			mType = ApiParams.Type.Fun;
			mImageId = null;
			
			try {
				Uri uri = Uri.parse(mUrl);
				mUserId = uri.getLastPathSegment();
			} catch (Exception e) {
				mUserId = null;
			}
		} else {
			// Any other typeurl_id gives a null type and null ids, so callers must handle a null
			// getType().
			mType = null;
			mImageId = null;
			mUserId = null;
		}
		
		mIsReady = json.getBoolean("is_ready");
		mExternalUserId = json.getString("external_user_id");
	}
	
	public long getId() {
		return mId;
	}
	
	public Date getCreatedDate() {
		return mCreatedDate;
	}
	
	public ApiParams.SocialType getSocialType() {
		return mSocialType;
	}
	
	public ApiParams.Country getCountry() {
		return mCountry;
	}
	
	public ApiParams.Gender getGender() {
		return mGender;
	}
	
	public ApiParams.Rate getRate() {
		return mRate;
	}
	
	public int getLikeCount() {
		return mLikeCount;
	}
	
	public int getLikeReady() {
		return mLikeReady;
	}
	
	public int getAmount() {
		return mAmount;
	}
	
	public ApiParams.Type getType() {
		return mType;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public String getImageId() {
		return mImageId;
	}
	
	public void setImageId(String imageId) {
		mImageId = imageId;
	}
	
	public boolean getIsReady() {
		return mIsReady;
	}
	
	public String getExternalUserId() {
		return mExternalUserId;
	}
}
