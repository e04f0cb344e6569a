/**
 * Start-up hook run after the records are read.
 */
public final class Loader {
    public static void init() {
        // Play starts unlocked up to the saved count, and win() keeps the two in step afterwards.
        GameEngine.unlockedLevel = Hud.savedCount;
    }
}
