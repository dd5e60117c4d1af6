/*
 * Plays championships through Game's headless frames: a won race leads to the scoreboard, whose
 * keys go on to the next track or back to the menu, three won tracks close a stage that may unlock
 * the next, and the pause screen resumes or quits. Scores, rank order and unlock flags are kept in
 * PopeyeGame, and the tests read them after each step.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChampionshipTest {

    @Test
    public void scoreboardGivesPointsByPlaceThenGoesOnToTheNextTrackOrTheMenu() throws Exception {
        Game.startRace(2);
        // Only the player is put over the line, yet by the scoreboard all four karts count as
        // finished.
        Game.winRace();
        PopeyeGame game = GameCanvas.gameState;
        KartTable race = Game.race();
        assertEquals(8, GameCanvas.screen);
        assertEquals(4, race.finishedCount);
        for (int place = 0; place < 4; place++) {
            // After a single race, a kart's total is just the points given for its place.
            assertEquals(game.scoreDeltas[place], game.scores[race.finishOrder[place]]);
        }
        // Character 2 is the player, who won, so it tops the rank order.
        assertEquals(2, game.rankOrder[0]);
        assertEquals(race.finishOrder[3], game.rankOrder[3]);

        Game.pressAction(Canvas.FIRE);
        // Progress 1 is the next track; up to 60 frames of loading then bring back race screen 7.
        assertEquals(1, game.getProgress());
        for (int i = 0; i < 60 && GameCanvas.screen != 7; i++) {
            Game.frames(1);
        }
        assertEquals(7, GameCanvas.screen);
        Game.toGo();
        int x = Game.player().posX;
        Game.frames(2);
        // Movement two frames after GO shows that the second race runs.
        assertNotEquals(x, Game.player().posX);

        Game.winRace();
        // The right soft key on the scoreboard leaves for screen 5, and the main menu shows one
        // frame later.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(5, GameCanvas.screen);
        Game.frames(1);
        assertEquals(1, PopeyeGame.screen);
    }

    /** Runs the three tracks of the first stage, the player winning each. */
    private static void winFirstStage(int rivalBonus) throws Exception {
        Game.startRace(0);
        for (int track = 0; track < 3; track++) {
            Game.winRace();
            // Adding rivalBonus to character 1 after each race lets a rival lead the stage while
            // the player wins every track.
            GameCanvas.gameState.scores[1] += rivalBonus;
            Game.pressAction(Canvas.FIRE);
            // Waits out loading screen 6 and stops as soon as any other screen shows.
            for (int i = 0; i < 60 && GameCanvas.screen == 6; i++) {
                Game.frames(1);
            }
        }
    }

    @Test
    public void aStageWonUnlocksTheNextOneForGoodAndALostOneDoesNot() throws Exception {
        winFirstStage(100);
        // With 300 points added, character 1 leads, the stage ends on screen 2 and stage 1 stays
        // locked.
        assertEquals(1, GameCanvas.gameState.rankOrder[0]);
        assertEquals(2, GameCanvas.screen);
        assertEquals(0, PopeyeGame.unlocked[1]);

        winFirstStage(0);
        // Without the bonus the player leads the stage, and stage 1 opens.
        assertEquals(0, GameCanvas.gameState.rankOrder[0]);
        assertEquals(1, PopeyeGame.unlocked[1]);
        assertEquals(2, GameCanvas.screen);
        Game.pressAction(Canvas.FIRE);
        assertEquals(5, GameCanvas.screen);

        // started again, the game still has the stage open, and it can be chosen
        PopeyeGame.unlocked[1] = 0;
        // With the static flag cleared first, only the new PopeyeGame can reopen stage 1, since
        // the stage select keeps the cursor at 0 on a locked stage.
        GameCanvas.gameState = new PopeyeGame();
        Game.openMenuItem(0);
        Game.pressAction(Canvas.FIRE);
        Game.frames(1);
        Game.pressAction(Canvas.RIGHT);
        assertEquals(1, PopeyeGame.cursor);
    }

    @Test
    public void pauseContinuesTheSameRaceOrLeavesForTheMenu() throws Exception {
        Game.startRace(3);
        Game.toGo();
        Game.frames(5);
        Racer player = Game.player();
        int x = player.posX;
        // The right soft key pauses on screen 10, and frames there leave the kart where it was.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(10, GameCanvas.screen);
        Game.frames(3);
        assertEquals(x, player.posX);
        Game.pressAction(Canvas.FIRE);
        assertEquals(7, GameCanvas.screen);
        // press runs a frame after the release, so the resumed race has already moved the kart.
        assertNotEquals(x, player.posX);

        // Hiding the canvas pauses as well.
        Game.canvas.hideNotify();
        assertEquals(10, GameCanvas.screen);
        Game.frames(1);
        // DOWN then FIRE takes the second pause item, which quits to screen 2 and, after FIRE, the
        // main menu.
        Game.pressAction(Canvas.DOWN);
        Game.pressAction(Canvas.FIRE);
        Game.frames(2);
        assertEquals(2, GameCanvas.screen);
        Game.pressAction(Canvas.FIRE);
        Game.frames(1);
        assertEquals(1, PopeyeGame.screen);

        Game.startRace(3);
        assertEquals(7, GameCanvas.screen);
        Game.toGo();
        x = Game.player().posX;
        Game.frames(2);
        // A race started after quitting still runs from GO.
        assertNotEquals(x, Game.player().posX);
    }
}
