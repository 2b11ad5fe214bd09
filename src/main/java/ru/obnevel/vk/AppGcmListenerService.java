/*
 * Turns each incoming GCM push into a system notification that opens MainActivity, and logs an
 * analytics event for it. The text comes from the message key; a JSON string under data may carry
 * open_order, and only the value 1 marks the push as an orders push.
 */
package ru.obnevel.vk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class AppGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");

        JSONObject jsonObjectData = null;
        // Missing or malformed JSON is ignored, leaving openOrders at 0, so such a push is logged
        // as the add-friend case.
        try {
            String jsonDataString = data.getString("data");
            if (jsonDataString != null) {
                jsonObjectData = new JSONObject(jsonDataString);
            }
        } catch (JSONException e) {
        }

        int openOrders = 0;
        if (jsonObjectData != null) {
            openOrders = jsonObjectData.optInt("open_order", 0);
        }

        sendNotification(message, (openOrders == 1));
    }

    private void sendNotification(String message, boolean openOrders) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP clears activities above an existing MainActivity instead of stacking a new one
        // on them.
        intent.putExtra("openOrders", openOrders);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT: this pending intent can be sent only once. FLAG_UPDATE_CURRENT: an unsent
        // one left by an earlier push takes this push's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is the same for every push, so a new push replaces the one still
        // shown.
        notificationManager.notify(0, notificationBuilder.build());

        if (openOrders) {
            FlurryHelper.logPushFinishOrder();
        } else {
            FlurryHelper.logPushAddFriend();
        }
    }
}
