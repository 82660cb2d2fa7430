/*
 * Runs the PurchaseLaunchpad purchase flow against a billing binder from
 * InAppBillingServiceStandIn and a CheckoutStandIn activity that produces the checkout result.
 * start() binds the billing intent to that binder and starts a purchase of product gold with the
 * given type. It then builds the launched PurchaseLaunchpad and waits until it reports an outcome
 * or launches an IntentSender. checkout() runs the activity behind that sender and feeds its
 * result back. Each callback is stored as a pipe-joined string, so one assertion checks both the
 * count and the content. The second test checks IabUtils' message table and how it reads response
 * codes.
 */
package com.tormerio.iap.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.CheckoutStandIn;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.tormerio.iap.ProductPurchase;
import com.tormerio.iap.billing.IabUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseLaunchpadTest {
    /**
     * Each success or failure callback appends one entry here; a purchase must add exactly one.
     */
    private final List<Object> outcomes = new ArrayList<>();
    private PurchaseLaunchpad launchpad;
    /**
     * The current launchpad's IntentSender request, or null if the launchpad reported before
     * launching one.
     */
    private IntentSenderRequest req;

    private void start(String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so that a request from an earlier run is never reused.
        req = null;
        // Routes the billing bind intent to the binder, so the launchpad's service connection
        // receives it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(IabUtils.createBindIntent(),
                new ComponentName("com.android.vending", "billing"), InAppBillingServiceStandIn.newBinder(app));
        PurchaseLaunchpad.start(app, "gold", type, null, "pay", new PurchaseLaunchpad.PurchaseCallback() {
            public void onPurchaseSucceeded(ProductPurchase p) {
                outcomes.add(p.getProductId() + "|" + p.getOrderId() + "|" + p.getPurchaseToken());
            }

            public void onPurchaseFailed(String sku, int code, String message) {
                outcomes.add(sku + "|" + code + "|" + message);
            }
        });
        // The static start() only launched an intent; the launchpad activity is built from that
        // intent.
        launchpad = Robolectric.buildActivity(PurchaseLaunchpad.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Polls up to 250 times, 20 ms apart, and stops once an outcome arrives or a sender
        // request appears.
        for (int i = 0; i < 250 && outcomes.isEmpty()
                && (req = shadowOf(launchpad).getLastIntentSenderRequest()) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void checkout(int requestCode) {
        // Creates the activity targeted by the sender's pending intent. Its result code and data
        // are passed to the launchpad under requestCode, which may differ from the code the
        // launchpad used.
        Intent i = shadowOf(((RoboIntentSender) req.intentSender).getPendingIntent()).getSavedIntent();
        Activity checkout = Robolectric.buildActivity(CheckoutStandIn.class, i).create().get();
        shadowOf(launchpad).callOnActivityResult(requestCode,
                shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsExactlyOneOutcomePerPurchase() throws Exception {
        // After the reset, the checkout result is reported as code 1, User Canceled. A second
        // delivery for the same request adds no outcome, and the launchpad finishes.
        InAppBillingServiceStandIn.resetForTest();
        start("inapp");
        checkout(req.requestCode);
        checkout(req.requestCode);
        assertEquals("[gold|1|ResponseCode:1 desc:User Canceled]", outcomes.toString());
        assertEquals(true, launchpad.isFinishing());

        outcomes.clear();
        // A queued purchase whose data carries productId, orderId and purchaseToken is reported as
        // a success with those values.
        InAppBillingServiceStandIn.sellNext("{\"productId\":\"gold\",\"orderId\":\"o.1\",\"purchaseToken\":\"tok\"}", "sig");
        start("inapp");
        checkout(req.requestCode);
        assertEquals("[gold|o.1|tok]", outcomes.toString());

        outcomes.clear();
        // For a subs purchase whose data has only productId and whose signature is null, the
        // failure code is -1008.
        InAppBillingServiceStandIn.sellNext("{\"productId\":\"gold\"}", null);
        start("subs");
        checkout(req.requestCode);
        assertEquals(-1008, Integer.parseInt(outcomes.get(0).toString().split("\\|")[1]));

        outcomes.clear();
        start("inapp");
        // A result delivered under a request code other than the launchpad's fails with -1002.
        checkout(req.requestCode + 1);
        assertEquals(-1002, Integer.parseInt(outcomes.get(0).toString().split("\\|")[1]));

        outcomes.clear();
        // An unknown type fails with code 5 before any sender is launched, so req stays null.
        start("bogus");
        assertNull(req);
        assertEquals("[gold|5|Unable to buy item:ResponseCode:5 desc:Developer Error]", outcomes.toString());
    }

    @Test
    public void mapsResponseCodesAndMessages() {
        // Messages have the form ResponseCode:<code> desc:<text>; codes outside the table, such as
        // 9 and -5, get Unknown.
        assertEquals("ResponseCode:0 desc:OK", IabUtils.getResponseMessage(0));
        assertEquals("ResponseCode:7 desc:Item Already Owned", IabUtils.getResponseMessage(7));
        assertEquals("ResponseCode:-1003 desc:Purchase signature verification failed", IabUtils.getResponseMessage(-1003));
        assertEquals("ResponseCode:-1011 desc:Unknown IAB Helper Error", IabUtils.getResponseMessage(-1011));
        assertEquals("ResponseCode:9 desc:Unknown", IabUtils.getResponseMessage(9));
        assertEquals("ResponseCode:-5 desc:Unknown", IabUtils.getResponseMessage(-5));
        Bundle b = new Bundle();
        Intent i = new Intent();
        // A missing RESPONSE_CODE reads as 0 from both a Bundle and an Intent.
        assertEquals(0, IabUtils.getBundleResponseCode(b) + IabUtils.getIntentResponseCode(i));
        b.putInt("RESPONSE_CODE", 3);
        i.putExtra("RESPONSE_CODE", 3);
        assertEquals(3, IabUtils.getBundleResponseCode(b));
        assertEquals(3, IabUtils.getIntentResponseCode(i));
        // A long value is narrowed to int, so 4L reads as 4.
        b.putLong("RESPONSE_CODE", 4L);
        i.putExtra("RESPONSE_CODE", 4L);
        assertEquals(4, IabUtils.getBundleResponseCode(b));
        assertEquals(4, IabUtils.getIntentResponseCode(i));
        // A String value is not parsed; both readers return 6.
        b.putString("RESPONSE_CODE", "4");
        i.putExtra("RESPONSE_CODE", "4");
        assertEquals(6, IabUtils.getBundleResponseCode(b));
        assertEquals(6, IabUtils.getIntentResponseCode(i));
    }
}
