/*
 * Plays career draw poker in one shared game, with JUnit running the tests by name so that each
 * one continues from the last. Phone's helpers wait on the game's real-time loop. Where an outcome
 * must be forced, the tests write the game's own fields: cards, her bank, her layers, the idle
 * timer and her bluff chance. The victory test ends on the map, and the last test starts a fresh
 * game from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Draw poker against the opponent: hands, loans, layers, victory, going broke, the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawPokerTest {
    static Phone phone;

    @BeforeClass
    public static void startGame() throws Exception {
        phone = Phone.toMainMenu();
        // The game of type 0 is started once, and every test below works within it.
        phone.careerGame(0);
    }

    @Test
    public void a_aHandIsDealtBetDrawnShownAndPaid() throws Exception {
        phone.waitRound(9, 15000);
        // Round state 9 follows the antes: 10 each, taken from the player's 300, makes a pot of 20
        // and leaves him 290.
        assertEquals("both ante 10", 20, Phone.num("pot"));
        assertEquals(290, Phone.num("playerMoney"));
        // playHand(true) gives the player a royal flush and her a negative bank before the last
        // bet, so the result does not depend on the deal.
        phone.playHand(true);
        assertEquals("she lost the hand, and a layer", 1, Phone.num("transferMode"));
        assertTrue(Phone.num("playerScore") > Phone.num("opponentScore"));
        assertEquals(3, Phone.num("opponentLayers"));
        assertEquals("her tier rises with a lost layer", 1, Phone.num("opponentTier"));
        assertFalse("the pointer goes with the player's last choice", (Boolean) Phone.get("indicatorVisible"));
        // shownLayers catches up with opponentLayers only after nextHand has taken the game past
        // the layer screen.
        phone.nextHand(20000);
        assertEquals(3, Phone.num("shownLayers"));
    }

    @Test
    public void b_inGameMenuHelpViewerAndResume() throws Exception {
        phone.waitPlayerBet(20000);
        // The round state is kept so the resume can be checked against it.
        int round = Phone.num("gameState");
        // the Exit key opens the in-game menu, as Menu does
        phone.right();
        phone.waitFor(2, 5, 3000);
        // Action 22 opens the rules page of help at (7, 1). RIGHT leaves it for the in-game menu,
        // and action 17 opens the viewer.
        phone.choose(22);
        phone.waitFor(7, 1, 3000);
        assertEquals("the rules page", 2, Phone.num("helpPage"));
        phone.press(Phone.RIGHT);
        phone.waitFor(2, 5, 3000);
        phone.choose(17);
        phone.waitFor(3, 13, 3000);
        assertEquals("the viewer", 1, Phone.num("gameState"));
        phone.right();
        phone.waitFor(2, 5, 3000);
        // Action 10 resumes the round, the same action the interruption test uses.
        phone.choose(10);
        phone.waitFor(3, 13, 3000);
        assertEquals("the round goes on where it stopped", round, Phone.num("gameState"));
    }

    @Test
    public void c_anInterruptionSuspendsTheRoundAndTheGameComesBack() throws Exception {
        phone.waitPlayerBet(20000);
        int round = Phone.num("gameState");
        // as MicroEmulator pauses the MIDlet when its window is iconified and starts it again,
        // from the thread that its display's events wait for
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(GameMidlet.midlet);
        // Pausing puts the round into state 2 at once, and this is checked before anything resumes
        // it.
        midlet.pauseApp();
        assertEquals(2, Phone.num("gameState"));
        Display.getDisplay(GameMidlet.midlet).callSerially(() -> {
            try {
                midlet.startApp();
            } catch (MIDletStateChangeException e) {
                throw new AssertionError(e);
            }
        });
        // Once restarted, the game shows the in-game menu (2, 5) instead of the round, so the
        // player resumes with action 10.
        phone.waitFor(2, 5, 3000);
        phone.choose(10);
        phone.waitFor(3, 13, 3000);
        assertEquals(round, Phone.num("gameState"));
    }

    @Test
    public void d_sheFrownsAtAnIdlePlayer() throws Exception {
        phone.waitPlayerBet(20000);
        // Sets the idle time just short of the point that triggers the frown, so the 600 ms wait
        // crosses it without a real idle stretch.
        Phone.set("elapsedTime", 44900);
        Thread.sleep(600);
        assertEquals(5, Phone.num("popupKind"));
    }

    @Test
    public void e_herLastLayerIsTheVictory() throws Exception {
        // With both layer counts at 1, winning this hand takes her last layer.
        Phone.set("shownLayers", (byte) 1);
        Phone.set("opponentLayers", (byte) 1);
        phone.playHand(true);
        // The first FIRE passes the hand's result. After the layer screen (round state 5), the
        // second FIRE leads to (3, 16), where the clear is already recorded.
        phone.press(Phone.FIRE);
        phone.waitRound(5, 10000);
        phone.press(Phone.FIRE);
        phone.waitFor(3, 16, 5000);
        assertEquals("the level is cleared", 1, ((byte[]) Phone.get("bestLevels"))[0]);
        // Clearing the level deletes the career save in record 1.
        assertFalse("the save is gone", (Boolean) phone.invoke("hasSaveRecord", 1));
        phone.waitFor(3, 17, 8000);
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // No: the money is the level's new best draw-poker result, shown, then the map
        assertEquals(Phone.num("playerMoney"), ((int[][]) Phone.get("highScores"))[0][0]);
        // The game then returns to the map, where the last test starts.
        phone.waitFor(3, 4, 15000);
    }

    @Test
    public void f_aLoanThenGoingBrokeEndsTheGame() throws Exception {
        // Leaves the map for the main menu so that a fresh career game can start.
        phone.waitFor(3, 4, 3000);
        phone.right();
        phone.waitFor(2, 2, 5000);
        phone.careerGame(0);
        // A career save is written first, so the test can check that going broke deletes it.
        phone.invoke("saveRecord", 1, new byte[] {1, 0, 0, 0, 4}, 5);
        phone.waitPlayerBet(20000);
        // With a bank of 60, the bet behind button 6 takes a loan and shows its notice at round
        // state 0.
        Phone.set("playerMoney", 60);
        // she will not fold this round, so the player's fold decides it
        Phone.set("bluffChance", 0);
        Phone.set("handEvaluated", true);
        phone.bet(6);
        assertEquals(1, Phone.num("playerLoans"));
        assertEquals("the loan notice", 0, Phone.num("gameState"));
        // Folding with the loan still owed ends the game at (3, 14), then (3, 15); FIRE leads back
        // to the main menu.
        phone.playHand(false);
        phone.waitFor(3, 14, 20000);
        assertTrue("the loan is repaid", Phone.num("playerMoney") <= 0);
        assertFalse("going broke clears the save", (Boolean) phone.invoke("hasSaveRecord", 1));
        phone.waitFor(3, 15, 3000);
        phone.press(Phone.FIRE);
        phone.waitFor(2, 2, 5000);
    }
}
