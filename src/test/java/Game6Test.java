/*
 * Drives game 6 through Harness: it enters the game from the free play list, skips the intro and
 * steps left once. A loop then steers toward the nearest of the three targetX entries until
 * state[18] counts two bites or 40 s pass. The '#' key then ends the round, the test waits for
 * result phase 22, and it compares scores[6] with the bites counted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 6 (bite the bun, screen 11) from the free play list: intro, a dodge, strikes that score on
// the buns, the round ended won (cheat key), the hits recorded, back to the list.
public class Game6Test {
    @Test
    public void strikesScoreAndTheHitsAreRecorded() throws Exception {
        Harness.start();
        Harness.freePlay(6);
        Harness.intro();
        assertEquals("intro over, round running", 9, GameCanvas.roundPhase);
        int left = Harness.canvas.getKeyCode(Harness.LEFT);
        int right = Harness.canvas.getKeyCode(Harness.RIGHT);
        int x = GameCanvas.state[0];
        Harness.hold(left, 6);
        assertTrue("held left moves the player", GameCanvas.state[0] < x);
        long end = System.currentTimeMillis() + 40000;
        while (GameCanvas.state[18] < 2 && System.currentTimeMillis() < end) {
            int px = GameCanvas.state[0];
            int best = 0;
            // Only a strictly smaller gap replaces the current best, so ties keep the lower index:
            // with the player at 50 and targets 40, 60, 70, target 0 stays.
            for (int k = 1; k < 3; k++) {
                if (Math.abs(GameCanvas.targetX[k] - px) < Math.abs(GameCanvas.targetX[best] - px)) {
                    best = k;
                }
            }
            int d = GameCanvas.targetX[best] - px;
            // Within 8 px it fires; otherwise a two-frame hold moves the player closer before the
            // next check.
            if (Math.abs(d) < 8) {
                Harness.action(Harness.FIRE);
            } else {
                Harness.hold(d < 0 ? left : right, 2);
            }
        }
        // The count is read before the cheat key, so scores[6] is compared with the bites made up
        // to this point.
        int hits = GameCanvas.state[18];
        assertTrue("two buns bitten, " + hits, hits >= 2);
        Harness.key('#');
        end = System.currentTimeMillis() + 15000;
        while (GameCanvas.roundPhase != 22 && System.currentTimeMillis() < end) {
            Harness.frames(1);
        }
        assertEquals(22, GameCanvas.roundPhase);
        assertEquals(hits, GameCanvas.scores[6]);
        Harness.frames(3);
        // Fire leaves the result, then down and fire choose the menu's second entry.
        Harness.action(Harness.FIRE);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue("back on the free play list", Harness.waitScreen(75, 15000));
    }
}
