/*
 * Tests the coin shop screen: the listed packs and prices, in-app purchases that the server
 * validates, the daily follower order that UpdateService places for an owned subscription, and the
 * Interkassa web payment. openBuyCoins signs in, waits for the settings and the full-screen ad,
 * then pushes FullDialogBuyCoins; tap clicks a row by its leading text, coins reads the shown
 * balance, owned asks the billing inventory and followerOrders counts the server's follower
 * orders. IabHelper.setPaid(true) is a static switch that makes purchases come back paid, so each
 * test that sets it turns it off in a finally block.
 */
package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import ru.obnevel.vk.billing.IabHelper;
import ru.obnevel.vk.data.Data;
import standin.Backend;

/** The screen is tall enough for every row of the coins list. */
@Config(qualifiers = "h1000dp")
public class BuyCoinsTest extends StandInTest {

    private MainActivity mActivity;

    @Test
    public void productsListShowsThePacksWithTheirPrices() {
        View dialog = openBuyCoins();
        // Waiting for the last, largest pack means the whole list with its formatted ruble prices
        // has arrived.
        waitFor(() -> texts(dialog).contains("4400 монет = 1 490,00 ₽"));
        String shown = texts(dialog);
        assertTrue(shown, shown.contains("150 монет = 79,00 ₽\nНебольшой пакет для первого заказа"));
        assertTrue(shown, shown.contains("+50 подписчиков в день = 299,00 ₽"));
        assertTrue(shown, shown.contains("Монеты бесплатно"));
    }

    @Test
    public void purchaseAnsweredUnpaidLeavesTheBalance() {
        View dialog = openBuyCoins();
        tap(dialog, "330 монет");
        // Without setPaid the purchase returns unpaid: no server purchase, no coins on server or
        // screen.
        waitFor(() -> dialogText().contains("Покупка не оплачена"));
        assertEquals(0, server.backend.user(1001).balance);
        assertTrue(server.backend.purchases.isEmpty());
        assertEquals("0", coins(dialog));
    }

    @Test
    public void purchaseSetPaidAddsThePacksCoinsOnce() throws Exception {
        View dialog = openBuyCoins();
        IabHelper.setPaid(true);
        try {
            tap(dialog, "330 монет");
            // A validated purchase credits the pack: 0 + 330 on the server and in the shown
            // balance.
            waitFor(() -> "330".equals(coins(dialog)));
            assertEquals(330, server.backend.user(1001).balance);
            // The pack was consumed, so it can be bought again and is credited again.
            waitFor(() -> !owned("ru.obnevel.vk.m330"));
            tap(dialog, "330 монет");
            // Credited again: 330 + 330 = 660.
            waitFor(() -> "660".equals(coins(dialog)));
            // A refused validation tells the user and credits nothing.
            server.setFailing(true);
            tap(dialog, "150 монет");
            waitFor(() -> dialogText().contains("Не удалось выполнить запрос"));
            assertEquals(660, server.backend.user(1001).balance);
        } finally {
            IabHelper.setPaid(false);
        }
    }

    @Test
    public void dailyOrderIsPlacedForAnOwnedSubscriptionOnceADay() throws Exception {
        View dialog = openBuyCoins();
        IabHelper.setPaid(true);
        try {
            tap(dialog, "+50 подписчиков");
            // One recorded server purchase means the subscription was bought and validated.
            waitFor(() -> server.backend.purchases.size() == 1);
        } finally {
            IabHelper.setPaid(false);
        }
        // The subscription stays owned; the order of 70 followers at rate 4 costs 560 coins.
        assertTrue(owned("ru.obnevel.vk.friends50"));
        server.backend.user(1001).balance = 2000;

        // The service is created without a real start; onStartCommand launches its worker thread,
        // which is read by reflection to see when a pass ends and to stop it in the finally block.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        service.onStartCommand(null, 0, 1);
        Field field = UpdateService.class.getDeclaredField("mServiceThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(service);
        try {
            // The first pass is over when the thread sleeps till the next.
            waitFor(() -> followerOrders() == 1 && thread.getState() == Thread.State.TIMED_WAITING);
            Backend.Order order = server.backend.orders.values().stream()
                    .filter(o -> o.externalUserId == 1001).findFirst().get();
            assertEquals("https://vk.com/id1001", order.url);
            assertEquals(70, order.count);
            // The order's cost was taken from the server balance: 2000 - 560 = 1440.
            assertEquals(1440, server.backend.user(1001).balance);
            // Not twice in a day...
            service.updateProducts();
            assertEquals(1, followerOrders());
            // ...but again a day later.
            Data.getInstance().getActiveUser().setCreateOrder50friendsTime("ru.obnevel.vk.friends50",
                    System.currentTimeMillis() - 25 * 3600 * 1000L);
            service.updateProducts();
            assertEquals(2, followerOrders());
        } finally {
            thread.interrupt();
        }
    }

    @Test
    public void interkassaOpensThePaymentPageAndClosesAtItsEnd() throws Exception {
        // The server's settings object is reached by reflection and changed before sign-in so the
        // app receives the Interkassa option; prices are then shown in RUB.
        Field settings = Backend.class.getDeclaredField("mSettings");
        settings.setAccessible(true);
        ((JSONObject) settings.get(server.backend)).put("guest_pay_interkassa", true);
        View dialog = openBuyCoins();
        waitFor(() -> texts(dialog).contains("150 монет = 99 RUB"));
        tap(dialog, "150 монет");
        FullDialogInterkassa payment = (FullDialogInterkassa) top();
        WebView web = payment.findViewById(R.id.webView);
        long id = Data.getInstance().getActiveUser().getRlUser().getId();
        // The payment URL carries the user's server id and the pack's coin count.
        assertEquals("https://payments.example/payment/create_mobile/iuser_id/" + id + "/like_count/150",
                shadowOf(web).getLastLoadedUrl());
        // A loaded page is shown; the site's root ends the payment and closes the screen.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        // A link on the page is loaded once, by the screen itself.
        String link = "https://payments.example/payment/method/card";
        // Returning true means the screen loads the link itself, so it becomes the last loaded
        // URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // Finishing on the site's root ends the payment: the screen pops back to the shop and
        // stops listening to data.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://payments.example/");
        waitFor(() -> top() == dialog);
        assertFalse(listensToData(payment));
        // The free-coins row opens the promo code screen here too.
        tap(dialog, "Монеты бесплатно");
        assertTrue(top() instanceof FullDialogShare);
    }

    /** Signs in, lets the settings (and the ad they bring) arrive, then pushes Buy coins. */
    private View openBuyCoins() {
        mActivity = startApp();
        // Settings and the ad on top are waited for first, so the shop opens with the settings it
        // depends on.
        waitFor(() -> Data.getInstance().getSettings() != null && top() instanceof AppAdFull);
        FullDialogBuyCoins dialog = new FullDialogBuyCoins(mActivity);
        mActivity.pushView(dialog);
        waitFor(() -> texts(dialog).contains("Монеты бесплатно"));
        return dialog;
    }

    private View top() {
        ViewGroup views = mActivity.findViewById(R.id.layoutViews);
        // The last child of the view stack is the topmost pushed screen.
        return views.getChildAt(views.getChildCount() - 1);
    }

    private int followerOrders() {
        // Only active orders of type fun for 1001 are counted; the count is taken while holding
        // the server's monitor.
        synchronized (server) {
            return (int) server.backend.orders.values().stream()
                    .filter(o -> o.externalUserId == 1001 && o.type.equals("fun") && o.active).count();
        }
    }

    private static boolean owned(String sku) {
        try {
            // Queries the billing inventory without item details; any failure turns into a test
            // failure.
            return IabHelper.getSharedInstance().queryInventory(false, null).getPurchase(sku) != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String coins(View dialog) {
        return ((TextView) dialog.findViewById(R.id.textCoins)).getText().toString();
    }

    /** Taps the row of the coins list whose texts start with title. */
    private static void tap(View dialog, String title) {
        // Like the account rows, only laid-out rows are searched, hence the tall screen; an
        // unknown title fails with the list's texts.
        ViewGroup list = dialog.findViewById(R.id.listItems);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).startsWith(title)) {
                row.findViewById(R.id.bgItem).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + texts(list));
    }
}
