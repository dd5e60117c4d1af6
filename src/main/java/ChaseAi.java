public class ChaseAi {

    int targetX;
    int targetY;
    int height;
    int waypointX;
    int waypointY;
    int timer;
    int resumeX;
    int resumeY;
    int pauseTimer;
    int velocityX;
    int velocityY;
    byte phase;
    int state = 0;
    int savedState;
    int animFrame = -1;
    byte waypointIndex;
    Racer target = null;

    ChaseAi() {}

    /**
     * Counts down the pause timer and restores the saved state once it expires.
     */
    void tickPause() {
        // Pre-decrement, so a timer set to 200 by pauseAi restores on the 200th call; only a count
        // that reaches exactly zero restores.
        if (--pauseTimer != 0) return;
        targetX = resumeX;
        targetY = resumeY;
        height = 0;
        state = savedState;
    }

    /**
     * Launched from the racer's position; travels along the track waypoints.
     */
    void startPatrol(Racer racer) {
        targetX = racer.posX;
        targetY = racer.posZ;
        height = 10;
        // Heading is scaled by 1024; dividing gives the angle that sin and cos take, and speed is
        // 25 times their result.
        int heading = racer.heading / 1024;
        velocityX = 25 * GameCanvas.sin(heading);
        velocityY = 25 * GameCanvas.cos(heading);
        target = racer;
        phase = 0;
        animFrame = 5;
        timer = 300;
        state = 7;
        racer.powerUpHandler = null;
        racer.powerUpType = 0;
        // Start at the waypoint after the racer's; a -1 in the route marks its end and wraps to
        // waypoint 0.
        waypointIndex = (byte)(racer.trackIndex + 1);
        if (KartTable.headings[waypointIndex] == -1) {
            waypointIndex = 0;
        }
        waypointX = GameCanvas.track.waypointX(waypointIndex);
        waypointY = GameCanvas.track.waypointZ(waypointIndex);
    }

    /**
     * Drops a trap on the ground at the racer's position.
     */
    void dropTrap(Racer racer) {
        targetX = racer.posX;
        targetY = racer.posZ;
        height = 0;
        animFrame = 4;
        target = racer;
        timer = 300;
        state = 6;
        racer.powerUpHandler = null;
        racer.powerUpType = 0;
    }

    void releaseTarget(Racer racer) {
        target = null;
        pauseAi();
        racer.powerUpHandler = null;
        racer.powerUpType = 0;
        racer.boostTicks = 50;
    }

    /**
     * Patrol update. Moves toward the next waypoint and spins the first other racer in range.
     */
    void advance() {
        // Phase alternates 0 and 1, so the frame alternates 5 and 6.
        ++phase;
        if (phase == 2) {
            phase = 0;
        }
        animFrame = 5 + phase;

        // Positions are scaled by 1024; dividing before squaring keeps the products in int range.
        int kartDx = waypointX - targetX;
        kartDx /= 1024;
        int kartDy = waypointY - targetY;
        kartDy /= 1024;
        // 5625 is 75 squared: a waypoint counts as reached within 75 units.
        if (kartDx * kartDx + kartDy * kartDy < 5625) {
            ++waypointIndex;
            if (KartTable.headings[waypointIndex] == -1) {
                waypointIndex = 0;
            }
            waypointX = GameCanvas.track.waypointX(waypointIndex);
            waypointY = GameCanvas.track.waypointZ(waypointIndex);
        }
        int heading = KartTable.angleOf(
                (waypointX - targetX) / 1024, (waypointY - targetY) / 1024);
        velocityX = 25 * GameCanvas.sin(heading);
        velocityY = 25 * GameCanvas.cos(heading);
        targetX += velocityX;
        targetY += velocityY;
        // Skips the launching racer; 1600 is 40 squared. Only the first racer in range spins, then
        // the AI pauses.
        for (int i = 0; i < 4; i++) {
            if (KartTable.racers[i] == target ) continue;
            int dx = targetX - KartTable.racers[i].posX;
            dx /= 1024;
            int dy = targetY -  KartTable.racers[i].posZ;
            dy /= 1024;
            if (dx * dx + dy * dy < 1600) {
                KartTable.racers[i].startSpin();
                pauseAi();
                return;
            }
        }

        if (--timer == 0) {
            pauseAi();
        }
    }

    /**
     * Trap update. Spins the first other racer within range.
     */
    void scanNearby() {
        for (int i = 0; i < 4; i++) {
            if (KartTable.racers[i] == target ) continue;
            int dx = targetX - KartTable.racers[i].posX;
            dx /= 1024;
            int dy = targetY -  KartTable.racers[i].posZ;
            dy /= 1024;
            // 625 is 25 squared, a tighter radius than the patrol's 40.
            if (dx * dx + dy * dy < 625) {
                KartTable.racers[i].startSpin();
                timer = 0;
                pauseAi();
                return;
            }
        }

        if (--timer == 0) {
            pauseAi();
        }
    }

    /**
     * For the player, adds 4 to the counter up to 44; when it reaches 44 it is reset
     * and all other karts spin.
     */
    void onPlayerHit(Racer racer) {
        pauseAi();

        // Only the player's hits count. Steps of 4 clamp at 44: from 42 the count goes to 46, is
        // cut to 44, resets to 0 and spins the other three.
        if (racer == KartTable.racers[KartTable.playerIndex]) {
            if (GameCanvas.spinMeter < 44) {
                GameCanvas.spinMeter += 4;
            }
            if (GameCanvas.spinMeter > 44) {
                GameCanvas.spinMeter = 44;
            }
            if (GameCanvas.spinMeter == 44) {
                GameCanvas.spinMeter = 0;
                for (int i = 0; i < 4; i++) {
                    if (KartTable.racers[i] == racer) continue;
                    KartTable.racers[i].startSpin();
                }
            }
        }
    }

    /**
     * Attaches to the racer with power-up type 2, unless it already holds a handler.
     */
    void attachTo(Racer racer) {
        // A racer holds one handler at a time; a second attach sends this one into its pause
        // instead.
        if (racer.powerUpHandler != null) {
            pauseAi();
        } else {
            state = 5;
            target = racer;
            racer.powerUpHandler = this;
            racer.powerUpType = 2;
            animFrame = -1;
        }
    }

    /**
     * Attaches to the racer with power-up type 3 and restarts the timer.
     */
    void attachWithTimer(Racer racer) {
        if (racer.powerUpHandler != null) {
            pauseAi();
        } else {
            state = 5;
            target = racer;
            racer.powerUpHandler = this;
            racer.powerUpType = 3;
            animFrame = -1;
            timer = 300;
        }
    }

    void attachSecondary(Racer racer) {
        if (racer.powerUpHandler != null) {
            pauseAi();
        } else {
            state = 5;
            target = racer;
            racer.powerUpHandler = this;
            racer.powerUpType = 4;
            animFrame = -1;
        }
    }

    /**
     * Steps the animation; after the third step it switches to state 5.
     */
    void stepAnimation() {
        ++phase;
        // Phase 1 and 2 show frames 8 and 9; at 3 the sprite hides and state 5 follows.
        if (phase != 3) {
            animFrame = 7 + phase;
        } else {
            animFrame = -1;
            state = 5;
        }
    }

    /**
     * Starts the state 9 animation at the racer's position.
     */
    void startDive(Racer racer) {
        phase = 0;
        animFrame = 7;
        state = 9;
        targetX = racer.posX;
        targetY = racer.posZ;
        height = 0;
    }

    void pauseAi() {
        // tickPause later restores savedState and the resume position after 200 ticks.
        state = 0;
        pauseTimer = 200;
    }

}
