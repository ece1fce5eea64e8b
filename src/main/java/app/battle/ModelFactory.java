/*
 * Builds the sprite and model sets for battle units and their effects. loadUnitParts copies a
 * SpriteEntry's mesh numbers into an ActorSlot's state. It then picks a stance builder by slot id
 * (0, 1 or 2) and entry type, and that builder fills mainModel, bodyModel or innerModel and a
 * parts array through initSprite followed by setBoundsQuad or setFrameQuad. buildPair and
 * buildQuad make free-standing effect sprite arrays from the same recipe. Every builder works
 * through one cameraOffset vector per factory, whose y must be set before each initSprite call,
 * and the updaters and renderers are static instances shared by every factory.
 */
package app.battle;

import app.render.AssetLoader;
import app.render.Renderer3D;
import com.jblend.graphics.j3d.Figure;
import com.jblend.graphics.j3d.Vector3D;

public final class ModelFactory {

    /**
     * One instance of each updater and renderer, shared by every ModelFactory and every sprite it
     * builds. initSprite stores a reference to these objects in the sprite, so any state held
     * inside one of them is common to all sprites that use it.
     */
    static ChaseMover        idleController      = new ChaseMover();
    static DragMotion        attackController    = new DragMotion();
    static PivotController   pivotController     = new PivotController();
    static ParticleMotion    formationController = new ParticleMotion();

    /**
     * This group is handed to the stance builders as updaters and drawers, or stored by
     * loadUnitParts in ActorSlot.model. The three formation getters at the end expose
     * swordController, lancerController and bannerController as Collider2.
     */
    static FollowMover       shieldController    = new FollowMover();
    static Movement          guardController     = new Movement();
    static SwordController   swordController     = new SwordController();
    static ProjectileSpread  lancerController    = new ProjectileSpread();
    static ProjectileStraight bannerController   = new ProjectileStraight();
    static BannerController  moveController      = new BannerController();
    static BillboardDrawer   stanceController    = new BillboardDrawer();
    static RotatingDrawer    greatController     = new RotatingDrawer();
    static ModelDrawer       spearController     = new ModelDrawer();

    /**
     * Source of every texture, figure and sound the builders use; unlike the controllers, each
     * factory has its own loader.
     */
    AssetLoader resourceTable   = new AssetLoader();
    /**
     * Scratch vector reused by every build call. Only its y component is ever given a nonzero
     * value (15, 35 or 40), and initSprite copies its components into the sprite's velocity. A
     * sprite therefore keeps the y value that was current at its own initSprite call.
     */
    Vector3D    cameraOffset    = new Vector3D();

    public ModelFactory() {
        new Vector3D();
        new Vector3D();
        new Vector3D();
    }

    // Resets a sprite; every sprite shares texture 2008, the texId argument is not used.
    private static boolean initSprite(ObjectModel sprite, AssetLoader res, int texId, int life,
            int speed, Updater updater, Renderer drawer, int scaleX, int scaleY, int scaleZ, Vector3D offset) {
        sprite.lifespan = life;
        // speed goes into all three offset components; the main models use 80, and the banner main
        // model uses half of state.length.
        sprite.offset.x = speed;
        sprite.offset.y = speed;
        sprite.offset.z = speed;
        // Geometry is cleared here, so the quad setters or a getFigure assignment must run after
        // initSprite, not before, or their result would be wiped.
        sprite.figure = null;
        sprite.indices = null;
        sprite.colors = null;
        sprite.sortKey = 0;
        sprite.textures[0] = res.getTexture(2008);
        sprite.updater = updater;
        sprite.drawer = drawer;
        // All three scale components come from scaleX. scaleY, read as permille, becomes drift,
        // and scaleZ, read as degrees, becomes gravity. For the common part arguments 100, 200, 35
        // that is scale from 100, drift from 200 and gravity from 35 degrees.
        sprite.scale.x = Renderer3D.permilleToAngle(scaleX);
        sprite.scale.y = Renderer3D.permilleToAngle(scaleX);
        sprite.scale.z = Renderer3D.permilleToAngle(scaleX);
        sprite.drift = Renderer3D.permilleToAngle(scaleY);
        sprite.gravity = Renderer3D.degreesToAngle(scaleZ);
        // The ints are copied one by one rather than the vector being kept, so later changes to
        // cameraOffset leave this sprite unchanged.
        sprite.velocity.x = offset.x;
        sprite.velocity.y = offset.y;
        sprite.velocity.z = offset.z;
        return true;
    }

    private static void setBoundsQuad(ObjectModel sprite, int left, int right, int top, int bottom,
            int u, int v, int w, int h, int colorData) {
        // Here colors holds a size and a texture rectangle rather than per-corner data: [0] is the
        // width, [1] the height and [3..6] the rectangle's corners, while indices stays null from
        // initSprite. With range 300 and u, v, w, h of 64, 64, 63, 63, the array is 600, 600, 0,
        // 64, 64, 127, 127, 0.
        sprite.colors = new int[8];
        sprite.colors[0] = -left + right;
        sprite.colors[1] = -top + bottom;
        sprite.colors[2] = 0;
        sprite.colors[3] = u;
        sprite.colors[4] = v;
        sprite.colors[5] = u + w;
        sprite.colors[6] = v + h;
        sprite.colors[7] = 0;
        // colorData is ORed into a fixed flag word, and every caller of this method passes 64.
        sprite.sortKey = 0x5002010 | colorData;
    }

    private static void setFrameQuad(ObjectModel sprite, int left, int top, int right, int bottom,
            int u, int v, int w, int h, int colorData) {
        // indices holds four corners of three components each, all with 0 in the middle: (left, 0,
        // bottom), (top, 0, bottom), (top, 0, right), (left, 0, right). So left and top span the
        // first axis and bottom and right the third. The call with -150, 150, -150, 150 gives a
        // square running from -150 to 150 on both axes.
        sprite.indices = new int[12];
        sprite.indices[0] = left;
        sprite.indices[1] = 0;
        sprite.indices[2] = bottom;
        sprite.indices[3] = top;
        sprite.indices[4] = 0;
        sprite.indices[5] = bottom;
        sprite.indices[6] = top;
        sprite.indices[7] = 0;
        sprite.indices[8] = right;
        sprite.indices[9] = left;
        sprite.indices[10] = 0;
        sprite.indices[11] = right;
        // One texture pair per corner, in the same order as the corners: (u, v), (u+w, v), (u+w,
        // v+h), (u, v+h).
        sprite.colors = new int[8];
        sprite.colors[0] = u;
        sprite.colors[1] = v;
        sprite.colors[2] = u + w;
        sprite.colors[3] = v;
        sprite.colors[4] = u + w;
        sprite.colors[5] = v + h;
        sprite.colors[6] = u;
        sprite.colors[7] = v + h;
        // This fixed word differs from the one setBoundsQuad uses; callers pass 64, or 32 for the
        // inner models.
        sprite.sortKey = 0x4003000 | colorData;
    }

    // Same quad as setFrameQuad, with the texture coordinates walked in the other direction.
    private static void setFrameQuadAlt(ObjectModel sprite, int left, int top, int right, int bottom,
            int u, int v, int w, int h, int colorData) {
        sprite.indices = new int[12];
        sprite.indices[0] = left;
        sprite.indices[1] = 0;
        sprite.indices[2] = bottom;
        sprite.indices[3] = top;
        sprite.indices[4] = 0;
        sprite.indices[5] = bottom;
        sprite.indices[6] = top;
        sprite.indices[7] = 0;
        sprite.indices[8] = right;
        sprite.indices[9] = left;
        sprite.indices[10] = 0;
        sprite.indices[11] = right;
        // For the innerModel call with u 96, v 160, w 63 and h 31, the corners get (96,160),
        // (96,191), (159,191), (159,160).
        sprite.colors = new int[8];
        sprite.colors[0] = u;
        sprite.colors[1] = v;
        sprite.colors[2] = u;
        sprite.colors[3] = v + h;
        sprite.colors[4] = u + w;
        sprite.colors[5] = v + h;
        sprite.colors[6] = u + w;
        sprite.colors[7] = v;
        sprite.sortKey = 0x4003000 | colorData;
    }

    /**
     * Returns two billboard sprites sized 2*range square. models[0] is updated by pivotController
     * and uses the texture rectangle at (64,64). models[1] is updated by formationController,
     * lives life + 3 and uses the rectangle at (0,0).
     */
    public final ObjectModel[] buildPair(int life, int range) {
        ObjectModel[] models = new ObjectModel[2];
        // Only y is set here. x and z keep their previous values, and every method shown only ever
        // sets them to 0.
        this.cameraOffset.y = 0;
        models[0] = new ObjectModel();
        if (!initSprite(models[0], this.resourceTable, 100, life, 300, this.pivotController,
                this.stanceController, 100, 200, 35, this.cameraOffset))
            return null;
        setBoundsQuad(models[0], -range, range, -range, range, 64, 64, 63, 63, 64);
        // Only models[1] picks up this 40.
        this.cameraOffset.y = 40;
        models[1] = new ObjectModel();
        if (!initSprite(models[1], this.resourceTable, 101, life + 3, 300, this.formationController,
                this.stanceController, 500, 100, 10, this.cameraOffset))
            return null;
        setBoundsQuad(models[1], -range, range, -range, range, 0, 0, 63, 63, 64);
        return models;
    }

    /**
     * Two buildPair-style pairs in one array, the first sized by range1 and the second by range2.
     * models[0] and models[2] follow buildPair's models[0]; models[1] and models[3] follow its
     * models[1].
     */
    public final ObjectModel[] buildQuad(int life, int range1, int range2) {
        ObjectModel[] models = new ObjectModel[4];
        this.cameraOffset.y = 0;
        models[0] = new ObjectModel();
        if (!initSprite(models[0], this.resourceTable, 100, life, 300, this.pivotController,
                this.stanceController, 100, 200, 35, this.cameraOffset))
            return null;
        setBoundsQuad(models[0], -range1, range1, -range1, range1, 64, 64, 63, 63, 64);
        this.cameraOffset.y = 40;
        models[1] = new ObjectModel();
        if (!initSprite(models[1], this.resourceTable, 101, life + 3, 300, this.formationController,
                this.stanceController, 500, 100, 10, this.cameraOffset))
            return null;
        setBoundsQuad(models[1], -range1, range1, -range1, range1, 0, 0, 63, 63, 64);
        // y is reset to 0 before models[2] so that it does not inherit the 40 just given to
        // models[1].
        this.cameraOffset.y = 0;
        models[2] = new ObjectModel();
        if (!initSprite(models[2], this.resourceTable, 102, life, 300, this.pivotController,
                this.stanceController, 100, 200, 35, this.cameraOffset))
            return null;
        setBoundsQuad(models[2], -range2, range2, -range2, range2, 64, 64, 63, 63, 64);
        // As in the first pair, only models[3] of the second pair gets velocity.y 40.
        this.cameraOffset.y = 40;
        models[3] = new ObjectModel();
        if (!initSprite(models[3], this.resourceTable, 103, life + 3, 300, this.formationController,
                this.stanceController, 500, 100, 10, this.cameraOffset))
            return null;
        setBoundsQuad(models[3], -range2, range2, -range2, range2, 0, 0, 63, 63, 64);
        return models;
    }

    /**
     * Builds the sprites for slot 0 types 1 and 4. mainModel is a 400-square billboard driven by
     * the caller's updater, innerModel is a frame quad whose length comes from state.damage, and
     * two parts copy buildPair's recipe at range 300. bodyModel is not assigned here, so it keeps
     * whatever it held before.
     */
    final boolean initUnitPart(ActorSlot id, Updater controller) {
        // All three components are zeroed first, because the previous build may have left y at 15,
        // 35 or 40.
        this.cameraOffset.x = 0;
        this.cameraOffset.y = 0;
        this.cameraOffset.z = 0;
        id.state.mainModel = new ObjectModel();
        if (!initSprite(id.state.mainModel, this.resourceTable, 0, 0, 80, controller,
                this.stanceController, 1000, 0, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.mainModel, -200, 200, -200, 200, 64, 160, 31, 31, 64);
        id.state.innerModel = new ObjectModel();
        if (!initSprite(id.state.innerModel, this.resourceTable, 2, 15, 300, this.pivotController,
                this.greatController, 1000, 0, 0, this.cameraOffset))
            return false;
        // The far edge of this quad sits at -state.damage, so the quad's length follows the mesh.
        // state.damage must already be set before initUnitPart runs. With a damage of 60, the corners
        // run from 20 down to -60 on the third axis.
        setFrameQuadAlt(id.state.innerModel, -40, 40, -id.state.damage, 20, 96, 160, 63, 31, 32);
        id.state.parts = new ObjectModel[2];
        id.state.parts[0] = new ObjectModel();
        if (!initSprite(id.state.parts[0], this.resourceTable, 3, 7, 300, this.pivotController,
                this.stanceController, 100, 200, 35, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[0], -300, 300, -300, 300, 64, 64, 63, 63, 64);
        // y is raised only after parts[0] is built, so the 40 reaches parts[1] alone.
        this.cameraOffset.y = 40;
        id.state.parts[1] = new ObjectModel();
        if (!initSprite(id.state.parts[1], this.resourceTable, 4, 10, 300, this.formationController,
                this.stanceController, 500, 100, 10, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[1], -300, 300, -300, 300, 0, 0, 63, 63, 64);
        return true;
    }

    /**
     * Used for slot 0 type 11. The main model is a 3D figure drawn by spearController at scaleX
     * 2000 rather than a quad, so its colors and indices stay null. bodyModel is a 300-square
     * frame quad with speed 0, parts[0] is a 600-square billboard, and parts[1] is a 400-square
     * formation sprite raised to y 15.
     */
    private boolean buildHeavyStance(ActorSlot id) {
        this.cameraOffset.x = 0;
        this.cameraOffset.y = 0;
        this.cameraOffset.z = 0;
        id.state.mainModel = new ObjectModel();
        if (!initSprite(id.state.mainModel, this.resourceTable, 0, 0, 80, this.shieldController,
                this.spearController, 2000, 0, 0, this.cameraOffset))
            return false;
        // The figure is assigned after initSprite because initSprite sets figure to null.
        id.state.mainModel.figure = this.resourceTable.getFigure(4302);
        id.state.bodyModel = new ObjectModel();
        if (!initSprite(id.state.bodyModel, this.resourceTable, 1, 1, 0, this.pivotController,
                this.greatController, 1000, 0, 0, this.cameraOffset))
            return false;
        setFrameQuad(id.state.bodyModel, -150, 150, -150, 150, 32, 128, 31, 31, 64);
        id.state.parts = new ObjectModel[2];
        id.state.parts[0] = new ObjectModel();
        if (!initSprite(id.state.parts[0], this.resourceTable, 3, 4, 300, this.pivotController,
                this.stanceController, 500, 125, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[0], -300, 300, -300, 300, 64, 0, 63, 63, 64);
        this.cameraOffset.y = 15;
        id.state.parts[1] = new ObjectModel();
        if (!initSprite(id.state.parts[1], this.resourceTable, 4, 15, 200, this.formationController,
                this.stanceController, 500, 40, 5, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[1], -200, 200, -200, 200, 0, 0, 63, 63, 64);
        return true;
    }

    /**
     * Used for slot 0 type 12. The main model is a 400-square billboard, bodyModel is a 600-square
     * frame quad, and there are three parts of 650, 800 and 800 square. parts[1] differs from
     * parts[0] in size, texture and a gravity of 36 degrees instead of 0, and only parts[2] gets y
     * 40.
     */
    private boolean buildRangedStance(ActorSlot id) {
        this.cameraOffset.x = 0;
        this.cameraOffset.y = 0;
        this.cameraOffset.z = 0;
        id.state.mainModel = new ObjectModel();
        if (!initSprite(id.state.mainModel, this.resourceTable, 0, 0, 80, this.shieldController,
                this.spearController, 1000, 0, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.mainModel, -200, 200, -200, 200, 96, 128, 31, 31, 64);
        id.state.bodyModel = new ObjectModel();
        if (!initSprite(id.state.bodyModel, this.resourceTable, 1, 1, 0, this.pivotController,
                this.greatController, 1000, 0, 0, this.cameraOffset))
            return false;
        setFrameQuad(id.state.bodyModel, -300, 300, -300, 300, 32, 128, 31, 31, 64);
        id.state.parts = new ObjectModel[3];
        id.state.parts[0] = new ObjectModel();
        if (!initSprite(id.state.parts[0], this.resourceTable, 3, 10, 325, this.pivotController,
                this.stanceController, 100, 200, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[0], -325, 325, -325, 325, 64, 64, 63, 63, 64);
        id.state.parts[1] = new ObjectModel();
        if (!initSprite(id.state.parts[1], this.resourceTable, 4, 10, 400, this.pivotController,
                this.stanceController, 100, 200, 36, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[1], -400, 400, -400, 400, 128, 64, 63, 63, 64);
        this.cameraOffset.y = 40;
        id.state.parts[2] = new ObjectModel();
        if (!initSprite(id.state.parts[2], this.resourceTable, 5, 12, 400, this.formationController,
                this.stanceController, 500, 100, 10, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[2], -400, 400, -400, 400, 0, 0, 63, 63, 64);
        return true;
    }

    /**
     * Used for slot 0 type 13, and the only builder whose main model is updated by
     * guardController. It adds an innerModel that is a 300-square frame quad with colorData 32.
     * Its two parts are 1600 square, with gravity 0 and 20 degrees.
     */
    private boolean buildShieldStance(ActorSlot id) {
        this.cameraOffset.x = 0;
        this.cameraOffset.y = 0;
        this.cameraOffset.z = 0;
        id.state.mainModel = new ObjectModel();
        if (!initSprite(id.state.mainModel, this.resourceTable, 0, 0, 80, this.guardController,
                this.stanceController, 1000, 0, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.mainModel, -150, 150, -150, 150, 128, 128, 31, 31, 64);
        id.state.bodyModel = new ObjectModel();
        if (!initSprite(id.state.bodyModel, this.resourceTable, 1, 1, 0, this.pivotController,
                this.greatController, 1000, 0, 0, this.cameraOffset))
            return false;
        setFrameQuad(id.state.bodyModel, -300, 300, -300, 300, 128, 128, 31, 31, 64);
        id.state.innerModel = new ObjectModel();
        if (!initSprite(id.state.innerModel, this.resourceTable, 2, 5, 150, this.pivotController,
                this.stanceController, 1000, 0, 0, this.cameraOffset))
            return false;
        setFrameQuad(id.state.innerModel, -150, 150, -150, 150, 128, 128, 31, 31, 32);
        id.state.parts = new ObjectModel[2];
        id.state.parts[0] = new ObjectModel();
        if (!initSprite(id.state.parts[0], this.resourceTable, 3, 8, 800, this.pivotController,
                this.stanceController, 100, 200, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[0], -800, 800, -800, 800, 192, 128, 63, 63, 64);
        id.state.parts[1] = new ObjectModel();
        if (!initSprite(id.state.parts[1], this.resourceTable, 4, 8, 800, this.pivotController,
                this.stanceController, 100, 200, 20, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[1], -800, 800, -800, 800, 128, 0, 63, 63, 64);
        return true;
    }

    /**
     * Same layout as buildShieldStance, but without an innerModel, at smaller sizes and with
     * shieldController on the main model. The main model is 200 square, bodyModel is a 300-square
     * frame quad, and the two parts are 300 square with gravity 0 and 20 degrees.
     */
    final boolean buildSwordStance(ActorSlot id) {
        this.cameraOffset.x = 0;
        this.cameraOffset.y = 0;
        this.cameraOffset.z = 0;
        id.state.mainModel = new ObjectModel();
        if (!initSprite(id.state.mainModel, this.resourceTable, 0, 0, 80, this.shieldController,
                this.stanceController, 1000, 0, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.mainModel, -100, 100, -100, 100, 128, 128, 31, 31, 64);
        id.state.bodyModel = new ObjectModel();
        if (!initSprite(id.state.bodyModel, this.resourceTable, 1, 1, 0, this.pivotController,
                this.greatController, 1000, 0, 0, this.cameraOffset))
            return false;
        setFrameQuad(id.state.bodyModel, -150, 150, -150, 150, 64, 128, 31, 31, 64);
        id.state.parts = new ObjectModel[2];
        id.state.parts[0] = new ObjectModel();
        if (!initSprite(id.state.parts[0], this.resourceTable, 3, 8, 150, this.pivotController,
                this.stanceController, 100, 200, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[0], -150, 150, -150, 150, 192, 128, 63, 63, 64);
        id.state.parts[1] = new ObjectModel();
        if (!initSprite(id.state.parts[1], this.resourceTable, 4, 8, 150, this.pivotController,
                this.stanceController, 100, 200, 20, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[1], -150, 150, -150, 150, 128, 0, 63, 63, 64);
        return true;
    }

    /**
     * Used for slot 1 type 2. The main model is figure 4302 drawn at scaleX 3000. parts[0] and
     * parts[1] have gravity -36 and 36 degrees, which are opposite signs, and parts[2] is the
     * formation sprite at y 35.
     */
    private boolean buildLightStance(ActorSlot id) {
        this.cameraOffset.x = 0;
        this.cameraOffset.y = 0;
        this.cameraOffset.z = 0;
        id.state.mainModel = new ObjectModel();
        if (!initSprite(id.state.mainModel, this.resourceTable, 0, 0, 80, this.shieldController,
                this.spearController, 3000, 0, 0, this.cameraOffset))
            return false;
        id.state.mainModel.figure = this.resourceTable.getFigure(4302);
        id.state.bodyModel = new ObjectModel();
        if (!initSprite(id.state.bodyModel, this.resourceTable, 1, 1, 0, this.pivotController,
                this.greatController, 1000, 0, 0, this.cameraOffset))
            return false;
        setFrameQuad(id.state.bodyModel, -150, 150, -150, 150, 32, 128, 31, 31, 64);
        id.state.parts = new ObjectModel[3];
        id.state.parts[0] = new ObjectModel();
        if (!initSprite(id.state.parts[0], this.resourceTable, 3, 4, 200, this.pivotController,
                this.stanceController, 500, 125, -36, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[0], -200, 200, -200, 200, 64, 0, 63, 63, 64);
        id.state.parts[1] = new ObjectModel();
        if (!initSprite(id.state.parts[1], this.resourceTable, 4, 6, 250, this.pivotController,
                this.stanceController, 500, 125, 36, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[1], -250, 250, -250, 250, 192, 64, 63, 63, 64);
        this.cameraOffset.y = 35;
        id.state.parts[2] = new ObjectModel();
        if (!initSprite(id.state.parts[2], this.resourceTable, 5, 10, 250, this.formationController,
                this.stanceController, 500, 50, 5, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[2], -250, 250, -250, 250, 0, 0, 63, 63, 64);
        return true;
    }

    /**
     * Used for slot 1 type 11. Its parts match buildHeavyStance exactly, but the main model is a
     * 200-square billboard instead of a figure, and bodyModel is a 340-square frame quad taken
     * from the texture at (128,224).
     */
    final boolean buildLancerStance(ActorSlot id) {
        this.cameraOffset.x = 0;
        this.cameraOffset.y = 0;
        this.cameraOffset.z = 0;
        id.state.mainModel = new ObjectModel();
        if (!initSprite(id.state.mainModel, this.resourceTable, 0, 0, 80, this.shieldController,
                this.stanceController, 1000, 0, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.mainModel, -100, 100, -100, 100, 96, 128, 31, 31, 64);
        id.state.bodyModel = new ObjectModel();
        if (!initSprite(id.state.bodyModel, this.resourceTable, 1, 1, 0, this.pivotController,
                this.greatController, 1000, 0, 0, this.cameraOffset))
            return false;
        setFrameQuad(id.state.bodyModel, -170, 170, -170, 170, 128, 224, 31, 31, 64);
        id.state.parts = new ObjectModel[2];
        id.state.parts[0] = new ObjectModel();
        if (!initSprite(id.state.parts[0], this.resourceTable, 3, 4, 300, this.pivotController,
                this.stanceController, 500, 125, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[0], -300, 300, -300, 300, 64, 0, 63, 63, 64);
        this.cameraOffset.y = 15;
        id.state.parts[1] = new ObjectModel();
        if (!initSprite(id.state.parts[1], this.resourceTable, 4, 15, 200, this.formationController,
                this.stanceController, 500, 40, 5, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[1], -200, 200, -200, 200, 0, 0, 63, 63, 64);
        return true;
    }

    /**
     * Used for slot 1 type 6. It has an 800-square pivot part with gravity 36 degrees and an
     * 800-square formation part at y 40.
     */
    private boolean buildDualStance(ActorSlot id) {
        this.cameraOffset.x = 0;
        this.cameraOffset.y = 0;
        this.cameraOffset.z = 0;
        id.state.mainModel = new ObjectModel();
        if (!initSprite(id.state.mainModel, this.resourceTable, 0, 0, 80, this.shieldController,
                this.stanceController, 1000, 0, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.mainModel, -200, 200, -200, 200, 96, 128, 31, 31, 64);
        id.state.bodyModel = new ObjectModel();
        if (!initSprite(id.state.bodyModel, this.resourceTable, 1, 1, 0, this.pivotController,
                this.greatController, 1000, 0, 0, this.cameraOffset))
            return false;
        setFrameQuad(id.state.bodyModel, -300, 300, -300, 300, 32, 128, 31, 31, 64);
        id.state.parts = new ObjectModel[2];
        id.state.parts[0] = new ObjectModel();
        if (!initSprite(id.state.parts[0], this.resourceTable, 3, 10, 400, this.pivotController,
                this.stanceController, 100, 200, 36, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[0], -400, 400, -400, 400, 64, 64, 63, 63, 64);
        this.cameraOffset.y = 40;
        id.state.parts[1] = new ObjectModel();
        if (!initSprite(id.state.parts[1], this.resourceTable, 4, 15, 400, this.formationController,
                this.stanceController, 500, 40, 5, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[1], -400, 400, -400, 400, 0, 0, 63, 63, 64);
        return true;
    }

    /**
     * Used for slot 1 type 7. The main model is figure 4301 at scaleX 4000, and the parts are 800
     * and 1000 square; parts[0] takes 130 for both scale and drift.
     */
    final boolean buildGreatStance(ActorSlot id) {
        this.cameraOffset.x = 0;
        this.cameraOffset.y = 0;
        this.cameraOffset.z = 0;
        id.state.mainModel = new ObjectModel();
        if (!initSprite(id.state.mainModel, this.resourceTable, 0, 0, 80, this.shieldController,
                this.spearController, 4000, 0, 0, this.cameraOffset))
            return false;
        id.state.mainModel.figure = this.resourceTable.getFigure(4301);
        id.state.bodyModel = new ObjectModel();
        if (!initSprite(id.state.bodyModel, this.resourceTable, 1, 1, 0, this.pivotController,
                this.greatController, 1000, 0, 0, this.cameraOffset))
            return false;
        setFrameQuad(id.state.bodyModel, -150, 150, -150, 150, 64, 128, 31, 31, 64);
        id.state.parts = new ObjectModel[2];
        id.state.parts[0] = new ObjectModel();
        if (!initSprite(id.state.parts[0], this.resourceTable, 3, 8, 400, this.pivotController,
                this.stanceController, 130, 130, 36, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[0], -400, 400, -400, 400, 192, 128, 63, 63, 64);
        id.state.parts[1] = new ObjectModel();
        if (!initSprite(id.state.parts[1], this.resourceTable, 4, 10, 500, this.pivotController,
                this.stanceController, 100, 100, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[1], -500, 500, -500, 500, 192, 0, 63, 63, 64);
        return true;
    }

    /**
     * Used for slot 1 type 8. The main model is figure 4303 at scaleX 4000. innerModel has life
     * 100 and speed 8 and is a 200-square frame quad with colorData 32, and both parts are 1600
     * square.
     */
    private boolean buildSpearStance(ActorSlot id) {
        this.cameraOffset.x = 0;
        this.cameraOffset.y = 0;
        this.cameraOffset.z = 0;
        id.state.mainModel = new ObjectModel();
        if (!initSprite(id.state.mainModel, this.resourceTable, 0, 0, 80, this.shieldController,
                this.spearController, 4000, 0, 0, this.cameraOffset))
            return false;
        id.state.mainModel.figure = this.resourceTable.getFigure(4303);
        id.state.bodyModel = new ObjectModel();
        if (!initSprite(id.state.bodyModel, this.resourceTable, 1, 1, 0, this.pivotController,
                this.greatController, 1000, 0, 0, this.cameraOffset))
            return false;
        setFrameQuad(id.state.bodyModel, -300, 300, -300, 300, 64, 128, 31, 31, 64);
        id.state.innerModel = new ObjectModel();
        if (!initSprite(id.state.innerModel, this.resourceTable, 2, 100, 8, this.pivotController,
                this.stanceController, 1000, 0, 0, this.cameraOffset))
            return false;
        setFrameQuad(id.state.innerModel, -100, 100, -100, 100, 128, 128, 31, 31, 32);
        id.state.parts = new ObjectModel[2];
        id.state.parts[0] = new ObjectModel();
        if (!initSprite(id.state.parts[0], this.resourceTable, 3, 8, 800, this.pivotController,
                this.stanceController, 100, 200, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[0], -800, 800, -800, 800, 192, 0, 63, 63, 64);
        id.state.parts[1] = new ObjectModel();
        if (!initSprite(id.state.parts[1], this.resourceTable, 4, 8, 800, this.pivotController,
                this.stanceController, 100, 200, 20, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[1], -800, 800, -800, 800, 128, 0, 63, 63, 64);
        return true;
    }

    /**
     * Used for slot 2 and the smallest set: mainModel and one part, with no bodyModel or
     * innerModel assigned. state.length must be set first, since the main model's speed is length
     * >> 1; a length of 600 gives 300.
     */
    private boolean buildBannerStance(ActorSlot id) {
        this.cameraOffset.x = 0;
        this.cameraOffset.y = 0;
        this.cameraOffset.z = 0;
        id.state.mainModel = new ObjectModel();
        if (!initSprite(id.state.mainModel, this.resourceTable, 0, 0, id.state.length >> 1, this.shieldController,
                this.stanceController, 1000, 0, 0, this.cameraOffset))
            return false;
        // w and h are 0, so the texture rectangle collapses to the single point (255,255), while
        // the size is 2000 square.
        setBoundsQuad(id.state.mainModel, -1000, 1000, -1000, 1000, 255, 255, 0, 0, 64);
        id.state.parts = new ObjectModel[1];
        id.state.parts[0] = new ObjectModel();
        if (!initSprite(id.state.parts[0], this.resourceTable, 3, 5, 1350, this.pivotController,
                this.stanceController, 100, 200, 0, this.cameraOffset))
            return false;
        setBoundsQuad(id.state.parts[0], -1350, 1350, -1350, 1350, 0, 64, 63, 63, 64);
        return true;
    }

    /**
     * Configures slots[id] from spriteEntry and builds its sprites. Mesh values are copied into
     * state at fixed scales: radius is multiplied by 10, and height and length by 64, so a mesh
     * height of 5 gives 320. Figures are stored in the tables, then the code dispatches on id and
     * info.type. It returns false only if a builder does, and figureTable must hold at least 7
     * entries and secondaryFigureTable at least 3.
     */
    final boolean loadUnitParts(ActorSlot[] slots, Figure[] figureTable,
            Figure[] secondaryFigureTable, Renderer3D renderer, SpriteEntry spriteEntry,
            byte id, int classModifier) {
        slots[id].state.radius = spriteEntry.mesh.radius * 10;
        slots[id].state.texture = spriteEntry.mesh.texture;
        slots[id].state.kind = spriteEntry.mesh.speed;
        slots[id].state.countA = spriteEntry.mesh.phase;
        slots[id].state.height = spriteEntry.mesh.height * 64;
        // damage is set before any builder runs, which initUnitPart relies on for the innerModel's
        // length.
        slots[id].state.damage = spriteEntry.mesh.fade;
        slots[id].state.length = spriteEntry.mesh.length * 64;

        slots[id].state.position.x = 0;
        slots[id].state.position.y = 0;
        slots[id].state.position.z = 0;

        // velocity x and y both come from mesh.rotation read as degrees, and z is always 0.
        slots[id].state.velocity.x = Renderer3D.degreesToAngle(spriteEntry.mesh.rotation);
        slots[id].state.velocity.y = Renderer3D.degreesToAngle(spriteEntry.mesh.rotation);
        slots[id].state.velocity.z = Renderer3D.degreesToAngle(0);

        // These are reset before the switch because only some branches set flags to 1 or give angle
        // and variant a value.
        slots[id].state.flags = 0;
        slots[id].state.angle = 0;
        slots[id].state.variant = 0;

        // Only ids 0, 1 and 2 have a branch, and within 0 and 1 only the listed types. For any
        // other value no builder runs, and the slot keeps the copied numbers with position 0.
        switch (id) {
        case 0:
            // Slot 0 loads three consecutive figures starting at info.figureId into the secondary
            // table.
            secondaryFigureTable[0] = this.resourceTable.getFigure(spriteEntry.info.figureId);
            secondaryFigureTable[1] = this.resourceTable.getFigure(spriteEntry.info.figureId + 1);
            secondaryFigureTable[2] = this.resourceTable.getFigure(spriteEntry.info.figureId + 2);

            switch (spriteEntry.info.type) {
            case 1:
                slots[id].state.type = 0;
                slots[id].state.mirrored = false;
                slots[id].state.position.x = 180;
                slots[id].state.position.y = 430;
                slots[id].state.position.z = -100;
                slots[id].state.flags = 1;
                if (!initUnitPart(slots[id], this.idleController))
                    return false;
                // slots[id].model is one of the shared static instances, and slots[id].position
                // receives the loader's getSound result for the given id.
                slots[id].model = this.swordController;
                slots[id].position = this.resourceTable.getSound(21110);
                break;
            case 4:
                slots[id].state.type = 3;
                slots[id].state.mirrored = false;
                slots[id].state.position.x = 130;
                slots[id].state.position.y = 200;
                slots[id].state.position.z = -100;
                slots[id].state.flags = 1;
                if (!initUnitPart(slots[id], this.attackController))
                    return false;
                // angle is set after initUnitPart; no builder writes angle, so the value here is
                // final.
                slots[id].state.angle = -90;
                slots[id].model = this.moveController;
                slots[id].position = this.resourceTable.getSound(21110);
                break;
            case 11:
                slots[id].state.type = 1;
                slots[id].state.mirrored = true;
                slots[id].state.position.x = 130;
                // A classModifier of 3 raises y from 60 to 210, and every other value gives 60.
                // Types 12 and 13 do the same with 140 to 250 and 10 to 260.
                slots[id].state.position.y = classModifier != 3 ? 60 : 210;
                slots[id].state.position.z = 200;
                if (!buildHeavyStance(slots[id]))
                    return false;
                // variant is only nonzero for the two type 11 branches: 6 here and 4 in slot 1.
                slots[id].state.variant = 6;
                slots[id].model = this.lancerController;
                slots[id].position = this.resourceTable.getSound(21108);
                break;
            case 12:
                slots[id].state.type = 2;
                slots[id].state.mirrored = true;
                slots[id].state.position.x = 130;
                slots[id].state.position.y = classModifier != 3 ? 140 : 250;
                slots[id].state.position.z = 100;
                if (!buildRangedStance(slots[id]))
                    return false;
                slots[id].model = this.bannerController;
                slots[id].position = this.resourceTable.getSound(21108);
                break;
            case 13:
                slots[id].state.type = 4;
                slots[id].state.mirrored = true;
                slots[id].state.position.x = 100;
                slots[id].state.position.y = classModifier != 3 ? 10 : 260;
                slots[id].state.position.z = 500;
                slots[id].state.flags = 1;
                if (!buildShieldStance(slots[id]))
                    return false;
                slots[id].model = this.bannerController;
                slots[id].position = this.resourceTable.getSound(21111);
                break;
            }
            break;
        case 1:
            // Slots 1 and 2 each store a single figure, in figureTable[5] and figureTable[6].
            figureTable[5] = this.resourceTable.getFigure(spriteEntry.info.figureId);
            switch (spriteEntry.info.type) {
            case 2:
                slots[id].state.type = 5;
                slots[id].state.mirrored = false;
                slots[id].state.position.x = -160;
                slots[id].state.position.y = 260;
                slots[id].state.position.z = 500;
                if (!buildLightStance(slots[id]))
                    return false;
                slots[id].model = this.bannerController;
                slots[id].position = this.resourceTable.getSound(21108);
                break;
            case 6:
                slots[id].state.type = 7;
                slots[id].state.mirrored = false;
                slots[id].state.position.x = -120;
                slots[id].state.position.y = 110;
                slots[id].state.position.z = 600;
                if (!buildDualStance(slots[id]))
                    return false;
                slots[id].model = this.bannerController;
                slots[id].position = this.resourceTable.getSound(21108);
                break;
            case 7:
                slots[id].state.type = 8;
                slots[id].state.mirrored = false;
                slots[id].state.position.x = -130;
                slots[id].state.position.y = 160;
                slots[id].state.position.z = 500;
                if (!buildGreatStance(slots[id]))
                    return false;
                slots[id].model = this.bannerController;
                slots[id].position = this.resourceTable.getSound(21111);
                break;
            case 8:
                slots[id].state.type = 8;
                slots[id].state.mirrored = false;
                slots[id].state.position.x = -120;
                slots[id].state.position.y = 110;
                slots[id].state.position.z = 550;
                slots[id].state.flags = 1;
                if (!buildSpearStance(slots[id]))
                    return false;
                slots[id].model = this.bannerController;
                slots[id].position = this.resourceTable.getSound(21111);
                break;
            case 11:
                slots[id].state.type = 6;
                slots[id].state.mirrored = false;
                slots[id].state.position.x = -120;
                slots[id].state.position.y = 110;
                slots[id].state.position.z = 300;
                if (!buildLancerStance(slots[id]))
                    return false;
                slots[id].state.variant = 4;
                slots[id].model = this.lancerController;
                slots[id].position = this.resourceTable.getSound(21108);
                break;
            }
            break;
        case 2:
            figureTable[6] = this.resourceTable.getFigure(spriteEntry.info.figureId);
            // Banner slots drop the mesh texture, phase and fade and always use kind 1. length
            // uses a factor of 200 instead of 64, and offset.z is half of it. With a mesh length
            // of 3, length is 600 and offset.z is 300.
            slots[id].state.texture = 0;
            slots[id].state.countA = 0;
            slots[id].state.kind = 1;
            slots[id].state.damage = 0;
            slots[id].state.velocity.x = Renderer3D.degreesToAngle(spriteEntry.mesh.rotation);
            slots[id].state.velocity.y = Renderer3D.degreesToAngle(spriteEntry.mesh.rotation);
            slots[id].state.velocity.z = Renderer3D.degreesToAngle(0);
            slots[id].state.length = spriteEntry.mesh.length * 200;
            slots[id].state.type = 9;
            slots[id].state.mirrored = false;
            slots[id].state.position.x = 0;
            slots[id].state.position.y = 100;
            slots[id].state.position.z = slots[id].state.length >> 1;
            if (!buildBannerStance(slots[id]))
                return false;
            slots[id].model = this.bannerController;
            slots[id].position = this.resourceTable.getSound(21104);
            break;
        }
        // These run for every id. When no case matches, they act on the mainModel left from an
        // earlier call, and throw a NullPointerException if there is none.
        slots[id].state.mainModel.flags = spriteEntry.mesh.depth;
        slots[id].state.mainModel.index = spriteEntry.mesh.index;
        // This reads spriteEntry.mesh.fade, not state.damage, so the id 2 branch's reset of
        // state.damage to 0 has no effect here. The division is integer: a length of 320 with a fade
        // of 8 gives 40. A fade of zero or less yields 1 instead of dividing.
        slots[id].state.mainModel.lifespan = spriteEntry.mesh.fade > 0
                ? slots[id].state.length / spriteEntry.mesh.fade : 1;
        // kind copies state.kind, so banner slots always get 1.
        slots[id].kind = slots[id].state.kind;
        // lifetime starts at 0 on every load.
        slots[id].lifetime = 0;
        return true;
    }

    /**
     * The getters return the shared static instances, so callers receive the same objects that the
     * builders and loadUnitParts assign.
     */
    public static Updater getIdleController() {
        return idleController;
    }

    public static Updater getAttackController() {
        return attackController;
    }

    /**
     * Each Collider2 getter returns a slot model. A is slot 0 type 1's model. B is the model for
     * the two type 11 branches. C is the model every other stance uses, except slot 0 type 4,
     * which gets moveController.
     */
    public static Collider2 getFormationA() {
        return swordController;
    }

    public static Collider2 getFormationB() {
        return lancerController;
    }

    public static Collider2 getFormationC() {
        return bannerController;
    }
}
