import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void frameLoopRunsTheFirstScreens() throws Exception {
        Harness.start();
        // The boot load (screen 0) hands on to the logo (1), which queues the rest of the boot.
        assertTrue(Harness.waitScreen(1, 10000));
        int first = GameCanvas.frameTicks;
        Harness.frames(5);
        assertTrue(GameCanvas.frameTicks >= first + 5);
        assertTrue(Harness.waitScreen(4, 20000));
    }
}
