/*
 * Parses a JSON asset into radar shapes: two rectangles, three open polyline paths and a list of
 * closed district outlines. Each district also gets a Region for hit testing, made by clipping its
 * path to the bounds widened by one unit, and an anchor point inside that region for its name. All
 * fields are set once in the constructor, which only load calls, and the district list and id set
 * are unmodifiable copies.
 */
package ru.quavoria.app;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Контуры дорог, рек и округов для радара. */
final class RadarGeometry {

    /**
     * Rectangles are read as integer [left, top, right, bottom]; a missing or non-numeric entry
     * makes load fail with an IOException.
     */
    final RectF bounds;
    final RectF focus;
    final Path roads;
    final Path primary;
    final Path rivers;
    final List<District> districts;
    final Set<String> ids;

    private RadarGeometry(JSONObject source) throws JSONException {
        bounds = rect(source.getJSONArray("bounds"));
        focus = rect(source.getJSONArray("focus"));
        roads = path(source.getJSONArray("roads"), false);
        primary = path(source.getJSONArray("primary"), false);
        rivers = path(source.getJSONArray("rivers"), false);
        JSONArray features = source.getJSONArray("districts");
        // The bounds grown by one unit on each side, so outlines lying on the edge still get hit
        // area; setPath cuts the Region to this clip, while the drawn path keeps its full extent.
        Region clip = new Region((int) bounds.left - 1, (int) bounds.top - 1,
                (int) bounds.right + 1, (int) bounds.bottom + 1);
        List<District> result = new ArrayList<>();
        Set<String> found = new HashSet<>();
        // Each feature is [id, name, rings]; a duplicate id still adds its own District, but the
        // id set holds it once.
        for (int index = 0; index < features.length(); index++) {
            JSONArray feature = features.getJSONArray(index);
            Path path = path(feature.getJSONArray(2), true);
            Region hitArea = new Region();
            hitArea.setPath(path, clip);
            String id = feature.getString(0);
            result.add(new District(id, feature.getString(1), path, hitArea, interiorPoint(hitArea)));
            found.add(id);
        }
        districts = List.copyOf(result);
        ids = Set.copyOf(found);
    }

    /**
     * Точка для подписи внутри области: центр рамки, а если он снаружи —
     * ближайшая к центру точка сетки 9×9, попавшая внутрь области.
     */
    private static Point interiorPoint(Region region) {
        // Example: for bounds 0..100 the grid points sit at 10, 20, …, 90 on each axis. The inside
        // point nearest the centre 50,50 by |dx|+|dy| wins, and ties go to the earlier one in row
        // order. If no grid point is inside, the outside centre is returned.
        Rect rect = region.getBounds();
        Point center = new Point(rect.centerX(), rect.centerY());
        if (region.contains(center.x, center.y)) return center;

        Point best = new Point(center);
        int distance = Integer.MAX_VALUE;
        for (int row = 1; row < 10; row++) {
            for (int column = 1; column < 10; column++) {
                int x = rect.left + rect.width() * column / 10;
                int y = rect.top + rect.height() * row / 10;
                int remoteness = Math.abs(x - center.x) + Math.abs(y - center.y);
                if (remoteness < distance && region.contains(x, y)) {
                    distance = remoteness;
                    best.set(x, y);
                }
            }
        }
        return best;
    }

    static RadarGeometry load(Context context) throws IOException {
        // The whole file is buffered because JSONObject parses a String, and any JSONException is
        // rethrown as an IOException with the cause attached.
        try (InputStream input = context.getAssets().open("radar/moscow.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
            return new RadarGeometry(new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)));
        } catch (JSONException error) {
            throw new IOException("Геометрия карты повреждена", error);
        }
    }

    private static RectF rect(JSONArray source) throws JSONException {
        return new RectF(source.getInt(0), source.getInt(1), source.getInt(2), source.getInt(3));
    }

    /**
     * Each ring is a flat [x0, y0, x1, y1, …] array, and rings with fewer than four numbers are
     * skipped. An odd count throws a JSONException on the last x. EVEN_ODD fill lets inner rings
     * cut holes in a district.
     */
    private static Path path(JSONArray source, boolean closed) throws JSONException {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        for (int ring = 0; ring < source.length(); ring++) {
            JSONArray points = source.getJSONArray(ring);
            if (points.length() < 4) continue;
            path.moveTo(points.getInt(0), points.getInt(1));
            for (int index = 2; index < points.length(); index += 2) {
                path.lineTo(points.getInt(index), points.getInt(index + 1));
            }
            if (closed) path.close();
        }
        return path;
    }

    record District(String id, String name, Path path, Region hitArea, Point anchor) {
        /**
         * Hashes id, name, path, hitArea and anchor in that order with the 31-multiplier scheme,
         * and null fields count as 0.
         */
        static int hashFields(Object id, Object name, Object path, Object hitArea, Object anchor) {
            return (((Objects.hashCode(id) * 31 + Objects.hashCode(name)) * 31 + Objects.hashCode(path)) * 31
                    + Objects.hashCode(hitArea)) * 31 + Objects.hashCode(anchor);
        }
    }

}
