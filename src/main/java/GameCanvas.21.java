import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Each screen method is driven by one state code: 0 builds the screen, 1 handles keys, 2 draws,
 * and 3 tears down. All screens share these static fields and assume a 176x220 display, so x 88 is
 * the horizontal centre.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static int phase;
    public static int score;
    public static int lastInput;
    public static int numsRemaining;
    public static int highScore;
    public static boolean isPaused;
    public static int[] enemyCount;
    public static long elapsedMs;
    public static int[] targetIndices;
    public static int[] enemyHP;
    public static int[] enemyMaxHP;
    public static int[] enemyLevels;
    public static boolean[] isAlive;
    public static boolean[] hidden;
    public static int[][] itemGrid;
    public static boolean gridDirty;
    public static int[] animTicks;
    public static int[] activeSlots;
    public static Sprite[] sprites;
    public static String[] labels;
    public static int nextScreen;
    public static int cameraY;
    public static boolean autoSave;
    public static int gameMode;
    public static boolean hasSave;
    public static int currentLevel;
    public static int[][] gameInfo;
    public static int[] availableIds;
    public static byte currentSlot;
    public static int[] itemIds;
    public static String[] itemLabels;
    public static int menuCursor;
    public static boolean exitPending;
    public static boolean canUse;
    public static int iconState;
    public static byte difficulty;
    public static boolean animating;
    public static byte[] saveBuffer;
    public static byte lastKeyCode;
    public static byte[] inputBuffer;
    public static short[] scores;
    public static byte[][][] levelStars;
    public static byte saveMagicD;
    public static boolean musicPlaying;
    public static boolean musicInitialized;
    public static Graphics display;
    public static int isPortrait;
    public static int scrollOff;
    public static int keyState2;
    public static int keyDown;
    public static int keyState;
    public static int keyLast;
    public static boolean needsRedraw;
    public static boolean forceDraw;
    public static int[] state;

    /**
     * Entry 0 turns both sound flags on and entry 1 turns both off. The cursor starts on entry 1.
     */
    public static final void runMainMenu(int initState) {
        if (initState == 0) {
            scrollOff = 0;
            initMenu(-1, 1, 0);
            addMenuEntry(labels[46], 0, true);
            addMenuEntry(labels[47], 1, true);
            menuCursor = 1;
            // Sprite 2 is switched to palette 1 for this screen and set back to palette 0 in state
            // 3, which other screens expect.
            sprites[2].setPalette(1);
            sprites[2].charSpacing = 1;
            sprites[2].lineSpacing = 3;
            setSelection(0, -1);
            needsRedraw = true;
            forceDraw = true;
        }
        if (initState == 1) {
            if ((keyDown & 0x20100) != 0) {
                scrollMenuDown();
            } else if ((keyDown & 0x4004) != 0) {
                scrollMenuUp();
            } else if ((keyDown & 0x41020) != 0) {
                switch (itemIds[menuCursor]) {
                    case 0:
                        musicPlaying = true;
                        musicInitialized = true;
                        markQueueDirty();
                        break;
                    case 1:
                        musicPlaying = false;
                        musicInitialized = false;
                        markQueueDirty();
                        break;
                }
            }
            // Key state is cleared after every update, so one press is acted on only once.
            keyState2 = keyState = keyDown = keyLast = 0;
            needsRedraw = true;
        }
        // This draws only when forceDraw is set, and clears it afterwards.
        if (initState == 2 && forceDraw) {
            display.setColor(0);
            display.fillRect(0, 0, 176, 220);
            sprites[2].setPalette(1);
            sprites[2].drawWrappedString(display, labels[53], 88, 90, 180, -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
            for (int i = 0; i < 2; i++) {
                if (i == menuCursor) {
                    // The spacing is 15 scaled by 220/320 in integer arithmetic, evaluated left to
                    // right. Row 1 is 120 + 3300/320 = 130.
                    sprites[2].drawString(display, "> " + itemLabels[i] + " <", 88, 120 + i * 15 * 220 / 320, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    sprites[2].drawString(display, itemLabels[i], 88, 120 + i * 15 * 220 / 320, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            drawSelection(display, true);
            forceDraw = false;
        }
        if (initState == 3) {
            sprites[2].setPalette(0);
            clearMenu();
        }
    }

    public static final void runContinueMenu(int initState) {
        if (initState == 0) {
            initMenu(-1, 1, 0);
            addMenuEntry(labels[46], 0, true);
            addMenuEntry(labels[47], 1, true);
            menuCursor = 1;
            setSelection(0, 1);
            needsRedraw = true;
            forceDraw = true;
        }
        if (initState == 1) {
            if ((keyDown & 0x20100) != 0) {
                scrollMenuDown();
            } else if ((keyDown & 0x4004) != 0) {
                scrollMenuUp();
            } else if ((keyDown & 0x41020) != 0) {
                switch (itemIds[menuCursor]) {
                    case 0:
                        // This returns before the key reset and redraw request below.
                        isPortrait ^= 1;
                        menuCursor = 0;
                        return;
                    case 1:
                        pushAction(2);
                        markQueueDirty();
                        break;
                }
            } else if ((keyDown & 0x2000) != 0) {
                // Going back plays track 10 before queueing action 2. The other screens use the
                // same order.
                playTrack(10, 0);
                pushAction(2);
                markQueueDirty();
            }
            keyState2 = keyState = keyDown = keyLast = 0;
            needsRedraw = true;
        }
        if (initState == 2) {
            forceDraw = true;
            if (forceDraw) {
                drawPanel(display);
                drawTitle(display, labels[25]);
                sprites[0].setPalette(0);
                sprites[0].drawWrappedString(display, labels[51], 88, 41, 126, -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
                drawMenuList(display, sprites[0], 88, 110, 20);
                drawSelection(display, true);
                forceDraw = false;
            } else {
                drawMenuList(display, sprites[0], 88, 110, 20);
            }
        }
        if (initState == 3) {
            clearMenu();
        }
    }

    public static final void runSettingsMenu(int initState) {
        if (initState == 0) {
            initMenu(-1, 1, 0);
            addMenuEntry(musicPlaying ? labels[37] : labels[38], 0, true);
            addMenuEntry(musicInitialized ? labels[39] : labels[40], 1, true);
            addMenuEntry(labels[29], 3, true);
            setSelection(0, 1);
            needsRedraw = true;
            forceDraw = true;
        }
        if (initState == 1) {
            if ((keyDown & 0x20100) != 0) {
                scrollMenuDown();
            } else if ((keyDown & 0x4004) != 0) {
                scrollMenuUp();
            } else if ((keyDown & 0x41020) != 0) {
                // A full redraw is needed because the chosen entry's label is replaced in place
                // below.
                forceDraw = true;
                switch (itemIds[menuCursor]) {
                    case 0:
                        // Switching on plays track 11 as audible feedback. Switching off stops any
                        // playback.
                        musicPlaying = !musicPlaying;
                        if (musicPlaying) {
                            playTrack(11, 0);
                        } else {
                            stopPlayback();
                        }
                        itemLabels[menuCursor] = musicPlaying ? labels[37] : labels[38];
                        break;
                    case 1:
                        musicInitialized = !musicInitialized;
                        if (musicInitialized) {
                            playTrack(11, 0);
                        } else {
                            stopPlayback();
                        }
                        itemLabels[menuCursor] = musicInitialized ? labels[39] : labels[40];
                        break;
                    case 3:
                        // canUse is cleared before action 64 is queued. The confirm screen reads
                        // it to choose its text and where to go next.
                        canUse = false;
                        pushAction(64);
                        markQueueDirty();
                        break;
                }
            } else if ((keyDown & 0x2000) != 0) {
                playTrack(10, 0);
                pushAction(2);
                markQueueDirty();
            }
            keyState2 = keyState = keyDown = keyLast = 0;
            needsRedraw = true;
        }
        if (initState == 2) {
            if (forceDraw) {
                drawPanel(display);
                drawTitle(display, labels[19]);
                drawMenuList(display, sprites[0], 88, 110, 20);
                drawSelection(display, true);
                forceDraw = false;
            } else {
                drawMenuList(display, sprites[0], 88, 110, 20);
            }
        }
        if (initState == 3) {
            clearMenu();
        }
    }

    public static final void runInventoryScreen(int initState) {
        if (initState == 0) {
            // Screen state is kept in nine slots. state[0] is the tab (0..3) and state[1] is the
            // scroll offset. state[2..4] count scores by tier, best first, and state[5..7] count
            // inputBuffer values by tier, best first. state[8] is how many entries from the top
            // count as reached. countOwnedItems only adds to slots 2..7, so it relies on this
            // fresh zeroed array.
            state = new int[9];
            state[8] = 0;
            // last entry (counting from the top) that has progress in any of the three blocks
            for (int j = 7; j >= 0; j--) {
                // An entry counts as reached when any of its three blocks holds a value of at
                // least min(phase, 8). Each entry uses 1 + min(phase, 8) bytes, after a 5-byte
                // lead. With phase 3 the stride is 4, so entry 2 of the block starting at row 8
                // sits at 5 + 8*4 + 2*4 = 45. When hasSave is set every entry counts, so the scan
                // stops at j = 7 and the limit becomes 8.
                if (saveBuffer[5 + 0 * (1 + (phase > 8 ? 8 : phase)) + j * (1 + (phase > 8 ? 8 : phase))] >= (phase > 8 ? 8 : phase)
                        || saveBuffer[5 + 8 * (1 + (phase > 8 ? 8 : phase)) + j * (1 + (phase > 8 ? 8 : phase))] >= (phase > 8 ? 8 : phase)
                        || saveBuffer[5 + 16 * (1 + (phase > 8 ? 8 : phase)) + j * (1 + (phase > 8 ? 8 : phase))] >= (phase > 8 ? 8 : phase)
                        || hasSave) {
                    state[state.length - 1] = j + 1;
                    break;
                }
            }
            sprites[18].setAnimation(0, 1, true);
            sprites[18].setAnimation(1, 2, true);
            sprites[18].setAnimation(2, 3, true);
            sprites[18].setAnimation(3, 4, true);
            state[0] = 0;
            countOwnedItems();
            setSelection(-1, 1);
            needsRedraw = true;
        }
        if (initState == 1) {
            if ((keyDown & 0x2000) != 0) {
                playTrack(10, 0);
                pushAction(2);
                markQueueDirty();
            } else if ((keyDown & 0x8010) != 0) {
                // Changing tab resets the scroll, because each tab has its own row count and
                // limits.
                state[1] = 0;
                state[0]--;
                // The tabs wrap around: going left from 0 lands on 3, and going right from 3 lands
                // on 0.
                if (state[0] < 0) {
                    state[0] = 3;
                }
                needsRedraw = true;
            } else if ((keyDown & 0x10040) != 0) {
                state[1] = 0;
                state[0]++;
                if (state[0] > 3) {
                    state[0] = 0;
                }
                needsRedraw = true;
            } else if ((keyDown & 0x4004) != 0) {
                state[1]--;
                if (state[1] < 0) {
                    state[1] = 0;
                }
                needsRedraw = true;
            } else if ((keyDown & 0x20100) != 0) {
                state[1]++;
                // This tab always has 8 entries and shows 6 rows, so the largest offset is 8 - 6 =
                // 2.
                if (state[0] == 2) {
                    if (state[1] > 2) {
                        state[1] = 2;
                    }
                } else if (state[0] == 1) {
                    // With fewer than 6 ids this limit goes negative, and the check below pulls it
                    // back to 0.
                    if (state[1] > availableIds.length - 6) {
                        state[1] = availableIds.length - 6;
                    }
                    if (state[1] < 0) {
                        state[1] = 0;
                    }
                } else if (state[0] == 3) {
                    // This tab shows three rows, so the offset stops three short of the reached
                    // count and never goes below 0.
                    if (state[1] > state[state.length - 1] - 3) {
                        state[1] = state[state.length - 1] - 3;
                        if (state[1] < 0) {
                            state[1] = 0;
                        }
                    }
                }
                needsRedraw = true;
            }
            keyState2 = keyState = keyDown = keyLast = 0;
        }
        if (initState == 2) {
            sprites[0].setPalette(0);
            drawPanel(display);
            drawTitle(display, labels[16]);
            boolean nextHidden = true;
            if (state[0] == 2) {
                drawHeader(display, labels[14]);
                for (int j = 0; j < 8 - state[1] && j < 6; j++) {
                    int listTextIndex = j + state[1];
                    sprites[2].setPalette(0);
                    // Rows are 30 scaled by 220/320 apart: j = 1 gives 65 + 20 = 85, and j = 5
                    // gives 65 + 103 = 168.
                    sprites[2].drawString(display, labels[100 + getUnitIndex(listTextIndex)], 88, 65 + j * 30 * 220 / 320, Graphics.HCENTER | Graphics.VCENTER);
                    int listDestX = -1;
                    if (inputBuffer[listTextIndex] > 0) {
                        byte item = inputBuffer[listTextIndex];
                        // Tiers are steps of 8: 24 and up gives frame 22, 16..23 gives 21, and
                        // 8..15 gives 20. Values 1..7 get no frame, so the number is drawn centred
                        // at x 88 rather than beside a frame at x 48.
                        if (inputBuffer[listTextIndex] >= 3 * 8) {
                            listDestX = 22;
                        } else if (inputBuffer[listTextIndex] >= 2 * 8 && inputBuffer[listTextIndex] < 3 * 8) {
                            listDestX = 21;
                        } else if (inputBuffer[listTextIndex] >= 1 * 8 && inputBuffer[listTextIndex] < 2 * 8) {
                            listDestX = 20;
                        }
                        if (listDestX != -1) {
                            sprites[19].drawFrame(display, listDestX, 128, 65 + j * 30 * 220 / 320 + 10, 0, 0, 0);
                            sprites[2].drawString(display, item + "", 48, 65 + j * 30 * 220 / 320 + 10 + 0, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            sprites[2].drawString(display, item + "", 88, 65 + j * 30 * 220 / 320 + 10, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else {
                        sprites[2].drawString(display, 0 + "", 88, 65 + j * 30 * 220 / 320 + 10, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                if (state[1] + 6 >= 8) {
                    nextHidden = false;
                }
            } else if (state[0] == 1) {
                drawHeader(display, labels[15]);
                for (int i = 0; i < availableIds.length - state[1] && i < 6; i++) {
                    int recID = availableIds[i + state[1]];
                    sprites[2].setPalette(0);
                    sprites[2].drawString(display, labels[88 + recID], 88, 65 + i * 30 * 220 / 320, Graphics.HCENTER | Graphics.VCENTER);
                    int listDestX = -1;
                    if (scores[recID] > 0) {
                        short item = scores[recID];
                        // gameInfo[..][0] picks the direction. With 1, the score must reach the
                        // threshold; with 2, it must stay at or below it. Thresholds [4], [3] and
                        // [2] give frames 22, 21 and 20, tested best first. For example, type 1
                        // with thresholds 100/200/300 and a score of 250 draws frame 21.
                        if (((gameInfo[toLogicalIndex(recID)][0] == 1) && gameInfo[toLogicalIndex(recID)][4] <= scores[recID])
                                || ((gameInfo[toLogicalIndex(recID)][0] == 2) && gameInfo[toLogicalIndex(recID)][4] >= scores[recID])) {
                            listDestX = 22;
                        } else if (((gameInfo[toLogicalIndex(recID)][0] == 1) && gameInfo[toLogicalIndex(recID)][3] <= scores[recID])
                                || ((gameInfo[toLogicalIndex(recID)][0] == 2) && gameInfo[toLogicalIndex(recID)][3] >= scores[recID])) {
                            listDestX = 21;
                        } else if (((gameInfo[toLogicalIndex(recID)][0] == 1) && gameInfo[toLogicalIndex(recID)][2] <= scores[recID])
                                || ((gameInfo[toLogicalIndex(recID)][0] == 2) && gameInfo[toLogicalIndex(recID)][2] >= scores[recID])) {
                            listDestX = 20;
                        }
                        if (listDestX != -1) {
                            sprites[19].drawFrame(display, listDestX, 128, 65 + i * 30 * 220 / 320 + 10, 0, 0, 0);
                            sprites[2].drawString(display, item + "", 48, 65 + i * 30 * 220 / 320 + 10 + 0, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            sprites[2].drawString(display, item + "", 88, 65 + i * 30 * 220 / 320 + 10, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else {
                        sprites[2].drawString(display, 0 + "", 88, 65 + i * 30 * 220 / 320 + 10, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                if (state[1] + 6 >= availableIds.length) {
                    nextHidden = false;
                }
            } else if (state[0] == 0) {
                drawHeader(display, labels[17]);
                nextHidden = false;
                // The overview tab has no scrolling. Forcing the offset to 0 keeps the up arrow
                // hidden here.
                state[1] = 0;
                sprites[2].setPalette(2);
                sprites[2].drawString(display, labels[7], 88, 74, Graphics.HCENTER | Graphics.VCENTER);
                sprites[2].setPalette(0);
                for (int j = 0; j < 3; j++) {
                    sprites[2].drawString(display, labels[54 + j], 88, 74 + (j + 1) * 15 * 220 / 320, 6);
                    // A star frame marks each of the three blocks whose last entry has reached
                    // min(phase, 8).
                    if (levelStars[j][7][0] >= (phase > 8 ? 8 : phase)) {
                        sprites[19].drawFrame(display, 24, 58, 74 + (j + 1) * 15 * 220 / 320 - 7 + 0, 0, 0, 6);
                    }
                }
                // A lastKeyCode of -1 means there is nothing to quote. Any other value indexes
                // labels from 125.
                if (lastKeyCode != -1) {
                    sprites[2].setPalette(0);
                    sprites[2].drawString(display,
                            "\"" + labels[125 + lastKeyCode] + "\"",
                            88, 57, Graphics.HCENTER | Graphics.VCENTER);
                }
                sprites[2].setPalette(2);
                sprites[2].drawString(display, labels[14], 88, 123, Graphics.HCENTER | Graphics.VCENTER);
                sprites[19].drawFrame(display, 20, 37, 134, 0, 0, 0);
                sprites[2].setPalette(0);
                sprites[2].drawString(display, " " + state[7], 48, 134, Graphics.HCENTER | Graphics.VCENTER);
                sprites[19].drawFrame(display, 21, 88, 134, 0, 0, 0);
                sprites[2].drawString(display, " " + state[6], 99, 134, Graphics.HCENTER | Graphics.VCENTER);
                sprites[19].drawFrame(display, 22, 139, 134, 0, 0, 0);
                sprites[2].drawString(display, " " + state[5], 150, 134, Graphics.HCENTER | Graphics.VCENTER);
                sprites[2].setPalette(2);
                sprites[2].drawString(display, labels[15], 88, 158, Graphics.HCENTER | Graphics.VCENTER);
                sprites[19].drawFrame(display, 20, 37, 169, 0, 0, 0);
                sprites[2].setPalette(0);
                sprites[2].drawString(display, " " + state[4], 48, 169, Graphics.HCENTER | Graphics.VCENTER);
                sprites[19].drawFrame(display, 21, 88, 169, 0, 0, 0);
                sprites[2].drawString(display, " " + state[3], 99, 169, Graphics.HCENTER | Graphics.VCENTER);
                sprites[19].drawFrame(display, 22, 139, 169, 0, 0, 0);
                sprites[2].drawString(display, " " + state[2], 150, 169, Graphics.HCENTER | Graphics.VCENTER);
            } else if (state[0] == 3) {
                nextHidden = true;
                boolean noneShown = true;
                drawHeader(display, labels[18]);
                for (int i = 0; i < 8 - state[1]; i++) {
                    int index = i + state[1];
                    int h = getUnitIndex(index);
                    if (saveBuffer[5 + 0 * (1 + (phase > 8 ? 8 : phase)) + index * (1 + (phase > 8 ? 8 : phase))] >= (phase > 8 ? 8 : phase)
                            || saveBuffer[5 + 8 * (1 + (phase > 8 ? 8 : phase)) + index * (1 + (phase > 8 ? 8 : phase))] >= (phase > 8 ? 8 : phase)
                            || saveBuffer[5 + 16 * (1 + (phase > 8 ? 8 : phase)) + index * (1 + (phase > 8 ? 8 : phase))] >= (phase > 8 ? 8 : phase)
                            || hasSave) {
                        // Rows are placed by loop position i, not by how many entries were drawn.
                        // An entry that is not reached leaves its row empty, and drawing stops at
                        // the first reached entry past row 2.
                        if (i < 3) {
                            noneShown = false;
                            sprites[2].drawWrappedString(display, labels[116 + h], 48,
                                    74 + i * 45, 88, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
                            sprites[7].drawFrame(display, h, 132, 74 + i * 45, 0, 0, 0);
                        } else {
                            break;
                        }
                    }
                }
                // The empty-list text appears only at the top of the list and only when none of
                // the first three rows was drawn.
                if (noneShown && state[1] == 0) {
                    sprites[2].drawString(display, labels[124], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The down arrow stays hidden once the last reached entry fits on screen, or when
                // nothing was drawn.
                if ((state[1] + 3) >= state[state.length - 1] || noneShown) {
                    nextHidden = false;
                }
            }
            // The up arrow shows while scrolled down, and the down arrow shows while more rows
            // remain below.
            if (state[1] > 0) {
                sprites[18].drawAnimation(display, 0, 88, 55, 0, 0, 0);
                sprites[18].updateAnimation(0, animating);
            }
            if (nextHidden) {
                sprites[18].drawAnimation(display, 1, 88, 196, 0, 0, 0);
                sprites[18].updateAnimation(1, animating);
            }
            drawSelection(display, true);
        }
        if (initState == 3) {
            sprites[0].setPalette(0);
            // Dropping state here means the screen must pass through state 0 again before any
            // other state runs.
            state = null;
            Sprite.clearCache();
        }
    }

    public static final void drawHeader(Graphics display, String title) {
        sprites[0].setPalette(1);
        sprites[0].drawString(display, title, 88, 37, Graphics.HCENTER | Graphics.VCENTER);
        sprites[18].drawAnimation(display, 2, 20, 37, 0, 0, 0);
        sprites[18].updateAnimation(2, animating);
        sprites[18].drawAnimation(display, 3, 156, 37, 0, 0, 0);
        sprites[18].updateAnimation(3, animating);
    }

    public static final void countOwnedItems() {
        for (int j = 0; j < 12; j++) {
            if (scores[j] > 0) {
                // This uses the same tier rules as the inventory list, so the totals match the
                // frames shown there. Both loops assume scores has at least 12 entries and
                // inputBuffer at least 8.
                if (((gameInfo[toLogicalIndex(j)][0] == 1) && gameInfo[toLogicalIndex(j)][4] <= scores[j])
                        || ((gameInfo[toLogicalIndex(j)][0] == 2) && gameInfo[toLogicalIndex(j)][4] >= scores[j])) {
                    state[2]++;
                } else if (((gameInfo[toLogicalIndex(j)][0] == 1) && gameInfo[toLogicalIndex(j)][3] <= scores[j])
                        || ((gameInfo[toLogicalIndex(j)][0] == 2) && gameInfo[toLogicalIndex(j)][3] >= scores[j])) {
                    state[3]++;
                } else if (((gameInfo[toLogicalIndex(j)][0] == 1) && gameInfo[toLogicalIndex(j)][2] <= scores[j])
                        || ((gameInfo[toLogicalIndex(j)][0] == 2) && gameInfo[toLogicalIndex(j)][2] >= scores[j])) {
                    state[4]++;
                }
            }
        }
        for (int j = 0; j < 8; j++) {
            if (inputBuffer[j] > 0) {
                if (inputBuffer[j] >= 3 * 8) {
                    state[5]++;
                } else if (inputBuffer[j] >= 2 * 8 && inputBuffer[j] < 3 * 8) {
                    state[6]++;
                } else if (inputBuffer[j] >= 1 * 8 && inputBuffer[j] < 2 * 8) {
                    state[7]++;
                }
            }
        }
    }

    public static final void runSaveSlotScreen(int initState) {
        if (initState == 0) {
            iconState = 0;
            initMenu(6, 1, 0);
            menuCursor = 1;
            addMenuEntry(labels[54], 0, true);
            addMenuEntry(labels[55], 1, true);
            int tmpIdx = 0;
            // In mode 4 the third entry is always a plain entry. Otherwise saveMagicD picks its
            // kind: 0 gives kind 1, and 1 gives kind 4.
            if (gameMode != 4) {
                if (saveMagicD == 0) {
                    tmpIdx = 1;
                } else if (saveMagicD == 1) {
                    tmpIdx = 4;
                }
            }
            addMenuEntryKind(labels[56], 2, tmpIdx);
            setSelection(0, 1);
            needsRedraw = true;
            forceDraw = true;
        }
        if (initState == 1) {
            if ((keyDown & 0x20100) != 0) {
                scrollMenuDown();
                updateMenuFocus(menuCursor);
            } else if ((keyDown & 0x4004) != 0) {
                scrollMenuUp();
                updateMenuFocus(menuCursor);
            } else if ((keyDown & 0x41020) != 0) {
                // In mode 4 the cursor position, 0..2, becomes the difficulty.
                if (gameMode == 4) {
                    difficulty = (byte) menuCursor;
                    pushAction(77);
                    markQueueDirty();
                } else if (saveMagicD != 0 || menuCursor != 2) {
                    currentLevel = 0;
                    nextScreen = 3;
                    autoSave = false;
                    // cameraY takes the difficulty from before this confirm. Action 0 is queued
                    // before action 62, and the slot comes from the cursor.
                    cameraY = difficulty;
                    pushAction(0);
                    pushAction(62);
                    currentSlot = (byte) menuCursor;
                    markQueueDirty();
                }
            } else if ((keyDown & 0x2000) != 0) {
                playTrack(10, 0);
                pushAction(2);
                markQueueDirty();
            }
            keyState2 = keyState = keyDown = keyLast = 0;
            needsRedraw = true;
        }
        if (initState == 2) {
            if (forceDraw) {
                drawPanel(display);
                drawTitle(display, labels[26]);
                drawMenuList(display, sprites[0], 88, 110, 20);
                drawSelection(display, true);
                forceDraw = false;
            } else {
                drawMenuList(display, sprites[0], 88, 110, 20);
            }
        }
        if (initState == 3) {
            clearMenu();
            state = null;
        }
    }

    /**
     * The selection is hidden only on entry 2 outside mode 4 while saveMagicD is 0. Every other
     * case shows it.
     */
    public static final void updateMenuFocus(int slot) {
        if (2 == slot && saveMagicD == 0 && gameMode != 4) {
            setSelection(-1, 1);
            return;
        }
        setSelection(0, 1);
    }

    public static final void runConfirmScreen(int initState) {
        if (initState == 0) {
            state = new int[1];
            initMenu(-1, 1, 0);
            addMenuEntry(labels[46], 0, true);
            addMenuEntry(labels[47], 1, true);
            menuCursor = 1;
            setSelection(0, 1);
            needsRedraw = true;
            forceDraw = true;
        }
        if (initState == 1) {
            // state[0] is 0 while asking and 1 after a reset when canUse is false. In state 1 any
            // confirm key leaves through action 57.
            if (state[0] == 0) {
                if ((keyDown & 0x20100) != 0) {
                    scrollMenuDown();
                } else if ((keyDown & 0x4004) != 0) {
                    scrollMenuUp();
                } else if ((keyDown & 0x41020) != 0) {
                    switch (itemIds[menuCursor]) {
                        case 0:
                            // The reset runs before branching. With canUse set it exits through
                            // action 59; otherwise it stays on this screen to show the notice.
                            resetSaveData();
                            if (canUse) {
                                pushAction(59);
                                markQueueDirty();
                                exitPending = true;
                            } else {
                                state[0] = 1;
                                setSelection(0, -1);
                            }
                            forceDraw = true;
                            break;
                        case 1:
                            // Cancelling follows canUse as well: action 2 when set, action 57 when
                            // not.
                            if (canUse) {
                                pushAction(2);
                            } else {
                                pushAction(57);
                            }
                            markQueueDirty();
                            break;
                    }
                } else if ((keyDown & 0x2000) != 0) {
                    playTrack(10, 0);
                    if (canUse) {
                        pushAction(2);
                    } else {
                        pushAction(57);
                    }
                    markQueueDirty();
                }
            } else if ((keyDown & 0x41020) != 0) {
                pushAction(57);
                markQueueDirty();
            }
            keyState2 = keyState = keyDown = keyLast = 0;
            needsRedraw = true;
        }
        if (initState == 2) {
            forceDraw = true;
            if (forceDraw) {
                drawPanel(display);
                drawTitle(display, labels[28]);
                if (state[0] == 0) {
                    sprites[0].setPalette(0);
                    if (canUse) {
                        sprites[0].drawWrappedString(display, labels[30], 88, 41, 126,
                                -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
                    } else {
                        sprites[0].drawWrappedString(display, labels[31], 88, 41, 126,
                                -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
                    }
                    drawMenuList(display, sprites[0], 88, 147, 20);
                } else {
                    sprites[0].setPalette(0);
                    sprites[0].drawWrappedString(display, labels[32], 88, 110, 126,
                            -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
                }
                drawSelection(display, true);
                forceDraw = false;
            } else if (state[0] == 0) {
                drawMenuList(display, sprites[0], 88, 147, 20);
            }
        }
        if (initState == 3) {
            clearMenu();
        }
    }
}
