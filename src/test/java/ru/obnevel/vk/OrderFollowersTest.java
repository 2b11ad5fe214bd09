/*
 * Tests ordering followers, either for the signed-in account 1001 (Ivan Petrov) or for a friend.
 * The followers subpage of the Promotion tab, and the add-followers screen opened from the Rating
 * tab, both hold a ViewPager whose third page is the order form. The flow goes from the form's
 * create button to a price dialog, then a VK privacy prompt for an own order, then the server.
 * Each new order lands in the backend as id 6, after the five orders already there, and costs 500
 * of the 1000 coins given.
 */
package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nhaarman.supertooltips.ToolTipView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.design.TabLayout;
import standin.Backend;

public class OrderFollowersTest extends StandInTest {

    @Test
    public void followersForSelfAfterTheVkPrivacyPageIsOffered() throws Exception {
        MainActivity activity = startApp();
        giveCoins(server, activity, 1000);
        GtTabWidget mainTabs = activity.findViewById(R.id.tabWidget);
        // Tab 3 is Promotion; its TabLayout's tab 1 holds the followers subpage.
        mainTabs.getChildTabViewAt(3).performClick();
        PagePromotion promotion = find(activity.findViewById(R.id.layoutPages), PagePromotion.class);
        TabLayout tabs = find(promotion, TabLayout.class);

        // The hint shows with the tab until it is tapped once.
        tabs.getChildAt(1).performClick();
        ToolTipView tip = find(promotion, ToolTipView.class);
        assertTrue(tip.getText().toString().contains("подписчиков"));
        // Tapping the hint stores a flag in Data, so once the tab is left and chosen again no hint
        // is built.
        tip.performClick();
        assertTrue(Data.getInstance().isTooltipShowedAddFollowers());
        tabs.getChildAt(0).performClick();
        tabs.getChildAt(1).performClick();
        assertNull(find(promotion, ToolTipView.class));

        waitFor(() -> find(promotion, SubpageFollowers.class) != null);
        SubpageFollowers followers = find(promotion, SubpageFollowers.class);
        // The own account's name shows in the subpage once its data loads, and only then is the
        // form usable.
        waitFor(() -> texts(followers).contains("Ivan Petrov"));
        View create = find(followers, ViewOrderSettings3.class).findViewById(R.id.buttonCreateOrder);
        create.performClick();
        // The price dialog shows 500 for the form's default of 100 followers.
        assertTrue(dialogText().contains("500"));
        tapDialogButton(1);
        // For an own order a second dialog offers the VK privacy settings; button 1 opens them.
        assertTrue(dialogText().contains("приватности"));
        tapDialogButton(1);

        // The VK privacy page opens; once it has loaded it is shown and the spinner hidden.
        FullDialogVkSettings settings = (FullDialogVkSettings) top(activity);
        WebView web = settings.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://m.vk.com/settings?act=privacy", shadow.getLastLoadedUrl());
        // The WebView stays hidden until the page has loaded, with the spinner shown in its place.
        assertEquals(View.INVISIBLE, web.getVisibility());
        // The shadow does not load pages, so the test calls the client's onPageFinished itself.
        shadow.getWebViewClient().onPageFinished(web, "https://m.vk.com/settings?act=privacy");
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.activityIndicator).getVisibility());
        // After the page has loaded, the screen loads a javascript: URL into it.
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:"));
        // Opening the privacy page creates no order; the backend still holds only its five seeded
        // orders.
        assertEquals(5, server.backend.orders.size());

        // Back, and the order goes without changing the settings. The closed page is let go and
        // its spinner stops.
        ActivityIndicator spinner = settings.findViewById(R.id.activityIndicator);
        // Half a turn in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settings.findViewById(R.id.buttonBack).performClick();
        assertFalse(listensToData(settings));
        float turned = spinner.getRotation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds leave the rotation exactly as it was, so the closed screen's spinner is
        // no longer driven.
        assertEquals(turned, spinner.getRotation(), 0);
        create.performClick();
        tapDialogButton(1);
        // The privacy prompt's button 0 orders without opening the settings page again.
        tapDialogButton(0);
        waitFor(() -> dialogText().contains("Заказ создан"));
        Backend.Order order = server.backend.orders.get(6L);
        assertEquals("fun", order.type);
        assertEquals("https://vk.com/id1001", order.url);
        assertEquals(100, order.count);
        // 1000 given minus 500 paid leaves 500 on the server.
        assertEquals(500, server.backend.user(1001).balance);
    }

    @Test
    public void followersForAFriendOnTheAddFollowersPage() {
        MainActivity activity = startApp();
        giveCoins(server, activity, 1000);
        GtTabWidget mainTabs = activity.findViewById(R.id.tabWidget);
        // Tab 2 is the Rating page, whose rows include the friends.
        mainTabs.getChildTabViewAt(2).performClick();
        PageRating rating = find(activity.findViewById(R.id.layoutPages), PageRating.class);
        waitFor(() -> friendRow(rating, "Anna Smirnova") != null);

        // A friend tapped in the rating opens the page straight on that friend.
        friendRow(rating, "Anna Smirnova").findViewById(R.id.bgItem).performClick();
        FullDialogAddFollowers dialog = (FullDialogAddFollowers) top(activity);
        ViewPager pager = find(dialog, ViewPager.class);
        // A friend chosen from the rating opens the screen on page 2, the form, not on the friends
        // list.
        waitFor(() -> pager.getCurrentItem() == 2);
        assertEquals("Anna Smirnova", text(dialog, R.id.textName));
        // Its hint shows on every opening.
        assertTrue(find(dialog, ToolTipView.class) != null);

        // The friends tab goes back to the list and the own header; another friend is picked.
        find(dialog, TabLayout.class).getChildAt(1).performClick();
        // Tab 1 of the screen's TabLayout returns to page 1, the list, and the header shows the
        // own name again.
        waitFor(() -> pager.getCurrentItem() == 1 && friendRow(pager, "Olga Kovalenko") != null);
        assertEquals("Ivan Petrov", text(dialog, R.id.textName));
        friendRow(pager, "Olga Kovalenko").findViewById(R.id.bgItem).performClick();
        assertEquals("Olga Kovalenko", text(dialog, R.id.textName));
        // At the third page the own form's first page is let go, so the form shown is the friend's.
        waitFor(() -> pager.getCurrentItem() == 2 && find(pager, ViewOrderSettings3.class) != null);
        find(pager, ViewOrderSettings3.class).findViewById(R.id.buttonCreateOrder).performClick();
        tapDialogButton(1);
        tapDialogButton(0);
        waitFor(() -> dialogText().contains("Заказ создан"));
        // The order's URL is Olga Kovalenko's profile, not the account's own and not Anna's.
        assertEquals("https://vk.com/id1003", server.backend.orders.get(6L).url);
        assertEquals(500, server.backend.user(1001).balance);
        // The screen's coin count follows the server's balance after payment.
        waitFor(() -> "500".equals(text(dialog, R.id.textCoins)));
    }

    @Test
    public void aFriendPickedSoonAfterGoingBackToTheListStaysOpen() {
        MainActivity activity = startApp();
        ((GtTabWidget) activity.findViewById(R.id.tabWidget)).getChildTabViewAt(3).performClick();
        PagePromotion promotion = find(activity.findViewById(R.id.layoutPages), PagePromotion.class);
        find(promotion, TabLayout.class).getChildAt(1).performClick();
        waitFor(() -> find(promotion, SubpageFollowers.class) != null);
        SubpageFollowers followers = find(promotion, SubpageFollowers.class);
        ViewPager pager = find(followers, ViewPager.class);
        waitFor(() -> friendRow(pager, "Anna Smirnova") != null);
        friendRow(pager, "Anna Smirnova").findViewById(R.id.bgItem).performClick();
        waitFor(() -> pager.getCurrentItem() == 2);
        // Back to the list, and another friend at once.
        find(followers, TabLayout.class).getChildAt(1).performClick();
        // The second friend is picked right after going back, with no wait in between.
        friendRow(pager, "Olga Kovalenko").findViewById(R.id.bgItem).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second later the pager still has its three pages and stays on the form, showing the
        // friend picked last.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Olga Kovalenko", text(followers, R.id.textName));
    }

    private static ListItemFollower friendRow(View root, String name) {
        // Finds the first follower row, then searches that row's parent for the one whose texts
        // contain name. It returns null until rows exist or if no row matches. Every child of that
        // parent is cast to ListItemFollower.
        ListItemFollower row = find(root, ListItemFollower.class);
        if (row == null) return null;
        ViewGroup list = (ViewGroup) row.getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) return (ListItemFollower) list.getChildAt(i);
        }
        return null;
    }
}
