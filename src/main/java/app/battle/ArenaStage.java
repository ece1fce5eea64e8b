package app.battle;

import app.render.GameContext;
import app.render.Renderer3D;
import com.jblend.graphics.j3d.Texture;

/**
 * This stage actor recomputes its angles toward the subject every tick and engages once triggered.
 */
final class ArenaStage extends ScalerBase
{
    ArenaStage(GameContext stage)
    {
        super(stage);
    }

    @Override
    final void loadStage(LoadRequest request, byte[] data, int dataOffset, Texture texture, Entity owner, int option, int flags)
    {
        super.load(1, 4108, data, dataOffset, owner);
        UnitModelFactory factory = new UnitModelFactory();
        actors[0].setup.offset.x = 0;
        actors[0].setup.offset.y = 200;
        actors[0].setup.offset.z = 100;
        actors[0].setup.mode = 1;
        actors[0].setup.variant = 0;
        actors[0].setup.count = 4;
        factory.buildGreatStance(actors[0]);
        actors[0].model = UnitModelFactory.getFormationC();
        // This requests a collection between building the formation and loading parts, so garbage
        // from the former can be reclaimed first.
        System.gc();
        loadParts(1, data, dataOffset);
        angleOffset = Renderer3D.degreesToAngle(30);
        heightOffset = 200;
        // ammo is negative here, whereas ChaseStage uses 200.
        ammo = -200;
        interval = 400;
        localBounds.normal.x = 0;
        localBounds.normal.y = 0;
        localBounds.normal.z = 0;
        localBounds.extent.x = 200;
        localBounds.extent.y = 100;
        localBounds.extent.z = 200;
        worldBounds.normal.x = 0;
        worldBounds.normal.y = 0;
        worldBounds.normal.z = 0;
        worldBounds.extent.x = 200;
        worldBounds.extent.y = 100;
        worldBounds.extent.z = 200;
        behavior = new BurstEffect(600);
        selectPart(0);
    }

    @Override
    public final int tick(int value)
    {
        // The result of computeAngles is ignored. motion.down is refreshed every tick even when no
        // angles are found.
        Geometry3D.buildTransform(transform, motion.target, motion.position, subject.motion.target);
        Geometry3D.computeAngles(motion.down, stage.renderer, transform);
        if (state.triggered)
        {
            pilot.engaged = true;
        }

        return value;
    }
}
