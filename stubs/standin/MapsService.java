/*
 * Stand-in for the map services that the map package reaches under the vkm.maps setting (the real
 * ones can't be had here): the reverse geocoder (/geocode), the traffic styles (/tjamstyles.gz)
 * and the traffic data (/jamsvec), answered from maps.json and tjamstyles.xml. A renderer and a
 * traffic service are not rebuilt: plain data, filtered by the request.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class MapsService {
    /** How far a place may be from the asked point and still be named, in metres. */
    private static final double NEAR = 3000;

    private final JsonObject data;
    private final byte[] styles;

    MapsService() throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(MapsService.class.getResourceAsStream("maps.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        try (InputStream in = MapsService.class.getResourceAsStream("tjamstyles.xml")) {
            styles = in.readAllBytes();
        }
    }

    /** The answer to a request, or null when there is none (404). */
    byte[] answer(String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/geocode": {
                String[] ll = q.get("ll").split(",");
                return gzip(geocode(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])).getBytes(StandardCharsets.UTF_8));
            }
            case "/tjamstyles.gz":
                return gzip(styles);
            case "/jamsvec":
                return gzip(jams(Double.parseDouble(q.get("tl_lat")), Double.parseDouble(q.get("tl_lon")),
                        Double.parseDouble(q.get("br_lat")), Double.parseDouble(q.get("br_lon"))).getBytes(StandardCharsets.UTF_8));
            default:
                return null;
        }
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(bytes);
        }
        return out.toByteArray();
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6378137.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String attribute(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /** The reply: the named place nearest the point, or no object when none is near. */
    private String geocode(double lat, double lon) {
        JsonObject nearest = null;
        double best = NEAR;
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject place = e.getAsJsonObject();
            double d = distance(lat, lon, place.get("lat").getAsDouble(), place.get("lon").getAsDouble());
            if (d <= best) {
                best = d;
                nearest = place;
            }
        }
        String object = nearest == null ? "" : "<object kind=\""
                + attribute(nearest.get("kind").getAsString()) + "\" zoomid=\"" + nearest.get("zoom").getAsInt()
                + "\" ll=\"" + nearest.get("lat").getAsDouble() + "," + nearest.get("lon").getAsDouble()
                + "\" title=\"" + attribute(nearest.get("title").getAsString()) + "\" subtitle=\""
                + attribute(nearest.get("subtitle").getAsString()) + "\"/>";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><ymaps><result><addresses>" + object + "</addresses></result></ymaps>";
    }

    private static boolean inside(double lat, double lon, double north, double west, double south, double east) {
        return lat <= north && lat >= south && lon >= west && lon <= east;
    }

    /** The tracks with a point in the box and the informers in it. */
    private String jams(double tlLat, double tlLon, double brLat, double brLon) {
        double north = Math.max(tlLat, brLat), south = Math.min(tlLat, brLat);
        double west = Math.min(tlLon, brLon), east = Math.max(tlLon, brLon);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><tjam_tracks error=\"\"><meta><time>")
                .append(System.currentTimeMillis()).append("</time><next_update>60</next_update>")
                .append("<jams_expire_in>600</jams_expire_in><jam_informers>");
        for (JsonElement e : data.getAsJsonArray("informers")) {
            JsonObject informer = e.getAsJsonObject();
            if (inside(informer.get("lat").getAsDouble(), informer.get("lon").getAsDouble(), north, west, south, east))
                xml.append("<informer lat=\"").append(informer.get("lat").getAsDouble()).append("\" lon=\"")
                        .append(informer.get("lon").getAsDouble()).append("\" value=\"").append(informer.get("value").getAsInt())
                        .append("\" color=\"").append(attribute(informer.get("color").getAsString())).append("\"/>");
        }
        xml.append("</jam_informers></meta><tracks>");
        for (JsonElement e : data.getAsJsonArray("tracks")) {
            JsonObject track = e.getAsJsonObject();
            boolean near = false;
            StringBuilder points = new StringBuilder();
            for (JsonElement p : track.getAsJsonArray("points")) {
                JsonArray point = p.getAsJsonArray();
                near |= inside(point.get(0).getAsDouble(), point.get(1).getAsDouble(), north, west, south, east);
                points.append(point.get(0).getAsDouble()).append(' ').append(point.get(1).getAsDouble()).append(' ');
            }
            if (near)
                xml.append("<track style_id=\"").append(track.get("style_id").getAsInt()).append("\" avg_speed=\"")
                        .append(track.get("avg_speed").getAsDouble()).append("\" street_category=\"")
                        .append(track.get("street_category").getAsInt()).append("\">").append(points).append("</track>");
        }
        return xml.append("</tracks></tjam_tracks>").toString();
    }
}
