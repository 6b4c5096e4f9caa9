import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static int tick;
    static int phase;
    public static Graphics screenGraphics;
    public static int menuKey;
    static int[] columnOffsets;
    public static boolean paused;
    static int[][] grid2;
    public static boolean soundOn2;
    public static long startTime2;
    public static int lastInput;
    public static long startTime3;
    public static int score2;
    public static int bonusY;
    public static int colCount;
    public static int frameCounter;
    public static int zEffect;
    public static boolean soundEnabled;
    public static boolean fadePending;
    public static boolean menuBack;
    public static final int[] FIXED_VALUES;
    public static boolean roundShapeEnabled;
    public static boolean binaryEnabled;
    static int[][] grid;
    public static int[] bufferA;
    public static int[] bufferB;
    public static int[] bufferC;
    public static int combo;
    public static int bobOffset;
    public static Sprite[] sprites;
    public static Image[] images;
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

    // action: 0 = init, 1 = update, 2 = draw, 3 = release
    public static final void handleScreen2(int action){

        if (action == 0){          // init
            finished=false;
            // 88 slots cover indices up to 87. Per-mode tuning lives in 82 to 87, and state[86] is
            // the world's right edge.
            state = new int[88];
            grid2 = new int[3][8];

            if (gameMode==3){ // timed mode
                startTime=0;
                startTime2=0;
                state[82] = 100;
                state[83] = 70;
                state[84] = 90;
                state[85] = 60;
                state[86] = 1056;  // worldRightEdge
                state[87]=5;

            }else { // 0=easy, 1=medium, 2=hard
                state[87] = 20;
                    if(difficulty==0){
                        state[82] = 85;
                        state[83] = 35;
                        state[84] = 80;
                        state[85] = 25;

                        state[86] = 704;  // worldRightEdge

                    }else if(difficulty==1){
                        state[82] = 95;
                        state[83] = 45;
                        state[84] = 90;
                        state[85] = 30;

                        state[86] = 704;  // worldRightEdge
                    } else{
                        state[82] = 95;
                        state[83] = 60;
                        state[84] = 90;
                        state[85] = 45;

                        state[86] = 880;  // worldRightEdge
                    }
            }
            subState = 1;
            setState4(0);
            state[40] = 0;
            frameCount = 0;
            lastInput = 0;

            state[0] = 20;state[24] =0;
            state[1] = 110;state[45] =110;
            state[66] = 0;
            // state[56] takes its starting value from state[1], so state[1] must be set first.
            state[69] = -1;state[56]=state[1];
            state[2] = 650;
            state[3] = 0;   // camera X
            state[4] = 220;state[49] = 0;
            state[20] = 400;state[35] = 0;
            state[47] = 58;state[50] = 0;
            state[54] = 27;
            state[70] = 30;
            // state[26] swings between state[28] and state[27], which sit state[42] frames either
            // side of frame 8. Both are recomputed from state[42] on every in-game update.
            state[26] = 8;state[42] = 0;state[27]=8+state[42];state[28]=8-state[42];state[29] = 1;state[30] = 0;
            state[6] = 0;
            soundOn2=false;
            screenGraphics=backBuffer;
            paused=false;

            state[51] = 8;state[52] = 9;state[53] = 7;

            colCount=6;menuState=148;
            clearQueue(); clearTable();
            state[23] = 15;
            int dynamicK_val = firstFilledSlotB();
            int dynamicN_val = getSlotB();
            int dynamicM_val = getSlotA();
            int dynamicY_val = getSlotD(dynamicN_val);
            int dynamicP_val = getSlotC(dynamicM_val);
            firstFrame = true;
            introPending = true;
            sprites[12].initAnimation(0, dynamicK_val, dynamicY_val, dynamicP_val, dynamicN_val, dynamicM_val, false);
            state[81] = 0;
            sprites[12].setFrame(0, 0);
            sprites[12].setAnimation(0, state[23], false);
            sprites[35].setAnimation(3, 8, true);
            sprites[35].setAnimation(4, 9, true);
            sprites[35].setAnimation(5, 7, true);
            sprites[17].setAnimation(6, 5, true);
            sprites[17].setAnimation(391, 0, false);
            sprites[12].setAnimation(11, 11, false);
            sprites[37].setAnimation(12, 1, false);
            sprites[12].setAnimation(13, 26, false);
            setSelection(2, -1);
            loopState = 0;
        }
        if(action == 1){ // update
            if (screenId2 == 7){
                        // The credits track starts only once, guarded by firstFrame. It starts
                        // either when menuState leaves 149 or when finished is already set, and
                        // creditsTime keeps the frame count at that moment.
                        if(menuState != 149 && previousMenuState == 149){
                            finished = true;
                            if(firstFrame){
                                playTrack(13, 0);
                                creditsTime = frameCount;
                                firstFrame = false;
                            }
                        }
                        if(finished && firstFrame){
                                playTrack(13, 0);
                                creditsTime = frameCount;
                                firstFrame = false;
                        }
                        // Once menuState leaves its init value of 148, it is forced to 149 a
                        // single time.
                        if(menuState != 148 && introPending){
                            menuState = 149;
                            introPending = false;
                        }
                        frameCount++;
            }

            if (screenId2 == 9||screenId2 == 10){ // in game
                switch (subState) {
                    case 1:
                        if(sprites[12].isFinished(0)) {
                            elapsedMillis = System.currentTimeMillis();
                            state[66] = 96;
                            sprites[12].setAnimation(0, 0x10, true);
                            state[42] = 3;
                            handleSoftKey(2);
                        }
                        break;
                    case 2:
                        // The player moves state[66]>>4 px per tick, which is 6 px at the 96 set
                        // on entry, and stops once within 4 px of state[70]+60. That window holds
                        // 9 positions, so any step of 9 px or less (state[66] up to 159) lands in
                        // it. A larger step can jump across it and swing back and forth for good.
                        if (Math.abs(state[70] + 60 - state[0]) < 5) {
                            sprites[12].setAnimation(0, 13, true);
                            setState4(0);
                            state[42] = 1;
                            state[66] = 0;
                            handleSoftKey(4);
                            state[50] = 0;
                        } else {    // move the player towards the wall
                            if (state[70] + 60 >= state[0]) {
                                state[0] += state[66] >> 4;
                            } else {
                                state[0] -= state[66] >> 4;
                            }
                            state[42] = 3;
                            scrollCamera();
                            updateMovement();

                        }
                        if(gameMode==3){
                            // In timed mode startTime2 holds the milliseconds since subState 1
                            // ended; the timer in the draw step formats this value.
                            startTime2=System.currentTimeMillis()-elapsedMillis;
                        }
                        break;

                    case 0x04:
                    scrollCamera();
                    updateMovement();
                    updatePlayer();
                    if (Math.abs(state[70] + 60 - state[0]) >= 5 && state[21]==0) {
                        state[66] = 96;
                        sprites[12].setAnimation(0, 16, true);
                        state[42] = 3;
                        state[24] = 1;
                        handleSoftKey(2);
                        }
                        if(gameMode==3){
                            startTime2=System.currentTimeMillis()-elapsedMillis;
                        }
                    break;

                    case 0x16:
                        updatePlayer();
                        scrollCamera();
                        updateMovement();
                        if(gameMode==3){
                            startTime2=System.currentTimeMillis()-elapsedMillis;
                        }
                        break;

                    default:
                        break;
            }

                    // These run on every in-game tick, whatever the subState. state[40] is the
                    // tick count that the 5-tick cooldowns compare against state[39].
                    updateDrop();
                    updatePhysics();
                    state[40]++;
                    frameCount++;
                    state[27]=8+state[42];
                    state[28]=8-state[42];
            }

            updateScreen();
        }


        if (action == 2){ // draw
            // Screen 17 skips the scene unless forceDraw is set, but renderFrame2 still runs.
            if(screenId2 != 17||forceDraw==true){
                    // drawGround2 narrows the clip, so the full 176 by 220 screen is restored
                    // first.
                    backBuffer.setClip(0, 0,176,220);
                    screenGraphics = backBuffer;
                    drawFarBackground(screenGraphics);
                    drawBackground6(screenGraphics);
                    drawGround2(backBuffer);
                    drawRow(backBuffer);
                    drawItems(backBuffer);
                    drawSideMarkers(backBuffer);

                    drawOverlay3(backBuffer);
                    drawCursor(backBuffer);

                    drawEdgeTiles(backBuffer);
                    // The trail is drawn in exactly one layer per frame, chosen by depth
                    // state[16]: above 1000 in drawBackground6, 651 to 1000 in drawRow, 551 to 650
                    // in drawEdgeTiles, and 550 or less here. Deeper flights therefore sit behind
                    // more of the scene. The four ranges must stay disjoint and together cover
                    // every value, or the trail is drawn twice or not at all.
                    if(550>=state[16]){
                        drawTrail(backBuffer);
                     }
                    if(lastInput!=0){
                        drawBonus(backBuffer);
                    }
                    drawLeftHazards(backBuffer);
                    drawRightHazards(backBuffer);

                    if (gameMode==3){ // timed mode
                        sprites[17].drawFrame(backBuffer, 37, 88,208, 0, 0, 0);
                        sprites[2].drawString(backBuffer, ""+formatTime((int)startTime2), 93, 206, 1);

                    } else {
                        if(subState!=0x32&&state[21]!=0xC&&state[21]!=0xD&&subState!=0x128){
                            // Player x and usable width are both in tens of px; with an edge of
                            // 704 the bar's full length is 67.
                            drawProgressBar(backBuffer, 3, state[0]/10, (state[86]-29)/10, 167, 93);
                        }
                    }

                    drawPendingText(backBuffer);

                if(state[49]==1&&subState!=0x32){
                    drawBall(backBuffer);
                }
            }
            renderFrame2(backBuffer);

        }

        if (action == 3){ // release
                // After release state is null, so update and draw fail until init runs again.
                state=null;
                grid2 = null;
                Sprite.releaseAll();
        }
    }
    public static final void drawBall(Graphics g){

                    int animNum=6;
                    int angle;
                    if(state[77]==0){
                        // angle is 90 at state[20]=400 and tilts 40 more per 400 lost, one way or
                        // the other by state[77]. state[20]=0 gives 130 or 50.
                        angle=90+(400-state[20])*40/400;
                    }else{
                        angle=90-(400-state[20])*40/400;
                    }

                    // Frame 6 is used above 250, 8 from 121 to 250, and 7 at 120 or less.
                    if(state[20]<=120){
                        animNum=7;
                    } else if(state[20]<=250){
                        animNum=8;
                    }

                        int x = state[0]-state[3];
                        int y = state[4]-(state[1]+51);
                        // second sprite is offset 27 px along the angle
                        int xShad = x - (27*fixedSin(angle)>>12);
                        int yShad = (y+27) - (27*fixedSin(90-angle)>>12);
                        sprites[17].drawFrame(g, 5, x, y, 0, 0, 0);

                    // frame 7 blinks every third tick
                    if(!(animNum==7&&state[40]%3==0)){
                        sprites[17].drawFrame(g, animNum, xShad, yShad, 0, 0, 0);
                    }
    }
    public static final void drawFarBackground(Graphics g){
     // Camera x is rounded down to even before wrapping at the 176 px tile width, so this layer
     // moves in 2 px steps. Camera 353 gives offset 0.
     int offset = (state[3]/2)*2%176;
        // Starting at -offset, at most two 176 px tiles cover the screen.
        for(int x = offset * -1;x < 176;x += 176){
            sprites[14].drawFrame(g, 0, x, 0, 0, 0, 0);
            sprites[13].drawFrame(g, 0, x, 0, 0, 0, 0);
        }

    }
    public static final void drawBackground6(Graphics g){
        if(1000<state[16]){
            drawTrail(g);
        }
        int offset=state[3]%176;
        for(int x = offset * -1;x < 176;x += 176){
            sprites[13].drawFrame(g, 1, x, 0, 0, 0, 0);
        }
    }
    public static final void drawLeftHazards(Graphics g){
                    if((state[47]+110>=state[3])&&((state[47]<=state[3]+176))){

                        sprites[35].drawFrame(g, state[54], state[47]+50-state[3], 232, 0, 0, 0);
                        sprites[35].drawAnimation(g, 5, state[47]+80-state[3], 232, 0, 0, 0);
                        sprites[35].updateAnimation(5, animating);
                        sprites[35].drawAnimation(g, 4, state[47]+30-state[3], 237, 0, 0, 0);
                        sprites[35].updateAnimation(4, animating);

                    }
    }

    public static final void drawRightHazards(Graphics g){
                    if(Math.abs(state[70]-state[3])<0xCE){
                        sprites[35].drawFrame(g, 27, state[70]+20-state[3], 232, 0, 0, 0);

                        sprites[35].drawAnimation(g, 3, state[70]-state[3], 232, 0, 0, 0);
                        sprites[35].updateAnimation(3, animating);
                    }
    }
    public static final void drawItems(Graphics g){
            for(int i =0; i<8;i++){
                // Rows hold frame, world x and height. The list ends at the first -1 frame or
                // after 8 entries.
                if(grid2[0][i]==-1){
                    break;
                }
                sprites[35].drawFrame(g, grid2[0][i], grid2[1][i]-state[3], 220-grid2[2][i], 0, 0, 0);
            }
    }

    public static final void drawTrail(Graphics g){

                 if(state[13]==1 || state[55]==1){
                     sprites[35].drawFrame(g, state[34], state[14]-state[3], 220-state[15], 0, 0, 0);
                     if(state[13]==1){
                        int frame=1+(state[34]-state[73]);
                        int spareX = 0;
                        int spareY = 0;
                        int dx = state[78]-state[14];
                        int dy = state[79]-state[15];
                        int dz = state[80]-state[16];
                        int hasDirection = 1;
                        // scale the step towards the previous position to percent
                        if(Math.abs(dz)>Math.abs(dy)){
                                        dy=(dy*100)/Math.abs(dz);
                                        dx=(dx*100)/Math.abs(dz);
                                    }else if(Math.abs(dy)>Math.abs(dx)){
                                        dy=(dy*100)/Math.abs(dy);
                                        dx=(dx*100)/Math.abs(dy);
                                    }else if(dx!=0){
                                        dy=(dy*100)/Math.abs(dx);
                                        dx=(dx*100)/Math.abs(dx);
                                    }else{
                                        hasDirection=0;
                                    }
                        if(hasDirection!=0){
                            if(dx>40){
                                dx=40;
                            }
                            if(dy>40){
                                dy=40;
                            }
                            // Seven points sit at 20% to 80% of the scaled step back towards the
                            // previous position. The image index starts at 1 plus the depth step
                            // and grows by one per point until it reaches 4.
                            for(int step = 1;step<=7;step++){
                                int pointY = state[15]+(dy*((10*step)+10))/100;
                                int pointX = state[14]+(dx*((10*step)+10))/100;
                                g.drawImage(images[frame],pointX-state[3],220-pointY, 3);

                                if(frame<4){
                                    frame++;
                                }
                            }
                        }
                    }
                 }
    }
    public static final void drawCursor(Graphics g){

                if(soundOn2){
                    sprites[12].drawAnimation(g, 11, state[0]-state[3], state[1], 0, 0, 0);
                    sprites[12].updateAnimation(11, animating);
                    if(sprites[12].isFinished(11)){
                        // The animation plays once; the flag clears when animation 11 ends.
                        soundOn2=false;
                    }
                }

    }
    public static final void drawSideMarkers(Graphics g){
                int sideOffA = 0;
                int slot=0;
                sprites[12].drawAlternateAnimation(g, slot, state[0]-state[3]+sideOffA, (state[4]-state[1])+slot, state[24], 0, 0);
                sprites[12].updateAlternateAnimation(slot, animating);

                int targetPos = state[63];
                int yTrail = state[64];

                sprites[12].drawAnimation(g, 13, targetPos-state[3], state[4]-yTrail, state[24], 0, 0);
                sprites[12].updateAnimation(13, animating);

    }
            public static final void drawGround2(Graphics g){

            // Until the camera passes world x 38, tiles start at world 38. After that they start
            // at camera minus camera%15, keeping a 15 px step.
            int Posx = 38<state[3]?(state[3]%15)*-1:38-state[3];

            while(Posx<176){
                // Tiles stop at world x state[86]-36. The tile that crosses that line is clipped
                // there, and the clip is reset after every tile.
                if(Posx<state[86]-42+6-state[3]){
                    // clip the last tile at the right edge of the world
                    if(Posx>state[86]-42+6-15-state[3]){
                        g.setClip(0,0,state[86]-42+6-state[3],220);
                    }
                    sprites[36].drawFrame(g, 4, Posx, state[4]-142+66, 0, 0, 0);
                    Posx+=15;
                    g.setClip(0,0,176,220);
                }else{
                    break;
                }
            }

    }

    public static final void drawEdgeTiles(Graphics g){

    if(650>=state[16]&&550<state[16]){
        drawTrail(g);
    }
    if(Math.abs(state[86]-42-state[3])<176){
        sprites[36].drawFrame(g, 3, state[86]-42-state[3], state[4]-142-(sprites[36].getFrameHeight(8)>>1)+10, 0, 0, 0);
    }
    if(Math.abs(0-state[3])<176){
        sprites[36].drawFrame(g, 1, 0-state[3], state[4]-142-(sprites[36].getFrameHeight(8)>>1)+10, 0, 0, 0);
    }
    }

    public static final void drawRow(Graphics g){
            // The swing amplitude is zeroed outside world x 42 to state[86]-39. Where state[21] is
            // 0 or 4 it is recomputed from state[20]: 400 gives 0 and 0 gives 3. The new value
            // reaches state[27] and state[28] only on the next update.
            if(state[0]>state[86]-42+3||state[0]<42){
                state[42]=0;
            }
            if((state[21]==0||state[21]==4)&& state[42]>0){
                state[42]=(400-state[20])>>7;
            }

            if(1000>=state[16]&&650<state[16]){
                drawTrail(g);
            }

            // Swing cycle: from 1, case 4 dips the frame to state[28] and brings it back to 8.
            // Case 1 then picks case 2, because state[30] has flipped, and case 2 rises to
            // state[27] and returns. With state[42]=3 the frame runs 8, 5, 8, 11, 8. Each step
            // moves state[1] by one the other way, so these branches keep state[1]+state[26]
            // unchanged (118 after init).
            switch (state[29]) {
                case 1:
                    state[26]=8;
                    if(state[30]==0){
                        state[29]=4;
                    }else{
                        state[29]=2;
                    }
                    break;
                case 2:
                    if(state[30]==0){
                        state[26]--;state[1] += 1;
                    } else if(state[26]<state[27]){
                        state[26]++;state[1] -= 1;
                    } else{
                        state[30]=0;
                    }
                    if(state[26]==8){
                        state[29]=1;
                    }
                    break;
                case 4:
                    if(state[30]==1){
                        state[26]++;state[1] -= 1;
                    } else if(state[26]>state[28]){
                        state[26]--;state[1] += 1;
                    } else{
                        state[30]=1;
                    }
                    if(state[26]==8){
                        state[29]=1;
                    }
                    break;
                default:
                    break;
            }


            int Posx, PosY = 0;
            // Tiles snap to a 14 px world grid. The loop bound of 176+14 also draws the partly
            // visible tile at the right edge.
            int startX = state[0] - ((state[0]-PosY)%14)-(state[3]);   // where the row should start

            int rowFrame=state[26];
            int exCount = 0;
            int drawX = startX;
            // forwards
            while(drawX<176+14){
                PosY = state[4]-state[45]-((sprites[36].getFrameHeight(rowFrame))>>1);
                sprites[36].drawFrame(g, rowFrame, drawX, PosY+0, 0, 0, 0);
                    drawX+=14;
                    exCount++;
                    // Away from the player the bend eases back to frame 8 by one frame every two
                    // tiles. Case 2 frames lie above 8 and count down, other frames count up, and
                    // frame 8 is never passed.
                    if(rowFrame!=8){
                        if(exCount==2){
                            if(state[29]==2){
                                rowFrame--;
                            }else{
                                rowFrame++;
                            }
                            exCount=0;
                        }
                    }
            }


            Posx = startX;
            exCount = 0;
            // From here drawX holds the frame index, not a position.
            drawX = state[26];
            // backwards
            while(Posx>-14){
                PosY = state[4]-state[45]-((sprites[36].getFrameHeight(drawX))>>1);
                sprites[36].drawFrame(g, drawX, Posx, PosY+0, 0, 0, 0);
                    Posx -= 14;
                    exCount++;
                    if(drawX!=8){
                        if(exCount==2){
                            if(state[29]==2){
                                drawX--;
                            }else{
                                drawX++;
                            }
                            exCount=0;
                        }
                    }
            }


            if(state[86]-42-state[3]<176){
                sprites[36].drawFrame(g, 2, state[86]-42-state[3], state[4]-142-(sprites[36].getFrameHeight(8)>>1)+10, 0, 0, 0);
            }
            if(0-state[3]<176){
                sprites[36].drawFrame(g, 0, 0-state[3], state[4]-142-(sprites[36].getFrameHeight(8)>>1)+10, 0, 0, 0);
            }

        }


    public static final void drawBonus(Graphics g){


        if(lastInput==3){
            sprites[17].drawAnimation(g, 6, score2, bonusY, 0, 0, 0);
            sprites[17].updateAnimation(6, animating);
        }
    }
    public static final void setPending(int newColCount){

        state[71] = state[0]-state[3];
        // The overlay anchor is the player's screen x, two thirds of the current frame height
        // above the player.
        state[72] = state[4]-state[1]-sprites[12].getFrameHeight(sprites[12].getAnimationFrame(state[23]))*2/3;
        colCount=newColCount;
    }
    public static final void drawOverlay3(Graphics g){
        if(colCount!=6){
            // frameCounter holds the animation last started, so the animation restarts only when
            // colCount changes. A colCount of 6 means there is nothing to show.
            if(colCount!=frameCounter){
                sprites[37].setAnimation(12, colCount, false);
                frameCounter=colCount;
            }
            sprites[37].drawAnimation(g, 12,state[71],state[72], 0, 0, 0);
            sprites[37].updateAnimation(12, animating);
            if(sprites[37].isFinished(12)){
                colCount=6;
            }
        }
    }
    public static final void updateDrop(){
        if(subState==4){
            if(state[51]==8){
                // The drop needs three things: the player at most 70 px right of state[70],
                // nothing in flight (state[13] is 0), and at least 5 ticks since state[39].
                if(state[0]<=state[70]+60+10&&state[13]==0&&state[40]>=state[39]+5){
                    state[51] = 6;
                    sprites[35].setAnimation(3, 6, false);
                }
            }else if(state[51]==6){
                // The launch happens when the drop animation ends, and then the idle loop resumes.
                if(sprites[35].isFinished(3)){
                    randomizeTarget();
                    state[13]=1;
                    state[51]=8;
                    sprites[35].setAnimation(3, 8, true);
                }
            }
        }
    }
    public static final void updateMovement(){
        if(subState == 0x16||subState == 2||subState == 4){
            // state[47] follows the camera at +58, so the left hazard stays at a fixed screen x.
            state[47] = state[3]+88-30;
        }

        if(subState==0x16||subState==4){
            // mouth animation
            if(state[53]==1){

                if(sprites[35].isFinished(5)){
                        state[53]=7;
                        sprites[35].setAnimation(5, 7, true);
                }
                if(state[21]==4||state[21]==5||state[21]==8||state[21]==9||state[21]==6||state[21]==7){
                    if(state[13]==0&&state[40]>=state[39]+5){
                        state[53]=0;
                        sprites[35].setAnimation(5, 0, false);
                    }
                }
            } else if(state[53]==7){
                if(state[52]==9&&(state[21]==4||state[21]==5||state[21]==8||state[21]==9||state[21]==7||state[21]==6)){
                    if(state[13]==0&&state[40]>=state[39]+5){
                        state[53]=0;
                        sprites[35].setAnimation(5, 0, false);
                    }
                }
            } else if(state[53]==0){
                if(sprites[35].isFinished(5)){
                    state[52] = 2;
                    sprites[35].setAnimation(4, 2, false);

                    state[53] = 0xA;
                    sprites[35].setAnimation(5, 0xA, false);
                }
            } else if(state[53]==0xA){
                if(sprites[35].isFinished(5)){
                    state[53]=0xB;
                    sprites[35].setAnimation(5, 0xB, false);
                }
            } else if(state[53]==0xB){
                if(sprites[35].isFinished(5)){
                    randomizeTarget();
                    state[13]=1;
                    state[53]=7;
                    sprites[35].setAnimation(5, 7, false);
                }
            }

            // eyes animation
            if(state[52]==2){
                if(sprites[35].isFinished(4)){
                    state[52] = 9;
                    sprites[35].setAnimation(4, 9, true);
                }
            } else if(state[52]==5){
                if(sprites[35].isFinished(4)){
                    state[52] = 9;
                    sprites[35].setAnimation(4, 9, true);
                }
            }
            else if(state[52]==9){
                int dx = state[0]-(state[47]+50);
                // Within 70 px the face shows frame 27. Beyond that the eyes turn once, to 28 on
                // the left or 29 on the right. At exactly 70 px neither branch runs and the face
                // keeps its frame.
                if(Math.abs(dx)<70){
                    state[54] = 27;
                } else{
                    // Checking state[54] stops the turn from replaying while the face already
                    // looks that way.
                    if(state[54] != 28&&dx<0&&Math.abs(dx) > 70){

                        state[52] = 3;
                        sprites[35].setAnimation(4, 3, false);

                    } else if(state[54] != 29&&dx>0&&Math.abs(dx) > 70){
                        state[52] = 4;
                        sprites[35].setAnimation(4, 4, false);
                    }
                }
            } else if(state[52]==3){
                if(sprites[35].isFinished(4)){
                    state[54] = 28;
                    state[52] = 9;
                    sprites[35].setAnimation(4, 9, true);
                }
            } else if(state[52]==4){
                if(sprites[35].isFinished(4)){
                    state[54] = 29;
                    state[52] = 9;
                    sprites[35].setAnimation(4, 9, true);
                }
            }
        }
    }
    public static final void updatePhysics(){
        if(state[13]==1){
            // previous position
            state[78] = state[14];
            state[79] = state[15];
            state[80] = state[16];
            int z=0;

            state[14] = state[63]+(state[7]*state[12]/3/10);
            // t is state[12] and grows by 2 per tick. Each axis moves velocity*t/30 from the
            // launch point in state[63..65], and height also loses (4*t*t/9)>>1. Example: t=6 and
            // state[8]=100 give 20 up minus 8 of fall, so state[15] = state[64]+12. Division runs
            // left to right, so the product is taken before dividing.
            state[15] = state[64]+((state[8]*state[12]/3/10)-((4*state[12]*state[12]/3/3)>>1));
            state[16] = state[65]+(state[9]*state[12]/3/10);

            // Depth picks one of five frame steps of 400 units each: 0 to 399 gives 0, and 1600
            // and up gives 4.
            z=state[16] / 400;
            if(z>=5){
                z = 4;
            }
            state[34] = state[73]+z;
            state[11] = sprites[35].getFrameWidth(state[34])>>1;
            // Landing height depends on depth. From 551 to 699 the flight stops at 37, clamped
            // there, and calls pushSlot. At 700 and up it stops at 72 or lower, and otherwise at 0
            // or lower. Leaving the visible camera range also ends the flight.
            if (state[16] > 550&&state[16] < 700){
                if(state[15]<=37){
                        state[15] = 37;
                    pushSlot();
                    state[13] = 0;

                }
            } else if(state[16] >= 700){
                if(state[15]<=72){
                    state[13] = 0;
                }
            } else if(state[15]<=0){
                state[13] = 0;
            }
            if(state[14]<state[3]||state[14]>state[3]+176){
                state[13]=0;
            }


            // checkHit still runs on the tick the flight ended.
            state[12]+=2;
            if(state[31] == 0){
                checkHit();
            }
        }
    }


}
