import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Car positions are fixed point with 12 fraction bits, and headings are whole degrees. World y
 * grows upward, and 220 - y gives the screen row. state[2], state[3] and state[4] are the player's
 * x, y and heading.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int counter;
    public static long startTime2;
    public static int score2;
    public static int[] carTypes;
    public static final int[] angleTable;
    public static final int[] cosTable;
    public static int[] botX;
    public static int[] botY;
    public static int[] botAngle;
    public static int[] bestScores;
    public static int[] botTimer;
    public static int[] botState;
    public static int[] botMoved;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyAngle;
    public static int[] armorValues;
    public static int[] enemyHealth;
    public static int[] colorIds;
    public static int[] animTicks;
    public static int activeCount;
    public static int enemyTargetCount;
    public static int[] activeSlots;
    public static int[] enemyTargetIds;
    public static boolean hitRight;
    public static boolean hitLeft;
    public static boolean bgmLoaded;
    public static boolean downHeld;
    public static Sprite[] sprites;
    public static int gameMode;
    public static int chosenCard;
    public static int[][] gameInfo;
    public static int elapsedSeconds;
    public static int[] state;

    public static final void resolveCollisions() {
        int playerHit = 0;
        int obstacleHit = 0;
        // player bounding box for the current rotation frame
        int frame = state[4] * 16 / 360;
        // bounds holds four bytes per frame: x offset, y offset, width, height.
        int left = (state[2] >> 12) + sprites[49].bounds[frame * 4 + 0];
        int bottom = (state[3] >> 12) + sprites[49].bounds[frame * 4 + 1];
        byte width = sprites[49].bounds[frame * 4 + 2];
        byte height = sprites[49].bounds[frame * 4 + 3];
        // Edges only block outward motion. Past x 176 the player is stopped only when the heading
        // is outside 90..270, so a car turned back inward can leave.
        if ((state[2] >> 12) + (sprites[49].bounds[frame * 4 + 2] + sprites[49].bounds[frame * 4 + 0]) > 176) {
            if (state[4] >= 90 && state[4] <= 270) {
                hitRight = false;
            } else {
                hitRight = true;
                playerHit = 1;
            }
        } else {
            hitRight = false;
        }
        if ((state[2] >> 12) - (sprites[49].bounds[frame * 4 + 2] + sprites[49].bounds[frame * 4 + 0]) < 0) {
            if (state[4] > 90 && state[4] < 270) {
                hitLeft = true;
                playerHit = 1;
            } else {
                hitLeft = false;
            }
        } else {
            hitLeft = false;
        }
        // This stops the car at the bottom of the screen while heading 181..358. The test below
        // stops it above screen row 80 while heading 1..179.
        if (220 - (state[3] >> 12) + (sprites[49].bounds[frame * 4 + 3] + sprites[49].bounds[frame * 4 + 1]) > 220) {
            if (state[4] > 180 && state[4] < 359) {
                bgmLoaded = true;
                playerHit = 1;
            } else {
                bgmLoaded = false;
            }
        } else {
            bgmLoaded = false;
        }
        if (220 - (state[3] >> 12) - (sprites[49].bounds[frame * 4 + 3] + sprites[49].bounds[frame * 4 + 1]) < 80) {
            if (state[4] < 180 && state[4] > 0) {
                downHeld = true;
                playerHit = 1;
            } else {
                downHeld = false;
            }
        } else {
            downHeld = false;
        }
        for (int index = 0; index < 2; index++) {
            // Only enemies whose armorValues entry is 1 are solid to the player. A slot taken over
            // in updateTeams gets 0 here.
            if (armorValues[index] == 1) {
                int otherFrame = enemyAngle[index] * 16 / 360;
                int otherLeft = (enemyX[index] >> 12) + sprites[49].bounds[otherFrame * 4 + 0];
                int otherBottom = (enemyY[index] >> 12) + sprites[49].bounds[otherFrame * 4 + 1];
                byte otherWidth = sprites[49].bounds[otherFrame * 4 + 2];
                byte otherHeight = sprites[49].bounds[otherFrame * 4 + 3];
                int angle;
                int angleDiff;
                // A car counts only when it lies within 90 degrees of the player's heading, so an
                // overlapping car behind the player does not stop it.
                if ((angle = angleOf((long) (enemyX[index] - state[2]), (long) (enemyY[index] - state[3]))) >= state[4]) {
                    angleDiff = angle - state[4];
                } else {
                    angleDiff = state[4] - angle;
                }
                if (rectsOverlap(left, bottom, left + width, bottom + height, otherLeft, otherBottom,
                        otherLeft + otherWidth, otherBottom + otherHeight) && angleDiff <= 90) {
                    playerHit = 1;
                }
            }
        }
        for (int index = 0; index < 4; index++) {
            // Only bots whose bestScores entry is 1 are solid to the player.
            if (bestScores[index] == 1) {
                int otherFrame = botAngle[index] * 16 / 360;
                int otherLeft = (botX[index] >> 12) + sprites[49].bounds[otherFrame * 4 + 0];
                int otherBottom = (botY[index] >> 12) + sprites[49].bounds[otherFrame * 4 + 1];
                byte otherWidth = sprites[49].bounds[otherFrame * 4 + 2];
                byte otherHeight = sprites[49].bounds[otherFrame * 4 + 3];
                int angle;
                int angleDiff;
                if ((angle = angleOf((long) (botX[index] - state[2]), (long) (botY[index] - state[3]))) >= state[4]) {
                    angleDiff = angle - state[4];
                } else {
                    angleDiff = state[4] - angle;
                }
                if (rectsOverlap(left, bottom, left + width, bottom + height, otherLeft, otherBottom,
                        otherLeft + otherWidth, otherBottom + otherHeight) && angleDiff <= 90) {
                    playerHit = 1;
                }
            }
        }
        // obstacles are frames 1..3 of sprite 51, in screen coordinates
        for (int index = 1; index <= 3; index++) {
            int obstacleX = sprites[51].frameX(index, 1);
            int obstacleY = sprites[51].frameY(index, 1);
            byte obstacleWidth = sprites[51].bounds[index * 4 + 2];
            byte obstacleHeight = sprites[51].bounds[index * 4 + 3];
            int angle;
            int angleDiff;
            // Obstacle positions are in screen coordinates with y growing downward. For that
            // reason the angle is mirrored as 360 minus the result, and the player's box is
            // flipped with 220 - y.
            if ((angle = 360 - angleOf((long) (obstacleX + obstacleWidth / 2 - (state[2] >> 12)),
                    (long) (obstacleY + obstacleHeight / 2 - (220 - (state[3] >> 12))))) >= state[4]) {
                angleDiff = angle - state[4];
            } else {
                angleDiff = state[4] - angle;
            }
            if (rectsOverlap(left, 220 - bottom - height, left + width, 220 - bottom, obstacleX, obstacleY,
                    obstacleX + obstacleWidth, obstacleY + obstacleHeight) && angleDiff <= 90) {
                playerHit = 1;
                obstacleHit = 1;
            }
        }
        boolean[] botBlocked = new boolean[4];
        boolean[] botHitObstacle = new boolean[4];
        for (int bot = 0; bot < 4; bot++) {
            int botFrame = botAngle[bot] * 16 / 360;
            int botLeft = (botX[bot] >> 12) + sprites[49].bounds[botFrame * 4 + 0];
            int botBottom = (botY[bot] >> 12) + sprites[49].bounds[botFrame * 4 + 1];
            byte botWidth = sprites[49].bounds[botFrame * 4 + 2];
            byte botHeight = sprites[49].bounds[botFrame * 4 + 3];
            for (int other = 0; other < 4; other++) {
                if (other != bot) {
                    int dist = distance(botX[bot] >> 12, botY[bot] >> 12, botX[other] >> 12, botY[other] >> 12);
                    int angle;
                    int angleDiff;
                    if ((angle = angleOf((long) (botX[other] - botX[bot]), (long) (botY[other] - botY[bot]))) >= botAngle[bot]) {
                        angleDiff = angle - botAngle[bot];
                    } else {
                        angleDiff = botAngle[bot] - angle;
                    }
                    if (dist <= 40 && angleDiff <= 90) {
                        botBlocked[bot] = true;
                    }
                }
            }
            for (int other = 0; other < 2; other++) {
                // Enemies block a bot whatever their armorValues entry is. Car-to-car tests for
                // bots and enemies use a 40-pixel centre distance, not boxes.
                int dist = distance(botX[bot] >> 12, botY[bot] >> 12, enemyX[other] >> 12, enemyY[other] >> 12);
                int angle;
                int angleDiff;
                if ((angle = angleOf((long) (enemyX[other] - botX[bot]), (long) (enemyY[other] - botY[bot]))) >= botAngle[bot]) {
                    angleDiff = angle - botAngle[bot];
                } else {
                    angleDiff = botAngle[bot] - angle;
                }
                if (dist <= 40 && angleDiff <= 90) {
                    botBlocked[bot] = true;
                }
            }
            int angle;
            int angleDiff;
            if ((angle = angleOf((long) (state[2] - botX[bot]), (long) (state[3] - botY[bot]))) >= botAngle[bot]) {
                angleDiff = angle - botAngle[bot];
            } else {
                angleDiff = botAngle[bot] - angle;
            }
            if (distance(botX[bot] >> 12, botY[bot] >> 12, state[2] >> 12, state[3] >> 12) <= 40 && angleDiff <= 90) {
                // A bot whose botState is 2, the id updateTeams uses for the player, is stopped by
                // the player only while its botTimer is at most 50 or the two are within 30
                // pixels.
                if (botState[bot] == 2) {
                    if (botTimer[bot] <= 50 || distance(botX[bot] >> 12, botY[bot] >> 12, state[2] >> 12, state[3] >> 12) <= 30) {
                        botBlocked[bot] = true;
                    }
                } else {
                    botBlocked[bot] = true;
                }
            }
            for (int obstacle = 1; obstacle <= 3; obstacle++) {
                int obstacleX = sprites[51].frameX(obstacle, 1);
                int obstacleY = sprites[51].frameY(obstacle, 1);
                byte obstacleWidth = sprites[51].bounds[obstacle * 4 + 2];
                byte obstacleHeight = sprites[51].bounds[obstacle * 4 + 3];
                int obstacleAngle;
                int obstacleAngleDiff;
                if ((obstacleAngle = 360 - angleOf((long) (obstacleX + obstacleWidth / 2 - (botX[bot] >> 12)),
                        (long) (obstacleY + obstacleHeight / 2 - (220 - (botY[bot] >> 12))))) >= botAngle[bot]) {
                    obstacleAngleDiff = obstacleAngle - botAngle[bot];
                } else {
                    obstacleAngleDiff = botAngle[bot] - obstacleAngle;
                }
                if (rectsOverlap(botLeft, 220 - botBottom - botHeight, botLeft + botWidth, 220 - botBottom, obstacleX,
                        obstacleY, obstacleX + obstacleWidth, obstacleY + obstacleHeight) && obstacleAngleDiff <= 90) {
                    botHitObstacle[bot] = true;
                    botBlocked[bot] = true;
                }
            }
            if ((botX[bot] >> 12) + (sprites[49].bounds[botFrame * 4 + 2] + sprites[49].bounds[botFrame * 4 + 0]) > 176
                    && (botAngle[bot] < 90 || botAngle[bot] > 270)) {
                botBlocked[bot] = true;
            }
            if ((botX[bot] >> 12) - (sprites[49].bounds[botFrame * 4 + 2] + sprites[49].bounds[botFrame * 4 + 0]) < 0
                    && botAngle[bot] > 90 && botAngle[bot] < 270) {
                botBlocked[bot] = true;
            }
            if (220 - (botY[bot] >> 12) + (sprites[49].bounds[botFrame * 4 + 3] + sprites[49].bounds[botFrame * 4 + 1]) > 220
                    && botAngle[bot] > 180 && botAngle[bot] < 359) {
                botBlocked[bot] = true;
            }
            if (220 - (botY[bot] >> 12) - (sprites[49].bounds[botFrame * 4 + 3] + sprites[49].bounds[botFrame * 4 + 1]) < 80
                    && botAngle[bot] < 180 && botAngle[bot] > 0) {
                botBlocked[bot] = true;
            }
        }
        boolean[] enemyBlocked = new boolean[2];
        boolean[] enemyHitObstacle = new boolean[2];
        for (int enemy = 0; enemy < 2; enemy++) {
            int enemyFrame = enemyAngle[enemy] * 16 / 360;
            int enemyLeft = (enemyX[enemy] >> 12) + sprites[49].bounds[enemyFrame * 4 + 0];
            int enemyBottom = (enemyY[enemy] >> 12) + sprites[49].bounds[enemyFrame * 4 + 1];
            byte enemyWidth = sprites[49].bounds[enemyFrame * 4 + 2];
            byte enemyHeight = sprites[49].bounds[enemyFrame * 4 + 3];
            for (int other = 0; other < 2; other++) {
                if (other != enemy) {
                    int dist = distance(enemyX[enemy] >> 12, enemyY[enemy] >> 12, enemyX[other] >> 12, enemyY[other] >> 12);
                    int angle;
                    int angleDiff;
                    if ((angle = angleOf((long) (enemyX[other] - enemyX[enemy]), (long) (enemyY[other] - enemyY[enemy]))) >= enemyAngle[enemy]) {
                        angleDiff = angle - enemyAngle[enemy];
                    } else {
                        angleDiff = enemyAngle[enemy] - angle;
                    }
                    if (dist <= 40 && angleDiff <= 90) {
                        enemyBlocked[enemy] = true;
                    }
                }
            }
            for (int other = 0; other < 4; other++) {
                int dist = distance(enemyX[enemy] >> 12, enemyY[enemy] >> 12, botX[other] >> 12, botY[other] >> 12);
                int angle;
                int angleDiff;
                if ((angle = angleOf((long) (botX[other] - enemyX[enemy]), (long) (botY[other] - enemyY[enemy]))) >= enemyAngle[enemy]) {
                    angleDiff = angle - enemyAngle[enemy];
                } else {
                    angleDiff = enemyAngle[enemy] - angle;
                }
                if (dist <= 40 && angleDiff <= 90) {
                    enemyBlocked[enemy] = true;
                }
            }
            int angle = angleOf((long) (state[2] - enemyX[enemy]), (long) (state[3] - enemyY[enemy]));
            int dist = distance(enemyX[enemy] >> 12, enemyY[enemy] >> 12, state[2] >> 12, state[3] >> 12);
            int angleDiff;
            if (angle >= enemyAngle[enemy]) {
                angleDiff = angle - enemyAngle[enemy];
            } else {
                angleDiff = enemyAngle[enemy] - angle;
            }
            if (dist <= 40 && angleDiff <= 90) {
                enemyBlocked[enemy] = true;
            }
            for (int obstacle = 1; obstacle <= 3; obstacle++) {
                int obstacleX = sprites[51].frameX(obstacle, 1);
                int obstacleY = sprites[51].frameY(obstacle, 1);
                byte obstacleWidth = sprites[51].bounds[obstacle * 4 + 2];
                byte obstacleHeight = sprites[51].bounds[obstacle * 4 + 3];
                int obstacleAngle;
                int obstacleAngleDiff;
                if ((obstacleAngle = 360 - angleOf((long) (obstacleX + obstacleWidth / 2 - (enemyX[enemy] >> 12)),
                        (long) (obstacleY + obstacleHeight / 2 - (220 - (enemyY[enemy] >> 12))))) >= enemyAngle[enemy]) {
                    obstacleAngleDiff = obstacleAngle - enemyAngle[enemy];
                } else {
                    obstacleAngleDiff = enemyAngle[enemy] - obstacleAngle;
                }
                if (rectsOverlap(enemyLeft, 220 - enemyBottom - enemyHeight, enemyLeft + enemyWidth, 220 - enemyBottom,
                        obstacleX, obstacleY, obstacleX + obstacleWidth, obstacleY + obstacleHeight) && obstacleAngleDiff <= 90) {
                    enemyHitObstacle[enemy] = true;
                    enemyBlocked[enemy] = true;
                }
            }
            if ((enemyX[enemy] >> 12) + (sprites[49].bounds[enemyFrame * 4 + 2] + sprites[49].bounds[enemyFrame * 4 + 0]) > 176
                    && (enemyAngle[enemy] < 90 || enemyAngle[enemy] > 270)) {
                enemyBlocked[enemy] = true;
            }
            if ((enemyX[enemy] >> 12) - (sprites[49].bounds[enemyFrame * 4 + 2] + sprites[49].bounds[enemyFrame * 4 + 0]) < 0
                    && enemyAngle[enemy] > 90 && enemyAngle[enemy] < 270) {
                enemyBlocked[enemy] = true;
            }
            if (220 - (enemyY[enemy] >> 12) + (sprites[49].bounds[enemyFrame * 4 + 3] + sprites[49].bounds[enemyFrame * 4 + 1]) > 220
                    && enemyAngle[enemy] > 180 && enemyAngle[enemy] < 359) {
                enemyBlocked[enemy] = true;
            }
            if (220 - (enemyY[enemy] >> 12) - (sprites[49].bounds[enemyFrame * 4 + 3] + sprites[49].bounds[enemyFrame * 4 + 1]) < 80
                    && enemyAngle[enemy] < 180 && enemyAngle[enemy] > 0) {
                enemyBlocked[enemy] = true;
            }
        }
        // push every blocked car back along its heading
        if (playerHit != 0) {
            // Snaps the heading down to a multiple of 22.5 degrees by integer truncation, in line
            // with the 16 sprite frames. For 100, 1000/225 = 4 and 4*225/10 = 90. For 30 the
            // result is 22.
            int heading = state[4] * 10 / 225 * 225 / 10;
            state[2] = state[2] - 2 * sinFixed(heading);
            state[3] = state[3] - 2 * sinFixed(90 - heading);
        }
        // obstacleHit is only ever set together with playerHit, so touching an obstacle pushes the
        // player back twice: once here and once above.
        if (obstacleHit != 0) {
            int heading = state[4] * 10 / 225 * 225 / 10;
            state[2] = state[2] - 2 * sinFixed(heading);
            state[3] = state[3] - 2 * sinFixed(90 - heading);
        }
        for (int bot = 0; bot < 4; bot++) {
            if (botBlocked[bot]) {
                int heading = botAngle[bot] * 10 / 225 * 225 / 10;
                botX[bot] = botX[bot] - 2 * sinFixed(heading);
                botY[bot] = botY[bot] - 2 * sinFixed(90 - heading);
                botMoved[bot] = 1;
                botBlocked[bot] = false;
            }
            // botHitObstacle is only set together with botBlocked, so an obstacle contact moves
            // the bot back twice.
            if (botHitObstacle[bot]) {
                int heading = botAngle[bot] * 10 / 225 * 225 / 10;
                botX[bot] = botX[bot] - 2 * sinFixed(heading);
                botY[bot] = botY[bot] - 2 * sinFixed(90 - heading);
                botMoved[bot] = 1;
                botHitObstacle[bot] = false;
            }
        }
        for (int enemy = 0; enemy < 2; enemy++) {
            if (enemyBlocked[enemy]) {
                int heading = enemyAngle[enemy] * 10 / 225 * 225 / 10;
                enemyX[enemy] = enemyX[enemy] - 2 * sinFixed(heading);
                enemyY[enemy] = enemyY[enemy] - 2 * sinFixed(90 - heading);
                animTicks[enemy] = 1;
                enemyBlocked[enemy] = false;
            }
            // enemyHitObstacle is only set together with enemyBlocked, so an obstacle contact
            // moves the enemy back twice.
            if (enemyHitObstacle[enemy]) {
                int heading = enemyAngle[enemy] * 10 / 225 * 225 / 10;
                enemyX[enemy] = enemyX[enemy] - 2 * sinFixed(heading);
                enemyY[enemy] = enemyY[enemy] - 2 * sinFixed(90 - heading);
                animTicks[enemy] = 1;
                enemyHitObstacle[enemy] = false;
            }
        }
    }

    public static final void drawObstacles(Graphics graphics) {
        sprites[51].draw(graphics, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Rebuilds activeSlots from teammate slots 0 and 1 that still have health, plus id 2 for the
     * player. It also rebuilds the list of bots with botTimer above 0. The game state changes when
     * either side runs out.
     */
    public static final void updateTeams() {
        activeCount = 0;
        for (int slot = 0; slot < 2; slot++) {
            if (enemyHealth[slot] > 0) {
                activeSlots[activeCount] = slot;
                activeCount++;
            }
        }
        // state[18] is the player car's health. It receives enemyHealth when the player takes over
        // a slot.
        if (state[18] > 0) {
            activeSlots[activeCount] = 2;
            activeCount++;
        } else if (activeCount == 0) {
            if (gameMode == 3) {
                // Card rule: type 1 needs at least gameInfo[...][2] seconds elapsed, and type 2
                // needs at most that many. With a limit of 60 and 45 seconds elapsed, only type 2
                // passes.
                if (gameInfo[toLogicalIndex(chosenCard)][0] == 1 && gameInfo[toLogicalIndex(chosenCard)][2] <= elapsedSeconds
                        || gameInfo[toLogicalIndex(chosenCard)][0] == 2 && gameInfo[toLogicalIndex(chosenCard)][2] >= elapsedSeconds) {
                    enterSpecialState(true);
                    setGameState(4);
                } else {
                    setGameState(296);
                }
                setGameState(4);
            } else {
                setGameState(4);
                enterSpecialState(false);
            }
        } else {
            // the player takes over the last remaining teammate car
            state[2] = enemyX[activeSlots[activeCount - 1]];
            state[3] = enemyY[activeSlots[activeCount - 1]];
            state[4] = enemyAngle[activeSlots[activeCount - 1]];
            state[18] = enemyHealth[activeSlots[activeCount - 1]];
            state[19] = colorIds[activeSlots[activeCount - 1]];
            // The slot is emptied and its armorValues entry set to 0, so resolveCollisions no
            // longer treats it as a solid car. activeCount is not reduced.
            enemyX[activeSlots[activeCount - 1]] = 0;
            enemyY[activeSlots[activeCount - 1]] = 0;
            enemyAngle[activeSlots[activeCount - 1]] = 0;
            enemyHealth[activeSlots[activeCount - 1]] = 0;
            colorIds[activeSlots[activeCount - 1]] = 200;
            armorValues[activeSlots[activeCount - 1]] = 0;
            for (int bot = 0; bot < 4; bot++) {
                // botState holds the same ids as activeSlots. Bots aiming at the taken slot switch
                // to id 2, the player now driving that car.
                if (botTimer[bot] > 0 && botState[bot] == activeSlots[activeCount - 1]) {
                    botState[bot] = 2;
                }
            }
            // This must come last, because every step above reads the slot id from this entry.
            activeSlots[activeCount - 1] = 2;
        }
        enemyTargetCount = 0;
        for (int bot = 0; bot < 4; bot++) {
            if (botTimer[bot] > 0) {
                enemyTargetIds[enemyTargetCount] = bot;
                enemyTargetCount++;
            }
        }
        // This check also runs after the player-side branch above, so both state changes can
        // happen in one call.
        if (enemyTargetCount <= 0) {
            setGameState(2);
            enterSpecialState(true);
        }
    }
}
