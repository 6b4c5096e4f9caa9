import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 10 (screen 15, the wall climb) from the free play list: the intro scroll, then the player
// climbs slowly (down held) and steers into the enemies of its row until one catches it. Free play
// keeps the rows climbed as the score, and the result menu leads back to the free play list.
public class Game10Test {
    @Test
    public void caughtClimberScoresRowsClimbed() throws Exception {
        Harness.start();
        Harness.freePlay(10);
        for (int i = 0; i < 300 && !(GameCanvas.roundPhase == 9 && GameCanvas.subState == 3); i++) {
            Harness.frames(1);
        }
        assertEquals("play starts after the intro", 3, GameCanvas.subState);
        int down = Harness.canvas.getKeyCode(Harness.DOWN);
        int left = Harness.canvas.getKeyCode(Harness.LEFT);
        int right = Harness.canvas.getKeyCode(Harness.RIGHT);
        int startY = GameCanvas.state[1];
        Harness.canvas.keyPressed(down);
        int held = 0;
        for (int i = 0; i < 2000 && GameCanvas.roundPhase == 9; i++) {
            int[] st = GameCanvas.state;
            int want = 0;
            int best = 999;
            for (int k = 0; k < 80; k++) {
                int[] e = GameCanvas.wallEnemies[k];
                int rel = e[5] - st[1];
                boolean live = e[1] == 1 || e[1] == 2 || e[1] == 5 || e[1] == 11;
                if (e[0] != 0 && live && rel > -80 && rel < 15 && Math.abs(e[4] - st[0]) < best) {
                    best = Math.abs(e[4] - st[0]);
                    want = e[4] > st[0] ? right : left;
                }
            }
            if (want != held) {
                if (held != 0) {
                    Harness.canvas.keyReleased(held);
                }
                if (want != 0) {
                    Harness.canvas.keyPressed(want);
                }
                held = want;
            }
            Harness.frames(1);
        }
        if (held != 0) {
            Harness.canvas.keyReleased(held);
        }
        Harness.canvas.keyReleased(down);
        int[] st = GameCanvas.state;
        assertEquals("caught", 5, st[8]);
        assertTrue("climbed", st[1] < startY);
        for (int i = 0; i < 200 && GameCanvas.roundPhase != 22; i++) {
            Harness.frames(1);
        }
        assertEquals((st[17] - st[1]) / 200, GameCanvas.scores[10]);
        Harness.frames(5);
        Harness.action(Harness.FIRE);
        Harness.frames(3);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue("back to the free play list", Harness.waitScreen(75, 20000));
    }
}
