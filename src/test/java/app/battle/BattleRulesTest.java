package app.battle;

import static org.junit.Assert.*;

import org.junit.Test;

import app.render.AssetLoader;
import app.render.GameContext;

import com.jblend.graphics.j3d.Vector3D;

public class BattleRulesTest {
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

    static BoundsData record(int id, int cost) {
        BoundsData b = new BoundsData();
        b.id = (short) id;
        b.cost = (short) cost;
        return b;
    }

    @Test public void mapDataFindsFirstRecordWithId() {
        MapData m = new MapData();
        m.load(new AssetLoader());
        assertNotNull(m.items);
        assertSame(m.items[m.items.length - 1], m.findItem(m.items[m.items.length - 1].id));
        m.items = new BoundsData[] {record(5, 1), record(7, 2), record(7, 3)};
        assertEquals(2, m.findItem((short) 7).cost);
        assertNull(m.findItem((short) 9));
    }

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
}
