import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CardGameCanvas extends Canvas implements Runnable, CommandListener {

    private static byte[] resourceBytes;
    private GameMidlet midlet = null;
    private long frameTime = 0L;
    // Keys of the previous frame; keyState & ~prevKeys gives the newly pressed keys.
    public static int prevKeys;
    public static int keyState;
    public static int keyCode;
    private static Image[] images = {null, null};
    private static byte mode;
    private static Random random;
    private static boolean finishRequested;
    private static byte finishState;
    private static int animFrame;
    private static int timer;
    private static int bank;
    private static byte bet;
    private static int pot;
    private static int highScore;
    private static int[] cardValues = new int[11];
    private static byte dealer;
    private static boolean roundActive;
    private static int count;
    private static byte lastKey = -1;
    private static boolean bankrupt;
    private static int[][] levelData;
    private static int gameType;
    private static int levelIndex;
    private static boolean choiceMade;
    private static byte levelCount;
    private static byte[] bestLevels = new byte[7];
    private static int bonusTimer;
    private static int frameCounter;
    private static int selectedCard = -1;
    private static int animCounter;
    private static byte difficultyLevel = 1;
    private static byte idleState;
    private static int focusedIndex = -1;
    private static byte pageIndex;
    private static int hintCount;
    /**
     * Parallel to nameStringIds: entry i is the label of menu row i and nameStringIds[i] its
     * action id. Only rows below fieldIndex are valid, and addMenuItem does no bounds check, so a
     * menu may hold at most 10 rows.
     */
    private static String stringCache[] = new String[10];
    private static byte nameStringIds[] = new byte[10];
    private static byte fieldIndex;
    private static int fieldBase = 0;
    private static int fieldCount;
    private static int fieldSelected = -1;
    private static int currentAction;
    private static byte slideOffset;
    private static byte slideDirection;
    private static int fieldDelay;
    private static int fieldLast = -1;
    private static int fieldPrev = -1;
    private static int fieldWidth = 112;
    private static boolean fieldVisible = true;
    private static String appVersion;
    private static boolean openedFromGame;
    private static boolean fieldEnabled;
    private static int fieldHeight;
    public boolean dirty3 = true;
    public boolean canScrollUp = false;
    public boolean canScrollDown = false;
    public boolean quickGame = false;
    private static boolean autoRepeat = true;
    private static boolean canPlay;
    public Graphics gfx = null;
    private static long clock = 0L;
    private static int tickStep;
    public static int blinkTick = 0;
    public static Image bufferImage;
    private static byte menuKind;
    private static byte maxBet;
    private static byte exitStage;
    private static Command backCommand2;
    private static Command cmdNext;
    private static Command backCommand;
    private static Command cmdAnother;
    private static Command cmdQuit;
    private static Command cmdSave;
    private static Command cmdLoad;
    private static Command cmdMenu;
    private static Command cmdShownRight;

    /**
     * Startup question that sets canPlay. While neither 0x8000 nor 0x10000 is newly pressed, timer
     * works as a drawn-once flag, so the screen and soft keys are set up only on the first frame.
     */
    private final void drawQuitPrompt() {
        if ((keyState & ~prevKeys & 0x8000) == 0 && (keyState & ~prevKeys & 0x10000) == 0) {
            if (timer <= 0) {
                Command cmdY = new Command(getString(2359334), 1, 1);
                Command cmdN = new Command(getString(2359335), 1, 1);
                gfx.setClip(0, 0, 128, 128);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 128);
                wrapText(getString(2359336), 64, 51, 0);
                setCommands(cmdY, cmdN);
                timer = 1;
            }
            return;
        }
        // A new 0x8000 press sets canPlay and a 0x10000 press clears it. The menu row with action
        // 3 is relabelled to match.
        canPlay = (keyState & ~prevKeys & 0x8000) != 0;
        setLabelForAction(getString(canPlay ? 2359306 : 2359307), 3);
        setCommands(backCommand, backCommand2);
        playSound(0, true, 1);
        // Cleared so the next state starts with a fresh timer.
        timer = 0;
        changeState(2, 3);
    }

    private final void resetView() {
        drawSelectedItem();
        fieldVisible = false;
        handleInput();
    }

    private final void drawMenuScreen() {
        // Timed screen: the text blinks with a 660 ms period and timer counts down by tickStep,
        // clamped at 0.
        if (choiceMade) {
            drawLevelBackground();
            drawTiledArea(1, 57, 126, 21);
            wrapText(getString(2359344), 64, 64, (clock % 660L < 330L) ? 0 : 1);
            setCommands(cmdAnother, backCommand2);
            if (timer > 0) {
                timer -= tickStep;
                if (timer < 0) {
                    timer = 0;
                }
            }
            // Input is ignored until timer is below 4000. After that, any newly pressed key, or
            // the timer running out, leaves for state (2, 0).
            if (timer < 4000 && ((keyState & ~prevKeys) != 0 || timer <= 0)) {
                releaseResources2();
                idleState = 0;
                changeState(2, 0);
            }
            return;
        }
        // fieldCount holds the focus seen by handleInput on the previous frame. A change forces a
        // full redraw so the old focus row is repainted normally.
        if (fieldCount != fieldBase) {
            dirty3 = true;
        }
        // Each row is twice the font sprite height, and the box is one row taller than its
        // contents. Example: height 6 gives rowHeight 12. Two items plus a prompt need 12 * 5 =
        // 60, so boxTop = 64 - 30 = 34 and the first text row is at 34 + 6 + 1 = 41.
        int rowHeight = SpriteSheet.getHeight(2, 0) << 1;
        int extraRows = 0;
        int wMax = 0;
        if (fieldHeight != 0) {
            // Two more rows for the prompt question
            extraRows = 2;
            wMax = measureText((new StringBuffer()).append(getString(fieldHeight)).append(" ?").toString());
        }
        int boxHeight = rowHeight * (fieldIndex + 1 + extraRows);
        int boxTop = 64 - (boxHeight >> 1);
        int rowY2 = boxTop + (rowHeight >> 1) + 1;
        if (fieldVisible || dirty3) {
            for (int ka = 0; ka < fieldIndex; ka++) {
                int sw;
                if ((sw = measureText(stringCache[ka])) > wMax) {
                    wMax = sw;
                }
            }
            int boxWidth;
            // Box width is the widest text plus both arrow sprites and 16 px padding. Anything
            // that would reach the 128 px screen width is capped at 125.
            if ((boxWidth = wMax + ((SpriteSheet.getWidth(1, 5) << 1) + 16)) >= 128) {
                boxWidth = 125;
            }
            int boxLeft = 64 - (boxWidth >> 1) - 1;
            gfx.setClip(0, 0, 128, 128);
            gfx.setColor(0x010082);
            gfx.fillRoundRect(boxLeft, boxTop, boxWidth, boxHeight, 10, 10);
            gfx.setColor(0xffffff);
            gfx.drawRoundRect(boxLeft, boxTop, boxWidth, boxHeight, 10, 10);
        }
        if (fieldHeight != 0) {
            drawCenteredText((new StringBuffer()).append(getString(fieldHeight)).append(" ?").toString(), 64, rowY2, 0);
            rowY2 += rowHeight << 1;
        }
        // The focused row blinks with a 1 s period: drawn for 500 ms, then painted over with the
        // box colour. Other rows are redrawn only on a full redraw.
        for (int ka = 0; ka < fieldIndex; ka++) {
            if (ka == fieldBase) {
                int rowWidth = measureText(stringCache[ka]);
                if (clock % 1000L < 500L) {
                    drawCenteredText(stringCache[ka], 64, rowY2, 0);
                } else {
                    gfx.setColor(0x010082);
                    gfx.setClip(0, 0, 128, 128);
                    gfx.fillRect(64 - (rowWidth >> 1), rowY2, rowWidth + 1, rowHeight);
                }
                // The + 4 - 4 cancels out, so the indicator sits at the left edge of the focused
                // text.
                setIndicator((64 - (rowWidth >> 1)) + 4 - 4, rowY2, false);
                showIndicator();
            } else if (fieldVisible || dirty3) {
                drawCenteredText(stringCache[ka], 64, rowY2, 0);
            }
            rowY2 += rowHeight;
        }
        dirty3 = false;
        fieldVisible = false;
        handleInput();
    }

    private final void drawSelectedItem() {
        dirty3 = true;
        animateSlide();
        drawBackdrop(2);
        int fy = SpriteSheet.getHeight(2, 0);
        // The selected label sits three font rows plus 10 px above the bottom edge.
        int rowY = 128 - fy * 3 - 10;
        int sw = SpriteSheet.getWidth(1, 4);
        int sh = SpriteSheet.getHeight(1, 4);
        int rw = drawCenteredText(stringCache[fieldBase], 64, rowY, 0);
        if (blinkTick % 20 < 10) {
            drawCenteredText((new StringBuffer()).append("_1").append(getString(2359320)).toString(), 64, rowY + fy + (fy >> 1), 0);
        }
        // Arrows on both sides of the selected item
        SpriteSheet.draw(1, 4, 64 - (rw >> 1) - (sw >> 1) - sw - slideOffset, rowY + (fy >> 1) - (sh >> 1), 0, gfx);
        SpriteSheet.draw(1, 3, 64 + (rw >> 1) + (sw >> 1) + slideOffset, rowY + (fy >> 1) - (sh >> 1), 0, gfx);
        dirty3 = false;
    }

    private final void drawTitleScreen() {
        // fieldPrev == -1 marks the first frame, so the static credits are drawn only once.
        // Setting it to 0 also starts drawScrollingText at its first line.
        if (fieldPrev == -1) {
            drawFrame();
            drawCenteredText((new StringBuffer()).append("_1").append(getString(2359300)).toString(), 64, 5, 0);
            drawCenteredText(getString(2424832), 64, 28, 0);
            drawCenteredText(getString(2424833), 64, 37, 0);
            drawCenteredText(getString(2424834), 64, 46, 0);
            drawCenteredText((new StringBuffer()).append(getString(2424835)).append(appVersion).toString(), 64, 64, 0);
        }
        fieldPrev = 0;
        if ((keyState & ~prevKeys & 0x8000) != 0) {
            changeMode(5);
            returnToMenu();
        }
        if ((keyState & ~prevKeys & 0x10000) != 0) {
            exitStage = 1;
            setCommands(backCommand2, cmdQuit);
        }
    }

    private final void returnToMenu() {
        leaveGame(false);
        // From inside a game, control goes back to the game view. Otherwise it goes back to the
        // menu state. Either way paging is reset and the next frame redraws fully.
        if (openedFromGame) {
            quit();
            drawLevelBackground();
        } else {
            changeState(2, 0);
        }
        pageIndex = 0;
        dirty3 = true;
        fieldVisible = true;
        openedFromGame = false;
    }

    /**
     * Scrolls string ids 2424836..2424877 upward by one pixel per frame. fieldPrev is the index of
     * the top line and fieldWidth is its y.
     */
    private final void drawScrollingText() {
        String lines[] = new String[14];
        drawFrame();
        drawCenteredText((new StringBuffer()).append("_1").append(getString(2359300)).toString(), 64, 5, 0);
        int firstId;
        // Past the last line the scroll restarts from the first line at y 112.
        if ((firstId = 2424836 + fieldPrev) >= 2424878) {
            fieldPrev = 0;
            fieldWidth = 112;
            return;
        }
        for (int kb = 0; kb < 14 && firstId + kb < 2424878; kb++) {
            lines[kb] = getString(firstId + kb);
        }

        int screenY;
        fieldWidth--;
        for (int kb = 0; kb < 14; kb++) {
            if (lines[kb] != null) {
                // Lines are 9 px apart and are drawn only down to y 112. 14 slots cover the
                // 15..112 band.
                if ((screenY = fieldWidth + kb * 9) > 112) {
                    break;
                }
                drawCenteredText(lines[kb], 64, screenY, 0);
                lines[kb] = null;
            }
        }
        // A line has scrolled off the top: move on to the next one
        if (fieldWidth < 15) {
            fieldPrev++;
            fieldWidth = fieldWidth + 9;
        }
        if ((keyState & ~prevKeys & 0x10000) != 0) {
            // -1 makes the title screen redraw its static text next time.
            fieldPrev = -1;
            fieldWidth = 112;
            returnToMenu();
        }
    }

    /**
     * kx is the string id of a row caption, and the switch picks the five card cells shown for it.
     * Unknown ids draw cells 0..4. Cells are at x 19, 37, 55, 73 and 91.
     */
    private final void drawCardRow(int kx, int screenY) {
        int tmp[] = {
            0, 1, 2, 3, 4
        };
        switch (kx) {
        case 2555928: 
            tmp[0] = 10;
            tmp[1] = 23;
            tmp[2] = 36;
            tmp[3] = 49;
            tmp[4] = 13;
            break;

        case 2555933: 
            tmp[0] = 10;
            tmp[1] = 36;
            tmp[2] = 16;
            tmp[3] = 42;
            tmp[4] = 40;
            break;

        case 2555932: 
            tmp[0] = 5;
            tmp[1] = 31;
            tmp[2] = 18;
            tmp[3] = 19;
            tmp[4] = 48;
            break;

        case 2555931: 
            tmp[0] = 4;
            tmp[1] = 31;
            tmp[2] = 19;
            tmp[3] = 20;
            tmp[4] = 47;
            break;

        case 2555934: 
            tmp[0] = 12;
            tmp[1] = 38;
            tmp[2] = 43;
            tmp[3] = 2;
            tmp[4] = 34;
            break;

        case 2555930: 
            tmp[0] = 27;
            tmp[1] = 29;
            tmp[2] = 32;
            tmp[3] = 37;
            tmp[4] = 38;
            break;

        case 2555926: 
            tmp[0] = 8;
            tmp[1] = 9;
            tmp[2] = 10;
            tmp[3] = 11;
            tmp[4] = 12;
            break;

        case 2555927: 
            tmp[0] = 29;
            tmp[1] = 30;
            tmp[2] = 31;
            tmp[3] = 32;
            tmp[4] = 33;
            break;

        case 2555929: 
            tmp[0] = 11;
            tmp[1] = 37;
            tmp[2] = 24;
            tmp[3] = 29;
            tmp[4] = 3;
            break;

        default:
            break;
        }
        int y = 19;
        for (int ka = 0; ka < tmp.length; ka++) {
            drawCell(tmp[ka], y, screenY, false);
            y += 18;
        }
    }

    private final void updateScreen() {
        if (fieldVisible || dirty3) {
            int x = 5;
            int firstStr = 0;
            int lastStr = 0;
            drawFrame();
            int itemGap = 9;
            int y2 = 9;
            fieldVisible = false;
            dirty3 = false;
            // fieldDelay picks the page. 0 is the index, 1..6 are pages. firstStr is the page
            // title id, items are firstStr + 1..lastStr, and fieldLast is the first item shown. y2
            // is the bottom margin a row needs.
            switch (fieldDelay) {
            case 0:
                firstStr = 2555904;
                lastStr = 2555910;
                x = SpriteSheet.getWidth(1, 5) + 15;
                itemGap = 15;
                break;

            case 2:
                firstStr = 2555923;
                lastStr = 2555924;
                break;

            case 1:
                firstStr = 2555911;
                lastStr = 2555922;
                break;

            case 3:
                firstStr = 2555925;
                lastStr = 2555934;
                // Page 3 entries take a caption plus a 25 px card row, so they need a larger
                // bottom margin.
                y2 += 25;
                break;

            case 4:
                firstStr = 2555935;
                lastStr = 2555936;
                break;

            case 5:
                firstStr = 2555937;
                lastStr = 2555938;
                break;

            case 6:
                firstStr = 2555939;
                lastStr = 2555951;
                break;

            default:
                break;
            }
            if (fieldLast == -1) {
                fieldLast = 0;
            }
            canScrollUp = fieldLast != 0;
            canScrollDown = false;
            int screenY3 = 18;
            if (fieldDelay == 0) {
                screenY3 = 25;
            }
            for (int kb = 0; kb < lastStr - firstStr; kb++) {
                // Rows stop once they would cross the bottom edge. Only page 3 reports more
                // entries from this check. Example: entries start at 18 and take 9 + 25 = 34 px,
                // so entries at 18, 52 and 86 fit and the fourth (120 + 34) does not.
                if (screenY3 <= 0 || screenY3 + y2 >= 128) {
                    if (fieldDelay == 3 && kb + fieldLast + 1 <= lastStr - firstStr) {
                        canScrollDown = true;
                    }
                    break;
                }
                if (fieldDelay == 0) {
                    drawText(getString(firstStr + 1 + kb), x, screenY3, 0);
                } else
                if (fieldDelay == 1) {
                    drawCenteredText(getString((firstStr + 1 + fieldLast) + kb), 64, screenY3, 0);
                } else
                if (fieldDelay == 3) {
                    drawCenteredText(getString((firstStr + 1 + fieldLast) + kb), 64, screenY3, 0);
                    screenY3 += itemGap;
                    drawCardRow(firstStr + 1 + fieldLast + kb, screenY3);
                    screenY3 += 25;
                } else
                if (fieldDelay == 6) {
                    drawText(getString((firstStr + 1 + fieldLast) + kb), x, screenY3 - 5, 0);
                    if (kb >= 1 && kb <= lastStr - firstStr) {
                        // Right-aligned value text for this row
                        int ka = 2555952 + ((firstStr + kb) - 2555939 - 2) + 1;
                        int wtmp = measureText(getString(ka));
                        drawText(getString(ka), (128 - wtmp) - 5, screenY3 - 5, 0);
                    }
                } else {
                    setTextColor(0);
                    canScrollDown = !fitWrappedText(getString(firstStr + 1), 6, screenY3 + 2, 116, (128 - screenY3) - 4, fieldLast);
                }
                if (fieldDelay != 3) {
                    screenY3 += itemGap;
                }
            }

            resetTextStyle();
            drawCenteredText(getString(firstStr), 64, 2, 0);
            // Soft keys follow the scroll state: each side shows a paging command only when paging
            // that way is possible.
            if (canScrollUp && canScrollDown) {
                setCommands(cmdSave, cmdAnother);
            } else
            if (!canScrollUp && !canScrollDown) {
                if (openedFromGame) {
                    setCommands(backCommand2, cmdNext);
                } else {
                    setCommands(backCommand2, cmdLoad);
                }
            } else
            if (!canScrollUp) {
                if (openedFromGame) {
                    setCommands(cmdNext, cmdAnother);
                } else {
                    setCommands(cmdLoad, cmdAnother);
                }
            } else
            if (!canScrollDown) {
                if (openedFromGame) {
                    setCommands(cmdSave, cmdNext);
                } else {
                    setCommands(cmdSave, cmdLoad);
                }
            }
        }
        if (fieldDelay == 0) {
            // y = fieldBase * 15 + 26 lines the indicator up with the index rows, which start at
            // 25 and are 15 px apart.
            setIndicator(SpriteSheet.getWidth(1, 5) + 15, fieldBase * 15 + 3 + 15 + 1 + 7, false);
            showIndicator();
            if ((keyState & ~prevKeys & 0x40008) != 0) {
                fieldBase--;
                if (fieldBase < 0) {
                    fieldBase = 5;
                }
            } else
            if ((keyState & ~prevKeys & 0x200200) != 0) {
                // Six index entries, wrapping in both directions.
                fieldBase = (byte) ((fieldBase + 1) % 6);
            } else
            if ((keyState & ~prevKeys & 0x400040) != 0 || (keyState & ~prevKeys & 0x8000) != 0) {
                fieldLast = -1;
                // Index entry n opens page n + 1. fieldLast = -1 is turned back to 0 on the next
                // draw.
                fieldDelay = (byte) (fieldBase + 1);
                dirty3 = true;
            } else
            if ((keyState & ~prevKeys & 0x10000) != 0) {
                returnToMenu();
                return;
            }
            setCommands(backCommand, cmdQuit);
            return;
        }
        resetKeys();
        if ((keyState & ~prevKeys & 0x10000) != 0 || (keyState & ~prevKeys & 0x100000) != 0) {
            dirty3 = true;
            if (canScrollDown) {
                // Page 3 shows three entries per screen, so it pages by 3. At the end, the same
                // keys leave: to the game if opened from it, else to the index.
                fieldLast += fieldDelay != 3 ? 13 : 3;
            } else
            if (openedFromGame) {
                returnToMenu();
            } else {
                fieldDelay = 0;
            }
        } else
        if ((keyState & ~prevKeys & 0x8000) != 0 || (keyState & ~prevKeys & 0x80000) != 0) {
            dirty3 = true;
            if (canScrollUp) {
                fieldLast -= fieldDelay != 3 ? 13 : 3;
            } else
            if (openedFromGame) {
                returnToMenu();
            } else {
                fieldDelay = 0;
            }
        }
    }

    private final void animateSlide() {
        // Bounces slideOffset between 0 and 5. A direction of 0 grows the offset and any other
        // value shrinks it.
        if (slideDirection == 0) {
            slideOffset++;
            if (slideOffset > 5) {
                slideOffset = 5;
                slideDirection = 1;
                return;
            }
        } else {
            slideOffset--;
            if (slideOffset < 0) {
                slideOffset = 0;
                slideDirection = 0;
            }
        }
    }

    private final boolean handleInput() {
        boolean flag = false;
        boolean used = false;
        // Applies a focus requested by a state change exactly once.
        if (fieldSelected != -1) {
            fieldBase = fieldSelected;
            fieldSelected = -1;
        }
        fieldCount = fieldBase;
        if ((keyState & ~prevKeys) != 0) {
            used = true;
            if (exitStage == 2) {
                handleExitKey();
                // In exit stage 2, keys outside mask 0x7c00e0 are consumed by handleExitKey and go
                // no further.
                if ((keyState & 0x7c00e0) == 0) {
                    return false;
                }
            }
            // Mask 0x300280 moves focus forward and 0xc0028 moves it back, wrapping at fieldIndex.
            // Any other new key activates the focused row.
            if ((keyState & ~prevKeys & 0x300280) != 0) {
                flag = true;
                slideDirection = 1;
                fieldBase++;
                if (fieldBase >= fieldIndex) {
                    fieldBase = 0;
                }
            } else
            if ((keyState & ~prevKeys & 0xc0028) != 0) {
                flag = true;
                slideDirection = -1;
                fieldBase--;
                if (fieldBase < 0) {
                    fieldBase = (byte) (fieldIndex - 1);
                }
            } else {
                // In menu kind 5 the 0x10000 key always acts as action 10, whatever row is
                // focused.
                if (menuKind == 5 && (keyState & ~prevKeys & 0x10000) != 0) {
                    currentAction = 10;
                } else {
                    currentAction = nameStringIds[fieldBase];
                }
                boolean bool = true;
                switch (currentAction) {
                case 0:
                    quickGame = true;
                    leaveGame(true);
                    int ka = 0;
                    // ka becomes the number of leading levels with a best score, capped at
                    // levelCount - 1. The level is then picked from 0..ka. Example: bestLevels {3,
                    // 2, 0, ...} gives ka 2 and levels 0..2.
                    for (; ka + 1 < levelCount && bestLevels[ka] > 0; ka++) {
                    }
                    // One extra game type is allowed for each of the first and middle levels that
                    // has a score, so gameType ranges over 0..jd.
                    int jd = 0;
                    if (bestLevels[0] > 0) {
                        jd++;
                    }
                    if (bestLevels[levelCount >> 1] > 0) {
                        jd++;
                    }
                    levelIndex = Math.abs(random.nextInt()) % (ka + 1);
                    gameType = 0 + Math.abs(random.nextInt()) % (jd + 1);
                    difficultyLevel = (byte) (levelIndex + 1);
                    changeState(3, 0);
                    break;

                case 14:
                    changeState(3, 1);
                    break;

                case 2:
                    leaveGame(true);
                    idleState = 0;
                    changeState(3, 3);
                    fieldEnabled = true;
                    fieldSelected = 2;
                    break;

                case 1:
                    quickGame = false;
                    leaveGame(true);
                    // With save record 1 present the game resumes in state (3, 1). Otherwise a new
                    // game starts at state (3, 3) with focus 1.
                    if (hasSaveRecord(1)) {
                        changeState(3, 1);
                    } else {
                        fieldSelected = 1;
                        idleState = 0;
                        changeState(3, 3);
                        fieldEnabled = false;
                    }
                    break;

                case 6:
                    openPrompt(2359303);
                    break;

                case 5:
                    changeState(7, 0);
                    break;

                case 4:
                    changeState(6, 0);
                    break;

                case 9:
                    openPrompt(2359309);
                    break;

                case 3:
                    dirty3 = true;
                    canPlay = !canPlay;
                    // No click sound when sound has just been switched off
                    used = canPlay;
                    stopMusic();
                    bool = false;
                    if (!canPlay) {
                        stopSound();
                        stopSound();
                        setLabelForAction(getString(2359307), 3);
                    } else {
                        setLabelForAction(getString(2359306), 3);
                    }
                    break;

                case 8:
                    closeDialog(false);
                    break;

                case 10:
                    bankrupt = true;
                    changeState(3, 13);
                    break;

                case 16:
                    changeState(3, maxBet);
                    break;

                case 15:
                    changeState(3, maxBet);
                    break;

                case 17:
                    finishRequested = true;
                    resetKeys();
                    changeState(3, 13);
                    finishState = 1;
                    break;

                case 18:
                    saveScores(true, false);
                    // Quick games keep the record store as it is.
                    if (!quickGame) {
                        resetRecordStore();
                    }
                    if (choiceMade) {
                        resetKeys();
                    } else {
                        releaseResources2();
                        idleState = 0;
                        changeState(2, 0);
                    }
                    roundActive = false;
                    break;

                case 7:
                    closeDialog(true);
                    break;

                case 11:
                    releaseResources2();
                    changeState(2, 0);
                    break;

                case 26:
                    fieldDelay = 4;
                    resetKeys();
                    changeState(7, 2);
                    break;

                case 25:
                    fieldDelay = 6;
                    resetKeys();
                    changeState(7, 2);
                    break;

                case 24:
                    fieldDelay = 5;
                    resetKeys();
                    changeState(7, 2);
                    break;

                case 22:
                    fieldDelay = 2;
                    resetKeys();
                    changeState(7, 2);
                    break;

                case 23:
                    fieldDelay = 3;
                    resetKeys();
                    changeState(7, 2);
                    break;

                default:
                    break;
                }
                if (bool) {
                    fieldVisible = true;
                }
            }
        }
        if (used) {
            playSound(7, false, 1);
        }
        return flag;
    }

    private final void setLabelForAction(String text, int action) {
        // Relabels every row with this action. Does nothing if the current menu lacks it.
        for (int i = 0; i < fieldIndex; i++) {
            if (nameStringIds[i] == action) {
                stringCache[i] = text;
            }
        }

    }

    private final void buildMainMenu() {
        fieldIndex = 0;
        addMenuItem((new StringBuffer()).append(getString(2359296)).append(getString(2359298)).toString(), 0);
        addMenuItem((new StringBuffer()).append(getString(2359297)).append(getString(2359298)).toString(), 1);
        addMenuItem(getString(2359302), 2);
        if (canPlay) {
            addMenuItem(getString(2359306), 3);
        } else {
            addMenuItem(getString(2359307), 3);
        }
        addMenuItem(getString(2359300), 4);
        addMenuItem(getString(2359301), 5);
        // The entry for action 6 appears only when some saved progress exists.
        if (hasSaveRecord(1) || hasSaveRecord(3) || bestLevels[0] != 0) {
            addMenuItem(getString(2359303), 6);
        }
        addMenuItem(getString(2359309), 9);
    }

    private final void buildTableMenu() {
        fieldIndex = 0;
        addMenuItem(getString(2359299), 10);
        if (canPlay) {
            addMenuItem(getString(2359306), 3);
        } else {
            addMenuItem(getString(2359307), 3);
        }
        switch (gameType) {
        case 0:
            addMenuItem(getString(2359321), 22);
            addMenuItem(getString(2359322), 23);
            break;

        case 1:
            addMenuItem(getString(2359323), 26);
            break;

        case 2:
            addMenuItem(getString(2359324), 24);
            addMenuItem(getString(2359325), 25);
            break;

        default:
            break;
        }
        addMenuItem(getString(2359313), 17);
        if (!quickGame) {
            addMenuItem(getString(2359308), 11);
        }
        addMenuItem(getString(2359312), 18);
    }

    private final void addMenuItem(String s, int kx) {
        stringCache[fieldIndex] = s;
        nameStringIds[fieldIndex] = (byte) kx;
        fieldIndex++;
    }

    private final void drawFrame() {
        gfx.setClip(0, 0, 128, 128);
        gfx.setColor(0xffffff);
        gfx.drawRect(0, 0, 127, 127);
        gfx.setColor(0x383838);
        gfx.fillRect(1, 1, 126, 126);
        // Kind 7 screens get only the background and keep their own soft keys.
        if (menuKind == 7) {
            return;
        }
        if (menuKind != 6) {
            Command lcmd = cmdAnother;
            if (openedFromGame) {
                lcmd = backCommand2;
            }
            if (menuKind == 6 && exitStage == 1) {
                lcmd = backCommand2;
            }
            if (menuKind == 7) {
                if (fieldDelay == 0) {
                    lcmd = backCommand;
                } else
                if (fieldDelay > 0 && fieldDelay <= 6 && !openedFromGame) {
                    lcmd = cmdAnother;
                }
            }
            // Only replace the soft keys when they differ from the ones shown
            if (cmdMenu.getLabel() != lcmd.getLabel() || cmdShownRight.getLabel() != cmdQuit.getLabel()) {
                setCommands(lcmd, cmdQuit);
            }
        }
    }

    private final void openPrompt(int st) {
        // Turns the menu into a two-row yes/no prompt (actions 7 and 8). fieldDelay keeps the old
        // focus so that "no" can restore it.
        fieldHeight = st;
        choiceMade = false;
        fieldDelay = fieldBase;
        fieldBase = 0;
        fieldVisible = true;
        fieldIndex = 0;
        addMenuItem(getString(2359334), 7);
        addMenuItem(getString(2359335), 8);
        if (choiceMade) {
            timer = 7000;
        }
        changeState(2, 5);
    }

    private final void closeDialog(boolean yes) {
        switch (fieldHeight) {
        case 2359303: 
            if (yes) {
                byte b[];
                (b = new byte[1])[0] = -1;
                saveRecord(1, b, 1);
                saveRecord(2, b, 1);
                saveRecord(3, b, 1);
                loadLevelTable();
                levelIndex = 0;
                difficultyLevel = 1;
                fieldBase = 0;
            }
            break;

        case 2359309: 
            if (yes) {
                // Returns before the main menu is rebuilt.
                autoRepeat = false;
                return;
            }
            break;

        default:
            break;
        }
        if (!yes) {
            fieldBase = fieldDelay;
        }
        buildMainMenu();
        changeState(2, 2);
        fieldHeight = 0;
        resetKeys();
    }

    /**
     * True only when the named store exists and record `save` can be read with a first byte other
     * than -1. Any exception counts as no save.
     */
    private final boolean hasSaveRecord(int save) {
        boolean hasSave;
        byte b[];
        hasSave = false;
        try {
            String stores[];
            if ((stores = RecordStore.listRecordStores()) != null) {
                for (int n = 0; n < stores.length; n++) {
                    if (stores[n].compareTo("GLPokerSave") == 0 && (b = readRecord(save)) != null && b[0] != -1) {
                        hasSave = true;
                    }
                }

            }
        } catch (Exception ignored) {
        }
        return hasSave;
    }

}
