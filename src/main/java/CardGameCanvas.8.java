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
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class CardGameCanvas extends Canvas implements Runnable, CommandListener {

  private static Object[] resources;
  private static int[] intBuffer;
  private PlayerQueue currentScreen = null;
  private Player[] players = new Player[12];
  private int currentPlayer = -1;
  private long soundLoopCount = 0L;

  public static int releasedKeys;

  public static int keyState;

  public static int keyReadPos;

  public static int bestScore;

  public static int keyRepeatAccum;

  public static int heldKeys;

  private static int dialogState = -1;

  private static byte prevState;

  private static int animFrame = 0;

  private static Random random;

  private static byte loadStep = -1;

  private static boolean paused2;

  private static byte gamePhase;

  private static byte nextState;

  private static byte resumePhase;

  private static int elapsedTime;

  private static int savedElapsedTime;

  private static int animTimer;

  private static int cooldown;

  private static int lastKey = -1;

  private static int bank;

  private static byte bestLevel;

  private static byte currentLevel;

  private static byte maxLevel;

  private static int choice;

  private static int extraBuys;

  private static int money;

  private static int bonus;

  private static int candidateCount;

  private static byte selectedSlot = -1;

  private static byte colorCode;

  private static int[][] levelData;

  private static boolean indicatorSmall;

  private static byte[] unlockedLevels = new byte[7];

  private static int pulseDirection = 1;

  private static int hintCount;

  private static boolean busy;

  private static int maxCount = -1;

  private static int bestCount = -1;

  private static int hintY = -1;

  private static byte[] markedCells = new byte[52];

  private static byte dealIndex;

  private static int hintTimer;

  private static int markedIndex = -1;

  private static int portal;

  private static Effect hintFrame;

  private static int scrollTimer;

  private static boolean hintVisible;

  private static int selectedOption = -1;

  private static int footerY = 112;

  private static boolean autoRepeat = true;

  private static boolean debugMode = false;

  private static boolean choiceMade;

  public Image backBuffer = null;

  public Graphics gfx = null;

  private static long lastTime = 0L;

  private static long nowTime = 0L;

  private static int frameTime;

  public static int frameCounter = 0;

  private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, 16);

  private static boolean drawnFrame;

  public static Image logo;

  private static Image tileImage;

  private static int[] paletteA = new int[256];

  public static int lastColor;

  public static int[] colorPalette;

  public static int[] pixelBuffer;

  private static byte state;

  private static byte nextStage;

  private static byte stage;

  public int rowOffset = 0;

  private static Command backCommand2;

  private static Command cmdStart;

  private static Command cmdOptions;

  private static Command backCommand;

  private static Command backCmd;

  private static Command cmdAccept;

  private static Command cmdMenu2;

  private static Command exitCommand;

  private static Command cmdSave;

  private static Command cmdLoad;

  private static Command cmdMenu;

  private static Command cmdQuit;

  /**
   * Returns false if any RMS step throws; the caller gets no other detail.
   */
  private final boolean saveRecord(int recordId, byte[] buffer, int dataLen) {
    try {
      RecordStore rs;
      // Pads the store with empty records until it holds recordId + 1 of them, so setRecord finds
      // recordId. On a fresh store, recordId 3 adds four records, with IDs 1 to 4 since RMS
      // numbers from 1.
      for (rs = RecordStore.openRecordStore("GLPokerSave", true);
           rs.getNumRecords() < recordId + 1; )
        rs.addRecord(null, 0, 0);

      rs.setRecord(recordId, buffer, 0, dataLen);

      rs.closeRecordStore();
       return true;
    }catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns null when the store does not exist (opened without create, so it throws) or holds too
   * few records.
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

  public CardGameCanvas() {
    random = new Random(System.currentTimeMillis());
    init();
    initSound();

    // Startup enters the fade-in at stage 3, which loads image 30 and sets a 3000 ms hold before
    // the flash runs.
    setState(1, 3);

    Display.getDisplay(GameMidlet.midlet).setCurrent(this);

    (new Thread(this)).start();
  }

  public final void activate() {
    if (GameMidlet.midletPaused)
      Display.getDisplay(GameMidlet.midlet).setCurrent(this);

    if (backBuffer == null) {
      backBuffer = Image.createImage(128, 128);
      gfx = backBuffer.getGraphics();

      gfx.setFont(font);
    }

    // debugMode turns true on the first activate, so commands are built only once. showNotify also
    // waits for it before touching key state.
    if (!debugMode) {
      createCommands();
    }

    setCommandListener(this);
    GameMidlet.midletPaused = false;
    debugMode = true;

    repaint();
  }

  // Main loop: repaints roughly every 66 ms until stopped
  final public void run() {
    long startTime = System.currentTimeMillis();

    // Frame pacing: a frame whose work takes 20 ms then sleeps 46 ms. Frames slower than 66 ms do
    // not sleep at all.
    while (autoRepeat && GameMidlet.midlet != null) {
      startTime = System.currentTimeMillis();

      if (!GameMidlet.midletPaused) {
        repaint();
        serviceRepaints();
      }

      try {
        Thread.yield();
        long sleepTime = 66L -
            (System.currentTimeMillis() - startTime);

        if (sleepTime > 0L)
          Thread.sleep(sleepTime);
      }catch (Exception e) {
      }

    }

    GameMidlet.midlet.destroyApp(true);
  }

  final public synchronized void paint(Graphics g) {
    if (GameMidlet.midletPaused)
      return;

    Effect.update();

    updateTimers();

    dispatchState();

    // dispatchState has already drawn this frame into backBuffer. Only after that is it copied to
    // the screen, with the indicator and effects drawn on top.
    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    drawIndicator(g);

    Effect.draw(null);

    Effect.draw(g);

    // The soft-key bits that commandAction pushes with 1 are pushed again with 0 after every
    // frame.
    pushKeyEvent(32768, 0);
    pushKeyEvent(65536, 0);
  }

  private final void dispatchState() {
    drawnFrame = false;

    // States 4 and 5, and any unlisted state, draw nothing new, so the last backBuffer is shown
    // again.
    updateKeys(true);

    switch (state) {
      case 1:
        runFadeIn();

        return;

      case 2:
        runMenuState();

        return;

      case 3:
        runTimedState();

        return;

      case 4:
        return;

      case 6:
          runExitScreen();

        return;

      case 7:
        runPlayState();

        break;
    }
  }

  public final void setState(int newState, int newStage) {
    state = (byte) newState;

    stage = (byte) newStage;
    // Any pending stage change is dropped whenever the state is set directly.
    nextStage = -1;
  }

  /**
   * Fills 8 layers × 20 rows × 2 values = 320 entries, so pixelBuffer must hold at least 320. Each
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

        pixelBuffer[arrIndex++] = Math.abs(random.nextInt()) % 50 + layer * 20 + ox;
        pixelBuffer[arrIndex++] = Math.abs(random.nextInt()) % 50 + layer * 20 + ox;
      }
    }
  }

  /**
   * Reads two entries per row for 20 rows (y 54..73) per layer, in the order initStarField wrote
   * them. colorPalette needs layerCount entries.
   */
  private final void drawStarRays(int layerCount, int padding) {
    int arrIndex = 0, layer = 0, y = 0;

    for (layer = 0; layer < layerCount; layer++) {
      gfx.setColor(colorPalette[layer]);

      for (y = 0; y < 20; y++) {
        int x1 = pixelBuffer[arrIndex++] - padding * 10;
        int x2 = 128 - pixelBuffer[arrIndex++] + padding * 10;

        // Rows whose ends have crossed are skipped.
        if (x1 < x2)
          gfx.drawLine(x1, 54 + y, x2, 54 + y);
      }
    }
  }

  /**
   * lastColor is the frame step, 0..9. Step 0 clears the screen and seeds the field. Steps 1–4
   * draw 2,4,6,8 layers with padding 14,10,6,2 (ends pushed out by 140..20 px). Steps 5–8 draw
   * 2..8 layers with padding equal to the layer count. Step 9 shows image 30 centred.
   */
  private final void drawFlash() {
    if (lastColor == 0) {
      gfx.setColor(0);
      gfx.fillRect(0, 0, 128, 128);
    }

    if (lastColor == 0)
      initStarField();

    if (lastColor >= 1 && lastColor <= 9) {
      gfx.setColor(0);
      gfx.fillRect(0, 44, 128, 40);
    }

    if (lastColor >= 1 && lastColor <= 4) {
      int layerCount = (lastColor - 0) * 2;
      int padding = (9 - layerCount) << 1;

      drawStarRays(layerCount, padding);
    }

    if (lastColor >= 5 && lastColor <= 8) {
      int layerCount = (lastColor - 4) * 2;
      drawStarRays(layerCount, layerCount);
    }

    if (lastColor == 9)
      gfx.drawImage(getImage(30), 64, 64, 3);
  }

  private final void runFadeIn() {

    switch (stage) {
      case 0:
        drawFlash();

        animTimer -= frameTime;

        // After step 9 the flash stops advancing, and the screen holds until animTimer runs out.
        if (lastColor > 9) {
          if (animTimer <= 0) {
            release(30);

            // The star buffers are dropped once the flash is done, and are not used again in this
            // state.
            colorPalette = null;
            pixelBuffer = null;

            loadResources();

            animTimer = 0;

            stage = 1;

            return;
          }

          break;
        }

        lastColor++;

        return;

      case 1:
        loadSoundSetting();

        stage = 2;

        loadStep = 0;

        return;

      case 2:
        // One load step per frame, each followed by a progress draw. After step 2, the menu opens
        // at stage 9.
        switch (loadStep) {
          case 0:
            loadButtonImages();

            resetMenu();

            break;

          case 1:
            release(30);

            retain(36);

            loadLevelTable();

            break;

          case 2:
            initSound();

            retainCoreResources();

            break;
        }

        if (loadStep < 3) {
          drawDeckBacks(loadStep);

          loadStep++;

          return;
        }

        nextState = 2;
        nextStage = 9;

        choiceMade = false;

        advanceScreen();

        break;

      case 3:
        retain(30);

        loadResources();

        animTimer = 3000;

        stage = 0;

        return;
    }
  }

  private final void runMenuState() {
    switch (stage) {
      case 0:
        loadStep = 0;

        hintY = -1;
        nextState = 2;
        nextStage = 2;

        stage = 1;

        break;

      case 1:
        advanceScreen();

        break;

      case 2:
        resetView();

        break;

      case 3:
        drawPauseScreen();

        break;

      case 4:
        startGame();

        break;

      case 5:
        drawMenuScreen();

        break;

      case 9:
        drawQuitPrompt();

        break;
    }


    // Music is stopped as soon as this frame has left the menu state.
    if (state != 2) {
      stopMusic();
      stopMusic();
    }
  }

  // Key sequence that unlocks every level and saves the result
  public final void checkKeySequence() {
    if ((keyState & ~releasedKeys & 4) != 0) {
      if (rowOffset == 0) {
        rowOffset++;

        return;
      }

      rowOffset = 0;

      return;
    }

    if ((keyState & ~releasedKeys & 1024) != 0) {
      if (rowOffset == 1) {
        rowOffset++;

        return;
      }

      rowOffset = 0;

      return;
    }

    if ((keyState & ~releasedKeys & 512) != 0) {
      if (rowOffset == 2) {
        rowOffset++;

        return;
      }

      rowOffset = 0;

      return;
    }

    if ((keyState & ~releasedKeys & 32) != 0) {
      if (rowOffset == 3) {
        // Raises only the first six entries to at least 1, then saves all seven bytes as record 3.
        for (int i = 0; i < 6; i++)
          if (unlockedLevels[i] < 1)
            unlockedLevels[i] = 1;

        rowOffset = 0;

        currentLevel = 0;

        saveRecord(3, unlockedLevels, 7);
      }else
        rowOffset = 0;
    }

    rowOffset = 0;
  }

  private final void runExitScreen() {
    switch (stage) {
      case 0:
        showAbout();

        stage = 2;

        return;

      case 1:
        drawScrollingText();

        break;

      case 2:
        updateScreen2();

        return;
    }
  }

  private final void runPlayState() {
    switch (stage) {
      case 0:
        prepareMenu();

        stage = 1;

        return;

      case 1:
        updateScreen();

        return;

      case 2:
        pauseGame();

        stage = 1;

        break;
    }
  }

  private final void runTimedState() {
    // Both timers count down by the frame time and stop at 0, never going negative.
    if (animTimer > 0) {
      animTimer -= frameTime;

      if (animTimer < 0)
        animTimer = 0;
    }

    if (scrollTimer > 0) {
      scrollTimer -= frameTime;

      if (scrollTimer < 0)
        scrollTimer = 0;
    }

    switch (stage) {
      case 0:
        startNewGame();

        return;
      case 1:
        loadSavedGame();

        return;
      case 2:
        gfx.setColor(16777215);

        stage = 12;

        break;
      case 3:
        stepLoadScreen();
        return;
      case 4:
        handleMapInput();
        return;
      case 5:
        stepIntro();

        return;
      case 6:
        updateFade();

        return;
      case 7:
        updateGame();
        applyDirtyFlags();

        return;
      case 8:
        drawLevelInfo();

        return;

      case 9:
        handleInfoInput();

        return;
      case 10:
        enterPromptScreen();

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
        // Any newly pressed key clears all key state and returns to the menu.
        if ((keyState & ~releasedKeys) != 0) {
          keyReadPos = bestScore;
          keyState = 0;
          releasedKeys = 0;
          keyRepeatAccum = 0;

          setState(2, 0);

          return;
        }

        break;

      case 16:
        handleEnd();

        return;

      case 17:
        updateTitle();

        return;
    }
  }

  private final void updateTimers() {
    frameCounter++;

    // frameTime is the ms since the previous paint. On the first paint lastTime is still 0, so
    // that first value is the full clock reading.
    nowTime = lastTime;
    lastTime = System.currentTimeMillis();
    frameTime = (int) (lastTime - nowTime);
  }

  public final void buildOverlay() {
    // The overlay is built once and then cached in resources[29].
    if (resources[29] != null)
      return;

    Image bufferImage = Image.createImage(128, 128);
    Graphics bufferGraphics = bufferImage.getGraphics();

    loadMapAssets(3);

    Image finalCardDeckImage = getImage(28);
    bufferGraphics.drawImage(finalCardDeckImage, 64, 0, 3);

    hintFrame.drawFrame(SpriteSheet.sheets[10].frameCount - 1, bufferGraphics);

    unloadMapScene();

    bufferGraphics.setClip(0, 0, 128, 128);

    retain(29);

    loadResources();

    // paletteA holds 256 ints, one 16×16 block with scanlength 16. It is stamped 8×8 = 64 times
    // with alpha kept.
    byte blockSize = 16;

    // Tile the palette block over the whole overlay
    for (int blockX = 0; blockX < 128;
         blockX += blockSize) {
      for (int blockY = 0; blockY < 128;
           blockY += blockSize)
        bufferGraphics.drawRGB(paletteA, 0, blockSize, blockX, blockY, blockSize, blockSize, true);
    }

    if (tileImage == null)
      tileImage = getImage(29);

    resources[29] = bufferImage;
  }

  private final void showLevelScreen() {
    release(29);
    loadResources();
  }

  final private void drawOverlay(int opType) {
    gfx.setClip(0, 0, 128, 128);

    switch (opType) {
      case 0:
        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 128);
        gfx.drawImage(getImage(30), 64, 64, Graphics.VCENTER | Graphics.HCENTER);

        return;

      case 1:
      // Types 1 and 2 draw the same overlay.
      case 2:
        gfx.setColor(16777215);
        gfx.fillRect(0, 0, 128, 128);

        gfx.drawImage(getImage(29), 0, 0, Graphics.TOP | Graphics.LEFT);
        gfx.drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        break;
    }
  }

  public final void hideNotify() {
    // Only the first hide acts. Repeated hides while paused change nothing.
    if (!GameMidlet.midletPaused) {
      GameMidlet.midletPaused = true;

      stopMusic();
      stopMusic();

      if (state == 3 && stage >= 13) {
        pause();

        savedElapsedTime = elapsedTime;

        // A phase of 1 is not kept as the resume phase. Phase 2 marks the game as suspended.
        if (gamePhase != 1)
          resumePhase = gamePhase;

        gamePhase = 2;
      }

      if (state == 2 && stage == 9)
        animTimer = 0;
    }
  }

  public final void showNotify() {
    if (debugMode) {
      keyReadPos = bestScore;
      keyState = 0;
      releasedKeys = 0;
      keyRepeatAccum = 0;

      GameMidlet.midletPaused = false;
    }
  }

  public final void keyPressed(int keyCode) {
    pushKeyEvent(keyMask(keyCode), 1);
  }

  /**
   * Any release clears every key bit, not only the key let go.
   */
  public final void keyReleased(int keyCode) {
    keyReadPos = bestScore;
    keyState = 0;
    releasedKeys = 0;
    keyRepeatAccum = 0;
  }

  private final void loadSoundSetting() {
    if (hasSaveRecord(5)) {
      byte[] data = loadRecord(5);
      choiceMade = data[0] != 0;
    }else
      choiceMade = true;
  }

  private final void saveSoundSetting() {
    byte[] buf = new byte[1];
    buf[0] = (byte) (choiceMade ? 1 : 0);

    saveRecord(5, buf, buf.length);
  }

  private final void createCommands() {
    retain(36);

    loadResources();

    // The blank " " commands are placeholders for the left and right soft keys, and they start as
    // the current pair.
    backCommand2 = new Command(" ", 1, 1);
    cmdStart = backCommand2;
    cmdOptions = new Command(" ", 1, 1);
    cmdMenu = cmdStart;
    cmdQuit = cmdOptions;
    new Command(getString(2359311), 1, 1);
    cmdAccept = new Command(getString(2359315), 1, 1);
    backCommand = new Command(getString(2359316), 1, 1);
    backCmd = new Command(getString(2359318), 1, 1);
    cmdMenu2 = new Command(getString(2359314), 1, 1);
    exitCommand = new Command(getString(2359317), 1, 1);
    cmdSave = new Command(getString(2359319), 1, 1);
    cmdLoad = new Command(getString(2359304), 1, 1);
  }

  /**
   * A placeholder always goes to its own side: cmdStart on the left, cmdOptions on the right.
   */
  private final void setSoftKeys(Command cmd1, Command cmd2) {
    if (cmd1 == cmdStart || cmd1 == cmdOptions)
      cmd1 = cmdStart;

    if (cmd2 == cmdStart || cmd2 == cmdOptions)
      cmd2 = cmdOptions;

    if (cmdMenu == cmd1 && cmdQuit == cmd2)
      return;

    // When a command moves to the other side, both slots are first reset to the placeholders. That
    // way a command is never added while it is still shown in the other slot, and the add order
    // keeps left before right.
    if (cmd1 == cmdQuit || cmd2 == cmdMenu) {
      removeCommand(cmdMenu);
      addCommand(cmdStart);
      removeCommand(cmdQuit);
      addCommand(cmdOptions);
      removeCommand(cmdStart);
      addCommand(cmd1);
      removeCommand(cmdOptions);
      addCommand(cmd2);
    }else {
      removeCommand(cmdMenu);
      addCommand(cmd1);
      removeCommand(cmdQuit);
      addCommand(cmd2);
    }

    cmdMenu = cmd1;
    cmdQuit = cmd2;
  }

  public final void commandAction(Command cmd, Displayable s) {
    // backCommand2 is the same object as the blank left placeholder. It is checked first, so
    // pressing it does nothing even while it is cmdMenu.
    if (cmd == backCommand2)
      return;

    if (cmd == cmdMenu) {
      pushKeyEvent(32768, 1);
      return;
    }

    if (cmd == cmdQuit)
      pushKeyEvent(65536, 1);
  }



  final class PlayerQueue implements Runnable, PlayerListener {
    private boolean active;

    private Vector queue;

    public PlayerQueue() {
      active = false;

      queue = new Vector(5);
    }

    public final void playerUpdate(Player p, String event, Object data) {
    }

    public final void enqueue(int val) {
      synchronized (queue) {
        // At most two sounds wait at once, and further requests are dropped.
        if (queue.size() < 2)
          queue.addElement(new Integer(val));
      }
    }

    public final void startPlayback() {
      if (!active) {
        active = true;
        (new Thread(this)).start();
      }
    }

    public final void run() {
      while (active) {
        boolean b = false;
        synchronized (queue) {
          if (queue.size() == 0) {
            Thread.yield();
          }else {
            try {
              int rec;

              // Only IDs below 12 are played, matching the 12 player slots.
              if ((rec = ((Integer) queue.firstElement()).intValue())
                  < 12) {
      boolean v = true;
                try {
                  v = playMidi(rec);
                }catch (IllegalStateException i) {
System.out.println("play error");
}
                // A failed start leaves the sound at the head of the queue, so it is retried about
                // every 500 ms.
                if (v)
                  queue.removeElementAt(0);
                else
                  b = true;
              }
            }catch (Exception i) {}
          }

        }

        // Wait longer after a failed start before retrying
        if (b) {
          try {
            Thread.sleep(450L);
          }catch (Exception i) {}

        }

        try {
          Thread.sleep(50L);
        }catch (Exception i) {}

        Thread.yield();
      }

      // The thread empties and drops the queue when it stops.
      queue.removeAllElements();

      queue = null;
    }
  }
}
