import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A new championship from the main menu to the cup screen, then Continue after a restart (and a won
// league's message), then a new championship over the saved one. One MIDlet run; the tests follow
// each other in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {
    static void back(int id) throws Exception {
        Harness.key(Harness.SOFT_RIGHT);
        assertTrue("screen " + id + " not back", Harness.waitScreen(id, 15000));
        Harness.frames(3);
    }

    @Test
    public void a_newGameGoesLeagueMapCupOpeningCupScreen() throws Exception {
        Harness.start();
        Harness.toMainMenu();
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(59, 5000));
        Harness.frames(3);
        // The league list opens on the Silver League.
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(62, 15000));
        Harness.frames(3);
        assertEquals(1, GameCanvas.currentLeague);
        assertEquals(0, GameCanvas.currentLevel);
        // Fire opens the cup's text, then pages through it and starts the cup.
        for (int i = 0; i < 10 && Harness.screen() == 62; i++) {
            Harness.action(Harness.FIRE);
        }
        assertTrue(Harness.waitScreen(51, 15000));
        assertEquals(1, GameCanvas.continueLeague);
        // The start animations run, then the opening waits for fire in play.
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.roundPhase != 9 && System.currentTimeMillis() < end) {
            Harness.frames(1);
        }
        assertEquals(9, GameCanvas.roundPhase);
        Harness.frames(10);
        assertEquals(51, Harness.screen());
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(72, 10000));
        back(62);
        back(2);
    }

    @Test
    public void b_continueAfterARestartOpensTheSavedLeagueThenAWonLeaguesMessage() throws Exception {
        // A restart reads the record store as the logo's leave step does; the settings screen
        // reads none of these fields meanwhile. Continue is now the first entry.
        for (int i = 0; i < 5; i++) {
            Harness.action(Harness.DOWN);
        }
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(57, 5000));
        Harness.frames(3);
        GameCanvas.continueLeague = -1;
        GameCanvas.currentLeague = 0;
        GameCanvas.allocateBuffers();
        GameCanvas.loadRecordStore();
        // As after winning the league's last cup: the map opens on the cup-won notice.
        GameCanvas.cupWonPending = true;
        GameCanvas.leagueWonPending = true;
        back(2);
        assertEquals(76, GameCanvas.itemIds[0]);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(62, 15000));
        Harness.frames(3);
        assertEquals(1, GameCanvas.currentLeague);
        assertEquals(8, GameCanvas.state[2]);
        Harness.action(Harness.FIRE);
        assertEquals(3, GameCanvas.state[2]);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(53, 5000));
        Harness.frames(3);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(52, 5000));
        back(2);
    }

    @Test
    public void c_newGameOverASaveAsksToEraseIt() throws Exception {
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(64, 5000));
        Harness.frames(3);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(2, 5000));
        Harness.frames(3);
        assertEquals(1, GameCanvas.continueLeague);
        Harness.action(Harness.DOWN);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(64, 5000));
        Harness.frames(3);
        Harness.action(Harness.UP);
        Harness.action(Harness.FIRE);
        assertTrue(Harness.waitScreen(59, 5000));
        assertEquals(-1, GameCanvas.continueLeague);
    }
}
