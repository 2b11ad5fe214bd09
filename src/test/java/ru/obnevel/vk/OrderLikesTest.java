/*
 * Tests ordering likes on a photo. openAddLikes opens the Promotion tab, taps add likes on the
 * first grid photo, keeps that photo's id in mPhotoId and returns FullDialogAddLikes. The form's
 * options and seek bar set the count and price, and the create button leads through a price dialog
 * to the server. The second test covers the minimum from the settings, a balance too small, which
 * leads to buying coins, and a server that refuses the order because its balance is below the one
 * the app shows.
 */
package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.RlSettings;
import standin.Backend;

public class OrderLikesTest extends StandInTest {

    /** The id of the photo openAddLikes opened. */
    private long mPhotoId;

    @Test
    public void likesOnAPhotoAreOrderedAndPaid() {
        MainActivity activity = startApp();
        giveCoins(server, activity, 1000);
        FullDialogAddLikes likes = openAddLikes(activity);
        View root = find(likes, ViewOrderSettings3.class);

        // Russia (1) + high rate (7) + women (1) = 9 coins a like.
        tap(root, R.id.bgCountry);
        tap(root, R.id.bgCountryRussia);
        tap(root, R.id.bgRate);
        tap(root, R.id.bgRate3);
        tap(root, R.id.bgGender);
        tap(root, R.id.bgGenderFemale);
        ((SeekBar) root.findViewById(R.id.seekCount)).setProgress(4);
        assertEquals("50", text(root, R.id.textCount));
        assertEquals("450", text(root, R.id.textCoins));
        assertTrue(texts(root).contains("Россия"));

        root.findViewById(R.id.buttonCreateOrder).performClick();
        assertTrue(dialogText().contains("450"));
        tapDialogButton(1);
        waitFor(() -> dialogText().contains("Заказ создан"));

        Backend.Order order = server.backend.orders.get(6L);
        assertEquals("like", order.type);
        assertEquals("https://vk.com/id1001?z=photo1001_" + mPhotoId, order.url);
        assertEquals(50, order.count);
        // The third rate option is sent as rate 3, women as "girl" and Russia as "Russia".
        assertEquals(3, order.rate);
        assertEquals("Russia", order.country);
        assertEquals("girl", order.male);
        assertTrue(order.active);
        // 1000 minus 450 leaves 550.
        assertEquals(550, server.backend.user(1001).balance);
        // The shown balance follows the server.
        waitFor(() -> "550".equals(text(likes, R.id.textCoins)));
    }

    @Test
    public void belowTheMinimumOrWithTooFewCoinsNothingIsOrdered() throws Exception {
        MainActivity activity = startApp();
        // 40 coins are less than the cheapest order allowed once the minimum is 50.
        giveCoins(server, activity, 40);
        // New settings raise the likes' minimum to 50, as loaded settings would.
        waitFor(() -> Data.getInstance().getSettings() != null);
        JSONObject settings = Data.getInstance().getSettings().toJSONObject();
        settings.getJSONObject("vk_guest_limit").put("min_order_like", 50);
        Data.getInstance().setSettings(new RlSettings(settings));
        FullDialogAddLikes likes = openAddLikes(activity);
        View form = find(likes, ViewOrderSettings3.class);
        ((SeekBar) form.findViewById(R.id.seekCount)).setProgress(0);
        assertEquals("50", text(form, R.id.textCount));

        form.findViewById(R.id.buttonCreateOrder).performClick();
        // 50 likes at 5 coins each with no options cost 250, more than the 40 held, so the dialog
        // offers coins instead of ordering.
        assertTrue(dialogText().contains("нужно 250, на счёте 40"));
        tapDialogButton(1);
        // Button 1 of that dialog pushes the coin shop, and no order reaches the backend.
        assertTrue(top(activity) instanceof FullDialogBuyCoins);
        assertEquals(5, server.backend.orders.size());

        // The app shows more coins than the server holds: the server refuses, the user is told.
        activity.onBackPressed();
        giveCoins(server, activity, 1000);
        server.backend.user(1001).balance = 100;
        form.findViewById(R.id.buttonCreateOrder).performClick();
        tapDialogButton(1);
        waitFor(() -> dialogText().contains("Не удалось"));
        assertEquals(5, server.backend.orders.size());
        // The refused order leaves both the order count and the server's balance as they were.
        assertEquals(100, server.backend.user(1001).balance);
    }

    /** Opens the Promotion tab and taps "add likes" on the first photo. */
    private FullDialogAddLikes openAddLikes(MainActivity activity) {
        GtTabWidget tabs = activity.findViewById(R.id.tabWidget);
        tabs.getChildTabViewAt(3).performClick();
        View pages = activity.findViewById(R.id.layoutPages);
        // Photos load after the tab opens, so the test waits for the first grid item.
        waitFor(() -> find(pages, GridItemPhoto.class) != null);
        GridView grid = find(pages, SubpagePhotos.class).findViewById(R.id.listItems);
        GridItemPhoto item = (GridItemPhoto) grid.getChildAt(0);
        item.findViewById(R.id.layoutAddLikes).performClick();
        // The id is read after the tap so the test can check the order's URL against it.
        mPhotoId = item.getPhoto().getId();
        return (FullDialogAddLikes) top(activity);
    }

    /** Taps a form item; its action runs 300 ms later. */
    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
