/* Stand-in for the BRouter routing engine (not served by any registry here): the routing settings OfflineQuote sets. */
package btools.router;

public final class RoutingContext {
    /** Path of the routing profile (.brf); the lookup table lookups.dat lies beside it. */
    public String localFunction;
}
