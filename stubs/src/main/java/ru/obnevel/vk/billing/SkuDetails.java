// Stand-in for SkuDetails (ru.obnevel.vk.billing), a Google Play product's details: its SKU and
// price text.
package ru.obnevel.vk.billing;

public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    /**
     * The library parses these from JSON instead.
     */
    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
