/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.pay.model;

/** A period of duration (ISO 8601) at price minor units of currency. */
public record PromoPeriod(String getDuration, String getCurrency, int getPrice) implements SubscriptionPeriod {}
