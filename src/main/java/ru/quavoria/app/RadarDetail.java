/*
 * Reads a binary asset of gzip-compressed tiles into a map keyed by column and row. On each draw
 * call it decompresses only the tiles that overlap the visible rectangle and keeps the decoded
 * ones in an LRU cache. A decoded tile holds one Path per drawable layer and a list of labels,
 * each placed on its feature's longest segment inside the tile. draw fills and strokes the layers
 * in a fixed order, clipped to the tile square, then appends the labels that suit the current
 * scale to the caller's list. load must run first, and draw leaves the caller's Paint with its
 * style, colour and stroke width changed.
 */
package ru.quavoria.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

/**
 * Детальная подложка радара: зелень, вода, здания и улицы, упакованные
 * по тайлам и распаковываемые при отрисовке; в кэше держится до 36 тайлов.
 */
final class RadarDetail {

    /**
     * Tile side in the same units as the view rectangle and the encoded points; tile (c, r) spans
     * [c*2000, (c+1)*2000) on each axis.
     */
    private static final int TILE = 2000;
    /**
     * Layer codes as read from each record's first byte; codes up to LANE get a Path, while higher
     * codes only yield labels.
     */
    private static final int WATER = 2;
    private static final int BUILDING = 3;
    private static final int GREEN = 1;
    private static final int STREET = 4;
    private static final int ARTERIAL = 5;
    private static final int LANE = 6;
    private static final int PLACE = 7;
    private static final int METRO = 8;
    /**
     * Scale thresholds: below 3 nothing is drawn, from 6 lanes and most labels appear, and from 16
     * buildings and the remaining labels appear.
     */
    private static final float DISTRICT_SCALE = 3f;
    private static final float STREET_SCALE = 6f;
    private static final float BLOCK_SCALE = 16f;

    /**
     * Still-compressed bytes per tile key, filled once by load and only read afterwards.
     */
    private final Map<Integer, byte[]> data;
    private final LruCache<Integer, Tile> cache = new LruCache<>(36);

    private RadarDetail(Map<Integer, byte[]> data) {
        this.data = data;
    }

    static RadarDetail load(Context context) throws IOException {
        Map<Integer, byte[]> data;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                context.getAssets().open("radar/moscow-detail.bin")))) {
            if (input.readInt() != 0x564D4432) {
                throw new IOException("Неизвестный формат уличной карты");
            }
            // Each entry is a signed 16-bit column, a signed 16-bit row, a 32-bit length and then
            // that many gzip bytes; a truncated stream ends in an EOFException.
            int count = input.readInt();
            data = new HashMap<>(count);
            for (int index = 0; index < count; index++) {
                int column = input.readShort();
                int row = input.readShort();
                byte[] packed = new byte[input.readInt()];
                input.readFully(packed);
                data.put(key(column, row), packed);
            }
        }
        return new RadarDetail(data);
    }

    void draw(Canvas canvas, Paint paint, RectF view, float scale,
              float unit, List<Label> labels) {
        // Below district scale the whole layer is skipped, so no tile is decoded.
        if (scale < DISTRICT_SCALE) return;
        // Math.floor rather than a cast sends negative coordinates to the tile on their left: left
        // -1 gives column -1, where a cast would give 0. For example, left 3500 and right 6100
        // cover columns 1 to 3.
        int firstColumn = (int) Math.floor(view.left / TILE);
        int lastColumn = (int) Math.floor(view.right / TILE);
        int firstRow = (int) Math.floor(view.top / TILE);
        int lastRow = (int) Math.floor(view.bottom / TILE);
        for (int column = firstColumn; column <= lastColumn; column++) {
            for (int row = firstRow; row <= lastRow; row++) {
                Tile tile = tileAt(key(column, row), column, row);
                if (tile == null) continue;

                // The clip keeps geometry that runs past the tile edge from painting over
                // neighbours; restore must come before the next tile.
                canvas.save();
                canvas.clipRect(column * TILE, row * TILE,
                        (column + 1) * TILE, (row + 1) * TILE);
                // Order matters: fills go first so strokes stay on top, and arterials are stroked
                // last and widest over streets and lanes.
                paint.setStyle(Paint.Style.FILL);
                drawPath(canvas, paint, tile, GREEN, 0x66285438);
                drawPath(canvas, paint, tile, WATER, 0xFF31566C);
                if (scale >= BLOCK_SCALE) {
                    drawPath(canvas, paint, tile, BUILDING, 0xFF43514D);
                }
                paint.setStyle(Paint.Style.STROKE);
                if (scale >= STREET_SCALE) {
                    // Stroke widths derive from unit: lanes 0.7, streets 1 and arterials 1.35
                    // times unit.
                    paint.setStrokeWidth(unit * .7f);
                    drawPath(canvas, paint, tile, LANE, 0xFF465750);
                }
                paint.setStrokeWidth(unit);
                drawPath(canvas, paint, tile, STREET, 0xFF5D6C64);
                paint.setStrokeWidth(unit * 1.35f);
                drawPath(canvas, paint, tile, ARTERIAL, 0xFF829085);
                canvas.restore();

                // Labels are filtered on every call by scale and by the view rectangle, and tileAt
                // only creates labels positioned inside their own tile.
                for (Label label : tile.labels) {
                    if (label.visible(scale) && view.contains(label.x, label.y)) {
                        labels.add(label);
                    }
                }
            }
        }
    }

    /**
     * Layers that have no records in a tile stay null and are skipped.
     */
    private static void drawPath(Canvas canvas, Paint paint, Tile tile,
                                 int layer, int color) {
        Path path = tile.paths[layer];
        if (path == null) return;
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    /**
     * Returns the cached tile, or decodes it and caches it. It returns null when the key has no
     * data or gunzip fails, and a null result is not cached, so that key is decoded again on every
     * later call.
     */
    private Tile tileAt(int key, int column, int row) {
        Tile tile = cache.get(key);
        if (tile != null) return tile;
        byte[] packed = data.get(key);
        if (packed == null) return null;

        byte[] unpacked;
        try (GZIPInputStream input = new GZIPInputStream(
                new ByteArrayInputStream(packed))) {
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                unpacked = output.toByteArray();
            }
        } catch (IOException corrupted) {
            return null;
        }

        // Big-endian record layout: a layer byte, an unsigned 16-bit point count, that many x/y
        // int pairs, a text length byte and that many UTF-8 bytes. The first point is read even
        // when the count is 0.
        ByteBuffer values = ByteBuffer.wrap(unpacked);
        Path[] paths = new Path[LANE + 1];
        List<Label> labels = new ArrayList<>();
        while (values.hasRemaining()) {
            int layer = values.get() & 0xff;
            int points = values.getShort() & 0xffff;
            Path path = null;
            // PLACE and METRO records add no geometry; their points are still consumed and only
            // position the label.
            if (layer <= LANE) {
                if (paths[layer] == null) paths[layer] = new Path();
                path = paths[layer];
            }
            int firstX = values.getInt();
            int firstY = values.getInt();
            if (path != null) path.moveTo(firstX, firstY);
            int previousX = firstX;
            int previousY = firstY;
            float labelX = firstX;
            float labelY = firstY;
            // The label goes at the midpoint of the longest segment whose midpoint is inside this
            // tile, with span measured as |dx|+|dy|. For example, segments (0,0)-(10,0) and
            // (10,0)-(10,30) give spans 10 and 30, so the label sits at (10,15); with no such
            // segment the first point is used.
            int bestSpan = -1;
            for (int index = 1; index < points; index++) {
                int x = values.getInt();
                int y = values.getInt();
                if (path != null) path.lineTo(x, y);
                float midpointX = (previousX + x) * .5f;
                float midpointY = (previousY + y) * .5f;
                int span = Math.abs(previousX - x) + Math.abs(previousY - y);
                if (span > bestSpan && inTile(midpointX, midpointY, column, row)) {
                    labelX = midpointX;
                    labelY = midpointY;
                    bestSpan = span;
                }
                previousX = x;
                previousY = y;
            }
            // Green, water and building outlines are closed for filling, while street-type layers
            // stay open polylines.
            if (path != null && layer <= BUILDING) path.close();

            int textSize = values.get() & 0xff;
            // The label is dropped when its point falls outside this tile, for example a one-point
            // feature whose point belongs to a neighbour.
            if (textSize > 0 && inTile(labelX, labelY, column, row)) {
                String text = new String(unpacked, values.position(), textSize, StandardCharsets.UTF_8);
                labels.add(new Label(labelX, labelY, text, layer));
            }
            // The text bytes are skipped whether or not a label was built, which keeps the buffer
            // aligned on the next record.
            values.position(values.position() + textSize);
        }

        tile = new Tile(paths, labels);
        cache.put(key, tile);
        return tile;
    }

    /**
     * load and tileAt both build keys with this formula, so their keys match.
     */
    private static int key(int column, int row) {
        return column * 1000 + row;
    }

    /**
     * Bounds are half-open, so a point on a shared edge belongs to one tile only: x = 2000 falls
     * in column 1, not column 0.
     */
    private static boolean inTile(float x, float y, int column, int row) {
        return x >= column * TILE && x < (column + 1) * TILE
                && y >= row * TILE && y < (row + 1) * TILE;
    }

    private record Tile(Path[] paths, List<Label> labels) {}

    record Label(float x, float y, String text, int kind) {

        boolean station() { return kind == METRO; }

        boolean area() { return kind == PLACE || kind == GREEN || kind == WATER; }

        /**
         * PLACE labels show whenever the layer is drawn; arterial, metro, water and green labels
         * show from STREET_SCALE; all other kinds show from BLOCK_SCALE.
         */
        boolean visible(float scale) {
            return switch (kind) {
                case PLACE -> true;
                case ARTERIAL, METRO, WATER, GREEN -> scale >= STREET_SCALE;
                default -> scale >= BLOCK_SCALE;
            };
        }

        /**
         * Combines kind, x, y and text in that order with the 31-multiplier scheme, and a null
         * text hashes to 0.
         */
        static int hashFields(int kind, float x, float y, Object text) {
            return ((kind * 31 + Float.hashCode(x)) * 31 + Float.hashCode(y)) * 31 + Objects.hashCode(text);
        }
    }
}
