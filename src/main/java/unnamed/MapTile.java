package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * One 128 x 128 map tile: where it is (tileX, tileY), its zoom and layer type, its data and the
 * bitmap drawn from it. The data is a 38-byte header (tileMagic, then the fields the disk cache
 * writes) followed by the image. flags: 1 the base image is there, 2 jams are painted on it, 4 it
 * is a crop of the previous zoom's tile, 8 it must be drawn again.
 * state: 0 new, 1 loading, 3 loaded, 4 not in the cache, 5 failed.
 */
public class MapTile {
    /** "YTLE" */
    public static final int tileMagic = 0x454C5459;
    public static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    public final int tileX;
    public final int tileY;
    public final int zoom;
    public final int type;
    public int state;
    public byte flags;
    public byte loadMode;
    public boolean visible;
    public boolean busy;
    public boolean forceLoad;
    public boolean persistent;
    public boolean needsSave;
    public Bitmap bitmap;
    public long stamp;
    public long loadTime;
    public int paintedTileId = -1;
    public int paintedZoom = -1;
    public String path;
    public int offset;
    public int dataOffset;
    public int dataSize;
    private byte[] data;

    public MapTile(int x, int y, int zoom, int type) {
        this.tileX = x;
        this.tileY = y;
        this.zoom = zoom;
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        if (data != null)
            loadTime = System.currentTimeMillis();
    }

    /** The image of the data in RGB 565 (images with alpha decode otherwise), or null. */
    public Bitmap decode() {
        if (data == null || data.length <= 38 || ByteUtil.readInt(data, 0) != tileMagic)
            return null;
        Bitmap image = BitmapFactory.decodeByteArray(data, 38, data.length - 38, decodeOptions);
        return image == null || image.getConfig() == Bitmap.Config.RGB_565 ? image : image.copy(Bitmap.Config.RGB_565, false);
    }

    /** Draws the tile's base image again from its data; true when it has one. */
    public static boolean refresh(MapTile tile) {
        Bitmap base = tile.decode();
        if (base == null)
            return false;
        tile.bitmap = base;
        tile.flags = 1;
        tile.paintedTileId = -1;
        tile.paintedZoom = -1;
        return true;
    }

    /** A clean base image to paint jams on: the data's image, or null when there is none. */
    public static Bitmap renderBitmap(MapTile tile) {
        Bitmap base = tile.decode();
        return base == null || base.isMutable() ? base : base.copy(Bitmap.Config.RGB_565, true);
    }

    /** Puts the RGB 565 pixels into the tile's bitmap (base when it can take them) and adds flag. */
    public static void storeBitmap(MapTile tile, Bitmap base, ShortBuffer pixels, byte flag) {
        Bitmap target = base != null && base.isMutable() && base.getConfig() == Bitmap.Config.RGB_565
                && base.getWidth() == 128 && base.getHeight() == 128 ? base
                : Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565);
        ((Buffer) pixels).rewind();
        target.copyPixelsFromBuffer(pixels);
        ((Buffer) pixels).rewind();
        tile.bitmap = target;
        tile.flags |= flag;
    }
}
