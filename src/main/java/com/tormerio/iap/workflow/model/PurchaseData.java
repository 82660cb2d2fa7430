package com.tormerio.iap.workflow.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order fields of one purchase.
 */
public class PurchaseData {
    private final String productId;
    private final String orderId;
    private final String purchaseToken;

    /**
     * Values are stored as given; only fromJson guarantees they are non-null.
     */
    public PurchaseData(String productId, String orderId, String purchaseToken) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Reads the order fields from the billing service's purchase JSON; a field it lacks, or JSON
     * that does not parse, gives empty values.
     */
    public static PurchaseData fromJson(String itemType, String purchaseJson, String signature) {
        JSONObject json;
        try {
            json = new JSONObject(purchaseJson);
        } catch (JSONException e) {
            // JSON that does not parse becomes an empty object, so all three fields come out as
            // "".
            json = new JSONObject();
        }
        // optString gives "" for a missing field, never null.
        return new PurchaseData(json.optString("productId"), json.optString("orderId"), json.optString("purchaseToken"));
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
