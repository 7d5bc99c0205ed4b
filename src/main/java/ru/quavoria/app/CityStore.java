package ru.quavoria.app;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class CityStore {
    interface Progress { void report(String message); }
    private static final long MAX_TILE = 130L << 20, MAX_INDEX = 25L << 20;
    private static final String ROUTING_URL = "https://brouter.de/brouter/segments4/";
    private final Context context; private final File router, tiles, importedRoot; private String cachedId; private Index cachedIndex;
    CityStore(Context context) { this.context = context.getApplicationContext(); router = new File(context.getFilesDir(), "router"); tiles = new File(router, "segments"); importedRoot = new File(context.getFilesDir(), "cities"); }

    List<City> cities() throws IOException {
        Map<String, City> result = new LinkedHashMap<>();
        try (BufferedReader r = reader(context.getAssets().open("catalog.tsv"))) {
            String line; while ((line = r.readLine()) != null) { if (line.trim().isEmpty()) continue; City c = parseCity(line, null); result.put(c.id, c); }
        }
        File[] children = importedRoot.listFiles(File::isDirectory);
        if (children != null) for (File directory : children) {
            File manifest = new File(directory, "city.tsv");
            // Dot-prefixed folders are skipped so a staging folder from an import in progress is
            // never listed.
            if (directory.getName().startsWith(".") || !manifest.isFile()) continue;
            // An installed copy with a catalog id replaces that entry but keeps its place in the
            // list, because LinkedHashMap keeps insertion order.
            try (BufferedReader r = reader(new FileInputStream(manifest))) { City c = parseCity(r.readLine(), directory); result.put(c.id, c); }
            catch (IOException | IllegalArgumentException error) { /* Ignore a corrupt installed copy; the original city remains. */ }
        }
        return new ArrayList<>(result.values());
    }

    City findCity(String id) throws IOException { for (City c : cities()) if (c.id.equals(id)) return c; return null; }

    synchronized Index index(City city) throws IOException {
        // The cache is keyed by id only, so callers that load a different copy under the same id
        // must clear cachedId first.
        if (city.id.equals(cachedId) && cachedIndex != null) return cachedIndex;
        Map<String, Point> addresses = new HashMap<>(); Set<String> ambiguous = new HashSet<>();
        try (InputStream raw = city.imported == null
                ? context.getAssets().open("cities/" + city.id + ".tsv.gz")
                : new FileInputStream(new File(city.imported, "addresses.tsv.gz")); BufferedReader r = reader(new GZIPInputStream(raw))) {
            String line; while ((line = r.readLine()) != null) {
                if (addresses.size() > 750000) throw new IOException("Слишком большой адресный пакет");
                String[] p = line.split("\\t"); if (p.length != 4) continue; String k = key(p[0], p[1]); if (ambiguous.contains(k)) continue;
                // Coordinates are stored as microdegrees; an address seen at points more than 180 m apart is dropped as ambiguous.
                try { Point point = new Point(Integer.parseInt(p[2]) * 1e-6, Integer.parseInt(p[3]) * 1e-6); if (inside(city, point)) {
                    // The first point wins unless a later one is over 180 m away. The key is then
                    // removed and blacklisted, so later lines cannot bring it back.
                    Point old = addresses.putIfAbsent(k, point); if (old != null && separation(old, point) > 180) { addresses.remove(k); ambiguous.add(k); } } }
                catch (NumberFormatException ignored) {}
            }
        }
        if (addresses.isEmpty()) throw new IOException("В пакете нет адресов");
        List<Pricing.Rate> rates = new ArrayList<>();
        try (BufferedReader r = reader(city.imported == null ? context.getAssets().open("tariffs.tsv") : new FileInputStream(new File(city.imported, "tariffs.tsv")))) {
            String line; while ((line = r.readLine()) != null) { String[] p = line.split("\\t");
                if (p.length != 10 || !city.id.equals(p[0]) || !Set.of("go", "fasten").contains(p[1])
                 || !Set.of("econom", "comfort", "comfortplus", "business").contains(p[2])) continue;
                try { double[] values = new double[5]; for (int i = 0; i < values.length; i++) values[i] = Double.parseDouble(p[i + 3]);
                    // A rate with any non-finite, negative or over-10000 value is skipped
                    // silently.
                    if (Arrays.stream(values).anyMatch(value -> !Double.isFinite(value) || value < 0 || value > 10_000)) continue;
                    rates.add(new Pricing.Rate(p[1], p[2], values[0], values[1], values[2], values[3], values[4], p[8], p[9])); } catch (NumberFormatException ignored) {}
            }
        }
        cachedId = city.id; cachedIndex = new Index(addresses, rates); return cachedIndex;
    }

    boolean ready(City city) {
        if (!profile().isFile() || !new File(router, "lookups.dat").isFile()) return false;
        // Files under 100 bytes count as missing, the same threshold download uses.
        for (String tile : city.tiles()) if (new File(tiles, tile).length() < 100) return false;
        return true;
    }

    void download(City city, Progress progress) throws IOException {
        if (!tiles.isDirectory() && !tiles.mkdirs()) throw new IOException("Нет места для карты");
        for (String name : new String[] {"car-fast.brf", "lookups.dat"}) {
            // Router assets are copied only once, and an existing file is never overwritten.
            File target = new File(router, name); if (target.isFile()) continue;
            try (InputStream in = context.getAssets().open("router/" + name)) { atomicCopy(in, target, 1_000_000); }
        }
        List<String> required = city.tiles();
        for (int i = 0; i < required.size(); i++) {
            String name = required.get(i); File target = new File(tiles, name); if (target.length() >= 100) continue;
            progress.report("Дороги " + (i + 1) + " из " + required.size()); HttpURLConnection connection = (HttpURLConnection) new URL(ROUTING_URL + name).openConnection();
            try { connection.setConnectTimeout(10_000); connection.setReadTimeout(25_000); connection.setRequestProperty("User-Agent", "QuavoRia/0.1 Android");
                if (connection.getResponseCode() != 200) throw new IOException("Сервер карты не ответил"); long expected = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream()) { File temporary = new File(tiles, name + ".download"); long bytes = write(in, temporary, MAX_TILE);
                    // Without a Content-Length header, expected is -1 and only the 100-byte
                    // minimum is checked.
                    if (bytes < 100 || expected > 0 && bytes != expected) { temporary.delete(); throw new IOException("Регион скачался не полностью"); } swap(temporary, target); }
            } finally { connection.disconnect(); }
        }
        // Loads the address index so that a broken package fails here rather than on first search.
        index(city);
    }

    synchronized City importCity(InputStream source) throws IOException {
        if (!importedRoot.isDirectory() && !importedRoot.mkdirs()) throw new IOException("Не удалось открыть каталог");
        File staging = new File(importedRoot, ".import-" + UUID.randomUUID()); if (!staging.mkdir()) throw new IOException("Не удалось подготовить импорт");
        try {
            Set<String> seen = new HashSet<>(); try (ZipInputStream zip = new ZipInputStream(source)) { ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Only these three flat names are accepted, each once. Anything else aborts
                    // the import, so every entry lands directly in staging.
                    String name = entry.getName(); if (entry.isDirectory() || !Set.of("city.tsv", "addresses.tsv.gz", "tariffs.tsv").contains(name) || !seen.add(name)) throw new IOException("Неизвестный формат пакета");
                    write(zip, new File(staging, name), name.equals("addresses.tsv.gz") ? MAX_INDEX : 150_000); zip.closeEntry(); } }
            if (seen.size() != 3) throw new IOException("В пакете не хватает файлов");
            City city; try (BufferedReader r = reader(new FileInputStream(new File(staging, "city.tsv")))) { city = parseCity(r.readLine(), staging); }
            // cachedId is cleared so the index is built from the staged files and not from a
            // cached catalog city with the same id.
            File destination = new File(importedRoot, city.id); if (destination.exists()) throw new IOException("Этот пакет уже импортирован"); cachedId = null; if (index(city).rates.isEmpty()) throw new IOException("В пакете нет тарифов города");
            // The index just cached points at the staging copy, which is about to move, so the
            // next call must reload it.
            cachedId = null; swap(staging, destination); return new City(city.id, city.name, city.west, city.south, city.east, city.north, destination);
        } catch (IllegalArgumentException e) { throw new IOException("Неверный паспорт региона", e); }
        finally { File[] files = staging.listFiles(); if (files != null) for (File file : files) file.delete(); staging.delete(); } }

    File tileDirectory() { return tiles; } File profile() { return new File(router, "car-fast.brf"); }
    private static City parseCity(String line, File imported) { String[] p = line == null ? new String[0] : line.split("\\t"); if (p.length != 6 || !p[0].matches("[a-z][a-z0-9_-]{1,45}") || p[1].trim().isEmpty() || p[1].length() > 65) throw new IllegalArgumentException("Malformed city");
        // Only northern latitudes below 85 are accepted, with each side at most 3 degrees, which
        // keeps tiles() small.
        double[] b = new double[4]; for (int i = 0; i < b.length; i++) b[i] = Double.parseDouble(p[i + 2]); if (!(b[0] >= -180 && b[2] < 180 && b[1] >= 0 && b[3] < 85 && b[2] > b[0] && b[3] > b[1] && b[2] - b[0] <= 3 && b[3] - b[1] <= 3)) throw new IllegalArgumentException("City bounds outside supported range"); return new City(p[0], p[1], b[0], b[1], b[2], b[3], imported); }
    static boolean inside(City city, Point point) { return point.lon >= city.west && point.lon <= city.east && point.lat >= city.south && point.lat <= city.north; }
    /**
     * Gives an approximate distance in metres, using about 111 km per degree and scaling longitude
     * by the cosine of latitude.
     */
    private static double separation(Point a, Point b) { return Math.hypot(a.lat - b.lat, (a.lon - b.lon) * Math.cos(Math.toRadians(a.lat))) * 111_000; }
    private static final Pattern ADDRESS = Pattern.compile("^(.+?)(?:,\\s*|\\s+д\\.?\\s+|\\s+)(\\d(?:[0-9/\\s.\\-]|корпус|корп|строение|стр|(?<![а-яёa-z])[а-яёa-z](?![а-яёa-z]))*)(?:,.*)?$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern STREET_KIND = Pattern.compile("(?<![\\p{L}\\p{N}])(?:улица|ул|проспект|просп|пр-кт|наб|набережная|переулок|пер|шоссе|бульвар|б-р|проезд|площадь|пл|тупик|тракт)(?![\\p{L}\\p{N}])");
    private static final Pattern STREET_SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");
    private static final Pattern HOUSE_PREFIX = Pattern.compile("корпус|корп\\.?");
    private static final Pattern STRUCTURE_PREFIX = Pattern.compile("строение|стр\\.?");
    private static final Pattern HOUSE_SEPARATORS = Pattern.compile("[^\\p{L}0-9/-]");
    /**
     * Street-type words and punctuation are dropped, and "корп."/"стр." become "к"/"с". So "улица
     * Ленина" with "5 корп. 2" gives "ленина|5к2".
     */
    private static String key(String street, String house) { String s = street.toLowerCase(Locale.ROOT).replace('ё', 'е');
        s = STREET_KIND.matcher(s).replaceAll(" "); s = STREET_SEPARATORS.matcher(s).replaceAll(" ").trim();
        // Latin c, k, a and b are mapped to Cyrillic look-alikes, so "12a" and "12а" give the same
        // key.
        String number = house.toLowerCase(Locale.ROOT).replace('c', 'с').replace('k', 'к').replace('a', 'а').replace('b', 'в');
        number = HOUSE_PREFIX.matcher(number).replaceAll("к");
        number = STRUCTURE_PREFIX.matcher(number).replaceAll("с");
        number = HOUSE_SEPARATORS.matcher(number).replaceAll(""); return s + "|" + number; }
    /**
     * After a successful swap the .part file no longer exists, so the delete only matters on
     * failure.
     */
    private static void atomicCopy(InputStream in, File target, long max) throws IOException { File tmp = new File(target.getPath() + ".part"); try { write(in, tmp, max); swap(tmp, target); } finally { tmp.delete(); } }
    /**
     * Throws as soon as max is exceeded and leaves the partial file for the caller to remove.
     */
    private static long write(InputStream in, File target, long max) throws IOException { long total = 0; try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) { byte[] buffer = new byte[32768]; int read; while ((read = in.read(buffer)) >= 0) { total += read; if (total > max) throw new IOException("Слишком большой файл"); out.write(buffer, 0, read); } } return total; }
    /**
     * Source and target are always in the same directory, so an atomic rename is possible.
     */
    private static void swap(File from, File to) throws IOException { Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
    private static BufferedReader reader(InputStream in) { return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)); }
    /**
     * Tiles are on a 5-degree grid named by their south-west corner, and floor keeps negatives
     * right. Bounds 37.3..38.1 E and 55.5..56.0 N give only E35_N55.rd5, while a west edge of -0.5
     * gives W5.
     */
    record City(String id, String name, double west, double south, double east, double north, File imported) { List<String> tiles() { List<String> result = new ArrayList<>(); for (int lon = step(west); lon <= step(east); lon += 5) for (int lat = step(south); lat <= step(north); lat += 5) result.add((lon >= 0 ? "E" : "W") + Math.abs(lon) + "_" + (lat >= 0 ? "N" : "S") + Math.abs(lat) + ".rd5"); return result; } private static int step(double v) { return (int) Math.floor(v / 5) * 5; } }
    /**
     * A house part that normalises to nothing gives a key ending in "|", which is never looked up.
     */
    record Point(double lat, double lon) {} record Index(Map<String, Point> addresses, List<Pricing.Rate> rates) { Point find(String text) { Matcher m = ADDRESS.matcher(text.trim()); if (!m.matches()) return null; String k = CityStore.key(m.group(1), m.group(2)); return k.endsWith("|") ? null : addresses.get(k); } }
}
