/*
 * Sets up a one-part vehicle. Its part sits at y 200 and z 100, with a 30-degree view angle, 200
 * by 100 by 200 local and world bounds, and a 600 burst effect. On each tick it only aims: it
 * rebuilds the transform from its own position and angles toward the tracked entity, refreshes
 * motion.up, and raises shot.active while pursuing. It never moves itself, and here shot.active is
 * only ever set to true.
 */
package app.battle;

import app.render.GameContext;
import app.render.Renderer3D;
import com.jblend.graphics.j3d.Texture;

final class ArenaStage extends Vehicle
{
    ArenaStage(GameContext stage)
    {
        super(stage);
    }

    @Override
    final void loadStage(Context request, byte[] data, int dataOffset, Texture texture, Entity owner, int option, int flags)
    {
        super.load(1, 4108, data, dataOffset, owner);
        ModelFactory factory = new ModelFactory();
        parts[0].state.position.x = 0;
        parts[0].state.position.y = 200;
        parts[0].state.position.z = 100;
        parts[0].state.flags = 1;
        parts[0].state.angle = 0;
        parts[0].state.variant = 4;
        factory.buildGreatStance(parts[0]);
        parts[0].model = ModelFactory.getFormationC();
        System.gc();
        loadParts(1, data, dataOffset);
        // degreesToAngle converts 30 degrees into the renderer's angle units before they are
        // stored.
        viewAngle = Renderer3D.degreesToAngle(30);
        heightOffset = 200;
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
        // behavior is set before selectPart(0); Entity.applyHit later uses its slot count as the
        // dying countdown.
        behavior = new BurstEffect(600);
        selectPart(0);
    }

    @Override
    public final int tick(int value)
    {
        // The result of computeAngles is ignored. motion.up is refreshed every tick even when no
        // angles are found.
        Geometry3D.buildTransform(transform, motion.position, motion.target, track.motion.position);
        Geometry3D.computeAngles(motion.up, stage.renderer, transform);
        if (state.pursuing)
        {
            shot.active = true;
        }

        return value;
    }
}
