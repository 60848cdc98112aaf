/*
 * Two screen handlers and a flag helper, all working on shared static state. runMainState decodes
 * 8-byte records of compressedTable into cellGrid. It then lets the player move a cursor between a
 * five-slot entityTable and a scrolling five-row window over cellGrid, and copies a chosen grid
 * entry into the selected entityTable slot. runStage fills a timed progress bar, rolls an outcome,
 * and in later modes hands the points from STAGE_DATA out to the filled entityTable slots; it then
 * saves and may grant a one-time bonus from a rank total. Each handler needs phase 0 before phases
 * 1 and 2, and phase 3 drops what phase 0 made; when a fade ends with difficulty 3, phase 1 passes
 * menuState and nextState to handleInput.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public final class GameScreen extends BaseCanvas implements Listener, Updatable, Frame, Drawable, Input, Runnable, Effect, CommandListener {
   public static int animTick;
   public static int[] activeTable;
   public static Cursor activeMenu;
   public static int nextState;
   public static int scrollOffset;
   public static int bannerTimer;
   static int animTick2;
   public static boolean needsRedraw;
   public static boolean exitRequested;
   private static int menuState;
   private static int difficulty;
   private static int transitionTimer;
   private static int elapsedMs2;
   private static byte[] flagsByte;
   private static boolean actionPending;
   private static Cursor[] cursorSprites;
   /**
    * Holds camX2 from the moment the cursor entered the grid; when the cursor leaves, it picks the
    * arrow frame (4 gives 35, 0 gives 36, any other value gives 37).
    */
   private static int lastCursorMode;
   /**
    * Top of the grid window (counter), saved when the cursor leaves the grid and restored on
    * re-entry if the new row lies within five rows of cursorIndex.
    */
   private static int savedColumn;
   /**
    * Four ints per UNIT_KEYS pair: record key, a flag int whose bit 0x40000000 marks an entry
    * already copied into entityTable, a level short, and a byte that makes the entry unselectable
    * when nonzero.
    */
   private static int[] cellGrid;
   /**
    * Five four-int slots laid out like cellGrid entries; a zero key means the slot is empty.
    */
   private static int[] entityTable;
   /**
    * Grid row the cursor last left from; the scan for a selectable row on re-entry starts here.
    */
   private static int cursorIndex;
   private static int subState;
   private static int subCounter;
   private static Hud hud;
   private static int deathCounter;
   private static int lineIndex;
   private static int lineCount;
   public static Sprite[] sprites;
   public static Graphics screenGraphics = null;
   static int screenWidth = 400;
   static int screenHeight = 240;
   static int[][] configTable;
   private static int[] baseModeFlags;
   public static int currentSlot;
   public static byte[] compressedTable;
   static short[][][] frameData;
   static Sprite[] spriteSheets;
   private static int lastEvent;
   static boolean stageActive;
   static int currentGroup;
   static int animStep;
   static boolean autoMove;
   public static boolean flagF;
   public static boolean bonusCollected;
   private static boolean introShown;
   static boolean cursorOnGrid;
   /**
    * Selected entityTable slot while the cursor is off the grid; camY2 is the top of that list's
    * window.
    */
   static int camX2;
   static int camY2;
   /**
    * Selected grid row, or -1 while the cursor is off the grid; counter holds the top row of the
    * five-row grid window.
    */
   static int cursorRow;
   static int counter;
   /**
    * Set to 27 or -27 when the selected row changes, then moved 9 toward zero in each update, so
    * the values seen are 18, 9, then 0.
    */
   private static byte cursorOffset;
   /**
    * Bar percents that ease toward their targets: barValueA by 3 per update, barValueB by 5 per
    * update.
    */
   private static int barValueA;
   private static int barValueB;
   /**
    * Counts down from 10 after a select or back action; a new assignment waits until it reaches 0,
    * and phase 2 draws the flash from it.
    */
   private static int flashTimer;
   /**
    * Holds 0..100 while the stage bar fills, then 110 or 105 once the outcome is rolled.
    */
   private static byte menuCode;
   /**
    * Step 0 to 4 of the sequence after the outcome; it advances when a fade ends and when
    * transitionTimer reaches 700.
    */
   private static byte modeCode;
   /**
    * Width of the centred strip through which the 105 panel shows; grows by 30 per update up to
    * 210.
    */
   private static int panelHeight;
   /**
    * Running total of points handed to entityTable slots in mode 4, capped at the STAGE_DATA
    * target.
    */
   private static int lastIndex;
   /**
    * Makes the save and rank check at the end of mode 4 run once per stage.
    */
   private static boolean finished2;
   private static int itemCount;
   /**
    * When deathCounter equals this value, both handlers act as if the back key (19) was pressed.
    */
   private static int idleLimit = -7;

   // phase 0 loads, 1 updates, 2 paints, 3 releases
   private static void runMainState(int phase) {
      // Load: start scrolling, build cursors and tables, then decode the saved records.
      if (phase == 0) {
         autoMove = false;
         setScrollState(2, -1, true);
         subState = 1;
         subCounter = 0;
         lastEvent = -1;
         loadGuildTable();
         cursorSprites = new Cursor[2];
         cursorSprites[0] = new Cursor(spriteSheets[1], 0, 0);
         cursorSprites[0].setAnimation(32, -1);
         cursorSprites[1] = new Cursor(spriteSheets[1], 0, 0);
         cursorSprites[1].setAnimation(36, -1);
         // One four-int entry per UNIT_KEYS pair; for example, 44 keys give 22 entries and 88
         // ints.
         cellGrid = new int[CommandListener.UNIT_KEYS.length / 2 << 2];
         entityTable = new int[20];
         int keyCount = CommandListener.UNIT_KEYS.length;

         // Records are 8 bytes: a key int, a byte, a short and a byte; the last 24 bytes are never
         // read as records.
         for (int offset = 0; offset < compressedTable.length - 24; offset += 8) {
            int key = readIntAt(compressedTable, offset);
            if (key != 0) {
               for (int k = 0; k < keyCount; k += 2) {
                  // Each record key is compared with the pair's first value plus (second value -
                  // 1) shifted left by 10; for example, pair (5, 3) matches key 5 + 2048 = 2053.
                  if (key == CommandListener.UNIT_KEYS[k] + (CommandListener.UNIT_KEYS[k + 1] - 1 << 10)) {
                     // Pair k/2 owns the four ints starting at (k/2)*4; for example, k = 4 gives
                     // slot 8.
                     int slot = k / 2 << 2;
                     cellGrid[slot] = readIntAt(compressedTable, offset);
                     cellGrid[slot + 1] = compressedTable[offset + 4];
                     cellGrid[slot + 2] = readShortAt(compressedTable, offset + 5);
                     cellGrid[slot + 3] = compressedTable[offset + 7];
                     break;
                  }
               }
            }
         }

         // The sheet is created only if no earlier load left one in place.
         if (spriteSheets[2] == null) {
            spriteSheets[2] = createSimpleSprite(2, 1, true, true);
         }

         resetScroll();
         resetState();
         cursorOnGrid = false;
         cursorIndex = 0;
         cursorRow = -1;
         lastCursorMode = 0;
         savedColumn = 0;
         lastCursorMode = 0;
      }

      // Release drops the cursors and zeroes both bars so the next load starts with empty bars.
      if (phase == 3) {
         if (cursorSprites != null) {
            cursorSprites = null;
         }

         barValueA = 0;
         barValueB = 0;
      }

      if (phase == 1) {
         int skipInput = 0;
         // The first updates ignore input; at tick 10 the intro text loads, but only if flagF is
         // still false.
         if (animTick <= 10) {
            needsRedraw = true;
            if (animTick == 10 && !flagF) {
               loadTextRange(0, 10298, 10298);
               introShown = true;
            }
            skipInput = 1;
         }

         // is there any usable entry left in the grid?
         int[] grid = cellGrid;
         int index = grid.length / 4 - 1;
         int hasSelectable;
         while (true) {
            if (index < 0) {
               hasSelectable = 0;
               break;
            }
            if (grid[index << 2] != 0 && grid[(index << 2) + 3] == 0) {
               hasSelectable = 1;
               break;
            }
            index--;
         }

         // While the intro text runs, it takes every update: keys 11, 18 or 5 advance it, and
         // reaching the last line sets flagF and saves, so it never shows again.
         if (introShown && !flagF) {
            setScrollState(-1, 1, true);
            if (isFlagSet2(11) || isFlagSet2(18) || isFlagSet2(5)) {
               playSound(24);
               advanceTextScroll();
            }

            if (lineIndex == lineCount) {
               flagF = true;
               autoMove = false;
               setScrollState(2, -1, true);
               saveCommonData();
            }

            needsRedraw = true;
            return;
         }

         // Remembers the row before movement so the slide direction of cursorOffset can be set
         // below.
         int previousRow;
         if (!cursorOnGrid) {
            previousRow = camX2;
         } else {
            previousRow = cursorRow;
         }
         int pressedKey = findLastFlaggedScene();
         boolean onGrid = cursorOnGrid;
         int navKey = findKeyPress();
         int lastSelectable = -1;
         int firstSelectable = -1;
         int row;
         int rowCount;
         int top;
         // The same movement code serves both lists: on the grid it uses cursorRow and counter
         // over all entries, off the grid it uses camX2 and camY2 over the five entity slots.
         if (onGrid) {
            row = cursorRow;
            top = counter;
            rowCount = cellGrid.length / 4;
         } else {
            row = camX2;
            top = camY2;
            rowCount = entityTable.length / 4;
         }

         // First and last selectable rows are read from cellGrid, limited to rowCount; they clamp
         // movement on the grid and pick the arrow frame.
         for (int r = rowCount - 1; r >= 0; r--) {
            if (cellGrid[r << 2] != 0 && cellGrid[(r << 2) + 3] == 0) {
               lastSelectable = r;
               break;
            }
         }

         for (int r = 0; r < rowCount; r++) {
            if (cellGrid[r << 2] != 0 && cellGrid[(r << 2) + 3] == 0) {
               firstSelectable = r;
               break;
            }
         }

         int newRow;
         // Up (3 or 10): step back, scrolling the window when the row passes its top, and on the
         // grid skip rows that cannot be selected; falling below 0 clamps to the first selectable
         // row (0 off the grid).
         if (navKey == 3 || navKey == 10) {
            playSound(23);
            newRow = row;
            while (true) {
               if (--newRow < top) {
                  top--;
               }
               if (newRow < 0) {
                  if (onGrid) {
                     top = firstSelectable;
                     newRow = firstSelectable;
                  } else {
                     newRow = 0;
                     top = 0;
                  }
               }
               if (!onGrid || cellGrid[newRow << 2] != 0 && cellGrid[(newRow << 2) + 3] == 0) {
                  needsRedraw = true;
                  break;
               }
            }
         } else {
            newRow = row;
         }

         // Down (4 or 12): step forward, scrolling once the row passes top + 4; reaching rowCount
         // clamps to the last selectable row, with the window ending there (last 10 gives top 6).
         if (navKey == 4 || navKey == 12) {
            playSound(23);
            while (true) {
               newRow++;
               if (newRow > top + 5 - 1) {
                  top++;
               }
               if (newRow == rowCount) {
                  if (onGrid) {
                     if (lastSelectable - 5 < 0) {
                        top = 0;
                     } else {
                        top = lastSelectable - 5 + 1;
                     }
                     newRow = lastSelectable;
                  } else {
                     newRow = rowCount - 1;
                     top = rowCount - 5 < 0 ? 0 : rowCount - 5;
                  }
               }
               if (!onGrid || cellGrid[newRow << 2] != 0 && cellGrid[(newRow << 2) + 3] == 0) {
                  needsRedraw = true;
                  break;
               }
            }
         }

         // Arrow frame after a move: 36 at the top end, 35 at the bottom end, 37 in between.
         if (row != newRow) {
            if (!onGrid && newRow == top || onGrid && newRow == firstSelectable) {
               cursorSprites[1].setAnimation(36, -1);
            } else if (!onGrid && newRow == rowCount - 1 || onGrid && newRow == lastSelectable) {
               cursorSprites[1].setAnimation(35, -1);
            } else {
               cursorSprites[1].setAnimation(37, -1);
            }
         }

         if (onGrid) {
            cursorRow = newRow;
            counter = top;
         } else {
            camX2 = newRow;
            camY2 = top;
         }

         int confirmKey = findKeyPress();
         int hasEntity = 0;
         int entityLength = entityTable.length;
         for (int e = 0; e < entityLength; e += 4) {
            if (entityTable[e] != 0) {
               hasEntity = 1;
               break;
            }
         }

         // Confirm (18) works only after the intro ticks, and only with a selectable grid entry
         // and at least one filled entity slot.
         if (skipInput == 0 && confirmKey == 18 && hasSelectable != 0 && hasEntity != 0) {
            playSound(24);
            showMessage(148, 0, false);
            exitRequested = true;
            autoMove = false;
            subState = 1;
            subCounter = 0;
         }

         // With menuState set to 4, the branch below always sets difficulty 2 and transitionTimer
         // 700 to start the fade to state 26.
         if (actionPending) {
            actionPending = false;
            if (bannerTimer == 1) {
               if (hasEntity != 0) {
                  menuState = 4;
                  nextState = 26;
                  if (menuState == 2) {
                     difficulty = 3;
                  } else {
                     difficulty = 2;
                     transitionTimer = 700;
                  }
               }
            } else {
               autoMove = false;
            }
         }

         // Moving down gives -27 and moving up gives +27; the decay below runs in the same update,
         // so the first value drawn is already 9 closer to zero.
         if (!cursorOnGrid && previousRow != camX2) {
            if (previousRow < camX2) {
               cursorOffset = -27;
            } else {
               cursorOffset = 27;
            }
         } else if (cursorOnGrid && previousRow != cursorRow) {
            if (previousRow < cursorRow) {
               cursorOffset = -27;
            } else {
               cursorOffset = 27;
            }
         }

         if (cursorOffset < 0) {
            cursorOffset += 9;
         } else if (cursorOffset > 0) {
            cursorOffset -= 9;
         }

         if (skipInput == 0) {
            if (pressedKey != 19 && deathCounter != idleLimit) {
               // Select (5 or 11) on the grid assigns the entry at cursorRow to slot camX2 and
               // returns to the list; off the grid it enters the grid.
               if (pressedKey == 5 || pressedKey == 11) {
                  if (cursorOnGrid) {
                     if (flashTimer == 0) {
                        flashTimer = 10;
                        int source = cursorRow << 2;
                        int target = camX2 << 2;
                        int previousId = entityTable[target];
                        // 1073741824 equals 0x40000000, so the copy happens only if the entry
                        // exists, is selectable and is not already held by a slot.
                        if (cellGrid[source] != 0 && cellGrid[source + 3] == 0 && (cellGrid[source + 1] & 0x40000000) != 1073741824) {
                           // release the entry that held this slot before
                           if (previousId != 0) {
                              // Every grid entry whose key matches the slot's old occupant gets
                              // its held bit cleared, so that entry can be picked again.
                              for (int cell = 0; cell < cellGrid.length; cell += 4) {
                                 if (previousId == cellGrid[cell]) {
                                    cellGrid[cell + 1] &= 0xbfffffff;
                                 }
                              }
                           }

                           // All four fields are copied first, and only the grid's field 1 then
                           // gets the held bit, so the slot's copy keeps the bit clear.
                           for (int field = 0; field < 4; field++) {
                              entityTable[target + field] = cellGrid[source + field];
                              if (field == 1) {
                                 cellGrid[source + field] |= 0x40000000;
                              }
                           }
                        }

                        // Leaving the grid stores the row and window top for the next entry and
                        // sets cursorRow to -1, which phase 2 treats as off the grid.
                        cursorIndex = cursorRow;
                        savedColumn = counter;
                        cursorRow = -1;
                        cursorSprites[0].setAnimation(32, -1);
                        cursorOnGrid = false;
                        autoMove = false;
                        if (lastCursorMode == 4) {
                           cursorSprites[1].setAnimation(35, -1);
                        } else if (lastCursorMode == 0) {
                           cursorSprites[1].setAnimation(36, -1);
                        } else {
                           cursorSprites[1].setAnimation(37, -1);
                        }

                        setScrollState(2, 1, true);
                        playSound(24);
                     }
                  } else {
                     if (hasSelectable != 0) {
                        flashTimer = 10;
                        cursorRow = counter;
                        cursorSprites[0].setAnimation(33, -1);
                        cursorOnGrid = true;
                        playSound(24);
                        lastCursorMode = camX2;
                        // Start from the last row left and walk forward, wrapping after 21, to the
                        // first selectable entry; hasSelectable guarantees the loop finds one.
                        int scan = cursorIndex;
                        if (cellGrid[scan << 2] == 0 || cellGrid[(scan << 2) + 3] != 0) {
                           do {
                              if (++scan == 22) {
                                 scan = 0;
                              }
                           } while (cellGrid[scan << 2] == 0 || cellGrid[(scan << 2) + 3] != 0);
                        }

                        cursorRow = scan;
                        // Window placement: keep the old top if the row is within 5 of the old
                        // one; otherwise 0 below row 5, 17 above row 16, or else the row rounded
                        // down to a multiple of 5 (row 12 gives top 10).
                        if (Math.abs(scan - cursorIndex) < 5) {
                           counter = savedColumn;
                        } else if (cursorRow < 5) {
                           counter = 0;
                        } else if (cursorRow > 16) {
                           counter = 17;
                        } else {
                           counter = scan / 5 * 5;
                        }

                        // Looks at the next selectable row after the cursor, wrapping: if it is
                        // the cursor itself there is one choice (frame 30); if it wrapped below
                        // the cursor, frame 35 is used.
                        do {
                           if (++scan == 22) {
                              scan = 0;
                           }
                        } while (cellGrid[scan << 2] == 0 || cellGrid[(scan << 2) + 3] != 0);

                        if (cursorRow == scan) {
                           cursorSprites[1].setAnimation(30, -1);
                        } else if (cursorRow > scan) {
                           cursorSprites[1].setAnimation(35, -1);
                        } else {
                           // A second step decides between 37, when the next-but-one row wrapped
                           // below the cursor, and 36 for all other cases.
                           do {
                              if (++scan == 22) {
                                 scan = 0;
                              }
                           } while (cellGrid[scan << 2] == 0 || cellGrid[(scan << 2) + 3] != 0);

                           if (cursorRow > scan) {
                              cursorSprites[1].setAnimation(37, -1);
                           } else {
                              cursorSprites[1].setAnimation(36, -1);
                           }
                        }
                     }

                     autoMove = false;
                  }
               }
            } else {
               // Back (19) or idle: off the grid it resets the cursors and bars and fades to state
               // 24; on the grid it only returns to the entity list, without copying anything.
               playSound(45);
               if (!cursorOnGrid) {
                  menuState = 4;
                  nextState = 24;
                  camX2 = 0;
                  camY2 = 0;
                  cursorRow = -1;
                  counter = 0;
                  barValueA = 0;
                  barValueB = 0;
                  if (menuState == 2) {
                     difficulty = 3;
                  } else {
                     difficulty = 2;
                     transitionTimer = 700;
                  }
               } else {
                  flashTimer = 10;
                  cursorIndex = cursorRow;
                  savedColumn = counter;
                  cursorOnGrid = false;
                  autoMove = false;
                  cursorRow = -1;
                  cursorSprites[0].setAnimation(32, -1);
                  if (lastCursorMode == 4) {
                     cursorSprites[1].setAnimation(35, -1);
                  } else if (lastCursorMode == 0) {
                     cursorSprites[1].setAnimation(36, -1);
                  } else {
                     cursorSprites[1].setAnimation(37, -1);
                  }
               }

               deathCounter = 0;
            }
         }

         if (flashTimer > 0) {
            --flashTimer;
         }

         // Bar A moves 3 per update toward computeProgressPercent and stops on it; for example, 40
         // toward 50 gives 43, 46, 49, 50.
         int progress = computeProgressPercent();
         if (barValueA < progress) {
            if ((barValueA += 3) > progress) {
               barValueA = progress;
            }
         } else if (barValueA > progress && (barValueA -= 3) < progress) {
            barValueA = progress;
         }

         // Bar B's target comes from the level field of the entry at cursorRow (row 0 while it is
         // -1): bounds[2]*100/bounds[1], or 0 when bounds[2] is 0.
         int[] bounds = getLevelBounds(cellGrid[((cursorRow > 0 ? cursorRow : 0) << 2) + 2]);
         int percent;
         if (bounds[2] != 0) {
            percent = bounds[2] * 100 / bounds[1];
         } else {
            percent = 0;
         }

         if (barValueB < percent) {
            if ((barValueB += 5) > percent) {
               barValueB = percent;
            }
         } else if (barValueB > percent && (barValueB -= 5) < percent) {
            barValueB = percent;
         }

         cursorSprites[0].update(animTick2);
         cursorSprites[1].update(animTick2);
         // When the fade ends with difficulty 3, menuState and nextState are passed to
         // handleInput.
         boolean fadeDone = updateFadeState(animTick2);
         updateFade(true);
         if (fadeDone) {
            needsRedraw = true;
            if (difficulty == 3) {
               handleInput(menuState, nextState, activeTable);
            }
         }

         needsRedraw = true;
      }

      if (phase == 2) {
         // Paint: background frames, the entity list at layout 9 slot 12, and the grid window at
         // slot 17 showing five rows from counter.
         int viewWidth = Frame.VIEW_WIDTH;
         int viewHeight = Frame.VIEW_HEIGHT;
         setClipRect(screenGraphics, 0, 0, viewWidth, viewHeight);
         copyFrames(1, 9, 0, 0);
         copyFrames(3, 9, 22, 0);
         drawTextRows(6, 9, 1);
         copyFrames(CommandListener.STAGE_DATA[currentGroup][animStep << 2], 9, 7, 0);
         drawUnitRowsSimple(entityTable, 9, 12, camX2, true, false, !cursorOnGrid, 0);
         drawUnitRows(cellGrid, 9, 17, cursorRow, counter, 5, true, true, cursorOnGrid, 1);
         // Converts the fade timer to opacity: 700 gives 255 and 350 gives 127; below 255, layout
         // entry 12 gets this alpha while the two labels are drawn.
         int alpha = transitionTimer * 255 / 700;
         if (alpha < 255) {
            setDirtyFlag(12, false);
            configTable[12][1] = alpha;
         }

         // The labels' palettes come from frameData, and the sprite's own palette is restored
         // afterwards.
         int palette = sprites[77].getPalette();
         sprites[77].setPalette(frameData[9][26][8]);
         sprites[77].drawString(screenGraphics, getString(frameData[9][26][18]), frameData[9][26][2], frameData[9][26][3], 20);
         sprites[77].setPalette(frameData[9][27][8]);
         sprites[77].drawString(screenGraphics, getString(frameData[9][27][18]), frameData[9][27][2], frameData[9][27][3], 20);
         sprites[77].setPalette(palette);
         if (alpha < 255) {
            clearDirtyFlag(12, false);
         }

         if (flashTimer > 0) {
            int scale;
            // Scale rises from 100 to 200 and falls again over the ten flash ticks: tick 9 gives
            // 120, 5 gives 200, 1 gives 120; fade is 255 at tick 10, 0 at 5 and 204 at 1.
            if (flashTimer > 5) {
               scale = Math.abs(10 - flashTimer) * 100 / 5 + 100;
            } else {
               scale = Math.abs(flashTimer) * 100 / 5 + 100;
            }

            setDirtyFlag(13, false);
            configTable[13][1] = scale;
            int fade = Math.abs(5 - flashTimer) * 255 / 5;
            configTable[13][2] = fade;
            int fromSlot;
            int toSlot;
            // The flash runs from the list being left to the row just chosen; a grid slot is the
            // row's place inside the window (row 19 with top 17 gives slot 19).
            if (cursorOnGrid) {
               fromSlot = camX2 + 12;
               toSlot = cursorRow + 17 - counter;
            } else {
               toSlot = camX2 + 12;
               fromSlot = cursorIndex + 17 - savedColumn;
            }

            short fromX = frameData[9][fromSlot][2];
            short fromY = frameData[9][fromSlot][3];
            short toX = frameData[9][toSlot][2];
            short toY = frameData[9][toSlot][3];
            // Shifts the frame left and up by half its growth so it stays centred; scale 200 moves
            // it 13 left and 14 up.
            int flashFromX = fromX - ((scale - 100) * 27 / 100 >> 1);
            int flashFromY = fromY - ((scale - 100) * 29 / 100 >> 1);
            int flashToX = toX - ((scale - 100) * 27 / 100 >> 1);
            int flashToY = toY - ((scale - 100) * 29 / 100 >> 1);
            // The first five ticks draw the flash at the source slot, the last five at the
            // destination.
            if (flashTimer > 5) {
               spriteSheets[1].paintFrame(screenGraphics, 90, flashFromX, flashFromY, 0, 0, 0);
            } else {
               spriteSheets[1].paintFrame(screenGraphics, 90, flashToX, flashToY, 0, 0, 0);
            }

            clearDirtyFlag(13, false);
         }

         screenGraphics.setColor(16777215);
         // Bar A is 210 pixels at 100 percent (50 gives 105), with frame 100 drawn as a cap at its
         // end.
         int barWidth = barValueA * 210 / 100;
         fillRect(screenGraphics, 13, 77, barWidth, 5);
         if (barValueA != 0) {
            spriteSheets[1].paintFrame(screenGraphics, 100, barValueA * 210 / 100 + 13, 77, 0, 0, 0);
         }

         // The level panel and bar B, 195 pixels wide at 100 percent, show only while the cursor
         // is on a filled grid row.
         if (cursorOnGrid && cellGrid[cursorRow << 2] != 0) {
            copyFrames(1, 9, 25, 0);
            int levelWidth = barValueB * 195 / 100;
            fillRect(screenGraphics, 23, 280, levelWidth, 6);
         }

         if (cursorOnGrid) {
            hud.paintLayer(screenGraphics, 4);
            hud.paintLayer(screenGraphics, 6);
         }

         // While the intro text runs, it is drawn over a black screen covering everything else.
         if (introShown && !flagF) {
            screenGraphics.setColor(0);
            int width = screenWidth;
            int height = screenHeight;
            fillRect(screenGraphics, 0, 0, width, height);
            drawTextQueue();
         }

         needsRedraw = false;
      }
   }

   private static void clearTileFlags() {
      // For each of the 76 entries whose byte has neither bit 0x04 nor bit 0x40 set, calls
      // setFlags with 65535, 1 and 0.
      for (int i = 0; i < 76; i++) {
         if ((flagsByte[i] & 0x44) == 0) {
            setFlags(i, 65535, 1, 0);
         }
      }
   }

   // phase 0 loads, 1 updates, 2 paints, 3 releases
   private static void runStage(int phase) {
      // Load: sheets 4 and 5 are created while "/9" is open; bonus sprites 53 and 23 come from
      // "/8" only while the bonus is still uncollected.
      if (phase == 0) {
         setScrollState(-1, -1, true);
         openResource("/9");
         if (spriteSheets[4] == null) {
            spriteSheets[4] = createSimpleSprite(4, 1, true, true);
         }

         if (spriteSheets[5] == null) {
            spriteSheets[5] = createSimpleSprite(5, 1, true, true);
         }

         releaseResources();
         resetScroll();
         introShown = false;
         finished2 = false;
         if (!bonusCollected) {
            openResource("/8");
            if (sprites[53] == null) {
               sprites[53] = createSprite(53, 1, 0, 0, true, false, false, false, true);
            }

            if (sprites[23] == null) {
               sprites[23] = createSprite(23, 1, 0, 0, true, false, false, false, true);
            }

            releaseResources();
         }
      }

      // Release clears the stage sheets and steps, then applies patches and saves the guild data.
      if (phase == 3) {
         spriteSheets[4] = null;
         spriteSheets[5] = null;
         modeCode = 0;
         panelHeight = 0;
         lastIndex = 0;
         applyPatches();
         saveGuildData();
         activeMenu = null;
      }

      if (phase == 1) {
         int key = findKeyPress();
         // Intro text from a bonus blocks the rest of the update until its last line is reached.
         if (introShown) {
            setScrollState(-1, 1, true);
            if (isFlagSet2(11) || isFlagSet2(18) || isFlagSet2(5)) {
               playSound(24);
               advanceTextScroll();
            }

            if (lineIndex == lineCount) {
               introShown = false;
               setScrollState(2, -1, true);
            }

            needsRedraw = true;
            return;
         }

         // Bar progress starts after 700 ms and gains 1 per 50 ms: 3200 ms gives 50, and values
         // above 100 begin at 5750 ms.
         int progress = (elapsedMs2 - 700) / 50;
         // Back or idle can leave only after the bar has finished filling.
         if ((key == 19 || deathCounter == idleLimit) && progress > 100) {
            playSound(45);
            stageActive = false;
            menuState = 4;
            nextState = 24;
            if (menuState == 2) {
               difficulty = 3;
            } else {
               difficulty = 2;
               transitionTimer = 700;
            }
         }

         if (progress <= 100) {
            menuCode = (byte) progress;
         } else if (menuCode != 110 && menuCode != 105) {
            if (randomInRange(0, 100) <= 100 - computeProgressPercent()) {
               playSound(53);
               menuCode = 110;
            } else {
               playSound(32);
               menuCode = 105;
               difficulty = 2;
               transitionTimer = 700;
               compressedTable[(currentGroup << 3) + 240 + animStep] = 1;
            }

            setScrollState(2, -1, true);
         }

         // Mode 1 widens the strip 30 per update until it reaches 210; after tick 20 it moves to
         // mode 2 and starts another fade.
         if (modeCode == 1 && (panelHeight += 30) > 210) {
            panelHeight = 210;
            if (animTick > 20) {
               modeCode = 2;
               difficulty = 2;
               transitionTimer = 700;
            }
         }

         // Mode 3 turns into mode 4 when transitionTimer comes back to 700.
         if (modeCode == 3 && transitionTimer == 700) {
            modeCode = 4;
            animTick = 0;
         }

         // Each update gives 5 points to each filled slot until lastIndex reaches the target; with
         // target 12 and two slots, the first update gives 5 and 5, the next gives the first slot
         // 12-15+5 = 2.
         if (modeCode == 4) {
            short target = CommandListener.STAGE_DATA[currentGroup][(animStep << 2) + 2];
            int length = entityTable.length;
            for (int e = 0; e < length; e += 4) {
               if (entityTable[e] != 0) {
                  if ((lastIndex += 5) >= target) {
                     entityTable[e + 2] += target - lastIndex + 5;
                     lastIndex = target;
                     break;
                  }

                  entityTable[e + 2] += 5;
               }
            }

            if (lastIndex >= CommandListener.STAGE_DATA[currentGroup][(animStep << 2) + 2] && !finished2) {
               applyPatches();
               saveGuildData();
               int total = 0;
               // Sums a rank per saved record: the rank is t+1 for the last threshold t the
               // record's level meets, 0 if it meets none.
               for (int offset = 0; offset < compressedTable.length - 24; offset += 8) {
                  if (readIntAt(compressedTable, offset) != 0) {
                     short level = readShortAt(compressedTable, offset + 5);
                     int thresholdCount = CommandListener.LEVEL_THRESHOLDS.length;
                     int rank = 0;
                     for (int t = 0; t < thresholdCount; t++) {
                        if (level >= CommandListener.LEVEL_THRESHOLDS[t]) {
                           rank = t + 1;
                        }
                     }

                     total += rank;
                  }
               }

               // A total of 50 or more grants the bonus once: it saves, queues text 157 and opens
               // HUD layer 5 over the whole view.
               if (total >= 50 && !bonusCollected && !introShown) {
                  bonusCollected = true;
                  saveCommonData();
                  introShown = true;
                  loadTextRange(0, 157, 157);
                  if (hud != null) {
                     hud.setLayer(5, 0, 0, Frame.VIEW_WIDTH, Frame.VIEW_HEIGHT, 0);
                  }
               }

               finished2 = true;
            }
         }

         // The old difficulty is compared after the fade update to catch the moment a difficulty-2
         // fade ends.
         int previousDifficulty = difficulty;
         boolean fadeDone = updateFadeState(animTick2);
         updateFade(true);
         if (fadeDone) {
            needsRedraw = true;
            if (difficulty == 3) {
               handleInput(menuState, nextState, activeTable);
            }
         }

         // A fade ending in mode 0 starts the strip in mode 1; ending in mode 2, it moves to mode
         // 3 and resets difficulty and timer to 0.
         if (previousDifficulty == 2 && difficulty != 2 && modeCode == 0) {
            modeCode = 1;
            animTick = 0;
         }

         if (previousDifficulty == 2 && difficulty != 2 && modeCode == 2) {
            modeCode = 3;
            difficulty = 0;
            transitionTimer = 0;
         }

         needsRedraw = true;
      }

      if (phase == 2) {
         // The background is drawn with difficulty 3 and timer 700 in place, then the live values
         // are restored.
         int savedDifficulty = difficulty;
         int savedTimer = transitionTimer;
         difficulty = 3;
         transitionTimer = 700;
         copyFrames(1, 8, 0, 0);
         copyFrames(2, 9, 22, 0);
         drawTextRows(4, 9, 1);
         copyFrames(CommandListener.STAGE_DATA[currentGroup][animStep << 2], 9, 7, 0);
         drawTextRows(1, 11, 0);
         copyFrames(1, 11, 6, 0);
         if (menuCode == 105) {
            copyFrames(1, 11, 6, 2);
         }

         difficulty = savedDifficulty;
         transitionTimer = savedTimer;
         short barX = frameData[11][6][2];
         short barY = frameData[11][6][3];
         // Outside mode 2 the bar and panel are drawn with the fixed values too; mode 2 draws them
         // with the live fade values.
         if (modeCode != 2) {
            savedDifficulty = difficulty;
            savedTimer = transitionTimer;
            difficulty = 3;
            transitionTimer = 700;
         }

         // The filling bar is clipped to menuCode*210/100 pixels; for example, 40 gives 84.
         if (menuCode <= 100) {
            int width = menuCode * 210 / 100;
            setClipRect(screenGraphics, barX, barY, width, 20);
            copyFrames(1, 11, 6, 1);
            setClipRect(screenGraphics, 0, 0, Frame.VIEW_WIDTH, Frame.VIEW_HEIGHT);
         } else if (menuCode == 110) {
            copyFrames(1, 11, 6, 3);
            copyFrames(1, 11, 8, 0);
         } else if (menuCode == 105 && modeCode != 0) {
            if (modeCode == 3 || modeCode == 4) {
               transitionTimer = 0;
            }

            setClipRect(screenGraphics, Frame.VIEW_CENTER_X - panelHeight / 2, 0, panelHeight, Frame.VIEW_HEIGHT);
            copyFrames(1, 11, 7, 0);
            setClipRect(screenGraphics, 0, 0, Frame.VIEW_WIDTH, Frame.VIEW_HEIGHT);
         }

         difficulty = savedDifficulty;
         transitionTimer = savedTimer;
         // Entity rows are hidden for outcome 110, and for 105 except in modes 3 and 4 or in mode
         // 0 while the timer is nonzero.
         if ((menuCode != 105 || modeCode == 0 && transitionTimer != 0 || modeCode == 3 || modeCode == 4) && menuCode != 110) {
            drawUnitRowsSimple(entityTable, 11, 1, -1, true, false, false, 2);
         }

         if (introShown) {
            drawTextQueue();
         }

         needsRedraw = false;
      }
   }
}
