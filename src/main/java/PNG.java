/*
 * Builds the whole PNG in memory. Each row of RGBA bytes is prefixed by filter byte 0, and the
 * rows are wrapped in a zlib stream of uncompressed deflate blocks with an Adler-32 trailer. The
 * stream is then packed into IHDR, IDAT and IEND chunks, each sealed with a CRC-32. Since nothing
 * is compressed, the output is about four bytes per pixel plus small overheads.
 */
import java.io.ByteArrayOutputStream;

// Encodes ARGB pixels as a PNG (8-bit RGBA, no filter, stored deflate blocks).
final class PNG {

    private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Built on the first crc call and reused after that.
     */
    private static int[] crcTable;

    static byte[] toPNG(int width, int height, int[] argb) {
        int rowLength = width * 4 + 1;
        byte[] raw = new byte[rowLength * height];
        for (int y = 0; y < height; y++) {
            // The filter byte stays 0 from array initialisation, so the pixels start one byte
            // later.
            int o = y * rowLength + 1; // each row starts with filter type 0
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                raw[o++] = (byte) (p >> 16);
                raw[o++] = (byte) (p >> 8);
                raw[o++] = (byte) p;
                // Alpha comes from the top byte via >>> and goes last, as RGBA order requires.
                raw[o++] = (byte) (p >>> 24);
            }
        }

        // zlib stream of stored blocks of at most 65535 bytes
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        // The zlib header names deflate with a 32K window, and its check bits make 0x7801
        // divisible by 31.
        zlib.write(0x78);
        zlib.write(0x01);
        int pos = 0;
        do {
            int n = Math.min(65535, raw.length - pos);
            // Block header byte: the final bit is set on the last block, and the type is 00
            // (stored). 100000 raw bytes give a 65535-byte block, then a final 34465-byte block;
            // empty input still gets one final empty block.
            zlib.write(pos + n == raw.length ? 1 : 0);
            // LEN, then its one's complement NLEN, both little-endian.
            zlib.write(n);
            zlib.write(n >> 8);
            zlib.write(~n);
            zlib.write(~n >> 8);
            zlib.write(raw, pos, n);
            pos += n;
        } while (pos < raw.length);
        // Adler-32 of the uncompressed bytes, big-endian.
        writeInt(zlib, adler32(raw));

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(8); // bit depth
        header.write(6); // colour type RGBA
        header.write(0); // compression
        header.write(0); // filter
        header.write(0); // no interlace

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(SIGNATURE, 0, SIGNATURE.length);
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", zlib.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes();
        writeInt(out, data.length);
        out.write(name, 0, 4);
        out.write(data, 0, data.length);
        // The CRC covers the type and the data but not the length; it starts from all ones and is
        // inverted at the end.
        writeInt(out, ~crc(crc(~0, name), data));
    }

    private static int crc(int c, byte[] bytes) {
        if (crcTable == null) {
            int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int v = n;
                for (int k = 0; k < 8; k++) {
                    // Table for the reflected CRC-32 polynomial used by PNG.
                    v = (v & 1) != 0 ? 0xEDB88320 ^ (v >>> 1) : v >>> 1;
                }
                table[n] = v;
            }
            crcTable = table;
        }
        for (int i = 0; i < bytes.length; i++) {
            c = crcTable[(c ^ bytes[i]) & 0xff] ^ (c >>> 8);
        }
        return c;
    }

    private static int adler32(byte[] bytes) {
        int a = 1, b = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Reducing by 65521 at every byte keeps a and b far below int overflow.
            a = (a + (bytes[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) | a;
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
