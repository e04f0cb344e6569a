import javax.microedition.lcdui.Font;

/**
 * Draws and measures text in the game's fonts, each with its own colour.
 */
public final class TextWrapper {
    /** The font table: byte count, then per font byte face, byte style, byte size, int colour. */
    public static final String resourcePath = "/fnt";
    /**
     * Colour i belongs to font i: font 0 green, the others white, until the font table is loaded.
     */
    private static int[] colors = {0x00FF00, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};

    public static boolean isEnabled() {
        return true;
    }

    public static void load(final Stream s) {
        // Without a font table the default fonts and colours stay.
        if (s == null) {
            return;
        }
        final int n = s.read();
        final Font[] fonts = new Font[n];
        final int[] fontColors = new int[n];
        for (int i = 0; i < n; i++) {
            // Face, style and size are read in file order, the same order as the Font.getFont
            // arguments.
            final int face = s.read();
            final int style = s.read();
            fonts[i] = Font.getFont(face, style, s.read());
            fontColors[i] = s.readInt();
        }
        // Both tables are replaced together; a font number of n or more no longer has an entry.
        Platform.fonts = fonts;
        colors = fontColors;
    }

    public static int getHeight(final int font) {
        return Platform.fonts[font].getHeight();
    }

    public static int stringWidth(final int font, final String s) {
        return Platform.fonts[font].stringWidth(s);
    }

    public static void drawString(final int font, final String s, final int x, final int y, final int anchor) {
        final Graphics g = Platform.getGraphics();
        // Set on every call because all fonts share one Graphics.
        g.setColor(colors[font]);
        g.drawString(font, s, x, y, anchor);
    }
}
