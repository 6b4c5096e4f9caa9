import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 7 (tank battle, screen 12) from the free play list: intro, steering and fire, tanks hit,
// an ally destroyed while the game goes on, the round ended (cheat key), the seconds survived
// recorded, back to the list.
public class Game7Test {
    // Like Harness.frames, but gives up when the frame loop has stopped.
    static boolean frames(int n) throws InterruptedException {
        int end = GameCanvas.bufferOffsetY + n;
        long until = System.currentTimeMillis() + 5000;
        while (GameCanvas.bufferOffsetY < end && System.currentTimeMillis() < until) {
            Thread.sleep(5);
        }
        return GameCanvas.bufferOffsetY >= end;
    }

    static boolean tankHit() {
        for (int bot = 0; bot < 4; bot++) {
            if (GameCanvas.botTimer[bot] < 100) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tanksAreHitAndTheSecondsSurvivedAreRecorded() throws Exception {
        Harness.start();
        Harness.freePlay(7);
        Harness.intro();
        assertEquals("intro over, round running", 9, GameCanvas.screenId2);
        Harness.action(Harness.LEFT);
        assertEquals("left turns 15 degrees", 105, GameCanvas.state[4]);
        Harness.action(Harness.RIGHT);
        assertEquals(90, GameCanvas.state[4]);
        // Fire ahead at the tanks coming down, until one is hit and an ally has been destroyed
        // (the bots aiming at it lose their target; the frame loop must go on).
        boolean hit = false;
        long end = System.currentTimeMillis() + 40000;
        while (!(hit && (GameCanvas.enemyHealth[0] <= 0 || GameCanvas.enemyHealth[1] <= 0))
                && System.currentTimeMillis() < end) {
            Harness.action(Harness.FIRE);
            assertTrue("frame loop running", frames(3));
            hit |= tankHit();
        }
        assertTrue("a tank was hit", hit);
        assertTrue("an ally was destroyed", GameCanvas.enemyHealth[0] <= 0 || GameCanvas.enemyHealth[1] <= 0);
        assertTrue("frame loop running after the ally's loss", frames(10));
        Harness.key('*');
        end = System.currentTimeMillis() + 15000;
        while (GameCanvas.screenId2 != 22 && System.currentTimeMillis() < end) {
            frames(1);
        }
        assertEquals(22, GameCanvas.screenId2);
        assertTrue("seconds survived recorded, " + GameCanvas.scores[7], GameCanvas.scores[7] > 0);
        Harness.frames(3);
        Harness.action(Harness.FIRE);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue("back on the free play list", Harness.waitScreen(75, 15000));
    }
}
