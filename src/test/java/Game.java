import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as a player would, and lets a test go on
 * frame by frame: each frame paints the canvas the way the host does, with the keys a test
 * presses.
 */
class Game {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static Popeye midlet;
    static GameCanvas canvas;
    static Graphics graphics;
    static Image screen;
    // the GameCanvas screens seen while the host ran the game's own loop
    static StringBuffer screensSeen = new StringBuffer();
    static boolean startedAtMenu;

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "Popeye"});
        midlet = (Popeye) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        long end = System.currentTimeMillis() + 15000;
        int last = -1;
        while (System.currentTimeMillis() < end && !(GameCanvas.screen == 5 && PopeyeGame.screen == 1)) {
            if (GameCanvas.screen != last) {
                last = GameCanvas.screen;
                screensSeen.append(last).append(' ');
            }
            Thread.sleep(5);
        }
        startedAtMenu = GameCanvas.screen == 5 && PopeyeGame.screen == 1;
        // From here on the tests run the frames.
        canvas.running = false;
        Thread.sleep(500);
        screen = Image.createImage(176, 220);
        graphics = screen.getGraphics();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(graphics);
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(1);
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void pressAction(int gameAction) {
        press(key(gameAction));
    }

    /** The main menu, as after the title splash, with the cursor on its first item. */
    static void toMenu() throws Exception {
        start();
        GameCanvas.input = 0;
        GameCanvas.screen = 5;
        PopeyeGame.screen = 0;
        frames(2);
    }

    /** Opens main menu item `item` by moving down to it and pressing FIRE. */
    static void openMenuItem(int item) throws Exception {
        toMenu();
        for (int i = 0; i < item; i++) {
            pressAction(Canvas.DOWN);
        }
        pressAction(Canvas.FIRE);
        frames(10);
    }

    /**
     * Chooses character `character` and the first stage, as a player would, and runs the
     * loading until the race shows.
     */
    static void startRace(int character) throws Exception {
        PopeyeGame.selectedSlot = character;
        openMenuItem(0);
        pressAction(Canvas.FIRE);
        frames(1);
        pressAction(Canvas.FIRE);
        for (int i = 0; i < 60 && GameCanvas.screen != 7; i++) {
            frames(1);
        }
    }

    static KartTable race() {
        return GameCanvas.kartTable;
    }

    static Racer player() {
        return KartTable.racers[KartTable.playerIndex];
    }

    /** Frames until the countdown has run out. */
    static void toGo() {
        while (race().countdown != 0) {
            frames(1);
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Puts the player on its last lap, just past the finish line, for one frame. */
    static void crossFinishLine() {
        toGo();
        Racer player = player();
        player.laps = (byte) (race().lapCount - 1);
        player.trackIndex = KartTable.headings.length - 2;
        player.posX = GameCanvas.track.waypointX(0) + 10240;
        player.posZ = GameCanvas.track.waypointZ(0);
        frames(1);
    }

    /** Ends the race with the player first and waits for the scoreboard's table. */
    static void winRace() {
        crossFinishLine();
        for (int i = 0; i < 40 && GameCanvas.screen == 7; i++) {
            frames(1);
        }
        frames(3);
    }

    /** What the screen shows in the text box of the help and about pages. */
    static String textBox() {
        int[] rgb = new int[105 * 79];
        screen.getRGB(rgb, 0, 105, 12, 23, 105, 79);
        return java.util.Arrays.toString(rgb);
    }
}
