/*
 * Decodes a byte stream into characters, one byte per char. Bytes up to 128 pass through
 * unchanged, and higher ones are remapped by a fixed offset or a short table. Each read pulls at
 * most the requested number of bytes into a reusable buffer with ByteUtil.readFully and converts
 * them straight into the caller's array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class CyrillicReader extends Reader {
    private final InputStream stream;
    /**
     * Grows on demand and is never shrunk, so one large read keeps a large buffer for the rest of
     * the reader's life.
     */
    private byte[] buffer;

    public CyrillicReader(InputStream stream) {
        this.stream = stream;
        this.buffer = new byte[8192];
    }

    @Override
    public void close() throws IOException {
        this.stream.close();
    }

    @Override
    public int read(char[] chars, int offset, int length) throws IOException {
        // Growing to length + 1 makes the min below equal length, so a single call fills the whole
        // request instead of being capped at the old buffer size.
        if (length > this.buffer.length) {
            this.buffer = new byte[length + 1];
        }

        // A count of zero or less skips the loop and is returned unchanged, so the caller sees
        // whatever ByteUtil.readFully reports.
        int count = ByteUtil.readFully(this.stream, this.buffer, 0, Math.min(length, this.buffer.length));
        if (count > 0) {
            for (int index = 0; index < count; ++index) {
                int code = this.buffer[index] & 255;
                if (code > 128) {
                    if (code > 191) {
                        // Bytes 192 to 255 move by a constant offset: 192 becomes 1040 and 255
                        // becomes 1103.
                        code += 848;
                    } else {
                        switch (code) {
                            case 168:
                                code = 1025;
                                break;
                            case 170:
                                code = 1028;
                                break;
                            case 175:
                                code = 1031;
                                break;
                            case 178:
                                code = 1030;
                                break;
                            case 179:
                                code = 1110;
                                break;
                            case 180:
                                code = 1169;
                                break;
                            case 184:
                                code = 1105;
                                break;
                            case 185:
                                code = 8470;
                                break;
                            case 186:
                                code = 1108;
                                break;
                            case 191:
                                code = 1111;
                        }
                    }
                }

                chars[offset] = (char) code;
                ++offset;
            }
        }

        return count;
    }
}
