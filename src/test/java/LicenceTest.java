/*
 * Runs a licence server from stubs/LicenceServer.java on port 18080 and starts the game with
 * EnableMRC and a LicenceURL pointing at it. The test then waits for the refusal message and sees
 * the game end. Reflection reads the private messageLines and calls the private resolveUrl.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The licence check against the stand-in server, which refuses; outside demo mode it exits. */
public class LicenceTest extends GameTestCase {
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("java", "stubs/LicenceServer.java", "18080").redirectErrorStream(true).start();
        // Blocks until the server writes its first byte, so the game does not ask before the
        // server is listening.
        server.getInputStream().read();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static String shownMessage() throws Exception {
        final Field f = GameScreen.class.getDeclaredField("messageLines");
        f.setAccessible(true);
        final String[] lines = (String[]) f.get(null);
        // Null lines give "", so the waiting loop can poll before any message is shown.
        return (lines == null) ? "" : String.join(" ", lines);
    }

    static String resolveUrl(final String key) throws Exception {
        final Method m = GameScreen.class.getDeclaredMethod("resolveUrl", String.class);
        m.setAccessible(true);
        return (String) m.invoke(null, key);
    }

    @Test
    public void aRefusedLicenceIsShownAndEndsTheGame() throws Exception {
        start("EnableMRC: ON\nLicenceURL: http://127.0.0.1:18080/licence?app=game\nProbe: a b/\tc\n", 240, 320);
        waitFor("the answer", () -> {
            try {
                return shownMessage().equals("License: refused");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("http://127.0.0.1:18080/licence?app=game", GameScreen.mrcUrl);
        // The JAD value of Probe is appended as url=, with the space as +, / as %2f and the tab as
        // %09.
        assertEquals("http://x/?a=1&url=a+b%2f%09c", resolveUrl("jad:Probe|http://x/?a=1"));
        // Key 16 dismisses the message; outside demo mode, a refused licence then ends the MIDlet.
        key(16);
        waitFor("the end", () -> !running());
    }
}
