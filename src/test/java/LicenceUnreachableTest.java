import org.junit.Test;

/** With no licence server the check fails; in demo mode the game goes on to the menus. */
public class LicenceUnreachableTest extends GameTestCase {

    @Test
    public void aFailedConnectionIsShownAndTheDemoGoesOn() throws Exception {
        // Nothing listens on port 18081, so the connection fails.
        start("DemoMode: ON\nEnableMRC: ON\nLicenceURL: http://127.0.0.1:18081/licence?app=game\n", 240, 320);
        waitFor("the failure", () -> {
            try {
                return LicenceTest.shownMessage().equals("License: connection failed");
            } catch (Exception e) {
                return false;
            }
        });
        key(16);
        // In demo mode the failure does not stop the start-up.
        toSoundQuestion();
    }
}
