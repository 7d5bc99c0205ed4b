/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.pay.model;

public record Product(ProductId getProductId, ProductType getType, SubscriptionInfo getSubscriptionInfo) {}
