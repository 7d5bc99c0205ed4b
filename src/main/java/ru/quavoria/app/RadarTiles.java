/*
 * Fetches map tiles over HTTP on three background threads and keeps decoded bitmaps in a 60-entry
 * memory cache. viewport records the visible tiles and queues a load for each one that is not
 * cached, not already queued and not in its 60-second failure back-off. Each load builds the URL
 * from a template, decodes the response body and posts the result to the main looper. There the
 * cache, queued set and failure map are updated and a redraw is requested. close stops the workers
 * and drops results already posted.
 */
package ru.quavoria.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.HttpResponseCache;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RadarTiles implements AutoCloseable {
	private static final String USER_AGENT = "QuavoRia/0.6 (Android; ru.quavoria.app)";

	private final ExecutorService loader = Executors.newFixedThreadPool(3);
	private final Handler main = new Handler(Looper.getMainLooper());
	private final LruCache<Tile, Bitmap> images = new LruCache<>(60);
	private final Set<Tile> pending = new HashSet<>();
	private final Map<Tile, Long> failed = new HashMap<>();
	private final File disk;
	private final String template;
	private final Runnable redraw;
	/**
	 * Always replaced with a new immutable set and never changed in place, so workers can read it
	 * without locking; pause empties it so queued loads skip the network.
	 */
	private volatile Set<Tile> visible = Set.of();
	private volatile boolean closed;

	RadarTiles(Context context, Runnable redraw) {
		disk = new File(context.getCacheDir(), "osm-http");
		this.redraw = redraw;
		template = context.getString(R.string.radar_tile_url);
	}

	void viewport(Set<Tile> tiles) {
		if (closed) return;
		visible = Set.copyOf(tiles);
		long now = SystemClock.uptimeMillis();
		// Drops back-off entries that have expired: a tile that failed at 10 000 ms expires at 70
		// 000 ms and is retried by the first call at or after that time.
		failed.values().removeIf(time -> time <= now);
		for (Tile tile : tiles) {
			// A false result from pending.add means the tile is already queued, so each tile has
			// at most one load in flight.
			if (images.get(tile) != null || failed.containsKey(tile) || !pending.add(tile)) continue;
			loader.execute(() -> load(tile));
		}
	}

	Bitmap get(Tile tile) {
		return images.get(tile);
	}

	private static boolean makeCache(File disk) {
		// Locks on the class because the response cache is installed for the whole process; only
		// the first successful call installs it, at 48 MiB.
		synchronized (RadarTiles.class) {
			try {
				if (HttpResponseCache.getInstalled() == null)
					HttpResponseCache.install(disk, 48L * 1024L * 1024L);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	private void load(Tile tile) {
		Bitmap result = null;
		// When false, no request is made and no back-off is recorded, so a tile that scrolled away
		// before its turn is queued again by a later viewport.
		boolean attempted = visible.contains(tile) && !closed && makeCache(disk);
		if (attempted) {
			String url = template.replace("{z}", Integer.toString(tile.zoom()))
					.replace("{x}", Integer.toString(tile.x()))
					.replace("{y}", Integer.toString(tile.y()));
			try {
				HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
				try {
					http.setInstanceFollowRedirects(false);
					http.setConnectTimeout(4500);
					http.setReadTimeout(4500);
					http.setRequestProperty("User-Agent", USER_AGENT);
					if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
						try (InputStream input = http.getInputStream()) {
							result = BitmapFactory.decodeStream(input);
						}
					}
				} finally {
					http.disconnect();
				}
			} catch (IOException ignored) {}
		}
		final Bitmap decoded = result;
		main.post(() -> {
			if (closed) return;
			pending.remove(tile);
			// A decoded bitmap is cached; otherwise only a real attempt (non-200 status, I/O error
			// or undecodable body) blocks the tile for 60 seconds.
			if (decoded != null) images.put(tile, decoded);
			else if (attempted) failed.put(tile, SystemClock.uptimeMillis() + 60_000L);
			if (decoded != null && visible.contains(tile)) redraw.run();
		});
	}

	void pause() {
		visible = Set.of();
	}

	@Override
	public void close() {
		closed = true;
		loader.shutdownNow();
		main.removeCallbacksAndMessages(null);
	}

	record Tile(int zoom, int x, int y) {
		@Override
		public int hashCode() {
			return (zoom * 31 + x) * 31 + y;
		}
	}
}
