// Stand-in for the store's in-app billing service: answers buy-intent requests with a
// PendingIntent for CheckoutStandIn. Item type must be "inapp" or "subs" and the sku non-empty,
// otherwise RESPONSE_CODE 5 (developer error) and no BUY_INTENT. Nothing is paid unless a test
// queued a sale with sellNext(); each queued sale is used by exactly one checkout.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InAppBillingServiceStandIn extends Service {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_DEVELOPER_ERROR = 5;

    private static final Queue<String[]> sales = new ConcurrentLinkedQueue<String[]>();

    @Override
    public IBinder onBind(Intent intent) {
        return newBinder(this);
    }

    /** A billing binder without a Service, e.g. for registering with Robolectric's bindService. */
    public static IBinder newBinder(Context context) {
        Context app = context.getApplicationContext();
        return new BillingBinder(app != null ? app : context);
    }

    /** Queues one sale: the next checkout pays with this purchase data and signature. */
    public static void sellNext(String purchaseJson, String signature) {
        sales.add(new String[]{purchaseJson, signature});
    }

    /** Drops sales no checkout has used yet. */
    public static void resetForTest() {
        sales.clear();
    }

    static String[] takeSale() {
        return sales.poll();
    }

    private static final class BillingBinder extends IInAppBillingService.Stub {
        private final Context context;

        BillingBinder(Context context) {
            this.context = context;
        }

        /**
         * apiVersion and packageName are ignored here; the store's service answers an unsupported
         * version with an error code instead of a buy intent.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            return buyIntent(sku, type, developerPayload, null);
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName,
                List<String> oldSkus, String sku, String type, String developerPayload) {
            return buyIntent(sku, type, developerPayload, oldSkus);
        }

        private Bundle buyIntent(String sku, String type, String payload, List<String> oldSkus) {
            Bundle result = new Bundle();
            if (!("inapp".equals(type) || "subs".equals(type)) || sku == null || sku.length() == 0) {
                result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return result;
            }
            Intent checkout = new Intent(context, CheckoutStandIn.class)
                    .putExtra(CheckoutStandIn.EXTRA_SKU, sku)
                    .putExtra(CheckoutStandIn.EXTRA_TYPE, type)
                    .putExtra(CheckoutStandIn.EXTRA_PAYLOAD, payload);
            if (oldSkus != null) {
                checkout.putStringArrayListExtra(CheckoutStandIn.EXTRA_OLD_SKUS, new ArrayList<String>(oldSkus));
            }
            PendingIntent pending = PendingIntent.getActivity(context, 0, checkout,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", pending);
            return result;
        }
    }
}
