/*
 * Runs one game screen's menu, overlay, splash, event-slot and actor logic through static methods
 * that share static fields. Most handlers take a phase or command number: updateState and
 * drawSplash use 0 to set up, 1 to update and 2 to draw, and onCommand routes commands 0 to 5 to
 * OverlayMenu. updateState reads key presses and picks a language, reloading the menu and guild
 * strings and saving common data. processEvents runs timed effect slots from slotTable, and
 * removeDisplayable respawns or repositions one actor and compacts the parallel actor arrays. The
 * remaining helpers close streams, release buffers, map key codes and read UTF-8 strings from
 * lookupTable2.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;
import java.io.InputStream;
import java.util.Hashtable;

public final class GameScreen extends BaseCanvas implements Listener, Updatable, Frame, Drawable, Input, Runnable, Effect, CommandListener
{
	public static Graphics screenGraphics = null;
    /**
     * Default screen size; resetState copies these into viewWidth and viewHeight.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;

    private static boolean initialized2;
    static int dirtyFlags;
    private static int frameIndex;

    /**
     * Holds sixteen rows, but resetState allocates only rows 0, 1, 5, 6 and 9 to 14, so the other
     * rows stay null.
     */
    static int[][] configTable;

    private static int dirtyMask;
    private static int hudLeftId;
    private static int hudRightId;
    private static int lastScroll;
    public static int camY;
    public static int animTick;

    private static int[] levelTypes;
    static int currentSprite;

    private static int[] itemTypes;
    private static int[] itemArgs;
    private static int[] menuValues;
    private static int[] slotFlags;
    public static int[] channelVolumes;
    static int fadeAlpha;
    public static int elapsedMs;
    public static int choiceIndex;

    public static int activeTable[];

    public static int levelWidth;
    public static int bgIndex;
    public static int backgroundType;
    public static int backgroundFlags;
    static int[][] collisionMap;

    private static boolean busy;
    static int animStep;
    public static int activeSprite;
    public static int fadeTimer;
    public static int bankId;
    public static int nextState;
    public static int selectedIndex;
    static int camY2;
    private static boolean localeSupported;

    private static Hud hud;
    public static int scrollOffset;
    /**
     * Read by processEvents over rows 0 to 19. Column 0 is a value passed to indexOfValue, with -1
     * meaning an empty slot; 1 is the slot kind; 2 is the effect id and key bit; 3 is the
     * duration, with -1 meaning unlimited; 4 is the anchor mode; 5 and 6 are offsets or a target
     * id; 7 is the start tick; 8 is the event type.
     */
    private static int[][] slotTable;
    public static int bannerTimer;
    private static int actionIndex;

    private static Data activeGame;
    /**
     * actors and actorIndex are parallel arrays whose first activeCount entries are in use;
     * removeDisplayable keeps them packed.
     */
    private static Data actors[];
    private static int actorIndex[];
    private static int maxActors;
    private static int activeCount;
    private static InputStream currentStream;
    private static byte archiveBytes[];
    private static String resourceName;
    /**
     * When deathCounter equals this value, it acts like key 19 in updateState and forces action 26
     * in onCommand.
     */
    private static int idleLimit = -7;
    private static int[] chunkIndex;
    private static InputStream resourceStream;
    public static boolean needsRedraw;

    public static boolean exitRequested;

    private static boolean returnFlag;

    private static boolean soundEnabled;

    public static Sprite sprites[];

    public static boolean paused2;
    private static int menuState;
    private static int lastKey;
    private static int dataVersion;

    private static boolean actionPending;
    private static String currentLabel;
    private static int subState;
    private static int subCounter;
    private static boolean inDrawMode;

    private static boolean forceRedraw;
    private static int activeIndex2;
    private static int deathCounter;
    private static boolean audioReset;
    private static boolean blinkDisabled;
    private static int loadStage;

    /**
     * Each row is a string's UTF-8 bytes, decoded on demand by loadString.
     */
    private static byte[][] lookupTable2;

    private static DataFile archive;

    private static int viewWidth;
    private static int viewHeight;
    /**
     * keyToIndex looks up cacheMap first and falls back to codeMapB.
     */
    private static Hashtable cacheMap;
    private static Hashtable codeMapB;

    private static short[] splashData;

    /**
     * Each phase is tested in its own if, so a call runs only the block for its value: 0 sets up,
     * 1 updates, 3 stores the selection, 2 draws.
     */
    private static void updateState(int state) {
		if (state == 0) {
			setScrollList(4, itemArgs, 5);
			setScrollState(2, 0, false);
			subState = 1;
			subCounter = 0;
			needsRedraw = true;
			scrollOffset = 0;
			resetScroll();
			initSegments(10, 6);
			// The list cursor starts on the language currently in use.
			selectedIndex = dataVersion;
		}

		if (state == 3)
	    	menuValues[3] = selectedIndex;

		if (state == 1) {
			if (actionPending) {
				actionPending = false;
				subCounter = 0;
				subState = 1;
				// Only this key and banner combination takes the reset-and-start path; any other
				// pending action reopens the segments.
				if (lastKey == 63 && bannerTimer == 1) {
					resetProgress();
					saveCommonData();
					startLevel(getString(64));
					paused2 = true;
					collisionMap = null;
					exitRequested = true;
				} else {
					paused2 = false;
					initSegments(26, 4);
				}
		    } else {
				scrollAndRender();
				int key = findKeyPress();
				// menuState 4 means a move to state 10 is already queued, so input is ignored
				// until then.
				if (menuState == 4) {
					key = -1;
				}
		        // Keys 18, 5 and 11 confirm. Key 19 or reaching the idle limit cancels, unless
		        // audioReset is set and localeSupported is not.
		        if (key != 18 && key != 5 && key != 11) {
		            if ((key == 19 || deathCounter == idleLimit) && (!audioReset || localeSupported)) {
		            	collisionMap = null;

		                playSound(45);
		                menuState = 4;
		                nextState = 10;
		                deathCounter = 0;
		            }
		        } else {
		            	playSound(24);

		            	lastScroll = 47;
		            	// The slot flag's low 28 bits choose the language. For example, a flag of
		            	// 0xAF sets dataVersion to 1 and loads the "/FR" tables. When no value
		            	// matches, dataVersion stays as it was.
		            	if ((slotFlags[selectedIndex] & 0xFFFFFFF) == 0xAE) {
		            		dataVersion = 0;
		            		loadMenuStrings("/EN", 0);
		            		loadGuildStrings("/EN", 10);
		            	}
		            	else if ((slotFlags[selectedIndex] & 0xFFFFFFF) == 0xAF) {
		            		dataVersion = 1;
		            		loadMenuStrings("/FR", 0);
		            		loadGuildStrings("/FR", 10);
		            	}
						else if ((slotFlags[selectedIndex] & 0xFFFFFFF) == 0xB1) {
							dataVersion = 3;
							loadMenuStrings("/ES", 0);
							loadGuildStrings("/ES", 10);
						}
		            	else if ((slotFlags[selectedIndex] & 0xFFFFFFF) == 0xB0) {
		            		dataVersion = 2;
		            		loadMenuStrings("/DE", 0);
		            		loadGuildStrings("/DE", 10);
		            	}
		            	else if ((slotFlags[selectedIndex] & 0xFFFFFFF) == 0xB2) {
		            		dataVersion = 4;
		            		loadMenuStrings("/IT", 0);
		            		loadGuildStrings("/IT", 10);
		            	}
		            	else if ((slotFlags[selectedIndex] & 0xFFFFFFF) == 0xB3) {
		            		dataVersion = 5;
		            		loadMenuStrings("/BR", 0);
		            		loadGuildStrings("/BR", 10);
		            	}

		            	saveCommonData();

		    	        // Reloading through languageSuffix keeps the string tables matched to
		    	        // dataVersion whichever branch above ran.
		    	        String locStr = languageSuffix(dataVersion);
		    			loadMenuStrings(locStr, 0);
		    			loadGuildStrings(locStr, 10);

		    			// The first confirm after an audio reset requests action 3 and sets
		    			// localeSupported, so the next confirm goes straight to state 10.
		    			if (audioReset && !localeSupported) {
		    				requestAction(3);
		    				localeSupported = true;
		    			} else {
		    				menuState = 4;
		    				nextState = 10;
		    			}
		        }
		    }

			updateFade(true);
			needsRedraw = true;
		}

		// Draws only when the screen is dirty or forced, then clears needsRedraw so idle frames
		// skip drawing.
		if (state == 2 && (needsRedraw || forceRedraw)) {
			drawObjects(1);
			drawLabel(getString(173), 1, 1, 0, 0);
			if (!exitRequested) {
				drawFrame();
			}
            needsRedraw = false;
		}
	}

    /**
     * Any index outside 0 to 5 falls back to English; for example, 6 returns "/EN".
     */
    private static String languageSuffix(int index) {
		switch (index) {
			case 0 : return "/EN";
			case 1 : return "/FR";
			case 2 : return "/DE";
			case 3 : return "/ES";
			case 4 : return "/IT";
			case 5 : return "/BR";
		}
		return "/EN";
	}

    /**
     * Close errors are swallowed. Both stream references are cleared only when resourceStream was
     * set.
     */
    private static void closeStream() {
		try {
			if (resourceStream != null) {
		        try {
		        	resourceStream.close();
		        } catch(Throwable th) { }
		        resourceStream = null;
		        currentStream = null;
			}
		} catch (Throwable e) { }
	}

    /**
     * Clears the resource name and chunk index too, so later loadBytes calls pass a null resource
     * name.
     */
    private static void resetStreams() {
		closeStream();
		resourceName = null;
        chunkIndex = null;
	}

    /**
     * Command 0 opens the overlay, or reopens it when returnFlag is set. Command 1 feeds a key
     * action to it, 2 paints it, 4 resumes it, and 3 and 5 interrupt it.
     */
    private static void onCommand(int command) {
		if (command == 0) {
			setScrollState(-1, -1, false);
			resetLayers();
			busy = true;

			if (returnFlag) {
				returnFlag = false;
				OverlayMenu.reopen();
			} else {
				OverlayMenu.open(getString(167), dataVersion);
				blinkDisabled = true;

				saveCommonData();
			}
		}
		if (command == 1) {
			int action;

	        // Each pair of key codes maps to one overlay action; for example, key 1 or 8 gives 21.
	        // Unmapped keys give 0.
	        switch (findKeyPress()) {
					case 1: case 8:
			            action = 21;
						break;
					case 2: case 14:
			            action = 32;
						break;
					case 3: case 10:
			            action = 23;
						break;
					case 4:
					case 12:
						action = 24;
						break;
		            case 5: case 11: case 18:
			            action = 25;
						break;
		            case 19: {
		            	action = 26;
		            	break;
		            }
		            default:
		            	action = 0;
		            	break;
	        }

	        // Reaching the idle limit overrides the key with action 26. When the overlay reports
	        // it is finished, action 6 is requested.
	        if (OverlayMenu.update(deathCounter == idleLimit ? 26 : action))
				requestAction(6);
		}


		if (command == 2) {
			OverlayMenu.paint(screenGraphics);
		}

		if (command == 4) {
			OverlayMenu.setInterrupted(false);
		}

		if (command == 5) {
			OverlayMenu.setInterrupted(true);
		}

		if (command == 3) {
			OverlayMenu.setInterrupted(true);
			if (soundEnabled) selectItem(0, true);
		}
	}

    /**
     * archiveBytes is dropped only at load stage 3; System.gc is only a hint to the runtime.
     */
    private static void releaseResources() {
		resetStreams();

		if (loadStage == 3) {
	        archiveBytes = null;
		}

		System.gc();
	}

    /**
     * Phase 0 wraps string 124 to the frame width minus 20 and caches the line data in splashData.
     * Phase 1 waits for scene 18. Phase 2 draws the wrapped text centred.
     */
    private static void drawSplash(int phase) {
		if (phase == 0) {
			setScrollState(-1, 1, true);
			currentLabel = getString(124);
		    splashData = sprites[77].wrapText(currentLabel, Frame.WIDTH - 20, false);
			needsRedraw = true;
		}

		if (phase == 1 && findLastFlaggedScene() == 18) {
	        // Stores the index of the first item of type 53 in menuValues[0]; if there is none,
	        // the old value stays.
	        for (int i = 0; i < itemTypes.length; i++) {
                if (itemTypes[i] == 53) {
                	menuValues[0] = i;
                	break;
	            }
        	}

	        requestAction(36);
            playSound(24);
        }

		if (phase == 2 && (needsRedraw || forceRedraw)) {
			if (forceRedraw) needsRedraw = true;

		    screenGraphics.setColor(0);
		    int width = Frame.WIDTH;
		    int height = Frame.HEIGHT;
			setClip(screenGraphics, 0, 0, width, height);

		    sprites[77].setPalette(0);
			sprites[77].drawWrappedText(screenGraphics, currentLabel, splashData, Frame.CENTER_X, Frame.CENTER_Y, 0, -1, 3, -1);
        }
	}

    /**
     * Close failures are ignored, and the archive reference is dropped either way.
     */
    private static void releaseMedia() {
		if (archive != null) {
            try {
				archive.close();
            } catch (ResourceException th) { }
			archive = null;
		}
	}

    /**
     * Scans up to 20 slots whose type matches and whose column 0 is not -1. A slot is active while
     * Data.tick minus its start tick is below its duration. For example, with start 100 and
     * duration 30, tick 120 is active and tick 130 is not. A duration of -1 never expires.
     */
    private static void processEvents(int type) {
		int k = 0;
		boolean found = false;
		for (; k < 20; k++) {
			if (slotTable[k][8] == type && slotTable[k][0] != -1) {
				boolean active = Data.tick - slotTable[k][7] < slotTable[k][3] | slotTable[k][3] == -1;
				int anchor = slotTable[k][4];
				switch (slotTable[k][1]) {
					case 0: {
						final Data piData = Data.player;
						if (active) {
							if (slotTable[k][7] == Data.tick) {
								int num = slotTable[k][3];
								if (num == -1) {
									num = -1;
								}
								// Anchor modes 0, 3 and 4 create an effect; any other mode clears
								// it. Mode 3 offsets the effect from the player, and mode 4 places
								// it on the actor whose id is in column 5.
								if (anchor != 0 && 3 != anchor && 4 != anchor) {
									piData.setEffect(null);
								} else {
									piData.setEffect(piData.createEffect(slotTable[k][2], num));
									if (3 == anchor) {
										piData.getEffect().setPosition(piData.posX + slotTable[k][5], piData.posY + slotTable[k][6]);
									} else if (4 == anchor) {
										Data target = Data.findById(slotTable[k][5]);
										piData.getEffect().setPosition(target.posX, target.posY + slotTable[k][6]);
									}
								}
							} else {
								if (inDrawMode && piData.getEffect() != null) {
									piData.getEffect().restart();
								}
								if (3 == anchor) {
									piData.getEffect().setPosition(piData.posX + slotTable[k][5], piData.posY + slotTable[k][6]);
								} else if (4 == anchor) {
									Data target = Data.findById(slotTable[k][5]);
									piData.getEffect().setPosition(target.posX, target.posY + slotTable[k][6]);
								}
								// On later ticks the effect is repositioned the same way and held.
								piData.holdEffect();
							}

							// Pressing the slot's key bit, 1 shifted left by column 2, triggers
							// the effect and ends the scan.
							if (Data.checkKeys(1 << slotTable[k][2], false)) {
								if (piData.getEffect() != null) {
									piData.triggerEffect();
								}
								found = true;
							}
							break;
						}
						// An expired kind-0 slot stops the player's effect but does not end the
						// scan. A kind-2 slot ends the scan only once expired.
						if (piData.getEffect() != null) {
							piData.stopEffect();
						}
						break;
					}
					case 2:
						if (!active) {
							found = true;
						}
						break;
					default:
						break;
				}
			}
			if (found)
				break;
		}
		// The loop breaks before k increments, so k still indexes the slot that ended the scan.
		if (found) {
			activeIndex2 = indexOfValue(slotTable[k][0]);
			// An index of 0 or below is stored as -1.
			if (activeIndex2 <= 0) {
				activeIndex2 = -1;
			}
			releaseSlot(slotTable[k][8], false);
			if (actionIndex > 0) {
				actionIndex = -1;
			}
			// In mode 1, pending input is drained while activeSprite still equals this event type.
			if (Data.isMode(1)) {
				while (hasPendingInput() && activeSprite == type) {
					processPendingEvent();
				}
			}
		}
	}

    /**
     * Parts 12 and 13 are drawn whenever their ids are not -1. The labels appear only when camY is
     * 28 or 29, the left label needs an id of 0 or more, and the right label is skipped for id 5.
     */
    private static void drawHud() {
		if (sprites != null && sprites[77] != null) {
			if (hudLeftId != -1) {
				hud.drawPart(screenGraphics, 12);
				if (hudLeftId >= 0 && (camY == 28 || camY == 29)) {
					drawLabelAt(getString(hudLeftId), 19, 3, 0, 0, 0);
				}
			}

			if (hudRightId != -1) {
				hud.drawPart(screenGraphics, 13);
				if ((camY == 28 || camY == 29) && hudRightId != 5) {
					drawLabelAt(getString(hudRightId), 19, 5, 0, 0, 0);
				}
			}
		}
	}

    /**
     * Acts on the first actor whose index equals id: it clears flag 65536, drops focus, restores
     * the actor, then removes it from the packed arrays.
     */
    private static void removeDisplayable(int id) {
		for (int i = 0; i < activeCount; i++) {
            if (actorIndex[i] != id)
                continue;
            actors[i].clearFlags(65536);
            if (actors[i] == Data.focusTarget) {
				Data.clearFocusTarget();
            }
            // spawnInfo is split for respawn into its upper 16 bits and its lower 16 bits. For
            // example, 0x00030005 passes 0x00030000 and 5. The sentinel value skips respawning.
            if (actors[i].spawnInfo != -86065491) {

                boolean flagged = actors[i].hasFlags(4194304);

                actors[i].respawn(actors[i].getKind(), actors[i].spawnInfo & ~0xffff, actors[i].spawnInfo & 0xffff);
                if (actors[i] == Data.player) {

                    if (flagged) {
						actors[i].setAction(-1);
						// The player is lifted by its own height and the animation is stepped back
						// one frame, so the respawn does not start inside the ground.
						int bottom = actors[i].getHeight();
						actors[i].setPosY(actors[i].posY - bottom);
						actors[i].updateBounds();
						actors[i].animation.setFrame(actors[i].animation.getFrame() - 1);
                    }
					actors[i].resetMotion();
                    if (Data.player.state == 65536 || Data.player.state == 131072) {
                    	actors[i].setState(65536, 0);
                    }
                }
            } else

            	if (actors[i] == Data.player && (Data.player.state == 65536 || Data.player.state == 131072) && camY != 34) {
					actors[i].setAction(-1);
					int bottom = actors[i].getHeight();
					actors[i].setPosY(actors[i].posY - bottom);
					actors[i].updateBounds();
					if (Data.player.state == 65536) {
						actors[i].setState(65536, 0);
					} else {
						actors[i].setState(131072, 204);
						actors[i].setVelocity(0, 1024);
					}
            } else
            if (actors[i] == Data.player && Data.player.state == 589824) {
            	Data.player.onEvent(901);
            }

            // shift the remaining actors down over the removed slot
            for (int j = i; j < activeCount; j++) {
                // Stopping at maxActors minus 1 keeps j + 1 inside the arrays when the list is
                // full.
                if (j == maxActors - 1) {
                    actors[j] = null;
                    actorIndex[j] = 0;
                    break;
                }
                actors[j] = actors[j + 1];
                actorIndex[j] = actorIndex[j + 1];
            }

            activeCount--;
            actors[activeCount] = null;
            break;
        }
	}

    /**
     * Returns 0 when no maps exist or neither map holds the key. byteValue keeps only the low 8
     * bits of a mapped value.
     */
    private static byte keyToIndex(int key) {
		byte result = 0;
		Integer keyInt = new Integer(key);

		if (cacheMap == null) return result;
		Integer ind = (Integer) cacheMap.get(keyInt);

		if (ind != null) {
	        result = ind.byteValue();
		}
		else {
			ind = (Integer) codeMapB.get(keyInt);
			if (ind != null) {
		        result = ind.byteValue();
			}
		}
		return result;
	}

    /**
     * Each configTable row must be allocated before setSpriteDefaults fills it; initialized2 is
     * set only after all rows are ready.
     */
    private static void resetState() {
		dirtyFlags = 0;
		frameIndex = 0;

        viewWidth = screenWidth;
		viewHeight = screenHeight;

        configTable = new int[16][];

        configTable[0] = new int[5];
        setSpriteDefaults(0);
        configTable[1] = new int[6];
        setSpriteDefaults(1);
        configTable[9] = new int[3];
        setSpriteDefaults(9);
		configTable[10] = new int[6];
		setSpriteDefaults(10);
		configTable[11] = new int[20];
		setSpriteDefaults(11);
		configTable[12] = new int[2];
		setSpriteDefaults(12);
		configTable[13] = new int[5];
		setSpriteDefaults(13);
		configTable[14] = new int[1];
		setSpriteDefaults(14);
		configTable[5] = new int[1];
		setSpriteDefaults(5);
		configTable[6] = new int[1];
		setSpriteDefaults(6);

        dirtyMask = 0;

        initialized2 = true;
	}

    /**
     * Reads chunk index2 from the resource named in resourceName.
     */
    static final byte[] loadBytes(int index2) {
		return loadChunkData(resourceName, index2, false);
	}

    /**
     * Returns "" when index2 is past the table or decoding throws.
     */
    static String loadString(int index2) {
		String str = "";

		if (index2 >= lookupTable2.length) return str;

        try {
			str = new String(lookupTable2[index2], "UTF-8");
		} catch (Exception e) { }

		return str;
	}
}
