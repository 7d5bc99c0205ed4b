/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.pay.model;

public enum PreferredPurchaseType { ONE_STEP, TWO_STEP }
