/*
 * Drives one session of the game through menus and levels, with each test relying on the static
 * GameScreen and GameEngine state that the previous test left behind. The name-ascending order
 * fixed on the class is therefore required, and a test run alone starts from the wrong state.
 * startGame turns on the code mode once. The helpers press keys and poll: moveTo steers
 * GameEngine.cursor on a four-column board, waitForPlay waits for a play state, code sends a
 * two-digit code, and quit leaves through the pause menu's question.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** One start of the game played through, in order: level 0 is blocks 5, 6, 9 and 10. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTestCase {

    @BeforeClass
    public static void startGame() throws Exception {
        startToMainMenu("");
        choose(7);
        // This key sequence is what sets cheatEnabled, and it is checked before any test calls
        // code().
        key(12, 1, 1, 1, 11, 15);
        assertTrue("code mode", GameScreen.instance.cheatEnabled);
    }

    static void moveTo(final int block) throws InterruptedException {
        // A block index is row*4+column, so >>2 gives the row and &3 the column, and rows are
        // matched before columns. For example, from cursor 0 to block 6 the row difference of 1
        // picks key 9; once the rows match, column 2 > 0 picks key 7. The cap of eight presses
        // ends the loop if the cursor never reaches the block.
        for (int i = 0; i < 8 && GameEngine.cursor != block; i++) {
            final int row = (block >> 2) - (GameEngine.cursor >> 2);
            key(row > 0 ? 9 : row < 0 ? 3 : (block & 3) > (GameEngine.cursor & 3) ? 7 : 5);
        }
    }

    static void waitForPlay(final int state) throws InterruptedException {
        // Both conditions must hold at the same poll, so a matching state while another mode shows
        // does not pass.
        waitFor("state " + state, () -> GameScreen.mode == 3 && GameEngine.state == state);
    }

    /** Enters a two-digit code, e.g. 0x22 as keys 3 3. */
    static void code(final int first, final int second) throws InterruptedException {
        // Each digit goes as key digit+1, framed by key 12 and key 11, the same frame startGame's
        // 12, 1, 1, 1, 11 uses.
        key(12, first + 1, second + 1, 11);
    }

    @Test
    public void a_playLoadsThenShowsTheBriefing() throws Exception {
        choose(2);
        // Either the loading mode or the briefing state ends the wait, since loading may already
        // be over at the first poll.
        waitFor("loading", () -> GameScreen.mode == 4 || GameEngine.state == 2);
        assertNotNull("a tip", Hud.loadingLines);
        waitForPlay(2);
        // Level 0 starts at list index 133 with six lives; test d expects 134 for the next level.
        assertEquals(133, GameEngine.listIndex);
        assertEquals(0, GameEngine.iconIndex);
        assertEquals(6, GameEngine.lives);
        key(16);
        waitForPlay(3);
    }

    @Test
    public void b_aWrongBlockCostsALife() throws Exception {
        // Block 0 is not one of level 0's marked blocks, so hitting it gives state 7 and takes
        // lives from six to five.
        moveTo(0);
        key(6);
        assertEquals(7, GameEngine.state);
        assertEquals(5, GameEngine.lives);
        assertEquals(GameScreen.texts[82], Hud.hintCache);
        key(16);
        assertEquals(3, GameEngine.state);
    }

    @Test
    public void c_aTapOnTheBoardMovesTheCursorAndHitsOnRelease() throws Exception {
        final Hud hud = (Hud) GameScreen.instance;
        // One cell right and one cell down from the board corner, 5 pixels inside, is row 1,
        // column 1, which is block 1*4+1 = 5.
        final int x = GameEngine.boardX + GameEngine.CELL + 5;
        final int y = GameEngine.boardY + GameEngine.CELL + 5;
        hud.onPointerPressed(x, y);
        assertEquals(5, GameEngine.cursor);
        hud.onPointerReleased(x, y);
        // The press only moves the cursor; the block is marked on release.
        assertEquals(1, GameEngine.blockFlags[5]);
    }

    @Test
    public void d_allMarkedBlocksHitWinTheLevel() throws Exception {
        // Block 5 was hit in test c, so hitting 6, 9 and 10 completes level 0, giving state 5,
        // level 1 and one saved record.
        moveTo(6);
        key(16);
        moveTo(9);
        key(16);
        moveTo(10);
        key(16);
        assertEquals(5, GameEngine.state);
        assertEquals(1, GameEngine.level);
        assertEquals(1, Hud.savedCount);
        assertEquals("progress saved", 1, Platform.loadRecord(2)[0]);
        key(16);
        waitForPlay(2);
        assertEquals(134, GameEngine.listIndex);
        key(16);
        waitForPlay(3);
    }

    @Test
    public void e_theTimeRunningOutCostsALife() throws Exception {
        // The notice at 240x360 stays up for 1.5 s; timeLeft dropping by less than 1000 over both
        // sleeps shows the timer did not run while it showed.
        final int timeLeft = GameEngine.timeLeft;
        GameScreen.instance.onResize(240, 360);
        Thread.sleep(1500);
        GameScreen.instance.onResize(240, 320);
        Thread.sleep(200);
        assertTrue("the orientation notice takes no time", GameEngine.timeLeft > timeLeft - 1000);
        // After code 5 3 the game goes to state 7, lives drop from five to four, and play resumes
        // with time left.
        code(5, 3);
        waitForPlay(7);
        assertEquals(4, GameEngine.lives);
        key(16);
        assertEquals(3, GameEngine.state);
        assertTrue(GameEngine.timeLeft > 0);
    }

    @Test
    public void f_thePauseMenuContinuesShowsLevelInfoAndRestarts() throws Exception {
        // Each option opens its screen and key 15 returns to the pause menu. Option 18 resumes in
        // state 3, and option 19 restarts at the briefing, still on level 1.
        key(13);
        waitFor("the pause menu", () -> GameScreen.focus == GameScreen.pauseMenu);
        choose(20);
        waitFor("level info", () -> GameScreen.focus == GameScreen.levelInfoDialog);
        assertTrue(focusText().contains(GameScreen.texts[105]));
        key(15);
        waitFor("the pause menu", () -> GameScreen.focus == GameScreen.pauseMenu);
        choose(7);
        waitFor("the game's options", () -> GameScreen.focus == GameScreen.gameOptionsMenu);
        key(15);
        waitFor("the pause menu", () -> GameScreen.focus == GameScreen.pauseMenu);
        choose(18);
        waitForPlay(3);
        key(14);
        waitFor("the pause menu", () -> GameScreen.focus == GameScreen.pauseMenu);
        choose(19);
        waitForPlay(2);
        assertEquals(1, GameEngine.level);
        key(16);
        waitForPlay(3);
    }

    @Test
    public void g_theHostsPauseShowsThePauseMenu() throws Exception {
        // The resize to 240x300 must keep the pause menu in focus, and the last resize restores
        // the size the later tests use.
        GameScreen.instance.pause();
        GameScreen.instance.resume();
        waitFor("the pause menu", () -> GameScreen.focus == GameScreen.pauseMenu);
        GameScreen.instance.onResize(240, 300);
        waitFor("the rebuilt pause menu", () -> GameScreen.focus == GameScreen.pauseMenu);
        choose(18);
        waitForPlay(3);
        GameScreen.instance.onResize(240, 320);
    }

    @Test
    public void h_livesOutEndTheGame() throws Exception {
        // After code 7 7 the game ends at the main menu, lives are back to six, and stats[5]
        // counts one.
        code(7, 7);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
        assertEquals(6, GameEngine.lives);
        assertEquals(1, GameEngine.stats[5]);
    }

    @Test
    public void i_aLevelPickedFromTheListEndsTheGameWhenWon() throws Exception {
        choose(2);
        waitFor("the play menu", () -> GameScreen.focus == GameScreen.playMenu);
        // The list holds one entry so far, and key 6 starts it at level 0. A win there returns to
        // the main menu rather than a briefing.
        choose(16);
        waitFor("the list", () -> GameScreen.focus == GameScreen.recordsMenu);
        assertEquals(GameScreen.texts[17] + " 1\n", focusText());
        key(6);
        waitForPlay(2);
        assertEquals(0, GameEngine.level);
        key(16);
        code(2, 2);
        assertEquals(5, GameEngine.state);
        key(16);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
    }

    @Test
    public void j_statisticsShowTheCountsAndTheTime() throws Exception {
        // 3725 is 3600+120+5, shown as 1 : 02 : 05.
        GameEngine.stats[2] = 3725;
        choose(2);
        waitFor("the play menu", () -> GameScreen.focus == GameScreen.playMenu);
        choose(3);
        waitFor("statistics", () -> GameScreen.focus == GameScreen.statsScreen);
        assertTrue(focusText().contains("\n1 : 02 : 05\n"));
        key(15);
        waitFor("the play menu", () -> GameScreen.focus == GameScreen.playMenu);
    }

    @Test
    public void k_theLastLevelWonShowsStatisticsAndNoResume() throws Exception {
        choose(14);
        waitForPlay(2);
        // Each pass wins by code 2 2 and confirms only when the win leaves state 5. Eight passes
        // bound the loop if level 99 is never reached.
        for (int i = 0; i < 8 && GameEngine.level != 99; i++) {
            key(16);
            waitForPlay(3);
            code(2, 2);
            if (GameEngine.state == 5) {
                key(16);
                waitForPlay(2);
            }
        }
        waitFor("statistics", () -> GameScreen.focus == GameScreen.statsScreen);
        assertEquals(99, Hud.savedCount);
        key(15);
        choose(2);
        waitFor("the play menu", () -> GameScreen.focus == GameScreen.playMenu);
        // Once the last level is won, the play menu no longer offers texts[14].
        assertFalse(focusText().contains(GameScreen.texts[14]));
    }

    @Test
    public void l_newGameAsksThenClearsProgressAndQuitAsks() throws Exception {
        // Any focus with flag 0x10 counts as the question; key 6 answers it, and savedCount resets
        // to 0.
        choose(15);
        waitFor("the question", () -> (GameScreen.focus.flags & 0x10) != 0);
        key(6);
        waitForPlay(2);
        assertEquals(0, Hud.savedCount);
        key(16);
        waitForPlay(3);
        moveTo(0);
        key(6);
        // A life is lost before quitting, so six lives on the next start shows the loss was not
        // kept.
        quit();
        choose(2);
        waitForPlay(2);
        assertEquals("a new game has all lives", 6, GameEngine.lives);
        quit();
    }

    static void quit() throws InterruptedException {
        key(13);
        waitFor("the pause menu", () -> GameScreen.focus == GameScreen.pauseMenu);
        // Option 21 asks first, and key 6 confirms the return to the main menu.
        choose(21);
        waitFor("the question", () -> (GameScreen.focus.flags & 0x10) != 0);
        key(6);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
    }

    @Test
    public void m_theHostsPauseInTheMenusShowsTheResumePrompt() throws Exception {
        // Outside play, a host pause and resume shows mode 6 rather than the pause menu, and key
        // 14 goes back to the menus in mode 2.
        GameScreen.instance.pause();
        GameScreen.instance.resume();
        waitFor("the prompt", () -> GameScreen.mode == 6);
        key(14);
        waitFor("the menus", () -> GameScreen.mode == 2);
    }
}
