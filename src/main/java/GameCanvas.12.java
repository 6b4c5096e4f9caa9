import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Random random = new Random();
	static int levelIndex;
	static int stageIndex;
	public static Graphics currentGraphics;
	public static boolean running;
	static int[][] grid;
	public static long startTime;
	public static int frameCounter;
	public static int selectedIndex;
	public static long lastTime;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static long lastFrameTime;
	public static int[] enemyActions;
	public static int[] enemyTargets;
	public static int[] enemyX;
	public static int[] enemyY;
	public static int[] enemySpeed;
	public static int[] enemyDirection;
	public static boolean[] enemyDead;
	public static int[] enemyAnim;
	public static int[] enemyShownAnim;
	public static final int[] enemyMaxX;
	public static final int[] enemyMinX;
	public static int[] targetX;
	public static int[] enemyPower;
	public static boolean[] targetActive;
	public static int[][] distances;
	public static int[] enemySlots;
	public static boolean playerProtected;
	public static int[] effectIds;
	public static int[] tankX;
	public static int[] tankY;
	public static int[] tankAngle;
	public static int[] tankState;
	public static int[] tankHealth;
	public static int[] tankAmmo;
	public static int[] tankMaxAmmo;
	public static int[] tankTargetX;
	public static int[] tankTargetY;
	public static long[] tankLastShot;
	public static int[] allyX;
	public static int[] allyY;
	public static int[] allyAngle;
	public static int[] allyState;
	public static int[] allyHealth;
	public static int[] allyMaxAmmo;
	public static int[] allyAmmo;
	public static int[] allyTargetX;
	public static int[] allyTargetY;
	public static long[] allyLastShot;
	public static int allyOrderCount;
	public static int tankOrderCount;
	public static int[] allyOrder;
	public static int[] tankOrder;
	public static long startTick;
	public static boolean blockedUp;
	public static boolean blockedDown;
	public static boolean blockedLeft;
	public static boolean blockedRight;
	public static boolean[] shotActive;
	public static int[] shotX;
	public static int[] shotY;
	public static int[] shotAngle;
	public static int[] shotRange;
	public static int[] shotOwner;
	public static long[] shotTime;
	public static long pauseTime;
	public static long currentTime;
	public static int[] blinkTimers;
	public static Sprite[] sprites;
	public static int gameMode;
	public static boolean transitionStarted;
	public static int screenId;
	public static int elapsedSeconds;
	public static boolean paused;
	public static boolean transitionPending;
	public static long transitionTick;
	public static int stage;
	public static long pauseStart;
	public static long stageStartTime;
	public static boolean menuStatePending;
	public static int menuState;
	public static int previousMenuState;
	public static long tick;
	public static int lives;
	public static Graphics bufferGraphics;
	public static int keyState;
	public static boolean forceRedraw;
	public static int[] playerState;
	public static int frameCount;

	public static final void setPlayerAction(int action, boolean animate)
	{
		// With animate false, only the action changes and the sprite keeps its current animation.
		playerState[11] = action;
		if (animate)
		{
			updatePlayerAnimation(action);
		}
	}

	public static final void setEnemyAction(int enemy, int action, boolean animate)
	{
		enemyActions[enemy] = action;
		if (animate)
		{
			updateEnemyAnimation(action, enemy);
		}
	}

	// Maps the player's action to an animation id and starts it when it changed
	public static final void updatePlayerAnimation(int action)
	{
		boolean loop = true;
		switch (action)
		{
			case 0:
				playerState[12] = 15;
				break;
			case 1:
				playerState[12] = 62;
				break;
			case 2:
				playerState[12] = 72;
				// Attack, hit and the other non-looping actions play once. Idle and walk
				// animations loop.
				loop = false;
				break;
			case 3:
				playerState[12] = 74;
				loop = false;
				break;
			case 4:
				playerState[12] = 73;
				loop = false;
				break;
			case 5:
				playerState[12] = 64;
				break;
			case 6:
				playerState[12] = 65;
				break;
			case 7:
				playerState[12] = 70;
				loop = false;
				break;
			case 8:
				playerState[12] = 71;
				loop = false;
				break;
			case 9:
				playerState[12] = 67;
				loop = false;
				break;
			case 10:
				playerState[12] = 66;
				loop = false;
				break;
			case 11:
				playerState[12] = 69;
				loop = false;
				break;
			case 12:
				playerState[12] = 68;
				loop = false;
				break;
			case 13:
				playerState[12] = 63;
				break;
			case 16:
				playerState[12] = 62;
				break;
			default:
				break;
		}
		// The animation restarts only when the id changes, so repeating an action does not reset
		// it. Actions with no case keep the previous id.
		if (playerState[13] != playerState[12])
		{
			sprites[12].setAnimation(2, playerState[12], loop);
			playerState[13] = playerState[12];
		}
	}

	// Maps an enemy's action to an animation id and starts it when it changed
	public static final void updateEnemyAnimation(int action, int enemy)
	{
		boolean loop = true;
		switch (action)
		{
			case 0:
				enemyAnim[enemy] = 15;
				break;
			case 1:
				enemyAnim[enemy] = 62;
				break;
			case 2:
				enemyAnim[enemy] = 72;
				loop = false;
				break;
			case 5:
				enemyAnim[enemy] = 64;
				break;
			case 6:
				enemyAnim[enemy] = 65;
				break;
			case 7:
				enemyAnim[enemy] = 70;
				loop = false;
				break;
			case 8:
				enemyAnim[enemy] = 71;
				loop = false;
				break;
			case 9:
				enemyAnim[enemy] = 67;
				loop = false;
				break;
			case 10:
				enemyAnim[enemy] = 66;
				loop = false;
				break;
			case 11:
				enemyAnim[enemy] = 69;
				loop = false;
				break;
			case 12:
				enemyAnim[enemy] = 68;
				loop = false;
				break;
			case 13:
				enemyAnim[enemy] = 63;
				// Unlike the player, action 13 does not loop for enemies.
				loop = false;
				break;
			case 16:
				enemyAnim[enemy] = 62;
				break;
			default:
				break;
		}
		if (enemyShownAnim[enemy] != enemyAnim[enemy])
		{
			sprites[12].setAnimation(enemySlots[enemy], enemyAnim[enemy], loop);
			enemyShownAnim[enemy] = enemyAnim[enemy];
		}
	}

	// Lets the player hit an enemy within 30 units on the given side (1 = left, 2 = right)
	public static final boolean playerAttack(int direction)
	{
		// Only the first qualifying enemy in index order is hit per call.
		for (int enemy = 0; enemy < 2; enemy++)
		{
			if (!enemyDead[enemy])
			{
				if (direction == 1)
				{
					// Enemies already in a hit action (9-12) are skipped, so a hit cannot restart
					// while one is playing. The range check is strict: a gap of exactly 30 misses.
					if (enemyX[enemy] < playerState[0] && playerState[0] - enemyX[enemy] < 30 && enemyActions[enemy] != 9
							&& enemyActions[enemy] != 10 && enemyActions[enemy] != 11 && enemyActions[enemy] != 12)
					{
						setPlayerAction(7, true);
						setEnemyAction(enemy, 9, true);
						return true;
					}
				}
				else if (direction == 2 && enemyX[enemy] > playerState[0] && enemyX[enemy] - playerState[0] < 30
						&& enemyActions[enemy] != 9 && enemyActions[enemy] != 10 && enemyActions[enemy] != 11
						&& enemyActions[enemy] != 12)
				{
					setPlayerAction(8, true);
					setEnemyAction(enemy, 10, true);
					return true;
				}
			}
		}
		return false;
	}

	// Lets an enemy hit another enemy or the player within 30 units on the given side
	public static final boolean enemyAttack(int attacker, int direction)
	{
		for (int other = 0; other < 2; other++)
		{
			if (!enemyDead[other] && other != attacker)
			{
				if (direction == 1)
				{
					if (enemyX[other] < enemyX[attacker] && enemyX[attacker] - enemyX[other] < 30
							&& enemyActions[other] != 9 && enemyActions[other] != 10 && enemyActions[other] != 11
							&& enemyActions[other] != 12)
					{
						setEnemyAction(attacker, 7, true);
						// The masked roll is 0..10, so the hit lands only when the roll is below
						// playerState[20]. The attacker's swing still plays and true is still
						// returned on a miss.
						if ((random.nextInt() & 0x7fffffff) % 11 + 0 < playerState[20])
						{
							setEnemyAction(other, 9, true);
						}
						return true;
					}
				}
				else if (direction == 2 && enemyX[other] > enemyX[attacker] && enemyX[other] - enemyX[attacker] < 30
						&& enemyActions[other] != 9 && enemyActions[other] != 10 && enemyActions[other] != 11
						&& enemyActions[other] != 12)
				{
					setEnemyAction(attacker, 8, true);
					if ((random.nextInt() & 0x7fffffff) % 11 + 0 < playerState[20])
					{
						setEnemyAction(other, 10, true);
					}
					return true;
				}
			}
		}
		// Other enemies are checked before the player, so the player is a target only when no
		// enemy is in reach on that side.
		if (direction == 1)
		{
			// The player cannot be hit while already in a hit action (9-12), in action 3, or while
			// playerProtected is set.
			if (playerState[0] < enemyX[attacker] && enemyX[attacker] - playerState[0] < 30 && playerState[11] != 9
					&& playerState[11] != 10 && playerState[11] != 11 && playerState[11] != 12 && playerState[11] != 3
					&& !playerProtected)
			{
				setEnemyAction(attacker, 7, true);
				if ((random.nextInt() & 0x7fffffff) % 11 + 0 < playerState[20])
				{
					setPlayerAction(9, true);
				}
				return true;
			}
		}
		else if (direction == 2 && playerState[0] > enemyX[attacker] && playerState[0] - enemyX[attacker] < 30
				&& playerState[11] != 9 && playerState[11] != 10 && playerState[11] != 11 && playerState[11] != 12
				&& playerState[11] != 3 && !playerProtected)
		{
			setEnemyAction(attacker, 8, true);
			if ((random.nextInt() & 0x7fffffff) % 11 + 0 < playerState[20])
			{
				setPlayerAction(10, true);
			}
			return true;
		}
		return false;
	}

	// Moves each idle enemy toward the nearest target in its range, or toward the player
	public static final void updateEnemyAI()
	{
		int left = 0;
		int right = 0;
		for (int enemy = 0; enemy < 2; enemy++)
		{
			// Enemies that are attacking, being hit, or in actions 2, 13 or 15 keep their current
			// action. The AI only steers idle or moving enemies.
			if (enemyActions[enemy] != 7 && enemyActions[enemy] != 8 && enemyActions[enemy] != 9
					&& enemyActions[enemy] != 10 && enemyActions[enemy] != 11 && enemyActions[enemy] != 12
					&& enemyActions[enemy] != 2 && enemyActions[enemy] != 13 && enemyActions[enemy] != 15
					&& !enemyDead[enemy])
			{
				for (int target = 0; target < 3; target++)
				{
					int offset = targetX[target] - enemyX[enemy];
					distances[target][0] = offset < 0 ? -offset : offset;
					// Keeps the target index next to its distance so the index survives the sort.
					distances[target][1] = target;
				}
				// Bubble sort the targets by distance
				for (int last = 2; last >= 0; last--)
				{
					for (int j = 1; j <= last; j++)
					{
						if (distances[j - 1][0] > distances[j][0])
						{
							int distance = distances[j - 1][0];
							int index = distances[j - 1][1];
							distances[j - 1][0] = distances[j][0];
							distances[j - 1][1] = distances[j][1];
							distances[j][0] = distance;
							distances[j][1] = index;
						}
					}
				}
				int nearest = distances[0][1];
				// The enemy chases the nearest target only while it lies strictly inside that
				// enemy's own x range. Otherwise it chases the player, and with neither in range
				// it falls back to action 1.
				if (targetX[nearest] > enemyMinX[enemy] && targetX[nearest] < enemyMaxX[enemy])
				{
					int offset;
					// The dead zone of 3 units stops the enemy flipping between left and right
					// once it is near the goal.
					if ((offset = targetX[nearest] - enemyX[enemy]) < -3)
					{
						setEnemyAction(enemy, 5, true);
					}
					else if (offset > 3)
					{
						setEnemyAction(enemy, 6, true);
					}
				}
				else if (playerState[0] > enemyMinX[enemy] && playerState[0] < enemyMaxX[enemy])
				{
					int offset;
					if ((offset = playerState[0] - enemyX[enemy]) < -3)
					{
						setEnemyAction(enemy, 5, true);
					}
					else if (offset > 3)
					{
						setEnemyAction(enemy, 6, true);
					}
				}
				else
				{
					setEnemyAction(enemy, 1, true);
				}
				int offset;
				// Uses the nearest target even when that target was outside the enemy's range. It
				// must be active and within 9 units, and then passes the same 0..10 roll against
				// playerState[21].
				if ((offset = targetX[nearest] - enemyX[enemy]) > -10 && offset < 10 && targetActive[nearest]
						&& (random.nextInt() & 0x7fffffff) % 11 + 0 < playerState[21])
				{
					setEnemyAction(enemy, 2, true);
				}
			}
		}
	}

	// Tests the current frame rectangles of two sprites for overlap
	public static final boolean spritesCollide(Sprite first, int firstAnim, int firstX, int firstY, Sprite second,
			int secondAnim, int secondX, int secondY, boolean check)
	{
		int left1 = 0;
		int top1 = 0;
		int right1 = 0;
		int bottom1 = 0;
		int left2 = 0;
		int top2 = 0;
		int right2 = 0;
		int bottom2 = 0;
		if (check)
		{
			// frameRects holds four entries per frame: x offset, y offset, width and height.
			int x1 = firstX + first.frameRects[first.frameOffset(firstAnim) * 4 + 0];
			int y1 = firstY + first.frameRects[first.frameOffset(firstAnim) * 4 + 1];
			byte width1 = first.frameRects[first.frameOffset(firstAnim) * 4 + 2];
			byte height1 = first.frameRects[first.frameOffset(firstAnim) * 4 + 3];
			int x2 = secondX + second.frameRects[second.frameOffset(secondAnim) * 4 + 0];
			int y2 = secondY - second.frameRects[second.frameOffset(secondAnim) * 4 + 1];
			return rectsIntersect(x1, y1, x1 + width1, y1 + height1, x2, y2,
					x2 + second.frameRects[second.frameOffset(secondAnim) * 4 + 2],
					y2 + second.frameRects[second.frameOffset(secondAnim) * 4 + 3]);
		}
		// With check false, this always reports no collision.
		return false;
	}

	// 0 = init, 1 = update, 2 = paint, 3 = release
	public static final void processGame(int phase)
	{
		if (phase == 0)
		{
			transitionStarted = false;
			// Must be allocated before initPlayer, which writes into it.
			playerState = new int[20];
			initPlayer();
			initTanks();
			initAllies();
			resetBlinkTimers();
			playerState[7] = 0;
			playerState[8] = 0;
			tick = 0L;
			pauseTime = 0L;
			transitionPending = true;
			currentGraphics = bufferGraphics;
			startTick = tick;
			allyOrder = new int[3];
			tankOrder = new int[4];
			shotActive = new boolean[7];
			shotX = new int[7];
			shotY = new int[7];
			shotAngle = new int[7];
			shotRange = new int[7];
			shotOwner = new int[7];
			shotTime = new long[7];
			menuState = 154;
			for (int slot = 0; slot < 7; slot++)
			{
				// Effect slot layout: 0 is the player, 1-2 are the allies (ally + 1), and 3-6 are
				// the tanks (tank + 3). Each starts on its non-looping animation 0, and slot 8
				// carries the looping player effect.
				effectIds[slot] = slot;
				sprites[50].setAnimation(effectIds[slot], 0, false);
			}
			sprites[50].setAnimation(8, 1, true);
			loadStage(0);
			pauseStart = 0L;
			stageStartTime = System.currentTimeMillis();
			currentTime = System.currentTimeMillis();
			playTrack(2, -1);
			menuStatePending = true;
			updateCamera();
			lives = 5;
		}
		if (phase == 1)
		{
			if (screenId == 7)
			{
				if (menuState != 155 && previousMenuState == 155)
				{
					transitionStarted = true;
					// transitionPending makes the transition sound and transitionTick fire only
					// once per game.
					if (transitionPending)
					{
						playSound(13, 0);
						transitionTick = tick;
						transitionPending = false;
					}
				}
				if (transitionStarted && transitionPending)
				{
					playSound(13, 0);
					transitionTick = tick;
					transitionPending = false;
				}
				// Switches menuState to 155 only once, the first time it leaves 154.
				if (menuState != 154 && menuStatePending)
				{
					menuState = 155;
					menuStatePending = false;
				}
				tick += 1L;
			}
			if ((screenId == 9 || screenId == 10) && !paused)
			{
				switch (stage)
				{
					case 0:
						stageStartTime = System.currentTimeMillis();
						loadStage(1);
						// Timing restarts after the stage loads, so loading time is not counted.
						stageStartTime = System.currentTimeMillis();
						break;
					case 1:
						if (gameMode != 3)
						{
							updateWave();
						}
						if (gameMode == 3)
						{
							// Respawn destroyed tanks at a random column
							for (int tank = 0; tank < 4; tank++)
							{
								if (tankState[tank] == 0)
								{
									// A respawn picks one of the columns 22, 66, 110 or 154. It
									// comes back at y 95 (389120 >> 12), below the initial row of
									// 120.
									tankX[tank] = 22 + ((random.nextInt() & 0x7fffffff) % 4 + 0) * 44 << 12;
									tankY[tank] = 389120;
									tankAngle[tank] = 270;
									tankState[tank] = 1;
									tankHealth[tank] = 100;
									tankAmmo[tank] = 200;
									tankMaxAmmo[tank] = 200;
									// Resets this tank's explosion slot so the effect can play
									// again on its next death.
									sprites[50].setAnimation(effectIds[tank + 1 + 2], 0, false);
								}
							}
						}
						updateCamera();
						handleInput();
						updateShots();
						updateTanks();
						break;
					default:
						break;
				}
				tick += 1L;
			}
			updateEffects();
		}
		if (phase == 2)
		{
			// Screen 17 keeps the previous frame unless forceRedraw is set. The overlay is drawn
			// either way.
			if (screenId != 17 || forceRedraw)
			{
				bufferGraphics.setClip(0, 0, 176, 220);
				currentGraphics = bufferGraphics;
				drawBackground(currentGraphics);
				drawPlayerEffect(bufferGraphics);
				drawUnits(bufferGraphics);
				drawShots(bufferGraphics);
				drawExplosions(bufferGraphics);
				if (gameMode == 3)
				{
					drawTimer(bufferGraphics);
				}
				drawHud(bufferGraphics);
			}
			drawOverlay(bufferGraphics);
		}
		if (phase == 3)
		{
			Sprite.releaseAll();
		}
	}

	public static final void drawPlayerEffect(Graphics graphics)
	{
		if (playerState[18] > 0)
		{
			sprites[50].drawAnimation(graphics, 8, (playerState[2] >> 12) - playerState[7],
					220 - (playerState[3] >> 12) - playerState[8], 0, 0, 0);
			sprites[50].updateAnimation(8, paused);
		}
	}

	public static final void drawTimer(Graphics graphics)
	{
		if (!paused && stage == 1)
		{
			// currentTime is refreshed only while running stage 1, so the shown time freezes
			// during pause.
			currentTime = System.currentTimeMillis();
			elapsedSeconds = (int) ((currentTime - stageStartTime) / 1000L);
		}
		sprites[17].drawFrame(graphics, 37, 88, 20, 0, 0, 0);
		sprites[2].drawText(graphics, formatTime((int) (currentTime - stageStartTime)), 93, 18, 1);
	}

	// Draws the destruction animations of tanks, allies and the player
	public static final void drawExplosions(Graphics graphics)
	{
		for (int tank = 0; tank < 4; tank++)
		{
			// An explosion plays only after the unit's health drops to 0 or below, and only until
			// its animation finishes.
			if (!sprites[50].isFinished(effectIds[tank + 1 + 2]) && tankHealth[tank] <= 0)
			{
				sprites[50].drawAnimation(graphics, effectIds[tank + 1 + 2], (tankX[tank] >> 12) - playerState[7],
						220 - (tankY[tank] >> 12) - playerState[8], 0, 0, 0);
				sprites[50].updateAnimation(effectIds[tank + 1 + 2], paused);
			}
		}
		for (int ally = 0; ally < 2; ally++)
		{
			if (!sprites[50].isFinished(effectIds[ally + 1]) && allyHealth[ally] <= 0)
			{
				sprites[50].drawAnimation(graphics, effectIds[ally + 1], (allyX[ally] >> 12) - playerState[7],
						220 - (allyY[ally] >> 12) - playerState[8], 0, 0, 0);
				sprites[50].updateAnimation(effectIds[ally + 1], paused);
			}
		}
		if (!sprites[50].isFinished(0) && playerState[18] <= 0)
		{
			sprites[50].drawAnimation(graphics, 0, (playerState[2] >> 12) - playerState[7],
					220 - (playerState[3] >> 12) - playerState[8], 0, 0, 0);
			sprites[50].updateAnimation(0, paused);
		}
	}

	// Draws tanks, allies, the player and scenery sorted by depth.
	// Ids: 10+ tank, 20+ ally, 30+ player, 40+ scenery.
	public static final void drawUnits(Graphics graphics)
	{
		int unused = 0;
		// The three extra entries hold the scenery pieces, which are sorted together with the
		// units.
		int[] ids = new int[allyOrderCount + tankOrderCount + 3];
		int[] depths = new int[allyOrderCount + tankOrderCount + 3];
		int count = 0;
		for (int n = 0; n < tankOrderCount; n++)
		{
			ids[count] = 10 + tankOrder[n];
			// Depth is the unit's screen y, 220 minus the world y, because world y grows upward.
			// After the ascending sort, lower depths are drawn first, so units nearer the bottom
			// overlap the ones behind them.
			depths[count] = 220 - (tankY[tankOrder[n]] >> 12);
			count++;
		}
		for (int n = 0; n < allyOrderCount; n++)
		{
			// An allyOrder entry of 2 stands for the player and gets an id in the 30s instead of
			// an ally id.
			if (allyOrder[n] != 2)
			{
				ids[count] = 20 + allyOrder[n];
				depths[count] = 220 - (allyY[allyOrder[n]] >> 12);
				count++;
			}
			else
			{
				ids[count] = 30 + allyOrder[n];
				depths[count] = 220 - (playerState[3] >> 12);
				count++;
			}
		}
		for (int n = 0; n < 3; n++)
		{
			ids[count] = 40 + (1 + n);
			// Scenery depth is the bottom edge of its frame (offset plus height), so units above
			// that edge are drawn behind it.
			depths[count] = sprites[51].getOffsetY(1 + n, 1) + sprites[51].frameRects[(1 + n) * 4 + 3];
			count++;
		}
		for (int n = 0; n < allyOrderCount + tankOrderCount + 3; n++)
		{
			for (int m = n + 1; m < allyOrderCount + tankOrderCount + 3; m++)
			{
				if (depths[m] < depths[n])
				{
					int depth = depths[n];
					depths[n] = depths[m];
					depths[m] = depth;
					int id = ids[n];
					ids[n] = ids[m];
					ids[m] = id;
				}
			}
		}
		for (int n = 0; n < allyOrderCount + tankOrderCount + 3; n++)
		{
			if (ids[n] >= 30 && ids[n] < 40)
			{
				if (!sprites[50].isFinished(0))
				{
					// Selects one of 16 facing frames. Example: 90 degrees gives 90*16/360 = 4,
					// and 359 gives 15.
					int frame = playerState[4] * 16 / 360;
					sprites[49].setPalette(0);
					int unusedPalette = 0;
					// A blink timer of -1 is idle. While running, odd values switch to palette 4,
					// and the count drops on every other frame until it reaches -1.
					if (blinkTimers[0] != -1)
					{
						sprites[49].setPalette(blinkTimers[0] % 2 == 0 ? 0 : 4);
						if (frameCount % 2 == 0)
						{
							blinkTimers[0]--;
						}
					}
					sprites[49].drawFrame(graphics, frame, (playerState[2] >> 12) - playerState[7],
							220 - (playerState[3] >> 12) - playerState[8], 0, 0, 0);
					graphics.setColor(0);
					// The outline is 26x3 and sits one pixel left of and above the 25x2 bar it
					// frames.
					graphics.drawRect((playerState[2] >> 12) - 13 - 1 - playerState[7],
							220 - ((playerState[3] >> 12) - 15 + 1) - playerState[8], 26, 3);
					graphics.setColor(65280);
					graphics.fillRect((playerState[2] >> 12) - 13 - playerState[7],
							220 - ((playerState[3] >> 12) - 15) - playerState[8], 25 * playerState[18] / 100, 2);
				}
			}
			else if (ids[n] < 20)
			{
				// Tank 2 is drawn with palette 3 and the other tanks with palette 1. That base
				// palette is restored on the even blink steps.
				if (ids[n] - 10 == 2)
				{
					sprites[49].setPalette(3);
				}
				else
				{
					sprites[49].setPalette(1);
				}
				int palette = 1;
				if (ids[n] - 10 == 2)
				{
					palette = 3;
				}
				int blink = 3 + tankOrder[ids[n] - 10];
				if (blinkTimers[blink] != -1)
				{
					sprites[49].setPalette(blinkTimers[blink] % 2 == 0 ? palette : 4);
					if (frameCount % 2 == 0)
					{
						blinkTimers[blink]--;
					}
				}
				int frame = tankAngle[ids[n] - 10] * 16 / 360;
				sprites[49].drawFrame(graphics, frame, (tankX[ids[n] - 10] >> 12) - playerState[7],
						220 - (tankY[ids[n] - 10] >> 12) - playerState[8], 0, 0, 0);
				graphics.setColor(0);
				graphics.drawRect((tankX[ids[n] - 10] >> 12) - 13 - 1 - playerState[7],
						220 - ((tankY[ids[n] - 10] >> 12) - 15 + 1) - playerState[8], 26, 3);
				graphics.setColor(65280);
				graphics.fillRect((tankX[ids[n] - 10] >> 12) - 13 - playerState[7],
						220 - ((tankY[ids[n] - 10] >> 12) - 15) - playerState[8], 25 * tankHealth[ids[n] - 10] / 100, 2);
			}
			else if (ids[n] > 19 && ids[n] < 30)
			{
				sprites[49].setPalette(2);
				int blink = 1 + allyOrder[ids[n] - 20];
				if (blinkTimers[blink] != -1)
				{
					sprites[49].setPalette(blinkTimers[blink] % 2 == 0 ? 2 : 4);
					if (frameCount % 2 == 0)
					{
						blinkTimers[blink]--;
					}
				}
				int frame = allyAngle[ids[n] - 20] * 16 / 360;
				sprites[49].drawFrame(graphics, frame, (allyX[ids[n] - 20] >> 12) - playerState[7],
						220 - (allyY[ids[n] - 20] >> 12) - playerState[8], 0, 0, 0);
				graphics.setColor(0);
				graphics.drawRect((allyX[ids[n] - 20] >> 12) - 13 - 1 - playerState[7],
						220 - ((allyY[ids[n] - 20] >> 12) - 15 + 1) - playerState[8], 26, 3);
				graphics.setColor(65280);
				graphics.fillRect((allyX[ids[n] - 20] >> 12) - 13 - playerState[7],
						220 - ((allyY[ids[n] - 20] >> 12) - 15) - playerState[8], 25 * allyHealth[ids[n] - 20] / 100, 2);
			}
			else if (ids[n] >= 40)
			{
				sprites[51].drawFrame(graphics, ids[n] - 40, 0, 0, 0, 0, 0);
			}
		}
	}

	public static final void resetBlinkTimers()
	{
		int unused = 0;
		blinkTimers = new int[7];
		for (int n = 0; n < 7; n++)
		{
			// -1 marks every blink timer idle. Index 0 is the player, 1-2 the allies, 3-6 the
			// tanks.
			blinkTimers[n] = -1;
		}
	}

	public static final void initPlayer()
	{
		// The start is x 145, y 20 in whole units (593920 >> 12 and 81920 >> 12), facing 90
		// degrees.
		playerState[2] = 593920;
		playerState[3] = 81920;
		playerState[4] = 90;
		playerState[18] = 100;
		playerState[19] = 200;
	}

	public static final void initTanks()
	{
		tankX = new int[4];
		tankY = new int[4];
		tankAngle = new int[4];
		tankState = new int[4];
		tankHealth = new int[4];
		tankAmmo = new int[4];
		tankMaxAmmo = new int[4];
		tankTargetX = new int[4];
		tankTargetY = new int[4];
		tankLastShot = new long[4];
		for (int tank = 0; tank < 4; tank++)
		{
			// Positions are fixed point with 12 fraction bits. The shift binds after the addition,
			// so tank 3 starts at (22 + 132) << 12, which is x 154. 491520 >> 12 puts it at y 120.
			tankX[tank] = 22 + tank * 44 << 12;
			tankY[tank] = 491520;
			tankAngle[tank] = 270;
			tankState[tank] = 1;
			tankHealth[tank] = 100;
			tankAmmo[tank] = 200;
			tankMaxAmmo[tank] = 200;
		}
	}

	public static final void initAllies()
	{
		allyX = new int[2];
		allyY = new int[2];
		allyAngle = new int[2];
		allyState = new int[2];
		allyHealth = new int[2];
		allyAmmo = new int[2];
		allyMaxAmmo = new int[2];
		allyTargetX = new int[2];
		allyTargetY = new int[2];
		allyLastShot = new long[2];
		for (int ally = 0; ally < 2; ally++)
		{
			if (ally < 2)
			{
				// Allies start at x 29 and x 87.
				allyX[ally] = 29 + ally * 58 << 12;
			}
			else
			{
				allyX[ally] = 29 + (ally + 1) * 58 << 12;
			}
			allyY[ally] = 81920;
			allyAngle[ally] = 90;
			allyState[ally] = 1;
			allyHealth[ally] = 100;
			allyAmmo[ally] = 200;
			allyMaxAmmo[ally] = 200;
		}
	}

	// Turns, fires or moves the player according to the pressed keys
	public static final void handleInput()
	{
		if ((keyState & 0x8010) != 0)
		{
			playerState[4] += 15;
			if (playerState[4] > 359)
			{
				playerState[4] = 0;
			}
		}
		else if ((keyState & 0x10040) != 0)
		{
			playerState[4] -= 15;
			if (playerState[4] < 0)
			{
				playerState[4] = 359;
			}
		}
		else if ((keyState & 0x41020) != 0 && tick - shotTime[0] >= 5L)
		{
			shotTime[0] = tick;
			shotActive[0] = true;
			// Shot slot 0 belongs to the player.
			shotX[0] = playerState[2];
			shotY[0] = playerState[3];
			shotAngle[0] = playerState[4];
			return;
		}
		// Snap the heading to steps of 22.5 degrees
		int heading = playerState[4] * 10 / 225 * 225 / 10;
		if (!blockedUp && !blockedDown && !blockedLeft && !blockedRight)
		{
			playerState[2] = playerState[2] + 2 * cosine(heading);
			// cosine(90 - heading) is the sine, so this moves along the snapped heading. Nothing
			// moves while any blocked flag is set.
			playerState[3] = playerState[3] + 2 * cosine(90 - heading);
		}
	}
}
