/*
 * Checks the help and about screens reached from the main menu. Without a fixed method order, each
 * screen test ends on the main menu (2, 2), and the about test waits for it first, so the tests
 * can run in any order. The middle test calls the game's text layout directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The help pages and the about page with the credits, from the main menu and back. */
public class HelpAboutTest {
    static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.toMainMenu();
    }

    @Test
    public void helpIndexPagesAndBack() throws Exception {
        // Action 5 opens help at (7, 1), on its index.
        phone.choose(5);
        phone.waitFor(7, 1, 3000);
        assertEquals("the index", 0, Phone.num("helpPage"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("hand rankings", 3, Phone.num("helpPage"));
        assertTrue((Boolean) Phone.get("canScrollDown"));
        phone.press(Phone.RIGHT);
        assertEquals("three hands a screen", 3, Phone.num("helpFirstItem"));
        phone.press(Phone.RIGHT);
        assertFalse((Boolean) Phone.get("canScrollDown"));
        phone.press(Phone.LEFT);
        assertEquals(3, Phone.num("helpFirstItem"));
        // The first RIGHT returns to the last screen, and the second goes past it to the index.
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("past the last screen: the index", 0, Phone.num("helpPage"));
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals("the index wraps to the pay table", 6, Phone.num("helpPage"));
        phone.press(Phone.LEFT);
        assertEquals(0, Phone.num("helpPage"));
        phone.right();
        phone.waitFor(2, 2, 5000);
    }

    @Test
    public void aLineOfOneWordBeforeALongWordIsNotStretched() throws Exception {
        // As on a help page: the first word fits the line, the two words do not, so the first line
        // holds one word.
        synchronized (phone.canvas) {
            // The call holds the canvas lock, the same lock Phone.soft takes to wait out a paint
            // in progress, so the frame loop does not draw at the same time.
            assertTrue((Boolean) phone.invoke("drawParagraphs", "ABCDEFGHIJKLMNOPQR STUVWXYZABCDEFGHIJ", 6, 20, 116, 100, 0));
        }
    }

    @Test
    public void aboutShowsVersionThenCredits() throws Exception {
        phone.waitFor(2, 2, 5000);
        phone.choose(4);
        phone.waitFor(6, 2, 3000);
        assertEquals("1.0.0", Phone.get("appVersion"));
        phone.right();
        phone.waitFor(6, 1, 3000);
        // Either a smaller y or a later line passes, since within 600 ms the scroll can move on to
        // the next line.
        int y = Phone.num("creditsY");
        Thread.sleep(600);
        assertTrue("the credits scroll up", Phone.num("creditsY") < y || Phone.num("creditsLine") > 0);
        phone.right();
        phone.waitFor(2, 2, 5000);
    }
}
