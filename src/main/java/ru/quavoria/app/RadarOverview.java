package ru.quavoria.app;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Coarse city borders and ring roads the radar shows when zoomed out. */
final class RadarOverview {
    /** Closed outlines as flat latitude, longitude lists. */
    final List<double[]> borders;
    final List<double[]> rings;

    private RadarOverview(List<double[]> borders, List<double[]> rings) {
        this.borders = borders;
        this.rings = rings;
    }

    static RadarOverview load(Context context) throws IOException {
        try (InputStream input = context.getAssets().open("radar/overview.json")) {
            // Each city is [id, border, [ring road, …]].
            JSONArray cities = new JSONObject(RadarSnapshot.readText(input)).getJSONArray("cities");
            List<double[]> borders = new ArrayList<>();
            List<double[]> rings = new ArrayList<>();
            for (int index = 0; index < cities.length(); index++) {
                JSONArray city = cities.getJSONArray(index);
                borders.add(points(city.getJSONArray(1)));
                JSONArray roads = city.getJSONArray(2);
                for (int road = 0; road < roads.length(); road++) rings.add(points(roads.getJSONArray(road)));
            }
            return new RadarOverview(List.copyOf(borders), List.copyOf(rings));
        } catch (JSONException error) {
            throw new IOException("Обзорная карта повреждена", error);
        }
    }

    private static double[] points(JSONArray source) throws JSONException {
        double[] points = new double[source.length()];
        for (int index = 0; index < points.length; index++) points[index] = source.getDouble(index);
        return points;
    }
}
