// Stand-in for the outside promotion service that the game shows on its two promo pages
// (screens 52 and 78). The real service is not part of this project: this plain replacement says
// both pages are available, draws a plain page with the title it was given, and closes on the back
// key.
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class InputState {
    // Key code the game hands on for the right soft key (back).
    static final int BACK = 26;
    static int width;
    static int height;
    static String title = "";

    public static void init(MIDlet midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }

    public static boolean hasFirstOption() {
        return true;
    }

    public static boolean hasSecondOption() {
        return true;
    }

    public static boolean isFirstBadgeEnabled() {
        return true;
    }

    public static boolean isSecondBadgeEnabled() {
        return true;
    }

    public static void load(String name, int page) {
        title = name;
    }

    public static void loadAlternate(String name, int page) {
        title = name;
    }

    public static boolean handleKey(int key) {
        return key == BACK;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
        g.drawString(title == null ? "" : title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
