/*
 * Checks the exit prompt, main menu item 4: its right soft key goes back to the menu, and FIRE
 * ends the game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitPromptNoGoesBackAndYesEndsAfterTheBanner() throws Exception {
        Game.openMenuItem(4);
        assertEquals(12, PopeyeGame.screen);
        Game.press(Game.SOFT_RIGHT);
        Game.frames(1);
        assertEquals(1, PopeyeGame.screen);

        Game.openMenuItem(4);
        // Game.start stopped the loop, so running is set again to see the exit clear it.
        Game.canvas.running = true;
        Game.pressAction(Canvas.FIRE);
        assertEquals(12, GameCanvas.screen);
        long end = System.currentTimeMillis() + 5000;
        while (Game.canvas.running && System.currentTimeMillis() < end) {
            Game.frames(1);
            Thread.sleep(20);
        }
        assertFalse(Game.canvas.running);
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
        // The exit has to finish within 3.5 seconds.
        assertTrue(System.currentTimeMillis() < end - 1500);
    }
}
