import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardGameCanvas
        extends Canvas implements Runnable, CommandListener {

    private static byte[] dataBytes;
    private static int[] dataInts;

    private MusicController currentScreen = null;

    private int currentPlayer = -1;

    private long frameTime = 0L;
    public static int prevKeys;
    public static int keyState;
    public static int heldKeys;
    private static int activeColor = -1;
    private static byte mode;
    private static byte lineHeight;
    private static int frameCount = 0;
    private static Random random;
    private static byte cursor3 = -1;
    private static byte state;
    private static byte nextState;
    private static byte prevState;
    private static int dirtyFlags;
    private static int animFrame3;
    private static int animFrame2;
    private static int timer;
    private static int bonusTimer2;
    private static int elapsedTime;
    private static int bonus;
    private static int cooldown;
    private static byte colorCode;
    private static boolean dirty2;
    private static byte cellState;
    private static byte bestLevel;
    private static int bank;
    private static int[] columnsCurrent = new int[11];
    private static int[] columnsTarget = new int[11];
    private static int[] bottomBars;
    private static int[] bottomCurrent = new int[11];
    private static int[] bottomTarget = new int[11];
    private static byte choiceIndex;
    private static boolean animating;
    private static Effect cardSprite;
    private static String message = "";
    private static Effect dealerHand;
    private static byte lastKey = -1;
    private static boolean redrawNeeded;
    private static String[] messageLines = new String[4];
    private static byte lineCount;
    private static int[][] levelData;
    private static int gameType;
    private static int levelIndex;
    private static boolean choiceMade;
    private static boolean resultSaved;
    private static byte levelCount;
    private static byte[] bestLevels = new byte[7];
    private static int[][] highScores = new int[6][3];
    private static int totalScore;
    private static int bestScore2;
    private static int frameCounter2;
    private static String hintText;
    private static int animCounter;
    private static byte fixedSpeed;
    private static int aiMode;
    private static byte difficultyLevel = 1;
    private static byte keyState2;
    private static byte idleState;
    private static int focusedIndex = -1;
    private static byte pageIndex;
    private static boolean firstRun;
    private static String promptText;
    private static String[] helpLines = new String[3];
    private static int hintCount;
    private static Effect hintPanel;
    private static int fieldBase = 0;
    private static int currentAction;
    private static byte blinkPhase;
    private static int fieldWidth = 112;
    private static boolean fieldEnabled;
    private static int fieldHeight;
    public Graphics gfx = null;
    private static long clock = 0L;
    public static int blinkTick = 0;
    public static Image logo;
    private static byte menuKind;
    private static byte exitStage;
    public int rowOffset = 0;

    private static Command backCommand2;
    private static Command backCmd;
    private static Command backCommand;
    private static Command cmdAccept;

    /**
     * AI move generator: marks the cards of the hand to exchange and returns
     * how many were marked.
     */
    private final int resolveHand(int[] p0) {
        // Sorting first makes the indices returned by the helpers below refer to the same order
        // that dealCard works on.
        this.sortByRank(p0);
        int v0 = rankHand(p0);
        // The rank value splits into a category in whole millions and a remainder below 1,000,000;
        // 2,000,123 gives category 2,000,000 and 123. From here on v1 is reused as a card index.
        int v1 = v0 % 1000000;
        int category = v0 - v1;

        int result = 0;
        switch (category) {
            case 0:
            case 1000000:
                if ((v1 = this.findKickerIndex(p0)) != -1) {
                    this.dealCard(p0, v1);
                    result = 1;
                    break;
                }

                if ((v1 = this.straightHighIndex(p0)) != -1) {
                    this.dealCard(p0, v1);
                    result = 1;
                    break;
                }

                if ((v1 = this.discardIndex(p0)) != -1) {
                    this.dealCard(p0, v1);
                    result = 1;
                    break;
                }

                // Reached only when none of the three single-card exchanges above applied.
                if (category == 1000000) {
                    int[] v2 = this.pairKickers(p0);
                    int count = 3;
                    if (aiMode == 1) {
                        // With aiMode 1 a pair hand exchanges 0, 1 or 2 kickers instead of all
                        // three.
                        count = Math.abs(random.nextInt()) % 3;
                    }

                    for (v1 = 0; v1 < count; ++v1) {
                        this.dealCard(p0, v2[v1]);
                    }

                    result = count;
                    break;
                }

                // With the AI mode not 0, a random 0..9 at or above the level's field 15 keeps the
                // whole hand, so a larger field 15 makes keeping rarer.
                if (aiMode != 0 && Math.abs(random.nextInt()) % 10 >= levelData[levelIndex][15]) {
                    result = 0;

                    break;
                }

                // Otherwise every card whose rank is below 9 is exchanged and counted.
                for (v1 = 0; v1 < 5; ++v1) {
                    if ((this.cardRank(p0[v1]) < 9)) {
                        ++result;
                        this.dealCard(p0, v1);
                    }
                }
                break;
            case 2000000:
                this.dealCard(p0, this.singleIndex(p0));
                result = 1;

                break;
            case 3000000:
                int v3[] = tripKickers(p0);

                dealCard(p0, v3[0]);

                dealCard(p0, v3[1]);

                result = 2;

                break;
        }

        // Categories other than the four listed mark no card and return 0.
        return result;
    }

    /**
     * Packs the ranks of a hand into a base-13 integer, first card in the
     * lowest digit.
     */
    private final int encodeHand(int[] p0) {
        int v0 = 0;
        int v1 = 1;

        for (int v2 = 0; v2 < p0.length; ++v2) {
            // Example: ranks 2, 0, 5 give 2 + 0·13 + 5·169 = 847. Digits stay distinct only for
            // ranks 0..12; five cards stay below 13^5 = 371293.
            v0 += this.cardRank(p0[v2]) * v1;
            v1 *= 13;
        }

        return v0;
    }

    /**
     * As {@link #encodeHand} but leaves out the cards of the given rank and
     * puts that rank once into the highest digit.
     */
    private final int encodeHandExcluding(int[] p0, int p1) {
        int v0 = 0;
        int v1 = 1;

        for (int v2 = 0; v2 < p0.length; ++v2) {
            if (this.cardRank(p0[v2]) != p1) {
                v0 += this.cardRank(p0[v2]) * v1;
                v1 *= 13;
            }
        }

        int result;
        // Example: ranks 3, 7, 3, 9 with p1 = 3 give 7 + 9·13 + 3·169 = 631. The rank is appended
        // even when no card has it.
        result = v0 + p1 * v1;

        return result;
    }

    /**
     * Frees the map assets and, unless asked to keep them, the level assets.
     */
    private final void resetScreen(boolean p0) {
        unloadMapARFWorld();
        // handleChoiceInput passes true so the table image and card sprite loaded for the info
        // screen stay for the game.
        if (!p0) {
            releaseResources();
        }
        loadResources();
        System.gc();
    }

    /**
     * Releases the table images of all levels and the card sprite.
     */
    private final void releaseResources() {
        if (levelData != null) {
            // Only the first levelCount rows are released, so levelData must match the current
            // levelCount.
            for (int v0 = 0; v0 < (int) levelCount; ++v0) {
                release(levelData[v0][0]);
            }
        }

        if (cardSprite != null) {
            cardSprite.dispose();
            cardSprite = null;
            loadResources();
        }

        System.gc();
    }

    private final void loadMapAssets(int p0) {
        // Bit 1 builds the panel only once; while it exists, later calls skip this block.
        if (((p0 & 1) != 0) && (hintPanel == null)) {
            retain(12);
            retain(27);
            loadResources();
            hintPanel = new Effect(12, 27);
            hintPanel.setPosition(64, 64);
            // The clamp keeps the animation index in range; level d starts on animation 3d − 1,
            // e.g. 5 for level 2.
            if (difficultyLevel < 1 || difficultyLevel > levelCount) {
                difficultyLevel = 1;
            }
            hintPanel.setAnimation(2 + ((difficultyLevel - 1) * 3));
            hintPanel.looping = false;
            hintPanel.start();
        }

        // Bit 2 retains image 28, which drawLevelPreview draws as the full-screen backdrop.
        if ((p0 & 2) != 0) {
            retain(28);
            loadResources();
        }

        System.gc();
    }

    private final void unloadMapARFWorld() {
        // May be called with nothing loaded: the panel is disposed only if present, and the
        // releases pair with the retains of loadMapAssets.
        if (hintPanel != null) {
            hintPanel.dispose();
            hintPanel = null;
            System.gc();
        }

        release(12);
        release(27);
        release(28);
        loadResources();
    }

    private final void startGame2() {
        stopMusic();
        stopMusic();
        queueSound(7, true, 1);
        // Resource 38 is retained by step 1 of stepLoadScreen.
        release(38);
        loadResources();
        resetScreen(false);
        changeScreen(2, 0);
        hideIndicator();
    }

    private final void returnToMenu2() {
        stopMusic();
        stopMusic();
        releaseResources();
        refreshItem();
        hideIndicator();
        // Reopens the map on the level whose info was just shown.
        difficultyLevel = (byte)(levelIndex + 1);
        exitStage = 3;
    }

    private final void stepIntro() {
        switch (cursor3) {
            case 1:
                levelIndex = (byte) (0 + (difficultyLevel - 1));
                beginStage();

                boolean v1 = true;
                // A level counts as newly unlocked when it is the first one, or when it is
                // uncleared while the one before it is cleared.
                if (levelIndex > 0) {
                    v1 = (bestLevels[levelIndex] == 0 && bestLevels[levelIndex - 1] > 0);
                }

                // Cleared levels start at 0, a newly unlocked level takes stored slot 6, and any
                // other level takes its field 13.
                if (bestLevels[levelIndex] > 0) {
                    bestLevel = 0;
                } else {
                    if (v1) {
                        bestLevel = bestLevels[6];
                    } else {
                        bestLevel = (byte) (levelData[levelIndex][13]);
                    }
                }

                timer = -10;
                if (bestLevel < levelData[levelIndex][13]) {
                    addPendingLabel(0, getString(2359337), -1);
                } else {
                    addPendingLabel(0, getString(2359338), -1);
                }

                // After the increment below the next call runs step 3, so step 2 never gets a call
                // of its own.
                cursor3 = 2;
                break;
            case 3:
                loadSprites(levelIndex, 6);
                break;
            case 5:
                cellState = (byte)(levelData[levelIndex][13]);
                exitStage = 7;
                // 513 is 512 | 1; bit 1 makes applyDirtyFlags redraw the level background.
                dirtyFlags = 513;
                redrawNeeded = true;
                animFrame2 = 0;
                prevState = 3;
                break;
            default:
                break;
        }

        drawDeckBacks(cursor3);
        ++cursor3;
    }

    private final void stepLoadScreen() {
        blinkTick = 0;
        // Steps 0..6 run one per call; step 2 has no case and only advances the counter.
        switch (idleState) {
            case 0:
                this.beginLoading();
                this.hideIndicator();
                this.resetMenu();
                this.drawDeckBacks(0);
                break;
            case 1:
                this.drawDeckBacks(1);
                retain(38);
                loadResources();
                break;
            case 3:
                this.drawDeckBacks(2);
                this.loadMapAssets(1);
                break;
            case 4:
                this.drawDeckBacks(3);
                this.loadMapAssets(2);
                break;
            case 5:
                this.drawDeckBacks(4);
                break;
            case 6:
                focusedIndex = -1;
                exitStage = 5;
                idleState = 0;
                blinkPhase = 0;
                this.drawLevelPreview();
                break;
            default:
                break;
        }

        // Step 6 resets idleState to 0 and switches to stage 5; skipping the increment keeps it at
        // 0 for drawLevelInfo, which reuses the counter.
        if(exitStage != 5){ ++idleState; }

    }

    private final void handleMapInput() {
        boolean v2;
        // A level is locked when field mode is off, it is not the first level, and the previous
        // level has no best result.
        if ((!fieldEnabled) && (difficultyLevel != 1) && bestLevels[difficultyLevel - 2] <= 0) // locked
        {
            setSoftKeys(backCommand2, backCmd);
        } else {
            setSoftKeys(backCommand, backCmd);
        }

        this.drawPromptBubble();

        if ((keyState & ~prevKeys) != 0) {
            v2 = true;
            if ((keyState & ~prevKeys & 786472) != 0) {
                keyState2 = difficultyLevel;
                --difficultyLevel;
                // Clamped at level 1; v2 false then suppresses the sound.
                if ((difficultyLevel) <= 0) {
                    difficultyLevel = 1;
                    v2 = false;
                }

                if ((keyState2) != difficultyLevel) {
                    // Stepping back from level 3 to 2 plays animation 9 (three times the old
                    // level); stepping forward from 2 to 3 plays 7 (three times the new level
                    // minus 2). Stage 5 waits in updateFade until the animation ends.
                    hintPanel.setAnimation(3 + (difficultyLevel * 3));
                    exitStage = 5;
                }
            } else {
                if ((keyState & ~prevKeys & 3146368) != 0)
                {
                    keyState2 = difficultyLevel;
                    ++difficultyLevel;
                    if (difficultyLevel > levelCount) {
                        difficultyLevel = levelCount;
                        v2 = false;
                    }

                    if ((keyState2) != difficultyLevel) {
                        hintPanel.setAnimation(1 + ((difficultyLevel - 1) * 3));
                        exitStage = 5;
                    }
                } else {
                    if ((keyState & ~prevKeys & 4227136) != 0) {
                        // A confirm on a locked level does nothing here, but v2 stays true, so the
                        // sound below still plays.
                        if ((fieldEnabled) || (difficultyLevel == 1) || (bestLevels[(difficultyLevel - 2)] > 0)) {
                            unloadMapARFWorld();
                            if (!fieldEnabled) {
                                exitStage = 8;
                            } else {
                                cursor3 = 0;
                                exitStage = 6;
                            }
                            // The choice menu opens on its first entry.
                            keyState2 = 0;

                            hideIndicator();
                            return;
                        }
                    } else {
                        if ((keyState & ~prevKeys & 65536) != 0) {
                            setKeyLockCount(10);
                            startGame2();
                            return;
                        }

                        v2 = false;
                    }
                }
            }
            if (v2) {
                queueSound(7, true, 1);
                return;
            }
        } else {
            // Without a new key press the bar is redrawn every frame so its arrows keep blinking.
            drawStatusBar(difficultyLevel - 1);
        }
    }

    private final void updateFade() {
        hintPanel.update(false);
        Effect.renderAll((Graphics) null);
        // Stage 4 resumes map input once the move animation has finished.
        if (hintPanel.isFinished()) {
            exitStage = 4;
        }

        drawLevelPreview();
    }

    private final void drawLevelInfo() {
        levelIndex = (byte) ((difficultyLevel - 1));
        switch (idleState) {
            case 1:
                selectItem(levelData[levelIndex][19]);
                break;
            case 2:
                loadSprites(levelIndex, 4);
                break;
            case 3:
                loadSprites(levelIndex, 1);
                break;
            case 4:
                loadSprites(levelIndex, 2);
                // The table image is drawn right-aligned at 128 minus its width, so field 4 is an
                // x offset from that image's left edge.
                cardSprite.setPosition((levelData[levelIndex][4] + (128 - getImage(levelData[levelIndex][0]).getWidth())), levelData[levelIndex][5]);
                break;
            default:
                break;
        }

        idleState++;

        // Loading steps 1..4 run on successive calls; progress frames 0..4 are drawn before the
        // sixth call switches to stage 9.
        if (idleState <= 5) {
            drawDeckBacks(idleState - 1);
        } else {
            idleState = 0;

            // focusedIndex picks the hint text in drawHintBar: 0 shows field 23, 1 field 24, 2
            // field 27. An uncleared level starts on 0 and steps to 1 before the choice menu.
            if (bestLevels[levelIndex] == 0) {
                focusedIndex = 0;
            } else {
                focusedIndex = 2;
            }

            exitStage = 9;
            drawLevelDetails();
            drawHintBar();
            queueSound(3, true, 1);
            return;
        }
    }

    private final void handleInfoInput() {
        if ((keyState & ~prevKeys) != 0) {
            // Page keys are handled by navigationPressed and only redraw; back returns to the map;
            // any other key advances the hint or moves on.
            if (!this.navigationPressed()) {
                if ((keyState & ~prevKeys & 65536) != 0) {
                    returnToMenu2();
                    return;
                }

                switch (focusedIndex) {
                    case 0:
                        focusedIndex = 1;
                        break;
                    case 1:
                    case 2:
                        exitStage = 10;
                        return;
                }
            }

            drawLevelDetails();
            drawHintBar();
            return;
        }
    }

    private final void enterPromptScreen() {
        boolean v2 = bestLevels[0] > 0;

        // The third option unlocks once the middle level is cleared, e.g. index 3 of 6 levels.
        boolean v3_1 = bestLevels[levelCount >> 1] > 0;

        promptText = getString(2359373);
        focusedIndex = 2;
        helpLines[0] = getString(2359350);
        // hintCount counts the options offered, and handleChoiceInput wraps the cursor modulo this
        // value.
        hintCount = 1;

        if (v2) {
            helpLines[1] = getString(2359351);
            ++hintCount;
        } else {
            helpLines[1] = getString(2359353);
        }

        if (v3_1) {
            helpLines[2] = getString(2359352);
            ++hintCount;
        } else {
            helpLines[2] = getString(2359353);
        }

        drawLevelDetails();
        drawChoiceMenu();
        exitStage = 11;
    }

    private final void handleChoiceInput() {
        if ((keyState & ~prevKeys) != 0) {
            if ((keyState & ~prevKeys & 65536) != 0) {
                returnToMenu2();
                return;
            }

            if ((keyState & ~prevKeys & 3146368) != 0) {
                keyState2 = ((byte) ((keyState2 + 1) % hintCount));
            } else if ((keyState & ~prevKeys & 786472) != 0) {
                // Adding hintCount − 1 instead of subtracting 1 keeps the remainder non-negative;
                // with 3 options, 0 moves to 2.
                keyState2 = ((byte) ((keyState2 + (hintCount - 1)) % hintCount));
            } else if ((keyState & ~prevKeys & 4227136) != 0) {
                stopMusic();
                stopMusic();
                // The chosen entry becomes the game type.
                gameType = ((byte) (0 + keyState2));
                choiceMade = false;
                resultSaved = false;
                resetScreen(true);
                changeScreen(3, 0);
                return;
            }
        }

        drawChoiceMenu();
    }

    private final boolean navigationPressed() {
        boolean v0 = false;
        if ((keyState & ~prevKeys & 786472) != 0) {
            if ((v0 = true)) {
                if (pageIndex > 0) {
                    --pageIndex;
                }
            }
        } else {
            if ((keyState & ~prevKeys & 3146368) != 0) {
                if ((v0 = true)) {
                    // While firstRun is set, paging forward is blocked.
                    if (!firstRun) {
                        ++pageIndex;
                    }
                }
            }
        }

        // Any key other than the page keys resets paging to the first page.
        if ((!v0)) {
            pageIndex = 0;
        }

        return v0;
    }

    /**
     * Draws the frame and bottom info box of the level map: blinking
     * prev/next arrows and two text lines for the level, with an extra
     * heading line when {@link #fieldEnabled} is set.
     */
    private final void drawStatusBar(int p0) {
        // (blinkTick >> 2) % 10 stays below 5 for 20 ticks, then at 5 or above for 20, so
        // blinkPhase rises and falls and the arrows shift by blinkPhase >> 2.
        int v3 = ((blinkTick >> 2) % 10);
        if ((v3 < 5)) {
            ++blinkPhase;
        } else {
            --blinkPhase;
        }

        // The box is 28 high, or 35 with the extra heading line.
        int v0 = 28;

        if (fieldEnabled) {
            v0 += 7;
        }

        gfx.setColor(1648847);
        gfx.setClip(0, 0, 128, 128);
        gfx.fillRect(0, 0, 128, 2);
        gfx.fillRect(0, 0, 2, 128);
        gfx.fillRect(126, 0, 2, 128);
        gfx.fillRect(0, 128 - v0, 128, v0);
        gfx.setColor(2500695);
        gfx.fillRect(2, (128 - v0) + 2, 128 - 4, v0 - 4);

        // Arrows appear only where a previous or next level exists.
        if (p0 > 0) {
            SpriteSheet.drawFrame(1, 4, 4 + ((blinkPhase >> 2)), 128 - (v0 >> 1) - (SpriteSheet.frameHeight(1, 4) >> 1), 0, gfx);
        }

        if (p0 < levelCount - 1) {
            SpriteSheet.drawFrame(1, 3, 128 - SpriteSheet.frameWidth(1, 3) - 4 - ((blinkPhase >> 2)), 128 - (v0 >> 1) - (SpriteSheet.frameHeight(1, 4) >> 1), 0, gfx);
        }

        gfx.setClip(0, 0, 128, 128);
        if (fieldEnabled) {
            this.wrapText(
                    "_1" + getString(2359349) + "|_0" + getString(2359347)
                    + " : " + getString(levelData[(p0)][21])
                    + "|" + getString(2359348) + " : " + getString(levelData[(p0)][22]),
                    64, (128 - v0) + 7, 0);
        } else {
            this.wrapText(
                    getString(2359347) + " : " + getString(levelData[(p0)][21])
                    + "|" + getString(2359348) + " : " + getString(levelData[(p0)][22]),
                    64, (128 - v0) + 7, 0);
        }
    }

    private final void drawLevelPreview() {
        gfx.setClip(0, 0, 128, 128);
        gfx.drawImage(getImage(28), 0, 0, 20);
        Effect.renderAll(gfx);
        this.drawStatusBar(difficultyLevel - 1);
    }

    private final void drawPromptBubble() {
        if ((!fieldEnabled) && (difficultyLevel != 1)) {
            if (bestLevels[(difficultyLevel - 2)] <= 0) {
                String v4 = getString(2359354);
                int v1 = this.measureText(v4);
                // The bubble is 20 wider than the text and centred on x 64; the black rect is 1 px
                // larger on each side as a border.
                int v0 = v1 + 20;

                gfx.setClip(0, 0, 128, 128);
                gfx.setColor(0);
                gfx.fillRoundRect((64 - (v0 >> 1)) - 1, 53, v0 + 2, 23, 6, 6);
                gfx.setColor(16777215);
                gfx.fillRoundRect(64 - (v0 >> 1), 54, v0, 21, 5, 5);
                // The text style alternates every 330 units of a 660 clock cycle.
                this.drawCenteredText(getString(2359354), 64, 61, ((clock % 660)) < 330 ? 0 : 1);
            }
        }
    }

    private final void drawLevelDetails() {
        gfx.setClip(0, 0, 128, 128);
        Image v1 = getImage(levelData[(difficultyLevel - 1)][0]);

        gfx.drawImage(v1, 128 - v1.getWidth(), 0, 20);
        cardSprite.draw(0, gfx);

        int v3 = 1;

        // Field 8 plus 6 above 64 puts the text column at x 32, otherwise at 96; the score block
        // below uses the same test.
        int v0_1 = levelData[levelIndex][8] + 6 > 64 ? 32 : 96;

        this.drawCenteredText("_1" + getString(levelData[(difficultyLevel - 1)][21]), v0_1, 1, 0);
        v3 += 9;
        this.drawCenteredText("_1" + levelData[(difficultyLevel - 1)][14] + " " + getString(2359358), v0_1, 10, 0);
        v3 += 9;
        this.drawCenteredText("_1" + getString(2359359), v0_1, 20, 0);
        v3 += 9;

        int v2 = SpriteSheet.frameWidth(1, 6) << 1;
        int v0_2;
        for (v0_2 = 0; v0_2 < 4; ++v0_2) {
            int v4;
            // Of the four icons, the first field-18 count use frame 6 and the rest frame 7.
            if (v0_2 < levelData[(difficultyLevel - 1)][18]) {
                v4 = 6;
            } else {
                v4 = 7;
            }

            SpriteSheet.drawFrame(1, v4, (v0_1 - v2) + (v0_2 * SpriteSheet.frameWidth(1, 6)), 28, 0, gfx);
        }

        // The y counter reaches 55 here, so score rows go at 55, 64 and 73.
        v3 += 18;
        this.drawCenteredText("_1" + getString(2359360), v0_1, 46, 0);
        v3 += 9;
        int v1_1 = (levelData[levelIndex][8] + 6) > 64 ? 2 : 66;

        for (v0_2 = 0; v0_2 < 3; ++v0_2) {
            int v6 = 0;
            // Scores of six digits or more shift the row by the width of "aaa" to make room.
            if ((highScores[(difficultyLevel - 1)][v0_2]) >= 100000) {
                v6 = this.measureText("aaa");
            }

            this.drawText("_1" + getString(2359355 + v0_2) + ":", v1_1 - (v1_1 == 66 ? v6 : 0), v3, 0);

            String v7 = "_1" + highScores[(difficultyLevel - 1)][v0_2] + "$";
            this.drawText(v7, (v1_1 == 66 ? 128 : 64 + v6) - this.measureText(v7) - 2, v3, 0);
            v3 += 9;
        }
    }

    private final void drawHintBar() {
        int v1 = 0;
        switch (focusedIndex) {
            case 0:
                v1 = levelData[(difficultyLevel - 1)][23];
                break;
            case 1:
                v1 = levelData[(difficultyLevel - 1)][24];
                break;
            case 2:
                v1 = levelData[(difficultyLevel - 1)][27];
                break;
        }

        int v2 = 0;

        gfx.setClip(0, 0, 128, 128);
        this.drawTiledArea(v2, 87, 128 - (v2 << 1), 41);
        this.drawDialog(getString(v1), 87, 128 - (v2 << 1), 41, 0);
        this.resetTextStyle();
        setSoftKeys(cmdAccept, backCmd);
    }

    private final void drawChoiceMenu() {
        int v2 = 0;
        int v0 = 0;
        int v3 = 86;

        // The tiled backdrop is cleared only on the first draw, while the stage is still 10.
        if ((exitStage == 10)) {
            this.drawTiledArea(0, 84, 128, 44);
        }

        this.drawCenteredText(promptText, 64, v3, 0);
        v3 += 9;

        int v1 = 0;
        for (v1 = 0; v1 < 3; ++v1) {
            String v4 = helpLines[v1];
            if ((keyState2) == v1) {
                if (((clock % 660)) < 330) {
                    v4 = "_1" + helpLines[v1];
                }

                v2 = v3;
            }

            int v5;
            if ((v5 = this.drawCenteredText(v4, 64, v3, 0)) > v0) {
                v0 = v5;
            }

            v3 += 9;
        }

        // The indicator sits at the left edge of the widest line, at the y of the selected line.
        this.setIndicator(64 - (v0 >> 1), v2, false);
        this.showIndicator();
        setSoftKeys(backCommand, backCmd);
    }

    /**
     * Loads the level table from resource 51 into {@link #levelData} /
     * {@link #levelCount}, then the saved progress and scores.
     */
    private final void loadLevelTable() {
        levelData = (int[][]) null;
        retain(51);
        loadResources();
        byte[] v5 = getByteArray(51);
        int v6 = 0;
        int v1 = v6 + 1;
        // The count is a signed byte, so the table holds at most 127 levels.
        levelCount = v5[v6];
        // Each level record takes 41 bytes after the leading count byte: three ints, two bytes,
        // two ints, eleven bytes and two ints. Slot 3 of each row is never filled and stays 0.
        levelData = new int[levelCount][29];

        for (int v2 = 0; v2 < levelCount; ++v2) {
            levelData[v2][0] = readInt(v5, v1); // table image
            v1 += 4;
            levelData[v2][1] = readInt(v5, v1);
            v1 += 4;
            levelData[v2][2] = readInt(v5, v1);
            v1 += 4;
            levelData[v2][4] = v5[v1++] & 255;
            levelData[v2][5] = v5[v1++] & 255;
            levelData[v2][6] = readInt(v5, v1);
            v1 += 4;
            levelData[v2][7] = readInt(v5, v1);
            v1 += 4;
            levelData[v2][8] = v5[v1++] & 255;
            levelData[v2][9] = v5[v1++] & 255;
            levelData[v2][10] = v5[v1++] & 255;
            levelData[v2][11] = v5[v1++] & 255;
            levelData[v2][12] = v5[v1++] & 255;
            levelData[v2][13] = v5[v1++] & 255;
            levelData[v2][14] = v5[v1++] & 255;
            levelData[v2][15] = v5[v1++] & 255;
            levelData[v2][16] = v5[v1++] & 255;
            levelData[v2][17] = v5[v1++] & 255;
            levelData[v2][18] = v5[v1++] & 255;
            levelData[v2][19] = readInt(v5, v1);
            v1 += 4;
            levelData[v2][20] = readInt(v5, v1);
            v1 += 4;
            // string ids of the level's texts
            levelData[v2][21] = 2490368 + v2;
            levelData[v2][22] = 2490372 + v2;
            levelData[v2][23] = 2490376 + v2;
            levelData[v2][24] = 2490380 + v2;
            levelData[v2][25] = 2490384 + v2;
            levelData[v2][26] = 2490388 + v2;
            levelData[v2][27] = 2490392 + v2;
        }

        release(51);

        if(hasSaveRecord(3)){
            bestLevels = loadBytes(3);
        }
        else
        {
            for (int v2_1 = 0; v2_1 < 6; ++v2_1) {
                bestLevels[v2_1] = 0;
            }

            // Slot 6 is not a level; stepIntro copies it into bestLevel for a level that has just
            // been unlocked.
            bestLevels[6] = ((byte) levelData[0][13]);
        }

        if(hasSaveRecord(2))
        { 
            // The record is a 4-byte bestScore2 followed by 6 × 3 ints, 76 bytes in all, read row
            // by row.
            byte[] v6_1 = loadBytes(2);
            int v1_1 = 0;
            bestScore2 = readInt(v6_1, 0);
            v1_1 += 4;

            for (int v2_2 = 0; v2_2 < 6; ++v2_2) {
                int v3 = 0;
                while (v3 < 3) {
                    highScores[v2_2][v3] = readInt(v6_1, v1_1);
                    v1_1 += 4;
                    ++v3;
                }
            }
        }
        else
        {
            bestScore2 = 0;
            for (int v2_3 = 0; v2_3 < 6; ++v2_3) {
                int v4 = 0;
                while (v4 < 3) {
                    highScores[v2_3][v4] = 0;
                    ++v4;
                }
            }

        }
        // Each level adds the number of its positive scores times their sum; scores 100, 50 and 0
        // add 2 × 150 = 300.
        totalScore = 0;

        for (int v2_4 = 0; v2_4 < 6; ++v2_4) {
            int v1_2 = 0;
            int v3_1 = 0;
            for (int v4_1 = 0; v4_1 < 3; ++v4_1) {
                if (highScores[v2_4][v4_1] > 0) {
                    ++v1_2;
                    v3_1 += highScores[v2_4][v4_1];
                }
            }

            totalScore += v1_2 * v3_1;
        }
    }

    /**
     * Redraws the regions flagged in {@link #dirtyFlags}, then records the
     * applied mask in {@link #animFrame3}.
     */
    private final void applyDirtyFlags() {
        if (((dirtyFlags & 1) != 0)) {
            this.drawLevelBackground();
        }

        if (((dirtyFlags & 2) != 0)) {
            this.drawBars(bottomBars, bottomCurrent, bottomTarget, 78, 5);
        }

        if (((dirtyFlags & 4) != 0)) {
            this.drawBars(bottomBars, bottomCurrent, bottomTarget, 78, colorCode);
        }

        if (((dirtyFlags & 16) != 0)) {
            this.drawStageRow();
        }

        if (((dirtyFlags & 64) != 0)) {
            this.drawBankLine();
        }

        if (((dirtyFlags & 128) != 0)) {
            this.drawMenuChoices();
        }

        // Message lines start at y 79, 9 apart; a null line still leaves its gap.
        if (((dirtyFlags & 1024) != 0)) {
            gfx.setClip(0, 0, 128, 128);
            int v2 = 79;
            for (int v1 = 0; v1 < (int) lineCount; ++v1) {
                if (!(messageLines[v1] == null)) {
                    this.drawCenteredText(messageLines[v1], 64, v2, 0);
                }

                v2 += 9;
            }
        }

        // Bit 8 is drawn after the message lines, so the status bars end up on top.
        if (((dirtyFlags & 8) != 0)) {
            this.drawStatusBars();
        }

        if ((menuKind != 2)) {
            this.drawPendingLabels();
        }

        // Records the mask that was applied in this pass.
        animFrame3 = dirtyFlags;
        return;
    }

    /**
     * Moves the choice cursor while in state 11 and switches to the next
     * state once all columns and bars have reached their targets.
     */
    private final void updateHandSelection() {

        // A pending animation flag turns into a single redraw request.
        if ((animating)) {
            redrawNeeded = true;
            animating = false;
        }

        // The cursor moves only while the next state is 11.
        if ((nextState == 11) && (((keyState & ~prevKeys) != 0))) {
            if (((keyState & ~prevKeys & 524320) != 0)) {
                choiceIndex--;
                // The choice index wraps within 1..6.
                if ((choiceIndex) < 1) {
                    choiceIndex = 6;
                }

                this.drawArrow();
            }

            if (((keyState & ~prevKeys & 1048704) != 0)) {
                choiceIndex++;
                if ((choiceIndex) > 6) {
                    choiceIndex = 1;
                }

                this.drawArrow();
            }
        }

        // Only the first five columns and bars are checked; the state advances once all have
        // reached their targets and timer is 0.
        for (int v1 = 0; v1 < 5; ++v1) {
            if ((columnsCurrent[v1]) != columnsTarget[v1]) {
                return;
            }
        }

        for (int v1 = 0; v1 < 5; ++v1) {
            if ((bottomCurrent[v1]) != bottomTarget[v1]) {
                return;
            }
        }

        if ((timer == 0)) {
            redrawNeeded = true;
            prevState = state;
            state = nextState;
        }

    }


}
