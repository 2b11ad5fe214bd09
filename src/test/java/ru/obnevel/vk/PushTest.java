package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.vk.sdk.VKAccessToken;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.obnevel.vk.data.ApiDataExchange;
import ru.obnevel.vk.data.ApiRequest;
import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.RlUser;
import ru.obnevel.vk.data.VkUser;
import standin.Backend;

/**
 * The push token reaching the server for every account, and push messages opening the app.
 */
public class PushTest extends StandInTest {

    @Test
    public void tokenReachesTheServerForEachAccount() throws Exception {
        startApp();
        Backend.User ivan = server.backend.user(1001);
        // The token reaches the server only after sign-in, asynchronously.
        waitFor(() -> ivan.gcmId != null);

        // A second account (a seeded server user) gets the same token.
        VkUser anna = new VkUser(new JSONObject("{\"id\":1002,\"first_name\":\"Anna\",\"last_name\":\"Smirnova\"}"), false);
        RlUser[] rl = new RlUser[1];
        // Fetches server user 1002 so the account can be added with its server data.
        ApiDataExchange.asyncGetUser(anna, new ApiDataExchange.Completer<RlUser>() {
            public void onResult(RlUser result) { rl[0] = result; }

            public void onError(ApiRequest.Error error) { }
        });
        waitFor(() -> rl[0] != null);
        AppUser annaUser = Data.getInstance().addUser(new VKAccessToken("t1002", "1002"), "remixsid=1", anna, rl[0]);
        Backend.User annaServer = server.backend.user(1002);
        // Adding the account sends it the token user 1001 already has.
        waitFor(() -> ivan.gcmId.equals(annaServer.gcmId));

        // A refresh brings a new token (the stand-in makes one when none is kept); both accounts get it.
        String old = ivan.gcmId;
        // Dropping the kept token makes the refresh create a new one.
        RuntimeEnvironment.getApplication().getSharedPreferences("gcm_instance_id", Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.buildService(AppInstanceIDListenerService.class).create().startCommand(0, 1);
        waitFor(() -> !old.equals(ivan.gcmId) && ivan.gcmId.equals(annaServer.gcmId));
        String fresh = ivan.gcmId;

        // A removed account's token is dropped; the other keeps it.
        Data.getInstance().removeUser(annaUser);
        // Removing the account clears its token on the server, and the remaining account keeps the
        // new one.
        waitFor(() -> annaServer.gcmId == null);
        assertEquals(fresh, ivan.gcmId);
    }

    @Test
    public void tokenRefusedByTheServerIsSentAgain() {
        startApp();
        Backend.User ivan = server.backend.user(1001);
        waitFor(() -> ivan.gcmId != null);
        String old = ivan.gcmId;
        // From here the server refuses, so the refreshed token cannot be stored.
        server.setFailing(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("gcm_instance_id", Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.buildService(AppInstanceIDListenerService.class).create().startCommand(0, 1);
        // Two seconds on the real clock: the new token is tried and refused.
        long until = System.currentTimeMillis() + 2000;
        // waitFor needs a condition, so the real clock gives the app time to try and be refused.
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(old, ivan.gcmId);
        server.setFailing(false);
        // Once the server accepts again, the token is sent again without another refresh.
        waitFor(() -> !old.equals(ivan.gcmId));
    }

    @Test
    public void openOrderMessageOpensMyOrders() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> Data.getInstance().getActiveUser() != null && Data.getInstance().getSettings() != null);
        NotificationManager manager = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);

        // A plain message opens the app only; its notification is then replaced.
        deliver(new Intent().putExtra("from", "sender").putExtra("message", "New friend"));
        // With true as the default, this fails both when openOrders is absent and when it is true.
        assertFalse(shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent()
                .getBooleanExtra("openOrders", true));

        deliver(new Intent().putExtra("from", "sender").putExtra("message", "Order done")
                .putExtra("data", "{\"open_order\":1}"));
        // Notification 0 again, so the second message replaced the first.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Order done", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // The running activity gets it (singleTop) and pushes My Orders.
        app.newIntent(open);
        ViewGroup views = app.get().findViewById(R.id.layoutViews);
        boolean myOrders = false;
        // The whole stack is searched, so the check does not rest on My Orders being on top.
        for (int i = 0; i < views.getChildCount(); i++) myOrders |= views.getChildAt(i) instanceof FullDialogMyOrders;
        assertTrue(myOrders);
    }

    /** Delivers a message as the GCM stand-in does: the service started with the message's extras. */
    private static void deliver(Intent message) {
        // The service is started with the message intent itself, whose extras carry from, message
        // and data.
        Robolectric.buildService(AppGcmListenerService.class, message).create().startCommand(0, 1);
    }
}
