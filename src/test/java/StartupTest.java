import org.junit.Test;

/** Key 13 on the sound question of a first start ends the MIDlet. */
public class StartupTest extends GameTestCase {

    @Test
    public void clearOnTheSoundQuestionEndsTheMidlet() throws Exception {
        start("", 240, 320);
        waitFor("the sound question", () -> GameScreen.stage == 2 && (GameScreen.focus.flags & 0x2000) != 0);
        key(13);
        waitFor("the end", () -> !running());
    }
}
