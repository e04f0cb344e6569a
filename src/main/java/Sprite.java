/**
 * A sprite of /spr: frames cut from one image slot of GameScreen.sprites.
 */
public final class Sprite {
    /** The sprite table; loadSpriteTable keeps the sprites a screen needs. */
    public static Sprite[] sprites;
    public int id;
    /** Index into GameScreen.sprites. */
    private int image;
    /** Per frame x, y, w, h in the image. */
    private short[] frames;

    public static void allocate(final int n) {
        sprites = new Sprite[n];
    }

    /** Reads the version byte of /spr; it is not used. */
    public static void readHeader(final Stream s) {
        s.read();
    }

    /** Makes room for n sprites in the table. */
    public static void allocateFrames(final int n) {
        // Only grows. Growing makes a new array, so every sprite loaded before is dropped.
        if (sprites.length < n) {
            sprites = new Sprite[n];
        }
    }

    /** Drops every loaded sprite. */
    public static void reset() {
        if (sprites != null) {
            // The array keeps its length; only its entries are cleared.
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
        }
    }

    /** Reads one record: byte image index, byte frame count, per frame short x, y, w, h. */
    public void load(final Stream s) {
        image = s.read();
        // Four shorts a frame: a count of 3 gives 12 shorts.
        frames = new short[s.read() * 4];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = s.readShort();
        }
    }

    public int getFrameCount() {
        return frames.length / 4;
    }

    /** Draws a frame with its top-left corner at x, y. */
    public void draw(final int frame, final int x, final int y) {
        final Image img = GameScreen.sprites[image];
        // An image slot that is not loaded draws nothing.
        if (img != null) {
            final int k = frame * 4;
            // Anchor 20 is TOP | LEFT.
            Util.drawRegion(img, frames[k], frames[k + 1], frames[k + 2], frames[k + 3], x, y, 20);
        }
    }
}
