/*
 * Drives the game's boot sequence and main-menu screens through Harness key presses, then checks
 * the screen ids and GameCanvas static fields each step leaves behind. The helper open walks from
 * the main menu's list to an entry by its id, and backTo leaves with the right soft key. Tests
 * share the static booted flag and the game's static state. Each later test's row counts and
 * expected starting values rely on the state the earlier ones leave.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The boot and the main menu's screens, driven by keys through the game's own frame loop. One
// MIDlet run for the class: the boot test comes first (names sort), every other test starts and
// ends on the main menu's list.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * Set once the MIDlet has started, so that ensureMainMenu starts it only when the boot test
     * has not run first.
     */
    static boolean booted;

    // A fresh save's main menu (no Continue, no cheat): the entry's row, pressed with fire.
    static void open(int id) throws Exception {
        ensureMainMenu();
        int row = 0;
        // The id must be in itemIds; otherwise the scan runs past the end of the array.
        while (GameCanvas.itemIds[row] != id) {
            row++;
        }
        // With the list checked in the boot test, {70, 73, 52, 78, 57, ...}, settings (57) sits at
        // row 4, so this presses DOWN four times before fire.
        for (int i = 0; i < row; i++) {
            Harness.action(Harness.DOWN);
        }
        Harness.action(Harness.FIRE);
        // The three frames after the screen switch let the new screen run before the next key
        // arrives.
        assertTrue("screen " + id + " not entered", Harness.waitScreen(id, 10000));
        Harness.frames(3);
    }

    /**
     * The id is the screen expected after leaving, not the one being left.
     */
    static void backTo(int id) throws Exception {
        Harness.key(Harness.SOFT_RIGHT);
        assertTrue("screen " + id + " not back", Harness.waitScreen(id, 10000));
        Harness.frames(3);
    }

    static void ensureMainMenu() throws Exception {
        if (!booted) {
            Harness.start();
            Harness.toMainMenu();
            booted = true;
        }
    }

    @Test
    public void a_bootGoesLogoIntroSoundPromptMainMenu() throws Exception {
        Harness.start();
        booted = true;
        StringBuffer seen = new StringBuffer();
        int last = 0;
        long end = System.currentTimeMillis() + 40000;
        // Polls every 3 ms for up to 40 s until screen 55, the sound prompt, appears. Each new
        // positive id is recorded once, so the boot load (0) is skipped. The result "1 4 " means
        // the logo, then screen 4.
        while (Harness.screen() != 55 && System.currentTimeMillis() < end) {
            int s = Harness.screen();
            if (s > 0 && s != last) {
                seen.append(s).append(' ');
                last = s;
            }
            Thread.sleep(3);
        }
        assertEquals("1 4 ", seen.toString());
        Harness.frames(3);
        // The prompt opens on "No"; up and fire turn sound and music on.
        Harness.action(Harness.UP);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(2, 10000));
        assertTrue(GameCanvas.soundEnabled && GameCanvas.musicEnabled);
        // The title waits for any key, then the menu list opens.
        Harness.frames(5);
        // state[0] reads 0 while the title waits for a key, and 1 once the list is open.
        assertEquals(0, GameCanvas.state[0]);
        Harness.key('3');
        Harness.frames(3);
        assertTrue(Harness.waitScreen(2, 10000));
        Harness.frames(5);
        assertEquals(1, GameCanvas.state[0]);
        // The first nine rows fix the order that open counts through.
        assertArrayEquals(new int[] {70, 73, 52, 78, 57, 58, 50, 54, 56},
                java.util.Arrays.copyOf(GameCanvas.itemIds, 9));
    }

    @Test
    public void b_settingsToggleSoundAndMusicAndResetAfterConfirming() throws Exception {
        open(57);
        boolean sound = GameCanvas.soundEnabled, music = GameCanvas.musicEnabled;
        Harness.action(Harness.FIRE);
        assertEquals(!sound, GameCanvas.soundEnabled);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertEquals(!music, GameCanvas.musicEnabled);
        // Progress to be erased (this screen reads none of it).
        GameCanvas.continueLeague = 0;
        GameCanvas.scores[3] = 7;
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(64, 5000));
        Harness.frames(3);
        // The confirmation opens on "No", which keeps the data.
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(57, 5000));
        Harness.frames(3);
        assertEquals(0, GameCanvas.continueLeague);
        // Back on the settings screen, the cursor is at the first row again, so two DOWN presses
        // reach the reset row.
        Harness.action(Harness.DOWN);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(64, 5000));
        Harness.frames(3);
        Harness.action(Harness.UP);
        Harness.action(Harness.FIRE);
        // Confirming with "Yes" writes the reset values into memory and into byte 2 of record 1 of
        // the "FT_GL" store.
        assertEquals(-1, GameCanvas.continueLeague);
        assertEquals(-2, GameCanvas.scores[3]);
        RecordStore rs = RecordStore.openRecordStore("FT_GL", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(-1, data[2]);
        // The "data erased" notice leaves on fire, back to the settings.
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(57, 5000));
        Harness.frames(3);
        backTo(2);
        assertEquals(70, GameCanvas.itemIds[0]);
    }

    @Test
    public void c_recordsTabsTurn() throws Exception {
        open(58);
        assertEquals(0, GameCanvas.state[0]);
        Harness.action(Harness.RIGHT);
        assertEquals(1, GameCanvas.state[0]);
        // Pressing left from tab 0 wraps round to tab 3.
        Harness.action(Harness.LEFT);
        Harness.action(Harness.LEFT);
        assertEquals(3, GameCanvas.state[0]);
        backTo(2);
    }

    @Test
    public void d_controlsYesSwapsAndNoLeaves() throws Exception {
        open(56);
        int swapped = GameCanvas.controlsSwapped;
        Harness.action(Harness.UP);
        Harness.action(Harness.FIRE);
        // UP then fire picks "Yes", which flips the flag by XOR. DOWN then fire picks "No", which
        // returns straight to the main menu and keeps the flipped value, so no backTo is needed.
        assertEquals(swapped ^ 1, GameCanvas.controlsSwapped);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(2, 5000));
        Harness.frames(3);
        assertEquals(swapped ^ 1, GameCanvas.controlsSwapped);
    }

    @Test
    public void e_helpScrollsWithinItsTextAndAboutScrollsByItself() throws Exception {
        open(50);
        int top = GameCanvas.scrollPosition;
        // Help opens scrolled to the view height. Holding DOWN for 60 frames must stop within 10
        // of the text end, which is scrollLength minus scrollViewHeight. Holding UP must return to
        // exactly the start.
        assertEquals(GameCanvas.scrollViewHeight, top);
        Harness.hold(Harness.canvas.getKeyCode(Harness.DOWN), 60);
        int bottom = GameCanvas.scrollPosition;
        int end = GameCanvas.scrollLength - GameCanvas.scrollViewHeight;
        assertTrue("stopped at " + bottom + ", text end " + end, bottom >= end && bottom < end + 10);
        Harness.hold(Harness.canvas.getKeyCode(Harness.UP), 60);
        assertEquals(top, GameCanvas.scrollPosition);
        backTo(2);
        open(54);
        int x = GameCanvas.scrollPosition;
        Harness.frames(5);
        // About advances its scroll position within five frames with no key pressed.
        assertTrue(GameCanvas.scrollPosition > x);
        backTo(2);
    }

    @Test
    public void f_promoPagesAreMarkedSeenAndLeaveWithBack() throws Exception {
        open(52);
        // Just opening a promo page sets its seen flag to 1.
        assertEquals(1, GameCanvas.firstPromoSeen);
        backTo(2);
        open(78);
        assertEquals(1, GameCanvas.secondPromoSeen);
        backTo(2);
    }

    @Test
    public void g_modeMenuOpensTheFreePlayList() throws Exception {
        open(73);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(75, 5000));
        Harness.frames(3);
        // The second mode row sets gameMode to 3 and lists every available id. Leaving takes two
        // backs, through the mode menu (73) to the main menu (2).
        assertEquals(3, GameCanvas.gameMode);
        assertEquals(GameCanvas.availableIds.length, GameCanvas.itemTotal);
        backTo(73);
        backTo(2);
    }
}
