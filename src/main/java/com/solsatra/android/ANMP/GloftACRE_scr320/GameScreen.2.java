package com.solsatra.android.ANMP.GloftACRE_scr320;

public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener
{
	private static boolean		keyLock;
	private static boolean		menuLock;
	private static int			menuTimer;
	private static int			menuCounter;
	public static int			sceneId;
	private static int			phase;
	private static int			phaseTimer;
	public static int			selectedIndex;
	public static int			scrollOffset;
	private static int			slotCount;
	private static int			visibleRows;
	private static int			pendingAction;
	private static boolean		busy2;
	public static int			screenId;
	private static int[]		levelFlags;
	private static Actor[]		actorSlots2;
	private static int			currentIndex;
	private static int			goalProgress;
	public static Actor			creditsFont;
	private static int			selectedSlot;
	private static int			selectedIndex2;
	private static boolean		loadPending;
	private static int			counterD;
	private static int			actionStep;
	public static boolean		needsRedraw;
	private static boolean		hasPendingHit;
	private static int[]		scoreTable;
	private static StateTable	hud;
	private static int			cursorX;
	public static boolean		soundEnabled;
	private static Image[]	imageArray;
	public static Font[]	sprites2;
	static int					frameDelta;
	private static boolean		hasOverlay;
	public static int			animTick2;
	private static int			elapsedTicks;
	public static int[]			activeTable;
	public static int			activeCount;
	public static int			sceneParam;
	public static Graphics	graphics = null;
	private static String[]		textLines;
	private static int[]		textOffsets;
	private static byte[]		frameData2;
	private static int			frameStartIndex;
	private static String[]		menuLabels;
	private static String[]		titleLabels;
	private static String[]		hintLabels;
	private static int[]		columnHeights;
	private static int[]		indexTable;
	private static int			actorCursor;
	public static byte[]		levelData;
	static short[][][]			tileMap;
	static Font[]		sprites;
	private static short[][]	labelRows;
	static int[][]				tileOffsets;
	private static int			animFrame;
	private static int			cursorIndex;
	static int					activeFrame;
	private static int			currentRow;
	private static boolean		hasLayers;
	private static int[][]		scrollBounds;
	static boolean				flipped;
	static int					levelRow;
	static int					levelCol;
	public static boolean		flagThree;
	private static boolean		fillDone;
	private static byte			level;
	private static byte			resultState;
	private static int			barValue;
	private static int			barAccum;
	private static boolean		busy;
	private static int			slotTotal;
	private static int			slotCount2;
	private static int			idleLimit = -7;

	/**
	 * Returns {band, band width, offset in band}: band is the last threshold index not above
	 * slotInfo (0 if none), e.g. thresholds {0,10,25} and 14 give {1,15,4}; the last band has no
	 * upper edge, so both sizes are fixed at 18.
	 */
	private static int[] computeSlotInfo(int slotInfo)
	{
		int slotBits[] = new int[3];

		int count = LevelData.thresholds.length;

		int value = 0;
		for (int i = 0; i < count; i++)
		{
			if (slotInfo >= LevelData.thresholds[i])
				value = i;
		}
		slotBits[0] = value;

		if (value < count - 1)
		{
			slotBits[1] = LevelData.thresholds[value + 1] - LevelData.thresholds[value];
			slotBits[2] = slotInfo - LevelData.thresholds[value];
		}
		else
		{
			slotBits[2] = 18;
			slotBits[1] = 18;
		}
		return slotBits;
	}

	private static void drawSprites()
	{
		if (hasLayers)
		{
			int i, j, y, h, k;
			short[] data;
			short b0, b1, b2;

			final int[] iT = indexTable;
			final int frame = activeFrame;

			final int ss = selectedIndex;

			final int sc = slotCount;
			final int vr = visibleRows;

			// With sc zero the loop never runs, so the modulo below is never reached; rows wrap
			// around the list from scrollOffset.
			for (h = 0; h < (sc < vr ? sc : vr); h++)
			{
				y = (scrollOffset + h) % sc;
				j = (h << 1);
				i = (h << 1) + 1;

				// In layered mode each visible row h owns two label entries: 2h for the background
				// and 2h+1 for the text.
				if (labelRows[j] != null)
				{
					k = (h << 1) + 1;
					b0 = -1;
					b1 = -1;
					b2 = -1;
					short[] ind = labelRows[j];
					if (ss == y)
					{
						b0 = tileMap[frame][k][10];
						b1 = tileMap[frame][k][15];
						b2 = tileMap[frame][k][13];
					}
					else if ((iT[y] & 0x80000000) == 0x80000000)
					{
						b0 = tileMap[frame][k][11];
						b1 = tileMap[frame][k][16];
						b2 = -1;
					}
					else
						b1 = tileMap[frame][k][14];

					if ((iT[y] & 0x40000000) == 0x40000000 || (iT[y] & 0x20000000) == 0x20000000)
					{
						b1 = tileMap[frame][k][17];
					}

					// The shared row data is cloned before its frame fields are replaced, so the
					// overrides last only for this draw.
					data = (short[]) ind.clone();
					if (b0 > -1)
						data[8] = b0;

					drawSpriteParts(data, -0, -0);

					if (cursorIndex != h)
					{
						data = (short[]) (labelRows[i].clone());
						if (b1 > -1)
							data[8] = b1;
						if (b2 > -1)
							data[7] = b2;

						// The top four bits are state flags; only the low 28 bits are passed on as
						// the label index.
						drawLabel(iT[y] & 0x0fffffff, frame, data, -0, -0);
					}

					if ((iT[y] & 0x40000000) == 0x40000000)
					{
						hasPendingHit = Graphics2.checkHit(graphics, imageArray[0], ind[2] + ind[15] - 3, ind[3] + ind[16] + 4, 24);
					}
				}
			}
		}
		else
		{
			int i, y, h, cy, k;

			final int[] iT = indexTable;
			final int frame = activeFrame;
			final int cr = currentRow;
			final int ss = selectedIndex;
			final int sc = slotCount;
			final int so = scrollOffset;
			final int vr = visibleRows;

			short b2 = -1;
			short ystart = -1;

			ystart = tileMap[frame][cr][9];
			b2 = tileMap[frame][cr][10];
			for (h = 0; h < (sc < vr ? sc : vr); h++)
			{
				y = (so + h) % sc;
				// The whole list shifts up by scrollOffset rows of height ystart + b2, so cy is
				// the same for every row.
				cy = -((ystart + b2) * so);

				// labelRows holds six blocks of sc entries: backgrounds for normal, selected and
				// flagged rows, then texts in the same order, e.g. sc 4 and selected row 2 use 6
				// and 18.
				if (ss == y)
				{
					k = y + sc;
					i = y + (sc << 2);
				}
				else if ((iT[y] & 0x80000000) == 0x80000000)
				{
					k = y + (sc << 1);
					i = y + sc * 5;
				}
				else
				{
					k = y + 0;
					i = y + sc * 3;
				}

				drawSpriteParts(labelRows[k], -0, cy);

				if (cursorIndex != y)
					drawLabel(iT[y] & 0x0fffffff, frame, labelRows[i], -0, cy);
			}
		}
	}

	private static void drawSpriteLayer()
	{
		final int[] iT = indexTable;
		final int frame = activeFrame;
		final int ss = selectedIndex;
		final int sc = slotCount;
		final int so = scrollOffset;
		final int vr = visibleRows;

		if (tileOffsets == null)
			return;

		int h, y;

		int maxRows = vr;
		// Screen 10 draws one extra row; rows without tile offsets are skipped below.
		if (screenId == 10)
			maxRows++;

		for (h = 0; h < maxRows; h++)
		{
			// Unlike drawSprites, this loop runs even when sc is zero, so sc must be positive
			// here.
			y = (so + h) % sc;

			int i = -1, k, u = 0;

			if (ss == y)
			{
				k = y + sc;
				i = y + (sc << 2);
				u = 1;
			}
			else
			{
				k = y + 0;
				i = y + (sc << 2);
			}

			if (h >= tileOffsets.length || tileOffsets[h] == null) // safe check
				continue;

			final int halfW1 = tileOffsets[h][2] / 2;
			final int halfH1 = tileOffsets[h][3] / 2;

			final int textOffsetX1 = tileOffsets[h][0] - labelRows[k][2] + halfW1;
			final int textOffsetY1 = tileOffsets[h][1] - labelRows[k][3] + halfH1;

			final short[] labelData = labelRows[k];
			final int[] tileOffset = tileOffsets[h];
			final int scrollX = scrollBounds[h][0];
			final int scrollY = scrollBounds[h][1];

			final short fontIdx = labelData[5];
			final short spriteFrame = labelData[6];
			final short startFrame = labelData[8];
			final short customPal = labelData[9];

			final int tileX = tileOffset[0];
			final int tileY = tileOffset[1];
			final int tileW = tileOffset[2];
			final int tileH = tileOffset[3];

			final int centerX = tileX + tileW / 2;
			final int centerY = tileY + tileH / 2;

			Font font = sprites[fontIdx];
			if (font != null)
			{
				final int oldPalette = font.getPalette();
				if (customPal >= 0)
					font.setPalette(customPal);
				int len = -1;

				// The animation frame is clamped to the last frame of startFrame's animation.
				if (startFrame > -1)
					len = font.getFrameCount(startFrame) - 1;
				if ((cursorIndex > -1) && u != 0 && startFrame > -1)
					font.drawAnimationFrame(graphics, startFrame, (animFrame > len ? len : animFrame), centerX + scrollX, centerY + scrollY, 0, 0, 0);
				else if (spriteFrame > -1)
					font.drawFrame(graphics, spriteFrame, centerX + scrollX, centerY + scrollY, 0, 0, 0);
				// The sheet is shared, so its palette is restored after every draw.
				font.setPalette(oldPalette);
			}

			int textX = textOffsetX1 + scrollX;
			int textY = textOffsetY1 + scrollY;

			short origCharHeight = -1;
			// labelRows is not cloned here, so the overridden field is written back after drawing.
			if (((iT[y] & 0x40000000) == 0x40000000) || ((iT[y] & 0x20000000) == 0x20000000))
			{
				origCharHeight = labelRows[i][8];
				labelRows[i][8] = 4;
			}

			drawLabel(iT[y] & 0x0fffffff, frame, labelRows[i], textX, textY);

			if (origCharHeight != -1)
				labelRows[i][8] = origCharHeight;

			if ((busy2 == false) && ((iT[y] & 0x40000000) == 0x40000000))
			{
				final int blink = 0x200;
				// Bit 9 of the clock makes the icon show for 512 ms and hide for 512 ms.
				if ((System.currentTimeMillis() & blink) != 0)
					drawImageSafe(graphics, imageArray[0], textX + labelRows[i][2], textY + labelRows[i][3] + 4, 24, true);
			}
		}

		// animFrame advances once per draw while a cursor row is set.
		if (cursorIndex > -1)
			animFrame++;
	}

	private static void updateState(int vAmount)
	{
		final int showFuelSlot = 53;
		final int poleSlot = 23;

		if (vAmount == 0)
		{

			setMode(-1, -1, true);

			loadTextSet("/9");

			if (sprites[4] == null)
				sprites[4] = createSimpleSprite(4, 1, true, true);

			if (sprites[5] == null)
				sprites[5] = createSimpleSprite(5, 1, true, true);

			finishLoad();

			resetScroll();

			fillDone = false;

			busy = false;

			if (!flagThree)
			{
				loadTextSet("/8");

				if (sprites2[showFuelSlot] == null)
					sprites2[showFuelSlot] = createSprite(showFuelSlot, 1, 0, 0, true, false, false, false, true);

				if (sprites2[poleSlot] == null)
					sprites2[poleSlot] = createSprite(poleSlot, 1, 0, 0, true, false, false, false, true);

				finishLoad();
			}
		}

		if (vAmount == 3)
		{

			sprites[4] = null;
			sprites[5] = null;

			resultState = 0;
			barValue = 0;
			barAccum = 0;

			syncLevelFlags();

			saveGuild();

			creditsFont = null;
		}

		if (vAmount == 1)
		{
			int x = findNegativeIndex();

			if (fillDone == true)
			{
				setMode(-1, 1, true);

				if (isStateActive(11) || isStateActive(18) || isStateActive(5))
				{
					queueEvent(24);

					advanceLevelCursor();
				}

				if (currentIndex == goalProgress)
				{
					fillDone = false;
					setMode(2, -1, true);
				}

				needsRedraw = true;
				return;
			}
			int h = elapsedTicks;

			// Progress counts in steps of 50 ticks after the first 700, e.g. elapsedTicks 5700
			// gives 100; while it is at most 100 it is stored in level.
			int progress = h - 700;
			progress /= 50;

			if ((x == 19 || cursorX == idleLimit) && progress > 100)
			{
				final int cmd = 45;
				queueEvent(cmd);
				flipped = false;
				pendingAction = 4;
				activeCount = 24;
				if (pendingAction == 2)
					phase = 3;
				else
				{
					phase = 2;
					phaseTimer = 700;
				}
			}
			if (progress <= 100)
				level = (byte) progress;
			else if (level != 110 && level != 105)
			{
				if (getOffset(0, 100) <= 100 - computeCompletionPercent())
				{
					final int animActor = 53;
					queueEvent(animActor << 0);
					level = 110;
				}
				else
				{
					final int exitSlot = 32;
					queueEvent(exitSlot << 0);
					level = 105;
					phase = 2;
					phaseTimer = 700;
					// Marks this level cell in a table of 8 columns per row starting at offset
					// 240, e.g. row 2 col 3 writes index 259.
					levelData[(levelRow << 3) + 240 + levelCol] = 1;
				}
				setMode(2, -1, true);
			}

			if (resultState == 1)
			{
				final int barStep = 30;
				barValue += barStep;
				final int barMax = 210;
				if (barValue > barMax)
				{
					barValue = barMax;
					if (animTick2 > 20)
					{
						resultState = 2;
						phase = 2;
						phaseTimer = 700;
					}
				}
			}
			if (resultState == 3 && phaseTimer == 700)
			{
				resultState = 4;
				animTick2 = 0;
			}
			if (resultState == 4)
			{
				final int step = 5;
				short target = LevelData.levelTable[levelRow][(levelCol << 2) + 2];

				// Each call adds 5 to every active 4-int record (nonzero first int) in turn until
				// barAccum reaches the target; the overshooting step is clipped, e.g. target 12
				// and barAccum 10 add 5 to 15, so the record gets 12 - 15 + 5 = 2.
				for (int i = 0; i < levelFlags.length; i += 4)
				{
					if (levelFlags[i] == 0)
						continue;
					barAccum += step;
					if (barAccum >= target)
					{
						levelFlags[i + 2] += target - barAccum + step;
						barAccum = target;
						break;
					}
					levelFlags[i + 2] += step;
				}

				// busy makes the save and the rank sum run once per result, not on every later
				// tick.
				if (barAccum >= LevelData.levelTable[levelRow][(levelCol << 2) + 2] && busy == false)
				{
					syncLevelFlags();
					saveGuild();
					int sum = 0;

					// Sums a rank for every used 8-byte record except the last 24 bytes; the rank
					// is how many thresholds the record's short value meets, assuming ascending
					// thresholds.
					for (int i = 0; i < levelData.length - 24; i += 8)
					{
						if (read(levelData, (i + 0x0)) != 0x0)
						{
							final short value = (short) readShort(levelData, i + 0x5);
							int rank = 0;
							for (int m = 0; m < thresholds.length; m++)
							{
								if (value >= thresholds[m])
									rank = m + 1;
							}
							sum += rank;
						}
					}

					final int tutScore = 50;
					// A total of 50 unlocks flagThree once and saves it, so the fill popup appears
					// only the first time.
					if (sum >= tutScore && flagThree == false && fillDone == false)
					{
						flagThree = true;
						saveCommonSettings();
						fillDone = true;
						final int specialFrame = 157;
						loadTextRangeLocal(0x0, (specialFrame << 0), (specialFrame << 0));

						if (hud != null)
							hud.setRegionBounds(5, 0, 0, screenWidth, screenHeight, 0);
					}

					busy = true;
				}
			}

			// The phase is read before the dialog and scene updates so the two checks below can
			// see it leave 2 during this tick.
			final int phase1 = phase;
			boolean dialogDone = updateDialogTimer(frameDelta);

			updateScene(true);
			if (dialogDone)
			{
				needsRedraw = true;
				if (phase == 3)
					applyState(pendingAction, activeCount, activeTable);
			}

			// resultState runs 0→1 (bar grows) →2 (bar full, phase 2 again) →3 →4 (points handed
			// out); the first check here sets 1, so the second cannot also fire in the same tick.
			if (phase1 == 2 && phase != 2)
			{
				if (resultState == 0)
				{
					resultState = 1;
					animTick2 = 0;
				}
			}
			if (phase1 == 2 && phase != 2)
			{
				if (resultState == 2)
				{
					resultState = 3;
					phase = 0x0;
					phaseTimer = 0x0;
				}
			}
			needsRedraw = true;
		}
		if (vAmount == 2)
		{
			// phase and phaseTimer are set to 3 and 700 just for these draws, then put back so the
			// update state is unchanged.
			int mFrame = phase;
			int dx = phaseTimer;

			phase = 3;
			phaseTimer = 700;

			drawFrame(1, 8, 0, 0);
			drawFrame(2, 9, 22, 0);
			drawFrame(4, 9, 1);
			drawFrame(LevelData.levelTable[levelRow][levelCol << 2], 9, 7, 0);
			drawFrame(1, 11, 0);
			drawFrame(1, 11, 6, 0);
			if (level == 105)
				drawFrame(1, 11, 6, 2);

			phase = mFrame;
			phaseTimer = dx;

			short xx = tileMap[11][6][2];
			short yy = tileMap[11][6][3];

			if (resultState != 2)
			{
				mFrame = phase;
				dx = phaseTimer;

				phase = 3;
				phaseTimer = 700;
			}
			if (level <= 100)
			{
				// Bar width scales 0..100 to 0..210, e.g. level 50 gives 105.
				int w = (int) level * 210 / 100;
				setClip(graphics, xx, yy, w, 20);
				drawFrame(1, 11, 6, 1);
				setClip(graphics, 0, 0, screenWidth, screenHeight);
			}
			else if (level == 110)
			{
				drawFrame(1, 11, 6, 3);
				drawFrame(1, 11, 8, 0);
			}
			else if (level == 105 && resultState != 0)
			{
				if (resultState == 3 || resultState == 4)
					phaseTimer = 0;

				// Centres the growing bar, whose width steps by 30 up to 210, on centerX.
				int originX = centerX - barValue / 2;
				setClip(graphics, originX, 0, barValue, screenHeight);
				drawFrame(1, 11, 7, 0);
				setClip(graphics, 0, 0, screenWidth, screenHeight);
			}
			phase = mFrame;
			phaseTimer = dx;

			if ((level != 105 || ((resultState == 0 && phaseTimer != 0) || resultState == 3 || resultState == 4)) && level != 110)
				drawPanel(levelFlags, 11, 1, -1, true, false, false, 2);
			if (fillDone == true)
				drawLevelList();

			needsRedraw = false;
		}

	}

	private static void updateMenuState(int vAmount)
	{
		final int spriteSlot = 23;

		if (vAmount == 0)
		{
			setMode(2, -1, false);
			counterD = 1;
			actionStep = 0;
			selectedSlot = 0;
			needsRedraw = true;
			actorSlots2[ 0] = new Actor(sprites[1], 0, 0);

			actorSlots2[ 0].setAnimation(35, -1);

			actorSlots2[ 1] = new Actor(sprites[1], 0, 0);

			actorSlots2[ 1].setAnimation(36, -1);
		}
		if (vAmount == 1)
		{
			int x = findNegativeIndex();

			// While the exit action is pending, input is ignored and cursorX cleared.
			if (pendingAction == 4)
			{
				cursorX = 0;
				x = -1;
			}

			if (x == 3 || x == 10)
			{
				queueEvent(23);
				selectedSlot++;
				// The selection wraps inside 0..menuItemCount-1.
				if (selectedSlot > slotTotal - 1)
					selectedSlot = 0;
			}
			else if (x == 4 || x == 12)
			{
				queueEvent(23);
				selectedSlot--;

				if (selectedSlot < 0)
					selectedSlot = slotTotal - 1;
			}

			else if (x == 19 || cursorX == idleLimit)
			{
				final int cmd = 45;
				queueEvent(cmd);

				pendingAction = 4;
				activeCount = 13;

			}

			updateScene(true);
			needsRedraw = true;
		}
		if (vAmount != 2 || (needsRedraw == false && hasOverlay == false))
			return;

		sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);

		applySetting(spriteSlot);

		drawLayoutFrame(117, spriteSlot, tileMap[spriteSlot][6], 0, 0);

		// Slots 5 and 6 use their own frames; the rest use 109 plus the slot.
		if (selectedSlot == 5)
			drawLayoutFrame(121, spriteSlot, tileMap[spriteSlot][5], 0, 0);
		else if (selectedSlot == 6)
			drawLayoutFrame(125, spriteSlot, tileMap[spriteSlot][5], 0, 0);
		else
			drawLayoutFrame(109 + selectedSlot, spriteSlot, tileMap[spriteSlot][5], 0, 0);

		// The shown number is 1-based.
		drawString(new StringBuffer().append("").append(selectedSlot + 1).toString(), tileMap[spriteSlot][8], 0, 0, -1);

		hud.draw(graphics, 4);
		hud.draw(graphics, 6);

		needsRedraw = true;
	}

	private static void updateSlotMenu(int param_)
	{
		int J;

		final int s = 23;
		if (param_ == 0)
		{
			setMode(2, -1, false);
			counterD = 0x1;
			actionStep = 0;
			selectedIndex2 = 0;
			needsRedraw = true;

			actorSlots2[ 0] = new Actor(sprites[1], 0, 0);

			actorSlots2[ 0].setAnimation(35, -1);

			actorSlots2[ 1] = new Actor(sprites[1], 0, 0);
			actorSlots2[ 1].setAnimation(36, -1);
		}

		if (param_ == 1)
		{
			int x = findNegativeIndex();

			if (pendingAction == 4)
			{
				cursorX = 0;
				x = -1;
			}

			if (x == 3 || x == 10)
			{
				queueEvent(23);
				++selectedIndex2;

				// The selection wraps inside 0..slotCount2-1.
				if (selectedIndex2 > slotCount2 - 1)
					selectedIndex2 = 0;
			}
			else if (x == 4 || x == 12)
			{
				queueEvent(23);
				--selectedIndex2;

				if (selectedIndex2 < 0)
					selectedIndex2 = slotCount2 - 1;
			}
			else if (x == 19 || cursorX == idleLimit)
			{
				final int cmd = 45;
				queueEvent(cmd);

				pendingAction = 4;
				activeCount = 13;

			}

			updateScene(true);
			needsRedraw = true;
		}

		if (param_ == 2 && (needsRedraw || hasOverlay))
		{

			sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);

			applySetting(s);

			drawLayoutFrame(57, s, tileMap[s][6], 0, 0);

			if (selectedIndex2 == 6)
				drawLayoutFrame(119, s, tileMap[s][5], 0, 0);
			else
				drawLayoutFrame(102 + selectedIndex2, s, tileMap[s][5], 0, 0);

			J = selectedIndex2 + 1;

			drawString(new StringBuffer().append("").append(J).toString(), tileMap[s][8], 0, 0, -1);
			hud.draw(graphics, 4);
			hud.draw(graphics, 6);

			needsRedraw = true;
		}
	}

	private static void initSlots()
	{
		playChannel(0x0);
		playChannel(0x1);
		playChannel(0x2);
	}
}
