package com.solsatra.android.ANMP.GloftACRE_scr320;

public final class GameScreen extends BaseCanvas
  implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener
{
  private static int frameCounter;
  private static int frameCounter2;
  private static short[] glyphWidths;
  private static byte[] byteTable;
  public static int sceneId;
  public static int selectedIndex;
  public static int scrollOffset;
  private static int pendingAction;
  private static int dataCursor;
  public static boolean soundEnabled;
  private static int frameTimer;
  public static int screenId;
  public static boolean soundOn;
  private static boolean ac3Bonus;
  private static int exitRequested;
  public static int cachedData;
  public static int clockTicks;
  private static int mapWidth;
  private static int mapHeight;
  private static byte[] mapTiles;
  private static boolean paused;
  private static int menuState;
  private static int actionStep;
  private static short[] text_widths;
  public static boolean needsRedraw;
  public static int levelIndex;
  private static int cursorX;
  private static byte[][][] levelTiles;
  private static short[] levelIds;
  private static short[] keyTimers;
  private static int[][] levelTileCounts;
  public static boolean inGame;
  public static boolean soundOn2;
  private static int pendingAction2;
  public static int focusedLevel;
  private static boolean hasOverlay;
  public static int fadeTimer;
  private static int trackedCount;
  private static int langId;
  private static boolean ctrlHeld;
  public static Font[] sprites2;
  private static String currentText;
  private static boolean forceRedraw;
  private static int activePointer;
  public static int activeCount;
  public static int count;
  private static int arrowKeyId;
  public static Graphics graphics = null;
  static int viewWidth = 320;
  static int viewHeight = 240;
  private static int bgmTrack;
  private static String[] labels;
  private static int[] valueTable;
  private static int[] itemCount;
  private static int[] levelOrder;
  private static int[] menuItemsB;
  private static int[] menuIds;
  private static int[] pageCounts;
  private static int[] pageNumbers;
  private static int[] menuItemIds;
  private static int[] pageLimits;
  private static int[] menuItemsA;
  private static int[] indexMap;
  private static int[] columnHeights;
  private static int[] indexTable;
  public static int frameIndex;
  static int[][] bss_solved;
  private static boolean holdMode;
  private static int[][] waitEntries;
  private static int currentSlot;
  private static int[] hintColumns;
  private static boolean info_flag;
  private static int idleLimit;
  public static String statusText;

  private void updateIntroStep(int paramInt)
  {
    if (paramInt == 0)
    {
      setList(-1, this.menuItemsA, 5);
      setMode(2, 0, false);
      this.menuState = 1;
      this.actionStep = 0;
      this.needsRedraw = true;
      initAnimation(21, this.indexTable.length);
      // The preselected entry follows the current flags: both on gives 0, ac3Bonus only gives 2,
      // soundOn only gives 1, neither gives 3.
      if ((this.soundOn) && (this.ac3Bonus))
        this.selectedIndex = 0;
      else if (this.ac3Bonus)
        this.selectedIndex = 2;
      else if (this.soundOn)
        this.selectedIndex = 1;
      else
        this.selectedIndex = 3;
    }
    if (paramInt == 1)
    {
      updateCursor();
      int i = findNegativeIndex();
      // While action 4 is pending, input is treated as no key, so one selection cannot fire twice.
      if (this.pendingAction == 4)
        i = -1;
      // Keys 18, 5 and 11 confirm. Key 19, or the cursor reaching the idle limit, backs out.
      if ((i == 18) || (i == 5) || (i == 11))
      {
        // The low 28 bits of a menu entry hold its string id
        if ((0xFFFFFFF & this.indexTable[this.selectedIndex]) == 163)
        {
          this.soundOn = true;
          this.ac3Bonus = true;
          queueEvent(24);
          saveCommonSettings();
        }
        else if ((0xFFFFFFF & this.indexTable[this.selectedIndex]) == 164)
        {
          playChannel(0);
          this.ac3Bonus = false;
          this.soundOn = true;
          saveCommonSettings();
          queueEvent(24);
        }
        else if ((0xFFFFFFF & this.indexTable[this.selectedIndex]) == 12)
        {
          playChannel(1);
          playChannel(2);
          this.ac3Bonus = true;
          // soundOn is true only while event 24 is queued and is cleared before saving, so the
          // stored setting is off.
          this.soundOn = true;
          queueEvent(24);
          this.soundOn = false;
          saveCommonSettings();
        }
        else if ((0xFFFFFFF & this.indexTable[this.selectedIndex]) == 14)
        {
          playChannel(1);
          playChannel(2);
          this.soundOn = false;
          playChannel(0);
          this.ac3Bonus = false;
          saveCommonSettings();
        }

        this.pendingAction = 4;
        this.activeCount = 20;
      }
      else if ((i == 19) || (this.cursorX == this.idleLimit))
      {
        queueEvent(45);
        this.pendingAction = 4;
        this.activeCount = 20;
        this.cursorX = 0;
      }
      updateScene(true);
      GameEngine.resetInput(0);
      this.needsRedraw = true;
    }
    if ((paramInt == 2) && ((this.needsRedraw) || (this.forceRedraw)))
    {
      drawProgress(11);
      this.needsRedraw = false;
    }
  }

  private static void loadMapResources()
  {
    TileLayer.setViewport(viewWidth, viewHeight, 20, 20);
    // Levels 2 and 6 load layer 0 through the mode variant. All other levels use the plain loader.
    if ((levelIndex != 2) && (levelIndex != 6))
      TileLayer.loadLayer(0, loadBytes(4), loadBytes(2), null, sprites2[81], false, 16, 0, 0);
    else
      TileLayer.loadLayer(0, loadBytes(4), loadBytes(2), null, sprites2[81], false, 16, 0, 0);
    byte[] arrayOfByte = loadBytes(7);
    // The map header holds width at byte 0 and height at byte 2, counted in tiles.
    mapWidth = readShort(arrayOfByte, 0);
    mapHeight = readShort(arrayOfByte, 2);
    // Tiles are 20 pixels, so a 40-tile-wide map gives 800.
    cachedData = (mapWidth * 20);
    clockTicks = (mapHeight * 20);
    mapTiles = loadBytes(5);
    // Tile value -1 is stored as 0 so later lookups never see a negative index.
    for (int i = 0; i < mapTiles.length; i++)
      if (mapTiles[i] == -1)
        mapTiles[i] = 0;
  }

  private static void updateLanguageMenuStep(int paramInt)
  {
    if (paramInt == 0)
    {
      setList(4, indexMap, 5);
      setMode(2, 0, false);
      menuState = 1;
      actionStep = 0;
      needsRedraw = true;
      levelIndex = 0;
      resetScroll();
      initAnimation(10, 6);
      selectedIndex = langId;
    }
    // Step 3 stores the highlighted row in level_map[3].
    if (paramInt == 3)
      columnHeights[3] = selectedIndex;
    if (paramInt == 1)
    {
      updateCursor();
      int i = findNegativeIndex();
      if (pendingAction == 4)
        i = -1;
      if ((i == 18) || (i == 5) || (i == 11))
      {
        queueEvent(24);
        bgmTrack = 47;
        // An id outside 174 to 179 leaves langId unchanged. Ids 176 and 177 map to 2 and 3, not in
        // numeric order.
        if ((0xFFFFFFF & indexTable[selectedIndex]) == 174)
          langId = 0;
        else if ((0xFFFFFFF & indexTable[selectedIndex]) == 175)
          langId = 1;
        else if ((0xFFFFFFF & indexTable[selectedIndex]) == 177)
          langId = 3;
        else if ((0xFFFFFFF & indexTable[selectedIndex]) == 176)
          langId = 2;
        else if ((0xFFFFFFF & indexTable[selectedIndex]) == 178)
          langId = 4;
        else if ((0xFFFFFFF & indexTable[selectedIndex]) == 179)
          langId = 5;
        saveCommonSettings();
        // Scene 3 is requested only from scene 2 while ctrl is held. Scene 2 also ignores back.
        if ((ctrlHeld) && (sceneId == 2))
          switchState(3);
        // Strings are reloaded only after the new langId is saved.
        String str = getLanguageSuffix(langId);
        loadMenuStrings(str, 0);
        loadStrings(str, 10);
        pendingAction = 4;
        activeCount = 10;
      }
      else if (((i == 19) || (cursorX == idleLimit)) && (sceneId != 2))
      {
        bss_solved = null;
        queueEvent(45);
        pendingAction = 4;
        activeCount = 10;
        cursorX = 0;
      }
      updateScene(true);
      needsRedraw = true;
    }
    if ((paramInt == 2) && ((needsRedraw) || (forceRedraw)))
    {
      applySetting(1);
      drawTextCentered(getLabel(173), 1, 1, 0, 0);
      if (!soundEnabled)
        drawSoftKeys();
      needsRedraw = false;
    }
  }

  protected static int Pointer_GetNumPointers()
  {
    // The pointer count is fixed at 5.
    return 5;
  }

  protected static void Pointer_SetCurrentPointer(int paramInt)
  {
    activePointer = paramInt;
  }

  private static String getLanguageSuffix(int paramInt)
  {
    new StringBuffer().append("=================================================").append(paramInt).toString();
    String str;
    // Any id outside 0 to 5 falls back to "/EN".
    switch (paramInt)
    {
    case 0:
      str = "/EN";
      break;
    case 1:
      str = "/FR";
      break;
    case 2:
      str = "/DE";
      break;
    case 3:
      str = "/ES";
      break;
    case 4:
      str = "/IT";
      break;
    case 5:
      str = "/BR";
      break;
    default:
      str = "/EN";
      break;
    }
    return str;
  }

  public static void requestRefresh()
  {
    hasOverlay = true;
  }

  private static void resetTables()
  {
    inGame = false;
    pendingAction2 = -1;
    fadeTimer = 0;
    if (keyTimers != null)
      for (int i = 0; i < keyTimers.length; i++)
        keyTimers[i] = -1;
    if (levelIds != null)
    {
      for (int i = 0; i < levelIds.length; i++)
      {
        byte[][] arrayOfByte = levelTiles[i];
        for (int j = 0; j < arrayOfByte.length; j++)
        {
          byte[] tmp = arrayOfByte[j];
          int[] localObject1 = levelTileCounts[i];
          // Little-endian count kept in the last two bytes of each entry
          int k = 0xFF & tmp[(tmp.length - 2)];
          localObject1[j] = (((tmp[(tmp.length - 1)] & 0xFF) << 8) + k);
        }
      }
    }

    currentSlot = -1;
    // All 20 slots are cleared by setting fields 0 and 8 to -1, so each slot needs at least 9
    // ints.
    for (int i = 0; i < 20; i++)
    {
      int[] localObject = waitEntries[i];
      localObject[0] = -1;
      localObject[8] = -1;
    }
  }

  private static void updateDialogStep(int paramInt)
  {
    if (paramInt == 0)
    {
      setMode(-1, -1, false);
      initSlots();
      if (info_flag)
      {
        info_flag = false;
        Graphics2.showPending();
      }
      else
      {
        Graphics2.showText(getLabel(167), langId);
      }
    }
    if (paramInt == 1)
    {
      // Inputs are translated to dialog key codes. Unlisted inputs become 0.
      int j;
      switch (findNegativeIndex())
      {
      case 6:
      case 7:
      case 9:
      case 13:
      case 15:
      case 16:
      case 17:
      default:
        j = 0;
        break;
      case 1:
        j = 21;
        break;
      case 2:
        j = 32;
        break;
      case 3:
        j = 23;
        break;
      case 4:
        j = 24;
        break;
      case 18:
        j = 25;
        break;
      case 19:
        j = 26;
        break;
      case 5:
        j = 25;
        break;
      case 8:
        j = 21;
        break;
      case 10:
        j = 23;
        break;
      case 11:
        j = 25;
        break;
      case 12:
        j = 24;
        break;
      case 14:
        j = 32;
      }
      if (Graphics2.handleKey(j))
      {
        switchState(6);
      }
      else
      {
        // Reaching the idle limit leaves the dialog as if it were answered.
        if (cursorX == idleLimit)
          switchState(6);
      }
    }
    if (paramInt == 2)
      Graphics2.paint(graphics);
    // Step 4 disables the dialog, and steps 3 and 5 enable it again. Step 3 also restarts music
    // track 0 when ac3Bonus is set.
    if (paramInt == 4)
      Graphics2.setEnabled(false);
    if (paramInt == 5)
      Graphics2.setEnabled(true);
    if (paramInt == 3)
      Graphics2.setEnabled(true);
    if (paramInt == 3)
    {
      Graphics2.setEnabled(true);
      if (ac3Bonus)
        setMusicTrack(0, true);
    }
  }

  public static void enableTransition()
  {
    inGame = true;
  }

  private static void updateTextScreenStep(int paramInt)
  {
    if (paramInt == 0)
    {
      setMode(-1, 1, true);
      currentText = getLabel(124);
      // The text is wrapped 20 pixels narrower than the screen to leave a margin.
      text_widths = sprites2[77].wrapText(currentText, Screen.screenWidth - 20, false);
      needsRedraw = true;
    }
    if ((paramInt == 1) && (findNegativeIndex() == 18))
    {
      // If no item is 53, level_map[0] keeps its old value.
      for (int i = 0; i < menuItemsB.length; i++)
        if (menuItemsB[i] == 53)
        {
          columnHeights[0] = i;
          break;
        }
      // Without an unlocked level, the selection steps back one entry.
      if (!hasUnlockedLevel())
        columnHeights[0] -= 1;
      switchState(36);
      queueEvent(24);
    }
    if ((paramInt == 2) && ((needsRedraw) || (forceRedraw)))
    {
      if (forceRedraw)
        needsRedraw = true;
      graphics.setColor(0);
      int i = Screen.screenWidth;
      int j = Screen.screenHeight;
      fillRect(graphics, 0, 0, i, j);
      sprites2[77].setPalette(0);
      sprites2[77].drawString(graphics, currentText, text_widths, Screen.centerX, Screen.centerY, 0, -1, 3, -1);
    }
  }

  public static void disableTransition()
  {
    inGame = false;
  }

  public static void closeLevel(int paramInt)
  {
    // Timer states: -2 marks this level as closed, -1 as idle, and 0 or more as still running.
    keyTimers[paramInt] = -2;
    int i = 1;
    for (int k = 0; k < keyTimers.length; k++)
      if (keyTimers[k] >= 0)
        i = 0;
    // The fade timer is reset only when no level still has a running timer.
    if (i != 0)
      fadeTimer = 0;
    clearTimers(paramInt, true);
    while (trackedCount > 0)
      releaseTrack(hintColumns[(trackedCount - 1)]);
    trackedCount = 0;
    // In hold mode the level keeps its -2 mark and its tile counts stay as they are. Otherwise the
    // counts are restored from the trailing bytes of each entry.
    if (!holdMode)
    {
      keyTimers[paramInt] = -1;
      byte[][] arrayOfByte = levelTiles[paramInt];
      for (int j = 0; j < arrayOfByte.length; j++)
      {
        byte[] tmp = arrayOfByte[j];
        int[] localObject1 = levelTileCounts[paramInt];
        int k = 0xFF & tmp[(tmp.length - 2)];
        localObject1[j] = (((tmp[(tmp.length - 1)] & 0xFF) << 8) + k);
      }
    }
    setMode(-1, -2, false);
    focusedLevel = -1;
    GameEngine.setCameraMode(1);
    // Screen 34 also requests an exit and recenters layer 0 on the player.
    if (screenId == 34)
    {
      exitRequested = 1;
      TileLayer.centerOn(0, GameEngine.player.x, GameEngine.player.y);
    }
  }

  public static int findLevelIndex(int paramInt)
  {
    // Returns -1 when the id is absent.
    for (int i = 0; i < levelIds.length; i++)
      if (levelIds[i] == paramInt)
        return i;
    return -1;
  }

  public static boolean hasActiveLevels()
  {
    if (inGame)
    {
      hasOverlay = false;
      return true;
    }
    // The overlay flag is kept only when a level timer is running and the game is not in a
    // transition. Every other return clears it.
    if (keyTimers != null)
      for (int i = 0; i < keyTimers.length; i++)
        if (keyTimers[i] >= 0)
          return true;
    hasOverlay = false;
    return false;
  }
}
