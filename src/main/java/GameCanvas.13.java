import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
    static int phase;
    public static long startTime;
    public static int[] colors;
    public static final int[] angleTable;
    public static int[] botX;
    public static int[] botY;
    public static int[] botAngle;
    public static int[] bestScores;
    public static int[] botTimer;
    public static int[] botState;
    public static int[] bulletY;
    public static int[] bulletDirs;
    public static int[] botMoved;
    public static long[] bulletTime;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyAngle;
    public static int[] armorValues;
    public static int[] enemyHealth;
    public static int[] colorIds;
    public static int[] animFrames;
    public static int[] animDelays;
    public static int[] animTicks;
    public static long[] enemyTurnTime;
    public static int activeCount;
    public static int enemyTargetCount;
    public static int[] activeSlots;
    public static int[] enemyTargetIds;
    public static long frameStart;
    public static boolean[] bulletActive;
    public static int[] boardOffsetX;
    public static int[] boardOffsetY;
    public static int[] boardWidths;
    public static int[] boardSteps;
    public static long[] bulletLastHitTime;
    public static long frameCount;
    public static int[] state;

    /**
     * One AI step for the four bots and two enemies: release stale targets, choose targets, steer,
     * move and fire, then avoidObstacles. Nothing runs unless activeCount and enemyTargetCount are
     * both non-zero, so the distance arrays below are never empty. 200 means "no target" or
     * "unclaimed". A bot's target id is 0 or 1 for an enemy, or 2 for the unit kept in state:
     * position state[0..1] when choosing, state[2..3] when steering and checking range, heading
     * state[4], health state[18].
     */
    public static final void updateUnits2()
    {
    	if (activeCount != 0 && enemyTargetCount != 0)
    	{
	        // every 60 frames all target assignments are released and chosen again
	        if (frameCount - frameStart > 60L)
	        {
	            // Runs only after more than 60 frames, so resets are at least 61 frames apart.
	            // Both sides are cleared together: botState/animFrames hold each unit's own
	            // target, while colorIds[enemy], state[19] and bulletY[bot] record who claimed it.
	            frameStart = frameCount;

	            for (int bot = 0; bot < 4; ++bot)
	            {
	                botState[bot] = 200;
	                bulletY[bot] = 200;
	            }

	            for (int enemy = 0; enemy < 2; ++enemy)
	            {
	                animFrames[enemy] = 200;
	                colorIds[enemy] = 200;
	            }

	            state[19] = 200;
	        }

	        // a unit stuck for too many steps starts a forced turn
	        for (int unit = 0; unit < 7; ++unit)
	        {
	            // Unit 0 only has its counter cleared. Units 1-2 map to enemies 0-1 and units 3-6
	            // to bots 0-3, the same offsets the bullet slots use below.
	            if (boardSteps[unit] > 3)
	            {
	                if (unit > 0 && unit <= 2)
	                {
	                    animTicks[unit - 1] = 1;
	                }

	                if (unit > 2)
	                {
	                    botMoved[unit - 2 - 1] = 1;
	                }

	                boardSteps[unit] = 0;
	            }
	        }

	        for (int bot = 0; bot < 4; ++bot)
	        {
	            if (bestScores[bot] == 1)
	            {
	                if (botState[bot] == 200)
	                {
	                    // Allocated afresh each time a bot needs a target, sized to activeCount.
	                    int[] distances = new int[activeCount];
	                    int[] facingAway = new int[activeCount];

	                    for (int slot = 0; slot < activeCount; ++slot)
	                    {
	                        if (activeSlots[slot] != 2)
	                        {
	                            int dx = botX[bot] - enemyX[activeSlots[slot]];
	                            int dy = botY[bot] - enemyY[activeSlots[slot]];
	                            distances[slot] = dx * dx + dy * dy;
	                            int angle;
	                            // A target counts as facing away when its heading lies in the
	                            // other half of the circle from the bot's bearing to it. For
	                            // example, bearing 90 with heading 270 gives 1. A heading of
	                            // exactly 180 never counts.
	                            if ((angle = angleTo((long) (enemyX[activeSlots[slot]] - botX[bot]), (long) (enemyY[activeSlots[slot]] - botY[bot]))) <= 180)
	                            {
	                                if (enemyAngle[activeSlots[slot]] > 180)
	                                {
	                                    facingAway[slot] = 1;
	                                }
	                                else
	                                {
	                                    facingAway[slot] = 0;
	                                }
	                            }

	                            if (angle > 180)
	                            {
	                                if (enemyAngle[activeSlots[slot]] < 180)
	                                {
	                                    facingAway[slot] = 1;
	                                }
	                                else
	                                {
	                                    facingAway[slot] = 0;
	                                }
	                            }
	                        }
	                        else
	                        {
	                            int dx = botX[bot] - state[0];
	                            int dy = botY[bot] - state[1];
	                            distances[slot] = dx * dx + dy * dy;
	                            int angle;
	                            if ((angle = angleTo((long) (state[0] - botX[bot]), (long) (state[1] - botY[bot]))) <= 180)
	                            {
	                                if (state[4] > 180)
	                                {
	                                	facingAway[slot] = 1;
	                                }
	                                else
	                                {
	                                	facingAway[slot] = 0;
	                                }
	                            }

	                            if (angle > 180)
	                            {
	                                if (state[4] < 180)
	                                {
	                                	facingAway[slot] = 1;
	                                }
	                                else
	                                {
	                                	facingAway[slot] = 0;
	                                }
	                            }
	                        }
	                    }

	                    // nearest target not yet claimed by another bot
	                    int found = 0;
	                    int nearest = 0;
	                    int nearestSlot = 0;

	                    for (int slot = 0; slot < activeCount; ++slot)
	                    {
	                        if (activeSlots[slot] != 2)
	                        {
	                            if (colorIds[activeSlots[slot]] == 200)
	                            {
	                                if (found == 0)
	                                {
	                                    nearest = distances[slot];
	                                    nearestSlot = slot;
	                                }

	                                // Strict comparison keeps the earliest slot on equal
	                                // distances.
	                                if (nearest > distances[slot])
	                                {
	                                    nearest = distances[slot];
	                                    nearestSlot = slot;
	                                }

	                                ++found;
	                            }
	                        }
	                        else if (state[19] == 200)
	                        {
	                            if (found == 0)
	                            {
	                                nearest = distances[slot];
	                                nearestSlot = slot;
	                            }

	                            if (nearest > distances[slot])
	                            {
	                                nearest = distances[slot];
	                                nearestSlot = slot;
	                            }

	                            ++found;
	                        }
	                    }

	                    if (found != 0)
	                    {
	                        // The claim is written on the target's side as well, so later bots in
	                        // this same pass skip it in the unclaimed search.
	                        botState[bot] = activeSlots[nearestSlot];
	                        if (activeSlots[nearestSlot] != 2)
	                        {
	                            colorIds[activeSlots[nearestSlot]] = bot;
	                        }
	                        else
	                        {
	                            state[19] = bot;
	                        }
	                    }
	                    else
	                    {
	                        // otherwise the nearest target facing away
	                        int awayFound = 0;
	                        int awayNearest = 0;
	                        int awaySlot = 0;

	                        for (int slot = 0; slot < activeCount; ++slot)
	                        {
	                            if (facingAway[slot] == 1)
	                            {
	                                if (awayFound == 0)
	                                {
	                                    awayNearest = distances[slot];
	                                    awaySlot = slot;
	                                }

	                                if (awayNearest > distances[slot])
	                                {
	                                    awayNearest = distances[slot];
	                                    awaySlot = slot;
	                                }

	                                ++awayFound;
	                            }
	                        }

	                        if (awayFound != 0)
	                        {
	                            botState[bot] = activeSlots[awaySlot];
	                            if (activeSlots[awaySlot] != 2)
	                            {
	                                colorIds[activeSlots[awaySlot]] = bot;
	                            }
	                            else
	                            {
	                                state[19] = bot;
	                            }
	                        }
	                        else
	                        {
	                            // otherwise simply the nearest target
	                            int anyNearest = 0;
	                            int anySlot = 0;

	                            for (int slot = 0; slot < activeCount; ++slot)
	                            {
	                                // This last fallback ignores claims, so several bots can share
	                                // one target.
	                                if (slot == 0)
	                                {
	                                    anyNearest = distances[slot];
	                                    anySlot = slot;
	                                }

	                                if (anyNearest > distances[slot])
	                                {
	                                    anyNearest = distances[slot];
	                                    anySlot = slot;
	                                }
	                            }

	                            botState[bot] = activeSlots[anySlot];
	                            if (activeSlots[anySlot] != 2)
	                            {
	                                colorIds[activeSlots[anySlot]] = bot;
	                            }
	                            else
	                            {
	                                state[19] = bot;
	                            }
	                        }
	                    }
	                }

	                // Only the bot's own target is released when the target's health is gone. Its
	                // claim in colorIds or state[19] stays until the periodic reset, so other bots
	                // still see it as taken.
	                if (botState[bot] != 2)
	                {
	                    if (enemyHealth[botState[bot]] <= 0)
	                    {
	                        botState[bot] = 200;
	                    }
	                }
	                else if (state[18] <= 0)
	                {
	                    botState[bot] = 200;
	                }
	            }
	        }

	        for (int enemy = 0; enemy < 2; ++enemy)
	        {
	            if (armorValues[enemy] == 1)
	            {
	                if (animFrames[enemy] == 200)
	                {
	                    // Mirror of the bot search. Candidates are bot indices from
	                    // enemyTargetIds, and claims go into bulletY[bot].
	                    int[] distances = new int[enemyTargetCount];
	                    int[] facingAway = new int[enemyTargetCount];

	                    for (int slot = 0; slot < enemyTargetCount; ++slot)
	                    {
	                        int dx = enemyX[enemy] - botX[enemyTargetIds[slot]];
	                        int dy = enemyY[enemy] - botY[enemyTargetIds[slot]];
	                        distances[slot] = dx * dx + dy * dy;
	                        int angle;
	                        if ((angle = angleTo((long) (botX[enemyTargetIds[slot]] - enemyX[enemy]), (long) (botY[enemyTargetIds[slot]] - enemyY[enemy]))) <= 180)
	                        {
	                            if (botAngle[enemyTargetIds[slot]] > 180)
	                            {
	                            	facingAway[slot] = 1;
	                            }
	                            else
	                            {
	                            	facingAway[slot] = 0;
	                            }
	                        }

	                        if (angle > 180)
	                        {
	                            if (botAngle[enemyTargetIds[slot]] < 180)
	                            {
	                            	facingAway[slot] = 1;
	                            }
	                            else
	                            {
	                            	facingAway[slot] = 0;
	                            }
	                        }
	                    }

	                    int found = 0;
	                    int nearest = 0;
	                    int nearestSlot = 0;

	                    for (int slot = 0; slot < enemyTargetCount; ++slot)
	                    {
	                        if (bulletY[enemyTargetIds[slot]] == 200)
	                        {
	                            if (found == 0)
	                            {
	                                nearest = distances[slot];
	                                nearestSlot = slot;
	                            }

	                            if (nearest > distances[slot])
	                            {
	                                nearest = distances[slot];
	                                nearestSlot = slot;
	                            }

	                            ++found;
	                        }
	                    }

	                    if (found != 0)
	                    {
	                        animFrames[enemy] = enemyTargetIds[nearestSlot];
	                        bulletY[enemyTargetIds[nearestSlot]] = enemy;
	                    }
	                    else
	                    {
	                        int awayFound = 0;
	                        int awayNearest = 0;
	                        int awaySlot = 0;

	                        for (int slot = 0; slot < enemyTargetCount; ++slot)
	                        {
	                            if (facingAway[slot] == 1)
	                            {
	                                if (awayFound == 0)
	                                {
	                                    awayNearest = distances[slot];
	                                    awaySlot = slot;
	                                }

	                                if (awayNearest > distances[slot])
	                                {
	                                    awayNearest = distances[slot];
	                                    awaySlot = slot;
	                                }

	                                ++awayFound;
	                            }
	                        }

	                        if (awayFound != 0)
	                        {
	                            animFrames[enemy] = enemyTargetIds[awaySlot];
	                            bulletY[enemyTargetIds[awaySlot]] = enemy;
	                        }
	                        else if (enemyTargetCount != 0)
	                        {
	                            int anyNearest = distances[0];
	                            int anySlot = 0;

	                            for (int slot = 0; slot < enemyTargetCount; ++slot)
	                            {
	                                if (anyNearest > distances[slot])
	                                {
	                                    anyNearest = distances[slot];
	                                    anySlot = slot;
	                                }
	                            }

	                            animFrames[enemy] = enemyTargetIds[anySlot];
	                            bulletY[enemyTargetIds[anySlot]] = enemy;
	                        }
	                    }
	                }

	                // animFrames[enemy] holds a bot index 0-3 here, because whenever it was 200
	                // one of the three branches above assigned a target.
	                if (botTimer[animFrames[enemy]] <= 0)
	                {
	                    animFrames[enemy] = 200;
	                }
	            }
	        }

	        for (int bot = 0; bot < 4; ++bot)
	        {
	            if (bestScores[bot] == 1)
	            {
	                if (botState[bot] != 2)
	                {
	                    // botMoved: 0 aims at the target. 1 starts a forced turn of 22 degrees. 2
	                    // keeps the turned heading until more than 5 frames have passed, then goes
	                    // back to 0. Wrap example: 350 becomes 22 - 10 = 12.
	                    if (botMoved[bot] == 0)
	                    {
	                        // Target ids other than 2 are enemy indices, so they index
	                        // enemyX/enemyY directly.
	                        botAngle[bot] = angleTo((long) (enemyX[botState[bot]] - botX[bot]), (long) (enemyY[botState[bot]] - botY[bot]));
	                    }
	                    else
	                    {
	                        if (botMoved[bot] == 1)
	                        {
	                            if (botAngle[bot] < 338)
	                            {
	                                botAngle[bot] = botAngle[bot] + 22;
	                            }
	                            else
	                            {
	                                botAngle[bot] = 22 - (360 - botAngle[bot]);
	                            }

	                            botMoved[bot] = 2;
	                            bulletTime[bot] = frameCount;
	                        }

	                        if (frameCount - bulletTime[bot] > 5L)
	                        {
	                            botMoved[bot] = 0;
	                        }
	                    }

	                    // Out-of-range angles are clamped to the ends rather than wrapped by 360.
	                    if (botAngle[bot] > 359)
	                    {
	                        botAngle[bot] = 0;
	                    }

	                    if (botAngle[bot] < 0)
	                    {
	                        botAngle[bot] = 359;
	                    }

	                    // snap the heading to steps of 22.5 degrees
	                    int heading = botAngle[bot] * 10 / 225 * 225 / 10;
	                    // A unit in firing range (bulletDirs 1) holds still. During a forced turn
	                    // (2) it moves anyway so it can get clear. The y step uses cos(90 -
	                    // heading) as the sine.
	                    if (bulletDirs[bot] == 0 || botMoved[bot] == 2)
	                    {
	                        botX[bot] = botX[bot] + 2 * cos(heading);
	                        botY[bot] = botY[bot] + 2 * cos(90 - heading);
	                    }
	                }
	                else
	                {
	                    if (botMoved[bot] == 0)
	                    {
	                        botAngle[bot] = angleTo((long) (state[2] - botX[bot]), (long) (state[3] - botY[bot]));
	                    }
	                    else
	                    {
	                        if (botMoved[bot] == 1)
	                        {
	                            if (botAngle[bot] < 338)
	                            {
	                                botAngle[bot] = botAngle[bot] + 22;
	                            }
	                            else
	                            {
	                                botAngle[bot] = 22 - (360 - botAngle[bot]);
	                            }

	                            botMoved[bot] = 2;
	                            bulletTime[bot] = frameCount;
	                        }

	                        if (frameCount - bulletTime[bot] > 5L)
	                        {
	                            botMoved[bot] = 0;
	                        }
	                    }

	                    if (botAngle[bot] > 359)
	                    {
	                        botAngle[bot] = 0;
	                    }

	                    if (botAngle[bot] < 0)
	                    {
	                        botAngle[bot] = 359;
	                    }

	                    int heading = botAngle[bot] * 10 / 225 * 225 / 10;
	                    if (bulletDirs[bot] == 0 || botMoved[bot] == 2)
	                    {
	                        botX[bot] = botX[bot] + 2 * cos(heading);
	                        botY[bot] = botY[bot] + 2 * cos(90 - heading);
	                    }
	                }

	                // close enough to the target: stop and fire
	                if (botState[bot] != 2)
	                {
	                    // Shifting by 12 before squaring keeps the product in int range and makes
	                    // 70 a coarse distance. For example, a raw gap of 286720 becomes 70, which
	                    // is just in range.
	                    int dx = botX[bot] - enemyX[botState[bot]] >> 12;
	                    int dy = botY[bot] - enemyY[botState[bot]] >> 12;

	                    if (70 >= sqrt((long) (dx * dx + dy * dy)))
	                    {
	                        bulletDirs[bot] = 1;
	                        // The shot waits while bulletLastHitTime for this slot is 5 or fewer
	                        // frames old, and this method never updates that time. The shot starts
	                        // at the bot's position with its unsnapped angle in bullet slot 3 +
	                        // bot.
	                        if (frameCount - bulletLastHitTime[3 + bot] > 5L)
	                        {
	                            bulletActive[3 + bot] = true;
	                            boardOffsetX[3 + bot] = botX[bot];
	                            boardOffsetY[3 + bot] = botY[bot];
	                            boardWidths[3 + bot] = botAngle[bot];
	                        }
	                    }
	                    else
	                    {
	                        bulletDirs[bot] = 0;
	                    }
	                }
	                else
	                {
	                    // For target 2, range is measured to state[2..3], the same point the bot
	                    // steers toward.
	                    int dx = botX[bot] - state[2] >> 12;
	                    int dy = botY[bot] - state[3] >> 12;

	                    if (70 >= sqrt((long) (dx * dx + dy * dy)))
	                    {
	                        bulletDirs[bot] = 1;
	                        if (frameCount - bulletLastHitTime[3 + bot] > 5L)
	                        {
	                            bulletActive[3 + bot] = true;
	                            boardOffsetX[3 + bot] = botX[bot];
	                            boardOffsetY[3 + bot] = botY[bot];
	                            boardWidths[3 + bot] = botAngle[bot];
	                        }
	                    }
	                    else
	                    {
	                        bulletDirs[bot] = 0;
	                    }
	                }
	            }
	        }

	        for (int enemy = 0; enemy < 2; ++enemy)
	        {
	            if (armorValues[enemy] == 1)
	            {
	                if (animTicks[enemy] == 0)
	                {
	                    // Requires animFrames[enemy] to be a valid bot index, which the target
	                    // pass above guarantees. animTicks and animDelays follow the same rules as
	                    // botMoved and bulletDirs for bots.
	                    enemyAngle[enemy] = angleTo((long) (botX[animFrames[enemy]] - enemyX[enemy]), (long) (botY[animFrames[enemy]] - enemyY[enemy]));
	                }
	                else
	                {
	                    if (animTicks[enemy] == 1)
	                    {
	                        if (enemyAngle[enemy] < 338)
	                        {
	                            enemyAngle[enemy] = enemyAngle[enemy] + 22;
	                        }
	                        else
	                        {
	                            enemyAngle[enemy] = 22 - (360 - enemyAngle[enemy]);
	                        }

	                        animTicks[enemy] = 2;
	                        enemyTurnTime[enemy] = frameCount;
	                    }

	                    if (frameCount - enemyTurnTime[enemy] > 5L)
	                    {
	                        animTicks[enemy] = 0;
	                    }
	                }

	                if (enemyAngle[enemy] > 359)
	                {
	                    enemyAngle[enemy] = 0;
	                }

	                if (enemyAngle[enemy] < 0)
	                {
	                    enemyAngle[enemy] = 359;
	                }

	                int heading = enemyAngle[enemy] * 10 / 225 * 225 / 10;
	                if (animDelays[enemy] == 0 || animTicks[enemy] == 2)
	                {
	                    enemyX[enemy] = enemyX[enemy] + 2 * cos(heading);
	                    enemyY[enemy] = enemyY[enemy] + 2 * cos(90 - heading);
	                }

	                int dx = enemyX[enemy] - botX[animFrames[enemy]] >> 12;
	                int dy = enemyY[enemy] - botY[animFrames[enemy]] >> 12;

	                if (70 >= sqrt((long) (dx * dx + dy * dy)))
	                {
	                    animDelays[enemy] = 1;
	                    // Enemy shots use bullet slots 1 + enemy, below the bot slots 3 to 6.
	                    if (frameCount - bulletLastHitTime[1 + enemy] > 5L)
	                    {
	                        bulletActive[1 + enemy] = true;
	                        boardOffsetX[1 + enemy] = enemyX[enemy];
	                        boardOffsetY[1 + enemy] = enemyY[enemy];
	                        boardWidths[1 + enemy] = enemyAngle[enemy];
	                    }
	                }
	                else
	                {
	                    animDelays[enemy] = 0;
	                }
	            }
	        }

	        // Runs after every unit has moved this frame, so it sees the final positions.
	        avoidObstacles();
    	}
    }
}
