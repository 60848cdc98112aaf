/*
 * Runs a canvas game loop and its menus from shared static state. initGame starts a thread whose
 * run() loop repeatedly calls updateGame and renderFrame and then sleeps to hold a frame period.
 * paint turns the per-key timers and pointer flags set by the input callbacks into this frame's
 * input, measures the frame delta, and dispatches numbered messages to load, update and draw the
 * current state; while a dialog is open it also handles the dialog's choice and draws it over the
 * scene. The menu handlers are called with a step: 0 sets up, 1 updates, 2 draws, 3 writes into
 * menuValues. loopState going negative ends the thread, and initialized set to true suspends
 * updates and painting.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

import java.util.Random;

public final class GameState extends BaseCanvas implements Listener, Updatable, Frame, Drawable, Input, Runnable, Effect, CommandListener {
   public static int camX;
   public static int camY;
   public static int animTick;
   public static int[] activeTable;
   public static int selectedEntry;
   public static int entriesRemaining;
   public static int itemOffset;
   /**
    * Allocated once, together with the other pointer arrays, in initGame; a null value there means
    * nothing is allocated yet.
    */
   private static boolean[] pointerPressed;
   public static int nextState;
   public static int selectedIndex;
   public static int scrollOffset;
   public static int bannerTimer;
   static int animTick2;
   public static boolean needsRedraw;
   static boolean initialized;
   public static boolean exitRequested;
   static int loopState;
   public static boolean paused2;
   private static int unlockedLimit;
   private static int menuState;
   private static int menuKind;
   private static int lastKey;
   private static int frameCounter;
   private static int transitionMode;
   private static int transitionDelay;
   static int packOffset;
   private static boolean dispatchPending;
   private static int dispatchCode;
   private static boolean levelLoaded;
   private static int elapsedMs2;
   private static long frameTime;
   /**
    * Snapshot of itemTimers taken at the start of each paint; a value of 1 means the key went down
    * since the previous frame.
    */
   private static byte[] itemFlags;
   /**
    * Per-key hold counter written by the key callbacks: positive and growing while held (capped at
    * 126), negated on release, and cleared to 0 by the next paint after it goes negative.
    */
   private static byte[] itemTimers;
   private static short[] actorFlags;
   private static int[] cachedDx;
   private static short[] animIndexTable;
   private static byte[] packFlags;
   private static boolean actionPending;
   private static byte[][][] animationData;
   private static boolean retryFlag;
   private static boolean isBonus;
   private static boolean allDone;
   private static boolean soundEnabled;
   private static String currentLabel;
   private static int subState;
   private static int subCounter;
   private static boolean effectPending;
   private static Hud hud;
   private static int deathCounter;
   private static boolean forceRedraw;
   private static int stepIndex;
   private static int[][] chunkOffsets;
   private static int activeCount;
   private static boolean exitQueued;
   private static boolean audioReset;
   public static Sprite[] sprites;
   private static byte[][] lookupTable;
   private static int paletteKey;
   private static int[] paletteBuf;
   private static ImageBuilder tileImage;
   private static boolean painting;
   private static AppDescriptor appDescriptor;
   private static long lastTime;
   private static int totalElapsed;
   private static int randomSeed;
   private static int pauseTimer;
   static Random random;
   private static int selectedValue;
   private static int mainX;
   private static int mainY;
   private static int prevMainX;
   private static int prevMainY;
   private static boolean pressedEvent;
   private static boolean draggedEvent;
   private static boolean releasedEvent;
   private static int pointerIndex;
   private static int[] pointerX;
   private static int[] pointerY;
   private static int[] prevPointerX;
   private static int[] prevPointerY;
   private static int[] slotValues;
   private static int[] lastPointerX;
   private static int[] lastPointerY;
   private static boolean[] pointerDragged;
   private static boolean[] pointerReleased;
   public static Graphics screenGraphics = null;
   private static Graphics clipGraphics = null;
   private static Graphics currentGraphics = null;
   static int screenWidth = 400;
   static int screenHeight = 240;
   /**
    * Target frame length in milliseconds, used by run() when sleepMs is negative.
    */
   private static int framePeriod = 66;
   /**
    * Negative means sleep for what remains of framePeriod, 0 means only yield, and a positive
    * value means a fixed sleep in milliseconds.
    */
   private static int sleepMs = -1;
   /**
    * Sizes itemFlags and itemTimers, so every index from keyToIndex must be below it.
    */
   private static int keyCount = 24;
   private static int hudLeftId;
   private static int hudRightId;
   private static boolean scrolling;
   private static int lastScroll;
   private static int[] baseModeFlags;
   public static final int[] colorTable;
   private static int[] sceneIndexes;
   private static int[] shopItems;
   private static int[] optionItems;
   private static int[] mainMenuItems;
   private static int[] menuValues;
   private static int[] slotFlags;
   public static int[] channelVolumes;
   public static int audioChannel;
   public static int audioChannel2;
   public static boolean hasProgress;
   public static int bgIndex;
   static Sprite[] spriteSheets;
   static int[][] collisionMap;
   private static short[][] frameBuffers;
   private static int lastEvent;
   static int currentSegment;
   private static int activeIndex;
   private static boolean hasBonus;
   private static int pendingRow;
   private static boolean allUnlocked;
   private static boolean hasSave;
   static int cursorRow;
   static int counter;
   static int lastRow;
   private static boolean markerState;
   private static boolean localeSupported;
   private static boolean quitRequested2;
   private static int actionIndex;
   private static int[] actorIndex;
   private static int idleLimit;
   private static boolean keyPending;
   private long lastTick;

   /**
    * Main menu; once a dialog opened here is confirmed, paint sets actionPending and the next
    * update acts on it.
    */
   private void handleMainMenu(int step) {
      if (step == 0) {
         setupMenu(5, mainMenuItems, 5);
         setScrollState(2, 0, false);
         subState = 1;
         subCounter = 0;
         needsRedraw = true;
         initMenuLayout(20, 2);
      }
      // Step 3 keeps the highlighted entry so it can be restored later.
      if (step == 3) {
         menuValues[3] = selectedIndex;
      }
      if (step == 1) {
         if (actionPending) {
            actionPending = false;
            subCounter = 0;
            subState = 1;
            // 130 and 131 are the same codes passed to openDialog below; bannerTimer 1 is the
            // dialog option that leads into a game.
            if (lastKey == 130 && bannerTimer == 1) {
               collisionMap = null;
               startGame(true);
               return;
            }
            // Unlike 130, this path zeroes every progress flag and resets bgIndex before starting.
            if (lastKey == 131 && bannerTimer == 1) {
               collisionMap = null;
               for (int i = 0; i < Actor.progressFlags.length; i++) {
                  Actor.progressFlags[i] = 0;
               }
               startGame(false);
               bgIndex = 0;
               return;
            }
            // Any other dialog result drops the selection and rebuilds the layout, so the menu
            // stays as it was.
            selectedIndex = -1;
            initMenuLayout(20, 2);
         } else {
            updateMenuCursor();
            int key = findKeyPress();
            // Codes 18, 5 and 11 all take the select branch; 19, or deathCounter equalling
            // idleLimit, takes the back branch.
            if (key != 18 && key != 5 && key != 11) {
               if (key == 19 || deathCounter == idleLimit) {
                  playSound(45);
                  menuState = 4;
                  nextState = 20;
                  deathCounter = 0;
               }
            } else {
               playSound(24);
               // The top four bits of a slot flag are masked off before comparing, so only the low
               // 28 bits pick the dialog.
               if ((slotFlags[selectedIndex] & 0xfffffff) == 128) {
                  menuState = 2;
                  openDialog(130, 0, true);
               } else if ((slotFlags[selectedIndex] & 0xfffffff) == 129) {
                  menuState = 2;
                  openDialog(131, 0, true);
               }
            }
         }
         updateFade(true);
         needsRedraw = true;
      }
      if (step == 2 && (needsRedraw || forceRedraw)) {
         int width = Frame.screenW;
         int height = Frame.screenH;
         fillCanvasRect(screenGraphics, 0, 0, width, height);
         Actor.drawScene(0);
         drawMenuTitle(132);
         needsRedraw = false;
      }
   }

   public static void applyActor(Actor actor) {
      showEffect(actor.type, actor.params[7], actor.params[6]);
   }

   /**
    * Shop menu; same step protocol as the main menu, with entries gated by audioChannel.
    */
   private static void handleShopMenu(int step) {
      if (step == 0) {
         setupMenu(15, shopItems, 5);
         setScrollState(2, 0, true);
         subState = 1;
         subCounter = 0;
         needsRedraw = true;
         itemOffset = 0;
         resetMenuItems();
         if (!allUnlocked) {
            // Entries with index above audioChannel are locked; for example, with audioChannel 1,
            // entries 2 onward lock and unlockedLimit becomes 2.
            for (int i = 0; i < shopItems.length; i++) {
               if (i > audioChannel) {
                  setItemLocked(shopItems[i], true);
               }
            }
            unlockedLimit = audioChannel + 1;
         }
         initMenuLayout(22, 3);
      }
      if (step == 3) {
         menuValues[15] = selectedIndex;
      }
      if (step == 1) {
         if (actionPending) {
            actionPending = false;
            subCounter = 0;
            subState = 1;
            // Both codes enter state 27 with the chosen entry; only 123 also clears that entry's
            // channel volume, stats, progress flags and items and saves before continuing.
            if ((lastKey == 123 || lastKey == 127) && bannerTimer == 1) {
               nextState = 27;
               activeTable = baseModeFlags;
               itemOffset = 0;
               Actor.progressFlags = new byte[64];
               audioChannel2 = selectedIndex;
               exitRequested = false;
               if (lastKey == 123) {
                  channelVolumes[audioChannel2] = 0;
                  itemOffset = 0;
                  resetStats();
                  for (int i = 0; i < Actor.progressFlags.length; i++) {
                     Actor.progressFlags[i] = 0;
                  }
                  resetItems();
                  saveState();
               }
               requestAction(4);
               return;
            }
            selectedIndex = -1;
            initMenuLayout(22, 3);
         } else {
            updateScroll();
            updateMenuCursor();
            int key = findKeyPress();
            // While menuState is 4 input is discarded and the idle counter cleared, so no further
            // select or back action is taken during the transition.
            if (menuState == 4) {
               key = -1;
               deathCounter = 0;
            }
            if (key != 18 && key != 5 && key != 11) {
               if (key == 19 || deathCounter == idleLimit) {
                  playSound(45);
                  requestAction(6);
               }
            } else {
               playSound(24);
               lastScroll = 47;
               // With a save and progress a dialog is opened (123 if itemOffset is non-negative,
               // else 127); with a save but no progress state 27 is prepared directly; without a
               // save the next state is 7.
               if (hasSave) {
                  if (hasProgress) {
                     menuState = 2;
                     openDialog(itemOffset >= 0 ? 123 : 127, 0, true);
                  } else {
                     menuState = 1;
                     nextState = 27;
                     activeTable = baseModeFlags;
                     itemOffset = 0;
                     Actor.progressFlags = new byte[64];
                     audioChannel2 = selectedIndex;
                  }
               } else {
                  menuState = 4;
                  nextState = 7;
                  audioChannel2 = selectedIndex;
               }
               // A dialog uses transition mode 3; otherwise mode 2 runs for 700 ms and lastEvent
               // records the entry.
               if (menuState == 2) {
                  transitionMode = 3;
               } else {
                  lastEvent = selectedIndex;
                  transitionMode = 2;
                  transitionDelay = 700;
               }
            }
         }
         // advanceTransition is fed the frame delta; when it reports true in mode 3 the queued
         // menuState, nextState and activeTable are handed to startTransition.
         if (advanceTransition(animTick2)) {
            needsRedraw = true;
            if (transitionMode == 3) {
               startTransition(menuState, nextState, activeTable);
            }
         }
         needsRedraw = true;
      }
      if (step == 2 && (needsRedraw || forceRedraw)) {
         int width = Frame.screenW;
         int height = Frame.screenH;
         fillCanvasRect(screenGraphics, 0, 0, width, height);
         drawObjects(1);
         drawMenuLabel(getString(29), 1, 1, 0, 0);
         drawMenuItems();
         if (!exitRequested) {
            drawFrame();
         }
         needsRedraw = false;
      }
   }

   /**
    * True only on the first frame a key is down: onKeyPressed sets the timer to 1, paint copies
    * it, then raises it to 2 or negates it.
    */
   public static boolean isKeyJustPressed(int key) {
      return itemFlags[key] == 1;
   }

   /**
    * Linear search returning the first matching position, or -1 when id is absent.
    */
   public static int findAnimIndex(int id) {
      int i;
      for (i = 0; i < animIndexTable.length; i++) {
         if (animIndexTable[i] == id) {
            return i;
         }
      }
      i = -1;
      return i;
   }

   /**
    * Marks the section as -2 first, so the scan below only sees other sections; if none is still
    * at 0 or above, entriesRemaining is cleared.
    */
   public static void resetSection(int section) {
      actorFlags[section] = -2;
      boolean noneActive = true;
      for (int i = 0; i < actorFlags.length; i++) {
         if (actorFlags[i] >= 0) {
            noneActive = false;
         }
      }
      if (noneActive) {
         entriesRemaining = 0;
      }
      releaseSlot(section, true);
      // This loop ends only if releaseActor lowers activeCount; actors are released from the last
      // one back.
      while (activeCount > 0) {
         releaseActor(actorIndex[activeCount - 1]);
      }
      activeCount = 0;
      if (!quitRequested2) {
         actorFlags[section] = -1;
         byte[][] frames = animationData[section];
         // Rebuilds the section's chunk offsets from each frame's trailing two bytes; for example,
         // trailing bytes 0x34 then 0x12 give 0x1234, which is 4660.
         for (int i = 0; i < frames.length; i++) {
            byte[] frame = frames[i];
            int[] offsets = chunkOffsets[section];
            // the last two bytes of each frame hold its offset, low byte first
            int low = frame[frame.length - 2] & 0xff;
            offsets[i] = ((frame[frame.length - 1] & 0xff) << 8) + low;
         }
      }
      setScrollState(-1, -2, false);
      selectedEntry = -1;
      Actor.setMode(1);
      // State 34 also restores the cursor to the actor spawn point.
      if (camY == 34) {
         stepIndex = 1;
         Cursor.restore(0, Actor.spawnX, Actor.spawnY);
      }
   }

   /**
    * Rebuilds the 16 by 16 solid tile only when the colour changes or no tile exists yet, so
    * repeated calls with one colour cost nothing.
    */
   public static void setFillColor(int color) {
      if (color != paletteKey || tileImage == null) {
         paletteKey = color;
         // Reuses Sprite.pixelBuffer when it exists, overwriting its first 256 entries; otherwise
         // a 256-entry array is allocated, exactly 16 times 16 pixels.
         if ((paletteBuf = Sprite.pixelBuffer) == null) {
            paletteBuf = new int[256];
         }
         int i = 256;
         while (i > 0) {
            i--;
            paletteBuf[i] = color;
         }
         tileImage = ImageBuilder.create(paletteBuf, 16, 16, true);
      }
   }

   /**
    * Option menu; entries with index above the chosen channel's volume are locked, so a volume of
    * 0 leaves only entry 0 open.
    */
   private static void handleOptionMenu(int step) {
      if (step == 0) {
         setupMenu(1, optionItems, 5);
         setScrollState(2, 0, true);
         subState = 1;
         subCounter = 0;
         needsRedraw = true;
         itemOffset = 0;
         resetMenuItems();
         if (!allUnlocked) {
            for (int i = 0; i < optionItems.length; i++) {
               if (i > channelVolumes[audioChannel2]) {
                  setItemLocked(optionItems[i], true);
               }
            }
         }
         initMenuLayout(6, 4);
      }
      // Step 3 resets the stored value to 0 rather than keeping the selection.
      if (step == 3) {
         menuValues[1] = 0;
      }
      if (step == 1) {
         if (actionPending) {
            actionPending = false;
            subCounter = 0;
            subState = 1;
            // Code 18 with bannerTimer 1 sets loopState to -1, which ends the run() loop.
            if (lastKey == 18 && bannerTimer == 1) {
               loopState = -1;
               return;
            }
         } else {
            updateScroll();
            updateMenuCursor();
            int key = findKeyPress();
            if (menuState == 4) {
               deathCounter = 0;
               key = -1;
            }
            if (key != 18 && key != 5 && key != 11) {
               if (key == 19 || deathCounter == idleLimit) {
                  playSound(45);
                  requestAction(8);
               }
            } else {
               playSound(24);
               lastScroll = 47;
               menuState = 1;
               nextState = 27;
               activeTable = baseModeFlags;
               // The slot flag is shifted down by 40; a flag of 42 gives itemOffset 2.
               itemOffset = slotFlags[selectedIndex] - 40;
               Actor.progressFlags = new byte[64];
               if (menuState == 2) {
                  transitionMode = 3;
               } else {
                  lastEvent = selectedIndex;
                  transitionMode = 2;
                  transitionDelay = 700;
               }
            }
         }
         if (advanceTransition(animTick2)) {
            needsRedraw = true;
            if (transitionMode == 3) {
               startTransition(menuState, nextState, activeTable);
            }
         }
         needsRedraw = true;
      }
      if (step == 2) {
         // A pending effect forces one redraw; unlike the other menus this draw does not clear the
         // screen first.
         if (effectPending) {
            needsRedraw = true;
            effectPending = false;
         }
         if (needsRedraw || forceRedraw) {
            drawObjects(1);
            drawMenuLabel(getString(39), 1, 1, 0, 0);
            drawMenuItems();
            if (!exitRequested) {
               drawFrame();
            }
            needsRedraw = false;
         }
      }
   }

   /**
    * Polls a pack toward its wanted state; true means the caller may proceed, false means poll
    * again on a later frame.
    */
   private static boolean ensurePackLoaded(int pack) {
      boolean ready;
      if (packFlags[pack] == 0) {
         ready = true;
      } else if ((packFlags[pack] & 5) != 0) {
         if (Cursor.isLoaded(pack)) {
            ready = true;
         } else {
            try {
               // Pack 19 first needs entry 46 read from its own data at packOffset, and bit 1 of
               // pack 46 is cleared along with it.
               if (pack == 19) {
                  openPack("/4");
                  Cursor.loadEntry(getPackData(19), packOffset, 46, true);
                  packFlags[46] &= ~1;
               }
               Cursor.loadPack("/4", pack, true);
               packFlags[pack] &= ~1;
            } catch (Exception e) {
            }
            ready = false;
         }
      } else if ((packFlags[pack] & 0xa) != 0) {
         if (!Cursor.isLoaded(pack)) {
            ready = true;
         } else {
            try {
               Cursor.unload(pack);
            } catch (Exception e) {
            }
            ready = true;
         }
      } else {
         // Any other nonzero flag combination never reports ready.
         ready = false;
      }
      return ready;
   }

    @Override
 public final void setScreenSize(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

    @Override
 public final void handleMessage(Message message) {
      // GLSetPointer picks which of the three pointer slots the following pointer callbacks write
      // to; any other message goes to the superclass.
      if (message.getName() == "GLSetPointer") {
         pointerIndex = message.getValue();
      } else {
         super.handleMessage(message);
      }
   }

 /**
  * Acts only while initialized is set: resets all clocks to now so the next frame delta starts
  * from zero, then clears initialized so run() resumes updating.
  */
 protected final void startGameLoop() {
      if (initialized) {
         frameTime = System.currentTimeMillis();
         lastTime = frameTime;
         this.lastTick = frameTime;
         initialized = false;
         loadAssets();
         forceRedraw = true;
         // One update runs immediately unless a paint is in progress, and input buffers are then
         // cleared so keys held before the resume are not seen as new.
         if (!painting) updateGame();
         clearItemBuffers();
      }
   }

 protected final void initGame() {
      // Runs only when no loop is active; loopState is set to 0 before the thread starts so
      // run()'s loop condition holds.
      if (loopState < 0) {
         screenWidth = 400;
         screenHeight = 240;
         itemFlags = new byte[keyCount];
         itemTimers = new byte[keyCount];
         selectedValue = 0;
         if (pointerPressed == null) {
            pointerX = new int[3];
            pointerY = new int[3];
            prevPointerX = new int[3];
            prevPointerY = new int[3];
            lastPointerX = new int[3];
            lastPointerY = new int[3];
            slotValues = new int[3];
            pointerPressed = new boolean[3];
            pointerDragged = new boolean[3];
            pointerReleased = new boolean[3];
         }
         // Pointer arrays survive between calls, but the three slot values are reset each time.
         for(int i = 0; i < 3; ++i) {
            slotValues[i] = 0;
         }
         long now = System.currentTimeMillis();
         if (random == null) {
            random = new Random(now);
         } else {
            random.setSeed(now);
         }
         loopState = 0;
         (new Thread(this)).start();
      }
   }

    @Override
 public final void paint(Graphics graphics) {
      currentGraphics = graphics;
      // Skipped while suspended or when a paint is already running, so the body never runs twice
      // at once.
      if (!initialized && !painting) {
         painting = true;
         int i;
         // Latches each key timer into itemFlags, then ages it: negative values clear to 0,
         // positive values count up to 126, and indices from 18 upward are negated after one
         // frame, so those keys never report held for longer than one frame.
         for(i = 0; i < keyCount; ++i) {
            itemFlags[i] = itemTimers[i];
            if (itemTimers[i] != 0) if (itemTimers[i] < 0) itemTimers[i] = 0; else if (itemTimers[i] < 126) {
               ++itemTimers[i];
               if (i >= 18) itemTimers[i] = (byte)(-itemTimers[i]);
            }
         }
         // A pauseTimer of Integer.MAX_VALUE holds the pause indefinitely; any other positive
         // value counts down by the frame delta, and input is discarded each frame meanwhile.
         if (pauseTimer > 0) {
            if (pauseTimer != Integer.MAX_VALUE) pauseTimer -= animTick2;
            clearItemBuffers();
         }
         switch(selectedValue) {
         case 1:
            setSlot(0, 4);
            break;
         case 2:
            setSlot(0, 0);
         }
         for(i = 0; i < 3; ++i) {
            switch(slotValues[i]) {
            case 1:
               setSlot(i, 4);
               break;
            case 2:
               setSlot(i, 0);
            }
            // Previous positions are copied before this frame's events overwrite them, so callers
            // can compare the two.
            prevPointerX[i] = lastPointerX[i];
            prevPointerY[i] = lastPointerY[i];
         }
         // Only one event per pointer is reported per frame, pressed first, then dragged, then
         // released; a drag also drops a release that arrived in the same frame.
         if (pressedEvent) {
            setSlot(0, 1);
            pressedEvent = false;
         } else if (draggedEvent) {
            setSlot(0, 2);
            draggedEvent = false;
            releasedEvent = false;
         } else if (releasedEvent) {
            setSlot(0, 3);
            releasedEvent = false;
         }
         prevMainX = mainX;
         prevMainY = mainY;
         for(i = 0; i < 3; ++i) {
            if (pointerPressed[i]) {
               setSlot(i, 1);
               pointerPressed[i] = false;
            } else if (pointerDragged[i]) {
               setSlot(i, 2);
               pointerDragged[i] = false;
               pointerReleased[i] = false;
            } else if (pointerReleased[i]) {
               setSlot(i, 3);
               pointerReleased[i] = false;
            }
            lastPointerX[i] = pointerX[i];
            lastPointerY[i] = pointerY[i];
         }
         // Frame delta in milliseconds, clamped to 0 to 1000: a clock moving backwards gives 0,
         // and a three-second stall gives 1000.
         animTick2 = (int)((frameTime = System.currentTimeMillis()) - lastTime);
         if (animTick2 < 0) animTick2 = 0;
         if (animTick2 > 1000) animTick2 = 1000;
         lastTime = frameTime;
         totalElapsed += animTick2;
         ++randomSeed;
         try {
            clipGraphics = graphics;
            screenGraphics = graphics;
            int selected;
            // A pending state change is applied before the update: camX keeps the old state, camY
            // takes dispatchCode, and a load of the new state follows.
            if (dispatchPending) {
               dispatchMessage(3);
               dispatchPending = false;
               levelLoaded = true;
               camX = camY;
               camY = dispatchCode;
               dispatchCode = -1;
            }
            if (levelLoaded) {
               levelLoaded = false;
               animTick = 0;
               elapsedMs2 = 0;
               collisionMap = null;
               deathCounter = 0;
               dispatchMessage(0);
            }
            if (hud != null) hud.update();
            if (exitRequested) {
               selected = findKeyPress();
               // In a two-option dialog, codes 2, 14, 1 and 8 flip bannerTimer between 0 and 1.
               if (menuKind == 1 && (selected == 2 || selected == 14 || selected == 1 || selected == 8)) {
                  bannerTimer = (bannerTimer + 1) % 2;
                  needsRedraw = true;
                  playSound(23);
               }
               // dialog input; quitting skips the rest of it
               dialogInput: {
                  if (selected == 18 || selected == 5 || selected == 11) {
                     if (lastKey != 10) playSound(24);
                     if (lastKey == 18 && bannerTimer == 1) {
                        loopState = -1;
                        break dialogInput;
                     }
                     lastScroll = 47;
                     menuState = 3;
                     actionPending = true;
                  }
                  // An idle timeout answers the dialog itself: code 18 ends the loop, codes 72
                  // pick option 1, code 136 picks 2 and sets retryFlag, and anything else picks 0.
                  if (deathCounter == idleLimit) {
                     if (lastKey == 18) {
                        loopState = -1;
                        break dialogInput;
                     }
                     if (lastKey != 72 && lastKey != 18) {
                        if (lastKey == 136) {
                           bannerTimer = 2;
                           menuState = 3;
                           actionPending = true;
                           retryFlag = true;
                        } else {
                           bannerTimer = 0;
                           menuState = 3;
                           actionPending = true;
                        }
                     } else {
                        bannerTimer = 1;
                        menuState = 3;
                        actionPending = true;
                     }
                     deathCounter = 0;
                  }
                  // The back code 19 in a bonus dialog picks option 2.
                  if (menuKind == 1 && isBonus && selected == 19) {
                     playSound(45);
                     actionPending = true;
                     menuState = 3;
                     bannerTimer = 2;
                  }
                  updateFade(true);
               }
               // The state update runs only once the dialog has closed, with input cleared so the
               // closing key is not reused.
               if (!exitRequested) {
                  clearItemBuffers();
                  dispatchMessage(1);
               }
            } else {
               dispatchMessage(1);
            }
            ++animTick;
            elapsedMs2 += animTick2;
            hasBonus = false;
            Cursor.flush();
            if (exitRequested) {
               if (needsRedraw || forceRedraw) {
                  dispatchMessage(2);
                  // The dialog panel grows with subCounter; for example, subCounter 150 on a
                  // 400-pixel screen gives a 200-pixel band starting at x 100.
                  selected = screenWidth * subCounter / 300;
                  int xOffset = screenWidth - selected >> 1;
                  fillCanvasRect(screenGraphics, xOffset, 0, selected, screenHeight);
                  int yOffset = Listener.baseY;
                  int yIncrement = 32 + frameCounter;
                  int frame;
                  if (menuKind == 0) {
                     drawObjects(7);
                     frame = sprites[77].getFrame();
                     sprites[77].setFrame(0);
                     sprites[77].drawText(screenGraphics, currentLabel, screenWidth >> 1, yOffset, 3, 0, currentLabel.length());
                     sprites[77].setFrame(frame);
                     // (currentTimeMillis & 512) flips every 512 ms, which makes this extra label
                     // blink.
                     if (audioChannel2 == 2 && bgIndex >= 2 && (System.currentTimeMillis() & 512L) != 0L) sprites[77].drawLabel(screenGraphics, getString(83), Frame.screenW >> 1, yOffset + (sprites[77].getHeight() << 1), 1);
                  } else if (menuKind == 1) {
                     yIncrement += 96;
                     drawObjects(7);
                     yOffset = yOffset - (yIncrement >> 1) + 16 + (frameCounter >> 1);
                     sprites[77].setFrame(0);
                     sprites[77].drawText(screenGraphics, currentLabel, screenWidth >> 1, 20 + yOffset, 3, 0, currentLabel.length());
                     int[] labelCache = cachedDx;
                     frame = currentSegment;
                     // bannerTimer 1 highlights option 0 and bannerTimer 0 highlights option 1.
                     int chosen = (bannerTimer + 1) % 2;

                     for(int option = 0; option < 2; ++option) {
                        int tableIndex;
                        int entryIndex;
                        // A highlighted option draws from frameBuffers[2 + option] instead of
                        // frameBuffers[option], and also gets a marker sprite 40 pixels to its
                        // left.
                        if (chosen == option) {
                           tableIndex = 8 + option;
                           entryIndex = 2 + option;
                        } else {
                           tableIndex = 8 + option;
                           entryIndex = option;
                        }

                        short[] entry = frameBuffers[entryIndex];
                        int sprite = entry[5];
                        int sx = entry[6];
                        int sy = entry[9];
                        Sprite spriteObj = spriteSheets[sprite];
                        if (spriteObj != null) {
                           int oldFrame = spriteObj.getFrame();
                           if (sy >= 0) spriteObj.setFrame(sy);

                           if (sx > -1) spriteObj.drawSprite(screenGraphics, sx, entry[2], entry[3], 0, 0, 0);

                           spriteObj.setFrame(oldFrame);
                        }

                        if (chosen == option) spriteSheets[1].drawSprite(screenGraphics, 125, frameBuffers[entryIndex][2] - 40, frameBuffers[entryIndex][3], 0, 0, 0);

                        drawLabel(labelCache[option] & 268435455, frame, frameBuffers[tableIndex], 0, 0);
                     }
                  }

                  if (paused2) {
                     drawHud();
                  } else {
                     // The HUD scroll state is saved, replaced for the dialog's soft keys, used
                     // for drawing, then restored, so the underlying menu keeps its own.
                     int leftId = hudLeftId;
                     int rightId = hudRightId;
                     boolean wasScrolling = scrolling;
                     if (menuKind == 1) {
                        if (isBonus) setScrollState(2, 0, true); else setScrollState(-1, 0, true);
                     } else {
                        setScrollState(-1, 1, true);
                     }

                     drawHud();
                     setScrollState(rightId, leftId, wasScrolling);
                  }

                  needsRedraw = true;
               }
            } else {
               dispatchMessage(2);
               if (!markerState) drawHud();
            }
         } catch (Exception e) {
            loopState = -1;
         }
         painting = false;
         currentGraphics = null;
      }
   }

    @Override
 protected final void onKeyPressed(int keyCode) {
      // keyPending lets the matching release know a press was seen.
      keyPending = true;
      byte index = keyToIndex(keyCode);
      // The timer starts at 1 only if the key is not already counted as held, so auto-repeat does
      // not restart it.
      if (itemTimers != null && itemTimers[index] <= 0) {
         if (itemTimers[index] < 0) itemTimers[index] = 0;
         if (itemTimers[index] < 126) ++itemTimers[index];
      }

   }

    /**
     * Slot 0 also updates mainX/mainY and the single-pointer flags; hud must already exist because
     * every event is forwarded to it.
     */
    @Override
 protected final void onPointerPressed(int x, int y) {
      int idx = pointerIndex;
      if (idx == 0) {
         mainX = x;
         mainY = y;
      }

      pointerX[idx] = x;
      pointerY[idx] = y;
      pointerPressed[idx] = true;
      if (idx == 0) pressedEvent = true;
      hud.onPressed(x, y);
   }

    @Override
 protected final void onKeyReleased(int keyCode) {
      // Releases are ignored entirely in state 10 while paused2 is set, and in state 36 while
      // Display2 reports state 0.
      if ((camY != 10 || !paused2) && (camY != 36 || Display2.getState() != 0)) {
         if (keyPending) {
            // deathCounter takes the released key code, which the menus compare with idleLimit to
            // act as if idle; in states 2, 34, 5, and 11 when audioReset is set and
            // localeSupported is not, that match also dispatches the event queue.
            deathCounter = keyCode;
            if ((camY == 2 || camY == 34 || camY == 5 || (camY == 11 && audioReset && !localeSupported)) && deathCounter == idleLimit) Resources.eventQueue.dispatch();
            keyPending = false;
         }
         // In states 6 and 20 a release is only honoured once allDone is set; otherwise the key
         // stays counted as held and deathCounter is cleared.
         if (camY != 6 && camY != 20 || allDone) {
            byte index = keyToIndex(keyCode);
            // Negating the timer marks the key released; the next paint latches the negative value
            // and then clears it.
            if (itemTimers != null && itemTimers[index] > 0) itemTimers[index] = (byte)(-itemTimers[index]);
         } else {
            deathCounter = 0;
         }
      }
   }

    @Override
 protected final void onPointerDragged(int x, int y) {
      int idx = pointerIndex;
      if (idx == 0) {
         mainX = x;
         mainY = y;
      }

      pointerX[idx] = x;
      pointerY[idx] = y;
      pointerDragged[idx] = true;
      if (idx == 0) draggedEvent = true;
      hud.onDragged(x, y);
   }

    @Override
 protected final void onPointerReleased(int x, int y) {
      int idx = pointerIndex;
      if (idx == 0) {
         mainX = x;
         mainY = y;
      }

      pointerX[idx] = x;
      pointerY[idx] = y;
      pointerReleased[idx] = true;
      if (idx == 0) releasedEvent = true;
      hud.onReleased(x, y);
   }

    @Override
 public final void run() {
      try {
         loadAssets();
         painting = false;

         while(loopState >= 0) {
            if (!initialized) {
               updateGame();
               renderFrame();
               forceRedraw = false;
               long now = System.currentTimeMillis();
               // lastTick is clamped to now so a clock moving backwards cannot yield a negative
               // elapsed time.
               lastTick = Math.min(lastTick, now);
               // With sleepMs negative the sleep is framePeriod minus the update and render time,
               // at least 1 ms; for example, 20 ms of work gives a 46 ms sleep.
               if (sleepMs >= 0) if (sleepMs == 0) Thread.yield(); else Thread.sleep(sleepMs); else Thread.sleep(Math.max(1L, (long)framePeriod - (now - lastTick)));
               lastTick = System.currentTimeMillis();
            } else {
               lastTick = Math.min(lastTick, System.currentTimeMillis());
               Thread.sleep(1L);
            }
         }
      } catch (Exception e) {
         loopState = -1;
      }

      // After the loop ends the input and lookup buffers are dropped before the descriptor is
      // released.
      itemFlags = null;
      itemTimers = null;
      lookupTable = null;
      System.gc();
      appDescriptor.release();
   }

    /**
     * Waits half a second, then resumes the loop through startGameLoop before notifying the state
     * with message 4.
     */
    @Override
 public final void onPause() {
      try {
         Thread.sleep(500L);
      } catch (Exception e) {
      }

      startGameLoop();
      // State 27 queues an exit request, and an open two-option dialog is reset to option 0.
      if (camY == 27) {
         exitQueued = true;
         requestAction(20);
      }

      if (exitRequested && menuKind == 1) bannerTimer = 0;
      dispatchMessage(4);
      // A negative activeIndex means no item needs selecting again.
      if (activeIndex >= 0) selectItem(activeIndex, true);
   }

    @Override
 public final void onResume() {
      try {
         // When sound is enabled, slot 0 is read into pendingRow if present; read failures are
         // ignored so the resume still completes.
         if (soundEnabled) if (Cursor.isAvailable(0)) pendingRow = Cursor.readValue(0);
      } catch (Exception e) {
      }

      initOnce();
      dispatchMessage(5);
   }
}
