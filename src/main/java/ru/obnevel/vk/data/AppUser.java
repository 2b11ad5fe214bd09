/*
 * Holds one logged-in account's state: its VK user, rl user, access token, session cookie, active
 * flag, and cached lists of photos, friends, groups, guests and likers. Each piece is mirrored
 * into the shared preferences of the Data object. Every preference key is a fixed prefix followed
 * by the account id, so several accounts share one preferences file without clashing. A new login
 * goes through the full constructor, which stores the token, cookie and rl user. After a restart,
 * the object is rebuilt from the VK user JSON produced by toJSONObject, and everything else is
 * read back by id. Public setters replace the in-memory data, save it and ask Data to notify
 * listeners; the overloads with flags let loading skip saving or notifying.
 */
package ru.obnevel.vk.data;

import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.vk.sdk.VKAccessToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUser {

    /**
     * No prefix is used as a key on its own. Each is joined to mId, and the order time also
     * includes a sku, so for account id 123 the friends list lives under "friends123".
     */
    private static final String PREFS_KEY_ITEM_RL_USER             = "rl_user";
    private static final String PREFS_KEY_CREATE_ORDER_50_FRIENDS  = "50friends";
    private static final String PREFS_KEY_ITEM_PHOTOS              = "photos";
    private static final String PREFS_KEY_ITEM_FRIENDS             = "friends";
    private static final String PREFS_KEY_ITEM_GROUPS              = "groups";
    private static final String PREFS_KEY_ITEM_GUESTS_ALL          = "guests_all";
    private static final String PREFS_KEY_ITEM_GUESTS_MALE         = "guests_male";
    private static final String PREFS_KEY_ITEM_GUESTS_FEMALE       = "guests_female";
    private static final String PREFS_KEY_ITEM_LIKERS_ALL          = "likers_all";
    private static final String PREFS_KEY_ITEM_LIKERS_MALE         = "likers_male";
    private static final String PREFS_KEY_ITEM_LIKERS_FEMALE       = "likers_female";
    private static final String PREFS_KEY_ITEM_LAST_UPDATE_PHOTOS  = "last_update_photos";
    private static final String PREFS_KEY_ITEM_LAST_UPDATE_FRIENDS = "last_update_friends";
    private static final String PREFS_KEY_ITEM_LAST_UPDATE_GROUPS  = "last_update_groups";
    private static final String PREFS_KEY_ITEM_ACTIVE              = "active";
    private static final String PREFS_KEY_ITEM_COOKIE              = "cookie";
    private static final String PREFS_KEY_ITEM_TOKEN               = "token";

    private Data mData;
    private VKAccessToken mToken;
    private RlUser mRlUser;
    private VkUser mVkUser;
    private String mId;
    private String mCookie;
    private boolean mActive;

    /**
     * These lists are created once and never reassigned. The setters clear and refill them, so a
     * reference returned by a getter keeps reflecting later updates.
     */
    private List<VkPhoto>  mAllPhotos     = new ArrayList<VkPhoto>();
    private List<VkUser>   mFriends       = new ArrayList<VkUser>();
    private List<VkGroup>  mGroups        = new ArrayList<VkGroup>();

    private List<VkGuest>  mMaleGuests    = new ArrayList<VkGuest>();
    private List<VkGuest>  mFemaleGuests  = new ArrayList<VkGuest>();
    private List<VkGuest>  mAllGuests     = new ArrayList<VkGuest>();

    private List<VkLiker>  mMaleLikers    = new ArrayList<VkLiker>();
    private List<VkLiker>  mFemaleLikers  = new ArrayList<VkLiker>();
    private List<VkLiker>  mAllLikers     = new ArrayList<VkLiker>();

    /**
     * The key is "50friends" + sku + id. For example, sku "x" on account 123 gives
     * "50friendsx123", so each sku keeps its own time per account.
     */
    public void setCreateOrder50friendsTime(String sku, long millis) {
        Editor editor = mData.prefs.edit();
        editor.putLong(PREFS_KEY_CREATE_ORDER_50_FRIENDS + sku + mId, millis);
        editor.commit();
    }

    /**
     * Returns 0 when no time was stored for this sku and account.
     */
    public long getCreateOrder50friendsTime(String sku) {
        return mData.prefs.getLong(PREFS_KEY_CREATE_ORDER_50_FRIENDS + sku + mId, 0);
    }

    /**
     * mId must be derived from the VK user before any key is built, so it is set first. The rl
     * user is then saved with notification turned off.
     */
    public AppUser(Data data, VKAccessToken token, String cookie, VkUser vkUser, RlUser rlUser) throws JSONException {
        mData    = data;
        mVkUser  = vkUser;
        mId      = mVkUser.getId()+"";
        mRlUser  = rlUser;
        setRlUser(mRlUser, false, true);

        mToken   = token;
        // Stored under "token"+id so that the second constructor can read it back with
        // tokenFromSharedPreferences.
        mToken.saveTokenToSharedPreferences(mData.context, PREFS_KEY_ITEM_TOKEN+mId);
        setCookies(cookie);

        // init runs last and reads the cookie back from preferences. After setCookies, that is the
        // cookie just given if it was accepted; otherwise it is whatever was stored before for
        // this id.
        init();
    }

    /**
     * Restores an account from the VK user JSON written by toJSONObject. The rl user and token
     * come from the entries that the first constructor or setRlUser saved under this id.
     */
    public AppUser(Data data, JSONObject jo) throws JSONException {
        mData    = data;
        mVkUser  = new VkUser(jo, true);
        mId      = mVkUser.getId()+"";

        String strRlUser = mData.prefs.getString(PREFS_KEY_ITEM_RL_USER+mId, null);
        JSONObject joRlUser = new JSONObject(strRlUser);
        mRlUser = new RlUser(joRlUser, true);

        mToken   = VKAccessToken.tokenFromSharedPreferences(mData.context, PREFS_KEY_ITEM_TOKEN+mId);

        init();
    }

    /**
     * Only the VK user is serialized. Everything else is keyed by its id and re-read by the second
     * constructor.
     */
    public JSONObject toJSONObject() throws JSONException {
        return mVkUser.toJSONObject();
    }

    /**
     * Rebuilds the in-memory lists from preferences. Photos load without notification. Friends,
     * guests, likers and groups are restored with notify on and save off, so listeners hear about
     * them but nothing is rewritten.
     */
    private void init() {
        List<VkPhoto> lvp = mData.loadPhotos(PREFS_KEY_ITEM_PHOTOS+mId);
        if (lvp != null) setPhotos(lvp, false, false);

        // A JSONException at any step abandons the rest of the block. For example, a malformed
        // friends string leaves guests, likers and groups empty, while the active flag and cookie
        // below are still read.
        try {
            String strFriends = mData.prefs.getString(PREFS_KEY_ITEM_FRIENDS+mId, null);
            if (strFriends != null) {
                List<VkUser> lvu = new ArrayList<VkUser>();
                JSONArray ja = new JSONArray(strFriends);
                for (int i=0; i<ja.length(); i++){
                    VkUser vu = new VkUser(ja.getJSONObject(i), true);
                    lvu.add(vu);
                }
                setFriends(lvu, true, false);
            }

            List<VkGuest> laguests = mData.loadGuests(PREFS_KEY_ITEM_GUESTS_ALL + mId);
            List<VkGuest> lmguests = mData.loadGuests(PREFS_KEY_ITEM_GUESTS_MALE + mId);
            List<VkGuest> lfguests = mData.loadGuests(PREFS_KEY_ITEM_GUESTS_FEMALE + mId);
            // Guests and likers are restored only when all three lists (all, male, female) are
            // present, so the three views always come from stored entries together.
            if (laguests != null && lmguests != null && lfguests != null) {
                setGuests(laguests, lmguests, lfguests, true, false);
            }

            List<VkLiker> lalikers = mData.loadLikers(PREFS_KEY_ITEM_LIKERS_ALL + mId);
            List<VkLiker> lmlikers = mData.loadLikers(PREFS_KEY_ITEM_LIKERS_MALE + mId);
            List<VkLiker> lflikers = mData.loadLikers(PREFS_KEY_ITEM_LIKERS_FEMALE + mId);
            if (lalikers != null && lmlikers != null && lflikers != null) {
                setLikers(lalikers, lmlikers, lflikers, true, false);
            }

            String strGroups = mData.prefs.getString(PREFS_KEY_ITEM_GROUPS+mId, null);
            if (strGroups != null) {
                List<VkGroup> lvg = new ArrayList<VkGroup>();
                JSONArray ja = new JSONArray(strGroups);
                for (int i=0; i<ja.length(); i++){
                    VkGroup vg = new VkGroup(ja.getJSONObject(i), true);
                    lvg.add(vg);
                }
                setGroups(lvg, true, false);
            }
        } catch (JSONException e) {
        }

        // Absent keys give false and null.
        mActive = mData.prefs.getBoolean(PREFS_KEY_ITEM_ACTIVE+mId, false);
        mCookie = mData.prefs.getString(PREFS_KEY_ITEM_COOKIE+mId, null);
    }

    /**
     * Removes the stored rl user, photos, friends, their update times and the active flag, and
     * deletes the saved token. It then empties the in-memory photo and friend lists before
     * notifying listeners of both.
     */
    void clear() {
        Editor editor = mData.prefs.edit();
        editor.remove(PREFS_KEY_ITEM_RL_USER+mId);
        editor.remove(PREFS_KEY_ITEM_PHOTOS+mId);
        editor.remove(PREFS_KEY_ITEM_FRIENDS + mId);
        editor.remove(PREFS_KEY_ITEM_LAST_UPDATE_PHOTOS+mId);
        editor.remove(PREFS_KEY_ITEM_LAST_UPDATE_FRIENDS+mId);
        editor.remove(PREFS_KEY_ITEM_ACTIVE+mId);
        editor.commit();

        VKAccessToken.removeTokenAtKey(mData.context, PREFS_KEY_ITEM_TOKEN+mId);

        mAllPhotos.clear();
        mFriends  .clear();

        mData.notifyChangedFriends(this);
        mData.notifyChangedPhotos (this);
    }

    public VkUser getVkUser() {
        return mVkUser;
    }

    public RlUser getRlUser() {
        return mRlUser;
    }

    public void setRlUser(RlUser rlUser) {
        setRlUser(rlUser, true, true);
    }

    /**
     * The field is assigned before saving, so the object holds the new value even if serialization
     * throws. The exception skips the commit, and the stored copy stays as it was. A null rl user
     * removes the stored entry.
     */
    private void setRlUser(RlUser rlUser, boolean notify, boolean save) {

        mRlUser = rlUser;

        if (save) {
            try {
                Editor editor = mData.prefs.edit();
                if (mRlUser != null) {
                    editor.putString(PREFS_KEY_ITEM_RL_USER + mId, mRlUser.toJSONObject().toString());
                } else {
                    editor.remove(PREFS_KEY_ITEM_RL_USER+mId);
                }

                editor.commit();
            } catch (JSONException e) {
            }
        }

        if (notify) mData.notifyChangedRlUser(this);
    }

    /**
     * Checks only that the key exists, so an empty list that was saved still counts as set.
     */
    public boolean isSetPhotos() {
        return mData.prefs.contains(PREFS_KEY_ITEM_PHOTOS+mId);
    }

    public boolean isSetFriends() {
        return mData.prefs.contains(PREFS_KEY_ITEM_FRIENDS+mId);
    }

    /**
     * True only when all three guest lists have been saved; setLikers and isSetLikers follow the
     * same three-key rule.
     */
    public boolean isSetGuests() {
        return mData.prefs.contains(PREFS_KEY_ITEM_GUESTS_ALL + mId) &&
               mData.prefs.contains(PREFS_KEY_ITEM_GUESTS_MALE + mId) &&
               mData.prefs.contains(PREFS_KEY_ITEM_GUESTS_FEMALE + mId);
    }

    public boolean isSetLikers() {
        return mData.prefs.contains(PREFS_KEY_ITEM_LIKERS_ALL + mId) &&
               mData.prefs.contains(PREFS_KEY_ITEM_LIKERS_MALE + mId) &&
               mData.prefs.contains(PREFS_KEY_ITEM_LIKERS_FEMALE + mId);
    }

    /**
     * Also stamps the update time. The loading path in init does not do this, so the stored time
     * changes only on fresh data.
     */
    public void setPhotos(List<VkPhoto> lp) {
        setPhotos(lp, true, true);
        setLastUpdateTimePhotos();
    }

    private void setPhotos(List<VkPhoto> lp, boolean notify, boolean save) {

        // Copies into the existing list instead of keeping lp, so later changes to the caller's
        // list do not leak in.
        mAllPhotos.clear();
        mAllPhotos.addAll(lp);

        if (save) mData.savePhotos(PREFS_KEY_ITEM_PHOTOS+mId, mAllPhotos);
        if (notify) mData.notifyChangedPhotos(this);
    }

    public List<VkPhoto> getPhotos() {
        return mAllPhotos;
    }

    public List<VkUser> getFriends() {
        return mFriends;
    }

    public void setFriends(List<VkUser> lu) {
        setFriends(lu, true, true);
        setLastUpdateTimeFriends();
    }

    /**
     * Every friend is turned into JSON before anything is written. If any one fails, the whole
     * save is skipped, though the in-memory list has already been replaced.
     */
    void setFriends(List<VkUser> lu, boolean notify, boolean save) {
        mFriends.clear();
        mFriends.addAll(lu);

        if (save) {
            try {
                JSONArray ja = new JSONArray();
                for (VkUser vu : mFriends){
                    ja.put(vu.toJSONObject());
                }

                Editor editor = mData.prefs.edit();
                editor.putString(PREFS_KEY_ITEM_FRIENDS + mId, ja.toString());
                editor.commit();
            } catch (JSONException e) {
            }
        }

        if (notify) mData.notifyChangedFriends(this);
    }

    public List<VkGroup> getGroups() {
        return mGroups;
    }

    public void setGroups(List<VkGroup> lg) {
        setGroups(lg, true, true);
        setLastUpdateTimeGroups();
    }

    /**
     * Saves as one JSON array string, as setFriends does, and skips the write entirely if any
     * group fails to serialize.
     */
    void setGroups(List<VkGroup> lg, boolean notify, boolean save) {
        mGroups.clear();
        mGroups.addAll(lg);

        if (save) {
            try {
                JSONArray ja = new JSONArray();
                for (VkGroup vg : mGroups){
                    ja.put(vg.toJSONObject());
                }

                Editor editor = mData.prefs.edit();
                editor.putString(PREFS_KEY_ITEM_GROUPS + mId, ja.toString());
                editor.commit();
            } catch (JSONException e) {
            }
        }

        if (notify) mData.notifyChangedGroups(this);
    }

    private void setLastUpdateTimePhotos() {
        Editor est = mData.prefs.edit();
        est.putLong( PREFS_KEY_ITEM_LAST_UPDATE_PHOTOS + mId, System.currentTimeMillis());
        est.commit();
    }

    private void setLastUpdateTimeFriends() {
        Editor est = mData.prefs.edit();
        est.putLong( PREFS_KEY_ITEM_LAST_UPDATE_FRIENDS + mId,  System.currentTimeMillis());
        est.commit();
    }

    private void setLastUpdateTimeGroups() {
        Editor est = mData.prefs.edit();
        est.putLong( PREFS_KEY_ITEM_LAST_UPDATE_GROUPS + mId, System.currentTimeMillis());
        est.commit();
    }

    /**
     * Returns 0 when the list was never set through its public setter.
     */
    public long getLastUpdateTimePhotos() {
        return mData.prefs.getLong(PREFS_KEY_ITEM_LAST_UPDATE_PHOTOS+mId, 0);
    }

    public long getLastUpdateTimeFriends() {
        return mData.prefs.getLong(PREFS_KEY_ITEM_LAST_UPDATE_FRIENDS+mId, 0);
    }

    public long getLastUpdateTimeGroups() {
        return mData.prefs.getLong(PREFS_KEY_ITEM_LAST_UPDATE_GROUPS+mId, 0);
    }

    /**
     * Writes to preferences only when the value actually changes.
     */
    public void setActive(boolean active) {
        if (active != mActive) {
            mActive = active;
            Editor editor = mData.prefs.edit();
            editor.putBoolean(PREFS_KEY_ITEM_ACTIVE+mId, active);
            editor.commit();
        }
    }

    public boolean isActive() {
        return mActive;
    }

    public VKAccessToken getToken() {
        return mToken;
    }

    public String getCookie() {
        return mCookie;
    }

    /**
     * Accepts only a cookie string containing "remixsid". Null or any other string leaves the
     * current cookie and its stored copy untouched.
     */
    public void setCookies(String cookies) {
        if (cookies != null && cookies.contains("remixsid")) {
            mCookie = cookies;
            Editor editor = mData.prefs.edit();
            editor.putString(PREFS_KEY_ITEM_COOKIE + mId, mCookie);
            editor.commit();
        }
    }

    /**
     * Splits on ";" and returns the first segment that contains key as a substring, untrimmed. For
     * example, "a=1; remixsid=x" with key "remixsid" gives " remixsid=x". Empty or null input
     * gives null.
     */
    private String getCookie (String cookies, String key)
    {
        if (!TextUtils.isEmpty(cookies))
        {
            String[] cookarray = cookies.split(";");
            for (String cookie : cookarray) {
                if (cookie.contains(key)){
                    return cookie;
                }
            }
        }

        return null;
    }

    public void setGuests(List<VkGuest> lag, List<VkGuest> lmg, List<VkGuest> lfg) {
        setGuests(lag, lmg, lfg, true, true);
    }

    /**
     * All three lists are replaced before any is saved, and each list goes to its own key.
     */
    void setGuests(List<VkGuest> lag, List<VkGuest> lmg, List<VkGuest> lfg, boolean notify, boolean save) {
        mAllGuests.clear();
        mMaleGuests.clear();
        mFemaleGuests.clear();
        mAllGuests.addAll(lag);
        mMaleGuests.addAll(lmg);
        mFemaleGuests.addAll(lfg);

        if (save) {
            mData.saveGuests(PREFS_KEY_ITEM_GUESTS_ALL + mId, mAllGuests);
            mData.saveGuests(PREFS_KEY_ITEM_GUESTS_MALE + mId, mMaleGuests);
            mData.saveGuests(PREFS_KEY_ITEM_GUESTS_FEMALE + mId, mFemaleGuests);
        }

        if (notify) mData.notifyChangedGuests(this);
    }

    /**
     * Returns the live list for the requested sex; any unmatched value falls back to the full
     * list.
     */
    public List<VkGuest> getGuests(Data.Sex sex) {
        List<VkGuest> lag;
        switch (sex) {
            case All:    lag = mAllGuests; break;
            case Male:   lag = mMaleGuests; break;
            case Female: lag = mFemaleGuests; break;
            default:     lag = mAllGuests; break;
        }

        return lag;
    }

    public void setLikers(List<VkLiker> lag, List<VkLiker> lmg, List<VkLiker> lfg) {
        setLikers(lag, lmg, lfg, true, true);
    }

    /**
     * Works like setGuests for likers: the three lists are replaced, three keys are written, then
     * one notification is sent.
     */
    void setLikers(List<VkLiker> lal, List<VkLiker> lml, List<VkLiker> lfl, boolean notify, boolean save) {
        mAllLikers.clear();
        mMaleLikers.clear();
        mFemaleLikers.clear();
        mAllLikers.addAll(lal);
        mMaleLikers.addAll(lml);
        mFemaleLikers.addAll(lfl);

        if (save) {
            mData.saveLikers(PREFS_KEY_ITEM_LIKERS_ALL + mId, mAllLikers);
            mData.saveLikers(PREFS_KEY_ITEM_LIKERS_MALE + mId, mMaleLikers);
            mData.saveLikers(PREFS_KEY_ITEM_LIKERS_FEMALE + mId, mFemaleLikers);
        }

        if (notify) mData.notifyChangedLikers(this);            
    }
    
    /**
     * Uses the same selection as getGuests: the live likers list for that sex, or the full list
     * otherwise.
     */
    public List<VkLiker> getLikers(Data.Sex sex) {
        List<VkLiker> lal;
        switch (sex) {
            case All:    lal = mAllLikers; break;
            case Male:   lal = mMaleLikers; break;
            case Female: lal = mFemaleLikers; break;
            default:     lal = mAllLikers; break;
        }

        return lal;
    }

}
