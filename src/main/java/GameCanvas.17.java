import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    // Fields
    public static int screenId2;
    static int phase;
    public static int loopState;
    static int frame;
    public static Graphics backBuffer;
    public static Graphics screenGraphics;
    public static int keyState2;
    public static int score;
    static int[] columnOffsets;
    public static boolean paused;
    static int[][] grid2;
    public static boolean soundOn2;
    public static long startTime2;
    public static int score2;
    public static int frameCounter;
    public static int combo2;
    public static int bonus;
    public static long frameCount;
    static boolean atEnd;
    static boolean isWaiting;
    public static boolean firstFrame;
    static boolean fireDown;
    public static boolean forceDraw;
    public static boolean cloudFlag;
    public static Random random = new Random();
    public static boolean chasing;
    public static boolean[] hidden;
    public static boolean[] canAttack;
    public static int[][] itemGrid;
    public static int[] hitTimers;
    public static int[] hitCounts;
    public static int[] hitLimits;
    public static int[] bulletDirs;
    public static int[] botMoved;
    public static long[] bulletTime;
    public static int[] enemyX;
    public static int[] enemyAngle;
    public static int[] armorValues;
    public static int[] enemyHealth;
    public static int[] colorIds;
    public static boolean isScrolling;
    public static int subState;
    public static boolean hardMode;
    static int[][][] cellIndex;
    public static boolean introPending;
    static int[][] objectData;
    public static int previousMenuState;
    public static int menuState;
    public static int[] bulletSprites;
    public static int[] enemyIds;
    public static long lastBulletTick;
    public static int[] bulletY2;
    public static int[] bulletState;
    public static int[] bulletDelay;
    public static int[] enemyX2;
    public static int[] enemyY2;
    public static boolean finished;

    public static Sprite[] sprites;
    public static int[][][] levelData;
    public static int gameMode;
    public static boolean animating;
    public static long endTime;
    public static long creditsTime;
    public static long startTime;
    public static long elapsedMillis;
    public static int elapsedSeconds;

    // State
    public static int[] state;

    // Player logic

    public static final void updatePlayer3() {
        switch (state[8]) {
            // Pressing toward the current direction starts state 1; pressing any other direction
            // only turns.
            case 0:
                if ((keyState2 & 32784) != 0) {
                    if (state[2] == 1) {
                        setState3(1);
                        break;
                    } else {
                        state[2] = 1;
                        break;
                    }
                } else if ((keyState2 & 65600) != 0) {
                    if (state[2] == 0) {
                        setState3(1);
                        break;
                    } else {
                        state[2] = 0;
                        break;
                    }
                } else if ((keyState2 & 16388) != 0) {
                    if (state[2] == 2) {
                        setState3(1);
                        break;
                    } else {
                        state[2] = 2;
                        break;
                    }
                } else if ((keyState2 & 131328) != 0) {
                    if (state[2] == 3) {
                        setState3(1);
                        break;
                    } else {
                        state[2] = 3;
                        break;
                    }
                } else {
                    break;
                }
            case 1:
                // Speed is 7 only while the held key matches the facing. Facings 0 and 1 use
                // state[10]; facings 2 and 3 use state[11].
                if ((keyState2 & 32784) != 0) {
                    if (state[2] == 1) {
                        state[10] = 7;
                    } else {
                        state[10] = 0;
                    }
                } else if ((keyState2 & 65600) != 0) {
                    if (state[2] == 0) {
                        state[10] = 7;
                    } else {
                        state[10] = 0;
                    }
                } else if ((keyState2 & 16388) != 0) {
                    if (state[2] == 2) {
                        state[11] = 7;
                    } else {
                        state[11] = 0;
                    }
                } else if ((keyState2 & 131328) != 0) {
                    if (state[2] == 3) {
                        state[11] = 7;
                    } else {
                        state[11] = 0;
                    }
                } else {
                    state[10] = 0;
                    state[11] = 0;
                }
                // True only when state[10] <= 0 and state[11] == 0 while still in state 1, so a
                // negative state[10] also counts as stopped.
                if (((state[10] > 0 ? (char) 1 : (char) 0) | (state[11] != 0 ? (char) 1 : (char) 0)) == 0 && state[8] == 1) {
                    setState3(0);
                    break;
                }
                break;
            case 3:
                if ((keyState2 & 32784) != 0) {
                    // A step is taken only if the result stays strictly inside 20..244. It does
                    // not clamp: x = 25 stays at 25 rather than moving to 21.
                    if (state[0] - 7 > 20) {
                        state[0] = state[0] - 7;
                    }
                    if (34 != state[3]) {
                        state[3] = 34;
                        sprites[11].setAnimation(0, state[3], true);
                    }
                } else if ((keyState2 & 65600) != 0) {
                    if (state[0] + 7 < 244) {
                        state[0] = state[0] + 7;
                    }
                    if (33 != state[3]) {
                        state[3] = 33;
                        sprites[11].setAnimation(0, state[3], true);
                    }
                } else {
                    state[10] = 0;
                    if (!(35 == state[3] || 36 == state[3] || 37 == state[3])) {
                        // Masking the sign bit keeps the remainder in 0..2. A negative nextInt()
                        // would give -1 or -2 and always fall to the last branch.
                        int num = (random.nextInt() & Integer.MAX_VALUE) % 3 + 0;
                        if (num == 0) {
                            state[3] = 35;
                        } else if (num == 1) {
                            state[3] = 36;
                        } else {
                            state[3] = 37;
                        }
                        sprites[11].setAnimation(0, state[3], true);
                    }
                }
                // Vertical speed in state 3 depends on the held key: 11, 4, or 7 when neither is
                // held. setState3(3) sets direction 2, so this speed is subtracted from state[1].
                if ((keyState2 & 16388) != 0) {
                    state[11] = 11;
                } else if ((keyState2 & 131328) != 0) {
                    state[11] = 4;
                } else {
                    state[11] = 7;
                }
                break;
            case 4:
                if (sprites[11].isFinished(0)) {
                    setState3(5);
                    break;
                }
                break;
            case 7:
                if (sprites[11].isFinished(0)) {
                    setState3(7);
                    break;
                }
                break;
        }
        // Only directions 2 and 3 move state[1]; speed 7 in direction 2 takes 2525 to 2518 in one
        // frame.
        if (state[2] == 2) {
            state[1] = state[1] - state[11];
        } else if (state[2] == 3) {
            state[1] = state[1] + state[11];
        }
        // Reaching 70 or less ends the run: animation 40 is forced, the soft key is handled, and
        // the special state begins.
        if (70 >= state[1]) {
            state[3] = 40;
            sprites[11].setAnimation(0, state[3], true);
            state[4] = state[3];
            if (gameMode == 3) {
                elapsedSeconds = (state[17] - state[1]) / 200;
            }
            handleSoftKey(4);
            enterSpecialState(true);
        }
    }

    // Scrolling

    public static final void updateScroll2() {
        if (state[1] - state[6] < 170) {
            isScrolling = true;
        }
        if (state[1] - state[6] < 250) {
            // The camera moves 7 per frame vertically and 5 horizontally. It moves only while the
            // player is past the 110 and 88 offsets.
            if (state[6] > 7 && state[1] - 110 < state[6]) {
                state[6] = state[6] - 7;
            }
        } else if (state[1] - state[6] > -30
                && state[6] < (state[22] + 1) * 200 + 225 - 220
                && state[1] - 110 > state[6]) {
            state[6] = state[6] + 7;
        }
        if (state[0] - state[5] < 115) {
            if (state[5] > 5 && state[0] - 88 < state[5]) {
                state[5] = state[5] - 5;
            }
        } else if (state[0] - state[5] > 61 && state[5] < 88 && state[0] - 88 > state[5]) {
            state[5] = state[5] + 5;
        }
        if (isScrolling) {
            if (state[1] - 170 < state[6]) {
                if (state[6] > 0) {
                    // Within 14 of the player the camera steps 14 up per frame. Otherwise it snaps
                    // so the player sits 170 below the top, and scrolling ends.
                    if (Math.abs(state[1] - state[6]) < 14) {
                        state[6] = state[6] - 14;
                    } else {
                        state[6] = state[1] - 170;
                        isScrolling = false;
                    }
                }
            } else {
                state[6] = state[1] - 170;
                isScrolling = false;
            }
        }
        // Whichever branch ran, the camera never goes above world 0.
        if (state[6] < 0) {
            state[6] = 0;
        }
    }

    // Collision detection

    public static final boolean isPositionFree(int x, int y, int w) {
        int i = 0;
        for (int i2 = 0; i2 < state[21]; i2++) {
            // i is read from cellIndex only when i2 differs from y, and -1 marks an empty cell. A
            // cell blocks when its value is within 40 of w: w = 100 against 130 blocks, against
            // 140 does not.
            if (!(i2 == y || (i = cellIndex[x][i2][0]) == -1)
                    && Math.abs(objectData[i][4] - w) < 40) {
                return false;
            }
        }
        return true;
    }

    public static final void paintPlayerScrolled(Graphics graphics) {
        // Only facings 0 and 1 pass state[2] as the transform; other facings draw untransformed.
        if (state[2] != 1 && state[2] != 0) {
            sprites[11].drawActor(graphics, 0, state[0] - state[5], state[1] - state[6], 0, 0, 0);
        } else {
            sprites[11].drawActor(graphics, 0, state[0] - state[5], state[1] - state[6], state[2], 0, 0);
        }
        sprites[11].updateActor(0, animating);
    }

    /**
     * i selects the phase: 0 sets up a run, 1 updates, 2 paints, 3 releases bullet arrays and
     * sprites.
     */
    public static final void handleLifecycle(int i) {
        if (i == 0) {
            finished = false;
            startTime = 0;
            // A fresh array zeroes every state slot, so nothing carries over from the previous
            // run.
            state = new int[14];
            int F = getSlotF();
            int E = getSlotE();
            int H = getSlotH(F);
            int G = getSlotG(E);
            sprites[11].initInstance(0, firstFilledSlotA(), H, G, F, E, true);
            sprites[11].setFrame(0, 0);
            sprites[11].setAnimation(0, 0, true);
            sprites[17].setAnimation(1, 3, true);
            menuState = 162;
            sprites[2].charSpacing = 1;
            sprites[2].lineSpacing = 3;
            initPlatforms();
            initEnemies2();
            initScreenScale();
            introPending = true;
            state[0] = 88;
            state[1] = 2525;
            // The camera starts 200 above the player: 2525 - 200 = 2325.
            state[6] = state[1] - 200;
            elapsedMillis = System.currentTimeMillis();
            endTime = System.currentTimeMillis();
            handleSoftKey(0);
            loopState = 4;
            firstFrame = true;
            screenGraphics = backBuffer;
        }
        if (i == 1) {
            if (screenId2 == 7) {
                if (menuState != 163 && previousMenuState == 163) {
                    finished = true;
                    // firstFrame guards both paths, so the credits track starts and creditsTime is
                    // taken only once.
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
                if (menuState != 162 && introPending) {
                    menuState = 163;
                    introPending = false;
                }
            }
            if ((screenId2 == 9 || screenId2 == 10) && !animating) {
                switch (subState) {
                    case 0:
                        elapsedMillis = System.currentTimeMillis();
                        menuState = 0;
                        handleSoftKey(1);
                        beginPlay(0, true);
                        break;
                    case 1:
                        updateLevel();
                        if (state[1] > 200) {
                            updateBullets();
                        }
                        updateEnemies();
                        break;
                }
            }
            // frameCount stands still while animating, and bullet launches are timed by it, so
            // they pause too.
            if (!animating) {
                frameCount++;
            }
            updateScreen();
        }
        if (i == 2) {
            // Screen 17 keeps the previous back buffer unless forceDraw is set; renderFrame2 still
            // runs.
            if (screenId2 != 17 || forceDraw) {
                screenGraphics = backBuffer;
                paintBackground(screenGraphics);
                paintObstacles(backBuffer);
                paintHud(backBuffer);
                drawPendingText(backBuffer);
            }
            renderFrame2(backBuffer);
        }
        if (i == 3) {
            bulletSprites = null;
            bulletY2 = null;
            bulletState = null;
            enemyIds = null;
            bulletDelay = null;
            Sprite.releaseAll();
        }
    }

    public static final void paintBackground(Graphics graphics) {
        // Scroll is rounded down to a multiple of 5 before wrapping the 160-pixel tile. state[6] =
        // 2327 gives 2325 % 160 = 85, so tiles go at -85 and 75, and the loop stops at 235.
        int i = state[6] / 5;
        int i2 = (i * 5) % 160;
        int i3 = -i2;
        while (i3 < 220) {
            sprites[53].drawFrame(graphics, 0, 0, i3, 0, 0, 0);
            i3 += 160;
        }
        int i5 = -(i2 % 189);
        while (i5 < 220) {
            sprites[58].drawFrame(graphics, 0, 0, i5, 0, 0, 0);
            i5 += 189;
        }
    }

    public static final void paintObstacles(Graphics graphics) {
        boolean z = false;
        int i = 0;
        sprites[58].drawFrame(graphics, 1, 0, 0, 0, 0, 0);
        sprites[58].drawFrame(graphics, 12, 0, 0, 0, 0, 0);
        sprites[58].drawFrame(graphics, 26, 0, (-state[6]) + 0, 0, 0, 0);
        sprites[58].drawFrame(graphics, 14, 0, (-state[6]) + 0, 0, 0, 0);
        int length = levelData[4][0].length;
        // i counts only type 0 and 1 entries, so enemyX2, enemyY2 and enemyIds hold one slot per
        // such obstacle in list order; types 2 to 7 never advance it.
        for (int i3 = 0; i3 < length; i3++) {
            switch (levelData[4][0][i3]) {
                case 0:
                    // Drawn while any of its 69 rows (41 + 28) is below the top edge and its top
                    // is above the 220-pixel bottom.
                    if (levelData[4][2][i3] + 41 + 28 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        int X = scaleX(levelData[4][2][i3] - state[6]);
                        // The frame is picked by the 73-pixel screen band holding the obstacle's
                        // top. Screen y 150 gives 150 / 73 = 2, so frame 5. A top above the
                        // screen, such as -50, truncates to 0, so frame 3.
                        sprites[58].drawFrame(graphics, 3 + (levelData[4][2][i3] - state[6]) / 73, (int) (X + 0), (int) (levelData[4][2][i3] - state[6] + 0), 0, 0, 0);
                        if (!(enemyX2[i] == 0 && enemyY2[i] == 0)) {
                            sprites[59].drawAnimation(graphics, enemyIds[i], enemyX2[i], (int) (enemyY2[i] - state[6] + 0), 0, 0, 0);
                            sprites[59].updateAnimation(enemyIds[i], animating);
                        }
                        // z keeps the player and bullets to one draw, made between the back and
                        // front frames of the first left-side obstacle spanning the player's y, so
                        // the front frame covers them.
                        if (state[0] < 64
                                && levelData[4][2][i3] < state[1]
                                && levelData[4][2][i3] + 55 > state[1]
                                && !z) {
                            if (state[1] > 200) {
                                paintBullets(graphics);
                            }
                            paintPlayer(graphics);
                            z = true;
                        }
                        sprites[58].drawFrame(graphics, 6 + (levelData[4][2][i3] - state[6]) / 73, (int) (X + 0), (int) (levelData[4][2][i3] - state[6] + 0), 0, 0, 0);
                        int i4 = 3 + ((levelData[4][2][i3] - state[6]) / 73);
                        // Frame 1 is redrawn only below this obstacle's base frame. The clip must
                        // go back to the full 176 x 220 screen before the next draw, or later
                        // frames would be cut.
                        graphics.setClip(0, levelData[4][2][i3] + sprites[58].frameHeight(i4) - state[6] + 0, 176, 220);
                        sprites[58].drawFrame(graphics, 1, 0, 0, 0, 0, 0);
                        graphics.setClip(0, 0, 176, 220);
                        sprites[58].drawFrame(graphics, 9 + (levelData[4][2][i3] - state[6]) / 73, (int) (X + 0), (int) (levelData[4][2][i3] - state[6] + 0), 0, 0, 0);
                    }
                    i++;
                    break;
                case 1:
                    if (levelData[4][2][i3] + 41 + 28 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        int Y = scaleY(levelData[4][2][i3] - state[6]);
                        sprites[58].drawFrame(graphics, 15 + (levelData[4][2][i3] - state[6]) / 73, (int) (Y + 0), (int) (levelData[4][2][i3] - state[6] + 0), 0, 0, 0);
                        if (!(enemyX2[i] == 0 && enemyY2[i] == 0)) {
                            sprites[59].drawAnimation(graphics, enemyIds[i], (int) enemyX2[i], (int) (enemyY2[i] - state[6] + 0), 1, 0, 0);
                            sprites[59].updateAnimation(enemyIds[i], animating);
                        }
                        // Same as the left side, but for the right side (state[0] > 112).
                        if (state[0] > 112
                                && levelData[4][2][i3] < state[1]
                                && levelData[4][2][i3] + 55 > state[1]
                                && !z) {
                            if (state[1] > 200) {
                                paintBullets(graphics);
                            }
                            paintPlayer(graphics);
                            z = true;
                        }
                        sprites[58].drawFrame(graphics, 18 + (levelData[4][2][i3] - state[6]) / 73, (int) (Y + 0), (int) (levelData[4][2][i3] - state[6] + 0), 0, 0, 0);
                        int i5 = 15 + ((levelData[4][2][i3] - state[6]) / 73);
                        graphics.setClip(0, levelData[4][2][i3] + sprites[58].frameHeight(i5) - state[6] + 0, 176, 220);
                        sprites[58].drawFrame(graphics, 12, 0, 0, 0, 0, 0);
                        graphics.setClip(0, 0, 176, 220);
                        sprites[58].drawFrame(graphics, 21 + (levelData[4][2][i3] - state[6]) / 73, (int) (Y + 0), (int) (levelData[4][2][i3] - state[6] + 0), 0, 0, 0);
                    }
                    i++;
                    break;
                case 2:
                    if (levelData[4][2][i3] + 26 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        sprites[58].drawFrame(graphics, 37, scaleX(levelData[4][2][i3] - state[6]) + levelData[4][1][i3], levelData[4][2][i3] - state[6], 0, 0, 0);
                        break;
                    } else {
                        break;
                    }
                case 3:
                    if (levelData[4][2][i3] + 26 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        sprites[58].drawFrame(graphics, 37, scaleY(levelData[4][2][i3] - state[6]) + levelData[4][1][i3], levelData[4][2][i3] - state[6], 0, 0, 0);
                        break;
                    } else {
                        break;
                    }
                case 4:
                    if (levelData[4][2][i3] + 26 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        sprites[58].drawFrame(graphics, 38, scaleX(levelData[4][2][i3] - state[6]) + levelData[4][1][i3], levelData[4][2][i3] - state[6], 0, 0, 0);
                        break;
                    } else {
                        break;
                    }
                case 5:
                    if (levelData[4][2][i3] + 26 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        sprites[58].drawFrame(graphics, 38, scaleY(levelData[4][2][i3] - state[6]) + levelData[4][1][i3], levelData[4][2][i3] - state[6], 0, 0, 0);
                        break;
                    } else {
                        break;
                    }
                case 6:
                    if (levelData[4][2][i3] + 26 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        sprites[58].drawFrame(graphics, 39, scaleX(levelData[4][2][i3] - state[6]) + levelData[4][1][i3], levelData[4][2][i3] - state[6], 0, 0, 0);
                        break;
                    } else {
                        break;
                    }
                case 7:
                    if (levelData[4][2][i3] + 26 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        sprites[58].drawFrame(graphics, 39, scaleY(levelData[4][2][i3] - state[6]) + levelData[4][1][i3], levelData[4][2][i3] - state[6], 0, 0, 0);
                        break;
                    } else {
                        break;
                    }
            }
        }
        // If no obstacle took the player, player and bullets are drawn last, over everything.
        if (!z) {
            if (state[1] > 200) {
                paintBullets(graphics);
            }
            paintPlayer(graphics);
        }
    }

    public static final void paintPlayer(Graphics graphics) {
        sprites[11].drawActor(graphics, 0, state[0], (int) (state[1] - state[6] + 0), 0, 0, 0);
        sprites[11].updateActor(0, animating);
    }

    public static final void paintBullets(Graphics graphics) {
        for (int i = 0; i < 6; i++) {
            sprites[58].drawAnimation(graphics, bulletSprites[i], 88, (int) (bulletY2[i] - state[6] + 0), 0, 0, 0);
            sprites[58].updateAnimation(bulletSprites[i], animating);
        }
    }

    public static final void paintHud(Graphics graphics) {
        if (gameMode == 3) {
            // endTime advances only during play, so the shown time freezes while animating or
            // outside subState 1.
            if (!animating && subState == 1) {
                endTime = System.currentTimeMillis();
            }
            sprites[17].drawFrame(graphics, 99, (int) 88, (int) 200, 0, 0, 0);
            sprites[2].drawString(graphics, formatTime((int) (endTime - elapsedMillis)), 93, 198, 1);
        }
        if (state[9] == 5 || state[9] == 6) {
            sprites[17].drawAnimation(graphics, 1, state[0] - 0, (int) (state[1] - state[6] - 70), 0, 0, 0);
            sprites[17].updateAnimation(1, animating);
        }
    }

    public static final void updateBullets() {
        for (int i = 0; i < 6; i++) {
            switch (bulletState[i]) {
                case 0:
                    bulletY2[i] = 100;
                    // lastBulletTick is shared, so at most one waiting bullet launches per 100
                    // counted frames, lowest index first. The rest keep waiting at y = 100.
                    if (frameCount - lastBulletTick >= 100) {
                        lastBulletTick = frameCount;
                        setBulletState(i, 1, true);
                        break;
                    } else {
                        break;
                    }
                // Moving bullets fall 4 per frame. The animation changes as they enter the 73 to
                // 146 screen band, then again below 146, measured relative to state[6].
                case 1:
                    bulletY2[i] = (int) (bulletY2[i] + 4);
                    if (bulletY2[i] - state[6] > 73
                            && bulletY2[i] - state[6] < 146) {
                        setBulletState(i, 2, true);
                        break;
                    }
                    break;
                case 2:
                    bulletY2[i] = (int) (bulletY2[i] + 4);
                    if (bulletY2[i] - state[6] > 146) {
                        setBulletState(i, 3, true);
                        break;
                    }
                    break;
                case 3:
                    bulletY2[i] = (int) (bulletY2[i] + 4);
                    // 2635 is a world position, not a screen one. Past it the bullet spends one
                    // frame in state 4, then goes back to waiting.
                    if (bulletY2[i] > 2635) {
                        setBulletState(i, 4, true);
                        break;
                    }
                    break;
                case 4:
                    setBulletState(i, 0, true);
                    break;
            }
        }
    }

    /**
     * States 0 and 4 leave the current animation unchanged.
     */
    public static final void setBulletState(int i, int i2, boolean force) {
        bulletState[i] = i2;
        if (i2 == 1) {
            sprites[58].setAnimation(bulletSprites[i], 0, true);
        } else if (i2 == 2) {
            sprites[58].setAnimation(bulletSprites[i], 1, true);
        } else if (i2 == 3) {
            sprites[58].setAnimation(bulletSprites[i], 2, true);
        }
    }

    public static final void setState3(int state) {
        // Leaving state 7 is not recorded, so state[13] keeps the state from before the queued
        // animations and case 7 of setPlayerAnim can return there.
        if (7 != GameCanvas.state[8]) {
            GameCanvas.state[13] = GameCanvas.state[8];
        }
        GameCanvas.state[8] = state;
        if (GameCanvas.state[8] == 3) {
            GameCanvas.state[2] = 2;
            GameCanvas.state[11] = 7;
        } else if (GameCanvas.state[8] == 6) {
            GameCanvas.state[11] = 0;
        } else if (GameCanvas.state[8] == 4) {
            GameCanvas.state[11] = 0;
        }
        setPlayerAnim(state);
    }

    public static final void setPlayerAnim(int state) {
        boolean loop = true;
        switch (state) {
            case 0:
                GameCanvas.state[3] = 0;
                break;
            case 1:
                GameCanvas.state[3] = 35;
                break;
            case 2:
                GameCanvas.state[3] = 35;
                break;
            case 3:
                int num = (random.nextInt() & Integer.MAX_VALUE) % 3 + 0;
                if (num == 0) {
                    GameCanvas.state[3] = 35;
                    break;
                } else if (num == 1) {
                    GameCanvas.state[3] = 36;
                    break;
                } else {
                    GameCanvas.state[3] = 37;
                    break;
                }
            case 4:
                if (hardMode) {
                    GameCanvas.state[3] = 38;
                } else {
                    GameCanvas.state[3] = 38;
                }
                // Non-looping so that isFinished in updatePlayer3 case 4 can move the player on to
                // state 5.
                loop = false;
                break;
            case 5:
                if (gameMode == 3) {
                    elapsedSeconds = (GameCanvas.state[17] - GameCanvas.state[1]) / 200;
                }
                handleSoftKey(296);
                GameCanvas.state[3] = 39;
                loop = true;
                break;
            case 6:
                GameCanvas.state[3] = 0;
                break;
            case 7:
                // Queued animations play once each; updatePlayer3 waits for isFinished, then
                // re-enters 7 to take the next. An empty queue restores state[13] through
                // setState3, which sets the animation itself.
                if (!isQueueEmpty()) {
                    GameCanvas.state[3] = dequeue();
                    loop = false;
                    break;
                } else {
                    setState3(GameCanvas.state[13]);
                    break;
                }
        }
        sprites[11].setAnimation(0, GameCanvas.state[3], loop);
        // state[4] mirrors the last animation set.
        if (GameCanvas.state[4] != GameCanvas.state[3]) {
            GameCanvas.state[4] = GameCanvas.state[3];
        }
    }
}
