import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 1 (screen 6, car hopping) from the free play list (the timed mode), through the frame loop
// with fire: a round lost by a fall, then a retried round won on the clock, both recorded.
public class Game1Test {
    static int fire;

    // Waits through the intro, then hops over n cars, pressing fire when the aim marker is over
    // the next car's landing spot.
    static void hop(int n) throws Exception {
        for (int i = 0; i < 600 && !(GameCanvas.roundPhase == 9 && GameCanvas.subState == 1); i++) {
            Harness.frames(1);
        }
        for (int i = 0; i < 1000 && GameCanvas.state[7] < n && GameCanvas.subState == 1; i++) {
            int[] s = GameCanvas.state;
            boolean go = s[16] <= 2 && Math.abs(s[10] + s[13] - (43 * (s[7] + 1) + 34)) <= 5;
            if (go) Harness.canvas.keyPressed(fire);
            Harness.frames(1);
            if (go) Harness.canvas.keyReleased(fire);
        }
        assertEquals(n, GameCanvas.state[7]);
    }

    static void waitPhase(int id2) throws Exception {
        for (int i = 0; i < 300 && GameCanvas.roundPhase != id2; i++) Harness.frames(1);
        assertEquals(id2, GameCanvas.roundPhase);
    }

    @Test
    public void timedRoundsCountCarsAndRecord() throws Exception {
        Harness.start();
        fire = Harness.canvas.getKeyCode(Harness.FIRE);
        Harness.freePlay(1);
        assertEquals(139, GameCanvas.messageLabel);           // the intro's first text
        assertEquals(200, GameCanvas.state[18]);             // timed mode: cars enough for 120 s

        // Round 1: three hops, then no key: the player loses balance and falls. The cars passed
        // are the score, a new record.
        hop(3);
        for (int i = 0; i < 200 && GameCanvas.subState != 296; i++) Harness.frames(1);
        assertEquals(296, GameCanvas.subState);
        waitPhase(22);
        assertEquals(3, GameCanvas.scores[1]);

        // Retry; eleven hops, then the clock runs out (moved on, not waited for): 10 or more cars
        // win, and 11 is the new record.
        Harness.action(Harness.FIRE);
        waitPhase(23);
        Harness.action(Harness.FIRE);
        hop(11);
        GameCanvas.roundStartMs -= 120000L;
        for (int i = 0; i < 20 && GameCanvas.subState != 2; i++) Harness.frames(1);
        assertEquals(2, GameCanvas.subState);
        assertEquals(10, GameCanvas.roundPhase);
        waitPhase(22);
        assertEquals(11, GameCanvas.scores[1]);

        // Back to the free play list.
        Harness.action(Harness.FIRE);
        waitPhase(23);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(75, 15000));
    }
}
