/**
 * Shows what was drawn into the canvas buffer.
 */
public final class Ticker {
    public static void update() {
        // Copies the off-screen buffer to the display; nothing drawn before this shows until then.
        Platform.canvas.flushGraphics();
    }
}
