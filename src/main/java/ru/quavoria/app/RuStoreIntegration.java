/*
 * Connects the activity to the RuStore SDKs for in-app review, a daily auto-renewing subscription
 * and forced updates. onResume drives the periodic work: an update check at most once a minute and
 * an access check at most every 15 seconds. A found update keeps a non-cancelable dialog open and
 * blocks review and payment. subscribe loads the product, checks that its periods match the 1 ₽
 * intro and 29 ₽ daily plan, confirms with the user and then purchases. A successful purchase or a
 * payment link forces an access refresh, which hands the latest active expiry time to ShiftState.
 * Every SDK callback hops back to the UI thread, where the busy flags are read and written.
 */
package ru.quavoria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.List;

import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager;
import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory;
import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;
import ru.rustore.sdk.pay.RuStorePayClient;
import ru.rustore.sdk.pay.model.MainPeriod;
import ru.rustore.sdk.pay.model.PreferredPurchaseType;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductId;
import ru.rustore.sdk.pay.model.ProductPurchaseParams;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.pay.model.PromoPeriod;
import ru.rustore.sdk.pay.model.Purchase;
import ru.rustore.sdk.pay.model.RuStorePaymentException;
import ru.rustore.sdk.pay.model.SdkTheme;
import ru.rustore.sdk.pay.model.SubscriptionPeriod;
import ru.rustore.sdk.pay.model.SubscriptionPurchase;
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus;
import ru.rustore.sdk.review.RuStoreReviewManager;
import ru.rustore.sdk.review.RuStoreReviewManagerFactory;

final class RuStoreIntegration {
	// Update type 1: immediate update
	private static final AppUpdateOptions IMMEDIATE =
			new AppUpdateOptions.Builder().appUpdateType(1).build();
	/**
	 * Prices are in kopecks (100 = 1 ₽, 2 900 = 29 ₽) and are compared for exact equality with the
	 * period prices the SDK reports.
	 */
	private static final int INTRO_KOPECKS = 100;
	private static final int MONTHLY_KOPECKS = 2_900;
	private static final long UPDATE_CHECK_EVERY_MS = 60_000L;
	private static final long ACCESS_CHECK_EVERY_MS = 15_000L;

	private final Activity activity;
	private final ShiftState shift;
	private final Runnable redraw;
	private final boolean sandbox;
	private final ProductId subscription;
	private RuStoreAppUpdateManager updates;
	private AppUpdateInfo requiredUpdate;
	private AlertDialog updateDialog;
	/**
	 * Starting one interval in the past lets the first check run even when elapsedRealtime is
	 * still small, e.g. 3 000 − (−60 000) = 63 000, which is not below 60 000.
	 */
	private long lastUpdateCheck = -UPDATE_CHECK_EVERY_MS;
	private long lastAccessCheck = -ACCESS_CHECK_EVERY_MS;
	/**
	 * checkingAccess marks a purchases query in flight; pendingAccessCheck remembers a forced
	 * refresh that arrived meanwhile, so it can run once the query returns.
	 */
	private boolean checkingAccess;
	private boolean pendingAccessCheck;
	private boolean checkingUpdate;
	private boolean updating;
	private boolean reviewing;
	private boolean paying;

	RuStoreIntegration(Activity activity, ShiftState shift, Runnable redraw) {
		this.activity = activity;
		this.shift = shift;
		this.redraw = redraw;
		// Debuggable builds accept sandbox purchases as valid access; other builds ignore them in
		// refreshAccess.
		sandbox = (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		String id = activity.getString(R.string.rustore_subscription_id);
		// A blank console app id or product id leaves subscription null, which turns off every
		// payment path through paymentConfigured.
		subscription = activity.getString(R.string.console_app_id_value).isBlank() || id.isBlank()
				? null : new ProductId(id);
	}

	boolean paymentConfigured() {
		return subscription != null;
	}

	boolean paymentInProgress() {
		return paying;
	}

	void onResume() {
		checkUpdate();
		refreshAccess(false);
		// showUpdate builds a dialog only when none is showing, so resuming with a known update
		// does not stack dialogs.
		if (requiredUpdate != null) showUpdate();
	}

	boolean handlePaymentLink(Intent intent) {
		// Any view intent with the payment scheme counts as handled, even when payment is not
		// configured; configured builds pass it to the SDK and force an access refresh.
		if (!Intent.ACTION_VIEW.equals(intent.getAction()) ||
				!activity.getString(R.string.rustore_pay_scheme).equals(intent.getScheme())) return false;
		if (paymentConfigured()) {
			client().getIntentInteractor().proceedIntent(intent, theme());
			refreshAccess(true);
		}
		return true;
	}

	void review() {
		// The reviewing flag blocks a second flow until the current one reports success or
		// failure; a required update blocks reviews entirely.
		if (reviewing || requiredUpdate != null) return;
		reviewing = true;
		RuStoreReviewManager manager = RuStoreReviewManagerFactory.INSTANCE.create(activity);
		manager.requestReviewFlow()
				.addOnSuccessListener(info -> activity.runOnUiThread(() -> {
					if (closed()) return;
					manager.launchReviewFlow(info)
							.addOnSuccessListener(ignored -> activity.runOnUiThread(() -> reviewing = false))
							.addOnFailureListener(error -> activity.runOnUiThread(() -> reviewing = false));
				}))
				.addOnFailureListener(error -> activity.runOnUiThread(() -> {
					reviewing = false;
					toast("Отзыв сейчас недоступен. Его можно оставить в RuStore.");
				}));
	}

	void openSubscriptions() {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("rustore://profile/subscriptions")));
		} catch (ActivityNotFoundException e) {
			toast("Откройте RuStore → Профиль → Подписки");
		}
	}

	void subscribe() {
		if (!paymentConfigured() || paying || requiredUpdate != null) return;
		// No purchase is offered while ShiftState still reports subscription time left.
		if (shift.subscriptionRemaining() > 0L) return;
		paying = true;
		// Redraws at once so the UI can show paymentInProgress before the product query returns.
		redraw.run();
		client().getProductInteractor().getProducts(List.of(subscription))
				.addOnSuccessListener(products -> activity.runOnUiThread(() -> {
					if (closed()) return;
					// Continues only if the store returns the configured product with both the
					// intro period and the daily period at the expected prices.
					if (products.stream().noneMatch(this::matchesPlan)) {
						finishPayment("Тариф 1 ₽ за первые 24 часа и 29 ₽ за следующие сутки пока недоступен в RuStore.");
						return;
					}
					// An update may have been found while products were loading; in that case
					// payment stops without a message.
					if (requiredUpdate != null) {
						finishPayment(null);
						return;
					}
					new AlertDialog.Builder(activity)
							.setTitle(activity.getString(R.string.subscription_dialog_title, activity.getString(R.string.app_name)))
							.setMessage("1 ₽ за первые 24 часа, если стартовое предложение доступно вашему аккаунту. Затем 29 ₽ каждые 24 часа с автопродлением. Отключить продление можно в RuStore.")
							.setNegativeButton("Отмена", (dialog, which) -> finishPayment(null))
							.setOnCancelListener(dialog -> finishPayment(null))
							.setPositiveButton("Перейти к оплате", (dialog, which) -> purchase())
							.show();
				}))
				.addOnFailureListener(error -> activity.runOnUiThread(() ->
						finishPayment("Не удалось загрузить тариф RuStore")));
	}

	private boolean matchesPlan(Product product) {
		// Rejects a product with another id, a type other than subscription, or no subscription
		// info.
		if (!subscription.equals(product.getProductId()) || product.getType() != ProductType.SUBSCRIPTION ||
				product.getSubscriptionInfo() == null) return false;
		List<SubscriptionPeriod> periods = product.getSubscriptionInfo().getPeriods();
		boolean intro = periods.stream().anyMatch(period ->
				period instanceof PromoPeriod promo && dailyPrice(
						promo.getDuration(), promo.getCurrency(), promo.getPrice(), INTRO_KOPECKS));
		boolean standard = periods.stream().anyMatch(period ->
				period instanceof MainPeriod main && dailyPrice(
						main.getDuration(), main.getCurrency(), main.getPrice(), MONTHLY_KOPECKS));
		// Both periods must be present, so a product that offers only the 29 ₽ period still fails.
		return intro && standard;
	}

	private boolean dailyPrice(String duration, String currency, int price, int expected) {
		// Accepts a one-day period written as either P1D or PT24H in ISO 8601 duration form,
		// priced in rubles at exactly the expected amount.
		return ("P1D".equals(duration) || "PT24H".equals(duration)) &&
				"RUB".equals(currency) && price == expected;
	}

	private void purchase() {
		if (closed() || requiredUpdate != null) {
			finishPayment(null);
			return;
		}
		ProductPurchaseParams params = new ProductPurchaseParams(
				subscription, null, null, null, null, null);
		client().getPurchaseInteractor().purchase(
						params, PreferredPurchaseType.ONE_STEP, theme(), null)
				.addOnSuccessListener(ignored -> activity.runOnUiThread(() -> {
					finishPayment(null);
					refreshAccess(true);
				}))
				.addOnFailureListener(error -> activity.runOnUiThread(() ->
						finishPayment(error instanceof RuStorePaymentException.ProductPurchaseCancelled
								? null : "RuStore не подтвердил оплату")));
	}

	private void refreshAccess(boolean force) {
		long now = SystemClock.elapsedRealtime();
		// Unforced calls within 15 s of the last started check return early, e.g. last check at
		// 100 000 ms and a call at 110 000 ms; forced calls bypass the interval but not the
		// in-flight guard.
		if (!paymentConfigured() || (!force && now - lastAccessCheck < ACCESS_CHECK_EVERY_MS)) return;
		if (checkingAccess) {
			// Only forced requests are remembered; an unforced request that arrives during a check
			// is dropped.
			pendingAccessCheck |= force;
			return;
		}
		lastAccessCheck = now;
		checkingAccess = true;
		client().getPurchaseInteractor()
				.getPurchases(ProductType.SUBSCRIPTION, SubscriptionPurchaseStatus.ACTIVE, null)
				.addOnSuccessListener(purchases -> activity.runOnUiThread(() -> {
					checkingAccess = false;
					// If a forced refresh was queued, these results are discarded and a new query
					// runs, so the newer query decides access.
					if (runPendingAccessCheck()) return;
					// Keeps the latest expiry among matching active purchases; when none match, 0
					// is passed to ShiftState as the verified end.
					long until = 0L;
					for (Purchase purchase : purchases) {
						if (purchase instanceof SubscriptionPurchase active &&
								subscription.equals(active.getProductId()) &&
								active.getStatus() == SubscriptionPurchaseStatus.ACTIVE &&
								(sandbox || !active.getSandbox())) {
							until = Math.max(until, active.getExpirationDate().getTime());
						}
					}
					shift.verifySubscriptionUntil(until);
					if (!closed()) redraw.run();
				}))
				.addOnFailureListener(error -> activity.runOnUiThread(() -> {
					checkingAccess = false;
					runPendingAccessCheck();
				}));
	}

	private boolean runPendingAccessCheck() {
		if (!pendingAccessCheck) return false;
		pendingAccessCheck = false;
		refreshAccess(true);
		return true;
	}

	private void checkUpdate() {
		long now = SystemClock.elapsedRealtime();
		// Skips while a check or an update flow is running, or within a minute of the previous
		// check.
		if (checkingUpdate || updating || now - lastUpdateCheck < UPDATE_CHECK_EVERY_MS) return;
		lastUpdateCheck = now;
		checkingUpdate = true;
		// The manager is created once and reused; startUpdate relies on it, which is safe because
		// the dialog only appears after a check has created it.
		if (updates == null) updates = RuStoreAppUpdateManagerFactory.INSTANCE.create(activity);
		updates.getAppUpdateInfo()
				.addOnSuccessListener(info -> activity.runOnUiThread(() -> {
					checkingUpdate = false;
					if (closed()) return;
					// An allowed immediate update for this package becomes required; only an
					// explicit no-update answer clears it, and any other state leaves things as
					// they are.
					if (available(info)) {
						requiredUpdate = info;
						showUpdate();
					} else if (info.getUpdateAvailability() == 1) {
						// 1: no update available
						requiredUpdate = null;
						if (updateDialog != null) updateDialog.dismiss();
					}
				}))
				.addOnFailureListener(error -> activity.runOnUiThread(() -> checkingUpdate = false));
	}

	private boolean available(AppUpdateInfo info) {
		// Availability 2: update available; type 1: immediate
		return activity.getPackageName().equals(info.getPackageName()) &&
				info.getUpdateAvailability() == 2 &&
				info.isUpdateTypeAllowed(1);
	}

	private void showUpdate() {
		if (closed() || updating || requiredUpdate == null) return;
		// A fresh dialog is built only when none is showing, so repeated calls never stack
		// dialogs.
		if (updateDialog == null || !updateDialog.isShowing()) newUpdateDialog();
	}

	private void newUpdateDialog() {
		updateDialog = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.update_dialog_title, activity.getString(R.string.app_name)))
				.setMessage("В RuStore доступна новая версия. Установите её, чтобы продолжить.")
				.setPositiveButton("Обновить", null)
				.setCancelable(false)
				.create();
		updateDialog.show();
		updateDialog.setCanceledOnTouchOutside(false);
		// The listener is set after show because the button exists only then; replacing the
		// builder's default handler keeps the dialog open after a tap.
		updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> startUpdate());
	}

	private void startUpdate() {
		updating = true;
		// Disabling the button stops repeat taps while the update info is fetched again.
		updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		updates.getAppUpdateInfo()
				.addOnSuccessListener(info -> activity.runOnUiThread(() -> {
					if (closed()) return;
					// Info is fetched again before starting; no update clears the requirement,
					// while any other state that cannot be started shows the dialog again.
					if (!available(info)) {
						updating = false;
						if (info.getUpdateAvailability() == 1) {
							requiredUpdate = null;
							updateDialog.dismiss();
						} else {
							retryUpdate();
						}
						return;
					}
					// The dialog is hidden rather than dismissed while the SDK flow runs; whatever
					// the outcome, retryUpdate replaces it if the update is still required.
					updateDialog.hide();
					updates.startUpdateFlow(info, IMMEDIATE)
							.addOnSuccessListener(ignored -> activity.runOnUiThread(this::retryUpdate))
							.addOnFailureListener(error -> activity.runOnUiThread(this::retryUpdate));
				}))
				.addOnFailureListener(error -> activity.runOnUiThread(this::retryUpdate));
	}

	private void retryUpdate() {
		updating = false;
		if (closed()) return;
		if (updateDialog != null) updateDialog.dismiss();
		// requiredUpdate stays set here, so a fresh dialog appears and the app stays blocked until
		// a check reports no update.
		showUpdate();
	}

	private void finishPayment(String message) {
		// paying is cleared even after the activity closes, so the flag never stays stuck; only
		// the toast and the redraw are skipped.
		paying = false;
		if (closed()) return;
		if (message != null) toast(message);
		redraw.run();
	}

	private RuStorePayClient client() {
		return RuStorePayClient.Companion.getInstance();
	}

	private SdkTheme theme() {
		// Picks the SDK theme that matches the app's current dark or light style.
		return AppStyle.resolve(activity).dark() ? SdkTheme.DARK : SdkTheme.LIGHT;
	}

	private boolean closed() {
		return activity.isFinishing() || activity.isDestroyed();
	}

	private void toast(String text) {
		if (!closed()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}
}
