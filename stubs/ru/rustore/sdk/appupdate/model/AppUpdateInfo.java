/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.appupdate.model;

public final class AppUpdateInfo {
    private final String packageName;
    private final int updateAvailability;
    private final int allowedType;

    /** Availability 1: no update; 2: an update that allows type allowedType (1: immediate). */
    public AppUpdateInfo(String packageName, int updateAvailability, int allowedType) {
        this.packageName = packageName;
        this.updateAvailability = updateAvailability;
        this.allowedType = allowedType;
    }

    public String getPackageName() { return packageName; }
    public int getUpdateAvailability() { return updateAvailability; }
    public boolean isUpdateTypeAllowed(int type) { return updateAvailability == 2 && type == allowedType; }
}
