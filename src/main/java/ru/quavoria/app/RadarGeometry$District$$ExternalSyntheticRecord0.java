package ru.quavoria.app;

import java.util.Objects;

public final class RadarGeometry$District$$ExternalSyntheticRecord0 {
    /**
     * Combines the five values in order with multiplier 31. Each null contributes 0.
     */
    public static /* synthetic */ int hashFields(Object obj, Object obj2, Object obj3, Object obj4, Object obj5) {
        return (((Objects.hashCode(obj) * 31 + Objects.hashCode(obj2)) * 31 + Objects.hashCode(obj3)) * 31
                + Objects.hashCode(obj4)) * 31 + Objects.hashCode(obj5);
    }
}
