/*
 * Unit tests that build battle objects by hand from a fresh GameContext, adding a Renderer3D
 * through context() where one is needed, and call single methods without the running MIDlet. Only
 * mapDataFindsFirstRecordWithId and effectPoolObtainsAgainAfterClear go through AssetLoader.
 */
package app.battle;

import static org.junit.Assert.*;

import org.junit.Test;

import app.render.AssetLoader;
import app.render.GameContext;
import app.render.Renderer3D;

import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Vector3D;

public class BattleRulesTest {
    /**
     * Damage scales model.index by the armour chosen by flags: with bodyDamage 3 it is 128 × 3 /
     * 64 = 6, flags 1 uses shellDamage 5 for 128 × 5 / 64 = 10, and flags 2 gives 0.
     */
    @Test public void damageIsIndexTimesArmourOver64() {
        Entity e = new Entity(new GameContext());
        e.reset();
        Particle p = new Particle();
        p.model = new ObjectModel();
        p.model.index = 128;
        assertEquals(2, e.computeDamage(p));
        assertTrue(e.state.damaged);
        e.bodyDamage = 3;
        e.shellDamage = 5;
        assertEquals(6, e.computeDamage(p));
        p.model.flags = 1;
        assertEquals(10, e.computeDamage(p));
        p.model.flags = 2;
        assertEquals(0, e.computeDamage(p));
    }

    /**
     * Builds a record with only id and cost set; the other fields stay zero.
     */
    static BoundsData record(int id, int cost) {
        BoundsData b = new BoundsData();
        b.id = (short) id;
        b.cost = (short) cost;
        return b;
    }

    /**
     * First the real parts data must load and its last record must be found by its own id; then
     * with two records of id 7, findItem must return the first (cost 2), and an absent id must
     * give null.
     */
    @Test public void mapDataFindsFirstRecordWithId() {
        MapData m = new MapData();
        m.load(new AssetLoader());
        assertNotNull(m.items);
        assertSame(m.items[m.items.length - 1], m.findItem(m.items[m.items.length - 1].id));
        m.items = new BoundsData[] {record(5, 1), record(7, 2), record(7, 3)};
        assertEquals(2, m.findItem((short) 7).cost);
        assertNull(m.findItem((short) 9));
    }

    /**
     * The expected fade puts the origin at depth 1700: 1700 × 4096 / 22000 is 316, so out[1] is
     * 3780. By that offset the point at z 21000 lies at 22700, past 22000.
     */
    @Test public void cameraSeesOnlyWhatIsAheadWithinTwiceRange() {
        CameraRig c = new CameraRig(new GameContext());
        Vector3D zero = new Vector3D(0, 0, 0);
        c.reset(zero, zero, zero, 11000, 22527); // as a mission does, behind the player at the origin
        c.update(null, zero, zero, zero);
        int[] out = new int[3];
        assertTrue(c.isVisible(out, zero, 10));
        assertEquals(4096 - 1700 * 4096 / 22000, out[1]); // fades with depth
        assertTrue(c.isVisible(out, new Vector3D(3000, 0, 5000), 10));
        assertFalse(c.isVisible(out, new Vector3D(0, 0, -5000), 10)); // behind
        assertFalse(c.isVisible(out, new Vector3D(0, 0, 21000), 10)); // past twice the range
        assertFalse(c.isVisible(out, new Vector3D(-10000, 0, 5000), 10)); // outside the view angle
    }

    /**
     * Part i reads the 16-byte record at offset 16 × (i + 1), and byte 2 of it becomes
     * mainModel.index, so part 0 gets 5 and part 1 gets 7.
     */
    @Test public void partsReadTheirOwnRecords() {
        Vehicle v = new Vehicle(new GameContext());
        v.parts = new ActorSlot[] {new ActorSlot(), new ActorSlot()};
        v.parts[0].state.mainModel = new ObjectModel();
        v.parts[1].state.mainModel = new ObjectModel();
        byte[] d = new byte[48];
        d[16 + 2] = 5;
        d[32 + 2] = 7;
        v.loadParts(2, d, 0);
        assertEquals(5, v.parts[0].state.mainModel.index);
        assertEquals(7, v.parts[1].state.mainModel.index);
    }

    /**
     * Actors whose tick or load draws through the renderer need this context rather than a bare
     * GameContext.
     */
    static GameContext context() {
        GameContext g = new GameContext();
        g.renderer = new Renderer3D();
        return g;
    }

    /**
     * An actor that is its own track, with a live shot, must go from subPhase 2 to 3 in one tick
     * and set the shot's kind to 1.
     */
    @Test public void trackActorClosesInWithPartOne() {
        TrackActor a = new TrackActor(context());
        a.parts = new ActorSlot[] {new ActorSlot(), new ActorSlot()};
        a.track = a;
        a.interval = 800;
        a.shot.health = 1;
        a.subPhase = 2;
        a.tick(0);
        assertEquals(3, a.subPhase);
        assertEquals(1, a.shot.kind);
    }

    /**
     * A second loadTrack must not change maxEnergy. The slot is marked airborne and given a
     * collider that counts calls; of the two frames, at age 0 and age 2, only one may fire.
     */
    @Test public void reloadingKeepsTheEnergyCapAndGroundOnlySlotsFireOnTheGround() {
        RaceCar c = new RaceCar(context());
        assertTrue(c.loadTrack(null, new ShortMatrix(), (byte) 39));
        int cap = c.maxEnergy;
        assertTrue(c.loadTrack(null, new ShortMatrix(), (byte) 39)); // as the setup menu does
        assertEquals(cap, c.maxEnergy);

        final int[] shots = {0};
        c.carSlots[c.state2.mode].state.airborne = true;
        c.carSlots[c.state2.mode].model = new Collider2() {
            public int handleCollision(ActorSlot s, GameContext g, byte b, byte t, ParticlePool p, Entity e,
                    Vector3D o, Vector3D a, boolean l, boolean n, int d) { shots[0]++; return 0; }
        };
        for (int age = 0; age <= 2; age += 2) { // in the air, then on the ground
            c.age = age;
            c.collisionPending = true;
            c.updateFrame(null, null, null, true);
        }
        assertEquals(1, shots[0]);
    }

    /**
     * clearPool is static; after it, obtain must still return an effect.
     */
    @Test public void effectPoolObtainsAgainAfterClear() {
        EffectPool p = new EffectPool(null);
        assertNotNull(p.obtain(new AssetLoader(), 1, 0, 0, 0));
        EffectPool.clearPool();
        assertNotNull(p.obtain(new AssetLoader(), 1, 0, 0, 0));
    }

    /**
     * Both the aim at a far point on the negative side and the angle computation for a transform
     * at x -40000 must report false.
     */
    @Test public void farTargetsOnTheNegativeSideAreRejected() {
        assertFalse(new Vehicle(new GameContext()).aimAt(20000, new Vector3D(-50000, 0, -50000)));
        AffineTrans t = new AffineTrans();
        t.m03 = -40000;
        t.m23 = 1000;
        assertFalse(Geometry3D.computeAngles(new Vector3D(), new Renderer3D(), t));
    }

    /**
     * A target at the origin on the collider's axis must keep x 0.
     */
    @Test public void groundColliderTakesTargetOnItsAxis() {
        Contact c = new Contact();
        c.extent.set(1000, 1000, 1000);
        Vector3D target = new Vector3D(0, 0, 0);
        new GroundCollider().collide(new Renderer3D(), c, new Vector3D(0, 0, 0), target, new Vector3D(), new Vector3D(100, 100, 100));
        assertEquals(0, target.x);
    }

    /**
     * One rule with top -1 and every other field zero restarts group 0. On each of two updates the
     * actor must be back at x 1, the group's minCorner, even after moving to 500.
     */
    @Test public void groupRestartPutsActorsBackEachTime() {
        TrackLevel t = new TrackLevel(new GameContext());
        BattleHud hud = new BattleHud(new GameContext());
        hud.state.kind = 100;
        hud.state.state = 1;
        HitBox h = new HitBox();
        h.texture = new Entity(new GameContext());
        h.minCorner = new Vector3D(1, 0, 0);
        h.maxCorner = new Vector3D();
        t.objects_ = new HitBox[] {h};
        t.shapeGroups_.shapes = new SpriteGroup[] {new SpriteGroup()};
        t.shapeGroups_.shapes[0].sprites = t.objects_;
        t.flagStates_ = new Rect4[] {new Rect4()}; // restart group 0, no time or bits needed
        t.flagStates_[0].top = -1;
        t.phase_ = 1;
        t.triggerFired_ = true;
        for (int i = 0; i < 2; i++) {
            t.update(new Settings(), hud);
            assertEquals(1, h.texture.motion.position.x);
            h.texture.motion.position.x = 500; // the actor moves
        }
    }
}
