/*
 * Extends purchase data (product id, order id, purchase token) with a receipt string and a
 * purchase time. The constructors fill these from separate values or from an existing
 * PurchaseData.
 */
package com.tormerio.iap;

import com.tormerio.iap.workflow.model.PurchaseData;

/**
 * Class representing a product purchase.
 */
public class ProductPurchase extends PurchaseData {
    protected String receipt;
    protected long purchaseTime = 0;

    public ProductPurchase(String productId, String orderId, String purchaseToken, String receipt, long purchaseTime) {
        super(productId, orderId, purchaseToken);
        this.receipt = receipt;
        this.purchaseTime = purchaseTime;
    }

    /**
     * Copies the three fields through their getters, so purchaseData must not be null.
     */
    public ProductPurchase(PurchaseData purchaseData, String receipt, long purchaseTime) {
        this(purchaseData.getProductId(), purchaseData.getOrderId(), purchaseData.getPurchaseToken(), receipt, purchaseTime);
    }
}
