/*
 * A stage object built from a layout record. load resets the entity, reads three 16-bit values,
 * places it with setCameraPose and copies the local bounds into the world bounds. sweepHit checks
 * a point against the box and passes it to the bounds' Collider. computeDamage compares a
 * particle's model flags with the damage fields. handleEvent draws the bounds figure through a
 * camera view.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

import app.render.GameContext;
import app.render.MathUtil;
import app.render.Renderer3D;

class StageBase extends Entity {
    /**
     * load reads currentFrame and alpha from here, and handleEvent draws its figure and textures,
     * so it must be filled before load runs.
     */
    ModelSlot bounds = new ModelSlot();

    public final int sweepHit(Vector3D point, Vector3D motionState, Vector3D objSpace, Vector3D subSpace) {
        int hit = 0;

        // A point outside the box returns 0 without any rotation or collider call.
        if (Geometry3D.isWithinBox(motion.position, localBounds.extent, point, subSpace)) {
            // objSpace is rotated about X by motionState.x and then about Y by motionState.y.
            // hitPoint is overwritten with the position only after hitTemp has used it.
            Renderer3D.setRotationX(tmpTrans, motionState.x);
            hitPoint = tmpTrans.transPoint(objSpace);
            Renderer3D.setRotationY(tmpTrans, motionState.y);

            hitTemp = tmpTrans.transPoint(hitPoint);
            hitPoint.x = motion.position.x;
            hitPoint.y = motion.position.y;
            hitPoint.z = motion.position.z;
            // The incoming point is passed as the collider's target. A collider such as
            // GroundCollider may move it in place.
            hit = localBounds.owner.collide(stage.renderer, localBounds, hitPoint, point, hitTemp, subSpace);
        }
        return hit;
    }

    /**
     * Returns the model index when a flags 0 particle meets zero bodyDamage or a flags 1 particle meets
     * zero shellDamage. Otherwise returns 0.
     */
    final int computeDamage(Particle source) {
        if (source.model.flags == 0) {
            if (bodyDamage == 0)
                return source.model.index;

        } else if (1 == source.model.flags) {
            if (shellDamage == 0)
                return source.model.index;

        }
        return 0;
    }

    StageBase(GameContext engine) {
        super(engine);
    }

    public final boolean load(byte[] layout, int start, boolean variant, int par, byte angle) {
        // The reset comes first, so the fields read below are not overwritten by it.
        super.reset();
        state.phase = 5;
        // ammo and interval come from the bounds body, not from the record.
        ammo     = bounds.currentFrame;
        interval       = bounds.alpha;
        // Six bytes are read from start onward, two for each field. start is a local copy, so the
        // caller's offset does not change.
        state.timer    = MathUtil.packShort(layout[start++], layout[start++]);
        bodyDamage   = MathUtil.packShort(layout[start++], layout[start++]);
        shellDamage      = MathUtil.packShort(layout[start++], layout[start++]);
        collidable  = variant;
        Geometry3D.setCameraPose(motion.position, localBounds, bounds, par);

        // The world bounds start as an exact copy of the local bounds placed by setCameraPose.
        worldBounds.owner     = localBounds.owner;
        worldBounds.normal.x  = localBounds.normal.x;
        worldBounds.normal.y  = localBounds.normal.y;
        worldBounds.normal.z  = localBounds.normal.z;
        worldBounds.extent.x  = localBounds.extent.x;
        worldBounds.extent.y  = localBounds.extent.y;
        worldBounds.extent.z  = localBounds.extent.z;
        return true;
    }

    public final void handleEvent(CameraRig c) {
        // Rotates by -90 degrees and offsets by -ammo, then composes with the camera view
        // before updating the figure.
        buildTransform(tmpTransC, Renderer3D.degreesToAngle(-90), -ammo);
        tmpTrans.multiply(c.getViewTransform(), tmpTransC);
        stage.renderer.drawFigure(tmpTrans, bounds.figure, null, bounds.textures, 0);
    }
}
