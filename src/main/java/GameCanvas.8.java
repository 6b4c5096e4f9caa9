import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int width;
    static int height;
    public static Graphics screenGraphics;
    public static int frameDelay;
    static int[] keyCodes;
    public static boolean running;
    static int[][] tileData;
    public static long lastFrameTime;
    public static int currentItem;
    public static int option;
    public static int selectedIndex;
    public static boolean[] flags;
    public static int[] bufferA;
    public static int[] bufferB;
    public static int[] bufferC;
    public static int bobOffset;
    public static int combo;
    public static int combo2;
    public static int bonus;
    public static boolean isFastDrop;
    public static int coins;
    public static int coinCount;
    public static int step;
    public static int currentTime;
    public static long markTime;
    public static long lastEventTime;
    public static boolean flagV;
    public static boolean isWaiting;
    public static long pauseTime;
    public static long startTime2;
    static int[][] conditions;
    static int[][] laneData;
    static int[] enemyFlags;
    static int[] enemyStates;
    static boolean atEnd;
    static boolean trackActive;
    static boolean fireDown;
    public static Sprite[] sprites;
    public static int[][][] levelData;
    public static boolean finished;
    public static byte difficulty;
    public static int screenId2;
    public static int frame;
    public static boolean animating;
    public static boolean firstFrame;
    public static long creditsTime;
    public static int subState;
    public static long startTime;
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

    public static final void setIconState(int i) {
        boolean flag = true;
        switch (i) {
            case 0:
                break;

            case 1:
                state[9] = 60;
                break;

            case 2:
                if (flagV) {
                    state[9] = 50;
                } else {
                    state[9] = 52;
                }
                flag = false;
                break;

            case 3:
                state[9] = 107;
                break;

            case 4:
            default:
                break;

            case 5:
                state[9] = 51;
                flag = false;
                break;

            case 6:
                state[9] = 16;
                break;

            case 7:
                state[9] = 13;
                break;
        }
        if (state[10] != state[9]) {
            sprites[12].setAnimation(0, state[9], flag);
            state[10] = state[9];
        }
    }

    public static final void updateSegments() {
        for (int i = state[11] - 2; i >= 0; i--) {
            if (flags[i]) {
                // sinFixed and tanFixed return values with 12 fractional bits
                int tipX = bufferC[i] + ((60 * sinFixed(bufferA[i])) >> 12);
                int tipY = (60 * sinFixed(90 - bufferA[i])) >> 12;
                // The first entry falling with direction 1 turns only while its tip is less than
                // 32 pixels right of its base.
                if (i == 0 && bufferB[i] == 1) {
                    if (tipX < bufferC[i] + 32) {
                        bufferA[i] -= 10;
                    }
                } else if (i == state[11] - 2 && bufferB[i] == 2) {
                    if (tipX < bufferC[i + 1]) {
                        bufferA[i] -= 10;
                    }
                } else if (bufferB[i] == 2) {
                    int reach;
                    // 53248 is 13 << 12, so reach is 13 divided by the neighbour's cosine, in
                    // whole pixels: at angle 0 the cosine is 4096 and reach is 13. A neighbour
                    // angle of 90 makes the divisor zero.
                    int offset = (reach = 53248 / sinFixed(90 - bufferA[i + 1])) * sinFixed(bufferA[i + 1]) >> 12;
                    int contactX = bufferC[i + 1] - (reach - (offset * sinFixed(bufferA[i + 1]) >> 12));
                    int contactY = (offset * sinFixed(90 - bufferA[i + 1])) >> 12;
                    int neighbourY;
                    // If the tip has not yet reached the neighbour's line, the entry keeps turning
                    // in steps of 10 while its own line passes above the contact point. Otherwise
                    // the neighbour starts falling and takes this entry's direction.
                    if ((neighbourY = (tanFixed(bufferA[i + 1]) * (tipX + reach - bufferC[i + 1])) >> 12) < tipY) {
                        int ownY;
                        if ((ownY = (tanFixed(bufferA[i]) * (contactX - bufferC[i])) >> 12) > contactY) {
                            bufferA[i] -= 10;
                        }
                    } else {
                        flags[i + 1] = true;
                        if (bufferB[i] != bufferB[i + 1]) {
                            bufferB[i + 1] = bufferB[i];
                        }
                    }
                } else if (bufferB[i] == 1) {
                    int reach;
                    int offset = (reach = 53248 / sinFixed(90 - bufferA[i - 1])) * sinFixed(bufferA[i - 1]) >> 12;
                    int contactX = bufferC[i] + 26 + 13 - (reach - (offset * sinFixed(bufferA[i - 1]) >> 12));
                    int contactY = (offset * sinFixed(90 - bufferA[i - 1])) >> 12;
                    int neighbourY;
                    if ((neighbourY = (tanFixed(bufferA[i - 1]) * (tipX + reach - (bufferC[i] + 26 + 13))) >> 12) < tipY) {
                        int ownY;
                        if ((ownY = (tanFixed(bufferA[i]) * (contactX - bufferC[i])) >> 12) > contactY) {
                            bufferA[i] -= 10;
                        }
                    } else {
                        flags[i - 1] = true;
                        if (bufferB[i] != bufferB[i - 1]) {
                            bufferB[i - 1] = bufferB[i];
                        }
                    }
                }
            }
        }
    }

    public static final void updateSteering() {
        frame = coinCount = state[7];
        // When every entry has been crossed and the last landing was not short, the run ends.
        if (state[7] == state[11] && bonus >= 0) {
            setFrame(3, true);
            handleSoftKey(2);
            enterSpecialState(true);
        }
        // After more than 32 counted frames since markTime, the player falls and the entries on
        // both sides are knocked over.
        if (state[7] != 0 && state[6] != 2) {
            if (frameCount - markTime > 32L) {
                flagV = true;
                markRung(state[7] - 1, 1);
                if (state[7] != state[11] - 1) {
                    markRung(state[7], 2);
                }
                setFrame(2, true);
            }
        }
        switch (state[6]) {
            case 0:
                break;

            case 1:
            case 7:
                if (state[7] != 0) {
                    state[0] = bufferC[state[7] - 1] + ((60 * sinFixed(bufferA[state[7] - 1])) >> 12) - 6 + 0;
                    state[1] = 213 - ((60 * sinFixed(90 - bufferA[state[7] - 1])) >> 12) - 5;
                    if (bufferA[state[7] - 1] < 45) {
                        flagV = true;
                        setFrame(2, true);
                    }
                }
                if ((keyState & 0x40020) != 0) {
                    // A combo of exactly -8 or 8 matches no branch and leaves bonus as it was.
                    if (combo > -8 && combo < 8) {
                        bonus = 0;
                        sprites[17].setAnimation(5, 14, false);
                    } else if (combo < -8) {
                        bonus = -10;
                        sprites[17].setAnimation(5, 13, false);
                    } else if (combo > 8) {
                        bonus = 10;
                        sprites[17].setAnimation(5, 13, false);
                    }
                    isFastDrop = true;
                    bobOffset = combo;
                    currentTime = (bufferC[state[7]] - 6 + combo) + combo2;
                    if (state[7] == state[11] - 1) {
                        currentTime += 7;
                    }
                    // The move is split into four steps: from 60 to a target of 100, step is 10.
                    // Case 5 returns before incrementing state[7], so the index advances only on
                    // landing.
                    step = (currentTime - state[0]) / 4;
                    if (state[7] != 0) {
                        markRung(state[7] - 1, 1);
                    }
                    setFrame(5, true);
                }
                break;

            case 2:
                if (sprites[12].isAnimationDone(0)) {
                    handleSoftKey(296);
                }
                break;

            case 5:
                if (state[0] < currentTime) {
                    isWaiting = true;
                    state[0] = state[0] + step;
                    return;
                }
                isFastDrop = false;
                isWaiting = true;
                if (bonus == 0) {
                    setFrame(1, true);
                    markTime = frameCount;
                    lastEventTime = markTime;
                    playTrack(14, 0);
                } else if (bonus == 10) {
                    if (state[7] != state[11] - 1) {
                        markRung(state[7], 1);
                        if (state[7] != state[11] - 1) {
                            markRung(state[7] + 1, 2);
                        }
                        flagV = true;
                        setFrame(2, true);
                    } else {
                        setFrame(1, true);
                        markTime = frameCount;
                        lastEventTime = markTime;
                    }
                } else if (bonus == -10) {
                    // An undershoot knocks over the entry behind and the current one.
                    if (state[7] != 0) {
                        markRung(state[7] - 1, 1);
                    }
                    if (state[7] == 0) {
                        markRung(state[7], 2);
                    }
                    if (state[7] != state[11] - 1) {
                        markRung(state[7], 2);
                    }
                    flagV = false;
                    setFrame(2, true);
                }
                state[7]++;
                break;
        }
    }

    public static final void advanceScroll() {
        // The camera follows only once the player is more than 88 pixels ahead, half the 176-pixel
        // screen width. It moves 7 per call once the lead reaches 132. It stops at coins - 181.
        if (state[0] - state[3] > 88 && state[3] < coins - 176 - 5) {
            if (state[0] - state[3] < 132) {
                state[3] += 5;
            } else {
                state[3] += 7;
            }
        }
    }

    public static final void applyClip(Graphics g) {
        // Only subState 2 resets the clip to the full 176 x 220 screen.
        switch (subState) {
            case 2:
                g.setClip(0, 0, 176, 220);
                break;

            default:
                break;
        }
    }

    /**
     * screen selects the phase: 0 initialises, 1 updates, 2 draws and 3 releases the route arrays.
     * Phase 3 must be followed by phase 0 before 1 or 2 run again, because those read the arrays
     * it clears.
     */
    public static final void runPhase(int screen) {
        if (screen == 0) {
            finished = false;
            // A fresh array zeroes every slot, including the steering offset state[14].
            state = new int[16];
            int firstSlot = firstFilledSlotB();
            int slotB = getSlotB();
            int slotA = getSlotA();
            int slotD = getSlotD(slotB);
            int slotC = getSlotC(slotA);
            sprites[12].init(0, firstSlot, slotD, slotC, slotB, slotA, false);
            sprites[12].setFrameIndex(0, 0);
            sprites[12].setAnimation(0, 31, true);
            sprites[43].setAnimation(2, 2, true);
            sprites[17].setAnimation(1, 3, true);
            firstFrame = true;
            clearQueue();
            // This must precede the two lines below, because it sets state[2] and state[3].
            initRoute();
            // positions are fixed point with 20 fractional bits
            state[0] = state[2];
            // 0x2600000 is 38 << 20, so the player starts 38 pixels above the path point.
            state[1] = state[3] - 0x2600000;
            // 30 is the middle of the neutral band 20 to 40 that handleInput uses.
            state[5] = 30;
            state[8] = 0;
            state[13] = 0;
            startTime = 0L;
            frameCount = 0L;
            atEnd = false;
            trackActive = false;
            menuState = 141;
            sprites[2].playMode = 1;
            sprites[2].playCount = 3;
            introPending = true;
            handleSoftKey(0);
            screenGraphics = backBuffer;
            // This is the steering rate. A difficulty other than 0 to 2 leaves it at 0.
            switch (difficulty) {
                case 0:
                    state[15] = 1;
                    break;

                case 1:
                    state[15] = 2;
                    break;

                case 2:
                    state[15] = 3;
                    break;
            }
            loopState = 7;
            setSelection(2, -1);
        }
        if (screen == 1) {
            if (screenId2 == 7) {
                // Leaving menu state 142 starts the credits. firstFrame makes the track play only
                // once.
                if (menuState != 142 && previousMenuState == 142) {
                    finished = true;
                    if (firstFrame) {
                        playTrack(13, 0);
                        creditsTime = frameCount;
                        firstFrame = false;
                    }
                }
                if (finished && firstFrame) {
                    playTrack(13, 0);
                    creditsTime = frameCount;
                    firstFrame = false;
                }
                if (menuState != 141 && introPending) {
                    menuState = 142;
                    introPending = false;
                }
            }
            if (screenId2 == 9 || screenId2 == 10 || screenId2 == 16) {
                if (!animating) {
                    switch (subState) {
                        case 296:
                            advanceRoute();
                            trackActive = false;
                            break;

                        case 2:
                            trackActive = false;
                            if (sprites[12].isAnimationDone(0)) {
                                if (!atEnd) {
                                    // atEnd makes this jump apply only once: 0x2800000 is 40
                                    // pixels and 0xaf00000 puts y at 175.
                                    state[0] = state[0] + 0x2800000;
                                    state[1] = 0xaf00000;
                                    atEnd = true;
                                }
                                setMode(5, true);
                            }
                            break;

                        case 1:
                            advanceRoute();
                            handleInput();
                            if (state[12] != 3 && state[12] != 4) {
                                scrollStep();
                            }
                            break;

                        case 0:
                            menuState = 0;
                            setMode(0, true);
                            handleSoftKey(1);
                            state[5] = 30;
                            trackActive = true;
                            break;
                    }
                }
            }
            if (!animating) {
                // Timers compare against frameCount, so they pause while animating.
                frameCount++;
            }
            updateScreen();
        }
        if (screen == 2) {
            // Layers are drawn back to front. The overlay follows the player so it sits in front.
            if (screenId2 != 17 || forceDraw) {
                backBuffer.setClip(0, 0, 176, 220);
                screenGraphics = backBuffer;
                drawBackground2(screenGraphics);
                drawMidground(screenGraphics);
                drawForeground(screenGraphics);
                drawClouds(screenGraphics);
                drawTrack(backBuffer);
                drawPlayer2(backBuffer);
                if (subState == 1 && state[12] != 3 && state[12] != 4) {
                    drawRunner(backBuffer);
                }
                drawOverlay2(backBuffer);
                if (subState == 1) {
                    // The progress bar compares pixel x with the last waypoint x, both divided by
                    // 10.
                    drawProgressBar(backBuffer, 3, (state[0] >> 20) / 10, levelData[1][0][levelData[1][0].length - 1] / 10, 167, 137);
                }
                drawPendingText(backBuffer);
            }
            renderFrame2(backBuffer);
        }
        if (screen == 3) {
            conditions = (int[][]) null;
            laneData = (int[][]) null;
            enemyFlags = null;
            enemyStates = null;
            Sprite.clearCache();
        }
    }

    public static final void drawBackground2(Graphics g) {
        int scroll = state[8] / 5;
        int shift = scroll * 1;
        // This layer moves at a fifth of the camera scroll. 176-wide tiles are drawn at -wrapped
        // and -wrapped + 176 to cover the screen.
        int wrapped = shift % 176;
        for (int x = wrapped * -1; x < 176; x += 176) {
            sprites[14].drawFrame(g, 0, x, 0, 0, 0, 0);
            sprites[13].drawFrame(g, 0, x, 0, 0, 0, 0);
        }
    }

    public static final void drawMidground(Graphics g) {
        int scroll = state[8] / 5;
        int shift = scroll * 3;
        // The middle layer moves 3 pixels for every 5 pixels of scroll. At state[8] = 900, shift
        // is 540 and wrapped is 12, so tiles land at -12 and 164.
        int wrapped = shift % 176;
        for (int x = wrapped * -1; x < 176; x += 176) {
            sprites[13].drawFrame(g, 3, x, 0, 0, 0, 0);
        }
    }

    public static final void drawForeground(Graphics g) {
        // The divisor is the whole-pixel x speed of the current segment, which must be at least 1.
        // Scroll is rounded down to a multiple of it.
        int scroll = state[8] / (enemyFlags[state[13]] >> 20);
        int shift = scroll * (enemyFlags[state[13]] >> 20);
        int wrapped = shift % 176;
        for (int x = wrapped * -1; x < 176; x += 176) {
            sprites[13].drawFrame(g, 4, x, 0, 0, 0, 0);
            sprites[15].drawFrame(g, 0, x, 0, 0, 0, 0);
        }
    }

    public static final void drawClouds(Graphics g) {
        sprites[43].drawFrame(g, 0, -state[8], 0, 0, 0, 0);
        sprites[43].drawFrame(g, 1, -state[8], 0, 0, 0, 0);
        sprites[43].drawFrame(g, 2, -state[8], 0, 0, 0, 0);
    }

    public static final void drawOverlay2(Graphics g) {
        sprites[43].drawFrame(g, 3, -state[8], 0, 0, 0, 0);
    }

    public static final void drawTrack(Graphics g) {
        sprites[43].drawAnimation(g, 2, (state[2] >> 20) - state[8], ((state[3] >> 20) + 0) - 0, 0, 0, 0);
        if (trackActive) {
            sprites[43].updateAnimation(2, animating);
        }
    }

    public static final void drawPlayer2(Graphics g) {
        sprites[12].drawAnimationTransformed(g, 0, (state[0] >> 20) - state[8], ((state[1] >> 20) + 0) - 0, state[4], 0, 0);
        if (subState != 0) {
            sprites[12].updateAnimationTransformed(0, animating);
        }
    }

    public static final void drawRunner(Graphics g) {
        int angle = 60 + state[5];
        int baseX = (state[0] >> 20) - state[8];
        int baseY = ((state[1] >> 20) - 55) + 0;
        int tipX = baseX - ((27 * sinFixed(angle)) >> 12);
        int tipY = (baseY + 27) - ((27 * sinFixed(90 - angle)) >> 12);
        sprites[17].drawFrame(g, 5, baseX, baseY, 0, 0, 0);
        // The bounds are exclusive, so a balance of exactly 20, 25, 35 or 40 draws no marker. The
        // outer bands blink, drawing on every third frame.
        if (state[5] > 25 && state[5] < 35) {
            sprites[17].drawFrame(g, 6, tipX, tipY, 0, 0, 0);
        } else if ((state[5] > 20 && state[5] < 25) || (state[5] > 35 && state[5] < 40)) {
            sprites[17].drawFrame(g, 8, tipX, tipY, 0, 0, 0);
        } else if (((state[5] > 0 && state[5] < 20) || (state[5] > 40 && state[5] < 60)) && frameCount % 3L == 0L) {
            sprites[17].drawFrame(g, 7, tipX, tipY, 0, 0, 0);
        }
        if (state[12] == 2) {
            sprites[17].drawAnimation(g, 1, ((state[0] >> 20) - state[8]) + 44, ((state[1] >> 20) - 8) - 0, 0, 0, 0);
            sprites[17].updateAnimation(1, animating);
        } else if (state[12] == 1) {
            sprites[17].drawAnimation(g, 1, ((state[0] >> 20) - state[8]) - 44, ((state[1] >> 20) - 8) - 0, 0, 0, 0);
            sprites[17].updateAnimation(1, animating);
        }
    }

    public static final void setMode(int i, boolean flag) {
        // The previous mode is kept in state[11] unless the current mode is 6.
        if (state[12] != 6) {
            state[11] = state[12];
        }
        state[12] = i;
        if (flag) {
            setStateFrame(i);
        }
    }

    public static final void setStateFrame(int i) {
        boolean flag = true;
        switch (i) {
            case 0:
                state[6] = 31;
                break;

            case 1:
                fireDown = true;
                state[6] = 32;
                break;

            case 2:
                fireDown = false;
                state[6] = 33;
                break;

            case 3:
                // Modes 3 and 4 pick their animation from the last lean direction (fireDown) and
                // whether the segment index is below 2.
                if (fireDown) {
                    if (state[13] < 2) {
                        state[6] = 99;
                    } else {
                        state[6] = 101;
                    }
                } else if (state[13] < 2) {
                    state[6] = 97;
                } else {
                    state[6] = 101;
                }
                flag = false;
                break;

            case 4:
                if (fireDown) {
                    if (state[13] < 2) {
                        state[6] = 100;
                    } else {
                        state[6] = 102;
                    }
                } else if (state[13] < 2) {
                    state[6] = 98;
                } else {
                    state[6] = 102;
                }
                flag = false;
                break;

            case 5:
                state[6] = 107;
                break;

            case 6:
            default:
                break;

            case 7:
                state[6] = 36;
                flag = false;
                break;
        }
        // state[7] caches the applied animation, so setAnimation runs only when it changes. Case 6
        // and unknown modes keep the current one.
        if (state[7] != state[6]) {
            sprites[12].setAnimation(0, state[6], flag);
            state[7] = state[6];
        }
    }

    public static final void advanceRoute() {
        // 0x3d9 is the end x, 985 pixels.
        if (state[2] >> 20 < 0x3d9) {
            // Reaching the next waypoint needs both x and y at or past it. That frame only
            // advances the segment, capped at 3, and makes no move.
            if (state[2] >= conditions[state[13] + 1][0] << 20 && state[3] >= conditions[state[13] + 1][1] << 20) {
                if (state[13] < 3) {
                    state[13]++;
                }
                return;
            }
            if (state[12] == 0 || state[12] == 1 || state[12] == 2) {
                state[0] = state[2] + state[14];
                state[1] = state[3] - 0x2600000;
            }
            // The per-frame move is speed times the unit direction, which has 20 fractional bits.
            // For direction (3, 4) at speed 2, x gains 1.2 pixels.
            state[2] = state[2] + enemyStates[state[13]] * laneData[state[13]][0];
            state[3] = state[3] + enemyStates[state[13]] * laneData[state[13]][1];
        } else {
            trackActive = false;
            if (state[12] != 3 && state[12] != 4) {
                setMode(7, true);
                handleSoftKey(2);
                enterSpecialState(true);
            }
        }
    }

    public static final void handleInput() {
        if (state[12] == 0 || state[12] == 1) {
            // The balance drifts by the difficulty rate every frame. Keys push it at twice that
            // rate.
            state[5] = state[5] + state[15];
        }
        if (state[12] == 2) {
            state[5] = state[5] - state[15];
        }
        if ((keyState2 & 0x10040) != 0) {
            state[5] = state[5] + 2 * state[15];
        } else if ((keyState2 & 0x8010) != 0) {
            state[5] = state[5] - 2 * state[15];
        }
        switch (state[12]) {
            case 3:
                if (sprites[12].isAnimationDone(0)) {
                    setMode(4, true);
                }
                break;

            case 4:
                if (sprites[12].isAnimationDone(0)) {
                    handleSoftKey(296);
                }
                break;

            case 0:
                // state[14] only changes in steps of 0x100000 (one pixel), so re-centring ends
                // exactly at zero.
                if (state[14] > 0) {
                    state[14] -= 0x100000;
                } else if (state[14] < 0) {
                    state[14] += 0x100000;
                }
                if (state[5] > 40) {
                    setMode(1, true);
                    sprites[17].setAnimation(1, 3, true);
                } else if (state[5] < 20) {
                    setMode(2, true);
                    sprites[17].setAnimation(1, 4, true);
                }
                break;

            case 1:
                // While leaning, the lateral offset grows one pixel per frame until the player is
                // 7 pixels from the path point.
                if (state[0] >> 20 < (state[2] >> 20) + 7) {
                    state[14] += 0x100000;
                }
                // A balance past 60, or below 0 in mode 2, is a fall (mode 3). Exactly 40 in mode
                // 1 keeps the lean.
                if (state[5] < 40) {
                    setMode(0, true);
                }
                if (state[5] > 60) {
                    setMode(3, true);
                }
                break;

            case 2:
                if (state[0] >> 20 > (state[2] >> 20) - 7) {
                    state[14] -= 0x100000;
                }
                if (state[5] > 20) {
                    setMode(0, true);
                }
                if (state[5] < 0) {
                    setMode(3, true);
                }
                break;
        }
    }

    public static final void scrollStep() {
        state[8] = state[8] + (enemyFlags[state[13]] >> 20);
    }

    public static final void initRoute() {
        conditions = new int[levelData[1][0].length][2];
        laneData = new int[levelData[1][0].length][2];
        enemyFlags = new int[levelData[1][0].length];
        enemyStates = new int[levelData[1][0].length];
        for (int i = 0; i < conditions.length; i++) {
            conditions[i][0] = levelData[1][0][i];
            conditions[i][1] = levelData[1][1][i];
        }
        // levelData[1][2] must be no longer than levelData[1][0].
        for (int j = 0; j < levelData[1][2].length; j++) {
            enemyStates[j] = levelData[1][2][j];
        }
        computeSegments();
        state[2] = conditions[0][0] << 20;
        state[3] = conditions[0][1] << 20;
    }

    public static final void computeSegments() {
        // Only the first three segments are computed.
        int i = 0;
        do {
            if (i >= 3) {
                break;
            }
            laneData[i][0] = conditions[i + 1][0] - conditions[i][0];
            laneData[i][1] = conditions[i + 1][1] - conditions[i][1];
            int lengthSquared;
            // Two consecutive waypoints at the same point give a length of 0. A difference of 2048
            // pixels or more overflows the shift below.
            int length = isqrt(lengthSquared = (laneData[i][0] * laneData[i][0]) + (laneData[i][1] * laneData[i][1]));
            // unit direction with 20 fractional bits
            laneData[i][0] = (laneData[i][0] << 20) / length;
            laneData[i][1] = (laneData[i][1] << 20) / length;
            // This is the x advance per frame, with 20 fractional bits. The scroll uses its
            // whole-pixel part.
            enemyFlags[i] = laneData[i][0] * enemyStates[i];
            i++;
        } while (true);
    }

}
