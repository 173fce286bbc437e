/*
 * Pairs a product SKU with a no-ads flag. Each setter returns this, so build can chain both
 * setters in one expression.
 */
package com.dralerix.melteno.template;

public class DDIapInfo {

    public static DDIapInfo build(final String sku, final boolean noAd) {
        return new DDIapInfo().setSku(sku).setNoAd(noAd);
    }

    private String mSku = null;
    /**
     * Stays true unless setNoAd changes it.
     */
    private boolean mNoAd = true;

    public String getSku() {
        return mSku;
    }

    public DDIapInfo setSku(final String sku) {
        mSku = sku;

        return this;
    }

    public boolean isNoAd() {
        return mNoAd;
    }

    public DDIapInfo setNoAd(boolean noAd) {
        mNoAd = noAd;

        return this;
    }
}
