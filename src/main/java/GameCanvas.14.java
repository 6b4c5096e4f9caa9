import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stage state lives in static fields shared by all methods. Positions of the player (state[2],
 * state[3]), allies and bots are 12-bit fixed point, and the draw code fills a screen 220 pixels
 * tall.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int phase;
    static int frame;
    public static Graphics screenGraphics;
    static int[] columnOffsets;
    public static boolean paused;
    static int[][] grid2;
    public static long startTime2;
    public static int score2;
    public static int frameCounter;
    public static int combo2;
    public static int bonus;
    public static long currentTime;
    public static int[] laneMove;
    public static int[] heights;
    public static boolean[] hitFlags;
    public static int[] laneMinX;
    public static int[] colors;
    public static final int[] angleTable;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] enemyLevels;
    public static boolean[] hidden;
    public static boolean[] canAttack;
    public static int[][] itemGrid;
    public static int[] botX;
    public static int[] botY;
    public static int[] botAngle;
    public static int[] bestScores;
    public static int[] botTimer;
    public static int[] botState;
    public static int[] bulletY;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyAngle;
    public static int[] armorValues;
    public static int[] enemyHealth;
    public static int[] colorIds;
    public static int[] animFrames;
    public static boolean[] bulletActive;
    public static int[] boardOffsetX;
    public static int[] boardOffsetY;
    public static int[] boardWidths;
    public static int[] boardHeights;
    public static int[] boardSteps;
    public static long[] bulletLastHitTime;
    public static long lastRegenTick;
    public static int[] blinkCounters;
    public static int[] cellStartY;
    public static int[] cellEndX;
    public static int[] birdIds;
    public static int[] cellColors;
    public static int[] cellTimers;
    public static int[] cellStates;
    public static int[] cellCounts;
    public static int[] cellPriorities;
    public static long deadlineMs;
    static boolean drawnFlag;
    static boolean hitPending;
    public static int[] highlightRows;
    public static Sprite[] sprites;
    public static int[][][] levelData;
    public static int gameMode;
    public static boolean finished;
    public static byte difficulty;
    public static int screenId2;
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
    public static boolean forceDraw;
    public static int[] state;

    // ---- updateBullets: moves the 7 bullets and tests them against walls, player and enemies ----
    // Bullet 0 is the player's, 1-2 belong to the two allies, 3-6 to the enemy bots.
    public static final void updateBullets() {
        // The slot also picks the blink index: a player hit sets blinkCounters[0], ally hits set 1
        // + ally, and bot hits set 3 + bot.
        for (int bullet = 0; bullet < 7; bullet++) {
            if (bulletActive[bullet]) {
                if (bullet == 0) {
                    boardHeights[bullet] += 7;
                    // Integer division snaps the heading down to a multiple of 22.5 degrees,
                    // truncated to whole degrees, so bullets move in the same 16 directions as
                    // their frames. For example, 50 gives 500/225 = 2, then 450/10 = 45, and 30
                    // gives 22.
                    int angle = boardWidths[bullet] * 10 / 225 * 225 / 10;
                    // Addition binds tighter than the shift, so the 12-bit fixed-point origin plus
                    // distance times the fixed-point factor is shifted as a whole. posX and posY
                    // come out in whole pixels.
                    int posX = boardOffsetX[bullet] + boardHeights[bullet] * fixedCos(angle) >> 12;
                    // fixedCos of 90 minus the angle supplies the vertical component, since cos(90
                    // - a) equals sin(a).
                    int posY = boardOffsetY[bullet] + boardHeights[bullet] * fixedCos(90 - angle) >> 12;
                    for (int wall = 1; wall <= 3; wall++) {
                        int wallX = sprites[51].getFrameX(wall, 1);
                        int wallY = sprites[51].getFrameY(wall, 1);
                        byte wallW = sprites[51].frameBounds[wall * 4 + 2];
                        byte wallH = sprites[51].frameBounds[wall * 4 + 3];
                        // Wall frames are placed in screen space, so the bullet y is flipped
                        // against 220 before the test. Bounds are inclusive on all four sides.
                        if (posX >= wallX && posX <= wallX + wallW && 220 - posY >= wallY && 220 - posY <= wallY + wallH) {
                            boardHeights[bullet] = 0;
                            bulletActive[bullet] = false;
                        }
                    }
                    for (int ally = 0; ally < 2; ally++) {
                        if (armorValues[ally] == 1) {
                            // Headings 0 to 359 map to frames 0 to 15; for example, 100 gives
                            // 1600/360 = 4. Each frame holds four bytes in frameBounds (x, y,
                            // width, height), so a heading of 360 or more would index past the
                            // table.
                            int frameIndex = enemyAngle[ally] * 16 / 360;
                            int boxX = (enemyX[ally] >> 12) + sprites[49].frameBounds[frameIndex * 4 + 0];
                            int boxY = (enemyY[ally] >> 12) + sprites[49].frameBounds[frameIndex * 4 + 1];
                            byte boxW = sprites[49].frameBounds[frameIndex * 4 + 2];
                            byte boxH = sprites[49].frameBounds[frameIndex * 4 + 3];
                            if (posX >= boxX && posX <= boxX + boxW && posY >= boxY && posY <= boxY + boxH) {
                                boardHeights[bullet] = 0;
                                bulletActive[bullet] = false;
                            }
                        }
                    }
                    // Bots are tested only while the bullet is still live, so a bullet already
                    // stopped by a wall or ally this step deals no damage.
                    if (bulletActive[bullet]) {
                        for (int bot = 0; bot < 4; bot++) {
                            if (bestScores[bot] == 1) {
                                int frameIndex = botAngle[bot] * 16 / 360;
                                int boxX = (botX[bot] >> 12) + sprites[49].frameBounds[frameIndex * 4 + 0];
                                int boxY = (botY[bot] >> 12) + sprites[49].frameBounds[frameIndex * 4 + 1];
                                byte boxW = sprites[49].frameBounds[frameIndex * 4 + 2];
                                byte boxH = sprites[49].frameBounds[frameIndex * 4 + 3];
                                if (posX >= boxX && posX <= boxX + boxW && posY >= boxY && posY <= boxY + boxH) {
                                    boardHeights[bullet] = 0;
                                    bulletActive[bullet] = false;
                                    if (gameMode == 3) {
                                        // Each hit takes 50 and regeneration adds 25 per tick up
                                        // to 100, so two hits between ticks destroy a bot at full
                                        // health.
                                        botTimer[bot] -= 50;
                                    } else {
                                        botTimer[bot] -= 50;
                                    }
                                    blinkCounters[3 + bot] = 3;
                                    if (botTimer[bot] <= 0) {
                                        // Zero in bestScores takes the bot out of every collision
                                        // test and out of regeneration.
                                        bestScores[bot] = 0;
                                        // botState is used as an index into colorIds. The value 2
                                        // is skipped; otherwise the linked entry is set to 200.
                                        if (botState[bot] != 2) {
                                            colorIds[botState[bot]] = 200;
                                        }
                                        if (bulletY[bot] != 2 && bulletY[bot] != 200) {
                                            animFrames[bulletY[bot]] = 200;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The distance grows by 7 per step from 0, so a bullet is tested at 7 through
                    // 77 and dropped on its eleventh step.
                    if (boardHeights[bullet] > 70) {
                        boardHeights[bullet] = 0;
                        bulletActive[bullet] = false;
                    }
                } else if (bullet > 0 && bullet <= 2) {
                    boardHeights[bullet] += 7;
                    int angle = boardWidths[bullet] * 10 / 225 * 225 / 10;
                    int posX = boardOffsetX[bullet] + boardHeights[bullet] * fixedCos(angle) >> 12;
                    int posY = boardOffsetY[bullet] + boardHeights[bullet] * fixedCos(90 - angle) >> 12;
                    for (int wall = 1; wall <= 3; wall++) {
                        int wallX = sprites[51].getFrameX(wall, 1);
                        int wallY = sprites[51].getFrameY(wall, 1);
                        byte wallW = sprites[51].frameBounds[wall * 4 + 2];
                        byte wallH = sprites[51].frameBounds[wall * 4 + 3];
                        if (posX >= wallX && posX <= wallX + wallW && 220 - posY >= wallY && 220 - posY <= wallY + wallH) {
                            boardHeights[bullet] = 0;
                            bulletActive[bullet] = false;
                        }
                    }
                    for (int ally = 0; ally < 2; ally++) {
                        // an ally's bullet does not hit the ally that fired it
                        if (ally != bullet - 1 && armorValues[ally] == 1) {
                            int frameIndex = enemyAngle[ally] * 16 / 360;
                            int boxX = (enemyX[ally] >> 12) + sprites[49].frameBounds[frameIndex * 4 + 0];
                            int boxY = (enemyY[ally] >> 12) + sprites[49].frameBounds[frameIndex * 4 + 1];
                            byte boxW = sprites[49].frameBounds[frameIndex * 4 + 2];
                            byte boxH = sprites[49].frameBounds[frameIndex * 4 + 3];
                            if (posX >= boxX && posX <= boxX + boxW && posY >= boxY && posY <= boxY + boxH) {
                                boardHeights[bullet] = 0;
                                bulletActive[bullet] = false;
                            }
                        }
                    }
                    // Ally bullets stop on the player's box but cause no damage there.
                    int playerFrame = state[4] * 16 / 360;
                    int playerX = (state[2] >> 12) + sprites[49].frameBounds[playerFrame * 4 + 0];
                    int playerY = (state[3] >> 12) + sprites[49].frameBounds[playerFrame * 4 + 1];
                    byte playerW = sprites[49].frameBounds[playerFrame * 4 + 2];
                    byte playerH = sprites[49].frameBounds[playerFrame * 4 + 3];
                    if (posX >= playerX && posX <= playerX + playerW && posY >= playerY && posY <= playerY + playerH) {
                        boardHeights[bullet] = 0;
                        bulletActive[bullet] = false;
                    }
                    if (bulletActive[bullet]) {
                        for (int bot = 0; bot < 4; bot++) {
                            if (bestScores[bot] == 1) {
                                int frameIndex = botAngle[bot] * 16 / 360;
                                int boxX = (botX[bot] >> 12) + sprites[49].frameBounds[frameIndex * 4 + 0];
                                int boxY = (botY[bot] >> 12) + sprites[49].frameBounds[frameIndex * 4 + 1];
                                byte boxW = sprites[49].frameBounds[frameIndex * 4 + 2];
                                byte boxH = sprites[49].frameBounds[frameIndex * 4 + 3];
                                if (posX >= boxX && posX <= boxX + boxW && posY >= boxY && posY <= boxY + boxH) {
                                    boardHeights[bullet] = 0;
                                    bulletActive[bullet] = false;
                                    // For ally and bot bullets, a hit or running out of range
                                    // bumps boardSteps and stamps the frame. A wall stop does
                                    // neither.
                                    boardSteps[bullet]++;
                                    bulletLastHitTime[bullet] = frameCount;
                                    botTimer[bot] -= 50;
                                    blinkCounters[3 + bot] = 3;
                                    if (botTimer[bot] <= 0) {
                                        bestScores[bot] = 0;
                                        if (botState[bot] != 2) {
                                            colorIds[botState[bot]] = 200;
                                        }
                                        if (bulletY[bot] != 2) {
                                            animFrames[bulletY[bot]] = 200;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (boardHeights[bullet] > 70) {
                        boardHeights[bullet] = 0;
                        bulletActive[bullet] = false;
                        boardSteps[bullet]++;
                        bulletLastHitTime[bullet] = frameCount;
                    }
                } else if (bullet > 2) {
                    boardHeights[bullet] += 7;
                    int angle = boardWidths[bullet] * 10 / 225 * 225 / 10;
                    int posX = boardOffsetX[bullet] + boardHeights[bullet] * fixedCos(angle) >> 12;
                    int posY = boardOffsetY[bullet] + boardHeights[bullet] * fixedCos(90 - angle) >> 12;
                    for (int wall = 1; wall <= 3; wall++) {
                        int wallX = sprites[51].getFrameX(wall, 1);
                        int wallY = sprites[51].getFrameY(wall, 1);
                        byte wallW = sprites[51].frameBounds[wall * 4 + 2];
                        byte wallH = sprites[51].frameBounds[wall * 4 + 3];
                        if (posX >= wallX && posX <= wallX + wallW && 220 - posY >= wallY && 220 - posY <= wallY + wallH) {
                            boardHeights[bullet] = 0;
                            bulletActive[bullet] = false;
                        }
                    }
                    if (bulletActive[bullet]) {
                        int playerFrame = state[4] * 16 / 360;
                        int playerX = (state[2] >> 12) + sprites[49].frameBounds[playerFrame * 4 + 0];
                        int playerY = (state[3] >> 12) + sprites[49].frameBounds[playerFrame * 4 + 1];
                        byte playerW = sprites[49].frameBounds[playerFrame * 4 + 2];
                        byte playerH = sprites[49].frameBounds[playerFrame * 4 + 3];
                        if (posX >= playerX && posX <= playerX + playerW && posY >= playerY && posY <= playerY + playerH) {
                            // A bot bullet costs the player 5 in mode 3 and 50 otherwise.
                            if (gameMode == 3) {
                                state[18] -= 5;
                            } else {
                                state[18] -= 50;
                            }
                            blinkCounters[0] = 3;
                            boardHeights[bullet] = 0;
                            bulletActive[bullet] = false;
                            boardSteps[bullet]++;
                            bulletLastHitTime[bullet] = frameCount;
                        }
                        for (int ally = 0; ally < 2; ally++) {
                            if (armorValues[ally] == 1) {
                                int frameIndex = enemyAngle[ally] * 16 / 360;
                                int boxX = (enemyX[ally] >> 12) + sprites[49].frameBounds[frameIndex * 4 + 0];
                                int boxY = (enemyY[ally] >> 12) + sprites[49].frameBounds[frameIndex * 4 + 1];
                                byte boxW = sprites[49].frameBounds[frameIndex * 4 + 2];
                                byte boxH = sprites[49].frameBounds[frameIndex * 4 + 3];
                                if (posX >= boxX && posX <= boxX + boxW && posY >= boxY && posY <= boxY + boxH) {
                                    boardHeights[bullet] = 0;
                                    bulletActive[bullet] = false;
                                    boardSteps[bullet]++;
                                    bulletLastHitTime[bullet] = frameCount;
                                    enemyHealth[ally] -= 50;
                                    blinkCounters[1 + ally] = 3;
                                    // A destroyed ally clears its links in both directions:
                                    // animFrames indexes bulletY and colorIds indexes botState.
                                    // Each is skipped when it holds 2, and the linked entry is set
                                    // to 200.
                                    if (enemyHealth[ally] <= 0) {
                                        armorValues[ally] = 0;
                                        if (animFrames[ally] != 2) {
                                            bulletY[animFrames[ally]] = 200;
                                        }
                                        if (colorIds[ally] != 2) {
                                            botState[colorIds[ally]] = 200;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (boardHeights[bullet] > 70) {
                        boardHeights[bullet] = 0;
                        bulletActive[bullet] = false;
                        boardSteps[bullet]++;
                        bulletLastHitTime[bullet] = frameCount;
                    }
                }
            }
        }
    }

    // ---- drawBullets: bullet rendering ----
    public static final void drawBullets(Graphics graphics) {
        for (int bullet = 0; bullet < 7; bullet++) {
            if (bulletActive[bullet]) {
                int angle = boardWidths[bullet] * 10 / 225 * 225 / 10;
                // Here the sum stays in fixed point and is shifted at the draw call, giving the
                // same pixel position as updateBullets.
                int posX = boardOffsetX[bullet] + boardHeights[bullet] * fixedCos(angle);
                int posY = boardOffsetY[bullet] + boardHeights[bullet] * fixedCos(90 - angle);
                int frameOffset = 0;
                int frameIndex = boardWidths[bullet] * 16 / 360;
                // The camera offsets state[7] and state[8] move the bullet into screen space, and
                // y is flipped against 220 as in the wall test.
                sprites[50].drawFrame(graphics, frameIndex, (posX >> 12) - state[7], 220 - (posY >> 12) - state[8], 0, 0, 0);
            }
        }
    }

    // ---- regenerateHealth: periodic health regeneration ----
    public static final void regenerateHealth() {
        // This runs once every 7 counted frames. Since frameCount stops while animating,
        // regeneration pauses too.
        if (frameCount - lastRegenTick > 6L) {
            lastRegenTick = frameCount;
            // The player, live bots and live allies each gain 25, capped at 100.
            state[18] += 25;
            if (state[18] > 100) {
                state[18] = 100;
            }
            for (int bot = 0; bot < 4; bot++) {
                if (bestScores[bot] != 0) {
                    botTimer[bot] += 25;
                    if (botTimer[bot] > 100) {
                        botTimer[bot] = 100;
                    }
                }
            }
            for (int ally = 0; ally < 2; ally++) {
                if (armorValues[ally] != 0) {
                    enemyHealth[ally] += 25;
                    if (enemyHealth[ally] > 100) {
                        enemyHealth[ally] = 100;
                    }
                }
            }
        }
    }

    // ---- runStage: dispatches stage lifecycle actions (0=init, 1=update, 2=draw, 3=teardown) ----
    public static final void runStage(int action) {
        if (action == 0) {
            finished = false;
            state = new int[15];
            startTime = 0L;
            int slotF = getSlotF();
            int slotE = getSlotE();
            int slotH = getSlotH(slotF);
            int slotG = getSlotG(slotE);
            sprites[11].initInstance(0, firstFilledSlotA(), slotH, slotG, slotF, slotE, true);
            sprites[11].setInstanceFrame(0, 0);
            sprites[11].setInstanceAnimation(0, 0, true);
            drawnFlag = false;
            hitPending = false;
            menuState = 156;
            sprites[2].charSpacing = 1;
            sprites[2].lineSpacing = 3;
            firstFrame = true;
            // difficulty must be 0, 1 or 2 unless mode 3 overrides it. Otherwise state[10] and
            // state[14] stay 0, giving no segments and a zero divisor in drawBackgroundLayers.
            if (difficulty == 0) {
                state[10] = 10;
                state[11] = 1;
                state[14] = 3;
                state[13] = 7;
            } else if (difficulty == 1) {
                state[10] = 15;
                state[11] = 1;
                state[14] = 3;
                state[13] = 6;
            } else if (difficulty == 2) {
                state[10] = 20;
                state[11] = 1;
                state[14] = 5;
                state[13] = 10;
            }
            if (gameMode == 3) {
                state[10] = 250;
                state[14] = 5;
                state[13] = 10;
                elapsedMillis = System.currentTimeMillis();
                deadlineMs = System.currentTimeMillis();
            }
            // Segment i sits at world y 600 + 250 * i. With 10 segments the end is 3100, the
            // player starts 50 above it at 3050, and the camera sits 150 above the player at 2900.
            state[12] = 600 + state[10] * 250;
            state[1] = state[12] - 50;
            // 88 is the horizontal centre also used by drawTimer4 for its centred graphics.
            state[0] = 88;
            state[6] = state[1] - 150;
            initObstacles();
            // This is allocated after the mode-3 override because drawLevelObjects reads one entry
            // per segment, up to state[10] - 1.
            highlightRows = new int[state[10]];
            randomizeLanes();
            handleSoftKey(0);
            introPending = true;
            screenGraphics = backBuffer;
            loopState = 4;
            return;
        }
        if (action == 1) {
            if (screenId2 == 7) {
                if (menuState != 157 && previousMenuState == 157) {
                    finished = true;
                    // firstFrame keeps the credits track from starting more than once, whichever
                    // of the two checks sees the finish first.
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
                if (menuState != 156 && introPending) {
                    menuState = 157;
                    introPending = false;
                }
            }
            if ((screenId2 == 9 || screenId2 == 10) && !animating) {
                switch (subState) {
                    case 0:
                        menuState = 0;
                        handleSoftKey(1);
                        setState2(0, true);
                        // Resetting elapsedMillis here sets the zero point for the mode-3 clock in
                        // drawTimer4.
                        elapsedMillis = System.currentTimeMillis();
                        break;
                    case 1:
                        updateGame2();
                        updateObstacles();
                        break;
                    default:
                        break;
                }
            }
            // frameCount is the clock for regeneration and bullet timestamps, so it holds still
            // while animating.
            if (!animating) {
                frameCount++;
            }
            updateScreen();
            return;
        }
        if (action == 2) {
            // Screen 17 skips the stage layers unless forceDraw is set; renderFrame2 runs in every
            // case.
            if (screenId2 != 17 || forceDraw) {
                screenGraphics = backBuffer;
                drawBackgroundLayers(screenGraphics);
                if (subState == 0) {
                    drawPlayer4(backBuffer);
                }
                drawLevelObjects(backBuffer);
                if (gameMode == 3) {
                    drawTimer4(backBuffer);
                }
                drawPendingText(backBuffer);
            }
            renderFrame2(backBuffer);
            return;
        }
        if (action == 3) {
            // Drops the per-stage arrays. state keeps its values until the next init replaces it.
            highlightRows = null;
            cellTimers = null;
            cellStates = null;
            cellCounts = null;
            cellPriorities = null;
            cellStartY = null;
            cellColors = null;
            cellEndX = null;
            birdIds = null;
            Sprite.releaseAll();
        }
    }

    // ---- drawBackgroundLayers: tiled background scrolled by the camera ----
    public static final void drawBackgroundLayers(Graphics graphics) {
        int cameraY = state[6];
        int segment = state[14];
        // The camera is snapped to a multiple of state[14], so the background moves in steps. With
        // camera 2900 and step 3, snappedY is 2898, 2898 % 160 is 18, and tiles draw at -18 and
        // 142.
        int segments = cameraY / segment;
        int snappedY = segments * segment;

        // Tiles are 160 tall and repeat until y reaches 220, so two or three tiles cover the
        // screen.
        int startY = (snappedY % 160) * -1;
        int y = startY;
        while (y < 220) {
            sprites[53].drawFrame(graphics, 0, 0, 0 + y, 0, 0, 0);
            y += 160;
        }

        // extra background layer, skipped in mode 3
        if (gameMode != 3) {
            sprites[57].drawFrame(graphics, 6, 0, -state[6] + 0, 0, 0, 0);
        }
    }

    // ---- drawLevelObjects: level objects, then per-segment rows with player and specials drawn in depth order ----
    public static final void drawLevelObjects(Graphics graphics) {
        int objectCount = levelData[3][0].length;
        int socketIndex = 0; int skyIndex = 0; int jewelIndex = 0;
        for (int object = 0; object < objectCount; object++) {
            switch (levelData[3][0][object]) {
            case 0:
                sprites[52].drawFrame(graphics, 3, levelData[3][1][object], 0 + (levelData[3][2][object] - state[6]), 0, 0, 0);
                break;
            case 1:
                sprites[52].drawFrame(graphics, 4, levelData[3][1][object], 0 + (levelData[3][2][object] - state[6]), 0, 0, 0);
                break;
            case 2:
                // Objects of types 2 and 3 share jewelIndex, so cellColors needs one entry per
                // object of either type. cellEndX counts only type 2 and birdIds only type 3.
                sprites[52].drawAnimation(graphics, cellEndX[socketIndex], levelData[3][1][object], 0 + (levelData[3][2][object] - state[6]), 0, 0, 0);
                sprites[52].updateAnimation(cellEndX[socketIndex], animating);
                sprites[17].drawAnimation(graphics, cellColors[jewelIndex], levelData[3][1][object], 0 + (levelData[3][2][object] - state[6]), 0, 0, 0);
                sprites[17].updateAnimation(cellColors[jewelIndex], animating);
                socketIndex++; jewelIndex++;
                break;
            case 3:
                sprites[52].drawAnimation(graphics, birdIds[skyIndex], levelData[3][1][object], 0 + (levelData[3][2][object] - state[6]), 0, 0, 0);
                sprites[52].updateAnimation(birdIds[skyIndex], animating);
                sprites[17].drawAnimation(graphics, cellColors[jewelIndex], levelData[3][1][object], 0 + (levelData[3][2][object] - state[6]), 0, 0, 0);
                sprites[17].updateAnimation(cellColors[jewelIndex], animating);
                skyIndex++; jewelIndex++;
                break;
            default:
                break;
            }
        }
        boolean anyVisible = false;
        for (int segment = 0; segment < state[10]; segment++) {
            int segTopY = 0 + (600 + 250 * segment - 85 - state[6]);
            int baseY = 0 + (600 + 250 * segment - state[6]);
            // A segment occupies the 85 pixels above its baseline and is drawn when any of that
            // band lies between 0 and 220.
            if (segTopY < 220 && baseY >= 0) {
                // Segments above the player are drawn before it. From the first segment at or
                // below the player, the player and specials are drawn first so the segment covers
                // them.
                if (600 + 250 * segment < state[1]) {
                    sprites[52].drawFrame(graphics, 0, 0, 0 + (600 + 250 * segment - state[6]), 0, 0, 0);
                    for (int lane = 0; lane < 4; lane++) {
                        // Lane x is 40 * lane + 14, giving 14, 54, 94 and 134.
                        sprites[52].drawFrame(graphics, 1, 15 * lane + 14 + lane * 25, 0 + (600 + 250 * segment - 59 - state[6]), 0, 0, 0);
                        if (highlightRows[segment] == lane) {
                            // Redrawing the highlighted lane with flash on alternate frames makes
                            // it blink. The flash is reset so later draws are unaffected.
                            sprites[52].setFlash((int) frameCount % 2);
                            sprites[52].drawFrame(graphics, 1, 15 * lane + 14 + lane * 25, 0 + (600 + 250 * segment - 59 - state[6]), 0, 0, 0);
                            sprites[52].setFlash(0);
                        }
                    }
                    // drawnFlag lets the player and specials be drawn only once per call, at the
                    // first visible segment.
                    if (!drawnFlag) {
                        // When the player is less than 115 below this baseline, specials are drawn
                        // over the player; further down, the player is drawn over them.
                        if (state[1] < 600 + 250 * segment + 115) {
                            drawPlayer4(graphics);
                            drawSpecials(graphics);
                        } else {
                            drawSpecials(graphics);
                            drawPlayer4(graphics);
                        }
                        drawnFlag = true;
                    }
                } else {
                    if (!drawnFlag) {
                        drawSpecials(graphics);
                        drawPlayer4(graphics);
                        drawnFlag = true;
                    }
                    sprites[52].drawFrame(graphics, 0, 0, 0 + (600 + 250 * segment - state[6]), 0, 0, 0);
                    for (int lane = 0; lane < 4; lane++) {
                        if (highlightRows[segment] != lane) {
                            sprites[52].drawFrame(graphics, 1, 15 * lane + lane * 25 + 14, 0 + (600 + 250 * segment - 59 - state[6]), 0, 0, 0);
                        } else {
                            sprites[52].drawFrame(graphics, 2, 15 * lane + lane * 25 + 14, 0 + (600 + 250 * segment - 59 - state[6]), 0, 0, 0);
                        }
                    }
                }
                anyVisible = true;
            }
        }
        // When no segment is on screen, the loop never draws the player and specials, so they are
        // drawn here.
        if (!anyVisible) {
            drawSpecials(graphics);
            drawPlayer4(graphics);
        }
        // Reset so the next call draws the player again.
        drawnFlag = false;
    }

    public static final void drawPlayer4(Graphics graphics) {
        sprites[11].drawInstance(graphics, 0, state[0], state[1] - state[6] + 0, 0, 0, 0);
        sprites[11].updateInstance(0, animating);
    }

    public static final void drawSpecials(Graphics graphics) {
        for (int item = 0; item < state[11]; item++) {
            sprites[54].drawAnimation(graphics, cellStartY[item], cellStates[item], cellCounts[item] - state[6] + 0, 0, 0, 0);
            sprites[54].updateAnimation(cellStartY[item], animating);
        }
    }

    // ---- drawTimer4: remaining time and remaining segment count in mode 3 ----
    public static final void drawTimer4(Graphics graphics) {
        if (screenId2 == 7) {
            elapsedMillis = deadlineMs;
        }
        if (!animating && subState == 1) {
            // The clock advances only while playing and not animating, so the shown time freezes
            // otherwise.
            deadlineMs = System.currentTimeMillis();
        }
        // passed counts whole segments between the first baseline and the player; for example, y
        // 3050 gives 9.
        int passed = (state[1] - 600) / 250;
        int digitIndex = 0;
        // The stage index advances every 22.5 seconds. Over the 180-second limit shown below, it
        // runs from 0 to 8, picking frames 27 to 35.
        int stage = (int) ((deadlineMs - elapsedMillis) / 22500L);
        sprites[17].drawFrame(graphics, 37, 88, 200, 0, 0, 0);
        sprites[17].drawFrame(graphics, 27 + stage, 74, 226, 0, 0, 0);
        sprites[2].drawString(graphics, formatTime((int) (180000L - (deadlineMs - elapsedMillis))), 93, 198, 1);
        int[] digits = new int[10];
        int remaining = state[10] - passed - 1;
        int count = 0;
        int halfWidth = 0;
        int offset = 0;
        // split the remaining count into digits, lowest first
        while (remaining > 0) {
            digits[count] = remaining % 10;
            remaining /= 10;
            int total;
            halfWidth = (total = halfWidth + sprites[17].getFrameWidth(83 + digits[count])) / 2;
            count++;
        }
        int x = 88 - halfWidth;
        // Digits are stored lowest first, so they are read back to front and drawn left to right
        // from 88 minus halfWidth.
        for (int digit = count - 1; digit >= 0; digit--) {
            sprites[17].drawFrame(graphics, 83 + digits[digit], x + offset, 24, 0, 0, 0);
            offset += sprites[17].getFrameWidth(83 + digits[digit]);
        }
    }
}
