import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int scratchValue;
    static int scratchCount;
    public static Graphics currentGraphics;
    public static int activeIndex;
    static int[] tableValues;
    public static boolean pendingFlag;
    static int[][] gridData;
    public static boolean enabledFlag;
    public static long timeMark;
    public static int modeValue;
    public static int queuedValue;
    public static final int[] scrollOffsets;
    public static final int[] bobOffsets;
    public static boolean cameraCatchUp;
    public static boolean fallFlag;
    static int[][] levelData;
    public static boolean[] platformHit;
    public static int[] platformHeights;
    public static int[] platformStates;
    public static int[] platformPositions;
    public static int swingStep;
    public static int markerOffset;
    public static int swingOffset;
    public static int liftOffset;
    public static int markerIndex;
    public static boolean swingReversed;
    public static boolean markerVisible;
    public static int courseLength;
    public static int collectedCount;
    public static int liftStep;
    public static int liftMax;
    public static long effectStartTick;
    public static long stepStartTick;
    public static boolean idleFlag;
    public static boolean resetSparkle;
    public static long currentTime;
    public static long timeLimit;
    static int[][] spawnTable;
    public static Sprite[] sprites;
    public static int gameType;
    public static int levelIndex;
    public static int[][] levelGoals;
    public static boolean hintTriggered;
    public static byte difficulty;
    public static int gameState;
    public static boolean paused;
    public static boolean hintPending;
    public static long hintTick;
    public static int playState;
    public static long accumulatedTime;
    public static long roundStartTime;
    public static boolean firstStepPending;
    public static int tutorialStep;
    public static int tutorialTarget;
    public static long tickCount;
    public static int stageSetting;
    public static Graphics bufferGraphics;
    public static int keysPressed;
    public static int keysHeld;
    public static boolean forceRedraw;
    // Player values come first; per-object tables of 35 entries each start at index 32.
    public static int[] gameData;

    public static final void applyAction(int x) {
        boolean reset = true;
        switch (x) {
            case 0:
                gameData[3] = 49;
                break;
            case 1:
                gameData[3] = 48;
                reset = false;
                break;
            case 2:
            case 3:
                gameData[3] = 29;
                break;
            case 4:
                gameData[11] = gameData[22];
                gameData[12] = 11;
                if (gameData[2] == 1) {
                    gameData[13] = -17;
                } else {
                    gameData[13] = 17;
                }

                gameData[3] = 12;
                reset = false;
                break;
            case 5:
                // The jump depends on the object type at the target gameData[11]. A target of -1,
                // or the same type as the current object, gives the plain jump (animation 46 in
                // place on the raft, otherwise a 62 px leap). Types 3 and 6 get the high jump of
                // 44 px. Other types get the 29 px jump, which rises (dy -13) only when the target
                // is the raft. A negative dx is used whenever facing (gameData[2]) is 1.
                if (gameData[32 + gameData[11] + 35] != -1 && gameData[32 + gameData[11] + 35] != gameData[32 + gameData[10] + 35]) {
                    if (gameData[32 + gameData[11] + 35] != 6
                            && gameData[32 + gameData[11] + 35] != 3) {
                        if (gameData[11] == gameData[22]) {
                            gameData[3] = 45;
                            gameData[12] = -13;
                            if (gameData[2] == 1) {
                                gameData[13] = -29;
                            } else {
                                gameData[13] = 29;
                            }

                        } else {
                            gameData[3] = 37;
                            gameData[12] = 0;
                            if (gameData[2] == 1) {
                                gameData[13] = -29;
                            } else {
                                gameData[13] = 29;
                            }

                        }

                    } else {
                        gameData[3] = 44;
                        gameData[12] = 13;
                        if (gameData[2] == 1) {
                            gameData[13] = -44;
                        } else {
                            gameData[13] = 44;
                        }

                    }

                } else if (gameData[11] == gameData[22]) {
                    gameData[3] = 46;
                    gameData[12] = 0;
                    gameData[13] = 0;
                } else {
                    gameData[3] = 37;
                    gameData[12] = 0;
                    if (gameData[2] == 1) {
                        gameData[13] = -62;
                    } else {
                        gameData[13] = 62;
                    }

                }

                reset = false;
                break;
            case 6:
                sprites[17].setAnimation(2, 3, true);
                gameData[14] = 15;
                gameData[3] = 33;
                reset = true;
                break;
            case 7:
                sprites[17].setAnimation(2, 4, true);
                gameData[14] = 15;
                gameData[3] = 32;
                reset = true;
                break;
            case 8:
                sprites[17].setAnimation(2, 5, true);
                gameData[14] = 15;
                if (gameData[10] == gameData[22]) {
                    gameData[3] = 47;
                } else {
                    gameData[3] = 4;
                }

                reset = true;
                break;
            case 9:
                gameData[27] = 0;
                if (fallFlag) {
                    gameData[3] = 38;
                } else {
                    gameData[3] = 40;
                }

                reset = false;
                break;
            case 10:
                setPlayState(296);
                if (fallFlag) {
                    gameData[3] = 39;
                } else {
                    gameData[3] = 41;
                }

                reset = true;
                break;
            case 11:
                if (!hasQueuedAction()) {
                    gameData[3] = getIdleAnimation();
                    reset = false;
                } else {
                    changeState(gameData[18]);
                }

                break;
        }

        // The animation is reapplied only when it changes. Requesting the current one again never
        // restarts it, whatever the reset flag says.
        if (gameData[4] != gameData[3]) {
            sprites[12].setAnimation(0, gameData[3], reset);
            gameData[4] = gameData[3];
        }

    }

    public static final void updateRaft() {
        if (gameData[32 + gameData[22] + 0] == 1) {
            if (bobOffsets.length - 1 > gameData[15]) {
                gameData[15]++;
            }

            // The bob index stops at the last entry, so the raft settles at 88 plus that offset.
            gameData[32 + gameData[22] + 140] = 88 + bobOffsets[gameData[15]];
            // The raft advances 3 px per tick while the camera is at or below 2068 and the raft is
            // not past the right screen edge (camera + 176). A standing player is carried along,
            // except in state 5, which moves by its own dx.
            if (gameData[5] <= 2068
                    && gameData[5] + 176 >= gameData[32 + gameData[22] + 105]) {
                gameData[32 + gameData[22] + 105] += 3;
                if (gameData[10] == gameData[22]
                        && gameData[8] != 5) {
                    gameData[0] += 3;
                }

            }

            // Reaching x 2068 on the raft drops the player with fallFlag false.
            if (gameData[10] == gameData[22]
                    && gameData[0] >= 2068) {
                gameData[10] = -1;
                fallFlag = false;
                changeState(9);
            }

            // The raft retires (state 5) once it is 44 px past the right edge, unless the player
            // stands on object gameData[21].
            if (gameData[5] + 176 + 44 < gameData[32 + gameData[22] + 105]
                    && gameData[10] != gameData[21]) {
                gameData[32 + gameData[22] + 0] = 5;
            }

            if (gameData[10] == gameData[22]) {
                gameData[1] = gameData[32 + gameData[22] + 140] + gameData[32 + gameData[22] + 210];
            }

        }

    }

    /**
     * Runs once the jump animation ends. The stored dx/dy is applied once here, then the new x/y
     * is tested against the target object.
     */
    public static final void resolveLanding() {
        if (gameData[32 + gameData[11] + 35] == 5) {
            gameData[0] += gameData[13];
            gameData[1] += gameData[12];
            // Horizontal catch window is the raft centre ±width/2. Vertically the player only
            // needs to reach 10 px above the raft top; anything else falls with fallFlag true.
            if (gameData[0] <= gameData[32 + gameData[22] + 105] + (gameData[32 + gameData[22] + 175] >> 1)
                    && gameData[0] >= gameData[32 + gameData[22] + 105] - (gameData[32 + gameData[22] + 175] >> 1)) {
                if (gameData[1] >= gameData[32 + gameData[22] + 140] - 10) {
                    gameData[1] = gameData[32 + gameData[22] + 140] + gameData[32 + gameData[22] + 210];
                    gameData[10] = gameData[22];
                    gameData[15] = 0;
                    // Landing zones measured from the raft centre, in quarters and eighths of its
                    // width. With width 64: within 16 px is a clean landing (state 1 plus effect
                    // 14); 16 to 24 px gives state 7 on the left or 6 on the right; beyond 24 px
                    // (3/8 of the width, 16 + 8) gives edge state 8, facing is set and x snaps to
                    // the edge at ±32. Each shift truncates on its own, so width 60 gives 15 + 7 =
                    // 22, not 22.5.
                    if (gameData[0] <= gameData[32 + gameData[22] + 105] - ((gameData[32 + gameData[22] + 175] >> 2) + (gameData[32 + gameData[22] + 175] >> 3))) {
                        gameData[2] = 0;
                        gameData[0] = gameData[32 + gameData[22] + 105] - (gameData[32 + gameData[22] + 175] >> 1);
                        changeState(8);
                    } else if (gameData[0] >= gameData[32 + gameData[22] + 105] + ((gameData[32 + gameData[22] + 175] >> 2) + (gameData[32 + gameData[22] + 175] >> 3))) {
                        gameData[2] = 1;
                        gameData[0] = gameData[32 + gameData[22] + 105] + (gameData[32 + gameData[22] + 175] >> 1);
                        changeState(8);
                    } else if (gameData[0] <= gameData[32 + gameData[22] + 105] - (gameData[32 + gameData[22] + 175] >> 2)) {
                        changeState(7);
                    } else if (gameData[0] >= gameData[32 + gameData[22] + 105] + (gameData[32 + gameData[22] + 175] >> 2)) {
                        changeState(6);
                    } else {
                        changeState(1);
                        triggerEffect(14, 0);
                    }

                } else {
                    gameData[10] = -1;
                    fallFlag = true;
                    changeState(9);
                }

            } else {
                gameData[10] = -1;
                fallFlag = true;
                changeState(9);
            }

        } else if (gameData[32 + gameData[11] + 35] == 3
                || gameData[32 + gameData[11] + 35] == 6) {
            gameData[0] += gameData[13];
            gameData[1] += gameData[12];
            if (gameData[0] <= gameData[32 + gameData[11] + 105] + (gameData[32 + gameData[11] + 175] >> 1)
                    && gameData[0] >= gameData[32 + gameData[11] + 105] - (gameData[32 + gameData[11] + 175] >> 1)) {
                // Type 3 and 6 targets are measured from their top plus their y offset. Only
                // object gameData[21] has edge zones (outer quarter gives state 8); every other
                // one lands straight into state 0. A miss falls with fallFlag false.
                if (gameData[1] >= gameData[32 + gameData[11] + 140] + gameData[32 + gameData[11] + 210] - 10) {
                    gameData[1] = gameData[32 + gameData[11] + 140] + gameData[32 + gameData[11] + 210];
                    gameData[10] = gameData[11];
                    if (gameData[11] == gameData[21]) {
                        if (gameData[0] <= gameData[32 + gameData[11] + 105] - (gameData[32 + gameData[11] + 175] >> 2)) {
                            changeState(8);
                        } else if (gameData[0] >= gameData[32 + gameData[11] + 105] + (gameData[32 + gameData[11] + 175] >> 2)) {
                            changeState(8);
                        } else {
                            changeState(0);
                        }

                    } else {
                        changeState(0);
                    }

                } else {
                    gameData[10] = -1;
                    fallFlag = false;
                    changeState(9);
                }

            } else {
                gameData[10] = -1;
                fallFlag = false;
                changeState(9);
            }

        } else {
            gameData[0] += gameData[13];
            gameData[1] += gameData[12];
            changeState(0);
        }

    }

    public static final void handleInput() {
        switch (gameData[8]) {
            case 0:
                if ((keysHeld & 0x10040) != 0) {
                    if (gameData[10] != gameData[22]) {
                        if (gameData[2] == 0) {
                            changeState(2);
                        } else {
                            gameData[2] = 0;
                        }
                    }

                } else if ((keysPressed & 0x40020) != 0
                        || (keysPressed & 0x4004) != 0) {
                    changeState(5);
                }

                break;
            case 1:
                // The 0x4004 bits are taken by the first branch, so only the 0x40020 bits reach
                // state 5 here.
                if ((keysPressed & 0x4004) != 0) {
                    changeState(0);
                } else if ((keysPressed & 0x40020) != 0
                        || (keysPressed & 0x4004) != 0) {
                    changeState(5);
                }

                // Checked after input, so a finished animation still moves the player to state 3
                // in the same tick.
                if (sprites[12].isAnimationDone(0)) {
                    changeState(3);
                }

                break;
            case 2:
                if ((keysHeld & 0x10040) != 0) {
                    if (gameData[2] == 0) {
                        gameData[0] += 4;
                    } else {
                        gameData[2] = 0;
                    }

                } else if ((keysPressed & 0x40020) == 0
                        && (keysPressed & 0x4004) == 0) {
                    changeState(0);
                } else {
                    changeState(5);
                }

                // Walking off the footprint of the current object falls, except on type 3 or
                // object gameData[20], where the player drops into state 4.
                if (!(gameData[0] <= gameData[32 + gameData[10] + 105] + (gameData[32 + gameData[10] + 175] >> 1)
                        && gameData[0] >= gameData[32 + gameData[10] + 105] - (gameData[32 + gameData[10] + 175] >> 1))) {
                    if (gameData[32 + gameData[10] + 35] != 3
                            && gameData[10] != gameData[20]) {
                        gameData[10] = -1;
                        fallFlag = true;
                        changeState(9);
                    } else {
                        changeState(4);
                    }

                }

                break;
            case 3: {
                int move;
                // Slides 4 px per tick toward the object centre and snaps once within 4 px.
                // Starting 10 px left of centre takes 4, 4, then a snap from 2.
                if (Math.abs(move = gameData[0] - gameData[32 + gameData[10] + 105]) < 4) {
                    gameData[0] = gameData[32 + gameData[10] + 105];
                    changeState(0);
                } else if (move < 0) {
                    gameData[0] += 4;
                } else {
                    gameData[0] -= 4;
                }

                if ((keysPressed & 0x40020) != 0
                        || (keysPressed & 0x4004) != 0) {
                    changeState(5);
                }

                break;
            }
            case 4:
                if (sprites[12].isAnimationDone(0)) {
                    resolveLanding();
                }

                break;
            case 5:
                if (sprites[12].isAnimationDone(0)) {
                    resolveLanding();
                } else if (gameData[10] == gameData[22]
                        && gameData[3] == 46) {
                    // updateRaft does not carry a player in state 5, so this 3 px drift is the
                    // only horizontal motion during the in-place raft jump.
                    if (gameData[2] == 0) {
                        gameData[0] += 3;
                    } else {
                        gameData[0] -= 3;
                    }

                }

                break;
            case 6:
                if ((keysHeld & 0x8010) != 0) {
                    gameData[14] += 5;
                } else {
                    gameData[14]--;
                }

                // Balance meter: applyAction starts it at 15. Each held tick adds 5 and each tick
                // without the key takes 1, so holding the key recovers in 3 ticks and doing
                // nothing falls after 15.
                if (gameData[14] >= 30) {
                    changeState(3);
                } else if (gameData[14] <= 0) {
                    gameData[10] = -1;
                    fallFlag = true;
                    changeState(9);
                }

                break;
            case 7:
                if ((keysHeld & 0x10040) != 0) {
                    gameData[14] += 5;
                } else {
                    gameData[14]--;
                }

                if (gameData[14] >= 30) {
                    changeState(3);
                } else if (gameData[14] <= 0) {
                    gameData[10] = -1;
                    fallFlag = false;
                    changeState(9);
                }

                break;
            case 8:
                if ((keysHeld & 0x40020) != 0) {
                    gameData[14] += 5;
                } else {
                    gameData[14]--;
                }

                // Recovering from an edge landing scores 53 on the raft and 5 elsewhere. The
                // queued state is cleared only after state 11 is entered.
                if (gameData[14] >= 30) {
                    if (gameData[10] == gameData[22]) {
                        addScore(53);
                    } else {
                        addScore(5);
                    }

                    changeState(11);
                    gameData[18] = 0;
                } else if (gameData[14] <= 0) {
                    gameData[10] = -1;
                    fallFlag = false;
                    changeState(9);
                }

                break;
            case 9:
                if (sprites[12].isAnimationDone(0)) {
                    changeState(10);
                }

                break;
            case 11:
                if (sprites[12].isAnimationDone(0)) {
                    changeState(11);
                }
                break;
        }

        // No collisions during a jump or while standing on nothing.
        if (gameData[8] != 5
                && gameData[10] != -1) {
            checkCollisions();
        }

    }

    public static final void checkCollisions() {
        int ax1 = gameData[0] - 3;
        int ax2 = gameData[0] + 3;
        int ay2 = gameData[1] + 34;
        int ay1 = gameData[1] + 5;
        // Object fields sit 35 entries apart from index 32: +0 state, +35 type, +105 x, +140 y,
        // +175 width, +210 y offset, +245 collision box, +280 active flag. Only active objects
        // with a nonzero state are tested.
        for (int num = 0; num < 35; num++) {
            if (gameData[32 + num + 280] == 1
                    && gameData[32 + num + 0] != 0) {
                // Each box is 4 ints in sprite 40's table: x offset, y offset, width, height.
                // Boxes extend upward from the object's y, so by1 = y - (h + yoff) and by2 = y -
                // yoff.
                int bx1 = gameData[32 + num + 105] + sprites[40].collisionBoxes[gameData[32 + num + 245] * 4 + 0];
                int bx2 = gameData[32 + num + 105] + (sprites[40].collisionBoxes[gameData[32 + num + 245] * 4 + 2] + sprites[40].collisionBoxes[gameData[32 + num + 245] * 4 + 0]);
                int by1 = gameData[32 + num + 140] - (sprites[40].collisionBoxes[gameData[32 + num + 245] * 4 + 3] + sprites[40].collisionBoxes[gameData[32 + num + 245] * 4 + 1]);
                int by2 = gameData[32 + num + 140] - sprites[40].collisionBoxes[gameData[32 + num + 245] * 4 + 1];
                if (rectsOverlap(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) {
                    // Any type but 4 knocks the player off. A type 4 object at or ahead of the
                    // player's x does too, and is set to state 2. One already behind the player is
                    // set to state 3 and the loop goes on. The loop returns on the first fall so
                    // that changeState(9) runs only once.
                    if (gameData[32 + num + 35] != 4) {
                        gameData[10] = -1;
                        fallFlag = false;
                        changeState(9);
                        return;
                    }
                    if (gameData[32 + num + 105] >= gameData[0]) {
                        sprites[40].setAnimation(1, 0, false);
                        gameData[32 + num + 0] = 2;
                        gameData[10] = -1;
                        fallFlag = false;
                        changeState(9);
                        return;
                    }
                    sprites[40].setAnimation(1, 5, false);
                    gameData[32 + num + 0] = 3;
                }

            }

        }

    }

    public static final void updateCamera() {
        // Once the player is more than 110 px ahead of the camera, catch-up mode scrolls 3 px per
        // tick until the player sits 88 px (half of the 176 px screen) from the left edge. Then it
        // snaps the camera there.
        if (gameData[0] - gameData[5] > 110) {
            cameraCatchUp = true;
        }

        // Dead zone: the camera only scrolls, 3 px per tick, when the player's screen x is below
        // 84 or above 92. It is kept between 3 and 1892.
        if (gameData[0] - gameData[5] < 84) {
            if (gameData[5] > 3
                    && gameData[0] - 88 < gameData[5]) {
                gameData[5] -= 3;
            }

        } else if (gameData[0] - gameData[5] > 92
                && gameData[5] < 1892
                && gameData[0] - 88 > gameData[5]) {
            gameData[5] += 3;
        }

        if (cameraCatchUp) {
            if (gameData[0] - 88 > gameData[5]) {
                if (gameData[5] < 1892) {
                    gameData[5] += 3;
                }

            } else {
                gameData[5] = gameData[0] - 88;
                cameraCatchUp = false;
            }

        }

        // The shake index stops at the last entry, and that entry is then added to the camera on
        // every call, so the camera drifts unless it is 0.
        if (scrollOffsets.length - 1 > gameData[28]) {
            gameData[28]++;
        }

        // Shake moves the camera x by the offset and gameData[6] by twice the offset.
        gameData[6] = 220 + scrollOffsets[gameData[28]] * 2;
        gameData[5] += scrollOffsets[gameData[28]];
    }

    // 0 = set up, 1 = update, 2 = paint, 3 = release resources
    public static final void handleGame(int i) {
        if (i == 0) {
            hintTriggered = false;
            gameData = new int[12];
            // difficulty must be 0, 1 or 2. Otherwise the platform count stays 0 and the
            // courseLength line reads platformPositions[-1]. Timed mode (gameType 3) always gets
            // 50 platforms. swingStep sets the pointer speed.
            if (difficulty == 0) {
                if (gameType == 3) {
                    gameData[11] = 50;
                } else {
                    gameData[11] = 9;
                }
                swingStep = 2;
            } else if (difficulty == 1) {
                if (gameType == 3) {
                    gameData[11] = 50;
                } else {
                    gameData[11] = 15;
                }
                swingStep = 3;
            } else if (difficulty == 2) {
                if (gameType == 3) {
                    gameData[11] = 50;
                } else {
                    gameData[11] = 20;
                }
                swingStep = 4;
            }

            hintPending = true;
            platformHit = new boolean[gameData[11]];
            platformHeights = new int[gameData[11]];
            platformStates = new int[gameData[11]];
            platformPositions = new int[gameData[11]];
            gameData[0] = 25;
            gameData[1] = 148;
            gameData[3] = 0;
            currentGraphics = bufferGraphics;
            // Platforms are 39 px apart starting at 85: 85, 124, 163, and so on. With 9 platforms
            // the last is at 397 and courseLength is 443. With 50 it is 1996 and 2042.
            for (int x = 0; x < gameData[11]; x++) {
                if (x == 0) {
                    platformPositions[x] = 85;
                } else {
                    platformPositions[x] = platformPositions[x - 1] + 26 + 13;
                }
                // A height of 89 maps to frame 0 in drawPlatforms: 17 - (89 + 13) / 6 = 0.
                platformHeights[x] = 89;
                platformStates[x] = 0;
                platformHit[x] = false;
            }

            int iNumRow = getNumRows();
            int iNumCol = getNumColumns();
            int iPlayerColumn = getPlayerColumn();
            int iPlayerColumnRight = getPlayerColumnRight(iNumCol);
            int iNumRowRight = getNumRowsRight(iPlayerColumn);
            sprites[12].configureLayer(0, iNumRow, iPlayerColumnRight, iNumRowRight, iNumCol, iPlayerColumn, false);
            sprites[12].setFrame(0, 0);
            sprites[12].setAnimation(0, 15, true);
            sprites[17].setAnimation(2, 5, true);
            sprites[42].setAnimation(3, 3, true);
            sprites[17].setAnimation(4, 9, false);
            courseLength = platformPositions[gameData[11] - 1] + 46;
            markerVisible = false;
            gameData[8] = 0;
            tickCount = 0L;
            gameData[7] = 0;
            tutorialStep = 146;
            firstStepPending = true;
            setPlayState(0);
            collectedCount = 0;
            accumulatedTime = 0L;
            roundStartTime = System.currentTimeMillis();
            currentTime = System.currentTimeMillis();
            stageSetting = 6;
        }

        if (i == 1) {
            if (gameState == 7) {
                // The hint effect fires at most once per setup, because hintPending is set only in
                // mode 0. hintTriggered keeps the request alive until then.
                if (tutorialStep != 147
                        && tutorialTarget == 147) {
                    hintTriggered = true;
                    if (hintPending) {
                        triggerEffect(13, 0);
                        hintTick = tickCount;
                        hintPending = false;
                    }

                }

                if (hintTriggered && hintPending) {
                    triggerEffect(13, 0);
                    hintTick = tickCount;
                    hintPending = false;
                }

                // The first move away from 146 is forced to 147.
                if (tutorialStep != 146
                        && firstStepPending) {
                    tutorialStep = 147;
                    firstStepPending = false;
                }

                tickCount += 1L;
            }

            if (gameState == 9 || gameState == 10 || gameState == 16) {
                switch (playState) {
                    case 0:
                        setPlayState(5);
                        setPhase(6, true);
                        roundStartTime = System.currentTimeMillis();
                        break;
                    case 1:
                        if (gameType == 3 && currentTime - roundStartTime >= timeLimit) {
                            // && binds tighter than ||. Goal type 1 needs at least the target
                            // count collected; goal type 2 needs at most that count.
                            if (levelGoals[toLogicalIndex(levelIndex)][0] == 1 && levelGoals[toLogicalIndex(levelIndex)][2] <= collectedCount || levelGoals[toLogicalIndex(levelIndex)][0] == 2 && levelGoals[toLogicalIndex(levelIndex)][2] >= collectedCount) {
                                setPhase(3, true);
                                setPlayState(2);
                                endRound(true);
                            } else {
                                setPlayState(296);
                            }

                        }

                        updateRoundTimer();
                        updatePlayer();
                        break;
                    case 2:
                        // Keeps both effect timers pinned to the current tick, so their time
                        // windows start only when this state is left.
                        stepStartTick = effectStartTick = tickCount;
                        if (gameType != 3) {
                            updatePlayer();
                        }
                        break;
                    case 3:
                        updatePlayer();
                        break;
                    case 5:
                        // The walk-in moves 5 px per tick from 25, so it takes 3 ticks to reach
                        // 40. The round clock restarts afterwards so the walk-in is not timed.
                        if (gameData[0] < 40) {
                            gameData[0] = gameData[0] + 5;
                            break;
                        }
                        roundStartTime = System.currentTimeMillis();
                        setPlayState(1);
                        setPhase(7, true);
                        stepStartTick = effectStartTick = tickCount;
                        break;
                    case 296:
                        updatePlayer();
                        break;
                }

                tickCount += 1L;
                updateScene();
            }

            updateCommon();
        }

        if (i == 2) {
            // The scene is skipped in game state 17 unless forceRedraw is set. The interface is
            // always drawn last, on top. The draw calls above run back to front.
            if (gameState != 17
                    || forceRedraw) {
                bufferGraphics.setClip(0, 0, 176, 220);
                currentGraphics = bufferGraphics;
                drawBackground(currentGraphics);
                drawCourseEnds(bufferGraphics);
                drawPlatforms(bufferGraphics);
                drawPlayer(bufferGraphics);
                drawObstacles(bufferGraphics);
                drawMarker(bufferGraphics);
                drawPointer(bufferGraphics);
                drawSparkle(bufferGraphics);
                if (gameType == 3) {
                    drawTimer(bufferGraphics);
                }

                drawOverlay(bufferGraphics);
            }
            drawInterface(bufferGraphics);
        }

        if (i == 3) {
            Sprite.freeResources();
        }

    }

    public static final void drawTimer(Graphics graphics) {
        // The clock freezes while paused or outside play state 1. It shows the full time during
        // the walk-in or in game state 7.
        if (!paused && playState == 1) {
            currentTime = System.currentTimeMillis();
        }

        if (playState == 5 || gameState == 7) {
            currentTime = roundStartTime;
        }

        int frameIndex = 0;
        // timeLimit must be at least 8, or timeLimit / 8 is 0 and this divides by zero. Elapsed
        // time picks one of 9 frames: with a 60000 ms limit, each 7500 ms moves one frame.
        int iWait = (int) ((currentTime - roundStartTime) / (timeLimit / 8L));
        sprites[17].drawFrame(graphics, 37, 88, 200, 0, 0, 0);
        sprites[17].drawFrame(graphics, 27 + iWait, 74, 226, 0, 0, 0);
        sprites[2].drawText(graphics, formatTime((int) (timeLimit - (currentTime - roundStartTime))), 93, 198, 1);
        sprites[2].drawText(graphics, new StringBuffer().append("X ").append(collectedCount).toString(), 152, 205, 1);
    }

    public static final void drawBackground(Graphics graphics) {
        int screenH = 176;
        // Scroll is rounded down to a multiple of 5, so the background moves in 5 px steps. For
        // 183: 180 % 176 = 4, and tiles are drawn at -4 and 171.
        int step = gameData[3] / 5;
        int offset = step * 5 % screenH;
        int startY = offset * -1;
        for (int y = startY; y < screenH; y += (screenH - 1)) {
            sprites[41].drawFrame(graphics, 0, y, 0, 0, 0, 0);
        }

    }

    public static final void drawCourseEnds(Graphics graphics) {
        sprites[42].drawFrame(graphics, 21, 46 - gameData[3], 213, 0, 0, 0);
        sprites[42].drawFrame(graphics, 21, platformPositions[gameData[11] - 1] - gameData[3], 213, 1, 0, 0);
    }

    public static final void drawPlatforms(Graphics graphics) {
        int frameEnd = 0;
        int frameStart = 0;
        int frameStarGrow;
        if (gameData[7] != 0) {
            frameStarGrow = gameData[7] - 1;
        } else {
            frameStarGrow = 0;
        }

        // The last platform is skipped because drawCourseEnds draws it. Drawing right to left lets
        // the left platforms overlap the ones after them.
        for (int x = gameData[11] - 2; x >= 0; x--) {
            // The platform before gameData[7] plays its grow animation for 50 ticks after
            // stepStartTick, as long as it still has full height.
            if (x == frameStarGrow
                    && platformHeights[x] == 89
                    && gameData[7] != 0
                    && tickCount - stepStartTick < 50L) {
                sprites[42].drawAnimation(graphics, 3, platformPositions[x] - gameData[3], 213, 0, 0, 0);
                sprites[42].advanceAnimation(3, paused);
            } else if (platformPositions[x] - gameData[3] < 186) {
                int index = 17 - (platformHeights[x] + 13) / 6;
                if (platformStates[x] == 1) {
                    sprites[42].drawFrame(graphics, index, platformPositions[x] - gameData[3], 213, 1, 0, 0);
                } else {
                    sprites[42].drawFrame(graphics, index, platformPositions[x] - gameData[3], 213, 0, 0, 0);
                }

            }

        }

    }

    public static final void drawPlayer(Graphics graphics) {
        sprites[12].drawAnimationLayer(graphics, 0, gameData[0] - gameData[3], gameData[1] + 0 + 0, 0, 0, 0);
        sprites[12].advanceAnimationLayer(0, paused);
    }

    public static final void drawMarker(Graphics graphics) {
        if (markerVisible) {
            if (gameData[7] != gameData[11] - 1 && playState == 1) {
                sprites[17].drawAnimation(graphics, 5, platformPositions[gameData[7]] - 6 + markerOffset - gameData[3], 156, 0, 0, 0);
            }

            // Advances even when the marker is not drawn, so it stays in step.
            sprites[17].advanceAnimation(5, paused);
        }
    }

    public static final void drawPointer(Graphics graphics) {
        // The offset moves before the bounds test, so it can pass ±15 by up to swingStep - 1. With
        // step 4 from 0 it reaches 16 before turning. At gameData[7] equal to the count, the lower
        // turn point is -8.
        if (swingOffset < 15 && !swingReversed) {
            swingOffset += swingStep;
        } else if (swingOffset > -15 && swingReversed) {
            swingOffset -= swingStep;
        }

        if (gameData[7] != gameData[11]) {
            if (swingOffset >= 15) {
                swingReversed = true;
            }

            if (swingOffset <= -15) {
                swingReversed = false;
            }

        } else {
            if (swingOffset >= 15) {
                swingReversed = true;
            }

            if (swingOffset <= -8) {
                swingReversed = false;
            }

        }

        if (gameData[6] == 5) {
            // Lift grows only in phase 5 and stays below liftMax. Any other phase resets it to 0.
            if (liftOffset < liftMax - liftStep) {
                liftOffset += liftStep;
            }

        } else {
            liftOffset = 0;
        }

        if (gameData[7] != gameData[11]
                && playState == 1) {
            sprites[17].drawFrame(graphics, 21, platformPositions[gameData[7]] - 6 + swingOffset + liftOffset - gameData[3], 131, 0, 0, 0);
        }

    }

    public static final void drawSparkle(Graphics graphics) {
        if (resetSparkle) {
            resetSparkle = false;
            sprites[17].setAnimation(4, 9, false);
        }

        if (gameData[7] != gameData[11] && gameData[7] != 0
                && gameState == 9) {
            if (!sprites[17].isAnimationDone(4)) {
                sprites[17].drawAnimation(graphics, 4, platformPositions[gameData[7]] - 6 + swingOffset + liftOffset - gameData[3], 131, 0, 0, 0);
            }

            // The sparkle advances every 4th tick for 32 ticks after effectStartTick, so at most 8
            // frames.
            if ((tickCount - effectStartTick) % 4L == 0L && tickCount - effectStartTick < 32L) {
                sprites[17].advanceAnimation(4, paused);
            }

        }

    }

    /**
     * i must be below the platform count.
     */
    public static final void markPlatform(int i, int state) {
        platformHit[i] = true;
        platformStates[i] = state;
    }

    /**
     * With resume false the phase is stored without calling onPhaseChanged.
     */
    public static final void setPhase(int num, boolean resume) {
        gameData[6] = num;
        if (resume) {
            onPhaseChanged(num);
        }

    }

}
