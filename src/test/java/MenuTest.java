/*
 * Checks the menus in the headless host: the screens shown at start-up, the splash, the main
 * menu's wrap, the character grid, locked stages, the sound option and the scrolling help and
 * about pages. The host starts once for the class, and static menu state carries from test to
 * test, so tests that change a flag or a held key set it back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @Test
    public void startShowsBannerThenSplashThenMenu() {
        // screensSeen lists each GameCanvas screen the host's own loop passed through before
        // Game.start stopped it; the message shows the whole list if the last four differ.
        assertTrue(Game.screensSeen.toString(), Game.screensSeen.toString().endsWith("1 4 2 5 "));
        assertTrue(Game.startedAtMenu);
    }

    @Test
    public void splashGoesToMenuOnAnyKeyAndToExitPromptOnRightSoftKey() throws Exception {
        // Setting splash screen 4 by hand, two frames bring it to screen 2, where LEFT counts as
        // any key.
        GameCanvas.screen = 4;
        Game.frames(2);
        assertEquals(2, GameCanvas.screen);
        Game.pressAction(Canvas.LEFT);
        assertEquals(5, GameCanvas.screen);
        assertEquals(1, PopeyeGame.screen);

        GameCanvas.screen = 4;
        Game.frames(2);
        // Three frames after the right soft key, the exit prompt, PopeyeGame screen 12, shows.
        Game.press(Game.SOFT_RIGHT);
        Game.frames(3);
        assertEquals(12, PopeyeGame.screen);
    }

    @Test
    public void mainMenuWrapsAndOpensItemsAfterTheirAnimation() throws Exception {
        Game.toMenu();
        // From item 0, UP wraps to item 4 and DOWN wraps back to 0, so the menu has five items.
        Game.pressAction(Canvas.UP);
        assertEquals(4, PopeyeGame.cursor);
        Game.pressAction(Canvas.DOWN);
        assertEquals(0, PopeyeGame.cursor);
        Game.pressAction(Canvas.DOWN);
        assertEquals(1, PopeyeGame.cursor);

        // FIRE keeps the main menu up while its animation runs; eight frames later options screen
        // 9 opens.
        Game.pressAction(Canvas.FIRE);
        assertEquals(1, PopeyeGame.screen);
        Game.frames(8);
        assertEquals(9, PopeyeGame.screen);

        Game.toMenu();
        Game.press(Game.SOFT_RIGHT);
        Game.frames(1);
        assertEquals(12, PopeyeGame.screen);
    }

    @Test
    public void characterSelectMovesInItsGridAndGoesOn() throws Exception {
        PopeyeGame.selectedSlot = 0;
        Game.openMenuItem(0);
        assertEquals(3, PopeyeGame.screen);
        Game.pressAction(Canvas.RIGHT);
        // Slot 0, RIGHT gives 1 and DOWN gives 3, so the grid is two slots wide; LEFT and UP
        // retrace the path to 0.
        Game.pressAction(Canvas.DOWN);
        assertEquals(3, PopeyeGame.selectedSlot);
        Game.pressAction(Canvas.LEFT);
        Game.pressAction(Canvas.UP);
        assertEquals(0, PopeyeGame.selectedSlot);
        Game.press(Game.SOFT_RIGHT);
        Game.frames(1);
        assertEquals(1, PopeyeGame.screen);

        Game.openMenuItem(0);
        Game.pressAction(Canvas.FIRE);
        Game.frames(1);
        // FIRE picks the character, and a frame later stage select, PopeyeGame screen 5, shows.
        assertEquals(5, PopeyeGame.screen);
    }

    @Test
    public void stageSelectKeepsLockedStagesClosed() throws Exception {
        PopeyeGame.unlocked[1] = 0;
        Game.openMenuItem(0);
        Game.pressAction(Canvas.FIRE);
        Game.frames(1);
        // With stage 1 locked RIGHT leaves the cursor at 0; once it is unlocked the same key moves
        // it to 1.
        Game.pressAction(Canvas.RIGHT);
        assertEquals(0, PopeyeGame.cursor);
        PopeyeGame.unlocked[1] = 1;
        Game.pressAction(Canvas.RIGHT);
        assertEquals(1, PopeyeGame.cursor);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(5, GameCanvas.screen);
        Game.frames(1);
        assertEquals(1, PopeyeGame.screen);

        Game.openMenuItem(0);
        Game.pressAction(Canvas.FIRE);
        Game.frames(1);
        Game.pressAction(Canvas.RIGHT);
        // FIRE is pressed and never released, so one frame starts loading screen 6 for stage 1;
        // progress 3 matches the three tracks a stage that winFirstStage plays.
        Game.canvas.keyPressed(Game.key(Canvas.FIRE));
        Game.frames(1);
        assertEquals(6, GameCanvas.screen);
        assertEquals(3, GameCanvas.gameState.getProgress());
        // The held key and the unlock are cleared by hand so later tests start with no input and a
        // locked stage.
        GameCanvas.input = 0;
        PopeyeGame.unlocked[1] = 0;
    }

    @Test
    public void optionsToggleSoundAndKeepItAfterARestart() throws Exception {
        Game.openMenuItem(1);
        assertEquals(9, PopeyeGame.screen);
        int before = PopeyeGame.soundOn;
        Game.pressAction(Canvas.FIRE);
        // soundOn is 0 or 1, and FIRE on the options screen flips it.
        assertEquals(1 - before, PopeyeGame.soundOn);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, PopeyeGame.screen);

        // A new PopeyeGame still sees the toggled value, and the second toggle puts back the
        // setting other tests expect.
        new PopeyeGame();
        assertEquals(1 - before, PopeyeGame.soundOn);
        Game.openMenuItem(1);
        Game.pressAction(Canvas.FIRE);
        Game.press(Game.SOFT_RIGHT);
        new PopeyeGame();
        assertEquals(before, PopeyeGame.soundOn);
    }

    /**
     * textBox copies the text box's pixels: DOWN has to change them and UP has to restore them
     * exactly.
     */
    private static void assertTextScrollsDownAndBack() {
        String page = Game.textBox();
        Game.pressAction(Canvas.DOWN);
        assertNotEquals(page, Game.textBox());
        Game.pressAction(Canvas.UP);
        assertEquals(page, Game.textBox());
    }

    @Test
    public void helpHasThreePagesThatScroll() throws Exception {
        Game.openMenuItem(2);
        PopeyeGame game = GameCanvas.gameState;
        assertEquals(7, PopeyeGame.screen);
        // LEFT from page 0 wraps to page 2; two RIGHTs then go 2, 0, 1.
        Game.pressAction(Canvas.LEFT);
        assertEquals(2, game.helpIndex);
        Game.pressAction(Canvas.RIGHT);
        Game.pressAction(Canvas.RIGHT);
        assertEquals(1, game.helpIndex);
        assertTrue(game.text.startsWith("PICK-UPS\n"));

        assertTextScrollsDownAndBack();

        // FIRE leaves help for the main menu.
        Game.pressAction(Canvas.FIRE);
        Game.frames(1);
        assertEquals(1, PopeyeGame.screen);
    }

    @Test
    public void aboutShowsItsTextAndScrolls() throws Exception {
        Game.openMenuItem(3);
        PopeyeGame game = GameCanvas.gameState;
        assertEquals(11, PopeyeGame.screen);
        // About opens on screen 11 with its own text, and the right soft key returns.
        assertTrue(game.text.startsWith("A kart race"));
        assertTextScrollsDownAndBack();
        Game.press(Game.SOFT_RIGHT);
        Game.frames(1);
        assertEquals(1, PopeyeGame.screen);
    }
}
