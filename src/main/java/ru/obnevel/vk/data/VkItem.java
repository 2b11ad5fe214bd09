/*
 * Photo, video or audio entry with an id, owner id and title. A null type argument means the type
 * is read as an ordinal from the "type" key, which is how toJSONObject writes it. A non-null
 * argument overrides the JSON.
 */
package ru.obnevel.vk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class VkItem {	
	public static enum Type {
		Photo,
		Video,
		Audio
	}
	
	private Type mType;
	private long mId;
	private long mOwnerId;
	private String mTitle;
	
	/**
	 * The id, owner_id and title keys are required, and a missing one throws JSONException.
	 */
	public VkItem(JSONObject json, Type type) throws JSONException {
		if (type == null) {
			mType = Type.values()[json.getInt("type")];
		} else {
			mType = type;
		}
		
		mId = json.getLong("id");
		mOwnerId = json.getLong("owner_id");
		mTitle = json.getString("title");
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		
		// Written as an ordinal, so Type must keep its order for stored items to re-parse.
		json.put("type", mType.ordinal());
		json.put("id", mId);
		json.put("owner_id", mOwnerId);
		json.put("title", mTitle);
		
		return json;
	}
	
	public Type getType() {
		return mType;
	}
	
	public long getId() {
		return mId;
	}
	
	public long getOwnerId() {
		return mOwnerId;
	}

	public String getTitle() {
		return mTitle;
	}
}
