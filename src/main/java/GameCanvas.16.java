import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    static int auxCounter;
    static int auxValue;
    public static Graphics currentGraphics;
    static int[] auxTable;
    public static boolean auxFlag;
    static int[][] auxGrid;
    public static boolean auxToggle;
    public static long auxTime;
    public static int auxIndex;
    public static int auxNumber;
    public static int auxCode;
    static int[][] auxMatrix;
    static int[] auxList;
    static int[] auxBuffer;
    static boolean auxEnabled;
    public static int[] auxOffsets;
    public static int[] auxSizes;
    public static boolean[] auxSwitches;
    public static int[] auxPositions;
    public static int[] auxSpeeds;
    public static int[] auxStates;
    public static int[] auxTimers;
    public static int[] auxScores;
    public static int[] auxFrames;
    public static int[] auxColors;
    public static int[] auxCounts;
    public static boolean cameraCatchingUp;
    static int[][][] floorTypes;
    public static boolean stageFlag;
    static int[][][] enemyGrid;
    static int[][] enemies;
    public static AnimatedSprite[] sprites;
    public static int gameMode;
    public static boolean stageStarted;
    public static byte difficulty;
    public static int gameState;
    public static int savedRow;
    public static boolean paused;
    public static boolean startPending;
    public static long startTick;
    public static int subState;
    public static long stageTimer;
    public static boolean introPending;
    public static int introState;
    public static long tickCount;
    public static int stageSetting;
    public static Graphics screenGraphics;
    public static int keyState;
    public static boolean forceRedraw;
    public static int[] stageData;

    public static final void setPlayerAction(int action) {
        // remember the previous action unless it was action 11
        if (11 != stageData[8]) {
            stageData[16] = stageData[8];
        }
        stageData[8] = action;
        switch (action) {
            // Action 3 clears the direction to -1 (none chosen) and stageData[13], then shares
            // action 4's reset of stageData[23], which action 4 increments every tick.
            case 3:
                stageData[24] = -1;
                stageData[13] = 0;
                // falls through
            case 4:
                stageData[23] = 0;
                break;
            default:
                break;
        }
        applyPlayerAction(action);
    }

    public static final void applyPlayerAction(int action) {
        boolean loop = true;
        switch (action) {
            case 0:
                stageData[3] = 0;
                break;
            case 1:
                stageData[3] = 2;
                break;
            case 2:
                stageData[3] = 2;
                break;
            // Actions 3, 7 and 8 keep whatever animation id the caller left in stageData[3]. They
            // play once so updatePlayer can wait for the end.
            case 3:
                loop = false;
                break;
            case 4:
                stageData[3] = 1;
                loop = true;
                break;
            case 5:
                stageData[3] = 1;
                loop = true;
                break;
            case 7:
                loop = false;
                break;
            case 8:
                loop = false;
                break;
            case 9:
                if (stageData[3] == 19) {
                    stageData[3] = 20;
                } else {
                    stageData[3] = 17;
                }
                loop = false;
                break;
            case 10:
                if (gameMode == 3) {
                    savedRow = stageData[18];
                }
                // In mode 3 the current floor row is kept in savedRow before the stage moves to
                // sub-state 296.
                setSubState(296);
                stageData[3] = 22;
                loop = true;
                break;
            case 11:
                if (!isActionAvailable()) {
                    stageData[3] = nextIdleAnimation();
                    loop = false;
                    break;
                }
                // Resumes the action that was active before 11. setPlayerAction skips the copy
                // into stageData[16] while 11 is current, so stageData[16] never holds 11 and this
                // call cannot come back into action 11.
                setPlayerAction(stageData[16]);
                break;
            default:
                break;
        }
        // Slot 0 of sprites[11] is the player. stageData[4] records the last animation applied.
        sprites[11].setAnimation(0, stageData[3], loop);
        if (stageData[4] != stageData[3]) {
            stageData[4] = stageData[3];
        }
    }

    public static final void landPlayer() {
        // Applies the jump offsets, then sets the floor cell the player stood on, if any, to state
        // 3.
        stageData[0] += stageData[11];
        stageData[1] += stageData[10];
        if (stageData[18] >= 0) {
            setFloorState(stageData[18], stageData[19], 3);
        }
        // The jump ended on a floor cell only while stageData[20] is below stageData[25].
        // stageData[18] and [19] then remember that cell; otherwise the player returns to action
        // 0.
        if (stageData[20] < stageData[25]) {
            stageData[18] = stageData[20];
            stageData[19] = stageData[21];
            if (floorTypes[stageData[20]][stageData[21]][0] == 1) {
                setPlayerAction(4);
                setFloorState(stageData[20], stageData[21], 2);
                playSound(14, 0);
                return;
            }
            // Type 2 maps animation 10 to 13, 11 to 14 and any other to 15 before action 8. Cells
            // of any other type give action 9.
            if (floorTypes[stageData[20]][stageData[21]][0] == 2) {
                if (stageData[3] == 10) {
                    stageData[3] = 13;
                } else if (stageData[3] == 11) {
                    stageData[3] = 14;
                } else {
                    stageData[3] = 15;
                }
                setPlayerAction(8);
                setFloorState(stageData[20], stageData[21], 1);
                return;
            }
            setPlayerAction(9);
            return;
        }
        setPlayerAction(0);
    }

    public static final void updatePlayer() {
        switch (stageData[8]) {
            case 0:
                // Any pressed key starts a jump. The masks only pick direction 2, 1 or 0, and when
                // none matches the previous direction stays.
                if ((keyState & ~0) != 0) {
                    // choose the jump direction from the pressed keys
                    if ((keyState & 0x40020) != 0) {
                        stageData[24] = 2;
                    } else if ((keyState & 0x8010) != 0) {
                        stageData[24] = 1;
                    } else if ((keyState & 0x10040) != 0) {
                        stageData[24] = 0;
                    }
                    startJump();
                }
                break;
            case 3:
                // Landing is checked before the keys, so a key held in the same tick still sets
                // the direction afterwards.
                if (sprites[11].isAnimationFinished(0)) {
                    landPlayer();
                }
                if ((keyState & ~0) != 0) {
                    if ((keyState & 0x40020) != 0) {
                        stageData[24] = 2;
                        break;
                    }
                    if ((keyState & 0x8010) != 0) {
                        stageData[24] = 1;
                        break;
                    }
                    if ((keyState & 0x10040) != 0) {
                        stageData[24] = 0;
                    }
                }
                break;
            case 4:
                // -1 means no direction chosen yet, so the player waits for a key. Otherwise the
                // jump starts at once.
                if (stageData[24] == -1) {
                    if ((keyState & ~0) != 0) {
                        if ((keyState & 0x40020) != 0) {
                            stageData[24] = 2;
                        } else if ((keyState & 0x8010) != 0) {
                            stageData[24] = 1;
                        } else if ((keyState & 0x10040) != 0) {
                            stageData[24] = 0;
                        }
                        startJump();
                    }
                } else {
                    startJump();
                }
                stageData[23]++;
                break;
            case 5:
                if ((keyState & ~0) != 0) {
                    startJump();
                    break;
                }
                // Without a key, stageData[12] counts down. At 0, animation 18 plays under action
                // 7, which chains to action 9 and then 10.
                stageData[12]--;
                if (stageData[12] <= 0) {
                    stageData[3] = 18;
                    setPlayerAction(7);
                }
                break;
            case 7:
                if (sprites[11].isAnimationFinished(0)) {
                    setPlayerAction(9);
                }
                break;
            case 8:
                if (sprites[11].isAnimationFinished(0)) {
                    stageData[3] = 16;
                    setPlayerAction(7);
                }
                break;
            case 9:
                if (sprites[11].isAnimationFinished(0)) {
                    setPlayerAction(10);
                }
                break;
            case 11:
                if (sprites[11].isAnimationFinished(0)) {
                    setPlayerAction(11);
                }
                break;
            default:
                break;
        }
        // the player has reached the top of the stage
        if (85 >= stageData[1]) {
            stageData[3] = 24;
            sprites[11].setAnimation(0, stageData[3], true);
            stageData[4] = stageData[3];
            setSubState(4);
            if (gameMode == 3) {
                savedRow = stageData[18];
            }
            endStage(true);
        }
    }

    /**
     * stageData[6] is the camera's top y. Once the player comes within 100 of it, the camera rises
     * 4 per call until the player is 100 below the top edge, then snaps there.
     */
    public static final void updateCamera() {
        if (stageData[1] - stageData[6] < 100) {
            cameraCatchingUp = true;
        }
        // The camera also rises 4 while the player is less than 199 below the top. The cam > 4
        // test keeps it from going below 0.
        if (stageData[1] - stageData[6] < 199 && stageData[6] > 4 && stageData[1] - 199 < stageData[6]) {
            stageData[6] -= 4;
        }
        if (cameraCatchingUp) {
            if (stageData[1] - 100 < stageData[6]) {
                if (stageData[6] > 0) {
                    stageData[6] -= 4;
                    return;
                }
            } else {
                stageData[6] = stageData[1] - 100;
                cameraCatchingUp = false;
            }
        }
    }

    // phase 0 sets the stage up, 1 updates it, 2 paints it and 3 releases it
    public static final void handleStage(int phase) {
        if (phase == 0) {
            stageStarted = false;
            stageTimer = 0L;
            stageData = new int[23];
            startPending = true;
            if (gameMode == 3) {
                // Rows by columns are 40×3 in mode 3, otherwise 10×2, 10×3 or 15×3 by difficulty.
                // With 120 cells in mode 3, the 80-enemy cap can leave upper rows empty.
                stageData[22] = 40;
                stageData[21] = 3;
            } else if (difficulty == 0) {
                stageData[22] = 10;
                stageData[21] = 2;
            } else if (difficulty == 1) {
                stageData[22] = 10;
                stageData[21] = 3;
            } else {
                stageData[22] = 15;
                stageData[21] = 3;
            }
            enemies = new int[80][8];
            enemyGrid = new int[stageData[22]][stageData[21]][1];
            currentGraphics = screenGraphics;
            // Must precede generateEnemies, which takes enemy animation slots upward from this
            // value.
            stageData[12] = 4;
            int frameWidth = getFrameWidth();
            int frameHeight = getFrameHeight();
            int frameX = alignX(frameWidth);
            int frameY = alignY(frameHeight);
            sprites[11].initSlot(0, getPlayerFrameSet(), frameX, frameY, frameWidth, frameHeight, true);
            sprites[11].setFrame(0, 0);
            sprites[11].setAnimation(0, 0, true);
            sprites[9].setAnimation(3, 8, false);
            sprites[17].setAnimation(2, 5, true);
            stageFlag = false;
            stageData[5] = 44;
            if (gameMode == 3) {
                // Mode 3 skips the intro scroll, so the camera starts at the stage bottom, which
                // is the height minus the 220-pixel screen.
                stageData[6] = (stageData[22] + 1) * 200 + 225 - 220;
            } else {
                stageData[6] = 0;
            }
            stageData[0] = 132;
            // The player starts 40 above the stage bottom, which is 2385 with 10 rows.
            stageData[1] = (stageData[22] + 1) * 200 + 225 - 40;
            prepareStage();
            setSubState(0);
            stageData[10] = 0;
            setMenuKeys(2, -1);
            generateEnemies();
            introState = 160;
            introPending = true;
            stageData[20] = 0;
            stageSetting = 4;
        }
        if (phase == 1) {
            if (gameState == 7) {
                if (introState != 160 && introPending) {
                    introState = 161;
                    introPending = false;
                    if (gameMode == 3) {
                        setSubState(0);
                        playTune(0);
                        stageStarted = true;
                        // Every path plays sound 13 only while startPending is set and then clears
                        // it, so the start sound plays once and startTick keeps its tick.
                        if (startPending) {
                            playSound(13, 0);
                            startTick = tickCount;
                            startPending = false;
                        }
                    } else if (subState != 1 && !stageStarted) {
                        setSubState(1);
                        playTune(0);
                    }
                }
                if (subState == 1) {
                    // intro scroll over the stage, in three steps
                    if (stageData[20] == 0) {
                        // Shift binds looser than addition, so this compares against the whole
                        // stage height shifted right by three. With 10 rows the height is
                        // (10+1)*200+225 = 2425, so the first leg stops at 303.
                        if (stageData[6] < (stageData[22] + 1) * 200 + 225 >> 3) {
                            stageData[6] += 10;
                        } else {
                            stageData[20]++;
                        }
                    } else if (stageData[20] == 1) {
                        // The second leg runs at 40 per tick up to the height minus (height>>3)
                        // minus one 220-pixel screen. With 10 rows that is 2425-303-220 = 1902.
                        if (stageData[6] < (stageData[22] + 1) * 200 + 225 - (((stageData[22] + 1) * 200 + 225 >> 3) + 220)) {
                            stageData[6] += 40;
                        } else {
                            stageData[20]++;
                        }
                    } else if (stageData[20] == 2) {
                        // The last leg creeps at 10 per tick and is clamped to the height minus
                        // 220. That camera value puts the stage bottom on the screen's bottom edge
                        // (2205 with 10 rows) and is the value mode 3 starts at.
                        if (stageData[6] < (stageData[22] + 1) * 200 + 225 - 220) {
                            stageData[6] += 10;
                        } else {
                            stageData[6] = (stageData[22] + 1) * 200 + 225 - 220;
                            stageData[20]++;
                        }
                    }
                    if (stageData[20] >= 3) {
                        setSubState(0);
                        playTune(0);
                        stageStarted = true;
                        if (startPending) {
                            playSound(13, 0);
                            startTick = tickCount;
                            startPending = false;
                        }
                    }
                }
                if (stageStarted && startPending) {
                    playSound(13, 0);
                    startTick = tickCount;
                    startPending = false;
                }
                tickCount += 1L;
            }
            if ((gameState == 9 || gameState == 10) && !paused) {
                switch (subState) {
                    case 0:
                        introState = 0;
                        setSubState(2);
                        sprites[11].setAnimation(0, 41, false);
                        break;
                    case 1:
                        // Odd steps scroll down to the bottom view and even steps up to height>>3.
                        // After two legs, sub-state 2 takes over.
                        if (stageData[20] % 2 == 1) {
                            if (stageData[6] < (stageData[22] + 1) * 200 + 225 - 220) {
                                stageData[6] += 10;
                            } else {
                                stageData[6] = (stageData[22] + 1) * 200 + 225 - 220;
                                stageData[20]++;
                            }
                        } else if (stageData[6] > (stageData[22] + 1) * 200 + 225 >> 3) {
                            stageData[6] -= 10;
                        } else {
                            stageData[6] = (stageData[22] + 1) * 200 + 225 >> 3;
                            stageData[20]++;
                        }
                        if (stageData[20] >= 2) {
                            setSubState(2);
                            playTune(1);
                        }
                        break;
                    case 2:
                        // Play begins only after the player's animation ends, and sub-state 3 runs
                        // the game logic.
                        if (sprites[11].isAnimationFinished(0)) {
                            setSubState(3);
                            playTune(3);
                        }
                        break;
                    case 3:
                        tickPlayer();
                        tickScroll();
                        updateEnemies();
                        break;
                    default:
                        break;
                }
                tickCount += 1L;
            }
            updateEffects();
            stageData[9]++;
        }
        if (phase == 2) {
            // State 6 never repaints the stage, and state 17 repaints it only when forceRedraw is
            // set. The overlay is drawn in every case.
            if ((gameState != 17 || forceRedraw) && gameState != 6) {
                // Resets the clip to the full 176×220 screen, which drawBackground narrows and
                // restores.
                screenGraphics.setClip(0, 0, 176, 220);
                currentGraphics = screenGraphics;
                currentGraphics = screenGraphics;
                drawBackground(currentGraphics);
                drawEnemies(screenGraphics);
                drawHud(screenGraphics);
            }
            drawOverlay(screenGraphics);
        }
        if (phase == 3) {
            stageData = null;
            enemies = null;
            AnimatedSprite.releaseAll();
        }
    }

    public static final void drawBackground(Graphics graphics) {
        // Background tiles are 176×160 and are offset by the camera remainder, so the first tile
        // starts at or above the top edge.
        int startY = (stageData[6] % 160) * -1;
        int startX = -1 * (stageData[5] % 176);
        for (int y = startY; y < 220; y += 160) {
            for (int x = startX; x < 176; x += 176) {
                sprites[53].drawFrame(graphics, 1, x, y, 0, 0, 0);
            }
        }
        int wallOffset = stageData[6] % 150;
        int wallStartX;
        if (stageData[5] >= 20) {
            wallStartX = -1 * (stageData[5] % 176);
        } else {
            wallStartX = 20 - stageData[5];
        }
        // Wall tiles repeat every 150 down and 156 across. Past 88 minus the scroll, the clip ends
        // at the right wall, 244 minus the horizontal scroll.
        for (int y = wallOffset * -1; y < 220; y += 150) {
            int x = wallStartX;
            while (x < 176) {
                if (x > 88 - stageData[5]) {
                    graphics.setClip(0, 0, 244 - stageData[5], 220);
                }
                sprites[57].drawFrame(graphics, 2, x, y, 0, 0, 0);
                x += 156;
                graphics.setClip(0, 0, 176, 220);
            }
        }
        // The stage top pieces are drawn only while the camera is within the top 128 pixels.
        if (stageData[6] < 128) {
            int x = wallStartX;
            while (x < 176) {
                if (x > 201 - stageData[5]) {
                    graphics.setClip(0, 0, 244 - stageData[5], 220);
                }
                sprites[57].drawFrame(graphics, 3, x, 0 - stageData[6], 0, 0, 0);
                x += 43;
                graphics.setClip(0, 0, 176, 220);
            }
            sprites[57].drawFrame(graphics, 4, 132 - stageData[5], 70 - stageData[6], 0, 0, 0);
        }
        // Wall edges sit at 20 and 244 in stage coordinates. With the horizontal scroll of 44 set
        // in setup, they land at -24 and 200.
        sprites[57].drawFrame(graphics, 0, 20 - stageData[5], 0, 0, 0, 0);
        sprites[57].drawFrame(graphics, 0, 244 - stageData[5], 0, 0, 0, 0);
        if (stageData[6] < 128) {
            sprites[57].drawFrame(graphics, 5, 30 - stageData[5], 70 - stageData[6], 0, 0, 0);
        }
    }

    public static final void generateEnemies() {
        // Rows are laid out upward from the stage bottom. With 10 rows the height is 2425,
        // stageData[17] becomes 2425-85-100 = 2240, row 0 sits at 2040 and each next row is 200
        // higher.
        int rowY = (stageData[22] + 1) * 200 + 225 - 85;
        int count = 0;
        for (int row = 0; row < stageData[22]; row++) {
            for (int col = 0; col < stageData[21]; col++) {
                // Every cell starts as -1, so cells left empty by the early breaks below or by the
                // 80-enemy cap read as empty in the draw and update loops.
                enemyGrid[row][col][0] = -1;
            }
        }
        rowY -= 100;
        stageData[17] = rowY;
        for (int row = 0; row < stageData[22]; row++) {
            rowY -= 200;
            // Masking the sign bit keeps the remainder non-negative, so the first x is 20..244.
            // Each next enemy in the row is 41..200 further right.
            int x = (random.nextInt() & 0x7fffffff) % 225 + 20;
            for (int col = 0; col < stageData[21]; col++) {
                enemyGrid[row][col][0] = count;
                enemies[count][4] = x;
                enemies[count][5] = rowY;
                enemies[count][6] = row;
                // Each enemy gets its own animation slot in sprites[9], numbered upward from 4
                // because stageData[12] is set to 4 before this runs. Slot 3 is drawn separately
                // as the catch effect.
                enemies[count][0] = stageData[12]++;
                sprites[9].setAnimation(enemies[count][0], 9, true);
                x += (random.nextInt() & 0x7fffffff) % 160 + 41;
                count++;
                // A row ends on a one-in-three roll, at the 80-record limit of enemies, or once x
                // reaches 264.
                if ((random.nextInt() & 0x7fffffff) % 3 + 0 == 1 || count >= 80 || x >= 264) {
                    break;
                }
            }
            if (count >= 80) {
                return;
            }
        }
    }

    public static final void drawEnemies(Graphics graphics) {
        boolean playerDrawn = false;
        boolean done = false;
        int row;
        // This is the row at the top of the view, clamped to the last row. Drawing runs from there
        // down to row 0, so lower enemies are drawn later and overlap higher ones.
        if ((row = (stageData[17] - stageData[6]) / 200) >= stageData[22]) {
            row = stageData[22] - 1;
        }
        for (; row >= 0 && !done; row--) {
            for (int col = 0; col < stageData[21]; col++) {
                int index;
                if ((index = enemyGrid[row][col][0]) == -1) {
                    continue;
                }
                // the player is drawn between the rows so that it overlaps correctly
                if (!playerDrawn && enemies[index][5] > stageData[1]) {
                    drawPlayer(graphics);
                    playerDrawn = true;
                }
                int distance;
                // 110 is half the 220-pixel screen height, so an enemy is drawn only when its y
                // lies within 166 of the screen's centre line.
                if (Math.abs(distance = enemies[index][5] - (stageData[6] + 110)) < 166) {
                    if (enemies[index][3] != 2 && enemies[index][3] != 3) {
                        sprites[9].drawSlot(graphics, enemies[index][0], enemies[index][4] - stageData[5], enemies[index][5] - stageData[6], enemies[index][3], 0, 0);
                        sprites[9].updateSlot(enemies[index][0], paused);
                        if (sprites[9].isAnimationFinished(3)) {
                            stageData[18] = 0;
                        }
                        if (stageData[18] == 1 && stageData[19] == index) {
                            sprites[9].drawSlot(graphics, 3, enemies[index][4] - stageData[5], enemies[index][5] - stageData[6], enemies[index][3], 0, 0);
                            sprites[9].updateSlot(3, paused);
                        }
                    } else {
                        sprites[9].drawSlot(graphics, enemies[index][0], enemies[index][4] - stageData[5], enemies[index][5] - stageData[6], 0, 0, 0);
                        sprites[9].updateSlot(enemies[index][0], paused);
                    }
                    continue;
                }
                // Enemies above the view are skipped. The first one below it ends the whole loop,
                // because every remaining row lies further down.
                if (distance < 0) {
                    continue;
                }
                done = true;
                break;
            }
        }
        // The player is drawn last when no visible enemy lies below it.
        if (!playerDrawn) {
            drawPlayer(graphics);
        }
    }

    public static final void updateEnemies() {
        int row;
        int previousRow;
        // This is the player's row and the row with the next lower index, which lies further down.
        // Integer division truncates toward zero, so a player up to 199 below stageData[17] still
        // maps to row 0.
        if ((previousRow = (row = (stageData[17] - stageData[1]) / 200) - 1) >= stageData[22]) {
            previousRow = stageData[22] - 1;
        }
        if (row >= stageData[22]) {
            row = stageData[22] - 1;
        }
        // Enemies in the lower row are updated only while already active (state not 0), so they
        // can finish reacting after the player climbs past them.
        if (previousRow >= 0) {
            for (int col = 0; col < stageData[21]; col++) {
                int index;
                if ((index = enemyGrid[previousRow][col][0]) != -1 && enemies[index][1] != 0) {
                    updateEnemy(index, previousRow, col);
                }
            }
        }
        for (int col = 0; col < stageData[21]; col++) {
            int index;
            // In the player's own row, only enemies whose y is above the player's are updated.
            if ((index = enemyGrid[row][col][0]) != -1 && enemies[index][5] < stageData[1]) {
                updateEnemy(index, row, col);
            }
        }
    }

    public static final void updateEnemy(int index, int row, int col) {
        // A positive dy means the enemy is lower than the player. Most states drop back to idle
        // (0) once it exceeds 15.
        int dy = enemies[index][5] - stageData[1];
        switch (enemies[index][1]) {
            case 0:
                {
                    int dx;
                    // An idle enemy waits until its update count reaches 4 before reacting to a
                    // player within 150 horizontally. Beyond 100 it enters state 2; closer, state
                    // 1.
                    if (enemies[index][2] >= 4 && dy < 15 && Math.abs(dx = enemies[index][4] - stageData[0]) <= 150) {
                        if (Math.abs(dx) > 100) {
                            setEnemyState(index, 2);
                            break;
                        }
                        setEnemyState(index, 1);
                    }
                    break;
                }
            case 1:
            case 2:
            case 5:
                {
                    int dx;
                    if (Math.abs(dx = enemies[index][4] - stageData[0]) > 150) {
                        setEnemyState(index, 0);
                    } else if (Math.abs(dx) < 30) {
                        if (Math.abs(enemies[index][5] - stageData[1]) < 15) {
                            // the enemy catches the player
                            if (stageData[8] != 6 && stageData[8] != 4) {
                                stageData[18] = 1;
                                stageData[19] = index;
                                sprites[9].setAnimation(3, 8, false);
                                playTune(4);
                                setEnemyState(index, 9);
                            }
                        } else {
                            // Within 30 horizontally but at a different height, the enemy switches
                            // to state 11, which moves at speed 3.
                            setEnemyState(index, 11);
                        }
                    } else if (dx > 0) {
                        // A positive dx means the enemy is to the right, so it faces direction 1
                        // and steps left by its speed. A change of facing clears the update count
                        // and sets idle first.
                        if (enemies[index][3] != 1) {
                            enemies[index][3] = 1;
                            enemies[index][2] = 0;
                            setEnemyState(index, 0);
                        } else if (enemies[index][4] - enemies[index][7] >= 0 && canWalkTo(row, col, enemies[index][4] - enemies[index][7])) {
                            enemies[index][4] -= enemies[index][7];
                        } else {
                            setEnemyState(index, 0);
                        }
                    } else {
                        if (enemies[index][3] != 0) {
                            enemies[index][3] = 0;
                            enemies[index][2] = 0;
                            setEnemyState(index, 0);
                        }
                        if (enemies[index][4] - enemies[index][7] <= 264 && canWalkTo(row, col, enemies[index][4] + enemies[index][7])) {
                            enemies[index][4] += enemies[index][7];
                        } else {
                            setEnemyState(index, 0);
                        }
                    }
                    if (dy > 15) {
                        setEnemyState(index, 0);
                    }
                    break;
                }
            case 3:
                if (stageData[8] != 6) {
                    setEnemyState(index, 0);
                    enemies[index][2] = 0;
                }
                if (dy > 15) {
                    setEnemyState(index, 0);
                }
                break;
            case 8:
                {
                    int dx;
                    if (Math.abs(dx = enemies[index][4] - stageData[0]) < 30) {
                        if (Math.abs(enemies[index][5] - stageData[1]) < 15 && stageData[8] != 6 && stageData[8] != 4) {
                            stageData[18] = 1;
                            stageData[19] = index;
                            sprites[9].setAnimation(3, 8, false);
                            playTune(4);
                            setEnemyState(index, 9);
                        }
                    } else if (enemies[index][3] == 1) {
                        enemies[index][4] -= enemies[index][7];
                    } else {
                        enemies[index][4] += enemies[index][7];
                    }
                    if (sprites[9].isAnimationFinished(enemies[index][0])) {
                        setEnemyState(index, 9);
                        if (Math.abs(dx) >= 30) {}
                    }
                    break;
                }
            case 9:
                if (sprites[9].isAnimationFinished(enemies[index][0])) {
                    setEnemyState(index, 10);
                }
                break;
            case 11:
                {
                    int dx;
                    if (Math.abs(dx = enemies[index][4] - stageData[0]) > 150) {
                        setEnemyState(index, 0);
                    } else if (Math.abs(dx) < 30) {
                        if (Math.abs(dx) < 30) {
                            if (Math.abs(enemies[index][5] - stageData[1]) < 15) {
                                if (stageData[8] != 6 && stageData[8] != 4) {
                                    stageData[18] = 1;
                                    stageData[19] = index;
                                    sprites[9].setAnimation(3, 8, false);
                                    playTune(4);
                                    setEnemyState(index, 9);
                                }
                            } else if (Math.abs(enemies[index][5] - stageData[1]) < 40) {
                                // Within 40 vertically it enters state 8, a one-shot animation
                                // that ends in state 9 unless a catch comes first.
                                setEnemyState(index, 8);
                            }
                        } else if (dx > 0) {
                            if (enemies[index][3] != 1) {
                                enemies[index][3] = 1;
                            }
                            if (enemies[index][4] - enemies[index][7] >= 0 && canWalkTo(row, col, enemies[index][4] - enemies[index][7])) {
                                enemies[index][4] -= enemies[index][7];
                            }
                        } else {
                            if (enemies[index][3] != 0) {
                                enemies[index][3] = 0;
                            }
                            if (enemies[index][4] - enemies[index][7] <= 264 && canWalkTo(row, col, enemies[index][4] + enemies[index][7])) {
                                enemies[index][4] += enemies[index][7];
                            }
                        }
                    } else {
                        setEnemyState(index, 1);
                    }
                    if (dy > 15) {
                        setEnemyState(index, 0);
                    }
                    break;
                }
            case 12:
                if (sprites[9].isAnimationFinished(enemies[index][0])) {
                    setEnemyState(index, 10);
                }
                break;
            default:
                break;
        }
        // Counts updates for this enemy. It is cleared only on turning and on leaving state 3, and
        // state 0 uses it as a delay.
        enemies[index][2]++;
    }

    public static final void setEnemyState(int index, int state) {
        enemies[index][1] = state;
        applyEnemyState(index, state);
    }

    public static final void applyEnemyState(int index, int state) {
        boolean loop = true;
        // Reads the state back from the enemy record, not from the parameter, so it only matches
        // when called through setEnemyState, which stores it first.
        switch (enemies[index][1]) {
            case 0:
                // stageData[15] only carries the animation id to the setAnimation call at the end.
                stageData[15] = 9;
                break;
            case 1:
                // Speed per state is 6 for state 1, 8 for state 2 and 3 for states 8 and 11.
                // States 0 and 5 keep the speed they had.
                enemies[index][7] = 6;
                if ((random.nextInt() & 0x7fffffff) % 2 + 0 == 1) {
                    stageData[15] = 1;
                    break;
                }
                stageData[15] = 0;
                break;
            case 2:
                if ((random.nextInt() & 0x7fffffff) % 2 + 0 == 1) {
                    stageData[15] = 2;
                } else {
                    stageData[15] = 3;
                }
                enemies[index][7] = 8;
                break;
            case 3:
                stageData[15] = 4;
                // These play once, because updateEnemy polls isAnimationFinished to leave states
                // 8, 9 and 12.
                loop = false;
                break;
            case 5:
                stageData[15] = 1;
                break;
            case 8:
                enemies[index][7] = 3;
                stageData[15] = 7;
                loop = false;
                break;
            case 9:
                stageData[15] = 5;
                loop = false;
                break;
            case 10:
                stageData[15] = 6;
                break;
            case 11:
                enemies[index][7] = 3;
                stageData[15] = 4;
                break;
            case 12:
                stageData[15] = 9;
                break;
            default:
                break;
        }
        sprites[9].setAnimation(enemies[index][0], stageData[15], loop);
    }
}
