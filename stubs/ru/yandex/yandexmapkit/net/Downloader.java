/*
 * Stand-in for the map SDK (not available here): the map services' hosts, this install's id, the
 * switches that say which services run, and the queue that runs the requests. Every service is
 * reached under the vkm.maps setting.
 */
package ru.yandex.yandexmapkit.net;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import unnamed.DownloadQueue;
import unnamed.JamTileManager;

public class Downloader {

    /** Which services run, and from which zoom to which. */
    public static class Switches {
        public final Map<String, int[]> f = new HashMap<String, int[]>();

        public boolean a(String name, int zoom) {
            int[] zooms = f.get(name);
            return zooms != null && zoom >= zooms[0] && zoom <= zooms[1];
        }
    }

    public static final Switches b_2 = new Switches();
    private static final Object lock = new Object();
    private static final String uuid = UUID.randomUUID().toString().replace("-", "");

    static {
        b_2.f.put("semaphores", new int[] { JamTileManager.minZoom, 17 });
    }

    private final DownloadQueue queue = new DownloadQueue(this);

    /** Non-null: the queue serves every job, not only the special ones. */
    public static Object d() {
        return lock;
    }

    /** The API key, none here. */
    public static String g() {
        return null;
    }

    /** The host of a service: 2 the geocoder, 7 the traffic service. */
    public static String getServer(int service) {
        return System.getProperty("vkm.maps", "http://maps.googleapis.com");
    }

    public static String getUUID() {
        return uuid;
    }

    public static byte[] getUUIDBytes() {
        return uuid.getBytes(StandardCharsets.US_ASCII);
    }

    /** The packet id of a request: a checksum of its text and this install's id. */
    public static long a(byte[] packet, byte[] id) {
        CRC32 crc = new CRC32();
        crc.update(packet);
        crc.update(id);
        return crc.getValue();
    }

    public void downloadProccess(DownloadHandler handler, int id) {
        DownloadJob job = handler.c(id);
        if (job != null)
            queue.enqueue(job);
    }
}
