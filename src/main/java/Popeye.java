/*
 * Entry point that shows the game canvas and queues it to run on the display thread; pausing or
 * destroying the app stops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Popeye extends MIDlet {

    /**
     * The Game Canvas.
     */
    GameCanvas canvas = new GameCanvas(this);

    /**
     * Launch the game.
     */
    protected void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.running = true;
        Display.getDisplay(this).callSerially(canvas);
    }

    /**
     * Pause the game.
     */
    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    /**
     * notifyDestroyed does not call destroyApp, so quit stops the canvas itself first.
     */
    void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
