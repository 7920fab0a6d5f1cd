/*
 * Runs the map package end to end: a 480 by 800 map view is centred on a point, and that point is
 * reverse-geocoded through the view's downloader. The traffic layer is then turned on and polled
 * until a jam tile for the current zoom appears. example starts the local ApiServer on the port of
 * the vkm.maps URL and stops it afterwards. run prints to any stream it is given, so
 * MapServicesTest can check the printed text.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import standin.ApiServer;

/**
 * The map package's example (README): on the stand-in map controller it reverse-geocodes a point
 * and turns the traffic layer on, printing what comes back. The map services are the stand-in's,
 * started where the vkm.maps setting points.
 */
@RunWith(RobolectricTestRunner.class)
public class MapExample {

    @Test
    public void example() throws Exception {
        ApiServer services = ApiServer.start(URI.create(System.getProperty("vkm.maps")).getPort());
        try {
            run(System.out);
        } finally {
            services.stop();
        }
    }

    public static void run(PrintStream out) throws Exception {
        MapView view = new MapView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 480, 800);
        MapController controller = view.getMapController();
        GeoPoint point = new GeoPoint(55.7655, 37.6050);
        controller.setPositionAnimationTo(point);

        GeoCode[] found = new GeoCode[1];
        CountDownLatch geocoded = new CountDownLatch(1);
        // The handler's callback runs on another thread, so the result goes through a one-slot
        // array and a latch. If 30 seconds pass first, found[0] stays null and the no-place line
        // is printed.
        controller.getDownloader().downloadProccess(new GeoCodeDownloadHandler(code -> {
            found[0] = code;
            geocoded.countDown();
        }, point), 0);
        geocoded.await(30, TimeUnit.SECONDS);
        GeoCode code = found[0];
        out.println(code == null ? "no place near " + point.getLat() + "," + point.getLon()
                : "place: " + code.getKind() + " \"" + code.getTitle() + "\", " + code.getSubtitle() + " at "
                + code.getGeoPoint().getLat() + "," + code.getGeoPoint().getLon() + ", zoom " + code.getZoom());

        JamTileManager traffic = controller.f();
        traffic.setEnabled(true);
        int zoom = controller.d().k();
        // Polls at most 300 times, 100 ms apart, for about 30 seconds, before giving up with "no
        // traffic data".
        for (int i = 0; i < 300 && traffic.tiles[zoom] == null; i++)
            Thread.sleep(100);
        JamTile jams = traffic.tiles[zoom];
        if (jams == null) {
            out.println("no traffic data");
            return;
        }
        out.println("traffic: " + jams.trackCount + " tracks, " + jams.informerCount + " informers around the view");
        JamInformer informer = controller.getJamInformer();
        if (informer != null)
            out.println("nearest informer: level " + informer.value + " (" + informer.color + ") at " + informer.lat + ","
                    + informer.lon);
    }
}
