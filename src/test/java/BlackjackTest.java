/*
 * Plays blackjack through the shared Phone driver. One session, reached in startGame, carries over
 * between tests, which JUnit runs in name order. Each test waits for a deal, overwrites the dealt
 * cards to fix the outcome, picks a button, then checks money, pot, sound or labels. finishRound
 * must end each test so the next one starts at state 9, the state turnWith waits for before
 * betting.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Blackjack: bets, the deal, winning, losing, a push, a double, a bust, the credits to victory. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlackjackTest {
    static Phone phone;

    @BeforeClass
    public static void startGame() throws Exception {
        phone = Phone.toMainMenu();
        phone.press('1', '9', '8', '4', Phone.RIGHT);
        // A draw-poker game first, lost as in its own test: a loan, a fold and the settlement
        // that repays the loan, then back to the main menu.
        phone.careerGame(0);
        phone.waitPlayerBet(20000);
        // These fields are forced before the bet so the draw-poker hand plays out as the comment
        // above describes.
        Phone.set("playerMoney", 60);
        Phone.set("bluffChance", 0);
        Phone.set("handEvaluated", true);
        phone.bet(6);
        phone.playHand(false);
        phone.waitFor(3, 15, 20000);
        phone.press(Phone.FIRE);
        phone.waitFor(2, 2, 5000);
        // Every test below continues in the game opened here, after the poker game has returned to
        // the main menu.
        phone.careerGame(1);
    }

    /** A sum on the top line as the status bar picks it: the shown one, else the live one. */
    static int shown(String displayed, String live) {
        // A displayed sum of 0 counts as not yet shown. For example, displayed 0 and live 60 gives
        // 60; displayed 55 gives 55.
        return Phone.num(displayed) == 0 ? Phone.num(live) : Phone.num(displayed);
    }

    /** Bets $10 and waits for the player's turn with the two cards given, the dealer's as given. */
    static int turnWith(int[] mine, int[] dealers) throws Exception {
        while (true) {
            // Retries deals until one reaches state 12. Each wait is bounded by 20 seconds.
            phone.waitRound(9, 20000);
            phone.press(Phone.FIRE);
            long end = System.currentTimeMillis() + 20000;
            while (Phone.num("gameState") != 12 && Phone.num("gameState") != 7 && System.currentTimeMillis() < end) Thread.sleep(20);
            // Any other outcome, state 7 or a timeout, goes through the next-hand presses and
            // deals again.
            if (Phone.num("gameState") == 12) break;
            // a natural ended the hand: on to the next one
            phone.press(Phone.FIRE);
            Thread.sleep(2500);
            while (Phone.num("gameState") != 9) {
                phone.press(Phone.FIRE);
                Thread.sleep(500);
            }
        }
        // The arrays are edited in place after the deal, so the totals are set before the player
        // acts. The money is read after the $10 bet left it, so a win later shows as +20 and a
        // push as +10.
        int[] p = (int[]) Phone.get("playerCards");
        int[] d = (int[]) Phone.get("dealerCards");
        p[0] = mine[0];
        p[1] = mine[1];
        d[0] = dealers[0];
        d[1] = dealers[1];
        Thread.sleep(300);
        return Phone.num("playerMoney");
    }

    static void finishRound() throws Exception {
        phone.waitRound(7, 20000);
        // FIRE is pressed every half second until state 9. Pressing only once could leave the game
        // between screens.
        while (Phone.num("gameState") != 9) {
            phone.press(Phone.FIRE);
            Thread.sleep(500);
        }
    }

    // K and Q (20) stand against the dealer's cards
    static int standWith(int[] dealers) throws Exception {
        int money = turnWith(new int[] {11, 10}, dealers);
        while (Phone.num("selection") != 3) phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitRound(7, 20000);
        return money;
    }

    @Test
    public void a_theMoneyLineFollowsTheLiveMoneyAfterADrawPokerGame() throws Exception {
        assertEquals("from the first frame", Phone.num("playerMoney"), shown("displayedMoney", "playerMoney"));
        assertEquals(Phone.num("opponentMoney"), shown("displayedOpponentMoney", "opponentMoney"));
        standWith(new int[] {7, 8});
        assertEquals("after a won hand", Phone.num("playerMoney"), shown("displayedMoney", "playerMoney"));
        finishRound();
    }

    /**
     * Shares its name prefix with the test above. Ascending order still runs that one first,
     * because "th" sorts before "tw".
     */
    @Test
    public void a_twentyBeatsNineteenAndPaysEvenMoney() throws Exception {
        int money = standWith(new int[] {7, 8});
        assertEquals("the chosen button stops blinking", -1, Phone.num("hintSlot"));
        assertEquals(money + 20, Phone.num("playerMoney"));
        assertEquals("the won-round sound", 6, Phone.num("resultSound"));
        finishRound();
    }

    @Test
    public void b_twentyLosesToTwentyOne() throws Exception {
        int money = standWith(new int[] {11, 12});
        assertEquals(money, Phone.num("playerMoney"));
        assertEquals(5, Phone.num("resultSound"));
        finishRound();
    }

    @Test
    public void c_equalTotalsPushAndReturnTheBet() throws Exception {
        int money = standWith(new int[] {24, 23});
        assertEquals(money + 10, Phone.num("playerMoney"));
        finishRound();
    }

    @Test
    public void d_doubleTakesOneCardThenStands() throws Exception {
        int money = turnWith(new int[] {3, 4}, new int[] {7, 8});
        while (Phone.num("selection") != 1) phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        // Doubling takes a second $10 from the money, so the pot holds both bets, 20.
        assertEquals("the bet is matched", money - 10, Phone.num("playerMoney"));
        assertEquals(20, Phone.num("pot"));
        phone.waitRound(7, 20000);
        assertEquals("one card more", 3, Phone.num("playerCount"));
        finishRound();
    }

    @Test
    public void e_hittingPast21Busts() throws Exception {
        int money = turnWith(new int[] {11, 10}, new int[] {7, 8});
        // no ace left to make 21
        Phone.set("deck", new byte[] {9, 22, 35, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Phone.set("cardsLeft", 4);
        while (Phone.num("selection") != 2) phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitRound(7, 20000);
        assertEquals(money, Phone.num("playerMoney"));
        assertEquals(phone.text(2359375), ((String[]) Phone.get("labels"))[0]);
        assertEquals("no button blinks over the bust", -1, Phone.num("hintSlot"));
        finishRound();
    }

    @Test
    public void f_winningsOverTheStartTakeHerLayersToVictory() throws Exception {
        standWith(new int[] {7, 8});
        // $400 over the start at $100 a layer: all four
        Phone.set("playerMoney", 700);
        phone.waitRound(7, 5000);
        // Keeps pressing through state 7 until the game moves on; the assertion below expects the
        // credit screen, state 5.
        while (Phone.num("gameState") == 7) {
            phone.press(Phone.FIRE);
            Thread.sleep(500);
        }
        assertEquals("the credit screen", 5, Phone.num("gameState"));
        assertEquals(0, Phone.num("opponentLayers"));
        phone.press(Phone.FIRE);
        phone.waitFor(3, 16, 5000);
        assertEquals(2, ((byte[]) Phone.get("bestLevels"))[0]);
    }
}
