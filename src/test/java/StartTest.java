import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void frameLoopRunsTheFirstScreen() throws Exception {
        Harness.start();
        int first = GameCanvas.bufferOffsetY;
        Harness.frames(5);
        assertTrue(GameCanvas.bufferOffsetY >= first + 5);
        assertTrue(Harness.screen() >= 0);
    }
}
