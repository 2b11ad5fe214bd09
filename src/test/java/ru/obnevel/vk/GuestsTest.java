package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.design.TabLayout;
import standin.Backend;

/**
 * The guests page as the app shows it: guests from the stand-in's VK notifications of 1001
 * (two pages), newest first; all/male/female tabs; the fourth cell hidden until all are bought.
 */
// A tall screen, so that every cell of a grid is laid out at once.
@Config(qualifiers = "w360dp-h1600dp")
public class GuestsTest extends StandInTest {

    @Test
    public void guestsFromNotificationsFillTheTabsAndTheFourthIsBlurred() throws Exception {
        // The page opens with only four cells shown.
        PageGuests page = startOnGuests();
        GridView all = grid(page, 0);
        // Anna: likes 2 (like_photo, like_post), answers 1 (on the second page); Elena: like 1,
        // follow and copy_post 2; Olga: comment 1, likes 2; Dmitry: wall 1. Sergei (the oldest)
        // is past the fourth cell.
        String shown = texts(all);
        assertOrder(shown, "Anna Smirnova", "Elena Novikova", "Olga Kovalenko", "Dmitry Sokolov");
        assertFalse(shown.contains("Sergei"));
        assertTrue(texts(all.getChildAt(0)).endsWith("Лайки\n2\nКомментарии\n0\nЗаписи\n0\nОтветы\n1\n"));
        assertTrue(texts(all.getChildAt(1)).endsWith("Лайки\n1\nКомментарии\n0\nЗаписи\n2\nОтветы\n0\n"));
        assertTrue(texts(all.getChildAt(2)).endsWith("Лайки\n2\nКомментарии\n1\nЗаписи\n0\nОтветы\n0\n"));
        // The first three cells are shown clearly; the fourth has a blur drawn over it.
        assertNull(blur(all.getChildAt(2)));
        assertNotNull(blur(all.getChildAt(3)));

        TabLayout tabs = page.findViewById(R.id.tabs);
        tabs.getChildAt(1).performClick();
        // Two male guests, and the tap also moved the pager.
        waitFor(() -> grid(page, 1) != null && grid(page, 1).getChildCount() == 2);
        ViewPager pager = page.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        assertOrder(texts(grid(page, 1)), "Dmitry Sokolov", "Sergei Ivanov");

        tabs.getChildAt(2).performClick();
        waitFor(() -> grid(page, 2) != null && grid(page, 2).getChildCount() == 3);
        assertOrder(texts(grid(page, 2)), "Anna Smirnova", "Elena Novikova", "Olga Kovalenko");
    }

    @Test
    public void unlockingAllGuestsTakesTheCoinsAndShowsThemAll() throws Exception {
        PageGuests page = startOnGuests();
        Backend.User user = server.backend.user(1001);
        user.balance = 150;
        MainActivity.getLastActivity().rlStartUpdateUser();
        // The app must know of 150 coins before the unlock is offered.
        waitFor(() -> Data.getInstance().getActiveUser().getRlUser().getBalance() == 150);

        grid(page, 0).getChildAt(3).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Показать всех гостей за 100 монет?"));
        confirm.findViewById(R.id.textButton2).performClick();

        // Unlocking adds a fifth cell, for Sergei.
        waitFor(() -> grid(page, 0).getChildCount() == 5);
        assertTrue(user.openAllGuest);
        // The unlock cost 100 coins: 150 - 100 = 50, both at the server and in the app.
        assertEquals(50, user.balance);
        assertEquals(50, Data.getInstance().getActiveUser().getRlUser().getBalance());
        assertTrue(texts(grid(page, 0)).contains("Sergei Ivanov"));
        assertNull(blur(grid(page, 0).getChildAt(3)));
    }

    @Test
    public void anotherAccountSignedInAfterAnUnlockSeesItsOwnGuestsHidden() throws Exception {
        PageGuests page = startOnGuests();
        server.backend.user(1001).openAllGuest = true;
        MainActivity.getLastActivity().rlStartUpdateUser();
        waitFor(() -> grid(page, 0).getChildCount() == 5);

        // Anna (not unlocked) gets the same notifications and signs in as a second account.
        server.vk.notifications.put(1002L, server.vk.notifications.get(1001L));
        String account = System.getProperty("vk.account");
        System.setProperty("vk.account", "anna_smirnova");
        try {
            MainActivity.getLastActivity().vkLogin();
            waitFor(() -> Data.getInstance().getActiveUser().getVkUser().getId() == 1002);
        } finally {
            System.setProperty("vk.account", account);
        }
        // Waiting for at least four cells and then asserting exactly four: a fifth would mean
        // 1001's unlock carried over to Anna.
        waitFor(() -> Data.getInstance().getActiveUser().getGuests(Data.Sex.All).size() == 5
                && grid(page, 0).getChildCount() >= 4);
        assertEquals(4, grid(page, 0).getChildCount());
        assertNotNull(blur(grid(page, 0).getChildAt(3)));
    }

    @Test
    public void tooFewCoinsIsToldAndTakesNothing() throws Exception {
        PageGuests page = startOnGuests();
        ViewGroup views = MainActivity.getLastActivity().findViewById(R.id.layoutViews);
        grid(page, 0).getChildAt(3).performClick();
        Dialog told = ShadowDialog.getLatestDialog();
        // With 0 coins, the dialog tells of the shortage instead of offering the unlock.
        assertTrue(texts(told.getWindow().getDecorView()).contains("нужно 100 монет, а на счёте 0"));
        // "Buy" opens the coin shop.
        told.findViewById(R.id.textButton2).performClick();
        assertTrue(views.getChildAt(views.getChildCount() - 1) instanceof FullDialogBuyCoins);

        // The app still believes in 150 coins, but the server has spent them meanwhile.
        Backend.User user = server.backend.user(1001);
        user.balance = 150;
        MainActivity.getLastActivity().rlStartUpdateUser();
        waitFor(() -> Data.getInstance().getActiveUser().getRlUser().getBalance() == 150);
        // The server balance is lowered after the app read 150, so the app's own check passes and
        // the server refuses the unlock.
        user.balance = 50;
        grid(page, 0).getChildAt(3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textButton2).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Не удалось выполнить запрос"));
        assertFalse(user.openAllGuest);
        assertEquals(50, user.balance);
        // After the refusal, still only four cells are shown.
        assertEquals(4, grid(page, 0).getChildCount());
    }

    /** Starts the app and waits until the guests grid (the first page) shows its four cells. */
    private PageGuests startOnGuests() {
        MainActivity activity = startApp();
        PageGuests page = find(activity.getWindow().getDecorView(), PageGuests.class);
        waitFor(() -> grid(page, 0) != null && grid(page, 0).getChildCount() == 4);
        return page;
    }

    /** The grid the pager shows at position (all, male, female), once the pager has added it. */
    private static GridView grid(PageGuests page, int position) {
        ViewPager pager = page.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Each tagged pager child is expected to be a GridView.
            if (Integer.valueOf(position).equals(child.getTag())) return (GridView) child;
        }
        return null;
    }

    /** The blurred copy a cell draws over itself, or null. */
    private static Object blur(View cell) throws Exception {
        Field field = GridItemGuest.class.getDeclaredField("mBlurDrawable");
        field.setAccessible(true);
        return field.get(cell);
    }
}
