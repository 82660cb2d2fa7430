/*
 * Runs one in-app purchase as its own activity. start stores the callback and a main-thread
 * handler in static fields, marks a result as owed, then launches this activity. onCreate binds
 * the billing service, and a worker thread asks it for a buy intent, which is launched for a
 * result. onActivityResult turns that result into a ProductPurchase or an error code.
 * deliverResult and deliverFailure pass the outcome to the callback on the main thread and finish
 * the activity, and only the first of them to run after start acts.
 */
package com.tormerio.iap.workflow.task;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.Window;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.app.framework.AppFramework;
import net.vallara.common.utils.Logger;
import com.tormerio.iap.ProductPurchase;
import com.tormerio.iap.billing.IabServiceConnector;
import com.tormerio.iap.billing.IabUtils;
import com.tormerio.iap.workflow.model.PurchaseData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 启动支付流程,负责向iab发送付费意图,接收付费结果等
 */
public class PurchaseLaunchpad extends Activity {
    /**
     * Tags the buy-intent launch so that onActivityResult can reject results that carry any other
     * request code.
     */
    private static final int ACTIVITY_IAB_REQUEST_CODE = 10001;

    /**
     * These static fields are shared by every instance and written by start, so start must run
     * before the activity is created, and a second start replaces the first caller's callback.
     */
    private static Handler mainHandler;
    private static HandlerThread handlerThread;
    /**
     * True means an outcome is still owed; start sets it, and the first deliver call flips it back
     * with compareAndSet.
     */
    private static AtomicBoolean resultDelivered = new AtomicBoolean(false);
    private static PurchaseCallback listener;

    private String sku;
    private String itemType;
    private List<String> oldSkus;
    private String developerPayload;

    // helper class for iab business
    private IabServiceConnector billingHelper;

    /**
     * Looper of the shared handler thread; the billing service calls run here, off the main
     * thread.
     */
    private Handler workerHandler;

    /**
     * Starts one purchase. The callback gets exactly one outcome, on the main thread; oldSkus may
     * be null for a plain purchase.
     */
    public static void start(Context context, String sku, String itemType, ArrayList<String> oldSkus,
            String developerPayload, PurchaseCallback callback) {
        listener = callback;
        mainHandler = new Handler(Looper.getMainLooper());
        // Armed before the activity starts, so any outcome reported from this point on can be
        // delivered.
        resultDelivered.set(true);
        Intent intent = new Intent(context, PurchaseLaunchpad.class);
        intent.putExtra("sku", sku);
        intent.putExtra("itemType", itemType);
        intent.putStringArrayListExtra("oldSkus", oldSkus);
        intent.putExtra("developerPayload", developerPayload);
        // A non-activity context has no task to join, so startActivity needs NEW_TASK here.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(0, 0);

        // init worker thread
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("GooglePurchaseThread");
            handlerThread.start();
        }
        workerHandler = new Handler(handlerThread.getLooper());

        // helper that binds the iab service
        billingHelper = new IabServiceConnector();

        // start purchase flow
        Intent intent = getIntent();
        startPurchase(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        overridePendingTransition(0, 0);
        Logger.debug("LibIAP", "onDestroy");
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
            Intent data) {
        Logger.debug("LibIAP", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        
        // A result carrying any other request code is reported as a failure and ends the flow.
        if (requestCode != ACTIVITY_IAB_REQUEST_CODE) {
            deliverFailure(sku, -1002, "requestCode not match");
            return;
        }

        if (data == null) {
            Logger.debug("LibIAP", "Null data in IAB activity result.");
            deliverFailure(sku, -1002, "Null data in IAB result");
            return;
        }

        int responseCode = IabUtils.getIntentResponseCode(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        
        Logger.debug("LibIAP", "handleActivityResult request Code=" + requestCode + " result Code="
                + resultCode);
        Logger.debug("LibIAP", "Data Extras:" + data.getExtras());
        Logger.debug("LibIAP", "Data Extras - RESPONSE_CODE:" + responseCode);
        Logger.debug("LibIAP", "Data Extras - RESPONSE_INAPP_PURCHASE_DATA:"
                + data.getStringExtra("INAPP_PURCHASE_DATA"));
        Logger.debug("LibIAP", "Data Extras - RESPONSE_INAPP_SIGNATURE:"
                + data.getStringExtra("INAPP_DATA_SIGNATURE"));
        Logger.debug("LibIAP", "Data Extras - KEY_ACCOUNT:"
                + data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT"));
        Logger.debug("LibIAP", "Data Extras - KEY_LAST_EVENT_ID:"
                + data.getLongExtra("com.google.android.finsky.analytics.LoggingContext.KEY_LAST_EVENT_ID", 0L));
        Logger.debug("LibIAP", "Data Extras - KEY_USE_DEFAULT_LOGGER:"
                + data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_USE_DEFAULT_LOGGER"));
        Logger.debug("LibIAP", "Expected item type: " + itemType);

        // Success needs both RESULT_OK from the activity and response code 0 in the data; anything
        // else becomes a failure with the response code and its message.
        if (resultCode == RESULT_OK && responseCode == 0) {
        	
            if (purchaseData == null || dataSignature == null) {
                Logger.debug("LibIAP", "BUG: either purchaseData or dataSignature is null.");
                deliverFailure(sku, -1008, "IAB BUG: either purchaseData or dataSignature is null.");
                return;
            }

            // the inapp/subs purchase has done
            PurchaseData purchaseDataModel = PurchaseData.fromJson(itemType,
                    purchaseData, dataSignature);
            ProductPurchase ip = new ProductPurchase(
            		purchaseDataModel, 
                    data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT"),
                    data.getLongExtra("com.google.android.finsky.analytics.LoggingContext.KEY_LAST_EVENT_ID", 0L));
            deliverResult(ip);
        } else {
            Logger.debug("LibIAP", "Purchase failed: " + IabUtils.getResponseMessage(responseCode));
            deliverFailure(sku, responseCode, IabUtils.getResponseMessage(responseCode));
        }
    }

    private void startPurchase(final Intent intent) {
        sku = intent.getStringExtra("sku");
        itemType = intent.getStringExtra("itemType");
        oldSkus = intent.getStringArrayListExtra("oldSkus");
        developerPayload = intent.getStringExtra("developerPayload");
        Logger.debug("LibIAP", "Purchasing sku:" + sku + " itemType:" + itemType + " oldSkus:" + oldSkus
                + " developerPayload:" + developerPayload);

        // On connection, all service work is posted to the worker thread; a disconnect reports
        // failure code 2.
        billingHelper.bind(IabUtils.createBindIntent(),
                new IabServiceConnector.Callback() {

                    @Override
                    public void onConnected(final IBinder binder) {
                        workerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                IInAppBillingService billService = IInAppBillingService.Stub
                                        .asInterface(binder);
                                try {
                                    Logger.debug("LibIAP",
                                            "Constructing buy intent for " + sku
                                                    + ", item type: " + itemType);

                                    Bundle buyIntentBundle;
                                    // A null or empty oldSkus list makes a plain getBuyIntent
                                    // call; otherwise getBuyIntentToReplaceSkus replaces those
                                    // SKUs.
                                    if (oldSkus == null || oldSkus.isEmpty()){
                                        buyIntentBundle = billService.getBuyIntent(
                                                3,
                                                AppFramework.getContext().getPackageName(), sku,
                                                itemType, developerPayload);
                                        Logger.debug("LibIAP", "buyIntentBundle:" + buyIntentBundle.toString());
                                    }
                                    else {
                                        buyIntentBundle = billService.getBuyIntentToReplaceSkus(
                                                5,
                                                AppFramework.getContext().getPackageName(), oldSkus, sku,
                                                itemType, developerPayload);
                                        Logger.debug("LibIAP", "buyIntentBundle:" + buyIntentBundle.toString());
                                    }

                                    int response = IabUtils.getBundleResponseCode(buyIntentBundle);
                                    // A non-zero code in the bundle ends the flow with that code
                                    // before any buy intent is looked for.
                                    if (response != 0) {
                                        Logger.debug("LibIAP",
                                                "Unable to buy item, Error response: "
                                                        + IabUtils.getResponseMessage(response));
                                        deliverFailure(sku, response, "Unable to buy item:" +  IabUtils.getResponseMessage(response));
                                        return;
                                    }

                                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                    if (pendingIntent != null) {
                                        Logger.debug("LibIAP",
                                                "Launching buy intent for " + sku);
                                        // The purchase UI result comes back in onActivityResult
                                        // with ACTIVITY_IAB_REQUEST_CODE.
                                        PurchaseLaunchpad.this.startIntentSenderForResult(
                                                        pendingIntent.getIntentSender(),
                                                        ACTIVITY_IAB_REQUEST_CODE, new Intent(),
                                                        0, 0, 0);
                                    } else {
                                        Logger.debug("LibIAP", "pendingIntent is null for sku " + sku);
                                        deliverFailure(sku, -1004, "pendingIntent is null.");
                                    }

                                } catch (IntentSender.SendIntentException e) {
                                    Logger.debug("LibIAP",
                                            "SendIntentException while launching purchase flow for sku "
                                                    + sku);
                                    deliverFailure(sku, -1004, "Failed to send intent.");
                                } catch (RemoteException e) {
                                    Logger.debug("LibIAP",
                                            "RemoteException while launching purchase flow for sku "
                                                    + sku);
                                    deliverFailure(sku, -1001,
                                            "Remote exception while starting purchase flow");
                                } catch (Exception e) {
                                    Logger.debug("LibIAP",
                                            "Exception while launching purchase flow for sku " + sku
                                                    + " err:" + e.getMessage());
                                    deliverFailure(sku, -1008,
                                            "Exception while starting purchase flow");
                                }
                            }
                        });
                    }

                    @Override
                    public void onDisconnected() {
                        // If an outcome has already been delivered, the resultDelivered check
                        // turns this report into a no-op.
                        deliverFailure(sku, 2, "Billing Service Unavailable");
                    }
                });
    }

    /**
     * Only the first report after start gets past compareAndSet; later ones, such as a disconnect
     * after a result, do nothing. It unbinds the service, then calls the callback directly when
     * already on the main looper or posts it there from the worker thread, and finishes the
     * activity.
     */
    private void deliverFailure(final String sku, final int responseCode, final String message) {
        if (resultDelivered.compareAndSet(true, false)) {
            billingHelper.unbind();
            if (mainHandler.getLooper() == Looper.myLooper()) {
                if (listener != null) {
                    listener.onPurchaseFailed(sku, responseCode, message);
                }
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPurchaseFailed(sku, responseCode, message);
                        }
                    }
                });
            }
            finish();
        }
    }
    
    /**
     * Mirrors deliverFailure for success: the same once-only guard, unbind, main-thread callback
     * and finish.
     */
    private void deliverResult(final ProductPurchase purchase) {
        if (resultDelivered.compareAndSet(true, false)) {
            billingHelper.unbind();
            if (mainHandler.getLooper() == Looper.myLooper()) {
                if (listener != null) {
                    listener.onPurchaseSucceeded(purchase);
                }
            } 
            else {                
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPurchaseSucceeded(purchase);
                        }
                    }
                });
            }
            finish();
        }
    }

    /**
     * Receives the single outcome of the purchase started by start, on the main thread.
     */
    public interface PurchaseCallback {
        void onPurchaseSucceeded(final ProductPurchase purchase);
        void onPurchaseFailed(final String sku, final int responseCode, final String message);
    }
    
}
