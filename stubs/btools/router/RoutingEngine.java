/*
 * Stand-in for the BRouter routing engine (not served by any registry here). It checks the inputs
 * the engine needs (profile, lookups.dat beside it, the rd5 segment file of each waypoint's 5° tile)
 * and, instead of routing over the road graph, takes the great-circle distance between the first
 * and last waypoint times a fixed road factor, driven at a fixed average urban speed.
 */
package btools.router;

import java.io.File;
import java.util.List;

public final class RoutingEngine {
    static final double ROAD_FACTOR = 1.3, SPEED_KMH = 24;
    private final File segmentDir;
    private final List<OsmNodeNamed> waypoints;
    private final RoutingContext context;
    private String error;
    private OsmTrack track;

    public RoutingEngine(String outfileBase, String logfileBase, File segmentDir,
                         List<OsmNodeNamed> waypoints, RoutingContext context) {
        this.segmentDir = segmentDir;
        this.waypoints = waypoints;
        this.context = context;
    }

    public void doRun(long maxRunningTime) {
        File profile = context.localFunction == null ? null : new File(context.localFunction);
        if (profile == null || !profile.isFile()) { error = "profile not found: " + context.localFunction; return; }
        if (!new File(profile.getParentFile(), "lookups.dat").isFile()) { error = "lookups.dat not found beside the profile"; return; }
        if (waypoints.size() < 2) { error = "at least two waypoints are needed"; return; }
        for (OsmNodeNamed node : waypoints) {
            File tile = new File(segmentDir, tile(node));
            if (!tile.isFile()) { error = "segment file not found: " + tile.getName(); return; }
        }
        OsmNodeNamed from = waypoints.get(0), to = waypoints.get(waypoints.size() - 1);
        double lat1 = Math.toRadians(from.ilat / 1e6 - 90), lat2 = Math.toRadians(to.ilat / 1e6 - 90);
        double dLat = lat2 - lat1, dLon = Math.toRadians((to.ilon - from.ilon) / 1e6);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        double metres = 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h))) * ROAD_FACTOR;
        track = new OsmTrack((int) Math.round(metres), (int) Math.round(metres / (SPEED_KMH / 3.6)));
    }

    public String getErrorMessage() {
        return error;
    }

    public OsmTrack getFoundTrack() {
        return track;
    }

    /** Segment files cover 5° squares named by their south-west corner, e.g. E45_N50.rd5. */
    private static String tile(OsmNodeNamed node) {
        int lon = (int) Math.floor((node.ilon / 1e6 - 180) / 5) * 5, lat = (int) Math.floor((node.ilat / 1e6 - 90) / 5) * 5;
        return (lon >= 0 ? "E" : "W") + Math.abs(lon) + "_" + (lat >= 0 ? "N" : "S") + Math.abs(lat) + ".rd5";
    }
}
