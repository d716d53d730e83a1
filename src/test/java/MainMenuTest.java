/*
 * Starts the game with Phone.start rather than toMainMenu, so the first test answers the sound
 * question itself. The tests then check the main-menu carousel, the sound row and the 1984 key
 * sequence. They run by name, and each begins on the main menu. The sequence tests read and write
 * record 3 directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up, the sound question, the title, the main menu, its sound item and the hidden unlock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
    }

    @Test
    public void a_startAsksForSoundThenShowsTitleAndMenu() throws Exception {
        // The sound question is (2, 9), and the title follows at (2, 3); UP leaves the title for
        // the menu.
        phone.waitFor(2, 9, 15000);
        phone.left();
        assertTrue("Yes turns the sound on", (Boolean) Phone.get("soundOn"));
        phone.waitFor(2, 3, 3000);
        phone.press(Phone.UP);
        phone.waitFor(2, 2, 3000);
        // quick game, career, gallery, sound, about, help, exit: no progress yet, no reset row
        assertEquals(7, Phone.num("menuItemCount"));
        // RIGHT moves the focus from 0 to 1, and two LEFT presses from 1 go past 0 to the last
        // row, 6.
        phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("menuFocus"));
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals("the carousel wraps", 6, Phone.num("menuFocus"));
    }

    @Test
    public void b_soundItemTurnsSoundOffAndOn() throws Exception {
        // Action 3 is the sound row; the first test turned sound on, so this choice turns it off.
        phone.choose(3);
        String[] rows = (String[]) Phone.get("menuLabels");
        assertFalse((Boolean) Phone.get("soundOn"));
        assertEquals(phone.text(2359307), rows[3]);
        phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("soundOn"));
        assertEquals(phone.text(2359306), rows[3]);
        // FIRE toggles the sound back on and stays on the main menu.
        assertTrue(phone.at(2, 2));
    }

    @Test
    public void c_keys1984UnlockEveryLevel() throws Exception {
        phone.press('1', '9', '8', '4');
        byte[] levels = (byte[]) Phone.get("bestLevels");
        // The first six entries become 1, and the same bytes are written to record 3.
        for (int i = 0; i < 6; i++) assertEquals(1, levels[i]);
        byte[] saved = (byte[]) phone.invoke("loadRecord", 3);
        assertArrayEquals(levels, saved);
    }

    @Test
    public void d_otherKeysBreakTheSequence() throws Exception {
        // Record 3 and the field get the same seven bytes, so the check below sees only what the
        // keys change.
        phone.invoke("saveRecord", 3, new byte[] {0, 0, 0, 0, 0, 0, 4}, 7);
        Phone.set("bestLevels", new byte[] {0, 0, 0, 0, 0, 0, 4});
        // The 7 breaks the sequence, and the keys after it do not form a whole 1984, so nothing is
        // unlocked.
        phone.press('1', '9', '7', '8', '4');
        assertEquals(0, ((byte[]) Phone.get("bestLevels"))[0]);
    }
}
