package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Byte, number and rectangle helpers of the map package. Multi-byte values are little-endian.
 */
public final class ByteUtil {

    /** Reads until len bytes or the end; -1 when the end comes before any byte. */
    public static int readFully(InputStream in, byte[] buffer, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(buffer, off + total, len - total);
            if (n < 0)
                return total == 0 ? -1 : total;
            total += n;
        }
        return total;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Whether the data starts with the gzip magic 1F 8B. */
    public static boolean isGzip(byte[] data) {
        return data != null && data.length > 1 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B;
    }

    /** "a,b" as a point: a is the latitude when latFirst, else the longitude. */
    public static GeoPoint decodePoint(String text, boolean latFirst) {
        String[] parts = text.split(",");
        double a = Double.parseDouble(parts[0].trim());
        double b = Double.parseDouble(parts[1].trim());
        return latFirst ? new GeoPoint(a, b) : new GeoPoint(b, a);
    }

    /** A coordinate for a URL: six decimals with a '.' whatever the locale. */
    public static String formatCoordinate(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    /** The decimal number in buf from start up to end (exclusive). */
    public static float parseFloat(char[] buf, int start, int end) {
        return Float.parseFloat(new String(buf, start, end - start).trim());
    }

    /** Whether rectangles x, y, w, h overlap. */
    public static boolean intersects(long x1, long y1, long w1, long h1, long x2, long y2, long w2, long h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Whether the rectangle overlaps a 128 x 128 tile. */
    public static boolean overlaps(int x, int y, int w, int h) {
        return x < 128 && x + w > 0 && y < 128 && y + h > 0;
    }

    /** Whether px, py lies in the rectangle, edges included. */
    public static boolean isInRect(int x, int y, int w, int h, int px, int py) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    public static float min(float a, float b) {
        return a < b ? a : b;
    }

    public static float max(float a, float b) {
        return a > b ? a : b;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static int floor(float x) {
        return (int) Math.floor(x);
    }

    public static int readInt(byte[] data, int off) {
        return (data[off] & 0xFF) | (data[off + 1] & 0xFF) << 8 | (data[off + 2] & 0xFF) << 16 | (data[off + 3] & 0xFF) << 24;
    }

    /** An unsigned 16-bit value. */
    public static int readShort(byte[] data, int off) {
        return (data[off] & 0xFF) | (data[off + 1] & 0xFF) << 8;
    }

    public static void writeInt(int value, byte[] data, int off) {
        data[off] = (byte) value;
        data[off + 1] = (byte) (value >> 8);
        data[off + 2] = (byte) (value >> 16);
        data[off + 3] = (byte) (value >> 24);
    }

    public static void writeShort(int value, byte[] data, int off) {
        data[off] = (byte) value;
        data[off + 1] = (byte) (value >> 8);
    }
}
