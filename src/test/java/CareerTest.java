/*
 * Drives the career through the emulated phone in a fixed order, since JUnit runs the methods by
 * name and each one starts where the previous one stopped. The first returns from the map to the
 * main menu (2, 2). The second starts a game and leaves it at round state 9. The third saves and
 * resumes that same running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career: the map, level info, game choice, the opponent's intro, a save and its continuation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /**
     * One emulator runs per JVM, so every test here shares this phone and the game state it holds.
     */
    static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.toMainMenu();
    }

    @Test
    public void a_mapMovesBetweenLevelsAndKeepsLockedOnesShut() throws Exception {
        phone.choose(1);
        // Career opens on (3, 4), the screen that Phone.careerGame also expects first; the long
        // timeout covers the load.
        phone.waitFor(3, 4, 10000);
        assertEquals(1, Phone.num("selectedLevel"));
        phone.press(Phone.RIGHT);
        // The pause gives the move time to run, because (3, 4) may still match before the move has
        // finished and waitFor would then return at once.
        Thread.sleep(800);
        phone.waitFor(3, 4, 3000);
        assertEquals(2, Phone.num("selectedLevel"));
        phone.press(Phone.FIRE);
        Thread.sleep(300);
        // FIRE on a locked level stays on (3, 4) and does not open the level info (3, 9) that the
        // next test reaches.
        assertTrue("level 2 is locked", phone.at(3, 4));
        phone.press(Phone.LEFT);
        Thread.sleep(800);
        phone.waitFor(3, 4, 3000);
        assertEquals(1, Phone.num("selectedLevel"));
        phone.right();
        // Returns to the main menu, where the next test begins.
        phone.waitFor(2, 2, 5000);
    }

    @Test
    public void b_infoChoiceAndIntroStartAGame() throws Exception {
        phone.choose(1);
        phone.waitFor(3, 4, 10000);
        phone.press(Phone.FIRE);
        phone.waitFor(3, 9, 8000);
        assertEquals("first hint of an uncleared level", 0, Phone.num("hintTextIndex"));
        phone.press(Phone.FIRE);
        assertEquals(1, Phone.num("hintTextIndex"));
        phone.press(Phone.FIRE);
        phone.waitFor(3, 11, 3000);
        // Because only one row is open, DOWN cannot move the choice away from 0.
        assertEquals("only draw poker is open", 1, Phone.num("choiceCount"));
        phone.press(Phone.DOWN);
        assertEquals(0, Phone.num("menuChoice"));
        phone.press(Phone.FIRE);
        phone.waitFor(3, 7, 10000);
        assertEquals("the intro", 1, Phone.num("gameState"));
        assertEquals(300, Phone.num("playerMoney"));
        assertEquals(200, Phone.num("opponentMoney"));
        assertEquals(4, Phone.num("opponentLayers"));
        phone.right();
        phone.waitFor(3, 13, 3000);
        // Round state 9 comes after both antes are paid, and the save test below continues from
        // this hand.
        phone.waitRound(9, 15000);
    }

    @Test
    public void c_gameIsSavedBetweenHandsAndContinued() throws Exception {
        // A game is already running, but record 1 is only written once a hand has ended.
        assertFalse((Boolean) phone.invoke("hasSaveRecord", 1));
        // she has lost a layer in this game, and her bank is below its cap
        Phone.set("shownLayers", (byte) 3);
        Phone.set("opponentLayers", (byte) 3);
        Phone.set("opponentMoney", 100);
        phone.waitPlayerBet(15000);
        // Button 2 folds, as in Phone.playHand, so only the antes change hands.
        phone.bet(2);
        phone.nextHand(25000);
        assertTrue((Boolean) phone.invoke("hasSaveRecord", 1));
        // nextHand returns at the next deal, when the ante of 10 has already been taken. The save
        // holds each bank before it, so 10 is added back; the last line checks that it is taken
        // again once the round state reaches 9.
        int money = Phone.num("playerMoney") + 10;
        int hers = Phone.num("opponentMoney") + 10;

        // The in-game menu (2, 5) opens, and action 11 returns to the main menu.
        phone.left();
        phone.waitFor(2, 5, 3000);
        phone.choose(11);
        phone.waitFor(2, 2, 5000);
        // With a save present, career goes straight to the intro (3, 7) and skips the map and the
        // choice.
        phone.choose(1);
        phone.waitFor(3, 7, 12000);
        assertEquals(money, Phone.num("playerMoney"));
        assertEquals(hers, Phone.num("opponentMoney"));
        // Type 0 is the game that the earlier test chose at menuChoice 0.
        assertEquals(0, Phone.num("gameType"));
        phone.right();
        phone.waitFor(3, 13, 3000);
        assertEquals("her layers come back with the save", 3, Phone.num("shownLayers"));
        phone.waitRound(9, 15000);
        assertEquals(money - 10, Phone.num("playerMoney"));
    }
}
