/*
 * Wraps a task reply in which status is required and id and url are optional. toJSONObject writes
 * all three back under the same keys.
 */
package ru.obnevel.vk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class RlTask {
    private boolean mStatus;
    private long mId;
    private String mUrl;

    public RlTask(JSONObject json) throws JSONException {
        mStatus = json.getBoolean("status");
        // When the keys are absent, optLong gives 0 and optString gives "". A reply with only a
        // status therefore parses with id 0 and an empty url.
        mId = json.optLong("id");
        mUrl = json.optString("url");
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        
        json.put("status", mStatus);
        json.put("id", mId);
        json.put("url", mUrl);
        
        return json;
    }

    public long getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }
    
    public boolean getStatus() {
    	return mStatus;
    }
}
