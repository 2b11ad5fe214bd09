package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.Backend;

/**
 * My orders (FullDialogMyOrders, opened from the menu): the signed-in user's paid orders with
 * their progress and pictures looked up on VK.
 */
public class MyOrdersTest extends StandInTest {

    @Test
    public void showsTheUsersPaidOrdersWithProgressAndPictures() {
        // 11 to 13 are paid and 14 is not, so only the first three are listed, in this order.
        order(11, "like", "https://vk.com/id1001?z=photo1001_502", 10, 3, true);
        order(12, "group", "https://vk.com/moscow_gamers", 5, 5, true);
        order(13, "fun", "https://vk.com/id1001", 20, 0, true);
        order(14, "like", "https://vk.com/id1001?z=photo1001_503", 10, 0, false);
        View page = openMyOrders();
        List<ListItemOrder> rows = new ArrayList<>();
        // addAll returns false while no rows exist, so waitFor keeps trying and the rows are
        // collected once.
        waitFor(() -> rows.addAll(findAll(page, ListItemOrder.class)));
        // The unpaid order and the other users' orders are not listed.
        assertEquals(3, rows.size());
        // createdAt is shown as day.month.year hours:minutes, and a finished order (5 of 5) has
        // its own status wording.
        String[] texts = {
            "Лайки\nВыполняется: 3 из 10\nвсе/все страны\n01.02.2017 10:00\n",
            "Участники группы\nВыполнен: 5 из 5\nвсе/все страны\n01.02.2017 10:00\n",
            "Подписчики\nВыполняется: 0 из 20\nвсе/все страны\n01.02.2017 10:00\n",
        };
        // The liked photo, the group's picture, the followed user's avatar photo.
        String[] pictures = {"/img/p1001_502.png", "/img/g301.png", "/img/p1001_501.png"};
        for (int i = 0; i < 3; i++) {
            ListItemOrder row = rows.get(i);
            assertEquals(texts[i], texts(row));
            // Picture URLs point at the test server, so only the path is fixed here.
            assertEquals(server.url() + pictures[i], row.getOrder().getImageUrl());
            // The picture loads after the row is built, so it is waited for.
            waitFor(() -> ((ImageView) row.findViewById(R.id.imagePhoto)).getDrawable() != null);
        }
    }

    @Test
    public void aFailedLoadShowsNoOrders() {
        order(11, "like", "https://vk.com/id1001?z=photo1001_502", 10, 3, true);
        View page = openMyOrders();
        TextView none = page.findViewById(R.id.textNoItems);
        // Hidden while loading, shown once the load has failed.
        assertEquals(Color.TRANSPARENT, none.getCurrentTextColor());
        // Nothing has been idled since the page opened, so it is the page's pending load that
        // fails.
        server.setFailing(true);
        waitFor(() -> none.getCurrentTextColor() != Color.TRANSPARENT);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertTrue(findAll(page, ListItemOrder.class).isEmpty());
    }

    /** Starts the app, closes the full-screen ad and taps My orders in the menu tab. */
    private View openMyOrders() {
        MainActivity activity = startApp();
        ViewGroup views = activity.findViewById(R.id.layoutViews);
        // The first view pushed is the full-screen ad, and Back closes it before the menu is used.
        waitFor(() -> views.getChildCount() > 0);
        activity.onBackPressed();
        ((ViewGroup) activity.findViewById(R.id.tabWidget)).getChildAt(5).performClick();
        // Tab 5 is the menu. Its rows are waited for, then the Orders row is tapped.
        List<ListItemMenu> rows = new ArrayList<>();
        waitFor(() -> rows.addAll(findAll(activity.findViewById(R.id.layoutPages), ListItemMenu.class)));
        for (ListItemMenu row : rows) {
            if (row.getItem() == ListItemMenu.Item.Orders) row.findViewById(R.id.bgItem).performClick();
        }
        View page = views.getChildAt(views.getChildCount() - 1);
        assertTrue(page instanceof FullDialogMyOrders);
        return page;
    }

    /** A paid (active) or unpaid order of the signed-in user 1001, as the backend holds it. */
    private void order(long id, String type, String url, int count, int ready, boolean active) {
        // Stored straight in the backend map keyed by id, so a repeated id replaces the earlier
        // order.
        Backend.Order order = new Backend.Order();
        order.id = id;
        order.externalUserId = 1001;
        order.createdAt = "2017-02-01 10:00:00";
        order.social = "vk";
        order.type = type;
        order.url = url;
        order.country = "All";
        order.male = "";
        order.count = count;
        order.ready = ready;
        order.active = active;
        server.backend.orders.put(id, order);
    }
}
