import org.junit.Test;

/** A resize before the texts are loaded; key 13 on the sound question of a first start ends the MIDlet. */
public class StartupTest extends GameTestCase {

    @Test
    public void clearOnTheSoundQuestionEndsTheMidlet() throws Exception {
        start("", 240, 320);
        waitFor("the first brand screen", () -> GameScreen.stage == 1 && GameScreen.stepIndex == 4);
        // These resizes come while the brand screen shows; the start must still reach the sound
        // question.
        GameScreen.instance.onResize(240, 300);
        GameScreen.instance.onResize(240, 320);
        toSoundQuestion();
        key(13);
        waitFor("the end", () -> !running());
    }
}
