import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 9 (tile hop, screen 14) played from the free play list through the frame loop: fire hops
// straight on, left/right hop to the next row's side tiles. The first round hops along the path for
// four rows, then onto an empty tile or a trap and falls; the second round, started again from
// the result menu, hops over the top. Each ends on the result screen with the row reached kept as
// the best score, and the result menu then leads back to the free play list.
public class Game9Test {
    // true when tile (r, l) is a path tile from which the top can still be reached
    static boolean good(int r, int l) {
        int rows = GameCanvas.state[25];
        if (l < 0 || l > 2) {
            return false;
        }
        if (r >= rows) {
            return true;
        }
        return GameCanvas.hopTiles[r][l][0] == 1 && (good(r + 1, l - 1) || good(r + 1, l) || good(r + 1, l + 1));
    }

    // Plays one round: hops along the path up to row `rows`, then onto the first empty tile or
    // trap within reach; returns the row of that tile.
    static int play(int rows) throws InterruptedException {
        int[] keys = {Harness.canvas.getKeyCode(Harness.LEFT), Harness.canvas.getKeyCode(Harness.FIRE),
                Harness.canvas.getKeyCode(Harness.RIGHT)};
        int fell = -1;
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.roundPhase != 16 && GameCanvas.roundPhase != 10 && System.currentTimeMillis() < end) {
            int[] s = GameCanvas.state;
            if (GameCanvas.roundPhase == 9 && GameCanvas.subState == 3 && (s[8] == 0 || s[8] == 4 && s[24] == -1)) {
                int r = s[18] + 1;
                int lane = -1;
                for (int l = Math.max(0, s[19] - 1); l <= Math.min(2, s[19] + 1) && r >= rows && r < s[25]; l++) {
                    if (GameCanvas.hopTiles[r][l][0] != 1) {
                        lane = l;
                        fell = r;
                    }
                }
                for (int l = s[19] - 1; l <= s[19] + 1 && lane < 0; l++) {
                    if (good(r, l)) {
                        lane = l;
                    }
                }
                if (lane >= 0) {
                    Harness.canvas.keyPressed(keys[lane - s[19] + 1]);
                    Harness.canvas.keyReleased(keys[lane - s[19] + 1]);
                }
            } else if (GameCanvas.roundPhase == 7 && GameCanvas.messageLabel != 0 && GameCanvas.frameTicks % 4 == 0) {
                Harness.canvas.keyPressed(keys[1]); // pages through the intro's help texts
                Harness.canvas.keyReleased(keys[1]);
            }
            Harness.frames(1);
        }
        return fell;
    }

    static boolean waitScreenId2(int id, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.roundPhase != id && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return GameCanvas.roundPhase == id;
    }

    // From the result screen: confirm, then the menu's second entry leads back to the list.
    static void backToList() throws InterruptedException {
        assertTrue(waitScreenId2(22, 10000));
        Harness.frames(3);
        Harness.action(Harness.FIRE);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue("back to the free play list", Harness.waitScreen(75, 20000));
        Harness.frames(5);
    }

    @Test
    public void fallsAtRowFourThenHopsOverTheTopAndTheScoresAreRecorded() throws Exception {
        Harness.start();
        Harness.freePlay(9);
        assertTrue("the intro runs", waitScreenId2(7, 5000));
        int fell = play(4);
        assertTrue(fell >= 4);
        assertEquals("the round is lost", 16, GameCanvas.roundPhase);
        assertTrue(waitScreenId2(22, 10000));
        assertEquals(fell, GameCanvas.scores[9]);
        Harness.frames(3);
        Harness.action(Harness.FIRE);
        Harness.action(Harness.FIRE); // the result menu's first entry plays again
        assertTrue("the intro runs again", waitScreenId2(7, 5000));
        play(1000);
        assertEquals("the round is won", 10, GameCanvas.roundPhase);
        backToList();
        assertEquals(49, GameCanvas.scores[9]);
    }
}
