/*
 * Encodes the whole image in its constructor. It scales the quantisation tables, builds canonical
 * Huffman codes and the DCT cosine table, writes the headers, then walks the image in 8x8 blocks,
 * left to right and top to bottom. Each block is converted to level-shifted YCbCr and passed, one
 * component at a time, to encodeBlock. Every entropy-coded bit goes through one running
 * bitBuffer/bitCount pair. Each component's DC prediction carries from block to block across rows,
 * starting at zero. The output is complete only once the constructor returns.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

// Writes an Image to a stream as a baseline JFIF JPEG: YCbCr without subsampling,
// the standard quantisation tables scaled by quality (1..100), the standard Huffman tables.
// The stream is left open.
final class JpegEncoder {

    // natural (row by row) index of each zig-zag position
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};

    // luminance and chrominance quantisation tables for quality 50, natural order
    private static final int[][] QUANT = {{
        16, 11, 10, 16, 24, 40, 51, 61,
        12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56,
        14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77,
        24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101,
        72, 92, 95, 98, 112, 100, 103, 99}, {
        17, 18, 24, 47, 99, 99, 99, 99,
        18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99,
        47, 66, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99}};

    // Huffman tables: DC luminance, AC luminance, DC chrominance, AC chrominance;
    // the number of codes of each length 1..16, then the symbols in code order
    private static final int[][] BITS = {
        {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0},
        {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d},
        {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0},
        {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77}};
    /**
     * DC symbols are bit sizes 0..11, and both DC tables share this list; the BITS counts of each
     * DC table also add up to 12.
     */
    private static final int[] DC_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    /**
     * AC symbols hold a zero run in the high nibble and a bit size in the low nibble; encodeBlock
     * uses 0x00 as end-of-block and 0xf0 as a run of sixteen zeros.
     */
    private static final int[][] VALUES = {DC_VALUES, {
        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
        0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
        0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
        0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
        0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
        0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
        0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
        0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
        0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
        0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa}, DC_VALUES, {
        0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
        0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
        0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
        0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
        0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
        0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
        0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
        0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
        0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
        0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa}};

    /**
     * The stream all output goes to; it is not closed here.
     */
    private final OutputStream out;
    /**
     * Scaled quantisation tables in natural order: row 0 is luminance, row 1 chrominance.
     */
    private final int[][] quant = new int[2][64];
    /**
     * Code and code length per symbol, one row per table in BITS order; symbols absent from VALUES
     * keep code and length 0.
     */
    private final int[][] codes = new int[4][256];
    private final int[][] sizes = new int[4][256];
    /**
     * Holds the orthonormal 1-D DCT basis, so the two passes in encodeBlock give the 2-D transform
     * with no further scale factor.
     */
    private final double[][] cosines = new double[8][8];
    /**
     * Pending output bits sit in the low bitCount bits of bitBuffer; bitCount is below 8 between
     * putBits calls.
     */
    private int bitBuffer;
    private int bitCount;

    JpegEncoder(Image image, int quality, OutputStream out) throws IOException {
        this.out = out;
        // Quality 25 gives scale 200 (twice the base tables), quality 75 gives 50 (half), and
        // quality 100 gives 0.
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 64; i++) {
                // Rounds, then clamps to 1..255, so every divisor is non-zero and fits a one-byte
                // DQT entry; 16 at scale 50 gives (800 + 50) / 100 = 8, and scale 0 turns every
                // entry into 1.
                quant[t][i] = Math.max(1, Math.min(255, (QUANT[t][i] * scale + 50) / 100));
            }
        }
        // Canonical codes: within one length the codes count up, and the move to the next length
        // shifts left. In the DC luminance table, symbol 0 gets 00, symbols 1..5 get 010..110 and
        // symbol 6 gets 1110.
        for (int t = 0; t < 4; t++) {
            int code = 0;
            int k = 0;
            for (int length = 1; length <= 16; length++) {
                for (int i = 0; i < BITS[t][length - 1]; i++, k++) {
                    codes[t][VALUES[t][k]] = code++;
                    sizes[t][VALUES[t][k]] = length;
                }
                // Shifting after every length, even one with no codes, keeps each shorter code
                // from being a prefix of a longer one.
                code <<= 1;
            }
        }
        for (int u = 0; u < 8; u++) {
            for (int x = 0; x < 8; x++) {
                // The factor sqrt(1/8) for u = 0 and sqrt(2/8) = 0.5 otherwise makes each basis
                // row unit-length.
                cosines[u][x] = (u == 0 ? Math.sqrt(0.125) : 0.5) * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }

        int width = image.getWidth();
        int height = image.getHeight();
        writeHeaders(width, height);
        // One strip of up to eight full image rows, which getRGB fills with stride width.
        int[] rgb = new int[width * 8];
        double[][] blocks = new double[3][64];
        int[] predictions = new int[3];
        for (int top = 0; top < height; top += 8) {
            // The last strip may have fewer than eight rows; rows bounds the lookups below.
            int rows = Math.min(8, height - top);
            image.getRGB(rgb, 0, width, 0, top, width, rows);
            for (int left = 0; left < width; left += 8) {
                // edge blocks repeat the last column and row
                for (int i = 0; i < 64; i++) {
                    // i>>3 is the row and i&7 the column inside the block; both are clamped, so
                    // for a 10-pixel-wide image the block at left 8 reads columns 8, 9, 9, 9 and
                    // so on.
                    int p = rgb[Math.min(i >> 3, rows - 1) * width + Math.min(left + (i & 7), width - 1)];
                    int r = (p >> 16) & 0xff;
                    int g = (p >> 8) & 0xff;
                    int b = p & 0xff;
                    // Y is shifted by -128, while the usual +128 offset of Cb and Cr cancels the
                    // level shift; all three reach the DCT as signed values centred on zero.
                    blocks[0][i] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
                    blocks[1][i] = -0.168736 * r - 0.331264 * g + 0.5 * b;
                    blocks[2][i] = 0.5 * r - 0.418688 * g - 0.081312 * b;
                }
                for (int c = 0; c < 3; c++) {
                    // Y uses quantisation and Huffman set 0, and Cb and Cr use set 1; each
                    // component keeps its own DC prediction.
                    predictions[c] = encodeBlock(blocks[c], c == 0 ? 0 : 1, predictions[c]);
                }
            }
        }
        // Flushes a last partial byte: 0x7f masked to 8 - bitCount bits is all ones, so three
        // pending bits get five 1 bits.
        if (bitCount > 0) {
            putBits(0x7f, 8 - bitCount); // pad with ones
        }
        // The EOI marker ends the file.
        writeMarker(0xD9);
    }

    private void writeHeaders(int width, int height) throws IOException {
        // SOI, then APP0, whose length 16 counts itself, "JFIF" plus a NUL, version 1.01, unit 0,
        // density 1x1 and a 0x0 thumbnail.
        writeMarker(0xD8);
        writeMarker(0xE0); // JFIF 1.01, no density unit, no thumbnail
        write16(16);
        out.write("JFIF".getBytes());
        out.write(0);
        out.write(1);
        out.write(1);
        out.write(0);
        write16(1);
        write16(1);
        out.write(0);
        out.write(0);

        // DQT for both tables: length 2 + 2 * (1 id byte + 64 entries), with the entries in
        // zig-zag order as the format requires.
        writeMarker(0xDB);
        write16(2 + 2 * 65);
        for (int t = 0; t < 2; t++) {
            out.write(t);
            for (int k = 0; k < 64; k++) {
                out.write(quant[t][ZIGZAG[k]]);
            }
        }

        // Baseline SOF0: length 17 = 2 + precision + height + width + count + 3 components * 3
        // bytes. Each component is sampled 1x1; Y uses quantisation table 0, Cb and Cr use table
        // 1.
        writeMarker(0xC0);
        write16(17);
        out.write(8);
        write16(height);
        write16(width);
        out.write(3);
        for (int c = 1; c <= 3; c++) {
            out.write(c);
            out.write(0x11);
            out.write(c == 1 ? 0 : 1);
        }

        // One DHT segment for all four tables, each adding a class/id byte, sixteen counts and its
        // symbols.
        writeMarker(0xC4);
        int length = 2;
        for (int t = 0; t < 4; t++) {
            length += 17 + VALUES[t].length;
        }
        write16(length);
        for (int t = 0; t < 4; t++) {
            // t = 0 gives 0x00 (DC 0), t = 1 gives 0x10 (AC 0), t = 2 gives 0x01 (DC 1) and t = 3
            // gives 0x11 (AC 1), matching the row order that encodeBlock uses.
            out.write(((t & 1) << 4) | (t >> 1)); // class, table id
            for (int i = 0; i < 16; i++) {
                out.write(BITS[t][i]);
            }
            for (int i = 0; i < VALUES[t].length; i++) {
                out.write(VALUES[t][i]);
            }
        }

        // SOS: length 12 = 2 + count + 3 components * 2 + 3. Y selects DC/AC tables 0/0 and chroma
        // 1/1; the spectral range is 0..63 with no successive approximation, as baseline needs.
        writeMarker(0xDA);
        write16(12);
        out.write(3);
        for (int c = 1; c <= 3; c++) {
            out.write(c);
            out.write(c == 1 ? 0x00 : 0x11);
        }
        out.write(0);
        out.write(63);
        out.write(0);
    }

    // transforms, quantises and writes one 8x8 block; returns its DC value
    private int encodeBlock(double[] block, int table, int prediction) throws IOException {
        // The first pass is a 1-D DCT of each pixel row: rows[y*8+u] holds frequency u of row y.
        double[] rows = new double[64];
        for (int y = 0; y < 8; y++) {
            for (int u = 0; u < 8; u++) {
                double s = 0;
                for (int x = 0; x < 8; x++) {
                    s += cosines[u][x] * block[y * 8 + x];
                }
                rows[y * 8 + u] = s;
            }
        }
        int[] coefficients = new int[64]; // zig-zag order
        // The second pass transforms column u = n&7 at vertical frequency v = n>>3 and writes
        // straight into zig-zag order, so the run-length loop reads the coefficients in sequence.
        for (int k = 0; k < 64; k++) {
            int n = ZIGZAG[k];
            double s = 0;
            for (int y = 0; y < 8; y++) {
                s += cosines[n >> 3][y] * rows[y * 8 + (n & 7)];
            }
            // floor(x + 0.5) rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
            coefficients[k] = (int) Math.floor(s / quant[table][n] + 0.5);
        }

        // Rows of codes/sizes are 0 DC luminance, 1 AC luminance, 2 DC chrominance and 3 AC
        // chrominance, so table 1 picks rows 2 and 3.
        int dc = table * 2;
        int ac = dc + 1;
        // DC is coded as the difference from the previous block of the same component: its size
        // category through the DC table, then its bits.
        int diff = coefficients[0] - prediction;
        int size = bitLength(diff);
        putBits(codes[dc][size], sizes[dc][size]);
        putValue(diff, size);
        int run = 0;
        // Each non-zero AC value is coded as (zeros before it, its size) followed by its bits. A
        // run of 20 zeros before the value 3 emits one 0xf0, then symbol 0x42 and the bits 11.
        for (int k = 1; k < 64; k++) {
            if (coefficients[k] == 0) {
                run++;
                continue;
            }
            for (; run > 15; run -= 16) {
                putBits(codes[ac][0xf0], sizes[ac][0xf0]);
            }
            size = bitLength(coefficients[k]);
            putBits(codes[ac][(run << 4) | size], sizes[ac][(run << 4) | size]);
            putValue(coefficients[k], size);
            run = 0;
        }
        // End-of-block is written only when trailing zeros remain; a non-zero last coefficient
        // ends the block by itself.
        if (run > 0) {
            putBits(codes[ac][0], sizes[ac][0]); // end of block
        }
        // The quantised DC becomes the caller's next prediction for this component.
        return coefficients[0];
    }

    /**
     * Gives the size category, the number of bits in |v|: 0 gives 0, and both 5 and -5 give 3.
     */
    private static int bitLength(int v) {
        v = Math.abs(v);
        int n = 0;
        while (v != 0) {
            n++;
            v >>= 1;
        }
        return n;
    }

    /**
     * A negative value is written as the low size bits of v - 1: -5 at size 3 becomes -6, whose
     * low bits are 010, while 5 gives 101.
     */
    private void putValue(int v, int size) throws IOException {
        putBits(v < 0 ? v - 1 : v, size);
    }

    private void putBits(int value, int count) throws IOException {
        // Keeps only the low count bits of value; at most 7 pending plus 16 new bits means the 23
        // meaningful bits fit in the int.
        bitBuffer = (bitBuffer << count) | (value & ((1 << count) - 1));
        bitCount += count;
        while (bitCount >= 8) {
            // Takes the oldest eight pending bits, most significant first.
            int b = (bitBuffer >> (bitCount - 8)) & 0xff;
            out.write(b);
            // A 0xff inside entropy-coded data must be followed by 0x00 so that a decoder does not
            // read it as a marker.
            if (b == 0xff) {
                out.write(0); // byte stuffing
            }
            bitCount -= 8;
        }
    }

    /**
     * A marker is 0xff followed by its code.
     */
    private void writeMarker(int marker) throws IOException {
        out.write(0xff);
        out.write(marker);
    }

    /**
     * Writes 16 bits big-endian; OutputStream.write keeps only the low 8 bits of each argument.
     */
    private void write16(int v) throws IOException {
        out.write(v >> 8);
        out.write(v);
    }
}
