/*
 * Exercises the map package's pieces on inputs built here. It covers parsing reverse-geocoding and
 * coordinate replies, reading windows-1251 text, parsing traffic styles and jam XML, painting a
 * jam track onto a map tile, and turning raw MotionEvents into gesture callbacks. gzip compresses
 * text, answered builds a DownloadJob that already carries a status and body, styles and jams run
 * XmlParser over a string, and event builds touch events on a clock that after moves forward. No
 * request is sent; handlers are fed their replies directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The map package's jobs, each from its public call on input made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapPackageTest {

    /**
     * Closing the GZIPOutputStream in try-with-resources writes the gzip trailer before the bytes
     * are taken, so the result is a complete gzip stream of the UTF-8 text.
     */
    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * The URL is never fetched. The given status and body are set straight into the job's e and f
     * fields, as though a request had just finished.
     */
    static DownloadJob answered(int status, byte[] body) {
        DownloadJob job = new DownloadJob(1, "http://127.0.0.1/", 0, null, null, null, 0);
        job.e = status;
        job.f = body;
        return job;
    }

    @Test
    public void aReverseGeocodeReplyReachesTheListener() throws Exception {
        List<GeoCode> heard = new ArrayList<GeoCode>();
        GeoCodeDownloadHandler handler = new GeoCodeDownloadHandler(heard::add, new GeoPoint(55.7558, 37.6173));
        String reply = "<ymaps><result><addresses>"
                + "<object kind=\"locality\" zoomid=\"10\" ll=\"55.75,37.62\" title=\"Moscow\" subtitle=\"Russia\"/>"
                + "<object kind=\"street\" zoomid=\"15\" ll=\"55.7558,37.6173\" title=\"Tverskaya street\" subtitle=\"Moscow\"/>"
                + "</addresses></result></ymaps>";

        // Both the gzip and the plain reply are accepted. Of the two objects in the reply, the
        // listener gets the second, street object, not the first, locality one.
        assertTrue(handler.a(answered(200, gzip(reply)), false));
        GeoCode code = heard.get(0);
        assertEquals("street", code.getKind());
        assertEquals("Tverskaya street", code.getTitle());
        assertEquals("Moscow", code.getSubtitle());
        assertEquals(15, code.getZoom());
        assertEquals(55.7558, code.getGeoPoint().getLat(), 1e-9);
        // The street's ll equals the query point 55.7558,37.6173, so getXY must match the
        // projection of that point exactly.
        assertEquals(CoordConversion.toXY(new GeoPoint(55.7558, 37.6173), null).x, code.getXY().x);

        assertTrue(handler.a(answered(200, reply.getBytes(StandardCharsets.UTF_8)), false));
        assertEquals("Tverskaya street", heard.get(1).getTitle());

        // a failed request: nothing unless told to notify, then null
        assertFalse(handler.a(answered(500, null), false));
        assertEquals(2, heard.size());
        assertTrue(handler.a(answered(500, null), true));
        assertNull(heard.get(2));

        // The URL taken from c(0) must carry the point with six decimals in lat,lon order, so
        // 55.7558 is written as 55.755800, followed by ver=2 and gzip.
        String url = handler.c(0).b;
        assertTrue(url, url.contains("/geocode?uuid=") && url.contains("&ll=55.755800,37.617300&ver=2&gzip"));
    }

    @Test
    public void aCoordinatesDocumentGivesTheZoom23PointAndTheDistanceToTheNearOne() throws Exception {
        String document = "<geo><coordinates latitude=\"55.75\" longitude=\"37.61\" nlatitude=\"55.76\" nlongitude=\"37.61\"/></geo>";
        // The points are built from floats so the expected x and y match exactly what the parsed
        // attributes give.
        PointXY point = CoordConversion.toXY(new GeoPoint(55.75f, 37.61f), null);
        PointXY near = CoordConversion.toXY(new GeoPoint(55.76f, 37.61f), null);
        // The same document is parsed both plain and gzip-compressed, and each form must give the
        // same fields.
        for (byte[] data : new byte[][] { document.getBytes(StandardCharsets.UTF_8), gzip(document) }) {
            GeoObject object = new GeoObject();
            assertTrue(object.parse(data));
            assertEquals(55.75f, object.latitude, 0);
            assertEquals(37.61f, object.longitude, 0);
            assertEquals(point.x, object.x);
            assertEquals(point.y, object.y);
            // The longitudes are equal, so only y differs. distance is that vertical gap in
            // projected units, truncated to int.
            assertEquals((int) Math.abs(point.y - near.y), object.distance);
        }
        // A document with no coordinates element makes parse return false.
        assertFalse(new GeoObject().parse("<geo/>".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void windows1251TextIsReadAsTheSameCharacters() throws Exception {
        String text = "Пробки: 7 баллов, Ёлки и ёжики, 100 км/ч";
        byte[] bytes = text.getBytes(Charset.forName("windows-1251"));
        // The bytes are windows-1251 encoded, so reading them back must restore every character in
        // one read and then report end of stream with -1.
        CyrillicReader reader = new CyrillicReader(new ByteArrayInputStream(bytes));
        char[] chars = new char[100];
        int n = reader.read(chars, 0, chars.length);
        assertEquals(text, new String(chars, 0, n));
        assertEquals(-1, reader.read(chars, 0, chars.length));
    }

    /**
     * Three styles cover the lookup cases. Style 1 covers speeds 0 to 20 at zooms 0 to 23. Style 2
     * covers 20 to 60, with width 2 up to zoom 11 and width 4, a street modifier and arrows from
     * zoom 12. Style 25 has neither a speed range nor zoom bounds.
     */
    static final String STYLES = "<styles>"
            + "<style id=\"1\" speed_from=\"0\" speed_to=\"20\"><zoom from=\"0\" to=\"23\">"
            + "<line_color>FF0000</line_color><line_width>6</line_width></zoom></style>"
            + "<style id=\"2\" speed_from=\"20\" speed_to=\"60\"><zoom from=\"0\" to=\"11\">"
            + "<line_color>FFCC00</line_color><line_width>2</line_width></zoom>"
            + "<zoom from=\"12\" to=\"23\"><line_color>FFCC00</line_color><line_width>4</line_width>"
            + "<line_width_street_modifier>0.5</line_width_street_modifier>"
            + "<arrows><color>FF000080</color><dash>6</dash><space>4</space><thickness>1</thickness>"
            + "<arrow_height>2</arrow_height><arrow_length>3</arrow_length></arrows></zoom></style>"
            + "<style id=\"25\"><zoom><line_color>00FF00</line_color><line_width>3</line_width></zoom></style>"
            + "</styles>";

    static TileStyleSet styles(String xml) throws Exception {
        TileStyleSet set = new TileStyleSet();
        // The text is all ASCII, so encoding it as ISO-8859-1 and reading it through
        // CyrillicReader gives back the same characters.
        XmlParser.parse(set, new CyrillicReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1))));
        return set;
    }

    @Test
    public void aStyleIsFoundBySpeedOrElseByItsId() throws Exception {
        TileStyleSet set = styles(STYLES);
        // a speed picks the style whose range holds it, lower bound included, upper not
        assertSame(set.zoomStyles[1], set.findStyles(2, 14, 19.9f));
        // Speed 20 falls in style 2 even though the track names style 1, because the speed range
        // decides and 20 is style 1's excluded upper bound.
        assertSame(set.zoomStyles[2], set.findStyles(1, 14, 20f));
        // no speed: the track's own style id
        assertSame(set.zoomStyles[2], set.findStyles(2, 14, -1f));
        // Style 25 is found in the overflowStyles map under its id, while ids 1 and 2 are looked
        // up through zoomStyles.
        assertSame(set.overflowStyles.get(25), set.findStyles(25, 3, 0f));

        // findStyles returns an array indexed by zoom. Entry 14 comes from style 2's 12-to-23
        // block and entry 5 from its 0-to-11 block.
        ScaleParams near = set.findStyles(2, 14, -1f)[14];
        assertEquals(0xFFCC00, near.lineColor);
        assertEquals(4f, near.lineWidth, 0);
        assertEquals(0.5f, near.streetModifier, 0);
        assertTrue(near.arrows);
        // The arrow colour keeps all eight hex digits as written, FF000080, while line colours are
        // read from six digits, e.g. FFCC00 gives 0xFFCC00.
        assertEquals(0xFF000080, near.arrowColor);
        assertEquals(6f, near.dash, 0);
        assertEquals(2f, near.arrowHeight, 0);
        ScaleParams far = set.findStyles(2, 5, -1f)[5];
        assertEquals(2f, far.lineWidth, 0);
        assertFalse(far.arrows);
        // The zoom 5 entry also carries style 2's speed range of 20 to 60.
        assertEquals(20f, far.speedFrom, 0);
        assertEquals(60f, far.speedTo, 0);
    }

    /**
     * Appends each value followed by a space, e.g. track(55.7, 37.6) gives "55.7 37.6 "; callers
     * pass lat, lon pairs.
     */
    static String track(double... latLon) {
        StringBuilder text = new StringBuilder();
        for (double value : latLon)
            text.append(value).append(' ');
        return text.toString();
    }

    /**
     * Parses jam XML into a tile for the box x, y, w, h at the given zoom, reading the string as
     * UTF-8.
     */
    static JamTile jams(String xml, int zoom, int x, int y, int w, int h) throws Exception {
        JamTile tile = new JamTile(zoom, x, y, w, h);
        XmlParser.parse(tile, new InputStreamReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        return tile;
    }

    @Test
    public void aJamResponseGivesTracksInformersAndMeta() throws Exception {
        String xml = "<tjam_tracks error=\"\"><meta><time>1700000000000</time><next_update>60</next_update>"
                + "<jams_expire_in>600</jams_expire_in><jam_informers>"
                + "<informer lat=\"55.75\" lon=\"37.61\" value=\"7\" color=\"red\"/>"
                + "<informer lat=\"55.70\" lon=\"37.50\" value=\"3\" color=\"green\"/></jam_informers></meta>"
                + "<tracks><track style_id=\"2\" avg_speed=\"35.5\" street_category=\"3\">"
                + track(55.75, 37.60, 55.76, 37.62, 55.77, 37.63) + "</track>"
                + "<track style_id=\"1\">" + track(55.70, 37.50, 55.71, 37.51) + "</track></tracks></tjam_tracks>";
        JamTile tile = jams(xml, 12, 0, 0, 100, 100);
        // An empty error attribute gives errorCode -1.
        assertEquals(-1, tile.errorCode);
        assertEquals(1700000000000L, tile.meta.timestamp);
        // jams_expire_in is in seconds: 600 becomes 600000 ms.
        assertEquals(600000, tile.expiryMillis);
        assertFalse(tile.isExpired());
        assertEquals(2, tile.informerCount);
        assertEquals(7, tile.informers[0].value);
        assertEquals(2, tile.trackCount);

        JamTrack first = tile.tracks[0];
        assertEquals(2, first.mode);
        assertEquals(35.5f, first.speed, 0);
        assertEquals(3, first.lanes);
        // coords holds projected x, y values, so three points give a coordCount of 6.
        assertEquals(6, first.coordCount);
        // the numbers are read as floats
        PointXY start = CoordConversion.toXY(new GeoPoint(55.75f, 37.60f), null);
        PointXY end = CoordConversion.toXY(new GeoPoint(55.77f, 37.63f), null);
        assertEquals(start.x, first.coords[0]);
        assertEquals(start.y, first.coords[1]);
        // The box is in projected units. Here the last point, the furthest north and east, gives
        // both maxX and minY, so y shrinks as latitude grows.
        assertEquals(start.x, first.minX);
        assertEquals(end.x, first.maxX);
        assertEquals(end.y, first.minY);
        // no speed and no category: -1 and 1
        assertEquals(-1f, tile.tracks[1].speed, 0);
        assertEquals(1, tile.tracks[1].lanes);

        // A non-empty error attribute is parsed as the code, and such a reply leaves meta null.
        assertEquals(5, jams("<tjam_tracks error=\"5\"/>", 12, 0, 0, 1, 1).errorCode);
        assertNull(jams("<tjam_tracks error=\"5\"/>", 12, 0, 0, 1, 1).meta);
    }

    /**
     * Turns the traffic layer on with STYLES and a jam tile holding one track (style 1) across the
     * middle row of map tile 600, 300 at zoom 10, from column 10 to 118.
     */
    static void trackAcrossTheMiddle(JamTileManager traffic) throws Exception {
        // styles first and the jam service off while turning on, so no request is left retrying
        // against a later test's server
        assertTrue(traffic.a(answered(200, gzip(STYLES)), true));
        // The "semaphores" entry is taken out only around setEnabled and put back right after, so
        // the map is left as it was for later tests.
        int[] semaphores = Downloader.b_2.f.remove("semaphores");
        traffic.setEnabled(true);
        Downloader.b_2.f.put("semaphores", semaphores);
        // Units are zoom-23 coordinates. At zoom 10 one pixel is 1 << 13 = 8192 units and a
        // 128-pixel tile is 1 << 20, so tile 600 starts at 600 << 20 = 629145600.
        int zoom = 10, shift = 23 - zoom;
        long left = 600L << (7 + shift), top = 300L << (7 + shift);
        PointXY a = new PointXY(), b = new PointXY();
        a.x = left + (10L << shift);
        // The row is 64 pixels plus half a pixel down, top + 524288 + 4096, so the line runs
        // through the middle of pixel row 64. Its ends are at columns 10 and 118.
        a.y = b.y = top + (64L << shift) + (1L << (shift - 1));
        b.x = left + (118L << shift);
        GeoPoint from = CoordConversion.toLL(a), to = CoordConversion.toLL(b);
        String xml = "<tjam_tracks><meta><time>1</time><next_update>60</next_update><jams_expire_in>600</jams_expire_in>"
                + "</meta><tracks><track style_id=\"1\" avg_speed=\"5\">"
                + track(from.getLat(), from.getLon(), to.getLat(), to.getLon()) + "</track></tracks></tjam_tracks>";
        // The jam box starts one tile width, 1 << 20, above and left of the painted tile and is
        // four tile widths wide, so it covers the whole tile with a margin.
        traffic.tiles[zoom] = jams(xml, zoom, (int) left - (1 << 20), (int) top - (1 << 20), 1 << 22, 1 << 22);
    }

    @Test
    public void jamTracksArePaintedOnTheMapTileInTheirStyleColour() throws Exception {
        MapView view = new MapView(RuntimeEnvironment.getApplication(), null);
        MapController controller = view.getMapController();
        // A MapTileRenderer is built on the controller before the rasterizer is used; its static
        // emptyBitmap is the background compared below.
        new MapTileRenderer(controller, controller.d(), new TileCache(null));
        JamTileManager traffic = controller.f();
        int zoom = 10;
        trackAcrossTheMiddle(traffic);

        MapTile tile = new MapTile(600, 300, zoom, 1);
        assertTrue(traffic.getRasterizer().renderTile(tile, false));
        Bitmap painted = tile.bitmap;
        assertEquals(128, painted.getWidth());
        assertEquals(2, tile.flags & 2);
        // avg_speed 5 lies in style 1's 0 to 20 range, so the line is red FF0000 and 6 pixels
        // wide. That width reaches pixel 20,65, one row below the centre, while row 10 keeps the
        // empty tile's colour.
        assertEquals(0xFFFF0000, painted.getPixel(64, 64));
        assertEquals(0xFFFF0000, painted.getPixel(20, 65));
        assertEquals(MapTileRenderer.emptyBitmap.getPixel(64, 10), painted.getPixel(64, 10));
        assertTrue(painted.getPixel(64, 10) != 0xFFFF0000);
        // a tile the jams do not reach is left alone
        assertFalse(traffic.getRasterizer().renderTile(new MapTile(10, 10, zoom, 1), false));
    }

    /** What the gesture listener made of the touches. */
    static class Heard implements GestureCallback {
        final List<String> calls = new ArrayList<String>();
        /**
         * Only the latest pinch scale is kept, and each pan records just its deltas, truncated to
         * int.
         */
        float scale;
        float downX, downY;

        public void onDown(float x, float y) {
            downX = x;
            downY = y;
        }

        public void onPan(float dx, float dy, float lastX, float lastY) {
            calls.add("pan " + (int) dx + "," + (int) dy);
        }

        public void onPinchStart(float centerX, float centerY) {
            calls.add("pinchStart " + (int) centerX + "," + (int) centerY);
        }

        public void onPinch(float centerX, float centerY, float scale) {
            this.scale = scale;
        }

        public void onPinchEnd() {
            calls.add("pinchEnd");
        }

        public void onSingleTap(float x, float y) {
            calls.add("tap " + (int) x + "," + (int) y);
        }

        public void onDoubleTapUp(float x, float y) {
            calls.add("doubleTap " + (int) x + "," + (int) y);
        }

        public void onTwoFingerTap(float centerX, float centerY) {
            calls.add("twoFingerTap " + (int) centerX + "," + (int) centerY);
        }
    }

    /**
     * Event times start from the uptime clock and are moved on only by after, so the listener sees
     * the gaps the test sets.
     */
    private long time = SystemClock.uptimeMillis();

    /**
     * Builds one pointer per x, y pair, with ids 0, 1 and so on; the down time and event time are
     * both the current test clock.
     */
    private MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void after(long ms) {
        time += ms;
    }

    @Test
    public void touchesBecomePansPinchesAndTaps() throws Exception {
        Heard heard = new Heard();
        ZoomGestureListener gestures = new ZoomGestureListener(RuntimeEnvironment.getApplication(), heard);

        gestures.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        assertEquals(100, heard.downX, 0);
        assertEquals(100, heard.downY, 0);
        after(20);
        gestures.handleTouchEvent(event(MotionEvent.ACTION_MOVE, 130, 100));
        after(20);
        gestures.handleTouchEvent(event(MotionEvent.ACTION_MOVE, 160, 120));
        after(20);
        gestures.handleTouchEvent(event(MotionEvent.ACTION_UP, 160, 120));
        // The drag from 100,100 to 160,120 produces a single pan. It equals the second move,
        // 130,100 to 160,120, with its sign reversed.
        assertEquals(List.of("pan -30,-20"), heard.calls);

        heard.calls.clear();
        after(1000);
        gestures.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        after(10);
        // The pointer index 1 is shifted into the action, so the event names the second pointer as
        // the one going down.
        gestures.handleTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                100, 100, 200, 100));
        after(300);
        // a pinch longer than 250 ms is no two-finger tap
        Thread.sleep(300);
        gestures.handleTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
        // The pointers go from 100 apart to 200 apart, so the scale is 200 / 100 = 2. The pinch
        // start is at their first midpoint, 150,100.
        assertEquals(2f, heard.scale, 1e-6);
        gestures.handleTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                50, 100, 250, 100));
        gestures.handleTouchEvent(event(MotionEvent.ACTION_UP, 50, 100));
        assertEquals(List.of("pinchStart 150,100", "pinchEnd"), heard.calls);

        heard.calls.clear();
        after(1000);
        // After a one-second gap this touch is a single tap. The next touch, 100 ms later and one
        // pixel away, is heard as a double tap instead.
        gestures.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 40, 50));
        after(50);
        gestures.handleTouchEvent(event(MotionEvent.ACTION_UP, 40, 50));
        assertEquals(List.of("tap 40,50"), heard.calls);

        heard.calls.clear();
        after(100);
        gestures.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 41, 51));
        after(50);
        gestures.handleTouchEvent(event(MotionEvent.ACTION_UP, 41, 51));
        assertEquals(List.of("doubleTap 41,51"), heard.calls);

        heard.calls.clear();
        after(1000);
        gestures.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 200));
        after(10);
        gestures.handleTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                100, 200, 140, 200));
        after(50);
        gestures.handleTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                100, 200, 140, 200));
        gestures.handleTouchEvent(event(MotionEvent.ACTION_UP, 100, 200));
        // contains is used so other calls around it are allowed. The two-finger tap's point is the
        // midpoint of 100,200 and 140,200.
        assertTrue(heard.calls.toString(), heard.calls.contains("twoFingerTap 120,200"));
    }
}
