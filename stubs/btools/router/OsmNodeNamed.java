/* Stand-in for the BRouter routing engine (not served by any registry here): a waypoint. */
package btools.router;

public final class OsmNodeNamed {
    /** Longitude and latitude in micro-degrees shifted to be positive: (lon + 180) * 1e6, (lat + 90) * 1e6. */
    public int ilon, ilat;
}
