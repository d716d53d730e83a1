import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class CardGameCanvas extends Canvas implements Runnable, CommandListener {
    private MusicController currentScreen = null;

    private Player[] players = new Player[12];
    private int currentPlayer = -1;
    private long frameTime = 0L;

    public static int loadState;

    private static Object[] resources;
    private static byte[] resourceBytes;
    private static int[] intBuffer;

    // Maps characters to glyph indices, 99 marks a character without glyph
    public static final byte[] glyphIndex = {99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 50, 42, 54, 36, 99, 52, 43, 37, 38, 55, 45, 40, 44, 39, 41,
            26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 47, 48, 99, 46, 99, 49, 51, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
            12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, 99, 0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, 99};
    private static Image[] cachedImages = {null, null};
    private static int lastDrawWidth = -1;
    private static byte gameMode;
    private static byte subMode;
    private static byte lineHeight;
    private static int frameCounter = 0;
    private static int frameCount = 0;
    private static Random random;
    private static String statusText;
    private static byte pendingMode = -1;
    private static boolean modeChanged;
    private static boolean repaintNeeded;
    private static byte menuIndex;
    private static byte menuCount;
    private static byte menuOffset;
    private static int cursorX;
    private static int cursorY;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int timerValue;
    private static int timerLimit;
    private static int selectedIndex = -1;
    private static int animationFrame;
    private static int animationTimer;
    private static byte dealerIndex;
    private static boolean dealing;
    private static boolean roundOver;
    private static byte currentTurn;
    private static byte playerCount;
    private static boolean waitingInput;
    private static boolean showHint;
    private static int potValue;
    private static int betValue;
    private static int minBet;
    private static byte betStep;
    private static int creditValue;
    private static int winnings;
    private static int lastWin;
    private static byte handRank;
    private static byte bonusIndex;
    private static byte bonusCount;
    private static int effectX;
    private static int effectY;
    private static int effectTimer;
    private static int effectFrame;
    private static int shakeTimer;
    private static int shakeOffset;
    private static int[] slotValues;
    private static int[] cardX = new int[11];
    private static int[] cardY = new int[11];
    private static byte cardCount;
    private static boolean cardsMoving;
    private static int moveStep;
    private static int moveTimer;
    private static int targetX;
    private static int targetY;
    private static int moveSpeed;
    private static int[] moveOrder;
    private static int[] startX = new int[11];
    private static int[] startY = new int[11];
    private static byte dealtCount;
    private static byte discardCount;
    private static int discardMask;
    private static boolean discardMode;
    private static Actor dealerActor;
    private static Actor playerActor;
    private static String inputText = "";
    private static Actor cursorActor;
    private static Actor bannerActor;
    private static boolean inputActive;
    private static byte focusIndex = -1;
    private static byte focusCount;
    private static int listTop;
    private static int listHeight;
    private static String[] optionLabels = new String[4];
    private static int[] optionValues = new int[4];
    private static boolean optionsVisible;
    private static String[] optionHints = new String[4];
    private static byte optionCount;
    private static int[][] levelData;
    private static int levelScore;
    private static int levelTarget;
    private static boolean levelComplete;
    private static boolean levelFailed;
    private static byte levelIndex;
    private static byte levelCount;
    private static byte[] unlockedLevels = new byte[7];
    private static int[][] rewardTable = new int[6][3];
    private static int rewardIndex;
    private static int rewardAmount;
    private static int rewardTimer;
    private static int multiplier = 1;
    private static int streak;
    private static int bestStreak;
    private static boolean autoPlay;
    private static boolean fastMode;
    private static String titleText;
    private static int hoverIndex = -1;
    private static int pressedIndex = -1;
    private static boolean dragActive;
    private static int dragStart = -1;
    private static int dragEnd = -1;
    private static int dragOffset;
    private static boolean shuffled;
    private static byte[] deck = new byte[52];
    private static int deckPos;
    private static byte handSize;
    private static byte heldCount;
    private static byte[] rankCounts = new byte[13];
    private static byte[] suitCounts = new byte[4];
    private static boolean handEvaluated;
    private static int handValue;
    private static int highCard;
    private static int pairRank;
    private static int kickerRank;
    private static int comboValue;
    private static byte difficultyLevel = 1;
    private static byte difficultyMax;
    private static byte optionIndex;
    private static int pendingAction = -1;
    private static byte actionStep;
    private static boolean actionDone;
    private static String promptText;
    private static String[] promptLines = new String[3];
    private static int promptTimer;
    private static int promptChoice = -1;
    private static Actor popupActor;
    private static boolean popupVisible = false;
    private static int popupTimer;
    private static boolean gameOver;
    public boolean paused = false;
    private static byte pauseIndex;
    private static byte pauseCount;
    private static boolean resumePending;
    private static boolean exitPending;
    private static byte speedSetting = 1;
    private static byte languageIndex;
    private int tickCount = 0;
    private static String[] scoreNames = new String[10];
    private static byte[] scoreLevels = new byte[10];
    private static byte scoreCount;
    private static int scoreRank = 0;
    private static int scoreEntry;
    private static int newScoreIndex = -1;
    private static int entryCursor;
    private static byte entryChar;
    private static byte entryLength;
    private static int transitionTimer;
    private static int transitionFrom = -1;
    private static int transitionTo = -1;
    private static int fadeAlpha = 112;
    private static boolean firstRun = true;
    private static String footerText;
    private static boolean hintShown;
    private static boolean tutorialDone;
    private static int idleTimer;
    public boolean running = true;
    public boolean shown = false;
    public boolean interrupted = false;
    public boolean needsRepaint = false;
    private static boolean musicOption = true;
    private static boolean vibrateOption = false;
    private static boolean canPlay;
    public Image offscreenImage = null;
    public Graphics offscreenGraphics = null;
    private static long lastFrameTime = 0L;
    private static long startTime = 0L;
    private static int tickStep;
    public static Image backBuffer;
    public static Graphics backGraphics;
    private static Image overlayImage;
    private static int[] whiteHalfAlpha = new int[256];
    private static int[] whiteHighAlpha;
    public static int fadeIndex;
    public static int[] fadeColors;
    public static int[] scanline;
    private static byte softKeyLeft;
    private static byte softKeyRight;
    private static byte softKeyMode;
    public int screenOffset = 0;
    private static Command cmdBack;
    private static Command cmdOk;
    private static Command cmdExit;
    private static Command cmdMenu;
    private static Command cmdPlay;
    private static Command cmdNext;
    private static Command cmdSelect;
    private static Command cmdCancel;
    private static Command cmdYes;
    private static Command cmdNo;
    private static Command cmdHelp;
    private static Command cmdClear;

    static {
        for (int i = 0; i < 256; i++) {
            whiteHalfAlpha[i] = -2130706433;
        }
        whiteHighAlpha = new int[256];
        for (int i = 0; i < 256; i++) {
            whiteHighAlpha[i] = -922746881;
        }
        fadeIndex = -1;
        fadeColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        scanline = new int[320];
        cmdBack = null;
        cmdOk = null;
        cmdExit = null;
        cmdMenu = null;
        cmdPlay = null;
        // Command type 1 is SCREEN, with priority 1.
        cmdNext = new Command("Next", 1, 1);
        cmdSelect = null;
        cmdCancel = null;
        cmdYes = null;
        cmdNo = null;
        cmdHelp = null;
        cmdClear = null;
    }

    public static final byte[] getByteArray(int i) {
        return (byte[]) resources[i];
    }

    public static final Image getImage(int i) {
        return (Image) resources[i];
    }

    /**
     * The high 16 bits pick the string-array resource and the low 16 bits the string, e.g.
     * 0x00030002 is resources[3][2].
     */
    public static final String getString(int i) {
        return ((String[]) resources[i >>> 16])[i & 0xFFFF];
    }

    // Returns the resource file that holds resource i
    private static final int findSlot(int i) {
        int j = -1;
        do {
            j++;
        } while ((i -= intBuffer[j]) >= 0);
        return j;
    }

    /**
     * Big-endian base-128: a set high bit means another byte follows, e.g. 0x81 0x00 gives 128. A
     * read error is swallowed and the value read so far is returned.
     */
    private static final int readVarInt(DataInputStream dis) {
        byte b = 0;
        int i = 0;
        try {
            do {
                b = dis.readByte();
                i = i << 7 | b & 0x7F;
            } while (b < 0);
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Number of 7-bit groups readVarInt would consume: 0 and 127 give 1, 128 gives 2.
     */
    private static final int varIntSize(int i) {
        int j = 0;
        do
            j++;
        while ((i >>>= 7) > 0);
        return j;
    }

    /**
     * Writes val big-endian and returns 4 so callers can add the result to their position.
     */
    private static final int writeIntBytes(byte[] buffer, int offset, int val) {
        buffer[offset++] = (byte) (val >>> 24);
        buffer[offset++] = (byte) (val >>> 16);
        buffer[offset++] = (byte) (val >>> 8);
        buffer[offset] = (byte) val;
        return 4;
    }

    /**
     * intBuffer[0..9] hold how many entries each packed file holds, and their sum is 54, the size
     * of resources. intBuffer[10..19] count pending loads per file, and intBuffer[20..29] count
     * pending drops.
     */
    public static final void init() {
        loadState = 1;
        resources = new Object[54];
        resourceBytes = new byte[54];
        intBuffer = new int[30];
        intBuffer[0] = 14;
        intBuffer[1] = 1;
        intBuffer[2] = 3;
        intBuffer[3] = 3;
        intBuffer[4] = 3;
        intBuffer[5] = 3;
        intBuffer[6] = 4;
        intBuffer[7] = 5;
        intBuffer[8] = 16;
        intBuffer[9] = 2;
    }

    /**
     * Bit 1 of resourceBytes means retained and bit 2 means loaded. Retaining an entry that is
     * still loaded cancels a pending drop instead of queueing a load. Moving loadState from 1 to 2
     * marks a load pass as due, and this happens only while idle.
     */
    public static final void retain(int i) {
        if ((resourceBytes[i] & 1) == 0) {
            resourceBytes[i] |= 1;
            int j = findSlot(i);
            if ((resourceBytes[i] & 2) == 0)
                intBuffer[j + 10]++;
            else
                intBuffer[j + 20]--;
            if (loadState == 1)
                loadState = 2;
        }
    }

    /**
     * Mirror of retain(). Releasing an entry that was never loaded only cancels its queued load.
     */
    public static final void release(int i) {
        if ((resourceBytes[i] & 1) != 0) {
            resourceBytes[i] &= ~1;
            int j = findSlot(i);
            if ((resourceBytes[i] & 2) != 0)
                intBuffer[j + 20]++;
            else
                intBuffer[j + 10]--;
            if (loadState == 1)
                loadState = 2;
        }
    }

    /**
     * Runs two passes over the packed files. The first drops entries that are loaded but no longer
     * retained; the second reads entries that are retained but not loaded. loadState is 3 during
     * the first pass, 4 during the second, and 1 when both are done.
     */
    public static final void loadResources() {
        loadState = 3;

        int i = 0;
        for (int j = 0; j < 10; j++) {
            int k = intBuffer[j];
            while (intBuffer[j + 20] > 0) {
                // Flags exactly 2 (loaded, not retained) mark an entry to drop. Counting stops
                // once this file's pending drops reach zero, and i += k then skips the rest of the
                // file.
                if ((resourceBytes[i] & 3) == 2) {
                    resources[i] = null;
                    resourceBytes[i] &= ~2;
                    intBuffer[j + 20]--;
                }
                k--;
                i++;
            }
            i += k;
        }

        System.gc();

        loadState = 4;

        // i and k change together inside the try, so after an exception i += k still lands on the
        // first index of the next file.
        i = 0;
        for (int j = 0; j < 10; j++) {
            int k = intBuffer[j];
            if (intBuffer[j + 10] > 0) {
                try {
                    Object obj = new Object();
                    DataInputStream stream = new DataInputStream(obj.getClass().getResourceAsStream("/" + String.valueOf(j)));
                    while (intBuffer[j + 10] > 0) {
                        // Each record starts with a varint length that counts the type byte plus
                        // the body, so skip(length) passes over a whole unwanted record.
                        int length = readVarInt(stream);
                        // Flags exactly 1 (retained, not loaded) mean this entry must be read now.
                        if ((resourceBytes[i] & 3) == 1) {
                            int type = stream.readUnsignedByte();
                            int remaining = length - 1;
                            switch (type) {
                                default:
                                    byte data[] = new byte[remaining];
                                    stream.read(data);
                                    resources[i] = data;
                                    break;
                                case 3:
                                    int count = readVarInt(stream);
                                    String strings[] = new String[count];
                                    for (int n = 0; n < strings.length; n++) {
                                        int size = readVarInt(stream);
                                        byte chars[] = new byte[size];
                                        stream.read(chars);
                                        // Strings are built with the platform default encoding.
                                        strings[n] = new String(chars);
                                    }

                                    resources[i] = strings;
                                    break;
                                case 5:
                                    // Rebuild a PNG file from the packed image record
                                    int dataLength = readVarInt(stream);
                                    // remaining counts the bytes of this record still unread and
                                    // is reduced after every field taken from the stream. The png
                                    // buffer is sized remaining + dataLength.
                                    remaining -= varIntSize(dataLength);
                                    byte png[] = new byte[remaining + dataLength];
                                    int pos = 0;
                                    pos += writeIntBytes(png, pos, -1991225785);
                                    pos += writeIntBytes(png, pos, 218765834);
                                    pos += writeIntBytes(png, pos, 13);
                                    pos += writeIntBytes(png, pos, 1229472850);
                                    int value = readVarInt(stream);
                                    pos += writeIntBytes(png, pos, value);
                                    remaining -= varIntSize(value);
                                    value = readVarInt(stream);
                                    pos += writeIntBytes(png, pos, value);
                                    remaining -= varIntSize(value);
                                    int format = stream.readUnsignedByte();
                                    remaining--;
                                    // The high nibble of format becomes a power of two, e.g. 0x30
                                    // gives 8. The low two bits choose between writing 3 or 0 in
                                    // the next byte.
                                    png[pos++] = (byte) (1 << (format >>> 4));
                                    value = format & 3;
                                    png[pos++] = (byte) (value != 0 ? 3 : 0);
                                    // Leaves three bytes at zero, which is their value from the
                                    // new array.
                                    pos += 3;
                                    pos += writeIntBytes(png, pos, stream.readInt());
                                    remaining -= 4;
                                    if (value == 2) {
                                        // The stored count is in entries and is turned into bytes
                                        // (3 per entry). A count of 0 stands for 256 entries, i.e.
                                        // 768 bytes.
                                        value = stream.readUnsignedByte() * 3;
                                        remaining--;
                                        if (value == 0)
                                            value = 768;
                                        pos += writeIntBytes(png, pos, value);
                                        pos += writeIntBytes(png, pos, 1347179589);
                                        // Each entry is a 16-bit 4:4:4 colour stretched to 8 bits
                                        // per channel, e.g. 0xF80 gives 255, 136, 0.
                                        for (; value > 0; value -= 3) {
                                            int rgb = stream.readUnsignedShort();
                                            remaining -= 2;
                                            png[pos++] = (byte) ((rgb >>> 8) * 255 / 15);
                                            png[pos++] = (byte) ((rgb >>> 4 & 15) * 255 / 15);
                                            png[pos++] = (byte) ((rgb & 15) * 255 / 15);
                                        }

                                        pos += writeIntBytes(png, pos, stream.readInt());
                                        remaining -= 4;
                                    }
                                    if ((format & 4) != 0) {
                                        pos += writeIntBytes(png, pos, 1);
                                        pos += writeIntBytes(png, pos, 1951551059);
                                        pos++;
                                        pos += writeIntBytes(png, pos, 1088870502);
                                    }
                                    // Keeps back the 4-byte int that follows the body, so the next
                                    // length written covers only the body.
                                    remaining -= 4;
                                    pos += writeIntBytes(png, pos, remaining);
                                    pos += writeIntBytes(png, pos, 1229209940);
                                    // pos advances by the number of bytes read() reports, not by
                                    // remaining.
                                    pos += stream.read(png, pos, remaining);
                                    pos += writeIntBytes(png, pos, stream.readInt());
                                    pos += writeIntBytes(png, pos, 0);
                                    pos += writeIntBytes(png, pos, 1229278788);
                                    pos += writeIntBytes(png, pos, -1371381630);
                                    resources[i] = Image.createImage(png, 0, pos);
                                    break;
                            }
                            // Marks the entry loaded, so release() and the drop pass treat it as
                            // present.
                            resourceBytes[i] |= 6;
                            intBuffer[j + 10]--;

                            System.gc();
                            Thread.yield();
                        } else {
                            stream.skip(length);
                        }
                        i++;
                        k--;
                    }
                    stream.close();

                    System.gc();
                } catch (Exception e) {
                }
            }
            i += k;
        }

        loadState = 1;
    }

    private final void initSound() {
        currentScreen = new MusicController();
        currentPlayer = -1;
        currentScreen.startThread();
    }

    public final void queueSound(int i, boolean loop, int volume) {
        if (!canPlay) return;

        if (i < 0 || i >= 12) return;

        // Effects are skipped for 150 ms after the last music start recorded in frameTime.
        if (System.currentTimeMillis() - frameTime >= 150L) {
            currentScreen.playSound(i);
        }
    }

    private final void stopMusic() {
        try {
            if (currentPlayer >= 0 && currentPlayer < 12) {
                synchronized (players) {
                    if (players[currentPlayer] != null) {
                        players[currentPlayer].close();
                    }

                    players[currentPlayer] = null;
                }
            }

            currentPlayer = -1;

            // Pushes frameTime far into the past so the 450 ms and 150 ms checks do not hold back
            // the next sound.
            frameTime = -1000000L;
        } catch (Exception e) {
        }
    }

    /**
     * Returns false only when the sound id has no resource or the 450 ms check applies. After a
     * creation error the slot is cleared and true is returned without recording currentPlayer.
     */
    public final boolean playMidi(int i) {
        int resourceIndex;

        if ((resourceIndex = getResourceIndex(i)) == -1) {
            return false;
        }

        stopMusic();

        long now = System.currentTimeMillis();
        boolean sameTrack = false;

        try {
            try {
                if (currentPlayer >= 0 && currentPlayer < 12) {
                    if (now - frameTime < 450L) {
                        return false;
                    }

                    if (currentPlayer == i) {
                        sameTrack = true;
                    }

                    if (i >= 0 && i < 12) {
                        synchronized (players) {
                            if (!sameTrack) {
                                if (players[currentPlayer] != null && players[currentPlayer].getState() != 0) {
                                    players[currentPlayer].close();
                                }

                                players[currentPlayer] = null;
                            }
                        }

                        currentPlayer = -1;
                    }
                }

                if (i >= 0 && i < 12) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(getByteArray(resourceIndex));
                    stream.reset();

                    synchronized (players) {
                        if (!sameTrack) {
                            players[i] = Manager.createPlayer(stream, "audio/midi");
                            players[i].addPlayerListener(currentScreen);

                            // Player states here are the MIDP values: 0 closed, 100 unrealized,
                            // 300 prefetched, 400 started.
                            if (players[i].getState() != 0) {
                                try {
                                    players[i].realize();
                                } catch (MediaException e) {
                                }
                            }

                            if (players[i].getState() != 100) {
                                try {
                                    players[i].start();
                                } catch (MediaException e) {
                                }
                            }
                        } else if (players[i] != null) {
                            if (players[i].getState() == 400) {
                                try {
                                    players[i].stop();
                                } catch (MediaException e) {
                                }

                                try {
                                    players[i].start();
                                } catch (MediaException e) {
                                }
                            }

                            if (players[i].getState() == 300) {
                                try {
                                    players[i].start();
                                } catch (MediaException e) {
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                synchronized (players) {
                    if (players[i] != null) {
                        players[i] = null;
                    }
                }

                return true;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        currentPlayer = i;
        frameTime = now;

        return true;
    }

    /**
     * Retains every music resource, including each level's track when its index is positive, then
     * loads them all in one pass.
     */
    private final void loadMusicResources() {
        retain(48);
        retain(41);
        retain(47);
        for (int i = 0; i < levelCount; i++) {
            if (levelData[i][20] > 0) {
                retain(levelData[i][20]);
            }
        }
        retain(49);
        retain(45);
        retain(50);
        retain(46);
        loadResources();
    }

    /**
     * Maps a sound id to a resource index, or -1 for an unknown id. Ids 3 and 4 use column 20 of
     * the current level row; difficultyLevel counts from 1.
     */
    private final int getResourceIndex(int index) {
        int i = -1;
        switch (index) {
            case 1:
                i = 47;
                break;

            case 2:
                i = 41;
                break;

            case 7:
                i = 46;
                break;

            case 6:
                i = 50;
                break;

            case 5:
                i = 45;
                break;

            case 0:
                i = 48;
                break;

            case 3:
                release(49);
                i = levelData[difficultyLevel - 1][20];
                break;

            case 4:
                i = levelData[difficultyLevel - 1][20];
                break;
        }

        return i;
    }

    public static int prevKeys;
    public static int keyState;
    public static int keyReadPos;

    /**
     * Events are ignored while keys are locked and when the write position sits just behind the
     * read position. Masks of 0 or 1 (the keyMask default for unmapped keys) and masks of
     * 0x1000000 or more are rejected.
     */
    public static final void pushKeyEvent(int i, int j) {
        if (heldKeys > 0) return;

        keyRepeatAccum = 0;
        if (bestScore == (keyReadPos - 1)) return;

        if (i > 1 && i < 0x1000000) {
            hiScores[bestScore] = j << 31 | i;
            bestScore = bestScore + 1 & 0xf;
            return;
        }
    }

    public static int bestScore;
    public static int keyRepeatAccum;
    public static int heldKeys;
    public static int[] hiScores = new int[16];

    public static final void setKeyLockCount(int i) {
        heldKeys = i;
    }

    public static final void updateKeys(boolean force) {
        int i = 0;
        boolean stop = false;

        boolean repeat = false;

        // While locked, each call uses up one frame, discards every queued event and clears all
        // key state.
        if (heldKeys > 0) {
            heldKeys--;
            keyReadPos = bestScore;
            keyState = 0;
            prevKeys = 0;
            keyRepeatAccum = 0;
            return;
        }

        // While any key is held, every 400 ms of tickStep sets repeat. That makes prevKeys the
        // inverse of keyState so held keys read as newly pressed.
        if (keyState != 0) {
            keyRepeatAccum += tickStep;
            for (; keyRepeatAccum >= 400; keyRepeatAccum -= 400)
                repeat = true;

        }

        // hiScores is a 16-slot ring of key events; keyReadPos is the read position and bestScore
        // the write position. i collects the bits to flip this frame. An event whose keys are
        // already flipped this frame waits, so a press and release in one frame still show the key
        // down for one frame.
        while (keyReadPos != bestScore && !stop) {
            int j = hiScores[keyReadPos] >>> 31;
            int k = hiScores[keyReadPos] & 0x7fffffff;
            if ((i & k) == 0 || force) {
                // Bit 31 set means the keys go down, clear means they go up. The bits flip only if
                // the state seen so far this frame differs from that target.
                if (((keyState ^ i) & k) != (j != 1 ? 0 : k)) {
                    i ^= k;
                }
                keyReadPos = keyReadPos + 1 & 0xf;
                continue;
            }
            if (j == 1) {
                if (((keyState ^ i) & k) == 0) {
                    i ^= k;
                }
                keyReadPos = keyReadPos + 1 & 0xf;
                continue;
            }
            int scan;
            // A repeat of a deferred event may be dropped only if an identical entry follows it in
            // the queue. Otherwise processing stops and the rest waits for the next call.
            for (scan = keyReadPos; scan != bestScore && hiScores[scan] != hiScores[keyReadPos]; scan = scan + 1 & 0xf) ;
            if (scan == bestScore) {
                stop = true;
                continue;
            }
            keyReadPos = keyReadPos + 1 & 0xf;
        }
        prevKeys = keyState;
        keyState ^= i;

        if (repeat) {
            prevKeys = ~keyState;
        }
    }

    /**
     * Each mapped key gets its own bit so several keys can be held at once. Any other key gives 1,
     * which pushKeyEvent drops.
     */
    public static final int keyMask(int key) {
        switch (key) {
            case '#':
                return 2048;

            case '*':
                return 4096;

            case '0':
                return 2;

            case '1':
                return 4;

            case '2':
                return 8;

            case '3':
                return 16;

            case '4':
                return 32;

            case '5':
                return 64;

            case '6':
                return 128;

            case '7':
                return 256;

            case '8':
                return 512;

            case '9':
                return 1024;

            case -1:
                return 0x40000;

            case -2:
                return 0x200000;

            case -3:
                return 0x80000;

            case -4:
                return 0x100000;

            case -5:
                return 0x400000;

            case -6:
                return 0x10000;

            case -7:
                return 0x8000;
        }
        return 1;
    }

    public static int blinkTick = 0;
    /**
     * Proportional face, bold style, large size.
     */
    private static Font font = Font.getFont(32, 1, 16);
    private static boolean drawnFrame;

    /**
     * Little-endian, e.g. bytes 0x34, 0x12 give 0x1234; readInt below is big-endian.
     */
    public static final int readShort(byte[] data, int offset) {

        return (data[offset + 0] & 0xff) << 0 |
                (data[offset + 1] & 0xff) << 8;

    }

    public static final int readInt(byte[] buf, int pos) {
        return ((buf[pos + 0] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16)
                | ((buf[pos + 2] & 0xff) << 8) | ((buf[pos + 3] & 0xff) << 0);
    }

    /**
     * Counts '|' (byte 124) separators.
     */
    private final int countPipes(String txt) {
        int numPipes = 0;
        byte[] bytes = txt.getBytes();

        for (int i = 0; i < bytes.length; i++) {

            if (bytes[i] == 124)

                numPipes++;
        }
        return numPipes;

    }

    /**
     * Tokenizer over '|' that keeps its cursor in the shared statics frameCounter and frameCount.
     * Setting frameCounter to 0 starts a new string, so two strings must not be split at the same
     * time. For example "a||b" gives "a", "", "b", then null, and a trailing '|' gives a final "".
     */
    private final String nextToken(String text) {
        if (frameCounter == 0) frameCount = 0;


        if (frameCount == -1) {
            return null;
        }


        boolean found = false;
        byte[] ba = text.getBytes();
        frameCounter = frameCount;
        while (frameCounter < ba.length) {
            if (ba[frameCounter] == 124) {
                found = true;
                break;
            }
            frameCounter++;
        }

        String k;
        if (found) {
            if (frameCounter - frameCount == 0) {
                k = "";
                frameCount = frameCounter + 1;
                frameCounter++;
            } else {
                k = text.substring(frameCount, frameCounter);
                frameCount = frameCounter + 1;
            }
        } else {
            k = text.substring(frameCount, ba.length);
            frameCount = -1;
        }


        return k;
    }

    /**
     * Resets the shared tokenizer before reading.
     */
    private final int measureMaxWidth(final String aString) {
        // Return the largest measured width among the
        // fragments delimited by '|'
        String s;
        frameCounter = 0;
        int lineWidth;
        int maxWidth = 0;
        while ((s = nextToken(aString)) != null) {
            if ((lineWidth = measureText(s)) > maxWidth)
                maxWidth = lineWidth;
        }
        return maxWidth;
    }

    /**
     * Draws each '|' line centred, each one lineHeight + 1 below the last, and returns the number
     * of lines drawn.
     */
    private final int wrapText(final String text,
                               final int x,
                               int y,
                               int width) {
        String s;
        int l = 0;
        frameCounter = 0;
        while ((s = nextToken(text)) != null) {
            drawCenteredText(s,
                    x,
                    y,
                    width);
            // Later lines are drawn with the width left in lastDrawWidth by the previous draw, not
            // the width passed in.
            width = lastDrawWidth;
            y += lineHeight + 1;
            l++;
        }

        return l;
    }
}
