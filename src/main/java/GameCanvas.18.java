import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static Random random = new Random();
    static int tickCounter;
    static int frameCounter;
    public static int score;
    public static long lastTick;
    public static int score2;
    public static int lastSound;
    public static final int[][] paletteData;
    public static boolean cloudFlag;
    public static boolean chasing;
    public static boolean fireHeld;
    public static boolean dragging;
    public static int[] botX;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyAngle;
    public static int[] armorValues;
    public static int[] enemyHealth;
    public static int[] colorIds;
    public static int[] animFrames;
    public static int[] activeSlots;
    public static int[] boardOffsetY;
    public static int[] bulletSprites; // Layer ids of the six moving objects in sprite 58
    public static int[] enemyIds;      // Layer ids of the 14 slot objects in sprite 59
    public static long lastBulletTick;
    /**
     * y of each moving object; their x is always 88.
     */
    public static int[] bulletY2;
    public static int[] bulletState;
    public static int[] bulletDelay;   // Slot object state (1 = held by the player)
    /**
     * Requested and applied animation of each slot object. applyEnemyState compares them so the
     * sprite is updated only on a change.
     */
    public static int[] enemyNext;
    public static int[]  enemyPrev;
    /**
     * Positions of the slot objects, compared against the player within a distance of 32.
     */
    public static int[] enemyX2;
    public static int[] enemyY2;
    public static int[] enemyDir;      // Side of the slot object: 0 = left, 1 = right

    public static long endTime;
    public static int screenId;            // Index of the label shown on the loading screen
    public static int loadProgress;        // Loading progress counter (0..50)
    public static Sprite[] sprites;        // All loaded sprites
    public static String[] labels;         // Text strings
    public static int[][][] levelData;
    public static int nextScreen;
    public static boolean loading;
    public static int loadWait;
    public static int gameMode;
    public static int currentLevel;
    public static int chosenCard;
    public static int actionCard;
    public static int elapsedSeconds;
    public static boolean timeRecorded;
    public static short[] shortTable;      // Sprite indices per level
    public static long elapsedMillis;
    public static Graphics backBuffer;     // Graphics used for painting
    public static long bufferTimeE;
    public static int bufferOffsetX;
    public static int keyDown;
    public static int keyState;            // Key state tracking (newly pressed)
    public static int keyLast;
    public static int keyState2;           // Key state tracking (held keys)
    public static boolean forceDraw;       // Force redraw needed
    /**
     * Indices used here: 0 x, 1 y, 3 requested animation, 4 applied animation, 6 height above 200,
     * 8 previous state, 9 current state, 10..13 scale factors.
     */
    public static int[] state;             // Player state values
    static int loadCounter;

    public static final void updatePlayer3() {
        // Upper limit reached
        if (state[1] < 120) {
            if (gameMode == 3) {
                // Record elapsed seconds
                elapsedSeconds = (int) ((endTime - elapsedMillis) / 1000);
            }
            setState3(11, true);
            handleSoftKey(2);
            enterSpecialState(true);
            return;
        }

        // Collision with the moving objects
        for (int i = 0; i < 6; i++) {
            // Uses the collision boxes with the moving object at x 88. It counts only while
            // state[1] is above 200 and the state is not already 10, so a second overlap in the
            // same loop does not restart the hit.
            if (collides(sprites[11], 0, state[0], state[1], sprites[58], bulletSprites[i], 88, bulletY2[i], false)
                    && state[1] > 200
                    && state[9] != 10) {
                if (gameMode == 3) {
                    timeRecorded = true;
                }
                setState3(10, true);
            }
        }

        // Movement and direction change
        switch (state[9]) {
            case 0: // Standing/idle - handle movement
                // Key masks are 0x4004 up, 0x20100 down, 0x8010 left and 0x10040 right. With
                // several keys held, the else-if order lets up win over down, down over left, and
                // left over right.
                if ((keyState2 & 0x4004) != 0) {
                    // Moving up
                    if (canMove(0)) {
                        setState3(1, true);
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((keyState2 & 0x20100) != 0) {
                    // Moving down
                    if (canMove(1)) {
                        setState3(2, true);
                        // The test comes before the step, so y can reach 2529 (2524 + 5). Upward
                        // moves clamp at 0 instead.
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((keyState2 & 0x8010) != 0) {
                    // Moving left
                    if (canMove(2)) {
                        // Grab a nearby slot object on the left side
                        for (int j = 0; j < 14; j++) {
                            if (enemyDir[j] == 0) {
                                int dist = approxDistance(state[0], state[1], enemyX2[j], enemyY2[j]);
                                if (dist < 32) {
                                    enemyY2[j] = state[1];
                                    setEnemyState(j, 1, true);
                                    setState3(5, true);
                                    sprites[17].setAnimation(1, 3, true);
                                    break;
                                }
                            }
                        }
                        // Runs whether or not a slot object was grabbed. The setState3(3) below
                        // then replaces state 5, which stays in state[8] as the previous state.
                        state[0] -= 6;
                        setState3(3, true);
                    }
                } else if ((keyState2 & 0x10040) != 0) {
                    // Moving right
                    if (canMove(3)) {
                        // Grab a nearby slot object on the right side
                        for (int j = 0; j < 14; j++) {
                            if (enemyDir[j] == 1) {
                                int dist = approxDistance(state[0], state[1], enemyX2[j], enemyY2[j]);
                                if (dist < 32) {
                                    enemyY2[j] = state[1];
                                    setEnemyState(j, 1, true);
                                    setState3(6, true);
                                    sprites[17].setAnimation(1, 4, true);
                                    break;
                                }
                            }
                        }
                        state[0] += 6;
                        setState3(4, true);
                    }
                }
                break;

            case 1: // Moving up
                if ((keyState2 & 0x4004) != 0) {
                    if (canMove(0)) {
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((keyState2 & 0x20100) != 0) {
                    if (canMove(1)) {
                        setState3(2, true);
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((keyState2 & 0x8010) != 0) {
                    if (canMove(2)) {
                        setState3(3, true);
                        state[0] -= 6;
                    }
                } else if ((keyState2 & 0x10040) != 0) {
                    if (canMove(3)) {
                        state[0] += 6;
                        setState3(4, true);
                    }
                } else {
                    setState3(0, true);
                }
                break;

            case 2: // Moving down
                if ((keyState2 & 0x4004) != 0) {
                    if (canMove(0)) {
                        setState3(1, true);
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((keyState2 & 0x20100) != 0) {
                    if (canMove(1)) {
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((keyState2 & 0x8010) != 0) {
                    if (canMove(2)) {
                        setState3(3, true);
                        state[0] -= 6;
                    }
                } else if ((keyState2 & 0x10040) != 0) {
                    if (canMove(3)) {
                        state[0] += 6;
                        setState3(4, true);
                    }
                } else {
                    setState3(0, true);
                }
                break;

            case 3: // Moving left
                if ((keyState2 & 0x4004) != 0) {
                    if (canMove(0)) {
                        setState3(1, true);
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((keyState2 & 0x20100) != 0) {
                    if (canMove(1)) {
                        setState3(2, true);
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((keyState2 & 0x8010) != 0) {
                    if (canMove(2)) {
                        // Grab a nearby slot object on the left side
                        for (int j = 0; j < 14; j++) {
                            if (enemyDir[j] == 0) {
                                int dist = approxDistance(state[0], state[1], enemyX2[j], enemyY2[j]);
                                if (dist < 32) {
                                    enemyY2[j] = state[1];
                                    // Unlike the grab from idle, this grab also snaps the slot
                                    // object to 20 pixels left of the player.
                                    enemyX2[j] = state[0] - 20;
                                    setEnemyState(j, 1, true);
                                    setState3(5, true);
                                    sprites[17].setAnimation(1, 3, true);
                                    break;
                                }
                            }
                        }
                        state[0] -= 6;
                    }
                } else if ((keyState2 & 0x10040) != 0) {
                    if (canMove(3)) {
                        state[0] += 6;
                        setState3(4, true);
                    }
                } else {
                    setState3(0, true);
                }
                break;

            case 4: // Moving right
                if ((keyState2 & 0x4004) != 0) {
                    // Moving up
                    if (canMove(0)) {
                        setState3(1, true);
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((keyState2 & 0x20100) != 0) {
                    // Moving down
                    if (canMove(1)) {
                        setState3(2, true);
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((keyState2 & 0x8010) != 0) {
                    // Moving left
                    if (canMove(2)) {
                        setState3(3, true);
                        state[0] -= 6;
                    }
                } else if ((keyState2 & 0x10040) != 0) {
                    // Moving right
                    if (canMove(3)) {
                        // Grab a nearby slot object on the right side
                        for (int j = 0; j < 14; j++) {
                            if (enemyDir[j] == 1) {
                                int dist = approxDistance(state[0], state[1], enemyX2[j], enemyY2[j]);
                                if (dist < 32) {
                                    enemyY2[j] = state[1];
                                    enemyX2[j] = state[0] + 20;
                                    setEnemyState(j, 1, true);
                                    setState3(6, true);
                                    sprites[17].setAnimation(1, 4, true);
                                    break;
                                }
                            }
                        }
                        state[0] += 6;
                    }
                } else {
                    setState3(0, true);
                }
                break;

            case 5: // Holding a slot object on the left
                // Pushing reads newly pressed keys, so each press moves 8 pixels rather than every
                // tick. Every left-side slot object in reach moves, and the player moves 8 once
                // per such object.
                if ((keyState & 0x8010) != 0) {
                    // Push held objects left
                    for (int j = 0; j < 14; j++) {
                        int dist = approxDistance(state[0], state[1], enemyX2[j], enemyY2[j]);
                        if (dist < 32 && enemyDir[j] == 0 && canMove(2)) {
                            state[0] -= 8;
                            enemyX2[j] -= 8;
                        }
                    }
                } else if ((keyState2 & 0x4004) != 0) {
                    if (canMove(0)) {
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((keyState2 & 0x20100) != 0) {
                    if (canMove(1)) {
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((keyState2 & 0x10040) != 0) {
                    if (canMove(3)) {
                        state[0] += 6;
                        setState3(4, true);
                    }
                } else {
                    // Held objects slide back to the right
                    for (int j = 0; j < 14; j++) {
                        // With no key held, each held object in reach draws the player and itself
                        // back 2 pixels per tick until x reaches 58. After that the state returns
                        // to idle.
                        int dist = approxDistance(state[0], state[1], enemyX2[j], enemyY2[j]);
                        if (dist < 32 && enemyDir[j] == 0) {
                            if (state[0] < 58) {
                                if (canMove(3)) {
                                    state[0] += 2;
                                    enemyX2[j] += 2;
                                }
                            } else {
                                setState3(0, true); // Reset to idle
                            }
                        }
                    }
                }
                break;

            case 6: // Holding a slot object on the right
                if ((keyState2 & 0x8010) != 0) {
                    if (canMove(2)) {
                        state[0] -= 6;
                        setState3(3, true);
                    }
                } else if ((keyState2 & 0x4004) != 0) {
                    if (canMove(0)) {
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((keyState2 & 0x20100) != 0) {
                    if (canMove(1)) {
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((keyState & 0x10040) != 0) {
                    // Push held objects right
                    for (int j = 0; j < 14; j++) {
                        // Mirror of state 5 on the right: a newly pressed key, and 8 pixels per
                        // object in reach.
                        int dist = approxDistance(state[0], state[1], enemyX2[j], enemyY2[j]);
                        if (dist < 32 && enemyDir[j] == 1 && canMove(3)) {
                            state[0] += 8;
                            enemyX2[j] += 8;
                        }
                    }
                } else {
                    // Held objects slide back to the left
                    for (int j = 0; j < 14; j++) {
                        int dist = approxDistance(state[0], state[1], enemyX2[j], enemyY2[j]);
                        if (dist < 32 && enemyDir[j] == 1) {
                            // Slides back until x is 118 or less, then returns to idle.
                            if (state[0] > 118) {
                                if (canMove(2)) {
                                    state[0] -= 2;
                                    enemyX2[j] -= 2;
                                }
                            } else {
                                setState3(0, true); // Reset to idle
                            }
                        }
                    }
                }
                break;

            case 9:
                // Wait for animation to complete
                if (sprites[11].isAnimationFinished(0)) {
                    setState3(0, true); // Reset to idle
                }
                break;

            case 10: // After a collision
                if (sprites[11].isAnimationFinished(0)) {
                    // Called on every tick after the animation ends, for as long as the state
                    // stays 10.
                    handleSoftKey(296);
                }
                break;
        }

        computeAltitude();
    }

    public static final void computeAltitude() {
        // Height above 200, clamped at zero
        if (state[1] - 200 > 0) {
            // For example, y 350 gives 150.
            state[6] = state[1] - 200;
        } else {
            state[6] = 0;
        }
    }

    public static final void setState3(int newState, boolean doApply) {
        // State 12 is never recorded as the previous state, so state[8] keeps the state from
        // before it. With doApply false only state[9] changes and the animation stays.
        if (state[9] != 12) {
            state[8] = state[9];
        }
        state[9] = newState;
        if (doApply) {
            applyState(newState);
        }
    }

    // Apply the player animation that belongs to a state
    public static final void applyState(int stateId) {
        boolean shouldLoop = true;
        switch (stateId) {
            case 0: // Idle/standing
                state[3] = 0;
                break;
            case 1: // Moving up
                state[3] = 30;
                break;
            case 2: // Moving down
                state[3] = 25;
                break;
            case 3: // Moving left
                state[3] = 26;
                break;
            case 4: // Moving right
                state[3] = 23;
                break;
            case 5: // Holding left
                state[3] = 29;
                break;
            case 6: // Holding right
                state[3] = 28;
                break;
            case 9:
                state[3] = 27;
                shouldLoop = false;
                break;
            case 10: // After a collision: one of two animations at random
                // Masking off the sign bit keeps the remainder non-negative, so the pick is 0 or 1
                // with equal odds. The same idiom gives 0..2 and 0..22 elsewhere.
                if ((random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0) {
                    state[3] = 31;
                } else {
                    state[3] = 32;
                }
                shouldLoop = false;
                break;
            case 11:
                state[3] = 24;
                shouldLoop = true;
                break;
        }

        // Same guard for the player. The animation restarts only when the state maps to a
        // different animation id, so re-entering a state keeps the running animation.
        if (state[4] != state[3]) {
            sprites[11].setAnimation(0, state[3], shouldLoop);
            state[4] = state[3];
        }
    }

    public static final void updateEnemies() {
        for (int i = 0; i < 14; i++) {
            switch (bulletDelay[i]) {
                case 1: // Held: released once out of reach
                    // A held slot object goes back to state 0 once the player is 32 or more away.
                    int dist = approxDistance(state[0], state[1], enemyX2[i], enemyY2[i]);
                    if (dist >= 32) {
                        setEnemyState(i, 0, true);
                    }
                    break;
            }
        }
    }

    /**
     * The parameter named state hides the player state array here and in applyEnemyState. Inside
     * these methods, state is the new slot state, 0 or 1.
     */
    public static final void setEnemyState(int index, int state, boolean doApply) {
        bulletDelay[index] = state;
        if (doApply) {
            applyEnemyState(state, index);
        }
    }

    public static final void applyEnemyState(int state, int index) {
        int shouldLoop = 0;
        switch (state) {
            case 0: // Animation 1
                enemyNext[index] = 1;
                break;
            case 1: // Animation 0
                enemyNext[index] = 0;
                break;
        }
        // Only a change of animation reaches the sprite, so calling this every tick does not
        // restart the animation. A new enemyPrev holds 0 and state 0 asks for animation 1, so the
        // first call always sets it.
        if (enemyPrev[index] != enemyNext[index]) {
            sprites[59].setAnimation(enemyIds[index], enemyNext[index], true);
            enemyPrev[index] = enemyNext[index];
        }
    }

    /**
     * Factors -31/320 for x and 31/320 for y, read by scaleX and scaleY.
     */
    public static final void initScreenScale() {
        state[10] = -31;
        state[11] = 320;
        state[12] = 31;
        state[13] = 320;
    }

    public static final int scaleX(int value) {
        // Multiplying before dividing keeps precision. scaleX(100) = -3100 / 320 = -9, truncated
        // toward zero, and scaleY(100) = 9. The product overflows int for values beyond about 69
        // million.
        return value * state[10] / state[11];
    }

    public static final int scaleY(int value) {
        return value * state[12] / state[13];
    }

    public static final void initPlatforms() {
        bulletSprites = new int[6];
        bulletY2 = new int[6];
        bulletState = new int[6];
        int count = 0;
        for (int i = 0; i < 6; i++) {
            bulletSprites[i] = 2 + i;
            sprites[58].setAnimation(bulletSprites[i], 0, true);
            // The moving objects start 650 apart, at y 100, 750, 1400, 2050, 2700 and 3350 on
            // layers 2..7. The collision code always places them at x 88.
            bulletY2[i] = 100 + i * 650;
            bulletState[i] = 1;
        }
        lastBulletTick = 0;
    }

    public static final void initEnemies2() {
        enemyIds = new int[14];
        bulletDelay = new int[14];
        enemyNext = new int[14];
        enemyPrev = new int[14];
        enemyX2 = new int[14];
        enemyY2 = new int[14];
        enemyDir = new int[14];

        int count = 0;
        for (int i = 0; i < 14; i++) {
            // Slot objects use layers 8..21 of sprite 59.
            enemyIds[i] = 8 + i;
            enemyX2[i] = 0;
            enemyY2[i] = 0;
            setEnemyState(i, 0, true);
        }

        // Each level entry of type 0 or 1 takes the next slot, so a level may hold at most 14 such
        // entries or count runs past the arrays. Slots without an entry stay at 0,0 on side 0.
        int length = levelData[4][0].length;
        count = 0;
        for (int i = 0; i < length; i++) {
            switch (levelData[4][0][i]) {
                case 0:
                    // One time in three the slot object is parked at 0,0. Otherwise it sits at x
                    // 40 (left) or 140 (right), at the row's y plus 40.
                    if ((random.nextInt() & 0x7FFFFFFF) % 3 + 0 == 1) {
                        enemyX2[count] = 0;
                        enemyY2[count] = 0;
                    } else {
                        enemyX2[count] = 40;
                        enemyY2[count] = levelData[4][2][i] + 40;
                    }
                    enemyDir[count] = 0;
                    count++;
                    break;
                case 1:
                    if ((random.nextInt() & 0x7FFFFFFF) % 3 + 0 == 1) {
                        enemyX2[count] = 0;
                        enemyY2[count] = 0;
                    } else {
                        enemyX2[count] = 140;
                        enemyY2[count] = levelData[4][2][i] + 40;
                    }
                    enemyDir[count] = 1;
                    count++;
                    break;
            }
        }
    }

    public static final boolean canMove(int direction) {
        int length = levelData[4][0].length;

        if (direction == 0) { // Moving up
            for (int i = 0; i < length; i++) {
                if (levelData[4][0][i] == 0) {
                    // A type-0 row blocks only when x is under 64, and a type-1 row only when x is
                    // over 112. Inside a row's band (y + 30 to y + 55, exclusive) the first
                    // matching row decides: up is allowed only above y + 35, down only below y +
                    // 50. With y 400, up works from 436 to 454 and down from 431 to 449.
                    if (state[1] > levelData[4][2][i] + 30 && state[1] < levelData[4][2][i] + 55 && state[0] < 64) {
                        if (state[1] > levelData[4][2][i] + 30 + 5) {
                            return true;
                        }
                        return false;
                    }
                } else if (levelData[4][0][i] == 1) {
                    if (state[1] > levelData[4][2][i] + 30 && state[1] < levelData[4][2][i] + 55 && state[0] > 112) {
                        if (state[1] > levelData[4][2][i] + 30 + 5) {
                            return true;
                        }
                        return false;
                    }
                }
            }
            return true;
        } else if (direction == 1) { // Moving down
            // Check collisions with the moving objects first
            for (int i = 0; i < 6; i++) {
                // Downward and sideways moves are refused on any frame-size overlap with a moving
                // object. Upward moves skip this test.
                if (collides(sprites[11], 0, state[0], state[1], sprites[58], bulletSprites[i], 88, bulletY2[i], true)) {
                    return false;
                }
            }
            for (int i = 0; i < length; i++) {
                if (levelData[4][0][i] == 0) {
                    if (state[1] > levelData[4][2][i] + 30 && state[1] < levelData[4][2][i] + 55 && state[0] < 64) {
                        if (state[1] < levelData[4][2][i] + 55 - 5) {
                            return true;
                        }
                        return false;
                    }
                } else if (levelData[4][0][i] == 1) {
                    if (state[1] > levelData[4][2][i] + 30 && state[1] < levelData[4][2][i] + 55 && state[0] > 112) {
                        if (state[1] < levelData[4][2][i] + 55 - 5) {
                            return true;
                        }
                        return false;
                    }
                }
            }
            return true;
        } else if (direction == 2) { // Moving left
            for (int i = 0; i < 6; i++) {
                if (collides(sprites[11], 0, state[0], state[1], sprites[58], bulletSprites[i], 88, bulletY2[i], true)) {
                    return false;
                }
            }
            for (int i = 0; i < length; i++) {
                if (levelData[4][0][i] == 0) {
                    // Left of x 64 is reachable only inside a type-0 row's band, while x is above
                    // 39. Right of 112 is reachable likewise only inside a type-1 row's band,
                    // while x is under 137.
                    if (state[1] > levelData[4][2][i] + 30 && state[1] < levelData[4][2][i] + 55 && state[0] > 39) {
                        return true;
                    }
                }
            }
            // Outside those bands a left step is allowed only while x is above 64, and a right
            // step only while x is under 112.
            return state[0] > 64 ? true : false;
        } else if (direction == 3) { // Moving right
            for (int i = 0; i < 6; i++) {
                if (collides(sprites[11], 0, state[0], state[1], sprites[58], bulletSprites[i], 88, bulletY2[i], true)) {
                    return false;
                }
            }
            for (int i = 0; i < length; i++) {
                if (levelData[4][0][i] == 1) {
                    if (state[1] > levelData[4][2][i] + 30 && state[1] < levelData[4][2][i] + 55 && state[0] < 137) {
                        return true;
                    }
                }
            }
            return state[0] < 112 ? true : false;
        }
        // Any other direction value is allowed.
        return true;
    }

    // Rectangle test between two sprite layers; precise uses the frame size, otherwise the frame's collision box
    public static final boolean collides(Sprite src, int frameS, int srcX, int srcY, Sprite dest, int frameD, int destX, int destY, boolean precise) {
        int v1 = 0, v2 = 0, v3 = 0, v4 = 0;
        int v5 = 0, v6 = 0, v7 = 0, v8 = 0;
       
        if (precise) {
            // Frames are anchored at bottom centre: the left edge is x - width / 2 and the top
            // edge is y - height.
            int deltaX1 = srcX - (src.getFrameWidth(src.getCurrentFrame(frameS)) >> 1);
            int deltaY1 = srcY - src.getFrameHeight(src.getCurrentFrame(frameS));
            int width1 = src.getFrameWidth(src.getCurrentFrame(frameS));
            int height1 = src.getFrameHeight(src.getCurrentFrame(frameS));

            int deltaX2 = destX - (dest.getFrameWidth(dest.getCurrentFrame(frameD)) >> 1);
            int deltaY2 = destY - dest.getFrameHeight(dest.getCurrentFrame(frameD));
            int width2 = dest.getFrameWidth(dest.getCurrentFrame(frameD));
            int height2 = dest.getFrameHeight(dest.getCurrentFrame(frameD));

            // Both modes also require destY >= srcY, so an object at a smaller y than the source
            // never counts.
            if (rectsOverlap(deltaX1, deltaY1, deltaX1 + width1, deltaY1 + height1,
                    deltaX2, deltaY2, deltaX2 + width2,
                    deltaY2 + height2)
                    && destY >= srcY) {
                return true;
            }
        } else {
            // collisionRects holds four bytes per frame: x offset, y offset, width and height, all
            // relative to the position.
            int deltaX1 = srcX + src.collisionRects[src.getCurrentFrame(frameS) * 4 + 0];
            int deltaY1 = srcY + src.collisionRects[src.getCurrentFrame(frameS) * 4 + 1];
            byte width1 = src.collisionRects[src.getCurrentFrame(frameS) * 4 + 2];
            byte height1 = src.collisionRects[src.getCurrentFrame(frameS) * 4 + 3];

            int deltaX2 = destX + dest.collisionRects[dest.getCurrentFrame(frameD) * 4 + 0];
            int deltaY2 = destY + dest.collisionRects[dest.getCurrentFrame(frameD) * 4 + 1];
            int width2 = dest.collisionRects[dest.getCurrentFrame(frameD) * 4 + 2];
            int height2 = dest.collisionRects[dest.getCurrentFrame(frameD) * 4 + 3];

            if (rectsOverlap(deltaX1, deltaY1, deltaX1 + width1, deltaY1 + height1,
                    deltaX2, deltaY2, deltaX2 + width2,
                    deltaY2 + height2)
                    && destY >= srcY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loading screen: 0 = start, 1 = advance, 2 = paint, 3 = finish.
     */
    public static final void onPhase(int phase) {
        if (phase == 0) {
            forceDraw = true;
            setSelection(-1, -1);

            loadProgress = 0;
            loadCounter = 0;
            // The player state array is dropped here, so nothing may read state until it is
            // rebuilt.
            state = null;
            releasePlayer();
            System.gc();

            // Pick the label shown while loading
            if (gameMode == 2) {
                screenId = 225;
            } else if (gameMode == 3) {
                screenId = 226;
            } else {
                // The other modes get a random label from 409..431 (23 labels).
                screenId = (random.nextInt() & 0x7FFFFFFF) % 23 + 409;
            }
        } else if (phase == 1) {
            if (loading) {
                if (tickLoad()) {
                    markQueueDirty();
                }
            } else if (loadProgress < 50) {
                int count = 0;
                // The first 10 ticks wait at progress 0 before tickLoad is first called. After
                // that, progress rises by one per tick whatever tickLoad returns, except that with
                // nextScreen 0 a finished load jumps straight to 50. While loading stays false,
                // the queue is first marked dirty on tick 61.
                if (loadProgress == 0 && loadWait < 10) {
                    loadWait++;
                } else {
                    boolean isLoaded = tickLoad();
                    if (nextScreen == 0 && isLoaded) {
                        loadProgress = 50;
                    } else {
                        loadProgress++;
                    }
                }

                // loadWait is reset after the first step, so the wait happens only once per load.
                if (loadProgress != 0) {
                    loadWait = 0;
                }
            } else {
                markQueueDirty();
            }
        } else if (phase == 2 && !loading) {
            // && binds tighter than ||, and 5 + actionCard - 5 is just actionCard. The screen is
            // cleared to black except in modes 0 and 2 while nextScreen equals actionCard, where
            // the previous picture is kept.
            if (gameMode != 0 && gameMode != 2 || nextScreen != 5 + actionCard - 5) {
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 176, 220);
            }
            // A nonzero bufferOffsetX shows sprite 60 centred on a white 176x220 screen instead of
            // the labels. The extra bar is drawn only when it is 2.
            if (bufferOffsetX != 0 && (sprites[60]) != null) {
                backBuffer.setColor(0xffffff);
                backBuffer.fillRect(0, 0, 176, 220);

                sprites[60].drawFrame(backBuffer, 0, 88, 110, 0, 0, 0);

                // Draw progress bar in mode 2
                if (bufferOffsetX == 2) {
                    drawProgressBar();
                }
            } else if (sprites[4] != null) {
                // nextScreen 0 draws nothing here, and nextScreen 2 draws the bar without a label.
                if (nextScreen != 0) {
                    if (nextScreen != 2) {
                        if (nextScreen == 5 + actionCard - 5) {
                            sprites[2].selectFont(1);

                            if (gameMode == 1) {
                                // Level picture and level text
                                if (sprites[shortTable[currentLevel]] != null) {
                                    sprites[shortTable[currentLevel]].drawFrame(backBuffer, 1, 45, 154, 0, 0, 0);
                                }
                                // Thirteen labels per level, offset by chosenCard + 1. Level 2
                                // with card 0 gives 233 + 26 + 1 = 260.
                                screenId = 233 + 13 * currentLevel + (chosenCard + 1);
                                sprites[2].drawText(backBuffer, labels[screenId], 14, 1, 147, -1, -1, 20, 0, true);
                            } else if (gameMode == 0 || gameMode == 2) {
                                // The status panel is painted once per load, since forceDraw is
                                // set again only in phase 0.
                                if (forceDraw) {
                                    paintStatus(backBuffer);
                                    forceDraw = false;
                                }
                            }
                            
                        } else { // Centered loading label
                            sprites[2].selectFont(1);
                            sprites[2].drawText(backBuffer, labels[screenId], 88, 110, 147, -1, -1, 3, 0, true);
                        }
                    }

                    // Loading bar: background frame, then the filled part clipped to the progress
                    if (gameMode == 0 || gameMode == 2) {
                        if (nextScreen != 5 + actionCard - 5) {
                            sprites[4].drawFrame(backBuffer, 0, 88, 207, 0, 0, 0);
                            // The division by 3 happens before the multiply, so the clip grows in
                            // steps every three progress points and reaches the full 175 at
                            // progress 30 (10 * 175 / 10). At 50 it is 16 * 175 / 10 = 280, wider
                            // than the screen.
                            backBuffer.setClip(1, 207, (loadProgress / 3 * 175) / 10, 20);
                            sprites[4].drawFrame(backBuffer, 1, 88, 207, 0, 0, 0);
                        } else {
                            sprites[4].drawFrame(backBuffer, 0, 88, 207, 0, 0, 0);
                            backBuffer.setClip(1, 207, (loadProgress / 3 * 175) / 10, 20);
                            sprites[4].drawFrame(backBuffer, 1, 88, 207, 0, 0, 0);
                        }
                        
                    } else {
                        sprites[4].drawFrame(backBuffer, 0, 88, 207, 0, 0, 0);
                        backBuffer.setClip(1, 207, (loadProgress / 3 * 175) / 10, 20);
                        sprites[4].drawFrame(backBuffer, 1, 88, 207, 0, 0, 0);
                        
                    }
                    // Reset clip to full screen
                    backBuffer.setClip(0, 0, 176, 220);

                }
            }
        } else if (phase == 3) {
            System.gc();
            bufferTimeE = System.currentTimeMillis();

            // Reset key states to avoid input carried over into the game
            keyDown = 0;
            keyLast = 0;
            keyState = 0;
            keyState2 = 0;
        }

    }

    /**
     * Draws the loading progress bar.
     */
    public static final void drawProgressBar() {
        backBuffer.setColor(0x000000); // Black background
        backBuffer.fillRect(8, 205, 158, 4);

        // Draw inner white bar
        backBuffer.setColor(0xFFFFFF); // White fill
        backBuffer.fillRect(8, 206, 158, 2);

        // The clip is still set to the bar area when this method returns.
        backBuffer.setClip(8, 205, 158, 4); // Set clip for fill area

        backBuffer.setColor(0xF4AA0D);
        // Scales progress 0..50 onto the 158-pixel bar: 50 * 176 * 18 / 20 / 50 = 158, and
        // progress 25 gives 79.
        backBuffer.fillRect(8, 206, loadProgress * 176 * 18 / 20 / 50, 2);
    }

}
