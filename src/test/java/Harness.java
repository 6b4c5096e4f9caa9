import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts the MIDlet the way the program runs it (MicroEmulator, headless) and drives it with key
// events; tests then read the game's own fields.
final class Harness {
    static GameCanvas canvas;

    static void start() throws Exception {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftHAMA"});
            }
        });
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        while (GloftHAMA.gameCanvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        canvas = GloftHAMA.gameCanvas;
        if (canvas == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    static int screen() {
        return GameCanvas.actionQueue == null ? -1 : GameCanvas.actionQueue[GameCanvas.currentSlot2];
    }

    static void frames(int n) throws InterruptedException {
        int end = GameCanvas.bufferOffsetY + n;
        while (GameCanvas.bufferOffsetY < end) {
            Thread.sleep(5);
        }
    }

    // Presses and releases a key, leaving one frame between each event and after.
    static void key(int code) throws InterruptedException {
        canvas.keyPressed(code);
        frames(2);
        canvas.keyReleased(code);
        frames(1);
    }

    static void action(int gameAction) throws InterruptedException {
        key(canvas.getKeyCode(gameAction));
    }

    static void hold(int code, int n) throws InterruptedException {
        canvas.keyPressed(code);
        frames(n);
        canvas.keyReleased(code);
        frames(1);
    }

    static boolean waitScreen(int id, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (screen() != id && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return screen() == id;
    }

    static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
