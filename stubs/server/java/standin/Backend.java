// Stand-in for the app's own backend, the "https://api.service.example/" server behind
// data/ApiRequest and data/ApiDataExchange: users, settings, orders, tasks, promo codes, GCM tokens
// and Google Play purchases, answered in the JSON shapes RlUser, RlSettings, RlOrder and RlTask read.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's state and its endpoints. Paths are relative to the API base, e.g.
 * "ios_api/i_users_new.json". Refusals of a request are {"fail":true,"err":...}; refusals of an
 * action the app asks for are {"status":false} (or not "success").
 */
public class Backend {

    /** The vk_id prefix the app sends everywhere. */
    private static final String TYPE = "android_guestfree";
    /** The key of the Play purchase signatures (a hex HMAC-SHA256 of the purchase's JSON). */
    private static final String BILLING_KEY = "stand-in-play-billing";

    public static class User {
        public long id;
        /** "android_guestfree" + the VK user id. */
        public String vkId;
        public long vkUserId;
        public String createdAt;
        public String deviceId;
        public int balance;
        public String promo;
        /** The other user's promo code this user entered, or null. */
        public String usedCode;
        /** The coins a use of this user's code gives each of the two (promo_coins_count, shown by Share). */
        public int promoCoins;
        /** "All", "BY", "Russia", "Ukraine" and "", "boy", "girl", as the app sends them. */
        public String country;
        public String male;
        public boolean openAllGuest;
        public int allGuestCost;
        public int customPrice1;
        /** How many times spend_coins_1 (castom_price_1, an added account) was bought. */
        public int paidAccounts;
        public String gcmId;
        /** Ids of the orders this user did as tasks. */
        public final Set<Long> tasksDone = new LinkedHashSet<>();
        /** Ids of the orders handed to this user as tasks; each is handed out once (the app fetches the next page ahead). */
        public final Set<Long> tasksGiven = new LinkedHashSet<>();
    }

    public static class Order {
        public long id;
        /** The VK user id of the customer. */
        public long externalUserId;
        public String createdAt;
        public String social;
        /** "like", "fun" or "group". */
        public String type;
        public String url;
        public int rate;
        public String country;
        public String male;
        public int count;
        /** Progress: how many tasks of this order are done. */
        public int ready;
        public int amount;
        public String description;
        /** Paid and handed out as tasks (activate_order). */
        public boolean active;
    }

    /** Users by vk_id ("android_guestfree" + VK id). */
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Long, Order> orders = new LinkedHashMap<>();
    /** orderId of every credited Play purchase. */
    public final Set<String> purchases = new HashSet<>();

    private final JSONObject mSettings;
    private final String mHash;
    private final JSONObject mNewUser;
    private final JSONObject mTaskReward;
    private final int mPromoBonus;
    private final JSONObject mSkuCoins;
    private long mNextUserId = 1;
    private long mNextOrderId = 1;

    Backend(String data, String settings) throws JSONException {
        mSettings = new JSONObject(settings);
        mSettings.remove("_comment");
        JSONObject json = new JSONObject(data);
        mHash = json.getString("access_hash");
        mNewUser = json.getJSONObject("new_user");
        mTaskReward = json.getJSONObject("task_reward");
        mPromoBonus = json.getInt("promo_bonus");
        mSkuCoins = json.getJSONObject("sku_coins");
        JSONArray seedUsers = json.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject o = seedUsers.getJSONObject(i);
            User user = newUser(o.getString("vk_id"), o.getString("device_id"), o.getInt("balans"),
                    o.optString("country", "All"), o.optString("male", ""));
            user.id = o.getLong("id");
            user.createdAt = o.getString("created_at");
            user.promo = o.getString("promocod");
            mNextUserId = Math.max(mNextUserId, user.id + 1);
        }
        JSONArray seedOrders = json.getJSONArray("orders");
        for (int i = 0; i < seedOrders.length(); i++) {
            JSONObject o = seedOrders.getJSONObject(i);
            Order order = new Order();
            order.id = o.getLong("id");
            order.externalUserId = o.getLong("external_user_id");
            order.createdAt = o.getString("created_at");
            order.social = o.getString("social");
            order.type = o.getString("type");
            order.url = o.getString("url");
            order.rate = o.getInt("order_rate");
            order.country = o.getString("country_name");
            order.male = o.getString("male");
            order.count = o.getInt("like_count");
            order.ready = o.getInt("like_ready");
            order.amount = order.count * unitPrice(order.rate, order.country, order.male);
            order.description = o.optString("description");
            order.active = o.getBoolean("active");
            orders.put(order.id, order);
            mNextOrderId = Math.max(mNextOrderId, order.id + 1);
        }
    }

    /** The backend user of a VK user id, or null. */
    public User user(long vkUserId) {
        return users.get(TYPE + vkUserId);
    }

    /** The JSONObject or JSONArray answer, or null for an unknown path. */
    Object handle(String method, String path, String body) throws JSONException {
        if (path.equals("ios_api/get_app_settings.json")) return mSettings;

        String[] seg = path.split("/");
        JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        String access = method.equals("POST") ? in.optString("hesh_access") : seg[seg.length - 1].replaceFirst("\\.json$", "");
        if (!mHash.equals(access)) return fail("access denied");

        switch (path) {
            case "ios_api/i_users_new.json": return createUser(in);
            case "api/create_order": return createOrder(in);
            case "ios_api/i_users/activate_order.json": return activateOrder(in);
            case "ios_api/i_users/solve_task.json": return solveTask(in);
            case "ios_api/i_users/rollback_task.json": return rollbackTask(in);
            case "ios_api/i_users/open_guest.json": return openGuest(in);
            case "ios_api/i_users/spend_coins_1.json": return spendCoins1(in);
            case "ios_api/i_users/send_promocode.json": return sendPromo(in);
            case "ios_api/i_users/set_register_gcm_id.json": return setGcmId(in);
            case "ios_api/i_users/add_balans_android.json": return addBalance(in);
        }
        if (path.startsWith("ios_api/i_users/get_task/") && seg.length == 7) return getTask(seg[3], seg[4], seg[5]);
        if (path.startsWith("api/get_user_orders/page/") && seg.length == 6) return getUserOrders(Long.parseLong(seg[4]));
        if (path.startsWith("ios_api/i_users/") && seg.length == 5) return getUser(seg[2], seg[3]);
        return null;
    }

    // i_user {balans, vk_id, device_id}, country, male, version = MD5("version2"+vk_id),
    // key = MD5("liker"+device_id+vk_id+balans). An existing user is returned as it is.
    private JSONObject createUser(JSONObject in) throws JSONException {
        JSONObject iUser = in.getJSONObject("i_user");
        String vkId = iUser.optString("vk_id", null);
        String deviceId = String.valueOf(iUser.opt("device_id"));
        if (vkId == null || !vkId.startsWith(TYPE)) return fail("bad vk_id");
        if (!md5("version2" + vkId).equals(in.optString("version"))) return fail("bad version");
        if (!md5("liker" + deviceId + vkId + iUser.opt("balans")).equals(in.optString("key"))) return fail("bad key");

        User user = users.get(vkId);
        if (user == null) {
            user = newUser(vkId, deviceId, iUser.getInt("balans"), in.optString("country", "All"), in.optString("male", ""));
            user.id = mNextUserId++;
            user.createdAt = now();
            user.promo = "GF" + user.id;
        }
        return userJson(user);
    }

    private User newUser(String vkId, String deviceId, int balance, String country, String male) throws JSONException {
        User user = new User();
        user.vkId = vkId;
        user.vkUserId = Long.parseLong(vkId.substring(TYPE.length()));
        user.deviceId = deviceId;
        user.balance = balance;
        user.country = country;
        user.male = male;
        user.allGuestCost = mNewUser.getInt("all_guest_cost");
        user.customPrice1 = mNewUser.getInt("castom_price_1");
        user.promoCoins = mPromoBonus;
        users.put(vkId, user);
        return user;
    }

    // ios_api/i_users/{vk_id}/{MD5("version2"+vk_id)}/{hash}.json
    private JSONObject getUser(String vkId, String version) throws JSONException {
        if (!md5("version2" + vkId).equals(version)) return fail("bad version");
        User user = users.get(vkId);
        return user == null ? fail("user not found") : userJson(user);
    }

    // The order waits unpaid until activate_order; it is refused when the balance can't pay it.
    private JSONObject createOrder(JSONObject in) throws JSONException {
        User user = user(in.getLong("external_user_id"));
        if (user == null) return fail("user not found");
        String social = in.getString("social");
        String type = in.getString("type");
        int rate = Integer.parseInt(in.getString("order_rate"));
        int count = Integer.parseInt(in.getString("like_count"));
        String country = in.getString("country_name");
        String male = in.optString("male", "");
        if (!social.equals("vk") && !social.equals("instagram")) return fail("bad social");
        if (typeUrlId(type) == 0) return fail("bad type");
        if (rate < 0 || rate > 4) return fail("bad order_rate");
        if (count < mSettings.getJSONObject("vk_guest_limit").getInt("min_order_" + type)) return fail("count below the minimum");
        int amount = count * unitPrice(rate, country, male);
        if (user.balance < amount) return fail("not enough coins");

        Order order = new Order();
        order.id = mNextOrderId++;
        order.externalUserId = user.vkUserId;
        order.createdAt = now();
        order.social = social;
        order.type = type;
        order.url = in.getString("url");
        order.rate = rate;
        order.country = country;
        order.male = male;
        order.count = count;
        order.amount = amount;
        order.description = in.optString("description");
        orders.put(order.id, order);
        return orderJson(order);
    }

    // version = MD5("version2"+order_id), key = MD5("liker"+order_id+vk_id). Takes the order's coins.
    private JSONObject activateOrder(JSONObject in) throws JSONException {
        String orderId = String.valueOf(in.opt("order_id"));
        String vkId = in.optString("vk_id");
        if (!md5("version2" + orderId).equals(in.optString("version"))) return fail("bad version");
        if (!md5("liker" + orderId + vkId).equals(in.optString("key"))) return fail("bad key");
        User user = users.get(vkId);
        Order order = orders.get(in.getLong("order_id"));
        if (user == null || order == null || order.externalUserId != user.vkUserId || order.active || user.balance < order.amount) {
            return status(false);
        }
        user.balance -= order.amount;
        order.active = true;
        return status(true);
    }

    // ios_api/i_users/get_task/{vk_id}/{type}/{social}/{hash}.json: another user's active order of
    // that type, not yet handed to this user, whose country and gender take this user.
    private JSONObject getTask(String vkId, String type, String social) throws JSONException {
        User user = users.get(vkId);
        if (user == null) return fail("user not found");
        for (Order order : orders.values()) {
            if (order.active && order.ready < order.count && order.type.equals(type) && order.social.equals(social)
                    && order.externalUserId != user.vkUserId && !user.tasksDone.contains(order.id)
                    && (order.country.equals("All") || order.country.equals(user.country))
                    && (order.male.isEmpty() || order.male.equals(user.male)) && user.tasksGiven.add(order.id)) {
                return status(true).put("id", order.id).put("url", order.url);
            }
        }
        return status(false);
    }

    // key = MD5("liker"+vk_id+task_id); the task id is the order id. Pays the solver and advances the order.
    private JSONObject solveTask(JSONObject in) throws JSONException {
        String vkId = in.optString("vk_id");
        if (!md5("liker" + vkId + in.opt("task_id")).equals(in.optString("key"))) return fail("bad key");
        User user = users.get(vkId);
        Order order = orders.get(in.getLong("task_id"));
        if (user == null || order == null || !order.active || order.ready >= order.count
                || order.externalUserId == user.vkUserId || user.tasksDone.contains(order.id)) {
            return status(false);
        }
        user.tasksDone.add(order.id);
        order.ready++;
        user.balance += mTaskReward.getInt(order.type);
        return status(true);
    }

    // key = MD5("liker"+vk_id+task_id). Undoes solve_task.
    private JSONObject rollbackTask(JSONObject in) throws JSONException {
        String vkId = in.optString("vk_id");
        if (!md5("liker" + vkId + in.opt("task_id")).equals(in.optString("key"))) return fail("bad key");
        User user = users.get(vkId);
        Order order = orders.get(in.getLong("task_id"));
        if (user == null || order == null || !user.tasksDone.remove(order.id)) return status(false);
        order.ready--;
        user.balance -= mTaskReward.getInt(order.type);
        return status(true);
    }

    // key = MD5("liker"+vk_id). Shows all guests for the user's all_guest_cost.
    private JSONObject openGuest(JSONObject in) throws JSONException {
        User user = keyedUser(in, "");
        if (user == null) return fail("bad key");
        if (!user.openAllGuest) {
            if (user.balance < user.allGuestCost) return status(false);
            user.balance -= user.allGuestCost;
            user.openAllGuest = true;
        }
        return status(true);
    }

    // key = MD5("liker"+vk_id). Buys an added account for the user's castom_price_1.
    private JSONObject spendCoins1(JSONObject in) throws JSONException {
        User user = keyedUser(in, "");
        if (user == null) return fail("bad key");
        if (user.balance < user.customPrice1) return status(false);
        user.balance -= user.customPrice1;
        user.paidAccounts++;
        return status(true);
    }

    // key = MD5("liker"+vk_id+code). Another user's code, once per user: both get the bonus.
    private JSONObject sendPromo(JSONObject in) throws JSONException {
        String code = in.optString("code");
        User user = keyedUser(in, code);
        if (user == null) return fail("bad key");
        if (user.usedCode != null) return status(false);
        for (User owner : users.values()) {
            if (owner != user && owner.promo.equals(code)) {
                user.usedCode = code;
                user.balance += mPromoBonus;
                owner.balance += mPromoBonus;
                return status(true);
            }
        }
        return status(false);
    }

    // Stores gcm_id, or drops the token when the key is absent.
    private JSONObject setGcmId(JSONObject in) throws JSONException {
        User user = users.get(in.optString("vk_id"));
        if (user == null) return new JSONObject().put("status", "error");
        user.gcmId = in.optString("gcm_id", null);
        return new JSONObject().put("status", "success");
    }

    // key = MD5("liker"+add_balans_count). Credits the SKU's coins for a purchase whose data names
    // that SKU and whose signature is the hex HMAC-SHA256 of data; each purchase once.
    private JSONObject addBalance(JSONObject in) throws JSONException {
        int count = in.getInt("add_balans_count");
        if (!md5("liker" + in.opt("add_balans_count")).equals(in.optString("key"))) return fail("bad key");
        User user = users.get(in.optString("vk_id"));
        String data = in.getString("data");
        JSONObject purchase = new JSONObject(data);
        int coins = mSkuCoins.optInt(purchase.optString("productId"), -1);
        if (user == null || coins != count || !hmac(data).equals(in.optString("signature"))
                || !purchases.add(purchase.optString("orderId"))) {
            return new JSONObject().put("status", "error");
        }
        user.balance += coins;
        return new JSONObject().put("status", "success");
    }

    // api/get_user_orders/page/1/{VK id}/{hash}: the user's paid orders.
    private JSONArray getUserOrders(long vkUserId) throws JSONException {
        JSONArray array = new JSONArray();
        for (Order order : orders.values()) {
            if (order.externalUserId == vkUserId && order.active) array.put(orderJson(order));
        }
        return array;
    }

    /** The user named by vk_id when key = MD5("liker"+vk_id+suffix), else null. */
    private User keyedUser(JSONObject in, String suffix) {
        String vkId = in.optString("vk_id");
        return md5("liker" + vkId + suffix).equals(in.optString("key")) ? users.get(vkId) : null;
    }

    /** Coins per unit as the app shows them (ViewOrderSettings3, ApiParams): rate 4..8, country and gender 0 or 1. */
    private static int unitPrice(int rate, String country, String male) {
        return 4 + rate + (country.equals("All") ? 0 : 1) + (male.isEmpty() ? 0 : 1);
    }

    /** RlOrder's typeurl_id: 1 like, 2 group, 4 fun; 0 for anything else. */
    private static int typeUrlId(String type) {
        return type.equals("like") ? 1 : type.equals("group") ? 2 : type.equals("fun") ? 4 : 0;
    }

    private static JSONObject userJson(User user) throws JSONException {
        return new JSONObject()
                .put("id", user.id)
                .put("created_at", user.createdAt)
                .put("device_id", user.deviceId)
                .put("balans", user.balance)
                .put("is_user_v2", true)
                .put("promocod", user.promo)
                .put("used_promo", user.usedCode != null)
                .put("vk_id", user.vkId)
                .put("promo_coins_count", user.promoCoins)
                .put("country", user.country)
                .put("male", user.male)
                .put("open_all_guest", user.openAllGuest)
                .put("all_guest_cost", user.allGuestCost)
                .put("castom_price_1", user.customPrice1);
    }

    private static JSONObject orderJson(Order order) throws JSONException {
        return new JSONObject()
                .put("id", order.id)
                .put("created_at", order.createdAt)
                .put("social", order.social)
                .put("country_name", order.country)
                .put("male", order.male)
                .put("order_rate", order.rate)
                .put("like_count", order.count)
                .put("like_ready", order.ready)
                .put("amount", order.amount)
                .put("url", order.url)
                .put("typeurl_id", typeUrlId(order.type))
                .put("is_ready", order.ready >= order.count)
                .put("external_user_id", String.valueOf(order.externalUserId));
    }

    private static JSONObject status(boolean status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static JSONObject fail(String err) throws JSONException {
        return new JSONObject().put("fail", true).put("err", err);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Lowercase hex MD5 of the UTF-8 bytes, as ApiUtils.MD5. */
    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(BILLING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
