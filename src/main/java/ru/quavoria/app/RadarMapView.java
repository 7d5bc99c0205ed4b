package ru.quavoria.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The radar map in Web Mercator: raster tiles, Moscow's outlines and street detail when zoomed in,
 * the city overview when zoomed out, and one marker per reading point on top.
 */
final class RadarMapView extends View {
    /** The zoom goTo shows a city at. */
    static final double CITY_ZOOM = 11;
    /** Below this zoom the overview replaces Moscow's outlines. */
    private static final double OVERVIEW_ZOOM = 10;
    private static final double MIN_ZOOM = 3;
    private static final double MAX_ZOOM = 19;

    private final Consumer<List<RadarSnapshot.Reading>> tapped;
    private final AppStyle style;
    private final RadarTiles tiles;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Tiles get a paint of their own, so the faded markers' alpha never reaches them. */
    private final Paint image = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;
    /** Screen size of a 256-pixel tile at a whole zoom. */
    private final float tileSize;
    private List<RadarSnapshot.Point> points = List.of();
    private RadarOverview overview;
    private RadarGeometry geometry;
    private RadarDetail detail;
    /** The centre in Mercator units, 0 to 1 across the world from west and from north. */
    private double centerX = .5;
    private double centerY = .5;
    private double zoom = CITY_ZOOM;
    private boolean active;

    RadarMapView(Context context, Consumer<List<RadarSnapshot.Reading>> tapped) {
        super(context);
        this.tapped = tapped;
        style = AppStyle.resolve(context);
        tiles = new RadarTiles(context, this::invalidate);
        tileSize = 256 * getResources().getDisplayMetrics().density;
        text.setTextAlign(Paint.Align.CENTER);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor());
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onScroll(MotionEvent first, MotionEvent event, float dx, float dy) {
                if (pinch.isInProgress()) return false;
                double world = world();
                centerX += dx / world;
                centerY = Math.max(0, Math.min(1, centerY + dy / world));
                changed();
                return true;
            }

            @Override public boolean onSingleTapUp(MotionEvent event) {
                tap(event.getX(), event.getY());
                return true;
            }
        });
        // Without double-tap detection, a quick second tap on a nearby marker counts as its own tap.
        gestures.setOnDoubleTapListener(null);
    }

    void goTo(double lat, double lon) {
        centerX = (lon + 180) / 360;
        centerY = mercatorY(lat);
        zoom = CITY_ZOOM;
        changed();
    }

    void zoom(double factor) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom + Math.log(factor) / Math.log(2)));
        changed();
    }

    void update(List<RadarSnapshot.Point> points) {
        this.points = List.copyOf(points);
        invalidate();
    }

    void setOverview(RadarOverview overview) {
        this.overview = overview;
        invalidate();
    }

    void setMoscowDetail(RadarGeometry geometry, RadarDetail detail) {
        this.geometry = geometry;
        this.detail = detail;
        invalidate();
    }

    void setActive(boolean active) {
        this.active = active;
        if (active) changed();
        else tiles.pause();
    }

    void close() {
        tiles.close();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        changed();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    /** Asks for the tiles now in view, while shown, and redraws. */
    private void changed() {
        if (active) {
            Set<RadarTiles.Tile> visible = new HashSet<>();
            eachTile((tile, place) -> visible.add(tile));
            tiles.viewport(visible);
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        eachTile((tile, place) -> {
            Bitmap bitmap = tiles.get(tile);
            if (bitmap != null) canvas.drawBitmap(bitmap, null, place, image);
        });
        if (zoom < OVERVIEW_ZOOM) drawOverview(canvas);
        else if (geometry != null) drawMoscow(canvas);
        drawMarkers(canvas);
    }

    /** Each tile in view at the tile zoom nearest the map's, with its place on screen. */
    private void eachTile(BiConsumer<RadarTiles.Tile, RectF> action) {
        int level = (int) Math.round(zoom);
        int count = 1 << level;
        double span = world() / count;
        double left = getWidth() / 2.0 - centerX * world();
        double top = getHeight() / 2.0 - centerY * world();
        for (int x = (int) Math.floor(-left / span); left + x * span < getWidth(); x++) {
            for (int y = Math.max(0, (int) Math.floor(-top / span));
                 y < count && top + y * span < getHeight(); y++) {
                // Columns repeat around the world, so x is wrapped into the tile grid.
                action.accept(new RadarTiles.Tile(level, Math.floorMod(x, count), y), new RectF(
                        (float) (left + x * span), (float) (top + y * span),
                        (float) (left + (x + 1) * span), (float) (top + (y + 1) * span)));
            }
        }
    }

    private void drawOverview(Canvas canvas) {
        if (overview == null) return;
        paint.setStyle(Paint.Style.STROKE);
        outline(canvas, overview.borders, style.soft(), QuoteView.dp(getContext(), 1.5F));
        outline(canvas, overview.rings, style.ink(), QuoteView.dp(getContext(), 2));
    }

    private void outline(Canvas canvas, List<double[]> lines, int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        for (double[] line : lines) {
            Path path = new Path();
            for (int index = 0; index < line.length; index += 2) {
                float x = screenX(line[index + 1]);
                float y = screenY(line[index]);
                if (index == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    private void drawMoscow(Canvas canvas) {
        Matrix units = units();
        float pixels = units.mapRadius(1);
        float dp = getResources().getDisplayMetrics().density;
        List<RadarDetail.Label> labels = new ArrayList<>();
        canvas.save();
        canvas.concat(units);
        if (detail != null) {
            // The detail's scale is this zoom measured against the one where focus fills the view.
            RectF focus = geometry.focus;
            float fill = Math.min(getWidth() / focus.width(), getHeight() / focus.height());
            RectF view = new RectF(0, 0, getWidth(), getHeight());
            Matrix inverse = new Matrix();
            units.invert(inverse);
            inverse.mapRect(view);
            detail.draw(canvas, paint, view, pixels / fill, 1.5F * dp / pixels, labels);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp / pixels);
        paint.setColor(style.soft());
        for (RadarGeometry.District district : geometry.districts) {
            canvas.drawPath(district.path(), paint);
        }
        stroke(canvas, geometry.rivers, style.route(), 2.5F * dp / pixels);
        stroke(canvas, geometry.roads, style.line(), 2 * dp / pixels);
        stroke(canvas, geometry.primary, style.soft(), 3 * dp / pixels);
        canvas.restore();

        text.setTextSize(11 * dp);
        for (RadarDetail.Label label : labels) {
            float[] at = {label.x(), label.y()};
            units.mapPoints(at);
            text.setColor(label.station() ? style.route() : label.area() ? style.soft() : style.ink());
            text.setTypeface(label.station() ? Typeface.DEFAULT_BOLD
                    : Typeface.create(Typeface.DEFAULT, label.area() ? Typeface.ITALIC : Typeface.NORMAL));
            canvas.drawText(label.text(), at[0], at[1], text);
        }
    }

    private void stroke(Canvas canvas, Path path, int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawPath(path, paint);
    }

    private void drawMarkers(Canvas canvas) {
        Instant now = Instant.now();
        float radius = QuoteView.dp(getContext(), 13);
        for (RadarSnapshot.Point point : points) {
            RadarSnapshot.Reading reading = point.reading();
            RectF place = marker(point);
            int alpha = reading.fresh(now) ? 255 : 110;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(reading.elevated() ? style.green() : style.paper());
            paint.setAlpha(alpha);
            canvas.drawRoundRect(place, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(QuoteView.dp(getContext(), 1));
            paint.setColor(style.line());
            paint.setAlpha(alpha);
            canvas.drawRoundRect(place, radius, radius, paint);
            text.setColor(reading.elevated() ? style.paper() : style.ink());
            text.setAlpha(alpha);
            canvas.drawText(reading.label(), place.centerX(),
                    place.centerY() - (text.ascent() + text.descent()) / 2, text);
        }
    }

    /** The marker's pill, centred on its point; also sets the marker text style. */
    private RectF marker(RadarSnapshot.Point point) {
        text.setTextSize(QuoteView.dp(getContext(), 13));
        text.setTypeface(Typeface.DEFAULT_BOLD);
        float x = screenX(point.position().lon());
        float y = screenY(point.position().lat());
        float half = text.measureText(point.reading().label()) / 2 + QuoteView.dp(getContext(), 9);
        float height = QuoteView.dp(getContext(), 13);
        return new RectF(x - half, y - height, x + half, y + height);
    }

    /**
     * The topmost marker under the tap, or else the district under it while the outlines show,
     * gives the spot whose readings are handed on.
     */
    private void tap(float x, float y) {
        for (int index = points.size() - 1; index >= 0; index--) {
            if (marker(points.get(index)).contains(x, y)) {
                handOn(points.get(index).position());
                return;
            }
        }
        if (geometry == null || zoom < OVERVIEW_ZOOM) return;
        float[] at = {x, y};
        Matrix inverse = new Matrix();
        units().invert(inverse);
        inverse.mapPoints(at);
        for (RadarGeometry.District district : geometry.districts) {
            if (district.hitArea().contains((int) at[0], (int) at[1])) {
                handOn(RadarSnapshot.Position.ofMapUnits(district.anchor().x, district.anchor().y));
                return;
            }
        }
    }

    private void handOn(RadarSnapshot.Position spot) {
        List<RadarSnapshot.Reading> readings = new ArrayList<>();
        for (RadarSnapshot.Point point : points) {
            if (point.position().equals(spot)) readings.add(point.reading());
        }
        if (!readings.isEmpty()) tapped.accept(readings);
    }

    /** Map units to screen: over Moscow the corners of the geometry's bounds place them. */
    private Matrix units() {
        RectF bounds = geometry.bounds;
        RadarSnapshot.Position topLeft = RadarSnapshot.Position.ofMapUnits(bounds.left, bounds.top);
        RadarSnapshot.Position bottomRight =
                RadarSnapshot.Position.ofMapUnits(bounds.right, bounds.bottom);
        RectF screen = new RectF(screenX(topLeft.lon()), screenY(topLeft.lat()),
                screenX(bottomRight.lon()), screenY(bottomRight.lat()));
        Matrix matrix = new Matrix();
        matrix.setRectToRect(bounds, screen, Matrix.ScaleToFit.FILL);
        return matrix;
    }

    private double world() {
        return tileSize * Math.pow(2, zoom);
    }

    private float screenX(double lon) {
        return (float) (getWidth() / 2.0 + ((lon + 180) / 360 - centerX) * world());
    }

    private float screenY(double lat) {
        return (float) (getHeight() / 2.0 + (mercatorY(lat) - centerY) * world());
    }

    private static double mercatorY(double lat) {
        double radians = Math.toRadians(lat);
        return .5 - Math.log(Math.tan(Math.PI / 4 + radians / 2)) / (2 * Math.PI);
    }
}
