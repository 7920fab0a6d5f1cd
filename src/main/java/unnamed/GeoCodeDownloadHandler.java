/*
 * Requests a reverse geocode for one point and turns the reply into a GeoCode for a listener. c
 * builds the download job whose URL carries the point. a receives the finished job, and parseJob
 * checks for an HTTP 200 body, unzips it when ByteUtil.isGzip says so and feeds it to parseXml.
 * The listener then gets the filled GeoCode, or null on failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class GeoCodeDownloadHandler implements DownloadHandler {
    private GeoCodeListener listener;
    private GeoPoint point;

    public GeoCodeDownloadHandler(GeoCodeListener listener, GeoPoint point) {
        this.listener = listener;
        this.point = point;
    }

    /**
     * Walks the pull events with a small state so that only object tags nested in addresses inside
     * result are read. Each such object overwrites the same GeoCode, so the last one in the reply
     * wins.
     */
    private static void parseXml(InputStream stream, GeoCode code) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(stream, null);
        int eventType = parser.getEventType();
        // 0: outside, 1: in result, 2: in addresses, 3: in object
        int state = 0;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;
            if (eventType == XmlPullParser.START_TAG) {
                name = parser.getName();
                // A result tag sets the state back to 1 wherever it appears.
                if (name.equals("result")) {
                    state = 1;
                } else if (state == 1 && name.equals("addresses")) {
                    state = 2;
                } else if (state == 2 && name.equals("object")) {
                    code.a(parser.getAttributeValue(null, "kind"));
                    int zoom = 0;

                    try {
                        // A missing or non-numeric zoomid leaves the zoom at 0 instead of failing
                        // the parse. Likewise, an ll value that cannot be decoded leaves the
                        // location fields untouched.
                        zoom = Integer.parseInt(parser.getAttributeValue(null, "zoomid"));
                    } catch (Exception ignored) {
                    }

                    code.a(zoom);
                    GeoPoint location = null;

                    try {
                        location = ByteUtil.decodePoint(parser.getAttributeValue(null, "ll"), true);
                    } catch (Exception ignored) {
                    }

                    if (location != null) {
                        code.a(location);
                        code.a(CoordConversion.toXY(location, null));
                    }

                    code.b(parser.getAttributeValue(null, "title"));
                    code.c(parser.getAttributeValue(null, "subtitle"));
                    state = 3;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                name = parser.getName();
                if (state == 3 && name.equals("object")) {
                    state = 2;
                } else if (state == 2 && name.equals("addresses")) {
                    state = 1;
                }
            }

            eventType = parser.next();
        }

    }

    /**
     * Returns true only when the status is 200, a body is present and parsing throws nothing. Any
     * throwable, such as a bad gzip header or malformed XML, yields false after the stream is
     * closed. Fields set before a failure stay in code, but a() then does not pass that object on.
     */
    public boolean parseJob(DownloadJob job, GeoCode code) {
        boolean result = false;
        if (job.e == HttpURLConnection.HTTP_OK && job.f != null) {
            InputStream stream = null;
            ByteArrayInputStream bytes = new ByteArrayInputStream(job.f);

            try {
                if (job.f != null) {
                    if (ByteUtil.isGzip(job.f)) {
                        stream = new GZIPInputStream(bytes);
                    } else {
                        stream = bytes;
                    }

                    parseXml(stream, code);
                }
            } catch (Throwable e) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }

                return result;
            }

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

            result = true;
        }

        return result;
    }

    @Override
    public boolean a(DownloadJob job, boolean notifyOnFailure) {
        GeoCode code = new GeoCode();
        boolean handled = true;
        if (this.parseJob(job, code)) {
            this.listener.onFinishGeoCode(code);
        } else if (notifyOnFailure) {
            this.listener.onFinishGeoCode(null);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public DownloadJob c(int attempt) {
        String server = Downloader.getServer(2);
        // Latitude comes before longitude in ll, each formatted by ByteUtil.formatCoordinate; the
        // bare gzip parameter pairs with the gzip detection in parseJob.
        StringBuilder url = (new StringBuilder(server)).append("/geocode?uuid=").append(Downloader.getUUID()).append("&ll=").append(ByteUtil.formatCoordinate(this.point.getLat())).append(',').append(ByteUtil.formatCoordinate(this.point.getLon())).append("&ver=2").append("&gzip");
        return new DownloadJob(1, url.toString(), 0, null, this, null, 5000L);
    }
}
