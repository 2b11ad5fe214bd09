/*
 * Keeps the app's persistent state in one private SharedPreferences file behind a process-wide
 * singleton. That state is the list of logged-in accounts (one treated as active), JSON caches of
 * guests, likers and photos, settings, tooltip flags, a device id, and two work lists. init must
 * run before getInstance returns anything but null. The constructor moves an older single-account
 * layout into the user list, copies the active account's token and cookies into the VK SDK and the
 * WebView cookie store, and starts the GCM token sender. User changes are saved through saveUsers
 * and then reported to registered Listeners. The GCM send list and the task test list are each
 * read, changed and written back under the instance lock, and a background task drains the send
 * list until it is empty.
 */
package ru.obnevel.vk.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.vk.sdk.VKAccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data {
	private static final String PREFS_NAME = "vk_data";
	private static final String PREFS_KEY_USERS = "users";
	private static final String PREFS_KEY_USER_RANDOM = "user_random";
	private static final String PREFS_KEY_SETTINGS = "settings";
	
	/** Старые ключи фотографий. **/
	private static final String PREFS_KEY_OLD_PHOTOS_ALL = "photos_all";
	private static final String PREFS_KEY_OLD_PHOTOS_YEAR = "photos_year";
	private static final String PREFS_KEY_OLD_PHOTOS_MONTH = "photos_month";
	
	private static final String PREFS_KEY_OLD_LAST_UPDATE_PHOTOS = "last_update_photos";
	/** Старые ключи друзей. **/
	private static final String PREFS_KEY_OLD_FRIENDS = "friends";
	private static final String PREFS_KEY_OLD_RL_USER = "rl_user";
	/** Старые поля объекта VkUser. **/
	private static final String PREFS_KEY_OLD_USER = "user";
	private static final String PREFS_KEY_OLD_LAST_UPDATE_FRIENDS = "last_update_friends";
	
	private static final String PREFS_KEY_OLD_GUESTS_ALL = "guests_all";
	private static final String PREFS_KEY_OLD_GUESTS_MALE = "guests_male";
	private static final String PREFS_KEY_OLD_GUESTS_FEMALE = "guests_female";
	private static final String PREFS_KEY_OLD_LIKERS_ALL = "likers_all";
	private static final String PREFS_KEY_OLD_LIKERS_MALE = "likers_male";
	private static final String PREFS_KEY_OLD_LIKERS_FEMALE = "likers_female";

	private static final String TOOLTIP_GUESTS = "tooltip_guests";
	private static final String TOOLTIP_FANS = "tooltip_fans";
	private static final String TOOLTIP_ADD_FOLLOWERS = "tooltip_add_followers";
	private static final String TOOLTIP_GROUPS = "tooltip_groups";
	
	public static final String SITE_NAME = "m.vk.com";

	/**
	 * Set once by init; getInstance returns null before that, and later init calls keep the first
	 * Context.
	 */
	private static Data mInstance;

	public static void init(Context context) {
		if (mInstance == null) {
			mInstance = new Data(context);
		}
	}
	
	public static Data getInstance() {
		return mInstance;
	}
	
	/**
	 * Callbacks run synchronously on whichever thread made the change, in the order listeners were
	 * added.
	 */
	public static interface Listener {
		public void onChangedUsers();
		public void onChangedPhotos(AppUser user);
		public void onChangedFriends(AppUser user);
		public void onChangedGuests(AppUser user);
		public void onChangedLikers(AppUser user);
		public void onChangedGroups(AppUser user);
		public void onChangedCurrentUser();
		public void onChangedSettings();
		public void onChangedRlUser(AppUser user);
	}
	
	public static enum Sex {All, Male, Female}
	
	Context context;
	
	private Random mRandom = new Random();
	
	/**
	 * The notify methods iterate this list directly, so a callback must not add or remove
	 * listeners; the ArrayList iterator would throw ConcurrentModificationException. Adding the
	 * same listener twice makes it notified twice, and removeListener drops one occurrence.
	 */
	private List<Listener> mListeners = new ArrayList<Listener>();
	
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}
	
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}
	
	SharedPreferences prefs;
	
	/**
	 * Null until the first getUsers call loads it; the private addUser and removeUser touch the
	 * field directly, so they call getUsers first.
	 */
	private List<AppUser> mUsers;

	private Data(Context context) {
		this.context = context;
		
		prefs = context.getSharedPreferences(Data.PREFS_NAME, Context.MODE_PRIVATE);
		
		// "Перенос" данных о старой авторизации.
		try {
			// Migration runs only when all four pieces exist: the SDK's current token, both old
			// user JSON strings and cookies for SITE_NAME; otherwise nothing moves and the old
			// keys stay.
			VKAccessToken oldToken = VKAccessToken.currentToken();
			String oldStringUser = prefs.getString(Data.PREFS_KEY_OLD_USER, null);
			String oldStringRlUser = prefs.getString(Data.PREFS_KEY_OLD_RL_USER, null);
			CookieManager cookieManager = CookieManager.getInstance();
			String cookiesStr = cookieManager.getCookie(SITE_NAME);
			if (oldToken != null && oldStringUser != null && oldStringRlUser != null && cookiesStr != null) {
				JSONObject oldJsonUser = new JSONObject(oldStringUser);
				JSONObject oldJsonRlUser = new JSONObject(oldStringRlUser);
				VkUser oldUser = new VkUser(oldJsonUser, true);
				RlUser oldRlUser = new RlUser(oldJsonRlUser, true);
				AppUser user = new AppUser(this, oldToken, cookiesStr, oldUser, oldRlUser); 
				// No notification here, because no listener can be registered while the singleton
				// is still being built; a GCM send item is still queued for the account.
				addUser(user, false);
				// Список из друзей поместим в пользователя, чтобы он закешировал их.
				String friendsString = prefs.getString(Data.PREFS_KEY_OLD_FRIENDS, null);
				if (friendsString != null) {
					List<VkUser> friends = new ArrayList<VkUser>();
					JSONArray jsonFriends = new JSONArray(friendsString);
					for (int i = 0; i < jsonFriends.length(); i++) {
						VkUser friend = new VkUser(jsonFriends.getJSONObject(i), true);
						friends.add(friend);
					}
					user.setFriends(friends, true, false);
				}
				// Список из гостей и тех, кому понравилось.
				List<VkGuest> allGuests = loadGuests(Data.PREFS_KEY_OLD_GUESTS_ALL);
				List<VkGuest> maleGuests = loadGuests(Data.PREFS_KEY_OLD_GUESTS_MALE);
				List<VkGuest> femaleGuests = loadGuests(Data.PREFS_KEY_OLD_GUESTS_FEMALE);
				// Guests move only when all three lists parse; one missing or corrupt key leaves
				// the whole guest set behind.
				if (allGuests != null && maleGuests != null && femaleGuests != null) {
					user.setGuests(allGuests, maleGuests, femaleGuests, true, false);
				}
				List<VkLiker> allLikers = loadLikers(Data.PREFS_KEY_OLD_LIKERS_ALL);
				List<VkLiker> maleLikers = loadLikers(Data.PREFS_KEY_OLD_LIKERS_MALE);
				List<VkLiker> femaleLikers = loadLikers(Data.PREFS_KEY_OLD_LIKERS_FEMALE);
				if (allLikers != null && maleLikers != null && femaleLikers != null) {
					user.setLikers(allLikers, maleLikers, femaleLikers, true, false);
				}
				// Удаляем старые данные.
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove(Data.PREFS_KEY_OLD_USER);
				editor.remove(Data.PREFS_KEY_OLD_RL_USER);
				editor.remove(Data.PREFS_KEY_OLD_PHOTOS_ALL);
				editor.remove(Data.PREFS_KEY_OLD_PHOTOS_YEAR);
				editor.remove(Data.PREFS_KEY_OLD_PHOTOS_MONTH);
				editor.remove(Data.PREFS_KEY_OLD_FRIENDS);
				editor.remove(Data.PREFS_KEY_OLD_LAST_UPDATE_PHOTOS);
				editor.remove(Data.PREFS_KEY_OLD_LAST_UPDATE_FRIENDS);
				editor.commit();
				// If a JSONException stops migration after addUser, the old keys survive and the
				// next start repeats it; addUser replaces by VK id, so the account is not
				// duplicated.
				setActiveUser(user);
			}
		}
		catch (JSONException e) {
		}
		
		// Runs on every start, so the SDK token and cookies match the active user saved by the
		// previous run, and a send list left by an earlier process is resumed.
		updateLogin();
		sendTokensToServer();
	}
	
	/**
	 * Returns null when the key is absent or any element fails to parse, so a corrupt entry
	 * discards the whole list; a stored "[]" gives an empty list instead. loadLikers and
	 * loadPhotos follow the same rule.
	 */
	List<VkGuest> loadGuests(String key) {
		try {
			String guestsString = prefs.getString(key, null);
			if (guestsString != null) {
				List<VkGuest> list = new ArrayList<VkGuest>();
				JSONArray jsonGuests = new JSONArray(guestsString);
				for (int i = 0; i < jsonGuests.length(); i++) {
					VkGuest guest = new VkGuest(jsonGuests.getJSONObject(i), true);
					list.add(guest);
				}
				return list;
			}
		}
		catch (JSONException e) {
		}
		return null;
	}
	
	/**
	 * Overwrites the key with the whole list; a JSONException from any element aborts the save and
	 * leaves the previous value in place.
	 */
	void saveGuests(String key, List<VkGuest> guests) {
		try {
			JSONArray json = new JSONArray();
			for (VkGuest guest : guests) {
				json.put(guest.toJSONObject());
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, json.toString());
			editor.commit();
		}
		catch (JSONException e) {
		}
	}
	
	List<VkLiker> loadLikers(String key) {
		try {
			String likersString = prefs.getString(key, null);
			if (likersString != null) {
				List<VkLiker> list = new ArrayList<VkLiker>();
				JSONArray jsonLikers = new JSONArray(likersString);
				for (int i = 0; i < jsonLikers.length(); i++) {
					VkLiker liker = new VkLiker(jsonLikers.getJSONObject(i), true);
					list.add(liker);
				}
				return list;
			}
		}
		catch (JSONException e) {
		}
		return null;
	}
	
	void saveLikers(String key, List<VkLiker> likers) {
		try {
			JSONArray json = new JSONArray();
			for (VkLiker liker : likers) {
				json.put(liker.toJSONObject());
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, json.toString());
			editor.commit();
		}
		catch (JSONException e) {
		}
	}
	
	List<VkPhoto> loadPhotos(String key) {
		try {
			String photosString = prefs.getString(key, null);
			if (photosString != null) {
				List<VkPhoto> list = new ArrayList<VkPhoto>();
				JSONArray jsonPhotos = new JSONArray(photosString);
				for (int i = 0; i < jsonPhotos.length(); i++) {
					VkPhoto photo = new VkPhoto(jsonPhotos.getJSONObject(i));
					list.add(photo);
				}
				return list;
			}
		}
		catch (JSONException e) {
		}
		return null;
	}
	
	void savePhotos(String key, List<VkPhoto> photos) {
		try {
			JSONArray json = new JSONArray();
			for (VkPhoto photo : photos) {
				json.put(photo.toJSONObject());
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, json.toString());
			editor.commit();
		}
		catch (JSONException e) {
		}
	}
	
	/**
	 * Unlike the guest, liker and photo loaders, this returns an empty list on a missing or
	 * corrupt key, so getUsers never yields null; the next saveUsers then overwrites the corrupt
	 * data.
	 */
	private List<AppUser> loadUsers(String key) {
		try {
			String usersString = prefs.getString(key, null);
			if (usersString != null) {
				List<AppUser> list = new ArrayList<AppUser>();
				JSONArray jsonUsers = new JSONArray(usersString);
				for (int i = 0; i < jsonUsers.length(); i++) {
					AppUser user = new AppUser(this, jsonUsers.getJSONObject(i));
					list.add(user);
				}
				return list;
			}
		}
		catch (JSONException e) {
		}
		return new ArrayList<AppUser>();
	}
	
	private void saveUsers(String key, List<AppUser> users) {
		try {
			JSONArray json = new JSONArray();
			for (AppUser user : users) {
				json.put(user.toJSONObject());
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, json.toString());
			editor.commit();
		}
		catch (JSONException e) {
		}
	}

	/**
	 * Sources are tried in order: the telephony device id, Build.SERIAL if it is hexadecimal only,
	 * ANDROID_ID if hexadecimal only, then a random UUID. Each source except the UUID goes through
	 * ApiUtils.MD5 with its own one-letter prefix. Example: serial "0123ABCD" matches \p{XDigit}+
	 * and gives MD5("s0123ABCD"); serial "unknown" fails the pattern and falls through to
	 * ANDROID_ID.
	 */
	private String getId() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String id = telephonyManager.getDeviceId();
		// The telephony id counts as missing when it is null or equals this fixed string.
		if (id == null || id.equals("000000000000000")) {
			String serial = Build.SERIAL;
			if (serial != null && serial.matches("\\p{XDigit}+")) {
				id = ApiUtils.MD5("s" + serial);
			}
			else {
				id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (id == null || !id.matches("\\p{XDigit}+")) {
					id = UUID.randomUUID().toString();
				}
				else {
					id = ApiUtils.MD5("a" + id);
				}
			}
		}
		else {
			id = ApiUtils.MD5("d" + id);
		}
		return id;
	}
	
	private static final String PREFS_KEY_DEVICE_ID = "dev_id";
	/**
	 * Computed once and stored, so the id stays the same across runs even when getId falls back to
	 * a random UUID; clearing the app's data produces a new id.
	 */
	public String getDeviceId() {
		String devId = prefs.getString(PREFS_KEY_DEVICE_ID, null);
		if (null == devId) {
			devId = getId();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_KEY_DEVICE_ID, devId);
			editor.commit();
		}
		return devId;
	}
	
	/**
	 * Returns the live cached list, not a copy; changing it directly skips saveUsers and
	 * listeners.
	 */
	public List<AppUser> getUsers() {
		if (mUsers == null) {
			mUsers = loadUsers(PREFS_KEY_USERS);
		}
		return mUsers;
	}
	
	/**
	 * Linear scan by VK id; returns null when no account matches.
	 */
	public AppUser userWithId(long id) {
		List<AppUser> users = getUsers();
		for (AppUser user : users) {
			if (id == user.getVkUser().getId()) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Returns null when building the AppUser throws JSONException. Otherwise it returns the new
	 * instance, which has replaced any stored account with the same VK id.
	 */
	public AppUser addUser(VKAccessToken token, String cookie, VkUser vkUser, RlUser rlUser) {
		AppUser user = null;
		try {
			user = new AppUser(this, token, cookie, vkUser, rlUser);
			addUser(user, true);
		}
		catch (JSONException e) {
			user = null;
		}
		return user;
	}
	
	/**
	 * A returning account keeps its place in the list and a new one is appended, so each VK id
	 * appears at most once through this path.
	 */
	private void addUser(AppUser user, boolean notify) {
		getUsers();
		boolean changed = false;
		for (int i = 0; i < mUsers.size(); i++) {
			AppUser oldUser = mUsers.get(i);
			if (oldUser.getVkUser().getId() == user.getVkUser().getId()) {
				mUsers.set(i, user);
				changed = true;
				break;
			}
		}
		if (!changed) {
			mUsers.add(user);
		}
		saveUsers(PREFS_KEY_USERS, mUsers);
		if (notify) {
			notifyChangedUsers();
		}
		// addToSendGcmTokenList drops any earlier item for this VK id, so a pending delete for a
		// re-added account is replaced by this send.
		GcmTokenSendItem sendItem = new GcmTokenSendItem(user.getRlUser(), false);
		addToSendGcmTokenList(sendItem);
	}
	
	/**
	 * The active user is switched before removal, so the removed user's active flag is cleared and
	 * saved. Removing the last user clears login state through updateLogin once the user is out of
	 * the list, where getActiveUser can no longer flag it again. A delete item is queued so the
	 * server drops this account's token.
	 */
	public void removeUser(AppUser user) {
		List<AppUser> users = getUsers();
		AppUser activeUser = getActiveUser();
		if (user == activeUser) {
			if (users.size() > 1) {
				for (AppUser newActiveUser : users) {
					if (newActiveUser != user) {
						setActiveUser(newActiveUser);
					}
				}
			}
			else {
				setActiveUser(null);
			}
		}
		mUsers.remove(user);
		saveUsers(PREFS_KEY_USERS, mUsers);
		updateLogin();
		notifyChangedUsers();
		GcmTokenSendItem sendItem = new GcmTokenSendItem(user.getRlUser(), true);
		addToSendGcmTokenList(sendItem);
	}
	
	/**
	 * Returns the first flagged user. If none is flagged, it flags the first user in the list,
	 * saves and fires onChangedCurrentUser, so this getter can write preferences and notify. It
	 * returns null only when the list is empty.
	 */
	public AppUser getActiveUser() {
		List<AppUser> users = getUsers();
		for (AppUser user : users) {
			if (user.isActive()) {
				return user;
			}
		}
		for (AppUser user : users) {
			user.setActive(true);
			saveUsers(PREFS_KEY_USERS, mUsers);
			notifyChangedCurrentUser();
			return user;
		}
		return null;
	}
	
	/**
	 * Reads the value setActiveUser writes on every switch and the active user under the same
	 * lock, so the two belong together; random needs at least one element and gets 0 before any
	 * switch has happened.
	 */
	public AppUser getActiveUser(long[] random) {
		synchronized (this) {
			random[0] = prefs.getLong(PREFS_KEY_USER_RANDOM, 0);
			return getActiveUser();
		}
	}
	
	/**
	 * The identity comparison makes a repeat call a no-op. The getActiveUser call itself may first
	 * flag a user when none was active.
	 */
	public void setActiveUser(AppUser user) {
		AppUser activeUser = getActiveUser();
		if (user == activeUser) {
			return;
		}
		synchronized (this) {
			if (activeUser != null) {
				activeUser.setActive(false);
			}
			if (user != null) {
				user.setActive(true);
			}
			saveUsers(PREFS_KEY_USERS, mUsers);
			// updateLogin calls getActiveUser, which flags the first user again when none is
			// flagged, so passing null leaves a user active unless the list is empty.
			updateLogin();
			SharedPreferences.Editor editor = prefs.edit();
			// A fresh random value on each switch lets getActiveUser(long[]) callers tell that the
			// active account has changed since their last read.
			editor.putLong(PREFS_KEY_USER_RANDOM, mRandom.nextLong());
			editor.commit();
		}
		// Listeners run outside the lock, so they may call back into this class.
		notifyChangedCurrentUser();
	}
	
	private void notifyChangedSettings() {
		for (Listener listener : mListeners) {
			listener.onChangedSettings();
		}
	}
	
	private void notifyChangedUsers() {
		for (Listener listener : mListeners) {
			listener.onChangedUsers();
		}
	}
	
	private void notifyChangedCurrentUser() {
		for (Listener listener : mListeners) {
			listener.onChangedCurrentUser();
		}
	}
	
	/**
	 * These package-private notifiers for per-user data are not called inside this class; they let
	 * other package classes report changes to the same listeners.
	 */
	void notifyChangedPhotos(AppUser user) {
		for (Listener listener : mListeners) {
			listener.onChangedPhotos(user);
		}
	}
	
	void notifyChangedFriends(AppUser user) {
		for (Listener listener : mListeners) {
			listener.onChangedFriends(user);
		}
	}
	
	void notifyChangedRlUser(AppUser user) {
		for (Listener listener : mListeners) {
			listener.onChangedRlUser(user);
		}
	}

	void notifyChangedGroups(AppUser user) {
		for (Listener listener : mListeners) {
			listener.onChangedGroups(user);
		}
	}
	
	void notifyChangedGuests(AppUser user) {
		for (Listener listener : mListeners) {
			listener.onChangedGuests(user);
		}
	}
	
	void notifyChangedLikers(AppUser user) {
		for (Listener listener : mListeners) {
			listener.onChangedLikers(user);
		}
	}
	
	/**
	 * Clears only the SDK token and the WebView cookies; stored accounts are untouched, so the
	 * next updateLogin restores the active account's login.
	 */
	public void clearLogin() {
		VKAccessToken.clear();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	
	@SuppressLint("NewApi")
	public void updateLogin() {
		AppUser user = getActiveUser();
		
		CookieManager cookieManager = CookieManager.getInstance();
		if (user != null) {
			user.getToken().save();
			String[] cookieArray = user.getCookie().split(";");
			for (String item : cookieArray) {
				cookieManager.setCookie(SITE_NAME, item);
			}
		}
		else {
			VKAccessToken.clear();
			cookieManager.removeAllCookie();
		}
	}
	
	// Загрузка на сервер GCM токена.
	
	private static final String PREFS_KEY_GCM_TOKEN = "gcm_token";
	private static final String PREFS_KEY_SEND_LIST = "send_list";
	
	/** Элемент списка на отправку GCM токена. **/
	public static class GcmTokenSendItem {
		/* Отправляем токен или удаляем. */
		private boolean mDelete;
		/* Идентификатор vkontakte. */
		private String mVkId;
		
		/** Конструктор. **/
		public GcmTokenSendItem(RlUser user, boolean delete) {
			// Only the VK id is kept from the RlUser; the token itself is read when the item is
			// sent.
			mVkId = user.getVkId();
			mDelete = delete;
		}
		
		/** Загрузка из настроек. **/
		public GcmTokenSendItem(JSONObject json) throws JSONException {
			// Keys must match toJSONObject; a missing key throws, and loadSendItems then returns
			// an empty list in place of the whole stored list.
			mDelete = json.getBoolean("delete");
			mVkId = json.getString("vk_id");
		}
		
		/** Преобразование в JSON для сохранения настроек. **/
		public JSONObject toJSONObject() throws JSONException {
			JSONObject result = new JSONObject();
			result.put("delete", mDelete);
			result.put("vk_id", mVkId);
			return result;
		}
		
		/** Отправка или удаление токена. **/
		public boolean getDelete() {
			return mDelete;
		}
		
		/** Идентификатор vkontakte. **/
		public String getVkId() {
			return mVkId;
		}
	}
	
	/**
	 * On a new token, the list is rebuilt: pending deletes stay, pending sends are dropped, and
	 * one send is added per stored account. Example: list [send A, delete B], accounts [A, C]
	 * gives [delete B, send A, send C]. The sender starts after the lock is released.
	 */
	public void setGcmToken(String token) {
		synchronized (this) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_KEY_GCM_TOKEN, token);
			editor.commit();
			List<GcmTokenSendItem> oldItems = loadSendItems();
			List<GcmTokenSendItem> items = new ArrayList<Data.GcmTokenSendItem>();
			for (GcmTokenSendItem oldItem : oldItems) {
				if (oldItem.getDelete()) {
					items.add(oldItem);
				}
			}
			List<AppUser> users = getUsers();
			for (AppUser user : users) {
				GcmTokenSendItem item = new GcmTokenSendItem(user.getRlUser(), false);
				items.add(item);
			}
			saveSendItems(items);
		}
		sendTokensToServer();
	}
	
	/**
	 * Keeps at most one item per VK id: the new item replaces any older one and goes to the end.
	 * Example: [send A, delete B] plus delete A gives [delete B, delete A].
	 */
	private void addToSendGcmTokenList(GcmTokenSendItem item) {
		synchronized (this) {
			List<GcmTokenSendItem> oldItems = loadSendItems();
			List<GcmTokenSendItem> items = new ArrayList<Data.GcmTokenSendItem>();
			for (GcmTokenSendItem oldItem : oldItems) {
				if (!item.getVkId().equals(oldItem.getVkId())) {
					items.add(oldItem);
				}
			}
			items.add(item);
			saveSendItems(items);
		}
		sendTokensToServer();
	}

	/**
	 * Removes only an item matching both the VK id and the delete flag, and only while the token
	 * that the pass sent is still the stored one. An item with the opposite flag, or one queued for
	 * the same id with a newer token while this one was being sent, survives.
	 */
	private void removeFromSendGcmTokenList(GcmTokenSendItem item, String token) {
		synchronized (this) {
			if (!TextUtils.equals(token, prefs.getString(PREFS_KEY_GCM_TOKEN, null))) {
				return;
			}
			List<GcmTokenSendItem> oldItems = loadSendItems();
			List<GcmTokenSendItem> items = new ArrayList<Data.GcmTokenSendItem>();
			boolean toAdd;
			for (GcmTokenSendItem oldItem : oldItems) {
				toAdd = false;
				if (item.getDelete() != oldItem.getDelete()) {
					toAdd = true;
				}
				else {
					if (!item.getVkId().equals(oldItem.getVkId())) {
						toAdd = true;
					}
				}
				if (toAdd) {
					items.add(oldItem);
				}
			}
			saveSendItems(items);
		}
	}
	
	/**
	 * Reads the list and the token under one lock, so a sending pass works from a consistent
	 * snapshot.
	 */
	private String getGcmTokenAndList(List<GcmTokenSendItem> list) {
		synchronized (this) {
			list.addAll(loadSendItems());
			return prefs.getString(PREFS_KEY_GCM_TOKEN, null);
		}
	}
	
	/**
	 * Returns an empty list when nothing is stored or any item fails to parse.
	 */
	private List<GcmTokenSendItem> loadSendItems() {
		try {
			String itemsString = prefs.getString(PREFS_KEY_SEND_LIST, null);
			if (itemsString != null) {
				List<GcmTokenSendItem> list = new ArrayList<Data.GcmTokenSendItem>();
				JSONArray jsonItems = new JSONArray(itemsString);
				for (int i = 0; i < jsonItems.length(); i++) {
					GcmTokenSendItem item = new GcmTokenSendItem(jsonItems.getJSONObject(i));
					list.add(item);
				}
				return list;
			}
		}
		catch (JSONException e) {
		}
		return new ArrayList<Data.GcmTokenSendItem>();
	}
	
	private void saveSendItems(List<GcmTokenSendItem> items) {
		try {
			JSONArray json = new JSONArray();
			for (GcmTokenSendItem item : items) {
				json.put(item.toJSONObject());
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_KEY_SEND_LIST, json.toString());
			editor.commit();
		}
		catch (JSONException e) {
		}
	}
	
	/**
	 * Set when a task starts and cleared by that task when it finds the list empty or is
	 * interrupted. While it is set, sendTokensToServer starts nothing and relies on the running
	 * loop to pick up newly queued items on its next pass.
	 */
	private Boolean mIsSendTaskStarted = false;
	
	private void sendTokensToServer() {
		synchronized (mIsSendTaskStarted) {
			if (!mIsSendTaskStarted) {
				mIsSendTaskStarted = true;
				SendTokensTask task = new SendTokensTask();
				task.execute();
			}
		}
	}

	/**
	 * All work happens in doInBackground; delete items are sent with a null token, send items with
	 * the token read at the start of the pass.
	 */
	private class SendTokensTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			String token;
			Boolean sended;
			List<GcmTokenSendItem> list;
			// Passes repeat until the list is empty. An item is removed once the server has taken
			// it; one that failed is sent again on the next pass.
			while (true) {
				list = new ArrayList<GcmTokenSendItem>();
				synchronized (mIsSendTaskStarted) {
					token = getGcmTokenAndList(list);
					// Checking for an empty list and clearing the flag in one block means an item
					// queued afterwards makes sendTokensToServer start a new task.
					if (list.isEmpty()) {
						mIsSendTaskStarted = false;
						return null;
					}
				}
				for (GcmTokenSendItem item : list) {
					if (item.getDelete()) {
						sended = ApiDataExchange.syncSetGcmToken(item.getVkId(), null);
					}
					else {
						sended = ApiDataExchange.syncSetGcmToken(item.getVkId(), token);
					}
					if (sended) {
						// The token read at the start of the pass is passed along, so a token
						// changed meanwhile keeps the item queued for the next pass.
						removeFromSendGcmTokenList(item, token);
					}
				}
				try {
					// Passes are 500 ms apart, so a single item the server keeps refusing is
					// retried about 120 times a minute while the process lives.
					Thread.sleep(500);
				} 
				catch (InterruptedException e) {
					synchronized (mIsSendTaskStarted) {
						mIsSendTaskStarted = false;
						return null;
					}
				}
			}
		}
	}
	
	// Отправка задания для проверки.
	
	private static final String PREFS_KEY_VALIDATE_LIST = "validate_list";
	
	/**
	 * 2 h = 2*60*60*1000 = 7,200,000 ms; the 10 h value, 36,000,000, also fits in int before
	 * widening to long.
	 */
	private static final long TEST1_INTERVAL = 2 * 60 * 60 * 1000;
	private static final long TEST2_INTERVAL = 10 * 60 * 60 * 1000;
	
	/** Элемент списка заданий для проверки. **/
	public static class TestTaskItem {
		/* Время отправки в тестовом режиме. */
		private long mTime;
		/* Идентификатор пользователя. */
		private long mUserId;
		/* Test1: первичная проверка пройдена, далее повторная. */
		private boolean mTest1;
		/* Созданное пользователем задание. */
		private RlTask mTask;
		
		/** Конструктор. **/
		public TestTaskItem(long userId, RlTask task) {
			// Creation time is the start point for both intervals; setting test1 later does not
			// reset it.
			mTime = System.currentTimeMillis();
			mTest1 = false;
			mUserId = userId;
			mTask = task;
		}
	
		/** Загрузка из настроек. **/
		public TestTaskItem(JSONObject json) throws JSONException {
			mTime = json.getLong("time");
			mTest1 = json.getBoolean("test1");
			mUserId = json.getLong("user_id");
			mTask = new RlTask(json.getJSONObject("task"));
		}
		
		/** Преобразование в JSON для сохранения настроек. **/
		public JSONObject toJSONObject() throws JSONException {
			JSONObject result = new JSONObject();
			result.put("time", mTime);
			result.put("test1", mTest1);
			result.put("user_id", mUserId);
			result.put("task", mTask.toJSONObject());
			return result;
		}
		
		/** Время отправки в тестовом режиме. **/
		public long getTime() {
			return mTime;
		}

		/** Test1: первичная проверка пройдена, далее повторная. **/
		public boolean getTest1() {
			return mTest1;
		}
		
		/** Test1: первичная проверка пройдена, далее повторная. **/
		public void setTest1(boolean test1) {
			mTest1 = test1;
		}
		
		/** Идентификатор пользователя. **/
		public long getUserId() {
			return mUserId;
		}
		
		/** Созданное пользователем задание. **/
		public RlTask getTask() {
			return mTask;
		}
	}
	
	/**
	 * No check for an existing item with the same task id, so adding twice stores two entries;
	 * removeTestTaskItem drops both because it matches by id.
	 */
	public void addTestTaskItem(TestTaskItem item) {
		synchronized (this) {
			List<TestTaskItem> items = loadTestTaskItems();
			items.add(item);
			saveTestTaskItems(items);
		}
		sendTokensToServer();
	}
	
	/**
	 * Flags every stored item whose task id matches; the item passed in is not changed itself.
	 */
	public void setTest1TestTaskItem(TestTaskItem item) {
		synchronized (this) {
			List<TestTaskItem> items = loadTestTaskItems();
			for (TestTaskItem oldItem : items) {
				if (item.getTask().getId() == oldItem.getTask().getId()) {
					oldItem.setTest1(true);
				}
			}
			saveTestTaskItems(items);
		}
	}
	
	public void removeTestTaskItem(TestTaskItem item) {
		synchronized (this) {
			List<TestTaskItem> oldItems = loadTestTaskItems();
			List<TestTaskItem> items = new ArrayList<Data.TestTaskItem>();
			for (TestTaskItem oldItem : oldItems) {
				if (item.getTask().getId() != oldItem.getTask().getId()) {
					items.add(oldItem);
				}
			}
			saveTestTaskItems(items);
		}
	}
			
	/** Данные для проверки. **/
	public List<TestTaskItem> getTestTaskItems() {
		// Read-only: returns stored items older than 2 h while test1 is false, and older than 10 h
		// once it is true, both measured from creation time. Example: an item made at time t is
		// returned at t+3h; after setTest1 it is not returned again until after t+10h.
		synchronized (this) {
			long currentTime = System.currentTimeMillis();
			List<TestTaskItem> items = loadTestTaskItems();
			List<TestTaskItem> result = new ArrayList<Data.TestTaskItem>();
			for (TestTaskItem item : items) {
				if (item.getTest1()) {
					if (currentTime - item.getTime() > TEST2_INTERVAL) {
						result.add(item);
					}
				}
				else {
					if (currentTime - item.getTime() > TEST1_INTERVAL) {
						result.add(item);
					}
				}
			} 
			return result;
		}
	}
	
	/**
	 * Returns an empty list when nothing is stored or any item, including its nested task, fails
	 * to parse.
	 */
	private List<TestTaskItem> loadTestTaskItems() {
		try {
			String itemsString = prefs.getString(PREFS_KEY_VALIDATE_LIST, null);
			if (itemsString != null) {
				List<TestTaskItem> list = new ArrayList<Data.TestTaskItem>();
				JSONArray jsonItems = new JSONArray(itemsString);
				for (int i = 0; i < jsonItems.length(); i++) {
					TestTaskItem item = new TestTaskItem(jsonItems.getJSONObject(i));
					list.add(item);
				}
				return list;
			}
		}
		catch (JSONException e) {
		}
		return new ArrayList<Data.TestTaskItem>();
	}
	
	private void saveTestTaskItems(List<TestTaskItem> items) {
		try {
			JSONArray json = new JSONArray();
			for (TestTaskItem item : items) {
				json.put(item.toJSONObject());
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_KEY_VALIDATE_LIST, json.toString());
			editor.commit();
		}
		catch (JSONException e) {
		}
	}
	
	// Информация о состоянии подсказок.
	
	public void setTooltipShowedGuests() {
		// Tooltip flags default to false and no method here sets them back, so each tooltip counts
		// as shown for good once set.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(TOOLTIP_GUESTS, true);
		editor.commit();
	}
	
	public void setTooltipShowedFans() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(TOOLTIP_FANS, true);
		editor.commit();
	}
	
	public boolean isTooltipShowedGuests() {
		return prefs.getBoolean(TOOLTIP_GUESTS, false);
	}
	
	public boolean isTooltipShowedFans() {
		return prefs.getBoolean(TOOLTIP_FANS, false);
	}
	
	public void setTooltipShowedAddFollowers() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(TOOLTIP_ADD_FOLLOWERS, true);
		editor.commit();
	}
	
	public boolean isTooltipShowedAddFollowers() {
		return prefs.getBoolean(TOOLTIP_ADD_FOLLOWERS, false);
	}
	
	public void setTooltipShowedGroups() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(TOOLTIP_GROUPS, true);
		editor.commit();
	}
	
	public boolean isTooltipShowedGroups() {
		return prefs.getBoolean(TOOLTIP_GROUPS, false);
	}
	
	// Настройки программы.
	
	/** Настройки. **/
	public void setSettings(RlSettings settings) {
		// Listeners hear of the change only after the commit; a JSONException skips both saving
		// and notifying.
		SharedPreferences.Editor editor = prefs.edit();
		try {
			editor.putString(PREFS_KEY_SETTINGS, settings.toJSONObject().toString());
			editor.commit();
			notifyChangedSettings();
		}
		catch (JSONException e) {
		}
	}
	
		
	/** Настройки. **/
	public RlSettings getSettings() {
		// Returns null when settings were never saved or fail to parse; each call builds a new
		// RlSettings from the stored string.
		String settingsString = prefs.getString(PREFS_KEY_SETTINGS, null);
		if (settingsString != null) {
			try {
				return new RlSettings(new JSONObject(settingsString));
			} catch (JSONException e) {
			}
		}
		return null;
	}
}
