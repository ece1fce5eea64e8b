/*
 * Simulates a player car frame by frame: updateFrame aims at the sensor's target, picks one update
 * routine from the state2 flags (quick turn, crash, jump start, pit stop, wheel swap, dash, boost
 * or normal driving), moves the car along its heading, fires the selected weapon slot and drains
 * or refills energy. Animation is a table of 40 frame segments; the routines choose a segment and
 * a frame step, updatePosition advances state2.accel as a 16.16 fixed-point frame, and handleEvent
 * draws every model at that frame. Terrain and entity contacts add side bits to age, which
 * resetFlags clears and the routines read, the 2 bit meaning on the ground. loadTrack must run
 * before any update, because it fills the weapon slots, models, sounds and segment table, and
 * derives the handling values from the part stats.
 */
package app.battle;

import com.jblend.graphics.j3d.ActionTable;
import com.jblend.graphics.j3d.Figure;
import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Util3D;
import com.jblend.graphics.j3d.Vector3D;
import app.render.AssetLoader;
import app.render.GameContext;
import app.render.MathUtil;
import app.render.Renderer3D;
import app.render.SoundSlot;

/**
 * Player-controlled vehicle: movement, animation segments, weapon slots,
 * energy handling and rendering of its body and wheel models.
 */
public class RaceCar extends Entity {

    /** Largest aim deviation from straight ahead while a target is locked. */
    public static final int MAX_AIM_ANGLE = Renderer3D.degreesToAngle(20);

    // --- Input / control ---
    /** Bitmask of the pressed keys. */
    int inputMask;
    /** Animation, motion and energy state. */
    RenderState state2;
    /** Target query used for aiming and hit checks. */
    HitSweep sensor;

    // --- Configuration ---
    /** When set, the yaw does not follow the locked target. */
    boolean crossed;
    /** Set while the terrain blocks the line to the locked target. */
    boolean cornerHit;
    /** Flags returned by the last terrain collision. */
    int collisionMask;
    /**
     * Angle limit passed twice to sensor.sweep each frame; the constructor sets it from 30
     * degrees.
     */
    int speedCap;

    /** Position the car is restored to on a blocked move. */
    Vector3D savedPos;
    /** Position used for the terrain collision test. */
    Vector3D prevPos;

    // --- Models ---
    Figure[] bodyModels;
    /**
     * Wheel models, drawn one at a time and indexed by state2.frameIndex, which updateGear keeps
     * within 0 to 2.
     */
    Figure[] wheelModels;
    /**
     * Used with body models 0 to 4 in handleEvent.
     */
    Texture[] textures;       // Body textures
    /**
     * Used with body models 5 and 6 and the wheel model in handleEvent.
     */
    Texture[] altTextures;    // Wheel and detail textures

    // --- Handling ---
    int surfaceType;
    /** Set to fire the selected weapon during the next update. */
    protected boolean collisionPending;
    /** Enables hit polling on the sensor. */
    protected boolean resetPending;
    /**
     * Largest yaw change per frame, from manual steering or target tracking, and the largest aim
     * step in handleObstacle; half of it is the aim return step.
     */
    int lateralLimit;
    /**
     * Forward and sideways ramp step and speed cap for normal driving and jump start; backward
     * driving uses their halves.
     */
    int grip, turnRate;
    /**
     * Ramp step while boosting, a fifth of topSpeed.
     */
    int brakeStep;
    /**
     * Boost speed cap, quick-turn threshold, pit-stop launch speed and the length given to weapon
     * slot 2.
     */
    int topSpeed;
    /**
     * Velocity gain per frame during the dash, a fifth of reverseLimit.
     */
    int accelRate;
    /**
     * Speed cap during the dash, 1.8 times topSpeed.
     */
    int reverseLimit;
    /**
     * Added to vertical velocity on each boost frame while state2.visible is set.
     */
    int jumpStep;
    /**
     * Upper clamp on vertical velocity; half of it is the take-off speed at the end of a jump
     * start.
     */
    int maxVertical;
    /**
     * Backward ramp step and cap for normal driving and jump start, passed negated.
     */
    int halfGrip, halfTurnRate;

    /** Deceleration per frame when no direction is held. */
    int turnStep;

    // --- Energy ---
    /** Energy drain per frame while boosting. */
    int brakeDecel;
    /** Energy drain per frame during a quick turn. */
    int handbrakeDecel;
    /** Energy recovery per frame otherwise. */
    int coastDecel;
    /**
     * Energy ceiling for state2.endFrame; reaching it clears state2.paused.
     */
    int maxEnergy;
    int maxBoost;
    int trackLength;

    // --- Action table ---
    ActionTable actionTable;

    /** Animation segments, one per state. */
    ShotData[] segments;

    /**
     * Three weapon slots indexed by state2.mode; the pit stop always fires slot 2. They stay null
     * until loadTrack fills them.
     */
    ActorSlot[] carSlots;           // Weapon slots

    int frameCounter;

    // --- Sound ---
    protected SoundSlot crashSound;
    /**
     * Played once, when boosting begins in tryStartSkid.
     */
    protected SoundSlot driftSound;

    /**
     * Reads 40 segment rows of six values: start frame, end frame, frame step,
     * looping flag and two sound frame offsets.
     */
    protected final void loadSegments(int[] data) {
        // Each row is six ints starting at i * 6. A zero sound offset leaves the sound frame equal
        // to the start frame, which playSegmentSound treats as no sound.
        for (int i = 0; i < 40; i++) {
            // Existing ShotData objects are reused, so loading again overwrites the rows in place.
            if (segments[i] == null) {
                segments[i] = new ShotData();
            }
            segments[i].shotType = data[i * 6];
            segments[i].shotPower = data[i * 6 + 1];
            segments[i].shotCount = data[i * 6 + 2];
            segments[i].fired = data[i * 6 + 3] > 0;
            // Sound frames are stored as absolute frames: row 2 starts at 17 with offsets 20 and
            // 44, which gives frames 37 and 61.
            segments[i].angles[0] = segments[i].shotType + data[i * 6 + 4];
            segments[i].angles[1] = segments[i].shotType + data[i * 6 + 5];
        }
    }

    protected final void initTrackData() {
        // Entries left unset stay zero, so only rows 2, 4, 6 and 8 loop and carry sound offsets;
        // every other row holds at its end.
        int[] trackData = new int[40 * 6];
        trackData[0 * 6 + 0] =  1; trackData[0 * 6 + 1] =  2; trackData[0 * 6 + 2] =  1;
        trackData[1 * 6 + 0] =  2; trackData[1 * 6 + 1] =  17; trackData[1 * 6 + 2] =  4;
        trackData[2 * 6 + 0] =  17; trackData[2 * 6 + 1] =  67; trackData[2 * 6 + 2] =  4; trackData[2 * 6 + 3] =  1; trackData[2 * 6 + 4] =  20; trackData[2 * 6 + 5] =  44;
        trackData[3 * 6 + 0] =  68; trackData[3 * 6 + 1] =  84; trackData[3 * 6 + 2] =  4;
        trackData[4 * 6 + 0] =  84; trackData[4 * 6 + 1] =  134; trackData[4 * 6 + 2] =  4; trackData[4 * 6 + 3] =  1; trackData[4 * 6 + 4] =  20; trackData[4 * 6 + 5] =  44;
        trackData[5 * 6 + 0] =  135; trackData[5 * 6 + 1] =  151; trackData[5 * 6 + 2] =  4;
        trackData[6 * 6 + 0] =  151; trackData[6 * 6 + 1] =  201; trackData[6 * 6 + 2] =  4; trackData[6 * 6 + 3] =  1; trackData[6 * 6 + 4] =  20; trackData[6 * 6 + 5] =  44;
        trackData[7 * 6 + 0] =  202; trackData[7 * 6 + 1] =  218; trackData[7 * 6 + 2] =  4;
        trackData[8 * 6 + 0] =  218; trackData[8 * 6 + 1] =  278; trackData[8 * 6 + 2] =  4; trackData[8 * 6 + 3] =  1; trackData[8 * 6 + 4] =  8; trackData[8 * 6 + 5] =  36;
        trackData[9 * 6 + 0] =  279; trackData[9 * 6 + 1] =  280; trackData[9 * 6 + 2] =  1;
        trackData[10 * 6 + 0] =  280; trackData[10 * 6 + 1] =  329; trackData[10 * 6 + 2] =  6;
        trackData[11 * 6 + 0] =  330; trackData[11 * 6 + 1] =  331; trackData[11 * 6 + 2] =  1;
        trackData[12 * 6 + 0] =  331; trackData[12 * 6 + 1] =  380; trackData[12 * 6 + 2] =  6;
        trackData[13 * 6 + 0] =  381; trackData[13 * 6 + 1] =  382; trackData[13 * 6 + 2] =  1;
        trackData[14 * 6 + 0] =  382; trackData[14 * 6 + 1] =  431; trackData[14 * 6 + 2] =  6;
        trackData[15 * 6 + 0] =  432; trackData[15 * 6 + 1] =  433; trackData[15 * 6 + 2] =  1;
        trackData[16 * 6 + 0] =  433; trackData[16 * 6 + 1] =  482; trackData[16 * 6 + 2] =  6;
        trackData[17 * 6 + 0] =  483; trackData[17 * 6 + 1] =  484; trackData[17 * 6 + 2] =  1;
        trackData[18 * 6 + 0] =  484; trackData[18 * 6 + 1] =  485; trackData[18 * 6 + 2] =  1;
        trackData[19 * 6 + 0] =  485; trackData[19 * 6 + 1] =  507; trackData[19 * 6 + 2] =  4;
        trackData[20 * 6 + 0] =  511; trackData[20 * 6 + 1] =  512; trackData[20 * 6 + 2] =  1;
        trackData[21 * 6 + 0] =  521; trackData[21 * 6 + 1] =  522; trackData[21 * 6 + 2] =  1;
        trackData[22 * 6 + 0] =  541; trackData[22 * 6 + 1] =  559; trackData[22 * 6 + 2] =  4;
        trackData[23 * 6 + 0] =  579; trackData[23 * 6 + 1] =  599; trackData[23 * 6 + 2] =  4;
        trackData[24 * 6 + 0] =  599; trackData[24 * 6 + 1] =  619; trackData[24 * 6 + 2] =  4;
        trackData[25 * 6 + 0] =  619; trackData[25 * 6 + 1] =  639; trackData[25 * 6 + 2] =  4;
        trackData[26 * 6 + 0] =  643; trackData[26 * 6 + 1] =  659; trackData[26 * 6 + 2] =  4;
        trackData[27 * 6 + 0] =  659; trackData[27 * 6 + 1] =  679; trackData[27 * 6 + 2] =  4;
        trackData[28 * 6 + 0] =  679; trackData[28 * 6 + 1] =  699; trackData[28 * 6 + 2] =  4;
        trackData[29 * 6 + 0] =  699; trackData[29 * 6 + 1] =  719; trackData[29 * 6 + 2] =  4;
        trackData[30 * 6 + 0] =  719; trackData[30 * 6 + 1] =  739; trackData[30 * 6 + 2] =  4;
        trackData[31 * 6 + 0] =  740; trackData[31 * 6 + 1] =  772; trackData[31 * 6 + 2] =  4;
        trackData[32 * 6 + 0] =  773; trackData[32 * 6 + 1] =  805; trackData[32 * 6 + 2] =  4;
        trackData[33 * 6 + 0] =  806; trackData[33 * 6 + 1] =  846; trackData[33 * 6 + 2] =  4;
        trackData[34 * 6 + 0] =  845; trackData[34 * 6 + 1] =  846; trackData[34 * 6 + 2] =  1;
        trackData[35 * 6 + 0] =  846; trackData[35 * 6 + 1] =  894; trackData[35 * 6 + 2] =  4;
        trackData[36 * 6 + 0] =  894; trackData[36 * 6 + 1] =  915; trackData[36 * 6 + 2] =  1;
        trackData[37 * 6 + 0] =  914; trackData[37 * 6 + 1] =  915; trackData[37 * 6 + 2] =  1;
        trackData[38 * 6 + 0] =  915; trackData[38 * 6 + 1] =  965; trackData[38 * 6 + 2] =  4;
        trackData[39 * 6 + 0] =  966; trackData[39 * 6 + 1] =  967; trackData[39 * 6 + 2] =  1;
        // This must come before any changeState call, because changeState and the other segment
        // helpers index these rows.
        loadSegments(trackData);
        heightOffset = 200;
        // handleEvent passes ammo negated to buildTransform when it draws the car.
        ammo = 600;
        interval = 1200;

        // localBounds: (0,0,0) - (500,600,500)
        localBounds.normal.x = 0;
        localBounds.normal.y = 0;
        localBounds.normal.z = 0;
        // The extent is the size used by the terrain and entity collision tests; its y minus 10
        // sets the height of the slot 2 hit box.
        localBounds.extent.x = 500;
        localBounds.extent.y = 600;
        localBounds.extent.z = 500;

        // worldBounds: (0,0,0) - (200,300,200)
        worldBounds.normal.x = 0;
        worldBounds.normal.y = 0;
        worldBounds.normal.z = 0;
        worldBounds.extent.x = 200;
        worldBounds.extent.y = 300;
        worldBounds.extent.z = 200;
    }

    /**
     * Switches to the given segment if it is not the current one and sets the frame step.
     * Returns true if the segment actually changed.
     */
    protected final boolean changeState(int nextState) {
        // frameLength holds the current segment index, not a length.
        boolean changed = (state2.frameLength != nextState);
        if (changed) {
            enterSegment(nextState);
        }

        // The step is set even when the segment stays the same, so a rate set earlier by
        // scaleSpeed gives way to the table step. Example: segment 2 gives a step of 4 frames,
        // stored as 4 * 0x10000.
        state2.maxSpeed = segments[state2.frameLength].shotCount * 0x10000;
        return changed;
    }

    /** Sets the segment and rewinds the frame to its start. */
    protected final void enterSegment(int nextState) {
        state2.frameLength = nextState;
        // accel is the frame position in 16.16 fixed point; segment 19, for example, starts it at
        // 485 * 0x10000.
        state2.accel = segments[state2.frameLength].shotType * 0x10000;
    }

    /** Advances the animation frame, looping or holding at the segment end. */
    protected final void updatePosition() {
        // updateFrame calls this once per frame after the state routine, so a segment entered in
        // that frame already moves one step before drawing.
        state2.accel += state2.maxSpeed;

        // fired is the looping flag from column 3.
        if (segments[state2.frameLength].fired) {
            state2.accel = MathUtil.wrap(state2.accel,
                segments[state2.frameLength].shotType * 0x10000,
                segments[state2.frameLength].shotPower * 0x10000);
        } else {
            // A non-looping segment holds at its end minus one, the same value isAtSegmentEnd
            // tests. Example: segment 3 (68 to 84, step 4) stops at 83 * 0x10000.
            state2.accel = MathUtil.min(state2.accel,
                (segments[state2.frameLength].shotPower - 1) * 0x10000);
            state2.accel = MathUtil.max(state2.accel,
                segments[state2.frameLength].shotType * 0x10000);
        }
    }

    /** Jump start. */
    protected final void updateSlide() {
        // Horizontal speed is zeroed only on entry; after that it ramps under the normal driving
        // rules.
        if (changeState(19)) {
            motion.velocity.x = 0;
            motion.velocity.z = 0;
        }
        motion.velocity.z = clampAxis(motion.velocity.z, 4096, grip, turnRate, 32768, -halfGrip, -halfTurnRate);
        motion.velocity.x = clampAxis(motion.velocity.x, 16384, grip, turnRate, 8192, -grip, -turnRate);
        // Segment 19 runs from 485 to 507 in steps of 4. The check sees 485, 489 ... 505 and then
        // the clamped 506, so take-off happens on the seventh call.
        if (isAtSegmentEnd()) {
            // Take off
            motion.velocity.y = maxVertical >> 1;
            // Clearing dirty lets the dispatch in updateFrame fall through to the later routines
            // on the next frame.
            state2.dirty = false;
        }
    }

    /** Hard landing: stops all movement until the segment ends. */
    protected final void updateCrash() {
        // Segment 22 is entered only once; later calls only reset its step.
        changeState(22);
        motion.velocity.x = 0;
        motion.velocity.y = 0;
        motion.velocity.z = 0;
        // At the end of the segment, clearing locked, active and enabled returns the car to normal
        // driving.
        if (isAtSegmentEnd()) {
            state2.locked = false;
            state2.active = false;
            state2.enabled = false;
        }
    }

    /**
     * Fires the slot 2 weapon once when the segment starts, then returns to idle
     * when the segment ends.
     */
    protected final void updatePitStop(ParticlePool pool, Settings settings) {
        // Segment 31 is used while the 2 bit of age is set and 32 otherwise. The block below runs
        // only on the frame the segment is entered, so the shot fires once.
        if (changeState((age & 2) != 0 ? 31 : 32)) {
            motion.velocity.z = topSpeed;
            {
                Entity target = sensor.getClosestHit();
                // Same call as the normal weapon fire in updateFrame, but it always uses slot 2
                // whatever state2.mode holds.
                int damage = carSlots[2].model.handleCollision(carSlots[2], stage, layer, (byte) 2, pool, target, motion.position, state2.position, state.pursuing, state2.paused, state2.startFrame);
                if (damage > 0) {
                    // A shot that does damage costs the slot's energy cost.
                    state2.endFrame -= carSlots[2].state.cost;
                    if (state.phase == 2) {
                        stage.sound.requestPhraseAndPlay(1, carSlots[2].position, -1, 0, 1, true);
                        if (settings != null) {
                            settings.slots[2] += damage;
                        }
                        // Restarts the lock-on countdown that handleObstacle runs down.
                        state2.startFrame = carSlots[2].state.delay + 40;
                        carSlots[2].kind = carSlots[2].state.kind;
                    }
                }
            }
        }
        if (isAtSegmentEnd()) {
            // Back to idle segment 0; clearing hidden lets the dispatch choose the normal routines
            // on the next frame.
            changeState(0);
            state2.hidden = false;
        }
    }

    /** Starts a quick turn; only on the ground. */
    protected final void startTurn(int stateIdx) {
        // The 2 bit of age is the ground flag set by onCollide; in the air no turn starts.
        if ((age & 2) == 0) {
            return;
        }
        // The flags change only on entry, so calling this again while the turn runs does nothing
        // more.
        if (changeState(stateIdx)) {
            state2.enabled = false;
            state2.active = false;
            // done makes updateFrame dispatch to updateHandbrake until the segment ends.
            state2.done = true;
        }
    }

    /** Quick turn: slow down until the segment ends. */
    protected final void updateHandbrake() {
        motion.velocity.z = Geometry3D.clampInt(motion.velocity.z, 0, turnStep);
        motion.velocity.x = Geometry3D.clampInt(motion.velocity.x, 0, turnStep);
        // Only the segment end clears done, so the car stays in the turn until its segment
        // finishes.
        if (isAtSegmentEnd()) {
            state2.done = false;
        }
    }

    /**
     * Moves a single velocity axis toward its input target.
     * If the positive key is held: accelerate toward posCap, slow down by turnStep above it.
     * If the negative key is held: accelerate toward negCap, slow down by turnStep below it.
     * Otherwise: decelerate toward zero.
     */
    protected final int clampAxis(int val, int posBit, int posStep, int posCap, int negBit, int negStep, int negCap) {
        // In this class's calls, 4096 and 32768 are the positive and negative keys for z, and
        // 16384 and 8192 are those for x.
        if ((inputMask & posBit) != 0) {
            if (val > 0) {
                // Example with posStep 50, posCap 300 and turnStep 30: 280 becomes 300, 200
                // becomes 250, and 400 becomes 370.
                return ((val < posCap) ? (((posCap - val) > posStep) ? (val + posStep) : posCap) : (((val - posCap) > turnStep) ? (val - turnStep) : posCap));
            } else {
                // From zero or a negative value the full step is added with no cap, so a change of
                // direction is not limited here.
                return val + posStep;
            }
        } else if ((inputMask & negBit) != 0) {
            if (val < 0) {
                // Mirror of the positive case: negStep and negCap are negative, so values move
                // down toward negCap.
                return ((val > negCap) ? (((negCap - val) < negStep) ? (val + negStep) : negCap) : (((val - negCap) < (-turnStep)) ? (val + turnStep) : negCap));
            } else {
                // From zero or a positive value negStep is added unclamped; with negStep 0, as in
                // the dash, the value stays as it is.
                return val + negStep;
            }
        } else {
            // With no key held, the value decays by turnStep and snaps to 0 inside ±turnStep. With
            // turnStep 30, 50 becomes 20 and 20 becomes 0.
            return ((val > turnStep) ? (val - turnStep) : ((val < (-turnStep)) ? (val + turnStep) : 0));
        }
    }

    /** Forward dash. */
    protected final void updateSpinOut() {
        changeState(36);
        // The dash adds accelRate every frame before the axis rules; z is capped at reverseLimit
        // and x at ±topSpeed.
        motion.velocity.z += accelRate;
        if (motion.velocity.z > reverseLimit) motion.velocity.z = reverseLimit;
        if (motion.velocity.x > topSpeed) motion.velocity.x = topSpeed;
        if (motion.velocity.x < -topSpeed) motion.velocity.x = -topSpeed;
        // The zero negative arguments mean holding back cannot push the dash backward. With no key
        // held, clampAxis then takes turnStep off again.
        motion.velocity.z = clampAxis(motion.velocity.z, 4096, accelRate, reverseLimit, 32768, 0, 0);
        motion.velocity.x = clampAxis(motion.velocity.x, 16384, accelRate, reverseLimit, 8192, -accelRate, -reverseLimit);
    }

    /** Boosting: move at boost speed and pick the boost segment by direction. */
    protected final void updateSkid() {
        // Boosting uses brakeStep as the ramp and topSpeed as the cap on both axes.
        motion.velocity.z = clampAxis(motion.velocity.z, 4096, brakeStep, topSpeed, 32768, -brakeStep, -topSpeed);
        motion.velocity.x = clampAxis(motion.velocity.x, 16384, brakeStep, topSpeed, 8192, -brakeStep, -topSpeed);
        if (state2.visible) {
            motion.velocity.y += jumpStep;
        }
        // On the ground, while not moving sideways, the forward or back key picks segment 9 or 11;
        // while moving sideways, the lateral keys pick 13 or 15. If no key matches, the segment
        // stays unchanged.
        if ((age & 2) != 0) {
            // On the ground: start a turn when a turn key is held
            if (motion.velocity.x == 0) {
                if ((inputMask & 0x1000) != 0) {
                    changeState(9);
                    return;
                }
                if ((inputMask & 0x8000) != 0) {
                    changeState(11);
                    return;
                }
            } else {
                if ((inputMask & 0x2000) != 0) {
                    changeState(13);
                    return;
                }
                if ((inputMask & 0x4000) != 0) {
                    changeState(15);
                    return;
                }
            }
        } else {
            // In the air: segment by movement direction
            if (motion.velocity.x == 0) {
                // enterSegment rewinds on every call, so once updatePosition adds the scaled step,
                // the frame shown is the segment start plus its length times speed over topSpeed:
                // a pose that follows speed.
                if (motion.velocity.z > 0) {
                    enterSegment(23);
                    int maxSpeed = scaleSpeed(motion.velocity.z, topSpeed);
                    state2.maxSpeed = maxSpeed;
                } else if (motion.velocity.z < 0) {
                    enterSegment(25);
                    int maxSpeed = scaleSpeed(-motion.velocity.z, topSpeed);
                    state2.maxSpeed = maxSpeed;
                } else {
                    // Standing still in the air uses segment 20 at its table rate.
                    changeState(20);
                }
            } else if (motion.velocity.x < 0) {
                enterSegment(27);
                int maxSpeed = scaleSpeed(-motion.velocity.x, topSpeed);
                state2.maxSpeed = maxSpeed;
            } else if (motion.velocity.x > 0) {
                enterSegment(29);
                int maxSpeed = scaleSpeed(motion.velocity.x, topSpeed);
                state2.maxSpeed = maxSpeed;
            }
        }
    }

    /**
     * Normal movement: ramp velocity toward the directional caps and pick the
     * walk or air segment by direction and speed.
     * Standing still: yaw velocity >10 turns with segment 17, < -10 with 18, else idle (0).
     */
    protected final void updateRoad() {
        // Same ramps as updateSlide: grip and turnRate forward and sideways, and the halved values
        // backward.
        motion.velocity.z = clampAxis(motion.velocity.z, 4096, grip, turnRate, 32768, -halfGrip, -halfTurnRate);
        motion.velocity.x = clampAxis(motion.velocity.x, 16384, grip, turnRate, 8192, -grip, -turnRate);
        int fallSpeed;
        if ((age & 2) != 0) {
            // On the ground
            if (motion.velocity.x == 0) {
                // Forward or backward
                if (motion.velocity.z > 0) {
                    // Forward
                    if (motion.velocity.z >= turnRate || surfaceType == 2) {
                        changeState(2);
                        playSegmentSound(2);
                        return;
                    }
                    // At partial speed: play speed follows velocity
                    enterSegment(1);
                    fallSpeed = scaleSpeed(motion.velocity.z, turnRate);
                    state2.maxSpeed = fallSpeed;
                } else if (motion.velocity.z < 0) {
                    // Backward
                    if (motion.velocity.z <= -halfTurnRate || surfaceType == 2) {
                        changeState(8);
                        playSegmentSound(8);
                        return;
                    }
                    // At partial speed: play speed follows velocity
                    enterSegment(7);
                    fallSpeed = scaleSpeed(-motion.velocity.z, halfTurnRate);
                    state2.maxSpeed = fallSpeed;
                } else {
                    // Stopped
                    if (motion.up.y > 10) {
                        changeState(17);
                        playSegmentSound(17);
                    } else if (motion.up.y < -10) {
                        changeState(18);
                        playSegmentSound(18);
                    } else {
                        changeState(0);
                    }
                    return;
                }
            } else {
                // Right or left
                if (motion.velocity.x > 0) {
                    // Right
                    if (motion.velocity.x >= turnRate || surfaceType == 2) {
                        changeState(6);
                        playSegmentSound(6);
                        return;
                    }
                    // At partial speed: play speed follows velocity
                    enterSegment(5);
                    fallSpeed = scaleSpeed(motion.velocity.x, turnRate);
                    state2.maxSpeed = fallSpeed;
                } else if (motion.velocity.x < 0) {
                    // Left
                    if (motion.velocity.x <= -turnRate || surfaceType == 2) {
                        changeState(4);
                        playSegmentSound(4);
                        return;
                    }
                    // At partial speed: play speed follows velocity
                    enterSegment(3);
                    fallSpeed = scaleSpeed(-motion.velocity.x, turnRate);
                    state2.maxSpeed = fallSpeed;
                }
            }
        } else {
            // In the air
            if (motion.velocity.x == 0) {
                // Forward or backward
                if (motion.velocity.z > 0) {
                    // Forward
                    enterSegment(24);
                    fallSpeed = scaleSpeed(topSpeed - motion.velocity.z, topSpeed);
                    state2.maxSpeed = fallSpeed;
                } else if (motion.velocity.z < 0) {
                    // Backward
                    enterSegment(26);
                    fallSpeed = scaleSpeed(topSpeed + motion.velocity.z, topSpeed);
                    state2.maxSpeed = fallSpeed;
                } else {
                    // Stopped
                    changeState(21);
                    return;
                }
            } else {
                // Right or left
                if (motion.velocity.x > 0) {
                    // Right
                    enterSegment(30);
                    fallSpeed = scaleSpeed(topSpeed - motion.velocity.x, topSpeed);
                    state2.maxSpeed = fallSpeed;
                } else if (motion.velocity.x < 0) {
                    // Left
                    enterSegment(28);
                    fallSpeed = scaleSpeed(topSpeed + motion.velocity.x, topSpeed);
                    state2.maxSpeed = fallSpeed;
                }
            }
        }
    }

    /**
     * Steps the wheel-model swap sequence (1: forward, 2: hold, 3: back) and
     * moves to the next step when the current one is finished.
     */
    protected final void updateGear() {
        boolean syncWheels = false;
        // nextCount is the step that follows when the current step ends. updateGear never leaves
        // step 2; tryLaunch or setCarMode moves it on.
        int nextCount = 2;

        // frameCount is the swap step: 0 none, 1 forward, 2 hold, 3 back.
        switch (state2.frameCount) {
            case 1:
                if (surfaceType == 0 || surfaceType == 1) {
                    changeState(33);
                }

                // Next wheel model
                state2.frameIndex++;
                // frameIndex selects the wheel model drawn. Starting from 0 it reaches 2 on the
                // second call, and the third call marks the swap as done.
                if (state2.frameIndex >= 3) {
                    state2.frameIndex = 2;
                    syncWheels = true;
                }

                nextCount = 2;
                break;
            case 2:
                if (surfaceType == 0 || surfaceType == 1) {
                    changeState(34);
                }

                nextCount = 2;
                break;
            case 3:
                if (surfaceType == 0 || surfaceType == 1) {
                    changeState(35);
                }

                // Previous wheel model
                state2.frameIndex--;
                // Mirror of step 1: starting from 2 it reaches 0 on the second call, and the third
                // call marks the return as done.
                if (state2.frameIndex < 0) {
                    state2.frameIndex = 0;
                    syncWheels = true;
                }

                nextCount = 0;
                break;
            default:
                break;
        }
        // On surfaces 0 and 1 a step ends when its animation segment ends, never from step 2; on
        // other surfaces it ends when frameIndex hits its limit. Ending step 3 sets frameCount to
        // 0, which lets the driving routines run again.
        if (surfaceType != 0 && surfaceType != 1 ? syncWheels : state2.frameCount != 2 && isAtSegmentEnd()) {
            state2.frameCount = nextCount;
        }
    }

    /**
     * Aim tracking: with a target, moves the aim angle by the lateral velocity and
     * keeps it within MAX_AIM_ANGLE; without one, returns it toward straight ahead.
     * The aim angle stays within 0-4096.
     */
    protected final void handleObstacle(Entity target) {
        // state2.position.x is the aim angle on a 4096 circle, with 2048 pointing opposite to
        // straight ahead. Tracking applies only when the car is ready, has a target and no dash is
        // running.
        if (state2.ready && target != null && !state2.active) {
            // Clamp dx
            if (motion.up.x >= 0) {
                if (motion.up.x > lateralLimit) {
                    motion.up.x = lateralLimit;
                }
            } else {
                if (motion.up.x < -lateralLimit) {
                    motion.up.x = -lateralLimit;
                }
            }
            // motion.up.x comes from the target angles in updateFrame and is first clamped to
            // ±lateralLimit, so the aim moves at most that far per frame.
            state2.position.x -= motion.up.x;
            int limit;
            limit = 4096 - MAX_AIM_ANGLE;
            // Angles from MAX_AIM_ANGLE up to 2048 snap to MAX_AIM_ANGLE, and those above 2048 up
            // to 4096 - MAX_AIM_ANGLE snap to that limit, which keeps the aim near straight ahead.
            if (state2.position.x >= MAX_AIM_ANGLE && state2.position.x < 2048) {
                state2.position.x = MAX_AIM_ANGLE;
            } else if (state2.position.x > 2048 && state2.position.x < limit) {
                state2.position.x = limit;
            }
            // Lock-on countdown: it starts at the slot delay + 40, so pursuing turns on once it
            // drops below 40. With a delay of 20 that happens on the 21st locked frame.
            state2.startFrame--;
            if (state2.startFrame < 40) {
                state.pursuing = true;
            }
            if (state2.startFrame <= 0) {
                state2.startFrame = 0;
            }
        } else {
            // Step back toward straight ahead
            int offset = (lateralLimit >> 1);
            if (state2.position.x >= offset && state2.position.x <= 4096 - offset) {
                if (state2.position.x < 2048) {
                    state2.position.x -= offset;
                } else {
                    state2.position.x += offset;
                }
            } else {
                state2.position.x = 0;
            }
            // With no target, the countdown restarts and pursuing is cleared on every frame.
            state2.startFrame = carSlots[state2.mode].state.delay + 40;
            state.pursuing = false;
        }
        state2.position.x = MathUtil.wrap(state2.position.x, 0, 4096);
    }

    /**
     * Plays the step sound if the frame is on one of the segment's sound frames.
     */
    protected final void playSegmentSound(int state) {
        int accel;
        int second;
        int range;
        // Sound frames and the frame step are scaled to 16.16 to match accel.
        accel = segments[state].angles[0] * 0x10000;
        second = segments[state].angles[1] * 0x10000;
        range = segments[state].shotCount * 0x10000;
        // Each sound frame triggers while accel sits in a window one step wide, so at the table
        // rate a single pass hits it once. Example: segment 2 (step 4) sounds when accel is in
        // [37, 41) or [61, 65).
        if ((segments[state].angles[0] != segments[state].shotType && state2.accel >= accel && state2.accel < accel + range) || (segments[state].angles[1] != segments[state].shotType && state2.accel >= second && state2.accel < second + range)) {
            stage.sound.requestPhraseAndPlay(2, crashSound, -1, 0, 1, true);
        }
    }

    /**
     * Length of a segment in frames.
     */
    protected final int segmentLength(int state) {
        // End frame minus start frame; segment 1 gives 15.
        return segments[state].shotPower - segments[state].shotType;
    }

    /** Frame step proportional to speed / maxSpeed. */
    protected final int scaleSpeed(int speed, int maxSpeed) {
        // Speed is capped at maxSpeed, so the result is at most the full segment length. Example:
        // length 15 and speed 150 of 300 give 15 * 65536 / 2 = 491520, half the segment.
        speed = MathUtil.min(speed, maxSpeed);
        return (segmentLength(state2.frameLength) * 0x10000 * speed / maxSpeed);
    }

    /**
     * Whether the current segment has reached its last frame.
     */
    protected final boolean isAtSegmentEnd() {
        // This matches the clamp in updatePosition, so a non-looping segment reports its end once
        // it is held there.
        return (state2.accel >= (segments[state2.frameLength].shotPower - 1) * 0x10000);
    }

    /**
     * Starts boosting: refused without energy, plays the boost sound when it begins.
     */
    protected final boolean tryStartSkid() {
        // paused is set when energy runs out and cleared when energy refills to maxEnergy, so
        // boosting is refused in between.
        if (state2.paused) {
            state2.enabled = false;
            return false;
        }
        // The sound plays only on the change into boosting.
        if (!state2.enabled) {
            state2.enabled = true;
            stage.sound.requestPhraseAndPlay(2, driftSound, -1, 0, 1, true);
        }
        return true;
    }

    /**
     * Whether a wheel swap is in progress on a walkable surface.
     */
    protected final boolean canControl() {
        // A nonzero frameCount means a wheel swap is in progress.
        if (state2.frameCount != 0) {
            if (surfaceType == 0 || surfaceType == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts swapping back from the hold step.
     */
    protected final boolean tryLaunch() {
        // canControl limits this to surfaces 0 and 1, where updateGear never leaves step 2 by
        // itself.
        if (canControl() && state2.frameCount == 2) {
            state2.frameCount = 3;
            return true;
        }
        return false;
    }

    /**
     * Selects the weapon slot.
     */
    protected final void selectCar(byte model) {
        // Restarts the lock-on countdown with the new slot's delay; unlike setCarMode it leaves
        // pursuing unchanged and starts no wheel swap.
        state2.mode = model;
        state2.startFrame = carSlots[state2.mode].state.delay + 40;
    }

    // === Entity lifecycle ===================================================

    public RaceCar(GameContext ctx) {
        super(ctx);
        state2 = new RenderState();

        sensor = new HitSweep();

        speedCap = Renderer3D.degreesToAngle(30);

        savedPos = new Vector3D();
        prevPos = new Vector3D();

        bodyModels = new Figure[7];
        wheelModels = new Figure[3];
        textures = new Texture[2];
        altTextures = new Texture[2];
        surfaceType = 0;

        brakeDecel = 0;
        handbrakeDecel = 0;
        coastDecel = 0;
        maxEnergy = 0;
        maxBoost = 0;
        trackLength = 0;
        actionTable = null;

        // Rows stay null until loadSegments creates them, so no segment helper may run before
        // loadTrack.
        segments = new ShotData[40];
        for (int i = 0; i < 40; i++) {
            segments[i] = null;
        }

        carSlots = new ActorSlot[3];

        inputMask = 0;
    }

    /**
     * Loads parts, models and sounds and derives the handling values from the part stats.
     */
    public final boolean loadTrack(Context load, ShortMatrix data, byte eventId) {
        sensor.reset();

        // If the base reset fails, the method returns before any slot or model is created.
        if (!super.reset()) {
            return false;
        }

        for (int i = 0; i < 3; i++) {
            carSlots[i] = new ActorSlot();
        }

        final AssetLoader assets = new AssetLoader();
        final MapData map;
        map = new MapData();
        ((MapData) map).load(assets);

        final ModelFactory entry = new ModelFactory();
        // data.values[0] to [8] select the part entries in order; their stats feed every handling
        // value below.
        final ObjectEntry objectEntry = map.findEntry(data.values[0]);
        final BoundsData itemEntry = map.findItem(data.values[1]);
        final BoundsData ruleEntry = map.findRule(data.values[2]);
        final PoseHolder blockEntry = map.findBlock(data.values[3]);
        final ActorData unit = map.findChunk(data.values[4]);
        final GameState world = map.findTile(data.values[5]);
        final SpriteEntry sprite1 = map.findSpriteA(data.values[6]);
        final SpriteEntry sprite2 = map.findSpriteB(data.values[7]);
        final SpriteEntry sprite3 = map.findSpriteC(data.values[8]);

        bodyModels[0] = assets.getFigure(3001);
        bodyModels[1] = assets.getFigure(3102);
        bodyModels[3] = assets.getFigure(3201);
        bodyModels[2] = assets.getFigure(3202);
        bodyModels[4] = assets.getFigure(3301);

        // Each call receives the slot array and the model arrays for one slot, in the order slot
        // 1, slot 2, slot 0.
        entry.loadUnitParts(carSlots, bodyModels, wheelModels, stage.renderer, sprite2, (byte) 1, surfaceType);
        entry.loadUnitParts(carSlots, bodyModels, wheelModels, stage.renderer, sprite3, (byte) 2, surfaceType);
        entry.loadUnitParts(carSlots, bodyModels, wheelModels, stage.renderer, sprite1, (byte) 0, surfaceType);

        // state.kind is the sum of the part costs; it is also copied into load.world.continues
        // when a load context is given.
        state.kind = objectEntry.info.cost + itemEntry.cost + ruleEntry.cost + blockEntry.pose.cost;
        if (load != null) {
            load.world.continues = state.kind;
        }
        trackLength = objectEntry.data.value;
        {
            int driveTrain, chassis;
            // energyUse totals: driveTrain covers four parts, chassis adds the unit, and torque
            // adds the three sprites.
            driveTrain = objectEntry.info.energyUse + itemEntry.energyUse + ruleEntry.energyUse + blockEntry.pose.energyUse;
            chassis = driveTrain + unit.geometry.energyUse;
            int torque = chassis + (sprite1.info.energyUse + sprite2.info.energyUse + sprite3.info.energyUse);
            // The energy limits are the world body ratings times ten; the meter state2.endFrame
            // starts full.
            maxBoost = world.body.z * 10;
            maxEnergy = world.body.y * 10;

            // Recovery is half of the spare capacity, with a floor of 100. Example: body x 1000
            // and torque 600 give 200; a torque of 900 would give 50, which is raised to 100.
            coastDecel = (world.body.x - torque) / 2;
            if (coastDecel < 100) {
                coastDecel = 100;
            }
            state2.endFrame = maxEnergy;
            // Boosting drains four fifths of the material rating and the dash 1.5 times that: a
            // rating of 100 gives 80 and 120.
            brakeDecel = unit.material.high * 4 / 5;
            handbrakeDecel = brakeDecel * 15 / 10;
        }

        // Speed values from the weight totals
        {
            int driveTrain, chassis, torque, prodRate;
            driveTrain = objectEntry.info.weight + itemEntry.weight + ruleEntry.weight;
            chassis = driveTrain + (world.shape.weight + unit.geometry.weight);
            torque = chassis + (sprite1.info.weight + sprite2.info.weight + sprite3.info.weight);
            prodRate = torque + blockEntry.pose.weight;
            // The integer steps truncate in order. Example: dx 124 and torque 1200 give 80 * 10 /
            // 10 = 80, then 80 * (36000 / 1200 = 30) / 10 = 240.
            lateralLimit = 80 * (blockEntry.offset.dx * 10 / 124) / 10 * (36000 / torque) / 10;
            // Example: dy 100 and torque 1200 give 100 * 30 / 10 = 300, so grip is 50,
            // halfTurnRate 150 and halfGrip 25.
            turnRate = blockEntry.offset.dy * (36000 / torque) / 10;
            grip = turnRate / 6;

            halfTurnRate = turnRate >> 1;
            halfGrip = grip >> 1;

            int roundedMass;
            // Example: low 21000 and prodRate 1540 give 21000 * 9 / 10 * 10 / 21000 = 9, then 350
            // * 9 / 10 = 315, then 315 * 50 / 10 = 1575. The first quotient is 0 for any low below
            // 2334, and then every value derived from roundedMass is 0.
            roundedMass = 350 * (unit.material.low * 9 / 10 * 10 / 21000) / 10 * (77000 / prodRate) / 10;
            // With roundedMass 1575 this gives topSpeed 1890, brakeStep 378, maxVertical 1575,
            // jumpStep 105, reverseLimit 3402 and accelRate 680.
            topSpeed = roundedMass * 12 / 10;
            brakeStep = topSpeed / 5;
            maxVertical = roundedMass;

            jumpStep = roundedMass * 1 / 15;
            reverseLimit = topSpeed * 18 / 10;
            accelRate = reverseLimit / 5;
            turnStep = 30;
        }

        int heightTotal = objectEntry.info.heightRating + itemEntry.heightRating + ruleEntry.heightRating + blockEntry.pose.heightRating;
        // Adding 5 before dividing by 10 rounds total / 200 to the nearest level.
        int heightLevel = (heightTotal * 100 / 2000 + 5) / 10;
        int damageTotal = objectEntry.info.damageRating + itemEntry.damageRating + ruleEntry.damageRating + blockEntry.pose.damageRating;
        int damageLevel = (damageTotal * 100 / 2000 + 5) / 10;
        // Example: a height total of 2000 gives level (100 + 5)/10 = 10. Body damage is then 45 -
        // ((2000 - 880)/5 + 5)/10 = 45 - 22 = 23. The damage value below follows the same formula.
        this.bodyDamage = 45 - ((heightTotal - 1100 * (18 - heightLevel) / 10) / 5 + 5) / 10;
        this.shellDamage = 45 - ((damageTotal - 1100 * (18 - damageLevel) / 10) / 5 + 5) / 10;
        // Slot 2's length follows topSpeed. Its hit box is offset by half its width on x and z,
        // with its top 10 below the car's local height.
        carSlots[2].state.length = topSpeed;

        carSlots[2].state.hitBox.offset.x = carSlots[2].state.width >> 1;
        carSlots[2].state.hitBox.offset.y = localBounds.extent.y - 10;
        carSlots[2].state.hitBox.offset.z = carSlots[2].state.width >> 1;
        carSlots[2].state.hitBox.kind = 3;

        // All state flags are cleared so dispatch starts in normal driving; ready turns on target
        // tracking in handleObstacle.
        state2.dirty = false;
        state2.locked = false;
        state2.paused = false;
        state2.hidden = false;
        state2.active = false;
        state2.ready = true;
        state2.done = false;
        state2.frameCount = 0;
        state2.frameIndex = 0;
        state2.looping = false;
        state2.speed = 0;

        actionTable = assets.getActionTable(6001);

        int[] maxAccels = new int[40];
        maxAccels[0] = 200; maxAccels[1] = 200; maxAccels[2] = 200; maxAccels[4] = 200; maxAccels[5] = 200;
        maxAccels[6] = 200; maxAccels[8] = 200; maxAccels[9] = 200; maxAccels[10] = 200;
        maxAccels[12] = 200; maxAccels[13] = 200; maxAccels[14] = 200; maxAccels[16] = 200;
        maxAccels[20] = 200; maxAccels[25] = 200; maxAccels[29] = 200;
        maxAccels[34] = 200; maxAccels[38] = 200;
        Object peekOps = null;

        textures[0] = assets.getTexture(2006);
        textures[1] = assets.getTexture(2008);
        altTextures[0] = assets.getTexture(2007);
        altTextures[1] = assets.getTexture(2008);
        // initTrackData must run before the changeState below, which reads the segment rows.
        initTrackData();

        // eventId picks the starting segment and has to be between 0 and 39.
        changeState(eventId);

        // The slots were filled above, so slot 1's delay is already there to read.
        selectCar((byte) 1);

        // Starting with the 2 bit set makes the car count as on the ground before its first
        // collision.
        age = 0x0002;

        crashSound = assets.getSound(21114);
        driftSound = assets.getSound(21105);
        System.gc();
        behavior = new SparkEffect(300, 600);
        return true;
    }

    /**
     * Returns the aim angles: x is the aim, while y and z are copied from the heading each frame.
     */
    public final Vector3D getPosition() {
        return state2.position;
    }

    /**
     * Clears all contact bits, which onCollide and mergeFlags then set again; both saved positions
     * now refer to the current position object.
     */
    public final void resetFlags() {
        super.resetFlags();
        savedPos = motion.position;
        prevPos = motion.position;
        age = 0;
    }

    /**
     * Terrain collision: undoes the movement on each blocked axis and records the
     * blocked sides in the flags.
     */
    public final boolean onCollide(TerrainPatch collider) {
        // collideSphere reports the blocked sides as bits 1 to 32. cornerHit records whether
        // terrain lies between the car and the sensor's first hit, which turns off auto-steering
        // in updateFrame.
        collisionMask = collider.collideSphere(prevPos, motion.velocity, motion.target, localBounds.extent, true);
        cornerHit = Geometry3D.isLineBlocked(collider, motion.position, sensor.getFirstHit());
        boolean hitImpl = false;
        // The position goes back to savedPos, and then each blocked axis takes prevPos's
        // coordinate.
        motion.position = savedPos;
        // Bit 1 also stops vertical motion. Bit 2, the ground, keeps the vertical velocity so the
        // hard-landing check in updateFrame can still read it.
        if ((collisionMask & 1) != 0) {
            motion.velocity.y = 0;
            motion.position.y = prevPos.y;
            age |= 1;
            hitImpl = true;
        }

        if ((collisionMask & 2) != 0) {
            motion.position.y = prevPos.y;
            age |= 2;
            hitImpl = true;
        }

        // Bits 4 and 8 block z, and 16 and 32 block x; updateFrame treats any of them as wall
        // contact.
        if ((collisionMask & 4) != 0) {
            motion.position.z = prevPos.z;
            age |= 4;
            hitImpl = true;
        }

        if ((collisionMask & 8) != 0) {
            motion.position.z = prevPos.z;
            age |= 8;
            hitImpl = true;
        }

        if ((collisionMask & 16) != 0) {
            motion.position.x = prevPos.x;
            age |= 16;
            hitImpl = true;
        }

        if ((collisionMask & 32) != 0) {
            motion.position.x = prevPos.x;
            age |= 32;
            hitImpl = true;
        }

        // True when at least one side was blocked.
        return hitImpl;
    }

    /**
     * Adds the flags of a collision with another entity and returns all flags.
     */
    public final int mergeFlags(Entity other) {
        // Unlike onCollide, the entity sweep only merges flags and does not move the car.
        int flags = other.sweepHit(savedPos, motion.target, motion.velocity, localBounds.extent);

        age |= flags;
        // The result includes all bits gathered since the last resetFlags.
        return age;
    }

    /**
     * Per-frame update: aiming, state dispatch, movement, weapon fire and energy.
     * Exceptions are ignored.
     */
    public void updateFrame(ParticlePool pool, Settings settings, ShapeGroup cullSet, boolean frameDrop) {
        // Any exception ends the frame at that point without a report, so later steps such as the
        // energy update are skipped.
        try {
            // The destruction effect runs first. While it runs, the target lookup is skipped.
            if (updateBehavior(pool)) {
                frameDrop = true;
            }

            Entity target = null;
            if (!frameDrop) {
                target = sensor.getFirstHit();
            }
            // The transform from car to target gives the angles: y steers the car and x feeds the
            // aim in handleObstacle.
            if (target != null) {
                Geometry3D.buildTransform(tmpTrans, motion.position, state2.position, target.motion.position);
                Geometry3D.computeAngles(scratchA, stage.renderer, tmpTrans);
                if (!cornerHit) {
                    // Turn toward the target
                    if (state2.ready && !crossed && !state2.active) {
                        // Yaw toward the target is clamped to ±lateralLimit per frame. It is
                        // skipped when terrain blocks the line, when crossed is set or when a dash
                        // is running.
                        scratchA.y = MathUtil.max(scratchA.y, -lateralLimit);
                        scratchA.y = MathUtil.min(scratchA.y, lateralLimit);
                        motion.up.y = scratchA.y;
                    }
                }
                motion.up.x = scratchA.x;
            }

            handleObstacle(target);

            // Polls the sensor; a reported hit restarts the lock countdown and clears pursuing.
            if (resetPending) {
                if (sensor.popHit()) {
                    state2.startFrame = carSlots[state2.mode].state.delay + 40;
                    state.pursuing = false;
                }
                resetPending = true;
            }

            // Wall contact cancels the dash
            if ((age & (8 + 4 + 16 + 32)) != 0) {
                state2.active = false;
            }
            int scan = this.topSpeed;
            // Only while boosting, not already turning, and with no turn key (0xf000) held; the
            // speed on the moving axis must reach topSpeed.
            if (!state2.done && state2.enabled && (inputMask & 0xf000) == 0) {
                // Quick turns at full boost speed
                if (motion.velocity.x == 0) {
                    if (motion.velocity.z <= -scan) {
                        startTurn(12);
                    } else if (motion.velocity.z >= scan) {
                        startTurn(10);
                    }
                } else {
                    if (motion.velocity.x <= -scan) {
                        startTurn(14);
                    } else if (motion.velocity.x >= scan) {
                        startTurn(16);
                    }
                }
            }

            // Hard landing
            if ((age & 2) != 0) {
                if (motion.velocity.y <= -150) {
                    state2.locked = true;
                    state2.hidden = false;
                    state2.active = false;
                    state2.dirty = false;
                    state2.visible = false;
                }
                motion.velocity.y = 0;
            }

            // Boost key released
            if (state2.enabled && (inputMask & 4) == 0 && !state2.looping) {
                state2.enabled = false;
            }

            // Manual turning when not locked on
            if (!state.pursuing || cornerHit) {
                if ((inputMask & 2) != 0) {
                    motion.up.y = lateralLimit;
                }

                if ((inputMask & 8) != 0) {
                    motion.up.y = -lateralLimit;
                }
            }

            // ---- State dispatch ----
            if (state2.done) {
                updateHandbrake();
            } else if (state2.locked) {
                updateCrash();
            } else if (state2.dirty) {
                updateSlide();
            } else if (state2.hidden) {
                updatePitStop(pool, settings);
            } else {
                if (state2.frameCount != 0) {
                    updateGear();
                }

                // On surfaces 0 and 1 a wheel swap replaces driving, while surface 2 keeps driving
                // during the swap.
                if (state2.frameCount == 0 || surfaceType == 2) {
                    if (state2.active) {
                        updateSpinOut();
                    } else if (state2.enabled) {
                        updateSkid();
                    } else {
                        updateRoad();
                    }
                }
            }

            // Move along the heading
            motion.position.z += Util3D.cos(motion.target.y) * motion.velocity.z / 4096;
            motion.position.x += Util3D.sin(motion.target.y) * motion.velocity.z / 4096;
            motion.position.z += Util3D.sin(motion.target.y) * motion.velocity.x / 4096;
            motion.position.x -= Util3D.cos(motion.target.y) * motion.velocity.x / 4096;
            // The yaw rate is used here and then cleared, so steering has to be set again every
            // frame.
            motion.target.y += motion.up.y;
            motion.target.y = MathUtil.wrap(motion.target.y, 0, 4096);
            motion.up.set(0, 0, 0);
            if (motion.up.x >= 0) {
                if (motion.up.x > lateralLimit) {
                    motion.up.x = lateralLimit;
                }
            } else {
                if (motion.up.x < -lateralLimit) {
                    motion.up.x = -lateralLimit;
                }
            }
            state2.position.x -= motion.up.x;
            // The aim's y and z follow the heading.
            state2.position.y = motion.target.y;
            state2.position.z = motion.target.z;
            // Gravity
            motion.velocity.y -= 10;
            motion.velocity.y = MathUtil.max(motion.velocity.y, -300);
            motion.velocity.y = MathUtil.min(motion.velocity.y, maxVertical);

            motion.position.y += motion.velocity.y;

            // Advances the animation only after the routine above has chosen the segment and step.
            updatePosition();

            // Fire the selected weapon
            if (collisionPending) {
                int damage;
                // Slots whose state is marked airborne fire only while the 2 bit is set; a shot
                // that does damage costs its slot's energy.
                if ((!carSlots[state2.mode].state.airborne || (age & 2) != 0)
                        && (damage = carSlots[state2.mode].model.handleCollision(carSlots[state2.mode], stage, layer, state2.mode, pool, target, motion.position, state2.position, state.pursuing, state2.paused, state2.startFrame)) > 0) {
                    state2.endFrame -= carSlots[state2.mode].state.cost;
                    if (state.phase == 2) {
                        stage.sound.requestPhraseAndPlay(1, carSlots[state2.mode].position, -1, 0, 1, true);
                        if (settings != null) {
                            settings.slots[state2.mode] += damage;
                        }
                    }
                }
                collisionPending = false;
            }

            // The slot lifetime counts down to zero at one per frame.
            if (carSlots[state2.mode].lifetime > 0) {
                carSlots[state2.mode].lifetime--;
            }

            // A sweep that returns true restarts the lock countdown and clears pursuing.
            if (sensor.sweep(cullSet, motion.position, state2.position, 128, carSlots[state2.mode].state.radius, speedCap, speedCap)) {
                state2.startFrame = carSlots[state2.mode].state.delay + 40;
                state.pursuing = false;
            }

            // Energy drain and recovery
            if (state2.enabled) {
                state2.endFrame -= brakeDecel;
            } else if (state2.active) {
                state2.endFrame -= handbrakeDecel;
            } else {
                state2.endFrame += coastDecel;
            }

            // Full energy clears paused, so boosting can start again.
            if (state2.endFrame >= maxEnergy) {
                state2.endFrame = maxEnergy;
                state2.paused = false;
                return;
            }
            // Below zero the meter is floored at 0, boosting and the dash stop, and paused blocks
            // tryStartSkid until the meter is full again.
            if (state2.endFrame < 0) {
                // Out of energy
                if (settings != null) {
                    settings.bonus++;
                }
                state2.endFrame = 0;
                state2.paused = true;
                state2.enabled = false;
                state2.active = false;
                return;
            }
        } catch (Exception ignored) {
        }
    }

    // === Rendering ==========================================================

    /**
     * Draws the body parts and the current wheel model.
     */
    public final void handleEvent(CameraRig camera) {
        // Builds the local transform from a -90 degree angle and -ammo; tmpTrans is then the
        // camera view times this transform.
        buildTransform(tmpTransC, Renderer3D.degreesToAngle(-90), -ammo);
        tmpTrans.multiply(camera.getViewTransform(), tmpTransC);

        // Every part uses the same action table and frame state2.accel, so the whole car shows one
        // animation frame.
        stage.renderer.drawFigure(tmpTrans, bodyModels[0], actionTable, textures, state2.accel);
        stage.renderer.drawFigure(tmpTrans, bodyModels[1], actionTable, textures, state2.accel);
        stage.renderer.drawFigure(tmpTrans, bodyModels[3], actionTable, textures, state2.accel);
        stage.renderer.drawFigure(tmpTrans, bodyModels[2], actionTable, textures, state2.accel);
        stage.renderer.drawFigure(tmpTrans, bodyModels[4], actionTable, textures, state2.accel);
        stage.renderer.drawFigure(tmpTrans, bodyModels[6], actionTable, altTextures, state2.accel);
        stage.renderer.drawFigure(tmpTrans, bodyModels[5], actionTable, altTextures, state2.accel);
        // The wheel model is picked by frameIndex, which updateGear moves during a swap.
        stage.renderer.drawFigure(tmpTrans, wheelModels[state2.frameIndex], actionTable, altTextures, state2.accel);
    }

    /**
     * Selects a weapon slot and starts the wheel swap its mode needs.
     */
    public final void setCarMode(byte unitCfg) {
        // Restarts lock-on: pursuing is cleared and the countdown is reset for the new slot's
        // delay.
        state2.mode = unitCfg;
        state.pursuing = false;
        state2.startFrame = carSlots[state2.mode].state.delay + 40;
        // Slots marked airborne need the swapped wheels. Setting step 1 or 3 makes updateFrame
        // call updateGear, which runs the swap from the next update.
        if (carSlots[state2.mode].state.airborne) {
            // Swap forward if not already swapped
            if (state2.frameCount == 0) {
                state2.frameCount = 1;
            }
        } else {
            // Swap back if swapped
            if (state2.frameCount != 0) {
                state2.frameCount = 3;
            }
        }
    }
}
