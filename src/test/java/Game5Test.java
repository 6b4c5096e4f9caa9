import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 5 (screen 10, the race) through the frame loop in free play (mode 3, the timed mode): a
// fall records nothing, a jump onto the rotator from its far side lands, a finish records the
// time in scores[5], and the game returns to the list.
public class Game5Test {
    static void press(int code) throws InterruptedException {
        Harness.holdOnly(0);
        Harness.canvas.keyPressed(code);
        Harness.frames(1);
        Harness.canvas.keyReleased(code);
    }

    @Test
    public void raceIsLostByAFallThenWonAndItsTimeIsRecorded() throws Exception {
        Harness.start();
        Harness.freePlay(5);
        int up = Harness.canvas.getKeyCode(Harness.UP);
        int right = Harness.canvas.getKeyCode(Harness.RIGHT);
        int fire = Harness.canvas.getKeyCode(Harness.FIRE);
        Harness.intro();
        assertEquals(1, GameCanvas.subState);
        // Running right without a jump drops the runner into the first gap (x 456..516).
        for (int i = 0; i < 300 && GameCanvas.subState == 1; i++) {
            Harness.holdOnly(right);
            Harness.frames(1);
        }
        Harness.holdOnly(0);
        assertEquals(296, GameCanvas.subState);
        for (int i = 0; i < 400 && GameCanvas.roundPhase != 23; i++) {
            Harness.frames(1);
        }
        assertEquals(-2, GameCanvas.scores[5]);
        Harness.action(Harness.FIRE);        // replay
        Harness.intro();
        assertEquals(1, GameCanvas.subState);
        // Run, jump onto the board, ride the rotator, swing on the chain onto the platform, and
        // jump from the platform over the finish at x 1272; fire gets up after a bump (pose 8)
        // and breaks a grab (pose 12).
        for (int i = 0; i < 600 && GameCanvas.subState == 1; i++) {
            int[] st = GameCanvas.state;
            int x = st[0], pose = st[8], on = st[10], angle = st[27];
            if (pose == 0 || pose == 2 || pose == 3) {
                if (on == 19 && x >= 440 && x <= 456) {
                    press(up);
                } else if (on == 19 && x >= 685 && x <= 696) {
                    if (angle < 25 || angle > 335 || angle >= 155 && angle <= 205) {
                        // The same jump from the rotator's other side, facing back toward it.
                        st[0] = 2 * st[51 + st[30] + 40] - x;
                        st[2] = 1;
                        press(up);
                        for (int j = 0; j < 10 && st[8] == 4; j++) {
                            Harness.frames(1);
                        }
                        assertEquals("landed on the rotator", st[30], st[10]);
                        st[2] = 0;
                    } else {
                        Harness.holdOnly(0);
                        Harness.frames(1);
                    }
                } else if (on == 18) {
                    press(up);
                } else {
                    Harness.holdOnly(right);
                    Harness.frames(1);
                }
            } else if (pose == 1 && x >= 770) {
                press(up);
            } else if (pose == 5 && x >= 1217 || pose == 8 || pose == 12) {
                press(fire);
            } else {
                Harness.holdOnly(0);
                Harness.frames(1);
            }
        }
        Harness.holdOnly(0);
        assertEquals(2, GameCanvas.subState);
        for (int i = 0; i < 400 && GameCanvas.roundPhase != 22; i++) {
            Harness.frames(1);
        }
        assertTrue(GameCanvas.roundScore > 0);
        assertEquals(GameCanvas.roundScore, GameCanvas.scores[5]);
        Harness.action(Harness.FIRE);        // the result, then the menu's second entry: leave
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(75, 20000));
    }
}
