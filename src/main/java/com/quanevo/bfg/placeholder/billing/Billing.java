package com.quanevo.bfg.placeholder.billing;

/**
 * JNI bridge to the engine for store purchase results (the Amazon Appstore path).
 */
public class Billing {
    /**
     * @param requestCode  -1 for results the store pushes
     * @param responseCode a Play Billing response code (0 OK, 4 unavailable, 6 error, 7 owned)
     * @param sku          the product id
     * @param userId       the store user, null before the user data arrived
     */
    public static native void nativeBillingPurchase(int requestCode, int responseCode, String sku, String userId);
}
