import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 7 (tank battle, screen 12) from the free play list: intro, steering, nearest targets, a
// car just ahead across 0 degrees, a bot killed while it has no target, fire and tanks hit, an
// ally destroyed while the game goes on, the round ended (cheat key), the seconds survived
// recorded, back to the list.
public class Game7Test {
    // Like Harness.frames, but gives up when the frame loop has stopped.
    static boolean frames(int n) throws InterruptedException {
        int end = GameCanvas.frameTicks + n;
        long until = System.currentTimeMillis() + 5000;
        while (GameCanvas.frameTicks < end && System.currentTimeMillis() < until) {
            Thread.sleep(5);
        }
        return GameCanvas.frameTicks >= end;
    }

    // Puts bot 0 and allies 0 and 1 at these pixels, the other bots far up.
    static void place(int botX, int botY, int ally0X, int ally0Y, int ally1X, int ally1Y) {
        int[] x = {botX, 20, 20, 150};
        int[] y = {botY, 200, 200, 200};
        for (int bot = 0; bot < 4; bot++) {
            GameCanvas.botX[bot] = x[bot] << 12;
            GameCanvas.botY[bot] = y[bot] << 12;
        }
        GameCanvas.allyX[0] = ally0X << 12;
        GameCanvas.allyY[0] = ally0Y << 12;
        GameCanvas.allyX[1] = ally1X << 12;
        GameCanvas.allyY[1] = ally1Y << 12;
    }

    static boolean tankHit() {
        for (int bot = 0; bot < 4; bot++) {
            if (GameCanvas.botHealth[bot] < 100) {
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
        assertEquals("intro over, round running", 9, GameCanvas.roundPhase);
        Harness.action(Harness.LEFT);
        assertEquals("left turns 15 degrees", 105, GameCanvas.state[4]);
        Harness.action(Harness.RIGHT);
        assertEquals(90, GameCanvas.state[4]);
        int[] pose = {GameCanvas.state[2], GameCanvas.state[3]};

        // Targets go to the nearest: bot 0 has ally 0 10 px away and ally 1 20 px away, ally 0
        // has bot 0 10 px away and bot 1 20 px away (squared fixed-point gaps overflow int).
        frames(1);
        place(60, 120, 70, 120, 80, 120);
        GameCanvas.botX[1] = 90 << 12;
        GameCanvas.botY[1] = 120 << 12;
        GameCanvas.botTarget[0] = 200;
        GameCanvas.allyTarget[0] = 200;
        GameCanvas.allyClaimedBy[0] = GameCanvas.allyClaimedBy[1] = GameCanvas.state[19] = 200;
        for (int bot = 0; bot < 4; bot++) {
            GameCanvas.botClaimedBy[bot] = 200;
        }
        assertTrue(frames(1));
        assertEquals("bot 0 aims at ally 0", 0, GameCanvas.botTarget[0]);
        assertEquals("ally 0 aims at bot 0", 0, GameCanvas.allyTarget[0]);

        // Heading 350 with ally 0 overlapping just ahead at about 6 degrees: the player is stopped.
        frames(1);
        place(150, 200, 98, 101, 150, 40);
        GameCanvas.state[2] = 88 << 12;
        GameCanvas.state[3] = 100 << 12;
        GameCanvas.state[4] = 350;
        assertTrue(frames(1));
        assertEquals("stopped by the car ahead", 88 << 12, GameCanvas.state[2]);

        // An ally's shot destroys bot 0 while it has no target (its target ally just lost).
        frames(1);
        place(100, 150, 20, 40, 150, 40);
        GameCanvas.botHealth[0] = 50;
        GameCanvas.botTarget[0] = 200;
        GameCanvas.bulletActive[1] = true;
        GameCanvas.bulletDistance[1] = 0;
        GameCanvas.bulletAngle[1] = 0;
        GameCanvas.bulletOriginX[1] = (100 - 7) << 12;
        GameCanvas.bulletOriginY[1] = 150 << 12;
        assertTrue("frame loop running after the kill", frames(3));
        assertTrue("bot 0 was hit", GameCanvas.botHealth[0] != 50);
        GameCanvas.state[2] = pose[0];
        GameCanvas.state[3] = pose[1];
        GameCanvas.state[4] = 90;

        // Fire ahead at the tanks coming down, until one is hit and an ally has been destroyed
        // (the bots aiming at it lose their target; the frame loop must go on).
        boolean hit = false;
        long end = System.currentTimeMillis() + 40000;
        while (!(hit && (GameCanvas.allyHealth[0] <= 0 || GameCanvas.allyHealth[1] <= 0))
                && System.currentTimeMillis() < end) {
            Harness.action(Harness.FIRE);
            assertTrue("frame loop running", frames(3));
            hit |= tankHit();
        }
        assertTrue("a tank was hit", hit);
        assertTrue("an ally was destroyed", GameCanvas.allyHealth[0] <= 0 || GameCanvas.allyHealth[1] <= 0);
        assertTrue("frame loop running after the ally's loss", frames(10));
        Harness.key('*');
        end = System.currentTimeMillis() + 15000;
        while (GameCanvas.roundPhase != 22 && System.currentTimeMillis() < end) {
            frames(1);
        }
        assertEquals(22, GameCanvas.roundPhase);
        assertTrue("seconds survived recorded, " + GameCanvas.scores[7], GameCanvas.scores[7] > 0);
        Harness.frames(3);
        Harness.action(Harness.FIRE);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue("back on the free play list", Harness.waitScreen(75, 15000));
    }
}
