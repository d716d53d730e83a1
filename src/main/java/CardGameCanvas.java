/*
 * Runs a 128×128 card game on a MIDP canvas with three game types (draw poker played against a
 * level opponent, blackjack, and a video poker where rank 0 is wild), along with the menus, level
 * map, help and about screens around them. A thread started by the constructor calls repaint about
 * every 66 ms. Each paint updates the clock, applies queued key events through updateKeys and
 * dispatches on state and stage, and the screens draw into a back buffer that is then copied to
 * the screen. Packed resources are counted through retain and release, and they are read in or
 * dropped only when loadResources runs, so a retained entry can be read only after such a call.
 * Round flow lives in shared static fields (gameState, nextState, waitTimer, dirtyFlags,
 * paintedPanels) that the per-type update and paint methods read and write. A PlayerQueue thread
 * plays the queued MIDI sounds, and several records of one record store hold progress, high scores
 * and a running career game.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class CardGameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Created by initSound. Its thread takes queued sound ids and passes each one to playMidi.
     */
    private PlayerQueue soundQueue = null;

    /**
     * One MIDI player slot per sound id 0..11. playMidi and stopMusic synchronize on this array,
     * because players are started from the PlayerQueue thread and closed from the paint thread.
     */
    private Player[] players = new Player[12];
    /**
     * Sound id whose player was started last by playMidi, or -1 when there is none. stopMusic
     * closes and clears that slot.
     */
    private int currentPlayer = -1;
    /**
     * Time in milliseconds at which playMidi last finished a start. queueSound measures its 150 ms
     * gap from this value.
     */
    private long musicStartTime = 0L;

    /**
     * Loader status: 1 is idle, 2 means a retain or release has happened since the last load, and
     * 3 and 4 are the drop and read passes of loadResources.
     */
    public static int loadState;

    /**
     * Loaded objects by global resource index: raw byte arrays, String arrays or Images, depending
     * on the record type. An entry is null until loaded and again after it is dropped.
     */
    private static Object[] resources;
    /**
     * Per-entry bits: 1 is retained and 2 is loaded. loadResources reads and writes both bits.
     */
    private static byte[] resourceFlags;
    private static int[] fileCounters;

    // Maps characters to glyph indices, 99 marks a character without glyph
    public static final byte[] glyphIndex = {99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 50, 42, 54, 36, 99, 52, 43, 37, 38, 55, 45, 40, 44, 39, 41,
            26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 47, 48, 99, 46, 99, 49, 51, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
            12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, 99, 0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, 99};
    /**
     * The two font images that setTextColor puts into sprite sheet 2. loadFont fills them once,
     * and both stay referenced here after their resource entries are dropped.
     */
    private static Image[] fontColorImages = {null, null};
    /**
     * The starting value -1 matches no colour, so the first setTextColor always installs an image.
     */
    private static int activeColor = -1;
    /**
     * Text metrics used by drawText, measureText and the wrapping code. setTextStyle changes them
     * and resetTextStyle restores the defaults.
     */
    private static byte charSpacing;
    private static byte spaceWidth;
    private static byte lineHeight;
    private static int tokenEnd = 0;
    private static int tokenStart = 0;
    /**
     * Seeded from the clock in the constructor. It drives card draws, opponent decisions, random
     * texts and the star field.
     */
    private static Random random;
    private static String opponentName;
    /**
     * Step counter for the loaders that advance one step per frame (runFadeIn stage 2,
     * advanceScreen, stepIntro, runLoadStep). -1 until first set.
     */
    private static byte loadStep = -1;
    /**
     * Set by leaveTable when the table is left for the in-game menu. updateState clears it on
     * return and restores the suspended round.
     */
    private static boolean exitRequested;
    /**
     * Set when the table is left for the menu while the layer viewer is open, so that closing the
     * viewer goes back to the menu state.
     */
    private static boolean returnToTableMenu;
    /**
     * Round state while the game runs at stage 13. updateState's switch maps each value to a
     * handler for the current gameType.
     */
    private static byte gameState;
    /**
     * State to enter when the current transition (card flip, countdown, deal) finishes.
     * settleRound also stores the winner's next state here.
     */
    private static byte nextState;
    /**
     * State that was left last. Several handlers test it to detect their first frame, for example
     * 3 after a card flip and 4 after the deal.
     */
    private static byte previousState;
    /**
     * Bit mask of panels to repaint. Each game type's paint method reads its own meaning for the
     * bits.
     */
    private static int dirtyFlags;
    /**
     * Mask painted on the last frame. When it equals dirtyFlags and redrawNeeded is false, the
     * paint helpers skip their work; setting it to 0 forces a full repaint.
     */
    private static int paintedPanels;
    /**
     * dirtyFlags saved while the viewer or the in-game menu covers the table; written back on
     * return.
     */
    private static int savedDrawFlags;
    /**
     * Millisecond countdown, decremented by runGameState and clamped at 0. A few screens also
     * store marker values in it, such as -10 for the viewer bubble and 1 for the sound prompt.
     */
    private static int waitTimer;
    /**
     * Wait to load into waitTimer when a flip or countdown reaches its next state. It is used once
     * and then cleared.
     */
    private static int nextWaitTime;
    /**
     * Milliseconds since the last save or game start. updateReactions turns long idle times into
     * popup changes.
     */
    private static int elapsedTime;
    private static int reactionClock = -1;
    private static int impatient;
    /**
     * Milliseconds until the next card of a dealing animation. Reset to 500, or to 400 in video
     * poker, after each card.
     */
    private static int dealDelay;
    /**
     * Number of cards shown so far during a deal, 0..5.
     */
    private static byte dealtCount;
    /**
     * Set when the opponent checked. The player's next key, or the end of the wait, then ends the
     * betting round.
     */
    private static boolean opponentChecked;
    private static boolean roundFinished;
    /**
     * Side that opens the current hand: 1 for the player, 2 for the opponent. startHand alternates
     * it each hand.
     */
    private static byte firstToAct;
    /**
     * Side whose move it is in a betting round: 1 for the player, 2 for the opponent.
     */
    private static byte turn;
    /**
     * False until someone has checked or placed a bet in the current betting round. It picks
     * between the opening and the raising labels.
     */
    private static boolean betOpened;
    private static boolean resultVisible;
    /**
     * Chips in play. In draw poker it holds both stakes; in blackjack and video poker it holds the
     * player's stake.
     */
    private static int pot;
    /**
     * Bet value last shown on the money line. updateState sets it to -1 after a table repaint so
     * that the line is drawn again.
     */
    private static int displayedBet;
    /**
     * Milliseconds left until the next step of the money-line transfer animation.
     */
    private static int transferTimer;
    /**
     * Payout animation mode for paintStatusBar: bit 1 moves chips to the player and bit 2 to the
     * opponent, and 3 splits them. blinkLayers reuses the field as a step counter 0..7.
     */
    private static byte transferMode;
    private static int displayedMoney;
    private static int displayedOpponentMoney;
    /**
     * Pot still being moved to the winner's money on screen; 0 when no transfer is shown.
     */
    private static int potLeft;
    /**
     * Layer count the table draws. drawLevelBackground uses frame column 13 minus shownLayers of
     * the opponent sprite.
     */
    private static byte shownLayers;
    /**
     * Lowest layer count that the viewer may show, and the old count during the blink after a
     * layer change.
     */
    private static byte minShownLayers;
    /**
     * The opponent's actual layer count. shownLayers is moved onto it once the change has been
     * shown.
     */
    private static byte opponentLayers;
    private static int opponentMoney;
    /**
     * Grows when she loses a layer and shrinks when she buys one back. Her money cap is 100 +
     * opponentTier·50 + stackBonus.
     */
    private static int opponentTier;
    private static int opponentBet;
    /**
     * A decision of hers that a loan interrupted, replayed on her next turn; -1 when none is
     * waiting.
     */
    private static int pendingOpponentBet;
    private static int opponentScore;
    private static int opponentLoans;
    /**
     * Allocated by enterGame with 5 slots for the poker types and 11 for blackjack. Cards are
     * 0..51 as in the deck.
     */
    private static int[] dealerCards;
    /**
     * Face shown per card: 0 is the back and 1 the front. drawHand moves it towards
     * dealerTargetFaces through a turn animation.
     */
    private static int[] dealerFaces = new int[11];
    /**
     * Face each card is turning towards. The update methods wait until every shown face has
     * reached it.
     */
    private static int[] dealerTargetFaces = new int[11];
    /**
     * Loan bits: 1 for a player loan, 2 for an opponent loan, and 4 to keep the bits over the next
     * startHand. settleRound repays the loans marked here.
     */
    private static byte loanFlags;
    /**
     * Set when her layers, or the player's ruin, must be announced at the end of a round;
     * updateRoundEnd handles it.
     */
    private static boolean layersChanged;
    private static int playerMoney;
    private static int playerBet;
    /**
     * A player bet that a loan interrupted: positive replays a raise, negative replays a call of
     * that size, and 0 means none.
     */
    private static int pendingPlayerBet;
    private static int playerScore;
    private static int playerLoans;
    /**
     * Allocated by enterGame, the same size as dealerCards.
     */
    private static int[] playerCards;
    private static int[] playerFaces = new int[11];
    private static int[] playerTargetFaces = new int[11];
    /**
     * Cursor position at the last paint of the buttons. A difference from selection forces the
     * buttons to be redrawn.
     */
    private static byte drawnSelection;
    /**
     * Cursor in the table menus: 1..6 in poker betting and in the draw, 1..3 for stakes and
     * blackjack moves.
     */
    private static byte selection;
    /**
     * Pixels between card cells. setRowSpacing sets 10 for poker and -6 for blackjack, where cards
     * overlap.
     */
    private static int cardSpacing;
    /**
     * Set by drawCardTurn while a card turns. The update methods turn it into redrawNeeded on a
     * later frame.
     */
    private static boolean redrawRequested;
    /**
     * Reaction sprite drawn with frame popupKind. It stays null until loadSprites runs with bit 1.
     */
    private static Effect popupSprite;
    /**
     * The opponent's portrait sprite. loadSprites creates it and releaseResources disposes of it.
     */
    private static Effect opponentSprite;
    /**
     * Text last drawn by drawLabel. The comparison is by reference, so an equal string built anew
     * is drawn again.
     */
    private static String message = "";
    /**
     * Chip animation of a payout, created by loadSprites on the card image.
     */
    private static Effect potAnimation;
    private static Effect dealerHand;
    private static boolean popupDrawn;
    private static byte opponentFrame = -1;
    /**
     * Frame the popup sprite should show; 0 is the resting frame.
     */
    private static byte popupKind;
    private static int transitionSteps;
    /**
     * Milliseconds left for a timed popup. 0 means the popup stays until it is replaced.
     */
    private static int popupTime;
    /**
     * Up to four speech bubbles that drawPendingLabels draws every frame. labelY holds the y of
     * each bubble, or -1 for the level's own bubble point.
     */
    private static String[] labels = new String[4];
    private static int[] labelY = new int[4];
    /**
     * Forces the paint helpers to redraw even when paintedPanels equals dirtyFlags. updateState
     * clears it at the end of every frame.
     */
    private static boolean redrawNeeded;
    /**
     * Up to four lines of the current message, drawn at y 79, 88, 97 and 106 under bit 1024 of
     * applyDirtyFlags.
     */
    private static String[] messageLines = new String[4];
    private static byte messageLineCount;
    /**
     * One row of 29 ints per level, filled by loadLevelTable: resource ids, positions, behaviour
     * values and string ids in columns 21..27.
     */
    private static int[][] levelData;
    /**
     * 0 is draw poker against the opponent, 1 is blackjack and 2 is video poker with wild cards.
     * It selects the handler of every round state.
     */
    private static int gameType;
    /**
     * 0-based index of the level being played or viewed. selectedLevel is kept one higher.
     */
    private static int levelIndex;
    /**
     * Set by saveScores when a slot was raised. It switches the menu and keep-playing screens to
     * the record screen.
     */
    private static boolean newHighScore;
    private static boolean firstClear;
    /**
     * 1 in quick games and after choosing to keep playing. No layers change hands then, and the
     * opponent's money is refilled.
     */
    private static byte practiceMode;
    private static byte levelCount;
    /**
     * Clear count per level (0..2) in slots 0..5, and in slot 6 a layer count for the gallery.
     * Saved as record 3.
     */
    private static byte[] bestLevels = new byte[7];
    /**
     * Best money per level (rows) and game type (columns). Saved with storedTotalScore as record
     * 2.
     */
    private static int[][] highScores = new int[6][3];
    /**
     * Score summary: loadLevelTable and saveScores each compute it from highScores.
     */
    private static int totalScore;
    private static int storedTotalScore;
    /**
     * Pointer bob timer, 0..660 ms, with pulseDirection giving the direction it moves.
     */
    private static int pulseTimer;
    private static int pulseDirection = 1;
    private static int indicatorX;
    private static int indicatorY;
    private static boolean indicatorSmall;
    private static boolean indicatorVisible;
    /**
     * Text, button kind and slot of the selected table button. drawHint makes it blink; hintSlot
     * -1 turns the blinking off.
     */
    private static String hintText;
    private static int hintSlot = -1;
    private static int hintKind = -1;
    private static boolean dealSoundPlayed;
    /**
     * Sound id of the last result, 6 for a player win and 5 for a loss. It is played when the
     * payout starts.
     */
    private static int resultSound = -1;
    private static int queuedSound = -1;
    private static int animCounter;
    /**
     * Set in video poker so that drawCardFace marks rank-0 cards.
     */
    private static boolean markWildCards;
    /**
     * Cards 0..51, and the first cardsLeft entries are still undrawn. rankOf gives card % 13 and
     * suitOf gives card / 13.
     */
    private static byte[] deck = new byte[52];
    private static int cardsLeft;
    private static byte lowestRank;
    private static byte highestRank;
    /**
     * Counts written by the last rankHand or rankDeucesWild call. The discard helpers read them
     * afterwards, so the hand must be ranked first.
     */
    private static byte[] rankCounts = new byte[13];
    private static byte[] suitCounts = new byte[4];
    /**
     * True once chooseBet has built this round's bidding plan; resetRound clears it.
     */
    private static boolean handEvaluated;
    /**
     * -1 until rolled for the hand, then 0 or 1. When 1, chooseBet and exchangeOpponentCards play
     * the bluffing variants.
     */
    private static int bluffRoll;
    /**
     * Chance in percent that chooseBet backs off, built once per round.
     */
    private static int bluffChance;
    /**
     * Highest total the opponent will raise to in this round.
     */
    private static int maxBid;
    private static int raiseLimit;
    private static int raiseCount;
    /**
     * 1-based level chosen on the map. soundResource reads column 20 of the level before it.
     */
    private static byte selectedLevel = 1;
    /**
     * Cursor on the map, in the choice prompt and in the keep-playing menu. -1 marks the victory
     * text as already drawn.
     */
    private static byte menuChoice;
    /**
     * Step counter shared by stepMapLoad and stepLevelInfoLoad. Each leaves it at 0 when it
     * finishes.
     */
    private static byte mapLoadStep;
    private static int hintTextIndex = -1;
    /**
     * Number of text lines skipped by drawDialog. navigationPressed raises and lowers it.
     */
    private static byte pageIndex;
    private static boolean textFitted;
    private static String promptText;
    private static String[] promptLines = new String[3];
    private static int choiceCount;
    /**
     * Resource retained by retainLevelResource, or -1 before the first one.
     */
    private static int levelResource = -1;
    private static Effect mapSprite;
    private static boolean payoutStarted = false;
    /**
     * Milliseconds before a key may close the current result screen. runGameState counts it down.
     */
    private static int minShowTime;
    /**
     * Set by updateSecondBetting so that updateShowdown settles the pot on its first frame only.
     */
    private static boolean showdownPending;
    public boolean showScores = false;
    private static byte dealerCount;
    private static byte playerCount;
    /**
     * Set on a blackjack tie, which returns the stake and skips the payout animation.
     */
    private static boolean isPush;
    /**
     * Set after a blackjack double. It makes the next turn draw one card and then stand.
     */
    private static boolean doubled;
    /**
     * Stake cursor kept between blackjack rounds.
     */
    private static byte lastBetChoice = 1;
    private static byte maxBetChoice;
    private int cardRowShift = 0;
    /**
     * Labels and action codes of the current menu rows; menuItemCount rows are in use.
     */
    private static String[] menuLabels = new String[10];
    private static byte[] menuActions = new byte[10];
    private static byte menuItemCount;
    private static int menuFocus = 0;
    private static int lastMenuFocus;
    /**
     * Focus to apply when a menu is next built or handled; -1 when there is none.
     */
    private static int pendingMenuFocus = -1;
    private static int currentAction;
    /**
     * Bobbing offset for arrows and sprites, moved by animateSlide and drawMapInfoBox.
     */
    private static byte slideOffset;
    private static byte slideDirection;
    /**
     * Help page 0..6. openPrompt also parks the menu focus here while a yes/no prompt is shown.
     */
    private static int helpPage;
    /**
     * First item or line shown on a help page. -1 means it is reset to 0 on the next draw.
     */
    private static int helpFirstItem = -1;
    /**
     * Index of the top credits line and the y it is drawn at.
     */
    private static int creditsLine = -1;
    private static int creditsY = 112;
    private static boolean menuRedraw = true;
    private static String appVersion;
    private static boolean openedFromGame;
    /**
     * True in the gallery, where the map shows every level and the viewer lets layers be changed.
     */
    private static boolean viewerOpen;
    /**
     * String id of the yes/no question shown over the menu, or 0 when there is none.
     */
    private static int questionTextId;
    public boolean menuDirty = true;
    public boolean canScrollUp = false;
    public boolean canScrollDown = false;
    /**
     * True for a game started from the quick-game item. Such games write no career save.
     */
    public boolean quickGame = false;
    /**
     * Cleared by the quit prompt; run then leaves its loop.
     */
    private static boolean running = true;
    /**
     * Set by the first activate. showNotify and createCommands depend on it.
     */
    private static boolean activated = false;
    /**
     * Sound switch. queueSound drops every sound while it is false.
     */
    private static boolean soundOn;
    /**
     * The 128×128 image that every screen draws into; paint copies it to the screen.
     */
    public Image backBuffer = null;
    public Graphics gfx = null;
    /**
     * Clock reading of this paint and of the previous one, from which updateTimers derives
     * frameDelta.
     */
    private static long clock = 0L;
    private static long previousClock = 0L;
    private static int frameDelta;
    /**
     * Scratch image of drawTiledArea, allocated per call and nulled after use.
     */
    public static Image bufferImage;
    public static Graphics scratchGraphics;
    /**
     * The image that was loaded into slot 29. buildOverlay keeps it here before it puts its own
     * composite into that slot.
     */
    private static Image tileImage;
    /**
     * A 16×16 block of one ARGB value, stamped with processAlpha by buildOverlay.
     */
    private static int[] whiteHalfAlpha = new int[256];
    private static int[] whiteHighAlpha;
    /**
     * Step of the startup flash, 0..9, advanced once per frame by runFadeIn.
     */
    public static int fadeIndex;
    public static int[] fadeColors;
    public static int[] rayEnds;
    /**
     * Top-level screen: 1 startup, 2 menus, 3 game, 6 about, 7 help. dispatchState switches on it.
     */
    private static byte state;
    /**
     * Stage that the menu loader hands over to; setState resets it to -1.
     */
    private static byte nextStage;
    /**
     * Sub-screen within state, advanced by the state's run method.
     */
    private static byte stage;
    /**
     * Progress through the key sequence that checkKeySequence watches.
     */
    public int unlockStep = 0;
    private static Command blankCommand;
    private static Command leftPlaceholder;
    private static Command rightPlaceholder;
    private static Command selectCommand;
    private static Command backCommand;
    private static Command nextCommand;
    private static Command menuCommand;
    private static Command exitCommand;
    private static Command prevCommand;
    private static Command helpBackCommand;
    /**
     * Commands now shown on the left and right soft keys. setSoftKeys compares against them to
     * avoid re-adding.
     */
    private static Command shownLeftCommand;
    private static Command shownRightCommand;

    static {
        // Fill each 256-entry block with a single ARGB value, for drawRGB with a scan length of
        // 16.
        for (int i = 0; i < 256; i++) {
            whiteHalfAlpha[i] = -2130706433;
        }
        whiteHighAlpha = new int[256];
        for (int i = 0; i < 256; i++) {
            whiteHighAlpha[i] = -922746881;
        }
        // -1 here; the flash itself starts counting from 0 in runFadeIn.
        fadeIndex = -1;
        // One colour per ray layer, read by drawStarRays. runFadeIn sets the array to null after
        // the flash.
        fadeColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        rayEnds = new int[320];
        blankCommand = null;
        leftPlaceholder = null;
        rightPlaceholder = null;
        selectCommand = null;
        backCommand = null;
        // Only nextCommand is built here; createCommands builds the rest once string table 36 is
        // loaded and gives nextCommand its real label.
        nextCommand = new Command("Next", Command.SCREEN, 1);
        menuCommand = null;
        exitCommand = null;
        prevCommand = null;
        helpBackCommand = null;
        shownLeftCommand = null;
        shownRightCommand = null;
    }

    /**
     * Casts the loaded object. It is null for an entry that is not loaded, and a
     * ClassCastException for an entry of another type.
     */
    public static final byte[] getByteArray(int i) {
        return (byte[]) resources[i];
    }

    public static final Image getImage(int i) {
        return (Image) resources[i];
    }

    /**
     * String ids pack the resource index in the high 16 bits and the entry in the low 16 bits, so
     * 2359337 (0x240029) is entry 41 of resource 36. The table must be loaded.
     */
    public static final String getString(int i) {
        return ((String[]) resources[i >>> 16])[i & 0xFFFF];
    }

    // Returns the resource file that holds resource i
    private static final int findSlot(int i) {
        // Subtracts each file's entry count until i goes negative. For i = 15 that gives 1 after
        // file 0, 0 after file 1 and -3 after file 2, so entry 15 lives in file 2.
        int file = -1;
        do {
            file++;
        } while ((i -= fileCounters[file]) >= 0);
        return file;
    }

    /**
     * Big-endian base-128: each byte adds 7 bits, and a set top bit (a negative byte) means
     * another byte follows. The bytes 0x81 0x05 give 1·128 + 5 = 133. On a read error the value
     * read so far is returned.
     */
    private static final int readVarInt(DataInputStream dis) {
        byte part = 0;
        int value = 0;
        try {
            do {
                part = dis.readByte();
                value = value << 7 | part & 0x7F;
            } while (part < 0);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Number of bytes readVarInt uses for value: 133 needs 2 and 127 needs 1. 0 also counts as 1
     * byte.
     */
    private static final int varIntSize(int value) {
        int count = 0;
        do
            count++;
        while ((value >>>= 7) > 0);
        return count;
    }

    /**
     * Big-endian. It returns 4 so that callers can add the result to their position.
     */
    private static final int writeIntBytes(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value >>> 24);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset] = (byte) value;
        return 4;
    }

    /**
     * fileCounters[0..9] hold how many entries each packed file holds, and their sum is 54, the
     * size of resources. fileCounters[10..19] count pending loads per file, and
     * fileCounters[20..29] count pending drops.
     */
    public static final void init() {
        // loadState 1 is the idle value that retain and release test before they mark a load as
        // due.
        loadState = 1;
        resources = new Object[54];
        resourceFlags = new byte[54];
        fileCounters = new int[30];
        fileCounters[0] = 14;
        fileCounters[1] = 1;
        fileCounters[2] = 3;
        fileCounters[3] = 3;
        fileCounters[4] = 3;
        fileCounters[5] = 3;
        fileCounters[6] = 4;
        fileCounters[7] = 5;
        fileCounters[8] = 16;
        fileCounters[9] = 2;
    }

    /**
     * Bit 1 of resourceFlags means retained and bit 2 means loaded. Retaining an entry that is
     * still loaded cancels a pending drop instead of queueing a load. Moving loadState from 1 to 2
     * marks a load pass as due, and this happens only while idle.
     */
    public static final void retain(int i) {
        // There is one flag and no count, so a second retain does nothing and a single release
        // undoes any number of retains.
        if ((resourceFlags[i] & 1) == 0) {
            resourceFlags[i] |= 1;
            // findSlot picks the file whose pending-load or pending-drop counter this change
            // adjusts.
            int file = findSlot(i);
            if ((resourceFlags[i] & 2) == 0)
                fileCounters[file + 10]++;
            else
                fileCounters[file + 20]--;
            if (loadState == 1)
                loadState = 2;
        }
    }

    /**
     * Undoes retain: a loaded entry is queued for dropping, and an entry still waiting to load
     * leaves the load queue. On an entry that is not retained it does nothing, so an extra release
     * has no effect.
     */
    public static final void release(int i) {
        if ((resourceFlags[i] & 1) != 0) {
            resourceFlags[i] &= ~1;
            int file = findSlot(i);
            if ((resourceFlags[i] & 2) != 0)
                fileCounters[file + 20]++;
            else
                fileCounters[file + 10]--;
            if (loadState == 1)
                loadState = 2;
        }
    }

    /**
     * Applies the queued drops and loads. The first pass drops loaded entries whose retained bit
     * is clear. The second pass opens each file that has pending loads and reads it from the
     * start, keeping only entries that are retained and not yet loaded. With nothing queued, both
     * passes only walk the counters.
     */
    public static final void loadResources() {
        loadState = 3;

        int entry = 0;
        // Drops run before loads, so the memory of released entries can be reclaimed before new
        // ones are allocated.
        for (int file = 0; file < 10; file++) {
            int left = fileCounters[file];
            while (fileCounters[file + 20] > 0) {
                // Flags exactly 2 (loaded, not retained) mark an entry to drop. Counting stops once
                // this file's pending drops reach zero, and entry += left then skips the rest of
                // the file.
                if ((resourceFlags[entry] & 3) == 2) {
                    resources[entry] = null;
                    resourceFlags[entry] &= ~2;
                    fileCounters[file + 20]--;
                }
                left--;
                entry++;
            }
            entry += left;
        }

        // Asks for a collection so that the objects just dropped can be reclaimed before the read
        // pass.
        System.gc();

        loadState = 4;

        // entry and left change together inside the try, so after an exception entry += left still
        // lands on the first index of the next file.
        entry = 0;
        for (int file = 0; file < 10; file++) {
            int left = fileCounters[file];
            // Files with no pending loads are not opened.
            if (fileCounters[file + 10] > 0) {
                try {
                    // Asked through this class: java.lang.Object's own loader does not see the jar
                    // on a desktop JVM.
                    DataInputStream stream = new DataInputStream(CardGameCanvas.class.getResourceAsStream("/" + String.valueOf(file)));
                    // Reads records in order until this file's pending loads reach zero. Records
                    // after the last wanted one are never read.
                    while (fileCounters[file + 10] > 0) {
                        // Each record is a varint length followed by that many bytes, and the
                        // first of those bytes is the record type.
                        int length = readVarInt(stream);
                        // Flags exactly 1 (retained, not loaded) select the entry. Every other
                        // entry is skipped over by its length.
                        if ((resourceFlags[entry] & 3) == 1) {
                            int type = stream.readUnsignedByte();
                            int remaining = length - 1;
                            switch (type) {
                                // Types other than 3 and 5 are kept as raw bytes without the type
                                // byte; sound and table data are read this way.
                                default:
                                    byte data[] = new byte[remaining];
                                    stream.readFully(data);
                                    resources[entry] = data;
                                    break;
                                // String table: a varint count, then for each string a varint byte
                                // length and the bytes, decoded with the platform's default
                                // encoding.
                                case 3:
                                    int count = readVarInt(stream);
                                    String strings[] = new String[count];
                                    for (int n = 0; n < strings.length; n++) {
                                        int size = readVarInt(stream);
                                        byte chars[] = new byte[size];
                                        stream.readFully(chars);
                                        strings[n] = new String(chars);
                                    }

                                    resources[entry] = strings;
                                    break;
                                case 5:
                                    // Rebuild a PNG file from the packed image record
                                    int dataLength = readVarInt(stream);
                                    // remaining counts the record bytes still unread. Each field
                                    // read below subtracts its size, and dataLength adds room for
                                    // the fixed framing written here.
                                    remaining -= varIntSize(dataLength);
                                    byte png[] = new byte[remaining + dataLength];
                                    int pos = 0;
                                    // Fixed leading words of the rebuilt file. They are written as
                                    // stored and not read from the record.
                                    pos += writeIntBytes(png, pos, -1991225785);
                                    pos += writeIntBytes(png, pos, 218765834);
                                    pos += writeIntBytes(png, pos, 13);
                                    pos += writeIntBytes(png, pos, 1229472850);
                                    // Two varints follow, and each is widened to four bytes in the
                                    // output.
                                    int value = readVarInt(stream);
                                    pos += writeIntBytes(png, pos, value);
                                    remaining -= varIntSize(value);
                                    value = readVarInt(stream);
                                    pos += writeIntBytes(png, pos, value);
                                    remaining -= varIntSize(value);
                                    int format = stream.readUnsignedByte();
                                    remaining--;
                                    // The format byte packs three settings: a high nibble n writes
                                    // the byte 1 << n, non-zero low two bits write 3 (otherwise
                                    // 0), and bit 2 adds the fixed block further down.
                                    png[pos++] = (byte) (1 << (format >>> 4));
                                    value = format & 3;
                                    png[pos++] = (byte) (value != 0 ? 3 : 0);
                                    // The next three bytes stay zero from the array allocation.
                                    pos += 3;
                                    pos += writeIntBytes(png, pos, stream.readInt());
                                    remaining -= 4;
                                    // Low bits equal to 2 mean a colour table follows: a count
                                    // byte times 3, where a count of 0 means 256 entries (768
                                    // bytes), then one 16-bit entry per colour with three 4-bit
                                    // channels.
                                    if (value == 2) {
                                        value = stream.readUnsignedByte() * 3;
                                        remaining--;
                                        if (value == 0)
                                            value = 768;
                                        pos += writeIntBytes(png, pos, value);
                                        pos += writeIntBytes(png, pos, 1347179589);
                                        for (; value > 0; value -= 3) {
                                            int rgb = stream.readUnsignedShort();
                                            remaining -= 2;
                                            // Each 4-bit channel is scaled to 0..255: 15 gives 255
                                            // and 8 gives 136.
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
                                    // The four bytes subtracted here are the int read right after
                                    // the data, so remaining is now the exact data length.
                                    remaining -= 4;
                                    pos += writeIntBytes(png, pos, remaining);
                                    pos += writeIntBytes(png, pos, 1229209940);
                                    // The remaining bytes are copied through unchanged as the data
                                    // block.
                                    stream.readFully(png, pos, remaining);
                                    pos += remaining;
                                    pos += writeIntBytes(png, pos, stream.readInt());
                                    pos += writeIntBytes(png, pos, 0);
                                    pos += writeIntBytes(png, pos, 1229278788);
                                    pos += writeIntBytes(png, pos, -1371381630);
                                    // pos is the number of bytes written, so createImage decodes
                                    // only the filled part of the buffer.
                                    resources[entry] = Image.createImage(png, 0, pos);
                                    break;
                            }
                            // Marks the entry loaded and takes it off this file's count of pending
                            // loads.
                            resourceFlags[entry] |= 6;
                            fileCounters[file + 10]--;

                            // Yields after each entry so that the paint and sound threads can run
                            // during a long load.
                            System.gc();
                            Thread.yield();
                        } else {
                            // The type byte of a skipped record is still unread, so the full
                            // length is skipped.
                            stream.skip(length);
                        }
                        entry++;
                        left--;
                    }
                    stream.close();

                    System.gc();
                } catch (Exception e) {
                }
            }
            entry += left;
        }

        // Back to idle. A retain or release made later sets loadState to 2 again.
        loadState = 1;
    }

    /**
     * Builds a new queue and starts its playback thread. runFadeIn calls this again while loading,
     * after which sounds go to the new queue.
     */
    private final void initSound() {
        soundQueue = new PlayerQueue();
        currentPlayer = -1;
        soundQueue.startPlayback();
    }

    /**
     * Only the id reaches the queue. Calls with sound switched off and ids outside 0..11 are
     * dropped, and the queue itself keeps at most two waiting ids.
     */
    public final void queueSound(int sound, boolean loop, int volume) {
        if (!soundOn) return;

        if (sound < 0 || sound >= 12) return;

        // Effects are skipped for 150 ms after the last music start recorded in musicStartTime.
        if (System.currentTimeMillis() - musicStartTime >= 150L) {
            soundQueue.enqueue(sound);
        }
    }

    /**
     * Closes the current player if there is one and forgets it. A second call finds currentPlayer
     * at -1 and only resets musicStartTime.
     */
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

            // Pushes musicStartTime far into the past so the 450 ms and 150 ms checks do not hold
            // back the next sound.
            musicStartTime = -1000000L;
        } catch (Exception e) {
        }
    }

    /**
     * Called on the PlayerQueue thread with the queue locked. It maps the id to a resource, stops
     * the current music, then creates, realizes and starts a MIDI player over the resource bytes.
     * It returns false for an id with no resource, which keeps that id at the head of the queue
     * for another try.
     */
    public final boolean playMidi(int sound) {
        int resourceIndex;

        if ((resourceIndex = soundResource(sound)) == -1) {
            return false;
        }

        stopMusic();

        long now = System.currentTimeMillis();
        boolean sameTrack = false;

        try {
            try {
                if (currentPlayer >= 0 && currentPlayer < 12) {
                    if (now - musicStartTime < 450L) {
                        return false;
                    }

                    if (currentPlayer == sound) {
                        sameTrack = true;
                    }

                    if (sound >= 0 && sound < 12) {
                        synchronized (players) {
                            if (!sameTrack) {
                                if (players[currentPlayer] != null && players[currentPlayer].getState() != Player.CLOSED) {
                                    players[currentPlayer].close();
                                }

                                players[currentPlayer] = null;
                            }
                        }

                        currentPlayer = -1;
                    }
                }

                if (sound >= 0 && sound < 12) {
                    // The resource bytes must already be loaded; loadMusicResources retains all of
                    // them at startup. A missing entry ends in the catch below.
                    ByteArrayInputStream stream = new ByteArrayInputStream(getByteArray(resourceIndex));
                    stream.reset();

                    synchronized (players) {
                        if (!sameTrack) {
                            players[sound] = Manager.createPlayer(stream, "audio/midi");
                            // The queue listens to the player, but its playerUpdate ignores every
                            // event.
                            players[sound].addPlayerListener(soundQueue);

                            if (players[sound].getState() != Player.CLOSED) {
                                try {
                                    players[sound].realize();
                                } catch (MediaException e) {
                                }
                            }

                            // start is tried only when realize has moved the player past
                            // UNREALIZED.
                            if (players[sound].getState() != Player.UNREALIZED) {
                                try {
                                    players[sound].start();
                                } catch (MediaException e) {
                                }
                            }
                        } else if (players[sound] != null) {
                            if (players[sound].getState() == Player.STARTED) {
                                try {
                                    players[sound].stop();
                                } catch (MediaException e) {
                                }

                                try {
                                    players[sound].start();
                                } catch (MediaException e) {
                                }
                            }

                            if (players[sound].getState() == Player.PREFETCHED) {
                                try {
                                    players[sound].start();
                                } catch (MediaException e) {
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure clears the slot and returns true, so the queue drops the id
                // instead of trying again.
                synchronized (players) {
                    if (players[sound] != null) {
                        players[sound] = null;
                    }
                }

                return true;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        // The start time recorded here is what queueSound measures its 150 ms gap from.
        currentPlayer = sound;
        musicStartTime = now;

        return true;
    }

    /**
     * Retains every resource that soundResource can return (48, 41, 47, 45, 50, 46 and each
     * level's column 20 when positive) together with 49, and loads them all in one pass so that
     * playMidi can read them later.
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
     * the current level row; selectedLevel counts from 1.
     */
    private final int soundResource(int sound) {
        int resource = -1;
        switch (sound) {
            case 1:
                resource = 47;
                break;

            case 2:
                resource = 41;
                break;

            case 7:
                resource = 46;
                break;

            case 6:
                resource = 50;
                break;

            case 5:
                resource = 45;
                break;

            case 0:
                resource = 48;
                break;

            case 3:
                // Playing id 3 also releases resource 49; the drop happens at the next
                // loadResources.
                release(49);
                resource = levelData[selectedLevel - 1][20];
                break;

            case 4:
                resource = levelData[selectedLevel - 1][20];
                break;
        }

        return resource;
    }

    /**
     * Bit masks from keyMask of the keys held on the last frame and on this frame. currentKeys &
     * ~previousKeys gives the keys newly pressed this frame.
     */
    public static int previousKeys;
    public static int currentKeys;
    /**
     * Read index of the keyEvents ring. Setting it equal to keyWritePos discards every queued
     * event.
     */
    public static int keyReadPos;

    /**
     * Appends one event to the 16-slot ring with down in bit 31. A full ring (write index one
     * behind read) drops the event, so at most 15 wait. Masks 0 and 1 are refused, so keys that
     * keyMask does not know never enter.
     */
    public static final void pushKeyEvent(int mask, int down) {
        if (keyLockCount > 0) return;

        keyRepeatAccum = 0;
        if (keyWritePos == (keyReadPos - 1 & 0xf)) return;

        if (mask > 1 && mask < 0x1000000) {
            keyEvents[keyWritePos] = down << 31 | mask;
            keyWritePos = keyWritePos + 1 & 0xf;
            return;
        }
    }

    public static int keyWritePos;
    /**
     * Milliseconds a key has been held towards the next auto-repeat. Every event pushed resets it.
     */
    public static int keyRepeatAccum;
    /**
     * Frames left during which updateKeys ignores all input.
     */
    public static int keyLockCount;
    public static int[] keyEvents = new int[16];

    /**
     * updateKeys then discards input and clears both masks for that many frames.
     */
    public static final void setKeyLockCount(int frames) {
        keyLockCount = frames;
    }

    /**
     * Called once per frame from dispatchState with force true. It applies the queued events to
     * currentKeys and keeps the old mask in previousKeys. With force set, the first branch takes
     * every event in order, so the conflict branches run only for callers that pass false.
     */
    public static final void updateKeys(boolean force) {
        int flips = 0;
        boolean stop = false;

        boolean repeat = false;

        // While locked, the queue is discarded and both masks are cleared every frame.
        if (keyLockCount > 0) {
            keyLockCount--;
            keyReadPos = keyWritePos;
            currentKeys = 0;
            previousKeys = 0;
            keyRepeatAccum = 0;
            return;
        }

        // While any key is held, every 400 ms of frameDelta sets repeat. That makes previousKeys
        // the inverse of currentKeys so held keys read as newly pressed.
        if (currentKeys != 0) {
            keyRepeatAccum += frameDelta;
            for (; keyRepeatAccum >= 400; keyRepeatAccum -= 400)
                repeat = true;

        }

        // keyEvents is a 16-slot ring of key events; keyReadPos is the read position and
        // keyWritePos the write position. flips collects the bits to flip this frame. An event
        // whose keys are already flipped this frame waits, so a press and release in one frame
        // still show the key down for one frame.
        while (keyReadPos != keyWritePos && !stop) {
            int down = keyEvents[keyReadPos] >>> 31;
            int mask = keyEvents[keyReadPos] & 0x7fffffff;
            if ((flips & mask) == 0 || force) {
                // The bits flip only when they differ from the state the event asks for, so a
                // press of a key already down changes nothing.
                if (((currentKeys ^ flips) & mask) != (down != 1 ? 0 : mask)) {
                    flips ^= mask;
                }
                keyReadPos = keyReadPos + 1 & 0xf;
                continue;
            }
            // A press whose bits were already flipped this frame is applied only if those bits now
            // read as up.
            if (down == 1) {
                if (((currentKeys ^ flips) & mask) == 0) {
                    flips ^= mask;
                }
                keyReadPos = keyReadPos + 1 & 0xf;
                continue;
            }
            // A conflicting release looks for an identical later event. If there is one, this
            // event is redundant and is consumed; if not, processing stops and the release waits
            // for the next frame.
            int scan;
            for (scan = keyReadPos + 1 & 0xf; scan != keyWritePos && keyEvents[scan] != keyEvents[keyReadPos]; scan = scan + 1 & 0xf) ;
            if (scan == keyWritePos) {
                stop = true;
                continue;
            }
            keyReadPos = keyReadPos + 1 & 0xf;
        }
        previousKeys = currentKeys;
        currentKeys ^= flips;

        if (repeat) {
            previousKeys = ~currentKeys;
        }
    }

    /**
     * Maps key codes to single bits: '0'..'9' to 2..1024, '#' to 2048 and '*' to 4096, and the
     * codes -1..-7 to bits from 0x8000 up. Anything else gives 1, which pushKeyEvent refuses.
     * commandAction pushes 0x8000 and 0x10000 for the soft commands, so these read the same as
     * codes -7 and -6.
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

    /**
     * Raised by one on every updateTimers call. It drives blinking and the map arrows.
     */
    public static int blinkTick = 0;
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Set when drawLevelBackground repaints the table. updateState then redraws the money line
     * that the table covered.
     */
    private static boolean tableDrawn;

    /**
     * Little-endian 16 bits, unlike readInt.
     */
    public static final int readShort(byte[] data, int offset) {

        return (data[offset + 0] & 0xff) << 0 |
                (data[offset + 1] & 0xff) << 8;

    }

    /**
     * Big-endian, matching writeIntBytes and the layout that saveScores writes.
     */
    public static final int readInt(byte[] buf, int pos) {
        return ((buf[pos + 0] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16)
                | ((buf[pos + 2] & 0xff) << 8) | ((buf[pos + 3] & 0xff) << 0);
    }

    /**
     * Counts '|' separators.
     */
    private final int countPipes(String text) {
        int count = 0;
        // Counts bytes, so a label with two '|' has three lines; drawLabel sizes its bubble from
        // this count.
        byte[] bytes = text.getBytes();

        for (int i = 0; i < bytes.length; i++) {

            if (bytes[i] == '|')

                count++;
        }
        return count;

    }

    /**
     * Tokenizer over '|' that keeps its cursor in the shared statics tokenEnd and tokenStart.
     * Setting tokenEnd to 0 starts a new string, so two strings must not be split at the same
     * time. For example "a||b" gives "a", "", "b", then null, and a trailing '|' gives a final "".
     */
    private final String nextToken(String text) {
        // A reset cursor starts the scan at the first byte of text.
        if (tokenEnd == 0) tokenStart = 0;


        if (tokenStart == -1) {
            return null;
        }


        boolean found = false;
        byte[] bytes = text.getBytes();
        tokenEnd = tokenStart;
        while (tokenEnd < bytes.length) {
            if (bytes[tokenEnd] == '|') {
                found = true;
                break;
            }
            tokenEnd++;
        }

        String token;
        if (found) {
            // An empty piece also moves tokenEnd past its separator. Otherwise a leading '|' would
            // leave tokenEnd at 0, and the next call would restart at the beginning.
            if (tokenEnd - tokenStart == 0) {
                token = "";
                tokenStart = tokenEnd + 1;
                tokenEnd++;
            } else {
                token = text.substring(tokenStart, tokenEnd);
                tokenStart = tokenEnd + 1;
            }
        } else {
            // For non-empty text, tokenEnd now equals its length, so later calls see tokenStart -1
            // and return null until tokenEnd is set to 0 again.
            token = text.substring(tokenStart, bytes.length);
            tokenStart = -1;
        }


        return token;
    }

    private final int measureMaxWidth(final String text) {
        // Return the largest measured width among the
        // fragments delimited by '|'
        String s;
        // Resetting tokenEnd starts the tokenizer on this text. measureText does not touch the
        // cursor, so the loop is not disturbed.
        tokenEnd = 0;
        int lineWidth;
        int maxWidth = 0;
        while ((s = nextToken(text)) != null) {
            if ((lineWidth = measureText(s)) > maxWidth)
                maxWidth = lineWidth;
        }
        return maxWidth;
    }

    /**
     * Draws each '|' piece centred at x, lineHeight + 1 pixels apart, and returns the number of
     * lines. 'a|b' at y 10 with lineHeight 7 draws at y 10 and 18.
     */
    private final int drawCenteredLines(final String text,
                                        final int x,
                                        int y,
                                        int color) {
        String s;
        int lines = 0;
        tokenEnd = 0;
        while ((s = nextToken(text)) != null) {
            drawCenteredText(s,
                    x,
                    y,
                    color);
            // Later lines are drawn with the colour left in activeColor by the previous draw, not
            // the colour passed in.
            color = activeColor;
            y += lineHeight + 1;
            lines++;
        }

        return lines;
    }

    /**
     * elapsedTime parked while the in-game menu covers the table; updateState restores it.
     */
    private static int savedElapsedTime;
    /**
     * Column 14 of the level. It raises her money cap, the size of her loans, and the step at
     * which the player's money buys layers.
     */
    private static int stackBonus;
    /**
     * Hands played in this game. It is stored in the save, and blackjack shows its hint for the
     * first 20.
     */
    private static int handsPlayed;
    private static Command okCommand;
    
    /**
     * Colour codes in s are measured as zero width, so a '_1' prefix does not move the centre.
     */
    public final int drawCenteredText(final String s, final int x, final int y, final int color) {
        final int width;
        // x is the centre, and the full width is returned.
        this.drawText(s, x - ((width = this.measureText(s)) >> 1), y, color);
        return width;
    }
    
    /**
     * Only two font images exist: colour 0 uses the first and every other colour the second. The
     * cached activeColor skips the swap when nothing changes. A swap replaces sheet 2's image for
     * all text drawn afterwards.
     */
    private final void setTextColor(final int color) {
        if (CardGameCanvas.activeColor == color) {
            return;
        }
        if ((CardGameCanvas.activeColor = color) == 0) {
            SpriteSheet.setImage(2, CardGameCanvas.fontColorImages[0]);
        }
        else {
            SpriteSheet.setImage(2, CardGameCanvas.fontColorImages[1]);
        }
    }
    
    /**
     * Draws s with glyphs of sheet 2 starting at (x, y). A '_' at the very end stops drawing. The
     * colour set by the last code stays in activeColor after the call, which drawCenteredLines
     * relies on.
     */
    public final void drawText(final String s, final int x, final int y, final int color) {
        int dx = 0;
        int dy = 0;
        this.setTextColor(color);
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] < 128) {
                if (bytes[i] == '_') {
                    // '_' followed by a digit selects the text colour
                    if (++i >= bytes.length) {
                        return;
                    }
                    // Any byte other than '1' or '2' after '_' selects colour 0, so '_0' returns
                    // to the default.
                    switch (bytes[i]) {
                        case '1': {
                            this.setTextColor(1);
                            break;
                        }
                        case '2': {
                            this.setTextColor(2);
                            break;
                        }
                        default: {
                            this.setTextColor(0);
                            break;
                        }
                    }
                }
                else if (bytes[i] == '|') {
                    // '|' starts a new line
                    dx = 0;
                    dy += CardGameCanvas.lineHeight;
                }
                else {
                    final byte glyph;
                    // Glyph 99 marks a character with no image, which advances by spaceWidth
                    // like a space.
                    if ((glyph = CardGameCanvas.glyphIndex[bytes[i] & 0xFF]) != 99) {
                        SpriteSheet.draw(2, glyph, x + dx, y + dy, 0, this.gfx);
                        // The advance is the frame width plus charSpacing, which may be negative;
                        // the money line uses -1.
                        dx = dx + SpriteSheet.frameWidth(2, glyph) + CardGameCanvas.charSpacing;
                    }
                    else {
                        dx += CardGameCanvas.spaceWidth;
                    }
                }
            }
        }
    }
    
    /**
     * Width that drawText would use for one line. Colour codes count as zero, and '|' gets no
     * special case here, so callers measure one line at a time.
     */
    private final int measureText(final String s) {
        int width = 0;
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] == '_') {
                ++i;
            }
            else {
                final byte glyph;
                if ((glyph = CardGameCanvas.glyphIndex[bytes[i] & 0xFF]) != 99) {
                    width = width + SpriteSheet.frameWidth(2, glyph) + CardGameCanvas.charSpacing;
                }
                else {
                    width += CardGameCanvas.spaceWidth;
                }
            }
        }
        return width;
    }
    
    private final void setTextStyle(final int charSpacing, final int spaceWidth, final int lineHeight) {
        CardGameCanvas.charSpacing = (byte)charSpacing;
        CardGameCanvas.spaceWidth = (byte)spaceWidth;
        CardGameCanvas.lineHeight = (byte)lineHeight;
    }
    
    /**
     * Default metrics: no extra spacing, 1 px spaces, 7 px lines. Methods that change them call
     * this afterwards.
     */
    private final void resetTextStyle() {
        CardGameCanvas.charSpacing = 0;
        CardGameCanvas.spaceWidth = 1;
        CardGameCanvas.lineHeight = 7;
    }
    
    // Draws one line justified to the given width by spreading the spare pixels over the gaps.
    private final void drawJustifiedLine(final String s, int x, final int y, final int boxWidth, final int textWidth, int wordCount) {
        // Text that is already as wide as the box, or a single word with no gap to widen, is drawn
        // without stretching.
        if (boxWidth <= textWidth || wordCount < 2) {
            this.drawText(s, x, y, CardGameCanvas.activeColor);
            return;
        }
        --wordCount;
        int wordStart = 0;
        // Spare pixels are spread over wordCount - 1 gaps, with the remainder added one pixel per
        // gap from the left. For a box of 100, a natural width of 90 and 4 words, each gap is
        // spaceWidth + 3 and the first gap is one pixel wider. The line ends at boxWidth when
        // textWidth holds one spaceWidth per gap, as drawParagraphs passes it.
        final int gap = CardGameCanvas.spaceWidth + (boxWidth - textWidth) / wordCount;
        int extra = (boxWidth - textWidth) % wordCount;
        final int length = s.length();
        int index;
        // Each word is drawn at x, and the next word starts after that word's width and one gap.
        // Runs of spaces between words are skipped, so several spaces still make a single gap.
        while ((index = s.indexOf(' ', wordStart)) != -1) {
            final String substring = s.substring(wordStart, index);
            this.drawText(substring, x, y, CardGameCanvas.activeColor);
            final int advance = this.measureText(substring) + gap;
            x += advance + (extra-- > 0 ? 1 : 0);
            wordStart = index;
            while (++wordStart < length && s.charAt(wordStart) == ' ') {}
        }
        this.drawText(s.substring(wordStart), x, y, CardGameCanvas.activeColor);
    }
    
    // Draws '#'-separated paragraphs word-wrapped into the box, skipping the first skipLines lines.
    private final boolean drawParagraphs(final String s, final int x, final int y, final int width, final int height, final int skipLines) {
        // The appended '#' flushes the last paragraph and ensures every space has a following
        // byte, which the wrap step reads at i + 1.
        final byte[] bytes = new StringBuffer().append(s).append('#').toString().getBytes();
        // lastSpace is the byte ending the last finished word, lineWidth the width of the finished
        // words on this line including the spaces between them, wordWidth the width of the word
        // being read, and lineStart the index where the current line begins.
        int lastSpace = -1;
        int lineWidth = 0;
        int wordWidth = 0;
        int lineStart = 0;
        int lineCount = 0;
        int wordCount = 0;
        int lineY = y;
        boolean fitted = true;
        for (int i = 0; i < bytes.length; ++i) {
            // '#' ends a paragraph. If the word in progress does not fit, the line before it is
            // drawn justified first. The paragraph's last line is drawn plain, left-aligned, and
            // the next paragraph starts on a new line.
            if (bytes[i] == '#') {
                final int lineEnd = lastSpace < 0 ? i : lastSpace;
                if (lineWidth + CardGameCanvas.spaceWidth + wordWidth > width) {
                    // Returns false as soon as a visible line would start below y + height - 7.
                    // Lines skipped by skipLines use no height. fitted is never cleared, so true
                    // means everything fit.
                    if (lineY > y + height - 7) {
                        return false;
                    }
                    if (lineCount >= skipLines) {
                        this.drawJustifiedLine(s.substring(lineStart, lineEnd), x, lineY, width, lineWidth, wordCount);
                        lineY += 8;
                    }
                    ++lineCount;
                    lineStart = lineEnd + 1;
                }
                if (lineY > y + height - 7) {
                    return false;
                }
                if (lineCount >= skipLines) {
                    this.drawText(s.substring(lineStart, i), x, lineY, CardGameCanvas.activeColor);
                    lineY += 8;
                }
                ++lineCount;
                lineStart = i + 1;
                lastSpace = -1;
                lineWidth = 0;
                wordWidth = 0;
                wordCount = 0;
            }
            else if (bytes[i] == '_') {
                // Colour codes add no width. The text that is drawn still contains them, so
                // colours still apply.
                ++i;
            }
            else {
                final byte glyph;
                // Any byte without a glyph ends a word in the branches below.
                if ((glyph = CardGameCanvas.glyphIndex[bytes[i] & 0xFF]) != 99) {
                    wordWidth += SpriteSheet.frameWidth(2, glyph) + CardGameCanvas.charSpacing;
                }
                else if (lastSpace + 1 == i) {
                    ++lastSpace;
                }
                else if (lineWidth + CardGameCanvas.spaceWidth + wordWidth > width) {
                    // No break on this line yet means the word alone is too wide, so the scan
                    // jumps to the next space and breaks there.
                    if (lastSpace < 0) {
                        for (; bytes[i] != ' ' && i < bytes.length; ++i) {}
                        if (i >= bytes.length) {
                            continue;
                        }
                        lastSpace = i;
                    }
                    if (lineY > y + height - 7) {
                        return false;
                    }
                    if (lineCount >= skipLines) {
                        this.drawJustifiedLine(s.substring(lineStart, lastSpace), x, lineY, width, lineWidth, wordCount);
                        lineY += 8;
                    }
                    ++lineCount;
                    lineStart = lastSpace + 1;
                    // The new line already holds the overflowing word. When a space follows, that
                    // space counts the word again and adds a spaceWidth, so both values are set
                    // one short here to come out right.
                    wordCount = ((bytes[i + 1] == ' ') ? 0 : 1);
                    lastSpace = -1;
                    lineWidth = wordWidth - ((bytes[i + 1] != ' ') ? 0 : CardGameCanvas.spaceWidth);
                    wordWidth = 0;
                }
                else {
                    // The word fits: it joins the line, with one spaceWidth before it unless it is
                    // the line's first word.
                    lastSpace = i;
                    lineWidth += ((lineWidth != 0) ? CardGameCanvas.spaceWidth : 0) + wordWidth;
                    wordWidth = 0;
                    ++wordCount;
                }
            }
        }
        return fitted;
    }
    
    /**
     * Runs only while the first font image is missing. It loads sheet 2's frame data from resource
     * 2 and the two colour images 32 and 33, then releases all three; the Image objects survive in
     * fontColorImages after their entries are dropped.
     */
    private final void loadFont() {
        if (CardGameCanvas.fontColorImages[0] == null) {
            retain(2);
            retain(32);
            loadResources();
            CardGameCanvas.fontColorImages[0] = getImage(32);
            SpriteSheet.load(getByteArray(2), -1);
            release(32);
            release(2);
            retain(33);
            loadResources();
            CardGameCanvas.fontColorImages[1] = getImage(33);
            release(33);
            this.resetTextStyle();
        }
    }
    
    // Inserts '|' line breaks so that no line is wider than maxWidth.
    public final String wrapText(final String s, final int maxWidth) {
        // The appended space sends the last word through the width check as well.
        final byte[] bytes = new StringBuffer().append(s).append(" ").toString().getBytes();
        int lastSpace = -1;
        int lineWidth = 0;
        int wordWidth = 0;
        // Works on a byte copy and turns a chosen space into '|', so the result keeps the input's
        // length plus the appended space. A word wider than maxWidth on its own is not split; the
        // break goes at the first space after it.
        for (int i = 0; i < bytes.length; ++i) {
            // An existing '|' starts a fresh line width.
            if (bytes[i] == '|') {
                wordWidth = (lineWidth = 0);
                lastSpace = -1;
            }
            else if (bytes[i] == '_') {
                ++i;
            }
            else {
                final byte glyph;
                if ((glyph = CardGameCanvas.glyphIndex[bytes[i] & 0xFF]) != 99) {
                    wordWidth += SpriteSheet.frameWidth(2, glyph) + CardGameCanvas.charSpacing;
                }
                else if (lastSpace + 1 == i) {
                    ++lastSpace;
                }
                else if (lineWidth + CardGameCanvas.spaceWidth + wordWidth > maxWidth) {
                    if (lastSpace < 0) {
                        for (; bytes[i] != ' ' && i < bytes.length; ++i) {}
                        if (i >= bytes.length) {
                            continue;
                        }
                        lastSpace = i;
                    }
                    bytes[lastSpace] = '|';
                    lastSpace = -1;
                    lineWidth = CardGameCanvas.spaceWidth + wordWidth;
                    wordWidth = 0;
                }
                else {
                    lastSpace = i;
                    lineWidth += CardGameCanvas.spaceWidth + wordWidth;
                    wordWidth = 0;
                }
            }
        }
        return new String(bytes);
    }
    
    /**
     * A label over 15 characters without '|' gets one break at the first space at or after half
     * its length minus 3. 'Dealer wins the hand' (20 characters) searches from 7 and becomes
     * 'Dealer wins|the hand'.
     */
    public final String splitLongLabel(final String s) {
        final int length = s.length();
        if (s.indexOf('|') == -1 && length > 15) {
            final int index;
            if ((index = s.indexOf(' ', length / 2 - 3)) == -1) {
                return s;
            }
            return new StringBuffer().append(s.substring(0, index)).append("|").append(s.substring(index + 1)).toString();
        }
        return s;
    }
    
    /**
     * Puts cards 0..51 in order. drawCard picks at random, so no shuffle is needed.
     */
    private final void initDeck() {
        cardsLeft = 52;
        for (int i = cardsLeft - 1; i >= 0; --i) {
            deck[i] = (byte)i;
        }
    }
    
    /**
     * Picks a random undrawn card and moves the last undrawn card into its slot, so the first
     * cardsLeft entries stay undrawn. Needs at least one card left.
     */
    private final int drawCard() {
        final int slot = Math.abs(CardGameCanvas.random.nextInt()) % cardsLeft;
        final byte card = deck[slot];
        if (slot < cardsLeft - 1) {
            deck[slot] = deck[cardsLeft - 1];
        }
        --cardsLeft;
        return card;
    }
    
    /**
     * Ranks 0..12. handTotal values rank r at r + 2 with 12 as the ace, and rankDeucesWild treats
     * rank 0 as wild.
     */
    private final int rankOf(final int card) {
        return card % 13;
    }
    
    private final int suitOf(final int card) {
        return card / 13;
    }
    
    /**
     * Bubble sort, ascending by rank. Cards of equal rank keep their order, since only a strictly
     * greater rank is swapped.
     */
    private final void sortByRank(final int[] cards) {
        int swapped = 1;
        while (swapped != 0) {
            swapped = 0;
            for (int i = 0; i < cards.length - 1; ++i) {
                if (this.rankOf(cards[i]) - this.rankOf(cards[i + 1]) > 0) {
                    final int card = cards[i];
                    cards[i] = cards[i + 1];
                    cards[i + 1] = card;
                    swapped = 1;
                }
            }
        }
    }
    
    /**
     * Scores the first five cards as class * 1,000,000 plus a tie-break, so a higher score is
     * better. It fills rankCounts (cards per rank), suitCounts (cards per suit), lowestRank and
     * highestRank, which the kicker and discard helpers read afterwards.
     */
    private final int rankHand(final int[] cards) {
        int flush = 0;
        int straight = 1;
        int trips = 0;
        int quads = 0;
        int quadsRank = 0;
        int tripsRank = 0;
        int pairCount = 0;
        final int[] pairRanks = { 0, 0 };
        CardGameCanvas.lowestRank = 100;
        CardGameCanvas.highestRank = 0;
        for (int i = 0; i < 13; ++i) {
            CardGameCanvas.rankCounts[i] = 0;
        }
        for (int j = 0; j < 4; ++j) {
            CardGameCanvas.suitCounts[j] = 0;
        }
        for (int k = 0; k < 5; ++k) {
            final int cardRank = this.rankOf(cards[k]);
            final int cardSuit = this.suitOf(cards[k]);
            ++CardGameCanvas.rankCounts[cardRank];
            ++CardGameCanvas.suitCounts[cardSuit];
            if (cardRank < CardGameCanvas.lowestRank) {
                CardGameCanvas.lowestRank = (byte)cardRank;
            }
            if (cardRank > CardGameCanvas.highestRank) {
                CardGameCanvas.highestRank = (byte)cardRank;
            }
        }
        // Rank of the last single seen while checking for a straight; -1 until the first one.
        int lastSingle = -1;
        for (int suit = 0; suit < 4; ++suit) {
            if (CardGameCanvas.suitCounts[suit] == 5) {
                flush = 1;
            }
        }
        for (int rank = 0; rank < 13; ++rank) {
            switch (CardGameCanvas.rankCounts[rank]) {
                case 4: {
                    straight = 0;
                    quads = 1;
                    quadsRank = rank;
                    continue;
                }
                case 3: {
                    straight = 0;
                    trips = 1;
                    tripsRank = rank;
                    continue;
                }
                case 2: {
                    straight = 0;
                    pairRanks[pairCount] = rank;
                    ++pairCount;
                    continue;
                }
                case 1: {
                    // A straight needs five singles in consecutive ranks. Any repeated rank or gap
                    // clears straight.
                    if ((lastSingle == -1 && straight != 0) || rank == lastSingle + 1) {
                        lastSingle = rank;
                        continue;
                    }
                    straight = 0;
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        if (straight != 0 && flush != 0) {
            // A straight flush ending at rank 12 scores a flat 9,000,000; other straight flushes
            // add their highest rank.
            if (CardGameCanvas.highestRank == 12) {
                return 9000000;
            }
            return 8000000 + CardGameCanvas.highestRank;
        }
        else {
            if (quads != 0) {
                return 7000000 + quadsRank;
            }
            // Trips together with one pair is the full-house class.
            if (trips != 0 && pairCount == 1) {
                return 6000000 + tripsRank;
            }
            if (flush != 0) {
                // Flushes and high-card hands break ties with encodeHand, where the last card
                // weighs most. On a hand sorted ascending, the highest card therefore decides
                // first.
                return 5000000 + this.encodeHand(cards);
            }
            if (straight != 0) {
                return 4000000 + CardGameCanvas.highestRank;
            }
            if (trips != 0) {
                return 3000000 + tripsRank;
            }
            // Higher pair times 13 plus lower pair: pairs of rank 9 and 3 give 2,000,000 + 117 + 3
            // = 2,000,120. The fifth card does not count.
            if (pairCount == 2) {
                if (pairRanks[0] > pairRanks[1]) {
                    return 2000000 + pairRanks[0] * 13 + pairRanks[1];
                }
                return 2000000 + pairRanks[1] * 13 + pairRanks[0];
            }
            else {
                if (pairCount == 1) {
                    // One pair: the pair rank is the top digit and the other three cards follow.
                    return 1000000 + this.encodeHandExcluding(cards, pairRanks[0]);
                }
                return this.encodeHand(cards);
            }
        }
    }
    
    // Like rankHand, but cards of rank 0 act as wild cards.
    private final int rankDeucesWild(final int[] cards) {
        int flush = 0;
        int straight = 1;
        int fiveOfAKind = 0;
        int quads = 0;
        int trips = 0;
        int pairCount = 0;
        final int[] pairRanks = { 0, 0 };
        CardGameCanvas.lowestRank = 100;
        CardGameCanvas.highestRank = 0;
        for (int i = 0; i < 13; ++i) {
            CardGameCanvas.rankCounts[i] = 0;
        }
        for (int j = 0; j < 4; ++j) {
            CardGameCanvas.suitCounts[j] = 0;
        }
        for (int k = 0; k < 5; ++k) {
            final int cardRank = this.rankOf(cards[k]);
            final int cardSuit = this.suitOf(cards[k]);
            ++CardGameCanvas.rankCounts[cardRank];
            // Wild cards add only to rankCounts[0]. They are left out of the suit counts and of
            // lowestRank and highestRank.
            if (cardRank > 0) {
                ++CardGameCanvas.suitCounts[cardSuit];
                if (cardRank < CardGameCanvas.lowestRank) {
                    CardGameCanvas.lowestRank = (byte)cardRank;
                }
                if (cardRank > CardGameCanvas.highestRank) {
                    CardGameCanvas.highestRank = (byte)cardRank;
                }
            }
        }
        int lastSingle = -1;
        // wilds is the number of wild cards. The loop starts at rank 1, so wilds never count as
        // natural ranks.
        final byte wilds = CardGameCanvas.rankCounts[0];
        int gaps = 0;
        for (int rank = 1; rank < 13; ++rank) {
            switch (CardGameCanvas.rankCounts[rank]) {
                case 1: {
                    if ((lastSingle == -1 && straight != 0) || rank == lastSingle + 1) {
                        lastSingle = rank;
                        continue;
                    }
                    // Gaps between singles add up. The straight holds while the wilds can
                    // fill them, for example ranks 3, 4, 6 and 7 plus one wild.
                    if ((gaps += rank - (lastSingle + 1)) > wilds) {
                        straight = 0;
                        continue;
                    }
                    lastSingle = rank;
                    continue;
                }
                case 2: {
                    straight = 0;
                    pairRanks[pairCount] = rank;
                    ++pairCount;
                    continue;
                }
                case 3: {
                    straight = 0;
                    trips = 1;
                    continue;
                }
                case 4: {
                    straight = 0;
                    quads = 1;
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        for (int suit = 0; suit < 4; ++suit) {
            // A flush needs all natural cards in one suit; the wilds make up the rest of the five.
            if (CardGameCanvas.suitCounts[suit] == 5 || CardGameCanvas.suitCounts[suit] + wilds == 5) {
                flush = 1;
            }
        }
        // Wilds join the largest group. Group size plus wilds gives 3 for trips, 4 for quads and 5
        // for five of a kind. A trip built from a pair uses up that pair, so two pair plus one wild
        // scores as a full house. One wild with no pair gives 2 and adds nothing.
        if (wilds > 0) {
            int groupSize = 1;
            if (quads != 0) {
                groupSize = 4;
            }
            else if (trips != 0) {
                groupSize = 3;
            }
            else if (pairCount > 0) {
                groupSize = 2;
            }
            switch (groupSize + wilds) {
                case 3: {
                    trips = 1;
                    if (pairCount > 0) {
                        --pairCount;
                    }
                    break;
                }
                case 4: {
                    quads = 1;
                    break;
                }
                case 5: {
                    fiveOfAKind = 1;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Results are flat class values with no tie-break, which evaluatePokerHand's switch relies
        // on. A natural royal flush beats four wilds, which beat a straight flush reaching rank 12
        // or starting at 8, which beats five of a kind.
        if (straight != 0 && flush != 0 && CardGameCanvas.highestRank == 12 && wilds == 0) {
            return 9000000;
        }
        if (wilds == 4) {
            return 8750000;
        }
        if (straight != 0 && flush != 0 && (CardGameCanvas.highestRank == 12 || CardGameCanvas.lowestRank == 8)) {
            return 8500000;
        }
        if (fiveOfAKind != 0) {
            return 8250000;
        }
        if (straight != 0 && flush != 0) {
            return 8000000;
        }
        if (quads != 0) {
            return 7000000;
        }
        if (trips != 0 && pairCount == 1) {
            return 6000000;
        }
        if (flush != 0) {
            return 5000000;
        }
        if (straight != 0) {
            return 4000000;
        }
        if (trips != 0) {
            return 3000000;
        }
        if (pairCount == 2) {
            return 2000000;
        }
        // A single pair scores 0, like a high card, so it pays nothing in evaluatePokerHand.
        return 0;
    }
    
    /**
     * Reads suitCounts from the last ranked hand. With four cards of one suit, it returns the index
     * of the fifth card; otherwise it returns -1.
     */
    private final int flushDiscardIndex(final int[] cards) {
        for (int i = 0; i < 4; ++i) {
            if (CardGameCanvas.suitCounts[i] == 4) {
                for (int j = 0; j < 5; ++j) {
                    if (this.suitOf(cards[j]) != i) {
                        return j;
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Indexes of the three cards outside the first rank held exactly twice; with two pairs, the
     * cards of the second pair count as kickers. Called for one-pair hands, where exactly three
     * indexes are filled.
     */
    private final int[] pairKickers(final int[] cards) {
        final int[] kickers = new int[3];
        int pairRank = -1;
        int count = 0;
        for (int i = 0; i < 13; ++i) {
            if (CardGameCanvas.rankCounts[i] == 2) {
                pairRank = i;
                break;
            }
        }
        for (int j = 0; j < 5; ++j) {
            if (this.rankOf(cards[j]) != pairRank) {
                kickers[count] = j;
                ++count;
            }
        }
        return kickers;
    }
    
    /**
     * Indexes of the two cards outside the rank held three times. Called for three-of-a-kind
     * hands, where exactly two are filled.
     */
    private final int[] tripKickers(final int[] cards) {
        final int[] kickers = new int[2];
        int tripsRank = -1;
        int count = 0;
        for (int i = 0; i < 13; ++i) {
            if (CardGameCanvas.rankCounts[i] == 3) {
                tripsRank = i;
                break;
            }
        }
        for (int j = 0; j < 5; ++j) {
            if (this.rankOf(cards[j]) != tripsRank) {
                kickers[count] = j;
                ++count;
            }
        }
        return kickers;
    }
    
    /**
     * Index of a card of the lowest rank held once. For two pair that is the fifth card. Returns 0
     * when no single exists.
     */
    private final int singleIndex(final int[] cards) {
        int singleRank = -1;
        for (int i = 0; i < 13; ++i) {
            if (CardGameCanvas.rankCounts[i] == 1) {
                singleRank = i;
                break;
            }
        }
        for (int j = 0; j < 5; ++j) {
            if (this.rankOf(cards[j]) == singleRank) {
                return j;
            }
        }
        return 0;
    }
    
    /**
     * Reads rankCounts from the last ranked hand. It returns the index of the card to drop to keep
     * four consecutive ranks. It returns -1 when there is no such run, or when the run starts at
     * rank 0 or ends at rank 12.
     */
    private final int straightDiscardIndex(final int[] cards) {
        int runStart = -1;
        int runEnd = -1;
        int runLength = 0;
        int restarted = 0;
        int paired = 0;
        int dropRank = -1;
        // Walks the ranks upward, building one run. A lone first rank may be dropped once to
        // restart the run. A second gap is allowed only after a run of four and marks that rank
        // for dropping, and a paired rank marks its duplicate.
        for (int i = 0; i < 13; ++i) {
            if (runEnd == -1) {
                if (CardGameCanvas.rankCounts[i] > 0) {
                    if (CardGameCanvas.rankCounts[i] > 1) {
                        paired = 1;
                        dropRank = i;
                    }
                    runStart = i;
                    runEnd = i;
                    ++runLength;
                }
            }
            else if (CardGameCanvas.rankCounts[i] > 0) {
                if (CardGameCanvas.rankCounts[i] > 1) {
                    paired = 1;
                    dropRank = i;
                }
                if (i == runEnd + 1) {
                    runEnd = i;
                    ++runLength;
                }
                else if (runLength == 1 && restarted == 0) {
                    dropRank = runEnd;
                    restarted = 1;
                    runStart = i;
                    runEnd = i;
                }
                else {
                    if (runLength != 4) {
                        dropRank = -1;
                        break;
                    }
                    dropRank = i;
                }
            }
        }
        if (dropRank == -1 && (paired == 0 || runLength != 4)) {
            return dropRank;
        }
        if (runLength == 4 && runStart != 0 && runEnd != 12) {
            for (int j = 0; j < 5; ++j) {
                if (this.rankOf(cards[j]) == dropRank) {
                    return j;
                }
            }
            return dropRank;
        }
        return -1;
    }
    
    /**
     * Reads rankCounts from the last ranked hand. When ranks 0 to 3 or 9 to 12 are all held, it
     * picks the card outside them or a duplicate. Otherwise it picks the lowest card, or returns
     * -1 when two ranks are missing before four distinct ranks are seen.
     */
    private final int discardIndex(final int[] cards) {
        if (CardGameCanvas.rankCounts[0] != 0 && CardGameCanvas.rankCounts[1] != 0 && CardGameCanvas.rankCounts[2] != 0 && CardGameCanvas.rankCounts[3] != 0) {
            for (int i = 0; i < 5; ++i) {
                if (this.rankOf(cards[i]) > 3) {
                    return i;
                }
            }
            for (int j = 0; j < 4; ++j) {
                if (CardGameCanvas.rankCounts[j] > 1) {
                    for (int k = 0; k < 5; ++k) {
                        if (this.rankOf(cards[k]) == j) {
                            return k;
                        }
                    }
                }
            }
        }
        else if (CardGameCanvas.rankCounts[9] != 0 && CardGameCanvas.rankCounts[10] != 0 && CardGameCanvas.rankCounts[11] != 0 && CardGameCanvas.rankCounts[12] != 0) {
            for (int index = 0; index < 5; ++index) {
                if (this.rankOf(cards[index]) < 9) {
                    return index;
                }
            }
            for (int rank = 9; rank < 13; ++rank) {
                if (CardGameCanvas.rankCounts[rank] > 1) {
                    for (int index = 0; index < 5; ++index) {
                        if (this.rankOf(cards[index]) == rank) {
                            return index;
                        }
                    }
                }
            }
        }
        else {
            int firstRank = -1;
            int gaps = 0;
            int distinct = 0;
            int started = 0;
            for (int rank = 0; rank < 13; ++rank) {
                if (CardGameCanvas.rankCounts[rank] > 0) {
                    if (started == 0) {
                        firstRank = rank;
                    }
                    ++distinct;
                    started = 1;
                }
                else if (started != 0 && ++gaps > 1 && distinct < 4) {
                    return -1;
                }
            }
            for (int index = 0; index < 5; ++index) {
                if (this.rankOf(cards[index]) == firstRank) {
                    return index;
                }
            }
        }
        return -1;
    }
    
    /**
     * Replaces one card of the hand with a new draw from the deck.
     */
    private final void dealCard(final int[] cards, final int slot) {
        cards[slot] = this.drawCard();
    }
    
    /**
     * Clears the per-round bidding plan. Only round state 9, the first betting round, also forces a
     * fresh bluff roll.
     */
    private final void resetRound(final int roundState) {
        if (roundState == 9) {
            CardGameCanvas.bluffRoll = -1;
        }
        CardGameCanvas.handEvaluated = false;
        CardGameCanvas.raiseLimit = 0;
        CardGameCanvas.raiseCount = 0;
    }
    
    // Picks the opponent's next bet: a stake of 10, 25, 50 or 100, 0 to check, or a negative value.
    private final int chooseBet(final int[] hand, final int score, final boolean firstRound, final int money, final int bet, int owed) {
        // owed is what she must add to match the player. A negative difference counts as nothing
        // owed.
        if (owed < 0) {
            owed = 0;
        }
        // Column 17 gives profile, and half of it gives halfProfile. Both are raised to at least 1.
        int profile = CardGameCanvas.levelData[CardGameCanvas.levelIndex][17];
        int halfProfile = CardGameCanvas.levelData[CardGameCanvas.levelIndex][17] >> 1;
        if (profile == 0) {
            profile = 1;
        }
        if (halfProfile == 0) {
            halfProfile = 1;
        }
        // The bidding plan (maxBid, the raise limit in raiseLimit, and bluffChance) is built once
        // per round. resetRound clears handEvaluated so the next call rebuilds it.
        if (!CardGameCanvas.handEvaluated) {
            // handClass is the score rounded down to its million, so 2,000,133 gives 2,000,000.
            // classDistance is that class's distance from the flush class 5, so 3 for two pair.
            final int handClass = score - score % 1000000;
            final int classDistance = Math.abs(handClass / 1000000 - 5);
            final int scale;
            // Weaker classes scale the score by 16 and stronger ones by 50, so steps grows with
            // the score. 2,000,120 gives 2,000,120·16 / 9,000,000 + 1 = 4.
            if (score < 4000000) {
                scale = 16;
            }
            else {
                scale = 50;
            }
            final int steps = score * scale / 9000000 + 1;
            CardGameCanvas.handEvaluated = true;
            if (CardGameCanvas.bluffRoll == -1) {
                // The roll succeeds when a draw of 0..59 is below column 15 plus classDistance, so
                // hands far from the flush class bluff more often.
                CardGameCanvas.bluffRoll = (Math.abs(CardGameCanvas.random.nextInt()) % 60 < CardGameCanvas.levelData[CardGameCanvas.levelIndex][15] + classDistance) ? 1 : 0;
            }
            // Bluffing with a weak class adds classDistance to the bid and allows profile + 1
            // raises. With a strong class it subtracts classDistance, never going below 100, and
            // picks a random raise limit.
            if (CardGameCanvas.bluffRoll == 1) {
                if (handClass < 4000000) {
                    // Limits are multiples of 20. With steps 4, halfProfile 2, random term 1 and
                    // classDistance 3, this gives (4+2+1+3)*20 = 200.
                    CardGameCanvas.maxBid = (steps + halfProfile + Math.abs(CardGameCanvas.random.nextInt()) % halfProfile + classDistance) * 20;
                    CardGameCanvas.raiseLimit = profile + 1;
                }
                else {
                    CardGameCanvas.maxBid = (steps + halfProfile + Math.abs(CardGameCanvas.random.nextInt()) % halfProfile - classDistance) * 20;
                    if (CardGameCanvas.maxBid < 100) {
                        CardGameCanvas.maxBid = 100;
                    }
                    CardGameCanvas.raiseLimit = Math.abs(CardGameCanvas.random.nextInt()) % profile + 1;
                }
            }
            else {
                CardGameCanvas.maxBid = (steps + halfProfile + Math.abs(CardGameCanvas.random.nextInt()) % halfProfile) * 20;
                CardGameCanvas.raiseLimit = halfProfile + 1;
            }
            // It starts at 60, loses 4 per point of column 16 and 8 per hand class, and is floored
            // at 0. Column 16 at 5 with two pair gives 60 - 20 - 16 = 24.
            CardGameCanvas.bluffChance = 60 + CardGameCanvas.levelData[CardGameCanvas.levelIndex][16] * -4;
            CardGameCanvas.bluffChance -= handClass / 1000000 * 8;
            if (CardGameCanvas.bluffChance < 0) {
                CardGameCanvas.bluffChance = 0;
            }
        }
        int amount;
        // profile is at least 1 here, so the modulo cannot divide by zero, and the draw is never
        // below 10.
        if ((amount = Math.abs(CardGameCanvas.random.nextInt()) % (profile * 12)) < 10) {
            amount = 10;
        }
        // Facing 100 or more, she folds with bluffChance percent; facing 50..99, with half that.
        if (owed >= 100) {
            if (Math.abs(CardGameCanvas.random.nextInt()) % 100 < CardGameCanvas.bluffChance) {
                amount = -1;
            }
        }
        else if (owed >= 50) {
            if (Math.abs(CardGameCanvas.random.nextInt()) % 100 < (CardGameCanvas.bluffChance >> 1)) {
                amount = -1;
            }
            // pot minus owed must not be zero here, or the modulo divides by zero. A hit turns the
            // fold back into 0.
            if (amount == -1 && owed < Math.abs(CardGameCanvas.random.nextInt()) % (CardGameCanvas.pot - owed)) {
                amount = 0;
            }
        }
        if (amount > 0) {
            // With bet zero, this may back off. When nothing is owed it checks and doubles
            // bluffChance; otherwise it folds.
            if (bet == 0 && Math.abs(CardGameCanvas.random.nextInt()) % 100 < CardGameCanvas.bluffChance) {
                if (owed == 0) {
                    CardGameCanvas.bluffChance *= 2;
                    amount = 0;
                }
                else {
                    amount = -1;
                }
            }
            else if (CardGameCanvas.raiseCount >= CardGameCanvas.raiseLimit) {
                amount = 0;
            }
            else if (bet + owed > CardGameCanvas.maxBid) {
                amount = 0;
            }
        }
        // raiseCount grows on every decision, not only on raises, so raiseLimit caps how many of
        // this round's decisions may still be raises.
        ++CardGameCanvas.raiseCount;
        // A positive amount smaller than owed has owed added, then it snaps to the stake buttons:
        // 30 gives 25 and 91 gives 100.
        if (amount > 0) {
            if (amount < owed) {
                amount += owed;
            }
            if (amount <= 15) {
                return 10;
            }
            if (amount <= 45) {
                return 25;
            }
            if (amount <= 90) {
                return 50;
            }
            return 100;
        }
        // 0 means check or call and -1 means fold; updateBetting reads the result that way.
        return amount;
    }

    /**
     * AI move generator: marks the cards of the hand to exchange and returns
     * how many were marked.
     */
    private final int exchangeOpponentCards(int[] hand) {
        this.sortByRank(hand);
        // rankHand also fills the counts that the discard helpers below read.
        int score = rankHand(hand);
        // The rank value splits into a category in whole millions and a remainder below 1,000,000;
        // 2,000,123 gives category 2,000,000 and 123. index holds the remainder and is then reused
        // as a card index.
        int index = score % 1000000;
        int category = score - index;

        int result = 0;
        // Straights and better match no case and exchange nothing.
        switch (category) {
            case 0:
            case 1000000:
                // For a high card or a single pair, a four-card flush, then a four-card straight,
                // then discardIndex's pick each cost one card, and the first of these that applies
                // ends the exchange.
                if ((index = this.flushDiscardIndex(hand)) != -1) {
                    this.dealCard(hand, index);
                    result = 1;
                    break;
                }

                if ((index = this.straightDiscardIndex(hand)) != -1) {
                    this.dealCard(hand, index);
                    result = 1;
                    break;
                }

                if ((index = this.discardIndex(hand)) != -1) {
                    this.dealCard(hand, index);
                    result = 1;
                    break;
                }

                if (category == 1000000) {
                    int[] kickers = this.pairKickers(hand);
                    int count = 3;
                    if (bluffRoll == 1) {
                        // With bluffRoll 1 a pair hand exchanges 0, 1 or 2 kickers instead of all
                        // three.
                        count = Math.abs(random.nextInt()) % 3;
                    }

                    for (index = 0; index < count; ++index) {
                        this.dealCard(hand, kickers[index]);
                    }

                    result = count;
                    break;
                }

                // A bluffing opponent with a pairless hand stands pat when a draw of 0..9 reaches
                // column 15.
                if (bluffRoll != 0 && Math.abs(random.nextInt()) % 10 >= levelData[levelIndex][15]) {
                    result = 0;

                    break;
                }

                // Otherwise every card below rank 9 is replaced and the higher ranks are kept.
                for (index = 0; index < 5; ++index) {
                    if ((this.rankOf(hand[index]) < 9)) {
                        ++result;
                        this.dealCard(hand, index);
                    }
                }
                break;
            case 2000000:
                // Two pair: the fifth card is replaced.
                this.dealCard(hand, this.singleIndex(hand));
                result = 1;

                break;
            case 3000000:
                // Three of a kind: both kickers are replaced.
                int tripsKickers[] = tripKickers(hand);

                dealCard(hand, tripsKickers[0]);

                dealCard(hand, tripsKickers[1]);

                result = 2;

                break;
        }

        return result;
    }

    /**
     * Packs the ranks of a hand into a base-13 integer, first card in the
     * lowest digit.
     */
    private final int encodeHand(int[] cards) {
        int code = 0;
        int digit = 1;

        // Five cards use digits up to 13^4, so the code stays below 13^5 = 371,293, well under the
        // million that separates the classes.
        for (int i = 0; i < cards.length; ++i) {
            code += this.rankOf(cards[i]) * digit;
            digit *= 13;
        }

        return code;
    }

    /**
     * As {@link #encodeHand} but leaves out the cards of the given rank and
     * puts that rank once into the highest digit.
     */
    private final int encodeHandExcluding(int[] cards, int rank) {
        int code = 0;
        int digit = 1;

        for (int i = 0; i < cards.length; ++i) {
            if (this.rankOf(cards[i]) != rank) {
                code += this.rankOf(cards[i]) * digit;
                digit *= 13;
            }
        }

        // Example: ranks 3, 7, 3, 9 with rank = 3 give 7 + 9·13 + 3·169 = 631. The rank is appended
        // even when no card has it.
        return code + rank * digit;
    }

    /**
     * Frees the map assets and, unless asked to keep them, the level assets.
     */
    private final void resetScreen(boolean keepLevelAssets) {
        unloadMapAssets();
        // handleChoiceInput passes true so the table image and opponent sprite loaded for the info
        // screen stay for the game.
        if (!keepLevelAssets) {
            releaseResources();
        }
        loadResources();
        System.gc();
    }

    /**
     * Releases the table images of all levels and the opponent sprite.
     */
    private final void releaseResources() {
        if (levelData != null) {
            for (int level = 0; level < levelCount; ++level) {
                release(levelData[level][0]);
            }
        }

        // The releases above take effect at the next loadResources, which runs here only when a
        // sprite existed.
        if (opponentSprite != null) {
            opponentSprite.dispose();
            opponentSprite = null;
            loadResources();
        }

        System.gc();
    }

    private final void loadMapAssets(int parts) {
        // Bit 1 builds the map sprite only once; while it exists, later calls skip this block.
        if (((parts & 1) != 0) && (mapSprite == null)) {
            retain(12);
            retain(27);
            loadResources();
            mapSprite = new Effect(12, 27);
            mapSprite.setPosition(64, 64);
            // A level outside 1..levelCount falls back to 1 before its animation index is
            // computed.
            if (selectedLevel < 1 || selectedLevel > levelCount) {
                selectedLevel = 1;
            }
            // Animations come in threes per level. 2 + 3·(level − 1) is the one shown for the
            // selected level when the map opens.
            mapSprite.setAnimation(2 + ((selectedLevel - 1) * 3));
            mapSprite.looping = false;
            mapSprite.start();
        }

        // Bit 2 retains image 28, which drawMap draws as the full-screen backdrop.
        if ((parts & 2) != 0) {
            retain(28);
            loadResources();
        }

        System.gc();
    }

    private final void unloadMapAssets() {
        // May be called with nothing loaded: the map sprite is disposed only if present, and the
        // releases pair with the retains of loadMapAssets.
        if (mapSprite != null) {
            mapSprite.dispose();
            mapSprite = null;
            System.gc();
        }

        release(12);
        release(27);
        release(28);
        loadResources();
    }

    /**
     * From the map back to the main menu: plays sound 7, frees string table 38 and the map, and
     * switches to menu stage 0, which rebuilds the menu.
     */
    private final void leaveMap() {
        stopMusic();
        stopMusic();
        queueSound(7, true, 1);
        // Resource 38 is retained by step 1 of stepMapLoad.
        release(38);
        loadResources();
        resetScreen(false);
        setState(2, 0);
        hideIndicator();
    }

    /**
     * From the level info, the choice prompt or the gallery viewer back to the map: frees the
     * table images, the sprite and the level resource, then restarts the map loader at stage 3 on
     * the same level.
     */
    private final void returnToMap() {
        stopMusic();
        stopMusic();
        releaseResources();
        releaseLevelResource();
        hideIndicator();
        selectedLevel = (byte)(levelIndex + 1);
        stage = 3;
    }

    /**
     * Gallery intro, one step per frame. Step 1 opens the layer viewer and picks the lowest layer
     * count it may show, step 3 loads the table picture and the opponent sprite, and step 5 enters
     * stage 7 with every layer shown. The other steps only draw progress.
     */
    private final void stepIntro() {
        switch (loadStep) {
            case 1:
                levelIndex = selectedLevel - 1;
                openViewer();

                // A level counts as newly unlocked when it has no clear but the level before it
                // has one. Level 0 always counts.
                boolean newlyUnlocked = true;
                if (levelIndex > 0) {
                    newlyUnlocked = (bestLevels[levelIndex] == 0 && bestLevels[levelIndex - 1] > 0);
                }

                // A cleared level can be shown down to 0 layers, a newly unlocked level down to
                // the count kept in slot 6, and any other level only at its full count.
                if (bestLevels[levelIndex] > 0) {
                    minShownLayers = 0;
                } else {
                    if (newlyUnlocked) {
                        minShownLayers = bestLevels[6];
                    } else {
                        minShownLayers = (byte) (levelData[levelIndex][13]);
                    }
                }

                waitTimer = -10;
                // The bubble text depends on whether minShownLayers is below the full count, that
                // is whether any layer can be taken away.
                if (minShownLayers < levelData[levelIndex][13]) {
                    addPendingLabel(0, getString(2359337), -1);
                } else {
                    addPendingLabel(0, getString(2359338), -1);
                }

                loadStep = 2;
                break;
            case 3:
                loadSprites(levelIndex, 6);
                break;
            case 5:
                shownLayers = (byte)(levelData[levelIndex][13]);
                stage = 7;
                dirtyFlags = 513;
                redrawNeeded = true;
                savedDrawFlags = 0;
                previousState = 3;
                break;
            default:
                break;
        }

        // Every step draws the progress cards; steps 0, 2 and 4 do nothing else.
        drawDeckBacks(loadStep);
        ++loadStep;
    }

    /**
     * Map loader, one step per paint: frees the overlay, loads the card images and string table
     * 38, then the map sprite and the backdrop, and finally shows the map at stage 5 so that the
     * level's animation plays. Step 2 only advances the counter.
     */
    private final void stepMapLoad() {
        // Restarts the blink phase of the map arrows.
        blinkTick = 0;
        switch (mapLoadStep) {
            case 0:
                this.releaseOverlay();
                this.hideIndicator();
                this.loadCardImages();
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
                hintTextIndex = -1;
                stage = 5;
                mapLoadStep = 0;
                slideOffset = 0;
                this.drawMap();
                break;
            default:
                break;
        }

        // Step 6 resets mapLoadStep to 0 and switches to stage 5; skipping the increment keeps it
        // at 0 for stepLevelInfoLoad, which reuses the counter.
        if(stage != 5){ ++mapLoadStep; }

    }

    /**
     * Stage 4. Mask 786472 (0xC0028: '2', '4', codes -1 and -3) goes to the previous level and
     * 3146368 (0x300280: '6', '8', codes -2 and -4) to the next, each starting a map animation.
     * 4227136 (0x408040: '5', code -5 and the left soft bit) opens the level unless it is locked,
     * and the right soft bit returns to the menu.
     */
    private final void handleMapInput() {
        boolean playSound;
        if ((!viewerOpen) && (selectedLevel != 1) && bestLevels[selectedLevel - 2] <= 0) // locked
        {
            setSoftKeys(blankCommand, backCommand);
        } else {
            setSoftKeys(selectCommand, backCommand);
        }

        this.drawLockedBubble();

        if ((currentKeys & ~previousKeys) != 0) {
            playSound = true;
            if ((currentKeys & ~previousKeys & 786472) != 0) {
                menuChoice = selectedLevel;
                --selectedLevel;
                // Clamped at level 1; playSound false then suppresses the sound.
                if ((selectedLevel) <= 0) {
                    selectedLevel = 1;
                    playSound = false;
                }

                if ((menuChoice) != selectedLevel) {
                    // Stepping back from level 3 to 2 plays animation 9 (three times the old
                    // level); stepping forward from 2 to 3 plays 7 (three times the new level
                    // minus 2). Stage 5 waits in updateMapMove until the animation ends.
                    mapSprite.setAnimation(3 + (selectedLevel * 3));
                    stage = 5;
                }
            } else {
                if ((currentKeys & ~previousKeys & 3146368) != 0)
                {
                    menuChoice = selectedLevel;
                    ++selectedLevel;
                    if (selectedLevel > levelCount) {
                        selectedLevel = levelCount;
                        playSound = false;
                    }

                    if ((menuChoice) != selectedLevel) {
                        mapSprite.setAnimation(1 + ((selectedLevel - 1) * 3));
                        stage = 5;
                    }
                } else {
                    if ((currentKeys & ~previousKeys & 4227136) != 0) {
                        // A confirm on a locked level does nothing here, but playSound stays true,
                        // so the sound below still plays.
                        if ((viewerOpen) || (selectedLevel == 1) || (bestLevels[(selectedLevel - 2)] > 0)) {
                            // Leaving for the level unloads the map. The gallery goes to stage 6
                            // (the intro) and play goes to stage 8 (the info loader).
                            unloadMapAssets();
                            if (!viewerOpen) {
                                stage = 8;
                            } else {
                                loadStep = 0;
                                stage = 6;
                            }
                            menuChoice = 0;

                            hideIndicator();
                            return;
                        }
                    } else {
                        if ((currentKeys & ~previousKeys & 65536) != 0) {
                            // The 10-frame lock discards further input while the menu loads.
                            setKeyLockCount(10);
                            leaveMap();
                            return;
                        }

                        playSound = false;
                    }
                }
            }
            if (playSound) {
                queueSound(7, true, 1);
                return;
            }
        } else {
            // With no new key, the info box is redrawn every frame so that its arrows keep moving.
            drawMapInfoBox(selectedLevel - 1);
        }
    }

    /**
     * Stage 5: advances the map sprite and returns to input at stage 4 once the animation has
     * finished.
     */
    private final void updateMapMove() {
        mapSprite.update(false);
        Effect.renderAll(null);
        if (mapSprite.isFinished()) {
            stage = 4;
        }

        drawMap();
    }

    /**
     * Stage 8, one step per frame: the level resource from column 19 (the previous one is
     * released), the table picture, the popup sprite and the opponent. The call after step 5 shows
     * the level details with the first hint at stage 9 and queues sound 3.
     */
    private final void stepLevelInfoLoad() {
        levelIndex = selectedLevel - 1;
        switch (mapLoadStep) {
            case 1:
                retainLevelResource(levelData[levelIndex][19]);
                break;
            case 2:
                loadSprites(levelIndex, 4);
                break;
            case 3:
                loadSprites(levelIndex, 1);
                break;
            case 4:
                loadSprites(levelIndex, 2);
                // Set here as well because loadSprites keeps an existing opponent sprite, and with
                // it that sprite's old position.
                opponentSprite.setPosition((levelData[levelIndex][4] + (128 - getImage(levelData[levelIndex][0]).getWidth())), levelData[levelIndex][5]);
                break;
            default:
                break;
        }

        mapLoadStep++;

        // The calls that end on steps 1..5 draw progress cards 0..4; the next call finishes.
        if (mapLoadStep <= 5) {
            drawDeckBacks(mapLoadStep - 1);
        } else {
            mapLoadStep = 0;

            // hintTextIndex picks the hint text in drawHintBar: 0 shows field 23, 1 field 24, 2
            // field 27. An uncleared level starts on 0 and steps to 1 before the choice menu.
            if (bestLevels[levelIndex] == 0) {
                hintTextIndex = 0;
            } else {
                hintTextIndex = 2;
            }

            stage = 9;
            drawLevelDetails();
            drawHintBar();
            queueSound(3, true, 1);
            return;
        }
    }

    /**
     * Stage 9. Paging keys scroll the hint through navigationPressed, and the right soft bit
     * returns to the map. Any other new key moves from hint 0 to hint 1, or from hint 1 or 2 to
     * the game choice at stage 10.
     */
    private final void handleInfoInput() {
        if ((currentKeys & ~previousKeys) != 0) {
            if (!this.navigationPressed()) {
                if ((currentKeys & ~previousKeys & 65536) != 0) {
                    returnToMap();
                    return;
                }

                switch (hintTextIndex) {
                    case 0:
                        hintTextIndex = 1;
                        break;
                    case 1:
                    case 2:
                        stage = 10;
                        return;
                }
            }

            drawLevelDetails();
            drawHintBar();
            return;
        }
    }

    /**
     * Stage 10: builds the choice of game type. Type 1 opens once level 0 is cleared and type 2
     * once level levelCount / 2 is; a locked line shows placeholder text and is not counted.
     */
    private final void enterGameChoice() {
        boolean secondOpen = bestLevels[0] > 0;

        boolean thirdOpen = bestLevels[levelCount >> 1] > 0;

        promptText = getString(2359373);
        hintTextIndex = 2;
        promptLines[0] = getString(2359350);
        // choiceCount counts the options offered, and handleChoiceInput wraps the cursor modulo
        // this value.
        choiceCount = 1;

        if (secondOpen) {
            promptLines[1] = getString(2359351);
            ++choiceCount;
        } else {
            promptLines[1] = getString(2359353);
        }

        if (thirdOpen) {
            promptLines[2] = getString(2359352);
            ++choiceCount;
        } else {
            promptLines[2] = getString(2359353);
        }

        drawLevelDetails();
        drawChoiceMenu();
        stage = 11;
    }

    /**
     * Stage 11. Paging keys move the choice and the right soft bit returns to the map. Confirm
     * sets gameType and starts a new game at stage 0, keeping the table assets loaded.
     */
    private final void handleChoiceInput() {
        if ((currentKeys & ~previousKeys) != 0) {
            if ((currentKeys & ~previousKeys & 65536) != 0) {
                returnToMap();
                return;
            }

            if ((currentKeys & ~previousKeys & 3146368) != 0) {
                menuChoice = (byte) ((menuChoice + 1) % choiceCount);
            } else if ((currentKeys & ~previousKeys & 786472) != 0) {
                // Adding choiceCount − 1 instead of subtracting 1 keeps the remainder non-negative;
                // with 3 options, 0 moves to 2.
                menuChoice = (byte) ((menuChoice + (choiceCount - 1)) % choiceCount);
            } else if ((currentKeys & ~previousKeys & 4227136) != 0) {
                stopMusic();
                stopMusic();
                gameType = menuChoice;
                newHighScore = false;
                firstClear = false;
                resetScreen(true);
                setState(3, 0);
                return;
            }
        }

        drawChoiceMenu();
    }

    /**
     * Returns true when a paging key was newly pressed. Backward paging stops at 0. Any other key
     * resets the page to 0.
     */
    private final boolean navigationPressed() {
        boolean paged = false;
        if ((currentKeys & ~previousKeys & 786472) != 0) {
            paged = true;
            if (pageIndex > 0) {
                --pageIndex;
            }
        } else {
            if ((currentKeys & ~previousKeys & 3146368) != 0) {
                paged = true;
                // While textFitted is set, paging forward is blocked.
                if (!textFitted) {
                    ++pageIndex;
                }
            }
        }

        if ((!paged)) {
            pageIndex = 0;
        }

        return paged;
    }

    /**
     * Draws the frame and bottom info box of the level map: blinking
     * prev/next arrows and two text lines for the level, with an extra
     * heading line when {@link #viewerOpen} is set.
     */
    private final void drawMapInfoBox(int level) {
        // (blinkTick >> 2) % 10 stays below 5 for 20 ticks, then at 5 or above for 20, so
        // slideOffset rises and falls and the arrows shift by slideOffset >> 2.
        int phase = ((blinkTick >> 2) % 10);
        if ((phase < 5)) {
            ++slideOffset;
        } else {
            --slideOffset;
        }

        int boxHeight = 28;

        if (viewerOpen) {
            boxHeight += 7;
        }

        // Border on three sides and the box at the bottom, then a darker inner panel.
        gfx.setColor(1648847);
        gfx.setClip(0, 0, 128, 128);
        gfx.fillRect(0, 0, 128, 2);
        gfx.fillRect(0, 0, 2, 128);
        gfx.fillRect(126, 0, 2, 128);
        gfx.fillRect(0, 128 - boxHeight, 128, boxHeight);
        gfx.setColor(2500695);
        gfx.fillRect(2, (128 - boxHeight) + 2, 128 - 4, boxHeight - 4);

        // The back arrow shows on every level except the first, the forward arrow on every level
        // except the last.
        if (level > 0) {
            SpriteSheet.draw(1, 4, 4 + ((slideOffset >> 2)), 128 - (boxHeight >> 1) - (SpriteSheet.frameHeight(1, 4) >> 1), 0, gfx);
        }

        if (level < levelCount - 1) {
            SpriteSheet.draw(1, 3, 128 - SpriteSheet.frameWidth(1, 3) - 4 - ((slideOffset >> 2)), 128 - (boxHeight >> 1) - (SpriteSheet.frameHeight(1, 4) >> 1), 0, gfx);
        }

        gfx.setClip(0, 0, 128, 128);
        if (viewerOpen) {
            this.drawCenteredLines(
                    "_1" + getString(2359349) + "|_0" + getString(2359347)
                    + " : " + getString(levelData[(level)][21])
                    + "|" + getString(2359348) + " : " + getString(levelData[(level)][22]),
                    64, (128 - boxHeight) + 7, 0);
        } else {
            this.drawCenteredLines(
                    getString(2359347) + " : " + getString(levelData[(level)][21])
                    + "|" + getString(2359348) + " : " + getString(levelData[(level)][22]),
                    64, (128 - boxHeight) + 7, 0);
        }
    }

    /**
     * Full map frame: backdrop image 28, the sprites through Effect.renderAll, then the info box
     * for the selected level.
     */
    private final void drawMap() {
        gfx.setClip(0, 0, 128, 128);
        gfx.drawImage(getImage(28), 0, 0, Graphics.TOP | Graphics.LEFT);
        Effect.renderAll(gfx);
        this.drawMapInfoBox(selectedLevel - 1);
    }

    /**
     * Over a locked level, draws a rounded bubble with the locked text. The text blinks between
     * colours 0 and 1 on a 660 ms cycle.
     */
    private final void drawLockedBubble() {
        if ((!viewerOpen) && (selectedLevel != 1)) {
            if (bestLevels[(selectedLevel - 2)] <= 0) {
                String text = getString(2359354);
                int textWidth = this.measureText(text);
                int bubbleWidth = textWidth + 20;

                gfx.setClip(0, 0, 128, 128);
                gfx.setColor(0);
                gfx.fillRoundRect((64 - (bubbleWidth >> 1)) - 1, 53, bubbleWidth + 2, 23, 6, 6);
                gfx.setColor(16777215);
                gfx.fillRoundRect(64 - (bubbleWidth >> 1), 54, bubbleWidth, 21, 5, 5);
                this.drawCenteredText(getString(2359354), 64, 61, ((clock % 660)) < 330 ? 0 : 1);
            }
        }
    }

    /**
     * Level info over the table: the opponent's name, column 14 with its label, four icons of
     * which column 18 are filled, and the level's three high scores.
     */
    private final void drawLevelDetails() {
        gfx.setClip(0, 0, 128, 128);
        Image table = getImage(levelData[(selectedLevel - 1)][0]);

        gfx.drawImage(table, 128 - table.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        opponentSprite.draw(0, gfx);

        int rowY = 1;

        // When the popup's x (column 8) plus 6 is past the middle of the screen, the text column
        // is centred at 32; otherwise at 96.
        int textX = levelData[levelIndex][8] + 6 > 64 ? 32 : 96;

        this.drawCenteredText("_1" + getString(levelData[(selectedLevel - 1)][21]), textX, 1, 0);
        rowY += 9;
        this.drawCenteredText("_1" + levelData[(selectedLevel - 1)][14] + " " + getString(2359358), textX, 10, 0);
        rowY += 9;
        this.drawCenteredText("_1" + getString(2359359), textX, 20, 0);
        rowY += 9;

        int iconsWidth = SpriteSheet.frameWidth(1, 6) << 1;
        int i;
        for (i = 0; i < 4; ++i) {
            int frame;
            if (i < levelData[(selectedLevel - 1)][18]) {
                frame = 6;
            } else {
                frame = 7;
            }

            SpriteSheet.draw(1, frame, (textX - iconsWidth) + (i * SpriteSheet.frameWidth(1, 6)), 28, 0, gfx);
        }

        rowY += 18;
        this.drawCenteredText("_1" + getString(2359360), textX, 46, 0);
        rowY += 9;
        int scoreX = (levelData[levelIndex][8] + 6) > 64 ? 2 : 66;

        for (i = 0; i < 3; ++i) {
            int shift = 0;
            // Scores of 100,000 or more shift the column by three glyph widths to make room.
            if ((highScores[(selectedLevel - 1)][i]) >= 100000) {
                shift = this.measureText("aaa");
            }

            this.drawText("_1" + getString(2359355 + i) + ":", scoreX - (scoreX == 66 ? shift : 0), rowY, 0);

            String score = "_1" + highScores[(selectedLevel - 1)][i] + "$";
            this.drawText(score, (scoreX == 66 ? 128 : 64 + shift) - this.measureText(score) - 2, rowY, 0);
            rowY += 9;
        }
    }

    /**
     * Draws the hint chosen by hintTextIndex in a tinted box at the bottom, scrolled by pageIndex
     * inside drawDialog.
     */
    private final void drawHintBar() {
        int textId = 0;
        switch (hintTextIndex) {
            case 0:
                textId = levelData[(selectedLevel - 1)][23];
                break;
            case 1:
                textId = levelData[(selectedLevel - 1)][24];
                break;
            case 2:
                textId = levelData[(selectedLevel - 1)][27];
                break;
        }

        gfx.setClip(0, 0, 128, 128);
        this.drawTiledArea(0, 87, 128, 41);
        this.drawDialog(getString(textId), 87, 128, 41, 0);
        this.resetTextStyle();
        setSoftKeys(nextCommand, backCommand);
    }

    private final void drawChoiceMenu() {
        int selectedY = 0;
        int maxWidth = 0;
        int y = 86;

        // The tint is laid only on the first draw, at stage 10. Later frames draw over it, since a
        // second tint would blend onto the first.
        if ((stage == 10)) {
            this.drawTiledArea(0, 84, 128, 44);
        }

        this.drawCenteredText(promptText, 64, y, 0);
        y += 9;

        int i = 0;
        for (i = 0; i < 3; ++i) {
            String line = promptLines[i];
            if ((menuChoice) == i) {
                if (((clock % 660)) < 330) {
                    line = "_1" + promptLines[i];
                }

                // The pointer goes to the selected line's y and the left edge of the widest line.
                selectedY = y;
            }

            int width;
            if ((width = this.drawCenteredText(line, 64, y, 0)) > maxWidth) {
                maxWidth = width;
            }

            y += 9;
        }

        this.setIndicator(64 - (maxWidth >> 1), selectedY, false);
        this.showIndicator();
        setSoftKeys(selectCommand, backCommand);
    }

    /**
     * Loads the level table from resource 51 into {@link #levelData} /
     * {@link #levelCount}, then the saved progress and scores.
     */
    private final void loadLevelTable() {
        levelData = null;
        retain(51);
        loadResources();
        byte[] data = getByteArray(51);
        int pos = 1;
        // Byte 0 is the level count. Each row then uses 41 bytes: three ints, two bytes, two ints,
        // eleven bytes and two ints. Column 3 is never filled and stays 0.
        levelCount = data[0];
        levelData = new int[levelCount][29];

        for (int level = 0; level < levelCount; ++level) {
            levelData[level][0] = readInt(data, pos); // table image
            pos += 4;
            levelData[level][1] = readInt(data, pos);
            pos += 4;
            levelData[level][2] = readInt(data, pos);
            pos += 4;
            levelData[level][4] = data[pos++] & 255;
            levelData[level][5] = data[pos++] & 255;
            levelData[level][6] = readInt(data, pos);
            pos += 4;
            levelData[level][7] = readInt(data, pos);
            pos += 4;
            levelData[level][8] = data[pos++] & 255;
            levelData[level][9] = data[pos++] & 255;
            levelData[level][10] = data[pos++] & 255;
            levelData[level][11] = data[pos++] & 255;
            levelData[level][12] = data[pos++] & 255;
            levelData[level][13] = data[pos++] & 255;
            levelData[level][14] = data[pos++] & 255;
            levelData[level][15] = data[pos++] & 255;
            levelData[level][16] = data[pos++] & 255;
            levelData[level][17] = data[pos++] & 255;
            levelData[level][18] = data[pos++] & 255;
            levelData[level][19] = readInt(data, pos);
            pos += 4;
            levelData[level][20] = readInt(data, pos);
            pos += 4;
            // string ids of the level's texts
            levelData[level][21] = 2490368 + level;
            levelData[level][22] = 2490372 + level;
            levelData[level][23] = 2490376 + level;
            levelData[level][24] = 2490380 + level;
            levelData[level][25] = 2490384 + level;
            levelData[level][26] = 2490388 + level;
            levelData[level][27] = 2490392 + level;
        }

        release(51);

        // Progress record: 7 bytes. A missing or emptied record resets every level.
        if(hasSaveRecord(3)){
            bestLevels = loadRecord(3);
        }
        else
        {
            for (int level = 0; level < 6; ++level) {
                bestLevels[level] = 0;
            }

            // Slot 6 is not a level; stepIntro copies it into minShownLayers for a level that has
            // just been unlocked.
            bestLevels[6] = (byte) levelData[0][13];
        }

        if(hasSaveRecord(2))
        { 
            // The record is a 4-byte storedTotalScore followed by 6 × 3 ints, 76 bytes in all, read
            // row by row.
            byte[] record = loadRecord(2);
            int recordPos = 0;
            storedTotalScore = readInt(record, 0);
            recordPos += 4;

            for (int level = 0; level < 6; ++level) {
                int type = 0;
                while (type < 3) {
                    highScores[level][type] = readInt(record, recordPos);
                    recordPos += 4;
                    ++type;
                }
            }
        }
        else
        {
            storedTotalScore = 0;
            for (int level = 0; level < 6; ++level) {
                int type = 0;
                while (type < 3) {
                    highScores[level][type] = 0;
                    ++type;
                }
            }

        }
        totalScore = 0;

        // Per level, the number of non-zero scores times their sum: scores 100 and 50 give 2 · 150
        // = 300.
        for (int level = 0; level < 6; ++level) {
            int count = 0;
            int sum = 0;
            for (int type = 0; type < 3; ++type) {
                if (highScores[level][type] > 0) {
                    ++count;
                    sum += highScores[level][type];
                }
            }

            totalScore += count * sum;
        }
    }

    /**
     * Redraws the regions flagged in {@link #dirtyFlags}, then records the
     * applied mask in {@link #paintedPanels}.
     */
    private final void applyDirtyFlags() {
        // Draw-poker paint order: background (1), the player's whole hand (2) or the dealt part
        // (4), controls (16), money line (64), betting buttons (128), message lines (1024) and
        // both showdown hands (8).
        if (((dirtyFlags & 1) != 0)) {
            this.drawLevelBackground();
        }

        if (((dirtyFlags & 2) != 0)) {
            this.drawHand(playerCards, playerFaces, playerTargetFaces, 78, 5);
        }

        if (((dirtyFlags & 4) != 0)) {
            this.drawHand(playerCards, playerFaces, playerTargetFaces, 78, dealtCount);
        }

        if (((dirtyFlags & 16) != 0)) {
            this.paintPokerControls();
        }

        if (((dirtyFlags & 64) != 0)) {
            this.paintStatusBar();
        }

        if (((dirtyFlags & 128) != 0)) {
            this.paintPokerMenu();
        }

        if (((dirtyFlags & 1024) != 0)) {
            gfx.setClip(0, 0, 128, 128);
            int y = 79;
            for (int line = 0; line < messageLineCount; ++line) {
                if (!(messageLines[line] == null)) {
                    this.drawCenteredText(messageLines[line], 64, y, 0);
                }

                y += 9;
            }
        }

        if (((dirtyFlags & 8) != 0)) {
            this.drawBothHands();
        }

        // Outside the menu state, the bubbles go on top of everything else.
        if ((state != 2)) {
            this.drawPendingLabels();
        }

        paintedPanels = dirtyFlags;
        return;
    }

    /**
     * Moves the choice cursor while in state 11 and switches to the next
     * state once all columns and bars have reached their targets.
     */
    private final void updateHandSelection() {

        if ((redrawRequested)) {
            redrawNeeded = true;
            redrawRequested = false;
        }

        // The cursor moves while the pending state is 11, the draw, and wraps within 1..6.
        if ((nextState == 11) && (((currentKeys & ~previousKeys) != 0))) {
            if (((currentKeys & ~previousKeys & 524320) != 0)) {
                selection--;
                if ((selection) < 1) {
                    selection = 6;
                }

                this.paintCardCursor();
            }

            if (((currentKeys & ~previousKeys & 1048704) != 0)) {
                selection++;
                if ((selection) > 6) {
                    selection = 1;
                }

                this.paintCardCursor();
            }
        }

        // The state changes only after every card of both hands shows its target face and the wait
        // has run out.
        for (int card = 0; card < 5; ++card) {
            if ((dealerFaces[card]) != dealerTargetFaces[card]) {
                return;
            }
        }

        for (int card = 0; card < 5; ++card) {
            if ((playerFaces[card]) != playerTargetFaces[card]) {
                return;
            }
        }

        if ((waitTimer == 0)) {
            redrawNeeded = true;
            previousState = gameState;
            gameState = nextState;
        }

    }

    /**
     * Draw poker, state 4. After the intro wait, dealtCount rises to 5, one card every 500 ms, for
     * drawing; when the player's cards have turned, her hand is ranked to pick a popup and
     * nextState follows. While the wait runs, only the portrait animates and the deal sound is
     * queued once.
     */
    private final void updateDeal() {
        if (waitTimer == 0) {
            clearPendingLabels();
            if (dealDelay == 500) {
                redrawNeeded = true;
            }
            if (dealDelay <= 0) {
                if (dealtCount < 5) {
                    dealtCount++;
                    dealDelay = 500;
                }
            } else {
                dealDelay -= frameDelta;
            }
            if (redrawRequested) {
                redrawNeeded = true;
                redrawRequested = false;
            }
            // wait until the shown hold marks match the actual ones
            for (int slot = 0; slot < 5; slot++) {
                if (playerFaces[slot] != playerTargetFaces[slot]) {
                    return;
                }
            }
            opponentScore = rankHand(dealerCards);
            // Below one pair she shows popup 2 for 2.5 s; above 3,000,000 (trips of rank 1 or
            // higher, or better) popup 1 for 2 s.
            if (opponentScore < 1000000) {
                showPopup(2, 2500, false);
            }
            if (opponentScore > 3000000) {
                showPopup(1, 2000, false);
            }
            previousState = gameState;
            gameState = nextState;
            return;
        }
        opponentSprite.update(false);
        if (!dealSoundPlayed) {
            queueSound(1, true, 5);
            dealSoundPlayed = true;
        }
    }

    /**
     * Draw poker, state 8. When both sides have at least 10, each antes 10 (pot 20), five cards
     * are dealt to each, the opener alternates, and the deal starts (state 4, then 9). Otherwise
     * whoever is short gets a loan, and a 1.5 s countdown leads back to state 8.
     */
    private final void startHand() {
        setSoftKeys(menuCommand, exitCommand);
        // In practice mode her money is refilled every hand, so she never runs short.
        if (practiceMode == 1) {
            opponentMoney = 1000000;
        }
        if (opponentMoney >= 10 && playerMoney >= 10) {
            // Bit 4, set by a loan at the last start, keeps the loan bits through this hand;
            // otherwise they are cleared.
            if ((loanFlags & 4) == 0) {
                loanFlags = 0;
            }
            loanFlags &= ~4;
            if (dealSoundPlayed) {
                dealSoundPlayed = false;
            }
            potLeft = 0;
            displayedMoney = 0;
            displayedOpponentMoney = 0;
            transferMode = 0;
            pot = 20;
            opponentLayers = shownLayers;
            opponentMoney -= 10;
            opponentBet = 10;
            pendingOpponentBet = -1;
            playerMoney -= 10;
            playerBet = 10;
            setRowSpacing(10);
            initDeck();
            clearPendingLabels();
            for (int slot = 0; slot < 5; slot++) {
                dealerCards[slot] = drawCard();
                playerCards[slot] = drawCard();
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
            turnCardsUp(1);
            showPopup(0, 0, true);
            addPendingLabel(0, getString(2359411), -1);
            // 69 = bits 1, 4 and 64: background, the dealt part of the hand and the money line.
            dirtyFlags = 69;
            paintedPanels = 0;
            waitTimer = 1500;
            transitionSteps = 3;
            dealDelay = 500;
            dealtCount = 0;
            gameState = 4;
            nextState = 9;
            betOpened = false;
            return;
        }
        loanFlags = 0;
        if (opponentMoney < 10) {
            loanFlags |= 6;
            opponentLoans++;
            // Her loan grows with tier and loan count: tier 1, the first loan and stackBonus 40
            // give 100 + 2·50 + 40 = 240.
            opponentMoney += 100 + (opponentTier + opponentLoans) * 50 + stackBonus;
            addPendingLabel(0, new StringBuffer().append(getString(2359422)).append("$").append(100 + (opponentTier + opponentLoans) * 50 + stackBonus).toString(), -1);
        }
        if (playerMoney < 10) {
            loanFlags |= 5;
            playerLoans++;
            playerMoney += 300;
            addPendingLabel(0, getString(2359439), -1);
        }
        dirtyFlags = 69;
        paintedPanels = 0;
        waitTimer = 1500;
        nextState = 8;
        gameState = 0;
    }

    /**
     * Draw poker, states 10 and 13: one frame of a betting round. The player's turn uses the six
     * buttons, the opponent's turn asks chooseBet once her wait is over. A bet that cannot be
     * covered triggers a loan, a notice countdown and then a replay of the same bet. After a
     * finished round and its wait, state 11 follows.
     */
    private final void updateBetting() {
        dirtyFlags = 705;
        if (!roundFinished) {
            if (turn == 1) {
                // After she checked, the player's key or the end of the wait closes the round.
                if (opponentChecked) {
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
                    updateReactions();
                    if (pendingPlayerBet == 0) {
                        // 0x80020 ('4', code -3) moves back and 0x100080 ('6', code -4) moves
                        // forward, wrapping over 1..6.
                        if ((currentKeys & ~previousKeys & 0x80020) != 0) {
                            if (selection == 1) {
                                selection = 6;
                            } else {
                                selection--;
                            }
                        }
                        if ((currentKeys & ~previousKeys & 0x100080) != 0) {
                            if (selection == 6) {
                                selection = 1;
                            } else {
                                selection++;
                            }
                        }
                        // Both vertical masks move three buttons over, switching rows of the 2×3
                        // grid: 1↔4, 2↔5, 3↔6, since +9 and +3 give the same remainder modulo 6.
                        if ((currentKeys & ~previousKeys & 0x40008) != 0) {
                            selection = (byte) ((selection + 9) % 6);
                            if (selection == 0) {
                                selection = 6;
                            }
                        }
                        if ((currentKeys & ~previousKeys & 0x200200) != 0) {
                            selection = (byte) ((selection + 3) % 6);
                            if (selection == 0) {
                                selection = 6;
                            }
                        }
                        if ((currentKeys & ~previousKeys & 0x400040) != 0) {
                            switch (selection) {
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
                            hideIndicator();
                            paintedPanels &= ~0x80;
                        }
                        if (callChosen != 0) {
                            clearPendingLabels();
                            // An opener with nothing bet yet checks: the label shows and the turn
                            // passes without any money moving.
                            if (firstToAct == 1 && !betOpened) {
                                addPendingLabel(0, new StringBuffer().append(getString(2359433)).append(getString(2359415)).toString(), -1);
                                betOpened = true;
                                waitTimer = 2000;
                                turn = 2;
                                redrawNeeded = true;
                            } else {
                                // Calls what is owed. If the player cannot pay, the amount is kept
                                // negated in pendingPlayerBet so the replay knows it was a call.
                                if (!placeBet(1, toCall)) {
                                    pendingPlayerBet = -toCall;
                                    showLoanNotice(1);
                                    return;
                                }
                                if (gameState == 10) {
                                    addPendingLabel(0, getString(2359436), -1);
                                } else {
                                    addPendingLabel(0, getString(2359437), -1);
                                }
                                waitTimer = 2000;
                                roundFinished = true;
                            }
                            queueSound(7, true, 1);
                        }
                        if (foldChosen != 0) {
                            fold(1);
                        }
                        if (raise != -1) {
                            if (raise == 100) {
                                showPopup(6, 2000, true);
                            }
                            // A raise pays what is owed plus the raise; pendingPlayerBet keeps the
                            // raise positive for the replay.
                            if (!placeBet(1, raise + toCall)) {
                                pendingPlayerBet = raise;
                                queueSound(7, true, 1);
                                showLoanNotice(1);
                                return;
                            }
                            raised = 1;
                        }
                    } else {
                        // finish the bet that was waiting for a loan
                        if (pendingPlayerBet > 0) {
                            raise = pendingPlayerBet;
                            placeBet(1, raise + toCall);
                            raised = 1;
                        } else {
                            placeBet(1, -pendingPlayerBet);
                            if (gameState == 10) {
                                addPendingLabel(0, getString(2359436), -1);
                            } else {
                                addPendingLabel(0, getString(2359437), -1);
                            }
                            waitTimer = 2000;
                            roundFinished = true;
                            queueSound(7, true, 1);
                        }
                        pendingPlayerBet = 0;
                        redrawNeeded = true;
                    }
                    if (raised != 0) {
                        pendingPlayerBet = 0;
                        if (pendingPlayerBet == 0) {
                            queueSound(7, true, 1);
                        }
                        if (wasOpened) {
                            addPendingLabel(0, new StringBuffer().append(getString(2359435)).append(" $").append(raise).append(".")
                                    .append(getString(2359415)).toString(), -1);
                        } else {
                            addPendingLabel(0, new StringBuffer().append(getString(2359434)).append(" $").append(raise).append(".")
                                    .append(getString(2359415)).toString(), -1);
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
                redrawNeeded = true;
                opponentScore = rankHand(dealerCards);
                int decision;
                // A value of -1 means no decision is waiting. Any other value replays a decision
                // that a loan interrupted, so chooseBet is not asked again.
                if (pendingOpponentBet == -1) {
                    // chooseBet gets what she owes as the player's bet minus hers, and the first
                    // round is flagged by state 10.
                    decision = chooseBet(dealerCards, opponentScore, gameState == 10, opponentMoney, opponentBet, playerBet - opponentBet);
                } else {
                    decision = pendingOpponentBet;
                    pendingOpponentBet = -1;
                }
                if (decision != -1 && !betOpened) {
                    if (opponentScore < 1000000) {
                        showPopup(2, 2500, false);
                    }
                    if (opponentScore > 3000000) {
                        showPopup(1, 2000, false);
                    }
                }
                if (decision == -1) {
                    fold(2);
                    showPopup(2, 0, true);
                } else if (decision > 0) {
                    int amount = decision;
                    if (betOpened) {
                        addPendingLabel(0, new StringBuffer().append(getString(2359418)).append(" $").append(amount).append(".")
                                .append(getString(2359414)).toString(), -1);
                    } else {
                        addPendingLabel(0, new StringBuffer().append(getString(2359417)).append(" $").append(amount).append(".")
                                .append(getString(2359414)).toString(), -1);
                    }
                    // Her raise is added to what she owes. pendingOpponentBet keeps only the
                    // raise, so a replay adds the owed amount afresh.
                    if (playerBet - opponentBet > 0) {
                        amount += playerBet - opponentBet;
                    }
                    if (!placeBet(2, amount)) {
                        pendingOpponentBet = amount - (playerBet - opponentBet);
                        showLoanNotice(2);
                        return;
                    }
                    turn = 1;
                } else if (!betOpened && firstToAct == 2) {
                    addPendingLabel(0, new StringBuffer().append(getString(2359416)).append(getString(2359414)).toString(), -1);
                    betOpened = true;
                    turn = 1;
                } else {
                    int amount = 0;
                    if (playerBet - opponentBet > 0) {
                        amount = playerBet - opponentBet;
                    }
                    if (!placeBet(2, amount)) {
                        pendingOpponentBet = 0;
                        showLoanNotice(2);
                        return;
                    }
                    if (gameState == 10) {
                        addPendingLabel(0, getString(2359419), -1);
                    } else {
                        addPendingLabel(0, getString(2359420), -1);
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
            hideIndicator();
            clearPendingLabels();
            updateTimers();
            // After the first round (state 10) she exchanges cards, and the label reports how
            // many. Both rounds then set state 11; updateSecondBetting catches it at once for the
            // showdown.
            if (gameState == 10) {
                int discarded;
                if ((discarded = exchangeOpponentCards(dealerCards)) == 0) {
                    addPendingLabel(0, getString(2359428), -1);
                } else if (discarded == 1) {
                    addPendingLabel(0, getString(2359425), -1);
                } else {
                    addPendingLabel(0, new StringBuffer().append(getString(2359426)).append(discarded).append(getString(2359427)).toString(), -1);
                }
                redrawNeeded = true;
            }
            gameState = 11;
            selection = 1;
            opponentChecked = false;
            roundFinished = false;
        }
    }

    /**
     * State 9 right after the deal. It announces who opens; the player opens at once (state 10),
     * while she opens after the 2 s wait. A new bluff roll is forced for the hand.
     */
    private final void beginFirstBetting() {
        betOpened = false;
        selection = 1;
        if (previousState == 4) {
            if (firstToAct == 2) {
                addPendingLabel(0, getString(2359412), -1);
                waitTimer = 2000;
            } else {
                addPendingLabel(0, getString(2359413), -1);
                gameState = 10;
            }
            previousState = 0;
        } else if (waitTimer == 0) {
            gameState = 10;
        }
        resetRound(9);
    }

    /**
     * State 12 after the draw's card flip: like the first round, but it keeps the hand's bluff
     * roll and leads to state 13.
     */
    private final void beginSecondBetting() {
        betOpened = false;
        roundFinished = false;
        selection = 1;
        if (previousState == 3) {
            dirtyFlags = 705;
            if (firstToAct == 2) {
                addPendingLabel(0, getString(2359412), -1);
                waitTimer = 2000;
            } else {
                addPendingLabel(0, getString(2359413), -1);
                gameState = 13;
            }
            previousState = 0;
        } else if (waitTimer == 0) {
            gameState = 13;
        }
        resetRound(12);
    }

    /**
     * State 13. When the round ends, both hands are sorted and ranked, every card turns face up,
     * and a flip (state 3) leads to the showdown at state 14.
     */
    private final void updateSecondBetting() {
        updateBetting();
        if (gameState == 11) {
            sortByRank(playerCards);
            sortByRank(dealerCards);
            playerScore = rankHand(playerCards);
            opponentScore = rankHand(dealerCards);
            clearPendingLabels();
            showScores = true;
            dirtyFlags = 73;
            turnCardsUp(3);
            resultVisible = false;
            waitTimer = 2000;
            transitionSteps = 3;
            gameState = 3;
            nextState = 14;
            showdownPending = true;
        }
    }

    /**
     * Flips a card between kept (target face 1) and to be exchanged (0), then runs a flip (state
     * 3) back to the draw at state 11.
     */
    private final void toggleHold(int slot) {
        if (playerTargetFaces[slot] == 1) {
            playerTargetFaces[slot] = 0;
        } else {
            playerTargetFaces[slot] = 1;
        }
        queueSound(2, true, 1);
        if (gameType == 0) {
            transitionSteps = 3;
            gameState = 3;
            nextState = 11;
            return;
        }
        transitionSteps = 3;
        gameState = 3;
        nextState = 11;
    }

    /**
     * State 11 for draw poker and video poker. The cursor covers cards 1..5 and the draw button 6;
     * confirming a card toggles it and confirming 6 ends the choice. After a 2 s wait every
     * face-down card is replaced and turned up, and a flip leads to state 12.
     */
    private final void updateDraw() {
        if (gameType == 0) {
            dirtyFlags = 81;
        } else {
            dirtyFlags = 69;
        }
        updateTimers();
        if (!roundFinished) {
            if ((currentKeys & ~previousKeys) != 0) {
                if ((currentKeys & ~previousKeys & 0x100080) != 0) {
                    if (selection < 6) {
                        selection++;
                    } else {
                        selection = 1;
                    }
                }
                if ((currentKeys & ~previousKeys & 0x80020) != 0) {
                    if (selection > 1) {
                        selection--;
                    } else {
                        selection = 6;
                    }
                }
                // '8' or code -2 jumps to the button. '2' or code -1 on the button goes back to
                // the middle card.
                if ((currentKeys & ~previousKeys & 0x200200) != 0) {
                    selection = 6;
                }
                if ((currentKeys & ~previousKeys & 0x40008) != 0 && selection == 6) {
                    selection = 3;
                }
            }
            int confirmed = 0;
            if ((currentKeys & ~previousKeys & 0x400040) != 0) {
                if (selection != 6) {
                    toggleHold(selection - 1);
                } else {
                    confirmed = 1;
                }
                redrawNeeded = true;
            }
            if (confirmed != 0) {
                hideIndicator();
                clearPendingLabels();
                updateTimers();
                redrawNeeded = true;
                roundFinished = true;
                waitTimer = 2000;
                queueSound(7, true, 1);
            } else {
                // Video poker repeats its hint bubble while the player chooses.
                if (gameType == 2) {
                    addPendingLabel(0, getString(2359372), -1);
                }
                updateReactions();
            }
        }
        if (roundFinished && waitTimer == 0) {
            redrawNeeded = true;
            updateTimers();
            // replace every card that is not held
            for (int slot = 0; slot < 5; slot++) {
                if (playerTargetFaces[slot] == 0) {
                    playerCards[slot] = drawCard();
                    playerTargetFaces[slot] = 1;
                }
            }
            turn = firstToAct;
            if (gameType == 0) {
                transitionSteps = 3;
                gameState = 3;
                nextState = 12;
                return;
            }
            transitionSteps = 3;
            gameState = 3;
            nextState = 12;
        }
    }

    /**
     * Moves the pot into potLeft so that paintStatusBar carries it to the winner's money, and
     * plays the result sound.
     */
    private final void startPayout() {
        clearPendingLabels();
        redrawNeeded = true;
        potLeft = pot;
        pot = 0;
        waitTimer = 5000;
        minShowTime = 2000;
        queueSound(resultSound, true, 1);
    }

    /**
     * State 15, draw poker. Once minShowTime is over, a key or the end of the wait starts the
     * payout (a 5 s wait with at least 2 s). After that minimum, a key, or the wait ending with
     * the pot drained, moves to nextState: 6 for a player win, 7 for hers.
     */
    private final void updatePayout() {
        if (previousState != 15) {
            previousState = 15;
            if (payoutStarted) {
                startPayout();
                resultVisible = true;
            }
        }
        dirtyFlags = 65;
        if (((currentKeys & ~previousKeys) != 0 || waitTimer <= 0) && minShowTime <= 0) {
            if (resultVisible && payoutStarted) {
                if ((currentKeys & ~previousKeys) != 0 || waitTimer <= 0 && potLeft <= 0) {
                    clearPendingLabels();
                    potLeft = 0;
                    pot = 0;
                    gameState = nextState;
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
            dirtyFlags |= 0x400;
        } else if (!payoutStarted) {
            dirtyFlags |= 8;
        }
        if (payoutStarted) {
            // Keeps repainting while money is still moving on the money line.
            redrawNeeded = potLeft > 0 || displayedBet != potLeft;
            if (!potAnimation.isFinished()) {
                redrawNeeded = true;
                potAnimation.update(false);
                return;
            }
            potAnimation.update(false);
        }
    }

    /**
     * State 14. On entry it settles the pot and shows both hand names in bubbles. After at least 2
     * s, a key or the end of the wait goes to the payout at state 15.
     */
    private final void updateShowdown() {
        if (showdownPending) {
            showdownPending = false;
            settleRound(false);
            minShowTime = 2000;
            waitTimer = 2000;
            if (showScores) {
                showScores = false;
                waitTimer = 2000;
                addPendingLabel(0, new StringBuffer().append(getString(2359405)).append(handName(opponentScore, false)).toString(), 83);
                addPendingLabel(1, new StringBuffer().append(getString(2359406)).append(handName(playerScore, false)).toString(), 108);
            }
            resultVisible = false;
        }
        dirtyFlags = 73;
        previousState = 14;
        if (((currentKeys & ~previousKeys) != 0 || waitTimer <= 0) && minShowTime <= 0) {
            clearPendingLabels();
            gameState = 15;
        }
    }

    /**
     * States 6 and 7 of draw poker. A broke player ends the game (stage 14). Otherwise a change is
     * announced, and on a key or timeout the cards turn down and either the layer screen (state 5)
     * follows or the game is saved and the next hand begins (state 8).
     */
    private final void updateRoundEnd() {
        dirtyFlags = 1601;
        if (layersChanged) {
            if (playerMoney <= 0) {
                layersChanged = false;
                dirtyFlags = 1;
                clearSavedGame();
                setState(3, 14);
                return;
            }
            if (playerScore != opponentScore) {
                if (playerScore > opponentScore) {
                    addPendingLabel(0, getString(2359423), -1);
                } else {
                    addPendingLabel(0, getString(2359424), -1);
                }
                redrawNeeded = true;
                // Making the two scores equal means the announcement is made only once.
                playerScore = opponentScore;
                waitTimer = 2000;
                minShowTime = 2000;
            }
            dirtyFlags &= ~0x400;
        } else {
            waitTimer = 0;
        }
        if (((currentKeys & ~previousKeys) != 0 || waitTimer <= 0) && minShowTime <= 0) {
            redrawNeeded = true;
            potLeft = 0;
            clearPendingLabels();
            turnCardsDown(1, true);
            turnCardsDown(2, true);
            if (layersChanged) {
                layersChanged = false;
                showPopup(0, 0, true);
                resultVisible = false;
                // Sound 3 plays when her last layer goes, sound 4 when she loses one of several.
                if (shownLayers > opponentLayers) {
                    if (opponentLayers == 0) {
                        queueSound(3, true, 1);
                    } else {
                        queueSound(4, true, 1);
                    }
                }
                minShownLayers = shownLayers;
                waitTimer = 900;
                dirtyFlags = 1;
                gameState = 5;
                return;
            }
            saveGame();
            dirtyFlags = 69;
            dealtCount = 0;
            gameState = 8;
            paintedPanels = 0;
        }
    }

    /**
     * State 5, draw poker: blinks between the old and new layer counts until a key, then settles
     * on the new count. With no layers left the level is won (stage 16); otherwise the game is
     * saved and play goes on.
     */
    private final void updateLayerScreen() {
        setSoftKeys(nextCommand, blankCommand);
        blinkLayers();
        if ((currentKeys & ~previousKeys) != 0) {
            if (shownLayers != opponentLayers) {
                redrawNeeded = true;
            }
            shownLayers = opponentLayers;
            keyReadPos = keyWritePos;
            currentKeys = 0;
            previousKeys = 0;
            keyRepeatAccum = 0;
            turnCardsDown(2, true);
            turnCardsDown(1, true);
            dirtyFlags = 1;
            paintedPanels = 0;
            dealtCount = 0;
            gameState = 8;
            if (shownLayers == 0) {
                clearSavedGame();
                recordLevelClear();
                waitTimer = 5000;
                setState(3, 16);
                return;
            }
            saveGame();
            restoreTable();
        }
    }

    /**
     * Marks the table as left and opens the in-game menu (menu stage 4). updateState restores the
     * round when it sees exitRequested on return.
     */
    private final void leaveTable() {
        stopMusic();
        stopMusic();
        dirtyFlags = 1;
        redrawNeeded = true;
        exitRequested = true;
        setState(2, 4);
    }

    /**
     * Round state 1, the layer viewer. In the gallery, '0', '4'..'9', '#' and '*' (0x1fe2) take
     * one layer off down to minShownLayers, and '1'..'3' (0x1c) put one back. The right soft bit
     * closes it: back to the map in the gallery, back to the round otherwise.
     */
    private final void updateViewer() {
        dirtyFlags |= 0x1000;
        setSoftKeys(blankCommand, backCommand);
        // -10 from stepIntro becomes a 3 s life for the opening bubble.
        if (waitTimer == -10) {
            waitTimer = 3000;
        }
        if ((currentKeys & ~previousKeys & 0x1fe2) != 0 && viewerOpen) {
            // shownLayers moves only between minShownLayers and levelData[levelIndex][13].
            if (shownLayers > minShownLayers) {
                shownLayers--;
                paintedPanels = 0;
                keyReadPos = keyWritePos;
                currentKeys = 0;
                previousKeys = 0;
                keyRepeatAccum = 0;
                clearPendingLabels();
                return;
            }
            if (shownLayers > 0) {
                waitTimer = 3000;
                addPendingLabel(0, getString(2359338), -1);
            }
            return;
        }
        if ((currentKeys & ~previousKeys & 0x1c) != 0 && viewerOpen) {
            clearPendingLabels();
            shownLayers++;
            if (shownLayers > (byte) levelData[levelIndex][13]) {
                shownLayers = (byte) levelData[levelIndex][13];
            }
        }
        // In the gallery, the bubble is cleared once its wait runs out.
        if (viewerOpen && labels[0] != null && waitTimer == 0) {
            clearPendingLabels();
            paintedPanels = 0;
            return;
        }
        if ((currentKeys & ~previousKeys & 0x10000) != 0) {
            setViewerMode(true);
            if (viewerOpen) {
                stopMusic();
                releaseResources();
                returnToMap();
                dirtyFlags = 0;
                redrawNeeded = false;
                return;
            }
            // Outside the gallery, the round resumes with the panels saved by openViewer.
            dirtyFlags = savedDrawFlags;
            if (returnToTableMenu) {
                gameState = 2;
                returnToTableMenu = false;
                redrawNeeded = false;
                dirtyFlags = 0;
                return;
            }
            gameState = previousState;
            setSoftKeys(menuCommand, exitCommand);
        }
    }

    /**
     * Ends the hand for the side who (2 is her). The fold text is wrapped into three message
     * lines, the scores are set to 0 and 1 for settleRound, the cards turn face down and the
     * payout state 15 begins.
     */
    private final void fold(int who) {
        clearPendingLabels();
        messageLines[0] = "";
        messageLines[1] = "";
        messageLines[2] = "";
        messageLines[3] = "";
        messageLineCount = 0;
        tokenEnd = 0;
        String text = wrapText(getString(who == 2 ? 2359432 : 2359431), 96);
        for (int line = 0; line < 3; line++) {
            messageLines[line] = nextToken(text);
            if (messageLines[line] == null) {
                messageLines[line] = "";
            }
            messageLineCount++;
        }
        // the side that did not fold takes the pot
        if (who == 2) {
            addPendingLabel(0, getString(2359421), -1);
            opponentScore = 0;
            playerScore = 1;
        } else {
            addPendingLabel(0, getString(2359438), -1);
            opponentScore = 1;
            playerScore = 0;
        }
        gameState = 15;
        settleRound(true);
        turnCardsDown(3, true);
        messageLineCount = 3;
        waitTimer = 2000;
        payoutStarted = false;
        resultVisible = true;
        dirtyFlags = 65;
    }

    /**
     * Pays the pot to the better score, with ties going to the player, and sets nextState to 6 or
     * 7. When either side is broke, over its cap or borrowed, the loans are repaid; outside
     * practice mode, her debt then costs layers and money over her cap buys them back.
     */
    private final void settleRound(boolean folded) {
        resultVisible = true;
        displayedBet = pot;
        displayedMoney = playerMoney;
        displayedOpponentMoney = opponentMoney;
        if (playerScore >= opponentScore) {
            if (playerScore < 2000000) {
                showPopup(2, 0, true);
            } else if (playerScore > 3000000 || pot >= 100) {
                showPopup(6, 0, true);
            }
            potAnimation.start(0);
            resultSound = 6;
            playerMoney += pot;
            transferMode = 1;
            nextState = 6;
        } else if (playerScore < opponentScore) {
            if (folded) {
                showPopup(7, 0, false);
            } else if (pot >= 100) {
                showPopup(7, 0, true);
            } else if (pot <= 60) {
                showPopup(1, 0, true);
            }
            potAnimation.start(2);
            resultSound = 5;
            opponentMoney += pot;
            transferMode = 2;
            nextState = 7;
        }
        potAnimation.running = false;
        if (playerMoney <= 0 || opponentMoney <= 0 || playerMoney > 300 || opponentMoney > 100 + opponentTier * 50 + stackBonus || loanFlags != 0) {
            // pay back the loans taken during this hand
            if ((loanFlags & 2) != 0) {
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
                // Each layer she loses raises her tier and adds a new cap's worth of money, until
                // she is out of debt or out of layers.
                while (opponentMoney < 0) {
                    if (opponentLayers <= 0) {
                        continue;
                    }
                    opponentLayers--;
                    layersChanged = true;
                    redrawNeeded = true;
                    if (opponentLayers <= 0) {
                        break;
                    }
                    opponentTier++;
                    opponentMoney += 100 + opponentTier * 50 + stackBonus;
                }
                // Money above the cap turns back into layers, up to
                // levelData[levelIndex][13], and the tier drops once per layer.
                while (opponentMoney > 100 + opponentTier * 50 + stackBonus && opponentLayers < levelData[levelIndex][13]) {
                    opponentLayers++;
                    opponentMoney -= 100 + opponentTier * 50 + stackBonus;
                    opponentTier--;
                    if (shownLayers < levelData[levelIndex][13]) {
                        layersChanged = true;
                        redrawNeeded = true;
                    }
                }
            }
        }
        if (!folded) {
            pickRandomMessage();
        }
    }

    /**
     * Pauses betting with a 3 s countdown (state 0) that returns to the current state. Bit 2 shows
     * the whole hand and the betting buttons are left out. The clock is read again, so the next
     * frameDelta counts from now.
     */
    private final void showLoanNotice(int who) {
        waitTimer = 3000;
        nextState = gameState;
        gameState = 0;
        dirtyFlags &= ~0x80;
        dirtyFlags |= 2;
        updateTimers();
    }

    /**
     * Moves amount from the side's money into the pot and its bet. If the amount exceeds the
     * side's money nothing moves: a loan is added instead (300 for the player, 100 + (tier +
     * loans)·50 + stackBonus for her), and false tells the caller to replay. The first bet placed
     * marks betting as opened.
     */
    private final boolean placeBet(int who, int amount) {
        boolean placed = true;
        if (who == 2) {
            if (amount > opponentMoney) {
                loanFlags |= 2;
                opponentLoans++;
                opponentMoney += 100 + (opponentTier + opponentLoans) * 50 + stackBonus;
                addPendingLabel(0, new StringBuffer().append(getString(2359422)).append("$").append(100 + (opponentTier + opponentLoans) * 50 + stackBonus).toString(), -1);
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
                addPendingLabel(0, getString(2359439), -1);
                placed = false;
            } else {
                pot += amount;
                playerBet += amount;
                playerMoney -= amount;
            }
        }
        if (!betOpened && placed) {
            paintedPanels = 0;
            betOpened = true;
        }
        if (!placed) {
            redrawNeeded = true;
        }
        return placed;
    }

    // Returns the display name of a poker hand rank; ranks are grouped in steps of one million.
    private final String handName(int rank, boolean exact) {
        int key;
        // exact is for video poker's flat class values such as 8,250,000, which rounding down
        // would merge with 8,000,000.
        if (exact) {
            key = rank;
        } else {
            key = rank / 1000000 * 1000000;
        }
        switch (key) {
            case 0:
                return getString(2359397);
            case 1000000:
                return getString(2359396);
            case 2000000:
                return getString(2359395);
            case 3000000:
                return getString(2359394);
            case 4000000:
                return getString(2359393);
            case 5000000:
                return getString(2359392);
            case 6000000:
                return getString(2359391);
            case 7000000:
                return getString(2359390);
            case 8000000:
                return getString(2359387);
            case 8250000:
                return getString(2359388);
            case 8500000:
            case 9000000:
                return getString(2359386);
            case 8750000:
                return getString(2359389);
            default:
                return "";
        }
    }

    /**
     * Draws the cursor, the player's row (y 78, or 89 in video poker) when a repaint is due, and
     * the draw button in slot 4 while choosing.
     */
    private final void paintPokerControls() {
        if (selection != 6) {
            paintCardCursor();
        }
        if (paintedPanels == dirtyFlags && !redrawNeeded) {
            if (!roundFinished) {
                drawMenuItem(8, 4, getString(2359370), selection == 6);
            }
        } else {
            if (gameType == 2) {
                drawHand(playerCards, playerFaces, playerTargetFaces, 89, 5);
            } else {
                drawHand(playerCards, playerFaces, playerTargetFaces, 78, 5);
            }
            if (!roundFinished) {
                drawMenuItem(8, 4, getString(2359370), selection == 6);
                return;
            }
        }
    }

    // Draws the money/bet line at the top, moving the bet into the totals step by step.
    private final void paintStatusBar() {
        if (transferMode == 0 && paintedPanels == dirtyFlags && displayedBet == pot) {
            return;
        }
        // A zero in potLeft, displayedMoney or displayedOpponentMoney means no transfer is being
        // shown, so the live bet, money or opponent's money is used instead; a shown value of
        // exactly 0 therefore also falls back to the live value.
        int shownBet = potLeft == 0 ? pot : potLeft;
        int shownMoney = displayedMoney == 0 ? playerMoney : displayedMoney;
        int shownOpponentMoney = displayedOpponentMoney == 0 ? opponentMoney : displayedOpponentMoney;
        displayedBet = shownBet;
        // Each step fires once transferTimer has used up 25 units of frameDelta. Mode 3 takes 10
        // from the bet and adds 5 to both sides' money, so an odd remainder loses one from the
        // display (bet 7 gives 3 each). Bits 1 and 2 each move up to 15, so with both bits set up
        // to 30 leaves per step. For example, bet 40 in mode 1 goes 40, 25, 10, 0.
        if (transferMode != 0 && potLeft > 0) {
            transferTimer -= frameDelta;
            if (transferTimer <= 0) {
                transferTimer = 25;
                if (transferMode == 3) {
                    if (shownBet >= 10) {
                        shownOpponentMoney += 5;
                        shownMoney += 5;
                        shownBet -= 10;
                    } else {
                        shownOpponentMoney += shownBet / 2;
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
                            shownOpponentMoney += 15;
                            shownBet -= 15;
                        } else {
                            shownOpponentMoney += shownBet;
                            shownBet = 0;
                        }
                    }
                }
            }
            if (shownBet <= 0) {
                shownBet = 0;
            }
        }
        // The animated values are written back only while a transfer is running; the live money of
        // both sides and the bet are never changed here.
        if (potLeft > 0) {
            potLeft = shownBet;
            displayedMoney = shownMoney;
            displayedOpponentMoney = shownOpponentMoney;
        }
        int clampedMoney = shownMoney;
        if (shownMoney < 0) {
            clampedMoney = 0;
        }
        int clampedOpponentMoney = shownOpponentMoney;
        if (shownOpponentMoney < 0) {
            clampedOpponentMoney = 0;
        }
        int parts = 4;
        String opponentText;
        if (practiceMode == 1) {
            parts = 3;
            opponentText = "";
        } else {
            opponentText = new StringBuffer().append(opponentName).append(": $").append(clampedOpponentMoney).toString();
        }
        String moneyText = new StringBuffer().append(getString(2359385)).append(": $").append(clampedMoney).toString();
        String betText = new StringBuffer().append(getString(2359398)).append(": $").append(shownBet).toString();
        setTextStyle(-1, 0, 7);
        int moneyWidth = measureText(moneyText);
        int betWidth = measureText(betText);
        // The free width of the 128-pixel line is split evenly into gaps. For example, text widths
        // of 40, 30 and 40 give (128 - 110) / 4 = 4 pixels per gap. Practice mode has no opponent
        // text, so only three gaps are used.
        int gap = (128 - (moneyWidth + betWidth + measureText(opponentText))) / parts;
        drawText(moneyText, gap, 1, 0);
        drawText(betText, (gap << 1) + moneyWidth, 1, 0);
        drawText(opponentText, gap * 3 + moneyWidth + betWidth, 1, 0);
        resetTextStyle();
    }

    /**
     * Six betting buttons in two rows on the player's turn: check or call, fold and four stakes.
     * The first label depends on whether betting is open. The buttons are redrawn only when the
     * panels or the selection changed.
     */
    private final void paintPokerMenu() {
        if (paintedPanels != dirtyFlags || drawnSelection != selection) {
            if (turn == 1) {
                if (!betOpened) {
                    drawMenuItem(0, 0, getString(2359364), selection == 1);
                } else {
                    drawMenuItem(0, 0, getString(2359365), selection == 1);
                }
                drawMenuItem(1, 1, getString(2359366), selection == 2);
                drawMenuItem(2, 2, "$10", selection == 3);
                drawMenuItem(6, 3, "$25", selection == 4);
                drawMenuItem(7, 4, "$50", selection == 5);
                drawMenuItem(8, 5, "$100", selection == 6);
            }
            drawHand(playerCards, playerFaces, playerTargetFaces, 78, 5);
            drawnSelection = selection;
        }
    }

    // Picks a random text and splits it into up to four message lines.
    private final void pickRandomMessage() {
        int textId;
        // When the pot goes to her (bit 2), one of 25 texts from 2490400 is picked; otherwise one
        // of 22 from 2490426. Both ranges are in string table 38.
        if ((transferMode & 2) != 0) {
            textId = 2490400 + Math.abs(random.nextInt()) % 25;
        } else {
            textId = 2490426 + Math.abs(random.nextInt()) % 22;
        }
        String text = wrapText(getString(textId), 96);
        messageLines[0] = "";
        messageLines[1] = "";
        messageLines[2] = "";
        messageLines[3] = "";
        messageLineCount = 0;
        tokenEnd = 0;
        for (int line = 0; line < 4; line++) {
            String lineText;
            if ((lineText = nextToken(text)) != null) {
                messageLines[line] = lineText;
            }
            messageLineCount++;
        }
    }

    // Makes the shown layers blink between their old and new count a few times.
    private final void blinkLayers() {
        // Runs only after waitTimer expires, and it stops at mode 7. Starting from mode 0, layers
        // toggle between the old and new value six times with 450 waits. At mode 6 they are forced
        // onto opponentLayers, so the blinking always ends on the new value.
        if (waitTimer == 0 && transferMode != 7) {
            if (shownLayers == opponentLayers) {
                shownLayers = minShownLayers;
            } else {
                shownLayers = opponentLayers;
            }
            if (transferMode == 6) {
                shownLayers = opponentLayers;
            } else {
                waitTimer = 450;
            }
            transferMode++;
            redrawNeeded = true;
        }
    }

    /**
     * Puts the pointer under card slot selection at x = 25·selection − 15, so slot 1 is at 10 and
     * slot 5 at 110; y is 88, or 99 in video poker.
     */
    private final void paintCardCursor() {
        if (gameType == 2) {
            setIndicator(25 * selection - 15, 99, false);
            showIndicator();
            return;
        }
        setIndicator(25 * selection - 15, 88, false);
        showIndicator();
    }

    /**
     * Video poker paint: background (1), stake buttons (8), bubbles (4), the hand (16) and the
     * draw button (64), then the blinking hint button unless the viewer is open.
     */
    private final void paintPoker() {
        if ((dirtyFlags & 1) != 0) {
            drawLevelBackground();
        }
        if ((dirtyFlags & 8) != 0) {
            paintBetButtons();
        }
        if ((dirtyFlags & 4) != 0) {
            drawPendingLabels();
        }
        if ((dirtyFlags & 0x10) != 0) {
            paintPokerCards();
        }
        if ((dirtyFlags & 0x40) != 0) {
            paintPokerControls();
        }
        if (gameState != 1) {
            drawHint();
        }
        paintedPanels = dirtyFlags;
    }

    /**
     * State 8 of video poker: shows the stake prompt and goes to the stake choice (state 9) with
     * the cursor where it was last drawn.
     */
    private final void enterPokerBetting() {
        dirtyFlags = 13;
        addPendingLabel(0, getString(2359410), -1);
        showPopup(0, 0, true);
        gameState = 9;
        selection = drawnSelection;
        setSoftKeys(menuCommand, exitCommand);
    }

    /**
     * State 10 of video poker: a new deck and an empty hand. All five cards are dealt face up one
     * at a time (state 4), then state 11 is the draw.
     */
    private final void startPokerRound() {
        setRowSpacing(10);
        clearPendingLabels();
        initDeck();
        turnCardsDown(3, true);
        opponentLayers = shownLayers;
        playerCount = 0;
        playerScore = 0;
        for (int card = 0; card < 5; card++) {
            playerTargetFaces[card] = 1;
        }
        countHand();
        dirtyFlags = 21;
        paintedPanels = 0;
        transitionSteps = 3;
        dealDelay = 400;
        dealtCount = 0;
        gameState = 4;
        nextState = 11;
        selection = 1;
        waitTimer = 0;
        betOpened = false;
        isPush = false;
        doubled = false;
        roundFinished = false;
    }

    // Deals the five poker cards one at a time and waits until all are turned.
    private final void updatePokerDeal() {
        paintedPanels = 0;
        if (waitTimer == 0) {
            hideIndicator();
            clearPendingLabels();
            if (dealDelay == 400) {
                redrawNeeded = true;
            }
            // Every 400 ms the next slot gets a new card, up to five.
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
            if (redrawRequested) {
                redrawNeeded = true;
                redrawRequested = false;
            }
            for (int card = 0; card < 5; card++) {
                if (playerFaces[card] != playerTargetFaces[card]) {
                    return;
                }
            }
            previousState = gameState;
            gameState = nextState;
            return;
        }
        // While waitTimer is running, only the deal animation is updated.
        opponentSprite.update(false);
    }

    // Ranks the poker hand and pays out the bet times the rank's multiplier.
    private final void evaluatePokerHand() {
        // Pays pot times the multiplier on top of money the stake already left, so two pair at
        // multiplier 1 gives back the stake, and a $20 stake on a full house (4) adds 80.
        roundFinished = false;
        playerScore = rankDeucesWild(playerCards);
        int multiplier = 0;
        switch (playerScore) {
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
        clearPendingLabels();
        if (multiplier > 0) {
            addPendingLabel(0, new StringBuffer().append(getString(2359371)).append(multiplier * pot).append("$.").toString(), -1);
            playerMoney += pot * multiplier;
        }
        pot = 0;
        addPendingLabel(1, handName(playerScore, true), 115);
        dirtyFlags = 21;
        redrawNeeded = true;
        showResultAnimation(1);
        resultVisible = false;
        gameState = 13;
        waitTimer = 5000;
        minShowTime = 2000;
    }

    private final void finishPokerRound() {
        // Ends on a newly pressed key (set in currentKeys but not previousKeys) or on timeout,
        // never before minShowTime runs out.
        if (((currentKeys & ~previousKeys) != 0 || waitTimer <= 0) && minShowTime <= 0) {
            clearPendingLabels();
            // Credits are recomputed from money above 300. For example, with money 1300,
            // stackBonus 250, a level value of 10 and 7 credits: (1300 - 300) / 250 = 4 > 10 -
            // 7 = 3, so opponentLayers = 10 - 4 = 6. Credits must already be above 0, and the
            // result is clamped to 0 below.
            if (practiceMode == 0 && (playerMoney - 300) / stackBonus > levelData[levelIndex][13] - shownLayers && shownLayers > 0) {
                opponentLayers = (byte) (levelData[levelIndex][13] - (playerMoney - 300) / stackBonus);
                minShownLayers = shownLayers;
                waitTimer = 900;
                transferMode = 0;
                if (opponentLayers < 0) {
                    opponentLayers = 0;
                }
                redrawNeeded = true;
                layersChanged = false;
                showPopup(0, 0, true);
                queueSound(4, true, 1);
                resultVisible = false;
                dirtyFlags = 1;
                gameState = 5;
                nextState = 8;
                setSoftKeys(nextCommand, blankCommand);
                return;
            }
            // Otherwise the game is saved and the next stake follows; under 10 left ends the game
            // at stage 14.
            saveGame();
            if (playerMoney < 10) {
                clearSavedGame();
                dirtyFlags = 1;
                setState(3, 14);
                return;
            }
            gameState = 8;
        }
    }

    private final void paintPokerCards() {
        if (paintedPanels != dirtyFlags) {
            drawHand(playerCards, playerFaces, playerTargetFaces, 89, playerCount);
        }
    }

    /**
     * Blackjack paint: like paintPoker, plus the money line under bit 0x20, after which the bubble
     * cache is cleared.
     */
    private final void paintBlackjack() {
        if ((dirtyFlags & 1) != 0) {
            drawLevelBackground();
        }
        if ((dirtyFlags & 8) != 0) {
            paintBetButtons();
        }
        if ((dirtyFlags & 4) != 0) {
            drawPendingLabels();
        }
        if ((dirtyFlags & 0x10) != 0) {
            paintBlackjackCards();
        }
        if ((dirtyFlags & 0x40) != 0) {
            paintBlackjackControls();
        }
        if ((dirtyFlags & 0x20) != 0) {
            paintStatusBar();
            message = "";
        }
        if (gameState != 1) {
            drawHint();
        }
        paintedPanels = dirtyFlags;
    }

    /**
     * State 8 of blackjack: the stake prompt. With the 10 px shift and -6 spacing, cards overlap,
     * starting at x 7 and 9 px apart.
     */
    private final void enterBlackjackBetting() {
        dirtyFlags = 13;
        addPendingLabel(0, getString(2359410), -1);
        cardRowShift = 10;
        setRowSpacing(-6);
        showPopup(0, 0, true);
        gameState = 9;
        selection = lastBetChoice;
    }

    // Lets the player choose a bet of $10, $20 or $40 and moves on to the given state.
    private final void updateBetSelection(int stateAfterBet) {
        updateReactions();
        // Stakes the player cannot afford are left out of the cursor range.
        if (playerMoney >= 40) {
            maxBetChoice = 3;
        } else if (playerMoney >= 20) {
            maxBetChoice = 2;
        } else {
            maxBetChoice = 1;
        }
        if (selection > maxBetChoice) {
            selection = maxBetChoice;
        }
        if ((currentKeys & ~previousKeys) != 0) {
            int confirmed = 0;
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
                // A confirmed stake leaves the player's money at once and goes into the pot.
                stopMusic();
                queueSound(7, true, 1);
                switch (selection) {
                    case 1:
                        playerMoney -= 10;
                        pot = 10;
                        break;
                    case 2:
                        if (playerMoney >= 20) {
                            playerMoney -= 20;
                            pot = 20;
                            break;
                        }
                        confirmed = 0;
                        break;
                    case 3:
                        if (playerMoney >= 40) {
                            playerMoney -= 40;
                            pot = 40;
                            break;
                        }
                        confirmed = 0;
                        break;
                    default:
                        break;
                }
            }
            if (confirmed != 0) {
                hideIndicator();
                lastBetChoice = selection;
                gameState = (byte) stateAfterBet;
                redrawNeeded = true;
                dirtyFlags &= ~8;
                paintedPanels = 0;
            }
        }
    }

    /**
     * State 10 of blackjack: a new deck and empty hands. The player's two cards will be face up,
     * the dealer's first face down and second face up. For the first 20 hands a hint shows for 1.5
     * s before the deal.
     */
    private final void startBlackjackRound() {
        dealSoundPlayed = false;
        clearPendingLabels();
        initDeck();
        turnCardsDown(3, true);
        opponentLayers = shownLayers;
        dealerCount = 0;
        playerCount = 0;
        opponentScore = 0;
        playerScore = 0;
        playerTargetFaces[0] = 1;
        playerTargetFaces[1] = 1;
        dealerTargetFaces[0] = 0;
        dealerTargetFaces[1] = 1;
        if (handsPlayed < 20) {
            countHand();
            addPendingLabel(0, getString(2359409), -1);
            waitTimer = 1500;
        } else {
            waitTimer = 0;
        }
        dirtyFlags = 53;
        paintedPanels = 0;
        transitionSteps = 3;
        dealDelay = 500;
        dealtCount = 0;
        gameState = 4;
        nextState = 11;
        betOpened = false;
        isPush = false;
        doubled = false;
    }

    private final void onCardDealt() {
        setRowSpacing(-6);
    }

    // Checks both opening hands for blackjack.
    private final void checkBlackjack() {
        // State 11 after the deal: checks both hands for 21. The dealer's total counts the hidden
        // card. Both at 21 is a push that returns the stake, a player 21 wins, and a dealer 21
        // reveals her card and wins; otherwise the player's turn (12) starts on hit.
        dirtyFlags = 101;
        opponentScore = handTotal(dealerCards, dealerFaces, dealerCount, true);
        playerScore = handTotal(playerCards, playerFaces, playerCount, false);
        addPendingLabel(0, new StringBuffer().append(getString(2359383)).append(playerScore).append(".|").append(getString(2359384)).toString(), -1);
        if (playerScore == 21) {
            redrawNeeded = true;
            if (opponentScore == 21) {
                isPush = true;
                playerMoney += pot;
                pot = 0;
                clearPendingLabels();
                addPendingLabel(0, getString(2359378), 75);
                addPendingLabel(1, getString(2359377), 97);
                addPendingLabel(2, getString(2359379), -1);
                dirtyFlags = 53;
                dealerTargetFaces[0] = 1;
                transitionSteps = 3;
                nextWaitTime = 10000;
                gameState = 3;
                nextState = 7;
                waitTimer = 0;
                return;
            }
            showPopup(6, 0, true);
            playerWins(2359377, -1);
            return;
        }
        if (opponentScore == 21) {
            showPopup(7, 0, true);
            dealerTargetFaces[0] = 1;
            dealerWins(2359378, -1);
            transitionSteps = 3;
            gameState = 3;
            nextState = 7;
            waitTimer = 0;
            nextWaitTime = 5000;
            return;
        }
        opponentScore = handTotal(dealerCards, dealerFaces, dealerCount, true);
        gameState = 12;
        selection = 2;
    }

    // Player's turn: 1 = double, 2 = hit, 3 = stand.
    private final void updatePlayerTurn() {
        int chosen = 0;
        int byKey = 0;
        dirtyFlags = 101;
        updateReactions();
        // Back from a card flip: the new total is shown. 21 stands automatically, over 21 loses,
        // and after a double the hand stands too.
        if (previousState == 3) {
            redrawNeeded = true;
            previousState = 0;
            playerScore = handTotal(playerCards, playerFaces, playerCount, false);
            addPendingLabel(0, new StringBuffer().append(getString(2359383)).append(playerScore).append(".|").append(getString(2359384)).toString(), -1);
            if (playerScore == 21) {
                chosen = 1;
                selection = 3;
            } else if (playerScore > 21) {
                hideIndicator();
                showPopup(7, 0, true);
                dealerWins(2359375, -1);
                stopMusic();
            } else if (doubled) {
                chosen = 1;
                selection = 3;
            }
        } else if (previousState == 0 && doubled) {
            chosen = 1;
            selection = 2;
        }
        int firstChoice = 1;
        // Doubling is offered only on the first two cards and only while the player can match the
        // stake.
        if (playerCount > 2 || playerMoney < pot) {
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
                redrawNeeded = true;
            }
        }
        if (chosen != 0) {
            hideIndicator();
            stopMusic();
            if (byKey != 0) {
                queueSound(7, true, 1);
            }
            switch (selection) {
                case 1:
                    if (playerMoney >= pot) {
                        playerMoney -= pot;
                        // Doubles the stake after taking the same amount again from the money.
                        pot <<= 1;
                        doubled = true;
                        addPendingLabel(0, getString(2359374), -1);
                        showPopup(6, 2000, true);
                        waitTimer = 2000;
                        gameState = 0;
                        nextState = 12;
                        return;
                    }
                    break;
                case 2:
                    // Hits stop at 11 cards, the size of the hand arrays.
                    if (playerCount < 11 && playerScore <= 21) {
                        playerCards[playerCount] = drawCard();
                        playerTargetFaces[playerCount] = 1;
                        playerCount++;
                        onCardDealt();
                        transitionSteps = 3;
                        gameState = 3;
                        nextState = 12;
                        return;
                    }
                    break;
                case 3:
                    addPendingLabel(0, getString(2359380), -1);
                    dirtyFlags = 53;
                    waitTimer = 2000;
                    transitionSteps = 3;
                    dealerTargetFaces[0] = 1;
                    redrawRequested = true;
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
        // Counts all dealer cards, hidden or not. A bust pays the player.
        if (waitTimer > 0) {
            return;
        }
        clearPendingLabels();
        opponentScore = handTotal(dealerCards, dealerFaces, dealerCount, true);
        if (opponentScore < 17) {
            dealerCards[dealerCount] = drawCard();
            dealerTargetFaces[dealerCount] = 1;
            dealerCount++;
            onCardDealt();
            transitionSteps = 3;
            nextWaitTime = 1000;
            gameState = 3;
            nextState = 13;
        } else if (opponentScore > 21) {
            showPopup(2, 0, true);
            playerWins(2359376, -1);
        } else {
            gameState = 14;
        }
        paintedPanels = 0;
        redrawNeeded = true;
    }

    /**
     * State 14: compares the face-up totals; the dealer's first card was turned up on stand.
     * Higher wins and a tie returns the stake.
     */
    private final void settleBlackjack() {
        opponentScore = handTotal(dealerCards, dealerFaces, dealerCount, false);
        playerScore = handTotal(playerCards, playerFaces, playerCount, false);
        if (playerScore > opponentScore) {
            showPopup(2, 0, true);
            playerWins(2359382, -1);
        } else if (playerScore < opponentScore) {
            showPopup(1, 0, true);
            dealerWins(2359381, -1);
        } else {
            dirtyFlags = 53;
            isPush = true;
            playerMoney += pot;
            pot = 0;
            addPendingLabel(0, getString(2359379), -1);
            waitTimer = 10000;
            gameState = 7;
        }
        paintedPanels = 0;
        redrawNeeded = true;
    }

    // Waits until every card has been turned to its target side, then goes to the next state.
    private final void updateCardFlip() {
        if (waitTimer > 0) {
            redrawRequested = true;
            return;
        }
        if (redrawRequested) {
            redrawNeeded = true;
            redrawRequested = false;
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
        previousState = gameState;
        gameState = nextState;
        // The next state begins with nextWaitTime as its wait, after which nextWaitTime is
        // cleared.
        waitTimer = nextWaitTime;
        nextWaitTime = 0;
    }

    private final void startRoundEndDelay() {
        waitTimer = 5000;
        payoutStarted = false;
        gameState = 7;
    }

    /**
     * Blackjack state 7. After a win or loss, a key or the 5 s wait starts the chip animation and
     * the result sound; a push skips it. Then, as in finishPokerRound, money well above 300 may
     * buy layers, or else the game saves and a new stake begins.
     */
    private final void finishBlackjackRound() {
        dirtyFlags |= 4;
        if (!isPush) {
            if (!payoutStarted && ((currentKeys & ~previousKeys) != 0 || waitTimer <= 0)) {
                queueSound(resultSound, true, 1);
                redrawNeeded = true;
                clearPendingLabels();
                potAnimation.start();
                minShowTime = 2000;
                waitTimer = 5000;
                payoutStarted = true;
                dirtyFlags = 5;
            }
            if (payoutStarted) {
                potAnimation.update(false);
            }
        }
        if (previousState == 3) {
            previousState = gameState;
            waitTimer = 5000;
        }
        if (minShowTime <= 0 && !payoutStarted) {
            addPendingLabel(2, getString(2359407), 115);
        }
        if (((currentKeys & ~previousKeys) != 0 || waitTimer == 0) && minShowTime <= 0) {
            clearPendingLabels();
            if (practiceMode == 0 && (playerMoney - 300) / stackBonus > levelData[levelIndex][13] - shownLayers && shownLayers > 0) {
                opponentLayers = (byte) (levelData[levelIndex][13] - (playerMoney - 300) / stackBonus);
                minShownLayers = shownLayers;
                waitTimer = 900;
                transferMode = 0;
                if (opponentLayers < 0) {
                    opponentLayers = 0;
                }
                redrawNeeded = true;
                layersChanged = false;
                showPopup(0, 0, true);
                queueSound(4, true, 1);
                resultVisible = false;
                dirtyFlags = 1;
                gameState = 5;
                nextState = 8;
                setSoftKeys(nextCommand, blankCommand);
                return;
            }
            saveGame();
            if (playerMoney < 10) {
                clearSavedGame();
                dirtyFlags = 1;
                setState(3, 14);
                return;
            }
            gameState = 8;
        }
    }

    /**
     * State 5 for blackjack and video poker: like updateLayerScreen, but it also hides the pointer
     * and returns to the state kept in nextState.
     */
    private final void updateCreditTransfer() {
        setSoftKeys(nextCommand, blankCommand);
        blinkLayers();
        if ((currentKeys & ~previousKeys) != 0) {
            if (shownLayers != opponentLayers) {
                redrawNeeded = true;
            }
            transferMode = 0;
            shownLayers = opponentLayers;
            hideIndicator();
            keyReadPos = keyWritePos;
            currentKeys = 0;
            previousKeys = 0;
            keyRepeatAccum = 0;
            if (shownLayers == 0) {
                clearSavedGame();
                recordLevelClear();
                dirtyFlags = 1;
                paintedPanels = 0;
                waitTimer = 5000;
                setState(3, 16);
                return;
            }
            saveGame();
            restoreTable();
            gameState = nextState;
            setSoftKeys(menuCommand, exitCommand);
        }
    }

    /**
     * Stake buttons on the lower row; $20 and $40 appear only when affordable. A selection outside
     * 1..3 is first reset to 1.
     */
    private final void paintBetButtons() {
        if (paintedPanels != dirtyFlags || drawnSelection != selection) {
            if (selection < 1 || selection > 3) {
                selection = 1;
            }
            drawMenuItem(3, 3, "$10", selection == 1);
            if (playerMoney >= 20) {
                drawMenuItem(4, 4, "$20", selection == 2);
            }
            if (playerMoney >= 40) {
                drawMenuItem(5, 5, "$40", selection == 3);
            }
            drawnSelection = selection;
        }
    }

    /**
     * Double (only with two cards and money to match), hit and stand, plus both hands: the
     * player's at y 89 and the dealer's at 65.
     */
    private final void paintBlackjackControls() {
        if (paintedPanels != dirtyFlags || drawnSelection != selection) {
            if (playerCount <= 2 && playerMoney >= pot) {
                drawMenuItem(0, 3, getString(2359368), selection == 1);
            }
            drawMenuItem(1, 4, getString(2359367), selection == 2);
            drawMenuItem(2, 5, getString(2359369), selection == 3);
            drawHand(playerCards, playerFaces, playerTargetFaces, 89, playerCount);
            drawHand(dealerCards, dealerFaces, dealerTargetFaces, 65, dealerCount);
            drawnSelection = selection;
        }
    }

    /**
     * Stage 17 after a cleared level. First the victory text pages until a key that does not page,
     * then a yes/no menu follows: yes keeps playing in practice mode, and no saves the score and
     * returns to the map, through the record screen when the money is a new best.
     */
    private final void updateKeepPlaying() {
        boolean changed = false;

        if (newHighScore) {
            drawLevelBackground();
            drawTiledArea(1, 57, 126, 21);
            drawCenteredLines(getString(2359344), 64, 64, (clock % 660L < 330L) ? 0 : 1);

            setSoftKeys(nextCommand, blankCommand);
            // waitTimer is below 4000 only after the first 3 s of the 7 s record screen, so early
            // keys are ignored.
            if (waitTimer < 4000 && ((currentKeys & ~previousKeys) != 0 || waitTimer <= 0)) {
                clearSavedGame();
                releaseResources();

                newHighScore = false;
                mapLoadStep = 0;
                setState(3, 3);
            }

            return;
        }

        if ((currentKeys & ~previousKeys) != 0) {
            if (menuChoice == -1) {
                if (navigationPressed()) {
                    drawVictoryText();
                    return;
                }
                menuChoice = 0;
                changed = true;
            } else if ((currentKeys & ~previousKeys & 0x240208) != 0) {
                changed = true;
                menuChoice = (byte) ((menuChoice + 1) & 1);
            } else if ((currentKeys & ~previousKeys & 0x418040) != 0) {
                hideIndicator();
                if (menuChoice == 0) {
                    practiceMode = 1;
                    gameState = 8;

                    saveGame();
                    setState(3, 13);
                    setSoftKeys(menuCommand, exitCommand);
                } else {
                    saveScores(true, false);
                    clearSavedGame();
                    // saveScores sets newHighScore on a new high score, so in that case the menu is
                    // not left and the next update shows the record screen instead.
                    if (!newHighScore) {
                        releaseResources();
                        mapLoadStep = 0;
                        setState(3, 3);
                        return;
                    }
                }
            }
        }

        if (changed) {
            setSoftKeys(selectCommand, blankCommand);
            redrawNeeded = true;
            drawLevelBackground();
            drawTiledArea(0, 66, 128, 63 - SpriteSheet.frameHeight(1, 9));

            drawCenteredText(getString(2359331), 64, 73, 0);
            drawCenteredText(getString(2359332), 64, 81, 0);

            String label = getString(2359334);
            int labelWidth = measureText(label);
            drawCenteredText(label, 64, 94, 0);
            drawCenteredText(getString(2359335), 64, 108, 0);

            showIndicator();
            // The pointer sits at y 94 for yes and 108 for no: 66 + 7·(4 + 2·choice).
            setIndicator(64 - (labelWidth >> 1), 66 + 7 * (4 + (menuChoice << 1)), false);
        }
    }

    private final void advanceCountdown() {
        // When the countdown hits 0 the pending screen becomes current, and nextWaitTime is loaded
        // once as the next countdown, then cleared.
        if (waitTimer == 0) {
            previousState = gameState;
            gameState = nextState;
            waitTimer = nextWaitTime;
            nextWaitTime = 0;
        }
    }

    /**
     * Opens the layer viewer as round state 1, keeping the panels and the state to return to.
     */
    private final void openViewer() {
        savedDrawFlags = dirtyFlags;
        previousState = gameState;
        gameState = 1;
        dirtyFlags = 1;
        if (!viewerOpen) {
            clearPendingLabels();
        }
        hideIndicator();
    }

    /**
     * Text with a one-pixel outline: the outline colour is drawn at four offsets, then the fill on
     * top.
     */
    private final void drawOutlinedText(String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        gfx.setClip(0, 0, 128, 128);

        gfx.setColor(outlineColor);
        gfx.drawString(text, x + 1, y, anchor);
        gfx.drawString(text, x, y + 1, anchor);
        gfx.drawString(text, x - 1, y, anchor);
        gfx.drawString(text, x, y - 1, anchor);

        gfx.setColor(fillColor);
        gfx.drawString(text, x, y, anchor);
    }

    private final void showPopup(int kind, int duration, boolean force) {
        if (popupSprite != null) {
            // During state 1 with impatient set, any non-zero popup is shown as kind 7.
            if (gameState == 1 && impatient == 1 && kind != 0) {
                kind = 7;
            }

            // A new kind replaces the current one when forced, when no timed popup is running, or
            // once the sprite reaches frame 5. A duration of 0 keeps it until it is replaced.
            if (force || popupTime == 0 || popupSprite.frame >= 3 && popupSprite.frame >= 5) {
                popupKind = (byte) kind;
                popupTime = duration;
            }
        }
    }

    private final void drawPopup(Graphics g, boolean force) {
        if (popupSprite != null && !viewerOpen) {
            boolean expired = false;
            if (popupTime > 0) {
                // The popup's remaining time counts down by frameDelta; on expiry it returns to
                // event 0 and is redrawn once.
                popupTime -= frameDelta;
                if (popupTime <= 0) {
                    popupTime = 0;
                    expired = true;
                    popupKind = 0;
                }
            }

            if (popupSprite != null && (force || expired || popupSprite.frame != popupKind)) {
                popupSprite.frame = popupKind;
                popupSprite.draw(popupKind, g);
                // popupDrawn records whether the popup was drawn this frame; drawLabel redraws a
                // repeated label only then.
                popupDrawn = true;
            } else {
                popupDrawn = false;
            }
        }
    }

    private final void drawLevelBackground() {
        // Only the popup is refreshed when nothing marked the scene dirty; a full redraw zeroes
        // paintedPanels.
        if (paintedPanels == dirtyFlags && !redrawNeeded) {
            drawPopup(gfx, false);
            return;
        }

        tableDrawn = true;
        gfx.setClip(0, 0, 128, 128);
        gfx.drawImage(getImage(levelData[levelIndex][0]), 0, 0, Graphics.TOP | Graphics.LEFT);

        opponentFrame = (byte) (levelData[levelIndex][13] - shownLayers);
        opponentSprite.draw(opponentFrame, gfx);
        drawPopup(gfx, true);

        paintedPanels = 0;
        message = "";
    }

    /**
     * Cuts one 15×21 card from image 14. Rank 12 is the first cell and the other ranks follow from
     * the second, with eight cells per row and two rows per suit 42 px apart. Rank 5 (frame 7)
     * reads x 90, y 0 within its suit.
     */
    private final void drawCardFace(int card, int x, int y, boolean highlight) {
        int rank;
        int frame;

        if ((rank = rankOf(card)) == 12) {
            frame = 1;
        } else {
            frame = rank + 2;
        }

        int srcX = ((frame - 1) % 8) * 15;
        int srcY = suitOf(card) * 42 + (frame / 9) * 21;

        if (highlight) {
            SpriteSheet.draw(3, 6, x + 2, y + 2, 0, gfx);
        }

        gfx.setClip(x, y, 15, 21);
        gfx.drawImage(getImage(14), x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);

        // In video poker, rank-0 cards carry a marker from sheet 1 at their centre.
        if (markWildCards && rank == 0) {
            SpriteSheet.draw(1, 6, x + 7 - (SpriteSheet.frameWidth(1, 6) >> 1), y + 10 - (SpriteSheet.frameHeight(1, 6) >> 1), 0, gfx);
        }
    }

    /**
     * Shadow frame offset by 2 px, then the back frame on top.
     */
    private final void drawCardBack(int x, int y) {
        SpriteSheet.draw(3, 6, x + 2, y + 2, 0, gfx);
        SpriteSheet.draw(3, 0, x, y, 0, gfx);
        gfx.setClip(0, 0, 128, 128);
    }

    private final boolean drawCardTurn(int card, int face, int target, int x, int y) {
        boolean wrapped = false;
        redrawRequested = true;

        int frame;
        // transitionSteps is shared by all cells and counts 3 down to 0: turning to 0 plays frames
        // 4, 3, 2, 1, and turning to 1 plays 1, 2, 3, 4.
        if (target == 0) {
            frame = 1 + transitionSteps;
        } else {
            frame = 4 - transitionSteps;
        }

        // The final frame is one higher for suits 2 and 3.
        if (frame == 4 && suitOf(card) > 1) {
            frame++;
        }

        SpriteSheet.draw(3, frame, x, y, 0, gfx);
        gfx.setClip(0, 0, 128, 128);

        // True is returned on the step that reaches 0, which is when drawHand commits the target;
        // the count is then rearmed to 3.
        if (transitionSteps <= 0) {
            transitionSteps = 3;
            wrapped = true;
        } else {
            transitionSteps--;
        }

        return wrapped;
    }

    /**
     * Only draws when a repaint is due. A card whose face differs from its target shows a turn
     * frame, and the face is committed when drawCardTurn returns true.
     */
    private final void drawHand(int[] cards, int[] faces, int[] targetFaces, int y, int count) {
        if (paintedPanels != dirtyFlags || redrawNeeded) {
            // Cells start at half the spacing plus cardRowShift and step by the 15 px cell width
            // plus the spacing; with spacing 10 and cardRowShift 0 they sit at 5, 30, 55, 80, 105.
            int cardX = (cardSpacing >> 1) + cardRowShift;

            for (int card = 0; card < count; card++) {
                // Faces other than 0 and 1 draw nothing.
                if (faces[card] == targetFaces[card] || redrawRequested) {
                    if (faces[card] == 1) {
                        drawCardFace(cards[card], cardX, y, true);
                    } else if (faces[card] == 0) {
                        drawCardBack(cardX, y);
                    }
                } else if (drawCardTurn(cards[card], faces[card], targetFaces[card], cardX, y)) {
                    faces[card] = targetFaces[card];
                }
                cardX += cardSpacing + 15;
            }
        }
    }

    private final void setRowSpacing(int rowSpacing) {
        cardSpacing = rowSpacing;
    }

    /**
     * Showdown rows for draw poker: hers at y 70, the player's at y 95.
     */
    private final void drawBothHands() {
        gfx.setClip(0, 0, 128, 128);
        drawHand(dealerCards, dealerFaces, dealerTargetFaces, 70, 5);
        drawHand(playerCards, playerFaces, playerTargetFaces, 95, 5);
    }

    private final void retainLevelResource(int resource) {
        // The previous level resource is released before the new one is retained, so only one is
        // held.
        if (levelResource != -1) {
            release(levelResource);
        }
        levelResource = resource;
        retain(levelResource);
        loadResources();
    }

    private final void drawTiledArea(int x, int y, int width, int height) {
        gfx.setClip(x, y, width, height);
        // bufferImage is nulled at the end, so each call allocates a fresh image of the requested
        // size and copies the back buffer area into it.
        if (bufferImage == null) {
            bufferImage = Image.createImage(width, height);
            scratchGraphics = bufferImage.getGraphics();
            scratchGraphics.drawRegion(backBuffer, x, y, width, height, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // blend the 16x16 tile over the copied area
        for (int tx = 0; tx < width; tx += 16) {
            for (int ty = 0; ty < height; ty += 16) {
                // whiteHighAlpha must hold at least 256 ARGB values; tiles at the right or bottom
                // edge are cut to the image, since not every phone clips drawRGB itself.
                scratchGraphics.drawRGB(whiteHighAlpha, 0, 16, tx, ty, Math.min(16, width - tx), Math.min(16, height - ty), true);
            }
        }

        gfx.drawImage(bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
        bufferImage = null;
    }

    /**
     * levelResource keeps its value. A second release of the same entry does nothing, since
     * release ignores entries that are not retained.
     */
    private final void releaseLevelResource() {
        if (levelResource != -1) {
            release(levelResource);
            loadResources();
        }
    }

    /**
     * Draws one speech bubble. A y of 0 or more centres it horizontally at that y. A y of -1
     * places it at the level's bubble point (columns 10 and 11) in the style of column 12, splits
     * long text and adds a pointer. The same text object is skipped unless the popup was redrawn
     * this frame.
     */
    private final void drawLabel(String text, int y) {
        if (text == message && false == popupDrawn) {
            return;
        }
        message = text;

        gfx.setClip(0, 0, 128, 128);

        boolean placed = false;
        if (y < 0) {
            placed = true;
            y = levelData[levelIndex][11];
        }

        if (placed) {
            text = splitLongLabel(text);
        }

        // Height is 7 per line plus 4; width is the widest line plus 9.
        int h = 7 * (countPipes(text) + 1) + 4;
        int w = measureMaxWidth(text) + 9;
        int top = y - 2;
        int left = 0;

        if (placed) {
            switch (levelData[levelIndex][12]) {
                case 0: {
                    if (w < 64) {
                        left = levelData[levelIndex][10] - 15;
                    } else {
                        left = 128 - w - 15;
                    }
                    break;
                }

                case 1: {
                    left = levelData[levelIndex][10];
                    top = levelData[levelIndex][11] - (h >> 1);
                    break;
                }

                case 2: {
                    left = levelData[levelIndex][10] - w;
                    top = levelData[levelIndex][11] - (h >> 1);
                    if (left <= 1) {
                        left = 1;
                    }
                    break;
                }

                case 3: {
                    left = levelData[levelIndex][10] - w + 10;
                    if (left < 2) {
                        left = 2;
                    }
                    top = levelData[levelIndex][11] - h;
                    break;
                }
            }
        } else {
            // Parsed as (128 - w) >> 1, since - binds tighter than >>.
            left = 128 - w >> 1;
        }

        if (left < 1) {
            left = 1;
        }

        gfx.setColor(0);
        gfx.fillRoundRect(left - 1, top - 1, w + 2, h + 2, 6, 6);

        gfx.setColor(0xffffff);
        gfx.fillRoundRect(left, top, w, h, 5, 5);

        setTextStyle(0, 1, 7);
        drawCenteredLines(text, left + (w >> 1), top + 2, 0);
        resetTextStyle();

        // speech-bubble pointer; styles 2 and 3 both end with the lower pointer
        if (placed) {
            switch (levelData[levelIndex][12]) {
                case 0: {
                    SpriteSheet.draw(1, 17, levelData[levelIndex][10] - (SpriteSheet.frameWidth(1, 17) >> 1), top - SpriteSheet.frameHeight(1, 17), 0, gfx);
                    break;
                }

                case 1: {
                    SpriteSheet.draw(1, 18, left - SpriteSheet.frameWidth(1, 18), levelData[levelIndex][11] - (SpriteSheet.frameHeight(1, 19) >> 1), 0, gfx);
                    break;
                }

                case 2: {
                    SpriteSheet.draw(1, 19, left + w, levelData[levelIndex][11] - (SpriteSheet.frameHeight(1, 19) >> 1), 0, gfx);
                }
                case 3: {
                    SpriteSheet.draw(1, 20, levelData[levelIndex][10] - (SpriteSheet.frameWidth(1, 20) >> 1), top + h, 0, gfx);
                }
            }
        }
    }

    /**
     * Button in a 3×2 grid at the bottom: slots 0..2 on the top row and 3..5 on the bottom row, 2
     * px lower. A kind below 0 draws frame 12 (the blink-off look used by drawHint), kinds 0 and 1
     * frame 11, and the others frame 10. A selected button records itself for drawHint and moves
     * the pointer onto itself.
     */
    private final void drawMenuItem(int kind, int slot, String text, boolean selected) {
        int h = SpriteSheet.frameHeight(5, 12);
        int w = SpriteSheet.frameWidth(5, 12);
        int y = 124 - (h << 1) + ((slot / 3) * h);
        int span;
        // margin is a quarter of the free width. Buttons 36 wide leave 20, a margin of 5, and
        // columns at 5, 46 and 87.
        int margin = (span = 128 - w * 3) >> 2;
        int x = margin + ((slot % 3) * (w + ((span - (margin << 1)) >> 1)));

        if (slot >= 3) {
            y += 2;
        }

        int frame;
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
        hintSlot = -1;
    }

    private final void drawIndicator(Graphics g) {
        if (indicatorVisible) {
            // pulseTimer moves from 0 to 660 and back, sliding the icon 0 to 8 px; at 330 it is 4
            // px right.
            if (pulseDirection > 0) {
                pulseTimer += frameDelta;
                if (pulseTimer >= 660) {
                    pulseTimer = 660;
                    pulseDirection = -1;
                }
            } else {
                pulseTimer -= frameDelta;
                if (pulseTimer <= 0) {
                    pulseTimer = 0;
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

            SpriteSheet.draw(1, icon, x + pulseTimer * 8 / 660, indicatorY, 0, g);
        }
    }

    /**
     * x is the button kind and y its slot.
     */
    private final void setHint(int x, int y, String text) {
        hintSlot = y;
        hintKind = x;
        hintText = text;
    }

    private final void drawHint() {
        if (hintSlot >= 0) {
            // setHint stores the kind in hintKind and the slot in hintSlot; hideIndicator clears
            // hintSlot to stop the blinking.
            if (clock % 1000L < 500L) {
                drawMenuItem(-1, hintSlot, hintText, true);
            } else {
                drawMenuItem(hintKind, hintSlot, hintText, true);
            }
        }
    }

    /**
     * Bubbles are drawn only in the game state outside the in-game menu, or in the gallery.
     */
    private final void drawPendingLabels() {
        if (gameState != 2 && state == 3 || viewerOpen) {
            for (int i = 0; i < labels.length; i++) {
                if (labels[i] != null) {
                    drawLabel(labels[i], labelY[i]);
                }
            }
        }
    }

    private final void clearPendingLabels() {
        for (int i = 0; i < labels.length; i++) {
            labels[i] = null;
        }
    }

    /**
     * width is passed to drawLabel as the bubble's y; -1 means the level's bubble point.
     */
    private final void addPendingLabel(int index, String text, int width) {
        labels[index] = text;
        labelY[index] = width;
    }

    private final void updateReactions() {
        elapsedTime += frameDelta;
        reactionClock += frameDelta;

        // After 45 s the popup stays on kind 5. From 20 s on, the first 2 s of every 10 s window
        // alternate kinds 3 and 4 each 500 ms; otherwise kind 0 is shown with impatient cleared.
        // Before 20 s nothing changes.
        if (elapsedTime > 45000) {
            impatient = 1;
            showPopup(5, 0, true);
            return;
        }

        if (elapsedTime > 20000) {
            if (reactionClock % 10000 < 2000) {
                impatient = 1;
                if (reactionClock % 1000 < 500) {
                    showPopup(3, 0, true);
                } else {
                    showPopup(4, 0, true);
                }
            } else {
                impatient = 0;
                showPopup(0, 0, true);
            }
        }
    }

    /**
     * Bit 2 is the dealer and bit 1 the player. reset also sets the shown face, so no turn
     * animation plays.
     */
    private final void turnCardsDown(int mask, boolean reset) {
        if ((mask & 0x2) != 0) {
            for (int i = 0; i < 5; i++) {
                dealerTargetFaces[i] = 0;
                if (reset) {
                    dealerFaces[i] = 0;
                }
            }
        }
        if ((mask & 0x1) != 0) {
            for (int i = 0; i < 5; i++) {
                playerTargetFaces[i] = 0;
                if (reset) {
                    playerFaces[i] = 0;
                }
            }
        }
    }

    /**
     * Sets only the targets, so drawHand animates each card over.
     */
    private final void turnCardsUp(int mask) {
        if ((mask & 0x2) != 0) {
            for (int i = 0; i < 5; i++) {
                dealerTargetFaces[i] = 1;
            }
        }
        if ((mask & 0x1) != 0) {
            for (int i = 0; i < 5; i++) {
                playerTargetFaces[i] = 1;
            }
        }
    }

    private final void clearSavedGame() {
        // Quick games keep the career save as it is.
        if (quickGame) return;
        // A one-byte record of -1 reads as no save in hasSaveRecord.
        byte[] data = {-1};
        saveRecord(1, data, 1);
    }

    private final void recordLevelClear() {
        // Each game type's count in bestLevels stops at 2, and firstClear is true only on the
        // first increment. Index 6 takes column 13 of the next level when one exists.
        if (bestLevels[levelIndex] < 2) {
            firstClear = bestLevels[levelIndex] == 0;
            if (levelIndex + 1 < levelCount) {
                bestLevels[6] = (byte) levelData[levelIndex + 1][13];
            }
            bestLevels[levelIndex]++;
        } else {
            firstClear = false;
        }

        saveRecord(3, bestLevels, 7);
    }

    /**
     * Writes the 76-byte scores record that loadLevelTable reads back.
     */
    private final void saveScores(boolean improved, boolean setBest) {
        byte[] data = new byte[76];
        int pos = 0;

        // A slot is only ever raised, and only when improved is true; a raise also starts the 7000
        // ms record screen through newHighScore and timer.
        if (improved && playerMoney > highScores[levelIndex][gameType]) {
            highScores[levelIndex][gameType] = playerMoney;
            newHighScore = true;
            waitTimer = 7000;
        }

        totalScore = 0;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 3; j++) {
                totalScore += highScores[i][j];
            }
        }

        if (setBest) {
            storedTotalScore = totalScore;
        }

        // big-endian ints: the stored total, then every score
        data[0] = (byte) (storedTotalScore >>> 24);
        data[1] = (byte) (storedTotalScore >>> 16);
        data[2] = (byte) (storedTotalScore >>> 8);
        data[3] = (byte) storedTotalScore;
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

    /**
     * Draws value with the digit frames 0..9 of sheet 5. Flag 1 centres on x and flag 8
     * right-aligns. 305 draws 3, 0 and 5, and 0 draws a single 0.
     */
    private final void drawNumber(int value, int x, int y, int flags) {
        int w = SpriteSheet.frameWidth(5, 0);
        int rest = value;
        int digits = 0;

        if (value == 0) {
            digits = 1;
        }
        while (rest > 0) {
            rest /= 10;
            digits++;
        }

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

    /**
     * Draws paged text in a box of the given height, with up and down arrows when more text lies
     * above or below. pageIndex counts lines to skip, so each paging step scrolls by one line.
     */
    private final void drawDialog(String text, int y, int width, int height, int extra) {
        int w = SpriteSheet.frameWidth(1, 13);
        int e = SpriteSheet.frameHeight(1, 13);
        setTextColor(0);

        int textY = y + e + 2 + 1;
        int textW;
        int textOff;
        // Centres the 8 px text lines vertically with half of what is left of the text height
        // modulo 8.
        if ((textOff = (textW = (height - (e << 1) - 4)) % 8 >> 1) < 0) {
            textOff = 0;
        }
        textFitted = drawParagraphs(text, (128 - width >> 1) + 1, textY + textOff, width - 2, textW, pageIndex);

        // The top arrow appears after the first page; the bottom one whenever drawParagraphs
        // returned false.
        if (pageIndex > 0) {
            SpriteSheet.draw(1, 13, 64 - (w >> 1), y + 1, 0, gfx);
        }
        if (!textFitted) {
            SpriteSheet.draw(1, 12, 64 - (w >> 1), y + height - e - 1, 0, gfx);
        }
    }

    /**
     * Retains resource 0 (the chip animation) and image 14 (the card faces) and loads them.
     */
    private final void loadCardImages() {
        retain(0);
        retain(14);
        loadResources();
    }

    private final void advanceScreen() {
        switch (loadStep) {
            case 0: {
                hideIndicator();
                dirtyFlags = 0;
                loadCardImages();
            }

            case 1:
            case 2: {
                loadStep = 2;
                break;
            }

            // Step 3 loads the sheet data of resource 13, step 4 builds the title overlay, and
            // step 5 registers the sheet and builds the main menu.
            case 3: {
                menuRedraw = true;
                retain(13);
                loadResources();
                break;
            }

            case 4: {
                buildOverlay();
                break;
            }

            case 5: {
                SpriteSheet.load(getByteArray(13), 35);
                release(13);
                buildMainMenu();
                viewerOpen = false;

                if (pendingMenuFocus != -1) {
                    menuFocus = pendingMenuFocus;
                    pendingMenuFocus = -1;
                } else {
                    menuFocus = 0;
                }

                break;
            }

            // Hands over to nextState and nextStage. When the title (stage 3) comes next, its soft
            // keys are set first.
            case 6: {
                if (nextStage == 3) {
                    setSoftKeys(selectCommand, blankCommand);
                }
                loadStep = 0;
                queueSound(0, true, 1);
                setState(nextState, nextStage);
                return;
            }
        }

        // Case 0 falls through into loadStep 2, and every path here then increments, so the stages
        // run 0, 3, 4, 5, 6; stage 6 resets to 0 and returns before drawDeckBacks.
        drawDeckBacks(loadStep);
        loadStep++;
    }

    /**
     * Menu stage 4: builds the in-game menu for the current game type, which drawMenuScreen shows
     * at stage 5.
     */
    private final void openTableMenu() {
        setSoftKeys(selectCommand, blankCommand);
        menuRedraw = true;
        if (pendingMenuFocus != -1) {
            menuFocus = pendingMenuFocus;
            pendingMenuFocus = -1;
        } else {
            menuFocus = 0;
        }
        buildTableMenu();

        stage = 5;
    }

    /**
     * About screen, stage 0: frees the menu resources, loads string table 37 and reads the version
     * property once.
     */
    private final void showAbout() {
        releaseMenuResources(false);
        hideIndicator();
        retain(37);

        if (appVersion == null) {
            appVersion = GameMidlet.midlet.getAppProperty("MIDlet-Version");
        }
        creditsLine = -1;
        pendingMenuFocus = menuFocus;
        loadResources();

        setSoftKeys(exitCommand, nextCommand);
    }

    private final void openHelpFromGame() {
        openedFromGame = true;
        prepareHelp();
    }

    private final void prepareHelp() {
        drawFrame();
        retain(39);
        loadResources();

        menuRedraw = true;
        // The current focus is parked in pendingMenuFocus and restored into menuFocus by
        // openTableMenu or stage 5 of advanceScreen.
        pendingMenuFocus = menuFocus;
        menuFocus = 0;
        // A pause keeps the earlier helpPage.
        if (!openedFromGame) {
            helpPage = 0;
        }
        helpFirstItem = -1;
    }

    /**
     * The card faces (14) stay loaded when help was opened from the table, since the game still
     * needs them.
     */
    private final void releaseMenuResources(boolean keepMenu) {
        if (!openedFromGame) {
            release(14);
        }

        release(37);
        release(39);
        loadResources();
    }

    /**
     * Title screen: the overlay with a sprite that bobs by slideOffset. Any new key stops the
     * music and goes to the main menu at stage 2.
     */
    private final void drawTitleScreen() {
        drawOverlay(1);
        animateSlide();
        SpriteSheet.draw(1, 1, 2, 128 - SpriteSheet.frameHeight(1, 1) - slideOffset - 1, 0, gfx);

        if ((currentKeys & ~previousKeys) != 0) {
            setSoftKeys(blankCommand, blankCommand);
            stopMusic();
            stage = 2;
        }
    }

    /**
     * Startup question that sets soundOn. While neither 0x8000 nor 0x10000 is newly pressed, timer
     * works as a drawn-once flag, so the screen and soft keys are set up only on the first frame.
     */
    private final void drawSoundPrompt() {
        if ((currentKeys & ~previousKeys & 0x8000) == 0 && (currentKeys & ~previousKeys & 0x10000) == 0) {
            if (waitTimer <= 0) {
                Command yesCommand = new Command(getString(2359334), Command.SCREEN, 1);
                Command noCommand = new Command(getString(2359335), Command.SCREEN, 1);
                gfx.setClip(0, 0, 128, 128);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 128);
                drawCenteredLines(getString(2359336), 64, 51, 0);
                setSoftKeys(yesCommand, noCommand);
                waitTimer = 1;
            }
            return;
        }
        // A new 0x8000 press sets soundOn and a 0x10000 press clears it. The menu row with action
        // 3 is relabelled to match.
        soundOn = (currentKeys & ~previousKeys & 0x8000) != 0;
        setLabelForAction(getString(soundOn ? 2359306 : 2359307), 3);
        setSoftKeys(selectCommand, blankCommand);
        queueSound(0, true, 1);
        waitTimer = 0;
        setState(2, 3);
    }

    /**
     * Menu stage 2: draws the focused item and handles the keys.
     */
    private final void updateMainMenu() {
        drawSelectedItem();
        menuRedraw = false;
        handleInput();
    }

    private final void drawMenuScreen() {
        // Timed screen: the text blinks with a 660 ms period and timer counts down by frameDelta,
        // clamped at 0.
        if (newHighScore) {
            drawLevelBackground();
            drawTiledArea(1, 57, 126, 21);
            drawCenteredLines(getString(2359344), 64, 64, (clock % 660L < 330L) ? 0 : 1);
            setSoftKeys(nextCommand, blankCommand);
            if (waitTimer > 0) {
                waitTimer -= frameDelta;
                if (waitTimer < 0) {
                    waitTimer = 0;
                }
            }
            if (waitTimer < 4000 && ((currentKeys & ~previousKeys) != 0 || waitTimer <= 0)) {
                releaseResources();
                newHighScore = false;
                mapLoadStep = 0;
                setState(2, 0);
            }
            return;
        }
        // lastMenuFocus holds the focus seen by handleInput on the previous frame. A change forces
        // a full redraw so the old focus row is repainted normally.
        if (lastMenuFocus != menuFocus) {
            menuDirty = true;
        }
        int rowHeight = SpriteSheet.frameHeight(2, 0) << 1;
        int extraRows = 0;
        int maxWidth = 0;
        if (questionTextId != 0) {
            // Two more rows for the prompt question
            extraRows = 2;
            maxWidth = measureText((new StringBuffer()).append(getString(questionTextId)).append(" ?").toString());
        }
        // Box height is one row per item plus one, plus two for a question. With 2 items, a
        // question and rows 14 high, that is 70.
        int boxHeight = rowHeight * (menuItemCount + 1 + extraRows);
        int boxTop = 64 - (boxHeight >> 1);
        int rowY = boxTop + (rowHeight >> 1) + 1;
        if (menuRedraw || menuDirty) {
            for (int row = 0; row < menuItemCount; row++) {
                int width;
                if ((width = measureText(menuLabels[row])) > maxWidth) {
                    maxWidth = width;
                }
            }
            int boxWidth;
            // Box width is the widest line plus two pointer widths and 16, capped at 125.
            if ((boxWidth = maxWidth + ((SpriteSheet.frameWidth(1, 5) << 1) + 16)) >= 128) {
                boxWidth = 125;
            }
            int boxLeft = 64 - (boxWidth >> 1) - 1;
            gfx.setClip(0, 0, 128, 128);
            gfx.setColor(0x010082);
            gfx.fillRoundRect(boxLeft, boxTop, boxWidth, boxHeight, 10, 10);
            gfx.setColor(0xffffff);
            gfx.drawRoundRect(boxLeft, boxTop, boxWidth, boxHeight, 10, 10);
        }
        if (questionTextId != 0) {
            drawCenteredText((new StringBuffer()).append(getString(questionTextId)).append(" ?").toString(), 64, rowY, 0);
            rowY += rowHeight << 1;
        }
        for (int row = 0; row < menuItemCount; row++) {
            if (row == menuFocus) {
                int rowWidth = measureText(menuLabels[row]);
                if (clock % 1000L < 500L) {
                    drawCenteredText(menuLabels[row], 64, rowY, 0);
                } else {
                    gfx.setColor(0x010082);
                    gfx.setClip(0, 0, 128, 128);
                    gfx.fillRect(64 - (rowWidth >> 1), rowY, rowWidth + 1, rowHeight);
                }
                // The indicator sits at the left edge of the focused text.
                setIndicator(64 - (rowWidth >> 1), rowY, false);
                showIndicator();
            } else if (menuRedraw || menuDirty) {
                drawCenteredText(menuLabels[row], 64, rowY, 0);
            }
            rowY += rowHeight;
        }
        menuDirty = false;
        menuRedraw = false;
        handleInput();
    }

    /**
     * Main menu look: only the focused item, centred near the bottom between arrows that move with
     * slideOffset, with a prompt below it that blinks every 10 ticks.
     */
    private final void drawSelectedItem() {
        menuDirty = true;
        animateSlide();
        drawOverlay(2);
        int fontHeight = SpriteSheet.frameHeight(2, 0);
        int rowY = 128 - fontHeight * 3 - 10;
        int arrowWidth = SpriteSheet.frameWidth(1, 4);
        int arrowHeight = SpriteSheet.frameHeight(1, 4);
        int textWidth = drawCenteredText(menuLabels[menuFocus], 64, rowY, 0);
        if (blinkTick % 20 < 10) {
            drawCenteredText((new StringBuffer()).append("_1").append(getString(2359320)).toString(), 64, rowY + fontHeight + (fontHeight >> 1), 0);
        }
        // Arrows on both sides of the selected item
        SpriteSheet.draw(1, 4, 64 - (textWidth >> 1) - (arrowWidth >> 1) - arrowWidth - slideOffset, rowY + (fontHeight >> 1) - (arrowHeight >> 1), 0, gfx);
        SpriteSheet.draw(1, 3, 64 + (textWidth >> 1) + (arrowWidth >> 1) + slideOffset, rowY + (fontHeight >> 1) - (arrowHeight >> 1), 0, gfx);
        menuDirty = false;
    }

    private final void drawAboutScreen() {
        // creditsLine == -1 marks the first frame, so the static credits are drawn only once.
        // Setting it to 0 also starts drawScrollingText at its first line.
        if (creditsLine == -1) {
            drawFrame();
            drawCenteredText((new StringBuffer()).append("_1").append(getString(2359300)).toString(), 64, 5, 0);
            drawCenteredText(getString(2424832), 64, 28, 0);
            drawCenteredText(getString(2424833), 64, 37, 0);
            drawCenteredText(getString(2424834), 64, 46, 0);
            drawCenteredText((new StringBuffer()).append(getString(2424835)).append(appVersion).toString(), 64, 64, 0);
        }
        creditsLine = 0;
        // The left soft bit leaves the screen, and the right soft bit starts the scrolling credits
        // (stage 1).
        if ((currentKeys & ~previousKeys & 0x8000) != 0) {
            setKeyLockCount(5);
            returnToMenu();
        }
        if ((currentKeys & ~previousKeys & 0x10000) != 0) {
            stage = 1;
            setSoftKeys(blankCommand, backCommand);
        }
    }

    /**
     * Leaves help or about: to the in-game menu when opened from the table, otherwise to the main
     * menu.
     */
    private final void returnToMenu() {
        releaseMenuResources(false);
        if (openedFromGame) {
            leaveTable();
            drawLevelBackground();
        } else {
            setState(2, 0);
        }
        pageIndex = 0;
        menuDirty = true;
        menuRedraw = true;
        openedFromGame = false;
    }

    /**
     * Scrolls string ids 2424836..2424877 upward by one pixel per frame. creditsLine is the index
     * of the top line and creditsY is its y.
     */
    private final void drawScrollingText() {
        String lines[] = new String[14];
        drawFrame();
        drawCenteredText((new StringBuffer()).append("_1").append(getString(2359300)).toString(), 64, 5, 0);
        int firstId;
        // After the last id, the scroll starts again from the top.
        if ((firstId = 2424836 + creditsLine) >= 2424878) {
            creditsLine = 0;
            creditsY = 112;
            return;
        }
        for (int line = 0; line < 14 && firstId + line < 2424878; line++) {
            lines[line] = getString(firstId + line);
        }

        int screenY;
        creditsY--;
        for (int line = 0; line < 14; line++) {
            if (lines[line] != null) {
                // Lines below y 112 are not drawn.
                if ((screenY = creditsY + line * 9) > 112) {
                    break;
                }
                drawCenteredText(lines[line], 64, screenY, 0);
                lines[line] = null;
            }
        }
        // A line has scrolled off the top: move on to the next one
        if (creditsY < 15) {
            creditsLine++;
            creditsY = creditsY + 9;
        }
        if ((currentKeys & ~previousKeys & 0x10000) != 0) {
            // -1 makes the about page redraw its static text next time.
            creditsLine = -1;
            creditsY = 112;
            returnToMenu();
        }
    }

    /**
     * textId is the string id of a row caption, and the switch picks the five card cells shown for
     * it. Unknown ids draw cells 0..4. Cells are at x 19, 37, 55, 73 and 91.
     */
    private final void drawCardRow(int textId, int screenY) {
        int cards[] = {
            0, 1, 2, 3, 4
        };
        switch (textId) {
        case 2555928: 
            cards[0] = 10;
            cards[1] = 23;
            cards[2] = 36;
            cards[3] = 49;
            cards[4] = 13;
            break;

        case 2555933: 
            cards[0] = 10;
            cards[1] = 36;
            cards[2] = 16;
            cards[3] = 42;
            cards[4] = 40;
            break;

        case 2555932: 
            cards[0] = 5;
            cards[1] = 31;
            cards[2] = 18;
            cards[3] = 19;
            cards[4] = 48;
            break;

        case 2555931: 
            cards[0] = 4;
            cards[1] = 31;
            cards[2] = 19;
            cards[3] = 20;
            cards[4] = 47;
            break;

        case 2555934: 
            cards[0] = 12;
            cards[1] = 38;
            cards[2] = 43;
            cards[3] = 2;
            cards[4] = 34;
            break;

        case 2555930: 
            cards[0] = 27;
            cards[1] = 29;
            cards[2] = 32;
            cards[3] = 37;
            cards[4] = 38;
            break;

        case 2555926: 
            cards[0] = 8;
            cards[1] = 9;
            cards[2] = 10;
            cards[3] = 11;
            cards[4] = 12;
            break;

        case 2555927: 
            cards[0] = 29;
            cards[1] = 30;
            cards[2] = 31;
            cards[3] = 32;
            cards[4] = 33;
            break;

        case 2555929: 
            cards[0] = 11;
            cards[1] = 37;
            cards[2] = 24;
            cards[3] = 29;
            cards[4] = 3;
            break;

        default:
            break;
        }
        int x = 19;
        for (int i = 0; i < cards.length; i++) {
            drawCardFace(cards[i], x, screenY, false);
            x += 18;
        }
    }

    private final void updateHelpScreen() {
        if (menuRedraw || menuDirty) {
            int x = 5;
            int titleId = 0;
            int lastId = 0;
            drawFrame();
            int itemGap = 9;
            int rowBottom = 9;
            menuRedraw = false;
            menuDirty = false;
            // helpPage picks the page. 0 is the index, 1..6 are pages. titleId is the page title
            // id, items are titleId + 1..lastId, and helpFirstItem is the first item shown.
            // rowBottom is the bottom margin a row needs.
            switch (helpPage) {
            case 0:
                titleId = 2555904;
                lastId = 2555910;
                x = SpriteSheet.frameWidth(1, 5) + 15;
                itemGap = 15;
                break;

            case 2:
                titleId = 2555923;
                lastId = 2555924;
                break;

            case 1:
                titleId = 2555911;
                lastId = 2555922;
                break;

            case 3:
                titleId = 2555925;
                lastId = 2555934;
                rowBottom += 25;
                break;

            case 4:
                titleId = 2555935;
                lastId = 2555936;
                break;

            case 5:
                titleId = 2555937;
                lastId = 2555938;
                break;

            case 6:
                titleId = 2555939;
                lastId = 2555951;
                break;

            default:
                break;
            }
            if (helpFirstItem == -1) {
                helpFirstItem = 0;
            }
            canScrollUp = helpFirstItem != 0;
            canScrollDown = false;
            int rowY = 18;
            if (helpPage == 0) {
                rowY = 25;
            }
            // Rows stop when the next one would reach the bottom margin. On page 3 that also
            // decides whether more card rows can be scrolled to.
            for (int row = 0; row < lastId - titleId; row++) {
                if (rowY <= 0 || rowY + rowBottom >= 128) {
                    if (helpPage == 3 && row + helpFirstItem + 1 <= lastId - titleId) {
                        canScrollDown = true;
                    }
                    break;
                }
                if (helpPage == 0) {
                    drawText(getString(titleId + 1 + row), x, rowY, 0);
                } else
                if (helpPage == 1) {
                    drawCenteredText(getString((titleId + 1 + helpFirstItem) + row), 64, rowY, 0);
                } else
                if (helpPage == 3) {
                    drawCenteredText(getString((titleId + 1 + helpFirstItem) + row), 64, rowY, 0);
                    rowY += itemGap;
                    drawCardRow(titleId + 1 + helpFirstItem + row, rowY);
                    rowY += 25;
                } else
                if (helpPage == 6) {
                    drawText(getString((titleId + 1 + helpFirstItem) + row), x, rowY - 5, 0);
                    if (row >= 1 && row <= lastId - titleId) {
                        // Right-aligned value text for this row
                        int valueId = 2555952 + ((titleId + row) - 2555939 - 2) + 1;
                        int valueWidth = measureText(getString(valueId));
                        drawText(getString(valueId), (128 - valueWidth) - 5, rowY - 5, 0);
                    }
                } else {
                    // Pages 2, 4 and 5 have one item, drawn as paragraphs; helpFirstItem is the
                    // number of lines skipped.
                    setTextColor(0);
                    canScrollDown = !drawParagraphs(getString(titleId + 1), 6, rowY + 2, 116, (128 - rowY) - 4, helpFirstItem);
                }
                if (helpPage != 3) {
                    rowY += itemGap;
                }
            }

            resetTextStyle();
            drawCenteredText(getString(titleId), 64, 2, 0);
            if (canScrollUp && canScrollDown) {
                setSoftKeys(prevCommand, nextCommand);
            } else
            if (!canScrollUp && !canScrollDown) {
                if (openedFromGame) {
                    setSoftKeys(blankCommand, okCommand);
                } else {
                    setSoftKeys(blankCommand, helpBackCommand);
                }
            } else
            if (!canScrollUp) {
                if (openedFromGame) {
                    setSoftKeys(okCommand, nextCommand);
                } else {
                    setSoftKeys(helpBackCommand, nextCommand);
                }
            } else
            if (!canScrollDown) {
                if (openedFromGame) {
                    setSoftKeys(prevCommand, okCommand);
                } else {
                    setSoftKeys(prevCommand, helpBackCommand);
                }
            }
        }
        if (helpPage == 0) {
            // y = menuFocus * 15 + 26 lines the indicator up with the index rows, which start at
            // 25 and are 15 px apart.
            setIndicator(SpriteSheet.frameWidth(1, 5) + 15, menuFocus * 15 + 3 + 15 + 1 + 7, false);
            showIndicator();
            if ((currentKeys & ~previousKeys & 0x40008) != 0) {
                menuFocus--;
                if (menuFocus < 0) {
                    menuFocus = 5;
                }
            } else
            if ((currentKeys & ~previousKeys & 0x200200) != 0) {
                menuFocus = (menuFocus + 1) % 6;
            } else
            if ((currentKeys & ~previousKeys & 0x400040) != 0 || (currentKeys & ~previousKeys & 0x8000) != 0) {
                helpFirstItem = -1;
                // Index entry n opens page n + 1. helpFirstItem = -1 is turned back to 0 on the
                // next draw.
                helpPage = menuFocus + 1;
                menuDirty = true;
            } else
            if ((currentKeys & ~previousKeys & 0x10000) != 0) {
                returnToMenu();
                return;
            }
            setSoftKeys(selectCommand, backCommand);
            return;
        }
        hideIndicator();
        if ((currentKeys & ~previousKeys & 0x10000) != 0 || (currentKeys & ~previousKeys & 0x100000) != 0) {
            menuDirty = true;
            if (canScrollDown) {
                // Scrolling steps by 13 lines or items, or by 3 card rows on page 3.
                helpFirstItem += helpPage != 3 ? 13 : 3;
            } else
            if (openedFromGame) {
                returnToMenu();
            } else {
                helpPage = 0;
            }
        } else
        if ((currentKeys & ~previousKeys & 0x8000) != 0 || (currentKeys & ~previousKeys & 0x80000) != 0) {
            menuDirty = true;
            if (canScrollUp) {
                helpFirstItem -= helpPage != 3 ? 13 : 3;
            } else
            if (openedFromGame) {
                returnToMenu();
            } else {
                helpPage = 0;
            }
        }
    }

    /**
     * slideOffset bounces between 0 and 5, one step per frame.
     */
    private final void animateSlide() {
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
        boolean moved = false;
        boolean clicked = false;
        if (pendingMenuFocus != -1) {
            menuFocus = pendingMenuFocus;
            pendingMenuFocus = -1;
        }
        lastMenuFocus = menuFocus;
        if ((currentKeys & ~previousKeys) != 0) {
            clicked = true;
            if (stage == 2) {
                checkKeySequence();
                // On the main menu (stage 2), keys outside mask 0x7c00e0 are consumed by
                // checkKeySequence and go no further.
                if ((currentKeys & 0x7c00e0) == 0) {
                    return false;
                }
            }
            // Mask 0x300280 moves focus forward and 0xc0028 moves it back, wrapping at
            // menuItemCount. Any other new key activates the focused row.
            if ((currentKeys & ~previousKeys & 0x300280) != 0) {
                moved = true;
                slideDirection = 1;
                menuFocus++;
                if (menuFocus >= menuItemCount) {
                    menuFocus = 0;
                }
            } else
            if ((currentKeys & ~previousKeys & 0xc0028) != 0) {
                moved = true;
                slideDirection = -1;
                menuFocus--;
                if (menuFocus < 0) {
                    menuFocus = menuItemCount - 1;
                }
            } else {
                if (state == 5 && (currentKeys & ~previousKeys & 0x10000) != 0) {
                    currentAction = 10;
                } else {
                    currentAction = menuActions[menuFocus];
                }
                boolean redraw = true;
                switch (currentAction) {
                case 0:
                    quickGame = true;
                    releaseMenuResources(true);
                    int lastLevel = 0;
                    // lastLevel becomes the number of leading levels with a best score, capped at
                    // levelCount - 1. The level is then picked from 0..lastLevel. Example:
                    // bestLevels {3, 2, 0, ...} gives lastLevel 2 and levels 0..2.
                    for (; lastLevel + 1 < levelCount && bestLevels[lastLevel] > 0; lastLevel++) {
                    }
                    // One extra game type is allowed for each of the first and middle levels that
                    // has a score, so gameType ranges over 0..lastType.
                    int lastType = 0;
                    if (bestLevels[0] > 0) {
                        lastType++;
                    }
                    if (bestLevels[levelCount >> 1] > 0) {
                        lastType++;
                    }
                    levelIndex = Math.abs(random.nextInt()) % (lastLevel + 1);
                    gameType = Math.abs(random.nextInt()) % (lastType + 1);
                    selectedLevel = (byte) (levelIndex + 1);
                    setState(3, 0);
                    break;

                // Continues a saved game.
                case 14:
                    setState(3, 1);
                    break;

                case 2:
                    releaseMenuResources(true);
                    mapLoadStep = 0;
                    setState(3, 3);
                    viewerOpen = true;
                    pendingMenuFocus = 2;
                    break;

                // Career: continues a saved game if there is one, otherwise opens the map on the
                // first level it shows.
                case 1:
                    quickGame = false;
                    releaseMenuResources(true);
                    if (hasSaveRecord(1)) {
                        setState(3, 1);
                    } else {
                        pendingMenuFocus = 1;
                        mapLoadStep = 0;
                        setState(3, 3);
                        viewerOpen = false;
                    }
                    break;

                case 6:
                    openPrompt(2359303);
                    break;

                case 5:
                    setState(7, 0);
                    break;

                case 4:
                    setState(6, 0);
                    break;

                case 9:
                    openPrompt(2359309);
                    break;

                case 3:
                    menuDirty = true;
                    soundOn = !soundOn;
                    // No click sound when sound has just been switched off
                    clicked = soundOn;
                    stopMusic();
                    redraw = false;
                    if (!soundOn) {
                        stopMusic();
                        stopMusic();
                        setLabelForAction(getString(2359307), 3);
                    } else {
                        setLabelForAction(getString(2359306), 3);
                    }
                    break;

                case 8:
                    closeDialog(false);
                    break;

                // Back to the table, where updateState restores the suspended round.
                case 10:
                    redrawNeeded = true;
                    setState(3, 13);
                    break;

                case 16:
                    setState(3, nextStage);
                    break;

                case 15:
                    setState(3, nextStage);
                    break;

                // Opens the layer viewer over the round.
                case 17:
                    exitRequested = true;
                    hideIndicator();
                    setState(3, 13);
                    gameState = 1;
                    break;

                // Saves the best money first. When it is a new best, the record screen shows
                // before the menu.
                case 18:
                    saveScores(true, false);
                    if (!quickGame) {
                        clearSavedGame();
                    }
                    if (newHighScore) {
                        hideIndicator();
                    } else {
                        releaseResources();
                        mapLoadStep = 0;
                        setState(2, 0);
                    }
                    layersChanged = false;
                    break;

                case 7:
                    closeDialog(true);
                    break;

                case 11:
                    releaseResources();
                    setState(2, 0);
                    break;

                case 26:
                    helpPage = 4;
                    hideIndicator();
                    setState(7, 2);
                    break;

                case 25:
                    helpPage = 6;
                    hideIndicator();
                    setState(7, 2);
                    break;

                case 24:
                    helpPage = 5;
                    hideIndicator();
                    setState(7, 2);
                    break;

                case 22:
                    helpPage = 2;
                    hideIndicator();
                    setState(7, 2);
                    break;

                case 23:
                    helpPage = 3;
                    hideIndicator();
                    setState(7, 2);
                    break;

                default:
                    break;
                }
                if (redraw) {
                    menuRedraw = true;
                }
            }
        }
        if (clicked) {
            // The click is queued through queueSound, so it plays only with sound switched on.
            queueSound(7, false, 1);
        }
        return moved;
    }

    /**
     * Relabels every row with this action; only the sound item uses it.
     */
    private final void setLabelForAction(String text, int action) {
        for (int i = 0; i < menuItemCount; i++) {
            if (menuActions[i] == action) {
                menuLabels[i] = text;
            }
        }

    }

    /**
     * Main menu rows with their action codes. Action 6, whose prompt can wipe all records, appears
     * only when some progress exists.
     */
    private final void buildMainMenu() {
        menuItemCount = 0;
        addMenuItem((new StringBuffer()).append(getString(2359296)).append(getString(2359298)).toString(), 0);
        addMenuItem((new StringBuffer()).append(getString(2359297)).append(getString(2359298)).toString(), 1);
        addMenuItem(getString(2359302), 2);
        if (soundOn) {
            addMenuItem(getString(2359306), 3);
        } else {
            addMenuItem(getString(2359307), 3);
        }
        addMenuItem(getString(2359300), 4);
        addMenuItem(getString(2359301), 5);
        if (hasSaveRecord(1) || hasSaveRecord(3) || bestLevels[0] != 0) {
            addMenuItem(getString(2359303), 6);
        }
        addMenuItem(getString(2359309), 9);
    }

    /**
     * In-game menu: resume (10), sound (3), the game type's help pages, the viewer (17), leaving
     * (11, career only) and quitting with the score saved (18).
     */
    private final void buildTableMenu() {
        menuItemCount = 0;
        addMenuItem(getString(2359299), 10);
        if (soundOn) {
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

    /**
     * menuLabels holds 10 entries; the menus built here use at most eight.
     */
    private final void addMenuItem(String label, int action) {
        menuLabels[menuItemCount] = label;
        menuActions[menuItemCount] = (byte) action;
        menuItemCount++;
    }

    /**
     * Grey panel with a white border. The soft-key part runs only in states other than 6 and 7.
     */
    private final void drawFrame() {
        gfx.setClip(0, 0, 128, 128);
        gfx.setColor(0xffffff);
        gfx.drawRect(0, 0, 127, 127);
        gfx.setColor(0x383838);
        gfx.fillRect(1, 1, 126, 126);
        if (state == 7) {
            return;
        }
        if (state != 6) {
            Command leftCommand = nextCommand;
            if (openedFromGame) {
                leftCommand = blankCommand;
            }
            if (state == 6 && stage == 1) {
                leftCommand = blankCommand;
            }
            if (state == 7) {
                if (helpPage == 0) {
                    leftCommand = selectCommand;
                } else
                if (helpPage > 0 && helpPage <= 6 && !openedFromGame) {
                    leftCommand = nextCommand;
                }
            }
            // Only replace the soft keys when they differ from the ones shown
            if (shownLeftCommand.getLabel() != leftCommand.getLabel() || shownRightCommand.getLabel() != backCommand.getLabel()) {
                setSoftKeys(leftCommand, backCommand);
            }
        }
    }

    private final void openPrompt(int textId) {
        // Turns the menu into a two-row yes/no prompt (actions 7 and 8). helpPage keeps the old
        // focus so that "no" can restore it.
        questionTextId = textId;
        newHighScore = false;
        helpPage = menuFocus;
        menuFocus = 0;
        menuRedraw = true;
        menuItemCount = 0;
        addMenuItem(getString(2359334), 7);
        addMenuItem(getString(2359335), 8);
        if (newHighScore) {
            waitTimer = 7000;
        }
        setState(2, 5);
    }

    /**
     * Handles the yes/no answer. For the wipe question, yes overwrites records 1..3 with the
     * one-byte empty marker and reloads the table. For the quit question, yes stops the main loop.
     * A no restores the old menu focus, and the main menu is rebuilt either way unless the game
     * quits.
     */
    private final void closeDialog(boolean yes) {
        switch (questionTextId) {
        case 2359303: 
            if (yes) {
                byte[] data = {-1};
                saveRecord(1, data, 1);
                saveRecord(2, data, 1);
                saveRecord(3, data, 1);
                loadLevelTable();
                levelIndex = 0;
                selectedLevel = 1;
                menuFocus = 0;
            }
            break;

        case 2359309: 
            if (yes) {
                running = false;
                return;
            }
            break;

        default:
            break;
        }
        if (!yes) {
            menuFocus = helpPage;
        }
        buildMainMenu();
        setState(2, 2);
        questionTextId = 0;
        hideIndicator();
    }

    /**
     * True when the store exists and the record is present and does not start with the -1 empty
     * marker. Any store error counts as no save.
     */
    private final boolean hasSaveRecord(int save) {
        boolean hasSave;
        byte record[];
        hasSave = false;
        try {
            String stores[];
            if ((stores = RecordStore.listRecordStores()) != null) {
                for (int i = 0; i < stores.length; i++) {
                    if (stores[i].compareTo("GLPokerSave") == 0 && (record = loadRecord(save)) != null && record[0] != -1) {
                        hasSave = true;
                    }
                }

            }
        } catch (Exception ignored) {
        }
        return hasSave;
    }

  /**
   * Pads the store with empty records until it holds recordId + 1, then overwrites that record.
   * Returns false on any error, after closing the store.
   */
  private final boolean saveRecord(int recordId, byte[] buffer, int dataLen) {
    RecordStore rs = null;
    try {
      for (rs = RecordStore.openRecordStore("GLPokerSave", true);
           rs.getNumRecords() < recordId + 1; )
        rs.addRecord(null, 0, 0);

      rs.setRecord(recordId, buffer, 0, dataLen);

      rs.closeRecordStore();
       return true;
    }catch (Exception e) {
      try {
        if (rs != null)
          rs.closeRecordStore();
      }catch (Exception ignored) {
      }
      return false;
    }
  }

  /**
   * Returns null when the store or the record is missing.
   */
  private final byte[] loadRecord(int recordId) {
    byte[] buffer = null;

    try {
      RecordStore rs;
      if (recordId <= (rs = RecordStore.openRecordStore("GLPokerSave", false))
          .getNumRecords() -
          1) buffer = rs.getRecord(recordId);

      rs.closeRecordStore();
    }catch (Exception e) {}

    return buffer;
  }

  /**
   * Seeds the random source, sets up the loader and the sound queue, starts at startup stage 3
   * (which loads image 30 for the flash), shows the canvas and starts the frame thread.
   */
  public CardGameCanvas() {
    random = new Random(System.currentTimeMillis());
    init();
    initSound();

    setState(1, 3);

    Display.getDisplay(GameMidlet.midlet).setCurrent(this);

    (new Thread(this)).start();
  }

  public final void activate() {
    // Only a resume shows the canvas again, and only when it is no longer shown: at the first
    // start the constructor has just made it current, and a second setCurrent of the current
    // canvas makes MicroEmulator hide it, which pauses the game again.
    if (GameMidlet.midletPaused && activated && !isShown())
      Display.getDisplay(GameMidlet.midlet).setCurrent(this);

    if (backBuffer == null) {
      backBuffer = Image.createImage(128, 128);
      gfx = backBuffer.getGraphics();

      gfx.setFont(font);
    }

    // activated turns true on the first activate, so commands are built only once. showNotify also
    // waits for it before touching key state.
    if (!activated) {
      createCommands();
    }

    setCommandListener(this);
    GameMidlet.midletPaused = false;
    activated = true;

    repaint();
  }

  // Main loop: repaints roughly every 66 ms until stopped
  final public void run() {
    long startTime = System.currentTimeMillis();

    while (running && GameMidlet.midlet != null) {
      startTime = System.currentTimeMillis();

      if (!GameMidlet.midletPaused) {
        repaint();
        serviceRepaints();
      }

      try {
        Thread.yield();
        // Sleeps for the rest of a 66 ms frame; a slow frame is not made up.
        long sleepTime = 66L -
            (System.currentTimeMillis() - startTime);

        if (sleepTime > 0L)
          Thread.sleep(sleepTime);
      }catch (Exception e) {
      }

    }

    // Leaving the loop ends the application.
    GameMidlet.midlet.destroyApp(true);
  }

  /**
   * One frame: clock, state dispatch into the back buffer, then the copy to the screen, the
   * pointer and the sprites on top. The two soft bits are pushed as releases at the end, so a soft
   * command reads as pressed for one frame.
   */
  final public synchronized void paint(Graphics g) {
    if (GameMidlet.midletPaused)
      return;

    Effect.update();

    updateTimers();

    dispatchState();

    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    drawIndicator(g);

    Effect.renderAll(null);

    Effect.renderAll(g);

    pushKeyEvent(32768, 0);
    pushKeyEvent(65536, 0);
  }

  private final void dispatchState() {
    // Cleared every frame, so only a table repaint in this frame counts.
    tableDrawn = false;

    updateKeys(true);

    switch (state) {
      case 1:
        runFadeIn();

        return;

      case 2:
        runMenuState();

        return;

      case 3:
        runGameState();

        return;

      case 4:
        return;

      case 6:
          runAboutState();

        return;

      case 7:
        runHelpState();

        break;
    }
  }

  /**
   * Clears nextStage, so callers that need it must set it after this call.
   */
  public final void setState(int newState, int newStage) {
    state = (byte) newState;

    stage = (byte) newStage;
    nextStage = -1;
  }

  /**
   * Fills 8 layers × 20 rows × 2 values = 320 entries, so rayEnds must hold at least 320. Each
   * value is 0..49 + layer*20 + (x-10)². For layer 2 and x = 3, that gives 89..138.
   */
  private final void initStarField() {
    int arrIndex = 0, layer = 0;

    for (layer = 0; layer < 8; layer++) {
      for (int x = 0; x < 20; x++) {
        int px = x - 10;

        if (px < 0)
          px = -px;

        int ox = px * px;

        rayEnds[arrIndex++] = Math.abs(random.nextInt()) % 50 + layer * 20 + ox;
        rayEnds[arrIndex++] = Math.abs(random.nextInt()) % 50 + layer * 20 + ox;
      }
    }
  }

  /**
   * Reads two entries per row for 20 rows (y 54..73) per layer, in the order initStarField wrote
   * them. fadeColors needs layerCount entries.
   */
  private final void drawStarRays(int layerCount, int padding) {
    int arrIndex = 0, layer = 0, y = 0;

    for (layer = 0; layer < layerCount; layer++) {
      gfx.setColor(fadeColors[layer]);

      for (y = 0; y < 20; y++) {
        int x1 = rayEnds[arrIndex++] - padding * 10;
        int x2 = 128 - rayEnds[arrIndex++] + padding * 10;

        if (x1 < x2)
          gfx.drawLine(x1, 54 + y, x2, 54 + y);
      }
    }
  }

  /**
   * fadeIndex is the frame step, 0..9. Step 0 clears the screen and seeds the field. Steps 1–4
   * draw 2,4,6,8 layers with padding 14,10,6,2 (ends pushed out by 140..20 px). Steps 5–8 draw
   * 2..8 layers with padding equal to the layer count. Step 9 shows image 30 centred.
   */
  private final void drawFlash() {
    if (fadeIndex == 0) {
      gfx.setColor(0);
      gfx.fillRect(0, 0, 128, 128);
    }

    if (fadeIndex == 0)
      initStarField();

    if (fadeIndex >= 1 && fadeIndex <= 9) {
      gfx.setColor(0);
      gfx.fillRect(0, 44, 128, 40);
    }

    if (fadeIndex >= 1 && fadeIndex <= 4) {
      int layerCount = fadeIndex * 2;
      int padding = (9 - layerCount) << 1;

      drawStarRays(layerCount, padding);
    }

    if (fadeIndex >= 5 && fadeIndex <= 8) {
      int layerCount = (fadeIndex - 4) * 2;
      drawStarRays(layerCount, layerCount);
    }

    if (fadeIndex == 9)
      gfx.drawImage(getImage(30), 64, 64, Graphics.VCENTER | Graphics.HCENTER);
  }

  /**
   * Startup. Stage 3 loads image 30 and starts a 3 s wait, stage 0 plays the flash steps and then
   * holds, stage 1 reads the sound setting, and stage 2 loads font, cards, strings, level table
   * and music over three frames, then runs advanceScreen towards the sound prompt (menu stage 9).
   */
  private final void runFadeIn() {

    switch (stage) {
      case 0:
        drawFlash();

        waitTimer -= frameDelta;

        // After step 9 the flash stops advancing, and the screen holds until waitTimer runs out.
        if (fadeIndex > 9) {
          if (waitTimer <= 0) {
            release(30);

            // The flash arrays are no longer needed once it is over.
            fadeColors = null;
            rayEnds = null;

            loadResources();

            waitTimer = 0;

            stage = 1;

            return;
          }

          break;
        }

        fadeIndex++;

        return;

      case 1:
        loadSoundSetting();

        stage = 2;

        loadStep = 0;

        return;

      case 2:
        switch (loadStep) {
          case 0:
            loadFont();

            loadCardImages();

            break;

          case 1:
            release(30);

            retain(36);

            loadLevelTable();

            break;

          case 2:
            initSound();

            loadMusicResources();

            break;
        }

        if (loadStep < 3) {
          drawDeckBacks(loadStep);

          loadStep++;

          return;
        }

        nextState = 2;
        nextStage = 9;

        // soundOn stays off until the sound prompt is answered.
        soundOn = false;

        advanceScreen();

        break;

      case 3:
        retain(30);

        loadResources();

        waitTimer = 3000;

        stage = 0;

        return;
    }
  }

  private final void runMenuState() {
    switch (stage) {
      // Restarts the menu loader (advanceScreen), heading for the main menu at stage 2.
      case 0:
        loadStep = 0;

        hintSlot = -1;
        nextState = 2;
        nextStage = 2;

        stage = 1;

        break;

      case 1:
        advanceScreen();

        break;

      case 2:
        updateMainMenu();

        break;

      case 3:
        drawTitleScreen();

        break;

      case 4:
        openTableMenu();

        break;

      case 5:
        drawMenuScreen();

        break;

      case 9:
        drawSoundPrompt();

        break;
    }


    if (state != 2) {
      stopMusic();
      stopMusic();
    }
  }

  // Key sequence that unlocks every level and saves the result
  public final void checkKeySequence() {
    // Keys '1', '9', '8' and '4' in this order set every level to at least one clear and save the
    // progress; any other order resets the count.
    if ((currentKeys & ~previousKeys & 4) != 0) {
      if (unlockStep == 0) {
        unlockStep++;

        return;
      }

      unlockStep = 0;

      return;
    }

    if ((currentKeys & ~previousKeys & 1024) != 0) {
      if (unlockStep == 1) {
        unlockStep++;

        return;
      }

      unlockStep = 0;

      return;
    }

    if ((currentKeys & ~previousKeys & 512) != 0) {
      if (unlockStep == 2) {
        unlockStep++;

        return;
      }

      unlockStep = 0;

      return;
    }

    if ((currentKeys & ~previousKeys & 32) != 0) {
      if (unlockStep == 3) {
        for (int i = 0; i < 6; i++)
          if (bestLevels[i] < 1)
            bestLevels[i] = 1;

        unlockStep = 0;

        minShownLayers = 0;

        saveRecord(3, bestLevels, 7);
      }else
        unlockStep = 0;
    }

    unlockStep = 0;
  }

  /**
   * About: stage 0 prepares it, stage 2 shows it and stage 1 scrolls the credits.
   */
  private final void runAboutState() {
    switch (stage) {
      case 0:
        showAbout();

        stage = 2;

        return;

      case 1:
        drawScrollingText();

        break;

      case 2:
        drawAboutScreen();

        return;
    }
  }

  /**
   * Help: stage 0 opens it from the menu, stage 2 from the table, and stage 1 runs the pages.
   */
  private final void runHelpState() {
    switch (stage) {
      case 0:
        prepareHelp();

        stage = 1;

        return;

      case 1:
        updateHelpScreen();

        return;

      case 2:
        openHelpFromGame();

        stage = 1;

        break;
    }
  }

  /**
   * Counts waitTimer and minShowTime down by frameDelta, never below 0, then runs the stage.
   */
  private final void runGameState() {
    if (waitTimer > 0) {
      waitTimer -= frameDelta;

      if (waitTimer < 0)
        waitTimer = 0;
    }

    if (minShowTime > 0) {
      minShowTime -= frameDelta;

      if (minShowTime < 0)
        minShowTime = 0;
    }

    switch (stage) {
      case 0:
        startNewGame();

        return;
      case 1:
        loadSavedGame();

        return;
      case 2:
        // Picks white for the fill that runLoadStep's first step makes.
        gfx.setColor(16777215);

        stage = 12;

        break;
      case 3:
        stepMapLoad();
        return;
      case 4:
        handleMapInput();
        return;
      case 5:
        updateMapMove();

        return;
      case 6:
        stepIntro();

        return;
      case 7:
        updateGame();
        applyDirtyFlags();

        return;
      case 8:
        stepLevelInfoLoad();

        return;

      case 9:
        handleInfoInput();

        return;
      case 10:
        enterGameChoice();

        return;
      case 11:
        handleChoiceInput();

        return;
      case 12:
        runLoadStep();

        return;

      case 13:
        updateState();

        return;

      case 14:
        showGameOver();

        return;

      case 15:
        // After the defeat text, any key clears the input and returns to the main menu.
        if ((currentKeys & ~previousKeys) != 0) {
          keyReadPos = keyWritePos;
          currentKeys = 0;
          previousKeys = 0;
          keyRepeatAccum = 0;

          setState(2, 0);

          return;
        }

        break;

      case 16:
        showVictory();

        return;

      case 17:
        updateKeepPlaying();

        return;
    }
  }

  private final void updateTimers() {
    blinkTick++;

    // frameDelta is the ms since the previous paint. On the first paint clock is still 0, so
    // that first value is the full clock reading.
    previousClock = clock;
    clock = System.currentTimeMillis();
    frameDelta = (int) (clock - previousClock);
  }

  /**
   * Builds the 128×128 title backdrop once: image 28 centred at the top, the map sprite at the
   * last frame of sheet 10, and a translucent white wash. The result replaces the image loaded
   * into slot 29, which is kept in tileImage and drawn on top by drawOverlay.
   */
  public final void buildOverlay() {
    if (resources[29] != null)
      return;

    Image bufferImage = Image.createImage(128, 128);
    Graphics bufferGraphics = bufferImage.getGraphics();

    loadMapAssets(3);

    bufferGraphics.drawImage(getImage(28), 64, 0, Graphics.VCENTER | Graphics.HCENTER);

    mapSprite.draw(SpriteSheet.sheets[10].frameCount - 1, bufferGraphics);

    unloadMapAssets();

    bufferGraphics.setClip(0, 0, 128, 128);

    retain(29);

    loadResources();

    // whiteHalfAlpha holds 256 ints, one 16×16 block with scanlength 16. It is stamped 8×8 = 64
    // times with alpha kept.
    byte blockSize = 16;

    // Tile the palette block over the whole overlay
    for (int blockX = 0; blockX < 128;
         blockX += blockSize) {
      for (int blockY = 0; blockY < 128;
           blockY += blockSize)
        bufferGraphics.drawRGB(whiteHalfAlpha, 0, blockSize, blockX, blockY, blockSize, blockSize, true);
    }

    if (tileImage == null)
      tileImage = getImage(29);

    resources[29] = bufferImage;
  }

  /**
   * The composite in slot 29 is dropped, so the next buildOverlay builds it again.
   */
  private final void releaseOverlay() {
    release(29);
    loadResources();
  }

  /**
   * Type 0 draws image 30 on black; types 1 and 2 draw the overlay and tileImage on white.
   */
  final private void drawOverlay(int opType) {
    gfx.setClip(0, 0, 128, 128);

    switch (opType) {
      case 0:
        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 128);
        gfx.drawImage(getImage(30), 64, 64, Graphics.VCENTER | Graphics.HCENTER);

        return;

      case 1:
      case 2:
        gfx.setColor(16777215);
        gfx.fillRect(0, 0, 128, 128);

        gfx.drawImage(getImage(29), 0, 0, Graphics.TOP | Graphics.LEFT);
        gfx.drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        break;
    }
  }

  /**
   * When the canvas is hidden: pauses, stops the music, and suspends a running round into the
   * in-game menu so that it resumes from there.
   */
  public final void hideNotify() {
    if (!GameMidlet.midletPaused) {
      GameMidlet.midletPaused = true;

      stopMusic();
      stopMusic();

      if (state == 3 && stage >= 13) {
        // The panels the round draws are kept for its return, as the viewer's are.
        if (gameState != 1)
          savedDrawFlags = dirtyFlags;

        leaveTable();

        savedElapsedTime = elapsedTime;

        if (gameState != 1)
          previousState = gameState;

        gameState = 2;
      }

      // On the sound prompt, the drawn-once flag is cleared so that the prompt is drawn again.
      if (state == 2 && stage == 9)
        waitTimer = 0;
    }
  }

  /**
   * Clears input that was pending while the canvas was hidden, then unpauses.
   */
  public final void showNotify() {
    if (activated) {
      keyReadPos = keyWritePos;
      currentKeys = 0;
      previousKeys = 0;
      keyRepeatAccum = 0;

      GameMidlet.midletPaused = false;
    }
  }

  public final void keyPressed(int keyCode) {
    pushKeyEvent(keyMask(keyCode), 1);
  }

  /**
   * Any release clears every key and the queue, so releases are never queued as events.
   */
  public final void keyReleased(int keyCode) {
    keyReadPos = keyWritePos;
    currentKeys = 0;
    previousKeys = 0;
    keyRepeatAccum = 0;
  }

  /**
   * A missing record means sound on.
   */
  private final void loadSoundSetting() {
    if (hasSaveRecord(5)) {
      byte[] data = loadRecord(5);
      soundOn = data[0] != 0;
    }else
      soundOn = true;
  }

  private final void saveSoundSetting() {
    byte[] buf = new byte[1];
    buf[0] = (byte) (soundOn ? 1 : 0);

    saveRecord(5, buf, buf.length);
  }

  /**
   * Needs string table 36 for the labels. The two placeholders are distinct blank commands, one
   * per side.
   */
  private final void createCommands() {
    retain(36);

    loadResources();

    blankCommand = new Command(" ", Command.SCREEN, 1);
    leftPlaceholder = blankCommand;
    rightPlaceholder = new Command(" ", Command.SCREEN, 1);
    shownLeftCommand = leftPlaceholder;
    shownRightCommand = rightPlaceholder;
    okCommand = new Command(getString(2359311), Command.SCREEN, 1);
    nextCommand = new Command(getString(2359315), Command.SCREEN, 1);
    selectCommand = new Command(getString(2359316), Command.SCREEN, 1);
    backCommand = new Command(getString(2359318), Command.SCREEN, 1);
    menuCommand = new Command(getString(2359314), Command.SCREEN, 1);
    exitCommand = new Command(getString(2359317), Command.SCREEN, 1);
    prevCommand = new Command(getString(2359319), Command.SCREEN, 1);
    helpBackCommand = new Command(getString(2359304), Command.SCREEN, 1);
  }

  /**
   * A placeholder always goes to its own side: leftPlaceholder on the left, rightPlaceholder on the
   * right.
   */
  private final void setSoftKeys(Command left, Command right) {
    if (left == leftPlaceholder || left == rightPlaceholder)
      left = leftPlaceholder;

    if (right == leftPlaceholder || right == rightPlaceholder)
      right = rightPlaceholder;

    if (shownLeftCommand == left && shownRightCommand == right)
      return;

    // When a command moves to the other side, both are first swapped for placeholders, so no
    // command is ever added twice.
    if (left == shownRightCommand || right == shownLeftCommand) {
      removeCommand(shownLeftCommand);
      addCommand(leftPlaceholder);
      removeCommand(shownRightCommand);
      addCommand(rightPlaceholder);
      removeCommand(leftPlaceholder);
      addCommand(left);
      removeCommand(rightPlaceholder);
      addCommand(right);
    }else {
      removeCommand(shownLeftCommand);
      addCommand(left);
      removeCommand(shownRightCommand);
      addCommand(right);
    }

    shownLeftCommand = left;
    shownRightCommand = right;
  }

  public final void commandAction(Command cmd, Displayable s) {
    // blankCommand is the same object as the blank left placeholder. It is checked first, so
    // pressing it does nothing even while it is shownLeftCommand.
    if (cmd == blankCommand)
      return;

    if (cmd == shownLeftCommand) {
      pushKeyEvent(32768, 1);
      return;
    }

    if (cmd == shownRightCommand)
      pushKeyEvent(65536, 1);
  }



    /**
     * Loading progress: one face-down card for each step done, in a band at the bottom of the
     * screen. Drawn with plain shapes, so it works before any sprite sheet is loaded.
     */
    private final void drawDeckBacks(int step) {
        gfx.setClip(0, 0, 128, 128);
        gfx.setColor(0);
        gfx.fillRect(0, 104, 128, 18);
        int x = 64 - (step + 1) * 5;
        for (int i = 0; i <= step; i++) {
            gfx.setColor(0xffffff);
            gfx.fillRect(x, 106, 8, 12);
            gfx.setColor(0xa00000);
            gfx.fillRect(x + 1, 107, 6, 10);
            x += 10;
        }
    }

    /**
     * Loads a level's table assets: bit 4 the table picture, bit 2 the opponent's portrait
     * (columns 1 and 2, placed by columns 4 and 5 on the right-aligned picture), bit 1 her reaction
     * popup (columns 6 and 7, placed by columns 8 and 9) and the chip animation of the payouts.
     * Parts that are already there are kept.
     */
    private final void loadSprites(int level, int parts) {
        int[] row = levelData[level];
        if ((parts & 4) != 0) {
            retain(row[0]);
            loadResources();
        }
        if ((parts & 2) != 0 && opponentSprite == null) {
            retain(row[1]);
            retain(row[2]);
            loadResources();
            opponentSprite = new Effect(row[1], row[2]);
            opponentSprite.setPosition(row[4] + (128 - getImage(row[0]).getWidth()), row[5]);
        }
        if ((parts & 1) != 0) {
            if (popupSprite == null) {
                retain(row[6]);
                retain(row[7]);
                loadResources();
                popupSprite = new Effect(row[6], row[7]);
            }
            popupSprite.setPosition(row[8], row[9]);
            // Resource 0 is the chip animation on the card image 14; loadCardImages keeps both.
            if (potAnimation == null) {
                potAnimation = new Effect(0, 14);
                potAnimation.setPosition(64, 64);
                potAnimation.looping = false;
            }
        }
    }

    /**
     * Saves the running career game as record 1 between hands: a layout byte, level, game type,
     * play mode and the opponent's layers, then the player's money, the opponent's money, her tier
     * and the hands played. On a level not yet cleared the layers are also kept in slot 6 of the
     * progress record, the least the gallery shows of her there. Every hand restarts the idle
     * clock of her reactions.
     */
    private final void saveGame() {
        elapsedTime = 0;
        if (quickGame) return;
        byte[] data = new byte[21];
        data[0] = 1;
        data[1] = (byte) levelIndex;
        data[2] = (byte) gameType;
        data[3] = practiceMode;
        data[4] = opponentLayers;
        writeIntBytes(data, 5, playerMoney);
        writeIntBytes(data, 9, opponentMoney);
        writeIntBytes(data, 13, opponentTier);
        writeIntBytes(data, 17, handsPlayed);
        saveRecord(1, data, data.length);
        if (bestLevels[levelIndex] == 0) {
            bestLevels[6] = opponentLayers;
            saveRecord(3, bestLevels, 7);
        }
    }

    /**
     * Stage 1: continues the game of record 1 at a new hand.
     */
    private final void loadSavedGame() {
        byte[] data = loadRecord(1);
        levelIndex = data[1];
        gameType = data[2];
        practiceMode = data[3];
        opponentLayers = data[4];
        playerMoney = readInt(data, 5);
        opponentMoney = readInt(data, 9);
        opponentTier = readInt(data, 13);
        handsPlayed = readInt(data, 17);
        enterGame();
    }

    /**
     * Stage 0: a new game of gameType on level levelIndex, both chosen by the map or the quick
     * game. The player starts with $300 and the opponent with 100 + column 14; a quick game is
     * played in practice mode, where no layers change hands.
     */
    private final void startNewGame() {
        practiceMode = (byte) (quickGame ? 1 : 0);
        playerMoney = 300;
        opponentTier = 0;
        opponentMoney = 100 + levelData[levelIndex][14];
        opponentLayers = (byte) levelData[levelIndex][13];
        handsPlayed = 0;
        firstToAct = 0;
        enterGame();
    }

    /**
     * Resets the loans, the money-line animation and the idle clock, marks wild cards for video
     * poker, and goes to the loader at stage 2 with nextState 8, which starts the first hand.
     */
    private final void enterGame() {
        // Poker hands are sorted and ranked whole, so they hold 5 cards; a blackjack hand up to 11.
        // The rows start unshifted; blackjack's betting moves them 10 px right.
        playerCards = new int[gameType == 1 ? 11 : 5];
        dealerCards = new int[gameType == 1 ? 11 : 5];
        cardRowShift = 0;
        turnCardsDown(3, true);
        selectedLevel = (byte) (levelIndex + 1);
        stackBonus = levelData[levelIndex][14];
        playerLoans = 0;
        opponentLoans = 0;
        loanFlags = 0;
        pot = 0;
        potLeft = 0;
        displayedMoney = 0;
        displayedOpponentMoney = 0;
        transferMode = 0;
        elapsedTime = 0;
        markWildCards = gameType == 2;
        exitRequested = false;
        returnToTableMenu = false;
        nextState = 8;
        loadStep = 0;
        stage = 2;
    }

    /**
     * Stage 12: loads what the table needs, one step a frame on a white screen, then runs the
     * opponent's intro (stage 6).
     */
    private final void runLoadStep() {
        switch (loadStep) {
            case 0:
                gfx.setClip(0, 0, 128, 128);
                gfx.fillRect(0, 0, 128, 128);
                releaseOverlay();
                loadCardImages();
                retain(38);
                loadResources();
                break;
            case 1:
                retainLevelResource(levelData[levelIndex][19]);
                break;
            case 2:
                loadSprites(levelIndex, 4);
                break;
            case 3:
                loadSprites(levelIndex, 1);
                break;
            case 4:
                loadSprites(levelIndex, 2);
                opponentName = getString(levelData[levelIndex][21]);
                break;
            case 5:
                loadStep = 0;
                stage = 6;
                return;
        }
        drawDeckBacks(loadStep);
        loadStep++;
    }

    /**
     * Stage 7: the opponent's intro, round state 1. Once the right soft key has closed it, the game
     * runs on stage 13 with the layers it holds; in the gallery the key has gone back to the map.
     */
    private final void updateGame() {
        updateViewer();
        if (stage == 7 && gameState != 1) {
            shownLayers = opponentLayers;
            stage = 13;
        }
    }

    /**
     * Stage 13: one frame of the running game. Back from the in-game menu it restores the table, a
     * suspended round with the panels it drew and the level music, or opens the viewer (item 17).
     * Either soft key opens the in-game menu. Then the round state's handler for the game type
     * runs, and the table is painted.
     */
    private final void updateState() {
        if (exitRequested) {
            exitRequested = false;
            hideIndicator();
            paintedPanels = 0;
            redrawNeeded = true;
            if (gameState == 2) {
                gameState = previousState;
                elapsedTime = savedElapsedTime;
                dirtyFlags = savedDrawFlags;
            }
            if (gameState == 1) {
                dirtyFlags = 1;
                returnToTableMenu = true;
                waitTimer = 0;
            } else {
                setSoftKeys(menuCommand, exitCommand);
            }
            queueSound(4, true, 1);
        }
        // 0x18000 holds the two soft bits. The viewer, the menu and the layer screen ignore them
        // here.
        if ((currentKeys & ~previousKeys & 0x18000) != 0 && gameState != 1 && gameState != 2 && gameState != 5) {
            previousState = gameState;
            savedElapsedTime = elapsedTime;
            savedDrawFlags = dirtyFlags;
            gameState = 2;
        }
        switch (gameState) {
            case 0:
                advanceCountdown();
                break;
            case 1:
                updateViewer();
                break;
            case 2:
                leaveTable();
                break;
            case 3:
                if (gameType == 1) {
                    updateCardFlip();
                } else {
                    updateHandSelection();
                }
                break;
            case 4:
                if (gameType == 0) {
                    updateDeal();
                } else if (gameType == 1) {
                    dealBlackjack();
                } else {
                    updatePokerDeal();
                }
                break;
            case 5:
                if (gameType == 0) {
                    updateLayerScreen();
                } else {
                    updateCreditTransfer();
                }
                break;
            case 6:
                updateRoundEnd();
                break;
            case 7:
                if (gameType == 0) {
                    updateRoundEnd();
                } else {
                    finishBlackjackRound();
                }
                break;
            case 8:
                if (gameType == 0) {
                    startHand();
                } else if (gameType == 1) {
                    enterBlackjackBetting();
                } else {
                    enterPokerBetting();
                }
                break;
            case 9:
                if (gameType == 0) {
                    beginFirstBetting();
                } else {
                    updateBetSelection(10);
                }
                break;
            case 10:
                if (gameType == 0) {
                    updateBetting();
                } else if (gameType == 1) {
                    startBlackjackRound();
                } else {
                    startPokerRound();
                }
                break;
            case 11:
                if (gameType == 1) {
                    checkBlackjack();
                } else {
                    updateDraw();
                }
                break;
            case 12:
                if (gameType == 0) {
                    beginSecondBetting();
                } else if (gameType == 1) {
                    updatePlayerTurn();
                } else {
                    evaluatePokerHand();
                }
                break;
            case 13:
                if (gameType == 0) {
                    updateSecondBetting();
                } else if (gameType == 1) {
                    updateDealerTurn();
                } else {
                    finishPokerRound();
                }
                break;
            case 14:
                if (gameType == 0) {
                    updateShowdown();
                } else {
                    settleBlackjack();
                }
                break;
            case 15:
                updatePayout();
                break;
        }
        // Each game type paints with its own method after its handler has run.
        if (gameType == 1) {
            paintBlackjack();
        } else if (gameType == 2) {
            paintPoker();
        } else {
            applyDirtyFlags();
        }
        // Draw poker blinks no button, so the pointer shows the card or button while the player
        // chooses; the choice hides it.
        if (gameType == 0 && !roundFinished && (gameState == 11 || turn == 1 && (gameState == 10 || gameState == 13))) {
            showIndicator();
        }
        // A table repainted in this frame has covered the money line.
        if (tableDrawn) {
            displayedBet = -1;
            paintStatusBar();
        }
        redrawNeeded = false;
    }

    /**
     * Blackjack, round state 4: deals player, dealer, player, dealer, one card every 500 ms, and
     * goes on once every card shows its target face.
     */
    private final void dealBlackjack() {
        paintedPanels = 0;
        if (waitTimer > 0) return;
        if (redrawRequested) {
            redrawNeeded = true;
            redrawRequested = false;
        }
        dealDelay -= frameDelta;
        if (dealDelay <= 0 && dealerCount < 2) {
            dealDelay = 500;
            // The player draws whenever both hands have the same number of cards, so the order
            // alternates.
            if (playerCount == dealerCount) {
                playerCards[playerCount++] = drawCard();
            } else {
                dealerCards[dealerCount++] = drawCard();
            }
            onCardDealt();
        }
        for (int card = 0; card < playerCount; card++) {
            if (playerFaces[card] != playerTargetFaces[card]) return;
        }
        for (int card = 0; card < dealerCount; card++) {
            if (dealerFaces[card] != dealerTargetFaces[card]) return;
        }
        if (dealerCount == 2) {
            previousState = gameState;
            gameState = nextState;
        }
    }

    /**
     * Blackjack total of the first count cards: 2 to 10 by rank, picture cards 10, aces 11 or 1.
     * Only face-up cards count unless all is set.
     */
    private final int handTotal(int[] cards, int[] faces, int count, boolean all) {
        int total = 0;
        int aces = 0;
        for (int i = 0; i < count; i++) {
            if (all || faces[i] == 1) {
                int rank = rankOf(cards[i]);
                if (rank == 12) {
                    aces++;
                    total += 11;
                } else {
                    total += rank < 9 ? rank + 2 : 10;
                }
            }
        }
        // Each ace drops from 11 to 1 while the total is over 21: A, A, 9 makes 31 and then 21.
        for (; total > 21 && aces > 0; aces--) {
            total -= 10;
        }
        return total;
    }

    // The player wins the blackjack hand: the stake comes back with as much again.
    private final void playerWins(int textId, int y) {
        playerMoney += pot << 1;
        endBlackjackHand(textId, y, 6);
    }

    private final void dealerWins(int textId, int y) {
        endBlackjackHand(textId, y, 5);
    }

    /**
     * Shows the result bubble, remembers the result sound, clears the pot and forces a full
     * repaint before the round-end delay.
     */
    private final void endBlackjackHand(int textId, int y, int sound) {
        addPendingLabel(0, getString(textId), y);
        resultSound = sound;
        pot = 0;
        dirtyFlags = 53;
        paintedPanels = 0;
        redrawNeeded = true;
        startRoundEndDelay();
    }

    private final void paintBlackjackCards() {
        if (paintedPanels != dirtyFlags) {
            drawHand(playerCards, playerFaces, playerTargetFaces, 89, playerCount);
            drawHand(dealerCards, dealerFaces, dealerTargetFaces, 65, dealerCount);
        }
    }

    // Counts the hands dealt; blackjack shows its hint for the first 20.
    private final void countHand() {
        handsPlayed++;
    }

    /**
     * The result of a video-poker hand for side 1, the player: a paying hand is a won round, with
     * her worried face and the won-round sound, any other hand a lost one.
     */
    private final void showResultAnimation(int side) {
        boolean won = side == 1 && playerScore >= 2000000;
        showPopup(won ? 2 : 1, 2000, true);
        queueSound(won ? 6 : 5, true, 1);
    }

    // After the layer or credit screen: the whole table is drawn again with the new layers.
    private final void restoreTable() {
        paintedPanels = 0;
        redrawNeeded = true;
    }

    // Leaving the layer viewer (true): its bubble goes and its bit leaves the panel flags.
    private final void setViewerMode(boolean leaving) {
        if (leaving) {
            clearPendingLabels();
            dirtyFlags &= ~0x1000;
        }
    }

    /**
     * Stage 14: the defeat text of the level over the table, then stage 15 waits for a key.
     */
    private final void showGameOver() {
        hideIndicator();
        clearPendingLabels();
        pageIndex = 0;
        drawEndText(levelData[levelIndex][26]);
        queueSound(5, true, 1);
        releaseResources();
        stage = 15;
    }

    /**
     * Stage 16: the victory text over the opponent without layers, until a key or the 5000 ms of
     * waitTimer, then stage 17 asks whether to go on playing.
     */
    private final void showVictory() {
        if (menuChoice != -1) {
            menuChoice = -1;
            pageIndex = 0;
            shownLayers = 0;
            clearPendingLabels();
            hideIndicator();
            drawVictoryText();
            queueSound(3, true, 1);
            minShowTime = 1000;
            return;
        }
        if (((currentKeys & ~previousKeys) != 0 || waitTimer == 0) && minShowTime == 0) {
            newHighScore = false;
            stage = 17;
        }
    }

    // Draws the current page of the victory text.
    private final void drawVictoryText() {
        drawEndText(levelData[levelIndex][25]);
    }

    /**
     * Repaints the table behind, then shows the paged text in a tinted box, as drawHintBar does.
     */
    private final void drawEndText(int textId) {
        redrawNeeded = true;
        drawLevelBackground();
        drawTiledArea(0, 87, 128, 41);
        drawDialog(getString(textId), 87, 128, 41, 0);
        resetTextStyle();
    }


  /**
   * Plays queued sound ids on its own thread. It calls playMidi while holding the queue lock, so
   * enqueue waits while a sound starts.
   */
  final class PlayerQueue implements Runnable, PlayerListener {
    private boolean active;

    private Vector queue;

    public PlayerQueue() {
      active = false;

      queue = new Vector(5);
    }

    public final void playerUpdate(Player p, String event, Object data) {
    }

    public final void enqueue(int sound) {
      synchronized (queue) {
        // Keeps at most two waiting ids; any more are dropped.
        if (queue.size() < 2)
          queue.addElement(new Integer(sound));
      }
    }

    /**
     * Starts the thread once; later calls do nothing while the queue is active.
     */
    public final void startPlayback() {
      if (!active) {
        active = true;
        (new Thread(this)).start();
      }
    }

    /**
     * Polls about every 50 ms. The head id is removed only after playMidi reports it played, and a
     * failure waits 450 ms more before the next try.
     */
    public final void run() {
      while (active) {
        boolean failed = false;
        synchronized (queue) {
          if (queue.size() == 0) {
            Thread.yield();
          }else {
            try {
              int sound;

              if ((sound = ((Integer) queue.firstElement()).intValue())
                  < 12) {
      boolean played = true;
                try {
                  played = playMidi(sound);
                }catch (IllegalStateException e) {
System.out.println("play error");
}
                if (played)
                  queue.removeElementAt(0);
                else
                  failed = true;
              }
            }catch (Exception e) {}
          }

        }

        // Wait longer after a failed start before retrying
        if (failed) {
          try {
            Thread.sleep(450L);
          }catch (Exception e) {}

        }

        try {
          Thread.sleep(50L);
        }catch (Exception e) {}

        Thread.yield();
      }

      // Reached only after active is cleared.
      queue.removeAllElements();

      queue = null;
    }
  }
}
