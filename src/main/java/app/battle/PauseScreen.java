/*
 * Runs the battle loop with a pause menu over it. enter builds the BattleHud stage, terrain, track
 * level, camera and two particle pools in dependency order. update toggles pause on a fresh press
 * of one key and then calls either updatePlaying or updatePaused. updatePlaying advances live
 * sprites, particles, level and camera before drawing; updatePaused draws the frozen scene under a
 * YES/NO menu. keyState keeps the key bits already acted on, so each menu key acts once per press,
 * and confirming YES writes the mission result into the shared world state.
 */
package app.battle;

import app.render.AssetLoader;
import app.render.Rect;
import app.render.Renderer3D;
import app.render.SoundSlot;
import com.jblend.graphics.j3d.Texture;

public final class PauseScreen
{
    protected Context ctx = null;
    BattleHud stage = null;
    /**
     * A single-entry group wrapping stage, passed to rendererB.cullParticles in place of the
     * level's zones.
     */
    ShapeGroup objects = new ShapeGroup();
    CameraRig camera = null;
    TrackLevel world = null;
    ParticlePool rendererA = null;
    ParticlePool rendererB = null;
    int phase = 0;
    TerrainPatch hud = null;
    boolean paused = false;
    /**
     * A bit is set on the first frame a key is seen and cleared on the first frame without it,
     * which gives edge detection.
     */
    int keyState = 0;
    Texture icon = null;
    /**
     * 0 selects YES and 1 selects NO.
     */
    int selection = 0;
    /**
     * The menu prompt asks whether to abandon the mission; it is drawn near the top left of the
     * box.
     */
    String title = "ミッションを放棄しますか？";
    String separator = "/";
    String yesLabel = "YES";
    String noLabel = "NO";
    SoundSlot cursor = null;
    Rect box = new Rect();
    int[] tmp = new int[3];
    
    
    
    public PauseScreen(Context world) {
        this.ctx = world;
    }
    
    /**
     * Returns false when any part of setup threw, so some parts may never have been built.
     */
    public final boolean enter(Context context, int eventID, int arg) {
        boolean built = true;
        try {
            this.phase = 130 + 109;
            this.stage = new BattleHud(context.view);
            this.stage.initialize(context, (byte) (20+19));
            this.hud = new TerrainPatch(context.view);
            // hud must be loaded before world.load, which takes it together with stage.
            this.hud.loadLevel(eventID, arg, this.ctx.world.missionId);
            this.world = new TrackLevel(context.view);
            this.world.load(context, this.hud, this.stage);
            // objects is built after stage so that its only HitBox can point at it.
            this.objects.shapes = new SpriteGroup[1];
            this.objects.shapes[0] = new SpriteGroup();
            this.objects.shapes[0].sprites = new HitBox[1];
            this.objects.shapes[0].sprites[0] = new HitBox();
            this.objects.shapes[0].sprites[0].texture = this.stage;
            this.objects.shapeCount = 0;
            this.camera = new CameraRig(context.view);
            // The camera starts from stage's position, target and up vectors and from the
            // terrain's maximum height, so both must already be loaded.
            this.camera.reset(this.stage.motion.position, this.stage.motion.target, this.stage.motion.up, this.hud.getMaxHeight(), 22527);
            this.rendererA = new ParticlePool(this.ctx.view);
            this.rendererB = new ParticlePool(this.ctx.view);
            // Both particle pools get the same bounds object from the level.
            Vec6 bounds = this.world.getBounds();
            this.rendererA.setBounds(bounds);
            this.rendererB.setBounds(bounds);
            AssetLoader loader = new AssetLoader();
            this.icon = loader.getTexture(2003);
            this.cursor = loader.getSound(21103);
            this.ctx.view.renderer.drawTextureFlipped(1, null, 33556608, 8);
            this.ctx.view.renderer.drawTextureFlipped(0, this.icon, 83894432, 3 * 8);
            this.ctx.view.renderer.setSoftKey(0, "PAUSE");
            this.ctx.view.renderer.clearSoftKey(1);
        } catch(Exception _ex) { built = false; }
        // keyState is cleared even when setup failed, so a key still held while entering counts as
        // a new press on the first update.
        this.keyState = 0;
        return built;
    }
    
    public final int update(int keys, Context storage) {
        // a fresh press of this key opens or closes the pause menu
        if((keys & 0x20000) != 0) 
        {
            // Edge check: a key held for three frames toggles only on the first, because the bit
            // stays set until a frame without the key.
            if((keyState & 0x20000) == 0) 
            {
                this.keyState |= 0x20000;
                if(paused)
                 {
                    this.ctx.view.renderer.setSoftKey(0, "PAUSE");
                    this.paused = false;
                }
                else 
                {
                    this.ctx.view.renderer.setSoftKey(0, "BACK");
                    // Opening preselects NO, so an immediate confirm just resumes the battle.
                    this.selection = 1;
                    this.paused = true;
                }
            }
        }
        else 
        {
            this.keyState &=  ~0x20000;
        }
        // The toggle takes effect in this same frame, because the branch is chosen after it.
        return (this.paused) ? updatePaused(keys, storage) : updatePlaying(keys, storage);
    }
    
    /**
     * Renders the scene without advancing it. No tick, frame update, particle update or clock
     * change happens here; only visibility checks, event drawing and flag resets run.
     */
    private int updatePaused(int flags, Context context) 
    {
        try 
        {
            int xPos = 26;
            int yPos = 106;
            this.box.x = xPos;
            this.box.y = yPos;
            this.box.width = 192;
            this.box.height = 50;
            // The box is at 26,106 with size 192 by 50, and drawMenu places its text relative to
            // the same corner.
            Geometry3D.drawFrame(this.ctx.view.renderer, 0, this.box, 40, 32);
            flags = drawMenu(flags, xPos, yPos);
            ShapeGroup textures = this.world.shapeGroups_;
            int idx = 0;
            this.rendererA.checkCamera(this.camera);
            this.rendererB.checkCamera(this.camera);
            for(idx = 0; idx < textures.shapes.length; idx++) {
                if (textures.shapes[idx].active) {
                    for(int k = 0; k < textures.shapes[idx].sprites.length; k++) {
                        if(textures.shapes[idx].sprites[k].texture.getState() != -1) {
                            // handleEvent runs only for sprites the camera reports visible, but
                            // resetFlags runs for every live sprite.
                            if (this.camera.isVisible(this.tmp, textures.shapes[idx].sprites[k].texture.motion.position, textures.shapes[idx].sprites[k].texture.getInterval())) {
                                textures.shapes[idx].sprites[k].texture.handleEvent(this.camera);
                            }
                            textures.shapes[idx].sprites[k].texture.resetFlags();
                        }
                    }
                }
            }
            this.stage.handleEvent(this.camera);
            this.hud.render(this.camera);
            this.stage.render(this.camera, textures, context.world.time);
        } 
        catch(Exception _ex) {}
        // If an exception ends the frame early, flags is what drawMenu returned, or the input when
        // the failure came first.
        return flags;
    }
    
    /**
     * Draws the prompt and the choices, moves the selection on key edges, and applies a confirm;
     * keys is returned unchanged.
     */
    private int drawMenu(int keys, int x, int y) {
        this.ctx.view.renderer.drawText(x + 3 * 6, y + 1 * 6, this.title, Renderer3D.packRgb(255, 255, 255));
        this.ctx.view.renderer.drawText(x + 89, y + 26, this.separator, Renderer3D.packRgb(255, 255, 255));
        int yes = Renderer3D.packRgb(255, 255, 255);
        int no = Renderer3D.packRgb(255, 255, 255);
        // The selected choice is drawn red and the other white.
        if(this.selection == 0) {
            yes = Renderer3D.packRgb(255, 0, 0);
        } 
        else 
        {
            no = Renderer3D.packRgb(255, 0, 0);
        }
        this.ctx.view.renderer.drawText(x + 10 * 6, y + 26, this.yesLabel, yes);
        this.ctx.view.renderer.drawText(x + 104, y + 26, this.noLabel, no);
        // Both keys flip between the two choices, each with its own keyState bit, so every press
        // moves once and plays the cursor sound.
        if((keys & 0x2000) != 0) 
        {
            if((keyState & 0x2000) == 0) 
            {
                this.keyState |= 0x2000;
                this.selection = this.selection == 0 ? 1 : 0;
                this.ctx.view.sound.requestPhraseAndPlay(2, this.cursor, -1, 0, 1, true);
            }
        }
        else 
        {
            keyState &=  ~0x2000;
        }
        if((keys & 0x4000) != 0) 
        {
            if((keyState & 0x4000) == 0) 
            {
                this.keyState |= 0x4000;
                this.selection = this.selection == 0 ? 1 : 0;
                this.ctx.view.sound.requestPhraseAndPlay(2, this.cursor, -1, 0, 1, true);
            }
        }
        else 
        {
            this.keyState &=  ~0x4000;
        }
        // Confirm has no edge check; it still acts once because paused is cleared here and the
        // next frame runs updatePlaying.
        if((keys & 0x10000) != 0) 
        {
            this.ctx.view.sound.requestPhraseAndPlay(2, this.cursor, -1, 0, 1, true);
            this.paused = false;
            // YES sets the world's level to 1 and outcome to 2, with returnScreen 8 in test mode
            // (testMode) and 3 otherwise.
            if(this.selection == 0) 
            {
                this.ctx.view.renderer.clearSoftKey(0);
                this.ctx.world.level = 1;
                this.ctx.world.outcome = 2;
                if(this.ctx.world.testMode) 
                {
                    this.ctx.world.returnScreen = 8;
                }
                else 
                {
                    this.ctx.world.returnScreen = 3;
                }
            }
            else 
            {
                // NO restores the PAUSE soft key, and play resumes on the next frame.
                this.ctx.view.renderer.setSoftKey(0, "PAUSE");
            }
        }
        return keys;
    }
    
    /**
     * Advances one frame. Stage flags are reset first, then every live sprite, then stage, the
     * particles, the level and the camera are updated, and finally the same draw pass as
     * updatePaused runs.
     */
    private int updatePlaying(int keys, Context context) {
        try 
        {
            this.stage.resetFlags();
            ShapeGroup zones = this.world.shapeGroups_;
            boolean attract = false;
            // Outside phase 1 the input is dropped and sprite ticks are skipped, but frames,
            // particles and the level still update.
            if(this.world.getPhase() != 1) 
            {
                attract = true;
                keys = 0;
            }
            int idx = 0;
            // rendererA is culled against the level zones and rendererB against the stage-only
            // group.
            this.rendererA.cullParticles(zones);
            this.rendererB.cullParticles(this.objects);
            for(idx = 0; idx < zones.shapes.length; idx++) {
                if (zones.shapes[idx].active) {
                    for(int k = 0; k < zones.shapes[idx].sprites.length; k++) {
                        if(zones.shapes[idx].sprites[k].texture.getState() != -1) {
                            // For each live sprite: merge its flags into stage, collide it with
                            // the terrain unless it is in phase 5, update rendererA's particles
                            // against it, tick it with the input, then update its frame, which
                            // spawns into rendererB.
                            this.stage.mergeFlags(zones.shapes[idx].sprites[k].texture);
                            if(zones.shapes[idx].sprites[k].texture.getPhase() != 5) 
                            {
                                zones.shapes[idx].sprites[k].texture.onCollide(this.hud);
                            }
                            this.rendererA.updateParticles(this.stage, zones.shapes[idx].sprites[k].texture, this.ctx.world);
                            if(!attract) {
                                zones.shapes[idx].sprites[k].texture.tick(keys);
                            }
                            zones.shapes[idx].sprites[k].texture.updateFrame(this.rendererB, this.ctx.world, null, attract);
                            // A sprite is counted only on the frame it turns to -1, since sprites
                            // already at -1 are skipped above.
                            if(zones.shapes[idx].sprites[k].texture.getState() == -1) 
                            {
                                zones.shapes[idx].count++;
                                zones.shapeCount++;
                            }
                        }
                    }
                }
            }
            this.stage.onCollide(this.hud);
            this.rendererB.updateParticles(null, this.stage, null);
            this.rendererB.collideParticles(this.hud);
            this.rendererA.collideParticles(this.hud);
            // stage.tick may change keys, and the changed value is what update returns.
            keys = this.stage.tick(keys);
            this.stage.updateFrame(this.rendererA, this.ctx.world, zones, attract);
            this.world.update(context.world, this.stage);
            // The camera follows after stage and world have moved, so the drawing below uses this
            // frame's positions.
            this.camera.update(this.hud, this.stage.motion.position, this.stage.getPosition(), this.stage.motion.up);
            this.rendererA.checkCamera(this.camera);
            this.rendererB.checkCamera(this.camera);
            for(idx = 0; idx < zones.shapes.length; idx++) {
                if (zones.shapes[idx].active) {
                    for(int k = 0; k < zones.shapes[idx].sprites.length; k++) {
                        if(zones.shapes[idx].sprites[k].texture.getState() != -1) {
                            if (this.camera.isVisible(this.tmp, zones.shapes[idx].sprites[k].texture.motion.position, zones.shapes[idx].sprites[k].texture.getInterval())) {
                                zones.shapes[idx].sprites[k].texture.handleEvent(this.camera);
                            }
                            zones.shapes[idx].sprites[k].texture.resetFlags();
                        }
                    }
                }
            }
            this.stage.handleEvent(this.camera);
            this.hud.render(this.camera);
            this.stage.render(this.camera, zones, context.world.time);
            if(this.world.getPhase() == 1) 
            {
                // The clock advances 15 per frame only in phase 1 and stops at 599999; e.g. 599990
                // becomes 600005, which is clamped to 599999.
                context.world.time += 15;
                if(context.world.time >= 599999) 
                {
                    context.world.time = 599999;
                }
            }
        } 
        catch(Exception _ex) {}
        return keys;
    }
}
