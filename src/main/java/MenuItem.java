/*
 * Keeps a panel's entries in a Vector in the order they are drawn and moved through. fit wraps
 * each entry to the inner width and adds its height to contentHeight; layout does this again for
 * all entries and clamps the scroll. Keys, drags and taps move the selection, scroll, or step a
 * value selector, and sends go to the listener's onCommand. paint draws the optional box, then
 * every visible entry through listener.paintCommand, the selector arrows through Hud, and the
 * soft-key labels.
 */
import java.util.Vector;

/**
 * A menu or text panel: its entries, the selection, layout, painting, keys and touch. The
 * listener paints the background and the entries and gets the commands.
 */
public final class MenuItem {
    /**
     * Bit 0x20 enables a selection, bit 8 left-aligns the text (otherwise it is centred), and
     * either of bits 0x18 fills a background box.
     */
    public int flags;
    public int x;
    public int top;
    /** lcdui anchor of x and top. */
    public int align;
    public int width;
    public int height;
    /** The visible height; negative until the first paint lays the menu out. */
    public int maxHeight = -1;
    /**
     * Padding inside the panel; the scroll limit and the box height both add it twice.
     */
    public int margin;
    public MenuCommand okCommand;
    public MenuCommand backCommand;
    public MenuCommand selected;
    public final Vector items = new Vector();
    /**
     * Taken from GameScreen.instance when the menu is built, so a menu made before that is set has
     * no listener.
     */
    public GameScreen listener = GameScreen.instance;
    /**
     * Sum of the entry heights: add grows it, and layout rebuilds it from zero.
     */
    private int contentHeight;
    /** Pixels of the content scrolled out at the top. */
    private int scroll;
    private int pressY;
    private MenuCommand pressed;

    public MenuItem(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The entry is wrapped with the current width and flags; if these change later, layout must be
     * called again.
     */
    public MenuCommand add(final MenuCommand command) {
        items.addElement(command);
        fit(command);
        return command;
    }

    public void addText(final String text) {
        add(new MenuCommand(1, text));
    }

    private int left() {
        // With the lcdui anchor bits (1 HCENTER, 8 RIGHT): width 200, x 120, align 17 gives a left
        // edge of 20.
        return ((align & 1) != 0) ? x - width / 2 : ((align & 8) != 0) ? x - width : x;
    }

    private int viewHeight() {
        return (maxHeight > 0) ? maxHeight : height;
    }

    /** Only menus with flag 0x20 have a selection. */
    private boolean hasSelection() {
        if ((flags & 0x20) != 0) {
            for (int i = 0; i < items.size(); i++) {
                if (((MenuCommand) items.elementAt(i)).isSelectable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Wraps an entry for the width and counts its height in. */
    private void fit(final MenuCommand c) {
        // For example, width 200, margin 8 and indent 4 leave 176 pixels for the text.
        c.layout(width - 2 * margin - 2 * c.indent, (flags & 8) == 0);
        contentHeight += c.getHeight();
    }

    public void layout() {
        contentHeight = 0;
        for (int i = 0; i < items.size(); i++) {
            fit((MenuCommand) items.elementAt(i));
        }
        // A selection that was removed from items is dropped, so move and paint never work on an
        // entry that is not in the list.
        if (selected != null && !items.contains(selected)) {
            selected = null;
        }
        // scrollBy(0) clamps the old scroll against the new content height.
        scrollBy(0);
    }

    /** Called when the menu gets the focus: lays it out and selects the first entry when none is. */
    public void activate() {
        layout();
        if (selected == null && hasSelection()) {
            // indexOf gives -1 for no selection, so move(1) starts at index 0 and picks the first
            // selectable entry.
            move(1);
        }
        // With the scroll back at the top, showSelected scrolls down only as far as the selection
        // needs.
        scroll = 0;
        showSelected();
    }

    public boolean canScroll() {
        return contentHeight + 2 * margin > viewHeight() || (selected != null && selected.isSelector());
    }

    public boolean canSelect() {
        return okCommand != null || hasSelection();
    }

    private void move(final int dir) {
        final int n = items.size();
        int i = items.indexOf(selected);
        for (int k = 0; k < n; k++) {
            // Wraps around the ends: with 5 entries, -1 from index 0 goes to 4. If no entry is
            // selectable, the selection is left as it was after n steps.
            i = (i + dir + n) % n;
            if (((MenuCommand) items.elementAt(i)).isSelectable()) {
                selected = (MenuCommand) items.elementAt(i);
                break;
            }
        }
        showSelected();
    }

    /** Scrolls so that the selected entry is in view. */
    private void showSelected() {
        int y = margin;
        for (int i = 0; i < items.size(); i++) {
            final MenuCommand c = (MenuCommand) items.elementAt(i);
            if (c == selected) {
                // y is the entry's offset in the content. For example, an entry at 120 with height
                // 30, a view of 100 and a scroll of 0 gives a scroll of 50.
                if (y < scroll) {
                    scroll = y;
                } else if (y + c.getHeight() > scroll + viewHeight()) {
                    scroll = y + c.getHeight() - viewHeight();
                }
                return;
            }
            y += c.getHeight();
        }
    }

    private void scrollBy(final int d) {
        // The upper limit is the content plus margins minus the view, for example 300 + 20 - 200 =
        // 120. When the content fits, that limit is negative and max makes it 0.
        scroll = Math.max(0, Math.min(scroll + d, contentHeight + 2 * margin - viewHeight()));
    }

    private void changeValue(final int delta, final boolean wrap) {
        // The entry is wrapped again only on a real change, because the selector's text changes
        // with its value; then the listener is told.
        if (selected.change(delta, wrap)) {
            layout();
            listener.onCommand(selected, this);
        }
    }

    /** Sends a command: one with a target menu moves the focus there first. */
    private void send(final MenuCommand command) {
        if (command == null) {
            return;
        }
        if (command.type == 3 && command.target != null) {
            // The focus moves before onCommand, so the handler already sees the target menu.
            listener.setFocus(command.target);
        }
        listener.onCommand(command, this);
    }

    public void keyPressed(final int key) {
        final boolean list = hasSelection();
        final boolean selector = list && selected != null && selected.isSelector();
        switch (key) {
            case 3:
            case 9:
            case 18:
                // Key 18 steps a selected selector and wraps; in a list it moves down like 9. In a
                // plain panel it jumps back to the top once the bottom is in view, and otherwise
                // scrolls by one line.
                if (key == 18 && selector) {
                    changeValue(selected.step, true);
                } else if (list) {
                    move((key == 3) ? -1 : 1);
                } else if (key == 18 && scroll + viewHeight() >= contentHeight + 2 * margin) {
                    scroll = 0;
                } else {
                    scrollBy(((key == 3) ? -1 : 1) * TextWrapper.getHeight(2));
                }
                return;
            case 5:
            case 7:
                if (selector) {
                    // Left and right step the selector without wrapping, so the value stops at
                    // minValue or at the last text.
                    changeValue((key == 5) ? -selected.step : selected.step, false);
                }
                return;
            case 6:
            case 14:
            case 16:
            case 17:
                // A selector is never sent by these keys; okCommand goes instead, and send ignores
                // it when it is null.
                send((list && selected != null && !selector) ? selected : okCommand);
                return;
            case 13:
            case 15:
                send(backCommand);
                return;
            default:
                return;
        }
    }

    private MenuCommand entryAt(final int px, final int py) {
        // The hit test uses the view height, and entries are placed from the same start as in
        // paint, so the entry that was tapped matches the one drawn.
        if (px < left() || px >= left() + width || py < top || py >= top + viewHeight()) {
            return null;
        }
        int y = top + margin - scroll;
        for (int i = 0; i < items.size(); i++) {
            final MenuCommand c = (MenuCommand) items.elementAt(i);
            if (py >= y && py < y + c.getHeight()) {
                return c;
            }
            y += c.getHeight();
        }
        return null;
    }

    public void pointerPressed(final int px, final int py) {
        pressY = py;
        pressed = entryAt(px, py);
        // A press selects an entry only in a menu that has a selection; in other menus it is only
        // remembered for the release.
        if (pressed != null && pressed.isSelectable() && hasSelection()) {
            selected = pressed;
        }
    }

    public void pointerDragged(final int px, final int py) {
        // Dragging up scrolls the content forward: a press at 100 and a drag to 90 gives
        // scrollBy(10).
        scrollBy(pressY - py);
        pressY = py;
    }

    /** A tap on a selectable entry sends it, or steps a value selector on. */
    public void pointerReleased(final int px, final int py) {
        final MenuCommand c = entryAt(px, py);
        // The release must land on the entry that was pressed, and that entry must be selected, so
        // a drag that ends elsewhere sends nothing.
        if (c != null && c == pressed && c == selected && hasSelection()) {
            if (c.isSelector()) {
                changeValue(c.step, true);
            } else {
                send(c);
            }
        }
        pressed = null;
    }

    public void paint(final Graphics g) {
        final int left = left();
        final int view = viewHeight();
        final boolean list = hasSelection();
        // dialogs and panels sit on a box that fits their text and margins
        final int box = Math.min(view, contentHeight) + 2 * margin;
        g.setClip(left, top, width, box);
        if ((flags & 0x18) != 0) {
            g.setColor(0x203048);
            g.fillRect(left, top, width, box);
        }
        int y = top + margin - scroll;
        int selectedY = 0;
        for (int i = 0; i < items.size(); i++) {
            final MenuCommand c = (MenuCommand) items.elementAt(i);
            final int h = c.getHeight();
            // Only entries that overlap the view are painted, and the clip trims the ones that are
            // cut at the edges.
            if (y + h > top && y < top + view) {
                if (list && c.isSelectable()) {
                    g.setColor((c == selected) ? 0xE07820 : 0x304878);
                    // h - 2 leaves the gap of 2 below each box that MenuCommand counts in its
                    // height.
                    g.fillRect(left, y, width, h - 2);
                }
                c.x = left + margin + c.indent;
                listener.paintCommand(this, c, y);
            }
            if (c == selected) {
                selectedY = y + h;
            }
            y += h;
        }
        if (list && selected != null && selected.isSelector()) {
            ((Hud) listener).paintArrows(true, true, false, false, left + width - 12, selectedY - 3);
        }
        // soft-key labels in the bottom strip
        final int sw = GameScreen.screenWidth;
        final int sh = GameScreen.screenHeight;
        // The clip is widened to the whole screen because the soft-key labels sit outside the box.
        g.setClip(0, 0, sw, sh);
        if (okCommand != null) {
            // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, one label for each bottom corner.
            TextWrapper.drawString(3, okCommand.getText(), 4, sh - 4, 36);
        }
        if (backCommand != null) {
            TextWrapper.drawString(3, backCommand.getText(), sw - 4, sh - 4, 40);
        }
    }

    /** Wraps a text into lines no wider than width; '|' and '\n' end a line. */
    public static String[] wrapText(final String text, final int width, final int font) {
        final Vector lines = new Vector();
        if (text != null) {
            final StringBuffer line = new StringBuffer();
            // i runs up to and including the length, so the last word is still output. A text that
            // ends in '|' or '\n', or an empty text, gives a last empty line; null gives no lines.
            for (int i = 0; i <= text.length(); ) {
                int j = i;
                while (j < text.length() && " |\n".indexOf(text.charAt(j)) < 0) {
                    j++;
                }
                final String word = text.substring(i, j);
                if (word.length() > 0) {
                    // The first word on a line is never measured, so a word wider than width stays
                    // whole on its own line.
                    if (line.length() > 0 && TextWrapper.stringWidth(font, line + " " + word) > width) {
                        lines.addElement(line.toString());
                        line.setLength(0);
                    }
                    if (line.length() > 0) {
                        line.append(' ');
                    }
                    line.append(word);
                }
                // Each '|' or '\n' ends the line even when it is empty, so "a||b" gives "a", "",
                // "b". Runs of spaces make empty words and are skipped.
                if (j == text.length() || text.charAt(j) != ' ') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                i = j + 1;
            }
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
