import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Game canvas: stage logic, drawing and controls.
public final class GameCanvas extends Canvas implements Runnable {

    // <editor-fold defaultstate="collapsed" desc="DECLARATION OF VARIABLES">
    public static Random random = new Random();
    static int phase;
    static int frame;
    public static Graphics screenGraphics;
    public static int score;
    public static boolean paused;
    static int[][] animTable;
    public static boolean fireHeld;
    public static long startTime2;
    public static int lives;
    public static int bonus;
    public static int coins;
    public static int combo2;
    public static int frameCounter;
    public static int score2;
    public static int loadedStage;
    public static long markTime;
    public static boolean flagV;
    public static boolean cloudFlag;
    public static boolean chasing;
    public static boolean clearPending;
    public static boolean dragging;
    public static long elapsedMs;
    static int[][] bobStates;
    static int[][] grid2;
    public static byte[][] currentLayer;
    public static long elapsedMs2;
    public static int[] laneActions;
    public static int[] laneSlots;
    public static int[] laneX;
    public static int[] laneY;
    public static int[] laneDirections; // 0: стоит, 1: влево, 2: вправо
    public static int[] laneHits;
    public static boolean[] hitFlags;
    public static int[] laneTimer;
    public static int[] colors;
    public static final int[] laneMaxX;
    public static final int[] laneMinX;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] enemyLevels;
    public static int[] itemCounts;
    public static boolean[] hidden;
    public static boolean[] canAttack;
    public static int[][] itemGrid;
    public static int[] hitTimers;
    public static int[] hitCounts;
    public static int[] laneTracks;
    public static boolean blocked;
    public static Sprite[] sprites;
    public static int gameMode;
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
    public static int keyState2;
    public static boolean forceDraw;
    public static int[] state;
// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="GAME PHYSICS">
    public static final void updatePlayer4() {
        int gapAhead = state[51 + state[30] + 40] - state[0]; // коллизии
        int gapBehind = state[0] - state[51 + state[33] + 40];
        int gapFar = state[51 + state[34] + 40] - state[0];

        // While dragging, effect 1 is set while state[26] is 70 or less, and effect 0 above that.
        if (dragging) {
            if (state[26] <= 70) {
                setEffect(1);
            } else {
                setEffect(0);
            }
        }
        if (state[8] == 0 || state[8] == 2 || state[8] == 3) {
            // Any of these four distance windows triggers effect 4, and only states 0, 2 and 3
            // test them.
            if (Math.abs(state[51 + state[32] + 40] - state[0]) < 51 || gapAhead < 80 && gapAhead > 0 || gapBehind > 7 && gapBehind < 73 || gapFar < 51 && gapFar > 0) {
                setEffect(4);
            }
        }
        switch (state[8]) {
            case 1:
                if ((keyState & 0x4004) != 0) {
                    setState2(4);
                }
                break;
            case 0:
                if ((keyState2 & 0x8010) != 0) {
                    // Pushing the way already faced sets speed to at least 16 and then adds 16. A
                    // start from rest therefore reaches 32 (2 px per frame) and enters state 2.
                    // Pushing the other way only turns around.
                    if (state[2] == 1) {
                        if (state[21] < 16) {
                            state[21] = 16;
                        }
                        if (state[21] < 128) {
                            state[21] += 16;
                        }
                        setState2(2);
                    } else {
                        state[2] = 1;
                    }
                } else if ((keyState2 & 0x10040) != 0) {
                    if (state[2] == 0) {
                        if (state[21] < 16) {
                            state[21] = 16;
                        }
                        if (state[21] < 128) {
                            state[21] += 16;
                        }
                        setState2(2);
                    } else {
                        state[2] = 0;
                    }
                } else if ((keyState & 0x4004) != 0) {
                    setState2(4);
                } else {
                    state[21] = 0;
                }
                // Within 10 px of state[43], state[33] is stored in state[10], event 75 is queued
                // and state 11 begins.
                if (Math.abs(state[0] - state[43]) < 10) {
                    state[10] = state[33];
                    enqueue(75);
                    setState2(11);
                    state[41] = 5;
                }
                break;
            case 2:
                // Pushing the facing way adds 16, up to 128. Pushing against it brakes by 64 and
                // turns around only once speed is under 16.
                if ((keyState2 & 0x8010) != 0) {
                    if (state[2] == 1) {
                        if (state[21] < 128) {
                            state[21] += 16;
                        }
                    } else if (state[21] < 16) {
                        state[2] = 1;
                    } else if (state[21] > 64) {
                        state[21] -= 64;
                    } else {
                        state[21] = 0;
                    }
                } else if ((keyState2 & 0x10040) != 0) {
                    if (state[2] == 0) {
                        if (state[21] < 128) {
                            state[21] += 16;
                        }
                    } else if (state[21] < 16) {
                        state[2] = 0;
                    } else if (state[21] > 64) {
                        state[21] -= 64;
                    } else {
                        state[21] = 0;
                    }
                } else if ((keyState & 0x4004) != 0) {
                    setState2(4);
                } else if (state[21] > 64) {
                    state[21] -= 64;
                } else {
                    state[21] = 0;
                }
                // Below 16 the player drops back to state 0. Above 70 it goes to state 3, which
                // returns to 0 only once speed falls below 16.
                if (state[21] < 16 && state[8] == 2) {
                    setState2(0);
                } else if (state[21] > 70) {
                    setState2(3);
                }
                clampPlayer();
                if (Math.abs(state[0] - state[43]) < 10) {
                    state[10] = state[33];
                    enqueue(75);
                    setState2(11);
                    state[41] = 5;
                }
                break;
            case 3:
                if ((keyState2 & 0x8010) != 0) {

                    if (state[2] == 1) {
                        if (state[21] < 128) {
                            state[21] += 16;
                        }
                    } else if (state[21] < 16) {
                        state[2] = 1;
                    } else if (state[21] > 64) {
                        state[21] -= 64;
                    } else {
                        state[21] = 0;
                    }
                } else if ((keyState2 & 0x10040) != 0) {
                    if (state[2] == 0) {
                        if (state[21] < 128) {
                            state[21] += 16;
                        }
                    } else if (state[21] < 16) {
                        state[2] = 0;
                    } else if (state[21] > 64) {
                        state[21] -= 64;
                    } else {
                        state[21] = 0;
                    }
                } else if ((keyState & 0x4004) != 0) {
                    setState2(4);
                } else if (state[21] > 64) {
                    state[21] -= 64;
                } else {
                    state[21] = 0;
                }
                if (state[21] < 16 && state[8] == 3) {
                    setState2(0);
                }
                clampPlayer();
                if (Math.abs(state[0] - state[43]) < 10) {
                    state[10] = state[33];
                    enqueue(75);
                    setState2(11);
                    state[41] = 5;
                }
                break;
            case 4:
                // This state waits for the player animation in slot 0 to finish before moving on.
                if (sprites[12].isFinished(0)) {
                    moveToTarget();
                    clampPlayer();
                    playTrack(14, 0);
                }
                break;
            case 5:
                if ((keyState & 0x40020) != 0) {
                    setState2(6);
                    break;
                }
                // Swings on an arc of radius 90 around the entry picked by state[33]. The product
                // is shifted right by 12, so a sinFixed value of 2048 gives an offset of 45 px.
                state[0] = -16 + (state[51 + state[33] + 40] + (90 * sinFixed(state[26]) >> 12));
                state[1] = -44 + (state[51 + state[33] + 60] - Math.abs(90 * sinFixed(90 - state[26]) >> 12));
                break;
            case 6:
                if (sprites[12].isFinished(0)) {
                    moveToTarget();
                    clampPlayer();
                }
                break;
            case 7:
                if (sprites[12].isFinished(0)) {
                    setState2(10);
                }
                break;
            case 8:
                if ((keyState & 0x40020) != 0) {
                    enqueue(79);
                    setState2(11);
                    state[41] = 0;
                    setEffect(0);
                }
                break;
            case 9:
                if (sprites[12].isFinished(0)) {
                    state[0] -= 30;
                    enqueue(87);
                    setState2(11);
                    state[41] = 0;
                }
                break;
            case 10:
                break;
            case 11:
                if (sprites[12].isFinished(0)) {
                    setState2(11);
                }
                break;

            case 12:
                // Holding fire adds 5 and releasing it subtracts 1. Reaching 50 recovers to state
                // 0; falling to 0 sets chasing and goes to state 7.
                if ((keyState & 0x40020) != 0) {
                    state[14] += 5;
                } else {
                    state[14]--;
                }
                if (state[14] >= 50) {
                    setState2(0);
                    break;
                }
                if (state[14] <= 0) {
                    state[10] = -1;
                    chasing = true;
                    setState2(7);
                }
                break;
        }
        // state[2] is facing: 1 moves left and 0 moves right. Any other value leaves x unchanged.
        if (state[2] == 1) {
            // Speed is in 1/16 pixel, so state[21] >> 4 is the move per frame. The cap of 128
            // gives 8 px per frame, and one step of 16 gives 1 px.
            state[0] -= state[21] >> 4;
        }
        if (state[2] == 0) {
            state[0] += state[21] >> 4;
        }
        // x never goes below 30. At 1272 or more the end-of-run sequence starts, and in mode 3 the
        // elapsed whole seconds are stored first.
        if (state[0] < 30) {
            state[0] = 30;
        }
        if (1272 <= state[0]) {
            state[3] = 107;
            sprites[12].setAnimation(0, state[3], true);
            state[4] = state[3];
            handleSoftKey(2);
            state[49] = 0;
            if (gameMode == 3) {
                elapsedSeconds = (int) (elapsedMs / 1000L);
                enterSpecialState(true);
            }
        }
    }

    public static final void moveBackground() {
        // Being more than 22 px from the camera's centre point (camera + 88) starts recentering.
        if (Math.abs(state[0] - (state[5] + 88)) > 22) {
            cloudFlag = true;
        }
        // Inside the 86..90 band the camera holds still. Outside it the camera follows at the
        // player's speed, only while within 7..1132.
        if (state[0] - state[5] < 86) {
            if (state[5] > 7 && state[0] - 88 < state[5]) {
                state[5] -= state[21] >> 4;
            }
        } else if (state[0] - state[5] > 90 && state[5] < 1132 && state[0] - 88 > state[5]) {
            state[5] += state[21] >> 4;
        }
        if (cloudFlag) {
            int offset;
            // Recentering moves 7 px per frame until within 7 px, then snaps exactly and clears
            // the flag.
            if (Math.abs(offset = state[0] - (state[5] + 88)) > 7) {
                if (offset > 0) {
                    if (state[5] < 1132) {
                        state[5] += 7;
                    }
                } else if (state[5] > 7) {
                    state[5] -= 7;
                }
            } else {
                state[5] = state[0] - 88;
                cloudFlag = false;
            }
        }
        // The snap can take the camera below zero; this floor keeps it at 0 or more.
        if (state[5] < 0) {
            state[5] = 0;
        }
    }

    public static final void handleState(int mode) {
        if (mode == 0) { // INIT
            finished = false;
            frameCount = 0L;

            state = new int[24];
            // state[23] is the round length in ms: 300000 in mode 3, 60000 otherwise.
            if (gameMode == 3) {
                state[23] = 300000;
            } else {
                state[23] = 60000;
            }
            // state[19] is the score needed to win outside mode 3 and the hits an enemy lane
            // needs. state[22] is the enemy hit chance out of 11, so 3 gives 3 in 11. A difficulty
            // other than 0..2 leaves these at 0.
            if (difficulty == 0) {
                state[19] = 3;
                state[20] = 4;
                state[21] = 6;
                state[22] = 3;
            } else if (difficulty == 1) {
                state[19] = 3;
                state[20] = 5;
                state[21] = 10;
                state[22] = 5;
            } else if (difficulty == 2) {
                state[19] = 3;
                state[20] = 10;
                state[21] = 10;
                state[22] = 8;
            }
            laneActions = new int[2];
            laneSlots = new int[2];
            laneX = new int[2];
            laneY = new int[2];
            laneDirections = new int[2];
            laneHits = new int[2];
            hitFlags = new boolean[2];
            laneTimer = new int[2];
            colors = new int[2];
            laneTracks = new int[2];
            state[8] = 0;
            state[9] = 220;
            state[0] = 88;
            state[1] = 185;
            state[2] = 0;
            state[18] = 0;
            state[3] = getSlotB();
            state[4] = getSlotA();
            state[5] = getSlotC(state[4]);
            state[6] = getSlotD(state[3]);
            // state[7] must be set before initLanes, which keeps drawing slot indices until it
            // gets one that differs from state[7].
            state[7] = firstFilledSlotB();
            sprites[12].setupSlot(0, state[7], state[6], state[5], state[3], state[4], false);
            sprites[12].bindTrack(0, 2);
            sprites[12].setAnimation(2, 15, true);
            sprites[47].setAnimation(0, 3, true);
            sprites[17].setAnimation(1, 3, true);
            elapsedMillis = System.currentTimeMillis();
            elapsedMs2 = System.currentTimeMillis();
            initLanes(62);
            initTargets();
            introPending = true;
            blocked = false;
            menuState = 143;
            sprites[2].charSpacing = 1;
            sprites[2].lineSpacing = 3;
            handleSoftKey(0);
            screenGraphics = backBuffer;
            setSelection(2, -1);
            firstFrame = true;
            loopState = 7;
        }
        if (mode == 1) { // UPDATE
            if (screenId2 == 7) {
                // Finishes once the menu leaves state 144. firstFrame makes the closing track and
                // creditsTime get set only once.
                if (menuState != 144 && previousMenuState == 144) {
                    finished = true;
                    if (firstFrame) {
                        playTrack(13, 0);
                        creditsTime = frameCount;
                        firstFrame = false;
                    }

                }
                if (finished) {
                    if (firstFrame) {
                        playTrack(13, 0);
                        creditsTime = frameCount;
                        firstFrame = false;
                    }

                }
                // Turns the intro menu state into 144 the first time it changes away from 143.
                if (menuState != 143 && introPending) {
                    menuState = 144;
                    introPending = false;
                }
                // frameCount advances only on screens 7, 9 and 10.
                frameCount++;
            }
            if (screenId2 == 9 || screenId2 == 10) {
                switch (subState) {
                    default:
                        break;
                    case 0:
                        // subState 0 restarts the round clock and puts the player into the idle
                        // action state.
                        startTime = 0L;
                        elapsedMillis = System.currentTimeMillis();
                        elapsedMs2 = System.currentTimeMillis();
                        handleSoftKey(1);
                        setActionState(1, true);
                        break;
                    case 1:
                        // A target struck in updateStage keeps canAttack false until moveTargets
                        // respawns it on the next frame.
                        moveTargets();
                        updateStage();
                        updateLanes();
                        break;
                }
                frameCount++;
            }
            updateScreen();
        }
        if (mode == 2) { // DRAW
            // Screen 17 skips the scene unless forceDraw is set, but renderFrame2 still runs every
            // frame.
            if (screenId2 != 17 || forceDraw) {
                // Resets the clip to the full 176x220 screen before drawing.
                backBuffer.setClip(0, 0, 176, 220);
                screenGraphics = backBuffer;
                paintBackdrop(screenGraphics);
                paintEnemies(backBuffer);
                paintPlayer2(backBuffer);
                paintScroller(backBuffer);
                paintTargets(backBuffer);
                paintHud2(backBuffer);
                drawPendingText(backBuffer);
            }
            renderFrame2(backBuffer);
        }
        if (mode == 3) { // DESTROY
            // Releases the lane arrays and sprite data; state and the target arrays keep their
            // values.
            laneActions = null;
            laneSlots = null;
            laneX = null;
            laneY = null;
            laneDirections = null;
            laneTimer = null;
            colors = null;
            laneTracks = null;
            laneHits = null;
            hitFlags = null;
            Sprite.releaseAll();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="GAME GRAPHICS">
    public static final void paintBackdrop(Graphics g) {
        sprites[14].drawFrame(g, 1, 0, 0, 0, 0, 0);
        sprites[48].drawFrame(g, 0, 0, 0, 0, 0, 0);
    }

    public static final void paintScroller(Graphics graphics) {
        if (screenId2 != 7) {
            // The scroller offset cycles 0, 2, ..., 42 and back to 0; it stays still on screen 7.
            if (state[15] < 42) {
                state[15] += 2;
            } else {
                state[15] = 0;
            }
        }
        sprites[47].drawFrame(graphics, 0, state[15], 77, 0, 0, 0);
    }

    public static final void paintPlayer2(Graphics g) {
        sprites[17].drawFrame(g, 38, state[0] - state[8], state[1], 0, 0, 0);
        sprites[12].drawSlot(g, 0, state[0] - state[8], state[1], 0, 0, 0);
        sprites[12].updateSlot(0, animating);
    }

    public static final void paintEnemies(Graphics graphics) {
        for (int i = 0; i < 2; i++) {
            sprites[12].drawSlot(graphics, laneSlots[i], laneX[i] - state[8], laneY[i], 0, 0, 0);
            sprites[12].updateSlot(laneSlots[i], animating);
        }
    }

    public static final void paintTargets(Graphics g) {
        for (int i = 0; i < 3; i++) {
            sprites[47].drawAnimation(g, enemyLevels[i], targetX[i] - state[8], targetY[i] + 0, 0, 0, 0);
            sprites[47].updateAnimation(enemyLevels[i], animating);
        }
    }

    public static final void paintHud2(Graphics g) {
        int i = 0;
        // elapsedMs2 advances only while playing and not animating, so the clock freezes
        // otherwise; elapsedMillis is the start mark.
        if (!animating && subState == 1) {
            elapsedMs2 = System.currentTimeMillis();
        }
        // Pins the elapsed time at the limit, so the dial step stays at most 8 and the remaining
        // time passed to formatTime never goes negative.
        if (elapsedMs2 - elapsedMillis > state[23]) {
            elapsedMillis = elapsedMs2 - state[23];
        }
        // Timer dial step from 0 to 8 is the elapsed time over one eighth of the limit. With a
        // 60000 ms limit each step is 7500 ms, so 30000 ms elapsed picks frame 27 + 4 = 31.
        i = (int) ((elapsedMs2 - elapsedMillis) / (state[23] / 8));
        sprites[17].drawFrame(g, 37, 88, 208, 0, 0, 0);
        // During the last second, frame 35 replaces the computed step.
        if (state[23] - (elapsedMs2 - elapsedMillis) <= 1000L) {
            sprites[17].drawFrame(g, 35, 74, 234, 0, 0, 0);
        } else {
            sprites[17].drawFrame(g, 27 + i, 74, 234, 0, 0, 0);
        }
        sprites[2].drawString(g, formatTime((int) (state[23] - (elapsedMs2 - elapsedMillis))), 93, 206, 1);
        if (gameMode != 3) {
            // Outside mode 3 the score is capped at the goal and drawn as the single frame 79 +
            // score.
            if (state[18] > state[19]) {
                state[18] = state[19];
            }
            sprites[17].drawFrame(g, 79 + state[18], 88, 24, 0, 0, 0);
            return;
        }
        // score digits, centred around x = 88
        int[] digits = new int[10];
        // Ten digit slots fit any non-negative int. A score of 0 skips the loop and draws nothing.
        int num = state[18];
        int len = 0;
        int width = 0;
        int x = 0;
        while (num > 0) {
            digits[len] = num % 10;
            num /= 10;
            width = (width += sprites[17].frameWidth(83 + digits[len])) / 2;
            len++;
        }
        int startX = 88 - width;
        for (i = len - 1; i >= 0; i--) {
            sprites[17].drawFrame(g, 83 + digits[i], startX + x, 24, 0, 0, 0);
            x += sprites[17].frameWidth(83 + digits[i]);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="GAME CONSTRUCT">
    public static final void initLanes(int animIndex) {
        int x = 1;
        int y = 3;
        for (int i = 0; i < 2; i++) {
            // Lanes use slots 1 and 2 and tracks 3 and 4; slot 0 and track 2 belong to the player.
            laneSlots[i] = x;
            laneTracks[i] = y;

            int slotB = getSlotB();
            int slotA = getSlotA();
            int slotC = 0;
            int slotD = getSlotD(slotB);
            int slotE;

            // Выбираем слот, не равный state[7]
            while ((slotE = randomIndex()) == state[7]);

            sprites[12].setupSlot(laneSlots[i], slotE, slotD, 1, slotB, slotA, false);
            sprites[12].bindTrack(laneSlots[i], laneTracks[i]);
            sprites[12].setAnimation(laneTracks[i], animIndex, true);

            // Lanes start at x 44 and 132, 44 px either side of the centre at 88.
            if (i < 1) {
                laneX[i] = (i + 1) * 44;
            } else {
                laneX[i] = (i + 2) * 44;
            }

            laneY[i] = 185;
            hitFlags[i] = false;
            laneHits[i] = 0;

            x++;
            y++;
        }
    }

    public static final void initTargets() {
        itemGrid = new int[3][2];
        hitTimers = new int[3];
        hitCounts = new int[3];
        targetX = new int[3];
        targetY = new int[3];
        enemyLevels = new int[3];
        itemCounts = new int[3];
        hidden = new boolean[3];
        canAttack = new boolean[3];
        int k = 0;
        for (int i = 0; i < 3; i++) {
            // Targets start at x 58, 116 and 174, with animations 5, 6 and 7.
            targetX[i] = (i + 1) * 58;
            targetY[i] = 77;
            enemyLevels[i] = 5 + i;
            itemCounts[i] = 3;
            hidden[i] = true;
            canAttack[i] = true;
            sprites[47].setAnimation(enemyLevels[i], itemCounts[i], true);
        }
    }

    public static final void moveTargets() {
        for (int i = 0; i < 3; i++) {
            if (hidden[i]) {
                // While hidden, a target moves right 2 px per frame up to hitTimers[i]. It then
                // moves left down to hitCounts[i]. hitTimers starts at 0, so on the first frame
                // each target picks a right bound at once and turns left toward 0.
                if (targetX[i] < hitTimers[i]) {
                    targetX[i] += 2;
                } else if (canAttack[i]) {
                    // Masking with 0x7fffffff clears the sign, so % 89 gives 0..88. The right
                    // bound is 88..176 and the left bound 0..88.
                    hitTimers[i] = (random.nextInt() & 0x7fffffff) % 89 + 88;
                    hidden[i] = false;
                } else {
                    hitTimers[i] = 176;
                }
            } else if (targetX[i] > hitCounts[i]) {
                targetX[i] -= 2;
            } else if (canAttack[i]) {
                hitCounts[i] = (random.nextInt() & 0x7fffffff) % 89 + 0;
                hidden[i] = true;
            } else {
                hitCounts[i] = 0;
            }
            // A struck target reappears at the left or right edge with animation 3 and can be hit
            // again.
            if (!canAttack[i]) {
                if ((random.nextInt() & 0x7fffffff) % 2 + 0 == 0) {
                    targetX[i] = 0;
                } else {
                    targetX[i] = 176;
                }
                sprites[47].setAnimation(enemyLevels[i], 3, true);
                canAttack[i] = true;
            }
        }
    }

    public static final void updateStage() {
        // Once the round time is used up, soft key 296 is sent every frame.
        if (elapsedMs2 - elapsedMillis >= state[23]) {
            handleSoftKey(296);
        }
        switch (state[11]) {
            default:
                break;
            case 0:
                break;
            case 1:
                state[2] = 0;
                if ((keyState2 & 0x8010) != 0) {
                    setActionState(5, true);
                } else if ((keyState2 & 0x10040) != 0) {
                    setActionState(6, true);
                } else if ((keyState & 0x40020) != 0 || (keyState2 & 0x4004) != 0) {
                    setActionState(2, true);
                }
                // Outside mode 3, reaching state[19] points ends the stage. In mode 3 the score is
                // copied into elapsedSeconds.
                if (gameMode != 3) {
                    if (state[18] >= state[19]) {
                        setActionState(13, true);
                        handleSoftKey(2);
                        enterSpecialState(true);
                        return;
                    }
                    break;
                }
                elapsedSeconds = state[18];
                break;
            case 2:
                if (sprites[12].isFinished(2)) {
                    if (blocked) {
                        setActionState(3, true);
                        blocked = false;
                        break;
                    }
                    setActionState(4, true);
                    break;
                }
                for (int i = 0; i < 3; i++) { // БИТЬ ЦЕЛИ
                    if (canAttack[i] && checkSpriteOverlap(sprites[12], 2, state[0], state[1], sprites[47], enemyLevels[i], targetX[i], targetY[i], true)) {
                        // blocked lets one strike score at most one target. When the strike
                        // animation ends, it selects the hit (3) or miss (4) follow-up and is
                        // cleared.
                        if (!blocked) {
                            blocked = true;
                            // Points count only while time remains and on screen 9.
                            if (state[23] - (elapsedMs2 - elapsedMillis) > 0L && screenId2 == 9) {
                                state[18]++;
                                elapsedSeconds = state[18];
                            }
                            canAttack[i] = false;
                            sprites[47].setAnimation(enemyLevels[i], 2, true);
                        }
                    }
                }
                break;
            case 3:
            case 4:
                if (sprites[12].isFinished(2)) {
                    setActionState(1, true);
                }
                break;
            case 5:
                state[2] = 1;
                if ((keyState2 & 0x8010) != 0) {
                    // Walking steps 5 px per frame within 12..164, and only when tryStrike returns
                    // false.
                    if (!tryStrike(state[2]) && state[0] - 5 > 12) {
                        state[0] -= 5;
                    }
                    break;
                }
                setActionState(1, true);
                break;
            case 6:
                state[2] = 2;
                if ((keyState2 & 0x10040) != 0) {
                    if (!tryStrike(state[2]) && state[0] + 5 < 164) {
                        state[0] += 5;
                    }
                    break;
                }
                setActionState(1, true);
                break;
            case 7:
                if (sprites[12].isFinished(2)) {
                    setActionState(1, true);
                }
                break;
            case 8:
                if (sprites[12].isFinished(2)) {
                    setActionState(1, true);
                }
                break;
            case 9:
                if (sprites[12].isFinished(2)) {
                    setActionState(11, true);
                }
                break;
            case 10:
                if (sprites[12].isFinished(2)) {
                    setActionState(12, true);
                }
                break;
            case 11:
                if (sprites[12].isFinished(2)) {
                    setActionState(1, true);
                }
                break;
            case 12:
                if (sprites[12].isFinished(2)) {
                    setActionState(1, true);
                }
                break;
        }
    }

    public static final void updateLanes() {
        advanceScroll3();
        for (int i = 0; i < 2; i++) {
            switch (laneActions[i]) {
                case 1: // СТОЯТЬ НА МЕСТЕ
                    laneDirections[i] = 0;
                    break;
                case 2:
                    if (sprites[12].isFinished(laneTracks[i])) {
                        setUnitState(i, 1, true);
                        break;
                    }
                    // An enemy strike can hit only the target with its own index, with a chance of
                    // state[22] in 11.
                    if (checkSpriteOverlap(sprites[12], laneTracks[i], laneX[i], laneY[i], sprites[47], enemyLevels[i], targetX[i], targetY[i], true) && (random.nextInt() & 0x7fffffff) % 11 + 0 < state[22]) {
                        canAttack[i] = false;
                        sprites[47].setAnimation(0, 2, true);
                        laneHits[i]++;
                        menuState = 145;
                        // Outside mode 3, the state[19]th hit sends the lane to state 13. That
                        // state clears the lane's hits when its animation ends.
                        if (gameMode != 3 && laneHits[i] == state[19]) {
                            hitFlags[i] = true;
                            setUnitState(i, 13, true);
                        }
                    }
                    break;
                case 5:
                    laneDirections[i] = 1;
                    // A lane steps 3 px per frame, staying strictly inside laneMinX..laneMaxX, and
                    // only when isLaneBlocked is false.
                    if (!isLaneBlocked(i, laneDirections[i]) && laneX[i] - 3 > laneMinX[i]) {
                        laneX[i] -= 3;
                    }
                    break;
                case 6:
                    laneDirections[i] = 2;
                    if (!isLaneBlocked(i, laneDirections[i]) && laneX[i] + 3 < laneMaxX[i]) {
                        laneX[i] += 3;
                    }
                    break;
                case 7:
                    if (sprites[12].isFinished(laneTracks[i])) {
                        setUnitState(i, 1, true);
                    }
                    break;
                case 8:
                    if (sprites[12].isFinished(laneTracks[i])) {
                        setUnitState(i, 1, true);
                    }
                    break;
                case 9:
                    if (sprites[12].isFinished(laneTracks[i])) {
                        setUnitState(i, 11, true);
                    }
                    break;
                case 10:
                    if (sprites[12].isFinished(laneTracks[i])) {
                        setUnitState(i, 12, true);
                    }
                    break;
                case 11:
                    if (sprites[12].isFinished(laneTracks[i])) {
                        setUnitState(i, 1, true);
                    }
                    break;
                case 12:
                    if (sprites[12].isFinished(laneTracks[i])) {
                        setUnitState(i, 1, true);
                    }
                    break;
                case 13:
                    if (sprites[12].isFinished(laneTracks[i])) {
                        hitFlags[i] = false;
                        laneHits[i] = 0;
                        setUnitState(i, 1, true);
                    }
                    break;
                case 15: // уходит вбок за край экрана, затем пересоздаётся
                    // The lane leaves toward the nearer edge at 3 px per frame. Once x is outside
                    // 0..176 it respawns with a new look in state 0.
                    if (laneX[i] < 88) {
                        laneX[i] -= 3;
                        setUnitAnim(5, i);
                    } else {
                        laneX[i] += 3;
                        setUnitAnim(6, i);
                    }
                    if (laneX[i] >= 0 && laneX[i] <= 176) {
                        break;
                    }
                    int slotB = getSlotB();
                    int slotA = getSlotA();
                    int slotC = 0;
                    int slotD = getSlotD(slotB);
                    int slotE = randomIndex();
                    sprites[12].setupSlot(laneSlots[i], slotE, slotD, 1, slotB, slotA, false);
                    sprites[12].bindTrack(laneSlots[i], laneTracks[i]);
                    hitFlags[i] = false;
                    laneHits[i] = 0;
                    setUnitState(i, 0, true);
                    break;
                default:
                    break;
            }
        }
    }
    // </editor-fold>
}
