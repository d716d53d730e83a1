/*
 * Plays a quick game until the player is broke, then opens the gallery viewer before and after
 * every level is unlocked. The tests run by name. The quick game must leave the career save in
 * record 1 exactly as it was written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The quick game, played to going broke, and the gallery's opponent viewer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickGalleryTest {
    static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.toMainMenu();
    }

    @Test
    public void a_quickGameIsPracticeAndKeepsTheCareerSave() throws Exception {
        byte[] career = {1, 0, 0, 0, 4, 0, 0, 1, 44, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 3};
        // A career save is written first, so the quick game's end can be checked against it.
        phone.invoke("saveRecord", 1, career, career.length);
        // Action 0 starts the quick game directly at the intro (3, 7).
        phone.choose(0);
        phone.waitFor(3, 7, 12000);
        assertEquals(1, Phone.num("practiceMode"));
        phone.right();
        phone.waitFor(3, 13, 3000);
        phone.waitRound(9, 15000);
        assertEquals("her bank is unlimited", 1000000 - 10, Phone.num("opponentMoney"));

        // broke: the player folds with nothing left
        phone.waitPlayerBet(15000);
        // With a bank of 0, folding leaves the player broke; the game reaches (3, 15), and FIRE
        // returns to the main menu.
        Phone.set("playerMoney", 0);
        phone.bet(2);
        phone.waitFor(3, 15, 20000);
        phone.press(Phone.FIRE);
        phone.waitFor(2, 2, 5000);
        assertArrayEquals(career, (byte[]) phone.invoke("loadRecord", 1));
    }

    @Test
    public void b_galleryViewerTakesOffWhatHasBeenEarned() throws Exception {
        // Action 2 opens the gallery at (3, 4) with the viewer flag set, and FIRE opens the viewer
        // at (3, 7).
        phone.choose(2);
        phone.waitFor(3, 4, 10000);
        assertTrue((Boolean) Phone.get("viewerOpen"));
        phone.press(Phone.FIRE);
        phone.waitFor(3, 7, 8000);
        assertEquals(4, Phone.num("shownLayers"));
        // Key 5 asks to take a layer off; with nothing earned, the count stays at 4.
        phone.press('5');
        assertEquals("nothing earned yet", 4, Phone.num("shownLayers"));
        assertEquals(phone.text(2359338), ((String[]) Phone.get("labels"))[0]);
        phone.right();
        phone.waitFor(3, 4, 10000);
        phone.right();
        phone.waitFor(2, 2, 5000);

        // After 1984 unlocks every level, two presses of 5 take the count from 4 to 2, and 1 puts
        // one layer back.
        phone.press('1', '9', '8', '4');
        phone.choose(2);
        phone.waitFor(3, 4, 10000);
        phone.press(Phone.FIRE);
        phone.waitFor(3, 7, 8000);
        phone.press('5', '5');
        assertEquals("a cleared level shows her to the end", 2, Phone.num("shownLayers"));
        phone.press('1');
        assertEquals(3, Phone.num("shownLayers"));
        phone.right();
        // The test ends on the gallery's level screen, since no test follows.
        phone.waitFor(3, 4, 10000);
    }
}
