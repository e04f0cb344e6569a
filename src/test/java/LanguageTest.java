/*
 * Checks language handling with no saved record. The first start lists both languages, and the
 * pick is saved in byte 7 of record 0. The Options selector relabels menus at once. The code entry
 * cycles through languages. A language whose code is null is skipped. Tests run in name order on
 * one start, each beginning at the main menu the previous one left.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The second language: the first-run language menu, the selector in Options and the code 3 3. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest extends GameTestCase {

    static String mainMenuText() {
        // The first main menu entry, whose text follows the current language.
        return ((MenuCommand) GameScreen.mainMenu.items.elementAt(0)).getText();
    }

    @Test
    public void a_theFirstStartOffersBothAndKeepsTheChoice() throws Exception {
        // No extra JAD lines and no saved record, so the language menu (flag 0x1000) comes first.
        start("", 240, 320);
        waitFor("the language menu", () -> GameScreen.stage == 2 && (GameScreen.focus.flags & 0x1000) != 0);
        assertEquals(2, GameScreen.focus.items.size());
        // Key 9 moves the selection to the second entry and key 6 picks it, so the German texts
        // load.
        key(9, 6);
        waitFor("the sound question", () -> (GameScreen.focus.flags & 0x2000) != 0);
        assertEquals("Deutsch", GameScreen.texts[0]);
        assertTrue(focusText().contains(GameScreen.texts[54]));
        // Byte 7 of record 0 holds the language index: 1 after picking the second entry.
        assertEquals("language saved", 1, Platform.loadRecord(0)[7]);
        key(6);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
    }

    @Test
    public void b_theSelectorInOptionsChangesEveryMenuAtOnce() throws Exception {
        final String german = mainMenuText();
        choose(7);
        waitFor("options", () -> GameScreen.focus == GameScreen.optionsMenu);
        // Key 9 reaches the selector and key 5 steps it from German (1) back to English (0).
        key(9, 5);
        assertEquals("English", GameScreen.texts[0]);
        assertEquals(GameScreen.texts[2], mainMenuText());
        assertTrue(!german.equals(mainMenuText()));
        key(15);
        waitFor("the main menu", () -> GameScreen.focus == GameScreen.mainMenu);
        assertEquals("language saved", 0, Platform.loadRecord(0)[7]);
    }

    @Test
    public void c_theCode33MovesToTheNextLanguageAndRoundAgain() throws Exception {
        choose(7);
        waitFor("options", () -> GameScreen.focus == GameScreen.optionsMenu);
        // The first sequence turns code entry on, as MenuTest checks; each later one enters the
        // language code, going to the next language and wrapping round.
        key(12, 1, 1, 1, 11);
        key(12, 4, 4, 11);
        waitFor("German", () -> GameScreen.languageIndex == 1);
        assertEquals("Deutsch", GameScreen.texts[0]);
        key(12, 4, 4, 11);
        waitFor("English", () -> GameScreen.languageIndex == 0);
        assertEquals("English", GameScreen.texts[0]);
    }

    /** "en de xx" with no texts for xx: start-up step 1 keeps en and de and clears the third code. */
    @Test
    public void d_aDroppedLanguageIsNeitherListedNorCycledTo() throws Exception {
        // A null code is how a language without texts appears after start-up.
        GameScreen.languageCodes = new String[] {"en", "de", null};
        // Only the two non-null codes get menu entries.
        assertEquals(2, GameScreen.instance.createLangMenu().items.size());
        key(12, 4, 4, 11);
        waitFor("German", () -> GameScreen.languageIndex == 1);
        // From German, the next step wraps past the null third code back to English at index 0.
        key(12, 4, 4, 11);
        waitFor("English", () -> GameScreen.languageIndex == 0);
        assertEquals("English", GameScreen.texts[0]);
    }
}
