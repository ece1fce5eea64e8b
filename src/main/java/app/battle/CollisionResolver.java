/*
 * Resolves overlap between a collider point and a box centred on actor plus motion.normal with
 * half-size motion.extent. A quick box test, widened by margin and absolute velocity, rejects far
 * points. Angle comparisons from renderer.lookupAngle then pick a face, trying top or bottom
 * first, then the z faces, then the x faces. The chosen collider coordinate is moved just outside
 * that face plus margin, and the matching bit is returned.
 */
package app.battle;

import com.jblend.graphics.j3d.Util3D;
import com.jblend.graphics.j3d.Vector3D;
import app.render.MathUtil;
import app.render.Renderer3D;

final class CollisionResolver extends Collider
{
	protected Vector3D position = new Vector3D();
	protected Vector3D halfExtent = new Vector3D();
	protected Vector3D delta = new Vector3D();
	protected Vector3D absDelta = new Vector3D();
  protected Vector3D tmpDelta = new Vector3D();
  protected Vector3D tmpAxis = new Vector3D();

	// Pushes the collider out of the box and returns a bit mask of the side that was hit.
	public final int collide(Renderer3D renderer, Contact motion,  Vector3D actor, Vector3D collider, Vector3D velocity, Vector3D margin)
	{
		// Bits: 1 pushed to lower y, 2 to higher y, 4 to higher z, 8 to lower z, 16 to higher x,
		// 32 to lower x. The branches are exclusive, so at most one bit is set and 0 means no
		// push.
		int mask = 0;
		this.position.x = actor.x + motion.normal.x;
		this.position.y = actor.y + motion.normal.y;
		this.position.z = actor.z + motion.normal.z;
    // Adding |velocity| widens the test on each axis by the distance covered in one step.
    this.halfExtent.x = motion.extent.x + margin.x + MathUtil.abs(velocity.x);
    this.halfExtent.y = motion.extent.y + margin.y + MathUtil.abs(velocity.y);
    this.halfExtent.z = motion.extent.z + margin.z + MathUtil.abs(velocity.z);
		this.delta.x = this.position.x - collider.x;
		this.delta.y = this.position.y - collider.y;
		this.delta.z = this.position.z - collider.z;
    this.absDelta.y = MathUtil.abs(this.delta.y);
		this.absDelta.x = MathUtil.abs(this.delta.x);
		this.absDelta.z = MathUtil.abs(this.delta.z);
		if(this.absDelta.y < this.halfExtent.y && this.absDelta.x < this.halfExtent.x && this.absDelta.z < this.halfExtent.z)
		{
			// angle1 and angle2 come from the box corner's y against its y-z and y-x diagonals.
			// angle3 and angle4 come from the collider's direction, with y negated so it is
			// positive when the collider is above the centre.
			int len = Util3D.sqrt(motion.extent.y * motion.extent.y + motion.extent.z * motion.extent.z) + 1;
			int angle1 = renderer.lookupAngle(motion.extent.y * 4096 / len);
			len = Util3D.sqrt(motion.extent.y * motion.extent.y + motion.extent.x * motion.extent.x) + 1;
			int angle2 = renderer.lookupAngle(motion.extent.y * 4096 / len);
			this.tmpDelta.x = this.position.x - collider.x;
			this.tmpDelta.y = this.position.y - collider.y;
			this.tmpDelta.z = this.position.z - collider.z;
			len = Util3D.sqrt(this.tmpDelta.y * this.tmpDelta.y + this.tmpDelta.z * this.tmpDelta.z) + 1;
			int angle3 = renderer.lookupAngle(-this.tmpDelta.y * 4096 / len);
			len = Util3D.sqrt(this.tmpDelta.y * this.tmpDelta.y + this.tmpDelta.x * this.tmpDelta.x) + 1;
			int angle4 = renderer.lookupAngle(-this.tmpDelta.y * 4096 / len);
			int value1 = this.position.y + motion.extent.y;
			int value2 = this.position.y - motion.extent.y;
			// Top face: the collider direction is at least as steep as the corner in both planes
			// and it is not already clear above the face plus margin.
			if(angle1 <= angle3 && angle2 <= angle4 && value1 > collider.y - margin.y)
			{
				collider.y = value1 + margin.y;
				mask |= 2;
			}
			else if(angle1 <= -angle3 && angle2 <= -angle4 && value2 < collider.y + margin.y)
			{
				collider.y = value2 - margin.y;
				mask |= 1;
			}
			else
			{
				// With no vertical overlap once margin counts, no side push is made either.
				if(value1 <= collider.y - margin.y)
				{
					return mask;
				}

				if(value2 >= collider.y + margin.y)
				{
					return mask;
				}

				// angle5 and angle6 come from the box corner in the x-z plane and angle7 and
				// angle8 from the collider direction; the z faces are tested before the x faces.
				len = Util3D.sqrt(motion.extent.x * motion.extent.x + motion.extent.z * motion.extent.z) + 1;
				int angle5 = renderer.lookupAngle(motion.extent.z * 4096 / len);
				int angle6 = renderer.lookupAngle(motion.extent.x * 4096 / len);
				this.tmpAxis.x = this.position.x - collider.x;
				this.tmpAxis.y = 0;
				this.tmpAxis.z = this.position.z - collider.z;
				len = Util3D.sqrt(this.tmpAxis.x * this.tmpAxis.x + this.tmpAxis.z * this.tmpAxis.z) + 1;
				int angle7 = renderer.lookupAngle(-this.tmpAxis.z * 4096 / len);
				int angle8 = renderer.lookupAngle(-this.tmpAxis.x * 4096 / len);
				if(angle5 <= angle7 && this.position.z + motion.extent.z > collider.z - margin.z)
				{
					// Side pushes add 10 units past face plus margin; vertical pushes land exactly
					// on it.
					collider.z = this.position.z + motion.extent.z + margin.z + 10;
					mask |= 4;
				}
				else if(angle5 <= -angle7 && this.position.z - motion.extent.z < collider.z + margin.z)
				{
					collider.z = this.position.z - motion.extent.z - margin.z - 10;
					mask |= 8;
				}
				else if(angle6 <= angle8 && this.position.x + motion.extent.x > collider.x - margin.x)
				{
					collider.x = this.position.x + motion.extent.x + margin.x + 10;
					mask |= 16;
				}
				else if(angle6 <= -angle8 && this.position.x - motion.extent.x < collider.x + margin.x)
				{
					collider.x = this.position.x - motion.extent.x - margin.x - 10;
					mask |= 32;
				}
			}
		}

		return mask;
	}
}
