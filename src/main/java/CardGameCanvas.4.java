import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

public final class CardGameCanvas extends Canvas
    implements Runnable, CommandListener {

    private Owner owner = null;
    private long lastTimestamp = 0L;
    public static int previousKeys;
    public static int currentKeys;
    public static int keyTimestamp;
    public static int currentTimestamp;
    public static int releasedKeys;
    public static int screenHeight;
    private static byte soundSetting;
    private static int infoScroll = 0;
    private static String statusText;
    private static boolean exitRequested;
    private static boolean returnToTitle;
    private static byte state;
    private static byte nextState;
    private static byte previousState;
    private static int drawFlags;
    private static int panelFlags;
    private static int savedDrawFlags;
    private static int waitTimer;
    private static int frameCount;
    private static int hintTimer;
    private static byte hintStep;
    private static boolean opponentChecked;
    private static boolean roundFinished;
    private static byte firstToAct;
    private static byte turn;
    private static boolean betOpened;
    private static boolean resultVisible;
    private static int pot;
    private static int settledPot;
    private static byte winner;
    private static int playerMoneyBefore;
    private static int opponentMoneyBefore;
    private static int potLeft;
    private static byte shownLayers;
    private static byte minShownLayers;
    private static byte opponentLayers;
    private static int opponentMoney;
    private static int opponentTier;
    private static int opponentBet;
    private static int pendingOpponentBet;
    private static int opponentScore;
    private static int opponentLoans;
    private static int[] opponentHand;
    private static int[] slotMarks = new int[11];
    private static byte loanFlags;
    private static boolean layersChanged;
    private static int playerMoney;
    private static int playerBet;
    private static int pendingPlayerBet;
    private static int playerScore;
    private static int playerLoans;
    private static int[] playerHand;
    private static int[] shownHolds = new int[11];
    private static int[] holds = new int[11];
    private static byte cursor;
    private static boolean redrawRequested;
    private static ChipAnimation dealAnimation;
    private static ChipAnimation potAnimation;
    private static int transitionSteps;
    private static String[] messages = new String[4];
    private static int[] messageY = new int[4];
    private static boolean redraw;
    private static String[] infoLines = new String[4];
    private static byte infoLineCount;
    private static int[][] opponentData;
    private static int gameMode;
    private static int opponentIndex;
    private static byte practiceMode;
    private static int scrollOffset;
    private static boolean dealSoundPlayed;
    private static int resultSound = -1;
    private static int queuedSound = -1;
    private static int stackBonus;
    private static int bonusCounter;
    private static byte menuIndex;
    private static byte optionIndex;
    private static int savedScore;
    private static boolean payoutStarted = false;
    private static int minShowTime;
    private static boolean showdownPending;
    public boolean showScores = false;
    private static boolean viewerOpen;
    private static int frameTime;
    /**
     * These are the MIDP constants FACE_PROPORTIONAL, STYLE_BOLD and SIZE_LARGE.
     */
    private static Font boldFont = Font.getFont(32, 1, 16);
    private static Command backCommand;
    private static Command nextCommand;
    private static Command continueCommand;
    private static Command menuCommand;
    private static Command exitCommand;

    /**
     * While waitTimer runs, only the deal animation advances. The deal sound plays once per hand;
     * startHand clears dealSoundPlayed.
     */
    private final void updateDeal() {
        if (waitTimer == 0) {
            clearMessages();
            // A value of 500 means the timer was just reset for a new step, so each hint step is
            // redrawn once. There are at most 5 steps.
            if (hintTimer == 500) {
                redraw = true;
            }
            if (hintTimer <= 0) {
                if (hintStep < 5) {
                    hintStep++;
                    hintTimer = 500;
                }
            } else {
                hintTimer -= frameTime;
            }
            if (redrawRequested) {
                redraw = true;
                redrawRequested = false;
            }
            // wait until the shown hold marks match the actual ones
            for (int slot = 0; slot < 5; slot++) {
                if (shownHolds[slot] != holds[slot]) {
                    return;
                }
            }
            opponentScore = evaluateHand(opponentHand);
            if (opponentScore < 1000000) {
                setExpression(2, 2500, false);
            }
            if (opponentScore > 3000000) {
                setExpression(1, 2000, false);
            }
            previousState = state;
            state = nextState;
            return;
        }
        dealAnimation.update(false);
        if (!dealSoundPlayed) {
            playSound(1, true, 5);
            dealSoundPlayed = true;
        }
    }

    private final void startHand() {
        setCommands(menuCommand, exitCommand);
        if (practiceMode == 1) {
            opponentMoney = 1000000;
        }
        if (opponentMoney >= 10 && playerMoney >= 10) {
            // Bit 4 marks loans taken before this hand could start (6 for the opponent, 5 for the
            // player). It is kept for one call, so bits 1 and 2 survive into the hand and
            // settleRound repays those loans. For example, 6 becomes 2 here. Without bit 4, the
            // flags start the hand empty.
            if ((loanFlags & 4) == 0) {
                loanFlags = 0;
            }
            loanFlags &= ~4;
            if (dealSoundPlayed) {
                dealSoundPlayed = false;
            }
            potLeft = 0;
            playerMoneyBefore = 0;
            opponentMoneyBefore = 0;
            winner = 0;
            // Both sides ante 10, so the pot starts at 20. The check above keeps both stacks at 0
            // or more.
            pot = 20;
            opponentLayers = shownLayers;
            opponentMoney -= 10;
            opponentBet = 10;
            pendingOpponentBet = -1;
            playerMoney -= 10;
            playerBet = 10;
            prepareTable(10);
            shuffleDeck();
            clearMessages();
            for (int slot = 0; slot < 5; slot++) {
                opponentHand[slot] = drawCard();
                playerHand[slot] = drawCard();
            }
            // the side that opens alternates every hand
            if (firstToAct == 2) {
                firstToAct = 1;
                turn = 1;
            } else {
                firstToAct = 2;
                turn = 2;
            }
            opponentChecked = false;
            roundFinished = false;
            setLayout(1);
            setExpression(0, 0, true);
            showMessage(0, getText(2359411), -1);
            drawFlags = 69;
            panelFlags = 0;
            waitTimer = 1500;
            transitionSteps = 3;
            hintTimer = 500;
            hintStep = 0;
            state = 4;
            nextState = 9;
            betOpened = false;
            return;
        }
        // This point is reached only when a side cannot pay the ante. No ante is charged; loans
        // are added and state 0 runs with nextState 8.
        loanFlags = 0;
        if (opponentMoney < 10) {
            loanFlags |= 6;
            opponentLoans++;
            // The loan grows with tier and loan count. Tier 1, first loan and no stackBonus give
            // 100 + 2 * 50 = 200.
            opponentMoney += 100 + (opponentTier + opponentLoans) * 50 + stackBonus;
            showMessage(0, new StringBuffer().append(getText(2359422)).append("$").append(100 + (opponentTier + opponentLoans) * 50 + stackBonus).toString(), -1);
        }
        if (playerMoney < 10) {
            loanFlags |= 5;
            playerLoans++;
            playerMoney += 300;
            showMessage(0, getText(2359439), -1);
        }
        drawFlags = 69;
        panelFlags = 0;
        waitTimer = 1500;
        nextState = 8;
        state = 0;
    }

    /**
     * On turn 1 the player's keys are read. On turn 2 the opponent decides once waitTimer has run
     * out.
     */
    private final void updateBetting() {
        drawFlags = 705;
        if (!roundFinished) {
            if (turn == 1) {
                if (opponentChecked) {
                    // Once the opponent has checked or called, any newly pressed key or the end of
                    // the wait closes the round.
                    if ((currentKeys & ~previousKeys) != 0 || waitTimer == 0) {
                        waitTimer = 0;
                        roundFinished = true;
                    }
                } else {
                    int raised = 0;
                    boolean wasOpened = betOpened;
                    int raise = -1;
                    int toCall = opponentBet - playerBet;
                    int callChosen = 0;
                    int foldChosen = 0;
                    updateIdle();
                    // pendingPlayerBet holds a bet left unpaid because of a loan. 0 means none, a
                    // positive value is the raise to retry, and a negative value is the negated
                    // call amount.
                    if (pendingPlayerBet == 0) {
                        // currentKeys & ~previousKeys keeps only keys newly pressed this frame, so
                        // a held key moves the cursor once. Each mask has two bits set, so either
                        // key acts. The cursor stays in 1..6 and wraps at both ends.
                        if ((currentKeys & ~previousKeys & 0x80020) != 0) {
                            if (cursor == 1) {
                                cursor = 6;
                            } else {
                                cursor--;
                            }
                        }
                        if ((currentKeys & ~previousKeys & 0x100080) != 0) {
                            if (cursor == 6) {
                                cursor = 1;
                            } else {
                                cursor++;
                            }
                        }
                        if ((currentKeys & ~previousKeys & 0x40008) != 0) {
                            // Adding 9 is the same as adding 3 modulo 6, so both vertical keys
                            // swap between the two rows of three: 1↔4, 2↔5, 3↔6. A result of 0
                            // (from 3 or 6) is mapped back to 6.
                            cursor = (byte) ((cursor + 9) % 6);
                            if (cursor == 0) {
                                cursor = 6;
                            }
                        }
                        if ((currentKeys & ~previousKeys & 0x200200) != 0) {
                            // This is the same row swap as above: 6 + 3 gives 3, and 3 + 3 gives
                            // 0, which becomes 6.
                            cursor = (byte) ((cursor + 3) % 6);
                            if (cursor == 0) {
                                cursor = 6;
                            }
                        }
                        if ((currentKeys & ~previousKeys & 0x400040) != 0) {
                            // Cursor 1 calls or checks and 2 folds. Cursors 3 to 6 raise by 10,
                            // 25, 50 or 100 on top of matching the opponent's bet.
                            switch (cursor) {
                                case 1:
                                    callChosen = 1;
                                    break;
                                case 2:
                                    foldChosen = 1;
                                    break;
                                case 3:
                                    raise = 10;
                                    break;
                                case 4:
                                    raise = 25;
                                    break;
                                case 5:
                                    raise = 50;
                                    break;
                                case 6:
                                    raise = 100;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((currentKeys & ~previousKeys & 0x400040) != 0) {
                            panelFlags &= ~0x80;
                        }
                        if (callChosen != 0) {
                            clearMessages();
                            // When the player opens and nothing has been bet yet, calling is a
                            // check. No money moves and the opponent acts next.
                            if (firstToAct == 1 && !betOpened) {
                                showMessage(0, new StringBuffer().append(getText(2359433)).append(getText(2359415)).toString(), -1);
                                betOpened = true;
                                waitTimer = 2000;
                                turn = 2;
                                redraw = true;
                            } else {
                                // A failed placeBet has taken a loan but moved no money. The call
                                // amount is kept negated and placed by the pending branch when
                                // this state runs again.
                                if (!placeBet(1, toCall)) {
                                    pendingPlayerBet = -toCall;
                                    showLoanNotice(1);
                                    return;
                                }
                                if (state == 10) {
                                    showMessage(0, getText(2359436), -1);
                                } else {
                                    showMessage(0, getText(2359437), -1);
                                }
                                waitTimer = 2000;
                                roundFinished = true;
                            }
                            playSound(7, true, 1);
                        }
                        if (foldChosen != 0) {
                            fold(1);
                        }
                        if (raise != -1) {
                            if (raise == 100) {
                                setExpression(6, 2000, true);
                            }
                            // Example: opponentBet 35, playerBet 10 and a raise of 25 put 50 in
                            // the pot, leaving the player 25 ahead.
                            if (!placeBet(1, raise + toCall)) {
                                pendingPlayerBet = raise;
                                playSound(7, true, 1);
                                showLoanNotice(1);
                                return;
                            }
                            raised = 1;
                        }
                    } else {
                        // finish the bet that was waiting for a loan
                        if (pendingPlayerBet > 0) {
                            // A positive value is a raise, and its call part is recomputed from
                            // the current bets. A negative value is a call.
                            raise = pendingPlayerBet;
                            placeBet(1, raise + toCall);
                            raised = 1;
                        } else {
                            placeBet(1, -pendingPlayerBet);
                            if (state == 10) {
                                showMessage(0, getText(2359436), -1);
                            } else {
                                showMessage(0, getText(2359437), -1);
                            }
                            waitTimer = 2000;
                            roundFinished = true;
                            playSound(7, true, 1);
                        }
                        pendingPlayerBet = 0;
                        redraw = true;
                    }
                    if (raised != 0) {
                        pendingPlayerBet = 0;
                        if (pendingPlayerBet == 0) {
                            playSound(7, true, 1);
                        }
                        if (wasOpened) {
                            showMessage(0, new StringBuffer().append(getText(2359435)).append(" $").append(raise).append(".")
                                    .append(getText(2359415)).toString(), -1);
                        } else {
                            showMessage(0, new StringBuffer().append(getText(2359434)).append(" $").append(raise).append(".")
                                    .append(getText(2359415)).toString(), -1);
                        }
                        turn = 2;
                        waitTimer = 1500;
                    }
                }
            } else {
                updateTimers();
                if (waitTimer > 0) {
                    return;
                }
                redraw = true;
                opponentScore = evaluateHand(opponentHand);
                int decision;
                // A value of -1 means no decision is waiting. Any other value replays a decision
                // that a loan interrupted, so decideOpponentBet is not asked again.
                if (pendingOpponentBet == -1) {
                    decision = decideOpponentBet(opponentHand, opponentScore, state == 10, opponentMoney, opponentBet, playerBet - opponentBet);
                } else {
                    decision = pendingOpponentBet;
                    pendingOpponentBet = -1;
                }
                if (decision != -1 && !betOpened) {
                    if (opponentScore < 1000000) {
                        setExpression(2, 2500, false);
                    }
                    if (opponentScore > 3000000) {
                        setExpression(1, 2000, false);
                    }
                }
                // The decision is -1 to fold, above 0 to raise by that amount, and 0 to check or
                // call.
                if (decision == -1) {
                    fold(2);
                    setExpression(2, 0, true);
                } else if (decision > 0) {
                    int amount = decision;
                    if (betOpened) {
                        showMessage(0, new StringBuffer().append(getText(2359418)).append(" $").append(amount).append(".")
                                .append(getText(2359414)).toString(), -1);
                    } else {
                        showMessage(0, new StringBuffer().append(getText(2359417)).append(" $").append(amount).append(".")
                                .append(getText(2359414)).toString(), -1);
                    }
                    // The raise sits on top of what the player is ahead by. A decision of 25 with
                    // the player 10 ahead places 35.
                    if (playerBet - opponentBet > 0) {
                        amount += playerBet - opponentBet;
                    }
                    if (!placeBet(2, amount)) {
                        // Only the raise part is stored, because the call part is added again from
                        // the current bets when the decision is replayed. For example, 35 - 10
                        // stores 25.
                        pendingOpponentBet = amount - (playerBet - opponentBet);
                        showLoanNotice(2);
                        return;
                    }
                    turn = 1;
                } else if (!betOpened && firstToAct == 2) {
                    showMessage(0, new StringBuffer().append(getText(2359416)).append(getText(2359414)).toString(), -1);
                    betOpened = true;
                    turn = 1;
                } else {
                    int amount = 0;
                    if (playerBet - opponentBet > 0) {
                        amount = playerBet - opponentBet;
                    }
                    if (!placeBet(2, amount)) {
                        // Replaying 0 after the loan goes back through the check and call
                        // branches.
                        pendingOpponentBet = 0;
                        showLoanNotice(2);
                        return;
                    }
                    if (state == 10) {
                        showMessage(0, getText(2359419), -1);
                    } else {
                        showMessage(0, getText(2359420), -1);
                    }
                    opponentChecked = true;
                    waitTimer = 2000;
                    turn = 1;
                }
            }
        }
        if (waitTimer > 0) {
            updateTimers();
            return;
        }
        if (roundFinished && waitTimer == 0) {
            clearMessages();
            updateTimers();
            // The opponent discards only after the first round. Discarding 0, 1 or several cards
            // gives three different messages.
            if (state == 10) {
                int discarded;
                if ((discarded = opponentDraw(opponentHand)) == 0) {
                    showMessage(0, getText(2359428), -1);
                } else if (discarded == 1) {
                    showMessage(0, getText(2359425), -1);
                } else {
                    showMessage(0, new StringBuffer().append(getText(2359426)).append(discarded).append(getText(2359427)).toString(), -1);
                }
                redraw = true;
            }
            state = 11;
            cursor = 1;
            opponentChecked = false;
            roundFinished = false;
        }
    }

    private final void beginFirstBetting() {
        betOpened = false;
        cursor = 1;
        // previousState 4 marks the first frame after the deal. It is zeroed so the opening
        // message shows once. When the opponent opens (2), the switch to state 10 waits 2000 ms.
        if (previousState == 4) {
            if (firstToAct == 2) {
                showMessage(0, getText(2359412), -1);
                waitTimer = 2000;
            } else {
                showMessage(0, getText(2359413), -1);
                state = 10;
            }
            previousState = 0;
        } else if (waitTimer == 0) {
            state = 10;
        }
        showBetPanel(9);
    }

    private final void beginSecondBetting() {
        betOpened = false;
        roundFinished = false;
        cursor = 1;
        // previousState 3 marks the first frame after the draw. It is zeroed so the message shows
        // once. When the opponent opens, state 13 waits 2000 ms.
        if (previousState == 3) {
            drawFlags = 705;
            if (firstToAct == 2) {
                showMessage(0, getText(2359412), -1);
                waitTimer = 2000;
            } else {
                showMessage(0, getText(2359413), -1);
                state = 13;
            }
            previousState = 0;
        } else if (waitTimer == 0) {
            state = 13;
        }
        showBetPanel(12);
    }

    private final void updateSecondBetting() {
        updateBetting();
        // updateBetting always leaves through state 11. In the second round, that is rerouted here
        // to the showdown before the next frame runs state 11.
        if (state == 11) {
            sortHand(playerHand);
            sortHand(opponentHand);
            playerScore = evaluateHand(playerHand);
            opponentScore = evaluateHand(opponentHand);
            clearMessages();
            showScores = true;
            drawFlags = 73;
            setLayout(3);
            resultVisible = false;
            waitTimer = 2000;
            transitionSteps = 3;
            state = 3;
            nextState = 14;
            showdownPending = true;
        }
    }

    private final void toggleHold(int slot) {
        if (holds[slot] == 1) {
            holds[slot] = 0;
        } else {
            holds[slot] = 1;
        }
        playSound(2, true, 1);
        if (gameMode == 0) {
            transitionSteps = 3;
            state = 3;
            nextState = 11;
            return;
        }
        transitionSteps = 3;
        state = 3;
        nextState = 11;
    }

    private final void updateDraw() {
        if (gameMode == 0) {
            drawFlags = 81;
        } else {
            drawFlags = 69;
        }
        updateTimers();
        if (!roundFinished) {
            if ((currentKeys & ~previousKeys) != 0) {
                if ((currentKeys & ~previousKeys & 0x100080) != 0) {
                    if (cursor < 6) {
                        cursor++;
                    } else {
                        cursor = 1;
                    }
                }
                if ((currentKeys & ~previousKeys & 0x80020) != 0) {
                    if (cursor > 1) {
                        cursor--;
                    } else {
                        cursor = 6;
                    }
                }
                if ((currentKeys & ~previousKeys & 0x200200) != 0) {
                    cursor = 6;
                }
                if ((currentKeys & ~previousKeys & 0x40008) != 0 && cursor == 6) {
                    cursor = 3;
                }
            }
            int confirmed = 0;
            if ((currentKeys & ~previousKeys & 0x400040) != 0) {
                if (cursor != 6) {
                    // Cursors 1 to 5 toggle the hold on card slots 0 to 4. Cursor 6 confirms the
                    // draw.
                    toggleHold(cursor - 1);
                } else {
                    confirmed = 1;
                }
                redraw = true;
            }
            if (confirmed != 0) {
                clearMessages();
                updateTimers();
                redraw = true;
                roundFinished = true;
                waitTimer = 2000;
                playSound(7, true, 1);
            } else {
                if (gameMode == 2) {
                    showMessage(0, getText(2359372), -1);
                }
                updateIdle();
            }
        }
        if (roundFinished && waitTimer == 0) {
            redraw = true;
            updateTimers();
            // replace every card that is not held
            for (int slot = 0; slot < 5; slot++) {
                if (holds[slot] == 0) {
                    playerHand[slot] = drawCard();
                    // Replaced cards are marked held, so every slot reads held once the draw is
                    // done.
                    holds[slot] = 1;
                }
            }
            // The second betting round starts with whoever opened this hand.
            turn = firstToAct;
            if (gameMode == 0) {
                transitionSteps = 3;
                state = 3;
                nextState = 12;
                return;
            }
            transitionSteps = 3;
            state = 3;
            nextState = 12;
        }
    }

    private final void startPayout() {
        clearMessages();
        redraw = true;
        potLeft = pot;
        pot = 0;
        waitTimer = 5000;
        minShowTime = 2000;
        playSound(resultSound, true, 1);
    }

    private final void updatePayout() {
        // Entering state 15 is detected through previousState. Only the first frame restarts a
        // payout that had already begun.
        if (previousState != 15) {
            previousState = 15;
            if (payoutStarted) {
                startPayout();
                resultVisible = true;
            }
        }
        drawFlags = 65;
        // Leaving requires minShowTime to reach 0, and also either a newly pressed key or the end
        // of the wait.
        if (((currentKeys & ~previousKeys) != 0 || waitTimer <= 0) && minShowTime <= 0) {
            if (resultVisible && payoutStarted) {
                // Without a key press, the state holds until the whole pot has been paid out
                // (potLeft 0).
                if ((currentKeys & ~previousKeys) != 0 || waitTimer <= 0 && potLeft <= 0) {
                    clearMessages();
                    potLeft = 0;
                    pot = 0;
                    state = nextState;
                    resultVisible = false;
                    payoutStarted = false;
                    return;
                }
            } else {
                if (!payoutStarted) {
                    startPayout();
                    payoutStarted = true;
                } else {
                    waitTimer = 5000;
                    minShowTime = 2000;
                }
                resultVisible = true;
            }
        }
        if (resultVisible) {
            drawFlags |= 0x400;
        } else if (!payoutStarted) {
            drawFlags |= 8;
        }
        if (payoutStarted) {
            // Redrawing continues while pot remains to pay or the paid amount differs from the
            // settled pot.
            redraw = potLeft > 0 || settledPot != potLeft;
            if (!potAnimation.isFinished()) {
                redraw = true;
                potAnimation.update(false);
                return;
            }
            potAnimation.update(false);
        }
    }

    private final void updateShowdown() {
        // showdownPending makes settlement run once, on the first frame, however long this state
        // lasts.
        if (showdownPending) {
            showdownPending = false;
            settleRound(false);
            minShowTime = 2000;
            waitTimer = 2000;
            if (showScores) {
                showScores = false;
                waitTimer = 2000;
                showMessage(0, new StringBuffer().append(getText(2359405)).append(scoreName(opponentScore, false)).toString(), 83);
                showMessage(1, new StringBuffer().append(getText(2359406)).append(scoreName(playerScore, false)).toString(), 108);
            }
            resultVisible = false;
        }
        drawFlags = 73;
        previousState = 14;
        if (((currentKeys & ~previousKeys) != 0 || waitTimer <= 0) && minShowTime <= 0) {
            clearMessages();
            state = 15;
        }
    }

    private final void updateRoundEnd() {
        drawFlags = 1601;
        if (layersChanged) {
            if (playerMoney <= 0) {
                layersChanged = false;
                drawFlags = 1;
                endGame();
                switchScreen(3, 14);
                return;
            }
            if (playerScore != opponentScore) {
                if (playerScore > opponentScore) {
                    showMessage(0, getText(2359423), -1);
                } else {
                    showMessage(0, getText(2359424), -1);
                }
                redraw = true;
                // Copying the opponent's score makes the two scores equal, so this message is
                // shown once rather than every frame.
                playerScore = opponentScore;
                waitTimer = 2000;
                minShowTime = 2000;
            }
            drawFlags &= ~0x400;
        } else {
            waitTimer = 0;
        }
        if (((currentKeys & ~previousKeys) != 0 || waitTimer <= 0) && minShowTime <= 0) {
            redraw = true;
            potLeft = 0;
            clearMessages();
            invalidateLayer(1, true);
            invalidateLayer(2, true);
            if (layersChanged) {
                layersChanged = false;
                setExpression(0, 0, true);
                resultVisible = false;
                if (shownLayers > opponentLayers) {
                    if (opponentLayers == 0) {
                        playSound(3, true, 1);
                    } else {
                        playSound(4, true, 1);
                    }
                }
                minShownLayers = shownLayers;
                waitTimer = 900;
                drawFlags = 1;
                state = 5;
                return;
            }
            prepareNextHand();
            drawFlags = 69;
            hintStep = 0;
            state = 8;
            panelFlags = 0;
        }
    }

    private final void updateLayerScreen() {
        setCommands(continueCommand, backCommand);
        updateLayerAnimation();
        if ((currentKeys & ~previousKeys) != 0) {
            if (shownLayers != opponentLayers) {
                redraw = true;
            }
            shownLayers = opponentLayers;
            // All key state is cleared so the key that closed this screen is not read as a new
            // press in state 8.
            keyTimestamp = currentTimestamp;
            currentKeys = 0;
            previousKeys = 0;
            releasedKeys = 0;
            invalidateLayer(2, true);
            invalidateLayer(1, true);
            drawFlags = 1;
            panelFlags = 0;
            hintStep = 0;
            state = 8;
            if (shownLayers == 0) {
                endGame();
                recordVictory();
                waitTimer = 5000;
                switchScreen(3, 16);
                return;
            }
            prepareNextHand();
            restoreTable();
        }
    }

    private final void quitGame() {
        stopAudio();
        stopAudio();
        drawFlags = 1;
        redraw = true;
        exitRequested = true;
        switchScreen(2, 4);
    }

    private final void updateViewer() {
        drawFlags |= 0x1000;
        setCommands(backCommand, nextCommand);
        // -10 marks a fresh entry and is replaced by a 3000 ms wait.
        if (waitTimer == -10) {
            waitTimer = 3000;
        }
        if ((currentKeys & ~previousKeys & 0x1fe2) != 0 && viewerOpen) {
            // shownLayers moves only between minShownLayers and opponentData[opponentIndex][13].
            if (shownLayers > minShownLayers) {
                shownLayers--;
                panelFlags = 0;
                keyTimestamp = currentTimestamp;
                currentKeys = 0;
                previousKeys = 0;
                releasedKeys = 0;
                clearMessages();
                return;
            }
            if (shownLayers > 0) {
                waitTimer = 3000;
                showMessage(0, getText(2359338), -1);
            }
            return;
        }
        if ((currentKeys & ~previousKeys & 0x1c) != 0 && viewerOpen) {
            clearMessages();
            shownLayers++;
            if (shownLayers > (byte) opponentData[opponentIndex][13]) {
                shownLayers = (byte) opponentData[opponentIndex][13];
            }
        }
        if (viewerOpen && messages[0] != null && waitTimer == 0) {
            clearMessages();
            panelFlags = 0;
            return;
        }
        if ((currentKeys & ~previousKeys & 0x10000) != 0) {
            setViewerMode(true);
            if (viewerOpen) {
                stopAudio();
                closeViewer();
                reloadMenu();
                drawFlags = 0;
                redraw = false;
                return;
            }
            drawFlags = savedDrawFlags;
            if (returnToTitle) {
                state = 2;
                returnToTitle = false;
                redraw = false;
                drawFlags = 0;
                return;
            }
            state = previousState;
            setCommands(menuCommand, exitCommand);
        }
    }

    /**
     * who is the side that folds: 1 for the player, 2 for the opponent. The info box always gets
     * three lines, padded with empty strings when the wrapped text is shorter.
     */
    private final void fold(int who) {
        clearMessages();
        infoLines[0] = "";
        infoLines[1] = "";
        infoLines[2] = "";
        infoLines[3] = "";
        infoLineCount = 0;
        infoScroll = 0;
        String text = wrapText(getText(who == 2 ? 2359432 : 2359431), 96);
        for (int line = 0; line < 3; line++) {
            infoLines[line] = nextLine(text);
            if (infoLines[line] == null) {
                infoLines[line] = "";
            }
            infoLineCount++;
        }
        // the side that did not fold takes the pot
        if (who == 2) {
            showMessage(0, getText(2359421), -1);
            // These scores only make settleRound's comparison give the pot to the side that stayed
            // in.
            opponentScore = 0;
            playerScore = 1;
        } else {
            showMessage(0, getText(2359438), -1);
            opponentScore = 1;
            playerScore = 0;
        }
        state = 15;
        settleRound(true);
        invalidateLayer(3, true);
        infoLineCount = 3;
        waitTimer = 2000;
        // Clearing payoutStarted leaves the pot transfer for updatePayout to begin.
        payoutStarted = false;
        resultVisible = true;
        drawFlags = 65;
    }

    private final void settleRound(boolean folded) {
        resultVisible = true;
        settledPot = pot;
        playerMoneyBefore = playerMoney;
        opponentMoneyBefore = opponentMoney;
        // Ties go to the player, because >= is tested first.
        if (playerScore >= opponentScore) {
            if (playerScore < 2000000) {
                setExpression(2, 0, true);
            } else if (playerScore > 3000000 || pot >= 100) {
                setExpression(6, 0, true);
            }
            potAnimation.start(0);
            resultSound = 6;
            playerMoney += pot;
            winner = 1;
            nextState = 6;
        } else if (playerScore < opponentScore) {
            if (folded) {
                setExpression(7, 0, false);
            } else if (pot >= 100) {
                setExpression(7, 0, true);
            } else if (pot <= 60) {
                setExpression(1, 0, true);
            }
            potAnimation.start(2);
            resultSound = 5;
            opponentMoney += pot;
            winner = 2;
            nextState = 7;
        }
        potAnimation.running = false;
        // Stacks are adjusted only when one is empty, when one is above its cap, or when a loan
        // was taken. The opponent's cap is 100 + tier * 50 + stackBonus.
        if (playerMoney <= 0 || opponentMoney <= 0 || playerMoney > 300 || opponentMoney > 100 + opponentTier * 50 + stackBonus || loanFlags != 0) {
            // pay back the loans taken during this hand
            if ((loanFlags & 2) != 0) {
                // Loans are repaid newest first, using the same formula they were taken with. At
                // tier 1 with no stackBonus, two loans took 200 and then 250; here 250 and then
                // 200 are taken back.
                while (opponentLoans > 0) {
                    opponentMoney -= 100 + (opponentTier + opponentLoans) * 50 + stackBonus;
                    opponentLoans--;
                }
            }
            if ((loanFlags & 1) != 0) {
                while (playerLoans > 0) {
                    playerMoney -= 300;
                    playerLoans--;
                }
            }
            loanFlags = 0;
            if (playerMoney <= 0) {
                layersChanged = true;
            }
            if (practiceMode == 0) {
                while (opponentMoney < 0) {
                    if (opponentLayers <= 0) {
                        continue;
                    }
                    opponentLayers--;
                    layersChanged = true;
                    redraw = true;
                    if (opponentLayers <= 0) {
                        break;
                    }
                    // Each layer lost raises the tier and refills the stack at the new tier. For
                    // example, -20 at tier 1 becomes -20 + 100 + 2 * 50 = 180.
                    opponentTier++;
                    opponentMoney += 100 + opponentTier * 50 + stackBonus;
                }
                // Money above the cap turns back into layers, up to
                // opponentData[opponentIndex][13], and the tier drops once per layer.
                while (opponentMoney > 100 + opponentTier * 50 + stackBonus && opponentLayers < opponentData[opponentIndex][13]) {
                    opponentLayers++;
                    opponentMoney -= 100 + opponentTier * 50 + stackBonus;
                    opponentTier--;
                    if (shownLayers < opponentData[opponentIndex][13]) {
                        layersChanged = true;
                        redraw = true;
                    }
                }
            }
        }
        if (!folded) {
            recordResult();
        }
    }

    /**
     * The current state is saved in nextState while state 0 shows the notice for 3000 ms. This
     * lets the betting code come back to its pending bet.
     */
    private final void showLoanNotice(int who) {
        waitTimer = 3000;
        nextState = state;
        state = 0;
        drawFlags &= ~0x80;
        drawFlags |= 2;
        updateTimers();
    }

    /**
     * who is 1 for the player and 2 for the opponent. If the amount exceeds the stack, a loan is
     * added, nothing is bet and false is returned, so the caller must place the bet again. The
     * first bet that succeeds marks betting as opened.
     */
    private final boolean placeBet(int who, int amount) {
        boolean placed = true;
        if (who == 2) {
            if (amount > opponentMoney) {
                loanFlags |= 2;
                opponentLoans++;
                opponentMoney += 100 + (opponentTier + opponentLoans) * 50 + stackBonus;
                showMessage(0, new StringBuffer().append(getText(2359422)).append("$").append(100 + (opponentTier + opponentLoans) * 50 + stackBonus).toString(), -1);
                placed = false;
            } else {
                pot += amount;
                opponentBet += amount;
                opponentMoney -= amount;
            }
        }
        if (who == 1) {
            if (amount > playerMoney) {
                loanFlags |= 1;
                playerLoans++;
                playerMoney += 300;
                showMessage(0, getText(2359439), -1);
                placed = false;
            } else {
                pot += amount;
                playerBet += amount;
                playerMoney -= amount;
            }
        }
        if (!betOpened && placed) {
            panelFlags = 0;
            betOpened = true;
        }
        if (!placed) {
            redraw = true;
        }
        return placed;
    }
}
