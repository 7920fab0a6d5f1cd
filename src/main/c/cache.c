/*
 * The native part of the map tiles' disk cache (libcache), for unnamed.TileFileCache: it writes
 * tiles into the cache files and reads them back, in the format that TileFileCache's Java read
 * path defines. A cache file holds the tiles of up to 256 x 256 neighbours of one zoom and type:
 *
 *   "YNDX", version (2 bytes), index offset (4 bytes),
 *   index: one 6-byte entry (data offset 4 bytes, data size 2 bytes) per tile, the tile's slot
 *          given by interleaving the bits of its column and row within the file,
 *   data:  each tile's image bytes.
 *
 * Numbers are little-endian. The file's name and folders come from the tile's column, row, zoom
 * and type as TileFileCache.loadTiles builds them. A file of another version than the cache's
 * current one (TileFileCache.setVersion) is old: it is dropped when met.
 */
#define _XOPEN_SOURCE 500
#include <jni.h>
#include <errno.h>
#include <ftw.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define FILE_HEADER 10
#define INDEX_ENTRY 6
#define INDEX_SLOTS 65536
#define TILE_HEADER 38
#define ZOOMS 23

static const char hex_digits[] = "0123456789abcdef";

static int get_int(const unsigned char *b) {
    return b[0] | b[1] << 8 | b[2] << 16 | (int) ((unsigned) b[3] << 24);
}

static int get_short(const unsigned char *b) {
    return b[0] | b[1] << 8;
}

static void put_int(unsigned char *b, int v) {
    b[0] = (unsigned char) v;
    b[1] = (unsigned char) (v >> 8);
    b[2] = (unsigned char) (v >> 16);
    b[3] = (unsigned char) (v >> 24);
}

static void put_short(unsigned char *b, int v) {
    b[0] = (unsigned char) v;
    b[1] = (unsigned char) (v >> 8);
}

static void throw_io(JNIEnv *env, const char *what) {
    jclass io = (*env)->FindClass(env, "java/io/IOException");
    if (io != NULL)
        (*env)->ThrowNew(env, io, what);
}

/* The cache's current file header, TileFileCache.header: magic and version. */
static int current_header(JNIEnv *env, jobject cache, unsigned char header[6]) {
    jclass cls = (*env)->GetObjectClass(env, cache);
    jfieldID id = (*env)->GetStaticFieldID(env, cls, "header", "[B");
    if (id == NULL)
        return -1;
    jbyteArray bytes = (jbyteArray) (*env)->GetStaticObjectField(env, cls, id);
    (*env)->GetByteArrayRegion(env, bytes, 0, 6, (jbyte *) header);
    return 0;
}

/* The folder of a zoom's files, TileFileCache.pathPrefixes[zoom]; null before the worker set it. */
static int zoom_prefix(JNIEnv *env, jobject cache, int zoom, char *path, size_t size) {
    if (zoom < 0 || zoom >= ZOOMS)
        return -1;
    jclass cls = (*env)->GetObjectClass(env, cache);
    jfieldID id = (*env)->GetFieldID(env, cls, "pathPrefixes", "[[C");
    jobjectArray prefixes = (jobjectArray) (*env)->GetObjectField(env, cache, id);
    jcharArray prefix = (jcharArray) (*env)->GetObjectArrayElement(env, prefixes, zoom);
    if (prefix == NULL)
        return -1;
    jsize length = (*env)->GetArrayLength(env, prefix);
    jchar *chars = (*env)->GetCharArrayElements(env, prefix, NULL);
    jstring text = (*env)->NewString(env, chars, length);
    (*env)->ReleaseCharArrayElements(env, prefix, chars, JNI_ABORT);
    const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
    int ok = strlen(utf) < size;
    if (ok)
        strcpy(path, utf);
    (*env)->ReleaseStringUTFChars(env, text, utf);
    return ok ? 0 : -1;
}

/* Spreads the 8 bits of v to the even bits of the result. */
static int spread(int v) {
    v = (v | v << 8) & 0xff00ff;
    v = (v | v << 4) & 0xf0f0f0f;
    v = (v | v << 2) & 0x33333333;
    return (v | v << 1) & 0x55555555;
}

/*
 * The file of tile i, j of a zoom and type, and the byte offset of its index entry, as
 * TileFileCache.loadTiles builds them: one hex digit of i and one of j per step, every pair but
 * the last a folder, the last pair and the type digit the file's name.
 */
static int tile_file(JNIEnv *env, jobject cache, int i, int j, int zoom, int type, char *path, size_t size,
                     long *entry) {
    if (zoom_prefix(env, cache, zoom, path, size) != 0)
        return -1;
    size_t length = strlen(path);
    if (length + 64 > size)
        return -1;
    int bytes = 0;
    for (long long m = 1, max = 4LL << (zoom << 1); m < max; m <<= 8)
        bytes++;
    int tile_i = 0, tile_j = 0, di = 0, dj = 0;
    int diff = 1 << ((bytes - 1) * 4);
    for (int k = 0; k < bytes - 2; k++) {
        di = (i - tile_i) / diff;
        dj = (j - tile_j) / diff;
        tile_i += di * diff;
        tile_j += dj * diff;
        diff >>= 4;
        if (k < bytes - 3) {
            path[length++] = hex_digits[di & 0xf];
            path[length++] = hex_digits[dj & 0xf];
            path[length++] = '/';
        }
    }
    path[length++] = hex_digits[di & 0xf];
    path[length++] = hex_digits[dj & 0xf];
    path[length++] = hex_digits[type & 0xf];
    path[length] = 0;
    *entry = (long) INDEX_ENTRY * (spread(i - tile_i) | spread(j - tile_j) << 1);
    return 0;
}

static int make_folders(char *path) {
    for (char *p = path + 1; *p; p++) {
        if (*p != '/')
            continue;
        *p = 0;
        int failed = mkdir(path, 0700) != 0 && errno != EEXIST;
        *p = '/';
        if (failed)
            return -1;
    }
    return 0;
}

/* The open cache file, its header read; 1 when it is of the current version, 0 when not, -1 when none. */
static int open_file(const char *path, const char *mode, const unsigned char current[6], FILE **file,
                     long *index) {
    unsigned char header[FILE_HEADER];
    *file = fopen(path, mode);
    if (*file == NULL)
        return -1;
    if (fread(header, 1, FILE_HEADER, *file) != FILE_HEADER || memcmp(header, current, 4) != 0) {
        fclose(*file);
        return -1;
    }
    *index = get_int(header + 6);
    return memcmp(header + 4, current + 4, 2) == 0;
}

JNIEXPORT void JNICALL Java_unnamed_TileFileCache_writeTile(JNIEnv *env, jobject cache, jint i, jint j, jint zoom,
                                                           jint type, jbyteArray data) {
    char path[1024];
    long entry, index;
    unsigned char current[6];
    if (data == NULL || current_header(env, cache, current) != 0
        || tile_file(env, cache, i, j, zoom, type, path, sizeof(path), &entry) != 0) {
        throw_io(env, "no cache file for the tile");
        return;
    }
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    /* the tile's data: the 38-byte header that MapTile keeps, then the image */
    jclass tile_class = (*env)->FindClass(env, "unnamed/MapTile");
    jint tile_magic = (*env)->GetStaticIntField(env, tile_class,
                                                (*env)->GetStaticFieldID(env, tile_class, "tileMagic", "I"));
    int skip = length >= TILE_HEADER && get_int((unsigned char *) bytes) == tile_magic ? TILE_HEADER : 0;
    int size = length - skip;

    FILE *file = NULL;
    int state = size > 0 && size < 65536 && make_folders(path) == 0 ? open_file(path, "r+b", current, &file, &index) : -2;
    if (state == 0)
        fclose(file);
    if (state == 0 || state == -1) {
        /* a new file, or a new one in place of an old version's: header and an empty index */
        unsigned char header[FILE_HEADER];
        memcpy(header, current, 6);
        put_int(header + 6, FILE_HEADER);
        file = fopen(path, "w+b");
        index = FILE_HEADER;
        if (file != NULL && (fwrite(header, 1, FILE_HEADER, file) != FILE_HEADER
                             || fseek(file, FILE_HEADER + (long) INDEX_ENTRY * INDEX_SLOTS - 1, SEEK_SET) != 0
                             || fputc(0, file) == EOF)) {
            fclose(file);
            file = NULL;
        }
        state = file != NULL ? 1 : -2;
    }
    if (state == 1) {
        unsigned char record[INDEX_ENTRY];
        long offset;
        if (fseek(file, 0, SEEK_END) == 0 && (offset = ftell(file)) > 0
            && fwrite(bytes + skip, 1, size, file) == (size_t) size) {
            put_int(record, (int) offset);
            put_short(record + 4, size);
            if (fseek(file, index + entry, SEEK_SET) != 0 || fwrite(record, 1, INDEX_ENTRY, file) != INDEX_ENTRY)
                state = -2;
        } else {
            state = -2;
        }
        if (fclose(file) != 0)
            state = -2;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (state != 1)
        throw_io(env, "the tile was not written");
}

JNIEXPORT void JNICALL Java_unnamed_TileFileCache_readTilesAll(JNIEnv *env, jobject cache, jobjectArray tiles) {
    unsigned char current[6];
    if (tiles == NULL || current_header(env, cache, current) != 0)
        return;
    jclass tile_class = (*env)->FindClass(env, "unnamed/MapTile");
    jfieldID fi = (*env)->GetFieldID(env, tile_class, "tileX", "I");
    jfieldID fj = (*env)->GetFieldID(env, tile_class, "tileY", "I");
    jfieldID fzoom = (*env)->GetFieldID(env, tile_class, "zoom", "I");
    jfieldID ftype = (*env)->GetFieldID(env, tile_class, "type", "I");
    jmethodID set_data = (*env)->GetMethodID(env, tile_class, "setData", "([B)V");
    jint tile_magic = (*env)->GetStaticIntField(env, tile_class,
                                                (*env)->GetStaticFieldID(env, tile_class, "tileMagic", "I"));
    jsize count = (*env)->GetArrayLength(env, tiles);
    for (jsize n = 0; n < count; n++) {
        jobject tile = (*env)->GetObjectArrayElement(env, tiles, n);
        char path[1024];
        long entry, index;
        FILE *file;
        if (tile == NULL || tile_file(env, cache, (*env)->GetIntField(env, tile, fi), (*env)->GetIntField(env, tile, fj),
                                      (*env)->GetIntField(env, tile, fzoom), (*env)->GetIntField(env, tile, ftype),
                                      path, sizeof(path), &entry) != 0)
            continue;
        int state = open_file(path, "rb", current, &file, &index);
        if (state == 0) {
            /* a file of an old version is dropped */
            fclose(file);
            remove(path);
        }
        if (state != 1)
            continue;
        unsigned char record[INDEX_ENTRY];
        if (fseek(file, index + entry, SEEK_SET) == 0 && fread(record, 1, INDEX_ENTRY, file) == INDEX_ENTRY) {
            int offset = get_int(record);
            int size = get_short(record + 4);
            unsigned char *data = offset > 0 && size > 0 ? calloc(TILE_HEADER + size, 1) : NULL;
            if (data != NULL && fseek(file, offset, SEEK_SET) == 0
                && fread(data + TILE_HEADER, 1, size, file) == (size_t) size) {
                /* the header MapTile keeps before the image, as the Java read path writes it */
                put_int(data, tile_magic);
                put_short(data + 4, 1);
                put_short(data + 6, 1);
                put_short(data + 24, get_short(current + 4));
                put_int(data + 26, 0);
                put_int(data + 30, 1);
                put_int(data + 34, size);
                jbyteArray bytes = (*env)->NewByteArray(env, TILE_HEADER + size);
                (*env)->SetByteArrayRegion(env, bytes, 0, TILE_HEADER + size, (jbyte *) data);
                (*env)->CallVoidMethod(env, tile, set_data, bytes);
                (*env)->DeleteLocalRef(env, bytes);
            }
            free(data);
        }
        fclose(file);
        (*env)->DeleteLocalRef(env, tile);
    }
}

JNIEXPORT void JNICALL Java_unnamed_TileFileCache_createCache(JNIEnv *env, jobject cache) {
    char path[1024];
    for (int zoom = 0; zoom < ZOOMS; zoom++)
        if (zoom_prefix(env, cache, zoom, path, sizeof(path)) == 0)
            make_folders(path);
}

static int remove_entry(const char *path, const struct stat *info, int flag, struct FTW *ftw) {
    (void) info;
    (void) flag;
    (void) ftw;
    remove(path);
    return 0;
}

JNIEXPORT void JNICALL Java_unnamed_TileFileCache_deleteCache(JNIEnv *env, jobject cache) {
    char path[1024];
    for (int zoom = 0; zoom < ZOOMS; zoom++)
        if (zoom_prefix(env, cache, zoom, path, sizeof(path)) == 0)
            nftw(path, remove_entry, 16, FTW_DEPTH | FTW_PHYS);
}
