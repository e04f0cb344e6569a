/*
 * Drives one demo-mode start of the game through the buy, portal, extra, licence and exit links,
 * then wins the first level to end the demo. The tests run in name order, and each starts from the
 * screen the previous one left. okOnLink captures standard output while OK is pressed on a link
 * dialog, so a test can check that the link's URL was printed. The last test ends the MIDlet, so
 * it has to stay last.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Demo mode (DemoMode: ON) and the links; the last test exits through the demo message. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest extends GameTestCase {

    @BeforeClass
    public static void startDemo() throws Exception {
        // The JAD line sets demo mode, and every test in the class shares this single start.
        startToMainMenu("DemoMode: ON\n");
    }

    /** Presses OK on the focused link dialog and returns what the host printed. */
    static String okOnLink() throws Exception {
        // System.out is swapped for a buffer with autoflush on, so the game's output lands in the
        // buffer at once.
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            key(6);
            // Gives the game thread time to print before output is restored.
            Thread.sleep(500);
        } finally {
            // Restored in finally so a failing key press does not leave later output captured.
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void a_buyShowsItsDialogAndOkHandsTheUrlOn() throws Exception {
        assertTrue(GameScreen.demoMode);
        choose(4);
        waitFor("the buy dialog", () -> GameScreen.focus == GameScreen.messageDialog);
        assertTrue(focusText().contains(GameScreen.demoTexts[0]));
        assertTrue(okOnLink().contains(GameScreen.buyUrl));
        // Key 15 goes back and closes the dialog.
        key(15);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
    }

    @Test
    public void b_portalAndExtraLinksShowTheirDialogs() throws Exception {
        choose(5);
        waitFor("the portal dialog", () -> GameScreen.focus == GameScreen.messageDialog);
        assertTrue(okOnLink().contains(GameScreen.portalUrl));
        key(15);
        choose(6);
        waitFor("the extra dialog", () -> GameScreen.focus == GameScreen.messageDialog);
        assertTrue(okOnLink().contains(GameScreen.extraUrl));
        key(15);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
    }

    @Test
    public void c_infoStartsWithDemoAndOffersTheLicenceLink() throws Exception {
        choose(9);
        waitFor("the licence dialog", () -> GameScreen.focus == GameScreen.licenceDialog);
        // Entry 11 of the licence dialog opens its own link dialog; key 15 returns to the licence
        // dialog.
        choose(11);
        waitFor("the licence link", () -> GameScreen.focus == GameScreen.messageDialog);
        assertTrue(okOnLink().contains(GameScreen.licenceUrl));
        key(15);
        waitFor("the licence dialog", () -> GameScreen.focus == GameScreen.licenceDialog);
        choose(12);
        waitFor("info", () -> GameScreen.focus == GameScreen.infoMenu);
        assertTrue(focusText().startsWith("DEMO\n"));
        // Two backs, from info through the licence dialog to the main menu.
        key(15, 15);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
    }

    @Test
    public void d_exitShowsText90WithTheCodeLinkFirst() throws Exception {
        choose(10);
        // Flag 0x10 marks the yes/no question.
        waitFor("the question", () -> (GameScreen.focus.flags & 0x10) != 0);
        // In demo mode, yes does not end the game; it shows the demo text with its link first.
        key(6);
        waitFor("the demo text", () -> GameScreen.focus == GameScreen.messageDialog);
        assertTrue(focusText().contains(GameScreen.texts[90]));
        assertEquals(GameScreen.texts[14], GameScreen.focus.okCommand.getText());
        assertTrue(okOnLink().contains(GameScreen.demoUrls[0]));
    }

    @Test
    public void e_winningTheFirstLevelEndsTheDemoAfterItsMessage() throws Exception {
        // Cleared so the test can see the game set setting 6 to 1 and store it in byte 6 of record
        // 0.
        GameScreen.setSetting(6, 0);
        GameScreen.instance.setFocus(GameScreen.mainMenu);
        choose(2);
        waitFor("the briefing", () -> GameScreen.mode == 3 && GameEngine.state == 2);
        // Key 16 dismisses the briefing, and play begins.
        key(16);
        // Hitting blocks 5, 6, 9 and 10 in turn ends the level, after which endState is 3.
        for (int block : new int[] {5, 6, 9, 10}) {
            PlayTest.moveTo(block);
            key(16);
        }
        waitFor("the demo message", () -> GameScreen.focus == GameScreen.messageDialog);
        assertEquals(3, GameEngine.endState);
        assertEquals("setting 6 saved", 1, Platform.loadRecord(0)[6]);
        key(15);
        // The first back is ignored while the message is new; after four seconds the same key ends
        // the MIDlet.
        assertTrue("the message cannot be left yet", running());
        Thread.sleep(4000);
        key(15);
        waitFor("the end", () -> !running());
    }
}
