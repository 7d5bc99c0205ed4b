/*
 * Parses, checks and holds one snapshot of surcharge readings keyed by area id and tariff, taken
 * from a JSON feed or a bundled demo asset. readText caps the raw stream, and parse checks
 * version, mode, timestamps and every row before building an immutable snapshot. forCity and
 * points then derive filtered copies or map points from it. Readings and optional coordinates
 * share the same Key and are always stored together, so every key in positions also has a reading.
 * Version 1 rows carry no coordinates, so points falls back to district anchors from a geometry.
 */
package ru.quavoria.app;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fully validated radar observations. */
final class RadarSnapshot {
    /**
     * Age limit used by Reading.fresh; a reading observed exactly 45 minutes before now still
     * counts as fresh.
     */
    static final long FRESH_MINUTES = 45;
    static final int MAX_BYTES = 512 * 1024;
    static final RadarSnapshot EMPTY = new RadarSnapshot(null, false, Map.of());
    final Instant publishedAt; final boolean demo;
    private final Map<Key, Reading> readings; private final Map<Key, Position> positions;
    private RadarSnapshot(Instant at, boolean demo, Map<Key, Reading> readings) { this(at, demo, readings, Map.of());}
    /**
     * Both maps pass through Map.copyOf, so the snapshot cannot change after construction, and a
     * null key or value throws here.
     */
    private RadarSnapshot(Instant at, boolean demo, Map<Key, Reading> readings, Map<Key, Position> positions) {
        publishedAt=at;this.demo=demo;this.readings=Map.copyOf(readings);this.positions=Map.copyOf(positions);
    }
    Reading get(String district, Tariff t){return readings.get(new Key(district,t.id));}
    long count(Tariff t){return readings.keySet().stream().filter(k->k.tariff().equals(t.id)).count();}
    boolean hasReadings(){return !readings.isEmpty();}
    /**
     * A null city returns this snapshot unchanged. Snapshots without positions (version 1 feeds)
     * keep their readings only for the city with id moscow; any other city gets an empty snapshot.
     * Otherwise only readings whose coordinates fall inside the city are kept, and publishedAt
     * becomes the newest kept observedAt, or null when nothing matches.
     */
    RadarSnapshot forCity(CityStore.City city){
        if(city==null)return this;
        if(positions.isEmpty())return "moscow".equals(city.id())?this:new RadarSnapshot(publishedAt,demo,Map.of());
        Instant newest=null;Map<Key,Reading> kept=new HashMap<>();Map<Key,Position> keptPositions=new HashMap<>();
        for(var e:positions.entrySet()){
            var position=e.getValue();if(!CityStore.inside(city,new CityStore.Point(position.lat(),position.lon())))continue;
            var key=e.getKey();var reading=readings.get(key);kept.put(key,reading);keptPositions.put(key,position);
            if(newest==null||reading.observedAt().isAfter(newest))newest=reading.observedAt();
        }
        return new RadarSnapshot(newest,demo,kept,keptPositions);
    }
    /**
     * The anchor fallback runs only when the snapshot has no positions at all; if positions exist
     * but none belong to this tariff, the list comes back empty.
     */
    List<Point> points(Tariff tariff, RadarGeometry geometry){
        List<Point> actual=new ArrayList<>();
        for(var entry:positions.entrySet())if(entry.getKey().tariff().equals(tariff.id))
            actual.add(new Point(entry.getValue(),readings.get(entry.getKey())));
        if(!positions.isEmpty()||geometry==null)return actual;
        for(RadarGeometry.District district:geometry.districts){
            Reading reading=get(district.id(),tariff);if(reading==null)continue;
            var anchor=district.anchor();
            actual.add(new Point(Position.ofMapUnits(anchor.x,anchor.y),reading));
        }
        return actual;
    }

    static String readText(InputStream input) throws IOException {
        // The size is checked before each chunk is written, so the buffer never exceeds MAX_BYTES.
        // For example, after 524,000 bytes a further read of 500 makes 524,500, which is more than
        // 524,288, and throws. The bytes are decoded as UTF-8.
        try(var output=new java.io.ByteArrayOutputStream()){var b=new byte[8192];for(int n;(n=input.read(b))!=-1;){if(output.size()+n>MAX_BYTES)throw new IOException("Слишком большой файл наблюдений");output.write(b,0,n);}return new String(output.toByteArray(),StandardCharsets.UTF_8);}
    }

    static RadarSnapshot parse(String json, Set<String> districts, Instant now)throws IOException{
        // Accepts version 2, or version 1 only when city is moscow. A publishedAt up to 300
        // seconds after now is tolerated, and at most 2000 rows are allowed.
        try{JSONObject o=new JSONObject(json);int version=integer(o,"version");if(version!=2&&!(version==1&&"moscow".equals(o.getString("city"))))throw new IOException("Нужен срез версии 2 или московский срез версии 1");
            String mode=o.getString("mode");if(!mode.equals("observed")&&!mode.equals("demo"))throw new IOException("Неизвестный режим наблюдений");
            Instant at=Instant.parse(o.getString("publishedAt"));if(at.isAfter(now.plusSeconds(300)))throw new IOException("Время публикации в будущем");
            JSONArray rows=o.getJSONArray("observations");if(rows.length()>2000)throw new IOException("Слишком много наблюдений в файле");
            Map<Key,Reading>result=new HashMap<>();Map<Key,Position>positions=new HashMap<>();
            for(int i=0;i<rows.length();i++){JSONObject r=rows.getJSONObject(i);String key=r.getString(version==1?"district":"id");String t=r.getString("tariff");
                // Version 1 keys must appear in the given district set, while version 2 ids must
                // be 1–64 letters, digits, underscores or hyphens. Because && binds tighter than
                // ||, the area tariff passes only in version 2.
                if((version==1?!districts.contains(key):!key.matches("[a-zA-Z0-9_-]{1,64}"))||!Set.of("econom","comfort","comfortplus").contains(t)&&!(version==2&&t.equals("area")))throw new IOException("Некорректный район, идентификатор или тариф в строке "+(i+1));
                Position position=version==2?position(r):null;
                Instant observed=Instant.parse(r.getString("observedAt"));
                if(observed.isAfter(at))throw new IOException("Время замера позже публикации");
                Double multiplier=r.has("multiplier")?number(r,"multiplier"):null;Integer surcharge=r.has("surchargeRub")?integer(r,"surchargeRub"):null;
                // Exactly one of multiplier or surcharge must be present; a multiplier must lie in
                // 1–10 and a surcharge in 0–10000 roubles.
                if((multiplier==null)==(surcharge==null)||multiplier!=null&&(!Double.isFinite(multiplier)||multiplier<1||multiplier>10)||surcharge!=null&&(surcharge<0||surcharge>10000))throw new IOException("В каждой строке нужен один множитель или надбавка");
                // count is mandatory in version 1 and optional in version 2, where it defaults to
                // 0. A non-string source becomes empty and is rejected; otherwise it must be
                // non-blank after trimming, at most 80 characters and free of control characters.
                boolean sampleCounted=r.has("count");int samples=sampleCounted||version==1?integer(r,"count"):0;Object rawSource=r.get("source");String source=rawSource instanceof String s?s.trim():"";
                if((sampleCounted||version==1)&&(samples<1||samples>100_000)||source.isEmpty()||source.length()>80||source.chars().anyMatch(Character::isISOControl))throw new IOException("Проверьте источник и число наблюдений");
                Key identity=new Key(key,t);Reading reading=new Reading(observed,multiplier,surcharge,samples,source);
                Reading previous=result.get(identity);
                // Two rows for the same key and time must agree on both the reading and the
                // position. A newer row replaces the stored one, while an older row is silently
                // dropped.
                if(previous!=null&&previous.observedAt().equals(observed)&&(!previous.equals(reading)||position!=null&&!position.equals(positions.get(identity))))
                    throw new IOException("Разные значения с одним временем замера в строке "+(i+1));
                if(previous==null||previous.observedAt().isBefore(observed))
                    {result.put(identity,reading);if(position!=null)positions.put(identity,position);}
            }
            return new RadarSnapshot(at,mode.equals("demo"),result,positions);
        }catch(JSONException|java.time.format.DateTimeParseException e){throw new IOException("Некорректный JSON наблюдений",e);}
    }
    private static Position position(JSONObject row)throws IOException,JSONException{
        double lat=number(row,"lat"),lon=number(row,"lon");
        // Rejects NaN, infinities, latitudes beyond ±85.05112878 and longitudes beyond ±180.
        if(!Double.isFinite(lat)||Math.abs(lat)>85.05112878
                ||!Double.isFinite(lon)||Math.abs(lon)>180)throw new IOException("Некорректные координаты наблюдения");
        return new Position(lat,lon);
    }
    /**
     * Only JSON numbers pass, so a quoted value such as "1.5" fails.
     */
    private static double number(JSONObject o,String name)throws JSONException{Object v=o.get(name);if(!(v instanceof Number))throw new JSONException("Expected numeric field "+name);return ((Number)v).doubleValue();}
    /**
     * 3.0 is accepted as 3 and 3.5 is rejected. Values outside int range also fail, because the
     * cast saturates: 3e9 becomes 2147483647, which differs from 3e9.
     */
    private static int integer(JSONObject o,String name)throws JSONException{double v=number(o,name);if(v!=(int)v)throw new JSONException("Expected integer field "+name);return (int)v;}
    static RadarSnapshot demo(Context context,Instant now)throws IOException{
        try(var input=context.getAssets().open("radar/demo-points.json"))
        {JSONArray rows=new JSONObject(readText(input)).getJSONArray("points");Map<Key,Reading>values=new HashMap<>();Map<Key,Position>positions=new HashMap<>();for(int i=0;i<rows.length();i++){JSONArray r=rows.getJSONArray(i);Key key=new Key(r.getString(0),r.getString(1));values.put(key,new Reading(now.minusSeconds(r.getInt(6)*60L),r.isNull(4)?null:r.getDouble(4),r.isNull(5)?null:r.getInt(5),1,"Демо"));positions.put(key,new Position(r.getDouble(2),r.getDouble(3)));}return new RadarSnapshot(now,true,values,positions);}catch(JSONException e){throw new IOException("Некорректные демонстрационные данные",e);}}
    record Key(String district, String tariff){}
    /**
     * The ids match the tariff strings accepted by parse, and toString returns the display label.
     */
    enum Tariff{ECONOM("econom","Эконом"),COMFORT("comfort","Комфорт"),COMFORT_PLUS("comfortplus","Комфорт+"),AREA("area","Общий кэф");final String id,label;Tariff(String i,String l){id=i;label=l;}@Override public String toString(){return label;}}
    record Reading(Instant observedAt,Double multiplier,Integer surchargeRub,int count,String source){
        /**
         * A surcharge of 150 shows as "+150 ₽"; a multiplier of 1.50 shows as "×1,5", with
         * trailing zeros stripped and a comma as the decimal mark.
         */
        String label(){return multiplier==null?"+"+surchargeRub+" ₽":"×"+BigDecimal.valueOf(multiplier).stripTrailingZeros().toPlainString().replace('.',',');}
        boolean fresh(Instant now){return !observedAt.isBefore(now.minusSeconds(FRESH_MINUTES*60));}
        boolean elevated(){return multiplier==null?surchargeRub>0:multiplier>1;}
        /**
         * Folds four values into startHash with the multiply-by-31 scheme, where null contributes
         * 0; with startHash 1 and four nulls the result is 31^4 = 923521.
         */
        static int hashFields(int startHash, Object first, Object second, Object third, Object fourth) {
            int hash = startHash;
            hash = hash * 31 + java.util.Objects.hashCode(first);
            hash = hash * 31 + java.util.Objects.hashCode(second);
            hash = hash * 31 + java.util.Objects.hashCode(third);
            hash = hash * 31 + java.util.Objects.hashCode(fourth);
            return hash;
        }
    }
    record Position(double lat, double lon){
        /**
         * The spot at map units x, y, which run linearly in latitude and longitude over Moscow.
         */
        static Position ofMapUnits(double x,double y){return new Position(56.10-y/100_000d,36.70+x/56_340d);}
    }
    record Point(Position position, Reading reading){}
}
