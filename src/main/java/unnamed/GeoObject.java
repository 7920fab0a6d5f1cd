/*
 * Extracts a position from an XML reply, which may be gzip-compressed, and compares objects by
 * their descriptive fields. parse resets the parsed flag and runs XmlParser with this object as
 * the handler. Only coordinates tags are acted on: they fill latitude, longitude, the projected x
 * and y and a distance, and parse reports whether such a tag was read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class GeoObject extends XmlContentHandler {
    public String address;
    public String category;
    public String name;
    public int zoomLevel;
    public int rank;
    public float latitude;
    public float longitude;
    public long x;
    public long y;
    public boolean visible;
    /**
     * Set only after latitude and longitude both parse, so parse returns false when no coordinates
     * tag appears or its values are invalid.
     */
    private boolean parsed;
    public int count;
    public int distance;

    @Override
    public void endElement(String tag) {
    }

    @Override
    public void startElement(String tag, XmlAttributes attributes) {
        boolean isCoordinates = tag.equals("coordinates");

        try {
            if (isCoordinates) {
                this.latitude = Float.parseFloat(attributes.getValue("latitude"));
                this.longitude = Float.parseFloat(attributes.getValue("longitude"));
                PointXY point = CoordConversion.toXY(new GeoPoint(this.latitude, this.longitude), null);
                this.x = point.x;
                this.y = point.y;

                try {
                    float nearLatitude = Float.parseFloat(attributes.getValue("nlatitude"));
                    float nearLongitude = Float.parseFloat(attributes.getValue("nlongitude"));
                    // The same PointXY is passed back for the second conversion, and the
                    // differences are taken against the x and y copied out before it. For example,
                    // dx of 3 and dy of 4 give a distance of 5; a missing or unparsable nlatitude
                    // or nlongitude gives 0.
                    CoordConversion.toXY(new GeoPoint(nearLatitude, nearLongitude), point);
                    long dx = this.x - point.x;
                    long dy = this.y - point.y;
                    this.distance = (int) Math.sqrt(dy * dy + dx * dx);
                } catch (Exception e) {
                    this.distance = 0;
                }

                this.parsed = true;
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    public void readText(char[] chars, int length) {
    }

    public boolean parse(byte[] data) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);

        try {
            InputStream stream;
            if (ByteUtil.isGzip(data)) {
                stream = new GZIPInputStream(bytes);
            } else {
                stream = bytes;
            }

            this.parsed = false;
            XmlParser.parse(this, new InputStreamReader(stream));
        } catch (Throwable ignored) {
        }

        return this.parsed;
    }

    @Override
    public boolean equals(Object other) {
        if (other != null && this.getClass() == other.getClass()) {
            GeoObject object = (GeoObject) other;
            // Coordinates, x, y, count, distance and visible are not compared; the two address
            // checks together amount to null-safe equality.
            return (this.category == null ? object.category == null : this.category.equals(object.category)) && (this.name == null ? object.name == null : this.name.equals(object.name)) && this.zoomLevel == object.zoomLevel && this.rank == object.rank && (this.address != null || object.address == null) && (this.address == null || this.address.equals(object.address));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only zoomLevel and rank, which equals also compares, so equal objects hash alike;
        // zoomLevel 10 and rank 2 give 61 * 17 + 2 = 1039.
        return (this.zoomLevel + 51) * 17 + this.rank;
    }
}
