import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    static int gameCount;
    static int unlockedGames;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int currentState;
    public static int previousState;
    public static int nextState;
    public static int stateParam;
    public static boolean isPaused;
    public static boolean isRunning;
    public static long lastFrameTime;
    public static long startTime;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemType;
    public static int[] itemState;
    public static int[] itemTimer;
    public static boolean[] itemActive;
    public static int[] itemFrame;
    public static int[] itemValue;
    public static final int[] offsetsX;
    public static final int[] offsetsY;
    public static boolean initialized;
    public static int[] scores;
    public static int[] records;
    public static Sprite[] sprites;
    public static byte[][] cupData;
    public static String[] strings;
    public static int targetScreen;
    public static int cameraY;
    public static boolean sessionFlag;
    public static int gameMode;
    public static boolean allUnlocked;
    public static int currentCup;
    public static int currentGameSlot;
    public static int currentGame;
    public static boolean showCommentary;
    public static int[] availableIds;
    public static boolean messagePending;
    public static byte profileIndex;
    public static int[] menuIds;
    public static int menuCursor;
    public static int menuStyle;
    public static boolean gameFinished;
    public static byte homeLocation;
    public static int startDelay;
    public static int gameScreen;
    public static int survivalScore;
    public static boolean selectionMade;
    public static byte countdown;
    public static byte lives;
    public static boolean lastGameWon;
    public static boolean animLoop;
    public static short[] cupIconSprites;
    public static byte countdownStep;
    public static byte secondHelpSeen;
    public static byte[] survivalRecords;
    public static short[] gameStatus;
    public static byte[][][] cupProgress;
    public static byte[][] cupTickets;
    public static int textFontIndex;
    public static Graphics bufferGraphics;
    public static int keyDown;
    public static int keysPressed;
    public static int keyState2;
    public static int keyState;
    public static boolean redrawMenu;
    public static boolean fullRedraw;
    public static boolean partialRedraw;
    // [0] step, [2] step timer, [3] text id, [4] page timer, [5] first line,
    // [6] line count, [7] award frame, [8] lines per page
    public static int[] screenVars;

    // Picks a random game of the cup that has not been played yet, starting from a random slot.
    public static final int pickNextGame(int profile, int cup) {
        // Slot n-1 is the last game of the cup. It is returned once the count in
        // cupProgress[..][0] reaches n-1, meaning all regular slots are done. It is also the
        // fallback when every regular slot is marked played.
        if (cupProgress[profile][cup][0] == (gameCount > 8 ? 8 : gameCount) - 1) {
            return (gameCount > 8 ? 8 : gameCount) - 1;
        }
        int start;
        // The start slot is drawn from 1..n-1, where n is gameCount capped at 8, and the loop runs
        // n-1 times over i % (n-1). Every regular slot 0..n-2 is tried exactly once. With n = 8
        // and start = 7, i runs 7..13 and visits slots 0,1,...,6 in that order.
        for (int i = start = (random.nextInt() & 0x7fffffff) % ((gameCount > 8 ? 8 : gameCount) - 1 - 1 + 1) + 1; i
                < start + ((gameCount > 8 ? 8 : gameCount) - 1); i++) {
            // Game id 6 is skipped while the played count is still 0, so it is never the first
            // game of a cup. It stays available for later picks.
            if ((cupData[2][cup * 9 + i % ((gameCount > 8 ? 8 : gameCount) - 1)] & 0xff) == 6
                    && cupProgress[profile][cup][0] <= 0) {
                System.out.println(new StringBuffer().append("Bite The Bun Skipped ...game ").append(i).toString());
            } else if (cupProgress[profile][cup][i % ((gameCount > 8 ? 8 : gameCount) - 1) + 1] != 1) {
                return i % ((gameCount > 8 ? 8 : gameCount) - 1);
            }
        }
        return (gameCount > 8 ? 8 : gameCount) - 1;
    }

    public static final void cupScreen(int phase) {
        if (phase == 0) {
            Sprite.clearCache();
            fullRedraw = true;
            screenVars = new int[9];
            screenVars[0] = 0;
            screenVars[2] = 0;
            if (gameMode == 0) {
                countdown = cupTickets[profileIndex][currentCup];
            } else {
                initMenu(-1, 2, 0);
                currentGame = 0;
            }
            setSelection(0, 1);
        }
        if (phase == 1) {
            switch (screenVars[0]) {
                case 0:
                    // Modes other than 0 and 2 skip the commentary and list the cup's games as a
                    // menu. The list is always 8 entries long, regardless of gameCount.
                    if (gameMode != 0 && gameMode != 2) {
                        screenVars[0] = 6;
                        fullRedraw = true;
                        for (int i = 0; i < 8; i++) {
                            setMenuItem(strings[88 + (cupData[2][currentCup * 9 + i] & 0xff)], i, 0);
                        }
                        break;
                    }
                    // The screen holds for 16 frames before commentary or the next game is chosen.
                    if (screenVars[2] > 15) {
                        if (gameMode == 0 && showCommentary) {
                            screenVars[0] = 1;
                            fullRedraw = true;
                            if (lastGameWon) {
                                // Each game has three commentary strings for a win (from 337) and
                                // three for a loss (from 373). One of the three is chosen at
                                // random.
                                screenVars[3] = 337 + currentGame * 3 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                            } else {
                                screenVars[3] = 373 + currentGame * 3 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                            }
                            // The graphics argument is null here, and the returned value is kept
                            // in [6] as the line count used by the paging in steps 1 and 3.
                            screenVars[6] = sprites[2].drawWrappedText(null, strings[screenVars[3]], 0, 0, 60, -1, -1, 20, 3, true);
                            // Lines per page drop to 7 when only one or two lines would spill onto
                            // the last page. 17 lines give pages of 7, 7 and 3 instead of 8, 8 and
                            // 1. 16 lines keep 8 per page.
                            if (screenVars[6] % 8 <= 2 && screenVars[6] % 8 > 0) {
                                screenVars[8] = 7;
                            } else {
                                screenVars[8] = 8;
                            }
                            screenVars[5] = 0;
                            screenVars[4] = 0;
                        } else if (gameMode == 2 && showCommentary) {
                            fullRedraw = true;
                            if (!lastGameWon) {
                                if (survivalScore > survivalRecords[currentCup]) {
                                    menuStyle = 2;
                                    screenVars[0] = 8;
                                    // The record is stored as a byte, so it only holds scores that
                                    // fit in a signed byte.
                                    survivalRecords[currentCup] = (byte) survivalScore;
                                    screenVars[7] = -1;
                                    // Award frames: 22 for 24 or more, 21 for 16..23, 20 for
                                    // 8..15. Below 8, [7] stays -1 and no award is drawn.
                                    if (survivalRecords[currentCup] > 0) {
                                        if (survivalRecords[currentCup] >= 24) {
                                            screenVars[7] = 22;
                                        } else if (survivalRecords[currentCup] >= 16 && survivalRecords[currentCup] < 24) {
                                            screenVars[7] = 21;
                                        } else if (survivalRecords[currentCup] >= 8 && survivalRecords[currentCup] < 16) {
                                            screenVars[7] = 20;
                                        }
                                    }
                                } else {
                                    menuStyle = 2;
                                    screenVars[0] = 9;
                                    initMenu(-1, 1, 0);
                                    addMenuItem(strings[46], 0, true);
                                    addMenuItem(strings[47], 1, true);
                                    menuCursor = 0;
                                }
                            } else {
                                screenVars[0] = 2;
                            }
                        } else {
                            screenVars[0] = 2;
                            fullRedraw = true;
                        }
                        screenVars[2] = 0;
                    }
                    break;
                case 1:
                    partialRedraw = true;
                    screenVars[4]++;
                    // A page advances on a confirm key or after 90 frames. When the next page
                    // would start at or past the line count, the sequence moves on to the next
                    // step.
                    if ((keysPressed & 0x41020) == 0 && screenVars[4] <= 90) {
                        break;
                    }
                    if (screenVars[5] + screenVars[8] < screenVars[6]) {
                        screenVars[5] += screenVars[8];
                        screenVars[4] = 0;
                        break;
                    }
                    screenVars[0] = 2;
                    screenVars[2] = 0;
                    fullRedraw = true;
                    break;
                case 2:
                    if (gameMode == 0) {
                        // The game is only picked again while the played count is below n.
                        // Otherwise the previous currentGame is kept.
                        if (cupProgress[profileIndex][currentCup][0] < (gameCount > 8 ? 8 : gameCount)) {
                            currentGameSlot = pickNextGame(profileIndex, currentCup);
                            currentGame = cupData[2][currentCup * 9 + currentGameSlot] & 0xff;
                        }
                    } else if (gameMode == 2) {
                        // In survival mode the slot cycles with the score. With n = 8, a score of
                        // 9 plays slot 1 again.
                        currentGame = cupData[2][currentCup * 9 + survivalScore % (gameCount > 8 ? 8 : gameCount)] & 0xff;
                    }
                    gameScreen = 5 + currentGame;
                    // Intro strings are grouped 13 per cup, with the game id offset by one inside
                    // the cup's block. Cup 1 with game 2 gives 233 + 13 + 3 = 249.
                    screenVars[3] = 233 + 13 * currentCup + (currentGame + 1);
                    screenVars[6] = sprites[2].drawWrappedText(null, strings[screenVars[3]], 0, 0, 60, -1, -1, 20, 3, true);
                    if (screenVars[6] % 8 <= 2 && screenVars[6] % 8 > 0) {
                        screenVars[8] = 7;
                    } else {
                        screenVars[8] = 8;
                    }
                    screenVars[5] = 0;
                    screenVars[4] = 0;
                    screenVars[0] = 3;
                    fullRedraw = true;
                    screenVars[2] = 0;
                    break;
                case 3:
                    partialRedraw = true;
                    screenVars[4]++;
                    if ((keysPressed & 0x41020) == 0 && screenVars[4] <= 90) {
                        break;
                    }
                    if (screenVars[5] + screenVars[8] < screenVars[6]) {
                        screenVars[5] += screenVars[8];
                        screenVars[4] = 0;
                        break;
                    }
                    screenVars[0] = 4;
                    fullRedraw = true;
                    screenVars[2] = 0;
                    sprites[19].setAnim(1, 2, false);
                    break;
                case 4:
                    partialRedraw = true;
                    if (sprites[19].isAnimDone(1)) {
                        screenVars[0] = 5;
                        fullRedraw = true;
                        screenVars[2] = 0;
                    }
                    break;
                case 5:
                    {
                        // The back key is masked out so it cannot start the game. Back is handled
                        // after the switch. Without a key press, the game starts on its own once
                        // the step has lasted 30 frames.
                        if ((keysPressed & ~0x2000) == 0 && screenVars[2] <= 30 || gameMode != 0 && gameMode != 1 && gameMode != 2) {
                            break;
                        }
                        gameFinished = false;
                        lives = 3;
                        startDelay = 20;
                        // This evaluates to gameScreen. The same form is used wherever a game is
                        // launched.
                        targetScreen = 5 + gameScreen - 5;
                        sessionFlag = true;
                        cameraY = currentCup;
                        // State 0 is queued before the game's state, and both are applied
                        // together.
                        queueState(0);
                        queueState(gameScreen);
                        applyStateChange();
                        break;
                    }
                case 6:
                    if ((keysPressed & 0x4004) != 0) {
                        selectPrevious();
                        break;
                    }
                    if ((keysPressed & 0x20100) != 0) {
                        selectNext();
                        break;
                    }
                    if ((keysPressed & 0x41020) != 0) {
                        // Menu rows map directly to cup slots, so the cursor is used as the slot
                        // index.
                        currentGame = cupData[2][currentCup * 9 + menuCursor] & 0xff;
                        playTrack(11, 0);
                        gameScreen = currentGame + 5;
                        gameFinished = false;
                        lives = 3;
                        startDelay = 20;
                        targetScreen = 5 + gameScreen - 5;
                        sessionFlag = true;
                        cameraY = currentCup;
                        queueState(0);
                        queueState(gameScreen);
                        applyStateChange();
                    }
                    break;
                case 7:
                    screenVars[0] = 3;
                    fullRedraw = true;
                    screenVars[2] = 0;
                    break;
                case 8:
                    if ((keysPressed & 0x41020) != 0) {
                        initMenu(-1, 1, 0);
                        addMenuItem(strings[46], 0, true);
                        addMenuItem(strings[47], 1, true);
                        // After the record screen, the cursor starts on item 1, not on the retry
                        // item (id 0).
                        menuCursor = 1;
                        screenVars[0] = 9;
                        fullRedraw = true;
                        screenVars[2] = 0;
                    }
                    break;
                case 9:
                    if ((keysPressed & 0x41020) != 0) {
                        // Item id 0 restarts survival from a score of 0. Any other item saves and
                        // leaves to state 62.
                        if (menuIds[menuCursor] == 0) {
                            survivalScore = 0;
                            screenVars[0] = 2;
                            fullRedraw = true;
                            screenVars[2] = 0;
                            break;
                        }
                        stopPlayback();
                        saveRecordStore();
                        if (targetScreen != 3) {
                            targetScreen = 3;
                            sessionFlag = false;
                            cameraY = homeLocation;
                            queueState(0);
                        }
                        queueState(62);
                        applyStateChange();
                        break;
                    }
                    if ((keysPressed & 0x20100) != 0) {
                        selectNext();
                        break;
                    }
                    if ((keysPressed & 0x4004) != 0) {
                        selectPrevious();
                    }
                    break;
                default:
                    break;
            }
            // Back works from every step. It saves, then returns to state 62. It resets the
            // session and queues state 0 only when targetScreen is not already 3.
            if ((keysPressed & 0x2000) != 0) {
                stopPlayback();
                playTrack(10, 0);
                saveRecordStore();
                if (targetScreen != 3) {
                    targetScreen = 3;
                    sessionFlag = false;
                    cameraY = homeLocation;
                    queueState(0);
                }
                queueState(62);
                applyStateChange();
            }
            // [2] counts frames spent in the current step. Every step change resets it to 0.
            screenVars[2]++;
        }
        if (phase == 2) {
            // The clip is reset to the full 176x220 screen on every paint, because other screens
            // narrow it.
            bufferGraphics.setClip(0, 0, 176, 220);
            if (fullRedraw) {
                if (gameMode != 0 && gameMode != 2) {
                    drawBackground(bufferGraphics);
                    sprites[1].drawString(bufferGraphics, strings[100 + cupTitleIndex(currentCup)], 88, 17, 3);
                } else {
                    drawCupInfo(bufferGraphics);
                }
            }
            switch (screenVars[0]) {
                case 1:
                case 3:
                    {
                        if (!fullRedraw && !partialRedraw) {
                            break;
                        }
                        sprites[5].paintFrame(bufferGraphics, 0, 45, 154, 0, 0, 0);
                        sprites[2].setPalette(0);
                        sprites[2].drawWrappedText(bufferGraphics, strings[screenVars[3]], 133, 44, 60, screenVars[5], screenVars[8], 1, 2, true);
                        break;
                    }
                case 4:
                    {
                        if (!fullRedraw && !partialRedraw) {
                            break;
                        }
                        sprites[19].paintAnim(bufferGraphics, 1, 88, 110, 0, 0, 0);
                        // The animation advances during paint, so step 4 only ends after frames
                        // have been drawn.
                        sprites[19].updateAnim(1, animLoop);
                        break;
                    }
                case 5:
                    {
                        if (!fullRedraw && !partialRedraw) {
                            break;
                        }
                        sprites[19].paintAnim(bufferGraphics, 1, 88, 110, 0, 0, 0);
                        sprites[0].setPalette(1);
                        sprites[0].drawWrappedText(bufferGraphics, strings[88 + (gameScreen - 5)], 88, 110, 156, -1, -1, 3, 0, true);
                        sprites[2].setPalette(1);
                        sprites[2].drawWrappedText(bufferGraphics, strings[59], 88, 214, 176, -1, -1, 33, 0, true);
                        break;
                    }
                case 6:
                    sprites[2].setPalette(0);
                    drawMenu(bufferGraphics, sprites[2], 88, 110, 20);
                    break;
                case 8:
                    {
                        if (!fullRedraw && !partialRedraw) {
                            break;
                        }
                        drawBackground(bufferGraphics);
                        sprites[0].drawWrappedText(bufferGraphics,
                                new StringBuffer().append(strings[72]).append("|").append(survivalRecords[currentCup]).append("|").append(strings[73])
                                .toString(), 88, 110, 176, -1, -1, 3, 0, true);
                        if (screenVars[7] != -1) {
                            sprites[19].paintFrame(bufferGraphics, screenVars[7], 88, 137, 0, 0, 0);
                        }
                        break;
                    }
                case 9:
                    sprites[0].setPalette(0);
                    if (fullRedraw || partialRedraw) {
                        drawBackground(bufferGraphics);
                        sprites[0].drawWrappedText(bufferGraphics, strings[49], 88, 85, 156, -1, -1, 17, 0, true);
                    }
                    drawMenu(bufferGraphics, sprites[0], 88, 129, 17);
                    break;
                default:
                    break;
            }
            drawSelection(bufferGraphics, true);
            // Both redraw flags are cleared after every paint, so the next frame repaints only
            // what phase 1 flags again.
            fullRedraw = false;
            partialRedraw = false;
        }
        if (phase == 3) {
            // Teardown drops the per-screen state and turns off commentary for the next visit.
            screenVars = null;
            showCommentary = false;
            Sprite.clearCache();
        }
    }

    public static final void drawCupInfo(Graphics graphics) {
        sprites[19].paintFrame(graphics, 14, 88, 110, 0, 0, 0);
        sprites[0].setPalette(0);
        sprites[1].drawWrappedText(graphics, strings[100 + cupTitleIndex(currentCup)], 88, 17, 156, 0, 2, 3, 2, true);
        sprites[19].paintFrame(graphics, 19, 45, 154, 0, 0, 0);
        sprites[cupIconSprites[currentCup]].paintFrame(graphics, 1, 45, 154, 0, 0, 0);
        sprites[2].setPalette(2);
        sprites[0].setPalette(1);
        if (gameMode == 0) {
            sprites[0].setPalette(0);
            sprites[0].drawString(graphics, strings[76], 132, 161, 3);
            // up to five icons on the first row, the rest on a second row
            int x = countdown < 5 ? 132 - (countdown * 10 >> 1) : 107;
            for (int i = 0; i < countdown && i < 5; i++) {
                sprites[19].paintFrame(graphics, 24, x + 10 * i, 173, 0, 0, 0);
            }
            // The second row is centred on the remainder only. A countdown of 7 puts two icons at
            // 122 and 132. With 5 or fewer, this loop draws nothing.
            int secondRowX = 132 - ((countdown - 5) * 10 >> 1);
            for (int j = 5; j < countdown; j++) {
                sprites[19].paintFrame(graphics, 24, secondRowX + 10 * (j - 5), 188, 0, 0, 0);
            }
            sprites[0].drawString(graphics,
                    new StringBuffer().append(strings[78]).append(": ").append("~").append(1).append(cupProgress[profileIndex][currentCup][0])
                    .toString(), 14, 165, 0);
            return;
        }
        if (gameMode == 2) {
            sprites[0].setPalette(0);
            sprites[0].drawString(graphics,
                    new StringBuffer().append(strings[77]).append(": ").append("~").append(1).append(survivalScore).toString(), 14, 165,
                    0);
        }
    }

    public static final void quickPlayScreen(int phase) {
        if (phase == 0) {
            initMenu(8, 2, 0);
            for (int i = 0; i < 12; i++) {
                // Bit i of unlockedGames unlocks game i, and only the low 12 bits are read. Rows
                // are placed at index i, so locked games leave their rows unset.
                if ((unlockedGames & 1 << i) != 0) {
                    setMenuItem(strings[88 + i], i, 0);
                }
            }
            currentGame = unlockedGameAt(0);
            setSelection(0, 1);
            redrawMenu = true;
            fullRedraw = true;
        }
        if (phase == 1) {
            if ((keysPressed & 0x4004) != 0) {
                selectPrevious();
            } else if ((keysPressed & 0x20100) != 0) {
                selectNext();
            } else if ((keysPressed & 0x41020) != 0) {
                // The cursor is mapped back to a game id through unlockedGameAt, not used as an id
                // directly.
                currentGame = unlockedGameAt(menuCursor);
                playTrack(11, 0);
                gameFinished = false;
                lives = 3;
                startDelay = 20;
                gameScreen = currentGame + 5;
                targetScreen = 5 + gameScreen - 5;
                sessionFlag = false;
                cameraY = homeLocation;
                queueState(0);
                queueState(gameScreen);
                applyStateChange();
            } else if ((keysPressed & 0x2000) != 0) {
                playTrack(10, 0);
                queueState(59);
                applyStateChange();
            }
            redrawMenu = true;
            // All key states are cleared every frame, so a single press triggers one action only.
            keyDown = 0;
            keyState2 = 0;
            keysPressed = 0;
            keyState = 0;
        }
        if (phase == 2) {
            if (fullRedraw) {
                drawBackground(bufferGraphics);
                drawTitle(bufferGraphics, strings[9]);
                drawSelection(bufferGraphics, true);
            }
            sprites[2].setPalette(0);
            drawMenu(bufferGraphics, sprites[2], 88, 110, 14);
            fullRedraw = false;
        }
        if (phase == 3) {
            screenVars = null;
            clearMenu();
        }
    }

    public static final void modeMenuScreen(int phase) {
        if (phase == 0) {
            menuStyle = 0;
            initMenu(6, 1, 0);
            addMenuItem(strings[14], 74, true);
            addMenuItem(strings[15], 75, true);
            int index = 0;
            setSelection(0, 1);
            redrawMenu = true;
            fullRedraw = true;
        }
        if (phase == 1) {
            if ((keysPressed & 0x20100) != 0) {
                selectNext();
                updateModeSelection(menuCursor);
            } else if ((keysPressed & 0x4004) != 0) {
                selectPrevious();
                updateModeSelection(menuCursor);
            } else if ((keysPressed & 0x41020) != 0) {
                // Menu item ids double as the state to enter next. 74 selects survival mode, and
                // 75 selects mode 3.
                if (menuIds[menuCursor] == 74) {
                    currentCup = 0;
                    // The highest cup whose survival record is not -2 is chosen, falling back to
                    // cup 0.
                    for (int cup = 7; cup >= 0; cup--) {
                        if (survivalRecords[cup] != -2) {
                            currentCup = cup;
                            break;
                        }
                    }
                    gameMode = 2;
                    // The item id is overwritten so that state 62 is entered, after state 0,
                    // instead of 74.
                    menuIds[menuCursor] = 62;
                    targetScreen = 3;
                    sessionFlag = false;
                    cameraY = homeLocation;
                    queueState(0);
                } else {
                    gameMode = 3;
                }
                queueState(menuIds[menuCursor]);
                applyStateChange();
            } else if ((keysPressed & 0x2000) != 0) {
                playTrack(10, 0);
                queueState(2);
                applyStateChange();
            }
            keyDown = 0;
            keyState2 = 0;
            keysPressed = 0;
            keyState = 0;
            redrawMenu = true;
        }
        if (phase == 2) {
            if (fullRedraw) {
                drawBackground(bufferGraphics);
                drawTitle(bufferGraphics, strings[13]);
                drawMenu(bufferGraphics, sprites[0], 88, 110, 20);
                drawSelection(bufferGraphics, true);
                fullRedraw = false;
            } else {
                drawMenu(bufferGraphics, sprites[0], 88, 110, 20);
            }
        }
        if (phase == 3) {
            clearMenu();
            screenVars = null;
        }
    }

    public static final void updateModeSelection(int index) {
        setSelection(0, 1);
    }

    public static final void gameSelectScreen(int phase) {
        if (phase == 0) {
            menuStyle = 0;
            initMenu(-1, 2, 0);
            selectionMade = false;
            for (int i = 0; i < availableIds.length; i++) {
                int style = 0;
                // locked games are shown greyed out
                if (gameStatus[availableIds[i]] == -2) {
                    style = 2;
                }
                setMenuItem(strings[88 + availableIds[i]], i, style);
            }
            updateGameSelection(availableIds[0]);
            redrawMenu = true;
            fullRedraw = true;
        }
        if (phase == 1) {
            if ((keysPressed & 0x20100) != 0) {
                selectNext();
                updateGameSelection(availableIds[menuCursor]);
            } else if ((keysPressed & 0x4004) != 0) {
                selectPrevious();
                updateGameSelection(availableIds[menuCursor]);
            } else if ((keysPressed & 0x41020) != 0) {
                // Locked games can only be started when allUnlocked is set.
                if (gameStatus[availableIds[menuCursor]] != -2 || allUnlocked) {
                    stopPlayback();
                    playTrack(11, 0);
                    currentGame = availableIds[menuCursor];
                    gameMode = 3;
                    startDelay = 20;
                    gameScreen = currentGame + 5;
                    targetScreen = 5 + gameScreen - 5;
                    sessionFlag = true;
                    cameraY = homeLocation;
                    queueState(0);
                    queueState(gameScreen);
                    applyStateChange();
                }
            } else if ((keysPressed & 0x2000) != 0) {
                playTrack(10, 0);
                queueState(73);
                applyStateChange();
            }
            redrawMenu = true;
            keyDown = 0;
            keyState2 = 0;
            keysPressed = 0;
            keyState = 0;
        }
        if (phase == 2) {
            if (fullRedraw) {
                sprites[2].setPalette(0);
                drawBackground(bufferGraphics);
                drawTitle(bufferGraphics, strings[15]);
                drawMenu(bufferGraphics, sprites[2], 88, 110, 16);
                drawSelection(bufferGraphics, true);
                fullRedraw = false;
            } else {
                drawMenu(bufferGraphics, sprites[2], 88, 110, 16);
            }
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void updateGameSelection(int game) {
        if (gameStatus[game] == -2) {
            // Locked games get -1 as the first selection argument, and unlocked ones get 0.
            setSelection(-1, 1);
            return;
        }
        setSelection(0, 1);
    }

    public static final void helpScreen(int phase) {
        if (phase == 0) {
            InputState.load(strings[60], 0);
            // The first visit is recorded and saved only once. Later visits do not write the
            // record store again.
            if (countdownStep == 0) {
                countdownStep = 1;
                saveRecordStore();
            }
        }
        if (phase == 1) {
            int key = 0;
            // Key groups are checked in this order, so when several are pressed, the earliest
            // group wins.
            if ((keysPressed & 0x4004) != 0) {
                key = 21;
            } else if ((keysPressed & 0x20100) != 0) {
                key = 32;
            } else if ((keysPressed & 0x8010) != 0) {
                key = 23;
            } else if ((keysPressed & 0x10040) != 0) {
                key = 24;
            } else if ((keysPressed & 0x2000) != 0) {
                key = 26;
            } else if ((keysPressed & 0x41020) != 0) {
                key = 25;
            } else if ((keysPressed & 0x400) != 0) {
                key = 0;
            }
            boolean closed;
            // handleKey returns true when the help view closes, and the screen then goes to state
            // 2.
            if (closed = InputState.handleKey(key)) {
                queueState(2);
                applyStateChange();
            }
            keyDown = 0;
            keyState2 = 0;
            keysPressed = 0;
            keyState = 0;
        }
        if (phase == 2) {
            InputState.paint(bufferGraphics);
        }
    }

    public static final void secondHelpScreen(int phase) {
        if (phase == 0) {
            InputState.loadAlternate(strings[60], 0);
            if (secondHelpSeen == 0) {
                secondHelpSeen = 1;
                saveRecordStore();
            }
        }
        if (phase == 1) {
            int key = 0;
            if ((keysPressed & 0x4004) != 0) {
                key = 21;
            } else if ((keysPressed & 0x20100) != 0) {
                key = 32;
            } else if ((keysPressed & 0x8010) != 0) {
                key = 23;
            } else if ((keysPressed & 0x10040) != 0) {
                key = 24;
            } else if ((keysPressed & 0x2000) != 0) {
                key = 26;
            } else if ((keysPressed & 0x41020) != 0) {
                key = 25;
            } else if ((keysPressed & 0x400) != 0) {
                key = 0;
            }
            boolean closed;
            if (closed = InputState.handleKey(key)) {
                queueState(2);
                applyStateChange();
            }
            keyDown = 0;
            keyState2 = 0;
            keysPressed = 0;
            keyState = 0;
        }
        if (phase == 2) {
            InputState.paint(bufferGraphics);
        }
    }

    public static final void messageScreen(int phase) {
        if (phase == 0) {
            setSelection(0, -1);
            redrawMenu = true;
        }
        if (phase == 1) {
            if ((keysPressed & 0x41020) != 0) {
                if (messagePending) {
                    messagePending = false;
                }
                Sprite.clearCache();
                // No new state is queued here, so whatever state was already queued is applied.
                applyStateChange();
            }
            keyDown = 0;
            keyState2 = 0;
            keysPressed = 0;
            keyState = 0;
        }
        if (phase == 2 && redrawMenu) {
            drawBackground(bufferGraphics);
            sprites[0].drawWrappedText(bufferGraphics, strings[204], 88, 110, 126, -1, -1, 3, 0, true);
            drawSelection(bufferGraphics, true);
        }
    }

    public static final void aboutScreen(int phase) {
        if (phase == 0) {
            sprites[2].setPalette(0);
            String text;
            int indexOf;
            // the "X.X.X" placeholder is replaced with the MIDlet version
            if ((indexOf = (text = new StringBuffer().append("~2").append(strings[79]).append("|").append("~").append(2)
                    .append(strings[80]).append("~").append(0).append(strings[82]).toString()).indexOf("X.X.X")) > 0) {
                String appProperty = ((MIDlet) GloftHAMA.instance).getAppProperty("MIDlet-Version");
                text = new StringBuffer().append(text.substring(0, indexOf)).append(appProperty)
                        .append(text.substring(indexOf + 5, text.length())).toString();
            }
            sprites[textFontIndex].lineSpacing = 2;
            layoutScrollText(text, 176, 170, 0, textFontIndex);
            setSelection(-1, 1);
        }
        if (phase == 1) {
            int scroll = 0;
            // Scrolling reads keyState rather than keysPressed, so holding up or down scrolls 10
            // per frame. Without a key, the text auto-scrolls by 1.
            if ((keyState & 0x4004) != 0) {
                scroll = -10;
            } else if ((keyState & 0x20100) != 0) {
                scroll = 10;
            } else if ((keysPressed & 0x2000) != 0) {
                playTrack(10, 0);
                queueState(2);
                applyStateChange();
                keyDown = 0;
                keyState2 = 0;
                keysPressed = 0;
                keyState = 0;
            } else {
                scroll = 1;
            }
            // This also runs after back is pressed, with a scroll of 0.
            scrollText(scroll);
        }
        if (phase == 2) {
            sprites[19].paintFrame(bufferGraphics, 3, 88, 110, 0, 0, 0);
            // The clip height of 170 matches the height given to layoutScrollText. Frame 4 is
            // painted after the clip is restored, so it draws over the text.
            bufferGraphics.setClip(0, 10, 176, 170);
            drawScrollText(bufferGraphics, 88, 10, textFontIndex);
            bufferGraphics.setClip(0, 0, 176, 220);
            sprites[19].paintFrame(bufferGraphics, 4, 88, 110, 0, 0, 0);
            drawSelection(bufferGraphics, false);
        }
        if (phase == 3) {
            closeScrollText();
        }
    }
}
