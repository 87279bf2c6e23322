/*
 * Decodes a whole GIF stream up front. read resets state, readHeader takes the logical screen and
 * global color table, and readContents walks the blocks. In those blocks, graphic control
 * extensions set disposal, transparency and delay for the next image. readImage LZW-decodes each
 * image, draws it onto one shared screen-sized canvas and snapshots that canvas into a Frame. The
 * canvas, the last frame's rectangle and its disposal carry over between images, so images must be
 * decoded in stream order. Callers then read frames and delays by index.
 */
package net.talveren.asdk.core.ui.AvatarView;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes every frame of a GIF (87a or 89a) into a Bitmap of the full logical screen, with each
 * frame's delay. width and height stay 0 when the stream is not a GIF.
 */
class GifDecoder {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * Code tables hold 4096 entries, the most that 12-bit GIF codes can address; no codes are
     * added once that is reached.
     */
    private static final int MAX_STACK_SIZE = 4096;

    /** Logical screen size; 0 until a GIF header was read. */
    public int width;
    public int height;

    private InputStream in;
    private int status;
    private int[] globalColorTable;
    private int backgroundIndex;
    /**
     * Sized 256 because a sub-block's length byte is at most 255.
     */
    private byte[] block = new byte[256];
    private int blockSize;

    // Graphic control of the next frame.
    private int disposal;
    private int lastDisposal;
    private boolean transparency;
    private int transparentIndex;
    private int delay;

    /**
     * The composed canvas, width * height ARGB ints in row order; each image draws over what
     * earlier frames left.
     */
    private int[] image;
    /**
     * Canvas saved before a disposal-3 frame is drawn, so the next frame can restore it.
     */
    private int[] previousImage;
    /**
     * Rectangle of the last drawn frame, cleared when its disposal is 2.
     */
    private int lastX, lastY, lastWidth, lastHeight;

    private ArrayList<Frame> frames = new ArrayList<Frame>();

    private static class Frame {
        Bitmap image;
        int delay;

        Frame(Bitmap image, int delay) {
            this.image = image;
            this.delay = delay;
        }
    }

    /**
     * Reads the whole stream and closes it.
     *
     * @return STATUS_OK, STATUS_FORMAT_ERROR, or STATUS_OPEN_ERROR for a null stream
     */
    public int read(InputStream is) {
        // Resetting first means a null or failed read leaves no frames from an earlier stream.
        frames.clear();
        width = 0;
        height = 0;
        if (is == null) {
            status = STATUS_OPEN_ERROR;
            return status;
        }
        in = new BufferedInputStream(is);
        status = STATUS_OK;
        // A truncated stream surfaces as an IOException from readByte or readBlock and becomes
        // STATUS_FORMAT_ERROR.
        try {
            readHeader();
            if (status == STATUS_OK) {
                readContents();
            }
        } catch (IOException e) {
            status = STATUS_FORMAT_ERROR;
        }
        try {
            is.close();
        } catch (IOException e) {
        }
        // A stream that yields no image, or fails part way, reports width and height 0.
        if (status != STATUS_OK || frames.isEmpty()) {
            width = 0;
            height = 0;
        }
        return status;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * @return the frame's delay in milliseconds, or -1 for an index out of range
     */
    public int getDelay(int n) {
        if (n < 0 || n >= frames.size()) {
            return -1;
        }
        return frames.get(n).delay;
    }

    /**
     * Gives every frame the same delay, in milliseconds.
     */
    public void setDelay(int delay) {
        for (Frame frame : frames) {
            frame.delay = delay;
        }
    }

    /**
     * @return the frame, or null for an index out of range
     */
    public Bitmap getFrame(int n) {
        if (n < 0 || n >= frames.size()) {
            return null;
        }
        return frames.get(n).image;
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("unexpected end of GIF data");
        }
        return b;
    }

    private int readShort() throws IOException {
        // little-endian
        return readByte() | (readByte() << 8);
    }

    /**
     * Reads one data sub-block: a length byte, then that many bytes into block. It loops because
     * read may return fewer bytes than asked. A length of 0 is the terminator.
     */
    private int readBlock() throws IOException {
        blockSize = readByte();
        int n = 0;
        while (n < blockSize) {
            int count = in.read(block, n, blockSize - n);
            if (count < 0) {
                throw new IOException("unexpected end of GIF data");
            }
            n += count;
        }
        return blockSize;
    }

    private void skipBlocks() throws IOException {
        while (readBlock() > 0) {
        }
    }

    /**
     * Always 256 entries, so an index beyond the table's count reads 0, which is fully transparent
     * black.
     */
    private int[] readColorTable(int count) throws IOException {
        int[] table = new int[256];
        for (int i = 0; i < count; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            // Opaque ARGB: alpha ff, then red, green and blue.
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private void readHeader() throws IOException {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            id.append((char) readByte());
        }
        // Only the first three of the six signature bytes are checked, so the version part is not
        // looked at.
        if (!id.toString().startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        width = readShort();
        height = readShort();
        int packed = readByte();
        backgroundIndex = readByte();
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            // The low three bits give the table size as 2 << n: n = 0 means 2 colors, n = 7 means
            // 256.
            globalColorTable = readColorTable(2 << (packed & 7));
        }
        image = new int[width * height];
    }

    private void readContents() throws IOException {
        // A -1 from in.read ends decoding like the 0x3B trailer does, so a stream without a
        // trailer still finishes. 0x2C starts an image, 0x21 an extension, and any other byte
        // stops with STATUS_FORMAT_ERROR.
        while (status == STATUS_OK) {
            int code = in.read();
            switch (code) {
                case 0x2C:
                    readImage();
                    break;
                case 0x21:
                    // Only graphic control extensions (label 0xF9) are parsed; every other
                    // extension is skipped whole.
                    if (readByte() == 0xF9) {
                        readGraphicControl();
                    } else {
                        skipBlocks();
                    }
                    break;
                case 0x3B:
                case -1:
                    return;
                default:
                    status = STATUS_FORMAT_ERROR;
                    return;
            }
        }
    }

    private void readGraphicControl() throws IOException {
        readByte(); // block size
        int packed = readByte();
        // Bits 2 to 4 of the packed field hold the disposal method and bit 0 the transparency
        // flag. The delay field counts hundredths, so a field of 5 becomes 50 ms.
        disposal = (packed & 0x1c) >> 2;
        transparency = (packed & 1) != 0;
        // hundredths of a second
        delay = readShort() * 10;
        transparentIndex = readByte();
        readByte(); // block terminator
    }

    private void readImage() throws IOException {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        // A local color table replaces the global one for this image only; with neither table,
        // decoding stops with STATUS_FORMAT_ERROR.
        int[] colorTable = globalColorTable;
        if ((packed & 0x80) != 0) {
            colorTable = readColorTable(2 << (packed & 7));
        }
        if (colorTable == null) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        byte[] pixels = decodeImageData(iw * ih);

        // The previous frame's disposal is applied first, and only then is the canvas saved for
        // this frame's disposal 3. The snapshot therefore holds the canvas this frame is drawn
        // over.
        applyDisposal();
        if (disposal == 3) {
            previousImage = image.clone();
        }
        for (int row = 0; row < ih; row++) {
            // Interlaced images store rows out of order, and interlacedLine maps each stored row
            // to its real line.
            int line = interlace ? interlacedLine(row, ih) : row;
            int y = iy + line;
            // Pixels past the logical screen are dropped, which clips an image that is larger than
            // the screen or offset past it.
            if (y >= height) {
                continue;
            }
            for (int col = 0; col < iw; col++) {
                int x = ix + col;
                if (x >= width) {
                    continue;
                }
                int index = pixels[row * iw + col] & 0xff;
                // Transparent pixels leave whatever the canvas already holds.
                if (transparency && index == transparentIndex) {
                    continue;
                }
                image[y * width + x] = colorTable[index];
            }
        }
        // Each frame is a full-screen bitmap of the canvas at this point, with the delay from the
        // graphic control that came before it.
        frames.add(new Frame(Bitmap.createBitmap(image, width, height, Bitmap.Config.ARGB_8888),
                delay));

        // Remembered for the next frame's applyDisposal. The graphic control values are reset so
        // that an image without one gets disposal 0, no transparency and delay 0.
        lastDisposal = disposal;
        lastX = ix;
        lastY = iy;
        lastWidth = iw;
        lastHeight = ih;
        disposal = 0;
        transparency = false;
        delay = 0;
    }

    /**
     * Undoes the previous frame as its disposal method asks: 2 clears its area, 3 restores what
     * was there before it.
     */
    private void applyDisposal() {
        if (lastDisposal == 2) {
            for (int y = lastY; y < lastY + lastHeight && y < height; y++) {
                for (int x = lastX; x < lastX + lastWidth && x < width; x++) {
                    image[y * width + x] = 0;
                }
            }
        } else if (lastDisposal == 3 && previousImage != null) {
            // The snapshot becomes the canvas itself and is then dropped, so it is restored only
            // once.
            image = previousImage;
            previousImage = null;
        }
    }

    /**
     * Maps the n-th stored row of an interlaced image to its line: every 8th from 0, every 8th
     * from 4, every 4th from 2, then every 2nd from 1.
     */
    private static int interlacedLine(int n, int h) {
        // For h = 10, pass 1 has (10 + 7) / 8 = 2 rows (0, 8) and pass 2 has (10 + 3) / 8 = 1 row
        // (4). Pass 3 has (10 + 1) / 4 = 2 rows (2, 6), and the last 5 stored rows map to 1, 3, 5,
        // 7 and 9.
        int pass1 = (h + 7) / 8;
        if (n < pass1) {
            return n * 8;
        }
        n -= pass1;
        int pass2 = (h + 3) / 8;
        if (n < pass2) {
            return n * 8 + 4;
        }
        n -= pass2;
        int pass3 = (h + 1) / 4;
        if (n < pass3) {
            return n * 4 + 2;
        }
        n -= pass3;
        return n * 2 + 1;
    }

    /**
     * LZW-decodes the image data sub-blocks into color indexes, reading up to and including the
     * terminating empty sub-block.
     */
    private byte[] decodeImageData(int pixelCount) throws IOException {
        byte[] pixels = new byte[pixelCount];
        short[] prefix = new short[MAX_STACK_SIZE];
        byte[] suffix = new byte[MAX_STACK_SIZE];
        byte[] pixelStack = new byte[MAX_STACK_SIZE + 1];

        // The minimum code size sets the codes. For dataSize 2, clear is 4, end of information 5
        // and the first free code 6, and codes start 3 bits wide.
        int dataSize = readByte();
        int clear = 1 << dataSize;
        int endOfInformation = clear + 1;
        int available = clear + 2;
        int oldCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        int datum = 0, bits = 0, count = 0, first = 0, top = 0, bi = 0, pi = 0;
        boolean terminated = false;
        // Each string is pushed on pixelStack back to front, and one pixel is popped per turn of
        // the loop; a new code is read only when the stack is empty.
        while (pi < pixelCount) {
            if (top == 0) {
                // Fills datum with whole bytes from the sub-blocks, lowest bits first, until a
                // full code is there.
                if (bits < codeSize) {
                    if (count == 0) {
                        count = readBlock();
                        // An empty sub-block ends the data early; terminated records that the
                        // terminator has already been read.
                        if (count <= 0) {
                            terminated = true;
                            break;
                        }
                        bi = 0;
                    }
                    datum += (block[bi] & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A code past the next free one, or end of information, stops decoding; unfilled
                // pixels stay index 0.
                if (code > available || code == endOfInformation) {
                    break;
                }
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The first code after a clear is a single index and is emitted as is.
                if (oldCode == -1) {
                    pixelStack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // A code not yet in the table decodes as the previous code's string plus that
                // string's first index.
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = oldCode;
                }
                // Walks the prefix chain down to a root index, pushing each suffix.
                while (code > clear) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                if (available >= MAX_STACK_SIZE) {
                    break;
                }
                pixelStack[top++] = (byte) first;
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;
                // Code width grows when the table fills the current width. For example, when
                // available reaches 8 with 3-bit codes, codeMask becomes 15 and codes become 4
                // bits wide, up to 12 bits.
                if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
                    codeSize++;
                    codeMask += available;
                }
                oldCode = inCode;
            }
            top--;
            pixels[pi++] = pixelStack[top];
        }
        // If decoding stopped before the terminator, the remaining sub-blocks are skipped so the
        // stream is left at the next block.
        if (!terminated) {
            skipBlocks();
        }
        return pixels;
    }
}
