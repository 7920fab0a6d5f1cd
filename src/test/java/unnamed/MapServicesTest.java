/*
 * Runs the map package against the local ApiServer, which is started on the port of the vkm.maps
 * URL before each test and stopped after it. Recorder jobs drive the download queue to check
 * retries, priority and cancelling. A 480 by 800 map view's controller then reverse-geocodes
 * points, loads traffic around the view and follows the map to a new place, and MapExample's
 * printed text is checked. Answers arrive on other threads, so tests poll with waitFor and keep
 * results in synchronized lists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import standin.ApiServer;

/**
 * The map package against the stand-in's map services.
 */
@RunWith(RobolectricTestRunner.class)
public class MapServicesTest {
    private static final String BASE = System.getProperty("vkm.maps");
    private ApiServer services;

    @Before
    public void start() throws Exception {
        services = ApiServer.start(URI.create(BASE).getPort());
    }

    @After
    public void stop() {
        services.stop();
    }

    /**
     * Polls every 20 ms. The deadline is checked only after the condition fails, and once ms
     * milliseconds have passed it throws an AssertionError naming what was awaited.
     */
    static void waitFor(String what, long ms, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Records each answer: the job's URL end, status, size of the body and whether it was the last try. */
    static class Recorder implements DownloadHandler {
        /**
         * The list is synchronized because answers are added from the downloader's side while the
         * test reads it.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

        public boolean a(DownloadJob job, boolean lastAttempt) {
            // BASE is stripped so entries read as paths, e.g. "/missing?x=1 404 last"; "body" is
            // added only for a non-empty body.
            heard.add(job.b.substring(BASE.length()) + " " + job.e + (job.f != null && job.f.length > 0 ? " body" : "")
                    + (lastAttempt ? " last" : ""));
            // Returns true only for status 200.
            return job.e == 200;
        }

        public DownloadJob c(int id) {
            return null;
        }

        DownloadJob job(int kind, String path, long retry) {
            return new DownloadJob(kind, BASE + path, 0, null, this, null, retry);
        }
    }

    @Test
    public void theQueueRunsJobsRetriesFailuresFourTimesPutsPriorityFirstAndCancels() throws Exception {
        Recorder recorder = new Recorder();
        DownloadQueue queue = new DownloadQueue(new Downloader());
        queue.enqueue(recorder.job(1, "/tjamstyles.gz", 50));
        queue.enqueue(recorder.job(2, "/missing?x=1", 50));
        // Five answers are expected: one success for the styles file, then four 404 tries of the
        // missing path, with only the fourth flagged last.
        waitFor("four tries", 10000, () -> recorder.heard.size() == 5);
        assertEquals(List.of("/tjamstyles.gz 200 body", "/missing?x=1 404", "/missing?x=1 404", "/missing?x=1 404",
                "/missing?x=1 404 last"), recorder.heard);

        // while a job runs, a priority job goes before the ones that wait
        recorder.heard.clear();
        queue.enqueue(recorder.job(3, "/geocode?ll=55.7558,37.6173&a", 50));
        queue.enqueue(recorder.job(4, "/geocode?ll=55.7558,37.6173&b", 50));
        queue.enqueue(recorder.job(5, "/geocode?ll=55.7558,37.6173&c", 50));
        queue.enqueue(recorder.job(Integer.MIN_VALUE, "/geocode?ll=55.7558,37.6173&first", 50));
        waitFor("all", 10000, () -> recorder.heard.size() == 4);
        // The priority job is enqueued last but must be answered first or second, allowing for a
        // job already running; c, the last of the others, comes fourth.
        assertTrue(recorder.heard.toString(), recorder.heard.indexOf("/geocode?ll=55.7558,37.6173&first 200 body") <= 1);
        assertEquals("/geocode?ll=55.7558,37.6173&c 200 body", recorder.heard.get(3));

        recorder.heard.clear();
        // After cancelAll, a new job gets no answer within 300 ms. After resume, the test waits
        // for a single answer.
        queue.cancelAll();
        queue.enqueue(recorder.job(6, "/tjamstyles.gz", 50));
        Thread.sleep(300);
        assertEquals(0, recorder.heard.size());
        queue.resume();
        queue.enqueue(recorder.job(7, "/tjamstyles.gz", 50));
        waitFor("after resume", 5000, () -> recorder.heard.size() == 1);
    }

    private static MapController controller() {
        MapView view = new MapView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 480, 800);
        return view.getMapController();
    }

    @Test
    public void aPointIsReverseGeocodedToTheNearestPlaceOrToNothing() throws Exception {
        MapController controller = controller();
        List<GeoCode> heard = Collections.synchronizedList(new ArrayList<GeoCode>());
        // The place returned lies near the asked point but not on it: 55.765,37.6055 against
        // 55.7655,37.6050.
        controller.getDownloader().downloadProccess(new GeoCodeDownloadHandler(heard::add, new GeoPoint(55.7655, 37.6050)), 0);
        waitFor("the place", 10000, () -> heard.size() == 1);
        GeoCode street = heard.get(0);
        assertEquals("street", street.getKind());
        assertEquals("Tverskaya street", street.getTitle());
        assertEquals("Moscow, Russia", street.getSubtitle());
        assertEquals(15, street.getZoom());
        assertEquals(55.765, street.getGeoPoint().getLat(), 1e-9);
        assertEquals(37.6055, street.getGeoPoint().getLon(), 1e-9);

        // far from every place: the first answer holds no place
        controller.getDownloader().downloadProccess(new GeoCodeDownloadHandler(heard::add, new GeoPoint(10, 10)), 0);
        waitFor("nothing", 3000, () -> heard.size() == 2);
        // A reply without a place still reaches the listener, as a GeoCode whose title and point
        // are null.
        assertNull(heard.get(1).getTitle());
        assertNull(heard.get(1).getGeoPoint());
    }

    private static List<String> jamRequests(ApiServer services) {
        List<String> requests = new ArrayList<String>();
        for (String request : services.mapRequests())
            if (request.startsWith("/jamsvec"))
                requests.add(request);
        return requests;
    }

    @Test
    public void theTrafficLayerLoadsTheJamsAroundTheViewAndFollowsTheMap() throws Exception {
        MapController controller = controller();
        controller.setPositionAnimationTo(new GeoPoint(55.7558, 37.6173));
        JamTileManager traffic = controller.f();
        int zoom = controller.d().k();
        traffic.setEnabled(true);
        waitFor("jams", 10000, () -> traffic.tiles[zoom] != null);
        // The first request the map server logs is for the styles file, so the styles are
        // requested before any jam tile.
        assertEquals("/tjamstyles.gz", services.mapRequests().get(0).split("\\?")[0]);
        JamTile moscow = traffic.tiles[zoom];
        assertEquals(3, moscow.trackCount);
        assertEquals(2, moscow.informerCount);
        waitFor("the informer", 5000, () -> controller.getJamInformer() != null);
        assertEquals(7, controller.getJamInformer().value);
        // The map tile built from the view-centre values shifted right by 20 must be matched to
        // the same loaded JamTile.
        assertTrue(traffic.findTile(new MapTile(controller.d().l() >> 20, controller.d().m() >> 20, zoom, 1)) == moscow);

        // a view far from the loaded box asks for its own
        controller.setPositionAnimationTo(new GeoPoint(56.8389, 60.6057));
        // After the move, refresh(false) is called and the test waits until the tile at this zoom
        // is replaced.
        traffic.refresh(false);
        waitFor("new jams", 10000, () -> traffic.tiles[zoom] != moscow);
        assertEquals(1, traffic.tiles[zoom].trackCount);
        assertEquals(2, controller.getJamInformer().value);
        List<String> requests = jamRequests(services);
        assertEquals(2, requests.size());
        // The two jam requests must differ before tl_lon, so the second one asks for a different
        // box.
        assertFalse(requests.get(0).split("&tl_lon=")[0].equals(requests.get(1).split("&tl_lon=")[0]));
    }

    @Test
    public void theExamplePrintsThePlaceAndTheTraffic() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        MapExample.run(new PrintStream(printed, true, "UTF-8"));
        String text = printed.toString("UTF-8");
        // The expected text combines the street answer and the three-track, two-informer traffic
        // checked above, in MapExample's print format.
        assertTrue(text, text.contains("place: street \"Tverskaya street\", Moscow, Russia at 55.765,37.6055, zoom 15"));
        assertTrue(text, text.contains("traffic: 3 tracks, 2 informers around the view"));
        assertTrue(text, text.contains("nearest informer: level 7 (red)"));
    }
}
