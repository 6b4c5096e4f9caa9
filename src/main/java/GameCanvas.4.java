import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
   public static Random random = new Random();
   static int counter;
   public static boolean paused;
   static int[][] grid2;
   public static boolean soundOn2;
   public static long startTime2;
   public static int lastInput;
   public static long lastTick;
   public static int score2;
   public static int bonusY;
   public static boolean activeFlag;
   public static boolean pendingFlag;
   static int[][] grid;
   public static boolean[] flags;
   public static int[] primaryTable;
   public static int[] secondaryTable;
   public static int[] auxTable;
   public static int tableIndex;
   public static int tableSize;
   public static Sprite[] sprites;
   public static int gameMode;
   public static int elapsedSeconds;
   public static boolean timeRecorded;
   public static byte continues;
   public static int subState;
   public static int menuState;
   public static int keyState;
   public static int keyState2;
   public static int[] state;

    /**
     * Picks a random target point near the player in state[36..38] and aims at it via computeAim.
     * In subState 4 the target is the player position offset by half the second frame dimension.
     * Otherwise nothing happens outside states 4, 5, 6, 7 and 9 or when the chosen divisor is 0.
     */
    public static final void randomizeTarget() {
        int spriteW;
        int coneDistLarge;
        int arcUpper;
        int spriteH = sprites[12].getFrameWidth(sprites[12].getFrame(0)) - 10;
        int coneDistSmall = sprites[12].getFrameHeight(sprites[12].getFrame(0)) - 6;
        if (subState == 4) {
            state[36] = state[0];
            state[37] = state[1] + (coneDistSmall >> 1);
            state[38] = state[2];
            computeAim();
        } else {
            spriteW = 0;
            switch (state[21]) {
                case 4: 
                case 9: {
                    spriteW = state[82];
                    break;
                }
                case 5: {
                    spriteW = state[83];
                    break;
                }
                case 6: 
                case 7: {
                    spriteW = state[85];
                }
            }
            if (spriteW != 0) {
                // Spread widths as percent of the divisor. A frame width of 50 gives 40, so with
                // state[11] = 40 and divisor 100: (40 + 80)·100 / 100 = 120.
                coneDistLarge = (spriteH + state[11] * 2) * 100 / spriteW;
                int arcLower = 0;
                coneDistSmall = (coneDistSmall + state[11]) * 100 / spriteW;
                int arcLower2 = 0;
                // Masking the sign bit keeps the random value non-negative, so the remainder lies
                // in 0..coneDistLarge. coneDistLarge must be at least 0, or the modulus is zero or
                // negative.
                arcUpper = (random.nextInt() & Integer.MAX_VALUE) % (coneDistLarge - arcLower + 1) + arcLower;
                // Centers the range: with 120 the x offset falls in −60..60.
                arcLower = arcUpper - (coneDistLarge >> 1);
                state[36] = state[0] + arcLower;
                // The y offset is one-sided, 0..coneDistSmall added to state[1].
                arcUpper = (random.nextInt() & Integer.MAX_VALUE) % (coneDistSmall - arcLower2 + 1);
                arcLower = arcLower2;
                state[37] = state[1] + (arcUpper + arcLower);
                state[38] = state[2];
                // The target is kept at most 50 toward smaller x and at most 70 in y from the
                // player; offsets toward larger x are not limited.
                if (state[0] - state[36] > 50) {
                    state[36] = state[0] - 50;
                }
                if (state[37] - state[1] > 70) {
                    state[37] = state[1] + 70;
                }
                computeAim();
            }
        }
    }

   public static final void computeAim() {
        state[31] = 0;
        state[55] = 0;
        // state[10] is the flight time in ticks, 7 here and 6 otherwise; it is a divisor below and
        // must stay nonzero.
        if (subState == 4) {
            state[17] = state[70] - 2;
            state[18] = 50;
            state[19] = 0;
            state[73] = 34;
            state[10] = 7;
        } else {
            state[17] = state[47] + 28;
            state[18] = 50;
            state[19] = 0;
            state[73] = 14;
            state[10] = 6;
        }
        state[63] = state[17];
        state[64] = state[18];
        state[65] = state[19];
        int explosionWidth = state[36] - state[63];
        int explosionHeight = state[37] - state[64];
        int depthDistance = state[38] - state[65];
        // Solves dy = v·t − ½·4·t² for the vertical speed v, scaled by 10; 4·t·t >> 1 is the
        // ½·4·t² term. With t = 6 and dy = 30: (30 + 72)·10 / 6 = 170.
        state[8] = (explosionHeight + (4 * state[10] * state[10] >> 1)) * 10 / state[10];
        // Only the x and z offsets form the horizontal distance; dividing by state[10] gives a
        // per-tick speed rounded down.
        int horizontalDistance = isqrt((long) (explosionWidth * explosionWidth + depthDistance * depthDistance));
        int horizontalSpeed = horizontalDistance / state[10];
        // The horizontal speed is split with sin(90 − angle) for state[9] and sin(angle) for
        // state[7]. With speed 20 and angle 90, sinFixed(90) = 4096 gives 20·4096·10 >> 12 = 200
        // in state[7].
        int horizontalAngle = angleOf((long) explosionWidth, (long) depthDistance);
        // fixed-point sine with 12 fractional bits
        state[9] = horizontalSpeed * sinFixed(90 - horizontalAngle) * 10 >> 12;
        state[7] = horizontalSpeed * sinFixed(horizontalAngle) * 10 >> 12;
        // state[11] = 40 is the half-size of the square checkHit tests against the player box.
        state[11] = 40;
        state[12] = 0;
        state[39] = state[40];
    }

   /**
    * Tests the projectile square at (state[14], state[15]) with half-size state[11] against the
    * player box. On contact it stops or deflects the projectile and flags the hit.
    */
   public static final void checkHit() {
        int spriteW = sprites[12].getFrameWidth(sprites[12].getFrame(0)) - 10;
        int spriteH = sprites[12].getFrameHeight(sprites[12].getFrame(0)) - 6;
        state[48] = 3;
        // Depth must be strictly within 40 of state[2]. The box spans the first frame dimension
        // centered on state[0], and in y runs from one sixth of the second dimension to its full
        // size past state[1].
        if (state[16] < state[2] + 40 && state[16] > state[2] - 40 && rectsOverlap(state[0] - (spriteW >> 1), state[1] + spriteH / 6, state[0] + (spriteW >> 1), state[1] + spriteH, state[14] - state[11], state[15] - state[11], state[14] + state[11], state[15] + state[11])) {
            state[31] = 1;
            if (subState == 4) {
                if (state[48] > 0) {
                    state[48] = 0;
                    state[49] = 1;
                    state[13] = 0;
                    state[8] = 0;
                    state[7] = 0;
                    state[9] = 0;
                    setState4(4);
                    handleSoftKey(22);
                    menuState = 135;
                } else {
                    menuState = 133;
                    state[63] = state[14];
                    state[64] = state[15];
                    state[65] = state[16];
                    state[8] = 0;
                    state[7] = 0;
                    state[9] = 0;
                    state[12] = 0;
                }
                state[48]--;
                return;
            }
            state[63] = state[14];
            state[64] = state[15];
            state[65] = state[16];
            if (state[21] != 9) {
                // updatePlayer consumes state[35] on its next run and clears it. In state 9,
                // setPending(5) is called instead and no flag is set.
                state[35] = 1;
            } else {
                setPending(5);
            }
            int searchCenter = state[0] - state[14];
            int searchY = state[1] + (spriteH >> 1) - state[15];
            state[8] -= 40 * state[12] / 3;
            state[52] = 5;
            sprites[35].setSequence(4, 5, false);
            state[53] = 1;
            sprites[35].setSequence(5, 1, false);
            state[12] = 0;
            // Removes half of state[9], so the kept part rounds up for odd positive values: 7
            // becomes 4.
            state[9] -= state[9] >> 1;
            // A hit within 30% of the width and height from the box center stops the projectile
            // entirely.
            if (Math.abs(searchCenter) < 3 * spriteW / 10 && Math.abs(searchY) < 3 * spriteH / 10) {
                state[8] = 0;
                state[7] = 0;
                state[9] = 0;
                state[69] = 0;
            } else {
                if (searchCenter > 0) {
                    // Fast speeds are halved and slow ones moved by a fixed 75: 200 becomes 100,
                    // 100 becomes 25.
                    if (state[7] > 150) {
                        state[7] -= state[7] >> 1;
                    } else {
                        state[7] -= 75;
                    }
                    state[69] = 1;
                } else {
                    if (state[7] > 150) {
                        state[7] += state[7] >> 1;
                    } else {
                        state[7] += 75;
                    }
                    state[69] = 2;
                }
                if (searchY < 0) {
                    state[8] += state[8] / 4;
                    state[69] = 3;
                } else {
                    state[8] -= state[8] / 3;
                    state[69] = 4;
                }
            }
            sprites[12].setSequence(13, 26, false);
        }
    }

   /**
    * One tick of player logic. The player moves by state[66] along state[24] and x is clamped.
    * Then a flagged hit is applied, the low-state[20] sequences are updated and input for
    * state[21] is handled.
    */
   public static final void updatePlayer() {
        if (state[21] == 5 && state[21] == 1) {
            if (state[24] == 1) {
                state[0] = state[0] - 3;
            }
            if (state[24] == 0) {
                state[0] = state[0] + 3;
            }
        } else if (state[21] != 0 && state[21] != 4) {
            if (state[24] == 1) {
                state[0] = state[0] - (state[66] >> 4);
            }
            if (state[24] == 0) {
                state[0] = state[0] + (state[66] >> 4);
            }
            state[77] = state[24] == 1 ? 0 : 1;
        }
        // x stays within state[70] + 60 .. state[86] − 29. The lower bound is applied last, so it
        // wins if the range is empty.
        if (state[0] > state[86] - 29) {
            state[0] = state[86] - 29;
        }
        if (state[0] < state[70] + 60) {
            state[0] = state[70] + 60;
        }
        // Reaching the upper bound with state[49] == 1 ends the run. In game mode 3 the whole
        // seconds of startTime2 / 1000 are stored.
        if (state[0] >= state[86] - 29 && state[49] == 1) {
            enqueue(107);
            setState4(14);
            if (gameMode == 3) {
                elapsedSeconds = (int)(startTime2 / 1000L);
            }
            handleSoftKey(50);
            enterSpecialState(true);
        }
        // The hit is applied once per flag. Game mode 3 takes an extra 150 except in state 9.
        if (state[35] == 1 && state[21] != 11) {
            if (gameMode == 3 && state[21] != 9) {
                state[20] = state[20] - 150;
            }
            boolean bl = false;
            if ((random.nextInt() & Integer.MAX_VALUE) % 2 + 0 == 0) {
                setPending(1);
            } else {
                setPending(2);
            }
            switch (state[21]) {
                case 4: {
                    state[20] = state[20] - 200;
                    break;
                }
                case 5: {
                    state[20] = state[20] - 200;
                    break;
                }
                case 6: 
                case 7: {
                    state[20] = state[20] - 170;
                    // If the drop empties state[20] in state 6 or 7 the player goes down at once.
                    // bl skips the normal hit queue below.
                    if (state[20] <= 0) {
                        sprites[12].setSequence(11, 11, false);
                        soundOn2 = true;
                        state[20] = 0;
                        state[66] = 0;
                        enqueue(2);
                        enqueue(22);
                        if (continues == 1 && gameMode != 3) {
                            setState4(12);
                        } else {
                            // setState4(11) followed by setState4(14) leaves 11 in state[22], so
                            // the queue hands over to state 11 when it runs dry.
                            setState4(11);
                            setState4(14);
                            lastInput = 1;
                            lastTick = state[40];
                        }
                        bl = true;
                    }
                }
            }
            if (!bl) {
                switch (state[21]) {
                    case 4: {
                        enqueue(2);
                        break;
                    }
                    case 5: {
                        enqueue(28);
                        break;
                    }
                    case 9: {
                        enqueue(61);
                    }
                }
                setState4(14);
            }
            // A remainder of 1 out of 26, about one hit in 26 outside state 9, resets the player.
            // It goes to state 0 with state[20] back at 400 and state[70] at x − 176, at least 30.
            if ((random.nextInt() & Integer.MAX_VALUE) % 26 + 0 == 1 && state[21] != 9) {
                sprites[12].setSequence(11, 11, false);
                setState4(0);
                soundOn2 = true;
                state[49] = 0;
                state[70] = state[0] - 176;
                if (state[70] < 30) {
                    state[70] = 30;
                }
                state[50] = 0;
                menuState = 137;
                state[20] = 400;
                handleSoftKey(4);
            }
            state[35] = 0;
        }
        // paused marks state[20] between 81 and 249 and selects alternative sequences. The flag
        // makes each crossing switch the sequence only once, and state[81] allows menuState 136
        // only the first time.
        if (state[20] < 250 && state[20] > 80 && !paused) {
            paused = true;
            if (lastInput == 0 && state[81] < 1) {
                menuState = 136;
                state[81]++;
            }
            switch (state[21]) {
                case 6: {
                    state[23] = 24;
                    sprites[12].setSequence(0, state[23], true);
                    break;
                }
                case 7: {
                    state[23] = 24;
                    sprites[12].setSequence(0, state[23], true);
                    break;
                }
                case 5: {
                    state[23] = 10;
                    sprites[12].setSequence(0, state[23], true);
                    break;
                }
                case 4: {
                    state[23] = 6;
                    sprites[12].setSequence(0, state[23], true);
                    break;
                }
                case 9: {
                    state[23] = 54;
                    sprites[12].setSequence(0, state[23], true);
                }
            }
        } else if (state[20] >= 250 && paused) {
            paused = false;
            switch (state[21]) {
                case 7: {
                    state[23] = 23;
                    sprites[12].setSequence(0, state[23], true);
                    break;
                }
                case 6: {
                    state[23] = 27;
                    sprites[12].setSequence(0, state[23], true);
                    break;
                }
                case 5: {
                    state[23] = 0;
                    sprites[12].setSequence(0, state[23], true);
                    break;
                }
                case 4: {
                    state[23] = 1;
                    sprites[12].setSequence(0, state[23], true);
                    break;
                }
                case 9: {
                    state[23] = 54;
                    sprites[12].setSequence(0, state[23], true);
                }
            }
        }
        // Below zero outside states 11 to 14 the player goes straight to 12. Between 1 and 80,
        // state[20] becomes 0 and either state 12 follows (continues == 1 outside mode 3) or state
        // 11. Exactly 0 triggers neither.
        if (!(state[20] >= 0 || state[21] == 11 || state[21] == 12 || state[21] == 13 || state[21] == 14)) {
            state[49] = 0;
            state[66] = 0;
            setState4(12);
        } else if (state[20] <= 80 && state[20] > 0) {
            sprites[12].setSequence(11, 11, false);
            if (state[49] == 1) {
                soundOn2 = true;
            }
            state[20] = 0;
            state[66] = 0;
            if (continues == 1 && gameMode != 3) {
                setState4(12);
            } else {
                enqueue(22);
                setState4(11);
                setState4(14);
                lastInput = 1;
                lastTick = state[40];
            }
        }
        switch (state[21]) {
            case 4: {
                // Keys in 32784 drive toward smaller x, keys in 65600 toward larger x, and keys in
                // 262176 enter state 9. In state 4 a key against the facing only turns the player
                // that tick.
                if ((keyState2 & 32784) != 0) {
                    if (state[24] != 1) {
                        state[24] = 1;
                        break;
                    }
                    if (state[66] < 16) {
                        state[66] = 16;
                    }
                    if (!(state[66] >= 96 || state[20] <= 300)) {
                        state[66] = state[66] + 8;
                    }
                    setState4(5);
                    break;
                }
                if ((keyState2 & 65600) != 0) {
                    if (state[24] != 0) {
                        state[24] = 0;
                        break;
                    }
                    if (state[66] < 16) {
                        state[66] = 16;
                    }
                    if (!(state[66] >= 96 || state[20] <= 300)) {
                        state[66] = state[66] + 8;
                    }
                    setState4(5);
                    break;
                }
                if ((keyState & 262176) != 0) {
                    setState4(9);
                    break;
                }
                // With no key the speed drops to 0 and state[20] recovers 4 per tick up to 400.
                // state[77] is refreshed only at 400.
                state[66] = 0;
                if (state[20] < 400) {
                    state[20] = state[20] + 4;
                    break;
                }
                state[77] = state[24] == 1 ? 0 : 1;
                break;
            }
            case 5: {
                if ((keyState2 & 32784) != 0) {
                    if (state[24] == 1) {
                        // Speeding up in state 5 costs 3 of state[20] per tick. Pressing against
                        // the direction brakes by 15 and recovers 14 until speed is below 16, then
                        // turns.
                        if (state[66] < 96) {
                            state[66] = state[66] + 8;
                            if (state[20] > 0) {
                                state[20] = state[20] - 3;
                            }
                        }
                    } else if (state[66] < 16) {
                        state[24] = 1;
                    } else {
                        if (state[66] > 15) {
                            state[66] = state[66] - 15;
                        }
                        if (state[20] < 400) {
                            state[20] = state[20] + 14;
                        } else {
                            state[77] = state[24] == 1 ? 0 : 1;
                        }
                    }
                } else if ((keyState2 & 65600) != 0) {
                    if (state[24] == 0) {
                        if (state[66] < 96) {
                            state[66] = state[66] + 8;
                            if (state[20] > 0) {
                                state[20] = state[20] - 3;
                            }
                        }
                    } else if (state[66] < 16) {
                        state[24] = 0;
                    } else {
                        if (state[66] > 15) {
                            state[66] = state[66] - 15;
                        }
                        if (state[20] < 400) {
                            state[20] = state[20] + 14;
                        } else {
                            state[77] = state[24] == 1 ? 0 : 1;
                        }
                    }
                } else if ((keyState & 262176) != 0) {
                    state[66] = 0;
                    setState4(9);
                } else {
                    if (state[66] > 15) {
                        state[66] = state[66] - 15;
                    }
                    if (state[20] < 400) {
                        state[20] = state[20] + 4;
                    }
                }
                // Above 48 the player switches to state 7, below 16 back to 4. The extra +4 below
                // means state[20] can end above 400, e.g. 398 + 14 = 412.
                if (state[49] == 1 && state[21] == 5) {
                    if (state[66] > 48) {
                        setState4(7);
                    } else if (state[66] < 16) {
                        setState4(4);
                    }
                }
                if (state[20] < 400) {
                    state[20] = state[20] + 4;
                    break;
                }
                break;
            }
            case 6: {
                if ((keyState2 & 32784) != 0) {
                    if (state[24] == 1) {
                        if (state[66] < 96) {
                            state[66] = state[66] + 8;
                        }
                    } else if (state[66] < 16) {
                        state[24] = 1;
                    } else {
                        if (state[66] > 15) {
                            state[66] = state[66] - 15;
                        }
                        if (state[20] < 400) {
                            state[20] = state[20] + 14;
                        }
                    }
                } else if ((keyState2 & 65600) != 0) {
                    if (state[24] == 0) {
                        if (state[66] < 96) {
                            state[66] = state[66] + 8;
                        }
                    } else if (state[66] < 16) {
                        state[24] = 0;
                    } else {
                        if (state[66] > 15) {
                            state[66] = state[66] - 15;
                        }
                        if (state[20] < 400) {
                            state[20] = state[20] + 14;
                        }
                    }
                } else if ((keyState & 262176) != 0) {
                    state[66] = 0;
                    setState4(9);
                } else {
                    if (state[66] > 15) {
                        state[66] = state[66] - 15;
                    }
                    if (state[20] < 400) {
                        state[20] = state[20] + 4;
                    }
                }
                // State 6 moves to 7 above 56 and back to 5 below 48; state 7 drops to 6 below 56.
                if (state[49] == 1 && state[21] == 6) {
                    if (state[66] > 56) {
                        setState4(7);
                    } else if (state[66] < 48) {
                        setState4(5);
                    }
                }
                // State 6 drains 7 per tick and can go below zero, which the check above catches
                // next tick. State 7 drains only while above 7.
                if (state[20] > 0) {
                    state[20] = state[20] - 7;
                    break;
                }
                break;
            }
            case 7: {
                if ((keyState2 & 32784) != 0) {
                    if (state[24] == 1) {
                        if (state[66] < 96) {
                            state[66] = state[66] + 8;
                        }
                    } else if (state[66] < 16) {
                        state[24] = 1;
                    } else {
                        if (state[66] > 15) {
                            state[66] = state[66] - 15;
                        }
                        if (state[20] < 400) {
                            state[20] = state[20] + 14;
                        }
                    }
                } else if ((keyState2 & 65600) != 0) {
                    if (state[24] == 0) {
                        if (state[66] < 96) {
                            state[66] = state[66] + 8;
                        }
                    } else if (state[66] < 16) {
                        state[24] = 0;
                    } else {
                        if (state[66] > 15) {
                            state[66] = state[66] - 15;
                        }
                        if (state[20] < 400) {
                            state[20] = state[20] + 14;
                        }
                    }
                } else if ((keyState & 262176) != 0) {
                    state[66] = 0;
                    setState4(9);
                } else {
                    if (state[66] > 15) {
                        state[66] = state[66] - 15;
                    }
                    if (state[20] < 400) {
                        state[20] = state[20] + 4;
                    }
                }
                if (state[49] == 1 && state[21] == 7) {
                    if (state[66] < 56) {
                        setState4(6);
                    }
                }
                if (state[20] > 7) {
                    state[20] = state[20] - 7;
                    break;
                }
                break;
            }
            case 9: {
                // State 9 lasts while a key in 262176 is held, until state[75] exceeds state[87];
                // releasing returns to 4.
                if ((keyState2 & 262176) != 0) {
                    // One pose is chosen per approach while the projectile is in flight and within
                    // 200 in depth; state[76] != 0 blocks changes. It resets to 54 when that no
                    // longer holds.
                    if (state[13] == 1 && state[16] <= state[2] + 200 && state[16] >= state[2] - 200) {
                        if (state[76] == 0) {
                            int spriteHeight = sprites[12].getFrameHeight(sprites[12].getFrame(0)) - 6;
                            // Within 10 in x the pose depends on height around the box center.
                            // Otherwise it depends on side, mirrored by state[24].
                            if (Math.abs(state[36] - state[0]) <= 10) {
                                if (Math.abs(state[37] - (state[1] + (spriteHeight >> 1))) < 10) {
                                    state[23] = 55;
                                    state[76] = 5;
                                } else if (state[37] < state[1] + (spriteHeight >> 1)) {
                                    state[23] = 56;
                                    state[76] = 4;
                                } else {
                                    state[23] = 57;
                                    state[76] = 3;
                                }
                            } else if (state[36] < state[0]) {
                                if (state[24] == 0) {
                                    state[23] = 58;
                                } else {
                                    state[23] = 59;
                                }
                                state[76] = 1;
                            } else {
                                if (state[24] == 0) {
                                    state[23] = 59;
                                } else {
                                    state[23] = 58;
                                }
                                state[76] = 2;
                            }
                            sprites[12].setSequence(0, state[23], true);
                        }
                    } else if (state[76] != 0) {
                        state[23] = 54;
                        state[76] = 0;
                        sprites[12].setSequence(0, state[23], true);
                    }
                    if (state[75] > state[87]) {
                        setState4(4);
                    }
                    state[75]++;
                } else {
                    setState4(4);
                }
                if (state[20] < 400) {
                    state[20] = state[20] + 14;
                    break;
                }
                state[77] = state[24] == 1 ? 0 : 1;
                break;
            }
            case 11: {
                updateSequence();
                break;
            }
            case 12: {
                state[49] = 0;
                // States 12 and 13 wait for sprite 12's sequence to finish before moving on.
                if (!sprites[12].isSequenceDone(0)) break;
                setState4(13);
                break;
            }
            case 13: {
                if (!sprites[12].isSequenceDone(0)) break;
                if (gameMode == 3) {
                    timeRecorded = true;
                    elapsedSeconds = (int)(startTime2 / 1000L);
                }
                handleSoftKey(296);
                break;
            }
            case 14: {
                // With an empty queue the previous state from state[22] resumes when the sequence
                // ends. Otherwise the next queued sequence plays, and setState4(14) from 14 keeps
                // state[22] intact.
                if (isQueueEmpty()) {
                    if (!sprites[12].isSequenceDone(0)) break;
                    setState4(state[22]);
                    break;
                }
                if (!sprites[12].isSequenceDone(0)) break;
                state[23] = dequeue();
                setState4(14);
            }
        }
    }

   /**
    * Moves the scroll offset state[3] by the player's speed so state[0] − state[3] stays in
    * 88..107. Below 88 it scrolls toward smaller x, at 108 or more toward larger x, and state[6]
    * and state[58] are set on a move.
    */
   public static final void scrollCamera() {
        if (state[0] - state[3] < 108) {
            // Scrolling toward smaller x stops once state[3] is 2 or less.
            if (!(state[3] <= 2 || state[0] - 88 >= state[3])) {
                state[3] = state[3] - (state[66] >> 4);
                state[6] = 1;
                state[58] = 1;
            }
        } else if (!(state[0] - state[3] <= 68 || state[3] >= state[86] - 176 || state[0] - 88 <= state[3])) {
            state[3] = state[3] + (state[66] >> 4);
            state[6] = 1;
            state[58] = 1;
        }
    }

   /**
    * Switches the player state to n, picks its sequence into state[23] and restarts sprite 12 on
    * it. The old state is saved in state[22] before state[21] is overwritten, except when leaving
    * 14, so sequences queued in state 14 hand back to the state that was active before the queue.
    * An n with no case keeps the current state[23] and passes true.
    */
   public static final void setState4(int n) {
        boolean bl = true;
        if (state[21] != 14) {
            state[22] = state[21];
        }
        switch (n) {
            case 13: {
                state[23] = 20;
                state[42] = 0;
                bl = false;
                break;
            }
            case 12: {
                state[50] = 0;
                state[23] = 19;
                state[42] = 0;
                bl = false;
                break;
            }
            case 11: {
                state[50] = 0;
                state[70] = state[0] - 176;
                if (state[70] < 30) {
                    state[70] = 30;
                }
                state[23] = 4;
                state[42] = 3;
                bl = true;
                break;
            }
            case 14: {
                // Dequeues only when entering 14 from another state; while already in 14 the
                // caller has put the next sequence into state[23] itself.
                if (state[21] != 14 && !isQueueEmpty()) {
                    state[23] = dequeue();
                }
                bl = false;
                break;
            }
            case 9: {
                state[75] = 0;
                if (paused) {
                    state[23] = 54;
                } else {
                    state[23] = 54;
                }
                state[42] = 2;
                bl = true;
                break;
            }
            case 7: {
                if (paused) {
                    state[23] = 24;
                } else {
                    state[23] = 23;
                }
                state[42] = 3;
                bl = true;
                break;
            }
            case 6: {
                if (paused) {
                    state[23] = 24;
                } else {
                    state[23] = 27;
                }
                state[42] = 3;
                bl = true;
                break;
            }
            case 5: {
                if (paused) {
                    state[23] = 10;
                } else {
                    state[23] = 0;
                }
                state[42] = 3;
                bl = true;
                break;
            }
            case 4: {
                if (state[20] == 400) {
                    state[77] = state[24] == 1 ? 0 : 1;
                }
                if (paused) {
                    state[23] = 6;
                } else {
                    state[23] = 1;
                }
                state[42] = 1;
                bl = true;
                break;
            }
            case 3: {
                if (paused) {
                    state[23] = 17;
                } else {
                    state[23] = 29;
                }
                state[42] = 3;
                bl = true;
                break;
            }
            case 2: {
                if (paused) {
                    state[23] = 17;
                } else {
                    state[23] = 16;
                }
                state[42] = 3;
                bl = true;
                break;
            }
            case 1: {
                if (paused) {
                    state[23] = 30;
                } else {
                    state[23] = 29;
                }
                state[42] = 3;
                bl = true;
                break;
            }
            case 0: {
                if (paused) {
                    state[23] = 9;
                } else {
                    state[23] = 13;
                }
                bl = true;
                state[42] = 1;
            }
        }
        state[21] = n;
        sprites[12].setSequence(0, state[23], bl);
    }

   /**
    * Steps through lastInput with state[40] as the tick clock. Step 1 waits, 3 counts key ticks, 5
    * moves to state 12, and 6 restores state[20] to 400 and returns to state 0.
    */
   public static final void updateSequence() {
        switch (lastInput) {
            case 1: {
                if (state[40] <= lastTick + 1L) break;
                lastInput = 3;
                lastTick = state[40];
                state[46] = 4;
                // Stores state[0] − state[3] and state[56] − 20 when step 3 opens.
                score2 = state[0] - state[3];
                bonusY = state[56] - 20;
                state[74] = 0;
                break;
            }
            case 3: {
                // Every tick with a key in 262176 held counts, and more than 5 leads to step 6. A
                // key in 131328, or 30 ticks past lastTick, leads to step 5.
                if ((keyState & 262176) != 0) {
                    state[74]++;
                    if (state[23] != 21) {
                        state[23] = 21;
                        sprites[12].setSequence(0, state[23], true);
                    }
                } else if ((keyState & 131328) != 0) {
                    lastInput = 5;
                }
                if (state[74] > 5) {
                    lastInput = 6;
                    break;
                }
                if (lastTick + 30L < state[40]) {
                    lastInput = 5;
                    break;
                }
                break;
            }
            case 5: {
                lastInput = 0;
                setState4(12);
                break;
            }
            case 6: {
                state[49] = 0;
                menuState = 137;
                enqueue(5);
                // Order matters: setState4(0) saves 11 in state[22], then setState4(14) saves 0
                // there, so the player ends in state 0 once the queue is empty.
                setState4(0);
                setState4(14);
                handleSoftKey(4);
                state[50] = 0;
                lastInput = 0;
                state[20] = 400;
            }
        }
    }

   /**
    * Sets the first eight entries of grid2[0] to −1; grid2[0] must hold at least 8.
    */
   public static final void clearTable() {
        for (int n = 0; n < 8; ++n) {
            grid2[0][n] = -1;
        }
    }

}
