import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * The game in MicroEmulator without a window, records in memory, played as a player does: keys and
 * soft keys in, the game's own fields out. The game runs its own frame loop in real time, so the
 * helpers wait for it. One phone per JVM: the build forks a JVM per test class.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final CardGameCanvas canvas;
    private static CardGameCanvas current;

    private Phone(CardGameCanvas canvas) {
        this.canvas = canvas;
        current = canvas;
    }

    static Phone start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet",
                "--propertiesjad", "target/cardgame.jad"});
        for (int i = 0; i < 100 && GameMidlet.midlet == null; i++) Thread.sleep(50);
        return new Phone((CardGameCanvas) Display.getDisplay(GameMidlet.midlet).getCurrent());
    }

    /** Starts the game and answers the sound question with No, up to the main menu (2, 2). */
    static Phone toMainMenu() throws Exception {
        Phone p = start();
        p.waitFor(2, 9, 15000);
        p.right();
        p.waitFor(2, 3, 5000);
        p.press(FIRE);
        p.waitFor(2, 2, 5000);
        return p;
    }

    static Object get(String field) {
        try {
            Field f = CardGameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(current);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int num(String field) {
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) {
        try {
            Field f = CardGameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(current, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls one of the game's own methods by name. */
    Object invoke(String method, Object... args) throws Exception {
        for (Method m : CardGameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new AssertionError("no method " + method);
    }

    String text(int id) {
        return CardGameCanvas.getString(id);
    }

    /** A key pressed and let go, then time for the game to see it. */
    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            canvas.keyPressed(key);
            Thread.sleep(140);
            canvas.keyReleased(key);
            Thread.sleep(140);
        }
    }

    /** The soft key on the left, that is the game's left command. */
    void left() throws InterruptedException {
        soft("shownLeftCommand");
    }

    void right() throws InterruptedException {
        soft("shownRightCommand");
    }

    private void soft(String field) throws InterruptedException {
        // A phone delivers commands between paints, and a press queued during a paint would be
        // cancelled by the release the paint queues at its end; MicroEmulator does not wait, so
        // the command waits here for the paint in progress.
        synchronized (canvas) {
            canvas.commandAction((Command) get(field), canvas);
        }
        Thread.sleep(300);
    }

    boolean at(int state, int stage) {
        return num("state") == state && num("stage") == stage;
    }

    void waitFor(int state, int stage, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!at(state, stage)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen (" + num("state") + ", " + num("stage") + ") instead of (" + state + ", " + stage + ")");
            Thread.sleep(20);
        }
        // A frame or two for the screen to draw itself and set its soft keys, and any key lock
        // to run out, as a player sees it.
        Thread.sleep(200);
        while (num("keyLockCount") > 0) Thread.sleep(20);
    }

    /** Waits until the running game is in round state gameState. */
    void waitRound(int gameState, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (num("gameState") != gameState) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("round state " + num("gameState") + " instead of " + gameState + " at (" + num("state") + ", " + num("stage") + ")");
            Thread.sleep(20);
        }
    }

    /** Draw poker: waits until the player is to bet (round state 10 or 13, the player's turn). */
    void waitPlayerBet(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!((num("gameState") == 10 || num("gameState") == 13) && num("turn") == 1
                && !(Boolean) get("roundFinished") && !(Boolean) get("opponentChecked"))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no bet turn, round state " + num("gameState"));
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    /** Draw poker: on to the deal of the next hand, through the layer screen if it shows. */
    void nextHand(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (num("gameState") != 4) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no next hand, round state " + num("gameState"));
            if (num("gameState") == 5 && num("waitTimer") == 0) press(FIRE); else Thread.sleep(20);
        }
    }

    /**
     * Draw poker: plays the hand to its end, calling or checking and drawing nothing; before the
     * last bet the player holds a royal flush and she holds nothing with her bank at -5, so the
     * player wins and she is broke; without win, the player folds at his first turn. Returns when
     * the round ends.
     */
    void playHand(boolean win) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (num("gameState") != 6 && num("gameState") != 7) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the hand does not end, round state " + num("gameState"));
            int round = num("gameState");
            if (round == 11 && !(Boolean) get("roundFinished")) {
                press(DOWN, FIRE);
            } else if ((round == 10 || round == 13) && num("turn") == 1 && !(Boolean) get("roundFinished") && !(Boolean) get("opponentChecked")) {
                if (round == 13) {
                    set("playerCards", new int[] {8, 9, 10, 11, 12});
                    set("dealerCards", new int[] {0, 14, 28, 42, 5});
                    set("opponentMoney", -5);
                }
                bet(win ? 1 : 2);
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** Draw poker: on the player's turn, moves the cursor to button 1..6 and presses it. */
    void bet(int button) throws InterruptedException {
        while (num("selection") != button) press(RIGHT);
        press(FIRE);
    }

    /** On a menu (the main carousel or a box menu), moves to the row of the action and opens it. */
    void choose(int action) throws InterruptedException {
        byte[] actions = (byte[]) get("menuActions");
        for (int i = 0; i < 12 && actions[num("menuFocus")] != action; i++) press(DOWN);
        press(FIRE);
    }

    /**
     * From the main menu: career, the first level's info and game choice, the game of type, its
     * intro, and on to the first round (3, 13).
     */
    void careerGame(int type) throws InterruptedException {
        choose(1);
        waitFor(3, 4, 10000);
        press(FIRE);
        waitFor(3, 9, 8000);
        while (!at(3, 11)) {
            if (at(3, 9)) press(FIRE); else Thread.sleep(20);
        }
        for (int i = 0; i < 3 && num("menuChoice") != type; i++) press(DOWN);
        press(FIRE);
        waitFor(3, 7, 10000);
        right();
        waitFor(3, 13, 3000);
    }
}
