/*
 * Plays a deuces-wild video poker career game through key presses on one phone, after setup starts
 * a blackjack career game and ends it from the menu. The tests run in name order and continue the
 * same game, so each one starts from the screen the previous one left. They steer outcomes by
 * writing fields such as playerMoney and the dealt cards directly. waitRound waits for a round
 * stage and waitFor waits for a screen, each with a time limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Video poker with deuces wild, after a blackjack game: bets, hold and draw, the pay table, going
 * broke, ending from the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VideoPokerTest {
    static Phone phone;

    @BeforeClass
    public static void startGame() throws Exception {
        phone = Phone.toMainMenu();
        phone.press('1', '9', '8', '4', Phone.RIGHT);
        phone.careerGame(1);
        phone.waitRound(9, 15000);
        phone.left();
        // The left key opens the in-game menu, where the later tests use entry 18 to end the game
        // and entry 10 to continue it.
        phone.waitFor(2, 5, 3000);
        phone.choose(18);
        phone.waitFor(2, 2, 15000);
        phone.careerGame(2);
    }

    @Test
    public void a_onlyAffordableBetsAreOfferedAndShownAgainAfterTheMenu() throws Exception {
        phone.waitRound(9, 15000);
        assertEquals("the cards are not shifted as blackjack's are", 0, Phone.num("cardRowShift"));
        Phone.set("playerMoney", 25);
        // With $25 only the first two bets are affordable, so two RIGHT presses leave the
        // selection at index 1 instead of moving past $20.
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("$10 and $20 only", 1, Phone.num("selection"));
        // The balance is raised again before leaving, so the rest of the shared game can still
        // bet.
        Phone.set("playerMoney", 300);
        phone.left();
        phone.waitFor(2, 5, 3000);
        phone.choose(10);
        phone.waitFor(3, 13, 3000);
        assertEquals("the bet buttons and the prompt", 13, Phone.num("paintedPanels"));
    }

    @Test
    public void b_twoDeucesAndAPairPayFourOfAKind() throws Exception {
        phone.waitRound(9, 15000);
        // RIGHT then FIRE places the second bet, $20.
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(20, Phone.num("pot"));
        int money = Phone.num("playerMoney");
        phone.waitRound(11, 15000);
        // The dealt hand is overwritten in place with two deuces (0, 13), two kings (11, 24) and a
        // five (3), which deuces-wild ranks as four of a kind.
        int[] hand = (int[]) Phone.get("playerCards");
        int[] mine = {0, 13, 11, 24, 3};
        System.arraycopy(mine, 0, hand, 0, 5);
        // all five held: Draw
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitRound(13, 10000);
        assertEquals(7000000, Phone.num("playerScore"));
        // Four of a kind adds 100 to the balance left after the bet.
        assertEquals("20 x 5", money + 100, Phone.num("playerMoney"));
        // Label 1 must show the game's own text for that hand.
        assertEquals(phone.text(2359390), ((String[]) Phone.get("labels"))[1]);
        assertEquals("the Draw button stops blinking over the hand's name", -1, Phone.num("hintSlot"));
    }

    @Test
    public void c_endGameFromTheMenuRecordsTheScore() throws Exception {
        phone.waitRound(9, 20000);
        int money = Phone.num("playerMoney");
        phone.left();
        phone.waitFor(2, 5, 3000);
        phone.choose(18);
        // The money held when the game ends is stored in the third column of the first high score
        // row.
        assertEquals(money, ((int[][]) Phone.get("highScores"))[0][2]);
        // No save record for 1 remains after the game ends.
        assertFalse((Boolean) phone.invoke("hasSaveRecord", 1));
        phone.waitFor(2, 2, 15000);

        // after the record screen, the next game's Menu opens the in-game menu and CONTINUE
        // returns to the hand
        phone.choose(0);
        phone.waitFor(3, 7, 12000);
        phone.right();
        phone.waitFor(3, 13, 3000);
        phone.left();
        phone.waitFor(2, 5, 3000);
        phone.choose(10);
        phone.waitFor(3, 13, 3000);
        phone.left();
        phone.waitFor(2, 5, 3000);
        phone.choose(18);
        phone.waitFor(2, 2, 15000);
    }

    @Test
    public void d_underTheSmallestBetTheGameIsOver() throws Exception {
        phone.careerGame(2);
        phone.waitRound(9, 15000);
        // $15 covers only the $10 bet, which FIRE places without moving the selection.
        Phone.set("playerMoney", 15);
        phone.press(Phone.FIRE);
        phone.waitRound(11, 15000);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitRound(13, 10000);
        // A win could leave $10 or more, so the balance is forced to 5, under the smallest bet, to
        // reach the game-over screens.
        if (Phone.num("playerMoney") >= 10) Phone.set("playerMoney", 5);
        phone.waitFor(3, 14, 10000);
        phone.waitFor(3, 15, 3000);
        // FIRE on the last screen returns to the screen the setup's game ended on.
        phone.press(Phone.FIRE);
        phone.waitFor(2, 2, 5000);
    }
}
