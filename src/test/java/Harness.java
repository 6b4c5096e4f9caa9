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
        return GameCanvas.screenQueue == null ? -1 : GameCanvas.screenQueue[GameCanvas.queueHead];
    }

    static void frames(int n) throws InterruptedException {
        int end = GameCanvas.frameTicks + n;
        while (GameCanvas.frameTicks < end) {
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

    // Boot to the main menu's list: the sound prompt is answered with fire, the title with a key.
    static void toMainMenu() throws Exception {
        if (!waitScreen(55, 30000)) {
            throw new IllegalStateException("no sound prompt, screen " + screen());
        }
        frames(5);
        action(FIRE);
        waitScreen(2, 10000);
        frames(5);
        action(FIRE);
        frames(3);
        waitScreen(2, 10000);
        frames(10);
    }

    // The main menu's cheat sequence; it turns on cheatEnabled and the Quick Play entry.
    static void cheat() throws Exception {
        int[] keys = {'6', '7', '3', '6', '7', '3'};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
        }
        frames(5);
    }

    // From the main menu of a fresh save: cheat, Quick Play, league, then game g.
    static void quickPlay(int g) throws Exception {
        toMainMenu();
        cheat();
        action(DOWN);
        action(FIRE);
        waitScreen(59, 10000);
        frames(5);
        action(FIRE);
        waitScreen(77, 10000);
        frames(5);
        for (int i = 0; i < g; i++) {
            action(DOWN);
        }
        action(FIRE);
        enterGame(g);
    }

    // From the main menu of a fresh save: cheat, More Modes, Free Play, then game g.
    static void freePlay(int g) throws Exception {
        toMainMenu();
        cheat();
        action(DOWN);
        action(DOWN);
        action(FIRE);
        waitScreen(73, 10000);
        frames(5);
        action(DOWN);
        action(FIRE);
        waitScreen(75, 10000);
        frames(5);
        int row = 0;
        while (GameCanvas.availableIds[row] != g) {
            row++;
        }
        for (int i = 0; i < row; i++) {
            action(DOWN);
        }
        action(FIRE);
        enterGame(g);
    }

    // Waits until game g runs. The queue shows the game before its init has run; that init ends
    // within the next frame.
    static void enterGame(int g) throws InterruptedException {
        if (!waitScreen(5 + g, 20000)) {
            throw new IllegalStateException("game " + g + " not entered, screen " + screen());
        }
        frames(1);
    }

    static int held;

    // Holds one key at a time: the key held before is released first; 0 releases it.
    static void holdOnly(int code) {
        if (code != held) {
            if (held != 0) {
                canvas.keyReleased(held);
            }
            if (code != 0) {
                canvas.keyPressed(code);
            }
            held = code;
        }
    }

    // Fire pages through a game's intro texts until its round runs (subState 1).
    static void intro() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.subState != 1 && System.currentTimeMillis() < end) {
            if (GameCanvas.roundPhase == 7 && GameCanvas.messageLabel != 0) {
                action(FIRE);
            } else {
                frames(1);
            }
        }
    }

    static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
