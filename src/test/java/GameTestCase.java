import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Runs the real MIDlet in MicroEmulator's headless host (one start a test class: surefire forks
 * a JVM for each) and drives it with the game's key numbers.
 */
public abstract class GameTestCase {

    /** Starts the game with extra JAD lines on a screen of the given size. */
    static void start(final String jadLines, final int width, final int height) throws Exception {
        final File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            // The JAD holds the attributes the host needs; MenuTest expects the version 1.0.0 in
            // the info text.
            w.write("MIDlet-1: Game,,GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n"
                    + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n" + jadLines);
        }
        // With the system class loader the game runs on the test's classes, so the tests can read
        // the game's static fields.
        final String[] args = {"--usesystemclassloader", "--propertiesjad", jad.getPath(),
                "--resizableDevice", "" + width, "" + height, "GameMidlet"};
        final Thread host = new Thread(() -> org.microemu.app.Headless.main(args));
        // A daemon thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
    }

    /** Waits for the first menu and picks the first language where the language menu comes first. */
    static void toSoundQuestion() throws InterruptedException {
        waitFor("the first menu", () -> GameScreen.stage == 2 && GameScreen.focus != null);
        // Flag 0x1000 marks the language menu; key 6 picks its first language.
        if ((GameScreen.focus.flags & 0x1000) != 0) {
            key(6);
        }
        waitFor("the sound question", () -> (GameScreen.focus.flags & 0x2000) != 0);
    }

    /** Starts the game and answers the sound question with yes. */
    static void startToMainMenu(final String jadLines) throws Exception {
        start(jadLines, 240, 320);
        toSoundQuestion();
        key(6);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
    }

    static void waitFor(final String what, final BooleanSupplier condition) throws InterruptedException {
        // Up to 300 checks 100 ms apart, 30 seconds; the last check gives the assertion its
        // message.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Presses a key and waits until the game has handled it. */
    static void key(final int... keys) throws InterruptedException {
        for (int k : keys) {
            GameScreen.instance.handleKey(k);
            // keyCode back at 0 means the game has taken the key; 200 ms more pass before the next
            // one.
            waitFor("key " + k, () -> GameScreen.keyCode == 0);
            Thread.sleep(200);
        }
    }

    /** Moves the focused menu's selection to the entry with text textIndex and presses OK. */
    static void choose(final int textIndex) throws InterruptedException {
        final String text = GameScreen.texts[textIndex];
        // Waits until an entry of the focused menu ends with the text.
        waitFor("entry " + text, () -> focusText().contains(text + "\n"));
        // At most 20 presses of key 9; OK is pressed on whatever entry is then selected.
        for (int i = 0; i < 20 && !text.equals(GameScreen.focus.selected.getText()); i++) {
            key(9);
        }
        key(6);
    }

    static boolean running() {
        return Platform.midlet.running;
    }

    /** The texts of the focused menu's entries, joined. */
    static String focusText() {
        final StringBuilder b = new StringBuilder();
        for (Object c : GameScreen.focus.items) {
            b.append(((MenuCommand) c).getText()).append('\n');
        }
        return b.toString();
    }
}
