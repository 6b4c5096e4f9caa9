import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 4 (screen 9, the balance ride) through the frame loop. Free play does not list it, and no
// cup stage holds it, so it is reached by quick play (mode 4), which records no score.
public class Game4Test {
    @Test
    public void rideIsLostUnsteeredThenWonByLeftAndRightAndReturnsToTheMainMenu() throws Exception {
        Harness.start();
        Harness.quickPlay(4);
        short score = GameCanvas.scores[4];
        Harness.intro();
        assertEquals(1, GameCanvas.subState);
        // Untouched, the balance drifts past 60: the rider falls, and quick play replays the round.
        for (int i = 0; i < 200 && GameCanvas.subState != 296; i++) {
            Harness.frames(1);
        }
        assertEquals(296, GameCanvas.subState);
        assertTrue(GameCanvas.state[5] > 60);
        for (int i = 0; i < 400 && GameCanvas.roundPhase != 7; i++) {
            Harness.frames(1);
        }
        assertEquals(9, Harness.screen());
        Harness.intro();
        assertEquals(1, GameCanvas.subState);
        // Held left lowers the balance and held right raises it; keep it in the band 20..40.
        int left = Harness.canvas.getKeyCode(Harness.LEFT);
        int right = Harness.canvas.getKeyCode(Harness.RIGHT);
        for (int i = 0; i < 600 && GameCanvas.subState == 1; i++) {
            int balance = GameCanvas.state[5];
            Harness.holdOnly(balance > 34 ? left : balance < 26 ? right : 0);
            Harness.frames(1);
        }
        Harness.holdOnly(0);
        assertEquals(2, GameCanvas.subState);
        assertTrue(GameCanvas.state[2] >> 20 >= 985);
        assertTrue(Harness.waitScreen(2, 20000));
        assertEquals(score, GameCanvas.scores[4]);
    }
}
