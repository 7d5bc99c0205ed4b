/* Stand-in for the BRouter routing engine (not served by any registry here): a found route. */
package btools.router;

public final class OsmTrack {
    /** Length in metres. */
    public int distance;
    private final int seconds;

    OsmTrack(int distance, int seconds) {
        this.distance = distance;
        this.seconds = seconds;
    }

    public int getTotalSeconds() {
        return seconds;
    }
}
