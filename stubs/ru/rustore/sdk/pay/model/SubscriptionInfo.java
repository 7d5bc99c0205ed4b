/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.pay.model;

import java.util.List;

public record SubscriptionInfo(List<SubscriptionPeriod> getPeriods) {}
