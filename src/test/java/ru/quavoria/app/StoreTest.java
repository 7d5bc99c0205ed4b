/*
 * Tests MainActivity's RuStore jobs (buying the subscription, handling payment-return links, a
 * required update, the review flow and the auto-renewal page) and ShiftState's trial and
 * subscription rules. The RuStore classes used here are set up through static setters and are
 * reset before and after every test. Each test sets the store's answers, launches MainActivity and
 * acts by visible text. It then checks toasts, dialogs and screen texts, idling the main looper so
 * posted callbacks have run.
 */
package ru.quavoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager;
import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.pay.RuStorePayClient;
import ru.rustore.sdk.pay.model.MainPeriod;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductId;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.pay.model.PromoPeriod;
import ru.rustore.sdk.pay.model.RuStorePaymentException;
import ru.rustore.sdk.pay.model.SubscriptionInfo;
import ru.rustore.sdk.pay.model.SubscriptionPurchase;
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus;
import ru.rustore.sdk.review.RuStoreReviewManager;

/** The store jobs of MainActivity through the RuStore stand-ins, and ShiftState's access rules. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static final long HOUR = 3_600_000L;
    private final Context context = TestSupport.context();
    /**
     * Read from the app's string resources, so the product and purchases match the id the app
     * requests.
     */
    private final ProductId plan = new ProductId(context.getString(R.string.rustore_subscription_id));

    /** The stand-ins keep static state: back to unpaid, no update, review succeeding, before and after. */
    @Before
    @After
    public void resetStore() {
        RuStorePayClient.setProducts(List.of());
        RuStorePayClient.setPurchases(List.of());
        // The default purchase fails, so no test gains access by buying without setting a result.
        RuStorePayClient.setPurchaseResult(new RuStorePaymentException("Оплата недоступна"));
        RuStorePayClient.proceeded().clear();
        RuStoreAppUpdateManager.setUpdate(null);
        RuStoreReviewManager.setFailure(null);
        TestSupport.device();
    }

    private SubscriptionPurchase activePurchase() {
        // Active and ending 24 h from now, enough to count as a paid plan during the test.
        return new SubscriptionPurchase(plan, SubscriptionPurchaseStatus.ACTIVE, false,
                new Date(System.currentTimeMillis() + 24 * HOUR));
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so its launch-time store
        // checks have run.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static View screen(ActivityController<MainActivity> controller) {
        return controller.get().getWindow().getDecorView();
    }

    private static AlertDialog offer(View screen) {
        TestSupport.click(screen, "Оформить подписку");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Подписка Вилка", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subscribeAfterTheTrialBuysThePlanAndRefreshesAccess() {
        // The trial is started and the clock moved 25 h before launch, so the screen offers the
        // subscription.
        assertTrue(new ShiftState(context).startTrial());
        ShadowSystemClock.advanceBy(Duration.ofHours(25));
        View screen = screen(launch(new Intent(context, MainActivity.class)));

        TestSupport.click(screen, "Оформить подписку");
        // With no products set, subscribing shows a not-available toast instead of a dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("пока недоступен"));

        RuStorePayClient.setProducts(List.of(new Product(plan, ProductType.SUBSCRIPTION,
                new SubscriptionInfo(List.of(new PromoPeriod("P1D", "RUB", 100),
                        new MainPeriod("P1D", "RUB", 2_900))))));
        AlertDialog dialog = offer(screen);
        // While the offer dialog is open, the view showing the loading text is disabled, so it
        // cannot be pressed twice.
        assertFalse(TestSupport.find(screen, "Загрузка тарифа…").isEnabled());
        press(dialog);
        assertEquals("RuStore не подтвердил оплату", ShadowToast.getTextOfLatestToast());

        RuStorePayClient.setPurchaseResult(new RuStorePaymentException.ProductPurchaseCancelled());
        // A cancelled purchase must be silent, so the toast count taken here must not grow.
        int toasts = ShadowToast.shownToastCount();
        press(offer(screen));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // A null result makes the purchase succeed; with an active purchase listed, access is
        // refreshed and both the shift and profile screens show it.
        RuStorePayClient.setPurchaseResult(null);
        RuStorePayClient.setPurchases(List.of(activePurchase()));
        press(offer(screen));
        assertNotNull(TestSupport.find(screen, "Смена активна"));
        TestSupport.click(screen, "Профиль");
        assertNotNull(TestSupport.find(screen, "Подписка активна"));
    }

    @Test
    public void paymentLinkIsHandedToTheStoreAtLaunchAndLater() {
        // A view link with the app's payment scheme is the return from payment and should be
        // passed to the pay client.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse(context.getString(R.string.rustore_pay_scheme) + "://result"));
        ActivityController<MainActivity> controller = launch(link);
        assertEquals(1, RuStorePayClient.proceeded().size());

        TestSupport.click(screen(controller), "Профиль");
        RuStorePayClient.setPurchases(List.of(activePurchase()));
        // The same link arriving later through onNewIntent is passed on again, making two.
        controller.newIntent(new Intent(link));
        assertEquals(2, RuStorePayClient.proceeded().size());
        // Seen within the 15 s throttle, so the link forced the refresh; still the profile tab.
        assertNotNull(TestSupport.find(screen(controller), "Подписка активна"));
    }

    @Test
    public void requiredUpdateBlocksUntilTheStoreReportsNone() {
        RuStoreAppUpdateManager.setUpdate(new AppUpdateInfo(context.getPackageName(), 2, 1));
        ActivityController<MainActivity> controller = launch(new Intent(context, MainActivity.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The update dialog cannot be cancelled, so the user cannot dismiss it without updating.
        assertFalse(shadowOf(dialog).isCancelable());

        int flows = RuStoreAppUpdateManager.flows();
        // Pressing starts one update flow and shows a fresh dialog, so the block stays after the
        // flow starts.
        press(dialog);
        assertEquals(flows + 1, RuStoreAppUpdateManager.flows());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        RuStoreAppUpdateManager.setUpdate(null);
        // With no update reported, the clock moves past 60 s before pause and resume, and the new
        // check must close the dialog.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        controller.pause().resume();
        assertFalse(again.isShowing());
    }

    private static View profile() {
        // The "profile" extra opens the profile tab at launch.
        return screen(launch(new Intent(TestSupport.context(), MainActivity.class).putExtra("profile", true)));
    }

    @Test
    public void reviewRunsTheStoreFlowOrExplainsItsFailure() {
        View screen = profile();
        // Taken first, since the count is static and carries over between tests.
        int launched = RuStoreReviewManager.launched();
        TestSupport.click(screen, "Оставить отзыв");
        assertEquals(launched + 1, RuStoreReviewManager.launched());

        RuStoreReviewManager.setFailure(new IllegalStateException("нет связи"));
        TestSupport.click(screen, "Оставить отзыв");
        assertEquals("Отзыв сейчас недоступен. Его можно оставить в RuStore.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoRenewalOffOpensTheStoreSubscriptionsPage() {
        View screen = profile();
        TestSupport.click(screen, "Отключить автопродление");
        // The app hands the subscriptions page to whichever app handles this URI.
        assertEquals("rustore://profile/subscriptions",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // With activity checks on, an intent with no matching activity fails to start, so the app
        // falls back to a toast with directions.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TestSupport.click(screen, "Отключить автопродление");
        assertEquals("Откройте RuStore → Профиль → Подписки", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shiftStateRules() {
        ShiftState shift = new ShiftState(context);
        // A trial starts only once; a second call and a new instance, reading the same stored
        // data, both refuse.
        assertTrue(shift.startTrial());
        assertFalse(shift.startTrial());
        assertFalse(new ShiftState(context).canStartTrial());
        // A server-checked subscription 10 h ahead, which the clock checks below work from.
        shift.verifySubscriptionUntil(System.currentTimeMillis() + 10 * HOUR);

        // No device id: neither the trial nor the subscription counts.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        ShiftState unknown = new ShiftState(context);
        // With no device id, no trial can start and the remaining time is 0.
        assertFalse(unknown.canStartTrial());
        assertEquals(0L, unknown.remaining());

        // The clock now reads 5 h earlier than at the check: no time is added by that.
        SharedPreferences data = context.getSharedPreferences("shift", Context.MODE_PRIVATE);
        // Moving the stored check time 5 h later makes the clock read earlier; at most 5 of the 10
        // hours may remain, so going back adds nothing.
        data.edit().putLong("subscription_wall", data.getLong("subscription_wall", 0L) + 5 * HOUR).commit();
        assertTrue(shift.subscriptionRemaining() <= 5 * HOUR);

        // A server date already past clears the subscription.
        shift.verifySubscriptionUntil(System.currentTimeMillis() - 1_000L);
        // A server date already past sets the remaining time straight to 0.
        assertEquals(0L, shift.subscriptionRemaining());
    }
}
