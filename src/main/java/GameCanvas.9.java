import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    static int tempValue;
    static int tempValueAlt;
    public static Graphics currentGraphics;
    public static int spareCounter;
    public static boolean pendingFlag;
    static int[][] gridData;
    public static long timestamp;
    public static int stateIndex;
    public static int pendingValue;
    public static int[] intBuffer;
    public static int secondaryIndex;
    public static int tertiaryIndex;
    public static int auxIndex;
    public static int extraIndex;
    static int[] auxArray;
    static int[] auxArraySecond;
    static boolean optionFlag;
    static boolean optionFlagSecond;
    static boolean optionFlagThird;
    public static final int[][] lookupTable;
    public static boolean stageFlag;
    public static boolean facingRight;
    public static boolean activeFlag;
    public static boolean secondaryActive;
    public static long elapsedTime;
    static int[][] actorData;
    static int[][] swingData;
    public static byte[][] tileMap;
    public static AnimatedSprite[] sprites;
    public static byte[][][] maps;
    public static int[][][] objectTables;
    public static int gameMode;
    public static boolean triggered;
    public static byte difficulty;
    public static int screenState;
    public static boolean paused;
    public static boolean firstTrigger;
    public static long triggerTick;
    public static int phase;
    public static long resetTime;
    public static long startTime;
    public static boolean awaitingInput;
    public static int lastInput;
    public static int currentInput;
    public static long tickCount;
    public static int eventCount;
    public static Graphics bufferGraphics;
    public static boolean forceRedraw;
    public static int[] vars;

    // action: 0 = init, 1 = update, 2 = paint, 3 = release
    public static final void handleGameScreen(int action) {
        if (action == 0) {
            triggered = false;
            resetTime = 0L;
            // Sized so the object slots end exactly at the last element: 51 + 140 + 20 = 211. This
            // caps a level at 20 objects.
            vars = new int[211];
            // Allows at most 6 actors of types 1 and 12 together and 4 swings of type 9. One more
            // throws ArrayIndexOutOfBoundsException in initObject.
            actorData = new int[6][9];
            swingData = new int[4][10];
            firstTrigger = true;
            currentGraphics = bufferGraphics;
            // vars[23] is the next free animation instance. Instances 0 to 3 go to the player,
            // effect, landmark and held item set up below.
            vars[23] = 4;
            vars[24] = 0;
            vars[25] = 0;
            int width = getStartWidth();
            int height = getStartHeight();
            int x = centerX(width);
            int y = centerY(height);
            sprites[12].createInstance(0, getPlayerSpriteId(), x, y, width, height, false);
            sprites[12].setInstanceFrame(0, 0);
            sprites[12].setAnimation(0, 15, true);
            sprites[17].setAnimation(1, 5, true);
            sprites[45].setAnimation(2, 8, true);
            sprites[39].setAnimation(3, 0, false);
            vars[50] = 0;
            vars[39] = 1;
            stageFlag = false;
            vars[5] = 0;
            vars[6] = 220;
            vars[10] = 19;
            vars[0] = 30;
            vars[1] = 45;
            vars[38] = 300;
            resetInput();
            activeFlag = false;
            secondaryActive = false;
            setPhase(0);
            vars[21] = 0;
            loadTileMap();
            loadObjects();
            setRange(2, -1);
            // Masking the sign bit keeps the remainder in 0..2. nextInt can be negative, and %
            // would then give a negative palette index.
            vars[45] = (random.nextInt() & 0x7fffffff) % 3 + 0;
            lastInput = 152;
            awaitingInput = true;
            if (gameMode == 3) {
                elapsedTime = 0L;
                vars[47] = 22;
            } else if (difficulty == 0) {
                vars[47] = 22;
            } else if (difficulty == 1) {
                vars[47] = 28;
            } else {
                vars[47] = 32;
            }
            eventCount = 0;
        }
        if (action == 1) {
            if (screenState == 7) {
                // Counts 153 only on the tick it first appears. The check below covers triggered
                // being set elsewhere, and firstTrigger keeps the sound and triggerTick to a
                // single time.
                if (lastInput != 153 && currentInput == 153) {
                    triggered = true;
                    if (firstTrigger) {
                        playSound(13, 0);
                        triggerTick = tickCount;
                        firstTrigger = false;
                    }
                }
                if (triggered && firstTrigger) {
                    playSound(13, 0);
                    triggerTick = tickCount;
                    firstTrigger = false;
                }
                // Once lastInput leaves its initial 152, it is forced to 153 a single time, so a
                // 153 already held then is not read as a new press.
                if (lastInput != 152 && awaitingInput) {
                    lastInput = 153;
                    awaitingInput = false;
                }
                tickCount += 1L;
            }
            // Gameplay advances only on screens 9, 10 and 16, and not while paused. vars[9] below
            // still counts every update.
            if ((screenState == 9 || screenState == 10 || screenState == 16) && !paused) {
                switch (phase) {
                    case 0:
                        lastInput = 0;
                        setPhase(1);
                        startTime = System.currentTimeMillis();
                        startRun(0);
                        break;
                    case 1:
                        if (gameMode != 3) {
                            moveRival();
                        } else {
                            // Mode 3 has no rival. Its on-screen clock is wall time since phase 1
                            // began.
                            elapsedTime = System.currentTimeMillis() - startTime;
                        }
                        updateObjectActivation();
                        updatePlayer();
                        updateCamera();
                        break;
                    case 2:
                        if (gameMode != 3) {
                            updateObjectActivation();
                            if (gameMode != 3) {
                                moveRival();
                                // vars[49] steps the ending. Step 0 pans the camera left 7 pixels
                                // a tick until the rival is right of the view centre. Step 1 pans
                                // right until camera x reaches 1132, then finishes the run once.
                                if (vars[49] == 0) {
                                    if (vars[38] / 10 - (vars[5] + 88) > 0) {
                                        vars[49]++;
                                        break;
                                    }
                                    vars[5] -= 7;
                                    break;
                                }
                                if (vars[49] == 1) {
                                    if (vars[5] < 1132) {
                                        vars[5] += 7;
                                        break;
                                    }
                                    finishRun(true);
                                    vars[49]++;
                                }
                            }
                        }
                        break;
                    case 3:
                        if (gameMode != 3) {
                            moveRival();
                            if (vars[49] == 0 && vars[50] == 1) {
                                // The camera follows the rival right 7 pixels a tick while the
                                // rival is at or past the view centre and camera x is below 1132.
                                // Otherwise it moves to phase 296, where only the rival and the
                                // objects keep updating.
                                if (vars[38] / 10 - (vars[5] + 88) >= 0 && vars[5] < 1132) {
                                    vars[5] += 7;
                                } else {
                                    vars[49]++;
                                    setPhase(296);
                                }
                            }
                        }
                        updateObjectActivation();
                        break;
                    case 296:
                        if (gameMode != 3) {
                            moveRival();
                        }
                        updateObjectActivation();
                        break;
                    default:
                        break;
                }
                tickCount += 1L;
            }
            updateTimers();
            vars[9]++;
        }
        if (action == 2) {
            // Screen 17 keeps the last frame unless forceRedraw is set. The buffer is flushed
            // either way.
            if (screenState != 17 || forceRedraw) {
                currentGraphics = bufferGraphics;
                // The clip is reset to the full 176 by 220 screen. Draw order sets layering: sky
                // first, then overlays, HUD and effect last.
                bufferGraphics.setClip(0, 0, 176, 220);
                currentGraphics = bufferGraphics;
                drawSky(currentGraphics);
                drawBackground(currentGraphics);
                drawScenery(currentGraphics);
                // Screen y is vars[6] minus world y throughout, so world y counts upward from the
                // bottom of the 220-pixel screen.
                drawTileMap(currentGraphics, vars[5], vars[6]);
                drawLandmark(currentGraphics);
                drawObjects(bufferGraphics);
                if (gameMode == 3) {
                    sprites[17].drawFrame(bufferGraphics, 37, 88, 208, 0, 0, 0);
                    sprites[2].drawString(bufferGraphics, formatTime((int) elapsedTime), 93, 206, 1);
                } else {
                    // Rival x is stored in tenths of a pixel, hence the /10.
                    sprites[45].drawFrame(bufferGraphics, 17, vars[38] / 10 - vars[5], vars[6] - 185, 0, 0, 0);
                }
                drawHeldItem(bufferGraphics);
                sprites[12].drawAnimationExtended(bufferGraphics, 0, vars[0] - vars[5], vars[6] - vars[1] + 0, vars[2], 0, 0);
                sprites[12].advanceAnimationExtended(0, paused);
                drawObjectOverlays(bufferGraphics);
                drawHud(bufferGraphics);
                drawPlayerEffect(bufferGraphics);
            }
            flushScreen(bufferGraphics);
        }
        if (action == 3) {
            // After release, actions 1 and 2 throw NullPointerException until action 0 runs again.
            vars = null;
            actorData = (int[][]) null;
            swingData = (int[][]) null;
            AnimatedSprite.releaseAll();
        }
    }

    public static final void drawHeldItem(Graphics graphics) {
        if (vars[8] == 10) {
            // Drawn 22 pixels to the facing side, only while vars[8] is 10.
            int offset = facingRight ? 22 : -22;
            sprites[39].drawAnimation(graphics, 3, vars[0] + offset - vars[5], vars[6] - (vars[1] - 80), 0, 0, 0);
            sprites[39].advanceAnimation(3, paused);
        }
    }

    public static final void drawPlayerEffect(Graphics graphics) {
        if (vars[42] != 0) {
            // Every effect draws the same instance, and setPlayerEffect picks its animation.
            // Effect 0, or any value outside 1 to 4, draws nothing.
            switch (vars[42]) {
                case 1:
                    {
                        sprites[17].drawAnimation(graphics, 1, vars[0] - vars[5], vars[6] - (vars[1] + 41), 0, 0, 0);
                        sprites[17].advanceAnimation(1, paused);
                        return;
                    }
                case 2:
                    {
                        sprites[17].drawAnimation(graphics, 1, vars[0] - vars[5], vars[6] - (vars[1] + 41), 0, 0, 0);
                        sprites[17].advanceAnimation(1, paused);
                        return;
                    }
                case 3:
                    {
                        sprites[17].drawAnimation(graphics, 1, vars[0] - vars[5], vars[6] - (vars[1] + 41), 0, 0, 0);
                        sprites[17].advanceAnimation(1, paused);
                        return;
                    }
                case 4:
                    {
                        sprites[17].drawAnimation(graphics, 1, vars[0] - vars[5], vars[6] - (vars[1] + 41), 0, 0, 0);
                        sprites[17].advanceAnimation(1, paused);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    public static final void setPlayerEffect(int effect) {
        // Values other than 1 to 4 are stored but leave the animation unchanged.
        vars[42] = effect;
        if (vars[42] != 0) {
            switch (vars[42]) {
                case 1:
                    sprites[17].setAnimation(1, 5, true);
                    return;
                case 2:
                    sprites[17].setAnimation(1, 3, true);
                    return;
                case 3:
                    sprites[17].setAnimation(1, 4, true);
                    return;
                case 4:
                    sprites[17].setAnimation(1, 1, true);
                    break;
                default:
                    break;
            }
        }
    }

    public static final void drawLandmark(Graphics graphics) {
        // The landmark at x 348 is drawn while camera x is between 172 and 427.
        if (348 <= vars[5] + 176 && 427 >= vars[5]) {
            sprites[45].drawAnimation(graphics, 2, 348 - vars[5], vars[6] - 156 + 0, 0, 0, 0);
            sprites[45].advanceAnimation(2, paused);
        }
    }

    // Map header: tile width, tile height, columns, rows
    public static final void loadTileMap() {
        tileMap = maps[0];
        vars[15] = tileMap[0][0];
        vars[16] = tileMap[0][1];
        vars[17] = tileMap[0][2];
        vars[18] = tileMap[0][3];
        // The subtraction binds before the shift, so this is (240 - tile width * columns) / 2. For
        // 16-pixel tiles and 10 columns it gives 40.
        vars[19] = 240 - vars[15] * vars[17] >> 1;
        vars[20] = 0;
    }

    public static final void drawTileMap(Graphics graphics, int scrollX, int scrollY) {
        int offsetX;
        // The first visible column is shifted left by the part already scrolled past. Example:
        // scrollX 37 with 16-pixel tiles draws column 2 from x -5.
        int startX = (offsetX = scrollX % vars[15]) * -1;
        int firstColumn;
        int lastColumn = (firstColumn = scrollX / vars[15]) + 176 / vars[15];
        // Adds one more column whenever a tile is no wider than the 176-pixel view, so the column
        // cut at the right edge by the scroll offset is still drawn.
        if (176 / vars[15] != 0) {
            lastColumn++;
        }
        for (int row = 0; row < vars[18]; row++) {
            for (int column = firstColumn; column < vars[17] && column <= lastColumn; column++) {
                byte tile;
                // Tile bytes follow the four header bytes, row by row. A value of -1 marks an
                // empty cell.
                if ((tile = tileMap[0][4 + row * vars[17] + column]) != -1) {
                    int frame = tile & 0x7f;
                    // High bit marks a mirrored tile
                    int transform = (tile & 0x80) == 0 ? 0 : 1;
                    sprites[44].drawFrameTransformed(graphics, frame, (column - firstColumn) * vars[15] + startX, row * vars[16] + 28, transform);
                }
            }
        }
    }

    // Object slots in vars from 51: +0 state, +20 type, +40 x, +60 y, +80 width, +120 data index, +140 activation range
    public static final void loadObjects() {
        // Each object field is 20 entries apart. With more than 20 objects, one field would
        // overwrite the slots of the next field.
        vars[22] = objectTables[2][0].length;
        for (int index = 0; index < vars[22]; index++) {
            vars[51 + index + 0] = 0;
            vars[51 + index + 20] = objectTables[2][0][index];
            vars[51 + index + 40] = objectTables[2][1][index];
            vars[51 + index + 60] = objectTables[2][2][index];
            // Table row 3 goes to the +100 slot and row 4 to the +80 width slot, so the table rows
            // are not in slot order.
            vars[51 + index + 100] = objectTables[2][3][index];
            vars[51 + index + 80] = objectTables[2][4][index];
            vars[51 + index + 140] = objectTables[2][5][index];
            initObject(index);
        }
        vars[130] = 45;
        vars[129] = 33;
    }

    public static final void initObject(int index) {
        switch (vars[51 + index + 20]) {
            case 1:
                vars[51 + index + 120] = vars[24];
                actorData[vars[24]][0] = vars[23]++;
                actorData[vars[24]][1] = 1;
                actorData[vars[24]][2] = 15;
                actorData[vars[24]][8] = vars[51 + index + 60];
                sprites[10].setAnimation(actorData[vars[24]][0], 23, true);
                vars[24]++;
                return;
            case 3:
                vars[35] = vars[23]++;
                sprites[45].setAnimation(vars[35], 2, true);
                return;
            case 4:
                vars[34] = index;
                vars[37] = vars[23]++;
                sprites[45].setAnimation(vars[37], 5, true);
                return;
            case 6:
                vars[30] = index;
                vars[27] = 0;
                return;
            case 7:
                vars[26] = 125;
                vars[33] = index;
                // The chain end sits 90 pixels from the anchor. With sin in 12-bit fixed point,
                // angle 125 gives an x offset of about 73.
                vars[43] = vars[51 + index + 40] + (90 * sin(vars[26]) >> 12);
                break;
            case 9:
                vars[51 + index + 120] = vars[25];
                swingData[vars[25]][1] = 0;
                swingData[vars[25]][4] = 0;
                // Consecutive swings cycle through palettes 0, 1 and 2, starting from the random
                // value set at init.
                swingData[vars[25]][9] = vars[45]++ % 3;
                // A swing starts at -60 degrees. The pivot sits 84 above the seat, the same length
                // used when the seat position is recomputed.
                swingData[vars[25]][5] = -60;
                swingData[vars[25]][6] = vars[51 + index + 60] + 84;
                swingData[vars[25]][7] = vars[51 + index + 40];
                swingData[vars[25]][2] = vars[51 + index + 60];
                swingData[vars[25]][3] = vars[51 + index + 40];
                swingData[vars[25]][0] = vars[23]++;
                sprites[10].setAnimation(swingData[vars[25]][0], 10, true);
                vars[25]++;
                return;
            case 11:
                vars[32] = index;
                vars[40] = vars[51 + index + 40];
                return;
            case 12:
                vars[51 + index + 120] = vars[24];
                actorData[vars[24]][0] = vars[23]++;
                sprites[8].setAnimation(actorData[vars[24]][0], 0, true);
                actorData[vars[24]][7] = 0;
                actorData[vars[24]][5] = vars[51 + index + 40];
                actorData[vars[24]][6] = vars[51 + index + 60];
                // Type 12 takes two animation instances: one for the actor and one for its item at
                // fields 5 and 6.
                actorData[vars[24]][4] = vars[23]++;
                sprites[45].setAnimation(actorData[vars[24]][4], 7, true);
                vars[24]++;
                return;
            default:
                break;
        }
    }

    public static final void drawObjects(Graphics graphics) {
        for (int index = 0; index < vars[22]; index++) {
            drawObject(graphics, index);
        }
    }

    public static final void drawObjectOverlays(Graphics graphics) {
        for (int index = 0; index < vars[22]; index++) {
            if (vars[51 + index + 20] == 9) {
                drawSwing(graphics, index, false);
            } else {
                if (vars[51 + index + 20] == 7
                        && Math.abs(vars[51 + index + 40] - (vars[5] + 88)) < 176 + vars[51 + index + 80] >> 1) {
                    int endX = vars[51 + index + 40] + (90 * sin(vars[26]) >> 12) - vars[5];
                    int endY = vars[6] + (90 * sin(90 - vars[26]) >> 12) - vars[51 + index + 60];
                    graphics.setColor(0);
                    drawChain(graphics, vars[51 + index + 40] - vars[5] - 2, vars[6] - vars[51 + index + 60] + 12 + 0, endX, endY + 0);
                    sprites[45].drawFrame(graphics, 21, vars[51 + index + 40] - vars[5], vars[6] - vars[51 + index + 60] + 0, 0, 0, 0);
                }
            }
        }
    }

    // front selects the pass: the anchor and the nearer half of the swing, or the farther half
    public static final void drawSwing(Graphics graphics, int index, boolean front) {
        int slot = vars[51 + index + 120];
        if (front) {
            sprites[10].drawAnimation(graphics, swingData[slot][0], vars[51 + index + 40] - vars[5], vars[6] - vars[51 + index + 60] + 0, 0, 0, 0);
            sprites[10].advanceAnimation(swingData[slot][0], paused);
        }
        // The seat is drawn in only one of the two passes. Angles up to 5 draw before the player
        // sprite, and angles above 5 draw after it, over the player.
        if (front && swingData[slot][5] <= 5 || !front && swingData[slot][5] > 5) {
            swingData[slot][2] = swingData[slot][6] - (84 * sin(swingData[slot][5]) >> 12);
            // Seat x drifts left 1 pixel per 10 degrees: -60 gives +6 and 30 gives -3.
            swingData[slot][3] = swingData[slot][7] - 1 * (swingData[slot][5] / 10);
            // Seat frame 0 to 3 by angle band: below -20, -20 to -1, 0 to 19, and 20 up.
            if (swingData[slot][5] >= 20) {
                swingData[slot][4] = 3;
            } else if (swingData[slot][5] >= 0) {
                swingData[slot][4] = 2;
            } else if (swingData[slot][5] >= -20) {
                swingData[slot][4] = 1;
            } else {
                swingData[slot][4] = 0;
            }
            sprites[46].setPalette(swingData[slot][9]);
            sprites[46].drawFrame(graphics, swingData[slot][4], swingData[slot][3] - vars[5], vars[6] - swingData[slot][2] + 0, 0, 0, 0);
            // Between -20 and 0, frame + 4 is also drawn at height 45 minus a tenth of the angle.
            if (swingData[slot][5] <= 0 && swingData[slot][5] >= -20) {
                sprites[46].drawFrame(graphics, swingData[slot][4] + 4, swingData[slot][3] - vars[5], vars[6] - (45 - swingData[slot][5] / 10) + 0, 0, 0, 0);
            }
            // The rope is skipped once either end is left of the screen edge. The two lines one
            // pixel apart give a 2-pixel rope.
            if (swingData[slot][7] - vars[5] >= 0 && swingData[slot][3] - vars[5] >= 0) {
                graphics.setColor(0);
                graphics.drawLine(swingData[slot][7] - vars[5] - 1, vars[6] - swingData[slot][6] + 0, swingData[slot][3] - vars[5] - 1,
                        vars[6] - swingData[slot][2] + 0);
                graphics.drawLine(swingData[slot][7] - vars[5], vars[6] - swingData[slot][6] + 0, swingData[slot][3] - vars[5], vars[6] - swingData[slot][2] + 0);
            }
        }
    }

    public static final void drawObject(Graphics graphics, int index) {
        int slot = vars[51 + index + 120];
        // This is the distance from the view centre. The view is 176 pixels wide, so its centre is
        // the camera x in vars[5] plus 88.
        int distanceX = vars[51 + index + 40] - (vars[5] + 88);
        switch (vars[51 + index + 20]) {
            case 1:
                {
                    // The shift binds after the addition, so the bound is (176 + width) / 2. An
                    // object is drawn while within half the view plus half its width of the
                    // centre: width 32 gives 104.
                    if (Math.abs(vars[51 + index + 40] - (vars[5] + 88)) < 176 + vars[51 + index + 80] >> 1) {
                        if (actorData[slot][3] != 2 && actorData[slot][3] != 3) {
                            sprites[10].drawAnimation(graphics, actorData[slot][0], vars[51 + index + 40] - vars[5], vars[6] - vars[51 + index + 60] + 0,
                                    actorData[slot][3], 0, 0);
                            sprites[10].advanceAnimation(actorData[slot][0], paused);
                            return;
                        }
                        sprites[10].drawAnimation(graphics, actorData[slot][0], vars[51 + index + 40] - vars[5], vars[6] - vars[51 + index + 60] + 0, 0, 0, 0);
                        sprites[10].advanceAnimation(actorData[slot][0], paused);
                        return;
                    }
                    break;
                }
            case 3:
                if (Math.abs(distanceX) < 176 + vars[51 + index + 80] >> 1) {
                    sprites[45].drawAnimation(graphics, vars[35], vars[51 + index + 40] - vars[5], vars[6] - vars[51 + index + 60] + 0, 0, 0, 0);
                    sprites[45].advanceAnimation(vars[35], paused);
                    return;
                }
                break;
            case 4:
                if (Math.abs(distanceX) < 176 + vars[51 + index + 80] >> 1) {
                    sprites[45].drawAnimation(graphics, vars[37], vars[51 + index + 40] - vars[5], vars[6] - vars[51 + index + 60] + 0, 0, 0, 0);
                    sprites[45].advanceAnimation(vars[37], paused);
                    return;
                }
                break;
            case 6:
                {
                    // Steps one frame every 15 units over a 180 cycle, giving frames 0 to 11.
                    // vars[27] of 60 gives 67 / 15 = 4.
                    int frame = 0 + (vars[27] + 7) % 180 / 15;
                    if (Math.abs(distanceX) < 176 + vars[51 + index + 80] >> 1) {
                        sprites[45].drawFrame(graphics, frame, vars[51 + index + 40] - vars[5] + 0, vars[6] - vars[51 + index + 60] + 0, 0, 0, 0);
                        return;
                    }
                    break;
                }
            case 9:
                if (Math.abs(distanceX) < 176 + vars[51 + index + 80] >> 1) {
                    drawSwing(graphics, index, true);
                }
                break;
            case 11:
                if (Math.abs(distanceX) < 176 + vars[51 + index + 80] >> 1) {
                    sprites[45].drawFrame(graphics, 28, vars[51 + index + 40] - vars[5], vars[6] - vars[51 + index + 60] + 0, 0, 0, 0);
                    return;
                }
                break;
            case 12:
                {
                    if (vars[51 + index + 20] == 12 && Math.abs(actorData[slot][5] - (vars[5] + 88)) < 176 + vars[51 + index + 80] >> 1) {
                        sprites[45].drawFrame(graphics, 29, actorData[slot][5] - vars[5], vars[6] - actorData[slot][6] + 0, 0, 0, 0);
                    }
                    if (Math.abs(vars[51 + index + 40] - (vars[5] + 88)) < 176 + vars[51 + index + 80] >> 1) {
                        sprites[8].drawAnimation(graphics, actorData[slot][0], vars[51 + index + 40] - vars[5], vars[6] - vars[51 + index + 60] + 0, 0, 0, 0);
                        sprites[8].advanceAnimation(actorData[slot][0], paused);
                    }
                    if (vars[51 + index + 20] == 12 && Math.abs(actorData[slot][5] - (vars[5] + 88)) < 176 + vars[51 + index + 80] >> 1) {
                        sprites[45].drawAnimation(graphics, actorData[slot][4], actorData[slot][5] - vars[5], vars[6] - actorData[slot][6] + 0, 0, 0, 0);
                        sprites[45].advanceAnimation(actorData[slot][4], paused);
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    // Draws chain links from (x1, y1) towards (x2, y2) along the angle in vars[26], 12-bit fixed point
    public static final void drawChain(Graphics graphics, int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int angle = vars[26] - 360;
        // Nothing is drawn when both ends coincide.
        if (dx == 0 && dy == 0) {
            return;
        }
        int stepX = 4 * sin(angle);
        int stepY = 4 * sin(90 - angle);
        // Counts 4-pixel steps along the longer axis. With dx 40 and stepX 16384, 40 * 4096 /
        // 16384 = 10, so 11 links are drawn, then the end piece.
        int steps = Math.abs(dx) > Math.abs(dy) ? (dx << 12) / stepX : (dy << 12) / stepY;
        // This is (x1 - 2) << 12. Link positions stay in 12-bit fixed point and start 2 pixels up
        // and left of the anchor.
        int posX = x1 - 2 << 12;
        int posY = y1 - 2 << 12;
        for (int step = steps; step >= 0; step--) {
            sprites[45].drawFrame(graphics, 22, posX >> 12, posY >> 12, 0, 0, 0);
            posX += stepX;
            posY += stepY;
        }
        sprites[45].drawFrame(graphics, 23, posX >> 12, posY >> 12, 0, 0, 0);
    }

    public static final void moveRival() {
        // vars[38] is the rival's x in tenths of a pixel and advances vars[47] per tick until it
        // reaches pixel 1272. From 300, that takes 565 ticks at 22 per tick or 389 at 32.
        if (1272 > vars[38] / 10) {
            vars[38] += vars[47];
            return;
        }
        // Past the end, phase 3 is entered only outside phase 2 and while vars[8] is neither 7 nor
        // 10. Setting vars[50] to 1 is what lets phase 3 scroll the camera.
        if (phase != 2 && vars[8] != 7 && vars[8] != 10) {
            setPhase(3);
            vars[50] = 1;
        }
    }

    // Objects become active near the player and inactive once far from both player and view
    public static final void updateObjectActivation() {
        for (int index = 0; index < vars[22]; index++) {
            if (vars[51 + index + 0] != 2) {
                if (vars[51 + index + 0] != 0) {
                    updateObject(index);
                    // Deactivates only when the object is outside its activation range from the
                    // player and more than width + 88 from the view centre. State 2 is never
                    // updated or reactivated.
                    if (Math.abs(vars[51 + index + 40] - vars[0]) > vars[51 + index + 140]
                            && Math.abs(vars[51 + index + 40] - (vars[5] + 88)) > vars[51 + index + 80] + 88) {
                        vars[51 + index + 0] = 0;
                    }
                } else {
                    if (Math.abs(vars[51 + index + 40] - vars[0]) <= vars[51 + index + 140]) {
                        vars[51 + index + 0] = 1;
                    }
                }
            }
        }
    }
}
