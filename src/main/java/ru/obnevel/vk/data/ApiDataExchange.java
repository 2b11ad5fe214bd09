/*
 * Builds requests for the order, task, user and billing backend and runs them, either blocking on
 * the calling thread or in the background with the result posted to a Completer. Each public
 * method fills a JSONObject body or a URL path, picks an anonymous Parser for the response shape,
 * wraps both in an ApiRequest and hands it to syncRequest directly or through the Async task.
 * Every async request shares one single-thread executor, so background requests run one at a time
 * in submission order. Request keys and versions are MD5 digests of fixed prefixes joined with the
 * request's ids.
 */
package ru.obnevel.vk.data;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obnevel.vk.FlurryHelper;
import ru.obnevel.vk.billing.Purchase;

public class ApiDataExchange {

    private static final boolean VER2 = true;

    private static final String HASH = "YOUR_API_ACCESS_HASH";

    private static final String TYPE = "android_guestfree";

    /**
     * Shared by every async method; because it has one thread, a slow request delays every later
     * one queued behind it.
     */
    private static final Executor mExecutor =  Executors.newSingleThreadExecutor();

    // Runs the request on the calling thread and parses the response
    public static <T, O> T syncRequest(ApiRequest apiRequest, Parser<T, O> parser) throws ApiRequest.ApiException {
        // startRequest yields either an ApiRequest.Error or the decoded body, which the parsers
        // here take as a JSONObject or a JSONArray.
        Object result = apiRequest.startRequest();
        if (result.getClass() == ApiRequest.Error.class) throw new ApiRequest.ApiException((ApiRequest.Error)result);
        try {
            // The cast to O is unchecked, so a body of the wrong shape fails in the parser's
            // bridge method inside this try and becomes a parse error.
            return  parser.parse((O)result);
        } catch (Exception e) {
            // Any parser failure, including an ApiException the parser throws itself, is reported
            // as EXCHANGE_ERROR_PARSE; the parser's own error status is not kept.
            throw new ApiRequest.ApiException(new ApiRequest.Error(ApiRequest.Status.EXCHANGE_ERROR_PARSE));
        }
    }

    /**
     * Turns a decoded response body of type O into the result type T; it runs on whatever thread
     * called syncRequest.
     */
    public interface Parser<T, O> {
        T parse(O obj) throws JSONException, ApiRequest.ApiException;
    }

    /**
     * Receives the outcome of an async request on the thread that runs onPostExecute; exactly one
     * of the two methods is called per request.
     */
    public interface Completer<T> {
        void onResult(T result);
        void onError(ApiRequest.Error error);
    }

    /**
     * Carries either the parsed T or an Error from the background step to onPostExecute in one
     * Object, then dispatches on its exact class.
     */
    private static class Async<T,O> extends AsyncTask<Object, Void, Object> {

        private ApiRequest mApiRequest;
        private Parser<T,O> mParser;
        private Completer<T> mCompleter;

        public Async(ApiRequest apiRequest, Parser<T, O> parser, Completer<T> completer) {
            mApiRequest = apiRequest;
            mParser = parser;
            mCompleter = completer;
        }

        @Override
        protected Object doInBackground(Object... params) {
            Object result;
            try {
                // The Parser therefore runs here, off the main thread, so parsers may do further
                // blocking work.
                result = syncRequest(mApiRequest, mParser);
            } catch (ApiRequest.ApiException e) {
                result = e.getError();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // An exact class match is used, so only an Error instance itself is routed to onError.
            if (result.getClass() == ApiRequest.Error.class) {
                mCompleter.onError((ApiRequest.Error)result);
            } else {
                mCompleter.onResult((T)result);
            }
        }
    }

    public static void asyncGetSettings(final Completer<RlSettings> completer) {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        Parser<RlSettings, JSONObject> parser = new Parser<RlSettings, JSONObject>() {
            @Override
            public RlSettings parse(JSONObject obj) throws JSONException {
                return new RlSettings(obj);
            }
        };
        // The false flag pairs with an empty HashMap; every request in this class that passes its
        // inputs in the URL path uses false, and every request that sends a JSONObject uses true.
        ApiRequest apiRequest = new ApiRequest(false, "ios_api/get_app_settings.json", requestParams);
        Async async = new Async(apiRequest, parser, completer);
        async.executeOnExecutor(mExecutor);
    }

    /**
     * Blocks the calling thread until the order request finishes; returns the parsed order, or
     * null when the request or parsing fails.
     */
    public static RlOrder syncCreateOrder(final AppUser user, ApiParams.SocialType social, ApiParams.Type type, String url, ApiParams.Rate rate,
                                     ApiParams.Country country, int count, ApiParams.Gender gender, String description) {

        final JSONObject params = new JSONObject();

        try {
            params.put("hesh_access", HASH);
            params.put("social", social.getId());
            params.put("type", type.getId());
            params.put("url", url);
            params.put("order_rate", rate.getId());
            params.put("country_name", country.getId());
            // The count is sent as a string, so 25 becomes "25".
            params.put("like_count", "" + count);
            params.put("male", gender.getId());
            params.put("description", description);
            // The owner is taken from the VK user behind the AppUser, unlike asyncCreateOrder,
            // which takes the VK user directly.
            params.put("external_user_id", user.getVkUser().getId());
        } catch (JSONException e) {}

        Parser<RlOrder, JSONObject> parser = new Parser<RlOrder, JSONObject>() {
            @Override
            public RlOrder parse(JSONObject obj) throws JSONException {
                return new RlOrder(obj);
            }
        };

        ApiRequest apiRequest = new ApiRequest(true, "api/create_order", params);
        RlOrder order = null;
        try {
            order = syncRequest(apiRequest, parser);
        } catch (ApiRequest.ApiException e) {}
        return order;
    }

    /**
     * Sends the same fields as syncCreateOrder, but in the background, reporting through the
     * completer.
     */
    public static void asyncCreateOrder(final VkUser user, ApiParams.SocialType social, ApiParams.Type type, String url, ApiParams.Rate rate,
                                                    ApiParams.Country country, int count, ApiParams.Gender gender, String description,
                                                    final Completer<RlOrder> completer) {
        JSONObject params = new JSONObject();

        try {
            params.put("hesh_access", HASH);
            params.put("social", social.getId());
            params.put("type", type.getId());
            params.put("url", url);
            params.put("order_rate", rate.getId());
            params.put("country_name", country.getId());
            params.put("like_count", "" + count);
            params.put("male", gender.getId());
            params.put("description", description);
            params.put("external_user_id", user.getId());
        } catch (JSONException e) {}

        Parser<RlOrder, JSONObject> parser = new Parser<RlOrder, JSONObject>() {
            @Override
            public RlOrder parse(JSONObject obj) throws JSONException {
                return new RlOrder(obj);
            }
        };

        ApiRequest request = new ApiRequest(true, "api/create_order", params);
        Async async = new Async(request, parser, completer);
        async.executeOnExecutor(mExecutor);
    }

    /**
     * Blocks the calling thread; returns the server's boolean status, or null when the request or
     * parsing fails.
     */
    public static Boolean syncActivateOrder(final AppUser user, RlOrder order) {
        final JSONObject params = new JSONObject();

        try {
            params.put("hesh_access", HASH);
            params.put("order_id", order.getId());
            params.put("vk_id", user.getRlUser().getVkId());
            // The version digest covers only the order id, for example MD5 of "version242" for
            // order 42.
            params.put("version", ApiUtils.MD5("version2" + order.getId()));
            // The key joins the prefix, the order id and the user's vk id with no separators, in
            // that order.
            params.put("key", ApiUtils.MD5("liker" + order.getId() + user.getRlUser().getVkId()));
        } catch (JSONException e) {}

        Parser<Boolean, JSONObject> parser = new Parser<Boolean, JSONObject>() {
            @Override
            public Boolean parse(JSONObject obj) throws JSONException {
                return obj.getBoolean("status");
            }
        };

        ApiRequest apiRequest = new ApiRequest(true, "ios_api/i_users/activate_order.json", params);
        Boolean result = null;
        try {
            result = syncRequest(apiRequest, parser);
        } catch (ApiRequest.ApiException e) {}
        return  result;
    }

    /**
     * Background form of syncActivateOrder, building the same version and key digests from an
     * RlUser.
     */
    public static void asyncActivateOrder(final RlUser user, RlOrder order, final Completer<Boolean> completer) {
        JSONObject params = new JSONObject();

        try {
            params.put("hesh_access", HASH);
            params.put("order_id", order.getId());
            params.put("vk_id", user.getVkId());
            params.put("version", ApiUtils.MD5("version2" + order.getId()));
            params.put("key", ApiUtils.MD5("liker" + order.getId() + user.getVkId()));
        } catch (JSONException e) {}

        Parser<Boolean, JSONObject> parser = new Parser<Boolean, JSONObject>() {
            @Override
            public Boolean parse(JSONObject obj) throws JSONException {
                return obj.getBoolean("status");
            }
        };

        ApiRequest apiRequest = new ApiRequest(true, "ios_api/i_users/activate_order.json", params);
        Async async = new Async(apiRequest, parser, completer);
        async.executeOnExecutor(mExecutor);
    }

    /**
     * Blocks the calling thread; unlike the other sync calls this one returns false rather than
     * null on a failed request.
     */
    public static Boolean syncSetGcmToken(final String vkId, final String token) {
        JSONObject params = new JSONObject();

        try {
            params.put("hesh_access", HASH);
            params.put("vk_id", vkId);
            params.put("gcm_id", token);
        } catch (JSONException e) {}

        Parser<Boolean, JSONObject> parser = new Parser<Boolean, JSONObject>() {
            @Override
            public Boolean parse(JSONObject obj) throws JSONException {
                String status = obj.getString("status");
                // Only the exact status text "success" counts as true; any other string gives
                // false.
                return "success".equals(status);
            }
        };

        ApiRequest apiRequest = new ApiRequest(true, "/ios_api/i_users/set_register_gcm_id.json", params);
        Boolean result = null;
        try {
            result = syncRequest(apiRequest, parser);
        } catch (ApiRequest.ApiException e) {
            result = false;
        }
        return  result;
    }


    /**
     * Registers a new backend user; the user is typed as Object, and only a VkUser supplies the
     * id, country and sex.
     */
    public static void asyncCreateUser(final Object user, final String deviceId, final Completer<RlUser> completer) {

        String uId = null;

        String country = null;
        if (user instanceof VkUser) {
            // The backend id is TYPE followed by the VK id, so VK id 5 becomes
            // "android_guestfree5".
            uId =  TYPE + ((VkUser) user).getId();
            VkUser.Country c = ((VkUser) user).getCountry();

            // Only these three countries are mapped; any other country leaves country null, and
            // the field is then left out of the request.
            if (c == VkUser.Country.Russia) country = ApiParams.Country.Russia.getId();
            else if (c == VkUser.Country.Ukraine) country = ApiParams.Country.Ukraine.getId();
            else if (c == VkUser.Country.Belarus) country = ApiParams.Country.Belarus.getId();
        }

        String sex = null;
        if (user instanceof VkUser) {
            VkUser.Sex s = ((VkUser) user).getSex();
            // An unmapped sex leaves sex null and the male field is omitted.
            if (s == VkUser.Sex.Male) sex = ApiParams.Gender.Male.getId();
            else if (s == VkUser.Sex.Female) sex = ApiParams.Gender.Female.getId();
        }

        JSONObject params = new JSONObject();

        try {
            JSONObject iUser = new JSONObject();
            // New users start with balance 0, matching the trailing 0 in the key digest.
            iUser.put("balans", 0);
            iUser.put("vk_id", uId);
            iUser.put("device_id", deviceId);

            params.put("i_user", iUser);
            params.put("hesh_access", HASH);
            params.put("type", TYPE);
            if (country != null) params.put("country", country);
            if (sex != null) params.put("male", sex);
            params.put("version", ApiUtils.MD5("version2" + uId));
            // The 0 is appended as text, so device "d1" and id "android_guestfree5" give MD5 of
            // "likerd1android_guestfree50"; a non-VkUser leaves uId null, which concatenation
            // writes as "null".
            params.put("key", ApiUtils.MD5("liker" + deviceId + uId + 0));

        } catch (JSONException e) {}

        Parser<RlUser, JSONObject> parser = new Parser<RlUser, JSONObject>() {
            @Override
            public RlUser parse(JSONObject obj) throws JSONException {
                return new RlUser(obj, false);
            }
        };

        ApiRequest request = new ApiRequest(true, "ios_api/i_users_new.json", params);
        Async async = new Async(request, parser, completer);
        async.executeOnExecutor(mExecutor);
    }

    /**
     * Fetches an existing backend user by a URL built from the prefixed VK id, its version digest
     * and HASH.
     */
    public static void asyncGetUser(final VkUser user, final Completer<RlUser> completer) {
        String uId = null;
        if (user instanceof VkUser) {
            // The instanceof check fails only for a null user, which leaves uId null in both the
            // digest and the path.
            uId =  TYPE + user.getId();
        }
        String hash = ApiUtils.MD5("version2" + uId);
        HashMap<String, String> requestParams = new HashMap<String, String>();
        Parser<RlUser, JSONObject> parser = new Parser<RlUser, JSONObject>() {
            @Override
            public RlUser parse(JSONObject obj) throws JSONException {
                return new RlUser(obj, false);
            }
        };
        // For VK id 5 the path is ios_api/i_users/android_guestfree5/ followed by MD5 of
        // "version2android_guestfree5", then HASH and ".json".
        ApiRequest apiRequest = new ApiRequest(false, "ios_api/i_users/" + uId + "/" + hash + "/" + HASH + ".json", requestParams);
        Async async = new Async(apiRequest, parser, completer);
        async.executeOnExecutor(mExecutor);
    }

    public static void asyncSendPromo(AppUser user, final String promo, final Completer<Boolean> completer) {
        JSONObject params = new JSONObject();

        try {
            params.put("hesh_access", HASH);
            params.put("code", promo);
            params.put("vk_id", user.getRlUser().getVkId());
            // The key joins the vk id and the promo code in that order.
            params.put("key", ApiUtils.MD5("liker" + user.getRlUser().getVkId() + promo));
        } catch (JSONException e) {}

        Parser<Boolean, JSONObject> parser = new Parser<Boolean, JSONObject>() {
            @Override
            public Boolean parse(JSONObject obj) throws JSONException {
                return obj.getBoolean("status");
            }
        };

        ApiRequest apiRequest = new ApiRequest(true, "ios_api/i_users/send_promocode.json", params);
        Async async = new Async(apiRequest, parser, completer);
        async.executeOnExecutor(mExecutor);
    }

    /**
     * Sends only the vk id and its key; the server's boolean status is passed to the completer.
     */
    public static void asyncShowAllGuests(AppUser user, final Completer<Boolean> completer) {
        JSONObject params = new JSONObject();

        try {
            params.put("hesh_access", HASH);
            params.put("vk_id", user.getRlUser().getVkId());
            params.put("key", ApiUtils.MD5("liker" + user.getRlUser().getVkId()));
        } catch (JSONException e) {}

        Parser<Boolean, JSONObject> parser = new Parser<Boolean, JSONObject>() {
            @Override
            public Boolean parse(JSONObject obj) throws JSONException {
                return obj.getBoolean("status");
            }
        };

        ApiRequest apiRequest = new ApiRequest(true, "ios_api/i_users/open_guest.json", params);
        Async async = new Async(apiRequest, parser, completer);
        async.executeOnExecutor(mExecutor);
    }

    /**
     * Same body as asyncShowAllGuests, sent to a different endpoint.
     */
    public static void asyncSpendCoins1(AppUser user, final Completer<Boolean> completer) {
        JSONObject params = new JSONObject();

        try {
            params.put("hesh_access", HASH);
            params.put("vk_id", user.getRlUser().getVkId());
            params.put("key", ApiUtils.MD5("liker" + user.getRlUser().getVkId()));
        } catch (JSONException e) {}

        Parser<Boolean, JSONObject> parser = new Parser<Boolean, JSONObject>() {
            @Override
            public Boolean parse(JSONObject obj) throws JSONException {
                return obj.getBoolean("status");
            }
        };

        ApiRequest apiRequest = new ApiRequest(true, "ios_api/i_users/spend_coins_1.json", params);
        Async async = new Async(apiRequest, parser, completer);
        async.executeOnExecutor(mExecutor);
    }

    public static void asyncGetTask(final ApiParams.SocialType social, final AppUser user, final ApiParams.Type type,
                                     final Completer<RlTask> completer) {

        // The timed event starts before the request is queued, so it also measures time spent
        // waiting behind earlier requests on the executor.
        final FlurryHelper.TimedEvent timedEvent = FlurryHelper.logLoadTask(type);

        String uId = TYPE + user.getVkUser().getId();
        String taskType = type.getId();
        String socialStr =social.getId();

        HashMap<String, String> requestParams = new HashMap<String, String>();
        Parser<RlTask, JSONObject> parser = new Parser<RlTask, JSONObject>() {
            @Override
            public RlTask parse(JSONObject obj) throws JSONException, ApiRequest.ApiException {
                RlTask task = new RlTask(obj);
                // The event is ended only after a task parses; a failed request or parse never
                // ends it.
                timedEvent.end();
                return task;
            }
        };
        // The task type, social network and HASH are path segments after the prefixed user id.
        ApiRequest apiRequest = new ApiRequest(false, "ios_api/i_users/get_task/" +
                uId + "/" + taskType + "/" + socialStr + "/" + HASH + ".json", requestParams);
        Async async = new Async(apiRequest, parser, completer);
        async.executeOnExecutor(mExecutor);
    }

    /**
     * Blocks the calling thread; returns the server status, or null when the request or parsing
     * fails.
     */
    public static Boolean syncSolveTask(VkUser user, RlTask task) {
        JSONObject params = new JSONObject();

        try {
            String userId = TYPE + user.getId();
            params.put("vk_id", userId);
            params.put("task_id", task.getId());
            params.put("hesh_access", HASH);
            // The key joins the prefixed user id and the task id, for example
            // "likerandroid_guestfree5" followed by the task id.
            params.put("key", ApiUtils.MD5("liker" + userId + task.getId()));
        } catch (JSONException e) {}

        Parser<Boolean, JSONObject> parser = new Parser<Boolean, JSONObject>() {
            @Override
            public Boolean parse(JSONObject obj) throws JSONException {
                return obj.getBoolean("status");
            }
        };

        ApiRequest apiRequest = new ApiRequest(true, "ios_api/i_users/solve_task.json", params);
        Boolean result = null;
        try {
            result = syncRequest(apiRequest, parser);
        } catch (ApiRequest.ApiException e) {}
        return  result;
    }

    /**
     * Takes a raw numeric id and prefixes it with TYPE itself, building the same key shape as
     * syncSolveTask.
     */
    public static Boolean syncRollbackTask(long uId, RlTask task) {
        JSONObject params = new JSONObject();

        try {
            String userId = TYPE + uId;
            params.put("vk_id", userId);
            params.put("task_id", task.getId());
            params.put("hesh_access", HASH);
            params.put("key", ApiUtils.MD5("liker" + userId + task.getId()));
        } catch (JSONException e) {}

        Parser<Boolean, JSONObject> parser = new Parser<Boolean, JSONObject>() {
            @Override
            public Boolean parse(JSONObject obj) throws JSONException {
                return obj.getBoolean("status");
            }
        };

        ApiRequest apiRequest = new ApiRequest(true, "ios_api/i_users/rollback_task.json", params);
        Boolean result = null;
        try {
            result = syncRequest(apiRequest, parser);
        } catch (ApiRequest.ApiException e) {}
        return  result;
    }

    public static void asyncValidatePurchaseAndAddBalance(AppUser user, Purchase purchase, final Completer<Boolean> completer) {
        // The SKU decides how many coins are credited; an unknown SKU gets no request at all.
        ItemCoins.Item item = ItemCoins.Item.getItemForSku(purchase.getSku());

        if (item == null) {
            // This result is delivered synchronously on the caller's thread, not through the
            // executor, so the completer may run before this method returns.
            completer.onResult(false);
            return;
        }

        JSONObject params = new JSONObject();

        try {
            // The purchase's original JSON and signature are sent unchanged, together with the
            // fixed public-key string below.
            params.put("data", purchase.getOriginalJson());
            params.put("signature", purchase.getSignature());
            params.put("public_key", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvgK1pGkag1xdB8C8nx9iMrOFRwFfKv3luieQfMEhKCCvGB9rzzADPVjKTYG+TiujoSJmrPOQ3NZ1kP2xsQrFylPn6HGPkBWi4YGivXCDt//rNXFrKJVKnqpcXli/bPl9lBgoxOGhobTy+z2UlrZUYlxSIHJuMlk59JiPublkXSyZ4anUkxhAXCJiFP8/ChoL3rZj+no/ZG01A19TBypz8Z+JSSnSfQdgw476UCVjOmBQOkpuXpNKx0o3hmWiNm1BeCv3BMZWmuJ6qeFFGV/e0ZAJ6wZ8A0v8PuFk3Vwnao0gZwAc5MOhHxq2Kd3sQBCPSTPhmr0S2VEDcxLMHUtU6QIDAQAB");
            params.put("hesh_access", HASH);
            params.put("add_balans_count", item.getCount());
            params.put("vk_id", user.getRlUser().getVkId());
            // The key covers only the coin count, so 100 coins give MD5 of "liker100".
            params.put("key", ApiUtils.MD5("liker" + item.getCount()));
        } catch (JSONException e) {}

        Parser<Boolean, JSONObject> parser = new Parser<Boolean, JSONObject>() {
            @Override
            public Boolean parse(JSONObject obj) throws JSONException {
                String status = obj.getString("status");
                // As in syncSetGcmToken, only an exact "success" status is treated as true.
                return "success".equals(status) ? true : false;
            }
        };

        ApiRequest apiRequest = new ApiRequest(true, "ios_api/i_users/add_balans_android.json", params);
        Async async = new Async(apiRequest, parser, completer);
        async.executeOnExecutor(mExecutor);
    }

    public static void asyncGetUserOrders(AppUser user, final Completer<List<RlOrder>> completer) {

        // Ended only after all orders are parsed and their image URLs updated, so a failed load
        // never ends the event.
        final FlurryHelper.TimedEvent timedEvent = FlurryHelper.logLoadOrders();

        // The raw VK id is used here, without the TYPE prefix the i_users endpoints take.
        long uId = user.getVkUser().getId();

        HashMap<String, String> requestParams = new HashMap<String, String>();
        Parser<List<RlOrder>, JSONArray> parser = new Parser<List<RlOrder>, JSONArray>() {
            @Override
            public List<RlOrder> parse(JSONArray jsonArray) throws JSONException, ApiRequest.ApiException {
                List<RlOrder> orders = new ArrayList<RlOrder>();
                for (int i=0; i<jsonArray.length(); i++) {
                    RlOrder order = new RlOrder(jsonArray.getJSONObject(i));
                    // An order is dropped only when it is ready and its like count is zero or
                    // less; every unfinished order is kept.
                    if (!order.getIsReady() || order.getLikeCount() > 0) {
                        orders.add(order);
                    }
                }

                // Image URLs are filled in on the executor thread; a false result fails the whole
                // load, and syncRequest reports it as a parse error.
                if (!VkDataExchange.updateImageUrlForOrders(orders)) {
                    throw new ApiRequest.ApiException(new ApiRequest.Error(ApiRequest.Status.EXCHANGE_ERROR_PARSE));
                }

                timedEvent.end();
                return orders;
            }
        };

        // Only page 1 is requested, and this path, unlike the ios_api ones, has no ".json" suffix.
        ApiRequest apiRequest = new ApiRequest(false,
                "api/get_user_orders/page/1/" + uId + "/" + HASH, requestParams);
        Async async = new Async(apiRequest, parser, completer);
        async.executeOnExecutor(mExecutor);
    }
}
