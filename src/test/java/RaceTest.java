/*
 * Runs a race as character 1, loaded afresh before each test. Tests either run Game.frames, which
 * paint the canvas and so tick the race with the keys held, or call KartTable.update straight,
 * which moves the karts without drawing. Positions use 1024 per unit and map cells are 32 units
 * wide, which is why positions shift right by 15 to reach a cell. Covered are the countdown, the
 * player's keys, computer laps, bumping, falling off the road, pick-ups, ranking, the finish and
 * the loop's timing.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {

    @Before
    public void loadRace() throws Exception {
        Game.startRace(1);
    }

    @Test
    public void loadingShowsTheGridAndNobodyMovesBeforeGo() {
        assertEquals(7, GameCanvas.screen);
        KartTable race = Game.race();
        assertEquals(1, KartTable.playerIndex);
        // start sets 18; after 17 frames it is not yet zero, so update still returns early and
        // phase stays 0.
        assertEquals(18, race.countdown);
        int[] x = new int[4];
        for (int i = 0; i < 4; i++) {
            x[i] = KartTable.racers[i].posX;
        }
        Game.frames(17);
        assertEquals(0, race.phase);
        for (int i = 0; i < 4; i++) {
            assertEquals(x[i], KartTable.racers[i].posX);
        }
        // the floor is drawn below the horizon, and the player's kart stands on it
        assertNotEquals(Game.pixel(64, 100), Game.pixel(64, 56));
        // The pixel below the horizon differs from the sky's, and the kart's spot has to be
        // exactly 0xE02020.
        assertEquals(0xE02020, Game.pixel(64, 84));
        Game.frames(1);
        // By the nineteenth frame the countdown has run out and update has moved every kart.
        Game.frames(1);
        assertEquals(1, race.phase);
        for (int i = 0; i < 4; i++) {
            assertNotEquals(x[i], KartTable.racers[i].posX);
        }
    }

    /**
     * The release comes after the frames with no frame of its own, so it only shows in the next
     * frame that runs.
     */
    private static void hold(int key, int frames) {
        Game.canvas.keyPressed(key);
        Game.frames(frames);
        Game.canvas.keyReleased(key);
    }

    /**
     * Clearing the velocity makes the next tick start from rest at the new spot.
     */
    private static void moveTo(Racer racer, int x, int z) {
        racer.posX = x;
        racer.posZ = z;
        racer.velX = 0;
        racer.velZ = 0;
    }

    /**
     * Reads the same cell as KartTable.cellAt but without its bounds check, so it only suits
     * positions on the map; 0x40 marks off road.
     */
    private static int cellFlags(Racer racer) {
        return FloorRenderer.mapData[(racer.posZ >> 15) * FloorRenderer.mapWidth + (racer.posX >> 15)];
    }

    @Test
    public void playerKartAnswersTheKeys() {
        Racer player = Game.player();
        // a jump key let go during the countdown does not jump at GO
        hold('1', 1);
        int start = player.heading;
        Game.toGo();
        Game.frames(3);
        // The kart gathers speed on its own at GO, with the heading it was lined up with.
        assertEquals(start, player.heading);
        assertTrue(player.speedMag > 0);

        int heading = player.heading;
        hold(Game.key(Canvas.LEFT), 1);
        // Headings are in 1024ths of a step of the 512-step circle, so they wrap at 512 * 1024 =
        // 0x80000 and the mask keeps the value in range; one frame of LEFT takes two turn rates
        // off, and RIGHT gives them back.
        assertEquals(heading - 2 * player.turnRate & 0x7ffff, player.heading);
        hold(Game.key(Canvas.RIGHT), 1);
        assertEquals(heading, player.heading);

        hold('1', 1);
        // Key 1 jumps, lifting the kart, and turns it by ten turn rates; key 3 turns it back by
        // the same amount.
        assertEquals(heading - 10 * player.turnRate & 0x7ffff, player.heading);
        assertTrue(player.height > 0);
        Game.frames(4);
        hold('3', 1);
        assertEquals(heading, player.heading);
        Game.frames(4);

        hold(Game.key(Canvas.UP), 1);
        // UP jumps straight, with no turn.
        assertTrue(player.height > 0);
        assertEquals(heading, player.heading);
        Game.frames(4);

        int speed = player.speedMag;
        hold(Game.key(Canvas.DOWN), 5);
        // Five frames of DOWN brake the kart.
        assertTrue(player.speedMag < speed);
    }

    @Test
    public void computerKartsDriveTheirLapsOnTheirOwn() {
        Game.toGo();
        KartTable race = Game.race();
        // The player gets no keys, so a finished count of 3 means the three computer karts have
        // all run their laps.
        for (int i = 0; i < 1500 && race.finishedCount < 3; i++) {
            Game.frames(1);
        }
        for (int i = 0; i < 4; i++) {
            if (i != KartTable.playerIndex) {
                assertEquals(race.lapCount, KartTable.racers[i].laps);
            }
        }
    }

    @Test
    public void kartsThatTouchBumpApart() {
        Game.toGo();
        Racer a = KartTable.racers[0];
        Racer b = KartTable.racers[2];
        // Kart 2 is put 2 units off kart 0 on both axes, facing the same way; one update has to
        // push them apart, to a squared distance above 2 * 3500 * 3500, about 4950 fixed-point
        // apart, worked out in long.
        moveTo(b, a.posX + 2048, a.posZ + 2048);
        b.heading = a.heading;
        Game.race().update();
        long dx = b.posX - a.posX;
        long dz = b.posZ - a.posZ;
        assertTrue(dx * dx + dz * dz > 2L * 3500 * 3500);
    }

    @Test
    public void aKartOffTheRoadFallsAndIsPutBack() {
        Game.toGo();
        KartTable race = Game.race();
        Racer player = Game.player();
        // Cell (32, 32) is off the road, as the next line checks.
        moveTo(player, 32 << 15, 32 << 15);
        assertTrue((cellFlags(player) & 0x40) != 0);
        race.update();
        assertTrue(player.falling);
        assertTrue(player.height < 0);
        // One tick starts the fall: the kart sinks, and its fall animation, actor 6 + slot, is in
        // state 9.
        assertEquals(9, race.actors[6 + KartTable.playerIndex].state);

        for (int i = 0; i < 200 && player.falling; i++) {
            race.update();
        }
        assertFalse(player.falling);
        // After the fall the kart stands at its segment's waypoint to within the same 4-unit
        // block, on road.
        assertEquals(GameCanvas.track.waypointX(player.trackIndex) >> 12, player.posX >> 12);
        assertEquals(GameCanvas.track.waypointZ(player.trackIndex) >> 12, player.posZ >> 12);
        assertEquals(0, cellFlags(player) & 0x40);
        // Forty more ticks bring the kart back to its base height without a second fall.
        for (int i = 0; i < 40; i++) {
            race.update();
        }
        assertEquals(player.baseHeight, player.height);
        assertFalse(player.falling);
    }

    @Test
    public void pickUpsFillTheMeterOrGiveAPowerUpThatIsUsedAndComesBack() {
        Game.toGo();
        KartTable race = Game.race();
        Racer player = Game.player();
        ChaseAi meter = race.actors[0];
        ChaseAi shot = race.actors[1];
        // reset gives pick-up i the kind i % 4 + 1, so actor 0 fills the meter and actor 1 is a
        // shot.
        assertEquals(1, meter.state);
        assertEquals(2, shot.state);

        Game.frames(1);
        int emptyMeter = Game.pixel(20, 8);
        moveTo(player, meter.targetX, meter.targetY);
        Game.frames(1);
        // Driving over the meter pick-up adds 4 to the spin meter and sends the pick-up to state
        // 0, where it waits.
        assertEquals(4, GameCanvas.spinMeter);
        assertEquals(0, meter.state);
        assertNotEquals(emptyMeter, Game.pixel(20, 8));

        // a left soft key let go before the pick-up does not fire it
        hold(Game.SOFT_LEFT, 1);
        int noPowerUp = Game.pixel(10, 22);
        moveTo(player, shot.targetX, shot.targetY);
        Game.frames(1);
        // The shot becomes the player's power-up 2, shown on the HUD.
        assertEquals(2, player.powerUpType);
        assertNotEquals(noPowerUp, Game.pixel(10, 22));

        // FIRE sends the shot along the track, and the first kart it reaches spins
        Racer other = KartTable.racers[(KartTable.playerIndex + 1) & 3];
        hold(Game.key(Canvas.FIRE), 1);
        assertEquals(0, player.powerUpType);
        // FIRE spends the power-up and sets the shot moving in state 7.
        assertEquals(7, shot.state);
        moveTo(other, shot.targetX, shot.targetY);
        // falling is cleared so that drive lets the kart take the hit; h is read before update can
        // move it to another segment.
        other.falling = false;
        int h = KartTable.headings[other.trackIndex];
        race.update();
        assertEquals(4, other.spinState);
        // it slides across the segment it was on, not along it
        int x = other.posX;
        int z = other.posZ;
        other.advanceSpin();
        // The step of the spin is at right angles to the segment's heading, so its dot product
        // with (sin h, cos h) is zero.
        assertEquals(0, (other.posX - x) * GameCanvas.sin(h) + (other.posZ - z) * GameCanvas.cos(h));
        assertNotEquals(x, other.posX);
        assertEquals(0, shot.state);

        // Within 200 ticks both pick-ups return as their first kinds, and the shot is back at its
        // resting place.
        for (int i = 0; i < 200; i++) {
            race.update();
        }
        assertEquals(1, meter.state);
        assertEquals(2, shot.state);
        assertEquals(shot.resumeX, shot.targetX);
    }

    @Test
    public void placesFollowProgressAndThePortraitsMoveIntoThatOrder() {
        Game.toGo();
        KartTable race = Game.race();
        Game.frames(60);
        for (int place = 0; place < 4; place++) {
            Racer racer = KartTable.racers[race.runningOrder[place]];
            // rank sorts by progress, so places run 0 to 3 in running order with progress never
            // rising.
            assertEquals(place, racer.place);
            if (place < 3) {
                assertTrue(racer.progress >= KartTable.racers[race.runningOrder[place + 1]].progress);
            }
        }
        // a new countdown holds the karts still while the portraits settle
        race.countdown = 40;
        Game.frames(30);
        for (int i = 0; i < 4; i++) {
            // With the karts held still, 30 frames let each portrait settle 32 pixels per place
            // down.
            assertEquals(32 * KartTable.racers[i].place, Game.canvas.slotOffsets[i]);
        }
    }

    @Test
    public void thePlayersLastLapEndsTheRaceAndTheScoreboardFollows() {
        // The player is put on its last segment, 10 units past waypoint 0; advanceSegment wraps
        // the index to 0 and counts the last lap.
        Game.crossFinishLine();
        KartTable race = Game.race();
        assertEquals(race.lapCount, Game.player().laps);
        assertEquals(1, race.finishedCount);
        assertEquals(KartTable.playerIndex, race.finishOrder[0]);
        // A finished kart's progress is near Integer.MAX_VALUE, so the player ranks first, and
        // raceState 1 leads to the scoreboard within 40 frames.
        assertEquals(KartTable.playerIndex, race.runningOrder[0]);
        assertEquals(1, race.raceState);
        for (int i = 0; i < 40 && GameCanvas.screen == 7; i++) {
            Game.frames(1);
        }
        assertEquals(8, GameCanvas.screen);
    }

    @Test
    public void onePassOfTheLoopOnTheDisplaysThreadIsOneFrame() throws Exception {
        int countdown = Game.race().countdown;
        CountDownLatch passed = new CountDownLatch(1);
        Display display = Display.getDisplay(Game.midlet);
        // The canvas run as a Runnable on the display's thread makes one pass, and the latch's
        // task comes after it.
        display.callSerially(Game.canvas);
        // comes after any paint that the pass left waiting
        display.callSerially(passed::countDown);
        assertTrue(passed.await(5, TimeUnit.SECONDS));
        // That single pass is one frame, taking one off the countdown.
        assertEquals(countdown - 1, Game.race().countdown);
    }

    @Test
    public void theLoopHoldsAPhonesPace() {
        long start = System.currentTimeMillis();
        // One call of run has to take at least 95 ms.
        Game.canvas.run();
        assertTrue(System.currentTimeMillis() - start >= 95);
    }
}
