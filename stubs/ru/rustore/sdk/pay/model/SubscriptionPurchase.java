/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.pay.model;

import java.util.Date;

public record SubscriptionPurchase(ProductId getProductId, SubscriptionPurchaseStatus getStatus,
        boolean getSandbox, Date getExpirationDate) implements Purchase {}
