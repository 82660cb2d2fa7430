// Stand-in for the store's checkout screen: finishes as soon as it is created. If a test queued
// a sale (InAppBillingServiceStandIn.sellNext) it takes it and returns RESULT_OK with
// RESPONSE_CODE 0, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE; otherwise RESULT_CANCELED with
// RESPONSE_CODE 1 (user canceled).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CheckoutStandIn extends Activity {

    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_PAYLOAD = "developerPayload";
    public static final String EXTRA_OLD_SKUS = "oldSkus";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        String[] sale = InAppBillingServiceStandIn.takeSale();
        if (sale != null) {
            data.putExtra("RESPONSE_CODE", InAppBillingServiceStandIn.RESULT_OK);
            data.putExtra("INAPP_PURCHASE_DATA", sale[0]);
            data.putExtra("INAPP_DATA_SIGNATURE", sale[1]);
            setResult(RESULT_OK, data);
        } else {
            data.putExtra("RESPONSE_CODE", InAppBillingServiceStandIn.RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }
}
