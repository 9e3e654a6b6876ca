package com.quasanor.tachograf.billing.util;

/**
 * Stand-in for Google Play in-app billing, which can't be had here. A purchase is always answered
 * unpaid, as a failed IabResult. Only a test may make it answer paid, by its own call to
 * setPaidForTest(true); nothing in the app calls that setter.
 */
public class InAppBilling {
    private static final int BILLING_UNAVAILABLE = 3;
    private static boolean paid;

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result);
    }

    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public void purchase(String sku, OnPurchaseFinishedListener listener) {
        listener.onPurchaseFinished(paid
                ? new IabResult(IabResult.RESPONSE_OK, sku + " bought")
                : new IabResult(BILLING_UNAVAILABLE, "Google Play billing is not available, " + sku + " was not bought"));
    }
}
