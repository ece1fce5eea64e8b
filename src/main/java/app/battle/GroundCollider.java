/*
 * Tests a body at target against a vertical cylinder centred on point. extent.y is the half-height
 * and extent.z the radius, each widened by the body's r. On overlap it compares the direction from
 * target to point with the cylinder's corner angle to choose top, bottom or side. It then moves
 * target out in place and returns a code.
 */
package app.battle;

import com.jblend.graphics.j3d.Util3D;
import com.jblend.graphics.j3d.Vector3D;

import app.render.MathUtil;
import app.render.Renderer3D;

final class GroundCollider extends Collider {
    protected Vector3D tmpPosition = new Vector3D();
    protected Vector3D tmpVelocity = new Vector3D();

    // returns 2 when landing on top, 1 when hitting the bottom, 60 when pushed out sideways, else 0
    public final int collide(Renderer3D renderer, Contact contact, Vector3D point, Vector3D target, Vector3D v, Vector3D r) {
        int distHorizontal;
        int distVertical;
        int reachHorizontal;
        int reachVertical;

        int result = 0;
        // The body's own half-sizes in r are added, so the test treats target as a point against a
        // widened cylinder.
        reachVertical = contact.extent.y + r.y;
        reachHorizontal = contact.extent.z + r.z;

        tmpPosition.x = point.x - target.x;
        tmpPosition.y = point.y - target.y;
        tmpPosition.z = point.z - target.z;
        distVertical = MathUtil.abs(tmpPosition.y);
        distHorizontal = Util3D.sqrt(tmpPosition.x * tmpPosition.x + tmpPosition.z * tmpPosition.z);
        if (distVertical < reachVertical && distHorizontal < reachHorizontal) {
            // The +1 keeps the divisor nonzero when both extents are zero. The +1 at the length
            // calculation below does the same.
            int extentLength = Util3D.sqrt(contact.extent.y * contact.extent.y + contact.extent.z * contact.extent.z) + 1;
            // Example: extent.y 300 and extent.z 400 give extentLength 501, so lookupAngle
            // receives 300 * 4096 / 501 = 2452.
            int edgeAngle = renderer.lookupAngle(contact.extent.y * 4096 / extentLength);
            tmpVelocity.x = point.x - target.x;
            tmpVelocity.y = point.y - target.y;
            tmpVelocity.z = point.z - target.z;
            int planarLength = Util3D.sqrt(tmpVelocity.x * tmpVelocity.x + tmpVelocity.z * tmpVelocity.z);
            int length = Util3D.sqrt(tmpVelocity.y * tmpVelocity.y + planarLength * planarLength) + 1;
            // tmpVelocity.y is point.y - target.y, so the negated value is positive when target
            // lies above the cylinder's centre.
            int hitAngle = renderer.lookupAngle(-tmpVelocity.y * 4096 / length);
            int top = point.y + contact.extent.y;
            int bottom = point.y - contact.extent.y;
            // An approach steeper than the corner lands on top, steeper from below hits the
            // bottom, and anything shallower off the vertical axis pushes out sideways.
            if (edgeAngle < hitAngle) {
                // If the body's lower edge is already at or above the top, there is no overlap, so
                // 0 is returned and target is not moved.
                if (top <= target.y - r.y) {
                    return result;
                }
                // The body is placed so its lower edge rests exactly on the top.
                target.y = top + r.y;
                result = 2;
            } else if (edgeAngle < -hitAngle) {
                if (bottom >= target.y + r.y) {
                    return result;
                }
                target.y = bottom - r.y;
                result = 1;
            } else if (distHorizontal != 0) {
                // This places target at distance reachHorizontal from the axis along its own
                // horizontal direction. For example, point.x 0, target.x 300 and reach 500 give 0
                // - 500 * (-300) / 300 = 500.
                target.z = point.z - reachHorizontal * tmpPosition.z / distHorizontal;
                target.x = point.x - reachHorizontal * tmpPosition.x / distHorizontal;
                result = 60;
            }
        }
        return result;
    }
}
