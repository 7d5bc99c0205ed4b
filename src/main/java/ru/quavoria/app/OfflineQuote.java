package ru.quavoria.app;

import java.io.IOException;
import java.util.List;

import btools.router.OsmNodeNamed;
import btools.router.OsmTrack;
import btools.router.RoutingContext;
import btools.router.RoutingEngine;

/** Prices an order from the city's addresses and tariffs with a route found on the device. */
final class OfflineQuote {
    static Pricing.Estimate calculate(CityStore store, CityStore.City city, Pricing.Order order) throws IOException {
        CityStore.Index index = store.index(city);
        CityStore.Point from = index.find(order.from()), to = index.find(order.to());
        if (from == null || to == null) return null;
        RoutingContext context = new RoutingContext();
        context.localFunction = store.profile().getPath();
        RoutingEngine engine = new RoutingEngine(null, null, store.tileDirectory(), List.of(node(from), node(to)), context);
        engine.doRun(0);
        OsmTrack track = engine.getFoundTrack();
        if (engine.getErrorMessage() != null || track == null) throw new IOException(engine.getErrorMessage());
        // These minutes come from the engine's average speed, not from learned trips.
        return Pricing.estimate(order, index.rates(), track.distance / 1000.0, track.getTotalSeconds() / 60.0, false);
    }

    /** The engine takes coordinates as positive micro-degrees: (lon + 180) and (lat + 90) times a million. */
    private static OsmNodeNamed node(CityStore.Point point) {
        OsmNodeNamed node = new OsmNodeNamed();
        node.ilon = (int) Math.round((point.lon() + 180) * 1e6);
        node.ilat = (int) Math.round((point.lat() + 90) * 1e6);
        return node;
    }
}
