import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 11 (screen 16, the tower climb) from the free play list. Climbing up the middle of the shaft
// (x 88) meets a falling object: the round is lost and no time is kept. Replayed from the result
// menu, the climber steps aside (left, to x 64) and climbs to the top: free play keeps the seconds
// taken, and the result menu leads back to the free play list.
public class Game11Test {
    static void waitPlay() throws InterruptedException {
        for (int i = 0; i < 300 && !(GameCanvas.roundPhase == 9 && GameCanvas.subState == 1); i++) {
            Harness.frames(1);
        }
        assertEquals("play starts after the intro", 1, GameCanvas.subState);
    }

    static void climb() throws InterruptedException {
        int up = Harness.canvas.getKeyCode(Harness.UP);
        Harness.canvas.keyPressed(up);
        for (int i = 0; i < 700 && GameCanvas.roundPhase == 9; i++) {
            Harness.frames(1);
        }
        Harness.canvas.keyReleased(up);
        for (int i = 0; i < 200 && GameCanvas.roundPhase != 22 && GameCanvas.roundPhase != 23; i++) {
            Harness.frames(1);
        }
    }

    @Test
    public void hitLosesUntimedAndSteppingAsideWinsTimed() throws Exception {
        Harness.start();
        Harness.freePlay(11);
        short before = GameCanvas.scores[11];
        waitPlay();
        climb();
        assertEquals("hit", 10, GameCanvas.state[9]);
        assertTrue(GameCanvas.state[1] > 200);
        assertEquals("a lost round keeps no time", before, GameCanvas.scores[11]);
        assertEquals(23, GameCanvas.roundPhase);
        Harness.frames(5);
        Harness.action(Harness.FIRE);
        waitPlay();
        Harness.hold(Harness.canvas.getKeyCode(Harness.LEFT), 6);
        assertEquals(64, GameCanvas.state[0]);
        climb();
        assertTrue("reached the top", GameCanvas.state[1] < 120);
        assertFalse(GameCanvas.recordDisabled);
        assertTrue(GameCanvas.roundScore >= 30);
        assertEquals(GameCanvas.roundScore, GameCanvas.scores[11]);
        Harness.frames(10);
        Harness.action(Harness.FIRE);
        Harness.frames(3);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue("back to the free play list", Harness.waitScreen(75, 20000));
    }
}
