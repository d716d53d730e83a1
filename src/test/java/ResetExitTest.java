/*
 * Checks the two confirmed main-menu actions, reset and exit, in name order, with exit last
 * because it ends the program. Each action opens a box menu at (2, 5), where action 8 answers No
 * and action 7 answers Yes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Reset progress and exit, each behind its yes/no prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResetExitTest {
    static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.toMainMenu();
    }

    @Test
    public void a_resetErasesSaveScoresAndProgress() throws Exception {
        phone.press('1', '9', '8', '4');
        // The 1984 progress and a save in record 1 give reset something to erase.
        phone.invoke("saveRecord", 1, new byte[] {1, 0, 0}, 3);
        // The reset row appears once the menu is built again, here on the way back from help.
        phone.choose(5);
        phone.waitFor(7, 1, 3000);
        phone.right();
        phone.waitFor(2, 2, 5000);
        // There is one row more than the seven shown without progress.
        assertEquals(8, Phone.num("menuItemCount"));

        // Action 6 is the reset row, and its prompt is (2, 5).
        phone.choose(6);
        phone.waitFor(2, 5, 3000);
        phone.choose(8);
        phone.waitFor(2, 2, 3000);
        assertEquals("No keeps the focus", 6, Phone.num("menuFocus"));
        // After No, record 3 with the unlocked levels remains.
        assertTrue((Boolean) phone.invoke("hasSaveRecord", 3));

        phone.choose(6);
        phone.waitFor(2, 5, 3000);
        // Yes erases records 1 to 3, locks the first level again and rebuilds the menu with the
        // focus on row 0 and without the reset row.
        phone.choose(7);
        phone.waitFor(2, 2, 3000);
        assertFalse((Boolean) phone.invoke("hasSaveRecord", 1));
        assertFalse((Boolean) phone.invoke("hasSaveRecord", 2));
        assertFalse((Boolean) phone.invoke("hasSaveRecord", 3));
        assertEquals(0, ((byte[]) Phone.get("bestLevels"))[0]);
        assertEquals(0, Phone.num("menuFocus"));
        assertEquals("no progress, no reset row", 7, Phone.num("menuItemCount"));
    }

    @Test
    public void b_exitAsksThenEndsTheProgram() throws Exception {
        // Action 9 is exit; answering No keeps the frame loop running.
        phone.choose(9);
        phone.waitFor(2, 5, 3000);
        phone.choose(8);
        phone.waitFor(2, 2, 3000);
        assertTrue((Boolean) Phone.get("running"));
        phone.choose(9);
        phone.waitFor(2, 5, 3000);
        phone.choose(7);
        // Yes clears running at once, and the 500 ms wait gives the MIDlet time to be destroyed
        // and released by MicroEmulator.
        assertFalse((Boolean) Phone.get("running"));
        Thread.sleep(500);
        assertTrue("the MIDlet is destroyed", GameMidlet.midletPaused);
        assertNull("MicroEmulator has let the MIDlet go", org.microemu.MIDletBridge.getMIDletContext(GameMidlet.midlet));
    }
}
