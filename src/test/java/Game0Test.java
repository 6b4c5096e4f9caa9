import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game 0 (screen 5, rope crossing) from the free play list, through the frame loop with keys:
// a won round (new record), a retried round with the fall's quick-time event both ways and the
// pause menu, the way back to the list, and quitting from the pause menu.
public class Game0Test {
    static int right, fire, down;
    static boolean rightDown, fireDown;

    static void set(boolean r, boolean f) {
        if (r != rightDown) {
            if (r) Harness.canvas.keyPressed(right); else Harness.canvas.keyReleased(right);
            rightDown = r;
        }
        if (f != fireDown) {
            if (f) Harness.canvas.keyPressed(fire); else Harness.canvas.keyReleased(fire);
            fireDown = f;
        }
    }

    // Waits through the intro until the player holds the pole (subState 22).
    static void toPole() throws Exception {
        for (int i = 0; i < 600 && !(GameCanvas.roundPhase == 9 && GameCanvas.subState == 22); i++) {
            Harness.frames(1);
        }
        assertEquals(22, GameCanvas.subState);
    }

    // Walks right holding the pole. To win, it blocks with fire when a throw comes close and to
    // win back balance below 130 (tapping fire again each time the block runs out), and mashes fire
    // in the fall's quick-time event; a hit may drop the pole, which is caught again. With
    // stopAtFall it only holds right, until the fall's quick-time event opens.
    static void walk(boolean stopAtFall) throws Exception {
        boolean blocking = false;
        for (int i = 0; i < 3000 && GameCanvas.roundPhase == 9 && GameCanvas.subState != 50 && GameCanvas.subState != 296; i++) {
            int[] s = GameCanvas.state;
            if (s[21] == 11 && GameCanvas.ropeRecoveryStep == 3) {
                if (stopAtFall) break;
                set(false, !fireDown);
            } else if (s[49] == 1 && s[21] >= 4 && s[21] <= 9) {
                if (s[20] < 130) blocking = true;
                if (s[20] >= 390) blocking = false;
                boolean incoming = !stopAtFall && s[13] == 1 && s[16] > 420 && s[16] < 700;
                if (stopAtFall) blocking = false;
                set(!blocking && !incoming, (blocking || incoming) && !(fireDown && s[21] != 9));
            } else {
                set(false, false);
            }
            Harness.frames(1);
        }
        set(false, false);
    }

    // Moves the menu cursor down to the entry with this action id.
    static void pick(int id) throws Exception {
        for (int i = 0; i < 6 && GameCanvas.itemIds[GameCanvas.menuCursor] != id; i++) {
            Harness.action(Harness.DOWN);
        }
        assertEquals(id, GameCanvas.itemIds[GameCanvas.menuCursor]);
    }

    static void confirm() throws Exception {
        Harness.action(Harness.FIRE);
        Harness.frames(2);
    }

    @Test
    public void playsWinsLosesAndRecords() throws Exception {
        Harness.start();
        right = Harness.canvas.getKeyCode(Harness.RIGHT);
        fire = Harness.canvas.getKeyCode(Harness.FIRE);
        down = Harness.canvas.getKeyCode(Harness.DOWN);
        Harness.freePlay(0);
        assertEquals(148, GameCanvas.messageLabel);           // the intro's first text

        // Round 1: cross to the far end and win; the time is a new record.
        toPole();
        walk(false);
        assertEquals(50, GameCanvas.subState);
        Harness.waitScreen(5, 1000);
        for (int i = 0; i < 200 && GameCanvas.roundPhase != 22; i++) Harness.frames(1);
        assertEquals(22, GameCanvas.roundPhase);
        int time = GameCanvas.roundScore;
        assertTrue(time > 0);
        assertEquals(time, GameCanvas.scores[0]);

        // Retry from the round-over menu.
        confirm();
        assertEquals(23, GameCanvas.roundPhase);
        confirm();
        toPole();

        // Fall, then mash fire: back on the rope without the pole, which is thrown again.
        walk(true);
        for (int i = 0; i < 40 && GameCanvas.state[21] == 11; i++) {
            set(false, !fireDown);
            Harness.frames(1);
        }
        set(false, false);
        assertEquals(4, GameCanvas.subState);
        assertEquals(0, GameCanvas.state[49]);
        toPole();

        // Pause menu: sound and music, help, controls, quit refused, resume.
        long timer = GameCanvas.ropeElapsedMillis;
        Harness.key(Harness.SOFT_LEFT);
        assertEquals(17, GameCanvas.roundPhase);
        assertEquals(0, GameCanvas.itemIds[GameCanvas.menuCursor]);
        pick(2);
        confirm();                                           // sound and music
        boolean sound = GameCanvas.soundEnabled;
        confirm();
        assertEquals(!sound, GameCanvas.soundEnabled);
        Harness.key(Harness.SOFT_RIGHT);
        pick(5);
        confirm();                                           // help
        assertTrue(GameCanvas.helpPageOpen);
        Harness.key(Harness.SOFT_RIGHT);
        assertFalse(GameCanvas.helpPageOpen);
        pick(9);
        confirm();                                           // controls: opens on "no"
        int controls = GameCanvas.controlsSwapped;
        Harness.action(Harness.UP);
        confirm();
        assertEquals(controls ^ 1, GameCanvas.controlsSwapped);
        Harness.key(Harness.SOFT_RIGHT);
        pick(6);
        confirm();                                           // quit: opens on "no"
        confirm();
        assertEquals(17, GameCanvas.roundPhase);
        Harness.frames(15);
        Harness.key(Harness.SOFT_RIGHT);                     // back resumes
        assertEquals(9, GameCanvas.roundPhase);
        Harness.frames(2);
        assertTrue("paused time is not counted", GameCanvas.ropeElapsedMillis - timer < 1000);

        // Fall again and give up with down: the round is lost and nothing is recorded.
        walk(true);
        Harness.key(down);
        for (int i = 0; i < 200 && GameCanvas.roundPhase != 23; i++) Harness.frames(1);
        assertEquals(23, GameCanvas.roundPhase);
        assertEquals(time, GameCanvas.scores[0]);

        // Back to the free play list.
        Harness.action(Harness.DOWN);
        confirm();
        assertTrue(Harness.waitScreen(75, 15000));

        // Again from the list; quit from the pause menu, confirmed, reaches the main menu.
        Harness.frames(5);
        confirm();
        assertTrue(Harness.waitScreen(5, 20000));
        toPole();
        Harness.key(Harness.SOFT_LEFT);
        pick(6);
        confirm();
        Harness.action(Harness.UP);
        confirm();
        assertTrue(Harness.waitScreen(2, 15000));
    }
}
