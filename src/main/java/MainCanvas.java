import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {
	static int phase;
	static int frame;
	public static Graphics screenGraphics;
	public static int canvasWidth;
	public static int canvasHeight;
	public static int screenWidth;
	public static int screenHeight;
	public static int frameCounter;
	public static int lastAction;
	public static int lastSound;
	public static boolean isPaused;
	public static boolean stateFlag;
	public static boolean facingRight;
	public static boolean busy;
	public static int[] itemCounts2;
	public static long startTime3;
	public static final int[] keyMap;
	public static Sprite[] sprites;
	public static byte[][] audioData;
	public static byte[][] soundData;
	public static String[] labels;
	public static int chosenCard;
	public static int[][] gameInfo;
	public static boolean soundOn;
	public static byte currentSlot;
	public static boolean isFlashing;
	public static boolean finished;
	public static int nextState;
	public static int screenId2;
	public static int fadeLevel;
	public static int actionCard;
	public static boolean fireHeld2;
	public static byte continues;
	public static boolean hasSlotA;
	public static boolean hasSlotB;
	public static boolean showLevel;
	public static boolean isBonus;
	public static boolean isFirstRun;
	public static boolean animating;
	public static int subState;
	public static long startTime;
	public static long elapsedMillis;
	public static int[] bubbleIds;
	public static int[] bubbleX;
	public static int[] bubbleY;
	public static int menuState;
	public static int previousMenuState;
	public static long frameCount;
	public static long lastLoadMs;
	public static int saveVersion;
	public static int loadVersion;

	// Save data (matches the record layout).
	public static byte[] saveBuffer;
	public static byte helpShown;
	public static byte infoShown;
	public static byte lastKeyCode;
	public static byte activeMap;
	public static byte[] inputBuffer;
	public static short[] scores;
	public static byte[][][] levelStars;
	public static byte[][] spriteMasks;
	public static byte saveMagicD;

	public static Player musicPlayer;
	public static int currentSong;
	public static int bgmIndex;
	public static int jingleIndex;
	public static int ambientIndex;
	public static boolean musicPlaying;
	public static boolean musicInitialized;

	// Scrolling text fields.
	public static String playerName;
	public static int nameLength;
	public static int nameCursor;
	public static int nameMaxLength;
	public static int nameFlags;
	public static int nameX;
	public static int nameY;
	public static int nameWidth;
	public static int nameHeight;

	public static int currentSlot2;
	public static int[] actionQueue;
	public static int keyState;
	public static boolean forceDraw;
	public static boolean isAnimating;

	public static final void renderFrame2(Graphics g) {
		g.setClip(0, 0, 176, 220);
		sprites[0].setPalette(0);

		switch (screenId2) {
			case 7:
				if (finished) {
					if (!sprites[17].isAnimationDone(388)) {
						sprites[17].drawAnimation(g, 388, 88, 110, 0, 0, 0);
						sprites[17].updateAnimation(388, animating);
					} else {
						sprites[17].drawAnimation(g, 387, 88, 110, 0, 0, 0);
						sprites[17].updateAnimation(387, animating);
					}
				}
				break;
			case 10:
				if (isBonus) {
					sprites[17].drawAnimation(g, 386, 88, 55, 0, 0, 0);
					sprites[17].updateAnimation(386, animating);
				} else if (isFirstRun) {
					g.setColor(0x000000);
					g.fillRect(0, 0, 176, 220);
					sprites[19].drawFrame(g, 0, 88, 110, 0, 0, 0);
					sprites[0].drawString(g, labels[75], 88, 110, 33);
				}
				break;
			case 16:
				sprites[17].drawAnimation(g, 386, 88, 55, 0, 0, 0);
				sprites[17].updateAnimation(386, animating);
				break;
			case 17:
				g.setClip(0, 0, 176, 220);
				forceDraw = true;
				if (forceDraw) {
					if (nextState == 6 || nextState == 12) {
						drawSwitchIcon(g);
					}
					drawStatusIcon(g);
				}

				if (showLevel) {
					sprites[0].setPalette(1);
					if (actionQueue[currentSlot2] == 16) {
						// actionCard starts at 5, so 5 selects labels[88] and labels[184].
						sprites[0].drawText(g, "^" + 1 + labels[88 + actionCard - 5], 88, 62, 131, -1, -1, 3, 0, true);
						sprites[2].drawText(g, "^" + 0 + labels[184 + actionCard - 5], 88, 115, 141, -1, -1, 3, 0, true);
					} else if (actionQueue[currentSlot2] == 51) {
						sprites[0].drawText(g, "^" + 1 + labels[83], 88, 72, 131, -1, -1, 3, 0, true);
						sprites[2].drawText(g, "^" + 0 + labels[179], 88, 123, 141, -1, -1, 3, 0, true);
					} else {
						sprites[0].drawText(g, "^" + 1 + labels[88 + actionCard - 5], 88, 72, 131, -1, -1, 3, 0, true);
						sprites[2].drawText(g, "^" + 0 + labels[184 + actionCard - 5], 88, 123, 141, -1, -1, 3, 0, true);
					}
				} else if (hasSlotA) {
					sprites[0].drawText(g, labels[48], 88, 68, 141, -1, -1, 17, 0, true);
					drawMenuList(g, sprites[0], 88, 134, 17);
				} else if (hasSlotB) {
					sprites[0].drawText(g, labels[51], 88, 68, 141, -1, -1, 17, 0, true);
					drawMenuList(g, sprites[0], 88, 134, 17);
				} else {
					drawMenuList(g, sprites[0], 88, 110, 17);
				}
				forceDraw = false;
				break;
			case 19:
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 220);
				if (!isFirstRun) {
					for (int i = 0; i < 5; i++) {
						sprites[6].drawAnimation(g, bubbleIds[i], bubbleX[i], bubbleY[i], 0, 0, 0);
						sprites[6].updateAnimation(bubbleIds[i], animating);
					}
				}
				drawScroll(g, 88, 55, 2);
				break;
			case 22:
				if (forceDraw || isAnimating) {
					drawStatusIcon(g);
					sprites[0].drawText(g, labels[72] + "|" + scores[chosenCard] + "|" + labels[73], 88, 110, 176, -1, -1, 3, 0, true);
					int statusIndex = -1;
					// Zero and the negative markers -1 and -2 are not graded.
					if (scores[chosenCard] > 0) {
						// Type 1 counts a score as good when it reaches a threshold and type 2
						// when it stays under it. Thresholds [4], [3], [2] are tried best first
						// and map to frames 22, 21, 20.
						if ((gameInfo[toLogicalIndex(chosenCard)][0] == 1 && gameInfo[toLogicalIndex(chosenCard)][4] <= scores[chosenCard])
								|| (gameInfo[toLogicalIndex(chosenCard)][0] == 2 && gameInfo[toLogicalIndex(chosenCard)][4] >= scores[chosenCard])) {
							statusIndex = 22;
						} else if ((gameInfo[toLogicalIndex(chosenCard)][0] == 1 && gameInfo[toLogicalIndex(chosenCard)][3] <= scores[chosenCard])
								|| (gameInfo[toLogicalIndex(chosenCard)][0] == 2 && gameInfo[toLogicalIndex(chosenCard)][3] >= scores[chosenCard])) {
							statusIndex = 21;
						} else if ((gameInfo[toLogicalIndex(chosenCard)][0] == 1 && gameInfo[toLogicalIndex(chosenCard)][2] <= scores[chosenCard])
								|| (gameInfo[toLogicalIndex(chosenCard)][0] == 2 && gameInfo[toLogicalIndex(chosenCard)][2] >= scores[chosenCard])) {
							statusIndex = 20;
						}

						if (statusIndex != -1 && sprites[19] != null) {
							sprites[19].drawFrame(g, statusIndex, 88, 137, 0, 0, 0);
						}
					}
				}
				break;
			case 23:
				if (forceDraw || isAnimating) {
					drawStatusIcon(g);
					sprites[0].drawText(g, labels[49], 88, 85, 136, -1, -1, 17, 0, true);
				}
				drawMenuList(g, sprites[0], 88, 129, 17);
				break;
		}

		drawSelection(g, false);

		if (isFlashing) {
			drawSwitchIcon(g);
		}

	}


	public static final void commitState() {
		// For these target states startTime holds a start timestamp. It is turned into an elapsed
		// span, added to the total and zeroed.
		if (nextState == 9 || (actionQueue[currentSlot2] != 11 && nextState == 7)) {
			startTime = System.currentTimeMillis() - startTime;
			elapsedMillis += startTime;
			startTime = 0;
		}
		if (fireHeld2) {
			setSelection(2, 3);
		} else {
			setSelection(2, -1);
		}
		// With ambientIndex at -1, requestSong returns without doing anything.
		requestSong(ambientIndex);
		screenId2 = nextState;
		animating = false;
	}

	public static final void enterSpecialState(boolean bonus) {
		setSelection(-1, -1);
		fadeLevel = 3000;
		screenId2 = 10;
		isBonus = bonus;
		isFirstRun = !bonus;
		if (bonus) {
			sprites[17].setAnimation(386, 17, false);
			stopAllMusic();
			playTrack(3, 0);
		} else {
			sprites[17].setAnimation(386, 18, false);
			// Track 8 is not restarted if it is already playing.
			if (!isPlayingSong(8)) {
				stopAllMusic();
				playTrack(8, 0);
			}
		}
	}

	public static final void handleSoftKey(int keyCode) {
		if (keyCode == 296) {
			// With one continue left, the special state is entered instead of using it up.
			if (continues == 1) {
				enterSpecialState(false);
			} else {
				isBonus = false;
				screenId2 = 16;
				sprites[17].setAnimation(386, 18, false);
				continues--;
				stopAllMusic();
				playTrack(2, 0);
			}
			// Set after enterSpecialState, so 4000 replaces the 3000 it sets.
			fadeLevel = 4000;
			setSelection(-1, -1);
		}
		subState = keyCode;
	}

	public static final void drawPendingText(Graphics g) {
		if (previousMenuState != menuState) {
			loadVersion = 0;
			// On screen 17 previousMenuState is not updated, so this block runs again on every
			// call.
			if (17 != screenId2) {
				previousMenuState = menuState;
			}
			lastLoadMs = frameCount;
			// Only the return value of drawText is used here, with no Graphics. Text pages by 3
			// units, so saveVersion is the page count when there is more than one page.
			if (3 < sprites[2].drawText(null, labels[menuState], 0, 0, 120, -1, -1, 20, 3, true)) {
				saveVersion = sprites[2].drawText(null, labels[menuState], 0, 0, 120, -1, -1, 20, 3, true) / 3;
			} else {
				saveVersion = 0;
			}
			if (menuState != 0) {
				sprites[17].drawAnimation(g, 391, 88, 7, 0, 0, 0);
				sprites[17].updateAnimation(391, animating);
				// The text is not drawn until the opening animation has finished.
				if (!sprites[17].isAnimationDone(391)) {
					return;
				}
			}
		}

		if (menuState != 0) {
			// On screen 7 these keys move to the next page, or close a message that has only one
			// page.
			if (screenId2 == 7 && (keyState & 0x40020) != 0) {
				if (saveVersion > 0) {
					loadVersion += 3;
					if (loadVersion >= sprites[2].drawText(null, labels[menuState], 0, 0, 120, -1, -1, 20, 3, true)) {
						menuState = 0;
						saveVersion = 0;
					}
					lastLoadMs = frameCount;
				} else {
					menuState = 0;
					saveVersion = 0;
				}
			}

			// Moves to the next 3-unit page every 30 frames. Once past the end the message is
			// cleared.
			if (frameCount > lastLoadMs + 30) {
				loadVersion += 3;
				lastLoadMs = frameCount;
				if (loadVersion >= sprites[2].drawText(null, labels[menuState], 0, 0, 120, -1, -1, 20, 3, true)) {
					menuState = 0;
					saveVersion = 0;
				}
			}

			sprites[2].charSpacing = 1;
			sprites[2].lineSpacing = 3;

			if (menuState != 0) {
				sprites[17].drawFrame(g, 0, 88, 7, 0, 0, 0);
				if (saveVersion > 0) {
					sprites[17].drawFrame(g, 95, 126, 66, 0, 0, 0);
				}

				sprites[2].setPalette(0);
				sprites[2].drawText(g, labels[menuState], 88, 20, 120, loadVersion, 3, 1, 2, true);
			}
		}
	}


	public static final boolean isPlayingSong(int songIndex) {
		// Only counts as playing if the player exists, holds this song and is in the STARTED
		// state.
		if (musicPlayer != null && currentSong == songIndex) {
			if (musicPlayer.getState() == Player.STARTED) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static final void releasePlayer() {
		if (musicPlayer != null) {
			// Unlike stopPlayback, this leaves currentSong as it is.
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer = null;
			System.gc();
		}
	}

	public static final void requestSong(int songIndex) {
		if (songIndex < 0) {
			return;
		}
		// Before music is set up, the request is only remembered in bgmIndex. After that it plays
		// looping forever and clears the ambient request.
		if (!musicInitialized) {
			bgmIndex = songIndex;
		} else {
			jingleIndex = songIndex;
			bgmIndex = jingleIndex;
			playTrack(jingleIndex, -1);
			ambientIndex = -1;
		}
	}

	public static final void playTrack(int trackIndex, int loopCount) {
		if (trackIndex < 0) {
			return;
		}

		if (trackIndex != currentSong || !isPlayingSong(currentSong)) {
			// Before music is set up, a tune request only records bgmIndex for later. Tracks other
			// than 0, 2, 3 and 8 are switched to loop forever.
			if (trackIndex < 10 && loopCount != -1) {
				if (!musicInitialized) {
					bgmIndex = trackIndex;
					return;
				}
				jingleIndex = trackIndex;
				bgmIndex = jingleIndex;
				if (trackIndex != 0 && trackIndex != 3 && trackIndex != 2 && trackIndex != 8) {
					loopCount = -1;
				}
			}

			if (trackIndex < 10 || currentSong >= 10 || !isPlayingSong(currentSong)) {
				if (musicPlaying || (musicInitialized && jingleIndex == trackIndex)) {
					stopPlayback();

					try {
						// Content type is chosen from the header bytes ("MThd", "RIFF", "ID3").
						if (soundData[trackIndex] != null && currentSong != trackIndex) {
							if (soundData[trackIndex][0] == 77
									&& soundData[trackIndex][1] == 84
									&& soundData[trackIndex][2] == 104
									&& soundData[trackIndex][3] == 100) {
								musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[trackIndex]), "audio/midi");
							} else if (soundData[trackIndex][0] == 82
									&& soundData[trackIndex][1] == 73
									&& soundData[trackIndex][2] == 70
									&& soundData[trackIndex][3] == 70) {
								musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[trackIndex]), "audio/x-wav");
							} else if (soundData[trackIndex][0] == 73
									&& soundData[trackIndex][1] == 68
									&& soundData[trackIndex][2] == 51
									&& soundData[trackIndex][3] == 3) {
								musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[trackIndex]), "audio/aac");
							} else {
								musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[trackIndex]), "audio/amr");
							}
						}

						// realize and prefetch come before start so the first start does not stall
						// on loading.
						if (musicPlayer != null && currentSong != trackIndex) {
							musicPlayer.realize();
							musicPlayer.prefetch();
						}

						// A loop count of 0 leaves the player's default. Player.setLoopCount
						// rejects 0.
						if (loopCount != 0) {
							musicPlayer.setLoopCount(loopCount);
						}
						musicPlayer.start();
						currentSong = trackIndex;
					} catch (Exception ex) {
						ex.printStackTrace();
						stopPlayback();
						musicPlayer = null;
						currentSong = -1;
					}

					if (trackIndex < 10 && loopCount != -1) {
						ambientIndex = -1;
					}
				} else {
					currentSong = trackIndex;
				}
			}
		}
	}

	public static final void stopPlayback() {
		if (currentSong >= 0 && musicPlayer != null) {
			try {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Cleared even when there is no player, so the next playTrack is never skipped as already
		// playing.
		currentSong = -1;
	}

	public static final void stopAllMusic() {
		stopPlayback();
	}

	public static final void initScroll(String text, int width, int height, int lineHeight, int spriteIndex) {
		playerName = text;
		nameLength = width;
		nameCursor = height;
		nameX = 0;
		nameFlags = sprites[spriteIndex].lineSpacing + sprites[spriteIndex].getFontHeight(0);
		// Number of visible lines plus 2, so partly visible lines at the top and bottom are also
		// drawn. A height of 100 with 12-pixel lines gives 10.
		nameHeight = nameCursor / nameFlags + 2;
		// The scroll length is the text extent plus the view height, so the text scrolls fully out
		// before it wraps.
		nameMaxLength = sprites[spriteIndex].drawText(null, playerName, 0, 0, nameLength, -1, -1, 20, 1, true) + nameCursor;
	}

	public static final boolean advanceScroll(int delta) {
		boolean wrapped = false;
		nameX += delta;
		if (nameX > nameMaxLength) {
			nameX -= nameMaxLength;
			wrapped = true;
		} else if (nameX < 0) {
			nameX = 0;
		}

		if (nameX < nameCursor) {
			nameWidth = 0;
			nameY = nameCursor - nameX;
		} else {
			// nameWidth is the first visible line and nameY is the pixel offset. With line height
			// 12, view 100 and position 130, this gives line 2 and offset 24 - 130 + 100 = -6.
			nameWidth = (nameX - nameCursor) / nameFlags;
			nameY = (nameX - nameCursor) / nameFlags * nameFlags - nameX + nameCursor;
		}
		return wrapped;
	}

	public static final void drawScroll(Graphics g, int x, int y, int spriteIndex) {
		sprites[spriteIndex].drawText(g, playerName, x, y + nameY, nameLength, nameWidth, nameHeight, 17, 2, false);
	}

	public static final void collectGarbage() {
		System.gc();
	}

	public static final void allocateBuffers() {
		// Must run before any load, reset or save, because they all index these arrays. phase is
		// capped at 8 star slots.
		levelStars = new byte[3][8][1 + (phase > 8 ? 8 : phase)];
		spriteMasks = new byte[3][8];
		inputBuffer = new byte[8];
		scores = new short[12];
		// Record size is a 5-byte header, (1 + min(phase, 8)) star bytes per level for 3 maps of 8
		// levels, 24 mask bytes, 8 item bytes and 12 two-byte scores. With phase 3 that is 96 + 24
		// + 8 + 24 + 5 = 157 bytes.
		saveBuffer = new byte[3 * (1 + (phase > 8 ? 8 : phase)) * 8 + 24 + 8 + 24 + 5];
	}

	public static final void writeSaveData(byte[] buffer) {
		int index = 0;

		buffer[index++] = helpShown;
		buffer[index++] = infoShown;
		buffer[index++] = activeMap;
		buffer[index++] = saveMagicD;
		buffer[index++] = lastKeyCode;

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				for (int item = 0; item < 1 + (phase > 8 ? 8 : phase); item++) {
					int slot = index++;
					// saveBuffer holds what is already stored, so saving never loses progress.
					// Slot 0 (the level's count) keeps the higher value, and a flag slot that is
					// already 1 stays 1.
					if ((item == 0 && saveBuffer[slot] < levelStars[map][level][item])
							|| (item != 0 && saveBuffer[slot] != 1)) {
						saveBuffer[slot] = levelStars[map][level][item];
					}
					buffer[slot] = saveBuffer[slot];
				}
			}
		}

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				buffer[index++] = spriteMasks[map][level];
			}
		}

		for (int item = 0; item < 8; item++) {
			int slot = index++;
			// Item bytes only ever rise, so an item that was seen is not locked again by the
			// in-memory copy.
			if (saveBuffer[slot] < inputBuffer[item]) {
				saveBuffer[slot] = inputBuffer[item];
			}
			buffer[slot] = saveBuffer[slot];
		}

		for (int item = 0; item < 12; item++) {
			buffer[index++] = (byte) ((scores[item] & 0xFF00) >> 8);
			buffer[index++] = (byte) (scores[item] & 0xFF);
		}
	}

	public static final void readSaveData(byte[] buffer) {
		int index = 0;

		helpShown = buffer[index++];
		infoShown = buffer[index++];
		activeMap = buffer[index++];
		saveMagicD = buffer[index++];
		lastKeyCode = buffer[index++];

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				for (int item = 0; item < 1 + (phase > 8 ? 8 : phase); item++) {
					levelStars[map][level][item] = buffer[index++];
				}
			}
		}

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				spriteMasks[map][level] = buffer[index++];
			}
		}

		for (int item = 0; item < 8; item++) {
			inputBuffer[item] = buffer[index++];
		}
		for (int item = 0; item < 12; item++) {
			// The high byte is sign-extended on purpose; the low byte is masked so its sign bits
			// do not overwrite the high byte.
			scores[item] = (short) (buffer[index++] << 8);
			scores[item] |= buffer[index++] & 0xFF;
		}
	}

	public static final void resetSaveData() {
		// Starts at 2, so the first two header bytes in saveBuffer are left as they were.
		int pos = 2;

		activeMap = -1;
		saveBuffer[pos++] = -1;
		saveMagicD = 0;
		saveBuffer[pos++] = 0;
		lastKeyCode = -1;
		saveBuffer[pos++] = -1;

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				// Only the first level of each map starts open (-1); the others start locked (-2)
				// until markStageUnlocked.
				if (level % 8 == 0) {
					levelStars[map][level][0] = -1;
					saveBuffer[pos++] = -1;
				} else {
					levelStars[map][level][0] = -2;
					saveBuffer[pos++] = -2;
				}
				for (int item = 1; item < 1 + (phase > 8 ? 8 : phase); item++) {
					levelStars[map][level][item] = 0;
					saveBuffer[pos++] = 0;
				}
			}
		}

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				if (map == 0) {
					spriteMasks[map][level] = 7;
					saveBuffer[pos++] = 7;
				} else if (map == 1) {
					spriteMasks[map][level] = 5;
					saveBuffer[pos++] = 5;
				} else {
					spriteMasks[map][level] = 4;
					saveBuffer[pos++] = 4;
				}
			}
		}

		for (int item = 0; item < 8; item++) {
			inputBuffer[item] = -2;
			saveBuffer[pos++] = -2;
		}

		for (int item = 0; item < 12; item++) {
			scores[item] = -2;
			// -2 as a big-endian short is 0xFF 0xFE, which is the bytes -1 and -2 that
			// readSaveData turns back into -2.
			saveBuffer[pos++] = -1;
			saveBuffer[pos++] = -2;
		}

		saveRecordStore();
	}

	public static final void markScoreUnlocked(int index) {
		// Only moves -2 to -1, so a score that was already set is not cleared.
		if (scores[index] == -2) {
			scores[index] = -1;
		}
	}

	public static final void markItemSeen(int index) {
		if (inputBuffer[index] == -2) {
			inputBuffer[index] = -1;
		}
		saveRecordStore();
	}

	public static final void resetStage(int map, int levelIndex) {
		levelStars[map][levelIndex][0] = 0;
		for (int item = 0; item < (phase > 8 ? 8 : phase); item++) {
			levelStars[map][levelIndex][item + 1] = 0;
		}
		setStageDefault(map, levelIndex);
	}

	public static final void clearStageCounters(int map, int levelIndex) {
		// Offset of a level's count byte is 5 + map*8*(1+n) + level*(1+n), with n = min(phase, 8).
		// With phase 3, map 1 and level 2 give 5 + 32 + 8 = 45. Levels whose stored count has
		// reached n are left untouched.
		if (saveBuffer != null && saveBuffer[5 + map * 8 * (1 + (phase > 8 ? 8 : phase)) + levelIndex * (1 + (phase > 8 ? 8 : phase))] < (phase > 8 ? 8 : phase)) {
			saveBuffer[5 + map * 8 * (1 + (phase > 8 ? 8 : phase)) + levelIndex * (1 + (phase > 8 ? 8 : phase))] = 0;
			for (int item = 0; item < (phase > 8 ? 8 : phase); item++) {
				saveBuffer[5 + map * 8 * (1 + (phase > 8 ? 8 : phase)) + levelIndex * (1 + (phase > 8 ? 8 : phase)) + item + 1] = 0;
			}
		}
	}

	public static final void recordStageHit(int subIndex, int levelIndex, int actionIndex, int result) {
		if (result == 1) {
			levelStars[currentSlot][levelIndex][0]++;
			levelStars[currentSlot][levelIndex][actionIndex + 1] = 1;
			// audioData[2] uses 9 entries per level, which is one more than the cap of 8 per
			// level.
			markScoreUnlocked(audioData[2][levelIndex * 9 + actionIndex] & 0xFF);
		}

		// A level counts as complete once its count reaches min(phase, 8). Completing it opens the
		// next level (levels 0 to 7) and puts its mask back to the map default.
		if (levelStars[currentSlot][levelIndex][0] >= (phase > 8 ? 8 : phase)) {
			if (levelIndex < 7) {
				markStageUnlocked(currentSlot, levelIndex + 1);
			}
			setStageDefault(currentSlot, levelIndex);
		} else {
			spriteMasks[currentSlot][levelIndex] = (byte) subIndex;
		}

		// Completing the last level of the current map turns soundOn on.
		if (levelStars[currentSlot][7][0] >= (phase > 8 ? 8 : phase)) {
			soundOn = true;
		}
		saveRecordStore();
	}

	public static final void setStageDefault(int map, int levelIndex) {
		if (map == 0) {
			spriteMasks[map][levelIndex] = 7;
		} else if (map == 1) {
			spriteMasks[map][levelIndex] = 5;
		} else {
			spriteMasks[map][levelIndex] = 4;
		}
	}

	public static final void markStageUnlocked(int map, int levelIndex) {
		if (levelStars[map][levelIndex][0] == -2) {
			levelStars[map][levelIndex][0] = -1;
			setStageDefault(map, levelIndex);
		}
	}

	public static final void saveRecordStore() {
		byte[] data = new byte[3 * (1 + (phase > 8 ? 8 : phase)) * 8 + 24 + 8 + 24 + 5];
		writeSaveData(data);

		try {
			RecordStore recordStore = RecordStore.openRecordStore("FT_GL", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, 3 * (1 + (phase > 8 ? 8 : phase)) * 8 + 24 + 8 + 24 + 5);
			} else {
				// The store holds one record. The first record added to a new RecordStore gets ID
				// 1.
				recordStore.setRecord(1, data, 0, 3 * (1 + (phase > 8 ? 8 : phase)) * 8 + 24 + 8 + 24 + 5);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void loadRecordStore() {
		boolean needsReset = false;
		try {
			RecordStore recordStore = RecordStore.openRecordStore("FT_GL", true);
			if (recordStore.getNumRecords() == 0) {
				needsReset = true;
			} else {
				byte[] data = recordStore.getRecord(1);
				// A record of a different length, for example after phase changed, is not read but
				// replaced with fresh defaults.
				if (data.length != 3 * (1 + (phase > 8 ? 8 : phase)) * 8 + 24 + 8 + 24 + 5) {
					needsReset = true;
				} else {
					// The loaded record becomes the baseline that writeSaveData merges against.
					saveBuffer = data;
					readSaveData(data);
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (needsReset) {
			resetSaveData();
		}
	}

}
