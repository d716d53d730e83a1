/*
 * Checks the game's rule methods (poker hand ranking, deuces-wild ranking, blackjack totals, the
 * opponent's bet choice and round settlement) by calling them by name on one phone opened to the
 * main menu before any test. Inputs are card numbers from 0 to 51, where card % 13 gives the rank
 * from deuce (0) to ace (12). Fields are written with Phone.set and read with Phone.num. Since
 * every test shares the phone, the settlement test sets each field it reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, through the game's own methods on a running phone. */
public class RulesTest {
    /**
     * Shared by all tests and set once in startPhone.
     */
    static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.toMainMenu();
    }

    /**
     * The cast passes the whole card array as one argument, and the returned Integer is unboxed.
     */
    static int rank(String method, int... cards) throws Exception {
        return (Integer) phone.invoke(method, (Object) cards);
    }

    @Test
    public void handsRankByClassThenByCards() throws Exception {
        assertEquals("royal flush", 9000000, rank("rankHand", 8, 9, 10, 11, 12));
        // Cards 1 to 5 run from three to seven, so the top rank index 5 is added to the straight
        // flush class, while the royal flush above scores its class alone.
        assertEquals("straight flush to 7", 8000005, rank("rankHand", 1, 2, 3, 4, 5));
        // Two pair scores 2 million plus the higher pair's rank times 13 plus the lower's, so
        // kings (11) and fours (2) give 2000145.
        assertEquals("kings over fours", 2000000 + 11 * 13 + 2, rank("rankHand", 2, 15, 11, 24, 8));
        // Cards 14, 2, 16, 4 and 18 make three to seven in mixed suits, while 12, 25 and 38 are
        // three aces.
        assertTrue("a straight beats trips", rank("rankHand", 14, 2, 16, 4, 18) > rank("rankHand", 12, 25, 38, 0, 1));
        assertTrue("kings beat queens with an ace", rank("rankHand", 11, 24, 0, 1, 3) > rank("rankHand", 10, 23, 12, 1, 3));
        assertTrue("a full house beats a flush", rank("rankHand", 11, 24, 37, 1, 14) > rank("rankHand", 0, 2, 4, 6, 9));
    }

    @Test
    public void deucesAreWildInVideoPoker() throws Exception {
        // The expected values here carry no card part, so every hand of one class scores the same
        // and a lone pair scores zero.
        assertEquals("four deuces", 8750000, rank("rankDeucesWild", 0, 13, 26, 39, 5));
        assertEquals("five of a kind", 8250000, rank("rankDeucesWild", 0, 13, 11, 24, 37));
        assertEquals("wild royal", 8500000, rank("rankDeucesWild", 0, 9, 10, 11, 12));
        assertEquals("natural royal", 9000000, rank("rankDeucesWild", 8, 9, 10, 11, 12));
        // Deuce 0 fills the seven between four, five and six (15, 3, 30) and eight (6).
        assertEquals("a deuce fills the straight", 4000000, rank("rankDeucesWild", 0, 15, 3, 30, 6));
        assertEquals("two pair", 2000000, rank("rankDeucesWild", 11, 24, 3, 16, 8));
        assertEquals("a pair pays nothing", 0, rank("rankDeucesWild", 11, 24, 3, 17, 8));
    }

    static int total(int[] cards, int[] faces, boolean all) throws Exception {
        // The arguments are the cards, a face-up flag per card (1 up, 0 down), the card count and
        // whether face-down cards count too.
        return (Integer) phone.invoke("handTotal", cards, faces, cards.length, all);
    }

    @Test
    public void blackjackCountsAcesAsElevenOrOne() throws Exception {
        int[] up = {1, 1, 1};
        assertEquals(21, total(new int[] {12, 11}, up, false));
        assertEquals("ace, ace, nine", 21, total(new int[] {12, 25, 7}, up, false));
        assertEquals("king, queen, ace", 21, total(new int[] {11, 10, 12}, up, false));
        // Three aces give 11 + 1 + 1 = 13, because only one ace can count eleven without passing
        // 21.
        assertEquals("three aces", 13, total(new int[] {12, 25, 38}, up, false));
        // The king (11) lies face down, so only the seven (5) counts.
        assertEquals("the hole card counts only when asked", 7, total(new int[] {11, 5}, new int[] {0, 1}, false));
        assertEquals(17, total(new int[] {11, 5}, new int[] {0, 1}, true));
    }

    @Test
    public void theOpponentBetsOnlyTheStakes() throws Exception {
        // -1 and 0 are accepted results alongside the four bet amounts.
        List<Integer> stakes = Arrays.asList(-1, 0, 10, 25, 50, 100);
        Phone.set("pot", 400);
        for (int i = 0; i < 300; i++) {
            // Every third pass resets the round with 9 before a bet is chosen.
            if (i % 3 == 0) phone.invoke("resetRound", 9);
            // Each multiplier walks the deck at a different pace, giving 300 varied five-card
            // hands.
            int[] hand = {i % 52, (i * 7 + 3) % 52, (i * 11 + 5) % 52, (i * 13 + 9) % 52, (i * 17 + 1) % 52};
            // The rank is taken from a clone, so the ranked array is separate from the hand
            // chooseBet gets. The other arguments cycle through both flag values, 10/40/70/100 and
            // 0 to 149.
            int bet = (Integer) phone.invoke("chooseBet", hand, rank("rankHand", hand.clone()), i % 2 == 0, 200, 10 + i % 4 * 30, i % 150);
            assertTrue("stake " + bet, stakes.contains(bet));
        }
    }

    @Test
    public void settlementRepaysLoansAndMovesLayers() throws Exception {
        phone.invoke("loadSprites", 0, 1);
        Phone.set("levelIndex", 0);
        Phone.set("practiceMode", (byte) 0);
        Phone.set("playerScore", 2);
        Phone.set("opponentScore", 1);
        Phone.set("pot", 100);
        Phone.set("playerMoney", 50);
        Phone.set("opponentMoney", -30);
        Phone.set("loanFlags", (byte) 3);
        Phone.set("playerLoans", 1);
        Phone.set("opponentLoans", 1);
        Phone.set("opponentTier", 0);
        Phone.set("stackBonus", 100);
        Phone.set("opponentLayers", (byte) 4);
        Phone.set("shownLayers", (byte) 4);
        // playerScore 2 over opponentScore 1 makes the player the winner, so 50 + 100 pot - 300
        // loan = -150.
        phone.invoke("settleRound", true);
        assertEquals("won 100, repaid 300", -150, Phone.num("playerMoney"));
        assertEquals(0, Phone.num("playerLoans"));
        // -30 - 250 repaid: two layers lost, refilled at tier 1 (250) and tier 2 (300)
        assertEquals(2, Phone.num("opponentLayers"));
        assertEquals(2, Phone.num("opponentTier"));
        assertEquals(270, Phone.num("opponentMoney"));

        // over her cap of 100 + tier * 50 + 100 she takes a layer back
        Phone.set("playerScore", 1);
        Phone.set("opponentScore", 2);
        Phone.set("pot", 100);
        // Her 270 plus the 100 pot makes 370, which is over the cap of 100 + 2 * 50 + 100 = 300.
        // She therefore gives back the tier 2 layer worth 300 and keeps 70.
        phone.invoke("settleRound", true);
        assertEquals(3, Phone.num("opponentLayers"));
        assertEquals(1, Phone.num("opponentTier"));
        assertEquals(70, Phone.num("opponentMoney"));
    }
}
