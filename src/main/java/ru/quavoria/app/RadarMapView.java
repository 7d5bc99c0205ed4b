package ru.quavoria.app;

import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.function.Consumer;

final class RadarMapView extends View {
    RadarMapView(Context context, Consumer<List<RadarSnapshot.Reading>> tapped) { super(context); }
    void goTo(double lat, double lon) {}
    void zoom(double factor) {}
    void update(List<RadarSnapshot.Point> points) {}
    void setOverview(RadarOverview overview) {}
    void setMoscowDetail(RadarGeometry geometry, RadarDetail detail) {}
    void setActive(boolean active) {}
    void close() {}
}
