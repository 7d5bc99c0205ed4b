package ru.quavoria.app;

final class OfflineQuote {
    static Pricing.Estimate calculate(CityStore store, CityStore.City city, Pricing.Order order) {
        return null;
    }
}
