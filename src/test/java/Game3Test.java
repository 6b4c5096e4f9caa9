import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 3, the dominoes (screen 8), from the free play list (timed mode: 50 dominoes, 60 s). The
// best score, the dominoes passed, is kept in scores[3].
public class Game3Test {
    @Test
    public void freePlayRoundLostAfterFourJumpsRecordsFour() throws Exception {
        Harness.start();
        Harness.freePlay(3);
        for (int i = 0; i < 40 && GameCanvas.roundPhase != 9; i++) {
            Harness.action(Harness.FIRE);
            Harness.frames(3);
        }
        assertEquals(9, GameCanvas.roundPhase);
        assertEquals(50, GameCanvas.state[11]);
        int jumps = 0;
        for (int i = 0; i < 600 && jumps < 4; i++) {
            int[] s = GameCanvas.state;
            boolean ready = s[6] == 1 || s[6] == 7;
            // Fire while the pointer is near the domino's centre lands cleanly; the fourth jump
            // fires at the pointer's far end and overshoots.
            if (ready && (jumps < 3 ? Math.abs(GameCanvas.pointerSwing) < 4 : GameCanvas.pointerSwing > 12)) {
                Harness.action(Harness.FIRE);
                jumps++;
                if (jumps == 3) {
                    Harness.frames(6);
                    // Standing on the third domino, upright: its tip is 60 px above the floor
                    // (y 213), as at the start (y 148).
                    assertEquals(3, GameCanvas.state[7]);
                    assertTrue(GameCanvas.state[1] < 160);
                }
            } else {
                Harness.frames(1);
            }
        }
        for (int i = 0; i < 300 && GameCanvas.roundPhase != 22; i++) {
            Harness.frames(1);
        }
        assertFalse(GameCanvas.roundWon);
        assertEquals(22, GameCanvas.roundPhase);
        assertEquals(4, GameCanvas.scores[3]);
        // The new-record page, then "play again?" answered no: back to the free play list.
        Harness.frames(10);
        Harness.action(Harness.FIRE);
        Harness.frames(3);
        assertEquals(23, GameCanvas.roundPhase);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(75, 30000));
    }
}
