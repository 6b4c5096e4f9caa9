import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 8 (lane climb, screen 13) played from the free play list through the frame loop: the
// player holds left/right to line up with each row's open lane, climbs two rows, then runs into
// the third row's wall. The rows passed are recorded as the free play score, and the result menu
// leads back to the free play list.
public class Game8Test {
    static int held;

    static void hold(int code) {
        if (held != code) {
            if (held != 0) {
                Harness.canvas.keyReleased(held);
            }
            held = code;
            if (code != 0) {
                Harness.canvas.keyPressed(code);
            }
        }
    }

    // Steers towards the open lane of the next row up while fewer than `rows` rows are passed,
    // then away from it.
    static void steer(int rows) {
        int[] s = GameCanvas.state;
        int x = s[0];
        int i = (s[1] - 601) / 250;
        int left = Harness.canvas.getKeyCode(Harness.LEFT), right = Harness.canvas.getKeyCode(Harness.RIGHT);
        int gap = 27 + 40 * GameCanvas.gapLanes[i];
        if (s[10] - i - 1 >= rows) {
            hold(Math.abs(x - gap) < 16 ? (x > 88 ? left : right) : 0);
        } else if (x < gap - s[13] / 2) {
            hold(right);
        } else if (x > gap + s[13] / 2) {
            hold(left);
        } else {
            hold(0);
        }
    }

    static boolean waitScreenId2(int id, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.roundPhase != id && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return GameCanvas.roundPhase == id;
    }

    @Test
    public void climbsTwoRowsThenCrashesAndTheScoreIsRecorded() throws Exception {
        Harness.start();
        Harness.freePlay(8);
        assertTrue("the intro runs", waitScreenId2(7, 5000));
        int fire = Harness.canvas.getKeyCode(Harness.FIRE);
        long end = System.currentTimeMillis() + 40000;
        while (GameCanvas.roundPhase != 16 && System.currentTimeMillis() < end) {
            if (GameCanvas.roundPhase == 9 && GameCanvas.subState == 1) {
                steer(2);
            } else if (GameCanvas.roundPhase == 7 && GameCanvas.messageLabel != 0 && GameCanvas.frameTicks % 4 == 0) {
                Harness.canvas.keyPressed(fire); // pages through the intro's help texts
                Harness.canvas.keyReleased(fire);
            }
            Harness.frames(1);
        }
        hold(0);
        assertEquals("the round is lost", 16, GameCanvas.roundPhase);
        assertTrue(waitScreenId2(22, 10000));
        assertEquals(2, GameCanvas.scores[8]);
        Harness.frames(3);
        Harness.action(Harness.FIRE);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue("back to the free play list", Harness.waitScreen(75, 20000));
    }
}
