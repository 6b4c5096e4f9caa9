import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static Random random = new Random();

	static int counter;

	public static boolean soundOn2;

	public static long startTime2;

	public static int score2;

	public static int lives;

	public static int combo;

	public static int combo2;

	public static int bonus;

	public static boolean isBonusActive;

	public static boolean isFastDrop;

	public static int coins;

	public static int coinCount;

	public static int stageTimer;

	// Pairs of {start, end} x positions, checked in ascending order.
	public static final int[][] paletteData;

	public static boolean cloudFlag;

	public static boolean chasing;

	public static boolean fireHeld;

	public static boolean dragging;

	public static long elapsedMs;

	static int[][] animTable;

	static int[][] boss2Anims;

	public static Sprite[] sprites;

	public static int gameMode;

	public static int elapsedSeconds;

	public static boolean timeRecorded;

	public static int[] state;

	public static final void updateObject(int index) {
		int temp = 0;
		int abIdx = state[51 + index + 120];
		switch (state[51 + index + 20]) {
			case 6:
				if (state[46] >= 10) {
					state[27] = state[27] + 6;
					if (state[27] >= 360) {
						state[27] = state[27] - 360;
					}
					if (state[10] == state[30]
								&& 4 != state[8]) {
						// The product is shifted back by 12 bits, and 90 - temp supplies the
						// cosine term; the vertical swing is halved, so the carried player follows
						// an ellipse twice as wide as it is tall.
						temp = (state[27] + state[44]) % 360;
						state[0] = state[51 + index + 40]
									+ (state[29] * sinFixed(temp) >> 12);
						state[1] = state[51 + index + 60]
									+ (state[29] * sinFixed(90 - temp) >> 12)
												/ 2;
					}
					// Resetting the tick counter at the 0 and 180 ends of a turn pauses rotation
					// for 10 ticks; with a step of 6, the <6 test catches the wrap past 360.
					if (state[27] < 6 || Math.abs(state[27] - 180) < 3) {
						state[46] = 0;
					}
				}
				state[46] = state[46] + 1;
				return;
			case 4:
				if (sprites[45].isAnimDone(state[37])) {
					sprites[45].playAnimation(
								state[37],
								5,
								true);
					if (state[51 + state[10] + 20] == 4) {
						setState2(4);
					}
				}
				if (state[10] == state[34]
							&& state[8] != 4) {
					temp = sprites[45].currentFrame(state[37]);
					state[1] = state[51 + state[10] + 60]
								+ (sprites[45].frameOffset(
											temp)
											- 5);
				}
				break;
			case 12:
				updateBoss(index);
				return;
			case 7:
				if (state[8] != 6 && dragging) {
					if (fireHeld) {
						// The value in state[26] swings between about 65 and 125. The step in
						// state[48] stays within 2 to 6, easing above 100 and below 80 and
						// speeding up in between.
						if (state[26] < 125) {
							state[26] = state[26] + state[48];
							if (state[26] > 100) {
								if (state[48] > 2) {
									state[48] = state[48] - 1;
								}
							} else {
								if (state[26] < 80 && state[48] < 6) {
									state[48] = state[48] + 1;
								}
							}
						} else {
							fireHeld = false;
						}
					} else {
						if (state[26] >= 65) {
							state[26] = state[26] - state[48];
							if (state[26] < 80) {
								if (state[48] > 2) {
									state[48] = state[48] - 1;
								}
							} else {
								if (state[26] > 100 && state[48] < 6) {
									state[48] = state[48] + 1;
								}
							}
						} else {
							fireHeld = true;
						}
					}
					// Stopping needs the value to be within one step of zero and the player not in
					// state 5.
					if (state[8] != 5 && Math.abs(state[26]) <= state[48]) {
						state[26] = 0;
						dragging = false;
					}
				}
				break;
			case 1:
				updateEnemy(index);
				return;
			case 3:
				updateMover(index);
				return;
			case 9:
				if (boss2Anims[abIdx][8] == 0) {
					if (sprites[10].isAnimDone(
								boss2Anims[abIdx][0])) {
						sprites[10].playAnimation(
									boss2Anims[abIdx][0],
									10,
									true);
						boss2Anims[abIdx][1] = 0;
					}
					// The angle climbs by 3 up to 40, then falls by 3 to -60; animation 15 starts
					// once, past -33, guarded by column 1.
					if (boss2Anims[abIdx][5] < 40) {
						boss2Anims[abIdx][5] = boss2Anims[abIdx][5] + 3;
					} else {
						boss2Anims[abIdx][8] = 1;
					}
				} else {
					if (boss2Anims[abIdx][5] > -60) {
						boss2Anims[abIdx][5] = boss2Anims[abIdx][5] - 3;
						if (boss2Anims[abIdx][5] < -33
									&& boss2Anims[abIdx][1] != 1) {
							boss2Anims[abIdx][1] = 1;
							sprites[10].playAnimation(
										boss2Anims[abIdx][0],
										15,
										false);
						}
					} else {
						boss2Anims[abIdx][8] = 0;
					}
				}
				// The y anchor [2] swings by 84 scaled by sinFixed of the angle in [5], and the
				// >>12 drops the fixed-point scale; the x anchor [3] only drifts by angle/10, e.g.
				// angle 40 moves it 4 left of [7].
				boss2Anims[abIdx][2] = boss2Anims[abIdx][6]
											- (84 * sinFixed(
														boss2Anims[abIdx][5])
											>> 12);
				boss2Anims[abIdx][3] = boss2Anims[abIdx][7]
											- (boss2Anims[abIdx][5] / 10);
				// The frame index tracks the swing angle in bands of 20: 20 and above gives 3,
				// down to below -20 gives 0.
				if (boss2Anims[abIdx][5] >= 20) {
					boss2Anims[abIdx][4] = 3;
				} else if (boss2Anims[abIdx][5] >= 0) {
					boss2Anims[abIdx][4] = 2;
				} else if (boss2Anims[abIdx][5] >= -20) {
					boss2Anims[abIdx][4] = 1;
				} else {
					boss2Anims[abIdx][4] = 0;
				}
				if (state[8] != 11 && state[8] != 4
							&& state[8] != 8) {
					checkHit(abIdx);
				}
				break;
			case 11:
				if (state[51 + index + 0] != 2) {
					if (state[39] == 0) {
						// Patrols 37 either side of state[40] at 3 per tick; state[39] holds the
						// direction.
						if (state[51 + index + 40] < state[40]
									+ 37) {
							state[51 + index + 40] =
										state[51 + index
													+ 40] + 3;
						} else {
							state[39] = 1;
						}
					} else {
						if (state[51 + index + 40] > state[40]
									- 37) {
							state[51 + index + 40] =
										state[51 + index
													+ 40] - 3;
						} else {
							state[39] = 0;
						}
					}
					if (state[8] != 11
								&& state[8] != 4
								&& state[8] != 8
								&& state[8] != 10
								&& state[8] != 7
								&& Math.abs(state[51 + index + 40]
											- state[0]) < state[51
														+ index + 80]) {
						state[21] = 0;
						enqueue(78);
						setState2(11);
						state[41] = 8;
						// Status 2 stops both the patrol and the contact test, so this contact
						// fires only once.
						state[51 + index + 0] = 2;
					}
				}
				break;
		}
	}

	public static final void checkHit(int abIdx) {
		// Contact counts only while the swing angle is within 5 of zero, so the hazard can only
		// hit near the middle of its arc.
		if (Math.abs(boss2Anims[abIdx][5]) > 5) {
			return;
		} else {
			// The player's hit box is 6 wide around x and spans y+5 to y+37; updateMover repeats
			// this box.
			int playerLeft = state[0] - 3;
			int playerRight = state[0] + 3;
			int playerBottom = state[1] + 37;
			int playerTop = state[1] + 5;
			int frame = boss2Anims[abIdx][4];
			// frameBoxes holds four ints per frame: x offset, y offset, width, height; the box
			// extends upward from the anchor y, so the top subtracts both y offset and height.
			int boxLeft = boss2Anims[abIdx][3]
						+ sprites[46].frameBoxes[frame * 4 + 0];
			int boxRight = boss2Anims[abIdx][3]
						+ (sprites[46].frameBoxes[frame * 4 + 2] + sprites[46].frameBoxes[frame * 4 + 0]);
			int boxTop = boss2Anims[abIdx][2]
						- (sprites[46].frameBoxes[frame * 4 + 3] + sprites[46].frameBoxes[frame * 4 + 1]);
			int boxBottom = boss2Anims[abIdx][2]
						- sprites[46].frameBoxes[frame * 4 + 1];
			if (rectsOverlap(playerLeft, playerTop,
						playerRight, playerBottom, boxLeft, boxTop,
						boxRight, boxBottom)) {
				// The outcome depends on the swing direction in [8]: while [8] is 1, contact
				// queues animation 78 and enters state 11; otherwise the player is knocked off
				// (state 7) and [8] is set to 1 so the next pass through takes the first branch.
				if (boss2Anims[abIdx][8] == 1) {
					enqueue(78);
					setState2(11);
					state[41] = 8;
					boss2Anims[abIdx][8] = 0;
				} else {
					if (state[8] != 7
								&& state[8] != 10) {
						state[10] = -1;
						chasing = true;
						setState2(7);
						boss2Anims[abIdx][8] = 1;
					}
				}
			}
		}
	}

	public static final void updateMover(int qr2Idx) {
		int baseX = 0;
		// Status sequence: 1 starts the animation, 5 moves right 5 per tick up to 300, 3 drops 25
		// per tick and clamps at 45, 6 drifts one right and one up per tick until 40, and 7 leaves
		// 25 per tick until 0, then 2.
		switch (state[51 + qr2Idx + 0]) {
			case 1:
				sprites[45].playAnimation(state[35], 1,
							true);
				state[51 + qr2Idx + 0] = 5;
				return;
			case 6:
				if (state[51 + qr2Idx + 60] <= 40) {
					state[51 + qr2Idx
								+ 0] = 7;
					return;
				} else {
					state[51 + qr2Idx + 40] =
								state[51 + qr2Idx + 40]
											+ 1;
					state[51 + qr2Idx + 60] =
								state[51 + qr2Idx
													+ 60] - 1;
					if (state[8] != 7
								&& state[8] != 10) {
						int playerLeft = state[0] - 3;
						int playerRight = state[0] + 3;
						int playerBottom = state[1] + 37;
						int playerTop = state[1] + 5;
						int frame = sprites[45].currentFrame(
									state[35]);
						int boxLeft = state[51 + qr2Idx + 40]
									+ sprites[45].frameBoxes[frame * 4 + 0];
						int boxRight = state[51 + qr2Idx + 40]
									+ (sprites[45].frameBoxes[frame * 4 + 2] + sprites[45].frameBoxes[frame * 4 + 0]);
						int boxTop = state[51 + qr2Idx + 60]
									- (sprites[45].frameBoxes[frame * 4 + 3] + sprites[45].frameBoxes[frame * 4 + 1]);
						int boxBottom = state[51 + qr2Idx + 60]
									- sprites[45].frameBoxes[frame * 4 + 1];
						if (rectsOverlap(playerLeft, playerTop,
									playerRight, playerBottom, boxLeft,
									boxTop, boxRight, boxBottom)) {
							setState2(9);
						}
					}
				}
				break;
			case 3:
				if (state[51 + qr2Idx + 60] <= 45) {
					state[51 + qr2Idx
								+ 60] = 45;
					state[51 + qr2Idx
								+ 0] = 6;
					return;
				}
				state[51 + qr2Idx + 60] =
							state[51 + qr2Idx + 60] - 25;
				if (state[8] != 7 && state[8] != 10) {
					int playerLeft = state[0] - 3;
					int playerRight = state[0] + 3;
					int playerBottom = state[1] + 37;
					int playerTop = state[1] + 5;
					int frame = sprites[45].currentFrame(
								state[35]);
					int boxLeft = state[51 + qr2Idx + 40]
								+ sprites[45].frameBoxes[frame * 4 + 0];
					int boxRight = state[51 + qr2Idx + 40]
								+ (sprites[45].frameBoxes[frame * 4 + 2] + sprites[45].frameBoxes[frame * 4 + 0]);
					int boxTop = state[51 + qr2Idx + 60]
								- (sprites[45].frameBoxes[frame * 4 + 3] + sprites[45].frameBoxes[frame * 4 + 1]);
					int boxBottom = state[51 + qr2Idx + 60]
								- sprites[45].frameBoxes[frame * 4 + 1];
					if (rectsOverlap(playerLeft, playerTop,
								playerRight, playerBottom, boxLeft,
								boxTop, boxRight, boxBottom)) {
						state[10] = -1;
						chasing = true;
						setState2(7);
					}
				}
				break;
			case 5:
				if (state[51 + qr2Idx
											+ 40] >= 300) {
					state[51 + qr2Idx
								+ 0] = 3;
					return;
				} else {
					state[51 + qr2Idx + 40] =
								state[51 + qr2Idx
													+ 40] + 5;
					return;
				}
			case 7:
				if (state[51 + qr2Idx + 60] <= 0) {
					state[51 + qr2Idx
								+ 0] = 2;
					return;
				} else {
					state[51 + qr2Idx + 60] =
								state[51 + qr2Idx + 60] - 25;
				}
				return;
		}
	}

	public static final void updateEnemy(int qrIdx) {
		int animIdx = state[51 + qrIdx + 120];
		switch (animTable[animIdx][1]) {
			case 0:
				int frameCounter = animTable[
							animIdx][2];
				if (frameCounter < 15) {
					int distToPlayer = state[51
												+ qrIdx + 40] - state[0];
					if (Math.abs(distToPlayer) < 11
								&& state[8] != 12
								&& state[8] != 10
								&& state[8] != 7
								&& state[8] != 4) {
						// Masking off the sign bit keeps the modulo non-negative: 0 to 100, of
						// which 50 of 101 values pick the grab.
						if (0 + (random.nextInt() & 2147483647)
									% (101 - 0) < 50) {
							setState2(12);
							sprites[10].playAnimation(
										animTable[animIdx][0],
										8, true);
							animTable[animIdx][1] = 5;
						} else {
							distToPlayer = state[51
														+ qrIdx + 40] - state[0];
							if (Math.abs(distToPlayer) < 11) {
								sprites[10].playAnimation(
											animTable[animIdx][0],
											5, false);
								animTable[animIdx][1] = 6;
							}
						}
					}
				} else {
					sprites[10].playAnimation(
								animTable[animIdx][0],
								24, true);
					animTable[animIdx][1] = 4;
				}
				break;
			case 4:
				// Phase 4 moves down one pixel per tick until the next step would reach the limit
				// in column 8, then waits in phase 1 with the counter cleared.
				if (state[51 + qrIdx + 60] + 1 < animTable[animIdx][8]) {
					state[51 + qrIdx + 60] =
								state[51 + qrIdx + 60] + 1;
				} else {
					sprites[10].playAnimation(
								animTable[animIdx][0],
								23, true);
					animTable[animIdx][1] = 1;
					animTable[animIdx][2] = 0;
				}
				break;
			case 3:
				// Phase 3 rises until one step would reach the player's y.
				if (state[51 + qrIdx
											+ 60] - 1
											> state[1]) {
					state[51 + qrIdx + 60] =
								state[51 + qrIdx + 60] - 1;
				} else {
					sprites[10].playAnimation(
								animTable[animIdx][0],
								0, true);
					animTable[animIdx][1] = 0;
					animTable[animIdx][2] = 0;
				}
				break;
			case 1:
				if (animTable[animIdx][2] > 15) {
					int distToPlayer = state[51
												+ qrIdx + 40] - state[0];
					if (Math.abs(distToPlayer) < 90) {
						sprites[10].playAnimation(
									animTable[animIdx][0],
									24, true);
						animTable[animIdx][1] = 3;
						break;
					}
				}
				break;
			case 5:
				if (state[8] != 12) {
					sprites[10].playAnimation(
								animTable[animIdx][0],
								24, true);
					animTable[animIdx][1] = 4;
					animTable[animIdx][2] = 15;
					setEffect(0);
				}
				break;
			case 6:
				if (sprites[10].isAnimDone(
							animTable[animIdx][0])) {
					if (state[8] != 4) {
						int distToPlayer = state[51
													+ qrIdx + 40] - state[0];
						if (Math.abs(distToPlayer) < 11) {
							setState2(7);
						}
					}
					sprites[10].playAnimation(
								animTable[animIdx][0],
								24, true);
					animTable[animIdx][1] = 4;
				}
				break;
		}
		// Every phase depends on this per-row tick counter; phases that restart a timer reset it
		// to 0, or to 15 in phase 5 so that the 15-tick threshold of phases 0 and 1 is already
		// passed.
		animTable[animIdx][2]++;
	}

	public static final void updateBoss(int qrIdx) {
		int animIdx = state[51 + qrIdx + 120];
		int distToPlayer = state[51 + qrIdx + 40] - state[0];
		switch (animTable[animIdx][1]) {
			case 0:
				// The trigger animation on sprite 45 fires once, when x passes state[38]/10;
				// column 7 goes 0, 1, 2 so it is never repeated.
				if (state[51 + qrIdx + 40] < state[38] / 10
							&& animTable[animIdx][7] == 0) {
					animTable[animIdx][7] = 1;
					sprites[45].playAnimation(
								animTable[animIdx][4],
								6, false);
				}
				if (animTable[animIdx][7] == 1
							&& sprites[45].isAnimDone(
										animTable[animIdx][4])) {
					animTable[animIdx][7] = 2;
					if (distToPlayer > 0) {
						sprites[8].playAnimation(
									animTable[animIdx][0],
									5, true);
					} else {
						sprites[8].playAnimation(
									animTable[animIdx][0],
									4, true);
					}
					animTable[animIdx][1] = 7;
				}
				break;
			case 7:
				if (Math.abs(distToPlayer) > 97) {
					sprites[8].playAnimation(animTable[animIdx][0],
								0, true);
					animTable[animIdx][1] = 0;
				} else {
					if (Math.abs(distToPlayer) < 11) {
						if (state[8] != 12
									&& state[8] != 10
									&& state[8] != 7
									&& state[8] != 4) {
							sprites[8].playAnimation(
										animTable[animIdx][0],
										2, false);
							animTable[animIdx][1] = 6;
						}
					} else {
						if (distToPlayer > 0) {
							// Column 3 caches the facing so the walk animation restarts only when
							// direction changes; a step blocked by isClearOfRails ends the walk in
							// phase 9.
							if (animTable[animIdx][3] != 1) {
								animTable[animIdx][3] = 1;
								sprites[8].playAnimation(
											animTable[animIdx][0],
											5, true);
							}
							if (isClearOfRails(state[51 + qrIdx + 40] - 5)) {
								state[51 + qrIdx + 40] =
											state[51 + qrIdx
																+ 40] - 5;
							} else {
								sprites[8].playAnimation(
											animTable[animIdx][0],
											0, true);
								animTable[animIdx][1] = 9;
							}
						} else {
							if (animTable[animIdx][3] != 0) {
								animTable[animIdx][3] = 0;
								sprites[8].playAnimation(
											animTable[animIdx][0],
											4, true);
							}
							if (isClearOfRails(state[51 + qrIdx + 40] + 5)) {
								state[51 + qrIdx + 40] =
											state[51 + qrIdx
																+ 40] + 5;
							} else {
								sprites[8].playAnimation(
											animTable[animIdx][0],
											0, true);
								animTable[animIdx][1] = 9;
							}
						}
					}
				}
				break;
			case 6:
				if (sprites[8].isAnimDone(
							animTable[animIdx][0])) {
					if (state[8] != 4) {
						if (Math.abs(state[51 + qrIdx + 40] - state[0]) < 11) {
							setState2(7);
						}
					}
					sprites[8].playAnimation(animTable[animIdx][0],
								0, true);
					animTable[animIdx][1] = 0;
				}
				break;
		}
		animTable[animIdx][2]++;
	}

	public static final void scaleX(Graphics g) {
		int scrollX = state[5];
		int parallaxFactor = 3;
		int parallaxDivisor = 7;
		// The far layer scrolls at 3/7 speed: scroll 700 gives 100 * 3 = 300, and 300 % 176 = 124,
		// so tiles are drawn at -124 and 52.
		int slowScroll = scrollX / parallaxDivisor;
		int scaledScroll = slowScroll * parallaxFactor;
		int offset = scaledScroll % 176;
		// Two 176-wide tiles always cover the 176-pixel view for non-negative scroll.
		for (int x = -1 * offset; x < 176; x += 176) {
			g.setColor(8840191);
			g.fillRect(x, 0, 176, 146);
			sprites[13].draw(g, 0, x, 0,
						0, 0, 0);
		}
	}

	public static final void scaleY(Graphics g) {
		int scrollX = state[5];
		int tileWidth = 176;
		int offset = scrollX % tileWidth;
		for (int x = -1 * offset; x < tileWidth; x += tileWidth) {
			sprites[13].draw(g, 3, x, 0, 0,
						0, 0);
			sprites[13].draw(g, 4, x, 0, 0,
						0, 0);
		}
	}

	public static final void chooseTarget(Graphics g) {
		int scrollX = state[5];
		for (int x = -1 * (scrollX % 176); x < 176; x += 176) {
			sprites[15].draw(g, 0, x, -6, 0,
						0, 0);
		}
	}

	// Picks the platform the player will land on next (stored in state[11]).
	public static final void selectJumpTarget() {
		// From object 19, the candidates state[30], state[34] and state[32] are tried in that
		// order. The first one within half its width plus 41 wins only if the player faces it
		// (state[2] 0 toward larger x, 1 toward smaller x); otherwise the target is 19.
		if (state[10] == 19) {
			if (Math.abs(state[0] - state[51
										+ state[30] + 40]) <= (state[51
																		+ state[30] + 80] >> 1) + 41) {
				if (state[0] - state[51
															+ state[30] + 40] < 0 && state[2] == 0
											|| state[0] - state[51
																					+ state[30] + 40] > 0
											&& state[2] == 1) {
					state[11] = state[30];
				} else {
					state[11] = 19;
				}
			} else if (Math.abs(state[0] - state[51
												+ state[34] + 40]) <= (state[51
																				+ state[34] + 80] >> 1) + 41) {
				if (state[0] - state[51
															+ state[34] + 40] < 0 && state[2] == 0
											|| state[0] - state[51
																					+ state[34] + 40] > 0
											&& state[2] == 1) {
					state[11] = state[34];
				} else {
					state[11] = 19;
				}
			} else if (Math.abs(state[0] - state[51
												+ state[32] + 40]) <= (state[51
																				+ state[32] + 80] >> 1) + 41) {
				if (state[0] - state[51
															+ state[32] + 40] < 0 && state[2] == 0
											|| state[0] - state[51
																					+ state[32] + 40] > 0
											&& state[2] == 1) {
					state[11] = state[32];
				} else {
					state[11] = 19;
				}
			} else {
				state[11] = 19;
			}
		} else if (state[10] == 18) {
			state[11] = 19;
		} else if (state[10] == state[30]) {
			state[11] = 19;
		} else if (state[10] == state[34]) {
			state[11] = 19;
		} else if (state[10] == state[33]) {
			state[11] = 18;
		}
	}

	public static final void setState2(int nextState) {
		// state[41] keeps the state to return to after the queued animations of state 11. It is
		// not overwritten while in 11, so when the queue runs dry, setAnimation's recursive
		// setState2(state[41]) goes back to the state before 11.
		if (11 != state[8]) {
			state[41] = state[8];
		}
		state[8] = nextState;
		switch (nextState) {
			case 11:
				state[21] = 0;
				break;
			case 5:
				state[21] = 0;
				setEffect(0);
				dragging = true;
				break;
			case 4:
				state[21] = 0;
				selectJumpTarget();
				break;
			case 9:
				state[21] = 0;
				break;
			case 8:
				setEffect(1);
				state[21] = 0;
				break;
			case 12:
				setEffect(1);
				state[21] = 0;
				break;
			default:
				setEffect(0);
				break;
		}
		setAnimation(nextState);
	}

	public static final void setAnimation(int state2) {
		// z is passed as the third argument of playAnimation; states that need a one-shot or a
		// held animation set it false.
		boolean z = true;
		switch (state2) {
			case 0:
				state[3] = 49;
				break;
			case 1:
				state[3] = 84;
				break;
			case 2:
				state[3] = 29;
				break;
			case 3:
				state[3] = 16;
				break;
			case 4:
				if (state[11] != state[10]) {
					if (state[11] == 19
								&& (state[10] == state[30]
										|| state[10] == state[34] || state[10] == 18)) {
						if (state[10] != 18) {
							state[3] = 80;
						} else {
							state[3] = 82;
						}
						// state[12] is the per-tick y step and state[13] the per-tick x step used
						// by moveToTarget; the x sign follows the facing in state[2].
						state[12] = 5;
						if (state[2] == 1) {
							state[13] = -47;
						} else {
							state[13] = 47;
						}
					} else if (state[11] == state[34]) {
						state[3] = 80;
						state[12] = -5;
						if (state[2] == 1) {
							state[13] = -47;
						} else {
							state[13] = 47;
						}
					} else if (state[11] == 18) {
						state[3] = 77;
						state[12] = -15;
						state[13] = 20;
					} else if (state[11] == state[30]) {
						state[3] = 80;
						state[12] = -5;
						state[13] = 47;
					} else {
						state[3] = 80;
						state[12] = 0;
						if (state[2] == 1) {
							state[13] = -51;
						} else {
							state[13] = 51;
						}
					}
				} else {
					state[3] = 80;
					state[12] = 0;
					if (state[2] == 1) {
						state[13] = -51;
					} else {
						state[13] = 51;
					}
				}
				z = false;
				break;
			case 5:
				state[3] = 76;
				break;
			case 6:
				state[11] = 18;
				state[3] = 77;
				state[12] = -15;
				state[13] = 20;
				z = false;
				break;
			case 7:
				if (chasing) {
					state[3] = 38;
				} else {
					state[3] = 40;
				}
				z = false;
				break;
			case 8:
				state[3] = 83;
				break;
			case 9:
				state[3] = 86;
				z = false;
				break;
			case 10:
				if (gameMode == 3) {
					timeRecorded = true;
					elapsedSeconds = (int) (elapsedMs / 1000L);
				}
				handleSoftKey(296);
				state[3] = 39;
				z = true;
				break;
			case 12:
				state[14] = 22;
				state[3] = 85;
				break;
			case 11:
				// When the queue is empty, the recursion re-enters setState2, which replays the
				// animation for the restored state.
				if (!isQueueEmpty()) {
					state[3] = dequeue();
					z = false;
				} else {
					setState2(state[41]);
				}
				break;
		}
		sprites[12].playAnimation(0, state[3], z);
		if (state[4] != state[3]) {
			state[4] = state[3];
		}
	}

	public static final void moveToTarget() {
		if (state[51 + state[11] + 20] == 4) {
			state[0] = state[0] + state[13];
			// For this kind, the extra 12 per tick pulls the jump down; the landing succeeds only
			// when within half the target's width and no more than 7 above its y.
			state[1] = state[1] + state[12] + 12;
			if (Math.abs(state[0] - state[51
										+ state[11] + 40]) <= state[51
																								+ state[11] + 80] >> 1) {
				if (state[1] >= state[51
															+ state[11] + 60] - 7) {
					sprites[45].playAnimation(state[37], 4,
								false);
					state[10] = state[11];
					setState2(0);
				} else {
					state[10] = -1;
					chasing = true;
					setState2(7);
				}
			} else {
				state[10] = -1;
				chasing = true;
				setState2(7);
			}
		} else if (state[51 + state[11] + 20] == 6) {
			state[0] = state[0] + state[13];
			state[1] = state[1] + state[12];
			if (Math.abs(state[0] - state[51
										+ state[11] + 40]) <= state[51
																								+ state[11] + 80] >> 1) {
				// A rotating target only accepts a landing near angle 0 (above 335 or below 25) or
				// near 180 (155 to 205); state[44] is set so angle plus offset lands near 180,
				// e.g. angle 0 gives offset 180.
				if (state[27] < 335 && state[27] > 25) {
					if (state[27] >= 155
								&& state[27] <= 205) {
						state[44] = 0;
						state[29] = 26;
						state[10] = state[11];
						setState2(1);
					} else {
						state[10] = -1;
						chasing = true;
						setState2(7);
					}
				} else {
					state[44] = 180;
					state[29] = 26;
					state[10] = state[11];
					setState2(1);
				}
			} else {
				state[10] = -1;
				chasing = true;
				setState2(7);
			}
		} else if (state[51 + state[11] + 20] == 11) {
			state[0] = state[0] + state[13];
			state[1] = state[1] + state[12];
			state[10] = 19;
			setState2(0);
			// The y snap comes after the state change, so the player sits exactly on the new
			// support.
			state[1] = state[51 + state[10] + 60];
		} else {
			state[0] = state[0] + state[13];
			state[1] = state[1] + state[12];
			state[10] = state[11];
			setState2(0);
			state[1] = state[51 + state[10] + 60];
		}
	}

	public static final void clampPlayer() {
		// On object 19, the first range whose end is at or beyond x decides: at or after its
		// start, the player stands; before it, in a gap, the player falls. Beyond every range
		// nothing happens.
		if (state[10] == 19) {
			for (int i = 0; i < 4; ++i) {
				if (state[0] <= paletteData[i][1]) {
					if (state[0] >= paletteData[i][0]) {
						break;
					}
					state[10] = -1;
					chasing = true;
					setState2(7);
				}
			}
		} else if (state[10] == 18) {
			// On object 18 the player stands only between 1237 and 1248; at the right edge x is
			// clamped.
			if (state[0] <= 1236) {
				state[10] = -1;
				chasing = true;
				setState2(7);
			} else if (state[0] > 1248) {
				state[0] = 1248;
			}
		}
	}

	// False when posX lies at or before the start of the first range that ends at or after it.
	public static final boolean isClearOfRails(int posX) {
		for (int i = 0; i < 4; ++i) {
			if (posX <= paletteData[i][1]) {
				if (posX <= paletteData[i][0]) {
					return false;
				}
				break;
			}
		}
		// Also true when posX is past the end of every range.
		return true;
	}

}
