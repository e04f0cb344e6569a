import java.util.Random;

/**
 * Helpers: strings, images, arrays, random numbers and drawing.
 */
public final class Util {
    public static final char[] charBuffer = new char[16];
    private static final Random random = new Random();

    public static void fill(final int[] a, final int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    /** A number from min up to max - 1. */
    public static int random(final int min, final int max) {
        // max must be above min: random(3, 7) gives 3 to 6, and equal bounds throw.
        return min + random.nextInt(max - min);
    }

    public static String toRadix(final int v, final int radix) {
        return Integer.toString(v, radix);
    }

    /** The height left between top and a bottom margin. */
    public static int computeHeight(final int top, final int bottom) {
        // 320 high with margins 40 and 30 gives 250; large margins give a negative result.
        return GameScreen.screenHeight - top - bottom;
    }

    /** An unsigned short count, then that many strings. */
    public static String[] readStrings(final Stream s) {
        final String[] strings = new String[s.readUnsignedShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = s.readString();
        }
        return strings;
    }

    /** Reads one image record (byte flag, int length, PNG bytes) into dst[index]. */
    public static void readImage(final Stream s, final Image[] dst, final byte[] flags, final int index, final int unused) {
        // The flag is kept even when the image cannot be decoded.
        flags[index] = s.readByte();
        final byte[] png = new byte[s.readInt()];
        // The bytes are read before decoding so a bad image still leaves the stream at the next
        // record.
        s.readBytes(png, 0, png.length);
        try {
            dst[index] = new Image(javax.microedition.lcdui.Image.createImage(png, 0, png.length));
        } catch (Exception e) {
            // An undecodable image leaves a null slot; drawing code checks for null.
            dst[index] = null;
        }
    }

    public static void readImages(final Stream s, final Image[] dst, final byte[] flags, final int count) {
        for (int i = 0; i < count; i++) {
            readImage(s, dst, flags, i, -1);
        }
    }

    public static void drawRegion(final Image img, final int sx, final int sy, final int w, final int h, final int x, final int y, final int anchor) {
        // Transform 0 draws the region unrotated and unmirrored.
        Platform.getGraphics().target.drawRegion(img.image, sx, sy, w, h, 0, x, y, anchor);
    }

    /** Draws frame (col, row) of an image cut into cols x rows frames, its top left at x, y. */
    public static void drawFrame(final Image img, final int x, final int y, final int cols, final int rows, final int col, final int row) {
        // Integer division: a 100 pixel wide image in 3 columns gives frames 33 wide.
        final int w = img.image.getWidth() / cols;
        final int h = img.image.getHeight() / rows;
        drawRegion(img, col * w, row * h, w, h, x, y, 20);
    }

    /** Draws a sprite centred above the middle of the screen. */
    public static void drawIcon(final int index, final int frame) {
        final Image img = GameScreen.sprites[index];
        if (img != null) {
            // Anchor 33 is HCENTER | BOTTOM: the bottom edge lies 4 pixels above the screen
            // middle.
            Platform.getGraphics().drawImage(img, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 4, 33);
        }
    }

    /**
     * Fills a rectangle in bands of {@code step} pixels that go from colorTop to colorBottom over
     * the first {@code mid} pixels, then stay colorBottom.
     */
    public static void drawGradient(final int x, final int y, final int w, final int h, final int mid, final int step,
                                    final int colorTop, final int colorBottom, final boolean horizontal) {
        final Graphics g = Platform.getGraphics();
        final int length = horizontal ? w : h;
        for (int i = 0; i < length; i += step) {
            // Past mid the colour stays colorBottom.
            final int t = Math.min(i, mid);
            int color = 0;
            // Red, green and blue separately: top 0x000000, bottom 0xFF0000, mid 100 and i 50 give
            // red 127.
            for (int shift = 16; shift >= 0; shift -= 8) {
                final int a = (colorTop >> shift) & 0xFF;
                final int b = (colorBottom >> shift) & 0xFF;
                // max keeps mid 0 from dividing by zero; then t is 0 and every band is colorTop.
                color |= (a + (b - a) * t / Math.max(1, mid)) << shift;
            }
            g.setColor(color);
            if (horizontal) {
                // The last band is cut to what is left: length 50 and step 16 give a last band of
                // 2 pixels.
                g.fillRect(x + i, y, Math.min(step, length - i), h);
            } else {
                g.fillRect(x, y + i, w, Math.min(step, length - i));
            }
        }
    }
}
