package app.battle;

import com.jblend.graphics.j3d.ActionTable;
import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Figure;
import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Util3D;
import com.jblend.graphics.j3d.Vector3D;
import app.render.AssetLoader;
import app.render.GameContext;
import app.render.MathUtil;
import app.render.Renderer3D;

/**
 * Vehicle processing
 */
class Vehicle extends Entity {
    /** Shot state */
    ShotState	shot = new ShotState();
    /** Linked entity */
    Entity		track;
    /** Acceleration */
    int			thrust;
    /** Braking */
    int			brake;
    /** Reverse acceleration */
    int			reverse;
    /** Maximum rotation speed */
    int			maxTurn;
    /** Vehicle model */
    Figure		model2;
    /** Body motion */
    ActionTable	actions;
    /** Vehicle textures */
    Texture[]	textures;
    /** Part slots */
    ActorSlot[]	parts;
    /** View angle */
    int			viewAngle;
    /** Collision handler */
    HitTester	physics;
    /** Vehicle speed */
    Vector3D	speed;
    /** Temporary angle */
    Vector3D	tmpAngles;
    /** Affine transformation matrix */
    AffineTrans	transform;
	/** Output buffer of the hit check */
	int[]		contacts;

	/**
	 * Compares a random byte with two thresholds
	 * @param r1 Lower threshold
	 * @param r2 Upper threshold
	 * @return 1 if below r1, -1 if below r2, otherwise 0
	 */
	static int compareRandom(int r1, int r2)
	{
		int r;
        // r is masked to 0-255. The -1 result needs r1 <= r < r2, so it never occurs when r2 <=
        // r1.
        if ((r = 0xff & MathUtil.nextRandomByte()) < r1) {
            return 1;
        } else if (r < r2) {
            return -1;
        } else {
            return 0;
        }
	}

    /**
     * Resets horizontal velocity and rotation speed
     */
    final void resetVelocity() {
        // Vertical velocity is kept, so falling or climbing continues.
        motion.velocity.x = motion.velocity.z = motion.up.x = motion.up.y = motion.up.z = 0;
    }

    /**
     * Align rotation angle
     * @param r1 Minimum distance to the target
     * @param vTarget Reference point
     * @return true:Rotation is possible, false:Rotation is impossible
     */
    final boolean aimAt(int r1, Vector3D vTarget) {
        try {
            Geometry3D.buildTransform(
                this.transform, this.motion.position, this.motion.target, vTarget);
            // Offsets above 25000 are rejected before squaring; two squares of 25000 total 1.25e9,
            // which stays below the int maximum.
            if (MathUtil.abs(this.transform.m03) > 25000 || MathUtil.abs(this.transform.m23) > 25000) {
                return false;
            } else {
                if (Util3D.sqrt(this.transform.m03 * this.transform.m03 +
                                this.transform.m23 * this.transform.m23) < r1) {
                    return false;
                } else {
                    Geometry3D.computeAngles(
                        this.tmpAngles, this.stage.renderer, this.transform);
                    this.tmpAngles.y =
                        MathUtil.max(this.tmpAngles.y, -this.maxTurn);
                    this.tmpAngles.y =
                        MathUtil.min(this.tmpAngles.y, this.maxTurn);
                    this.motion.up.y = this.tmpAngles.y;
                    return true;
                }
            }
        } catch (Exception exception) {
            // Any exception counts as rotation possible and leaves the angular velocity as it was.
            return true;
        }
    }

    /**    
     *  Setting parts
     *  @param n Number of parts
     *  @param ds Data string
     *  @param j Start index of data string
     */
    final void loadParts(int n, byte[] ds, int j) {
    	int i;
        for (i = 0, j += 16; i < n; i++, j += 16) {
            parts[i].state.mainModel.index = MathUtil.packShort(ds[j + 2], ds[j + 3]);
            // Integer ratio: size 300 and health 100 give 3; size not above health gives 1.
            parts[i].state.mainModel.lifespan = parts[i].state.length > parts[i].state.damage ?
                             parts[i].state.length / parts[i].state.damage : 1;
        }
    }

    /**
     * Selects the active part
     * @param i Part index
     */
    final void selectPart(int i) {
        // The index is stored as a byte, and the part's tick count is copied into the shot.
        shot.kind = (byte) i;
        shot.ticks = parts[shot.kind].state.ticks;
    }

    /** Constructor */
    public Vehicle(GameContext context) {
        super(context);
		track		= null;
		reverse		= 0;
		maxTurn		= 0;
		model2		= null;
		actions		= null;
		textures	= null;
		parts		= null;
		viewAngle	= 0;
		physics		= new BounceBehavior();
		speed		= new Vector3D();
		tmpAngles	= new Vector3D();
		transform	= new AffineTrans();
		// One-element output buffer filled by the hit check in updateFrame.
		contacts	= new int[1];
    }

    /**
     * Vehicle loading process
     */
    final void load(int n, int model, byte[] data, int j, Entity track) {
        try {
            reset();
            int i;
            for (i = 0,
                 n = n > 2 ? 2 : n,
                 parts = new ActorSlot[2];
                 i < n; i++) {
                parts[i] = new ActorSlot();
            }
            // Slots at index n and above stay null; with n of 0 this line throws and the empty
            // catch leaves the vehicle unloaded.
            parts[0].kind		= 0;
            parts[0].lifetime	= 0;
            int k;
            // Part records are 16 bytes each after a 16-byte header: bytes 4-5 size, 6-7 strength,
            // 8-9 health, 10-11 turn in degrees.
            for (i = 0, k = j + 16; i < n; i++) {
                short health = MathUtil.packShort(data[k + 8], data[k + 9]);
                parts[i].state.status = 0;
                parts[i].state.strength = MathUtil.packShort(data[k + 6], data[k + 7]);
                parts[i].state.ticks = 0;
                parts[i].state.timer = 0;
                parts[i].state.damage = health;
                parts[i].state.position.x = parts[i].state.position.y =
                    parts[i].state.position.z = 0;
            	//Angle movement sensitivity
                int turn = Renderer3D.degreesToAngle(
                        MathUtil.packShort(data[k + 10], data[k + 11]));
                parts[i].state.velocity.x = parts[i].state.velocity.y = turn;
                parts[i].state.velocity.z = Renderer3D.degreesToAngle(0);
            	// Vehicle size
                short size = MathUtil.packShort(data[k + 4], data[k + 5]);
                parts[i].state.length = size;
                parts[i].state.kind = 999;
                // For slot 0 this reads the 999 just set above, so the line must stay after the
                // kind assignment.
                parts[i].kind	= parts[0].state.kind;
                parts[i].lifetime	= 0;
                parts[i].position = null;
                k += 16;
            }
            AssetLoader loader = new AssetLoader();
            model2 = loader.getFigure(model);
            textures = new Texture[2];
            textures[0] = loader.getTexture(2009);
            textures[1] = loader.getTexture(2008);
            this.hitSound = loader.getSound(21109);
            // Collects garbage once all figures, textures and sounds are held.
            System.gc();
        	// Damage values from the header coefficients
            short bodyValue = MathUtil.packShort(data[j + 2], data[j + 3]);
            int bodyLevel = (bodyValue * 100 / 2000 + 5) / 10;
            short shellValue = MathUtil.packShort(data[j + 4], data[j + 5]);
            int shellLevel = (shellValue * 100 / 2000 + 5) / 10;
            // Damage from a header coefficient: value 2000 gives level (100+5)/10 = 10, then 45 -
            // ((2000 - 8*1100/10)/5 + 5)/10 = 45 - 22 = 23.
            this.bodyDamage = 45 - ((bodyValue - (18 - bodyLevel) * 1100 / 10) / 5 + 5) / 10;
            this.shellDamage = 45 - ((shellValue - (18 - shellLevel) * 1100 / 10) / 5 + 5) / 10;
        	// Acceleration. Braking. Backward acceleration
            thrust = data[j + 8] * 10;
            brake = data[j + 9] * 10;
            reverse = data[j + 10] * 10;
        	// Maximum angular speed
            maxTurn = Renderer3D.degreesToAngle(data[j + 11]);
            this.track = track;
            interval = 0;
            // The type is set last, after all other fields are loaded.
            setKind(MathUtil.packShort(data[j + 0], data[j + 1]));
        } catch (Exception exception) {
        }
    }

    /**
     * Collision detection process
     * @param collider Collision detector
     * @return always true
     */
    public final boolean onCollide(TerrainPatch collider) {
        // Collision flags are stored in age; bit 2 zeroes vertical velocity in updateFrame.
        age = collider.collideSphere(
            motion.position, motion.velocity, motion.target, localBounds.extent, true);
        return true;
    }

    /**
     * Character update processing
     * @param shots Shot stage collision detection manager
     * @param settings Stage settings
	 * @param particleCullSet Particle cut settings
     * @param freeze true: no movement, the shot position is reset
     */
    public final void updateFrame(
        ParticlePool shots, Settings settings, ShapeGroup particleCullSet,
		boolean freeze)
    {
        try {
            // True ends the frame here, skipping all movement.
            if (updateBehavior(shots)) {
                return;
            }
            if (!freeze) {
                tmpAngles.x = viewAngle;
                tmpAngles.y = motion.target.y;
                tmpAngles.z = motion.target.z;
            	// Resolve the pending shot of the active part
                if (shot.active) {
                    int hit;
                    if ((hit = parts[shot.kind].model.handleCollision(
                    		parts[shot.kind], stage, layer,
                    		shot.kind, shots, track,
                    		motion.position, motion.target,
                    		state.pursuing, false, shot.ticks)) > 0) {
                        // A positive hit result marks the slot with its hit value; the shot is
                        // cleared either way.
                        parts[shot.kind].kind =
                        										parts[shot.kind].state.kind;
                    }
                    shot.active = false;
                }
                // Count down the slot timer
                if (parts[shot.kind].lifetime > 0) {
                    parts[shot.kind].lifetime--;
                }
                // Physics runs before the clamp, so the clamp limits whatever turn speed it
                // produced.
                physics.testHit(
                    motion, speed, brake, thrust, nextState, prevState);
            	// Clamp rotation speed
                if (motion.up.y > maxTurn) {
                    motion.up.y = maxTurn;
                }
                if (motion.up.y < -maxTurn) {
                    motion.up.y = -maxTurn;
                }
                if ((age & 2) != 0) {
                    motion.velocity.y = 0;
                }
            	// Update heading
                motion.target.y += motion.up.y;
                // Keeps the heading within one full turn starting at 0.
                motion.target.y = MathUtil.wrap(motion.target.y, 0,
                							   Renderer3D.degreesToAngle(360));
            	// Update coordinate position
                motion.position.y += motion.velocity.y;
                // Sin and cos are scaled so 4096 is 1.0; velocity.z moves along the heading and
                // velocity.x sideways. At heading 0 with velocity.z 100, z grows by 100.
                motion.position.z += Util3D.cos(motion.target.y) * motion.velocity.z / 4096;
                motion.position.x += Util3D.sin(motion.target.y) * motion.velocity.z / 4096;
                motion.position.z += Util3D.sin(motion.target.y) * motion.velocity.x / 4096;
                motion.position.x -= Util3D.cos(motion.target.y) * motion.velocity.x / 4096;
                if (track.getState() == 1) {
                    int n;
                    // The same 30-degree value n is passed for both angle limits. No hit means
                    // keep pursuing; a hit destroys the track.
                    if (!Geometry3D.checkHit(contacts, motion.position, motion.target, track,
                    	128, parts[shot.kind].state.length,
                    	n = Renderer3D.degreesToAngle(30), n)) {
                        state.pursuing = true;
                    } else {
                        track.markDestroyed();
                    }
                } else {
                    state.pursuing = false;
                }
            } else {
                // When frozen, only the shot position is reset; the vehicle does not move.
                shot.position.x = shot.position.y = shot.position.z = 0;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Object rendering process
     * @param c Camera data
     */
    public final void handleEvent(CameraRig c) {
        // Turns -90 degrees and applies -ammo, then combines the result with the camera view
        // before drawing.
        buildTransform(tmpTransC,
        			   Renderer3D.degreesToAngle(-90), -ammo);
        transform.multiply(c.getViewTransform(), tmpTransC);
        this.stage.renderer.drawFigure(
            this.transform, this.model2, this.actions,
            this.textures, shot.level);
    }

    /**
     * Object type settings
	 * @param i Object type
     */
    public final void setKind(int i) {
        state.kind = i;
    }

    /** Setup from a stage record; the actors that need one override it */
    void loadStage(Context request, byte[] data, int dataOffset, Texture texture, Entity owner, int option, int flags) {
    }
}
