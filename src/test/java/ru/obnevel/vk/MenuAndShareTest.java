/*
 * Tests the side menu page and the share screen. openApp signs in and waits for the full-screen
 * ad, which comes with the settings. top reads the newest screen on layoutViews. The menu test
 * taps each of the five rows in turn, checks which screen was pushed, and pops it before the next
 * tap. The share test checks that the server's promo code is shown and then sent as plain text.
 */
package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;

import org.junit.Test;

public class MenuAndShareTest extends StandInTest {

    private MainActivity mActivity;

    @Test
    public void sideMenuOpensEachOfItsScreens() throws Exception {
        openApp();
        ((TabWidget) mActivity.findViewById(R.id.tabWidget)).getChildTabViewAt(5).performClick();
        ViewGroup pages = mActivity.findViewById(R.id.layoutPages);
        ViewGroup list = pages.getChildAt(5).findViewById(R.id.listItems);
        // The menu rows appear after the page opens, so the test waits until all five are there
        // before reading them.
        waitFor(() -> list.getChildCount() == 5);
        assertEquals("Купить монеты\nЗаработать монеты\nПромокод\nМои заказы\nАккаунты\n", texts(list));
        Class<?>[] screens = {FullDialogBuyCoins.class, FullDialogWins.class, FullDialogShare.class,
                FullDialogMyOrders.class, FullDialogAccountManager.class};
        // screens[i] is the screen the i-th menu row must push; each one is popped again before
        // the next row is tapped, so top() always returns the screen just opened.
        for (int i = 0; i < screens.length; i++) {
            list.getChildAt(i).findViewById(R.id.bgItem).performClick();
            View screen = top();
            assertTrue(screens[i] + " " + screen, screens[i].isInstance(screen));
            mActivity.popView();
            // A closed screen is let go.
            assertFalse(listensToData(screen));
        }
    }

    @Test
    public void shareShowsThePromoCodeAndSendsIt() {
        openApp();
        View share = new FullDialogShare(mActivity);
        mActivity.pushView(share);
        String promo = server.backend.user(1001).promo;
        // The code comes from the server user 1001, so it shows only after that load.
        waitFor(() -> texts(share).contains(promo));
        // The bonus a friend's use of the code gives each of the two.
        assertTrue(texts(share), texts(share).contains("+30 монет за каждого друга"));
        assertTrue(texts(share), texts(share).contains("получаете по 30 монет"));
        share.findViewById(R.id.layoutPromo).performClick();
        // The tap on the promo starts a send intent instead of a screen; Robolectric's shadow
        // keeps the intent so the test can read it.
        Intent sent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Код " + promo + " дает"));
    }

    /** Signs in and lets the settings (and the ad they bring) arrive. */
    private void openApp() {
        mActivity = startApp();
        // The ad pushed on top is taken as the sign that the settings have come.
        waitFor(() -> top() instanceof AppAdFull);
    }

    private View top() {
        ViewGroup views = mActivity.findViewById(R.id.layoutViews);
        // getChildAt returns null for index -1, so top() gives null while no screen is pushed.
        return views.getChildAt(views.getChildCount() - 1);
    }
}
