import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Started at 240x360 the orientation notice shows; at 240x320 the game goes on. */
public class OrientationTest extends GameTestCase {

    @Test
    public void theNoticeShowsUntilTheScreenIsUpright() throws Exception {
        start("", 240, 360);
        waitFor("the notice", () -> GameScreen.mode == 5);
        // The pause shows the notice stays up at 240x360 rather than only flashing before the game
        // goes on.
        Thread.sleep(500);
        assertEquals(5, GameScreen.mode);
        GameScreen.instance.onResize(240, 320);
        toSoundQuestion();
    }
}
