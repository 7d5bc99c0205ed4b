/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.pay.model;

public class RuStorePaymentException extends RuntimeException {
    public RuStorePaymentException(String message) { super(message); }

    public static final class ProductPurchaseCancelled extends RuStorePaymentException {
        public ProductPurchaseCancelled() { super("Покупка отменена"); }
    }
}
