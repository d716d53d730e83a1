import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

public final class CardGameCanvas extends Canvas implements Runnable, CommandListener {
    private static byte[] dataBytes;
    private static int[] intTable;
    private Controller controller = null;
    private int selectedIndex = -1;
    private long lastTime = 0L;
    public static int previousKeys;
    public static int currentKeys;
    public static int keyState;
    public static int nextKeyState;
    public static int keyRepeat;
    public static int[] keyCounters = new int[16];
    private static byte modeByte;
    private static int textScroll = 0;
    private static Random random;
    private static String extraLabel;
    private static boolean optionEnabled;
    private static byte gameState;
    private static byte nextState;
    private static byte previousState;
    private static int panelFlags;
    private static int paintedPanels;
    private static int animFrame;
    private static int waitTime;
    private static int nextWaitTime;
    private static int dealDelay;
    private static byte dealtCount;
    private static boolean dealButtonHidden;
    private static byte menuMode;
    private static boolean altLabel;
    private static boolean resultShown;
    private static int bet;
    private static int displayedBet;
    private static int transferTimer;
    private static byte transferMode;
    private static int displayedMoney;
    private static int displayedExtra;
    private static int transferAmount;
    private static byte credits;
    private static byte previousCredits;
    private static byte targetCredits;
    private static int extraMoney;
    private static int bonus;
    private static int dealerTotal;
    private static int[] dealerCards;
    private static int[] dealerFaces = new int[11];
    private static int[] dealerTargetFaces = new int[11];
    private static boolean progressSaved;
    private static int money;
    private static int offsetY;
    private static int playerTotal;
    private static int[] playerCards;
    private static int[] playerFaces = new int[11];
    private static int[] playerTargetFaces = new int[11];
    private static byte drawnSelection;
    private static byte selection;
    private static boolean refreshPending;
    private static Animation dealAnimation;
    private static String statusText = "";
    private static Animation winAnimation;
    private static int redrawCount;
    private static int paintCount;
    private static int[] lineOffsets = new int[4];
    private static boolean needsRepaint;
    private static String[] messageLines = new String[4];
    private static byte messageLineCount;
    private static int[][] levelTable;
    private static int layoutMode;
    private static int levelIndex;
    private static byte gameMode;
    private static int timeCounter;
    private static boolean roundFlag;
    private static int winSound = -1;
    private static int moneyPerCredit;
    private static int handsPlayed;
    private static byte menuIndex;
    private static byte menuOffset;
    private static boolean winAnimating = false;
    private static int inputDelay;
    private static boolean paused;
    private static byte dealerCount;
    private static byte playerCount;
    private static boolean isPush;
    private static boolean doubled;
    private static byte lastBetChoice = 1;
    private static byte maxBetChoice;
    private int introCounter = 0;
    private static int frameCount;
    private static int frameDelta;
    private static Font boldFont = Font.getFont(32, 1, 16);
    public int pendingRepaint = 0;
    private static Command dialogCommandRight;
    private static Command dialogCommandLeft;
    private static Command gameCommandLeft;
    private static Command gameCommandRight;

    // Returns the display name of a poker hand rank; ranks are grouped in steps of one million.
    private final String handName(int rank, boolean exact) {
        int key;
        if (exact) {
            key = rank;
        } else {
            int group;
            // Without exact, the rank is rounded down to its million. For example, 8,250,000 /
            // 1,000,000 = 8 gives 8,000,000, so the 8,250,000, 8,500,000 and 8,750,000 ranks all
            // get the 8,000,000 name.
            key = (group = rank / 1000000) * 1000000;
        }
        switch (key) {
            case 0:
                return getText(2359397);
            case 1000000:
                return getText(2359396);
            case 2000000:
                return getText(2359395);
            case 3000000:
                return getText(2359394);
            case 4000000:
                return getText(2359393);
            case 5000000:
                return getText(2359392);
            case 6000000:
                return getText(2359391);
            case 7000000:
                return getText(2359390);
            case 8000000:
                return getText(2359387);
            case 8250000:
                return getText(2359388);
            // 8,500,000 and 9,000,000 share one name.
            case 8500000:
            case 9000000:
                return getText(2359386);
            case 8750000:
                return getText(2359389);
            default:
                return "";
        }
    }

    private final void paintPokerControls() {
        // The cursor is hidden while the deal button (selection 6) is selected.
        if (selection != 6) {
            paintCardCursor();
        }
        if (paintedPanels == panelFlags && !needsRepaint) {
            if (!dealButtonHidden) {
                drawButton(8, 4, getText(2359370), selection == 6);
            }
        } else {
            // The hand is redrawn only on a full repaint, lower on the screen in layout 2.
            if (layoutMode == 2) {
                drawHand(playerCards, playerFaces, playerTargetFaces, 89, 5);
            } else {
                drawHand(playerCards, playerFaces, playerTargetFaces, 78, 5);
            }
            if (!dealButtonHidden) {
                drawButton(8, 4, getText(2359370), selection == 6);
                return;
            }
        }
    }

    // Draws the money/bet line at the top, moving the bet into the totals step by step.
    private final void paintStatusBar() {
        if (transferMode == 0 && paintedPanels == panelFlags && displayedBet == bet) {
            return;
        }
        // A zero in transferAmount, displayedMoney or displayedExtra means no transfer is being
        // shown, so the live bet, money or extra value is used instead; a shown value of exactly 0
        // therefore also falls back to the live value.
        int shownBet = transferAmount == 0 ? bet : transferAmount;
        int shownMoney = displayedMoney == 0 ? money : displayedMoney;
        int shownExtra = displayedExtra == 0 ? extraMoney : displayedExtra;
        displayedBet = shownBet;
        int index = 0;
        // Each step fires once transferTimer has used up 25 units of frameDelta. Mode 3 takes 10
        // from the bet and adds 5 to both money and extra, so an odd remainder loses one from the
        // display (bet 7 gives 3 each). Bits 1 and 2 each move up to 15, so with both bits set up
        // to 30 leaves per step. For example, bet 40 in mode 1 goes 40, 25, 10, 0.
        if (transferMode != 0 && transferAmount > 0) {
            transferTimer -= frameDelta;
            if (transferTimer <= 0) {
                transferTimer = 25;
                if (transferMode == 3) {
                    if (shownBet >= 10) {
                        shownExtra += 5;
                        shownMoney += 5;
                        shownBet -= 10;
                    } else {
                        shownExtra += shownBet / 2;
                        shownMoney += shownBet / 2;
                        shownBet = 0;
                    }
                } else {
                    if ((transferMode & 1) != 0) {
                        if (shownBet >= 15) {
                            shownMoney += 15;
                            shownBet -= 15;
                        } else {
                            shownMoney += shownBet;
                            shownBet = 0;
                        }
                    }
                    if ((transferMode & 2) != 0) {
                        if (shownBet >= 15) {
                            shownExtra += 15;
                            shownBet -= 15;
                        } else {
                            shownExtra += shownBet;
                            shownBet = 0;
                        }
                    }
                }
            }
            if (shownBet <= 0) {
                shownBet = 0;
            }
        }
        // The animated values are written back only while a transfer is running; the live money,
        // extra and bet are never changed here.
        if (transferAmount > 0) {
            transferAmount = shownBet;
            displayedMoney = shownMoney;
            displayedExtra = shownExtra;
        }
        // Negative balances are shown as 0; the values themselves are unchanged.
        int clampedMoney = shownMoney;
        if (shownMoney < 0) {
            clampedMoney = 0;
        }
        int clampedExtra = shownExtra;
        if (shownExtra < 0) {
            clampedExtra = 0;
        }
        int parts = 4;
        String extraText;
        if (gameMode == 1) {
            parts = 3;
            extraText = "";
        } else {
            extraText = new StringBuffer().append(extraLabel).append(": $").append(clampedExtra).toString();
        }
        String moneyText = new StringBuffer().append(getText(2359385)).append(": $").append(clampedMoney).toString();
        String betText = new StringBuffer().append(getText(2359398)).append(": $").append(shownBet).toString();
        setTextStyle(-1, 0, 7);
        int moneyWidth = textWidth(moneyText);
        int betWidth = textWidth(betText);
        // The free width of the 128-pixel line is split evenly into gaps. For example, text widths
        // of 40, 30 and 40 give (128 - 110) / 4 = 4 pixels per gap. Mode 1 has no extra text, so
        // only three gaps are used.
        int gap = (128 - (moneyWidth + betWidth + textWidth(extraText))) / parts;
        drawText(moneyText, gap, 1, 0);
        drawText(betText, (gap << 1) + moneyWidth, 1, 0);
        drawText(extraText, gap * 3 + moneyWidth + betWidth, 1, 0);
        resetTextStyle();
    }

    private final void paintPokerMenu() {
        if (paintedPanels != panelFlags || drawnSelection != selection) {
            if (menuMode == 1) {
                if (!altLabel) {
                    drawButton(0, 0, getText(2359364), selection == 1);
                } else {
                    drawButton(0, 0, getText(2359365), selection == 1);
                }
                drawButton(1, 1, getText(2359366), selection == 2);
                drawButton(2, 2, "$10", selection == 3);
                drawButton(6, 3, "$25", selection == 4);
                drawButton(7, 4, "$50", selection == 5);
                drawButton(8, 5, "$100", selection == 6);
            }
            drawHand(playerCards, playerFaces, playerTargetFaces, 78, 5);
            drawnSelection = selection;
        }
    }

    // Picks a random text and splits it into up to four message lines.
    private final void pickRandomMessage() {
        int textId;
        if ((transferMode & 2) != 0) {
            textId = 2490400 + Math.abs(random.nextInt()) % 25;
        } else {
            textId = 2490426 + Math.abs(random.nextInt()) % 22;
        }
        String text = wrapText(getText(textId), 96);
        // Lines are cleared first, so any lines that receive no text stay empty.
        messageLines[0] = "";
        messageLines[1] = "";
        messageLines[2] = "";
        messageLines[3] = "";
        messageLineCount = 0;
        textScroll = 0;
        for (int line = 0; line < 4; line++) {
            String lineText;
            if ((lineText = nextLine(text)) != null) {
                messageLines[line] = lineText;
            }
            messageLineCount++;
        }
    }

    // Makes the credit count blink between its old and new value a few times.
    private final void blinkCredits() {
        // Runs only after waitTime expires, and it stops at mode 7. Starting from mode 0, credits
        // toggle between the old and new value six times with 450 waits. At mode 6 they are forced
        // onto targetCredits, so the blinking always ends on the new value.
        if (waitTime == 0 && transferMode != 7) {
            if (credits == targetCredits) {
                credits = previousCredits;
            } else {
                credits = targetCredits;
            }
            if (transferMode == 6) {
                credits = targetCredits;
            } else {
                waitTime = 450;
            }
            transferMode++;
            needsRepaint = true;
        }
    }

    private final void paintCardCursor() {
        if (layoutMode == 2) {
            // The cursor x goes from 10 for selection 1 to 110 for selection 5, and it sits 10
            // pixels below the hand row (89 or 78).
            drawCursor(25 * selection - 15, 99, false);
            return;
        }
        drawCursor(25 * selection - 15, 88, false);
    }

    private final void paintPoker() {
        // Panel bits: 1 table, 8 bet buttons, 4 messages, 0x10 cards, 0x40 controls. For example,
        // 13 = 1|4|8 for betting and 21 = 1|4|0x10 for dealing.
        if ((panelFlags & 1) != 0) {
            paintTable();
        }
        if ((panelFlags & 8) != 0) {
            paintBetButtons();
        }
        if ((panelFlags & 4) != 0) {
            paintMessages();
        }
        if ((panelFlags & 0x10) != 0) {
            paintPokerCards();
        }
        if ((panelFlags & 0x40) != 0) {
            paintPokerControls();
        }
        if (gameState != 1) {
            paintOverlay();
        }
        // Stored only after every panel is drawn; the paint methods compare against it to skip
        // unchanged panels.
        paintedPanels = panelFlags;
    }

    private final void enterPokerBetting() {
        panelFlags = 13;
        setMessage(0, getText(2359410), -1);
        showReaction(0, 0, true);
        gameState = 9;
        // Poker restores the last drawn selection; blackjack restores the last confirmed bet
        // choice.
        selection = drawnSelection;
        setCommands(gameCommandLeft, gameCommandRight);
    }

    private final void startPokerRound() {
        playTone(10);
        clearMessages();
        shuffleDeck(3, true);
        // Starting with target equal to credits means no credit change until one is recomputed.
        targetCredits = credits;
        playerCount = 0;
        playerTotal = 0;
        // All five target faces are set to 1, so every poker card is turned face up once dealt.
        for (int card = 0; card < 5; card++) {
            playerTargetFaces[card] = 1;
        }
        showHint();
        panelFlags = 21;
        paintedPanels = 0;
        redrawCount = 3;
        // A dealDelay of exactly 400 marks a freshly reset delay; updatePokerDeal uses it to force
        // a repaint before each card.
        dealDelay = 400;
        dealtCount = 0;
        gameState = 4;
        nextState = 11;
        selection = 1;
        waitTime = 0;
        altLabel = false;
        isPush = false;
        doubled = false;
        dealButtonHidden = false;
    }

    // Deals the five poker cards one at a time and waits until all are turned.
    private final void updatePokerDeal() {
        paintedPanels = 0;
        if (waitTime == 0) {
            resetKeys();
            clearMessages();
            if (dealDelay == 400) {
                needsRepaint = true;
            }
            // Deals one card per 400 units of frameDelta until five are out.
            if (dealDelay <= 0) {
                if (dealtCount < 5) {
                    playerCount++;
                    playerCards[dealtCount] = drawCard();
                    dealtCount++;
                    dealDelay = 400;
                    paintedPanels = 0;
                }
            } else {
                dealDelay -= frameDelta;
            }
            if (refreshPending) {
                needsRepaint = true;
                refreshPending = false;
            }
            // The state advances only once every one of the five cards shows its target face.
            for (int card = 0; card < 5; card++) {
                if (playerFaces[card] != playerTargetFaces[card]) {
                    return;
                }
            }
            previousState = gameState;
            gameState = nextState;
            return;
        }
        // While waitTime is running, only the deal animation is updated.
        dealAnimation.update(false);
    }

    // Ranks the poker hand and pays out the bet times the rank's multiplier.
    private final void evaluatePokerHand() {
        dealButtonHidden = false;
        playerTotal = rankHand(playerCards);
        int multiplier = 0;
        // Only the exact ranks listed pay; any other rank, including all below 2,000,000, pays
        // nothing. For example, a $25 bet on rank 3,000,000 adds 2 * 25 = $50. bet is cleared
        // afterwards.
        switch (playerTotal) {
            case 2000000:
                multiplier = 1;
                break;
            case 3000000:
                multiplier = 2;
                break;
            case 4000000:
                multiplier = 3;
                break;
            case 5000000:
                multiplier = 3;
                break;
            case 6000000:
                multiplier = 4;
                break;
            case 7000000:
                multiplier = 5;
                break;
            case 8000000:
                multiplier = 9;
                break;
            case 8250000:
                multiplier = 15;
                break;
            case 8500000:
                multiplier = 25;
                break;
            case 8750000:
                multiplier = 150;
                break;
            case 9000000:
                multiplier = 250;
                break;
            default:
                break;
        }
        clearMessages();
        if (multiplier > 0) {
            setMessage(0, new StringBuffer().append(getText(2359371)).append(multiplier * bet).append("$.").toString(), -1);
            money += bet * multiplier;
        }
        bet = 0;
        setMessage(1, handName(playerTotal, true), 115);
        panelFlags = 21;
        needsRepaint = true;
        showResultAnimation(1);
        resultShown = false;
        gameState = 13;
        // The result ends by itself after 5000, but keys cannot skip it during the first 2000.
        waitTime = 5000;
        inputDelay = 2000;
    }

    private final void finishPokerRound() {
        // Ends on a newly pressed key (set in currentKeys but not previousKeys) or on timeout,
        // never before inputDelay runs out.
        if (((currentKeys & ~previousKeys) != 0 || waitTime <= 0) && inputDelay <= 0) {
            clearMessages();
            // Credits are recomputed from money above 300. For example, with money 1300,
            // moneyPerCredit 250, a level value of 10 and 7 credits: (1300 - 300) / 250 = 4 > 10 -
            // 7 = 3, so targetCredits = 10 - 4 = 6. Credits must already be above 0, and the
            // result is clamped to 0 below.
            if (gameMode == 0 && (money - 300) / moneyPerCredit > levelTable[levelIndex][13] - credits && credits > 0) {
                targetCredits = (byte) (levelTable[levelIndex][13] - (money - 300) / moneyPerCredit);
                previousCredits = credits;
                waitTime = 900;
                transferMode = 0;
                if (targetCredits < 0) {
                    targetCredits = 0;
                }
                needsRepaint = true;
                progressSaved = false;
                showReaction(0, 0, true);
                playSound(4, true, 1);
                resultShown = false;
                panelFlags = 1;
                gameState = 5;
                nextState = 8;
                setCommands(dialogCommandLeft, dialogCommandRight);
                return;
            }
            saveProgress();
            // Below 10, the smallest bet, the game is over: the saved game is cleared and the
            // screen changes.
            if (money < 10) {
                clearSavedGame();
                panelFlags = 1;
                changeScreen(3, 14);
                return;
            }
            gameState = 8;
        }
    }

    private final void paintPokerCards() {
        if (paintedPanels != panelFlags) {
            // Draws only the cards dealt so far.
            drawHand(playerCards, playerFaces, playerTargetFaces, 89, playerCount);
        }
    }

    private final void paintBlackjack() {
        if ((panelFlags & 1) != 0) {
            paintTable();
        }
        if ((panelFlags & 8) != 0) {
            paintBetButtons();
        }
        if ((panelFlags & 4) != 0) {
            paintMessages();
        }
        if ((panelFlags & 0x10) != 0) {
            paintBlackjackCards();
        }
        if ((panelFlags & 0x40) != 0) {
            paintBlackjackControls();
        }
        // Bit 0x20 adds the status text, so 53 = 1|4|0x10|0x20 and 101 = 1|4|0x20|0x40. The text
        // is drawn once and then cleared.
        if ((panelFlags & 0x20) != 0) {
            paintStatusText();
            statusText = "";
        }
        if (gameState != 1) {
            paintOverlay();
        }
        paintedPanels = panelFlags;
    }

    private final void enterBlackjackBetting() {
        panelFlags = 13;
        setMessage(0, getText(2359410), -1);
        introCounter = 10;
        playTone(-6);
        showReaction(0, 0, true);
        gameState = 9;
        selection = lastBetChoice;
    }

    // Lets the player choose a bet of $10, $20 or $40 and moves on to the given state.
    private final void updateBetSelection(int stateAfterBet) {
        pollInput();
        // The number of bet choices follows money: 40 or more gives 3, 20 to 39 gives 2, less
        // gives 1. The selection is pulled back into that range.
        if (money >= 40) {
            maxBetChoice = 3;
        } else if (money >= 20) {
            maxBetChoice = 2;
        } else {
            maxBetChoice = 1;
        }
        if (selection > maxBetChoice) {
            selection = maxBetChoice;
        }
        if ((currentKeys & ~previousKeys) != 0) {
            int confirmed = 0;
            // Only newly pressed keys count. The 0x80020 bits step back and the 0x100080 bits step
            // forward, both wrapping around; the 0x400040 bits confirm.
            if ((currentKeys & ~previousKeys & 0x80020) != 0) {
                if (selection == 1) {
                    selection = maxBetChoice;
                } else {
                    selection--;
                }
            }
            if ((currentKeys & ~previousKeys & 0x100080) != 0) {
                if (selection == maxBetChoice) {
                    selection = 1;
                } else {
                    selection++;
                }
            }
            if ((currentKeys & ~previousKeys & 0x400040) != 0) {
                confirmed = 1;
            }
            if (confirmed != 0) {
                stopSound();
                playSound(7, true, 1);
                switch (selection) {
                    case 1:
                        money -= 10;
                        bet = 10;
                        break;
                    case 2:
                        // Money is checked again before deducting; if it is short, confirmation is
                        // cancelled and the state stays.
                        if (money >= 20) {
                            money -= 20;
                            bet = 20;
                            break;
                        }
                        confirmed = 0;
                        break;
                    case 3:
                        if (money >= 40) {
                            money -= 40;
                            bet = 40;
                            break;
                        }
                        confirmed = 0;
                        break;
                    default:
                        break;
                }
            }
            if (confirmed != 0) {
                lastBetChoice = selection;
                gameState = (byte) stateAfterBet;
                needsRepaint = true;
                // Clearing bit 8 removes the bet buttons; resetting paintedPanels forces a full
                // repaint.
                panelFlags &= ~8;
                paintedPanels = 0;
            }
        }
    }

    private final void startBlackjackRound() {
        roundFlag = false;
        clearMessages();
        shuffleDeck(3, true);
        targetCredits = credits;
        dealerCount = 0;
        playerCount = 0;
        dealerTotal = 0;
        playerTotal = 0;
        // The dealer's first card stays face down (target 0) until the player stands or a
        // blackjack is found.
        playerTargetFaces[0] = 1;
        playerTargetFaces[1] = 1;
        dealerTargetFaces[0] = 0;
        dealerTargetFaces[1] = 1;
        // The hint and an extra 1500 wait are shown only during the first 20 hands.
        if (handsPlayed < 20) {
            showHint();
            setMessage(0, getText(2359409), -1);
            waitTime = 1500;
        } else {
            waitTime = 0;
        }
        panelFlags = 53;
        paintedPanels = 0;
        redrawCount = 3;
        dealDelay = 500;
        dealtCount = 0;
        gameState = 4;
        nextState = 11;
        altLabel = false;
        isPush = false;
        doubled = false;
    }

    private final void onCardDealt() {
        Math.max(dealerCount, playerCount);
        playTone(-6);
    }

    // Checks both opening hands for blackjack.
    private final void checkBlackjack() {
        panelFlags = 101;
        dealerTotal = handTotal(dealerCards, dealerFaces, dealerCount, true);
        playerTotal = handTotal(playerCards, playerFaces, playerCount, false);
        setMessage(0, new StringBuffer().append(getText(2359383)).append(playerTotal).append(".|").append(getText(2359384)).toString(), -1);
        // If both hands are 21 it is a push: the bet is refunded and the hole card is turned
        // before moving on. Player-only 21 wins at once. Dealer-only 21 reveals the hole card and
        // then the player loses.
        if (playerTotal == 21) {
            needsRepaint = true;
            if (dealerTotal == 21) {
                isPush = true;
                money += bet;
                bet = 0;
                clearMessages();
                setMessage(0, getText(2359378), 75);
                setMessage(1, getText(2359377), 97);
                setMessage(2, getText(2359379), -1);
                panelFlags = 53;
                dealerTargetFaces[0] = 1;
                redrawCount = 3;
                nextWaitTime = 10000;
                gameState = 3;
                nextState = 7;
                waitTime = 0;
                return;
            }
            showReaction(6, 0, true);
            playerWins(2359377, -1);
            return;
        }
        if (dealerTotal == 21) {
            showReaction(7, 0, true);
            dealerTargetFaces[0] = 1;
            dealerWins(2359378, -1);
            redrawCount = 3;
            gameState = 3;
            nextState = 7;
            waitTime = 0;
            nextWaitTime = 5000;
            return;
        }
        dealerTotal = handTotal(dealerCards, dealerFaces, dealerCount, true);
        gameState = 12;
        selection = 2;
    }

    // Player's turn: 1 = double, 2 = hit, 3 = stand.
    private final void updatePlayerTurn() {
        int chosen = 0;
        int byKey = 0;
        panelFlags = 101;
        pollInput();
        // previousState 3 means the turn is resuming after a card flip. The new total decides the
        // move: 21 stands automatically, over 21 loses, and a doubled hand stands after its one
        // extra card.
        if (previousState == 3) {
            needsRepaint = true;
            previousState = 0;
            playerTotal = handTotal(playerCards, playerFaces, playerCount, false);
            setMessage(0, new StringBuffer().append(getText(2359383)).append(playerTotal).append(".|").append(getText(2359384)).toString(), -1);
            if (playerTotal == 21) {
                chosen = 1;
                selection = 3;
            } else if (playerTotal > 21) {
                showReaction(7, 0, true);
                dealerWins(2359375, -1);
                stopSound();
            } else if (doubled) {
                chosen = 1;
                selection = 3;
            }
        } else if (previousState == 0 && doubled) {
            chosen = 1;
            selection = 2;
        }
        int firstChoice = 1;
        // Doubling is offered only with the first two cards and enough money to match the bet;
        // otherwise the choices wrap between 2 and 3.
        if (playerCount > 2 || money < bet) {
            firstChoice = 2;
            if (selection == 1) {
                selection = 2;
            }
        }
        if ((currentKeys & ~previousKeys) != 0 && chosen == 0) {
            byKey = 1;
            if ((currentKeys & ~previousKeys & 0x80020) != 0) {
                if (selection == firstChoice) {
                    selection = 3;
                } else {
                    selection--;
                }
            }
            if ((currentKeys & ~previousKeys & 0x100080) != 0) {
                if (selection == 3) {
                    selection = (byte) firstChoice;
                } else {
                    selection++;
                }
            }
            if ((currentKeys & ~previousKeys & 0x400040) != 0) {
                chosen = 1;
                needsRepaint = true;
            }
        }
        if (chosen != 0) {
            stopSound();
            if (byKey != 0) {
                playSound(7, true, 1);
            }
            switch (selection) {
                case 1:
                    if (money >= bet) {
                        money -= bet;
                        // The bet is matched from money and then doubled. For example, bet 20
                        // takes another 20 from money and becomes 40.
                        bet <<= 1;
                        doubled = true;
                        setMessage(0, getText(2359374), -1);
                        showReaction(6, 2000, true);
                        waitTime = 2000;
                        gameState = 0;
                        nextState = 12;
                        return;
                    }
                    break;
                case 2:
                    // Stops at 11 cards, which keeps the index inside the 11-slot face arrays.
                    if (playerCount < 11 && playerTotal <= 21) {
                        playerCards[playerCount] = drawCard();
                        playerTargetFaces[playerCount] = 1;
                        playerCount++;
                        onCardDealt();
                        redrawCount = 3;
                        gameState = 3;
                        nextState = 12;
                        return;
                    }
                    break;
                case 3:
                    setMessage(0, getText(2359380), -1);
                    panelFlags = 53;
                    waitTime = 2000;
                    redrawCount = 3;
                    // Standing turns the dealer's face-down first card up, goes through the flip
                    // state and then to the dealer's turn (state 13).
                    dealerTargetFaces[0] = 1;
                    refreshPending = true;
                    gameState = 3;
                    nextState = 13;
                    break;
                default:
                    break;
            }
        }
    }

    // Dealer draws until reaching at least 17.
    private final void updateDealerTurn() {
        if (waitTime > 0) {
            return;
        }
        clearMessages();
        dealerTotal = handTotal(dealerCards, dealerFaces, dealerCount, true);
        // The dealer takes one card per pass through the flip state (1000 wait each) while below
        // 17. A bust pays the player; otherwise settlement happens in state 14.
        if (dealerTotal < 17) {
            dealerCards[dealerCount] = drawCard();
            dealerTargetFaces[dealerCount] = 1;
            dealerCount++;
            onCardDealt();
            redrawCount = 3;
            nextWaitTime = 1000;
            gameState = 3;
            nextState = 13;
        } else if (dealerTotal > 21) {
            showReaction(2, 0, true);
            playerWins(2359376, -1);
        } else {
            gameState = 14;
        }
        paintedPanels = 0;
        needsRepaint = true;
    }

    private final void settleBlackjack() {
        dealerTotal = handTotal(dealerCards, dealerFaces, dealerCount, false);
        playerTotal = handTotal(playerCards, playerFaces, playerCount, false);
        // Equal totals are a push: the bet goes back to money.
        if (playerTotal > dealerTotal) {
            showReaction(2, 0, true);
            playerWins(2359382, -1);
        } else if (playerTotal < dealerTotal) {
            showReaction(1, 0, true);
            dealerWins(2359381, -1);
        } else {
            panelFlags = 53;
            isPush = true;
            money += bet;
            bet = 0;
            setMessage(0, getText(2359379), -1);
            waitTime = 10000;
            gameState = 7;
        }
        paintedPanels = 0;
        needsRepaint = true;
    }

    // Waits until every card has been turned to its target side, then goes to the next state.
    private final void updateCardFlip() {
        // A repaint is remembered while waiting and is issued on the first frame after the wait.
        if (waitTime > 0) {
            refreshPending = true;
            return;
        }
        if (refreshPending) {
            needsRepaint = true;
            refreshPending = false;
        }
        paintedPanels = 0;
        for (int card = 0; card < playerCount; card++) {
            if (playerFaces[card] != playerTargetFaces[card]) {
                return;
            }
        }
        for (int card = 0; card < dealerCount; card++) {
            if (dealerFaces[card] != dealerTargetFaces[card]) {
                return;
            }
        }
        // nextWaitTime is used once and then cleared, so later transitions do not inherit it.
        previousState = gameState;
        gameState = nextState;
        waitTime = nextWaitTime;
        nextWaitTime = 0;
    }

    private final void startRoundEndDelay() {
        waitTime = 5000;
        winAnimating = false;
        gameState = 7;
    }

    private final void finishBlackjackRound() {
        panelFlags |= 4;
        if (!isPush) {
            // A push skips the win animation. Otherwise it starts once, on a key press or timeout,
            // and then runs every frame.
            if (!winAnimating && ((currentKeys & ~previousKeys) != 0 || waitTime <= 0)) {
                playSound(winSound, true, 1);
                needsRepaint = true;
                clearMessages();
                winAnimation.start();
                inputDelay = 2000;
                waitTime = 5000;
                winAnimating = true;
                panelFlags = 5;
            }
            if (winAnimating) {
                winAnimation.update(false);
            }
        }
        // Coming back from the flip state restarts the 5000 wait once.
        if (previousState == 3) {
            previousState = gameState;
            waitTime = 5000;
        }
        if (inputDelay <= 0 && !winAnimating) {
            setMessage(2, getText(2359407), 115);
        }
        if (((currentKeys & ~previousKeys) != 0 || waitTime == 0) && inputDelay <= 0) {
            clearMessages();
            // The same credit recomputation as at the end of a poker round; both copies must stay
            // in step.
            if (gameMode == 0 && (money - 300) / moneyPerCredit > levelTable[levelIndex][13] - credits && credits > 0) {
                targetCredits = (byte) (levelTable[levelIndex][13] - (money - 300) / moneyPerCredit);
                previousCredits = credits;
                waitTime = 900;
                transferMode = 0;
                if (targetCredits < 0) {
                    targetCredits = 0;
                }
                needsRepaint = true;
                progressSaved = false;
                showReaction(0, 0, true);
                playSound(4, true, 1);
                resultShown = false;
                panelFlags = 1;
                gameState = 5;
                nextState = 8;
                setCommands(dialogCommandLeft, dialogCommandRight);
                return;
            }
            saveProgress();
            if (money < 10) {
                clearSavedGame();
                panelFlags = 1;
                changeScreen(3, 14);
                return;
            }
            gameState = 8;
        }
    }

    private final void updateCreditTransfer() {
        setCommands(dialogCommandLeft, dialogCommandRight);
        blinkCredits();
        // Any new key press ends the blinking on the target value and clears key state, so the
        // same press is not seen again by the next state.
        if ((currentKeys & ~previousKeys) != 0) {
            if (credits != targetCredits) {
                needsRepaint = true;
            }
            transferMode = 0;
            credits = targetCredits;
            resetKeys();
            keyState = nextKeyState;
            currentKeys = 0;
            previousKeys = 0;
            keyRepeat = 0;
            // With no credits left, the game is over: the save and progress are cleared. Otherwise
            // the game is saved and the next stage starts.
            if (credits == 0) {
                clearSavedGame();
                resetProgress();
                panelFlags = layoutMode == 2 ? 1 : 1;
                paintedPanels = 0;
                waitTime = 5000;
                changeScreen(3, 16);
                return;
            }
            saveProgress();
            startNextStage();
            gameState = nextState;
            setCommands(gameCommandLeft, gameCommandRight);
        }
    }

    private final void paintBetButtons() {
        if (paintedPanels != panelFlags || drawnSelection != selection) {
            // An out-of-range selection is reset to 1 before the buttons are drawn.
            if (selection < 1 || selection > 3) {
                selection = 1;
            }
            drawButton(3, 3, "$10", selection == 1);
            // $20 and $40 are drawn only when affordable, matching the range allowed in
            // updateBetSelection.
            if (money >= 20) {
                drawButton(4, 4, "$20", selection == 2);
            }
            if (money >= 40) {
                drawButton(5, 5, "$40", selection == 3);
            }
            drawnSelection = selection;
        }
    }

    private final void paintBlackjackControls() {
        if (paintedPanels != panelFlags || drawnSelection != selection) {
            // Uses the same rule as updatePlayerTurn for offering a double.
            if (playerCount <= 2 && money >= bet) {
                drawButton(0, 3, getText(2359368), selection == 1);
            }
            drawButton(1, 4, getText(2359367), selection == 2);
            drawButton(2, 5, getText(2359369), selection == 3);
            drawHand(playerCards, playerFaces, playerTargetFaces, 89, playerCount);
            drawHand(dealerCards, dealerFaces, dealerTargetFaces, 65, dealerCount);
            drawnSelection = selection;
        }
    }
}
