/**
 * One entry of a menu: a text (an index into the options or the game's texts, or a string), an
 * image, a spacer, a paragraph of text, or a value selector that shows one of its texts.
 */
public final class MenuCommand {
    /** 0 an entry, 1 a paragraph of text, 3 an entry that moves the focus to target, 10 a spacer. */
    public final int type;
    public byte id = -1;
    public short value;
    public MenuItem target;
    public int indent;
    public int style;
    /** The texts textIndex refers to; the game's texts when null. */
    public String[] options;
    public int titleIndex;
    public int minValue;
    public int step;
    public byte delay;
    public int flags;
    int x;
    private int width;
    private boolean centred;
    private int textIndex = -1;
    private String text;
    private Image image;
    private int[] values;
    private int spacing;
    private String[] lines;

    /** Type 10 makes a spacer {@code n} pixels high; otherwise n is the index of the text. */
    public MenuCommand(final int type, final int n) {
        this.type = type;
        // For a spacer, n is its height; for any other type, n is a text index.
        if (type == 10) {
            spacing = n;
        } else {
            textIndex = n;
        }
    }

    public MenuCommand(final int type, final String text) {
        this.type = type;
        this.text = text;
    }

    public MenuCommand(final int type, final Image image) {
        this.type = type;
        this.image = image;
    }

    /** A value selector: value picks one of these text indices. */
    public MenuCommand(final int type, final int[] values) {
        this.type = type;
        this.values = values;
    }

    boolean isSelectable() {
        // Paragraphs and spacers are never selected or sent.
        return type != 1 && type != 10;
    }

    boolean isSelector() {
        return values != null;
    }

    /** Steps the value within minValue and the last text; wrap goes round at the ends. */
    boolean change(final int delta, final boolean wrap) {
        // With 3 values and minValue 0, value 2 plus 1 becomes 0 with wrap and stays 2 without.
        // The false return then spares a relayout.
        int v = value + delta;
        if (v > values.length - 1) {
            v = wrap ? minValue : values.length - 1;
        } else if (v < minValue) {
            v = wrap ? values.length - 1 : minValue;
        }
        final boolean changed = v != value;
        value = (short) v;
        return changed;
    }

    public String getText() {
        if (values != null) {
            // A selector shows "title: current text".
            return GameScreen.texts[titleIndex] + ": " + GameScreen.texts[values[value]];
        }
        // A given string wins. An image entry has textIndex -1 and returns null.
        if (text != null || textIndex < 0) {
            return text;
        }
        return ((options != null) ? options : GameScreen.texts)[textIndex];
    }

    /** Wraps the text for a width; centred entries are drawn about the middle. */
    void layout(final int width, final boolean centred) {
        this.width = width;
        this.centred = centred;
        // Images and spacers have no lines to wrap; text always uses font 2.
        lines = (image != null || type == 10) ? null : MenuItem.wrapText(getText(), width, 2);
    }

    public int getHeight() {
        if (type == 10) {
            return spacing;
        }
        if (image != null) {
            // The image is drawn 2 px down, leaving 2 px above and below it.
            return image.image.getHeight() + 4;
        }
        // Two lines of height 16 in a selectable entry give 40.
        final int n = (lines == null) ? 1 : lines.length;
        // a selectable entry has room round its text and a gap of 2 below its box
        return n * TextWrapper.getHeight(2) + (isSelectable() ? 8 : 0);
    }

    public void paint(final Graphics g, final int y) {
        if (image != null) {
            g.drawImage(image, x + width / 2, y + 2, 17);
            return;
        }
        if (lines == null) {
            return;
        }
        // Text starts 3 px inside a selectable entry's box.
        int ty = y + (isSelectable() ? 3 : 0);
        for (int i = 0; i < lines.length; i++) {
            if (centred) {
                TextWrapper.drawString(2, lines[i], x + width / 2, ty, 17);
            } else {
                TextWrapper.drawString(2, lines[i], x, ty, 20);
            }
            ty += TextWrapper.getHeight(2);
        }
    }
}
