import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardGameCanvas extends Canvas implements Runnable, CommandListener {
    private static byte[] resourceBytes;
    private static int[] paletteA;
    private GameTask task = null;
    private long frameTime = 0L;
    public Graphics gfx = null;
    public Image backBuffer = null;
    private static long clock = 0L,
            frameEnd = 0L;
    private static int tickStep;
    public static int releasedKeys, pressedKeys, heldKeys;
    public static Image logo;
    private static byte state;
    private static byte pendingScreen;
    private static byte savedScreen;
    private static int dirtyFlags;
    /**
     * Proportional face, bold style, large size.
     */
    private static Font font = Font.getFont(32, 1, 16);
    private static byte mode;
    private static boolean redrawNeeded;
    private static int frameCount = 0;
    private static Command backCommand2,
            backCommand,
            cmdAccept,
            cmdMenu2,
            exitCommand;
    private static int animFrame3;
    private static int animFrame2;
    private static int timer;
    private static int bonusTimer2;
    private static int elapsedTime;
    private static int cooldown;
    private static byte subState = -1;
    private static boolean soundOn,
            drawnFrame;
    private static byte exitStage;
    private static Image buttonImages[] = { null, null };
    private static Effect iconSprite,
            cardSprite,
            effectSprite;
    public static Graphics scratchGraphics;
    private static boolean inputEnabled;
    private static byte eventType;
    private static int blinkCount;
    private static String hintText;
    private static int hintY = -1,
            hintX = -1;
    private static int animCounter;
    private static int gameType;
    private static int levelIndex;
    private static int[][] levelData;
    private static byte cellState;
    private static byte lastKey = -1;
    private static String message = "";
    private static boolean choiceMade;
    private static boolean showCursor,
            resultSaved;
    private static byte debugMode2,
    levelCount,
            bestLevels[] = new byte[7],
    fixedSpeed,
    idleState;
    private static int highScores[][] = new int[6][3];
    private static int totalScore,
            bestScore2;
    private static int bonusTimer;
    private static int pulseDirection = 1;
    private static int indicatorX,
            indicatorY;
    private static boolean indicatorSmall,
            indicatorVisible;
    private static byte pageIndex;
    private static boolean firstRun;
    private static int activeItem = -1;
    private int menuIndex = 0;
    private static int fieldBase = 0;
    private static int fieldSelected = -1;
    private static byte blinkPhase;
    private static int fieldDelay;
    private static int fieldLast = -1;
    private static int fieldPrev = -1;
    private static boolean fieldVisible = true;
    private static String appVersion;
    private static boolean fieldEnabled;
    private static byte menuKind;
    private static byte maxBet;
    private static int bet;
    private static int bank;
    private static int money;
    private static int[] playerHand,
    columnsCurrent = new int[11],
    columnsTarget = new int[11],
    bottomBars,
    bottomCurrent = new int[11],
    bottomTarget = new int[11],
    paletteB;
    private static int animTimer;
    private static boolean animating;

    private final void updateTitle() {
        boolean changed = false;

        if (choiceMade) {
            drawLevelBackground();
            drawTiledArea(1, 57, 126, 21);
            wrapText(getString(2359344), 64, 64, (clock % 660L < 330L) ? 0 : 1);

            setCommands(cmdAccept, backCommand2);
            // The record screen cannot be dismissed while timer is 4000 or more; saveScores starts
            // it at 7000.
            if (timer < 4000 && ((pressedKeys & ~releasedKeys) != 0 || timer <= 0)) {
                resetRecordStore();
                releaseResources2();

                idleState = 0;
                setScreen(3, 3);
            }

            return;
        }

        if ((pressedKeys & ~releasedKeys) != 0) {
            // The first key only arms the menu at option 0, unless navigationPressed takes it.
            if (menuChoice == -1) {
                if (navigationPressed()) {
                    showLevelText();
                    return;
                }
                menuChoice = 0;
                changed = true;
            } else if ((pressedKeys & ~releasedKeys & 0x240208) != 0) {
                changed = true;
                // Either key mask toggles between the two options.
                menuChoice = (byte) ((menuChoice + 1) & 1);
            } else if ((pressedKeys & ~releasedKeys & 0x418040) != 0) {
                hideIndicator();
                if (menuChoice == 0) {
                    debugMode2 = 1;
                    state = 8;

                    saveGame();
                    setScreen(3, 13);
                    setCommands(cmdMenu2, exitCommand);
                } else {
                    saveScores(true, false);
                    resetRecordStore();
                    // saveScores sets choiceMade on a new high score, so in that case the menu is
                    // not left and the next update shows the record screen instead.
                    if (!choiceMade) {
                        releaseResources2();
                        idleState = 0;
                        setScreen(3, 3);
                        return;
                    }
                }
            }
        }

        if (changed) {
            setCommands(backCommand, backCommand2);
            redrawNeeded = true;
            drawLevelBackground();
            drawTiledArea(0, 66, 128, 63 - SpriteSheet.frameHeight(1, 9));

            int row = 0;
            drawCenteredText(getString(2359331), 64, 73, 0);
            drawCenteredText(getString(2359332), 64, 81, 0);

            String label = getString(2359334);
            int labelWidth = measureText(label);
            drawCenteredText(label, 64, 94, 0);
            drawCenteredText(getString(2359335), 64, 108, 0);

            showIndicator();
            // Rows are 14 px apart: choice 0 gives y 94 and choice 1 gives y 108, the two option
            // labels drawn above.
            setIndicator(64 - (labelWidth >> 1), 66 + 7 * (4 + (menuChoice << 1)), false);
        }
    }

    private final void advanceCountdown() {
        // When the countdown hits 0 the pending screen becomes current, and bonusTimer2 is loaded
        // once as the next countdown, then cleared.
        if (timer == 0) {
            savedScreen = state;
            state = pendingScreen;
            timer = bonusTimer2;
            bonusTimer2 = 0;
        }
    }

    private final void beginStage() {
        animFrame2 = dirtyFlags;
        savedScreen = state;
        state = 1;
        dirtyFlags = 1;
        if (!fieldEnabled) {
            clearPendingLabels();
        }
        hideIndicator();
    }

    private final void drawOutlinedText(String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        gfx.setClip(0, 0, 128, 128);

        // The four 1 px offset copies form the outline, so the fill must be drawn last.
        gfx.setColor(outlineColor);
        gfx.drawString(text, x + 1, y, anchor);
        gfx.drawString(text, x, y + 1, anchor);
        gfx.drawString(text, x - 1, y, anchor);
        gfx.drawString(text, x, y - 1, anchor);

        gfx.setColor(fillColor);
        gfx.drawString(text, x, y, anchor);
    }

    private final void showPopup(int kind, int duration, boolean force) {
        if (iconSprite != null) {
            // During state 1 with bonus set, any non-zero popup is shown as kind 7.
            if (state == 1 && bonus == 1 && kind != 0) {
                kind = 7;
            }

            // A new popup replaces the current one only when forced, when none is timing, or when
            // the icon frame is 5 or more.
            if (force || maxX == 0 || iconSprite.frame >= 3 && iconSprite.frame >= 5) {
                eventType = (byte) kind;
                maxX = duration;
            }
        }
    }

    private final void drawPopup(Graphics g, boolean force) {
        if (iconSprite != null && !fieldEnabled) {
            boolean expired = false;
            if (maxX > 0) {
                // The popup's remaining time counts down by tickStep; on expiry it returns to
                // event 0 and is redrawn once.
                maxX -= tickStep;
                if (maxX <= 0) {
                    maxX = 0;
                    expired = true;
                    eventType = 0;
                }
            }

            if (iconSprite != null && (force || expired || iconSprite.frame != eventType)) {
                iconSprite.frame = (short) eventType;
                iconSprite.draw(eventType, g);
                // inputEnabled records whether the popup was drawn this frame; drawLabel redraws a
                // repeated label only then.
                inputEnabled = true;
            } else {
                inputEnabled = false;
            }
        }
    }

    private final void drawLevelBackground() {
        // Only the popup is refreshed when nothing marked the scene dirty; a full redraw zeroes
        // animFrame3.
        if (animFrame3 == dirtyFlags && !redrawNeeded) {
            drawPopup(gfx, false);
            return;
        }

        drawnFrame = true;
        gfx.setClip(0, 0, 128, 128);
        // Anchor 20 is TOP | LEFT.
        gfx.drawImage(getImage(levelData[gameType][0]), 0, 0, 20);

        lastKey = (byte) (levelData[gameType][13] - cellState);
        cardSprite.draw(lastKey, gfx);
        drawPopup(gfx, true);

        animFrame3 = 0;
        // Resetting message means a label drawn before this redraw no longer matches and is drawn
        // again.
        message = "";
    }

    private final void drawCell(int index, int x, int y, boolean highlight) {
        int rank;
        int frame;

        if ((rank = rankOf(index)) == 12) {
            frame = 1;
        } else {
            frame = rank + 2;
        }

        int srcX = ((frame - 1) % 8) * 15;
        // Sheet cells are 15x21, eight per row and two rows per suit. Rank 12 maps to frame 1 and
        // rank r to r+2, so rank 6 gives frame 8 at srcX 105 in row 0, and rank 7 gives frame 9 at
        // srcX 0 in row 1.
        int srcY = suitOf(index) * 42 + (frame / 9) * 21;

        if (highlight) {
            SpriteSheet.draw(3, 6, x + 2, y + 2, 0, gfx);
        }

        // The clip limits the draw to one cell while the whole sheet is shifted so the wanted cell
        // lands on x,y.
        gfx.setClip(x, y, 15, 21);
        gfx.drawImage(getImage(14), x - srcX, y - srcY, 20);

        if (showCursor && rank == 0) {
            SpriteSheet.draw(1, 6, x + 7 - (SpriteSheet.frameWidth(1, 6) >> 1), y + 10 - (SpriteSheet.frameHeight(1, 6) >> 1), 0, gfx);
        }
    }

    private final void drawEmptyCell(int x, int y) {
        SpriteSheet.draw(3, 6, x + 2, y + 2, 0, gfx);
        SpriteSheet.draw(3, 0, x, y, 0, gfx);
        gfx.setClip(0, 0, 128, 128);
    }

    private final boolean animateCell(int index, int column, int target, int x, int y) {
        boolean wrapped = false;
        animating = true;

        int frame;
        // blinkCount is shared by all cells and counts 3 down to 0: turning to 0 plays frames 4,
        // 3, 2, 1, and turning to 1 plays 1, 2, 3, 4.
        if (target == 0) {
            frame = 1 + blinkCount;
        } else {
            frame = 4 - blinkCount;
        }

        // Suits above 1 use frame 5 in place of frame 4.
        if (frame == 4 && suitOf(index) > 1) {
            frame++;
        }

        SpriteSheet.draw(3, frame, x, y, 0, gfx);
        gfx.setClip(0, 0, 128, 128);

        // True is returned on the step that reaches 0, which is when drawBars commits the target;
        // the count is then rearmed to 3.
        if (blinkCount <= 0) {
            blinkCount = 3;
            wrapped = true;
        } else {
            blinkCount--;
        }

        return wrapped;
    }

    private final void drawBars(int[] values, int[] shown, int[] targets, int y, int count) {
        if (animFrame3 != dirtyFlags || redrawNeeded) {
            int half;
            // Cells start at half the spacing plus menuIndex and step by the 15 px cell width plus
            // the spacing; with spacing 10 and menuIndex 0 they sit at 5, 30, 55, 80, 105.
            int barX = (half = animTimer >> 1) + menuIndex;

            for (int bar = 0; bar < count; bar++) {
                // Shown values other than 0 and 1 draw nothing.
                if (shown[bar] == targets[bar] || animating) {
                    if (shown[bar] == 1) {
                        drawCell(values[bar], barX, y, true);
                    } else if (shown[bar] == 0) {
                        drawEmptyCell(barX, y);
                    }
                } else if (animateCell(values[bar], shown[bar], targets[bar], barX, y)) {
                    shown[bar] = targets[bar];
                }
                barX += animTimer + 15;
            }
        }
    }

    private final void setRowSpacing(int rowSpacing) {
        animTimer = rowSpacing;
    }

    private final void drawStatusBars() {
        gfx.setClip(0, 0, 128, 128);
        drawBars(playerHand, columnsCurrent, columnsTarget, 70, 5);
        drawBars(bottomBars, bottomCurrent, bottomTarget, 95, 5);
    }

    private final void selectItem(int index) {
        // The previous item is released before the new one is retained, so only one is held.
        if (activeItem != -1) {
            release(activeItem);
        }
        activeItem = index;
        retain(activeItem);
        loadResources();
    }

    private final void drawTiledArea(int x, int y, int width, int height) {
        gfx.setClip(x, y, width, height);
        int tileOffset = 0;
        // logo is nulled at the end, so each call allocates a fresh image of the requested size
        // and copies the back buffer area into it.
        if (logo == null) {
            logo = Image.createImage(width, height);
            scratchGraphics = logo.getGraphics();
            scratchGraphics.drawRegion(backBuffer, x, y, width, height, 0, 0, 0, 20);
        }

        // blend the 16x16 tile over the copied area
        for (int tx = 0; tx < width; tx += 16) {
            for (int ty = 0; ty < height; ty += 16) {
                // paletteB must hold at least 256 ARGB values; tiles past the right or bottom edge
                // fall outside the image and are cut off.
                scratchGraphics.drawRGB(paletteB, 0, 16, tx, ty, 16, 16, true);
            }
        }

        gfx.drawImage(logo, x, y, 20);
        logo = null;
    }
    private static byte menuChoice;

    private final void refreshItem() {
        if (activeItem != -1) {
            release(activeItem);
            loadResources();
        }
    }

    private final void drawLabel(String text, int y) {
        // This is a reference comparison. The same String object is skipped unless the popup was
        // just redrawn and may have covered it.
        if (text == message && false == inputEnabled) {
            return;
        }
        message = text;

        gfx.setClip(0, 0, 128, 128);

        boolean placed = false;
        // A negative y places the bubble from the level row: column 10 is the anchor x, 11 the
        // anchor y and 12 the pointer style.
        if (y < 0) {
            placed = true;
            y = levelData[gameType][11];
        }

        if (placed) {
            text = splitLongLabel(text);
        }

        // Height is 7 px for each of countPipes + 1 lines plus 4 px padding, so one pipe gives h =
        // 18; width adds 9 px to the widest line.
        int h = 7 * (countPipes(text) + 1) + 4;
        int w = measureMaxWidth(text) + 9;
        int top = y - 2;
        int left = 0;

        if (placed) {
            switch (levelData[gameType][12]) {
                case 0: {
                    if (w < 64) {
                        left = levelData[gameType][10] - 15;
                    } else {
                        left = 128 - w - 15;
                    }
                    break;
                }

                case 1: {
                    left = levelData[gameType][10];
                    top = levelData[gameType][11] - (h >> 1);
                    break;
                }

                case 2: {
                    left = levelData[gameType][10] - w;
                    top = levelData[gameType][11] - (h >> 1);
                    if (left <= 1) {
                        left = 1;
                    }
                    break;
                }

                case 3: {
                    left = levelData[gameType][10] - w + 10;
                    if (left < 2) {
                        left = 2;
                    }
                    top = levelData[gameType][11] - h;
                    break;
                }
            }
        } else {
            // Subtraction binds before the shift, so this centres the box at (128 - w) / 2.
            left = 128 - w >> 1;
        }

        // Every placement is clamped so the box never starts left of x 1.
        if (left < 1) {
            left = 1;
        }

        gfx.setColor(0);
        gfx.fillRoundRect(left - 1, top - 1, w + 2, h + 2, 6, 6);

        gfx.setColor(0xffffff);
        gfx.fillRoundRect(left, top, w, h, 5, 5);

        setTextStyle(0, 1, 7);
        wrapText(text, left + (w >> 1), top + 2, 0);
        resetTextStyle();

        // speech-bubble pointer; styles 2 and 3 both end with the lower pointer
        if (placed) {
            switch (levelData[gameType][12]) {
                case 0: {
                    SpriteSheet.draw(1, 17, levelData[gameType][10] - (SpriteSheet.frameWidth(1, 17) >> 1), top - SpriteSheet.frameHeight(1, 17), 0, gfx);
                    break;
                }

                case 1: {
                    SpriteSheet.draw(1, 18, left - SpriteSheet.frameWidth(1, 18), levelData[gameType][11] - (SpriteSheet.frameHeight(1, 19) >> 1), 0, gfx);
                    break;
                }

                case 2: {
                    SpriteSheet.draw(1, 19, left + w, levelData[gameType][11] - (SpriteSheet.frameHeight(1, 19) >> 1), 0, gfx);
                }
                case 3: {
                    SpriteSheet.draw(1, 20, levelData[gameType][10] - (SpriteSheet.frameWidth(1, 20) >> 1), top + h, 0, gfx);
                }
            }
        }
    }
    private static String[] labels = new String[4];
    private static int[] labelWidths = new int[4];
    private static int maxX;

    private final void drawMenuItem(int kind, int slot, String text, boolean selected) {
        int h = SpriteSheet.frameHeight(5, 12);
        int w = SpriteSheet.frameWidth(5, 12);
        // Slots 0 to 2 form the upper row and 3 to 5 the lower one, which is moved down 2 px more.
        int y = 124 - (h << 1) + ((slot / 3) * h) - 0 + 0;
        int span;
        // Three columns share the 128 px width: margin is a quarter of the spare space and the
        // gaps split what remains. With w 30, span is 38, margin 9 and gap 10, so x is 9, 49, 89.
        int margin = (span = 128 - w * 3) >> 2;
        int x = margin + ((slot % 3) * (w + ((span - (margin << 1)) >> 1)));

        if (slot >= 3) {
            y += 2;
        }

        int frame;
        // A negative kind draws the blank frame 12; drawHint uses it to blink the selected item.
        if (kind < 0) {
            frame = 12;
        } else {
            if (selected) {
                setHint(kind, slot, text);
                setIndicator(x + SpriteSheet.frameWidth(5, 0) + 4, y + 3, false);
            }

            if (kind < 2) {
                frame = 11;
            } else {
                frame = 10;
            }
        }

        SpriteSheet.draw(5, frame, x, y, 0, gfx);
        drawCenteredText(text, x + (w >> 1), y + (h - 7 >> 1), 0);
    }

    public final void setIndicator(int x, int y, boolean small) {
        indicatorX = x;
        indicatorY = y;
        indicatorSmall = small;
    }

    public final void showIndicator() {
        indicatorVisible = true;
    }

    public final void hideIndicator() {
        indicatorVisible = false;
        hintY = -1;
    }

    private final void drawIndicator(Graphics g) {
        if (indicatorVisible) {
            // bonusTimer moves from 0 to 660 and back, sliding the icon 0 to 8 px; at 330 it is 4
            // px right.
            if (pulseDirection > 0) {
                bonusTimer += tickStep;
                if (bonusTimer >= 660) {
                    bonusTimer = 660;
                    pulseDirection = -1;
                }
            } else {
                bonusTimer -= tickStep;
                if (bonusTimer <= 0) {
                    bonusTimer = 0;
                    pulseDirection = 1;
                }
            }

            int x;
            int icon;
            if (indicatorSmall) {
                x = indicatorX - 8;
                icon = 11;
            } else {
                x = indicatorX - SpriteSheet.frameWidth(1, 5) - 8;
                icon = 5;
            }

            SpriteSheet.draw(1, icon, x + bonusTimer * 8 / 660, indicatorY, 0, g);
        }
    }

    private final void setHint(int x, int y, String text) {
        hintY = y;
        hintX = x;
        hintText = text;
    }

    private final void drawHint() {
        if (hintY >= 0) {
            // setHint stores the kind in hintX and the slot in hintY; hideIndicator clears hintY
            // to stop the blinking.
            if (clock % 1000L < 500L) {
                drawMenuItem(-1, hintY, hintText, true);
            } else {
                drawMenuItem(hintX, hintY, hintText, true);
            }
        }
    }

    private final void drawPendingLabels() {
        if (state != 2 && menuKind == 3 || fieldEnabled) {
            for (int i = 0; i < labels.length; i++) {
                if (labels[i] != null) {
                    drawLabel(labels[i], labelWidths[i]);
                }
            }
        }
    }

    private final void clearPendingLabels() {
        for (int i = 0; i < labels.length; i++) {
            labels[i] = null;
        }
    }

    private final void addPendingLabel(int index, String text, int width) {
        labels[index] = text;
        labelWidths[index] = width;
    }
    private static int dialogState = -1;

    private final void updateEvents() {
        elapsedTime += tickStep;
        dialogState += tickStep;

        // After 45 s the popup stays on kind 5. From 20 s on, the first 2 s of every 10 s window
        // alternate kinds 3 and 4 each 500 ms; otherwise kind 0 is shown with bonus cleared.
        // Before 20 s nothing changes.
        if (elapsedTime > 45000) {
            bonus = 1;
            showPopup(5, 0, true);
            return;
        }

        if (elapsedTime > 20000) {
            if (dialogState % 10000 < 2000) {
                bonus = 1;
                if (dialogState % 1000 < 500) {
                    showPopup(3, 0, true);
                } else {
                    showPopup(4, 0, true);
                }
            } else {
                bonus = 0;
                showPopup(0, 0, true);
            }
        }
    }

    /**
     * Bit 0x2 selects the upper row and 0x1 the lower; only the first five cells are used. reset
     * also snaps the shown value, so no flip animation plays.
     */
    private final void clearBars(int mask, boolean reset) {
        if ((mask & 0x2) != 0) {
            for (int i = 0; i < 5; i++) {
                columnsTarget[i] = 0;
                if (reset) {
                    columnsCurrent[i] = 0;
                }
            }
        }
        if ((mask & 0x1) != 0) {
            for (int i = 0; i < 5; i++) {
                bottomTarget[i] = 0;
                if (reset) {
                    bottomCurrent[i] = 0;
                }
            }
        }
    }

    private final void fillBars(int mask) {
        if ((mask & 0x2) != 0) {
            for (int i = 0; i < 5; i++) {
                columnsTarget[i] = 1;
            }
        }
        if ((mask & 0x1) != 0) {
            for (int i = 0; i < 5; i++) {
                bottomTarget[i] = 1;
            }
        }
    }
    private static int bonus;
    private static byte colorCode;
    private static boolean dirty2;

    private final void resetRecordStore() {
        byte data[];
        (data = new byte[1])[0] = -1;
        saveRecord(1, data, 1);
    }

    private final void updateTutorial() {
        // Each game type's count in bestLevels stops at 2, and resultSaved is true only on the
        // first increment. Index 6 takes column 13 of the next level when one exists.
        if (bestLevels[gameType] < 2) {
            resultSaved = bestLevels[gameType] == 0;
            if (gameType + 1 < levelCount) {
                bestLevels[6] = (byte) levelData[gameType + 1][13];
            }
            bestLevels[gameType]++;
        } else {
            resultSaved = false;
        }

        saveRecord(3, bestLevels, 7);
    }

    private final void saveScores(boolean improved, boolean setBest) {
        // 76 bytes hold 4 for the header total and 4 for each of the 6 x 3 scores.
        byte[] data = new byte[76];
        int pos = 0;

        // A slot is only ever raised, and only when improved is true; a raise also starts the 7000
        // ms record screen through choiceMade and timer.
        if (improved && money > highScores[gameType][levelIndex]) {
            highScores[gameType][levelIndex] = money;
            choiceMade = true;
            timer = 7000;
        }

        totalScore = 0;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 3; j++) {
                totalScore += highScores[i][j];
            }
        }

        // The header total stored in the record changes only when setBest is set; the sum itself
        // is recomputed on every call.
        if (setBest) {
            bestScore2 = totalScore;
        }

        // big-endian ints: the stored total, then every score
        data[0] = (byte) (bestScore2 >>> 24);
        data[1] = (byte) (bestScore2 >>> 16);
        data[2] = (byte) (bestScore2 >>> 8);
        data[3] = (byte) bestScore2;
        pos += 4;

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 3; j++) {
                data[pos + 0] = (byte) (highScores[i][j] >>> 24);
                data[pos + 1] = (byte) (highScores[i][j] >>> 16);
                data[pos + 2] = (byte) (highScores[i][j] >>> 8);
                data[pos + 3] = (byte) highScores[i][j];

                pos += 4;
            }
        }

        saveRecord(2, data, 76);
    }
    private static int bonusTimer3;
    private static int resultTimer;
    private static byte pendingSound;

    private final void drawNumber(int value, int x, int y, int flags) {
        int w = SpriteSheet.frameWidth(5, 0);
        int rest = value;
        int digits = 0;

        // Zero still takes one digit; a negative value counts no digits and draws nothing.
        if (value == 0) {
            digits = 1;
        }
        while (rest > 0) {
            rest /= 10;
            digits++;
        }

        // Flag 1 centres the number on x and flag 8 right-aligns it; otherwise x is the left edge.
        // Three digits of width 6 centred at 64 start at 55.
        if ((flags & 1) != 0) {
            x -= (w * digits) >> 1;
        } else if ((flags & 8) != 0) {
            x -= (w * digits);
        }

        int div = 1;
        for (int k = 0; k < digits - 1; k++) {
            div *= 10;
        }

        // leading zeros are skipped, but the last digit is always drawn
        boolean started = false;
        for (int d = 0; d < digits; d++) {
            int digit = value / div;
            value %= div;
            div /= 10;
            if (digit != 0 || started || div == 0) {
                started = true;
                SpriteSheet.draw(5, digit, x, y, 0, gfx);
            }
            x += w;
        }
    }

    private final void drawDialog(String text, int y, int width, int height, int extra) {
        int w = SpriteSheet.frameWidth(1, 13);
        int e = SpriteSheet.frameHeight(1, 13);
        setTextColor(0);

        int textY = y + e + 2 + 1;
        int textW;
        int textOff;
        // The text height left between the two arrow frames is taken modulo 8, and half the
        // remainder centres the lines; height 60 with e 6 gives 44, remainder 4, offset 2. A
        // negative remainder from a small height is reset to 0.
        if ((textOff = (textW = (height - (e << 1) - 4)) % 8 >> 1) < 0) {
            textOff = 0;
        }
        firstRun = fitWrappedText(text, (128 - width >> 1) + 1, textY + textOff, width - 2, textW, pageIndex);

        // The top arrow appears after the first page; the bottom one whenever fitWrappedText
        // returned false.
        if (pageIndex > 0) {
            SpriteSheet.draw(1, 13, 64 - (w >> 1), y + 1, 0, gfx);
        }
        if (!firstRun) {
            SpriteSheet.draw(1, 12, 64 - (w >> 1), y + height - e - 1, 0, gfx);
        }
    }
    private static boolean dirty;

    private final void resetMenu() {
        retain(0);
        retain(14);
        loadResources();
    }

    private final void advanceScreen() {
        switch (subState) {
            case 0: {
                hideIndicator();
                dirtyFlags = 0;
                resetMenu();
            }

            case 1:
            case 2: {
                subState = 2;
                break;
            }

            case 3: {
                fieldVisible = true;
                retain(13);
                loadResources();
                break;
            }

            case 4: {
                restartGame();
                break;
            }

            case 5: {
                SpriteSheet.load(getByteArray(13), 35);
                release(13);
                buildMainMenu();
                fieldEnabled = false;

                if (fieldSelected != -1) {
                    fieldBase = fieldSelected;
                    fieldSelected = -1;
                } else {
                    fieldBase = 0;
                }

                break;
            }

            case 6: {
                if (maxBet == 3) {
                    setCommands(backCommand, backCommand2);
                }
                subState = 0;
                queueSound(0, true, 1);
                setScreen(pendingScreen, maxBet);
                return;
            }
        }

        // Case 0 falls through into subState 2, and every path here then increments, so the stages
        // run 0, 3, 4, 5, 6; stage 6 resets to 0 and returns before drawDeckBacks.
        drawDeckBacks(subState);
        subState++;
    }

    private final void startGame() {
        setCommands(backCommand, backCommand2);
        fieldVisible = true;
        if (fieldSelected != -1) {
            fieldBase = fieldSelected;
            fieldSelected = -1;
        } else {
            fieldBase = 0;
        }
        buildTableMenu();

        exitStage = 5;
    }

    private final void showAbout() {
        leaveGame(false);
        hideIndicator();
        retain(37);

        if (appVersion == null) {
            appVersion = GameMidlet.instance.getAppProperty("MIDlet-Version");
        }
        fieldPrev = -1;
        fieldSelected = fieldBase;
        loadResources();

        setCommands(exitCommand, cmdAccept);
    }

    private final void pauseGame() {
        fieldDirty = true;
        prepareMenu();
    }
    private static boolean fieldDirty;

    private final void prepareMenu() {
        drawFrame();
        retain(39);
        loadResources();

        fieldVisible = true;
        // The current field is parked in fieldSelected and restored into fieldBase by startGame or
        // stage 5 of advanceScreen.
        fieldSelected = fieldBase;
        fieldBase = 0;
        // A pause keeps the earlier fieldDelay.
        if (!fieldDirty) {
            fieldDelay = 0;
        }
        fieldLast = -1;
    }

    private final void leaveGame(boolean keepMenu) {
        // Resource 14 stays loaded when the menu was opened from pause.
        if (!fieldDirty) {
            release(14);
        }

        release(37);
        release(39);
        loadResources();
    }

    private final void drawPauseScreen() {
        setPauseMode(1);
        animateSlide();
        SpriteSheet.draw(1, 1, 2, 128 - SpriteSheet.frameHeight(1, 1) - blinkPhase - 1, 0, gfx);

        if ((pressedKeys & ~releasedKeys) != 0) {
            setCommands(backCommand2, backCommand2);
            stopMusic();
            exitStage = 2;
        }
    }
}
