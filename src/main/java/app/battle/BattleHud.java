/*
 * Extends the race car with a battle heads-up display: it turns raw input bit masks into mode,
 * lock and repeat actions, and draws the lock-on box, heading strip, radar, energy bar, status
 * icons, message banner and weapon panel. initialize must run first, because it builds the sprite
 * cell tables and loads the image, texture and sounds that tick, render and updateFrame use. Each
 * tick filters the input mask and pushes it into a four-entry history, which is scanned for
 * press-release-press patterns. updateFrame counts down the status and message timers and paces
 * the out-of-area alarm, and render only reads those counters. Scratch objects such as scratchRect
 * and workMatrix are shared by the draw helpers, so every helper call is preceded by resetting the
 * fields it needs.
 */
package app.battle;

import app.render.AssetLoader;
import app.render.GameContext;
import app.render.ImageCell;
import app.render.MathUtil;
import app.render.Rect;
import app.render.Renderer3D;
import app.render.SoundSlot;

import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Util3D;
import com.jblend.graphics.j3d.Vector3D;

import javax.microedition.lcdui.Image;

/**
 * Holds the HUD state on top of the race car: sprite cell tables, message text, alarm pacing and
 * reusable scratch math objects.
 */
public final class BattleHud extends RaceCar {

    /**
     * The last four processed input masks, oldest at index 0 and newest at index 3, filled by
     * shiftInputHistory at the end of every tick.
     */
    protected int[] inputHistory = new int[4];
    /**
     * Source cells in hudImage for the ten large digits used for the big number at the top of the
     * screen.
     */
    ImageCell[] largeDigitCells = new ImageCell[10];
    /**
     * Twelve small digit cells; render also uses cell 11 on its own as the separator drawn between
     * the two weapon numbers.
     */
    ImageCell[] smallDigitCells = new ImageCell[12];
    /**
     * Six status icon source origins, indexed the same way as state2.bounds slots 0 to 5 that
     * decide whether each icon shows.
     */
    ImageCell[] statusIconCells = new ImageCell[6];
    /**
     * Weapon label source rectangles indexed by the current slot's state.type; entry 9 is the
     * label shown while state2.active or state2.hidden is set.
     */
    Rect[] weaponLabelRects = new Rect[10];
    /**
     * The three lines of the banner currently on screen, copied in by showMessage and blanked by
     * resetMessages.
     */
    String[] messageLines = new String[3];
    /**
     * Seven three-line messages picked by row index in showTableMessage; rows 0 to 3 and 6 depend
     * on test mode, rows 4 and 5 do not.
     */
    String[][] messageTable = new String[7][3];
    /**
     * Number of frames in each alarm cycle during which status icon 4 is drawn; 0 hides it.
     */
    int blinkThreshold;
    /**
     * Length of the alarm cycle in frames; 0 means the car is inside the area and no alarm sound
     * plays.
     */
    int beepPeriod;
    /**
     * Height compared with each blip's m13 component to choose the blip colour on the radar.
     */
    int radarLevel;
    SoundSlot alarmSound;
    Texture hudTexture;
    Image hudImage;
    final int[] lockOnCommand = new int[3];
    /**
     * Four (x, y, z) corners of a 6000 by 6000 square on the y = 0 plane, set in initialize.
     */
    protected int[] areaCorners = new int[12];
    /**
     * Shared source rectangle; drawEdgeIndicator changes its x and width, so callers must refill
     * all four fields before each use.
     */
    Rect scratchRect;
    /**
     * Scratch vectors: tmpVecA holds the lock-on target position in render and, with tmpVecB, the
     * segment ends in drawCircleOnRadar; origin is reset to zero in drawRadarLine.
     */
    Vector3D tmpVecA = new Vector3D(), tmpVecB = new Vector3D(), origin = new Vector3D();
    AffineTrans workMatrix = new AffineTrans(), screenMatrix = new AffineTrans();
    /**
     * Static one-slot colour array handed to the line drawer; it is shared by every instance and
     * rewritten before each radar outline.
     */
    protected static int[] lineColor = new int[1];
    /**
     * Static parameter block for the lock-on primitive: slots 0 and 1 hold the on-screen size, 3
     * to 6 the texture rectangle and 7 is set to 1; it keeps the previous call's values when a
     * slot is not rewritten.
     */
    protected static int[] lockOnParams = new int[8];

    /**
     * Only zeroes the alarm state and allocates scratchRect; the tables, assets and messages stay
     * empty until initialize runs.
     */
    public BattleHud(GameContext context) {
        super(context);
        this.blinkThreshold = 0;
        this.beepPeriod = 0;
        this.alarmSound = null;
        this.hudTexture = null;
        this.hudImage = null;
        this.scratchRect = new Rect();
    }

    /**
     * Drops the oldest entry and appends the new mask, so after calls with masks a, b, c, d the
     * history reads a, b, c, d.
     */
    private void shiftInputHistory(int input) {
        for (int slot = 0; slot < 3; slot++) {
            this.inputHistory[slot] = this.inputHistory[slot + 1];
        }
        this.inputHistory[3] = input;
    }

    // Flags a repeat when the history shows the key pressed and later released.
    private boolean detectInputPattern(int input) {
        // Scans the history before the current mask is pushed. With history 0, 4096, 0, 0 and
        // input 4096, slot 1 sets seen and slot 2 finds the bit clear, so looping is set and bit
        // 4096 is added to state2.speed. An all-held or all-released history never sets them.
        // Callers read state2.looping instead of the return value.
        boolean seen = false;
        for (int slot = 0; slot < 4; slot++) {
            if (!seen) {
                if ((this.inputHistory[slot] & input) != 0) {
                    seen = true;
                }
            } else if ((this.inputHistory[slot] & input) == 0) {
                this.state2.looping = true;
                this.state2.speed |= input;
                return false;
            }
        }
        return false;
    }

    /**
     * Keeps only the repeat bits still held in this tick's mask; once none remain, the repeat
     * started by detectInputPattern ends and true is returned.
     */
    private boolean releaseFlag(int input) {
        this.state2.speed &= input;
        if (this.state2.looping && this.state2.speed == 0) {
            this.state2.looping = false;
            return true;
        }
        return false;
    }

    private static boolean canEngage() {
        return false;
    }

    /**
     * Fails early without building any tables when the base track load fails, so later calls would
     * find null cells and assets.
     */
    public final boolean initialize(Context request, byte mode) {
        if (!super.loadTrack(request, request.world.options, mode)) {
            return false;
        }
        // Sets the phase to 2 right after a successful base load, before the HUD tables are built.
        state.phase = 2;

        // Ten (x, y) pairs, one per large digit cell.
        int[] iconCoords = {
            0, 36, 22, 36, 44, 36, 66, 36, 88, 36, 110, 36, 132, 36, 154, 36, 176, 36, 198, 36
        };
        // Twelve (x, y) pairs for the small digit cells.
        int[] numberCoords = {
            246, 56, 226, 29, 236, 29, 246, 29, 226, 38, 236, 38, 246, 38,
            226, 47, 236, 47, 246, 47, 236, 20, 246, 20
        };
        // Ten (x, y, width, height) quadruples, read four at a time into weaponLabelRects.
        int[] statusIconCoords = {
            0, 56, 68, 8, 69, 56, 68, 8, 138, 56, 63, 8, 0, 65, 68, 8,
            69, 65, 76, 8, 202, 56, 41, 8, 146, 65, 86, 8, 110, 74, 63, 8,
            0, 74, 63, 8, 64, 74, 46, 8
        };
        // Six (x, y) origins for the status icons; their size is fixed at 74 by 11 when render
        // draws them.
        int[] statusIconPosCoords = {75, 0, 75, 12, 75, 24, 0, 24, 0, 12, 0, 0};

        for (int i = 0; i < 10; i++) {
            this.largeDigitCells[i] = new ImageCell(iconCoords[i * 2], iconCoords[(i * 2) + 1]);
        }
        for (int i = 0; i < 12; i++) {
            this.smallDigitCells[i] = new ImageCell(numberCoords[i * 2], numberCoords[(i * 2) + 1]);
        }
        for (int i = 0; i < 10; i++) {
            this.weaponLabelRects[i] = new Rect();
            this.weaponLabelRects[i].x = statusIconCoords[i * 4];
            this.weaponLabelRects[i].y = statusIconCoords[(i * 4) + 1];
            this.weaponLabelRects[i].width = statusIconCoords[(i * 4) + 2];
            this.weaponLabelRects[i].height = statusIconCoords[(i * 4) + 3];
        }
        for (int i = 0; i < 6; i++) {
            this.statusIconCells[i] = new ImageCell(statusIconPosCoords[i * 2], statusIconPosCoords[(i * 2) + 1]);
            // Clears the six status counters in the same loop, so no status icon shows in the
            // first frame.
            this.state2.bounds[i] = 0;
        }

        // Loads the HUD texture, the HUD image atlas, the hit sound used by the base class and the
        // alarm played by updateFrame.
        AssetLoader loader = new AssetLoader();
        this.hudTexture = loader.getTexture(2003);
        this.hudImage = loader.getImage(10001);
        super.hitSound = loader.getSound(21109);
        this.alarmSound = loader.getSound(21112);
        // Hands the HUD texture to the renderer under index 2, the same index render later uses
        // for the lock-on figure transform and primitives.
        this.stage.renderer.drawTexture(2, this.hudTexture, 83894416, 1);
        // Clears the banner lines and timer before the tables are filled, so no earlier text can
        // show.
        resetMessages();
        // Test mode swaps the start, clear, failure, leave-area and low-defence texts; row 2 in
        // test mode has an empty first line.
        if (request.world.testMode) {
            this.messageTable[0][0] = "メインシステム";
            this.messageTable[0][1] = "テストモード、起動します";
            this.messageTable[0][2] = "";
            this.messageTable[1][0] = "ターゲットの消滅を確認しました";
            this.messageTable[1][1] = "テストモードを終了します";
            this.messageTable[1][2] = "";
            this.messageTable[2][0] = "";
            this.messageTable[2][1] = "テストモードを終了します";
            this.messageTable[2][2] = "";
            this.messageTable[3][0] = "領域を離脱しました";
            this.messageTable[3][1] = "テストモードを終了します";
            this.messageTable[3][2] = "";
            this.messageTable[6][0] = "防御力低下";
            this.messageTable[6][1] = "テストモードを終了します";
            this.messageTable[6][2] = "";
        } else {
            this.messageTable[0][0] = "メインシステム";
            this.messageTable[0][1] = "戦闘モード、起動します";
            this.messageTable[0][2] = "";
            this.messageTable[1][0] = "作戦目標クリア";
            this.messageTable[1][1] = "システム　通常モードに移行します";
            this.messageTable[1][2] = "";
            this.messageTable[2][0] = "作戦が失敗しました";
            this.messageTable[2][1] = "システム　通常モードに移行します";
            this.messageTable[2][2] = "";
            this.messageTable[3][0] = "領域を離脱しました";
            this.messageTable[3][1] = "作戦行動を中断します";
            this.messageTable[3][2] = "";
            this.messageTable[6][0] = "防御力低下";
            this.messageTable[6][1] = "作戦中断、帰還します";
            this.messageTable[6][2] = "";
        }
        // Rows 4 and 5 hold the damage warnings and are the same in both modes.
        this.messageTable[4][0] = "ＡＰ５０％";
        this.messageTable[4][1] = "機体ダメージが増大しています";
        this.messageTable[4][2] = "";
        this.messageTable[5][0] = "ＡＰ１０％　危険です";
        this.messageTable[5][1] = "";
        this.messageTable[5][2] = "";

        // Corners in order: (-3000, 0, 3000), (3000, 0, 3000), (3000, 0, -3000), (-3000, 0,
        // -3000).
        this.areaCorners[0] = -3000;
        this.areaCorners[1] = 0;
        this.areaCorners[2] = 3000;
        this.areaCorners[3] = 3000;
        this.areaCorners[4] = 0;
        this.areaCorners[5] = 3000;
        this.areaCorners[6] = 3000;
        this.areaCorners[7] = 0;
        this.areaCorners[8] = -3000;
        this.areaCorners[9] = -3000;
        this.areaCorners[10] = 0;
        this.areaCorners[11] = -3000;
        return true;
    }

    /**
     * Runs once per frame with the raw input bits and returns the filtered mask, which is also
     * what goes into the history.
     */
    @Override
    public final int tick(int input) {
        this.inputMask = input;
        // Runs before the new patterns are checked, so a repeat ends in the same tick its key is
        // released.
        releaseFlag(this.inputMask);
        this.resetPending = false;
        // Bit 64 only raises resetPending for this tick and is removed from the mask, so it never
        // reaches the history.
        if ((this.inputMask & 64) != 0) {
            this.resetPending = true;
            this.inputMask &= -65;
        }
        // Bit 32 switches car mode between 0 and 1, but only when state2.frameCount is 0 or 2; the
        // bit is cleared so later code and the history never see it.
        if ((this.inputMask & 32) != 0 && (this.state2.frameCount == 0 || this.state2.frameCount == 2)) {
            this.inputMask &= -33;
            setCarMode(this.state2.mode == 0 ? (byte) 1 : (byte) 0);
        }
        // Bit 65536 toggles the lock state under the same frameCount condition and is ignored
        // while state2.hidden is set.
        if ((this.inputMask & 65536) != 0 && !this.state2.hidden && (this.state2.frameCount == 0 || this.state2.frameCount == 2)) {
            if (this.state2.active) {
                this.collisionPending = false;
                this.state2.hidden = true;
                this.state2.active = false;
            } else {
                // When not yet active, the closest hit target decides the outcome: one closer than
                // carSlots[2].state.length cancels like the active case.
                Entity owner = this.sensor.getClosestHit();
                if (owner != null && !this.state2.paused) {
                    int dx = this.motion.position.x - owner.motion.position.x;
                    int dy = this.motion.position.y - owner.motion.position.y;
                    int dz = this.motion.position.z - owner.motion.position.z;
                    // Euclidean distance between the two positions, using the integer square root.
                    if (Util3D.sqrt((dx * dx) + (dy * dy) + (dz * dz)) < this.carSlots[2].state.length) {
                        this.collisionPending = false;
                        this.state2.hidden = true;
                        this.state2.active = false;
                    } else if (!canEngage()) {
                        this.state2.hidden = false;
                        this.collisionPending = true;
                    }
                } else if (!canEngage()) {
                    this.state2.hidden = false;
                    this.collisionPending = true;
                }
            }
        }
        // Cleared every tick, so visible is true only in ticks where bit 4 started a skid.
        this.state2.visible = false;
        if ((this.inputMask & 4) != 0) {
            tryLaunch();
            if (!canControl()) {
                // The skid is tried when bit 1 of age is clear or state2.enabled is set; otherwise
                // only the dirty flag is raised.
                if ((this.age & 2) == 0 || this.state2.enabled) {
                    if (tryStartSkid()) {
                        this.state2.visible = true;
                    }
                } else {
                    this.state2.dirty = true;
                }
            }
        }
        // Bit 262144 acts only on its first held tick: frameCounter keeps the same bit as a latch
        // until the key is released, so holding it toggles active only once.
        if ((this.inputMask & 262144) != 0) {
            if ((this.frameCounter & 262144) == 0) {
                this.frameCounter |= 262144;
                if (!canControl() && !this.state2.paused) {
                    if (!this.state2.active) {
                        this.state2.active = true;
                    } else {
                        this.state2.active = false;
                        // Turning active off also starts a turn with the argument 10.
                        startTurn(10);
                    }
                }
            }
        } else this.frameCounter &= -262145;
        // Bit 4096 takes priority over 32768, which is honoured only while not active; each one
        // starts a repeat skid after a press-release-press pattern.
        if ((this.inputMask & 4096) != 0) {
            tryLaunch();
            if (!canControl()) {
                detectInputPattern(4096);
                if (this.state2.looping) tryStartSkid();
            }
        } else if ((this.inputMask & 32768) != 0 && !this.state2.active) {
            tryLaunch();
            if (!canControl()) {
                detectInputPattern(32768);
                if (this.state2.looping) tryStartSkid();
            }
        }
        // The second pair works the same way: bit 8192 takes priority over 16384, with no active
        // check.
        if ((this.inputMask & 8192) != 0) {
            tryLaunch();
            if (!canControl()) {
                detectInputPattern(8192);
                if (this.state2.looping) tryStartSkid();
            }
        } else if ((this.inputMask & 16384) != 0) {
            tryLaunch();
            if (!canControl()) {
                detectInputPattern(16384);
                if (this.state2.looping) tryStartSkid();
            }
        }
        // Stores the filtered mask, without bits 64 and 32 when they were removed above, for the
        // next tick's pattern scans.
        shiftInputHistory(this.inputMask);
        return this.inputMask;
    }

    /**
     * Turns two points, already relative to the car, into radar pixels: each goes through
     * buildTransform with the car's target orientation, and its m03 and m23 divided by scale are
     * subtracted from the centre (x, y) before the line is drawn on layer 1.
     */
    private void drawRadarLine(Vector3D from, Vector3D to, int scale, int x, int y, int[] color) {
        this.origin.set(0, 0, 0);
        Geometry3D.buildTransform(this.workMatrix, this.origin, this.motion.target, from);
        int v1x = x - (this.workMatrix.m03 / scale);
        int v1y = y - (this.workMatrix.m23 / scale);
        Geometry3D.buildTransform(this.workMatrix, this.origin, this.motion.target, to);
        int v2x = x - (this.workMatrix.m03 / scale);
        int v2y = y - (this.workMatrix.m23 / scale);
        this.stage.renderer.drawLine(1, v1x, v1y, v2x, v2y, color);
    }

    /**
     * Read-only over the game state; it draws the whole HUD from counters that tick and
     * updateFrame maintain.
     */
    public final void render(CameraRig camera, ShapeGroup shapeGroups, int time) {
        Entity owner = this.sensor.getFirstHit();
        // The lock-on box is drawn only while no lock is active and the sensor reports a first
        // hit.
        if (!this.state2.active && owner != null) {
            owner.copyPositionTo(this.tmpVecA);
            Renderer3D.setTranslation(this.workMatrix, this.tmpVecA.x, this.tmpVecA.y, this.tmpVecA.z);
            this.screenMatrix.multiply(camera.getViewTransform(), this.workMatrix);
            // lock-on box: u = texture x, v = box width, w = box height
            int u = 34;
            int v = 32;
            int w = 0;
            // Default box is 32 wide at texture x 34; while pursuing it moves to x 68 and is 48
            // wide, or to x 0 and 32 wide when a corner hit is also set.
            if (this.cornerHit && this.state.pursuing) {
                u = 0;
                v = 32;
            } else if (this.state.pursuing) {
                u = 68;
                v = 48;
            }
            // Mode 1 takes the texture row from 65 down 30 pixels, mode 0 the row from 96 down 32;
            // any other mode keeps the texture rectangle left in the static params from the
            // previous call.
            if (this.state2.mode == 1) {
                w = 30;
                lockOnParams[3] = u;
                lockOnParams[4] = 65;
                lockOnParams[5] = u + v;
                lockOnParams[6] = w + lockOnParams[4];
            } else if (this.state2.mode == 0) {
                w = 32;
                lockOnParams[3] = u;
                lockOnParams[4] = 96;
                lockOnParams[5] = u + v;
                lockOnParams[6] = w + lockOnParams[4];
            }
            // Size grows with the view-space m23 of the target: a 32-pixel-wide box at m23 = 1000
            // becomes 32 * 1000 / 500 = 64.
            lockOnParams[0] = v * this.screenMatrix.m23 / 500;
            lockOnParams[1] = w * this.screenMatrix.m23 / 500;
            lockOnParams[2] = 0;
            lockOnParams[7] = 1;
            this.stage.renderer.setFigureTransform(2, this.screenMatrix);
            this.stage.renderer.drawPrimitives(2, this.lockOnCommand, lockOnParams);
        }
        // Four fixed spans of the HUD frame drawn every frame.
        this.stage.renderer.drawSpan(0, 67, 117, 107, 31, 32, 0, 34, 31);
        this.stage.renderer.drawSpan(0, 6, 117, 16, 31, 32, 0, 48, 31);
        this.stage.renderer.drawSpan(0, -70, 87, 32, 64, 0, 0, 32, 64);
        this.stage.renderer.drawSpan(0, -102, 87, 32, 64, 32, 0, 0, 64);
        // The banner shows while the message timer is above 10, so a 30-frame message from
        // showTableMessage stays visible for 20 frames after updateFrame starts counting down.
        if (this.state2.lastIndex > 10) {
            this.scratchRect.x = 0;
            this.scratchRect.width = 240;
            this.scratchRect.y = 212;
            this.scratchRect.height = 48;
            Geometry3D.drawFrame(this.stage.renderer, 0, this.scratchRect, 32, 32);
            this.stage.renderer.drawText(9, 215, this.messageLines[0], 16777215);
            this.stage.renderer.drawText(9, 231, this.messageLines[1], 16777215);
            this.stage.renderer.drawText(9, 247, this.messageLines[2], 16777215);
        }
        // Each source rectangle is filled before its draw call, because the same scratchRect is
        // reused throughout render.
        this.scratchRect.x = 194;
        this.scratchRect.y = 74;
        this.scratchRect.width = 18;
        this.scratchRect.height = 8;
        this.stage.renderer.drawImageMirrored(2, 4, this.hudImage, this.scratchRect);
        this.stage.renderer.drawNumberPadded(110, 4, this.hudImage, this.largeDigitCells, 22, 19, this.state.kind, 9999, true);
        this.stage.renderer.drawCounter(2, 32, this.hudImage, this.smallDigitCells, 9, 8, time);
        // Heading strip: four marks 90 degrees apart starting at the car's y angle, each drawn as
        // a 9 by 8 label on row 2 and a 39 by 5 tick on row 4, wrapped into 0 to 4096.
        int carW = this.motion.target.y;
        int skidThreshold = Renderer3D.degreesToAngle(90);
        this.scratchRect.x = 246;
        this.scratchRect.y = 10;
        this.scratchRect.width = 9;
        this.scratchRect.height = 8;
        // The label and tick offsets of -5 and 5 shift the clipping window and draw position of
        // each part.
        drawEdgeIndicator(206, 2, 32, 50, -5, this.scratchRect, carW);
        this.scratchRect.x = 150;
        this.scratchRect.y = 30;
        this.scratchRect.width = 39;
        this.scratchRect.height = 5;
        drawEdgeIndicator(206, 4, 32, 50, 5, this.scratchRect, carW);
        int currentW = MathUtil.wrap(carW + skidThreshold, 0, 4096);
        this.scratchRect.x = 236;
        this.scratchRect.y = 10;
        this.scratchRect.width = 9;
        this.scratchRect.height = 8;
        drawEdgeIndicator(206, 2, 32, 50, -5, this.scratchRect, currentW);
        this.scratchRect.x = 150;
        this.scratchRect.y = 30;
        this.scratchRect.width = 39;
        this.scratchRect.height = 5;
        drawEdgeIndicator(206, 4, 32, 50, 5, this.scratchRect, currentW);
        int currentW2 = MathUtil.wrap(currentW + skidThreshold, 0, 4096);
        this.scratchRect.x = 246;
        this.scratchRect.y = 1;
        this.scratchRect.width = 9;
        this.scratchRect.height = 8;
        drawEdgeIndicator(206, 2, 32, 50, -5, this.scratchRect, currentW2);
        this.scratchRect.x = 150;
        this.scratchRect.y = 30;
        this.scratchRect.width = 39;
        this.scratchRect.height = 5;
        drawEdgeIndicator(206, 4, 32, 50, 5, this.scratchRect, currentW2);
        int currentW3 = MathUtil.wrap(currentW2 + skidThreshold, 0, 4096);
        this.scratchRect.x = 236;
        this.scratchRect.y = 1;
        this.scratchRect.width = 9;
        this.scratchRect.height = 8;
        drawEdgeIndicator(206, 2, 32, 50, -5, this.scratchRect, currentW3);
        this.scratchRect.x = 150;
        this.scratchRect.y = 30;
        this.scratchRect.width = 39;
        this.scratchRect.height = 5;
        drawEdgeIndicator(206, 4, 32, 50, 5, this.scratchRect, currentW3);
        // Radar blips: each sprite of an active shape group whose entity is not in state -1 and
        // not destroyed is placed relative to the car's position and orientation.
        for (int k = 0; k < shapeGroups.shapes.length; k++) {
            if (shapeGroups.shapes[k].active) {
                for (int m = 0; m < shapeGroups.shapes[k].sprites.length; m++) {
                    Entity e = shapeGroups.shapes[k].sprites[m].texture;
                    if (e.getState() != -1 && !e.isDestroyed()) {
                        Geometry3D.buildTransform(this.workMatrix, this.motion.position, this.motion.target, e.motion.position);
                        int xLocal;
                        int yLocal;
                        int color;
                        // The height component m13 against radarLevel picks packRgb(255, 255, 0)
                        // below, (0, 0, 255) above and (255, 0, 0) at the same level.
                        if (this.workMatrix.m13 < this.radarLevel) {
                            xLocal = 255;
                            yLocal = 255;
                            color = 0;
                        } else if (this.workMatrix.m13 > this.radarLevel) {
                            xLocal = 0;
                            yLocal = 0;
                            color = 255;
                        } else {
                            xLocal = 255;
                            yLocal = 0;
                            color = 0;
                        }
                        int color2 = Renderer3D.packRgb(xLocal, yLocal, color);
                        // World offsets are divided by trackLength into pixels; for example m03 =
                        // 640 with trackLength 20 gives 32 pixels.
                        int scaledX = this.workMatrix.m03 / this.trackLength;
                        int scaledY = this.workMatrix.m23 / this.trackLength;
                        int d = Util3D.sqrt((scaledX * scaledX) + (scaledY * scaledY));
                        this.scratchRect.x = 205 + -scaledX;
                        this.scratchRect.y = 42 + -scaledY;
                        this.scratchRect.width = 3;
                        this.scratchRect.height = 3;
                        // Only blips less than 32 pixels from the radar centre (205, 42) are
                        // drawn, so the 640 example above is left out.
                        if (d < 32) {
                            this.stage.renderer.drawEntity(this.scratchRect, color2);
                        }
                    }
                }
            }
        }
        // The previous and next area boxes are outlined on the radar in two different colours,
        // clipped to a 32-pixel radius.
        if (this.prevValid) {
            lineColor[0] = 16776960;
            drawCircleOnRadar(this.prevState, 32, this.trackLength, 86, -87, lineColor);
        }
        if (this.nextValid) {
            lineColor[0] = 16711680;
            drawCircleOnRadar(this.nextState, 32, this.trackLength, 86, -87, lineColor);
        }
        this.scratchRect.x = 184;
        this.scratchRect.y = 74;
        this.scratchRect.width = 9;
        this.scratchRect.height = 8;
        this.stage.renderer.drawImageMirrored(2, 63, this.hudImage, this.scratchRect);
        this.scratchRect.x = 174;
        this.scratchRect.y = 74;
        this.scratchRect.width = 9;
        this.scratchRect.height = 8;
        this.stage.renderer.drawImageMirrored(2, 203, this.hudImage, this.scratchRect);
        // The energy bar is 128 pixels tall starting at y 73, split at maxBoost: with maxEnergy
        // 1000 and maxBoost 250, energyPct is 96 and boostPct is 32.
        int energyPct = ((this.maxEnergy - this.maxBoost) * 128) / this.maxEnergy;
        int boostPct = (this.maxBoost * 128) / this.maxEnergy;
        if (!this.state2.paused) {
            // Above maxBoost, the part over it fills from the split point upward and the full
            // boost zone is drawn red: endFrame 700 gives remainingLap 450, warnPct 450 * 96 / 750
            // = 57, so the warning rectangle runs from y 112 to 169 and the red one from 169 to
            // 201.
            int remainingLap = this.state2.endFrame - this.maxBoost;
            if (remainingLap > 0) {
                int warnPct = (remainingLap * energyPct) / (this.maxEnergy - this.maxBoost);
                int currentPct = energyPct - warnPct;
                int warnColor = Renderer3D.packRgb(192, 144, 81);
                this.scratchRect.x = 2;
                this.scratchRect.y = 73 + currentPct;
                this.scratchRect.width = 8;
                this.scratchRect.height = warnPct;
                this.stage.renderer.drawEntity(this.scratchRect, warnColor);
                int dangerColor = Renderer3D.packRgb(255, 0, 0);
                this.scratchRect.x = 2;
                this.scratchRect.y = 73 + energyPct;
                this.scratchRect.width = 8;
                this.scratchRect.height = boostPct;
                this.stage.renderer.drawEntity(this.scratchRect, dangerColor);
            } else {
                // At or below maxBoost only the red rectangle shows, bottom-aligned at y 201:
                // endFrame 100 gives redPct 12, remainPct 20, so it starts at y 73 + 96 + 20 =
                // 189.
                int redPct = (this.state2.endFrame * 128) / this.maxEnergy;
                int remainPct = boostPct - redPct;
                int dangerColor = Renderer3D.packRgb(255, 0, 0);
                this.scratchRect.x = 2;
                this.scratchRect.y = 73 + energyPct + remainPct;
                this.scratchRect.width = 8;
                this.scratchRect.height = redPct;
                this.stage.renderer.drawEntity(this.scratchRect, dangerColor);
            }
        } else {
            // Paused bars ignore the split and draw just the red fill over the whole 128 pixels,
            // ending at the same bottom edge.
            int redPct = (this.state2.endFrame * 128) / this.maxEnergy;
            int remainPct = 128 - redPct;
            int dangerColor = Renderer3D.packRgb(255, 0, 0);
            this.scratchRect.x = 2;
            this.scratchRect.y = 73 + remainPct;
            this.scratchRect.width = 8;
            this.scratchRect.height = redPct;
            this.stage.renderer.drawEntity(this.scratchRect, dangerColor);
        }
        // Each status flag restarts its counter at 5, and updateFrame lowers counters by one per
        // frame, so an icon lingers for a few frames after its flag clears.
        if (this.state.damaged) {
            this.state2.bounds[2] = 5;
        }
        if (this.state.exploded) {
            this.state2.bounds[0] = 5;
        }
        if (this.state.destroyed) {
            this.state2.bounds[3] = 5;
        }
        if (this.state.smoking) {
            this.state2.bounds[1] = 5;
        }
        // All status icons share a 74 by 11 size; only the source origin changes.
        this.scratchRect.width = 74;
        this.scratchRect.height = 11;
        // Icon 5 is tied to the paused flag rather than to a counter.
        if (this.state2.paused) {
            this.scratchRect.x = this.statusIconCells[5].srcX;
            this.scratchRect.y = this.statusIconCells[5].srcY;
            this.stage.renderer.drawImageMirrored(13, 176, this.hudImage, this.scratchRect);
        }
        // Icon 4 blinks with the alarm: it shows while the alarm cycle position is below
        // blinkThreshold, and never when both alarm values are 0.
        if (this.state2.bounds[4] < this.blinkThreshold) {
            this.scratchRect.x = this.statusIconCells[4].srcX;
            this.scratchRect.y = this.statusIconCells[4].srcY;
            this.stage.renderer.drawImageMirrored(13, 188, this.hudImage, this.scratchRect);
        }
        if (this.state2.bounds[3] > 0) {
            this.scratchRect.x = this.statusIconCells[3].srcX;
            this.scratchRect.y = this.statusIconCells[3].srcY;
            this.stage.renderer.drawImageMirrored(13, 200, this.hudImage, this.scratchRect);
        }
        if (this.state2.bounds[0] > 0) {
            this.scratchRect.x = this.statusIconCells[0].srcX;
            this.scratchRect.y = this.statusIconCells[0].srcY;
            this.stage.renderer.drawImageMirrored(164, 176, this.hudImage, this.scratchRect);
        }
        if (this.state2.bounds[1] > 0) {
            this.scratchRect.x = this.statusIconCells[1].srcX;
            this.scratchRect.y = this.statusIconCells[1].srcY;
            this.stage.renderer.drawImageMirrored(164, 188, this.hudImage, this.scratchRect);
        }
        if (this.state2.bounds[2] > 0) {
            this.scratchRect.x = this.statusIconCells[2].srcX;
            this.scratchRect.y = this.statusIconCells[2].srcY;
            this.stage.renderer.drawImageMirrored(164, 200, this.hudImage, this.scratchRect);
        }
        this.scratchRect.x = 74;
        this.scratchRect.y = 12;
        // The weapon label is right-aligned so its right edge sits at x 238; a label 63 wide
        // starts at 152 + 86 - 63 = 175.
        if (this.state2.active || this.state2.hidden) {
            this.scratchRect.x = this.weaponLabelRects[9].x;
            this.scratchRect.y = this.weaponLabelRects[9].y;
            this.scratchRect.width = this.weaponLabelRects[9].width;
            this.scratchRect.height = this.weaponLabelRects[9].height;
            this.stage.renderer.drawImageMirrored(152 + (86 - this.weaponLabelRects[9].width), 76, this.hudImage, this.scratchRect);
        } else {
            // The slot's state.type indexes the ten label rectangles, so it must be 0 to 9.
            Rect barIcon = this.weaponLabelRects[this.carSlots[this.state2.mode].state.type];
            this.stage.renderer.drawImageMirrored(152 + (86 - barIcon.width), 76, this.hudImage, barIcon);
            this.stage.renderer.drawNumberPadded(189, 86, this.hudImage, this.smallDigitCells, 10, 8, this.carSlots[this.state2.mode].kind, this.carSlots[this.state2.mode].state.kind, false);
            // The separator cell 11 is drawn at the same x as the first number.
            this.scratchRect.x = this.smallDigitCells[11].srcX;
            this.scratchRect.y = this.smallDigitCells[11].srcY;
            this.scratchRect.width = 10;
            this.scratchRect.height = 8;
            this.stage.renderer.drawImageMirrored(189, 86, this.hudImage, this.scratchRect);
            this.stage.renderer.drawNumberPadded(239, 86, this.hudImage, this.smallDigitCells, 10, 8, this.carSlots[this.state2.mode].state.kind, this.carSlots[this.state2.mode].state.kind, false);
        }
    }

    /**
     * Despite its name it clips the four edges of an axis-aligned area box to a circle of radius *
     * scale world units around the car. x0 and y0 act as the box's x edges and z0 and x1 as its z
     * edges, all made relative to the car's position first.
     */
    private void drawCircleOnRadar(Vec6 rect, int radius, int scale, int x, int y, int[] color) {
        // Any exception while clipping or drawing ends the method quietly, leaving the remaining
        // edges undrawn.
        try {
            int edgeLft = rect.x0 - this.motion.position.x;
            int edgeRt = rect.y0 - this.motion.position.x;
            int edgeTop = rect.z0 - this.motion.position.z;
            int edgeBot = rect.x1 - this.motion.position.z;
            // For an edge at distance d inside the circle, the half chord is sqrt(innerR^2 - d^2):
            // with radius 32 and scale 20, innerR is 640, and an edge at z 384 gives 512.
            int innerR = radius * scale;
            if (edgeBot < innerR && edgeBot > -innerR) {
                int arc = Util3D.sqrt((innerR * innerR) - (edgeBot * edgeBot));
                // The segment is the overlap of the chord with the box's other two edges, and it
                // is drawn only when that overlap is not empty.
                this.tmpVecA.x = -arc > edgeRt ? -arc : edgeRt;
                this.tmpVecA.y = 0;
                this.tmpVecA.z = edgeBot;
                this.tmpVecB.x = arc < edgeLft ? arc : edgeLft;
                this.tmpVecB.y = 0;
                this.tmpVecB.z = edgeBot;
                if (this.tmpVecA.x < this.tmpVecB.x) {
                    drawRadarLine(this.tmpVecA, this.tmpVecB, scale, x, y, color);
                }
            }
            if (edgeTop < innerR && edgeTop > -innerR) {
                int arc2 = Util3D.sqrt((innerR * innerR) - (edgeTop * edgeTop));
                this.tmpVecA.x = -arc2 > edgeRt ? -arc2 : edgeRt;
                this.tmpVecA.y = 0;
                this.tmpVecA.z = edgeTop;
                this.tmpVecB.x = arc2 < edgeLft ? arc2 : edgeLft;
                this.tmpVecB.y = 0;
                this.tmpVecB.z = edgeTop;
                if (this.tmpVecA.x < this.tmpVecB.x) {
                    drawRadarLine(this.tmpVecA, this.tmpVecB, scale, x, y, color);
                }
            }
            // The two x edges are handled the same way, with the chord limited by the z edges.
            if (edgeRt < innerR && edgeRt > -innerR) {
                int arc3 = Util3D.sqrt((innerR * innerR) - (edgeRt * edgeRt));
                this.tmpVecA.x = edgeRt;
                this.tmpVecA.y = 0;
                this.tmpVecA.z = -arc3 > edgeBot ? -arc3 : edgeBot;
                this.tmpVecB.x = edgeRt;
                this.tmpVecB.y = 0;
                this.tmpVecB.z = arc3 < edgeTop ? arc3 : edgeTop;
                if (this.tmpVecA.z < this.tmpVecB.z) {
                    drawRadarLine(this.tmpVecA, this.tmpVecB, scale, x, y, color);
                }
            }
            if (edgeLft < innerR && edgeLft > -innerR) {
                int arc4 = Util3D.sqrt((innerR * innerR) - (edgeLft * edgeLft));
                this.tmpVecA.x = edgeLft;
                this.tmpVecA.y = 0;
                this.tmpVecA.z = -arc4 > edgeBot ? -arc4 : edgeBot;
                this.tmpVecB.x = edgeLft;
                this.tmpVecB.y = 0;
                this.tmpVecB.z = arc4 < edgeTop ? arc4 : edgeTop;
                if (this.tmpVecA.z < this.tmpVecB.z) {
                    drawRadarLine(this.tmpVecA, this.tmpVecB, scale, x, y, color);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Places one heading mark: the angle is mapped to pixels with currentX pixels per 90 degrees
     * around anchorX, then clipped to a window of baseY pixels on each side; spriteX is the screen
     * y of the drawing. barRect is trimmed in place.
     */
    private void drawEdgeIndicator(int anchorX, int spriteX, int baseY, int currentX, int currentW, Rect barRect, int currentH) {
        int maxW = Renderer3D.degreesToAngle(90);
        int d = Renderer3D.degreesToAngle(180);
        int heading = Renderer3D.degreesToAngle(360);
        int curX = anchorX;
        // Angles below 180 degrees go right of the anchor; an angle of half of 90 degrees gives
        // 206 + 25 = 231.
        if (currentH < d) {
            curX = anchorX + ((currentH * currentX) / maxW);
        } else if (currentH <= d) {
            return;
        } else {
            curX = anchorX - (((heading - currentH) * currentX) / maxW);
        }
        // The window is shifted against currentW; for anchor 206, half-width 32 and offset -5 it
        // spans 179 to 243, and a mark computed at 231 is drawn at 226.
        int barLeft = anchorX - baseY - currentW;
        int barRight = anchorX + baseY - currentW;
        // A mark entirely outside the window is skipped.
        if (curX <= barLeft - barRect.width || curX >= barRight) {
            return;
        }
        // Right clipping only narrows the source; left clipping also moves the source x by the
        // same amount, so the visible pixels stay aligned.
        if (curX + barRect.width > barRight) {
            barRect.width = barRight - curX;
        }
        if (curX < barLeft) {
            barRect.width -= barLeft - curX;
            barRect.x += barLeft - curX;
            curX = barLeft;
        }
        this.stage.renderer.drawImageMirrored(curX + currentW, spriteX, this.hudImage, barRect);
    }

    /**
     * Advances the base car first, then updates the alarm pacing and all HUD countdowns once per
     * frame.
     */
    @Override
    public final void updateFrame(ParticlePool pool, Settings settings, ShapeGroup cullSet, boolean frameDrop) {
        super.updateFrame(pool, settings, cullSet, frameDrop);
        // The car counts as out of the area when it crosses any edge of prevState, with x0 and y0
        // used as the x bounds and z0 and x1 as the z bounds.
        if (this.motion.position.x > this.prevState.x0 || this.motion.position.x < this.prevState.y0 || this.motion.position.z > this.prevState.z0 || this.motion.position.z < this.prevState.x1) {
            int edgeDistA = 0;
            int edgeDistB = 0;
            // The distance to nextState's edge is taken on the side that was crossed in each axis;
            // an axis still inside uses the far-side formula.
            if (this.motion.position.z < this.prevState.x1) {
                edgeDistA = this.motion.position.z - this.nextState.x1;
            } else {
                edgeDistA = this.nextState.z0 - this.motion.position.z;
            }
            if (this.motion.position.x < this.prevState.y0) {
                edgeDistB = this.motion.position.x - this.nextState.y0;
            } else {
                edgeDistB = this.nextState.x0 - this.motion.position.x;
            }
            // Negative distances are clamped to 0, and the smaller axis sets the pace: 600 units
            // gives beepPeriod 2 + 3 = 5 and blinkThreshold 2 + 1 = 3, so the car beeps faster as
            // it nears nextState's edge.
            int maxEdge = MathUtil.max(edgeDistA, 0);
            int maxFront = MathUtil.max(edgeDistB, 0);
            if (maxEdge < maxFront) {
                this.beepPeriod = 2 + (maxEdge / 200);
                this.blinkThreshold = 2 + (maxEdge / 400);
            } else {
                this.beepPeriod = 2 + (maxFront / 200);
                this.blinkThreshold = 2 + (maxFront / 400);
            }
        } else {
            // Back inside, both values return to 0, which silences the alarm and hides icon 4.
            this.blinkThreshold = 0;
            this.beepPeriod = 0;
        }
        // The status counters for icons 0 to 3 count down to a floor of 0.
        this.state2.bounds[2]--;
        if (this.state2.bounds[2] <= 0) {
            this.state2.bounds[2] = 0;
        }
        this.state2.bounds[0]--;
        if (this.state2.bounds[0] <= 0) {
            this.state2.bounds[0] = 0;
        }
        this.state2.bounds[3]--;
        if (this.state2.bounds[3] <= 0) {
            this.state2.bounds[3] = 0;
        }
        this.state2.bounds[1]--;
        if (this.state2.bounds[1] <= 0) {
            this.state2.bounds[1] = 0;
        }
        // The message timer counts down the same way; render shows the banner above 10 and
        // hasActiveMessage reports it above 0.
        this.state2.lastIndex--;
        if (this.state2.lastIndex <= 0) {
            this.state2.lastIndex = 0;
        }
        // bounds[4] is the alarm cycle position: it runs from 0 to beepPeriod - 1 and plays the
        // alarm on each wrap, only while beepPeriod is above 0.
        this.state2.bounds[4]++;
        if (this.state2.bounds[4] >= this.beepPeriod) {
            this.state2.bounds[4] = 0;
            if (this.beepPeriod > 0) {
                this.stage.sound.requestPhraseAndPlay(2, this.alarmSound, -1, 2, 1, true);
            }
        }
    }

    /**
     * Copies exactly three entries, so msg needs at least three, and starts the message timer at
     * duration.
     */
    final void showMessage(String[] msg, int duration) {
        this.state2.lastIndex = duration;
        this.messageLines[0] = msg[0];
        this.messageLines[1] = msg[1];
        this.messageLines[2] = msg[2];
    }

    /**
     * Table messages last 30 frames; index must be 0 to 6.
     */
    final void showTableMessage(int index) {
        showMessage(this.messageTable[index], 30);
    }

    /**
     * Stays true for the whole duration, including the last 10 frames after the banner is no
     * longer drawn.
     */
    final boolean hasActiveMessage() {
        return this.state2.lastIndex > 0;
    }

    /**
     * Blanks all three lines and stops the timer, so the banner is hidden at once.
     */
    private void resetMessages() {
        for (int slot = 0; slot < 3; slot++) {
            this.messageLines[slot] = "";
        }
        this.state2.lastIndex = 0;
    }
}
