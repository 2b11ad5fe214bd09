/*
 * Tests ordering members for one of the user's VK groups, from the Promotion tab's groups subpage
 * and from the FullDialogGroups screen. A tapped group row opens FullDialogAddToGroup, whose form
 * and create button go through one price dialog to the server; no privacy prompt follows, unlike
 * an order for followers. The second test raises the groups' minimum by a JSON round trip of the
 * settings and checks that the form starts at that minimum. groupRow finds a row by the text shown
 * in the list.
 */
package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nhaarman.supertooltips.ToolTipView;

import org.json.JSONObject;
import org.junit.Test;

import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.RlSettings;
import ru.obnevel.vk.design.TabLayout;
import standin.Backend;

public class OrderGroupsTest extends StandInTest {

    @Test
    public void membersForAGroupFromThePromotionPage() {
        MainActivity activity = startApp();
        giveCoins(server, activity, 1000);
        GtTabWidget mainTabs = activity.findViewById(R.id.tabWidget);
        mainTabs.getChildTabViewAt(3).performClick();
        PagePromotion promotion = find(activity.findViewById(R.id.layoutPages), PagePromotion.class);
        // Tab 2 of the Promotion TabLayout holds the groups subpage, with its own hint.
        find(promotion, TabLayout.class).getChildAt(2).performClick();
        ToolTipView tip = find(promotion, ToolTipView.class);
        assertTrue(tip.getText().toString().contains("группу"));

        // The user's three groups, with their kinds (the screen fits two rows).
        waitFor(() -> groupRow(promotion, "Daily Memes") != null);
        ListView list = find(promotion, SubpageGroups.class).findViewById(R.id.listItems);
        // The adapter holds three groups, but only two rows are built, so texts shows just those
        // two.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Moscow Gamers\n4\nГруппа\nDaily Memes\n5\nПубличная страница\n", texts(list));
        // A group joined meanwhile, loaded by another screen, reaches this list too.
        server.vk.join(1001, 304);
        boolean[] loaded = new boolean[1];
        activity.vkUpdateGroups(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        assertEquals(4, list.getCount());

        groupRow(promotion, "Daily Memes").findViewById(R.id.bgItem).performClick();
        FullDialogAddToGroup dialog = (FullDialogAddToGroup) top(activity);
        assertEquals("Daily Memes", text(dialog, R.id.textName));
        assertEquals("5", text(dialog, R.id.textCount));
        assertEquals("Публичная страница", text(dialog, R.id.textType));
        // The form's default of 100 members costs 500, and confirming the one dialog sends the
        // order.
        dialog.findViewById(R.id.buttonCreateOrder).performClick();
        assertTrue(dialogText().contains("500"));
        tapDialogButton(1);
        waitFor(() -> dialogText().contains("Заказ создан"));
        // Five orders are seeded, so the new one gets id 6.
        Backend.Order order = server.backend.orders.get(6L);
        assertEquals("group", order.type);
        assertEquals("https://vk.com/daily_memes", order.url);
        assertEquals(100, order.count);
        assertEquals(500, server.backend.user(1001).balance);
        // The coin text follows the server: 1000 given minus 500 paid.
        waitFor(() -> "500".equals(text(dialog, R.id.textCoins)));
    }

    @Test
    public void groupsDialogHintUntilTappedAndTheGroupsMinimum() throws Exception {
        MainActivity activity = startApp();
        waitFor(() -> Data.getInstance().getSettings() != null);
        // The settings go through toJSONObject and back into a new RlSettings with the changed
        // minimum, the way loaded settings would be set.
        JSONObject settings = Data.getInstance().getSettings().toJSONObject();
        settings.getJSONObject("vk_guest_limit").put("min_order_group", 200);
        Data.getInstance().setSettings(new RlSettings(settings));

        FullDialogGroups groups = new FullDialogGroups(activity);
        activity.pushView(groups);
        // Tapping the hint stores a flag in Data; the popped screen must also stop listening.
        find(groups, ToolTipView.class).performClick();
        assertTrue(Data.getInstance().isTooltipShowedGroups());
        activity.popView();
        assertFalse(listensToData(groups));
        groups = new FullDialogGroups(activity);
        activity.pushView(groups);
        // A fresh instance reads the flag and builds no hint.
        assertNull(find(groups, ToolTipView.class));

        // groups was reassigned above, so a lambda can't capture it; this final copy is what the
        // waitFor lambda uses.
        FullDialogGroups shown = groups;
        waitFor(() -> groupRow(shown, "Moscow Gamers") != null);
        groupRow(shown, "Moscow Gamers").findViewById(R.id.bgItem).performClick();
        FullDialogAddToGroup dialog = (FullDialogAddToGroup) top(activity);
        assertEquals("Moscow Gamers", text(dialog, R.id.textName));
        // The form starts at the groups' minimum from the settings.
        View form = find(dialog, ViewOrderSettings3.class);
        // The count starts at the raised minimum of 200; the price, 1000, is 5 coins each, the
        // same rate as 100 for 500.
        assertEquals("200", text(form, R.id.textCount));
        assertEquals("1000", text(form, R.id.textCoins));
    }

    private static ListItemGroup groupRow(View root, String name) {
        // Finds the first group row and searches its parent for the row whose texts contain name.
        // It returns null while no row is built or when none matches.
        ListItemGroup row = find(root, ListItemGroup.class);
        if (row == null) return null;
        ViewGroup list = (ViewGroup) row.getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) return (ListItemGroup) list.getChildAt(i);
        }
        return null;
    }
}
