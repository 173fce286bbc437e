// Stand-in for the Play Billing 1.x client (not served here): a product of the store's catalog.
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mPrice;

    SkuDetails(String sku, String type, String price) {
        mSku = sku;
        mType = type;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }
}
