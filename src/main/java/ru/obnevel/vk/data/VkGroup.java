/*
 * VK community record read either from a VK API object (local false) or from JSON cached by
 * toJSONObject (local true). Both shapes share id, plus name and screen_name, which default to ""
 * when absent. The shapes differ in how type, image and member count are stored.
 */
package ru.obnevel.vk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class VkGroup {
	public static enum Type {
		Group,
		Page,
		Event
	}
	
	private long mId;
	private String mName;
	private String mScreenName;
	private Type mType;
	private String mImageUrl;
	private int mMembers;
	
	public VkGroup(JSONObject json, boolean local) throws JSONException {
		mId = json.getLong("id");
		mName = json.optString("name", "");
		mScreenName = json.optString("screen_name", "");
		
		if (local) {
			// Cached type is an ordinal, and photo_url and members are required here.
			mType = Type.values()[json.getInt("type")];
			mImageUrl = json.getString("photo_url");
			mMembers = json.getInt("members");
		} else {
			// API type defaults to Group; only "page" and "event" change it, so any other or
			// missing value stays Group.
			mType = Type.Group;
			
			String type = json.optString("type");
	        if ("page".equals(type)) {
	        	mType = Type.Page;
	        } else if ("event".equals(type)) {
	        	mType = Type.Event;
	        }
	        
	        // A missing photo_100 falls back to a placeholder image, and a missing members_count
	        // to 0.
	        mImageUrl = json.optString("photo_100", "http://vk.com/images/camera_b.gif");
	        mMembers = json.optInt("members_count", 0);
		}
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("id", mId);
		json.put("name", mName);
		json.put("screen_name", mScreenName);
		// Stored as an ordinal, so Type must keep the order Group, Page, Event for older caches to
		// load.
		json.put("type", mType.ordinal());
		json.put("photo_url", mImageUrl);
		json.put("members", mMembers);
		
		return json;
	}
	
	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}
	
	public String getScreenName() {
		return mScreenName;
	}
	
	public Type getType() {
		return mType;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public int getMembers() {
		return mMembers;
	}
}
