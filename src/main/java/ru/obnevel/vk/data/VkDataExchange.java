/*
 * Fetches VK API data for the app's screens: the signed-in user, photos, friends ranked by
 * followers, likers of recent photos, guests drawn from notifications, and communities. It also
 * checks whether a task URL has been carried out. Public static entry points wrap the work in
 * AsyncTask subclasses queued on one shared single-thread executor, so jobs run one after another
 * off the main thread and report to a listener on the main thread through onSuccesed or onError.
 * Each job calls private helpers that run one VKRequest synchronously, capture its parsed result
 * in a one-element array, and retry after a SLEEP pause while tries remain. Bulk lookups are split
 * into batches and sent as VKScript code through the execute method. Order images and task
 * rollback are also offered as blocking calls.
 */
package ru.obnevel.vk.data;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obnevel.vk.FlurryHelper;

public class VkDataExchange {

    /**
     * Pause in milliseconds before each retry. It is also the minimum duration of each batched
     * call in the order and friend-count loops.
     */
    private static final long SLEEP = 334L;
    /**
     * Number of notifications asked for on each notifications.get page; further pages follow
     * next_from.
     */
    private static final int PAGE_SIZE_NOTIFICATIONS = 100;
    /**
     * Retries after the first attempt. A helper called with TRY_NUM recurses with tryNum - 1 until
     * zero, so it makes up to three requests and two pauses before giving up.
     */
    private static final int TRY_NUM = 2;

    /**
     * One worker thread for every task started here. Tasks therefore run strictly in the order
     * they were queued, and a task that is retrying and pausing holds back the ones behind it.
     */
    private static Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Finds a photo reference in a task URL. Group 1 is the owner_item pair, so "photo-5_17"
     * yields "-5_17", the form photos.getById takes. Groups 2 and 3 split owner and item but are
     * not read.
     */
    private static final Pattern mPhotoPattern = Pattern.compile("photo((\\-?\\d+)_(\\d+))");
    /**
     * Wall-post counterpart of the photo pattern: "wall12_34" gives "12_34" for wall.getById.
     */
    private static final Pattern mWallPattern = Pattern.compile("wall((\\-?\\d+)_(\\d+))");
    /**
     * Trims a screen name to its first run of URL characters. The last character class leaves out
     * trailing punctuation such as . , ; : ! ?, so "club1." becomes "club1".
     */
    private static final Pattern mPathPattern = Pattern.compile("[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");

    /**
     * Queues a lookup of the signed-in user's profile. The listener gets onSuccesed with the user,
     * or onError if all tries fail.
     */
    public static void getUser(GetUserListener listener) {
        GetUserTask task = new GetUserTask(listener);
        task.executeOnExecutor(mExecutor);
    }

    /**
     * Queues loading every photo from each of the user's albums, system albums included, and
     * reports the combined list.
     */
    public static void getPhotos(final VkUser user, GetPhotosListener listener) {
        GetPhotosTask task = new GetPhotosTask(listener, user);
        task.executeOnExecutor(mExecutor);
    }

    /**
     * Queues the friend rating, which covers the friends plus the user; GetFriendsTask shows how
     * counts and order are built.
     */
    public static void getFriends(final VkUser user, GetFriendsListener listener) {
        GetFriendsTask task = new GetFriendsTask(listener, user);
        task.executeOnExecutor(mExecutor);
    }

    /**
     * Queues building the guest list from the whole notification feed of the signed-in session.
     */
    public static void getGuests(GetGuestsListener listener) {
        GetGuestsTask task = new GetGuestsTask(listener);
        task.executeOnExecutor(mExecutor);
    }

    /**
     * Queues a count of likes per person over the user's 100 newest photos. The photo list is
     * copied, sorted and trimmed in the GetLikersTask constructor, so that part runs on the
     * calling thread.
     */
    public static void getLikers(final VkUser user, final List<VkPhoto> photos, GetLikersListener listener) {
        GetLikersTask task = new GetLikersTask(user, listener, photos);
        task.executeOnExecutor(mExecutor);
    }

    public static void getGroups(final VkUser user, final GetGroupsListener listener) {
        GetGroupsTask task = new GetGroupsTask(listener, user);
        task.executeOnExecutor(mExecutor);
    }

    /**
     * Checks the task for the user's VK account and, when it is done, asks ApiDataExchange to mark
     * it solved. The listener gets the final Boolean, or onError when either the check or the
     * solve gives no answer.
     */
    public static void asyncCheckTaskAndSolve(final AppUser user, final RlTask rlTask, final CheckTaskListener listener) {
        CheckTaskTask task = new CheckTaskTask(listener, user.getVkUser(), rlTask);
        task.executeOnExecutor(mExecutor);
    }

    /**
     * Blocking check that undoes a task the user has not done, and it holds the calling thread for
     * every network call. It reads the active user before and after checkTask. It acts only when
     * both reads give the same VkUser object and the same value in the out-array, and that user's
     * id equals userId. An account switch during the requests therefore leaves the result null.
     * Returns true when done, false only when the check fails and the rollback reports success,
     * and null otherwise.
     */
    public static Boolean syncCheckTaskAndRollback(final long userId, final RlTask rlTask) {
        Boolean result = null;
        long[] activeRandom = new long[1];
        AppUser beforeUser = Data.getInstance().getActiveUser(activeRandom);

        Boolean checked = checkTask(userId, rlTask);

        long[] activeRandom2 = new long[1];
        AppUser afterUser = Data.getInstance().getActiveUser(activeRandom2);

        // A null from checkTask means a request or parse failed, so nothing is rolled back while
        // the state is unknown.
        if(beforeUser != null && afterUser != null && activeRandom[0] == activeRandom2[0] && beforeUser.getVkUser() == afterUser.getVkUser() && checked != null && userId == beforeUser.getVkUser().getId()) {
            if(!checked) {
                // A null or false from the rollback leaves result null, which tells the caller the
                // task is still open.
                Boolean rolledBack = ApiDataExchange.syncRollbackTask(userId, rlTask);
                if(rolledBack != null) {
                    if(rolledBack) {
                        result = false;
                    }
                }
            }
            else
                result = true;
        }

        return result;
    }

    /**
     * Decides whether a task URL has been carried out. The URL is tested for a photo reference
     * first, then a wall reference; in those cases the answer is user_likes in the reply.
     * Otherwise the URL is treated as a profile or community address resolved by screen name, then
     * checked for a friend request, friendship or membership. Returns TRUE or FALSE when VK
     * answers, and null when a request fails, a field is missing or the name resolves to another
     * type. The requests run through executeSyncWithListener, so each listener has filled the
     * holder arrays before the next line runs.
     */
    private static Boolean checkTask(long userId, RlTask rlTask) {
        // One-element holder, because the anonymous listeners may capture only effectively final
        // locals yet must hand back a nullable Boolean.
        final Boolean[] result = new Boolean[1];

        // Any runtime exception inside the branches is swallowed below. The method then returns
        // whatever result[0] held at that moment, which is null if nothing was set yet.
        try {
            Matcher photoMatcher = mPhotoPattern.matcher(rlTask.getUrl());
            Matcher wallMatcher = mWallPattern.matcher(rlTask.getUrl());

            // find() searches anywhere in the URL, so a photo reference takes precedence even when
            // the URL also contains a wall reference.
            if(photoMatcher.find()) {
                String imageId = photoMatcher.group(1);

                // extended=1 makes the reply include the likes object that carries user_likes.
                VKRequest request = new VKRequest("photos.getById", VKParameters.from("photos", imageId, "extended", "1"));
                // This call uses the SDK's own attempts count instead of the tryNum recursion used
                // by the loaders below.
                request.attempts = 10;
                request.executeSyncWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            JSONObject obj = response.json;
                            if(obj != null) {
                                // photos.getById answers with a plain array; an empty array is
                                // counted as not done.
                                JSONArray arrItems = obj.getJSONArray("response");
                                if(arrItems.length() > 0) {
                                    JSONObject objItem = arrItems.getJSONObject(0);
                                    JSONObject objLikes = objItem.getJSONObject("likes");
                                    if(objLikes != null) {
                                        // Any positive user_likes counts as liked.
                                        if(objLikes.getInt("user_likes") > 0)
                                            result[0] = true;
                                        else
                                            result[0] = false;

                                        return;
                                    }
                                    result[0] = false;
                                    return;
                                }
                                else {
                                    result[0] = false;
                                    return;
                                }
                            }
                        }
                        catch (JSONException e) { }

                        // Reached only when response.json is null or a JSONException was thrown,
                        // so the outcome stays unknown.
                        result[0] = null;
                    }

                    @Override
                    public void onError(VKError error) {
                        result[0] = null;
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    }
                });
            }
            else if(wallMatcher.find()) {
                String itemId = wallMatcher.group(1);

                // Unlike photos.getById, wall.getById with extended=1 wraps the posts in an object
                // under items, which adds one more level below.
                VKRequest request = new VKRequest("wall.getById", VKParameters.from("posts", itemId, "extended", "1"));
                request.attempts = 10;
                request.executeSyncWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            JSONObject obj = response.json;
                            if(obj != null) {
                                JSONObject objResponse = obj.getJSONObject("response");
                                if(objResponse != null) {
                                    JSONArray arrItems = objResponse.getJSONArray("items");
                                    if(arrItems.length() > 0) {
                                        JSONObject objItem = arrItems.getJSONObject(0);
                                        JSONObject objLikes = objItem.getJSONObject("likes");
                                        if(objLikes != null) {
                                            if(objLikes.getInt("user_likes") > 0)
                                                result[0] = true;
                                            else
                                                result[0] = false;

                                            return;
                                        }
                                        result[0] = false;
                                        return;
                                    } else {
                                        result[0] = false;
                                        return;
                                    }
                                }
                            }
                        }
                        catch (JSONException e) { }

                        result[0] = null;
                    }

                    @Override
                    public void onError(VKError error) {
                        result[0] = null;
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    }
                });
            }
            else {
                // Neither reference matched, so the last path segment is taken as the screen name,
                // for example "name" from a URL ending in /name. A URL with an empty path gives
                // null here. The matcher then throws, and the outer catch returns null.
                Uri uri = Uri.parse(rlTask.getUrl());
                String screenName = uri.getLastPathSegment();
                Matcher matcher = mPathPattern.matcher(screenName);
                // If no run of URL characters matches, the raw segment is sent unchanged.
                if(matcher.find()) {
                    screenName = matcher.group(0);
                }

                // Holders for the resolved object type and id. When resolving fails, typeResult
                // ends null, so neither typed branch below runs.
                final String[] typeResult = new String[1];
                final long[] idResult = new long[1];

                // utils.resolveScreenName returns the type and object_id behind a short name.
                VKRequest request = new VKRequest("utils.resolveScreenName", VKParameters.from("screen_name", screenName));
                request.attempts = 10;
                request.executeSyncWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            JSONObject obj = response.json;
                            if(obj != null) {
                                JSONObject objResponse = obj.getJSONObject("response");
                                if(objResponse != null) {
                                    typeResult[0] = objResponse.getString("type");
                                    idResult[0] = objResponse.getLong("object_id");
                                    return;
                                }
                            }
                        }
                        catch (JSONException e) { }

                        // Covers a null json and parse errors. A reply without a response object
                        // makes getJSONObject throw, so it also lands here.
                        typeResult[0] = null;
                    }

                    @Override
                    public void onError(VKError error) {
                        typeResult[0] = null;
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    }
                });



                // For a person, the task counts as done if the session has an outgoing friend
                // request to them. Failing that, it counts as done if userId appears in their
                // friend list.
                if("user".equals(typeResult[0])) {
                    // out=1 asks for requests sent rather than received; the items are plain user
                    // ids.
                    VKRequest request1 = new VKRequest("friends.getRequests", VKParameters.from("out", "1"));
                    request1.attempts = 10;
                    request1.executeSyncWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            try {
                                JSONObject obj = response.json;
                                if(obj != null) {
                                    JSONObject objResponse = obj.getJSONObject("response");
                                    if(objResponse != null) {
                                        JSONArray items = objResponse.getJSONArray("items");
                                        for(int i=0; i<items.length(); i++) {
                                            // Compares each listed id with the resolved target id.
                                            if(items.getLong(i) == idResult[0]) {
                                                result[0] = true;
                                                return;
                                            }
                                        }

                                        result[0] = false;
                                        return;
                                    }
                                }
                            } catch (JSONException e) { }

                            result[0] = null;
                        }

                        @Override
                        public void onError(VKError error) {
                            result[0] = null;
                        }

                        @Override
                        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                        }
                    });

                    // Runs when the request list had no match or its call failed, so a failure
                    // there is replaced by the friends.get outcome.
                    if(result[0] == null || !result[0]) {
                        // Lists the target's friends and looks for userId among them.
                        VKRequest request2 = new VKRequest("friends.get", VKParameters.from("user_id", Long.toString(idResult[0])));
                        request2.attempts = 10;
                        request2.executeSyncWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                try {
                                    JSONObject obj = response.json;
                                    if(obj != null) {
                                        JSONObject objResponse = obj.getJSONObject("response");
                                        if(objResponse != null) {
                                            JSONArray items = objResponse.getJSONArray("items");
                                            for(int i=0; i<items.length(); i++) {
                                                if(items.getLong(i) == userId) {
                                                    result[0] = true;
                                                    return;
                                                }
                                            }

                                            result[0] = false;
                                            return;
                                        }
                                    }
                                } catch (JSONException e) { }

                                result[0] = null;
                            }

                            @Override
                            public void onError(VKError error) {
                                result[0] = null;
                            }

                            @Override
                            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                            }
                        });
                    }
                }
                else if("group".equals(typeResult[0]) || "page".equals(typeResult[0])) {
                    // Groups and public pages share one check. groups.isMember with extended=1
                    // returns an object whose member or request field, if non-zero, counts as
                    // done.
                    VKRequest request1 = new VKRequest("groups.isMember", VKParameters.from("group_id", Long.toString(idResult[0]), "user_id", Long.toString(userId), "extended", "1"));
                    request1.attempts = 10;
                    request1.executeSyncWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            try {
                                JSONObject obj = response.json;
                                if(obj != null) {
                                    JSONObject objResponse = obj.getJSONObject("response");
                                    if(objResponse != null) {
                                        // optInt yields 0 for a missing field, so a reply lacking
                                        // both fields counts as not done.
                                        if(objResponse.optInt("member") > 0 || objResponse.optInt("request") > 0)
                                            result[0] = true;
                                        else
                                            result[0] = false;

                                        return;
                                    }
                                }
                            } catch (JSONException e) { }

                            result[0] = null;
                        }

                        @Override
                        public void onError(VKError error) {
                            result[0] = null;
                        }

                        @Override
                        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                        }
                    });
                }
                else {
                    // A failed resolution, or any other object type, gives an unknown result.
                    result[0] = null;
                }
            }
        }
        catch (Exception  e){
        }

        return result[0];
    }

    /**
     * Fetches the signed-in user's profile with the listed fields. Every loader below follows the
     * same shape. It sends one synchronous request whose listener fills result[0], or sets it to
     * null on a parse error, an API error or a failed attempt. If the result is null and tries
     * remain, it pauses for SLEEP and calls itself with one try fewer. An interrupt during a pause
     * ends the retries with null.
     */
    private static VkUser getUser(int tryNum) {
        final VkUser[] result = new VkUser[1];

        VKRequest request = new VKRequest("users.get", VKParameters.from("fields", "sex, photo_100, followers_count, country, city"));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject obj = response.json;
                    if(obj != null) {
                        JSONArray arrItems = obj.getJSONArray("response");
                        if(arrItems.length() > 0) {
                            JSONObject objItem = arrItems.getJSONObject(0);
                            // The reply is an array holding the profile; only its first element is
                            // read.
                            result[0] = new VkUser(objItem, false);
                            return;
                        }
                    }
                }
                catch (JSONException e) {
                }

                result[0] = null;
            }

            @Override
            public void onError(VKError error) {
                result[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                // attemptFailed also clears the result. The value used is whatever the last
                // callback wrote.
                result[0] = null;
            }
        });

        if(result[0] == null &&  tryNum > 0) {
            try {
                Thread.sleep(SLEEP);
                result[0] = getUser(tryNum - 1);
            } catch (InterruptedException e) {
                result[0] = null;
            }
        }

        return result[0];
    }

    /**
     * Returns the ids of all the user's albums, with system albums included through need_system=1,
     * or null once the tries run out. An empty list is a valid result for a user without albums.
     */
    private static List<Long> getAlbumsIds(final VkUser user, int tryNum) {
        // Java forbids creating generic arrays, so a raw List array serves as the mutable holder.
        final List<Long>[] result = new List[1];

        VKRequest request = new VKRequest("photos.getAlbums", VKParameters.from("owner_id", user.getId(), "need_system", "1"));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    List<Long> ids = new ArrayList<>();

                    JSONObject obj = response.json;
                    if(obj != null) {
                        JSONObject objResponse = obj.getJSONObject("response");
                        if(objResponse != null) {
                            JSONArray arrItems = objResponse.getJSONArray("items");
                            for(int i=0; i<arrItems.length(); i++) {
                                JSONObject objItem = arrItems.getJSONObject(i);
                                ids.add(objItem.getLong("id"));
                            }
                            result[0] = ids;
                            return;
                        }
                    }
                }
                catch (JSONException e) {
                }

                result[0] = null;
            }

            @Override
            public void onError(VKError error) {
                result[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                result[0] = null;
            }
        });

        if(result[0] == null &&  tryNum > 0) {
            try {
                Thread.sleep(SLEEP);
                result[0] = getAlbumsIds(user, tryNum - 1);
            } catch (InterruptedException e) {
                result[0] = null;
            }
        }

        return result[0];
    }

    /**
     * Loads the photos of the given albums in one execute call. The VKScript lists the album ids
     * as quoted strings, calls photos.get with extended=1 for each, and joins the items arrays
     * with +. For ids 10 and 20 the script starts with var albums = ["10","20"];. The only caller
     * sends at most 25 ids per call. Each returned item becomes a VkPhoto tagged with the user's
     * id.
     */
    private static List<VkPhoto> getPhotos(final VkUser user, final List<Long> ids, int tryNum) {
        final List<VkPhoto>[] result = new List[1];

        StringBuilder proc = new StringBuilder();
        proc.append("var albums = [");
        for(int i=0; i<ids.size(); i++) {
            proc.append("\"");
            proc.append(ids.get(i));
            proc.append("\"");
            if(i < ids.size() - 1)
                proc.append(",");
        }
        proc.append("];");
        proc.append("var result = [];");
        proc.append("var i=0;");
        proc.append("while(i < albums.length) {");
        proc.append("result = result + API.photos.get({\"extended\":1,\"album_id\":albums[i]})[\"items\"];");
        proc.append("i = i + 1;");
        proc.append("}");
        proc.append("return result;");

        VKRequest request = new VKRequest("execute", VKParameters.from("code", proc.toString()));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject obj = response.json;
                    if(obj != null) {
                        // The script returns one flat array of photo objects, so no items wrapper
                        // is read here.
                        JSONArray arrResponse = obj.getJSONArray("response");
                        List<VkPhoto> photos = new ArrayList<>();
                        for(int i=0; i<arrResponse.length(); i++) {
                            JSONObject jsonItem = arrResponse.getJSONObject(i);
                            VkPhoto photo = new VkPhoto(jsonItem, user.getId());
                            photos.add(photo);
                        }
                        result[0] = photos;
                        return;
                    }
                }
                catch (JSONException e) {
                }

                result[0] = null;
            }

            @Override
            public void onError(VKError error) {
                result[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                result[0] = null;
            }
        });

        if(result[0] == null &&  tryNum > 0) {
            try {
                Thread.sleep(SLEEP);
                result[0] = getPhotos(user, ids, tryNum - 1);
            } catch (InterruptedException e) {
                result[0] = null;
            }
        }

        return result[0];
    }

    /**
     * Collects the ids of people who liked each given photo in one execute call, joining the
     * per-photo lists with +. A person who liked three of the photos appears three times.
     * GetLikersTask relies on those repeats to count likes per person.
     */
    private static List<Long> getLikers(final List<Long> photosIds, int tryNum) {
        final List<Long>[] result = new List[1];

        StringBuilder proc = new StringBuilder();
        proc.append("var photos = [");
        for(int i=0; i<photosIds.size(); i++) {
            proc.append("\"");
            proc.append(photosIds.get(i));
            proc.append("\"");
            if(i < photosIds.size() - 1)
                proc.append(",");
        }
        proc.append("];");
        proc.append("var result = [];");
        proc.append("var i=0;");
        proc.append("while(i < photos.length) {");
        proc.append("result = result +");
        proc.append("API.likes.getList({\"type\":\"photo\",\"item_id\":photos[i]})[\"items\"];");
        proc.append("i = i + 1;");
        proc.append("}");
        proc.append("return result;");

        VKRequest request = new VKRequest("execute", VKParameters.from("code", proc.toString()));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject obj = response.json;
                    if(obj != null) {
                        JSONArray arrResponse = obj.getJSONArray("response");
                        List<Long> ids = new ArrayList<>();
                        for(int i=0; i<arrResponse.length(); i++) {
                            // Ids are kept in response order, repeats included.
                            ids.add(arrResponse.getLong(i));
                        }
                        result[0] = ids;
                        return;
                    }
                }
                catch (JSONException e) {
                }

                result[0] = null;
            }

            @Override
            public void onError(VKError error) {
                result[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                result[0] = null;
            }
        });

        if(result[0] == null &&  tryNum > 0) {
            try {
                Thread.sleep(SLEEP);
                result[0] = getLikers(photosIds, tryNum - 1);
            } catch (InterruptedException e) {
                result[0] = null;
            }
        }

        return result[0];
    }

    /**
     * Loads profiles with sex and photo_max_orig for the given ids in one users.get call. The ids
     * are joined with commas, so [3, 8, 15] becomes "3,8,15". GetLikersTask sends at most 200 ids
     * per call.
     */
    private static List<VkLiker> getLikersUsers(List<Long> ids, int tryNum) {
        StringBuilder idsString = new StringBuilder();
        for(int i=0; i<ids.size(); i++) {
            idsString.append(ids.get(i));
            if(i < ids.size() - 1)
                idsString.append(",");
        }

        final List<VkLiker>[] result = new List[1];

        VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", idsString.toString(), "fields", "sex, photo_max_orig"));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject obj = response.json;
                    if(obj != null) {
                        JSONArray arrItems = obj.getJSONArray("response");
                        List<VkLiker> users = new ArrayList<>();
                        for(int i=0; i<arrItems.length(); i++) {
                            JSONObject objItem = arrItems.getJSONObject(i);
                            users.add(new VkLiker(objItem, false));
                        }
                        result[0] = users;
                        return;
                    }
                }
                catch (JSONException e) {
                }

                result[0] = null;
            }

            @Override
            public void onError(VKError error) {
                result[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                result[0] = null;
            }
        });

        if(result[0] == null &&  tryNum > 0) {
            try {
                Thread.sleep(SLEEP);
                result[0] = getLikersUsers(ids, tryNum - 1);
            } catch (InterruptedException e) {
                result[0] = null;
            }
        }

        return result[0];
    }

    /**
     * Reads the notification feed page by page into the two output lists, which the caller owns
     * and which grow with each page. Each call fetches up to 100 entries, starting at nextFrom, or
     * at the start of the feed when it is null. A failed page is retried up to tryNum more times
     * with the same nextFrom. A good page is appended, and if the reply has next_from the next
     * page is fetched by recursion, one stack frame per page. Returns true once a page without
     * next_from arrives; on false the lists may still hold earlier pages.
     */
    private static boolean getNotifications(List<VkNotification> outNotifications, List<Long> outGuests, String nextFrom, int tryNum) {
        boolean result = false;

        // Holders for this page only; they are merged into the output lists after the call
        // returns.
        final List<VkNotification>[] currentNotifications = new List[1];
        final List<Long>[] currentGuests = new List[1];
        final String[] currentNextFrom = new String[1];

        VKRequest request;
        if(nextFrom != null)
            request = new VKRequest("notifications.get", VKParameters.from("start_from", nextFrom, "count", Integer.toString(PAGE_SIZE_NOTIFICATIONS)));
        else
            request = new VKRequest("notifications.get", VKParameters.from("count", Integer.toString(PAGE_SIZE_NOTIFICATIONS)));

        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject obj = response.json;
                    if(obj != null) {
                        JSONObject objResponse = obj.getJSONObject("response");
                        if(objResponse != null) {
                            List<VkNotification> items = new ArrayList<>();
                            // optString with a null fallback leaves currentNextFrom null when the
                            // reply has no next_from, which marks the last page.
                            currentNextFrom[0] = objResponse.optString("next_from", null);

                            JSONArray arrItems = objResponse.getJSONArray("items");
                            for(int i=0; i<arrItems.length(); i++) {
                                JSONObject objItem = arrItems.getJSONObject(i);
                                // parse returns a collection for each feed item, and the whole
                                // collection is added.
                                items.addAll(VkNotification.parse(objItem));
                            }

                            List<Long> users = new ArrayList<>();

                            // profiles lists the people on this page. Only their ids are kept, and
                            // the same id can come back on several pages.
                            JSONArray arrProfiles = objResponse.getJSONArray("profiles");
                            for(int i=0; i<arrProfiles.length(); i++) {
                                JSONObject objProfile = arrProfiles.getJSONObject(i);
                                users.add(objProfile.getLong("id"));
                            }

                            currentNotifications[0] = items;
                            currentGuests[0] = users;

                            return;
                        }
                    }
                }
                catch (JSONException e) { }

                currentNotifications[0] = null;
                currentGuests[0] = null;
            }

            @Override
            public void onError(VKError error) {
                currentNotifications[0] = null;
                currentGuests[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                currentNotifications[0] = null;
                currentGuests[0] = null;
            }
        });

        // A null list means this page failed; currentGuests is null with it, since every path sets
        // both together.
        if(currentNotifications[0] == null) {
            if(tryNum > 0) {
                try {
                    Thread.sleep(SLEEP);
                    result = getNotifications(outNotifications, outGuests, nextFrom, tryNum - 1);
                } catch (InterruptedException e) {
                    result = false;
                }
            }
        }
        else {
            if(currentNextFrom[0] == null) {
                outNotifications.addAll(currentNotifications[0]);
                outGuests.addAll(currentGuests[0]);
                result = true;
            }
            else {
                outNotifications.addAll(currentNotifications[0]);
                outGuests.addAll(currentGuests[0]);
                // The next page gets a fresh TRY_NUM budget of its own rather than what is left of
                // this page's tries.
                result = getNotifications(outNotifications, outGuests, currentNextFrom[0], TRY_NUM);
            }
        }

        return result;
    }

    /**
     * Builds VkGuest objects in the same way getLikersUsers builds likers; GetGuestsTask sends at
     * most 200 ids per call.
     */
    private static List<VkGuest> getGuestsUsers(List<Long> ids, int tryNum) {
        StringBuilder idsString = new StringBuilder();
        for(int i=0; i<ids.size(); i++) {
            idsString.append(ids.get(i));
            if(i < ids.size() - 1)
                idsString.append(",");
        }

        final List<VkGuest>[] result = new List[1];

        VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", idsString.toString(), "fields", "sex, photo_max_orig"));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject obj = response.json;
                    if(obj != null) {
                        JSONArray arrItems = obj.getJSONArray("response");
                        List<VkGuest> users = new ArrayList<>();
                        for(int i=0; i<arrItems.length(); i++) {
                            JSONObject objItem = arrItems.getJSONObject(i);
                            users.add(new VkGuest(objItem, false));
                        }
                        result[0] = users;
                        return;
                    }
                }
                catch (JSONException e) {
                }

                result[0] = null;
            }

            @Override
            public void onError(VKError error) {
                result[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                result[0] = null;
            }
        });

        if(result[0] == null &&  tryNum > 0) {
            try {
                Thread.sleep(SLEEP);
                result[0] = getGuestsUsers(ids, tryNum - 1);
            } catch (InterruptedException e) {
                result[0] = null;
            }
        }

        return result[0];
    }

    /**
     * Lists the user's friends with sex, photo_100 and followers_count as VkUser objects in one
     * friends.get call.
     */
    private static List<VkUser> getFriends(final VkUser user, int tryNum) {
        final List<VkUser>[] result = new List[1];

        VKRequest request = new VKRequest("friends.get", VKParameters.from("user_id", user.getId(), "fields", "sex, photo_100, followers_count"));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    List<VkUser> users = new ArrayList<>();

                    JSONObject obj = response.json;
                    if(obj != null) {
                        JSONObject objResponse = obj.getJSONObject("response");
                        if(objResponse != null) {
                            JSONArray arrItems = objResponse.getJSONArray("items");
                            for(int i=0; i<arrItems.length(); i++) {
                                JSONObject objItem = arrItems.getJSONObject(i);
                                users.add(new VkUser(objItem, false));
                            }

                            result[0] = users;
                            return;
                        }
                    }
                }
                catch (JSONException e) {
                }

                result[0] = null;
            }

            @Override
            public void onError(VKError error) {
                result[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                result[0] = null;
            }
        });

        if(result[0] == null &&  tryNum > 0) {
            try {
                Thread.sleep(SLEEP);
                result[0] = getFriends(user, tryNum - 1);
            } catch (InterruptedException e) {
                result[0] = null;
            }
        }

        return result[0];
    }

    /**
     * Gets each user's friend count in one execute call. The script calls friends.get with count 0
     * for every id and pushes its count field. Ids go in unquoted, so users 5 and 9 give var users
     * = [5,9];. The reply is accepted only with exactly one entry per user, which ties counts[i]
     * to users.get(i); any other length is treated as a failure and retried.
     */
    private static List<Integer> getFriendsCount(final List<VkUser> users, int tryNum) {
        final List<Integer>[] result = new List[1];

        StringBuilder proc = new StringBuilder();
        proc.append("var users = [");
        for(int i=0; i<users.size(); i++) {
            proc.append(users.get(i).getId());
            if(i < users.size() - 1)
                proc.append(",");
        }
        proc.append("];");
        proc.append("var result = [];");
        proc.append("var i=0;");
        proc.append("while(i < users.length) {");
        proc.append("result.push(");
        proc.append("API.friends.get({\"user_id\":users[i],\"count\":\"0\"})[\"count\"]);");
        proc.append("i = i + 1;");
        proc.append("}");
        proc.append("return result;");

        VKRequest request = new VKRequest("execute", VKParameters.from("code", proc.toString()));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject obj = response.json;
                    if(obj != null) {
                        JSONArray arrResponse = obj.getJSONArray("response");
                        List<Integer> counts = new ArrayList<>();
                        if(arrResponse.length() == users.size()) {
                            for(int i=0; i<arrResponse.length(); i++) {
                                counts.add(arrResponse.getInt(i));
                            }

                            result[0] = counts;
                            return;
                        }
                    }
                }
                catch (JSONException e) {
                }

                result[0] = null;
            }

            @Override
            public void onError(VKError error) {
                result[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                result[0] = null;
            }
        });

        if(result[0] == null &&  tryNum > 0) {
            try {
                Thread.sleep(SLEEP);
                result[0] = getFriendsCount(users, tryNum - 1);
            } catch (InterruptedException e) {
                result[0] = null;
            }
        }

        return result[0];
    }

    /**
     * Fills in image ids for Fun orders that have a user id but no image id yet. Matching orders
     * are collected with their positions and sent to getImageIdForOrdersFun in batches of up to
     * 25. Each batch is padded with a sleep so it lasts at least SLEEP ms: a call that took 100 ms
     * is followed by a 234 ms pause. Ids are written back only after every batch succeeds, so a
     * false return leaves all orders unchanged. An empty order list returns true.
     */
    private static boolean updateImageIdForOrdersFun(List<RlOrder> orders) {
        List<String> ids = new ArrayList<>();
        List<RlOrder> ordersForIds = new ArrayList<>();
        List<Integer> ordersIndexesForIds = new ArrayList<>();
        for(int i=0; i<orders.size(); i++) {
            RlOrder order = orders.get(i);
            String userId = order.getUserId();
            if(order.getType() == ApiParams.Type.Fun && userId != null && order.getImageId() == null) {
                ordersForIds.add(order);
                ordersIndexesForIds.add(i);
            }

            // A batch is flushed at 25 orders or at the last order, so the final batch can be
            // smaller or even empty. An empty batch runs a script over an empty array and comes
            // back as an empty list.
            if(ordersForIds.size() == 25 || orders.size() == i + 1) {
                long start = System.currentTimeMillis();
                List<String> currentIds = getImageIdForOrdersFun(ordersForIds, TRY_NUM);
                if(currentIds == null)
                    return false;

                // A size mismatch would shift ids onto the wrong orders, so it aborts the whole
                // update.
                if(ordersForIds.size() != currentIds.size())
                    return false;

                ids.addAll(currentIds);
                ordersForIds.clear();

                try {
                    long time = SLEEP - (System.currentTimeMillis() - start);
                    if(time > 0)
                        Thread.sleep(time);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }

        // Equal sizes confirm that ids[i] belongs to the order at position ordersIndexesForIds[i].
        if(ids.size() == ordersIndexesForIds.size()) {
            for(int i=0; i<ids.size(); i++) {
                orders.get(ordersIndexesForIds.get(i)).setImageId(ids.get(i));
            }

            return true;
        }
        else
            return false;
    }

    /**
     * For each order's user id, runs users.get with the photo_id field inside one execute call and
     * pushes that field, so the i-th entry belongs to the i-th order. The reply is rejected unless
     * it has one entry per order.
     */
    private static List<String> getImageIdForOrdersFun(final List<RlOrder> orders, int tryNum) {
        final List<String>[] result = new List[1];

        StringBuilder proc = new StringBuilder();
        proc.append("var users = [");
        for(int i=0; i<orders.size(); i++) {
            proc.append("\"");
            proc.append(orders.get(i).getUserId());
            proc.append("\"");
            if(i < orders.size() - 1)
                proc.append(",");
        }
        proc.append("];");
        proc.append("var result = [];");
        proc.append("var i=0;");
        proc.append("while(i < users.length) {");
        proc.append("result.push(");
        proc.append("API.users.get({\"user_ids\":[users[i]],\"fields\":\"photo_id\"})[0][\"photo_id\"]);");
        proc.append("i = i + 1;");
        proc.append("}");
        proc.append("return result;");

        VKRequest request = new VKRequest("execute", VKParameters.from("code", proc.toString()));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject obj = response.json;
                    if(obj != null) {
                        JSONArray arrResponse = obj.getJSONArray("response");
                        List<String> ids = new ArrayList<>();
                        if(arrResponse.length() == orders.size()) {
                            for(int i=0; i<arrResponse.length(); i++) {
                                ids.add(arrResponse.getString(i));
                            }

                            result[0] = ids;
                            return;
                        }
                    }
                }
                catch (JSONException e) {
                }

                result[0] = null;
            }

            @Override
            public void onError(VKError error) {
                result[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                result[0] = null;
            }
        });

        if(result[0] == null &&  tryNum > 0) {
            try {
                Thread.sleep(SLEEP);
                result[0] = getImageIdForOrdersFun(orders, tryNum - 1);
            } catch (InterruptedException e) {
                result[0] = null;
            }
        }

        return result[0];
    }

    /**
     * Makes sure Fun orders have image ids first, and returns false if that step fails. It then
     * fetches a photo_130 URL for every Fun or Like order that has an image id, in batches of up
     * to 25 padded to SLEEP ms. URLs are written only when every batch succeeds and the counts
     * line up.
     */
    private static boolean updateImageUrlForOrdersLikeFun(List<RlOrder> orders) {
        if(updateImageIdForOrdersFun(orders)) {
            List<String> urls = new ArrayList<>();
            List<RlOrder> ordersForUrls = new ArrayList<>();
            List<Integer> ordersIndexesForUrls = new ArrayList<>();
            for(int i=0; i<orders.size(); i++) {
                RlOrder order = orders.get(i);
                // The id step above fills only Fun orders, so Like orders are included only when
                // they already carry an image id.
                if((order.getType() == ApiParams.Type.Fun || order.getType() == ApiParams.Type.Like) && order.getImageId() != null) {
                    ordersForUrls.add(order);
                    ordersIndexesForUrls.add(i);
                }

                if(ordersForUrls.size() == 25 || orders.size() == i + 1) {
                    long start = System.currentTimeMillis();
                    List<String> currentUrls = getImageUrlForOrdersLikeFun(ordersForUrls, TRY_NUM);
                    if(currentUrls == null)
                        return false;

                    if(ordersForUrls.size() != currentUrls.size())
                        return false;

                    urls.addAll(currentUrls);
                    ordersForUrls.clear();

                    try {
                        long time = SLEEP - (System.currentTimeMillis() - start);
                        if(time > 0)
                            Thread.sleep(time);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
            }

            if(urls.size() == ordersIndexesForUrls.size()) {
                for(int i=0; i<urls.size(); i++) {
                    orders.get(ordersIndexesForUrls.get(i)).setImageUrl(urls.get(i));
                }

                return true;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Sets an image URL on every Group order, sending the order's user id as the group id. Batches
     * hold up to 25 orders and are padded to SLEEP ms. Nothing is written unless every batch
     * succeeds.
     */
    private static boolean updateImageUrlForOrdersGroup(List<RlOrder> orders) {
        List<String> urls = new ArrayList<>();
        List<RlOrder> ordersForUrls = new ArrayList<>();
        List<Integer> ordersIndexesForUrls = new ArrayList<>();
        for(int i=0; i<orders.size(); i++) {
            RlOrder order = orders.get(i);
            if(order.getType() == ApiParams.Type.Group) {
                ordersForUrls.add(order);
                ordersIndexesForUrls.add(i);
            }

            if(ordersForUrls.size() == 25 || orders.size() == i + 1) {
                long start = System.currentTimeMillis();
                List<String> currentUrls = getImageUrlForOrdersGroup(ordersForUrls, TRY_NUM);
                if(currentUrls == null)
                    return false;

                if(ordersForUrls.size() != currentUrls.size())
                    return false;

                urls.addAll(currentUrls);
                ordersForUrls.clear();

                try {
                    long time = SLEEP - (System.currentTimeMillis() - start);
                    if(time > 0)
                        Thread.sleep(time);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }

        if(urls.size() == ordersIndexesForUrls.size()) {
            for(int i=0; i<urls.size(); i++) {
                orders.get(ordersIndexesForUrls.get(i)).setImageUrl(urls.get(i));
            }

            return true;
        }
        else
            return false;
    }

    /**
     * Blocking entry point. Because of the short-circuit &&, group URLs are fetched only after the
     * Like and Fun pass succeeds. If the group pass then fails, the Like and Fun orders keep the
     * URLs already written and the method returns false.
     */
    public static boolean updateImageUrlForOrders(List<RlOrder> orders) {
        return updateImageUrlForOrdersLikeFun(orders) && updateImageUrlForOrdersGroup(orders);
    }

    /**
     * Inside one execute call, photos.getById runs for each quoted image id and pushes the photo's
     * photo_130 URL. A reply of the wrong length is rejected, so URLs stay aligned with the
     * orders.
     */
    private static List<String> getImageUrlForOrdersLikeFun(final List<RlOrder> orders, int tryNum) {
        final List<String>[] result = new List[1];

        StringBuilder proc = new StringBuilder();
        proc.append("var photos = [");
        for(int i=0; i<orders.size(); i++) {
            proc.append("\"");
            proc.append(orders.get(i).getImageId());
            proc.append("\"");
            if(i < orders.size() - 1)
                proc.append(",");
        }
        proc.append("];");
        proc.append("var result = [];");
        proc.append("var i=0;");
        proc.append("while(i < photos.length) {");
        proc.append("result.push(");
        proc.append("API.photos.getById({\"photos\":[photos[i]]})[0][\"photo_130\"]);");
        proc.append("i = i + 1;");
        proc.append("}");
        proc.append("return result;");

        VKRequest request = new VKRequest("execute", VKParameters.from("code", proc.toString()));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject obj = response.json;
                    if(obj != null) {
                        JSONArray arrResponse = obj.getJSONArray("response");
                        List<String> urls = new ArrayList<>();
                        if(arrResponse.length() == orders.size()) {
                            String url;
                            for(int i=0; i<arrResponse.length(); i++) {
                                url = arrResponse.getString(i);
                                // A photo without photo_130 comes back as a JSON null.
                                if(arrResponse.isNull(i))
                                    url = "http://vk.com/images/camera_b.gif";
                                urls.add(url);
                            }

                            result[0] = urls;
                            return;
                        }
                    }
                }
                catch (JSONException e) {
                }

                result[0] = null;
            }

            @Override
            public void onError(VKError error) {
                result[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                result[0] = null;
            }
        });

        if(result[0] == null &&  tryNum > 0) {
            try {
                Thread.sleep(SLEEP);
                result[0] = getImageUrlForOrdersLikeFun(orders, tryNum - 1);
            } catch (InterruptedException e) {
                result[0] = null;
            }
        }

        return result[0];
    }

    /**
     * Does the same for communities: groups.getById runs for each quoted id and pushes photo_100,
     * one entry per order or the reply is rejected.
     */
    private static List<String> getImageUrlForOrdersGroup(final List<RlOrder> orders, int tryNum) {
        final List<String>[] result = new List[1];

        StringBuilder proc = new StringBuilder();
        proc.append("var groups = [");
        for(int i=0; i<orders.size(); i++) {
            proc.append("\"");
            proc.append(orders.get(i).getUserId());
            proc.append("\"");
            if(i < orders.size() - 1)
                proc.append(",");
        }
        proc.append("];");
        proc.append("var result = [];");
        proc.append("var i=0;");
        proc.append("while(i < groups.length) {");
        proc.append("result.push(");
        proc.append("API.groups.getById({\"group_ids\":[groups[i]]})[0][\"photo_100\"]);");
        proc.append("i = i + 1;");
        proc.append("}");
        proc.append("return result;");

        VKRequest request = new VKRequest("execute", VKParameters.from("code", proc.toString()));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject obj = response.json;
                    if(obj != null) {
                        JSONArray arrResponse = obj.getJSONArray("response");
                        List<String> urls = new ArrayList<>();
                        if(arrResponse.length() == orders.size()) {
                            for(int i=0; i<arrResponse.length(); i++) {
                                urls.add(arrResponse.getString(i));
                            }

                            result[0] = urls;
                            return;
                        }
                    }
                }
                catch (JSONException e) {
                }

                result[0] = null;
            }

            @Override
            public void onError(VKError error) {
                result[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                result[0] = null;
            }
        });

        if(result[0] == null &&  tryNum > 0) {
            try {
                Thread.sleep(SLEEP);
                result[0] = getImageUrlForOrdersGroup(orders, tryNum - 1);
            } catch (InterruptedException e) {
                result[0] = null;
            }
        }

        return result[0];
    }

    /**
     * Loads up to 1000 of the user's communities with members_count in one groups.get call.
     * extended=1 makes the items full objects rather than bare ids, and VkGroup parses those
     * objects.
     */
    private static List<VkGroup> getGroups(final VkUser user, int tryNum) {
        final List<VkGroup>[] result = new List[1];

        VKRequest request = new VKRequest("groups.get", VKParameters.from("user_id", user.getId(), "extended", "1", "fields", "members_count", "count", "1000"));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    List<VkGroup> groups = new ArrayList<>();

                    JSONObject obj = response.json;
                    if(obj != null) {
                        JSONObject objResponse = obj.getJSONObject("response");
                        if(objResponse != null) {
                            JSONArray arrItems = objResponse.getJSONArray("items");
                            for(int i=0; i<arrItems.length(); i++) {
                                JSONObject objItem = arrItems.getJSONObject(i);
                                groups.add(new VkGroup(objItem, false));
                            }

                            result[0] = groups;
                            return;
                        }
                    }
                }
                catch (JSONException e) {
                }

                result[0] = null;
            }

            @Override
            public void onError(VKError error) {
                result[0] = null;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                result[0] = null;
            }
        });

        if(result[0] == null &&  tryNum > 0) {
            try {
                Thread.sleep(SLEEP);
                result[0] = getGroups(user, tryNum - 1);
            } catch (InterruptedException e) {
                result[0] = null;
            }
        }

        return result[0];
    }

    /**
     * Runs checkTask on the executor thread. Only when the check returns true does it ask
     * ApiDataExchange.syncSolveTask to record the solution. The outcome is false for a task not
     * done, the solve result for a done one, and null when the check failed.
     */
    private static class CheckTaskTask extends AsyncTask<Void, Void, Boolean> {

        private CheckTaskListener mListener;
        private VkUser mUser;
        private RlTask mRlTask;

        public CheckTaskTask(CheckTaskListener listener, VkUser user, RlTask rlTask) {
            mListener = listener;
            mUser = user;
            mRlTask = rlTask;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean r = checkTask(mUser.getId(), mRlTask);
            if(r != null) {
                if(r) {
                    r = ApiDataExchange.syncSolveTask(mUser, mRlTask);
                }

                // A null from syncSolveTask passes through and turns into onError.
                return r;
            }
            else
                return null;
        }

        /**
         * Runs on the main thread, so listeners may update the UI.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if(result != null)
                mListener.onSuccesed(result);
            else
                mListener.onError();
        }
    }

    /**
     * onSuccesed receives true when the task was done and solved, and false when it was not done
     * or solving returned false.
     */
    public interface CheckTaskListener extends VkDataExchange.Listener {
        void onSuccesed(Boolean accepted);
    }

    /**
     * Loads album ids, then the photos of up to 25 albums per execute call, and merges them. A
     * failed batch discards everything gathered so far.
     */
    private static class GetPhotosTask extends AsyncTask<Void, Void, List<VkPhoto>> {

        private GetPhotosListener mListener;
        private VkUser mUser;

        public GetPhotosTask(GetPhotosListener listener, VkUser user) {
            mListener = listener;
            mUser = user;
        }

        @Override
        protected List<VkPhoto> doInBackground(Void... params) {
            // The timed event is ended only on the success path.
            FlurryHelper.TimedEvent flurryEvent = FlurryHelper.logLoadPhotos();
            List<Long> ids = getAlbumsIds(mUser, TRY_NUM);
            if(ids != null) {
                List<VkPhoto> result = new ArrayList<>();
                List<Long> currentIds = new ArrayList<>();
                for(int i=0; i<ids.size(); i++) {
                    currentIds.add(ids.get(i));
                    // A batch goes out at 25 albums or at the last album; 60 albums are sent as
                    // batches of 25, 25 and 10.
                    if(currentIds.size() == 25 || i == ids.size() - 1) {
                        List<VkPhoto> currentResult = getPhotos(mUser, currentIds, TRY_NUM);
                        if(currentResult != null)
                            result.addAll(currentResult);
                        else
                            return null;

                        currentIds.clear();
                    }
                }
                flurryEvent.end();
                return result;
            }
            else
                return null;
        }

        @Override
        protected void onPostExecute(List<VkPhoto> result) {
            if(result != null)
                mListener.onSuccesed(result);
            else
                mListener.onError();
        }
    }

    /**
     * Receives the friends, the user included, sorted and rated by GetFriendsTask.
     */
    public interface GetFriendsListener extends VkDataExchange.Listener {
        void onSuccesed(List<VkUser> friends);
    }

    /**
     * Builds the friend rating. It fetches the friends, appends the user, and gets friend counts
     * for active users in batches of up to 25. It then sorts everyone by follower count and
     * numbers the result from 0. Any failed or misaligned batch makes the task report onError.
     */
    static class GetFriendsTask extends AsyncTask<Void, Void, List<VkUser>> {

        private GetFriendsListener mListener;
        private VkUser mUser;

        public GetFriendsTask(GetFriendsListener listener, VkUser user) {
            mListener = listener;
            mUser = user;
        }

        @Override
        protected List<VkUser> doInBackground(Void... params) {
            FlurryHelper.TimedEvent flurryEvent = FlurryHelper.logLoadFriendsRating();
            List<VkUser> users = getFriends(mUser, TRY_NUM);
            if(users != null) {
                // The user is ranked along with the friends.
                users.add(mUser);
                List<Integer> resultCounts = new ArrayList<>();

                List<VkUser> usersForCounts = new ArrayList<>();
                List<VkUser> usersRemove = new ArrayList<>();

                for(int i=0; i<users.size(); i++) {
                    VkUser user = users.get(i);
                    // Inactive users get no friend-count request; they are set aside and added
                    // back after counting.
                    if(user.isActive())
                        usersForCounts.add(user);
                    else
                        usersRemove.add(user);

                    // Flushes at 25 active users or at the last user. The final batch may hold
                    // fewer, or none when the tail is all inactive.
                    if(usersForCounts.size() == 25 || users.size() == i + 1) {
                        long start = System.currentTimeMillis();

                        List<Integer> currentCounts = getFriendsCount(usersForCounts, TRY_NUM);
                        if(currentCounts == null)
                            return null;

                        if(usersForCounts.size() != currentCounts.size())
                            return null;

                        resultCounts.addAll(currentCounts);
                        usersForCounts.clear();

                        try {
                            // Pads each batch so it lasts at least SLEEP ms.
                            long time = SLEEP - (System.currentTimeMillis() - start);
                            if(time > 0)
                                Thread.sleep(time);
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }
                }

                // With the inactive users removed, users holds the active ones in their original
                // order. That is the order their counts were gathered in, so resultCounts[i]
                // matches users[i].
                for(VkUser user : usersRemove)
                    users.remove(user);
                if(users.size() != resultCounts.size())
                    return null;

                for(int i=0; i<users.size(); i++)
                    users.get(i).setFriends(resultCounts.get(i));
                // Inactive users rejoin at the end, without a friend count set here.
                users.addAll(usersRemove);

                // Sorts by getFolowers in descending order, not by the friend counts just set.
                // With 300 and 120 followers the comparator gives 120 - 300 = -180, so the user
                // with 300 comes first.
                Collections.sort(users, new Comparator<VkUser>() {
                    @Override
                    public int compare(VkUser lhs, VkUser rhs) {
                        return rhs.getFolowers() - lhs.getFolowers();
                    }
                });
                // The rating is the position after sorting, with 0 for the most followed.
                for(int i=0; i<users.size(); i++) {
                    users.get(i).setRating(i);
                }

                flurryEvent.end();
                return users;
            }
            else
                return null;
        }

        @Override
        protected void onPostExecute(List<VkUser> result) {
            if(result != null)
                mListener.onSuccesed(result);
            else
                mListener.onError();
        }
    }

    /**
     * onSuccesed gets the likers sorted by like count and split by sex.
     */
    public interface GetLikersListener extends VkDataExchange.Listener {
        void onSuccesed(GetLikersResult result);
    }

    /**
     * Counts how many of the user's newest photos each person liked, leaving the user out. It then
     * loads those people's profiles, sorts them by like count and splits them by sex.
     */
    static class GetLikersTask extends AsyncTask<Void, Void, GetLikersResult> {

        private GetLikersListener mListener;
        private List<VkPhoto> mPhotos;
        private VkUser mUser;

        public GetLikersTask(VkUser user, GetLikersListener listener, List<VkPhoto> photos) {
            mListener = listener;

            // Works on a copy, so the caller's list is neither reordered nor kept.
            List<VkPhoto> photos1 = new ArrayList<>(photos);
            Collections.sort(photos1, new Comparator<VkPhoto>() {
                @Override
                public int compare(VkPhoto lhs, VkPhoto rhs) {
                    // Newest first by getDate.
                    return rhs.getDate().compareTo(lhs.getDate());
                }
            });

            mPhotos = new ArrayList<>();
            int size = photos1.size();
            // Only the 100 newest photos are queried.
            if(size > 100)
                size = 100;
            for(int i=0; i<size; i++) {
                mPhotos.add(photos1.get(i));
            }

            mUser = user;
        }

        @Override
        protected GetLikersResult doInBackground(Void... params) {
            FlurryHelper.TimedEvent flurryEvent = FlurryHelper.logLoadLikers();
            List<Long> photosIds = new ArrayList<>();
            List<Long> likers = new ArrayList<>();
            for(int i=0; i<mPhotos.size(); i++) {
                photosIds.add(mPhotos.get(i).getId());
                // Photo ids go out 25 per execute call; any failed batch ends the task with
                // onError.
                if(photosIds.size() == 25 || i == mPhotos.size() - 1) {
                    List<Long> currentLikers = getLikers(photosIds,TRY_NUM);
                    if(currentLikers != null)
                        likers.addAll(currentLikers);
                    else
                        return null;
                    photosIds.clear();
                }
            }

            // Tally of likes per liker id. With likers [5, 7, 5] and the user's own id left out,
            // the map holds 5 to 2 and 7 to 1.
            LongSparseArray<Integer> map = new LongSparseArray<>();
            for(int i=0; i<likers.size(); i++) {
                long liker = likers.get(i);
                // The user's own likes on their photos are not counted.
                if(liker != mUser.getId()) {
                    Integer value = map.get(liker);
                    if(value == null)
                        map.put(liker, 1);
                    else
                        map.put(liker, value + 1);
                }
            }

            GetLikersResult result = new GetLikersResult();

            for(int i=0; i<map.size(); i++) {
                // photosIds is empty again here, because the last batch above cleared it. It is
                // reused to collect up to 200 liker ids per users.get call.
                photosIds.add(map.keyAt(i));
                if(photosIds.size() == 200 || i == map.size() - 1) {
                    List<VkLiker> currentLikers = getLikersUsers(photosIds,TRY_NUM);
                    if(currentLikers != null)
                        result.allLikers.addAll(currentLikers);
                    else
                        return null;

                    photosIds.clear();
                }
            }

            for(int i=0; i<result.allLikers.size(); i++) {
                VkLiker liker = result.allLikers.get(i);
                // Profiles are matched back to the tally by id; a profile whose id is missing from
                // the map gets 0.
                Integer value = map.get(liker.getId());
                if(value != null)
                    liker.setLikes(value);
                else
                    liker.setLikes(0);
            }
            Collections.sort(result.allLikers, new Comparator<VkLiker>() {
                @Override
                public int compare(VkLiker lhs, VkLiker rhs) {
                    // Most likes first.
                    return rhs.getLikes() - lhs.getLikes();
                }
            });

            for(VkLiker liker : result.allLikers) {
                // People whose sex is neither male nor female stay only in allLikers.
                if(liker.getSex() == VkLiker.Sex.Male) {
                    result.maleLikers.add(liker);
                }
                if(liker.getSex() == VkLiker.Sex.Female) {
                    result.femaleLikers.add(liker);
                }
            }

            flurryEvent.end();

            return result;
        }

        @Override
        protected void onPostExecute(GetLikersResult result) {
            if(result != null)
                mListener.onSuccesed(result);
            else
                mListener.onError();
        }
    }

    /**
     * Builds the guest list from the notification feed. It reads every page and loads the profiles
     * named there 200 at a time. It then tallies each person's comments, likes, replies and other
     * notifications, keeping the latest notification date per person.
     */
    static class GetGuestsTask extends AsyncTask<Void, Void, GetGuestsResult> {

        private GetGuestsListener mListener;

        public GetGuestsTask(GetGuestsListener listener) {
            mListener = listener;
        }

        @Override
        protected GetGuestsResult doInBackground(Void... params) {
            FlurryHelper.TimedEvent flurryEvent = FlurryHelper.logLoadGuests();

            List<VkNotification> notifications = new ArrayList<>();
            List<Long> ids = new ArrayList<>();

            List<VkNotification> currentNotifications = new ArrayList<>();
            List<Long> currentIds = new ArrayList<>();

            // Notifications and ids are gathered in scratch lists and copied into the task's own
            // lists on success.
            if(getNotifications(currentNotifications, currentIds, null, TRY_NUM)) {
                notifications.addAll(currentNotifications);
                currentNotifications.clear();

                ids.addAll(currentIds);
                currentIds.clear();

                List<Long> users = new ArrayList<>();
                List<VkGuest> resultUsers = new ArrayList<>();
                for(int i=0; i<ids.size(); i++) {
                    users.add(ids.get(i));
                    // A batch goes out at 200 ids or at the last id.
                    if(users.size() == 200 || i == ids.size() - 1) {
                        List<VkGuest> currentUsers = getGuestsUsers(users, TRY_NUM);

                        if(currentUsers != null)
                            resultUsers.addAll(currentUsers);
                        else
                            return null;

                        users.clear();
                    }
                }

                for(int i=0; i<notifications.size(); i++) {
                    VkNotification notification = notifications.get(i);
                    // Linear search for the profile whose id equals the notification's user. The
                    // break means only the first matching profile is updated. A profile loaded
                    // twice therefore keeps a null date in its second copy and is dropped below.
                    for(int j=0; j<resultUsers.size(); j++) {
                        VkGuest guest = resultUsers.get(j);
                        if(notification.getUserId() == guest.getId()) {
                            if(notification.getType() == VkNotification.Type.Comment) {
                                guest.setComments(guest.getComments() + 1);
                            }
                            else if(notification.getType() == VkNotification.Type.Like) {
                                guest.setLikes(guest.getLikes() + 1);
                            }
                            else if(notification.getType() == VkNotification.Type.Reply) {
                                guest.setAnswers(guest.getAnswers() + 1);
                            }
                            else {
                                // Every type other than Comment, Like and Reply is counted as a
                                // wall entry.
                                guest.setWall(guest.getWall() + 1);
                            }

                            // Keeps the most recent notification date for this guest.
                            if(guest.getDate() == null || guest.getDate().before(notification.getDate())) {
                                guest.setDate(notification.getDate());
                            }

                            break;
                        }
                    }
                }

                GetGuestsResult result = new GetGuestsResult();
                for(VkGuest u : resultUsers) {
                    // A null date means no notification matched this profile, so it is left out.
                    if(u.getDate() != null)
                        result.allGuests.add(u);
                }

                Collections.sort(result.allGuests, new Comparator<VkGuest>() {
                    @Override
                    public int compare(VkGuest lhs, VkGuest rhs) {
                        // Most recent visit first.
                        return rhs.getDate().compareTo(lhs.getDate());
                    }
                });

                for(VkGuest guest : result.allGuests) {
                    if(guest.getSex() == VkGuest.Sex.Male) {
                        result.maleGuests.add(guest);
                    }
                    if(guest.getSex() == VkGuest.Sex.Female) {
                        result.femaleGuests.add(guest);
                    }
                }

                flurryEvent.end();

                return result;
            }

            return null;
        }

        @Override
        protected void onPostExecute(GetGuestsResult result) {
            if(result != null)
                mListener.onSuccesed(result);
            else
                mListener.onError();
        }
    }

    public interface GetGuestsListener extends VkDataExchange.Listener {
        void onSuccesed(VkDataExchange.GetGuestsResult result);
    }

    /**
     * Loads the user's communities through getGroups, with its retries, and reports the list or
     * onError.
     */
    private static class GetGroupsTask extends AsyncTask<Void, Void, List<VkGroup>> {

        private GetGroupsListener mListener;
        private VkUser mUser;

        public GetGroupsTask(GetGroupsListener listener, VkUser user) {
            mListener = listener;
            mUser = user;
        }

        @Override
        protected List<VkGroup> doInBackground(Void... params) {
            FlurryHelper.TimedEvent flurryEvent = FlurryHelper.logLoadGroups();
            List<VkGroup> result = getGroups(mUser, TRY_NUM);
            flurryEvent.end();
            return result;
        }

        @Override
        protected void onPostExecute(List<VkGroup> result) {
            if(result != null)
                mListener.onSuccesed(result);
            else
                mListener.onError();
        }
    }

    public interface GetGroupsListener extends VkDataExchange.Listener {
        void onSuccesed(List<VkGroup> groups);
    }

    /**
     * Result of GetGuestsTask. allGuests is sorted newest first, and maleGuests and femaleGuests
     * are subsets by sex in the same order.
     */
    public static class GetGuestsResult {
        public List<VkGuest> allGuests = new ArrayList<>();
        public List<VkGuest> maleGuests = new ArrayList<>();
        public List<VkGuest> femaleGuests = new ArrayList<>();
    }

    /**
     * Result of GetLikersTask. allLikers is sorted by like count, highest first, and the male and
     * female lists keep that order.
     */
    public static class GetLikersResult {
        public List<VkLiker> allLikers = new ArrayList<>();
        public List<VkLiker> maleLikers = new ArrayList<>();
        public List<VkLiker> femaleLikers = new ArrayList<>();
    }

    /**
     * Runs getUser with TRY_NUM retries and reports on the main thread.
     */
    private static class GetUserTask extends AsyncTask<Void, Void, VkUser> {

        private GetUserListener mListener;

        public GetUserTask(GetUserListener listener) {
            mListener = listener;
        }

        @Override
        protected VkUser doInBackground(Void... params) {
            return getUser(TRY_NUM);
        }

        @Override
        protected void onPostExecute(VkUser result) {
            if(result != null)
                mListener.onSuccesed(result);
            else
                mListener.onError();
        }
    }

    public interface GetPhotosListener extends VkDataExchange.Listener {
        void onSuccesed(List<VkPhoto> photos);
    }

    public interface GetUserListener extends VkDataExchange.Listener {
        void onSuccesed(VkUser user);
    }

    /**
     * Shared failure callback; each task calls onError when its background result is null.
     */
    public interface Listener {
        void onError();
    }

}
