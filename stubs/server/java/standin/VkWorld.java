// Stand-in for VK: its API (api.vk.com/method/..., called through the VK SDK stand-in by
// data/VkDataExchange), its sign-in (a token and an m.vk.com session cookie) and the m.vk.com site
// actions a task's WebView would do (a like, a friend request, joining a group), over a seeded world.
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VK world's state and its API methods. Every call answers for the user of its access_token.
 * Paths are relative to the VK base: "oauth/login", "method/{name}", "site/act".
 */
public class VkWorld {

    /** execute: the code shape VkDataExchange sends, an array literal looped over by one API call. */
    private static final Pattern EXECUTE = Pattern.compile("var (\\w+) = \\[(.*?)\\];var result = \\[\\];var i=0;"
            + "while\\(i < \\1\\.length\\) \\{(.*)i = i \\+ 1;\\}return result;", Pattern.DOTALL);
    /** The loop body: "result = result + API.m({..})[..];" or "result.push(API.m({..})[..]);". */
    private static final Pattern STATEMENT = Pattern.compile(
            "(result = result ?\\+ ?|result\\.push\\()API\\.([\\w.]+)\\((\\{.*\\})\\)((?:\\[(?:\\d+|\"\\w+\")\\])*)\\)?;", Pattern.DOTALL);
    private static final Pattern INDEX = Pattern.compile("\\[(?:(\\d+)|\"(\\w+)\")\\]");

    public static class User {
        public long id;
        public String firstName;
        public String lastName;
        /** 1 female, 2 male. */
        public int sex;
        /** VK country id (1 Russia, 2 Ukraine, 3 Belarus, ...), 0 for none. */
        public int countryId;
        public String countryTitle;
        public String screenName;
        public String photo;
        /** The avatar photo, "owner_id", or null. */
        public String photoId;
        public int followers;
        /** "deleted" or "banned", or null for an active user. */
        public String deactivated;
        public final Set<Long> friends = new LinkedHashSet<>();
        /** Outgoing friend requests. */
        public final Set<Long> requestsOut = new LinkedHashSet<>();
    }

    public static class Album {
        public long ownerId;
        public long id;
        public String title;
    }

    public static class Photo {
        public long ownerId;
        public long albumId;
        public long id;
        /** Unix time, seconds. */
        public long date;
        public String text;
        public String src;
        public int comments;
        /** Ids of the users who liked it. */
        public final List<Long> likes = new ArrayList<>();
    }

    public static class Post {
        public long ownerId;
        public long id;
        public long fromId;
        public long date;
        public String text;
        public int comments;
        public final List<Long> likes = new ArrayList<>();
    }

    public static class Group {
        public long id;
        public String name;
        public String screenName;
        /** "group", "page" or "event". */
        public String type;
        public String photo;
        public final Set<Long> members = new LinkedHashSet<>();
    }

    private static class VkError extends Exception {
        final int code;

        VkError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The account vk.account names unless set: a user id or screen name. */
    public final String defaultAccount;
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final List<Album> albums = new ArrayList<>();
    public final List<Photo> photos = new ArrayList<>();
    public final List<Post> posts = new ArrayList<>();
    public final Map<Long, Group> groups = new LinkedHashMap<>();
    /** VK notification items (as notifications.get returns them) by the user they are for, newest first. */
    public final Map<Long, List<JSONObject>> notifications = new HashMap<>();
    /** Signed-in access tokens and their users. */
    public final Map<String, Long> tokens = new HashMap<>();

    private final int mNotificationsPage;
    private final SecureRandom mRandom = new SecureRandom();

    VkWorld(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        defaultAccount = json.getString("default_account");
        mNotificationsPage = json.getInt("notifications_page");

        JSONArray seedUsers = json.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject o = seedUsers.getJSONObject(i);
            User user = new User();
            user.id = o.getLong("id");
            user.firstName = o.getString("first_name");
            user.lastName = o.getString("last_name");
            user.sex = o.getInt("sex");
            JSONObject country = o.optJSONObject("country");
            if (country != null) {
                user.countryId = country.getInt("id");
                user.countryTitle = country.getString("title");
            }
            user.screenName = o.getString("screen_name");
            user.photo = o.getString("photo");
            user.photoId = o.optString("photo_id", null);
            user.followers = o.getInt("followers_count");
            user.deactivated = o.optString("deactivated", null);
            users.put(user.id, user);
        }
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject o = seedUsers.getJSONObject(i);
            User user = users.get(o.getLong("id"));
            for (long friend : longs(o.optJSONArray("friends"))) {
                user.friends.add(friend);
                users.get(friend).friends.add(user.id);
            }
            user.requestsOut.addAll(longs(o.optJSONArray("requests_out")));
        }
        JSONArray seedAlbums = json.getJSONArray("albums");
        for (int i = 0; i < seedAlbums.length(); i++) {
            JSONObject o = seedAlbums.getJSONObject(i);
            Album album = new Album();
            album.ownerId = o.getLong("owner_id");
            album.id = o.getLong("id");
            album.title = o.getString("title");
            albums.add(album);
            JSONArray seedPhotos = o.getJSONArray("photos");
            for (int j = 0; j < seedPhotos.length(); j++) {
                JSONObject p = seedPhotos.getJSONObject(j);
                Photo photo = new Photo();
                photo.ownerId = album.ownerId;
                photo.albumId = album.id;
                photo.id = p.getLong("id");
                photo.date = p.getLong("date");
                photo.text = p.getString("text");
                photo.src = p.getString("src");
                photo.comments = p.getInt("comments");
                photo.likes.addAll(longs(p.getJSONArray("likes")));
                photos.add(photo);
            }
        }
        JSONArray seedPosts = json.getJSONArray("posts");
        for (int i = 0; i < seedPosts.length(); i++) {
            JSONObject o = seedPosts.getJSONObject(i);
            Post post = new Post();
            post.ownerId = o.getLong("owner_id");
            post.id = o.getLong("id");
            post.fromId = o.getLong("from_id");
            post.date = o.getLong("date");
            post.text = o.getString("text");
            post.comments = o.getInt("comments");
            post.likes.addAll(longs(o.getJSONArray("likes")));
            posts.add(post);
        }
        JSONArray seedGroups = json.getJSONArray("groups");
        for (int i = 0; i < seedGroups.length(); i++) {
            JSONObject o = seedGroups.getJSONObject(i);
            Group group = new Group();
            group.id = o.getLong("id");
            group.name = o.getString("name");
            group.screenName = o.getString("screen_name");
            group.type = o.getString("type");
            group.photo = o.getString("photo");
            group.members.addAll(longs(o.getJSONArray("members")));
            groups.put(group.id, group);
        }
        JSONObject seedNotifications = json.getJSONObject("notifications");
        for (Iterator<String> it = seedNotifications.keys(); it.hasNext(); ) {
            String owner = it.next();
            JSONArray items = seedNotifications.getJSONArray(owner);
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) list.add(items.getJSONObject(i));
            notifications.put(Long.parseLong(owner), list);
        }
    }

    /** The site's like of a photo by userId; false when there is no such photo. */
    public boolean like(long userId, long ownerId, long photoId) {
        Photo photo = findPhoto(ownerId + "_" + photoId);
        if (photo == null) return false;
        if (!photo.likes.contains(userId)) photo.likes.add(userId);
        return true;
    }

    /** The site's friend request from userId (the target gains a follower); false for an unknown user. */
    public boolean requestFriend(long userId, long targetId) {
        User target = users.get(targetId);
        if (target == null || !users.containsKey(userId) || userId == targetId) return false;
        if (!target.friends.contains(userId) && users.get(userId).requestsOut.add(targetId)) target.followers++;
        return true;
    }

    /** The site's joining of a group by userId; false for an unknown group. */
    public boolean join(long userId, long groupId) {
        Group group = groups.get(groupId);
        if (group == null) return false;
        group.members.add(userId);
        return true;
    }

    /** The answer object; null for a sign-in of an unknown account. */
    JSONObject handle(String path, Map<String, String> p) throws JSONException {
        if (path.equals("oauth/login")) return login(p.get("account"));
        Long me = tokens.get(p.get("access_token"));
        try {
            if (me == null) throw new VkError(5, "User authorization failed: invalid access_token.");
            if (path.equals("site/act")) return new JSONObject().put("response", act(me, p));
            if (path.startsWith("method/")) return new JSONObject().put("response", call(me, path.substring("method/".length()), p));
            throw new VkError(3, "Unknown method passed.");
        } catch (VkError e) {
            return new JSONObject().put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
        }
    }

    private JSONObject login(String account) throws JSONException {
        User user = account == null ? null : findUser(account);
        if (user == null) return null;
        String token = random();
        tokens.put(token, user.id);
        return new JSONObject().put("access_token", token).put("user_id", String.valueOf(user.id)).put("cookie", "remixsid=" + random());
    }

    // act = like (owner_id, item_id of a photo) | friend (user_id) | group (group_id).
    private int act(long me, Map<String, String> p) throws VkError {
        String act = p.get("act");
        boolean done;
        if ("like".equals(act)) {
            // The site like action only looks up photos through findPhoto, so a like aimed at a
            // post's owner_id and item_id fails with error 100 in this stub, although VK also lets
            // a user like wall posts.
            done = like(me, id(p, "owner_id", null), id(p, "item_id", null));
        } else if ("friend".equals(act)) {
            done = requestFriend(me, id(p, "user_id", null));
        } else if ("group".equals(act)) {
            Group group = findGroup(String.valueOf(p.get("group_id")));
            done = group != null && join(me, group.id);
        } else {
            done = false;
        }
        if (!done) throw new VkError(100, "One of the parameters specified was missing or invalid");
        return 1;
    }

    private Object call(long me, String method, Map<String, String> p) throws VkError, JSONException {
        Set<String> fields = fields(p.get("fields"));
        boolean extended = "1".equals(p.get("extended"));
        switch (method) {
            case "users.get": {
                String ids = p.get("user_ids");
                JSONArray array = new JSONArray();
                for (String s : ids == null || ids.isEmpty() ? Collections.singletonList(String.valueOf(me)) : split(ids)) {
                    User user = findUser(s);
                    if (user != null) array.put(userJson(user, fields));
                }
                return array;
            }
            case "photos.getAlbums": {
                long owner = id(p, "owner_id", me);
                JSONArray items = new JSONArray();
                for (Album album : albums) {
                    if (album.ownerId == owner && (album.id > 0 || "1".equals(p.get("need_system")))) {
                        int size = 0;
                        for (Photo photo : photos) if (photo.ownerId == owner && photo.albumId == album.id) size++;
                        items.put(new JSONObject().put("id", album.id).put("owner_id", owner).put("title", album.title).put("size", size));
                    }
                }
                return list(items, items.length());
            }
            case "photos.get": {
                long owner = id(p, "owner_id", me);
                long albumId = id(p, "album_id", null);
                JSONArray items = new JSONArray();
                for (Photo photo : photos) {
                    if (photo.ownerId == owner && photo.albumId == albumId) items.put(photoJson(photo, me, extended));
                }
                return list(items, items.length());
            }
            case "photos.getById": {
                JSONArray array = new JSONArray();
                for (String s : split(String.valueOf(p.get("photos")))) {
                    Photo photo = findPhoto(s);
                    if (photo != null) array.put(photoJson(photo, me, extended));
                }
                return array;
            }
            case "wall.getById": {
                JSONArray items = new JSONArray();
                JSONArray profiles = new JSONArray();
                for (String s : split(String.valueOf(p.get("posts")))) {
                    for (Post post : posts) {
                        if (s.equals(post.ownerId + "_" + post.id)) {
                            items.put(new JSONObject().put("id", post.id).put("owner_id", post.ownerId).put("from_id", post.fromId)
                                    .put("date", post.date).put("post_type", "post").put("text", post.text)
                                    .put("comments", new JSONObject().put("count", post.comments))
                                    .put("likes", likes(post.likes, me)));
                            if (users.containsKey(post.fromId)) profiles.put(userJson(users.get(post.fromId), fields));
                        }
                    }
                }
                return extended ? new JSONObject().put("items", items).put("profiles", profiles).put("groups", new JSONArray()) : items;
            }
            case "likes.getList": {
                String type = p.containsKey("type") ? p.get("type") : "post";
                String item = id(p, "owner_id", me) + "_" + id(p, "item_id", null);
                List<Long> likes = null;
                if (type.equals("photo") && findPhoto(item) != null) likes = findPhoto(item).likes;
                for (Post post : posts) if (type.equals("post") && item.equals(post.ownerId + "_" + post.id)) likes = post.likes;
                if (likes == null) throw new VkError(100, "One of the parameters specified was missing or invalid: item_id");
                return list(new JSONArray(likes), likes.size());
            }
            case "friends.get": {
                User user = users.get(id(p, "user_id", me));
                if (user == null) throw new VkError(113, "Invalid user id");
                int count = p.containsKey("count") ? (int) id(p, "count", null) : Integer.MAX_VALUE;
                JSONArray items = new JSONArray();
                for (long friend : user.friends) {
                    if (items.length() >= count) break;
                    items.put(fields.isEmpty() ? (Object) friend : userJson(users.get(friend), fields));
                }
                return list(items, user.friends.size());
            }
            case "friends.getRequests": {
                JSONArray items = new JSONArray();
                if ("1".equals(p.get("out"))) {
                    for (long target : users.get(me).requestsOut) items.put(target);
                } else {
                    for (User user : users.values()) if (user.requestsOut.contains(me)) items.put(user.id);
                }
                return list(items, items.length());
            }
            case "groups.get": {
                long userId = id(p, "user_id", me);
                JSONArray items = new JSONArray();
                for (Group group : groups.values()) {
                    if (group.members.contains(userId)) items.put(extended ? groupJson(group, fields, me) : (Object) group.id);
                }
                return list(items, items.length());
            }
            case "groups.getById": {
                JSONArray array = new JSONArray();
                for (String s : split(String.valueOf(p.containsKey("group_ids") ? p.get("group_ids") : p.get("group_id")))) {
                    Group group = findGroup(s);
                    if (group != null) array.put(groupJson(group, fields, me));
                }
                if (array.length() == 0) throw new VkError(100, "One of the parameters specified was missing or invalid: group_ids");
                return array;
            }
            case "groups.isMember": {
                Group group = findGroup(String.valueOf(p.get("group_id")));
                if (group == null) throw new VkError(100, "One of the parameters specified was missing or invalid: group_id");
                int member = group.members.contains(id(p, "user_id", me)) ? 1 : 0;
                return extended ? new JSONObject().put("member", member) : (Object) member;
            }
            case "utils.resolveScreenName": {
                String name = String.valueOf(p.get("screen_name"));
                User user = findUser(name);
                Group group = findGroup(name);
                if (user != null) return new JSONObject().put("type", "user").put("object_id", user.id);
                if (group != null) return new JSONObject().put("type", group.type).put("object_id", group.id);
                return new JSONArray();
            }
            case "notifications.get": {
                List<JSONObject> all = notifications.containsKey(me) ? notifications.get(me) : Collections.<JSONObject>emptyList();
                int count = Math.min(p.containsKey("count") ? (int) id(p, "count", null) : 30, mNotificationsPage);
                int from = p.containsKey("start_from") ? (int) id(p, "start_from", null) : 0;
                JSONArray items = new JSONArray();
                Set<Long> fromIds = new LinkedHashSet<>();
                for (JSONObject item : all.subList(Math.min(from, all.size()), Math.min(from + count, all.size()))) {
                    items.put(item);
                    JSONObject feedback = item.getJSONObject("feedback");
                    fromIds.add(feedback.optLong("from_id"));
                    JSONArray feedbackItems = feedback.optJSONArray("items");
                    for (int i = 0; feedbackItems != null && i < feedbackItems.length(); i++) {
                        fromIds.add(feedbackItems.getJSONObject(i).getLong("from_id"));
                    }
                }
                JSONArray profiles = new JSONArray();
                for (long id : fromIds) {
                    if (users.containsKey(id)) profiles.put(userJson(users.get(id), fields("sex,photo_50,photo_100,screen_name")));
                }
                JSONObject response = new JSONObject().put("items", items).put("profiles", profiles).put("groups", new JSONArray());
                // The last page has no next_from.
                if (from + count < all.size()) response.put("next_from", String.valueOf(from + count));
                return response;
            }
            case "execute":
                return execute(me, String.valueOf(p.get("code")));
        }
        throw new VkError(3, "Unknown method passed.");
    }

    /**
     * Runs the one code shape the app sends: "var xs = [..];var result = [];var i=0;while(i < xs.length) {
     * <statement>i = i + 1;}return result;" where the statement concatenates an API call's
     * ["items"] to result or pushes the call's [0]["key"] / ["key"] value. A failed inner call
     * gives false, a missing key null.
     */
    private JSONArray execute(long me, String code) throws VkError, JSONException {
        Matcher loop = EXECUTE.matcher(code);
        Matcher statement = loop.matches() ? STATEMENT.matcher(loop.group(3)) : null;
        if (statement == null || !statement.matches()) throw new VkError(12, "Unable to compile code");
        JSONArray values = new JSONArray("[" + loop.group(2) + "]");
        JSONArray result = new JSONArray();
        // The loop makes one inner API call per value in the array literal with no upper bound in
        // this stub, whereas VK's execute allows at most 25 API calls per request and fails beyond
        // that.
        for (int i = 0; i < values.length(); i++) {
            Object value = values.get(i);
            String argsText = statement.group(3).replace(loop.group(1) + "[i]",
                    value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value));
            JSONObject args = new JSONObject(argsText);
            Map<String, String> params = new HashMap<>();
            for (Iterator<String> it = args.keys(); it.hasNext(); ) {
                String key = it.next();
                Object arg = args.get(key);
                if (arg instanceof JSONArray) {
                    StringBuilder joined = new StringBuilder();
                    for (int j = 0; j < ((JSONArray) arg).length(); j++) {
                        joined.append(j > 0 ? "," : "").append(((JSONArray) arg).getString(j));
                    }
                    params.put(key, joined.toString());
                } else {
                    params.put(key, String.valueOf(arg));
                }
            }
            Object answer;
            try {
                answer = call(me, statement.group(2), params);
                Matcher index = INDEX.matcher(statement.group(4));
                while (index.find() && answer != null) {
                    answer = index.group(1) != null
                            ? (answer instanceof JSONArray ? ((JSONArray) answer).opt(Integer.parseInt(index.group(1))) : null)
                            : (answer instanceof JSONObject ? ((JSONObject) answer).opt(index.group(2)) : null);
                }
            } catch (VkError e) {
                answer = false;
            }
            if (statement.group(1).startsWith("result.push")) {
                result.put(answer == null ? JSONObject.NULL : answer);
            } else if (answer instanceof JSONArray) {
                for (int j = 0; j < ((JSONArray) answer).length(); j++) result.put(((JSONArray) answer).get(j));
            }
        }
        return result;
    }

    private JSONObject userJson(User user, Set<String> fields) throws JSONException {
        JSONObject o = new JSONObject().put("id", user.id).put("first_name", user.firstName).put("last_name", user.lastName);
        if (user.deactivated != null) o.put("deactivated", user.deactivated);
        for (String field : fields) {
            switch (field) {
                case "sex": o.put(field, user.sex); break;
                // Every requested photo size (photo_50 through photo_max_orig) gets the same
                // single URL from the seed in this stub, while VK returns a separate URL for each
                // size.
                case "photo_50": case "photo_100": case "photo_200": case "photo_max_orig": o.put(field, user.photo); break;
                case "followers_count": o.put(field, user.followers); break;
                case "screen_name": o.put(field, user.screenName); break;
                case "photo_id": if (user.photoId != null) o.put(field, user.photoId); break;
                case "country":
                    if (user.countryId > 0) o.put(field, new JSONObject().put("id", user.countryId).put("title", user.countryTitle));
                    break;
            }
        }
        return o;
    }

    private JSONObject photoJson(Photo photo, long me, boolean extended) throws JSONException {
        // Width and height are always 100, and photo_75, photo_130 and photo_604 all carry the
        // same src in this stub, unlike VK, which reports the photo's real dimensions and a
        // distinct URL per size.
        JSONObject o = new JSONObject().put("id", photo.id).put("album_id", photo.albumId).put("owner_id", photo.ownerId)
                .put("photo_75", photo.src).put("photo_130", photo.src).put("photo_604", photo.src)
                .put("width", 100).put("height", 100).put("text", photo.text).put("date", photo.date);
        if (extended) {
            o.put("likes", likes(photo.likes, me)).put("comments", new JSONObject().put("count", photo.comments));
        }
        return o;
    }

    private JSONObject groupJson(Group group, Set<String> fields, long me) throws JSONException {
        // is_closed is always 0 here, so every group reads as open, while VK gives 1 for closed
        // and 2 for private communities; is_member is computed for the caller only, from the
        // seeded member set.
        JSONObject o = new JSONObject().put("id", group.id).put("name", group.name).put("screen_name", group.screenName)
                .put("is_closed", 0).put("type", group.type).put("is_member", group.members.contains(me) ? 1 : 0)
                .put("photo_50", group.photo).put("photo_100", group.photo).put("photo_200", group.photo);
        if (fields.contains("members_count")) o.put("members_count", group.members.size());
        return o;
    }

    private static JSONObject likes(List<Long> likes, long me) throws JSONException {
        return new JSONObject().put("user_likes", likes.contains(me) ? 1 : 0).put("count", likes.size());
    }

    private static JSONObject list(JSONArray items, int count) throws JSONException {
        return new JSONObject().put("count", count).put("items", items);
    }

    /** A user by id, "id"+id or screen name. */
    private User findUser(String s) {
        if (s.matches("(id)?\\d+")) return users.get(Long.parseLong(s.replace("id", "")));
        for (User user : users.values()) if (s.equals(user.screenName)) return user;
        return null;
    }

    /** A group by id, "club"/"public"/"event"+id or screen name. */
    private Group findGroup(String s) {
        if (s.matches("(club|public|event)?\\d+")) return groups.get(Long.parseLong(s.replaceAll("\\D", "")));
        for (Group group : groups.values()) if (s.equals(group.screenName)) return group;
        return null;
    }

    /** A photo by "owner_id"; null when there is none. */
    private Photo findPhoto(String s) {
        for (Photo photo : photos) if (s.equals(photo.ownerId + "_" + photo.id)) return photo;
        return null;
    }

    /** A numeric parameter; def when absent, or error 100 when def is null. */
    private static long id(Map<String, String> p, String key, Long def) throws VkError {
        String s = p.get(key);
        if (s == null || s.isEmpty()) {
            if (def == null) throw new VkError(100, "One of the parameters specified was missing or invalid: " + key + " is undefined");
            return def;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new VkError(100, "One of the parameters specified was missing or invalid: " + key + " not integer");
        }
    }

    /** A comma list, trimmed (the app's fields strings have spaces after the commas). */
    private static List<String> split(String s) {
        List<String> list = new ArrayList<>();
        for (String part : s.split(",")) if (!part.trim().isEmpty()) list.add(part.trim());
        return list;
    }

    private static Set<String> fields(String s) {
        return new LinkedHashSet<>(s == null ? Collections.<String>emptyList() : split(s));
    }

    private static List<Long> longs(JSONArray array) throws JSONException {
        List<Long> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getLong(i));
        return list;
    }

    private String random() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
