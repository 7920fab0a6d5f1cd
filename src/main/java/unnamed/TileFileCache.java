/*
 * Keeps map tiles in files on disk, with one low-priority worker thread doing all file reads and
 * writes. Callers queue reads with requestTile and writes with saveTile under tileLock. Neither of
 * those notifies threadLock, so a waiting worker resumes only on wakeUp, flush, stopThread or an
 * interrupt. Each pass of run either writes a batch through native writeTile or reads a batch
 * through native readTilesAll, and tiles still empty go to loadTiles, which finds each tile's file
 * and index slot from its coordinates. Finished reads go back through releaseTile and trigger a
 * repaint; version, header and prefixLength are static and so shared by every instance.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class TileFileCache implements Runnable {
    /**
     * Six bytes: the first four give the magic value below, and bytes 4 and 5 hold the format
     * version, which setVersion overwrites for every instance.
     */
    private static final byte[] header = new byte[] {89, 78, 68, 88, 1, 0}; // file magic + format version
    /**
     * Read once when the class loads; setVersion touches only bytes 4 and 5, so the magic stays
     * fixed.
     */
    private static final int magic = ByteUtil.readInt(header, 0);

    private static final char[] hexDigits = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    /**
     * Set in run from the zoom-0 prefix; loadTiles compares path characters only past this index
     * when deciding whether two paths name the same file.
     */
    private static int prefixLength;
    /**
     * init adopts this value, forcing a rewrite, when it is greater than the current version.
     */
    public static int pendingVersion = -1;
    private static int version = 1;

    /**
     * Volatile flags are read by the worker and by callers without holding a lock.
     */
    public volatile boolean destroyed;
    public volatile boolean stopRequested;
    /**
     * Cleared when a write or read pass throws; saveTile drops every tile while it is false.
     */
    public volatile boolean enabled;

    /**
     * Set by flush under threadLock but read and cleared by the worker under tileLock.
     */
    private boolean flushRequested;
    /**
     * Records a wake-up that came while the worker was busy, so its next check skips the wait.
     */
    private boolean notified;
    private boolean forceRewrite;
    private boolean clearing;

    /**
     * Guards readQueue and writeQueue.
     */
    private final Object tileLock = new Object();
    /**
     * Guards starting the thread and is the monitor the worker waits on.
     */
    private final Object threadLock = new Object();

    private final ArrayList writeQueue = new ArrayList();
    private final ArrayList readQueue = new ArrayList();
    private String rootPath = "";
    private static WeakReference contextRef;
    private volatile Thread thread;

    /**
     * Runs from 0 to 100 while clearCache deletes files.
     */
    private volatile int progress = 0;
    private boolean cleanRequested = false;
    /**
     * Once set, clearCache returns at once and collectFiles, when scanning without delete, stops
     * early.
     */
    private boolean cleanupFailed = false;

    /**
     * Indexes into the tiles array for the file being read; doubled when full.
     */
    private int[] tileIndexes = new int[600];
    /**
     * Scratch space for header and index reads; the reads shown use at most the first 10 bytes.
     */
    private byte[] buffer = new byte[6000];
    private final char[] pathBuffer = new char[300];
    /**
     * One char prefix per zoom 0 to 22, filled by run; loadTiles picks one by tile.zoom.
     */
    private final char[][] pathPrefixes = new char[23][];

    private final char separator;
    private final int[] bytesPerZoom = new int[24];

    static {
        // Provides the native createCache, deleteCache, readTilesAll and writeTile.
        System.loadLibrary("cache");
    }


    public TileFileCache(Context ctx) {
        this.separator = File.separatorChar;

        init(ctx);
    }

    /**
     * Adds a missing trailing and then a leading separator before the fixed app folder, so
     * "sdcard" becomes "/sdcard/" plus that folder and a separator.
     */
    private String buildAppDirPath(String path) {
        if (path.length() <= 0 || path.charAt(path.length() - 1) != this.separator) {
            path += this.separator;
        }
        if (path.length() <= 0 || path.charAt(0) != this.separator) {
            path = this.separator + path;
        }
        path += "yandexmaps" + this.separator;
        return path;
    }

    /**
     * Walks path recursively and adds an entry for each plain file with a short name; the delete
     * flag only decides whether cleanupFailed ends the scan early.
     */
    private void collectFiles(String path,
                              ArrayList files,
                              boolean delete) {
        File dir = new File(path);
        if (dir.exists()) {
            File[] items = dir.listFiles();
            for (File f : items) {
                if (!delete && this.cleanupFailed) return;
                String name = f.getName();
                // Names longer than three characters or starting with a dot are skipped, files and
                // folders alike.
                if (name.length() > 3 || name.charAt(0) == '.') {
                    continue;
                }
                if (f.isDirectory()) {
                    this.collectFiles(f.getAbsolutePath(), files, delete);
                }
                else {
                    files.add(new FileEntry(path, name));
                }
            }
        }
    }

    /**
     * Fills empty tiles from the disk files in four steps: build each tile's file path and index
     * offset, sort tiles by file and offset, and read every existing file once, first its index
     * and then the tile data in file order. The tiles array is sorted in place.
     */
    private MapTile[] loadTiles(MapTile[] tiles) throws IOException {
        if (tiles == null || tiles.length == 0 || this.destroyed) return tiles;
        for (int i = 0; i < tiles.length; ++i) {
            MapTile tile = tiles[i];
            char[] prefix = this.pathPrefixes[tile.zoom];
            System.arraycopy(prefix, 0, this.pathBuffer, 0, prefix.length);
            int pathLength = prefix.length;

            // bytesPerZoom gives the bytes a coordinate of this zoom needs. The loop takes one hex
            // digit of tileX and one of tileY per step, from the top. Every pair but the last
            // becomes a folder, the last pair names the file, and di and dj stay below 256.
            int bytes = this.bytesPerZoom[tile.zoom];
            int originI = 0, originJ = 0;
            int digitI = 0, digitJ = 0;
            // For 4 bytes this starts at 1 << 12 = 4096, and each step divides it by 16.
            int place = 1 << ((bytes - 1) * 4);

            // Example at zoom 12 (4 bytes), with tileX = 5000 and tileY = 300: the steps give pairs
            // 10 and 31, so the path ends in 10/31 plus the type digit, leaving di = 136 and
            // dj = 44.
            for (int k = 0; k < bytes - 2; ++k) {
                digitI = (tile.tileX - originI) / place;
                digitJ = (tile.tileY - originJ) / place;
                originI += digitI * place;
                originJ += digitJ * place;
                place >>= 4;
                // Only pairs before the last become folders; the last pair is written after the
                // loop.
                if (k < bytes - 3) {
                    this.pathBuffer[pathLength++] = TileFileCache.hexDigits[digitI];
                    this.pathBuffer[pathLength++] = TileFileCache.hexDigits[digitJ];
                }
                if (k < bytes - 3) {
                    this.pathBuffer[pathLength++] = this.separator;
                }
            }

            this.pathBuffer[pathLength++] = TileFileCache.hexDigits[digitI];
            this.pathBuffer[pathLength++] = TileFileCache.hexDigits[digitJ];

            // interleave the bits of di and dj to get the tile's slot in the file index
            int di = tile.tileX - originI;
            int dj = tile.tileY - originJ;
            // Spreads the 8 bits of di to the even bit positions; the lines for dj do the same,
            // and dj is then shifted to the odd positions.
            int hashedI = (di | di << 8) & 0xff00ff;
            hashedI = (hashedI | hashedI << 4) & 0xf0f0f0f;
            hashedI = (hashedI | hashedI << 2) & 0x33333333;
            hashedI = (hashedI | hashedI << 1) & 0x55555555;
            int hashedJ = (dj | dj << 8) & 0xff00ff;
            hashedJ = (hashedJ | hashedJ << 4) & 0xf0f0f0f;
            hashedJ = (hashedJ | hashedJ << 2) & 0x33333333;
            hashedJ = (hashedJ | hashedJ << 1) & 0x55555555;

            this.pathBuffer[pathLength++] = TileFileCache.hexDigits[tile.type & 0xf];
            tile.path = String.valueOf(this.pathBuffer, 0, pathLength);
            // Each index entry is 6 bytes; with di = 136 and dj = 44 the interleaved slot is 16448
            // | 2208 = 18656, so the entry starts 111936 bytes into the index.
            tile.offset = 6 * (hashedI | hashedJ << 1);
        }

        int k, j;
        // Insertion sort; j only mirrors k so the loop stops at the front.
        for (int i = 0; i < tiles.length; ++i) {
            k = i;
            j = k;
            while (j > 0) {
                String previous = tiles[k - 1].path;
                String current = tiles[k].path;
                boolean sameFile = false;

                int index = previous.length();
                // Paths of equal length count as one file when they agree in every character after
                // prefixLength.
                if (index == current.length()) {
                    --index;
                    sameFile = true;
                    while (index > TileFileCache.prefixLength) {
                        if (previous.charAt(index) != current.charAt(index)) {
                            sameFile = false;
                        }
                        --index;
                    }
                }

                // Within a file, tiles go by index offset, so seeks move forward; otherwise paths
                // go in string order.
                if (sameFile ? tiles[k - 1].offset <= tiles[k].offset : tiles[k - 1].path.compareTo(tiles[k].path) <= 0) break;
                MapTile tmp = tiles[k];
                tiles[k] = tiles[k - 1];
                tiles[k - 1] = tmp;
                --k;
                --j;
            }
        }

        // After sorting, tiles of one file sit together, so every file is opened once and later
        // tiles with the same path are skipped.
        String currentFile = null;
        for (int i = 0; i < tiles.length; ++i) {
            String path = tiles[i].path;
            if (path.equals(currentFile)) continue;
            File f = new File(tiles[i].path);
            // A missing file leaves its tiles untouched.
            if (!f.exists()) {
                currentFile = path;
                continue;
            }
            RandomAccessFile stream = new RandomAccessFile(f, "r");
            try {
                int tagsLen = 6;
                // A file too short for its header is skipped like one with a wrong magic.
                if (stream.length() < 4 + tagsLen) {
                    currentFile = path;
                    continue;
                }
                // Ten header bytes are read: a 4-byte magic, a 2-byte version and a 4-byte offset
                // to the index.
                stream.readFully(this.buffer, 0, 4 + tagsLen);
                int magicHere = ByteUtil.readInt(this.buffer, 0);
                int hereVersion = ByteUtil.readShort(this.buffer, 4);
                if (magicHere != TileFileCache.magic) {
                    currentFile = path;
                    continue;
                }
                // A file with a version other than 1 and lower than the current one lowers the
                // shared version and forces a rewrite.
                if (hereVersion != 1 && hereVersion < TileFileCache.version) {
                    this.setVersion(hereVersion, true);
                }

                int indexOffset = ByteUtil.readInt(this.buffer, 6);
                int count = 0;
                for (j = 0; j < tiles.length; ++j) {
                    // Takes only tiles of this file that still have no data.
                    if (tiles[j].path.compareTo(path) != 0 || tiles[j].getData() != null && tiles[j].getData().length > 0) continue;
                    this.tileIndexes[count++] = j;
                    // Grows right after filling the last slot, so the next store always fits.
                    if (count >= this.tileIndexes.length) {
                        int[] grown = new int[this.tileIndexes.length << 1];
                        System.arraycopy(this.tileIndexes, 0, grown, 0, this.tileIndexes.length);
                        this.tileIndexes = grown;
                    }

                    // The entry holds a 4-byte data offset and a 2-byte data size.
                    stream.seek(tiles[j].offset + indexOffset);
                    try {
                        stream.readFully(this.buffer, 0, 6);
                    }
                    catch (Exception e) {
                        // A short index read ends loading for all remaining files, not just this
                        // one.
                        return tiles;
                    }
                    int offset = ByteUtil.readInt(this.buffer, 0);
                    int size = ByteUtil.readShort(this.buffer, 4);
                    tiles[j].dataOffset = offset;
                    tiles[j].dataSize = size;
                }

                // Orders this file's tiles by data offset so the reads below move forward through
                // the file.
                for (j = 0; j < count; ++j) {
                    for (int k2 = j; k2 > 0 && tiles[this.tileIndexes[k2 - 1]].dataOffset > tiles[this.tileIndexes[k2]].dataOffset; --k2) {
                        int tmp = this.tileIndexes[k2];
                        this.tileIndexes[k2] = this.tileIndexes[k2 - 1];
                        this.tileIndexes[k2 - 1] = tmp;
                    }
                }

                j = 0;
                while (j < count) {
                    MapTile tile;
                    try {
                        tile = tiles[this.tileIndexes[j]];
                    }
                    catch (Exception exc) {
                        try {
                            try {
                                Log.w("FCACHE", "j = " + j + " tilesInCurrentFile.len = " + this.tileIndexes.length + " tileRequests.len " + tiles.length);
                            }
                            catch (Exception tmp) {
                                // empty catch block
                            }
                            Log.w("FCACHE", " tilesInCurrentFile[j] = " + this.tileIndexes[j]);
                        }
                        catch (Exception logException) {
                            // empty catch block
                        }
                        ++j;
                        continue;
                    }
                    // An offset of zero or less means the file has no entry for this tile.
                    if (tile.dataOffset <= 0) {
                        ++j;
                        continue;
                    }

                    stream.seek(tile.dataOffset);
                    byte[] data = null;
                    try {
                        // The buffer has a 38-byte header ahead of the payload. On an
                        // OutOfMemoryError it collects garbage twice, waits 250 ms and tries once
                        // more, and a second failure propagates.
                        data = new byte[38 + tile.dataSize];
                    }
                    catch (OutOfMemoryError e) {
                        System.gc();
                        System.gc();
                        try {
                            Thread.sleep(250L);
                        }
                        catch (Exception sleepException) {}
                        data = new byte[38 + tile.dataSize];
                    }


                    // Writes the fixed header fields, the current shared version at byte 24 and
                    // the payload size at byte 34.
                    ByteUtil.writeInt(MapTile.tileMagic, data, 0);
                    ByteUtil.writeShort(1, data, 4);
                    ByteUtil.writeShort(1, data, 6);
                    System.arraycopy(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0, data, 8, 16);
                    ByteUtil.writeShort(TileFileCache.version, data, 24);
                    ByteUtil.writeInt(0, data, 26);
                    ByteUtil.writeInt(1, data, 30);
                    ByteUtil.writeInt(tile.dataSize, data, 34);

                    // Reads until the payload is full; end of file before that returns with this
                    // tile left empty.
                    int totalRead = stream.read(data, 38, data.length - 38);
                    while (totalRead + 38 < data.length) {
                        int remains = data.length - totalRead - 38;
                        int read = stream.read(data, totalRead + 38, remains);
                        if (read == -1) {
                            return tiles;
                        }
                        totalRead += read;
                    }

                    tile.setData(data);
                    ++j;
                }

                currentFile = path;
            }
            finally {
                try {
                    // Close failures are ignored so one bad file doesn't stop the others.
                    stream.close();
                }
                catch (Exception exc) {}
            }
        }

        return tiles;
    }

    /**
     * Clears the path and hands the tile to TileCache.instance; with no instance the tile is left
     * as is, and any throwable from release is dropped.
     */
    private static void releaseTile(MapTile tile) {
        TileCache cache = TileCache.instance;

        if (cache != null) {
            tile.path = null;
            try {
                cache.release(tile, true);
            }
            catch (Throwable releaseException) {}
        }
    }

    /**
     * Double-checked start, so concurrent callers create at most one worker.
     */
    private void startThread() {
        if (this.thread == null) {
            synchronized (this.threadLock) {
                // Another caller may have started it since the check above.
                if (this.thread != null) return;
                this.thread = new Thread(this, "ymm-file-cache");
                this.thread.setPriority(Thread.MIN_PRIORITY);
                this.thread.start();
            }
        }
    }

    /**
     * Deletes the cache files under the external and internal app folders, first gathering them
     * all (progress 10) and then deleting one by one. The first failed delete sets cleanupFailed
     * and ends the run at the next file.
     */
    private void clearCache() {
        this.cleanRequested = false;
        this.progress = 0;
        if (this.cleanupFailed) {
            return;
        }
        try {
            ArrayList<FileEntry> files = new ArrayList<FileEntry>();
            // External storage is scanned only while mounted.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                path = this.buildAppDirPath(path);
                this.collectFiles(path + "cache" + this.separator, files, false);
                this.collectFiles(path + "data" + this.separator + "cache" + this.separator, files, false);
            }
            Context ctx = (Context)contextRef.get();
            if (ctx != null) {
                String path = ctx.getDir("yandexmaps", Context.MODE_PRIVATE).getAbsolutePath();
                path = this.buildAppDirPath(path);
                this.collectFiles(path + "cache" + this.separator, files, false);
                this.collectFiles(path + "data" + this.separator + "cache" + this.separator, files, false);
            }
            this.progress = 10;
            int n = files.size();
            for (int i = 0; i < n; ++i) {
                FileEntry f = files.get(i);
                if (this.cleanupFailed) return;
                try {
                    File file = new File(f.dir + this.separator + f.name);
                    if (!file.delete()) {
                        this.progress = 100;
                        this.cleanupFailed = true;
                    }
                }
                catch (Exception exception) {
                    this.progress = 100;
                    this.cleanupFailed = true;
                }
                // Progress moves from 10 to 100 as files go; with 45 files, after i = 9 it is 9 *
                // 90 / 45 + 10 = 28.
                this.progress = i * 90 / n + 10;
            }
            this.progress = 100;
            // clearing is reset only when every delete succeeds.
            this.clearing = false;
        }
        catch (Throwable e) {
            this.progress = 100;
            this.cleanupFailed = true;
        }
    }

    /**
     * Returns every queued read to TileCache without clearing readQueue.
     */
    private void releaseReadQueue() {
        // Under tileLock, which guards readQueue against requestTile.
        synchronized (this.tileLock) {
            if (this.readQueue != null && !this.readQueue.isEmpty()) {
                int l = this.readQueue.size();
                for (int n = 0; n < l; ++n) {
                    TileFileCache.releaseTile((MapTile)this.readQueue.get(n));
                }
            }
        }
    }

    /**
     * Fills rootPath on first use; the result ends in data, separator, cache.
     */
    public String getCachePath() {
        if (this.rootPath == null || this.rootPath.equals("")) {
            this.initRootPath();
        }
        return this.rootPath + "data" + this.separator + "cache";
    }

    /**
     * Returns the previous worker so the caller can wait on it. A forced stop or one during
     * clearing ends the loop at its next check; otherwise stopRequested lets the current write
     * pass finish first.
     */
    public Thread stopThread(boolean forced) {
        synchronized (this.threadLock) {
            Thread t = this.thread;
            this.cleanRequested = false;
            if (forced || this.clearing) {
                this.thread = null;
                this.destroyed = true;
            }
            else {
                this.stopRequested = true;
            }
            // Marks cleanup failed so clearCache stops at its next check.
            if (this.clearing) {
                this.clearing = false;
                this.cleanupFailed = true;
            }
            // Wakes a waiting worker so it sees the new flags.
            this.threadLock.notifyAll();
            return t;
        }
    }

    /**
     * Changes the static version and header bytes, so it affects every instance; force only ever
     * turns forceRewrite on.
     */
    public void setVersion(int val, boolean force) {
        TileFileCache.version = val;
        ByteUtil.writeShort(val, TileFileCache.header, 4);
        this.forceRewrite |= force;
    }

    /**
     * Resets queues and flags for a new session and fills bytesPerZoom.
     */
    public void init(Context ctx) {
        contextRef = new WeakReference(ctx);
        this.enabled = true;
        this.destroyed = false;
        this.notified = false;
        this.flushRequested = false;
        this.writeQueue.clear();
        this.readQueue.clear();
        for (int i = 0; i < 24; ++i) {
            // n counts powers of 256 below 4 << (2 * i): zoom 3 gives 256 and n = 1, zoom 4 gives
            // 1024 and n = 2, zoom 12 gives n = 4.
            long maxCoord = 4L << (i << 1);
            int n = 0;
            for (long m = 1L; m < maxCoord; m <<= 8) {
                ++n;
            }
            this.bytesPerZoom[i] = n;
        }
        this.thread = null;
        this.stopRequested = false;
        this.forceRewrite = false;
        if (TileFileCache.pendingVersion > TileFileCache.version) {
            this.setVersion(TileFileCache.pendingVersion, true);
        }
    }

    /**
     * Queues a tile for writing only if its data size, coordinates and zoom pass the checks below
     * and the data decodes or the tile is persistent.
     */
    public void saveTile(MapTile tile) {
        byte[] data = tile.getData();
        if (data == null || data.length < 8 || data.length >= 65536) {
            return;
        }
        int i = tile.tileX;
        int j = tile.tileY;
        int zoom = tile.zoom;
        // A coordinate must be below 2 << zoom, so zoom 0 allows 0 and 1.
        boolean isValid = i >= 0 && j >= 0 && zoom >= 0 && zoom < 24 && i < 2 << zoom && j < 2 << zoom;
        if (!(isValid && this.enabled)) {
            return;
        }
        Bitmap bmp = null;
        try {
            bmp = tile.decode();
        }
        catch (Throwable decodeException) {
            // empty catch block
        }
        if (bmp == null && !tile.persistent) {
            return;
        }
        synchronized (this.tileLock) {
            // Queues the tile and may start the worker but doesn't wake one that is waiting.
            this.writeQueue.add(tile);
        }
        this.startThread();
    }

    public char getSeparator() {
        return this.separator;
    }

    /**
     * After shutdown a request is released at once; a request matching a queued one in x, y, zoom
     * and type is dropped without being queued or released.
     */
    public void requestTile(MapTile tile) {
        if (this.destroyed) {
            TileFileCache.releaseTile(tile);
        }
        else {
            synchronized (this.tileLock) {
                int i = tile.tileX;
                int j = tile.tileY;
                int zoom = tile.zoom;
                int type = tile.type;
                int l = this.readQueue.size();
                for (int n = 0; n < l; ++n) {
                    MapTile t = (MapTile)this.readQueue.get(n);
                    if (t.tileX == i && t.tileY == j && t.zoom == zoom && t.type == type) {
                        return;
                    }
                }
                this.readQueue.add(tile);
            }
            this.startThread();
        }
    }

    /**
     * Prefers mounted external storage, then the app's private folder, then "./".
     */
    public synchronized void initRootPath() {
        String path = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else {
            Context ctx = (Context)contextRef.get();
            if (ctx != null) {
                path = ctx.getDir("yandexmaps", Context.MODE_PRIVATE).getAbsolutePath();
            }
        }
        if (path == null) {
            path = "./";
        }
        path = this.buildAppDirPath(path);
        // Only the first path found is kept; later calls don't change rootPath.
        if (this.rootPath.equals("")) {
            this.rootPath = path;
        }
    }

    public native void createCache();

    /**
     * Makes the next pass write the whole write queue whatever its size or age.
     */
    public void flush() {
        synchronized (this.threadLock) {
            this.flushRequested = true;
            this.notified = true;
            this.threadLock.notifyAll();
        }
    }

    public native void deleteCache();

    /**
     * Sets notified so a wake-up that arrives during a pass still triggers the next one.
     */
    public void wakeUp() {
        synchronized (this.threadLock) {
            this.notified = true;
            this.threadLock.notifyAll();
        }
    }

    /**
     * Native read that fills tiles; run sends tiles still empty afterwards to loadTiles.
     */
    public native void readTilesAll(MapTile[] tiles);

    @Override
    public void run() {
        try {
            this.initRootPath();
            for (int i = 0; i < this.pathPrefixes.length; ++i) {
                // Prefix for zoom i is rootPath, cache, a separator, i and a separator.
                this.pathPrefixes[i] = (this.rootPath + "cache" + this.separator + i + this.separator).toCharArray();
            }
            // Excludes the zoom digit and its separator from the zoom-0 prefix.
            TileFileCache.prefixLength = this.pathPrefixes[0].length - 2;
            this.flushRequested = false;
            this.enabled = true;
        }
        catch (Throwable initException) {
            // On setup failure the worker shuts down, drops queued writes and releases queued
            // reads.
            if (this.writeQueue != null) {
                this.writeQueue.clear();
            }
            this.thread = null;
            contextRef = null;
            this.destroyed = true;
            this.releaseReadQueue();
            return;
        }
        long lastWrite = System.currentTimeMillis();
        // stopThread setting thread to null or destroyed ends the loop at this check.
        while (this.thread != null && !this.destroyed) {
            MapTile[] readTiles = null;
            MapTile[] writeTiles = null;
            synchronized (this.tileLock) {
                // While reads wait, writes go only once 10 are queued; with no reads, any queued
                // writes go once 15 s have passed since the last write. Either way a pass does
                // writes or reads, never both.
                boolean needWrite = this.readQueue.isEmpty() ? this.writeQueue.size() > 0 && System.currentTimeMillis() - lastWrite > 15000L : this.writeQueue.size() >= 10;
                if (needWrite || this.flushRequested) {
                    this.flushRequested = false;
                    writeTiles = new MapTile[this.writeQueue.size()];
                    this.writeQueue.toArray(writeTiles);
                    this.writeQueue.clear();
                }
                else if (!this.stopRequested) {
                    int l = this.readQueue.size();
                    if (l > 0) {
                        readTiles = new MapTile[l];
                        this.readQueue.toArray(readTiles);
                        this.readQueue.clear();
                    }
                }
            }
            if (writeTiles != null && writeTiles.length > 0) {
                try {
                    for (int j = 0; j < writeTiles.length; ++j) {
                        // The first failure aborts the batch and disables the cache; the rest of
                        // the batch is dropped.
                        this.writeTile(writeTiles[j].tileX, writeTiles[j].tileY, writeTiles[j].zoom, writeTiles[j].type, writeTiles[j].getData());
                    }
                }
                catch (Exception e) {
                    this.enabled = false;
                }
                catch (Error e) {
                    this.enabled = false;
                }
                lastWrite = System.currentTimeMillis();
            }
            // A requested stop ends the loop here, after any write batch already taken.
            if (this.stopRequested) break;
            if (readTiles != null) {
                try {
                    this.readTilesAll(readTiles);
                    ArrayList<MapTile> list = new ArrayList<MapTile>(readTiles.length);
                    for (int j = 0; j < readTiles.length; ++j) {
                        // Tiles still empty after the native read are marked needsSave and retried
                        // through loadTiles; placeholder tiles are skipped.
                        if (readTiles[j].getData() == null || readTiles[j].getData().length == 0) {
                            if (readTiles[j] instanceof PlaceholderTile) continue;
                            readTiles[j].needsSave = true;
                            list.add(readTiles[j]);
                            continue;
                        }
                        readTiles[j].needsSave = false;
                        // Sets the data again so the tile applies data the native read stored.
                        readTiles[j].setData(readTiles[j].getData());
                    }
                    if (list.size() > 0) {
                        this.loadTiles(list.toArray(new MapTile[0]));
                    }
                }
                catch (Exception e) {
                    this.enabled = false;
                }
                catch (Error e) {
                    // empty catch block
                }
                // Every read tile is released, whether loaded or not.
                for (int j = readTiles.length - 1; j >= 0; --j) {
                    TileFileCache.releaseTile(readTiles[j]);
                }
                MapTileRenderer.getInstance().repaint();
            }
            // Runs native delete, Java file deletion, then native create.
            if (this.cleanRequested && !this.stopRequested) {
                this.deleteCache();
                this.clearCache();
                this.createCache();
            }
            if (!this.destroyed && !this.stopRequested) {
                synchronized (this.threadLock) {
                    // Reads queued while a write pass ran are served without another wake-up,
                    // since the wake-up may have been taken by that pass.
                    if (!(this.notified || this.cleanRequested || !this.readQueue.isEmpty())) {
                        try {
                            this.threadLock.wait();
                        }
                        catch (InterruptedException interruptedException) {
                            // empty catch block
                        }
                    }
                    else {
                        Thread.yield();
                    }
                    // Cleared after each wait or yield, so each wake-up starts one extra pass.
                    this.notified = false;
                }
            }
        }
        // Queued writes are discarded and queued reads released when the worker ends.
        if (this.writeQueue != null) {
            this.writeQueue.clear();
        }
        this.thread = null;
        contextRef = null;
        this.destroyed = true;
        this.stopRequested = false;
        this.releaseReadQueue();
        Log.w("file cache", "DESTROYED!!!");
    }

    /**
     * Native write of one tile's data, keyed by coordinates, zoom and type.
     */
    public native void writeTile(int i, int j, int zoom, int type, byte[] data);
}
