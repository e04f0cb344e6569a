/**
 * Loads a game step by step behind the loading screen, then passes touch and debug codes to the
 * engine.
 */
public final class Renderer {
    /** Loading steps done; shown as Hud.progress 0..10. */
    public static int ticks;
    /** A press that hits (or goes on) on release. */
    private boolean touching;

    public void reset() {
        touching = false;
    }

    /** Begins a game: the last game's end is forgotten. */
    public void start() {
        GameEngine.endState = 0;
    }

    /** One loading step a tick; play begins after the tenth. */
    public static void update() {
        // Steps 0 to 3 load; the later ticks only advance the progress bar.
        switch (ticks) {
            case 0:
                // the menu background is not needed in play
                Hud.freeSprite(1);
                Hud.freeSprite(2);
                break;
            case 1:
                Hud.loadSprite("/i15", 15);
                break;
            case 2:
                GameScreen.loadSpriteTable(new int[] {0});
                break;
            case 3:
                GameEngine.begin();
                break;
            default:
                break;
        }
        // Progress shows the count before this tick's increment.
        Hud.progress = ticks;
        // Compared before incrementing: the call that sees 10 starts play and leaves ticks at 11.
        if (ticks++ >= 10) {
            GameScreen.instance.continueGame();
        }
    }

    /** In play a press on the board moves the cursor; in a box any press goes on. */
    public void pointerPressed(final int x, final int y) {
        // State 3 is play. There a press counts only if it lands on the board; elsewhere every
        // press counts.
        touching = (GameEngine.state != 3) || GameEngine.cursorAt(x, y);
    }

    public void pointerDragged(final int x, final int y) {
        if (GameEngine.state == 3) {
            GameEngine.cursorAt(x, y);
        }
    }

    public void pointerReleased() {
        if (touching) {
            // The press acts on release, as key 16, so a drag in play only moves the cursor.
            GameScreen.engine.keyPressed(16);
        }
        // Cleared so a release without a new press sends nothing.
        touching = false;
    }

    /** Debug codes (two digits of the code entry) acting on the running level. */
    public void onKey(final int code) {
        if (GameEngine.state != 3) {
            return;
        }
        // Each label is the two entered digits read as hex: 0x22 is 34, 0x77 is 119.
        switch (code) {
            case 34: // 22: win the level
                GameEngine.win();
                break;
            case 68: // 44: lose a life
                GameEngine.miss();
                break;
            case 69: // 45: gain a life
                GameEngine.lives++;
                break;
            case 82: // 52: refill the time
                GameEngine.timeLeft = GameEngine.limit;
                break;
            case 83: // 53: let the time run out
                GameEngine.timeLeft = 1;
                break;
            case 84: // 54: no time limit in this level
                GameEngine.limit = 0;
                break;
            case 86: // 56: clear the hits of this level
                Util.fill(GameEngine.blockFlags, 0);
                break;
            case 119: // 77: lose the game
                GameEngine.lives = 1;
                GameEngine.miss();
                break;
            default:
                break;
        }
    }
}
