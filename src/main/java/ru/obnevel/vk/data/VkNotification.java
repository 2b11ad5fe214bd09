/*
 * Turns VK notification JSON into flat lists of notifications, each holding a type, a date and one
 * user id, and stores them locally. parse picks a type from the API "type" string and passes the
 * shared "feedback" object to one of three helpers. The helper depends on the feedback's shape: a
 * list of users or a single author. The public JSON constructor and toJSONObject are a matching
 * pair for local storage. They keep the type as an enum ordinal and the date in milliseconds.
 */
package ru.obnevel.vk.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkNotification {

    public static List<VkNotification> parse (JSONObject json) throws JSONException {
        // The API date is in seconds, so it is scaled to milliseconds, for example 60 becomes
        // 60000.
        Date date = new Date(json.getLong("date") * 1000);
        // feedback and type are required here, so their absence throws before any type matching
        // happens.
        JSONObject feedback = json.getJSONObject("feedback");
        String typeString = json.getString("type");
        if ("comment_post".equals(typeString) || "comment_photo".equals(typeString) || "comment_video".equals(typeString)) {
            return parseFeedbackComment(Type.Comment, date, feedback);
        } else if ("reply_comment".equals(typeString) || "reply_comment_photo".equals(typeString) || "reply_comment_video".equals(typeString) || "reply_comment_market".equals(typeString) || "reply_topic".equals(typeString)) {
            return parseFeedbackComment(Type.Reply, date, feedback);
        } else if ("like_post".equals(typeString) || "like_comment".equals(typeString) || "like_photo".equals(typeString) || "like_video".equals(typeString) || "like_comment_photo".equals(typeString) || "like_comment_video".equals(typeString) || "like_comment_topic".equals(typeString)) {
            return parseFeedbackUsers(Type.Like, date, feedback);
        } else if ("follow".equals(typeString)) {
            return parseFeedbackUsers(Type.Follow, date, feedback);
        } else if ("friend_accepted".equals(typeString)) {
            return parseFeedbackUsers(Type.Friend, date, feedback);
        } else if ("wall".equals(typeString)) {
            return parseFeedbackPost(Type.Wall, date, feedback);
        } else if ("copy_post".equals(typeString) || "copy_photo".equals(typeString) || "copy_video".equals(typeString)) {
            return parseFeedbackUsers(Type.Copy, date, feedback);
        } else {
            // An unrecognised type yields an empty list rather than an error, so callers can
            // concatenate results safely.
            return new ArrayList<VkNotification>();
        }
    }

    /**
     * Produces one notification per entry in feedback.items, all sharing the same type and date.
     * An empty items array gives an empty list.
     */
    private static List<VkNotification> parseFeedbackUsers(Type type, Date date, JSONObject jsonFeedback) throws JSONException {
        ArrayList<VkNotification> result = new ArrayList<VkNotification>();
        JSONArray items = jsonFeedback.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            VkNotification notification = new VkNotification(type, date, item.getLong("from_id"));
            result.add(notification);
        }
        return result;
    }

    /**
     * Comment and reply feedback is a single object, so exactly one notification is made from its
     * from_id.
     */
    private static List<VkNotification> parseFeedbackComment(Type type, Date date, JSONObject jsonFeedback) throws JSONException {
        ArrayList<VkNotification> result = new ArrayList<VkNotification>();
        VkNotification notification = new VkNotification(type, date, jsonFeedback.getLong("from_id"));
        result.add(notification);
        return result;
    }

    private static List<VkNotification> parseFeedbackPost(Type type, Date date, JSONObject jsonFeedback) throws JSONException {
        ArrayList<VkNotification> result = new ArrayList<VkNotification>();
        // Wall feedback's from_id is read as a string and parsed, so a non-numeric value throws
        // NumberFormatException.
        VkNotification notification = new VkNotification(type, date, Long.parseLong(jsonFeedback.getString("from_id")));
        result.add(notification);
        return result;
    }

    /**
     * Ordinals are persisted by toJSONObject, so reordering or inserting constants changes the
     * meaning of stored data.
     */
    public static enum Type {
        Follow, Friend, Comment, Reply, Like, Wall, Copy
    }

    private Type mType;
    private Date mDate;
    private long mUserId;

    private VkNotification(Type type, Date date, long userId) {
        mType = type;
        mDate = date;
        mUserId = userId;
    }

    /**
     * Reads only the stored layout: the date is already in milliseconds here, unlike in parse.
     */
    public VkNotification(JSONObject json) throws JSONException {
        mType = Type.values()[json.getInt("type")];
        mDate = new Date(json.getLong("date"));
        mUserId = json.getLong("user_id");
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("type", mType.ordinal());
        result.put("date", mDate.getTime());
        result.put("user_id", mUserId);
        return result;
    }

    public Type getType() {
        return mType;
    }

    public Date getDate() {
        return mDate;
    }

    public long getUserId() {
        return mUserId;
    }
}
