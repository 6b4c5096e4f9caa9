import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Random random = new Random();
    public static Sprite sprites[];
    public static boolean animating;
    public static boolean gameOver2;
    public static int subState;
    public static byte difficulty;
    static boolean hitPending; 
    static int phase;
    static int frame;
    public static Graphics screenGraphics;
    public static int screenId2;
    public static int menuState;
    public static int previousMenuState;  
    public static long pauseTime;
    public static boolean introPending;
    public static boolean finished;
    public static boolean forceDraw;
    public static boolean firstFrame;
    public static int loopState;
    public static long frameCount;
    public static long creditsTime;
    public static int gameMode;
    public static Graphics backBuffer;
 
    public static int elapsedSeconds;
    public static long elapsedMillis;
    public static long startTime;
    public static long deadlineMs;

    static int valueTable[];
    public static boolean optionFlag;
    static int valueGrid[][];
    public static boolean enabledFlag;
    public static int currentIndex;
    public static int currentCount;
    static int tileGrid[][];
    static int layerGrid[][];
    public static final int constantTable[];
    public static int slotIds[];
    public static int slotX[];
    public static int slotY[];
    public static int slotTypes[];
    public static boolean slotVisible[];
    public static boolean slotActive[];
    public static int slotGrid[][];
    public static int slotFrames[];
    public static int slotTimers[];
    public static int slotValues[];
    public static boolean slotsChanged;
    public static int slotCounts[];
    public static int slotStates[];
    public static int slotOffsets[];
    public static int slotOrder[];
    public static int slotLimits[];
    public static int cellTimers[];
    public static int cellStates[];
    public static int cellCounts[];
    public static int cellPriorities[];
    public static int birdIds[];
    public static int cellColors[];
    public static int highlightRows[];
    public static int levelData[][][];

    public static int state[];
    public static int keyState;

    public static final void updateGame2()
    {
        if(gameMode == 3)
        {
            // This is the same rows-ahead count as in advanceScroll2. For example, 20 rows with
            // state[1]=1600 gives 20-4-1=15.
            elapsedSeconds = state[10] - (state[1] - 600) / 250 - 1;
            if(deadlineMs - elapsedMillis >= 180000L)
                handleSoftKey(296);
        }
        // Mode 3 never ends at the top. y wraps to state[12]-50, the camera follows, and the lane
        // gaps are rerolled. Other modes end here.
        if(state[1] <= 150)
            if(gameMode != 3)
            {
                setState2(6, true);
                handleSoftKey(2);
                enterSpecialState(true);
                return;
            } else
            {
                state[1] = state[12] - 50;
                state[6] = state[1] - 150;
                randomizeLanes();
            }
        // In state 5 nothing moves or collides, and handleSoftKey(296) is called every frame
        // below.
        if(state[9] != 5)
        {
            state[1] -= state[14];
            checkCollisions2();
            checkTriggers();
        }
        switch(state[9])
        {
        case 0: // '\0'
            // The left mask is tested before the right one, so with both held the left move wins.
            if((keyState & 0x8010) != 0)
                setState2(1, true);
            else
            if((keyState & 0x10040) != 0)
                setState2(2, true);
            break;

        case 1: // '\001'
            if((keyState & 0x8010) != 0)
            {
                // A step is taken only if the result stays inside 8..168. It is not clamped, so
                // near an edge the step is skipped entirely, for example x=10 with step 4.
                if(state[0] - state[13] > 7)
                    state[0] -= state[13];
            } else
            if((keyState & 0x10040) != 0)
                setState2(2, true);
            else
                setState2(0, true);
            break;
        case 2: // '\002'
            if((keyState & 0x10040) != 0)
            {
                if(state[0] + state[13] < 169)
                    state[0] += state[13];
            } else
            if((keyState & 0x8010) != 0)
                setState2(1, true);
            else
                setState2(0, true);
            break;

        case 5: // '\005'
            handleSoftKey(296);
            break;
        }
        updateCameraY();
    }

    public static final void updateCameraY()
    {
        state[6] = state[1] - 150;
    }

    public static final void setState2(int playerState, boolean flag)
    {
        // State 7 is never recorded as the previous state, so state[8] keeps whatever came before
        // it.
        if(state[9] != 7)
            state[8] = state[9];
        state[9] = playerState;
        if(flag)
            setPlayerFrame(playerState);
    }

    public static final void setPlayerFrame(int playerState)
    {
        boolean flag = true;
        switch(playerState)
        {
        case 0: // '\0'
            state[3] = 2;
            flag = true;
            break;

        case 1: // '\001'
            state[3] = 26;
            flag = true;
            break;

        case 2: // '\002'
            state[3] = 23;
            flag = true;
            break;
        case 5: // '\005'
            // hitPending is consumed here, so only the first entry into state 5 after a trigger
            // uses frame 43.
            if(hitPending)
            {
                state[3] = 43;
                hitPending = false;
            } else
            {
                state[3] = 42;
            }
            // The state-5 animation is started with the flag false, while the others pass true.
            flag = false;
            break;

        case 6: // '\006'
            state[3] = 24;
            flag = true;
            break;
        }
        // state[4] caches the applied animation, so calling again with the same state does not
        // restart it.
        if(state[4] != state[3])
        {
            sprites[11].setAnimation(0, state[3], flag);
            state[4] = state[3];
        }
    }

    public static final void updateObstacles()
    {
        for(int i = 0; i < state[11]; i++)
            switch(cellTimers[i])
            {
            case 2: // '\002'
                cellStates[i] -= 2;
                if(cellStates[i] < 40)
                    setObstacleState(i, 3, true);
                break;

            case 3: // '\003'
                cellStates[i] += 2;
                if(cellStates[i] > 136)
                    setObstacleState(i, 2, true);
                break;
            }
    }

    public static final void setObstacleState(int i, int j, boolean flag)
    {
        cellTimers[i] = j;
        if(flag)
            updateObstacleFrame(j, i);
    }

    public static final void updateObstacleFrame(int i, int j)
    {
        switch(i)
        {
        default:
            break;

        case 0: // '\0'
            cellPriorities[j] = 0;
            break;

        case 1: // '\001'
            cellPriorities[j] = 2;
            break;

        case 2: // '\002'
            cellPriorities[j] = 2;
            break;

        case 3: // '\003'
            cellPriorities[j] = 2;
            break;

        case 4: // '\004'
            cellPriorities[j] = 3;
            break;
        }
        // The obstacle's animation is addressed by cellStartY[j], which holds its instance number.
        sprites[54].setAnimation(cellStartY[j], cellPriorities[j], true);
    }

    public static final void randomizeLanes()
    {
        for(int i = 0; i < state[10]; i++)
            highlightRows[i] = (random.nextInt() & 0x7fffffff) % 4 + 0;
    }

    public static int cellStartY[];
    public static int cellEndX[];

    public static final void initObstacles()
    {
        cellTimers = new int[state[11]];
        cellStates = new int[state[11]];
        cellCounts = new int[state[11]];
        cellPriorities = new int[state[11]];
        cellStartY = new int[state[11]];
        for(int i = 0; i < state[11]; i++)
        {
            cellStartY[i] = 2 + i;
            cellTimers[i] = 2;
            cellStates[i] = 88;
            cellCounts[i] = 320;
            cellPriorities[i] = 2;
            sprites[54].setAnimation(cellStartY[i], cellPriorities[i], true);
        }

        // Instance numbers come from one running sequence: obstacles from 2, then 7 numbers from
        // state[11]+2, 11 from state[11]+9 and 18 from state[11]+20. With 3 obstacles that is
        // 2..4, 5..11, 12..22 and 23..40.
        int j = 1 + state[11] + 1;
        cellEndX = new int[7];
        for(int k = 0; k < 7; k++)
        {
            cellEndX[k] = j + k;
            sprites[52].setAnimation(cellEndX[k], 1, true);
        }

        int l = 1 + state[11] + 7 + 1;
        birdIds = new int[11];
        for(int i1 = 0; i1 < 11; i1++)
        {
            birdIds[i1] = l + i1;
            sprites[52].setAnimation(birdIds[i1], 2, true);
        }

        int j1 = 1 + state[11] + 7 + 11 + 1;
        cellColors = new int[18];
        for(int k1 = 0; k1 < 18; k1++)
        {
            cellColors[k1] = j1 + k1;
            sprites[17].setAnimation(cellColors[k1], 23, true);
        }
    }

    public static final void checkTriggers()
    {
        int i = levelData[3][0].length;
        for(int j = 0; j < i; j++)
            switch(levelData[3][0][j])
            {
            case 2: // '\002'
                // This is a hit when the player point lies strictly inside a box centred on the
                // trigger, half as wide and high as frame 5. The method returns on the first hit,
                // so at most one trigger fires per frame.
                if(state[0] > levelData[3][1][j] - (sprites[52].getFrameWidth(5) >> 1) && state[0] < levelData[3][1][j] + (sprites[52].getFrameWidth(5) >> 1) && state[1] > levelData[3][2][j] - (sprites[52].getFrameHeight(5) >> 1) && state[1] < levelData[3][2][j] + (sprites[52].getFrameHeight(5) >> 1))
                {
                    hitPending = true;
                    setState2(5, true);
                    return;
                }
                break;

            case 3: // '\003'
                if(state[0] > levelData[3][1][j] - (sprites[52].getFrameWidth(7) >> 1) && state[0] < levelData[3][1][j] + (sprites[52].getFrameWidth(7) >> 1) && state[1] > levelData[3][2][j] - (sprites[52].getFrameHeight(7) >> 1) && state[1] < levelData[3][2][j] + (sprites[52].getFrameHeight(7) >> 1))
                {
                    hitPending = true;
                    setState2(5, true);
                    return;
                }
                break;
            }
    }

    public static final void advanceScroll2()
    {
        int i = (state[1] - 600) / 250;
        int j = state[10] - i - 1;
        // j counts the rows still ahead. For example, state[10]=20 at row 4 gives j=15, so the
        // speed rises after every fifth row, including when j reaches 0.
        if(j % 5 == 0)
            state[14]++;
    }

    public static final void checkCollisions2()
    {
        // Rows sit 250 apart, starting at y 600. When i falls outside 0..state[10]-1, obstacles
        // are tested instead.
        int i = (state[1] - 600) / 250;
        if(i >= 0 && i < state[10])
        {
            int j = 600 + i * 250;
            // This is true on the frame whose one-step window [state[1]-state[14], state[1]]
            // reaches this row's line at 600+250*i. Passing a row is what triggers the speed
            // check.
            if(state[1] >= j && state[1] - state[14] <= j)
            {
                // The gap in lane n starts at 15*(n+1)+25*n = 15+40n and is 25 wide. The player
                // passes only when x lies more than one pixel inside both edges. For lane 2 the
                // gap is 95..120, so x must be 97..118.
                if(state[0] - 1 <= 15 * (highlightRows[i] + 1) + (highlightRows[i] * 25 + 0) || state[0] + 1 >= 15 * (highlightRows[i] + 1) + (highlightRows[i] * 25 + 0) + 25)
                {
                    setState2(5, true);
                    return;
                }
                advanceScroll2();
            }
        } else
        {
            for(int k = 0; k < state[11]; k++)
                if(collides(sprites[11], 0, state[0], state[1], sprites[54], cellStartY[k], cellStates[k], cellCounts[k], false))
                {
                    setState2(5, true);
                    // Obstacle state 4 has no case in updateObstacles, so a struck obstacle stops
                    // moving. The loop does not return, so every overlapping obstacle is marked.
                    setObstacleState(k, 4, true);
                }

        }
    }


    // 0: set up the level, 1: update, 2: draw, 3: release the level data
    public static final void processPhase(int phase)
    {
        if(phase == 0)
        {
            finished = false;
            state = new int[26];
            startTime = 0L;
            // state[25] is the row count: 50 in mode 3, otherwise 20, 25 or 32 by difficulty. Both
            // tile arrays are sized by it and must exist before buildRows runs.
            if (gameMode == 3)
                state[25] = 50;
            else if (difficulty == 0)
                state[25] = 20;
            else if (difficulty == 1)
                state[25] = 25;
            else
                state[25] = 32;
            frameData = new int[state[25]][3][9];
            frameMasks = new int[state[25]][3][6];
            firstFrame = true;
            screenGraphics = backBuffer;
            // This is the next free sprite instance number. buildRows hands out one number per
            // tile, starting here.
            state[15] = 3;
            int l = getPlayerWidth();
            int k = getPlayerHeight();
            int i = getPlayerX(l);
            int j = getPlayerY(k);
            sprites[11].createInstance(0, getPlayerImage(), i, j, l, k, true);
            sprites[11].setFrame(0, 0);
            sprites[11].setAnimation(0, 0, true);
            sprites[17].setAnimation(2, 5, true);
            gameOver2 = false;
            state[5] = 0;
            // The level spans (rows+1)*30+195 pixels. With 20 rows that is 825, so the camera
            // starts at 605 to show the bottom 220-pixel screen, and the player starts at y 785.
            state[6] = (state[25] + 1) * 30 + 195 - 220;
            state[0] = 88;
            state[1] = (state[25] + 1) * 30 + 195 - 40;
            clearQueue();
            handleSoftKey(0);
            state[13] = 0;
            setSelection(2, -1);
            // Row -1 means the player has not reached the first row yet. Lane 1 is the middle
            // lane.
            state[18] = -1;
            state[19] = 1;
            buildRows();        
            state[12] = 10;
            menuState = 158;
            state[24] = -1;
            introPending = true;

            loopState = 5;
        }
        if(phase == 1)
        {
            if(screenId2 == 7)
            {
                // The credits track starts only once, either on leaving menu 159 or when finished
                // is already set. firstFrame guards both paths.
                if(menuState != 159 && previousMenuState == 159)
                {
                    finished = true;
                    if(firstFrame)
                    {
                        playTrack(13, 0);
                        creditsTime = frameCount;
                        firstFrame = false;
                    }
                }
                if(finished && firstFrame)
                {
                    playTrack(13, 0);
                    creditsTime = frameCount;
                    firstFrame = false;
                }
                // The switch from 158 to 159 happens only once, after menuState has moved off 158.
                if(menuState != 158 && introPending)
                {
                    menuState = 159;
                    introPending = false;
                }
                frameCount++;
            }
            if(screenId2 == 9 || screenId2 == 10)
                if(!animating)
                {
                    switch(subState)
                    {
                    default:
                        break;

                    case 0: // '\0'
                        menuState = 0;
                        handleSoftKey(2);
                        setPhase(2);
                        refreshRowTiles();
                        break;
                    case 1: // '\001'
                        // This is a camera pan. While state[22] is even the camera scrolls up by 4
                        // to the top; while it is odd it scrolls back down to the bottom. Each leg
                        // ends clamped exactly on its limit, and play begins after two legs. With
                        // 20 rows each leg takes about 152 frames.
                        if(state[22] % 2 == 1)
                        {
                            if(state[6] < (state[25] + 1) * 30 + 195 - 220)
                                state[6] += 4;
                            else
                            {
                                state[6] = (state[25] + 1) * 30 + 195 - 220;
                                state[22]++;
                            }
                        } else
                        if(state[6] > 0)
                            state[6] -= 4;
                        else
                        {
                            state[6] = 0;
                            state[22]++;
                        }
                        if(state[22] >= 2)
                        {
                            handleSoftKey(2);
                            setPhase(2);
                            refreshRowTiles();
                        }
                        break;

                    case 2: // '\002'
                        // The player climbs 7 pixels a frame until it stands at the level height
                        // minus 110.
                        if((state[25] + 1) * 30 + 195 - 110 < state[1])
                        {
                            state[1] -= 7;
                        } else
                        {
                            state[1] = (state[25] + 1) * 30 + 195 - 110;
                            handleSoftKey(3);
                            setPhase(0);
                        }
                        break;

                    case 3: // '\003'
                        updatePhase();
                        if(state[8] != 0)
                            scrollView2();
                        updateRowCells();
                        break;
                    }
                }
            updateScreen();
            // This is incremented on every update, whatever the sub-state.
            state[9]++;
        }
        if(phase == 2)
        {
            // Screen 17 keeps the previous picture unless forceDraw is set. renderFrame2 runs
            // either way.
            if(screenId2 != 17 || forceDraw)
            {
                backBuffer.setClip(0, 0, 176, 220);
                screenGraphics = backBuffer;
                drawBackground3(screenGraphics);
                drawRows(backBuffer);
                drawPlayer3(backBuffer);
                drawPendingText(backBuffer);
            }
            renderFrame2(backBuffer);
        }
        if(phase == 3)
        {
            state = null;
            frameData = (int[][][])null;
            frameMasks = (int[][][])null;
            Sprite.releaseAll();
        }
    }

    static int frameData[][][];
    static int frameMasks[][][];


    public static final void drawBackground3(Graphics g)
    {
        int x_pos = 0;
        int y_pos = 0;
        g.setColor(171, 135, 110); 
        g.fillRect(0, 0, 176, 220);
        sprites[55].drawFrame(g, 1, 0, (state[25] + 1) * 30 + 195 - 110 - state[6], 0, 0, 0);
        sprites[16].drawFrame(g, 1, 0, 0 - state[6], 0, 0, 0);
        sprites[55].drawFrame(g, 2, 0, 0 - state[6], 0, 0, 0);
    }

    public static final void buildRows()
    {
        int i = (state[25] + 1) * 30 + 195 - 110;
        int i1 = 1;
        // walk a path of type-1 tiles from row to row, moving at most one lane each step
        for(int j1 = 1; j1 < state[25] - 1; j1++)
        {
            int lo = i1 - 1 < 0 ? 0 : i1 - 1;
            int hi = i1 + 1 > 2 ? 2 : i1 + 1;
            int pick = (random.nextInt() & 0x7fffffff) % (hi - lo + 1) + lo;
            // Landing on the current lane is rerolled once, which favours changing lane while
            // staying within one step. Starting at lane 1 keeps row 1 next to row 0's fixed middle
            // tile.
            if(i1 == pick)
               	pick = (random.nextInt() & 0x7fffffff) % (hi - lo + 1) + lo;
            frameData[j1][pick][0] = 1;
            i1 = pick;
         }

        frameData[0][1][0] = 1;
        frameData[state[25] - 1][1][0] = 1;
        for(int k1 = 0; k1 < state[25]; k1++)
        {
            // Row k sits at levelHeight-110-30*(k+1), so with 20 rows row 0 is at 685 and row 19
            // at 115. Lanes are 55 apart, at x 33, 88 and 143.
            i -= 30;
            int j2 = 33;
            if(k1 > 0 && k1 < state[25] - 1)
            {
               	// For inner rows these draws only advance the random sequence.
               	random.nextInt();
               	random.nextInt();
            }
            for(int l1 = 0; l1 < 3; l1++)
            {
                if(k1 == 0 || k1 == state[25] - 1)
                    frameData[k1][l1][7] = 0;
                else
                    frameData[k1][l1][7] = (random.nextInt() & 0x7fffffff) % 2 + 1;
                if(frameData[k1][l1][0] != 1)
                {
                    // A second roll on 1 makes plain tiles rarer: 1 comes up with 1/9, while 0 and
                    // 2 each come up with 4/9.
                    int l = (random.nextInt() & 0x7fffffff) % 3 + 0;
                    if(l == 1)
                    	l = (random.nextInt() & 0x7fffffff) % 3 + 0;
                    frameData[k1][l1][0] = l;
                }
               	if(frameData[k1][l1][0] == 0)
                {
              		if(l1 == 1)
                    	frameMasks[k1][l1][0] = 0;
	               	else
                    	frameMasks[k1][l1][0] = (random.nextInt() & 0x7fffffff) % 3 + 0;
                    // On an empty side tile the decoration sits 20 pixels outward. On a filled
                    // side tile it sits 40 pixels outward and appears only on a 1-in-6 roll, and
                    // even then it can come out as 0.
                    if(l1 == 0)
                    {
                        frameMasks[k1][l1][4] = j2 - 20;
                        frameMasks[k1][l1][3] = i + 10;
                    } else
                    if(l1 == 2)
                    {
                        frameMasks[k1][l1][4] = j2 + 20;
                        frameMasks[k1][l1][3] = i + 10;
                    }
                } else
                {
               		if(l1 != 1 && ((random.nextInt() & 0x7fffffff) % 6 + 0) == 1)
                        frameMasks[k1][l1][0] = (random.nextInt() & 0x7fffffff) % 3 + 0;
                   	if(l1 == 0)
                    {
                        frameMasks[k1][l1][4] = j2 - 40;
                        frameMasks[k1][l1][3] = i + 10;
                    } else
                   	if(l1 == 2)
                    {
                        frameMasks[k1][l1][4] = j2 + 40;
                        frameMasks[k1][l1][3] = i + 10;
                    }
                }
                frameData[k1][l1][4] = j2;
                frameData[k1][l1][3] = i;    
                // Tile instance numbers are consecutive from state[15], in row-major order.
                frameData[k1][l1][1] = state[15]++;
 
                j2 += 55;
            }
        }

        // The side lanes of the first and last rows become empty, overriding the random pick
        // above, so only the middle tile remains there. Their decoration values are left as they
        // were.
        frameData[0][0][0] = 0;
        frameData[0][2][0] = 0;
        frameData[state[25] - 1][0][0] = 0;
        frameData[state[25] - 1][2][0] = 0;
        refreshRowTiles();
    }


    public static final void refreshRowTiles()
    {
        for(int i1 = 0; i1 < state[25]; i1++)
        {
            for(int j = 0; j < 3; j++)
            {
                // Each variant has its own idle animation: variant 1 uses 2, variant 2 uses 5, and
                // all others use 0. setCellState uses the same choice for states 0 and 3.
                if(frameData[i1][j][7] == 1)
                    sprites[56].setAnimation(frameData[i1][j][1], 2, true);
                else if(frameData[i1][j][7] == 2)
                    sprites[56].setAnimation(frameData[i1][j][1], 5, true);
                else
                    sprites[56].setAnimation(frameData[i1][j][1], 0, true);
            }
        }
    }

    public static final void drawRows(Graphics g)
    {
        int j1 = 0;
        // topmost row that can be on screen
        int start = (((state[25] + 1) * 30 + 195) - 110 - state[6]) / 30;
        // The clamp makes a camera near the top start at the last row. Drawing then works down to
        // row 0, which sits lowest on screen.
        if(start >= state[25])
            start = state[25] - 1;
        for(int k1 = start; k1 >= 0; k1--)
        {
            // Rows are drawn until one lies more than 60 pixels below the screen. Every
            // lower-numbered row is further down, so the whole draw returns here.
            if(frameData[k1][0][3] - 60 - state[6] > 220)
                return;
            for(int l1 = 0; l1 < 3; l1++)
            {
                if(frameData[k1][l1][0] == 1)
                    sprites[56].setVariant(0);
                else
                    sprites[56].setVariant(1);
                if(frameData[k1][l1][0] != 0)
                {
                    sprites[56].drawInstance(g, frameData[k1][l1][1], frameData[k1][l1][4] - state[5], frameData[k1][l1][3] - state[6], 0, 0, 0);
                    sprites[56].updateAnimation(frameData[k1][l1][1], animating);
                }
                if(frameData[k1][l1][0] == 2)
                {
                    if(subState == 1)
                        sprites[17].drawFrame(g, 39, frameData[k1][l1][4] - state[5], frameData[k1][l1][3] - state[6], 0, 0, 0);
                }
                // This sets the mirror flag for decorations: lane 0 is drawn plain and lane 2
                // flipped. Lane 1 reuses lane 0's value.
                if(l1 == 0)
                    j1 = 0;
                else if(l1 == 2)
                    j1 = 1;
                if(frameMasks[k1][l1][0] == 1)
                    sprites[55].drawFrame(g, 3, frameMasks[k1][l1][4] - state[5], frameMasks[k1][l1][3] - state[6], j1, 0, 0);
                else
                if(frameMasks[k1][l1][0] == 2)
                    sprites[55].drawFrame(g, 4, frameMasks[k1][l1][4] - state[5], frameMasks[k1][l1][3] - state[6], j1, 0, 0);
            }
        }
    }

    public static final void updateRowCells()
    {
        int start = (((state[25] + 1) * 30 + 195) - 110 - state[6]) / 30;
        if(start >= state[25])
            start = state[25] - 1;
        for(int i1 = start; i1 >= 0; i1--)
        {
            // Unlike drawRows, there is no 60-pixel margin here.
            if(frameData[i1][0][3] - state[6] > 220)
                return;
            for(int k1 = 0; k1 < 3; k1++)
            {
            // Cell states 2 and 3 last for 5 frames and then start the one-shot animation of state
            // 1. When that animation ends the cell becomes 4 and is left alone.
            switch(frameData[i1][k1][2])
                {
                case 1: // '\001'
                    if(sprites[56].isAnimationFinished(frameData[i1][k1][1]))
                    {
                        setCellState(i1, k1, 4);
                        // Only the tile under the player leads to phase 7, and not when the
                        // previous state is 3, 7, 8 or 9. The continue moves on to the next lane.
                        if(i1 != state[18] || k1 != state[19] || state[8] == 3 || state[8] == 7 || state[8] == 9 || state[8] == 8)
                            continue;
                        if(((random.nextInt() & 0x7fffffff) % 2 + 0) == 0)
                            state[3] = 18;
                        else
                            state[3] = 19;
                        setPhase(7);
                    }
                    break;
                case 2: // '\002'
                    frameData[i1][k1][8]++;
                    if(frameData[i1][k1][8] >= 5)
                        setCellState(i1, k1, 1);
                    break;
                case 3: // '\003'
                    frameData[i1][k1][8]++;
                    if(frameData[i1][k1][8] >= 5)
                        setCellState(i1, k1, 1);
                    break;
                default:
                    break;
                }
            }
        }
    }

    public static final void setCellState(int i1, int j, int k)
    {
        frameData[i1][j][2] = k;
        switch(frameData[i1][j][2])
        {
        case 1: // '\001'
            // State 1 plays once. Variant 2 and the default share animation 7.
            if(frameData[i1][j][7] == 1)
            {
            	sprites[56].setAnimation(frameData[i1][j][1], 4, false);
            }
            else if(frameData[i1][j][7] == 2)
            {
            	sprites[56].setAnimation(frameData[i1][j][1], 7, false);            	
            }
            else
            {
            	sprites[56].setAnimation(frameData[i1][j][1], 7, false);   
            }
            break;

        case 2: // '\002'
            if(frameData[i1][j][7] == 1)
            {
            	sprites[56].setAnimation(frameData[i1][j][1], 3, true);
            }
            else if(frameData[i1][j][7] == 2)
            {
            	sprites[56].setAnimation(frameData[i1][j][1], 6, true);
            }
            else
            {
            	sprites[56].setAnimation(frameData[i1][j][1], 1, true);
            }
            
            break;

        case 0: // '\0'
        case 3: // '\003'
            if(frameData[i1][j][7] == 1)
            {
            	sprites[56].setAnimation(frameData[i1][j][1], 2, true);
            }
            else if(frameData[i1][j][7] == 2)
            {
            	sprites[56].setAnimation(frameData[i1][j][1], 5, true);
            }
            else
            {
            	sprites[56].setAnimation(frameData[i1][j][1], 0, true);
            }
            break;
        }
    }

    public static final void drawPlayer3(Graphics g)
    {
       // Frame 48 is drawn under the player only up to row 1, which includes the start position at
       // row -1.
       if(state[18] <= 1 && state[8] != 7 && state[8] != 10)
            sprites[17].drawFrame(g, 48, state[0] - state[5], state[1] - state[6], 0, 0, 0);
        // Only transforms 0 and 1 are passed through. Any other state[2] is drawn untransformed.
        if(state[2] == 1 || state[2] == 0)
            {
        	sprites[11].paintInstance(g, 0, state[0] - state[5], state[1] - state[6], state[2], 0, 0);
            }
            else
            {
        	sprites[11].paintInstance(g, 0, state[0] - state[5], state[1] - state[6], 0, 0, 0);
            }
        sprites[11].stepInstance(0, animating);
    }

    public static final void planNextMove()
    {
        state[20] = state[18];
        state[21] = state[19];
        // state[24] picks the move: 2 goes straight ahead, 1 goes one lane left, and 0 goes one
        // lane right, each one row on. state[11] and state[10] receive the step, matching the
        // 55-pixel lane and 30-pixel row spacing.
        if(state[24] == 2)
        {
            state[11] = 0;
            state[10] = -30;
            state[20] = state[18] + 1;
            // Past the last row there is no tile to read, so the path animation is used.
            if(state[20] < state[25])
            {
                if(frameData[state[20]][state[21]][0] == 1)
                    state[3] = 3;
                else
                if(frameData[state[20]][state[21]][0] == 2)
                    state[3] = 12;
                else
                    state[3] = 9;
            } else
            {
                state[3] = 3;
            }
            setPhase(3);
            return;
        }
        if(state[24] == 1)
        {
            if(state[19] > 0)
            {
                state[20] = state[18] + 1;
                state[21] = state[19] - 1;
                state[11] = -55;
                state[10] = -30;
                if(state[20] < state[25])
                {
                    if(frameData[state[20]][state[21]][0] == 1)
                        state[3] = 4;
                    else
                    if(frameData[state[20]][state[21]][0] == 2)
                        state[3] = 11;
                    else
                        state[3] = 7;
                } else
                {
                    state[3] = 4;
                }
                setPhase(3);
                return;
            }
            // A left move from lane 0 is dropped and the request is cleared. A right move from
            // lane 2 is handled the same way below.
            state[24] = -1;
            return;
        }
        if(state[24] == 0)
        {
            if(state[19] < 2)
            {
                state[3] = 5;
                state[11] = 55;
                state[10] = -30;
                state[20] = state[18] + 1;
                state[21] = state[19] + 1;
                if(state[20] < state[25])
                {
                    if(frameData[state[20]][state[21]][0] == 1)
                        state[3] = 5;
                    else
                    if(frameData[state[20]][state[21]][0] == 2)
                        state[3] = 10;
                    else
                        state[3] = 6;
                } else
                {
                    state[3] = 5;
                }
                setPhase(3);
                return;
            }
            state[24] = -1;
            return;
        }
    }

}
