import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	public static Random random = new Random();
	static int frameCount;
	public static int stage;
	public static final int[] valueTable;
	public static final int[] offsetTable;
	public static boolean flagB;
	public static boolean flagC;
	static int[][] grid;
	public static boolean[] flags;
	public static int[] bufferA;
	public static int[] bufferB;
	public static int[] bufferC;
	public static int lives;
	public static int bobOffset;
	public static int coins;
	public static int coinCount;
	public static int bonus;
	public static Sprite[] sprites;
	public static boolean animating;
	public static int pendingEvent;
	// Per-object data lives at state[32 + index + k], with k selecting the field
	public static int[] state;

	public static final void initObject(int index) {
		switch (state[32 + index + 35]) {

		case 3:
			state[32 + index + 350] = 1;
			state[32 + index + 70] = 2;
			state[32 + index + 280] = 1;
			state[32 + index + 245] = 19;
			// Takes the next grid slot for this object, so state[29] must stay below grid's
			// length. state[24] hands out a new animation id per slot.
			state[32 + index + 315] = state[29];
			// Masking the sign bit keeps the remainder at 0 or 1, which chooses between animations
			// 10 and 0 below.
			grid[state[29]][0] = (random.nextInt() & 2147483647) % 2 + 0;
			grid[state[29]][1] = state[24]++;
			grid[state[29]][4] = state[32 + index + 105] + 0;
			grid[state[29]][5] = state[32 + index + 140] + state[32 + index + 210];
			if (grid[state[29]][0] == 0)
				sprites[10].setAnimation(grid[state[29]][1], 10, true);
			else
				sprites[10].setAnimation(grid[state[29]][1], 0, true);
			state[29]++;
			return;

		case 4:

			state[32 + index + 350] = 1;
			state[32 + index + 70] = 2;
			state[32 + index + 280] = 1;
			state[32 + index + 245] = 24;
			return;

		case 5:

			state[32 + index + 0] = 1;
			state[32 + index + 350] = 1;
			state[32 + index + 70] = 1;
			// Only one type-5 object is tracked; a later one replaces state[22].
			state[22] = index;
			state[32 + index + 140] = 88;
			return;

		case 6:

			state[32 + index + 350] = 1;
			// Only object 0 of this type gets a grid slot and becomes state[20]. Any other index
			// is stored in state[21], and the last one initialised wins.
			if (index == 0) {
				state[20] = index;
				state[32 + index + 315] = state[29];
				grid[state[29]][0] = (random.nextInt() & 2147483647) % 2 + 0;
				grid[state[29]][1] = state[24]++;
				grid[state[29]][4] = state[32 + index + 105] + 10;
				grid[state[29]][5] = state[32 + index + 140] + state[32 + index + 210];
				if (grid[state[29]][0] == 0)
					sprites[10].setAnimation(grid[state[29]][1], 10, true);
				else
					sprites[10].setAnimation(grid[state[29]][1], 0, true);
				state[29]++;
				// Anchor for sprites[33] animation 7: a quarter of field 175 left of the object's
				// x, and field 140 plus field 210 plus 3 in y.
				state[30] = state[32 + index + 105] - (state[32 + index + 175] >> 2);
				state[31] = state[32 + index + 140] + state[32 + index + 210] + 3;
				return;
			}
			state[21] = index;
			break;

		case 7:

			state[32 + index + 350] = 1;
			state[32 + index + 70] = 2;
			state[32 + index + 280] = 1;
			state[32 + index + 245] = 60;
			sprites[40].setAnimation(6, 2, true);
			return;

		default:
			break;
		}
	}

	public static final void drawBackLayer(Graphics graphics) {
		for (int index = 0; index < 35; index++) {
			// Field 70 is the layer: 0, 1 and 2 are drawn by the back, middle and front passes.
			// Field 0 must also be non-zero.
			if (state[32 + index + 70] == 0 && state[32 + index + 0] != 0) {
				drawObject(graphics, index);
			}
		}
	}

	public static final void drawMiddleLayer(Graphics graphics) {
		for (int index = 0; index < 35; index++) {
			if (state[32 + index + 70] == 1 && state[32 + index + 0] != 0) {
				drawObject(graphics, index);
			}
		}
	}

	public static final void drawFrontLayer(Graphics graphics) {
		for (int index = 0; index < 35; index++) {
			if (state[32 + index + 70] == 2 && state[32 + index + 0] != 0) {
				drawObject(graphics, index);
			}
		}
	}

	public static final void drawObject(Graphics graphics, int index) {
		int spriteOffset = 0;
		int frameOffset = 0;
		int isLeft = 1;
		int heightOffset = 0;

		switch (state[32 + index + 35]) {
		case 0: {
			int s_dist;
			// s_dist is measured from the screen centre, which is the camera x in state[5] plus
			// 88. Objects farther away than the per-type range (here 96) are not drawn.
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 96) {
				if (s_dist < 0) {
					isLeft = 0;
				}
				if (Math.abs(s_dist) <= 1700) {
					int b_dist;
					// Distance picks one of five frames, using |s_dist| / 30 capped at 4. At
					// s_dist = -75, b_dist is 2, so case 0 draws frame 2 with isLeft cleared.
					if ((b_dist = Math.abs(s_dist) / 30) > 4) {
						b_dist = 4;
					}
					int frame = 4 - b_dist;
					// Lift on a large circle so distant objects sink towards the horizon
					int b_height = 1700 - isqrt((long) (2890000 - s_dist * s_dist));
					sprites[40].drawFrame(graphics, frame, state[32 + index + 105] - state[5],
							state[6] - (state[32 + index + 140] - b_height) + 0, isLeft, 0, 0);
					return;
				}
			}
			break;
		}
		case 1: {
			int s_dist;
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 131) {
				if (s_dist < 0) {
					isLeft = 0;
				}
				if (Math.abs(s_dist) <= 1700) {
					int b_dist;
					if ((b_dist = Math.abs(s_dist) / 30) > 4) {
						b_dist = 4;
					}
					int frame = 14 - b_dist;
					int b_height = 1700 - isqrt((long) (2890000 - s_dist * s_dist));
					sprites[40].drawFrame(graphics, frame, state[32 + index + 105] - state[5],
							state[6] - (state[32 + index + 140] - b_height) + 0, isLeft, 0, 0);
					return;
				}
			}
			break;
		}
		case 3: {
			int s_dist;
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 134) {
				if (s_dist < 0) {
					isLeft = 0;
				}
				if (Math.abs(s_dist) <= 1700) {
					int b_dist;
					if ((b_dist = Math.abs(s_dist) / 30) > 4) {
						b_dist = 4;
					}
					int frame = 19 - b_dist;
					int b_height = 1700 - isqrt((long) (2890000 - s_dist * s_dist));
					sprites[40].drawFrame(graphics, frame, state[32 + index + 105] - state[5],
							state[6] - (state[32 + index + 140] - b_height) + 0, isLeft, 0, 0);
					int bomber = state[32 + index + 315];
					if (grid[bomber][6] != 2 && grid[bomber][6] != 3) {
						sprites[10].drawAnimation(graphics, grid[bomber][1], grid[bomber][4] - state[5],
								state[6] - grid[bomber][5] + 0, grid[bomber][6], 0, 0);
						sprites[10].advanceAnimation(grid[bomber][1], animating);
						return;
					}
					sprites[10].drawAnimation(graphics, grid[bomber][1], grid[bomber][4] - state[5],
							state[6] - grid[bomber][5] + 0, 0, 0, 0);
					sprites[10].advanceAnimation(grid[bomber][1], animating);
					return;
				}
			}
			break;
		}
		case 4: {
			int s_dist;
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 101) {
				// state[26] limits pendingEvent 166 to the first time any type-4 object comes into
				// range.
				if (state[26] < 1) {
					pendingEvent = 166;
					state[26]++;
				}
				// Field 0 values 2 and 3 switch to the looping animation 1, drawn without the
				// curve or mirroring.
				if (state[32 + index + 0] != 2 && state[32 + index + 0] != 3) {
					if (s_dist < 0) {
						isLeft = 0;
					}
					if (Math.abs(s_dist) <= 1700) {
						int b_dist;
						if ((b_dist = Math.abs(s_dist) / 30) > 4) {
							b_dist = 4;
						}
						int frame = 24 - b_dist;
						int b_height = 1700 - isqrt((long) (2890000 - s_dist * s_dist));
						sprites[40].drawFrame(graphics, frame, state[32 + index + 105] - state[5],
								state[6] - (state[32 + index + 140] - b_height) + 0, isLeft, 0, 0);
						return;
					}
					break;
				}
				sprites[40].drawAnimation(graphics, 1, state[32 + index + 105] - state[5],
						state[6] - (state[32 + index + 140] - 0) + 0, 0, 0, 0);
				sprites[40].advanceAnimation(1, animating);
				return;
			}
			break;
		}
		case 5:
			drawSelection(graphics);
			return;
		case 6: {
			int s_dist;
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 146 && Math.abs(s_dist) <= 1700) {
				int b_dist = 0;
				int b_height = 1700 - isqrt((long) (2890000 - s_dist * s_dist));
				sprites[40].drawFrame(graphics, 52, state[32 + index + 105] - state[5],
						state[6] - (state[32 + index + 140] - b_height) + 0, 0, 0, 0);
				if (index == state[20]) {
					sprites[40].drawFrame(graphics, 54, state[32 + index + 105] - state[5],
							state[6] - (state[32 + index + 140] - b_height) + 0, 0, 0, 0);
					sprites[33].drawAnimation(graphics, 7, state[30] - state[5], state[6] - state[31] + 0 + 2, 1, 0, 0);
					sprites[33].advanceAnimation(7, animating);
					int bomber = state[32 + index + 315];
					if (grid[bomber][6] != 2 && grid[bomber][6] != 3) {
						sprites[10].drawAnimation(graphics, grid[bomber][1], grid[bomber][4] - state[5] + 0,
								state[6] - grid[bomber][5] + 0, grid[bomber][6], 0, 0);
						sprites[10].advanceAnimation(grid[bomber][1], animating);
						return;
					}
					sprites[10].drawAnimation(graphics, grid[bomber][1], grid[bomber][4] - state[5],
							state[6] - grid[bomber][5] + 0, 0, 0, 0);
					sprites[10].advanceAnimation(grid[bomber][1], animating);
					return;
				}
				if (index == state[21]) {
					sprites[40].drawAnimation(graphics, 3, state[32 + index + 105] - state[5],
							state[6] - (state[32 + index + 140] - b_height) + 0, 0, 0, 0);
					sprites[40].advanceAnimation(3, animating);
				}
			}
			break;
		}
		case 7: {
			int s_dist;
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 101) {
				sprites[40].drawAnimation(graphics, 6, state[32 + index + 105] - state[5],
						state[6] - (state[32 + index + 140] - 0) + 0, 0, 0, 0);
				sprites[40].advanceAnimation(6, animating);
				return;
			}
			break;
		}
		case 9: {
			int s_dist;
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 131) {
				if (s_dist < 0) {
					isLeft = 0;
				}
				if (Math.abs(s_dist) <= 1700) {
					int b_dist;
					if ((b_dist = Math.abs(s_dist) / 30) > 4) {
						b_dist = 4;
					}
					int frame = 79 - b_dist;
					int b_height = 1700 - isqrt((long) (2890000 - s_dist * s_dist));
					sprites[40].drawFrame(graphics, frame, state[32 + index + 105] - state[5],
							state[6] - (state[32 + index + 140] - b_height) + 0, isLeft, 0, 0);
					return;
				}
			}
			break;
		}
		default:
			break;
		}
	}

	public static final void drawSelection(Graphics graphics) {
		int isLeft = 0;
		int spriteOffset = 0;
		int s_dist;
		if (Math.abs(s_dist = state[32 + state[22] + 105] - (state[5] + 88)) <= 1700) {
			int b_dist = 0;
			int b_height = 1700 - isqrt((long) (2890000 - s_dist * s_dist));
			sprites[40].drawFrame(graphics, 53, state[32 + state[22] + 105] - state[5],
					state[6] - (state[32 + state[22] + 140] - b_height) + 0, 0, 0, 0);
		}
	}

	public static final void drawSelectionBeam(Graphics graphics) {
		int h = 0;
		int m = 0;
		int s;
		if (Math.abs(s = state[32 + state[22] + 105] - (state[5] + 88)) <= 1700) {
			int b_height = 1700 - isqrt((long) (2890000 - s * s));

			sprites[40].drawFrame(graphics, 80, 88, 220, 0, 0, 0);
			// The beam runs from 9 above the state[22] object's curved top to the fixed point (88,
			// 220), widening from 14 to 36.
			drawBeam(graphics, state[32 + state[22] + 105] - state[5],
					state[6] - (state[32 + state[22] + 140] - (9 + b_height)) + 0, 88, 220, 14, 36);
			sprites[40].drawAnimation(graphics, 5, 88, 220, 0, 0, 0);
			sprites[40].advanceAnimation(5, animating);
		}
	}

	// Draws a filled beam between two points, widening from barrelL to barrelR, with outlined edges
	public static final void drawBeam(Graphics graphics, int beamX, int b_height, int targetX,
			int targetY, int barrelL, int barrelR) {
		// With barrelL = 14, the top of the beam spans beamX - 7 to beamX + 7.
		int trailL = beamX - (barrelL >> 1);
		int trailR = b_height;
		int zoomL = targetX - (barrelR >> 1);
		int zoomR = targetY;
		// Slopes are fixed point with 7 fraction bits, meaning x change per row times 128. The
		// divisor is the row count, so targetY must differ from the start y or this throws
		// ArithmeticException.
		int slopeL = (zoomL - trailL << 7) / (zoomR - trailR);
		int fillL = 0;
		int stepL = 0;
		int edgeTop = beamX + (barrelL >> 1);
		int edgeTopY = b_height;
		int edgeBottom = targetX + (barrelR >> 1);
		int edgeBottomY = targetY;
		int slopeR = (edgeBottom - edgeTop << 7) / (edgeBottomY - edgeTopY);
		int fillR = 0;
		int rows = edgeBottomY - edgeTopY;
		int stepR = 0;
		int width = barrelL;
		graphics.setColor(0x92, 0x5e, 0xf1);

		// Rows are filled two pixels high. The width grows with the edges until it reaches barrelR
		// and then stays fixed.
		for (int row = 0; row <= rows; row += 2) {
			if (width < barrelR) {
				width = edgeTop + (row * slopeR >> 7) - (trailL + (row * slopeL >> 7));
			}
			graphics.fillRect(trailL + (row * slopeL >> 7), trailR + row, width, 2);
		}

		graphics.setColor(0x2d, 0xa6, 0xd3);
		graphics.drawLine(trailL - 1, trailR, zoomL - 1, zoomR);
		graphics.setColor(0x41, 0x55, 0xae);
		graphics.drawLine(trailL, trailR, zoomL, zoomR);
		graphics.drawLine(trailL + 1, trailR, zoomL + 1, zoomR);
		graphics.setColor(222, 186, 244);
		graphics.drawLine(trailL + 2, trailR, zoomL + 2, zoomR);
		graphics.setColor(222, 186, 244);
		graphics.drawLine(edgeTop - 1, trailR, edgeBottom - 1, zoomR);
		graphics.setColor(0x41, 0x55, 0xae);
		graphics.drawLine(edgeTop, trailR, edgeBottom, zoomR);
		graphics.drawLine(edgeTop + 1, trailR, edgeBottom + 1, zoomR);
		graphics.setColor(0x2d, 0xa6, 0xd3);
		graphics.drawLine(edgeTop + 2, trailR, edgeBottom + 2, zoomR);
	}

	public static final void drawBackGround(Graphics graphics) { // Draws the far-away background
		int disp, i;

		// Dividing first makes this layer move 5 pixels for every 3 of camera travel, against 3
		// for the ground. With state[5] = 100, disp is 165, so tiles start at -165 and 11 and
		// cover the 176-pixel width.
		disp = ((state[5] / 3) * 5) % 176;
		for (i = disp * -1; i < 176; i += 176) {
			sprites[16].drawFrame(graphics, 0, i, 0, 0, 0, 0);
			sprites[13].drawFrame(graphics, 5, i, 0, 0, 0, 0);
		}
	}

	public static final void drawGround(Graphics graphics) { // Draws the ground
		int disp, i;

		disp = ((state[5] / 3) * 3) % 176;
		for (i = disp * -1; i < 176; i += 176)
			sprites[15].drawFrame(graphics, 1, i, 0, 0, 0, 0);
	}

	public static final void drawHUD(Graphics graphics) {
		sprites[12].paintAnimation(graphics, 0, state[0] - state[5], state[6] - state[1] + 0, state[2], 0, 0);
		sprites[12].stepAnimation(0, animating);
	}

	public static final void lookAround() { // Updates the bomber of the current object
		for (int lookIn = 0; lookIn < 35; lookIn++) {
			// Only the object whose index equals state[10] is updated, and only if it is type 3 or
			// the one stored in state[20].
			if ((state[32 + lookIn + 35] == 3 || lookIn == state[20])
					&& lookIn == state[10]) {
				updateBomber(lookIn);
			}
		}
	}

	public static final void updateBomber(int a1) {
		int bomber = state[32 + a1 + 315];
		// grid[bomber][2] is a phase. Phase 0 goes to 5 once this object is current. Phase 5
		// trails state[0] at 2 pixels per call until the state[22] object is more than 73 ahead.
		// Phase 4 closes in at 5 per call until within 18. Phase 3 waits for the one-shot
		// animation to end.
		switch (grid[bomber][2]) {
		case 0:
			if (state[10] == a1) {

				if (grid[bomber][0] == 1) {

					sprites[10].setAnimation(grid[bomber][1], 26, true);
				} else {

					sprites[10].setAnimation(grid[bomber][1], 26, true);
				}
				grid[bomber][2] = 5;
				return;
			}
			break;

		case 3:
			if (sprites[10].isAnimationFinished(grid[bomber][1])) {
				// If the bomber is still within 18 when the animation ends, this sets flagC and
				// state 9. Either way it returns to phase 0 with grid[bomber][6] set to 2.
				if (Math.abs(grid[bomber][4] - state[0]) < 18) {
					flagC = true;
					setState(9);
				}
				if (grid[bomber][0] == 1) {

					sprites[10].setAnimation(grid[bomber][1], 0, true);
				} else {

					sprites[10].setAnimation(grid[bomber][1], 10, true);
				}
				grid[bomber][6] = 2;
				grid[bomber][2] = 0;
			}
			break;

		case 4: {
			int offset;
			if (Math.abs(offset = grid[bomber][4] - state[0]) < 18) {

				if (grid[bomber][0] == 1) {

					sprites[10].setAnimation(grid[bomber][1], 4, false);
				} else {

					sprites[10].setAnimation(grid[bomber][1], 14, false);
				}
				grid[bomber][2] = 3;
				return;
			}
			if (offset > 0) {
				// grid[bomber][6] is 1 while moving left and 0 while moving right. drawObject
				// draws values 2 and 3 as 0.
				if (grid[bomber][6] != 1) {
					grid[bomber][6] = 1;
				}
				grid[bomber][4] -= 5;
				return;
			}
			if (grid[bomber][6] != 0) {
				grid[bomber][6] = 0;
			}
			grid[bomber][4] += 5;
			return;
		}

		case 5:
			// Phase 5 pauses while state[8] is 9.
			if (state[8] != 9) {
				int offset;
				if ((offset = grid[bomber][4] - state[0]) > 0) {
					if (grid[bomber][6] != 1) {
						grid[bomber][6] = 1;
					}
					grid[bomber][4] -= 2;
				} else {
					if (grid[bomber][6] != 0) {
						grid[bomber][6] = 0;
					}
					grid[bomber][4] += 2;
				}

				if (state[32 + state[22] + 105] - state[32 + a1 + 105] > 73) {

					if (grid[bomber][0] == 1) {

						sprites[10].setAnimation(grid[bomber][1], 2, true);
					} else {

						sprites[10].setAnimation(grid[bomber][1], 12, true);
					}
					grid[bomber][2] = 4;
					return;
				}
			}
			break;

		default:
			break;
		}
	}

	public static final void checkProximity() {
		if (state[27] == 0 && state[8] != 5) {
			int margin = 0;
			if (state[10] == state[22]) {
				for (int index = 0; index <= 5; index++) {
					// Only objects 0 to 5 are checked, and the scan ends at the first one more
					// than 176 to the right of state[0].
					if (state[0] + 176 < state[32 + index + 105]) {
						return;
					}
					if (state[32 + index + 350] == 1 && state[32 + index + 0] != 0 && index != state[22]) {
						switch (state[32 + index + 35]) {
						case 3:
							margin = 5;
							break;
						case 4:
							margin = 30;
							break;
						default:
							break;
						}
						// The object must be within field 175 plus margin on either side, and on
						// the side state[2] points to. A value of 0 needs the object at or right
						// of state[0]; 1 needs it at or left.
						if (state[0] <= state[32 + index + 105] + state[32 + index + 175] + margin
								&& state[0] >= state[32 + index + 105] - (state[32 + index + 175] + margin)
								&& (state[0] <= state[32 + index + 105] && state[2] == 0
										|| state[0] >= state[32 + index + 105] && state[2] == 1)) {
							state[27] = 1;
							return;
						}
					}
				}
			}
		}
	}

	public static final void selectTarget() {
		// -1 marks no target. It stays -1 only when the scan from index 0 finds nothing.
		state[27] = 0;
		state[11] = -1;
		if (state[10] != state[22]) {
			// Searches only past the current object and skips types 4 and 7. The reach is field
			// 175 plus 51.
			for (int index = state[10] + 1; index <= 34; index++) {
				if (state[32 + index + 350] == 1 && state[32 + index + 0] != 0
						&& index != state[22]
						&& state[32 + index + 35] != 4
						&& state[32 + index + 35] != 7
						&& state[0] <= state[32 + index + 105]
								+ state[32 + index + 175] + 51
						&& state[0] >= state[32 + index + 105]
								- (state[32 + index + 175] + 51)
						&& (state[0] <= state[32 + index + 105]
								&& state[2] == 0 || state[0] >= state[32 + index
								+ 105]
								&& state[2] == 1)) {
					state[11] = index;
					break;
				}
			}
			if (state[11] == -1) {
				// If nothing was found and state[0] is a quarter of field 175 past the current
				// object's x, the state[22] object is chosen when within reach. Otherwise the
				// current object stays the target.
				if (state[0] >= state[32 + state[10] + 105]
						+ (state[32 + state[10] + 175] >> 2)) {
					if (state[0] <= state[32 + state[22] + 105]
							+ state[32 + state[22] + 175] + 51
							&& state[0] >= state[32 + state[22] + 105]
									- (state[32 + state[22] + 175] + 51)) {
						state[11] = state[22];
						return;
					}
					state[11] = state[10];
					return;
				}
				state[11] = state[10];
			}
			return;
		}
		for (int index = 0; index <= 34; index++) {
			if (state[32 + index + 350] == 1 && state[32 + index + 0] != 0
					&& index != state[22]
					&& state[0] <= state[32 + index + 105]
							+ state[32 + index + 175] + 51
					&& state[0] >= state[32 + index + 105]
							- (state[32 + index + 175] + 51)
					&& (state[0] <= state[32 + index + 105]
							&& state[2] == 0 || state[0] >= state[32 + index
							+ 105]
							&& state[2] == 1)) {

				// When searching from the state[22] object, reaching a type-4 object targets
				// state[22] instead.
				if (state[32 + index + 35] == 4) {
					state[11] = state[22];
					return;
				}
				state[11] = index;
				return;
			}
		}
	}

	public static final void setState(int newState) {
		// Leaving state 11 keeps state[18] unchanged, so it still holds the state from before 11.
		if (11 != state[8]) {
			state[18] = state[8];
		}
		state[8] = newState;
		switch (newState) {
		case 0:
			if (state[10] == state[21]) {
				state[3] = 107;
				sprites[12].setAnimation(0, state[3], true);
				state[4] = state[3];
				handleSoftKey(3);
				enterSpecialState(true);
				return;
			}
			if (state[10] == state[22]) {
				state[2] = 0;
				state[0] = state[32 + state[10] + 105];
				updateAnimation(newState);
				return;
			}
			updateAnimation(newState);
			return;

		case 5:
			selectTarget();
			updateAnimation(newState);
			return;

		default:
			updateAnimation(newState);
			return;
		}
	}
}
