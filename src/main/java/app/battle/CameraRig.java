/*
 * Keeps a camera that follows a target. computeTransform places a desired eye point relative to
 * the target from pitch and yaw angles and an offset. update moves the current position toward
 * that point, optionally pushes it out of terrain, then rebuilds the view matrix and the forward
 * and up points. isVisible tests a point against a box around forward, then against view depth and
 * the half field of view. reset sets range, height and limit and should run before update; the
 * scratch vectors and transforms are shared by every method, so calls on one instance must not
 * interleave.
 */
package app.battle;

import com.jblend.graphics.j3d.Util3D;
import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Vector3D;
import app.render.GameContext;
import app.render.Renderer3D;

public final class CameraRig
{
	/**
	 * Tunables shared by all rigs: minDepth is subtracted from the offset height, maxDepth pushes
	 * the eye back along z in computeTransform, and smoothing is the third argument to
	 * Geometry3D.clampInt in update.
	 */
	public static int minDepth = 900;
	public static int maxDepth = 1700;
	public static int smoothing = 500;
	int height = 0;
	int range = 0;
	protected AffineTrans viewTransform = new AffineTrans();
	Vector3D position;
	Vector3D target;
	Vector3D forward;
	Vector3D up;
	/**
	 * Size on each axis of the terrain collision sphere in update; 0 until reset sets it to 510.
	 */
	int limit = 0;
	/**
	 * Scratch values overwritten by isVisible, computeTransform and update on every call.
	 */
	Vector3D scratchPoint;
	Vector3D scratchScale;
	Vector3D scratchNormal;
	Vector3D scratchOut;
	AffineTrans scratchTransA;
	AffineTrans scratchTransB;
	AffineTrans scratchTransC;

	public CameraRig(GameContext renderer)
	{
		this.position = new Vector3D();
		this.target = new Vector3D();
		this.forward = new Vector3D();
		this.up = new Vector3D();
		this.scratchPoint = new Vector3D();
		this.scratchScale = new Vector3D();
		this.scratchNormal = new Vector3D();
		this.scratchOut = new Vector3D();
		this.scratchTransA = new AffineTrans();
		this.scratchTransB = new AffineTrans();
		this.scratchTransC = new AffineTrans();
		new AffineTrans();
	}

	/**
	 * Snaps position straight to the computed eye point with no smoothing, unlike update.
	 */
	public final void reset(Vector3D target, Vector3D angle, Vector3D offset, int range, int height)
	{
		this.range = range;
    this.height = height;
		this.computeTransform(this.position, target, angle, offset);
		this.limit = 510;
	}

	public final AffineTrans getViewTransform()
	{
		return this.viewTransform;
	}

	/**
	 * out[1] receives a depth fade of 4096 at the eye falling toward 0 at twice range, e.g. range
	 * 1000 and depth 500 give 4096 - 500*4096/2000 = 3072. Any exception makes the point count as
	 * visible.
	 */
	public final boolean isVisible(int[] out, Vector3D point, int radius)
	{
		try
		{
			// Box extents for isWithinBox are range on x and z and 30000 on y, with radius as the
			// per-axis scale.
			this.scratchPoint.x = this.range;
			this.scratchPoint.y = 30000;
			this.scratchPoint.z = this.range;
			this.scratchScale.x = radius;
			this.scratchScale.y = radius;
			this.scratchScale.z = radius;
			if(!Geometry3D.isWithinBox(this.forward, this.scratchPoint, point, this.scratchScale))
			{
				return false;
			}
			else
			{
				Renderer3D.setTranslation(this.scratchTransA, point.x, point.y, point.z);
				this.scratchTransB.multiply(this.viewTransform, this.scratchTransA);
				// m23 is the point's view-space depth; zero or less lies behind the eye, and
				// anything past twice range is dropped.
				if(this.scratchTransB.m23 <= 0 || this.scratchTransB.m23 > this.range << 1)
				{
					return false;
				}
				else
				{
					out[0] = 0;
					out[1] = 4096 - this.scratchTransB.m23 * 4096 / (this.range << 1);
					out[2] = 0;
					int cull = Util3D.cos(Config.fieldOfView >> 1);

					// Compare the cosine of the half view angle against the point's horizontal and vertical directions.
					int z3D = this.scratchTransB.m23 + (radius << 1);
					// x3D is the 4096-scaled cosine between the view axis and the point in the x-z
					// view plane, with the +1 avoiding division by zero; a point straight ahead
					// gives about 4095, and any value below cos(fov/2) is culled. Padding z3D by
					// twice the radius widens the accepted cone.
					int x3D = (z3D*4096)/(Util3D.sqrt((this.scratchTransB.m03*this.scratchTransB.m03) + (z3D*z3D)) + 1);
					if(cull > x3D) 
					{ return false;
					}
					else
					{
						int y3D = (z3D*4096) / (Util3D.sqrt(this.scratchTransB.m13*this.scratchTransB.m13 + z3D*z3D) + 1);
						if(cull <= y3D)
						{

							return true;
						}
						else
						{
							return false;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			return true;
		}

	}

	/**
	 * The local offset is (offset.x/2, minDepth - offset.y, -(maxDepth + zOffset)); a positive
	 * offset.z is doubled and a negative one kept, e.g. offset.z 100 gives local z -1900.
	 */
	private void computeTransform(Vector3D out, Vector3D target, Vector3D angle, Vector3D offset)
	{
		int zOffset;
		if(offset.z < 0)
		{
			zOffset = offset.z;
		}
		else
		{
			zOffset = offset.z * 2;
		}

    this.scratchPoint.x = offset.x / 2;
		this.scratchPoint.y = CameraRig.minDepth - offset.y;
		this.scratchPoint.z = -(maxDepth + zOffset);
		this.target.x = angle.x;
		this.target.y = angle.y;
		this.target.z = angle.z;
		Renderer3D.setRotationX(this.scratchTransA, angle.x);
		Renderer3D.setRotationY(this.scratchTransB, angle.y);
		// The final matrix is translate(target) × rotY × rotX × translate(offset), so the offset
		// is rotated by the angles before being added to the target.
		this.scratchTransC.multiply(this.scratchTransB, this.scratchTransA);
		Renderer3D.setTranslation(this.scratchTransA, target.x, target.y, target.z);
		this.scratchTransB.multiply(this.scratchTransA, this.scratchTransC);
		Renderer3D.setTranslation(this.scratchTransA, this.scratchPoint.x, this.scratchPoint.y, this.scratchPoint.z);
		this.scratchTransC.multiply(this.scratchTransB, this.scratchTransA);
		out.x = this.scratchTransC.m03;
		out.y = this.scratchTransC.m13;
		out.z = this.scratchTransC.m23;
	}

	public final void update(TerrainPatch terrain, Vector3D target, Vector3D angle, Vector3D offset)
	{
		// scratchPoint holds the desired eye point here, and each axis of position is combined
		// with it through clampInt and smoothing.
		this.computeTransform(this.scratchPoint, target, angle, offset);
		this.position.x = Geometry3D.clampInt(this.position.x, this.scratchPoint.x, smoothing);
		this.position.y = Geometry3D.clampInt(this.position.y, this.scratchPoint.y, smoothing);
		this.position.z = Geometry3D.clampInt(this.position.z, this.scratchPoint.z, smoothing);
		if(terrain != null)
		{
			// Zeroed and reused as collideSphere's second and third arguments, with limit as the
			// sphere size on each axis.
			this.scratchPoint.x = 0;
			this.scratchPoint.y = 0;
			this.scratchPoint.z = 0;
			this.scratchScale.x = this.limit;
			this.scratchScale.y = this.limit;
			this.scratchScale.z = this.limit;
			terrain.collideSphere(this.position, this.scratchPoint, this.scratchPoint, this.scratchScale, true);
		}
		// The view matrix is rotZ(180°) × rotX(-pitch) × rotY(-yaw) × translate(-position).
		Renderer3D.setRotationX(this.scratchTransA, -angle.x);
		Renderer3D.setRotationY(this.scratchTransB, -angle.y);
		this.scratchTransC.multiply(this.scratchTransA, this.scratchTransB);
		Renderer3D.setTranslation(this.scratchTransB, -this.position.x, -this.position.y, -this.position.z);
		this.scratchTransA.multiply(this.scratchTransC, this.scratchTransB);
		Renderer3D.setRotationZ(this.scratchTransB, Renderer3D.degreesToAngle(180));
		this.viewTransform.multiply(this.scratchTransB, this.scratchTransA);
		Renderer3D.setRotationX(this.scratchTransA, -angle.x);
		Renderer3D.setRotationY(this.scratchTransB, -angle.y);
		this.scratchTransC.multiply(this.scratchTransA, this.scratchTransB);
		// forward and up are points range and height away along the inverse-rotated z axis, with x
		// and y subtracted from position and z added; isVisible uses forward as its box centre.
		this.scratchNormal.x = 0;
		this.scratchNormal.y = 0;
		this.scratchNormal.z = this.range;
		this.scratchOut = this.scratchTransC.transPoint(this.scratchNormal);
		this.forward.x = this.position.x - this.scratchOut.x;
		this.forward.y = this.position.y - this.scratchOut.y;
		this.forward.z = this.position.z + this.scratchOut.z;
		this.scratchNormal.x = 0;
		this.scratchNormal.y = 0;
		this.scratchNormal.z = this.height;
		this.scratchOut = this.scratchTransC.transPoint(this.scratchNormal);
		this.up.x = this.position.x - this.scratchOut.x;
		this.up.y = this.position.y - this.scratchOut.y;
		this.up.z = this.position.z + this.scratchOut.z;
	}
}
