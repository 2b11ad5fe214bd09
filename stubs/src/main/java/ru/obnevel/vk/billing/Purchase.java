// Stand-in for Purchase (ru.obnevel.vk.billing), a Google Play purchase: its JSON data and the
// signature over it (see IabHelper).
package ru.obnevel.vk.billing;

public class Purchase {

    private final String mSku;
    private final String mOriginalJson;
    private final String mSignature;

    /**
     * Takes the SKU as given, unlike the library, which parses it from the JSON.
     */
    Purchase(String sku, String originalJson, String signature) {
        mSku = sku;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
