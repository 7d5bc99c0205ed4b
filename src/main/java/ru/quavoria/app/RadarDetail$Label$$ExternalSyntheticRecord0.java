package ru.quavoria.app;

import java.util.Objects;

public final class RadarDetail$Label$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int hashFields(int i, float f, float f2, Object obj) {
        // Folds kind, x, y and text in that order with multiplier 31. A null text contributes 0.
        return ((i * 31 + Float.hashCode(f)) * 31 + Float.hashCode(f2)) * 31 + Objects.hashCode(obj);
    }
}
