/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.appupdate.model;

public final class AppUpdateOptions {
    private AppUpdateOptions() {}

    public static final class Builder {
        public Builder appUpdateType(int type) { return this; }
        public AppUpdateOptions build() { return new AppUpdateOptions(); }
    }
}
