/*
 * Checks Pricing.estimate's arithmetic and Pricing.parse's reading of card lines. The estimate
 * combines base, distance and time charges for the matching rates, applies multiplier and
 * surcharge, and widens the range to tens. Parsing turns card texts into a Pricing.Order, or null
 * when a required part is missing.
 */
package ru.quavoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PricingTest {
    private static Pricing.Order order(String tariff, String provider, double multiplier, int surcharge) {
        // Fixed addresses with zero in the last two fields. Only tariff, provider, multiplier and
        // surcharge vary between calls.
        return new Pricing.Order("улица Гончарова, 9", "улица Кирова, 4", tariff, provider, multiplier, surcharge, 0, 0);
    }

    @Test
    public void estimateUsesMatchingRatesWidenedToTens() {
        List<Pricing.Rate> rates = List.of(
                new Pricing.Rate("go", "econom", 100, 2, 3, 10, 5, "2999-01-01", "t"),
                new Pricing.Rate("fasten", "econom", 90, 2, 3, 10, 5, "2000-01-01", "t"),
                new Pricing.Rate("go", "comfort", 900, 0, 0, 90, 90, "2999-01-01", "t"));
        // 7 km in 20 min: time 17…27 min, go 100 + 50 + 70…120 = 220…270; fasten 10 less.
        assertEquals(new Pricing.Estimate(220, 270, 7, 20, 0, 0, false, false,
                List.of(new Pricing.ServiceRange("go", 220, 270))),
                Pricing.estimate(order("econom", "go", 1, 0), rates, 7, 20, false));
        // A surcharge is added, and 245…295 widens to 240…300.
        assertEquals(List.of(240, 300), bounds(Pricing.estimate(order("econom", "go", 1, 25), rates, 7, 20, false)));
        // Without a provider every econom rate counts, multiplied; the expired fasten rate is flagged.
        Pricing.Estimate both = Pricing.estimate(order("econom", null, 1.5, 0), rates, 7, 20, false);
        // Go is 220…270 × 1.5 = 330…405, widened to 330…410. Fasten is 210…260 × 1.5 = 315…390,
        // widened to 310…390. The overall range is the lowest lower bound and the highest upper
        // bound.
        assertEquals(List.of(310, 410), bounds(both));
        assertEquals(List.of(new Pricing.ServiceRange("go", 330, 410), new Pricing.ServiceRange("fasten", 310, 390)), both.services());
        assertEquals(true, both.oldRates());
        // No rate matches business, so the result is null instead of an empty estimate.
        assertNull(Pricing.estimate(order("business", null, 1, 0), rates, 7, 20, false));
    }

    private static List<Integer> bounds(Pricing.Estimate estimate) {
        return List.of(estimate.lower(), estimate.upper());
    }

    @Test
    public void parseReadsAddressesTariffProviderAndExtras() {
        // "Откуда:" marks the origin, and the line after "Куда" is the destination. "×1,4" with a
        // decimal comma becomes 1.4.
        assertEquals(new Pricing.Order("улица Гончарова, 9", "улица Кирова, 4", "econom", null, 1.4, 0, 0, 0),
                Pricing.parse(List.of("Эконом", "Откуда: улица Гончарова, 9", "Куда", "улица Кирова, 4", "×1,4", "Принять", "Пропустить")));
        // Without markers exactly two address lines are taken in order; Fasten alone means econom.
        assertEquals(new Pricing.Order("улица Гончарова 9", "улица Кирова 4", "econom", "fasten", 1, 50, 0, 0),
                Pricing.parse(List.of("Fasten", "улица Гончарова 9", "улица Кирова 4", "+50 ₽"), true));
        // A pickup line in metres is no address.
        assertEquals(new Pricing.Order("улица Гончарова 9", "улица Кирова 4", "econom", null, 1, 0, 2, 0),
                Pricing.parse(List.of("Эконом", "800 м · 2 мин", "улица Гончарова 9", "улица Кирова 4"), true));
        Pricing.Order go = Pricing.parse(List.of("Комфорт+", "Яндекс Go", "улица Гончарова 9", "улица Кирова 4"), true);
        // "Комфорт+" maps to comfortplus and "Яндекс Go" to the go provider.
        assertEquals(List.of("comfortplus", "go"), List.of(go.tariff(), go.provider()));
        // Multiplier and surcharge together, no tariff, or no controls without their words: no order.
        assertNull(Pricing.parse(List.of("Эконом", "улица Гончарова 9", "улица Кирова 4", "×1.2", "+50 ₽"), true));
        assertNull(Pricing.parse(List.of("улица Гончарова 9", "улица Кирова 4"), true));
        // Called without the flag, the same lines with no "Принять"/"Пропустить" give null, unlike
        // the first assertion.
        assertNull(Pricing.parse(List.of("Эконом", "улица Гончарова 9", "улица Кирова 4")));
    }
}
