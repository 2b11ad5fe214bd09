package ru.obnevel.vk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.obnevel.vk.StandInTest;
import standin.Backend;
import standin.VkWorld;

/**
 * The data layer's own calls (VkDataExchange, ApiDataExchange) against the stand-in server.
 */
public class DataExchangeTest extends StandInTest {

    /**
     * Set by signIn from the login callback, then passed to Data.addUser together with the token.
     */
    private String mCookie;

    /** A Completer that keeps what it is given. */
    private static class Box<T> implements ApiDataExchange.Completer<T> {
        /**
         * done is set by either callback, so await returns as soon as one arrives. It then fails
         * the test on any error and returns the result, which may be null.
         */
        T result;
        ApiRequest.Error error;
        boolean done;

        public void onResult(T r) { result = r; done = true; }

        public void onError(ApiRequest.Error e) { error = e; done = true; }

        T await() {
            waitFor(() -> done);
            assertNull(error);
            return result;
        }
    }

    /** Signs in the default account as MainActivity does and reads its VK user. */
    private VkUser signIn() {
        // Holds the VK user, the string "error" or a VKError, whichever callback arrives first.
        // The cast below fails the test for anything other than a user.
        Object[] got = new Object[1];
        VKSdk.login(new VKSdk.LoginListener() {
            public void onLogin(VKAccessToken token, String cookie) {
                mCookie = cookie;
                // The token is saved inside the login callback before getUser is called, so the
                // user request is made only once sign-in has completed.
                token.save();
                VkDataExchange.getUser(new VkDataExchange.GetUserListener() {
                    public void onSuccesed(VkUser user) { got[0] = user; }

                    public void onError() { got[0] = "error"; }
                });
            }

            public void onError(VKError error) { got[0] = error; }
        });
        waitFor(() -> got[0] != null);
        return (VkUser) got[0];
    }

    @Test
    public void vkWorldComesBackAsItIs() {
        VkUser user = signIn();
        VkWorld.User me = server.vk.users.get(1001L);
        assertEquals(me.id, user.getId());
        assertEquals(VkUser.Sex.Male, user.getSex());
        assertEquals(VkUser.Country.Russia, user.getCountry());
        assertEquals(me.followers, user.getFolowers());

        // Slots 0 to 3 take photos, friends, groups and guests; these are started together and
        // awaited together. Slot 4 is filled later by getLikers, which needs the photo list.
        Object[] got = new Object[5];
        VkDataExchange.getPhotos(user, new VkDataExchange.GetPhotosListener() {
            public void onSuccesed(List<VkPhoto> photos) { got[0] = photos; }

            public void onError() { got[0] = "error"; }
        });
        VkDataExchange.getFriends(user, new VkDataExchange.GetFriendsListener() {
            public void onSuccesed(List<VkUser> friends) { got[1] = friends; }

            public void onError() { got[1] = "error"; }
        });
        VkDataExchange.getGroups(user, new VkDataExchange.GetGroupsListener() {
            public void onSuccesed(List<VkGroup> groups) { got[2] = groups; }

            public void onError() { got[2] = "error"; }
        });
        VkDataExchange.getGuests(new VkDataExchange.GetGuestsListener() {
            public void onSuccesed(VkDataExchange.GetGuestsResult result) { got[3] = result; }

            public void onError() { got[3] = "error"; }
        });
        waitFor(() -> got[0] != null && got[1] != null && got[2] != null && got[3] != null);

        // Photos: every photo of the user's albums, with its likes.
        List<VkPhoto> photos = (List<VkPhoto>) got[0];
        int seen = 0;
        for (VkWorld.Photo photo : server.vk.photos) {
            if (photo.ownerId != 1001) continue;
            seen++;
            VkPhoto found = null;
            // found stays null if the photo is missing, and the next line then throws. Together
            // with the count check after the loop, this proves the list holds exactly the user's
            // own photos.
            for (VkPhoto p : photos) if (p.getId() == photo.id) found = p;
            assertEquals(photo.likes.size(), found.getLikes());
        }
        assertEquals(seen, photos.size());

        // Friends and the user himself, by followers; the deleted friend gets no friends count.
        List<Long> ids = new ArrayList<>();
        for (VkUser u : (List<VkUser>) got[1]) ids.add(u.getId());
        // Because the list is ordered by followers, the user himself falls in the middle of his
        // friends rather than first or last.
        assertEquals(Arrays.asList(1002L, 1003L, 1001L, 1004L, 1008L), ids);
        VkUser anna = ((List<VkUser>) got[1]).get(0);
        assertEquals(server.vk.users.get(1002L).friends.size(), anna.getFriends());
        assertEquals(0, anna.getRating());

        // Groups the user is a member of, with their member counts.
        List<VkGroup> groups = (List<VkGroup>) got[2];
        assertEquals(3, groups.size());
        for (VkGroup group : groups) {
            assertTrue(server.vk.groups.get(group.getId()).members.contains(1001L));
            assertEquals(server.vk.groups.get(group.getId()).members.size(), group.getMembers());
        }

        // Guests from both notification pages, newest first, each once, with what they did.
        VkDataExchange.GetGuestsResult guests = (VkDataExchange.GetGuestsResult) got[3];
        ids.clear();
        for (VkGuest g : guests.allGuests) ids.add(g.getId());
        // There are five distinct ids even though the guests come from two notification pages, so
        // repeats across pages are merged. 1002 leads, with two likes and one answer.
        assertEquals(Arrays.asList(1002L, 1007L, 1003L, 1005L, 1004L), ids);
        VkGuest annaGuest = guests.allGuests.get(0);
        assertEquals(2, annaGuest.getLikes());
        assertEquals(1, annaGuest.getAnswers());
        assertEquals(1004L, guests.maleGuests.get(1).getId());

        // Likers of the user's photos, most likes first; his own like is not counted.
        VkDataExchange.getLikers(user, photos, new VkDataExchange.GetLikersListener() {
            public void onSuccesed(VkDataExchange.GetLikersResult result) { got[4] = result; }

            public void onError() { got[4] = "error"; }
        });
        waitFor(() -> got[4] != null);
        VkDataExchange.GetLikersResult likers = (VkDataExchange.GetLikersResult) got[4];
        // Six likers, four of them female. 1002 leads with three likes, and no entry carries the
        // user's own id 1001.
        assertEquals(6, likers.allLikers.size());
        assertEquals(1002L, likers.allLikers.get(0).getId());
        assertEquals(3, likers.allLikers.get(0).getLikes());
        assertEquals(4, likers.femaleLikers.size());
        for (VkLiker liker : likers.allLikers) assertTrue(liker.getId() != 1001L);
    }

    @Test
    public void imageLoaderAnswersEachRequestOnceAndGoesPastAFailedDownload() {
        // The loader is one instance for the whole process. StandInTest clears its jobs after each
        // test, so a retried job from here cannot hold up the next test.
        ImageLoader loader = ImageLoader.getInstance(RuntimeEnvironment.getApplication());
        List<String> got = new ArrayList<>();
        // Nothing is served at /none: the head job fails, and the job behind it still loads.
        loader.addJob(server.url() + "/none", "/none.png", (drawable, path) -> got.add("none"));
        String image = server.url() + "/img/avatar1.png";
        loader.addJob(image, "/avatar1.png", (drawable, path) -> got.add("downloaded"));
        waitFor(() -> got.contains("downloaded"));
        // Once from the cache, and once from the stored file when the cache has lost it.
        loader.addJob(image, "/avatar1.png", (drawable, path) -> got.add("cached"));
        // Twenty-one jobs for other URLs with the same file name run before the image is asked for
        // again, so that it is no longer in the cache. Each adds its callback's second argument,
        // which the removeIf below expects to start with the image URL.
        for (int i = 0; i < 21; i++) loader.addJob(image + i, "/avatar1.png", (drawable, path) -> got.add(path));
        // 23 is downloaded plus cached plus the 21 jobs; the failed /none job never calls back.
        waitFor(() -> got.size() == 23);
        got.removeIf(path -> path.startsWith(image));
        loader.addJob(image, "/avatar1.png", (drawable, path) -> got.add("stored"));
        waitFor(() -> got.contains("stored"));
        // One more second of looper time lets any late or repeated callback arrive before the
        // exact list is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("downloaded", "cached", "stored"), got);
    }

    @Test
    public void userOrdersAndTasks() throws Exception {
        VkUser vkUser = signIn();
        Box<RlUser> created = new Box<>();
        ApiDataExchange.asyncCreateUser(vkUser, "dev1", created);
        RlUser rlUser = created.await();
        // The account id is android_guestfree followed by the VK id 1001. The server stores Russia
        // and boy for this male Russian user.
        assertEquals("android_guestfree1001", rlUser.getVkId());
        Backend.User serverUser = server.backend.user(1001);
        assertEquals("Russia", serverUser.country);
        assertEquals("boy", serverUser.male);
        Box<RlUser> got = new Box<>();
        ApiDataExchange.asyncGetUser(vkUser, got);
        assertEquals(rlUser.getId(), got.await().getId());
        // addUser builds an AppUser from the saved token, the login cookie and both user records;
        // every order and task call below takes it.
        AppUser user = Data.getInstance().addUser(VKAccessToken.currentToken(), mCookie, vkUser, rlUser);

        // An order is refused while the balance is short, then taken at count x (rate + country + gender).
        String url = "https://vk.com/id1001?z=photo1001_501";
        assertNull(ApiDataExchange.syncCreateOrder(user, ApiParams.SocialType.Vk, ApiParams.Type.Like, url,
                ApiParams.Rate.Rate1, ApiParams.Country.Russia, 10, ApiParams.Gender.Female, "vkandroidfree"));
        // 75 covers the 70-coin order. The order is charged on activation, not on creation, which
        // leaves a balance of 5.
        serverUser.balance = 75;
        RlOrder order = ApiDataExchange.syncCreateOrder(user, ApiParams.SocialType.Vk, ApiParams.Type.Like, url,
                ApiParams.Rate.Rate1, ApiParams.Country.Russia, 10, ApiParams.Gender.Female, "vkandroidfree");
        // 70 for 10 likes works out to 7 per like under the Rate1, Russia and Female choices.
        assertEquals(70, order.getAmount());
        assertTrue(ApiDataExchange.syncActivateOrder(user, order));
        assertEquals(5, serverUser.balance);
        Box<List<RlOrder>> orders = new Box<>();
        ApiDataExchange.asyncGetUserOrders(user, orders);
        RlOrder mine = orders.await().get(0);
        assertEquals(order.getId(), mine.getId());
        assertEquals(server.vk.photos.get(0).src, mine.getImageUrl());

        // Another user's like order is handed out; once liked on VK it is solved and pays.
        Box<RlTask> task = new Box<>();
        ApiDataExchange.asyncGetTask(ApiParams.SocialType.Vk, user, ApiParams.Type.Like, task);
        assertTrue(task.await().getStatus());
        // Task 1 is another user's order for a like on photo 601 of user 1002, which is why
        // exactly that like is made next.
        assertEquals(1, task.result.getId());
        server.vk.like(1001, 1002, 601);
        Object[] solved = new Object[1];
        VkDataExchange.asyncCheckTaskAndSolve(user, task.result, new VkDataExchange.CheckTaskListener() {
            public void onSuccesed(Boolean accepted) { solved[0] = accepted; }

            public void onError() { solved[0] = "error"; }
        });
        waitFor(() -> solved[0] != null);
        assertEquals(true, solved[0]);
        // The solve pays 1 coin, taking the balance from 5 to 6, and raises order 1's ready count
        // to 4. The rollback below brings both back, to 5 and 3.
        assertEquals(6, serverUser.balance);
        assertEquals(4, server.backend.orders.get(1L).ready);

        // No like task is left for this user.
        Box<RlTask> none = new Box<>();
        ApiDataExchange.asyncGetTask(ApiParams.SocialType.Vk, user, ApiParams.Type.Like, none);
        assertFalse(none.await().getStatus());

        // The rollback undoes the solve.
        assertTrue(ApiDataExchange.syncRollbackTask(1001, task.result));
        assertEquals(5, serverUser.balance);
        assertEquals(3, server.backend.orders.get(1L).ready);
    }
}
