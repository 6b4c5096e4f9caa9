import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    static int canvasOffsetX;
    static int canvasOffsetY;
    public static Graphics screenGraphics;
    public static int frameIndex;
    public static boolean hudVisible;
    static int[][] history;
    public static int lastInput;
    public static int nextScreen;
    public static int queuedKey;
    public static int selectedItem;
    public static boolean isPaused;
    public static boolean scrollPending;
    public static boolean facingRight;
    public static boolean busy;
    public static int[] itemCounts2;
    public static long startTime3;
    public static final int[] intMarketItems;
    public static final int[] FIXED_VALUES;
    public static boolean gameOver;
    public static boolean soundEnabled;
    static int[][] grid;
    public static boolean[] unlockedLevels;
    public static int[] levelScores;
    public static int[] highScores;
    public static int cameraX;
    public static int cameraY;
    public static int cursorIndex;
    public static int cursorRow;
    public static int cursorColumn;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static int pressedKey;
    public static int releasedKey;
    public static int repeatCount;
    public static long lastKeyTime;
    public static boolean keyRepeat;
    public static Sprite[] sprites;
    public static int[][][] levelData;
    public static int gameMode;
    public static int chosenCard;
    public static int[][] gameInfo;
    public static boolean finished;
    public static byte difficulty;
    public static int screenId2;
    public static int elapsedSeconds;
    public static boolean animating;
    public static boolean firstFrame;
    public static long creditsTime;
    public static int subState;
    public static long startTime;
    public static long elapsedMillis;
    public static boolean introPending;
    public static int menuState;
    public static int previousMenuState;
    public static long frameCount;
    public static int loopState;
    public static Graphics backBuffer;
    public static int keyState;
    public static boolean forceDraw;
    public static int[] state;

    // Stores the current values in the first free slot; when all eight are used the oldest entry is dropped.
    public static final void pushHistory() {
        // A value of -1 in row 0 marks a free slot. Slots fill from the left.
        for (int slot = 0; slot < 8; slot++)  {
            if (history[0][slot] == -1) {
                history[0][slot] = state[34];
                history[1][slot] = state[14];
                history[2][slot] = state[15];
                return;
            }
        }
        
        // Entries shift left by one, dropping slot 0, so this loop ends with slot at 7, which
        // receives the new values.
        int slot = 0;
        
        for (; slot < 7; slot++) {
            history[0][slot] = history[0][(slot + 1)];
            history[1][slot] = history[1][(slot + 1)];
            history[2][slot] = history[2][(slot + 1)];
        }
        
        history[0][slot] = state[34];
        history[1][slot] = state[14];
        history[2][slot] = state[15];
    }
    
    /**
     * Event 0 initialises, 1 updates, 2 draws and 3 releases.
     */
    public static final void platformStage(int event) {
        if (event == 0) {
            finished = false;
            // Index 16 holds the current state and 15 the previous one; 7 is the step count and 8
            // the camera x.
            state = new int[21];

            handleSoftKey(0);
            firstFrame = true;
            int x = firstFilledSlotB();
            int width = getSlotB();
            int height = getSlotA();
            int x_0 = getSlotD(width);
            int y_0 = getSlotC(height);
            
            sprites[12].setupFrame(0, x, x_0, y_0, width, height, false);
            sprites[12].setFrame(0, 0);
            sprites[12].setAnimation(0, 15, true);
            sprites[12].setAnimation(3, 94, false);
            sprites[38].setAnimation(1, 0, true);
            sprites[39].setAnimation(2, 0, false);
            sprites[17].setAnimation(4, 6, true);
            sprites[17].setAnimation(9, 11, false);
            sprites[17].setAnimation(10, 14, false);
            state[0] = 33;
            state[1] = 147;
            state[3] = 0;
            state[2] = 30;
            state[8] = 0;
            state[9] = 220;
            state[13] = 0;
            state[12] = 0;
            state[10] = 107;
            state[11] = 145;
            isPaused = false;
            facingRight = false;
            startTime = 0L;
            frameCount = 0L;
            introPending = true;
            lastInput = 0;
            introPending = true;
            menuState = 139;
            sprites[2].charSpacing = 1;
            sprites[2].lineSpacing = 3;
            clearQueue();
            screenGraphics = backBuffer;
            // Any other difficulty leaves state[18] at 0 unless the mode is 3.
            if (difficulty == 0) {
                state[18] = 8;
            } else if (difficulty == 1) {
                state[18] = 12;
            } else if (difficulty == 2) {
                state[18] = 20;
            }
            if (gameMode == 3) {
                state[18] = 200;
                elapsedMillis = System.currentTimeMillis();
                startTime3 = System.currentTimeMillis();
            }
            // Two spare entries beyond the car count are needed because updatePosition reads
            // itemCounts2[state[7]], and state[7] can reach state[18] + 1. The spares stay 0.
            itemCounts2 = new int[state[18] + 2];
            // This is the course length in pixels. For example, with difficulty 0 there are 8
            // cars, so the length is 8*29 + 9*14 + 98 = 456, and the right edge sits at 456 - 49 =
            // 407.
            state[19] = state[18] * 29 + (state[18] + 1) * 14 + 98;
            state[20] = state[19] - 49;
            for (int i = 0; i < state[18]; i++) {
                if (i != 0) {
                    // Clearing the sign bit keeps the remainder at 0 or 1. The first car is always
                    // 0.
                    itemCounts2[i] = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
                } else {
                    itemCounts2[i] = 0;
                }
            }
            loopState = 6;
            setSelection(2, -1);
        }
        if (event == 1) {
            if (screenId2 == 7) {
                // The firstFrame check makes track 13 start once, and the time it started is kept
                // in creditsTime.
                if ((menuState != 140) && (previousMenuState == 140)) {
                    finished = true;
                    if (firstFrame) {
                        playTrack(13, 0);
                        creditsTime = frameCount;
                        firstFrame = false;
                    }
                }
                if ((finished) && (firstFrame)) {
                    playTrack(13, 0);
                    creditsTime = frameCount;
                    firstFrame = false;
                }
                if ((menuState != 139) && (introPending)) {
                    menuState = 140;
                    introPending = false;
                }
            }
            if ((screenId2 == 9) || (screenId2 == 10)) {
                switch (subState) {
                    case 0:
                        handleSoftKey(1);
                        setState(0, true);
                        state[7] = 0;
                        elapsedMillis = System.currentTimeMillis();
                        break;
                    case 1:
                        updateGame();
                        break;
                    case 2:
                        scrollView();
                        break;
                    default:
                        break;
                }
            }
            // frameCount stops while animating, so creditsTime measures only unpaused frames.
            if (!animating) {
                frameCount += 1L;
            }
            updateScreen();
        }
        if (event == 2) {
            // Screen 17 skips scene drawing unless forceDraw is set; renderFrame2 still runs.
            if ((screenId2 != 17) || (forceDraw)) {
                backBuffer.setClip(0, 0, 176, 220);
                screenGraphics = backBuffer;
                drawBackgroundLayer(screenGraphics);
                drawMidLayer(screenGraphics);
                drawFrontLayer(screenGraphics);
                drawBonus2(backBuffer);
                // In state 5 the leader is drawn before the cars and edges so that they cover it.
                // Otherwise it is drawn on top.
                if (state[16] == 5) {
                    drawLeader(backBuffer);
                }
                drawCars(backBuffer);
                drawEdges(backBuffer);
                if (state[16] != 5) {
                    drawLeader(backBuffer);
                }
                if ((state[16] != 4) && (state[16] != 5) && (subState == 1)) {
                    drawPlayer5(backBuffer);
                    if (gameMode != 3) {
                        drawProgressBar(backBuffer, 3, state[7], state[18] + 1, 167, 93);
                    }
                }
                if (gameMode == 3) {
                    drawTimer(backBuffer);
                }
                drawPendingText(backBuffer);
            }
            renderFrame2(backBuffer);
        }
        if (event == 3) {
            itemCounts2 = null;
            Sprite.releaseAll();
        }
    }
    
    // Parallax layers: each one scrolls at its own fraction of the camera position and repeats every 176 pixels.
    public static final void drawBackgroundLayer(Graphics g) {
        int i = state[8] / 10;
        int j = i * 1 % 176;
        int k = j * -1;
        // Drawing starts between -175 and 0 and steps by 176 px, which tiles the full 176 px
        // width.
        while (k < 176) {
            sprites[14].drawFrame(g, 0, k, 0, 0, 0, 0);
            sprites[13].drawFrame(g, 0, k, 0, 0, 0, 0);
            k += 176;
        }
    }
    
    public static final void drawMidLayer(Graphics g) {
        int i = state[8] / 10;
        int j = i * 3 % 176;
        int k = j * -1;
        while (k < 176) {
            sprites[13].drawFrame(g, 3, k, 0, 0, 0, 0);
            k += 176;
        }
    }
    
    public static final void drawFrontLayer(Graphics g) {
        int i = state[8] / 10;
        // For example, a camera x of 250 shifts the back layer by 25 px, the middle layer by 75 px
        // and this layer by 250 % 176 = 74 px.
        int j = i * 10 % 176;
        int k = j * -1;
        while (k < 176) {
            sprites[13].drawFrame(g, 4, k, 0, 0, 0, 0);
            sprites[15].drawFrame(g, 0, k, 0, 0, 0, 0);
            k += 176;
        }
    }
    
    public static final void drawCars(Graphics g) {
        for (int i = 0; i < state[18]; i++) {
            // Car i sits at world x 63 + 43i and is drawn only if part of it can be on screen.
            if ((63 + 43 * i - state[8] > -29) && (63 + 43 * i - state[8] < 176)) {
                if ((busy) && (i == state[7] - 1) && (subState != 2)) {
                    // Car height is scaled by 21 * 220 / 320, multiplied before dividing. A count
                    // of 1 gives 4620 / 320 = 14, so y is 117. This 14 matches the step applied to
                    // state[1] when the leader lands.
                    sprites[38].drawAnimation(g, 1, 63 + 43 * i - state[8], 131 - itemCounts2[i] * 21 * 220 / 320, 0, 0, 0);
                    sprites[38].tickAnimation(1, animating);
                } else {
                    sprites[38].drawFrame(g, 0, 63 + 43 * i - state[8], 131 - itemCounts2[i] * 21 * 220 / 320, 0, 0, 0);
                }
            }
        }
    }
    
    public static final void drawEdges(Graphics g) {
        if (0 - state[8] >= -49) {
            if (0 - state[8] < 176) {
                sprites[38].drawFrame(g, 2, 0 - state[8], 131, 0, 0, 0);
            }
        }
        if (state[20] - state[8] >= 0) {
            if (state[20] - state[8] < 176) {
                sprites[38].drawFrame(g, 3, state[20] - state[8], 131, 0, 0, 0);
            }
        }
    }
    
    public static final void drawPlayer5(Graphics g) {
        if ((state[16] == 0) || (state[16] == 3) || (state[16] == 1) || (state[16] == 2)) {
            if ((state[7] > 0) && (state[7] < state[18] + 1)) {
                int k = 131 - itemCounts2[(state[7] - 1)] * 21 * 220 / 320 + 20;
                sprites[17].drawAnimation(g, 10, state[12] + state[3] - state[8], k, 0, 0, 0);
                sprites[17].tickAnimation(10, animating);
            }
        }
        if (state[16] == 3) {
            state[10] += 6;
        }
        if (subState == 1) {
            // swings the marker back and forth between the two limits
            if (state[16] != 3) {
                if (isPaused) {
                    // The marker moves 5 px per frame and is only checked before each step.
                    // Starting from 0, a limit of 16 lets it swing to ±20, while the limit of 10
                    // on the final step gives ±10.
                    if (state[13] < (state[7] != state[18] + 1 ? 16 : 10)) {
                        state[13] += 5;
                    } else {
                        isPaused = false;
                    }
                } else if (state[13] > (state[7] != state[18] + 1 ? -16 : -10)) {
                    state[13] -= 5;
                } else {
                    isPaused = true;
                }
            }
            sprites[17].drawFrame(g, 21, state[10] + state[13] - state[8], state[11], 0, 0, 0);
        }
        if (state[7] > 0) {
            if ((state[16] == 0) || (state[16] == 1) || (state[16] == 2)) {
                int j = 0;
                // The tilt frame grows with the distance of state[2] from 30. For example, 10
                // gives (30 - 10) / 4 = 5, which is frame 32. Exactly 60 gives frame 35, and
                // values outside 0..60 give frame 27.
                if ((state[2] < 30) && (state[2] >= 0)) {
                    j = (30 - state[2]) / 4;
                } else if ((state[2] > 30) && (state[2] < 60)) {
                    j = (state[2] - 30) / 4;
                } else if (state[2] == 60) {
                    j = 8;
                }
                sprites[17].drawFrame(g, 27 + j, state[10] + state[13] - state[8], state[11], 0, 0, 0);
            }
        }
    }
    
    public static final void drawBonus2(Graphics g) {
        if (state[16] == 5) {
            // The bonus is drawn 16 px toward the facing side.
            int i = facingRight ? 16 : -16;
            sprites[39].drawAnimation(g, 2, state[0] + i - state[8], state[1] + 55, 0, 0, 0);
            sprites[39].tickAnimation(2, animating);
        }
    }
    
    public static final void drawLeader(Graphics g) {
        sprites[12].drawAnimationTransformed(g, 0, state[0] - state[8], state[1], state[4], 0, 0);
        sprites[12].tickAnimationTransformed(0, animating);
    }
    
    public static final void drawTimer(Graphics g) {
        if (screenId2 == 7) {
            // On screen 7 the elapsed time reads as zero, so the full two minutes are shown.
            elapsedMillis = startTime3;
        }
        // The clock is sampled only while not animating and in sub-state 1.
        if ((!animating) && (subState == 1)) {
            startTime3 = System.currentTimeMillis();
        }
        // Elapsed time is clamped to two minutes. This keeps the countdown at or above 0 and keeps
        // quarter at most 8, so the frame stays within 27..35.
        if (startTime3 - elapsedMillis > 120000L) {
            elapsedMillis = startTime3 - 120000L;
        }
        int quarter = (int)((startTime3 - elapsedMillis) / 15000L);
        sprites[17].drawFrame(g, 37, 88, 200, 0, 0, 0);
        sprites[17].drawFrame(g, 27 + quarter, 74, 226, 0, 0, 0);
        sprites[2].drawString(g, formatTime((int)(120000L - (startTime3 - elapsedMillis))), 93, 198, 1);

        // digits of the count, least significant first
        int[] digits = new int[10];
        int remaining = state[7];
        int count = 0;
        int totalWidth = 0;
        int drawnWidth = 0;
        // A count of 0 draws no digits. Ten slots fit any non-negative int.
        while (remaining > 0) {
            digits[count] = remaining % 10;
            remaining /= 10;
            totalWidth += sprites[17].getFrameWidth(83 + digits[count]);
            count++;
        }
        
        // The digits are right-aligned to end at x = 120.
        int startX = 120 - totalWidth;
        
        for (int k = count - 1; k >= 0; k--) {
            sprites[17].drawFrame(g, 83 + digits[k], startX + drawnWidth, 24, 0, 0, 0);
            drawnWidth += sprites[17].getFrameWidth(83 + digits[k]);
        }
    }

    public static final void updateGame() {
        int targetX;
        if (gameMode == 3) {
            elapsedSeconds = state[7];
            if (startTime3 - elapsedMillis >= 120000L) {
                // Once two minutes have passed, goal type 1 needs at least gameInfo[..][2] cars
                // and type 2 needs at most that many. Any other outcome goes to softkey 296.
                if (((gameInfo[toLogicalIndex(chosenCard)][0] == 1) && (gameInfo[toLogicalIndex(chosenCard)][2] <= elapsedSeconds)) || ((gameInfo[toLogicalIndex(chosenCard)][0] == 2) && (gameInfo[toLogicalIndex(chosenCard)][2] >= elapsedSeconds))) {
                    setState(6, true);
                    handleSoftKey(2);
                    enterSpecialState(true);
                } else {
                    handleSoftKey(296);
                }
            }
        }
        if (((keyState & 0x40020) != 0)) {
            if ((state[16] == 0) || (state[16] == 1) || (state[16] == 2)) {
                state[3] = state[13];
                state[12] = state[10];
                state[7] += 1;
                setState(3, true);
                // This simplifies to 43 * state[7] + 34, which is 14 px right of the left edge of
                // car state[7] - 1. For example, step 1 gives a target of 77.
                targetX = 49 + 29 * (state[7] - 1) + 14 * state[7] + 14;
                if (state[7] != state[18]) {
                    // A jump that lands within 11 px of the target selects animation 14, otherwise
                    // 13. The final car (state[7] == state[18]) keeps whatever was set before.
                    if ((state[10] + state[3] <= targetX + 11) && (state[10] + state[3] >= targetX - 11)) {
                        sprites[17].setAnimation(10, 14, false);
                    } else {
                        sprites[17].setAnimation(10, 13, false);
                    }
                }
                scrollPending = true;
                busy = false;
            }
        }
        // Step logic runs only while state[7] is between 1 and state[18] + 1.
        if ((state[7] > 0) && (state[7] < state[18] + 2)) {
            switch (state[16]) {
                case 0:
                    targetX = 49 + 29 * (state[7] - 1) + 14 * state[7] + 14;
                    if (state[0] < targetX - 5) {
                        state[2] -= 1;
                    } else {
                        state[2] += 1;
                    }
                    // state[2] is a balance value centred on 30. Leaving the range 20..40 tips the
                    // leader, and reaching 60 or dropping below 0 makes it fall, except on the
                    // final step.
                    if (state[2] > 40) {
                        setState(1, true);
                    } else if (state[2] < 20) {
                        setState(2, true);
                    }
                    break;
                case 1:
                    state[2] += 1;
                    if (state[2] > 60) {
                        if (state[7] < state[18] + 1) {
                            facingRight = true;
                            setState(4, true);
                        }
                    }
                    break;
                case 2:
                    state[2] -= 1;
                    if (state[2] < 0) {
                        if (state[7] < state[18] + 1) {
                            facingRight = false;
                            setState(4, true);
                        }
                    }
                    break;
                case 3:
                    state[2] = 30;

                    // The leader closes one fifth of the remaining distance per frame. Integer
                    // division leaves a gap of under 5 px, which is snapped away when the
                    // animation ends.
                    int diffX = state[12] + state[3] - (state[0] + 43);
                    int step = diffX / 5;

                    state[0] += step;

                    if (sprites[12].isAnimationFinished(0)) {
                        playTrack(14, 0);
                        state[0] = (state[12] + state[3]);
                        if ((state[7] != 1) && (itemCounts2[(state[7] - 2)] > itemCounts2[(state[7] - 1)])) {
                            state[1] += 14;
                        } else if ((state[7] != 1) && (itemCounts2[(state[7] - 2)] < itemCounts2[(state[7] - 1)])) {
                            state[1] -= 14;
                        }

                        // On the last step, the leader is placed back at ground height and clamped
                        // so that half its frame width still fits on screen.
                        if (state[7] == state[18] + 1) {
                            state[1] = 147;
                            state[0] += 16;
                            int maxX = 176 - sprites[12].getFrameWidth(327) / 2 + state[8];
                            state[0] = state[0] > maxX ? maxX : state[0];
                            setState(6, true);
                            handleSoftKey(2);
                            enterSpecialState(true);
                            return;
                        }
                        targetX = 49 + 29 * (state[7] - 1) + 14 * state[7] + 14;
                        // The leader can only fall off before the last car. Beyond ±11 px it
                        // falls; within ±5 px it stands level.
                        if (state[7] < state[18]) {
                            if (state[0] > targetX + 11) {
                                facingRight = true;
                                setState(4, true);
                                return;
                            }
                            if (state[0] < targetX - 11) {
                                facingRight = false;
                                setState(4, true);
                                return;
                            }
                        }
                        if (state[0] < targetX - 5) {
                            setState(2, true);
                        } else if (state[0] > targetX + 5) {
                            setState(1, true);
                        } else {
                            setState(0, true);
                        }

                    }
                    busy = true;
                    break;
                case 4:
                    if (sprites[12].isAnimationFinished(0)) {
                        setState(5, true);
                    }
                    break;
                case 5:
                    if (sprites[12].isAnimationFinished(0)) {
                        busy = false;
                        handleSoftKey(296);
                    }
                    break;
                default:
                    break;
            }
        }
        updatePosition();

        if (scrollPending) {
            scrollView();
        }
    }

    public static final void updatePosition() {
        // In state 3 the marker drifts right on its own (6 px per frame in drawPlayer5), so it is
        // not reattached to the leader.
        if (state[16] != 3) {
            state[10] = (state[0] + 43);
        }
        // When state[7] reaches state[18] + 1, this index reads the last spare entry of
        // itemCounts2.
        state[11] = (131 - itemCounts2[state[7]] * 21 * 220 / 320);
        if (state[16] == 3) {
            state[11] = (131 - itemCounts2[(state[7] - 1)] * 21 * 220 / 320);
        }
    }

    public static final void setState(int newState, boolean apply) {
        // State 7 is never recorded as the previous state, so state[15] keeps the state that was
        // active before it.
        if (state[16] != 7) {
            state[15] = state[16];
        }
        state[16] = newState;
        if (apply) {
            applyState2(newState);
        }
    }

    public static final void applyState2(int newState) {
        boolean loop = true;
        switch (newState) {
            case 0:

                if (state[7] == 0) {
                    state[5] = 13;
                } else {
                    state[5] = 31;
                    state[17] = 2;
                }
                break;
            case 1:

                state[5] = 32;
                state[17] = 0;
                break;
            case 2:

                state[5] = 33;
                state[17] = 1;
                break;
            case 3:

                if ((state[7] != 1) && (itemCounts2[(state[7] - 2)] > itemCounts2[(state[7] - 1)])) {
                    state[5] = 36;
                } else if ((state[7] != 1) && (itemCounts2[(state[7] - 2)] < itemCounts2[(state[7] - 1)])) {
                    state[5] = 35;
                } else {
                    state[5] = 34;
                }
                // One-shot states play without looping; updateGame waits for
                // isAnimationFinished(0) before leaving states 3, 4 and 5.
                loop = false;
                break;
            case 4:

                if (facingRight) {
                    state[5] = 93;
                } else {
                    state[5] = 95;
                }
                loop = false;
                break;
            case 5:

                if (facingRight) {
                    state[5] = 94;
                } else {
                    state[5] = 96;
                }
                loop = false;
                break;
            case 6:

                state[5] = 107;
                break;
            case 7:

                loop = false;
                break;
            default:
                break;
        }
        // The animation is restarted only when its id changes, so calling setState again with the
        // same state does not rewind it.
        if (state[6] != state[5]) {
            sprites[12].setAnimation(0, state[5], loop);
            sprites[38].setAnimation(1, state[17], true);
            state[6] = state[5];
        }
    }

    public static final void scrollView() {
        // Scrolling stops once the leader is within 44 px of the view's left edge. Otherwise the
        // camera moves 10 px per call, but not past state[19] - 186. If that limit is reached
        // first, scrollPending stays set.
        if (state[0] - 44 <= state[8]) {
            scrollPending = false;
        } else if (state[8] < state[19] - 176 - 10) {
            state[8] += 10;
            return;
        }
    }

    public static final void runnerStage(int event) {
        if (event == 0) {
            finished = false;
            gameOver = false;
            startTime = 0L;
            // This is enough for seven 35-wide columns starting at 32 (up to index 276) plus the
            // other fields.
            state = new int[417];
            grid = new int[10][7];
            handleSoftKey(0);
            state[26] = 0;
            state[24] = 8;
            frameCount = 0L;
            int width = getSlotB();
            int height = getSlotA();
            int x_0 = getSlotD(width);
            int y_0 = getSlotC(height);
            sprites[12].setupFrame(0, firstFilledSlotB(), x_0, y_0, width, height, false);
            sprites[12].setFrame(0, 0);
            sprites[12].setAnimation(0, 15, true);
            sprites[40].setAnimation(1, 0, false);
            sprites[40].setAnimation(3, 1, true);
            sprites[17].setAnimation(2, 4, true);
            sprites[17].setAnimation(4, 5, true);
            sprites[40].setAnimation(5, 7, true);
            sprites[33].setAnimation(7, 2, true);
            menuState = 150;
            firstFrame = true;
            clearQueue();
            state[27] = 0;
            state[5] = 0;
            state[6] = 220;
            screenGraphics = backBuffer;
            loadLevel();
            state[10] = state[20];
            // The + binds tighter than &, so the two entries are summed first and then masked to
            // 16 bits.
            state[1] = state[32 + state[10] + 140] + state[32 + state[10] + 210] & 0xFFFF;
            state[0] = state[32 + state[10] + 105];
            state[15] = FIXED_VALUES.length - 1;
            state[28] = intMarketItems.length - 1;
            setSelection(2, -1);
            introPending = true;
            loopState = 7;
        }
        if (event == 1) {
            if (screenId2 == 7) {
                if ((menuState != 151) && (previousMenuState == 151)) {
                    finished = true;
                    if (firstFrame) {
                        playTrack(13, 0);
                        creditsTime = frameCount;
                        firstFrame = false;
                    }
                    sprites[33].setAnimation(7, 1, false);
                }
                if ((finished) && (firstFrame)) {
                    playTrack(13, 0);
                    creditsTime = frameCount;
                    firstFrame = false;
                }
                if ((menuState != 150) && (introPending)) {
                    menuState = 151;
                    introPending = false;
                }
            }
            // Unlike platformStage, the whole runner update is skipped while animating.
            if (((screenId2 == 9) || (screenId2 == 10)) && (!animating)) {
                switch (subState) {
                    case 0:
                        menuState = 0;
                        handleSoftKey(1);
                        setPhase(2);
                        break;
                    case 1:
                        // The runner walks in at 4 px per frame until its x reaches 73.
                        if (73 > state[0]) {
                            state[0] += 4;
                        } else {
                            setPhase(0);
                            handleSoftKey(2);
                        }
                        break;
                    case 2:
                        updateBounce();
                        updateState();
                        updateUnits();
                        updateScroll();
                        detectCollision();
                        break;
                    default:
                        break;
                }
            }
            updateScreen();
            // state[9] advances on every update, including while animating.
            state[9] += 1;
            if (!animating) {
                frameCount += 1L;
            }
        }
        if (event == 2) {
            if ((screenId2 != 17) || (forceDraw)) {
                backBuffer.setClip(0, 0, 176, 220);

                screenGraphics = backBuffer;
                // The camera offset is clamped at 0 before any layer uses it.
                if (state[5] < 0) {
                    state[5] = 0;
                }
                drawBackdrop(screenGraphics);
                drawGround(screenGraphics);
                drawIdleUnits(backBuffer);
                drawMovingUnits(backBuffer);
                drawFiringUnits(backBuffer);
                drawHud(backBuffer);
                drawSelectionBeam(backBuffer);
                drawOverlay(backBuffer);

                if (subState != 3) {
                    if (subState != 296) {
                        drawProgressBar(backBuffer, 3, state[0], 1948, 165, 93);
                    }
                }
                drawPendingText(backBuffer);
            }
            renderFrame2(backBuffer);
        }
        if (event == 3) {
            state = null;
            grid = null;
            Sprite.releaseAll();
        }
    }

    public static final void drawOverlay(Graphics g) {
        if (state[8] == 6) {
            // Screen y is state[6] (220) minus the height. State 8 drops the 37 px lift that the
            // others add.
            sprites[17].drawAnimation(g, 2, state[0] - state[5] + 0 + 0, state[6] - (state[1] + 37) + 0 + 0, 0, 0, 0);
            sprites[17].tickAnimation(2, animating);
            return;
        }
        if (state[8] == 7) {
            sprites[17].drawAnimation(g, 2, state[0] - state[5] + 0 + 0, state[6] - (state[1] + 37) + 0 + 0, 0, 0, 0);
            sprites[17].tickAnimation(2, animating);
            return;
        }
        if (state[8] == 8) {
            sprites[17].drawAnimation(g, 2, state[0] - state[5] + 0 + 0, state[6] - state[1] + 0 + 0, 0, 0, 0);
            sprites[17].tickAnimation(2, animating);
            return;
        }
        if (state[27] == 1) {
            sprites[17].drawAnimation(g, 4, state[0] - state[5] + 0 + 0, state[6] - (state[1] + 37) + 0 + 0, 0, 0, 0);
            sprites[17].tickAnimation(4, animating);
        }
    }

    public static final void loadLevel() {
        state[19] = levelData[0][0].length;
        // Each field occupies its own 35-entry column, so a level row longer than 35 would
        // overwrite the next column.
        for (int i = 0; i < state[19]; i++) {
            // The columns are filled before advanceUnit(i), so it sees this unit's loaded values.
            state[32 + i + 0] = 1;
            state[32 + i + 35] = levelData[0][0][i];
            state[32 + i + 105] = levelData[0][1][i];
            state[32 + i + 140] = levelData[0][2][i];
            state[32 + i + 210] = levelData[0][3][i];
            state[32 + i + 175] = levelData[0][4][i];
            state[32 + i + 70] = 0;
            advanceUnit(i);
        }
    }
}
