/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.appupdate.manager;

import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;
import ru.rustore.sdk.core.tasks.Task;

/** Reports no update (availability 1) unless a test set one with setUpdate. */
public final class RuStoreAppUpdateManager {
    private static AppUpdateInfo update;
    private static int flows;
    private final String packageName;

    public RuStoreAppUpdateManager(String packageName) { this.packageName = packageName; }

    /** For tests: the answer of later checks; null for "no update". */
    public static void setUpdate(AppUpdateInfo info) { update = info; }

    /** For tests: how many update flows were started. */
    public static int flows() { return flows; }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Task.success(update != null ? update : new AppUpdateInfo(packageName, 1, 0));
    }

    public Task<Integer> startUpdateFlow(AppUpdateInfo info, AppUpdateOptions options) {
        flows++;
        return Task.success(-1);
    }
}
