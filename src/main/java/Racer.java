/*
 * Simulates one kart: steering, hopping, throttle and grip physics, collision separation, AI
 * steering toward a waypoint, dive recovery, spin-outs and power-up dispatch. Input bits go into
 * steer, or chooseSteer builds them from targetAngle for the AI. Steer always ends in integrate,
 * which applies steerTorque along facing and updates posX, posZ and speedMag. Positions,
 * velocities and heading are fixed point at 1024 per unit, and heading/1024 is an angle on the
 * 512-step circle used by KartTable.headings. loadCheckpoint must run before targetAngle has a
 * real target.
 */
import javax.microedition.lcdui.Graphics;

public class Racer {
    
    private KartTable world;
    int slot;
    static final int[] rankBonus = { 1, 1, 2, 3, 3, 3, 3, 3, 3, 3 };
    boolean falling;
    /**
     * One row per car index, with columns maxSpeed, turnRate, enginePower and tireGrip. The
     * constructor indexes this by carIndex, so only 0-3 are valid.
     */
    private static final int[][] carSpecs = {
           { 17000, 9216, 80, 4700 },
           { 16000, 8806, 80, 4900 },
           { 28000, 9624, 80, 4600 },
           { 17500, 8806, 80, 4650 },
    };
    public int depth;
    public int sideOffset;
    public int progress;
    public OffsetSprite[] sprites = new OffsetSprite[3];
    long prevX;
    long prevZ;
    byte laps;
    byte place;
    /**
     * Nonzero while spinning; isCollidingWith ignores any kart in this state.
     */
    int spinState;
    int spinCounter;
    int targetX;
    int targetZ;
    byte lastSteer;
    int powerUpType;
    ChaseAi powerUpHandler;
    int boostTicks;
    public int maxSpeed;
    public int enginePower;
    /**
     * Fixed-point angle: heading/1024 is an index from 0 to 511, kept in range by masking with
     * 0x7ffff.
     */
    public int heading;
    public int turnRate;
    public int spinAngle;
    public int spinTimer;
    public int spinDirection;
    public int facing;
    public int driftOffset;
    /**
     * Throttle level. Below 250 it rises by 2 or 5 per tick, so it peaks at 254, and coasting
     * resets it to 0. speedLimit turns it into a target speed.
     */
    public int speed;
    /**
     * Largest amount of lateral velocity that integrate removes in one tick.
     */
    public int speedCap;
    public int tireGrip;
    public int speedMag;
    public int gravity;
    public int baseHeight;
    int trackIndex;
    /**
     * Drive force for this tick, applied along facing by integrate; negative values push against
     * the facing direction.
     */
    private int steerTorque;
    public int velX;
    public int velZ;
    public int verticalSpeed;
    public int posX;
    public int posZ;
    public int height;
    private int waypointX;
    private int waypointZ;

    static final int[] spriteSize = { 24 };
    static final int[] spriteColumns = { 0, 1, 0 };
    static final int[] spriteFlips = { 0, 0, 8192 };

    /**
     * Converts a fixed-point value to whole units clamped to 0-255. For example, 300000 gives 292,
     * clamped to 255, and -3000 gives -2, clamped to 0.
     */
    int clampToByte(int value) {
        int units = value / 1024;
        if (units > 255) {
            units = 255;
        }
        if (units < 0) {
            units = 0;
        }
        return units;
    }

    /**
     * A grip-based push that shrinks as weight grows: tireGrip 4700 with weight 30 gives 4700 / 21
     * = 223.
     */
    int attenuate(int weight) {
        return tireGrip / (2 * weight / 3 + 1);
    }

    /**
     * Maps a throttle level to a speed. enginePower is divided first, so 80 and level 250 give
     * 80/15 = 5, then 5 * 250 * 1024 / 255 = 5019.
     */
    int speedLimit(int level) {
        return enginePower / 15 * level * 1024 / 255;
    }


    /**
     * Loads three 24x24 frames from the car's row (y = carIndex * 24) of racers.spr, at columns
     * from spriteColumns; the third gets its flag from spriteFlips. Clips match the 128x46 floor
     * area.
     */
    public Racer(Graphics graphics, KartTable kartTable, int carIndex) {
        world = kartTable;
        slot = carIndex;
        maxSpeed = carSpecs[carIndex][0];
        turnRate = carSpecs[carIndex][1];
        enginePower = carSpecs[carIndex][2];
        tireGrip = carSpecs[carIndex][3];
        for (int spriteIndex = 0; spriteIndex < 3; spriteIndex++) {
            sprites[spriteIndex] = new OffsetSprite();
            sprites[spriteIndex].loadSprite(graphics, "racers.spr", spriteColumns[spriteIndex] * spriteSize[0],
                                            carIndex * 24, spriteSize[0], spriteSize[0], 36, spriteFlips[spriteIndex]);
            sprites[spriteIndex].setClip(0, 0, 128, 46);
        }
        speedCap = 2048;
    }
    

    /**
     * Returns 1 when neither kart is spinning and the squared distance is at most 150994944 =
     * 12288 squared, i.e. 12 units. The long math keeps the squares from overflowing.
     */
    int isCollidingWith(Racer other) {
        if (spinState == 0 && other.spinState == 0) {
            long dx = posX - other.posX;
            long dz = posZ - other.posZ;
            if (dx * dx + dz * dz > 150994944L) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Moves each kart out by half the gap, so the gap doubles: dx = 2048 moves this +1024 and
     * other -1024, leaving 4096. A kart that is not boosting loses an eighth of its velocity.
     */
    void separateFrom(Racer other) {
        int dx = posX - other.posX;
        int dz = posZ - other.posZ;
        posX += dx / 2;
        other.posX -= dx / 2;
        posZ += dz / 2;
        other.posZ -= dz / 2;
        if (boostTicks == 0) {
            velX *= 7;
            velX /= 8;
            velZ *= 7;
            velZ /= 8;
        }
        if (other.boostTicks == 0) {
            other.velX *= 7;
            other.velX /= 8;
            other.velZ *= 7;
            other.velZ /= 8;
        }
    }


    /**
     * Input bits: 1 lowers heading, 2 raises it, 4 hops, 8 throttles, and 4 with 1 or 2 hops with
     * a tenfold turn. slowLimit is the speedMag below which coasting still pushes with attenuate.
     * Input is read only within 810 of baseHeight, so an airborne kart keeps its last steerTorque.
     */
    void steer(int input, int slowLimit) {
        // Gravity of -4181 per tick applies at or above baseHeight. Falling below it snaps to
        // baseHeight and reverses 3/8 of the vertical speed as a bounce.
        if (height >= baseHeight) {
            gravity = -4181;
            verticalSpeed += gravity;
            height += verticalSpeed;
            if (height < baseHeight) {
                height = baseHeight;
                verticalSpeed = -(3 * verticalSpeed / 8);
            }
        } else {
            height = baseHeight;
        }
        if (height <= baseHeight + 810) {
            if ((input & 5) == 5) {
                verticalSpeed = 7168;
                heading -= turnRate * 10;
                // Clearing the shared input makes the hop-turn fire once per press rather than
                // every tick.
                GameCanvas.input = 0;
            } else if ((input & 6) == 6) {
                verticalSpeed = 7168;
                heading += turnRate * 10;
                GameCanvas.input = 0;
            } else if ((input & 4) == 4) {
                verticalSpeed = 7168;
            } else if ((input & 1) == 1) {
                if (driftOffset > 0) {
                    driftOffset = 0;
                }
                driftOffset--;
                if (speed < 250) {
                    speed += 2;
                }
                heading -= turnRate;
                if (speedMag < 5120) {
                    // Below 5 units of speed a turn gives a gentle attenuated push. Otherwise
                    // torque is -speedLimit(speed), or 0 when that limit already exceeds speedMag.
                    steerTorque = attenuate(clampToByte(speedMag)) / 2;
                } else {
                    steerTorque = -speedLimit(speed);
                    if (speedLimit(speed) > speedMag) {
                        steerTorque = 0;
                    }
                }
            } else if ((input & 2) == 2) {
                if (speed < 250) {
                    speed += 2;
                }
                if (driftOffset < 0) {
                    driftOffset = 0;
                }
                driftOffset++;
                heading += turnRate;
                if (speedMag < 5120) {
                    steerTorque = attenuate(clampToByte(speedMag)) / 2;
                } else {
                    steerTorque = -speedLimit(speed);
                    if (speedLimit(speed) > speedMag) {
                        steerTorque = 0;
                    }
                }
            } else if ((input & 8) == 8) {
                // Clearing the local input keeps the bit-8 check below from throttling twice in
                // one tick.
                input = 0;
                if (speed < 250) {
                    speed += 5;
                }
                steerTorque = -speedLimit(speed);
                if (speedLimit(speed) > speedMag) {
                    steerTorque = 0;
                }
            } else {
                if (driftOffset < 0) {
                    driftOffset++;
                }
                if (driftOffset > 0) {
                    driftOffset--;
                }
                // Coasting resets throttle and eases driftOffset back toward 0 by one step per
                // tick.
                speed = 0;
                if (speedMag < slowLimit) {
                    steerTorque = attenuate(clampToByte(speedMag));
                } else {
                    steerTorque = 0;
                }
            }
            // Handles bit 8 combined with a turn bit, as chooseSteer sends; the throttle torque
            // here overwrites the turning torque.
            if ((input & 8) == 8) {
                if (speed < 250) {
                    speed += 5;
                }
                steerTorque = -speedLimit(speed);
                if (speedLimit(speed) > speedMag) {
                    steerTorque = 0;
                }
            }
            heading &= 0x7ffff;
            // Wraps the difference to -256..256. If heading strays more than 126 from the segment
            // heading, it is pinned 126 away. For example, track heading 100 with heading index
            // 300 gives -200, so heading becomes 226 * 1024.
            int headingError = KartTable.headings[trackIndex] - heading / 1024;
            if (headingError > 256) {
                headingError -= 512;
            }
            if (headingError < -256) {
                headingError += 512;
            }
            if (headingError < -126 || headingError > 126) { // too far from the waypoint heading
                if (headingError < -126) {
                    heading = (KartTable.headings[trackIndex] + 126 & 0x1ff) * 1024;
                } else {
                    heading = (KartTable.headings[trackIndex] - 126 & 0x1ff) * 1024;
                }
            }
        }
        // Boost triples torque, or uses 3 times the clamped speed when torque is 0, and counts
        // down once per steer call.
        if (boostTicks != 0) {
            steerTorque *= 3;
            if (steerTorque == 0) {
                steerTorque = 3 * clampToByte(speedMag);
            }
            boostTicks--;
        }
        integrate();
    }

    /**
     * Removes at most cap of lateral velocity per tick, so sideways speed above the cap survives
     * as a slide: sideways 3000 with cap 2048 leaves 952. Boost raises the cap to 1024000 and
     * drops negative torque, so boosting removes nearly all sideways motion and cannot brake.
     */
    public void integrate() {
        int cap = speedCap;
        facing = heading;
        if (boostTicks != 0) {
            if (steerTorque < 0) {
                steerTorque = 0;
            }
            cap = 1024000; // 1024 * 1000
        }
        int angleIndex = facing / 1024;
        velX += GameCanvas.sin(angleIndex) * steerTorque >> 10;
        velZ += GameCanvas.cos(angleIndex) * steerTorque >> 10;
        // sideways component of the velocity, limited by the cap
        int sideways = velX * GameCanvas.cos(angleIndex) - velZ * GameCanvas.sin(angleIndex) >> 10;
        if (sideways > cap) {
            sideways = cap;
        }
        if (sideways < -cap) {
            sideways = -cap;
        }
        // remove that sideways part from the velocity
        int dx = sideways * GameCanvas.cos(angleIndex) >> 10;
        int dz = -(sideways * GameCanvas.sin(angleIndex)) >> 10;
        velX -= dx;
        velZ -= dz;
        // integrate position
        posX += velX;
        posZ += velZ;
        speedMag = KartTable.sqrt(velX * velX + velZ * velZ);
    }

    /**
     * AI driver: turns toward targetAngle when more than turnRate/2048 units off (4 for turnRate
     * 9216), adding throttle bit 8 above speed 3072. Inside that dead zone, or off baseHeight, it
     * sends 0, which coasts.
     */
    void chooseSteer(int limit) {
        int steer = 0;
        if (height == baseHeight) {
            int diff = (targetAngle() - heading) / 1024;
            if (diff > 255) {
                diff -= 512;
            }
            if (diff < -255) {
                diff += 512;
            }
            if (diff < -turnRate / 2048) {
                steer = 1;
                if (speedMag > 3072) {
                    steer |= 8;
                }
            } else if (diff > turnRate / 2048) {
                steer = 2;
                if (speedMag > 3072) {
                    steer |= 8;
                }
            }
        }
        steer(steer, limit);
    }

    /**
     * Runs one dive or recovery step per call. Under height 16000 the kart climbs 1800 per call
     * with heading realigned to the track. Once high enough, each axis moves 4096 toward
     * targetX/targetZ while more than 2048 off, and facing turns 2048 per call toward heading. A
     * call that changes neither height nor position ends recovery, zeroing motion and spin and
     * clearing falling.
     */
    void updateState() {
        // The dive starts once per fall; falling guards against restarting it until recovery
        // completes.
        if (world.raceState >= 0 && world.raceState < 3 && !falling && world.actors[6 + slot].state != 9) {
            world.actors[6 + slot].startDive(this);
            height -= 18000;
            falling = true;
        }
        int adjusted = 0;
        driftOffset = 0;
        boostTicks = 0;
        if (height < 16000) {
            adjusted = 1;
            height += 1800;
            verticalSpeed = 0;
            heading = 1024 * KartTable.headings[trackIndex];
        } else {
            if (posX > targetX + 2048) {
                posX -= 4096;
                adjusted = 1;
            } else if (posX < targetX - 2048) {
                posX += 4096;
                adjusted = 1;
            }
            if (posZ > targetZ + 2048) {
                posZ -= 4096;
                adjusted = 1;
            } else if (posZ < targetZ - 2048) {
                posZ += 4096;
                adjusted = 1;
            }
        }
        int dir = (heading - facing) / 1024;
        if (dir > 255) {
            dir -= 512;
        }
        if (dir < -255) {
            dir += 512;
        }
        if (dir > 0) {
            facing += 2048;
        }
        if (dir < 0) {
            facing -= 2048;
        }
        facing &= 0x7ffff;
        if (adjusted == 0) {
            speedMag = 0;
            velX = 0;
            velZ = 0;
            steerTorque = 0;
            speed = 0;
            spinState = 0;
            falling = false;
        }
    }

    /**
     * Takes the x, z pair for trackIndex from the checkpoints, which TrackLoader stores scaled by
     * 1024, with -1 for the terminator.
     */
    public void loadCheckpoint() {
        waypointX = world.checkpoints[trackIndex * 2 + 0];
        waypointZ = world.checkpoints[trackIndex * 2 + 1];
    }

    /**
     * Angle toward the waypoint in whole units, times 1024 to match heading's fixed point.
     */
    int targetAngle() {
        return 1024 * KartTable.angleOf((waypointX - posX) / 1024, (waypointZ - posZ) / 1024);
    }

    /**
     * Ignored while already spinning. Otherwise it stops the kart and aims spinDirection a quarter
     * circle (128 of 512) from the track heading, which advanceSpin slides along.
     */
    public void startSpin() {
        if (spinState != 0) {
            return;
        }
        spinTimer = 30; // spin will last 30 ticks
        spinState = 4;
        speedMag = 0;
        velX = 0;
        velZ = 0;
        spinAngle = heading / 1024;
        spinDirection = 128 + KartTable.headings[trackIndex] & 0x1ff;
    }

    /**
     * Turns the sprite angle 64 per tick, a full turn every 8 ticks, and slides 3 * sin/cos of
     * spinDirection. spinState clears when spinTimer hits 0, after 30 calls from startSpin.
     */
    public void advanceSpin() {
        spinAngle += 64;
        spinAngle &= 0x1ff;
        posX += GameCanvas.sin(spinDirection) * 3;
        posZ += GameCanvas.cos(spinDirection) * 3;
        spinTimer--;
        if (spinTimer == 0) {
            spinState = 0;
        }
    }

    /**
     * Fires on input bit 0x10 when a handler is set; types 2, 3 and 4 each call a different
     * ChaseAi method, and any other type does nothing.
     */
    void dispatchPowerUp() {
        if (powerUpHandler == null) {
            return;
        }
        if ((GameCanvas.input & 0x10) != 16) {
            return;
        }
        switch (powerUpType) {
        case 2:
            powerUpHandler.startPatrol(this);
            break;

        case 3:
            powerUpHandler.dropTrap(this);
            break;

        case 4:
            powerUpHandler.releaseTarget(this);
            break;
        }
    }
}
