import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 2, the raft river (screen 7). Free play does not list it and no cup holds it, so it is
// reached through quick play (mode 4), which records no score: a won round goes back to the main
// menu, a lost one is replayed.
public class Game2Test {
    @Test
    public void quickPlayRoundIsWonByRidingTheRaftToTheGoal() throws Exception {
        Harness.start();
        Harness.quickPlay(2);
        // The intro pages its two texts on fire, then the runner walks in.
        for (int i = 0; i < 40 && GameCanvas.roundPhase != 9; i++) {
            Harness.action(Harness.FIRE);
            Harness.frames(3);
        }
        assertEquals(9, GameCanvas.roundPhase);
        boolean onRaft = false;
        boolean jumpedToGoal = false;
        for (int i = 0; i < 1200 && GameCanvas.roundPhase == 9; i++) {
            int[] s = GameCanvas.state;
            int raft = s[22];
            if (GameCanvas.subState != 2) {
                Harness.frames(1);
            } else if (s[8] >= 6 && s[8] <= 8) {
                // Balance after a landing off the centre: left for state 6, right for 7, fire for 8.
                int key = s[8] == 6 ? Harness.LEFT : s[8] == 7 ? Harness.RIGHT : Harness.FIRE;
                Harness.hold(Harness.canvas.getKeyCode(key), 4);
            } else if (!onRaft && s[8] == 0 && s[10] == s[20] && s[32 + raft + 105] >= 92) {
                // Fire jumps from the bank onto the raft drifting past (29 px ahead).
                Harness.action(Harness.FIRE);
                onRaft = true;
            } else if (!jumpedToGoal && s[10] == raft && s[8] <= 3 && s[0] >= 1930) {
                // Riding the raft to the far bank, fire jumps onto the goal.
                Harness.action(Harness.FIRE);
                jumpedToGoal = true;
            } else {
                Harness.frames(1);
            }
        }
        assertTrue(jumpedToGoal);
        assertEquals(10, GameCanvas.roundPhase);
        assertTrue(GameCanvas.roundWon);
        // Quick play's won round returns to the main menu.
        assertTrue(Harness.waitScreen(2, 30000));
    }
}
