/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.pay.model;

public enum ProductType { SUBSCRIPTION, NON_CONSUMABLE_PRODUCT, CONSUMABLE_PRODUCT }
