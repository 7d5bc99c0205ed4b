/* Stand-in HTTPS server (placeholder until written): see README. */
package standin;

public final class StandInServer {
    private StandInServer() {}

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() {}

    /** Demand reports taken for city so far. */
    public static int demandReports(String city) { return 0; }
}
