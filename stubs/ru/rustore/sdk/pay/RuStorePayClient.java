/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.pay;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import ru.rustore.sdk.core.tasks.Task;
import ru.rustore.sdk.pay.model.PreferredPurchaseType;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductId;
import ru.rustore.sdk.pay.model.ProductPurchaseParams;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.pay.model.Purchase;
import ru.rustore.sdk.pay.model.RuStorePaymentException;
import ru.rustore.sdk.pay.model.SdkTheme;
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus;

/**
 * Answers unpaid: no products, no active purchases, and a purchase that fails. Only a test's own
 * call to setProducts, setPurchases or setPurchaseResult changes that.
 */
public final class RuStorePayClient {
    private static final RuStorePayClient INSTANCE = new RuStorePayClient();
    private static List<Product> products = List.of();
    private static List<Purchase> purchases = List.of();
    private static Throwable purchaseError = new RuStorePaymentException("Оплата недоступна");
    private static final List<Intent> proceeded = new ArrayList<>();

    /** For tests: the products the store offers. */
    public static void setProducts(List<Product> offered) { products = List.copyOf(offered); }

    /** For tests: the purchases the store reports. */
    public static void setPurchases(List<Purchase> owned) { purchases = List.copyOf(owned); }

    /** For tests: the error a purchase ends with; null for a confirmed purchase. */
    public static void setPurchaseResult(Throwable error) { purchaseError = error; }

    /** For tests: the payment links handed to the store. */
    public static List<Intent> proceeded() { return proceeded; }

    public static final class Companion {
        public static RuStorePayClient getInstance() { return INSTANCE; }
    }

    public IntentInteractor getIntentInteractor() { return new IntentInteractor(); }
    public ProductInteractor getProductInteractor() { return new ProductInteractor(); }
    public PurchaseInteractor getPurchaseInteractor() { return new PurchaseInteractor(); }

    public static final class IntentInteractor {
        public void proceedIntent(Intent intent, SdkTheme theme) { proceeded.add(intent); }
    }

    public static final class ProductInteractor {
        public Task<List<Product>> getProducts(List<ProductId> ids) {
            return Task.success(products.stream().filter(p -> ids.contains(p.getProductId())).toList());
        }
    }

    public static final class PurchaseInteractor {
        public Task<Object> purchase(ProductPurchaseParams params, PreferredPurchaseType type,
                                     SdkTheme theme, Object sdkTheme) {
            return purchaseError == null ? Task.success(params) : Task.failure(purchaseError);
        }

        public Task<List<Purchase>> getPurchases(ProductType type, SubscriptionPurchaseStatus status,
                                                 Object developerPayload) {
            return Task.success(purchases);
        }
    }
}
