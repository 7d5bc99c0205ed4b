package ru.quavoria.app;

import android.content.Context;

import java.io.IOException;

final class RadarOverview {
    static RadarOverview load(Context context) throws IOException {
        throw new IOException("missing");
    }
}
