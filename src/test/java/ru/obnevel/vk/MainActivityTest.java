package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.vk.sdk.VKAccessToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;

public class MainActivityTest extends StandInTest {

    @Test
    public void firstStartSignsInAndShowsTheAccountsData() {
        MainActivity activity = startApp();
        AppUser user = Data.getInstance().getActiveUser();
        assertEquals(1001, user.getVkUser().getId());
        // The server user was created for the new VK account.
        assertNotNull(server.backend.user(1001));
        View root = activity.getWindow().getDecorView();
        // The name comes in after sign-in and not at once, so the test polls the window's texts
        // until it shows.
        waitFor(() -> texts(root).contains("Anna"));
    }

    @Test
    public void anEndedSessionSignsInAgain() {
        startApp();
        String oldToken = VKAccessToken.currentToken().accessToken;
        // Clearing the token ends the session; the waitFor below passes only after the app has
        // signed in again by itself.
        VKAccessToken.clear();
        waitFor(() -> VKAccessToken.currentToken() != null);
        assertNotEquals(oldToken, VKAccessToken.currentToken().accessToken);
        // Signing in again gives the same account a new token; it does not add a second user.
        assertEquals(1, Data.getInstance().getUsers().size());
    }

    @Test
    public void pushedViewsStackAndBackPopsThem() throws Exception {
        MainActivity activity = startApp();
        ViewGroup views = activity.findViewById(R.id.layoutViews);
        int base = views.getChildCount();
        FullDialogShare share = new FullDialogShare(activity);
        activity.pushView(share);
        activity.pushView(new FullDialogMyOrders(activity));
        activity.replaceView(new FullDialogWins(activity));
        // replaceView swaps My orders, the screen on top, for Wins, so two pushes and one replace
        // leave base + 2 children, with Wins last.
        assertEquals(base + 2, views.getChildCount());
        assertTrue(views.getChildAt(base + 1) instanceof FullDialogWins);
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(base, views.getChildCount());
        // After two backs the share screen is off the window and has stopped listening; pushing
        // the same instance again attaches it and it listens again, so a popped view can be
        // reused.
        assertTrue(share.getWindowToken() == null);
        assertFalse(listensToData(share));
        activity.pushView(share);
        assertTrue(share.isAttachedToWindow());
        assertTrue(listensToData(share));
    }

    @Test
    public void aDestroyedActivitysPagesAreLetGo() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> Data.getInstance().getActiveUser() != null);
        ViewGroup pages = app.get().findViewById(R.id.layoutPages);
        List<View> listening = new ArrayList<>();
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (listensToData(pages.getChildAt(i))) listening.add(pages.getChildAt(i));
        }
        // Four pages listen to Data while the activity runs; destroying it must stop each one, and
        // the page's toString names any that still listens.
        assertEquals(4, listening.size());
        app.pause().stop().destroy();
        for (View page : listening) assertFalse(page.toString(), listensToData(page));
    }
}
