/*
 * Walks the menu screens of one normal start in name order, each test beginning where the last
 * left off. The menus covered are options and sound level, help, info, taps, resize and code mode.
 * The progress record is also written and read back. Some checks go past the screen to
 * GameScreen's fields and records to prove that values were saved and read back. The z test ends
 * the MIDlet, which is why it is named to run last.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The menu screens of one start of the game, in order; the last test exits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestCase {

    @BeforeClass
    public static void startGame() throws Exception {
        // No extra JAD lines, so demo mode is off and yes turns sound on.
        startToMainMenu("");
    }

    @Test
    public void a_startUpRunsEveryStepAndYesTurnsSoundOn() {
        // stepIndex 14 shows that every start-up step ran; mode 2 is the menus.
        assertEquals(14, GameScreen.stepIndex);
        assertEquals(2, GameScreen.mode);
        assertTrue(GameScreen.getSetting(1) > 0);
    }

    @Test
    public void b_optionsChangeTheSoundLevelAndSaveIt() throws Exception {
        choose(7);
        waitFor("options", () -> GameScreen.focus == GameScreen.optionsMenu);
        // Four presses of key 5 bring the sound level down to 0, where it stops; two presses of
        // key 7 then raise it to 2.
        key(5, 5, 5, 5);
        assertEquals(0, GameScreen.getSetting(1));
        key(7, 7);
        assertEquals(2, GameScreen.getSetting(1));
        key(15);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
        // Zeroing the value in memory first proves that 2 comes from record 0 and not from the
        // live setting.
        GameScreen.settings[1] = 0;
        GameScreen.instance.readRecord(0);
        assertEquals("sound level read back from record 0", 2, GameScreen.getSetting(1));
    }

    @Test
    public void c_helpOpensAboutAndControlsAndGoesBack() throws Exception {
        choose(8);
        waitFor("help", () -> GameScreen.focus == GameScreen.helpMenu);
        choose(23);
        waitFor("about", () -> GameScreen.focus == GameScreen.aboutScreen);
        key(15);
        waitFor("help again", () -> GameScreen.focus == GameScreen.helpMenu);
        choose(22);
        waitFor("controls", () -> GameScreen.focus == GameScreen.controlsScreen);
        // Two backs, from controls through help to the main menu.
        key(15);
        key(15);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
        choose(8);
        // Reopening help must show its entry list again, including the about entry.
        waitFor("the help list", () -> GameScreen.focus == GameScreen.helpMenu && focusText().contains(GameScreen.texts[23]));
        key(15);
    }

    @Test
    public void d_infoScrollsUpAndShowsTheVersion() throws Exception {
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
        choose(9);
        waitFor("the licence dialog", () -> GameScreen.focus == GameScreen.licenceDialog);
        choose(12);
        waitFor("info", () -> GameScreen.focus == GameScreen.infoMenu);
        // The version comes from MIDlet-Version 1.0.0 in the JAD written by start.
        assertTrue(focusText().contains(GameScreen.texts[80] + ": 1.0.0"));
        final int top = GameScreen.infoMenu.top;
        // The info panel scrolls up by itself; the test waits until its top has moved more than 16
        // pixels.
        waitFor("the panel to move up", () -> GameScreen.infoMenu.top < top - 16);
        key(15, 15);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
    }

    @Test
    public void e_tapsOnEntriesAndTheSoftKeyStripActLikeKeys() throws Exception {
        choose(8);
        waitFor("help", () -> GameScreen.focus == GameScreen.helpMenu);
        final Hud hud = (Hud) GameScreen.instance;
        final int x = GameScreen.screenWidth / 2;
        // Four pixels below the top of the help panel lies its first entry, and tapping it opens
        // about.
        final int y = GameScreen.helpMenu.top + 4;
        hud.onPointerPressed(x, y);
        hud.onPointerReleased(x, y);
        waitFor("about by a tap", () -> GameScreen.focus == GameScreen.aboutScreen);
        // The bottom right corner is in the soft key strip, where the right soft key acts as back.
        hud.onPointerPressed(GameScreen.screenWidth - 4, GameScreen.screenHeight - 4);
        waitFor("help by the right soft key", () -> GameScreen.focus == GameScreen.helpMenu);
        hud.onPointerPressed(GameScreen.screenWidth - 4, GameScreen.screenHeight - 4);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
    }

    @Test
    public void f_aResizeRebuildsTheMenusAndOptionsStillOpen() throws Exception {
        final MenuItem before = GameScreen.mainMenu;
        // A resize rebuilds the menus as new objects and moves focus to the new main menu.
        GameScreen.instance.onResize(240, 300);
        assertNotSame(before, GameScreen.mainMenu);
        assertSame(GameScreen.mainMenu, GameScreen.focus);
        choose(7);
        waitFor("options", () -> GameScreen.focus == GameScreen.optionsMenu);
        key(15);
        // The original size is restored for the tests that follow.
        GameScreen.instance.onResize(240, 320);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
    }

    @Test
    public void g_codeModeTurnsOnAndOffInOptionsOnly() throws Exception {
        // On the main menu the same code is ignored; only Options accepts it.
        key(12, 1, 1, 1, 11);
        assertFalse("no code entry on the main menu", GameScreen.instance.cheatEnabled);
        choose(7);
        waitFor("options", () -> GameScreen.focus == GameScreen.optionsMenu);
        key(12, 1, 1, 1, 11);
        assertTrue(GameScreen.instance.cheatEnabled);
        assertTrue(Hud.cheatUsed);
        key(12, 1, 1, 1, 11);
        assertFalse(GameScreen.instance.cheatEnabled);
        key(15);
    }

    @Test
    public void h_progressRecordIsWrittenAndReadBack() {
        // Sample values that must survive a save to record 2, a reset and a read.
        Hud.savedCount = 3;
        GameEngine.stats[2] = 3725;
        GameScreen.instance.saveRecord(2);
        // Clears both values, so only readRecord can bring them back.
        Hud.resetGame();
        GameScreen.instance.readRecord(2);
        assertEquals(3, Hud.savedCount);
        assertEquals(3725, GameEngine.stats[2]);
        // Saves the reset game so record 2 is left without the sample values.
        Hud.resetGame();
        GameScreen.instance.saveRecord(2);
    }

    @Test
    public void z_exitAsksAndYesEndsTheMidlet() throws Exception {
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
        choose(10);
        waitFor("the question", () -> (GameScreen.focus.flags & 0x10) != 0);
        assertTrue(running());
        // Outside demo mode, yes ends the MIDlet directly, unlike the demo text in DemoTest.
        key(6);
        waitFor("the end", () -> !running());
    }
}
