import org.junit.Test;

/** Key 13 on the sound question of a first start ends the MIDlet. */
public class StartupTest extends GameTestCase {

    @Test
    public void clearOnTheSoundQuestionEndsTheMidlet() throws Exception {
        start("", 240, 320);
        toSoundQuestion();
        key(13);
        waitFor("the end", () -> !running());
    }
}
