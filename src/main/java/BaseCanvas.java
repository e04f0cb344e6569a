/*
 * Sets up a full-screen GameCanvas and registers it in Platform.canvas. Key presses are turned
 * into game key numbers by gameKey and go to the subclass through handleKey, while releases go to
 * GameScreen.onKeyRelease. Pointer presses and releases are passed to the Hud methods through a
 * cast, so the canvas in use must be a Hud. A size change resets Platform's graphics before the
 * subclass lays itself out again in onResize.
 */
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The canvas: turns device key codes into the game's key numbers (digits 0..9 are 1..10,
 * 11 '*', 12 '#', 13 clear, 14 left soft key, 15 right soft key, 16 fire; the arrows are
 * the digits 2, 8, 4 and 6) and hands on keys, touch and size changes.
 */
public abstract class BaseCanvas extends GameCanvas {

    protected BaseCanvas() {
        // Passing false keeps key events turned on, so keyPressed and keyReleased are still called
        // on this GameCanvas.
        super(false);
        Platform.canvas = this;
        setFullScreenMode(true);
    }

    public abstract void handleKey(int key);

    public abstract void onResize(int width, int height);

    /**
     * GameCanvas hands back a new Graphics object for the off-screen buffer on each call, so
     * callers should keep the one they get instead of calling this again per draw.
     */
    final javax.microedition.lcdui.Graphics buffer() {
        return getGraphics();
    }

    private int gameKey(final int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            // For example, KEY_NUM5 (53) gives 53 - 48 + 1 = 6, so digit 0 becomes 1 and 0 itself
            // is free to mean "no key".
            return code - KEY_NUM0 + 1;
        }
        switch (code) {
            case KEY_STAR:
                return 11;
            case KEY_POUND:
                return 12;
            // These fixed codes are checked before getGameAction, so a device's game-action table
            // cannot take them over.
            case -8:
            case 8:
                return 13;
            case -6:
                return 14;
            case -7:
                return 15;
            default:
                break;
        }
        try {
            // The arrows map to the same numbers as the digits 2, 8, 4 and 6, so handlers cannot
            // tell an arrow from its digit.
            switch (getGameAction(code)) {
                case UP:
                    return 3;
                case DOWN:
                    return 9;
                case LEFT:
                    return 5;
                case RIGHT:
                    return 7;
                case FIRE:
                    return 16;
                default:
                    return 0;
            }
        } catch (IllegalArgumentException e) {
            // getGameAction throws this for a code that is not a valid key code; like an unmapped
            // key, it becomes 0.
            return 0;
        }
    }

    protected void keyPressed(final int code) {
        final int key = gameKey(code);
        // Key 0 means the code is not mapped, and it is dropped here and in keyReleased.
        if (key != 0) {
            handleKey(key);
        }
    }

    protected void keyReleased(final int code) {
        final int key = gameKey(code);
        if (key != 0) {
            GameScreen.onKeyRelease(key);
        }
    }

    protected void pointerPressed(final int x, final int y) {
        ((Hud) this).onPointerPressed(x, y);
    }

    protected void pointerReleased(final int x, final int y) {
        ((Hud) this).onPointerReleased(x, y);
    }

    protected void pointerDragged(final int x, final int y) {
        Hud.onPointerDragged(x, y);
    }

    protected void sizeChanged(final int w, final int h) {
        // The graphics are reset first, so onResize lays out against state that already fits the
        // new size.
        Platform.resetGraphics();
        onResize(w, h);
    }
}
