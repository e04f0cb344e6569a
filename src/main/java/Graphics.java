/**
 * Draws on the canvas buffer through the lcdui graphics, with the game's font numbers.
 */
public final class Graphics {
    /**
     * Every call goes straight through to this object, so colour, clip, translation and font are
     * shared with any other code drawing on it.
     */
    public final javax.microedition.lcdui.Graphics target;

    public Graphics(final javax.microedition.lcdui.Graphics target) {
        this.target = target;
    }

    public void setColor(final int rgb) {
        target.setColor(rgb);
    }

    public void fillRect(final int x, final int y, final int w, final int h) {
        target.fillRect(x, y, w, h);
    }

    public void drawRect(final int x, final int y, final int w, final int h) {
        target.drawRect(x, y, w, h);
    }

    public void drawLine(final int x1, final int y1, final int x2, final int y2) {
        target.drawLine(x1, y1, x2, y2);
    }

    public void setClip(final int x, final int y, final int w, final int h) {
        target.setClip(x, y, w, h);
    }

    public void translate(final int dx, final int dy) {
        target.translate(dx, dy);
    }

    public void drawImage(final Image img, final int x, final int y, final int anchor) {
        // The anchor uses lcdui flags, for example 17 = HCENTER|TOP and 20 = LEFT|TOP.
        target.drawImage(img.image, x, y, anchor);
    }

    /** Draws in the current colour with game font {@code font}. */
    public void drawString(final int font, final String s, final int x, final int y, final int anchor) {
        // The font is left set on target after the call, so later direct drawString calls on
        // target use it too.
        target.setFont(Platform.fonts[font]);
        target.drawString(s, x, y, anchor);
    }
}
