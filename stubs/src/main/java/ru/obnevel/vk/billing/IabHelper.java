// Stand-in for IabHelper (ru.obnevel.vk.billing), the helper over Google Play in-app billing:
// Google Play billing is not rebuilt. The products come from billing/products.json, the owned
// purchases are kept in SharedPreferences, and a purchase is answered unpaid ("user cancelled")
// unless a test called setPaid(true).
package ru.obnevel.vk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IabHelper {

    private static final String TAG = "IabHelper";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELLED = -1005;

    /** The preferences file of the owned purchases: SKU -> originalJson. */
    private static final String PREFS_NAME = "billing_stand_in";
    /** The HMAC-SHA256 key of purchase signatures, shared with the stand-in server. */
    private static final String SIGNATURE_KEY = "stand-in-play-billing";

    private static volatile IabHelper sSharedInstance;
    private static volatile boolean sPaid;

    private final Context mContext;
    private boolean mDebugLog;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** The new helper becomes the shared instance. */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        sSharedInstance = this;
    }

    /** The last helper made; null before one is made. */
    public static IabHelper getSharedInstance() {
        return sSharedInstance;
    }

    /** For tests only: true makes purchases paid; false (the default) answers them unpaid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    /**
     * The owned purchases and the details of the products in moreSkus, or of all products when
     * querySkuDetails is true.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        try (InputStream in = getClass().getResourceAsStream("/billing/products.json")) {
            JSONArray products = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                String sku = product.getString("sku");
                if (querySkuDetails || (moreSkus != null && moreSkus.contains(sku))) {
                    inventory.addSkuDetails(new SkuDetails(sku, product.getString("price")));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IabException("Products not readable: " + e);
        }

        Map<String, ?> owned = prefs().getAll();
        for (Map.Entry<String, ?> entry : owned.entrySet()) {
            String originalJson = (String) entry.getValue();
            inventory.addPurchase(new Purchase(entry.getKey(), originalJson, sign(originalJson)));
        }
        logDebug("queryInventory: owned " + owned.keySet());
        return inventory;
    }

    /**
     * Answers at once: unpaid gives a failure and no purchase; paid gives a signed purchase, which
     * is then owned.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (!sPaid) {
            logDebug("launchPurchaseFlow " + sku + ": unpaid");
            listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELLED, "User cancelled."), null);
            return;
        }

        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("productId", sku);
        fields.put("orderId", "GPA." + UUID.randomUUID());
        fields.put("purchaseTime", System.currentTimeMillis());
        fields.put("purchaseToken", UUID.randomUUID().toString());
        fields.put("packageName", mContext.getPackageName());
        String originalJson = new JSONObject(fields).toString();

        prefs().edit().putString(sku, originalJson).commit();
        logDebug("launchPurchaseFlow " + sku + ": paid");
        listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"),
                new Purchase(sku, originalJson, sign(originalJson)));
    }

    /** Removes an owned purchase. */
    public void consume(Purchase purchase) throws IabException {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(purchase.getSku())) {
            throw new IabException("Item not owned: " + purchase.getSku());
        }
        prefs.edit().remove(purchase.getSku()).commit();
    }

    /** Lowercase hex HMAC-SHA256 of originalJson under SIGNATURE_KEY. */
    private static String sign(String originalJson) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNATURE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(originalJson.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // Every Java platform has HmacSHA256.
            throw new RuntimeException(e);
        }
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
