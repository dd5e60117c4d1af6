import javax.microedition.lcdui.Graphics;

/**
 * The race: four karts, one for each character, on a track that TrackLoader loads, with six
 * pick-ups and the karts' fall animations. Positions are fixed point with 1024 per unit, angles
 * are in steps of the 512-step circle that GameCanvas.sin and cos take.
 */
public class KartTable {
    static Racer[] racers = new Racer[4];
    static int playerIndex;
    // heading of each track segment, ended by -1; set by TrackLoader.loadTrack
    static short[] headings;
    // squared length of each track segment in units
    static int[] segmentLengths;
    int[] checkpoints;
    // the waypoint the karts line up at, and the one whose passing counts a lap
    int trackStart;
    int trackEnd;
    // 0 to 5 the pick-ups, 6 + slot each racer's fall animation
    ChaseAi[] actors = new ChaseAi[10];
    // indexed by ChaseAi.animFrame: the four pick-ups, the dropped trap, two missile frames and
    // three splash frames
    PerspectiveSprite[] actorSprites;
    // laps in a race
    int lapCount = 3;
    // 0 while the player races, 1 once the player has finished
    int raceState;
    // 0 before GO, then 1
    int phase;
    int countdown;
    int slideX;
    int pauseTimer;
    int finishedCount;
    int[] finishOrder = new int[4];
    int[] runningOrder = new int[4];
    private int ticks;

    /**
     * Called by the menus every frame: a new championship starts with an empty meter.
     */
    void resetMeter(Graphics graphics) {
        GameCanvas.spinMeter = 0;
        GameCanvas.seed++;
    }

    /**
     * Loading, one part a frame for frames 0 to 9: the sprite for animation frame `frame` and,
     * in the first four, the kart of that character.
     */
    void loadSprites(Graphics graphics, int frame) {
        if (actorSprites == null) {
            actorSprites = new PerspectiveSprite[10];
        }
        actorSprites[frame] = new PerspectiveSprite();
        actorSprites[frame].loadSprite(graphics, "items.spr", frame * 16, 0, 16, 16, 0, 0);
        actorSprites[frame].setClip(0, 0, 128, 46);
        if (frame < 4) {
            racers[frame] = new Racer(graphics, this, frame);
        }
    }

    void setup(int player, int track, int level) {
        playerIndex = player;
        GameCanvas.track = new TrackLoader(this);
        GameCanvas.track.loadTrack(track);
        GameCanvas.track.loadTrackData(track);
    }

    /**
     * Lines the karts up behind the start, the player last, and lays the pick-ups out along the
     * track.
     */
    void reset() {
        TrackLoader track = GameCanvas.track;
        int h = headings[trackStart];
        for (int i = 0; i < 4; i++) {
            Racer racer = racers[i];
            int slot = (i - playerIndex + 3) & 3;
            int back = 24 + slot / 2 * 32;
            int side = (slot % 2) * 48 - 24;
            racer.posX = track.waypointX(trackStart) - back * GameCanvas.sin(h) + side * GameCanvas.cos(h);
            racer.posZ = track.waypointZ(trackStart) - back * GameCanvas.cos(h) - side * GameCanvas.sin(h);
            racer.heading = h * 1024;
            racer.facing = racer.heading;
            racer.trackIndex = trackStart;
            racer.laps = 0;
            racer.place = (byte)slot;
            runningOrder[slot] = i;
        }
        int segments = headings.length - 1;
        for (int i = 0; i < 10; i++) {
            actors[i] = new ChaseAi();
            if (i < 6) {
                int from = (i * segments / 6 + trackStart) % segments;
                int to = (from + 1) % segments;
                ChaseAi pickUp = actors[i];
                pickUp.resumeX = (track.waypointX(from) + track.waypointX(to)) / 2;
                pickUp.resumeY = (track.waypointZ(from) + track.waypointZ(to)) / 2;
                pickUp.targetX = pickUp.resumeX;
                pickUp.targetY = pickUp.resumeY;
                pickUp.savedState = i % 4 + 1;
                pickUp.state = pickUp.savedState;
                pickUp.animFrame = pickUp.state - 1;
            }
        }
        finishedCount = 0;
        raceState = 0;
        phase = 0;
        pauseTimer = 0;
    }

    void start() {
        countdown = 18;
    }

    /**
     * One tick of the race; nothing moves before GO.
     */
    void update() {
        if (countdown != 0) {
            return;
        }
        phase = 1;
        ticks++;
        for (int i = 0; i < 10; i++) {
            ChaseAi actor = actors[i];
            switch (actor.state) {
            case 0:
                actor.tickPause();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // a pick-up lying on the track shows its kind
                actor.animFrame = actor.state - 1;
                break;
            case 6:
                actor.scanNearby();
                break;
            case 7:
                actor.advance();
                break;
            case 9:
                if ((ticks & 3) == 0) {
                    actor.stepAnimation();
                }
                break;
            }
        }
        for (int i = 0; i < 4; i++) {
            drive(i);
        }
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (racers[i].isCollidingWith(racers[j]) != 0) {
                    racers[i].separateFrom(racers[j]);
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            collect(racers[i]);
            advanceSegment(i);
        }
        rank();
    }

    private void drive(int i) {
        Racer racer = racers[i];
        int cell = cellAt(racer.posX, racer.posZ);
        // status bit 7 marks rough ground, where karts reach half their top speed
        int limit = (cell & 0x80) != 0 ? racer.maxSpeed / 2 : racer.maxSpeed;
        if (racer.falling || (cell & 0x40) != 0 && racer.height == racer.baseHeight) {
            // off the road: it falls and is put back at the start of its segment
            racer.targetX = GameCanvas.track.waypointX(racer.trackIndex);
            racer.targetZ = GameCanvas.track.waypointZ(racer.trackIndex);
            racer.updateState();
        } else if (racer.spinState != 0) {
            racer.advanceSpin();
        } else if (i == playerIndex && racer.laps < lapCount) {
            racer.steer(GameCanvas.input, limit);
            racer.dispatchPowerUp();
        } else {
            racer.loadCheckpoint();
            racer.chooseSteer(limit);
            if (racer.powerUpHandler != null && GameCanvas.randomInRange(0, 64) == 0) {
                // a computer kart uses what it holds now and then, as FIRE would
                int input = GameCanvas.input;
                GameCanvas.input = 16;
                racer.dispatchPowerUp();
                GameCanvas.input = input;
            }
        }
    }

    private static int cellAt(int x, int z) {
        int column = x >> 15;
        int row = z >> 15;
        if (column < 0 || row < 0 || column >= FloorRenderer.mapWidth || row >= FloorRenderer.mapHeight) {
            // off the map is off the road
            return 0x40;
        }
        return FloorRenderer.mapData[row * FloorRenderer.mapWidth + column];
    }

    private void collect(Racer racer) {
        if (racer.falling) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            ChaseAi pickUp = actors[i];
            int dx = (pickUp.targetX - racer.posX) / 1024;
            int dz = (pickUp.targetY - racer.posZ) / 1024;
            if (dx * dx + dz * dz < 256) {
                switch (pickUp.state) {
                case 1:
                    pickUp.onPlayerHit(racer);
                    break;
                case 2:
                    pickUp.attachTo(racer);
                    break;
                case 3:
                    pickUp.attachWithTimer(racer);
                    break;
                case 4:
                    pickUp.attachSecondary(racer);
                    break;
                }
            }
        }
    }

    /**
     * Moves a kart on to the next segment once it is past the end of its own, counts its laps,
     * records its finish and keeps its progress.
     */
    private void advanceSegment(int i) {
        Racer racer = racers[i];
        int h = headings[racer.trackIndex];
        int dx = (racer.posX - GameCanvas.track.waypointX(racer.trackIndex)) / 1024;
        int dz = (racer.posZ - GameCanvas.track.waypointZ(racer.trackIndex)) / 1024;
        int along = dx * GameCanvas.sin(h) + dz * GameCanvas.cos(h) >> 10;
        if (along > 0 && along * along >= segmentLengths[racer.trackIndex]) {
            racer.trackIndex++;
            if (headings[racer.trackIndex] == -1) {
                racer.trackIndex = 0;
            }
            if (racer.trackIndex == trackEnd && racer.laps < lapCount) {
                racer.laps++;
                if (racer.laps == lapCount) {
                    finishOrder[finishedCount] = i;
                    racer.progress = Integer.MAX_VALUE - finishedCount;
                    finishedCount++;
                    if (i == playerIndex) {
                        raceState = 1;
                        pauseTimer = 30;
                    }
                }
            }
            along = 0;
        }
        if (racer.laps < lapCount) {
            int segments = headings.length - 1;
            int segment = (racer.trackIndex - trackEnd + segments) % segments;
            racer.progress = (racer.laps * segments + segment) * 8192 + along;
        }
    }

    /**
     * Sorts the karts into their running order: finished karts by their finish, the others by
     * progress.
     */
    private void rank() {
        for (int place = 0; place < 3; place++) {
            for (int next = place + 1; next < 4; next++) {
                if (racers[runningOrder[next]].progress > racers[runningOrder[place]].progress) {
                    int swap = runningOrder[place];
                    runningOrder[place] = runningOrder[next];
                    runningOrder[next] = swap;
                }
            }
        }
        for (int place = 0; place < 4; place++) {
            racers[runningOrder[place]].place = (byte)place;
        }
    }

    /**
     * Fills in each kart's depth from the camera and its sideways offset, by the transform that
     * GameCanvas.drawActor uses.
     */
    void draw() {
        int a = FloorRenderer.viewAngle;
        for (int i = 0; i < 4; i++) {
            Racer racer = racers[i];
            int x = racer.posX - FloorRenderer.camX;
            int y = racer.posZ - FloorRenderer.camY;
            racer.depth = x * GameCanvas.sin(a) + y * GameCanvas.cos(a) >> 10;
            racer.sideOffset = x * GameCanvas.cos(a) - y * GameCanvas.sin(a) >> 10;
        }
    }

    /**
     * The angle whose GameCanvas.sin and cos point along (dx, dz).
     */
    static int angleOf(int dx, int dz) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 512; a++) {
            long dot = (long)dx * GameCanvas.sin(a) + (long)dz * GameCanvas.cos(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    static int sqrt(int value) {
        int root = 0;
        for (int bit = 1 << 15; bit != 0; bit >>= 1) {
            int trial = root | bit;
            if ((long)trial * trial <= value) {
                root = trial;
            }
        }
        return root;
    }
}
