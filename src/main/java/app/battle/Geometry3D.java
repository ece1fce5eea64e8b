/*
 * Fixed-point 3D helpers for battle code: view-cone and box tests, aim prediction, offset
 * rotation, line-of-sight sampling and a framed panel draw. buildTransform puts a world point into
 * a viewer's frame, and computeAngles turns that frame's translation into yaw and pitch; checkHit
 * and computeAimPoint chain the two. Every method shares the static scratch transforms and
 * vectors, so values left in them are overwritten by the next call and calls must not overlap.
 */
package app.battle;

import app.render.MathUtil;
import app.render.Rect;
import app.render.Renderer3D;
import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Util3D;
import com.jblend.graphics.j3d.Vector3D;

public final class Geometry3D {
	protected static AffineTrans tmpTransformA = new AffineTrans();
	protected static AffineTrans tmpTransformB = new AffineTrans();
	protected static AffineTrans tmpTransformC = new AffineTrans();
	protected static Vector3D tmpVecA = new Vector3D();
	protected static Vector3D tmpVecB = new Vector3D();
	protected static Vector3D tmpVecC = new Vector3D();
	protected static Vector3D tmpVecD = new Vector3D();

	static {
		new Vector3D();
		new Vector3D();
	}

	/**
	 * Translates by the negated `origin`, then applies yaw and pitch from the negated `angles`,
	 * and combines the result with a translation by `offset`. The translation column (m03, m13,
	 * m23) then holds `offset` as seen from that frame.
	 */
	public static final void buildTransform(AffineTrans trans, Vector3D origin, Vector3D angles, Vector3D offset) {
		Renderer3D.setTranslation(tmpTransformA, -origin.x, -origin.y, -origin.z);
		// Yaw is applied after the translation and pitch after yaw; angles.z is not read.
		Renderer3D.setRotationY(tmpTransformB, -angles.y);
		tmpTransformC.multiply(tmpTransformB, tmpTransformA);
		Renderer3D.setRotationX(tmpTransformB, -angles.x);
		tmpTransformA.multiply(tmpTransformB, tmpTransformC);
		Renderer3D.setTranslation(tmpTransformB, offset.x, offset.y, offset.z);
		trans.multiply(tmpTransformA, tmpTransformB);
	}

	/**
	 * Returns false with angles untouched when any translation component exceeds 32000 in
	 * magnitude, which keeps each sum of two squares under the int limit (2 × 32000² =
	 * 2,048,000,000). Otherwise yaw comes from x over the x-z length and pitch from y over the y-z
	 * length, each passed to lookupAngle as a 4096-scaled ratio.
	 */
	public static final boolean computeAngles(Vector3D angles, Renderer3D renderer, AffineTrans trans) {
		if (MathUtil.abs(trans.m03) > 32000 || MathUtil.abs(trans.m13) > 32000 || MathUtil.abs(trans.m23) > 32000) return false;
		angles.x = 0;
		angles.y = 0;
		angles.z = 0;
		// The +1 keeps the divisor nonzero; for x 3000 and z 4000 the length is 5001, and the
		// ratio is 12,288,000 / 5001 = 2457.
		int lenA = Util3D.sqrt(trans.m03 * trans.m03 + trans.m23 * trans.m23) + 1;
		angles.y = renderer.lookupAngle(trans.m03 * 4096 / lenA);
		int lenB = Util3D.sqrt(trans.m13 * trans.m13 + trans.m23 * trans.m23) + 1;
		angles.x = renderer.lookupAngle(trans.m13 * 4096 / lenB);
		return true;
	}

	/**
	 * True only when target is in state 1, lies between minDist and maxDist from origin, and sits
	 * inside cones of half-angle limitA horizontally and limitB vertically around the facing given
	 * by rotation. dist[0] is written once the box test passes, even if a later test fails, and
	 * any exception yields false.
	 */
	public static final boolean checkHit(int[] dist, Vector3D origin, Vector3D rotation, Entity target, int minDist,
			int maxDist, int limitA, int limitB) {
		try {
			if (target.getState() != 1) return false;
			target.copyPositionTo(tmpVecA);
			int dx = tmpVecA.x - origin.x;
			int dy = tmpVecA.y - origin.y;
			int dz = tmpVecA.z - origin.z;
			if (dx < -maxDist || dx > maxDist || dy < -maxDist || dy > maxDist || dz < -maxDist || dz > maxDist)
				return false;
			dist[0] = Util3D.sqrt(dx * dx + dy * dy + dz * dz);
			if (dist[0] < minDist || dist[0] > maxDist) return false;
			target.copyPositionTo(tmpVecB);
			buildTransform(tmpTransformA, origin, rotation, tmpVecB);
			int cosA = Util3D.cos(limitA);
			int lenA = Util3D.sqrt(tmpTransformA.m03 * tmpTransformA.m03 + tmpTransformA.m23 * tmpTransformA.m23) + 1;
			// The forward share of the view-frame x-z length must reach cos(limitA). With cosA
			// 2048, the point (3000, 0, 4000) gives 2457 and passes, while any point with negative
			// z fails.
			if (cosA > tmpTransformA.m23 * 4096 / lenA) return false;
			int cosB = Util3D.cos(limitB);
			int lenB = Util3D.sqrt(tmpTransformA.m13 * tmpTransformA.m13 + tmpTransformA.m23 * tmpTransformA.m23) + 1;
			if (cosB <= tmpTransformA.m23 * 4096 / lenB) return true;
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Inclusive on each axis: with origin x 100, extent 50 and margin 10, any x from 40 to 160
	 * passes.
	 */
	public static final boolean isWithinBox(Vector3D point, Vector3D extent, Vector3D origin, Vector3D margin) {
		int dx;
		if (MathUtil.abs(dx = point.x - origin.x) > extent.x + margin.x) return false;
		int dy;
		if (MathUtil.abs(dy = point.y - origin.y) > extent.y + margin.y) return false;
		int dz;
		if (MathUtil.abs(dz = point.z - origin.z) > extent.z + margin.z) return false;
		return true;
	}

	/**
	 * rotation.y takes the current frame, and one of rotation.x or rotation.z takes ±frameCount by
	 * angle range: 180° and up sets z, 90° to 180° sets −x, 0° to 90° sets −z, and below 0° sets
	 * x. The other of the two keeps its old value. The contact copies the pose owner and gets the
	 * pose normal turned about y by angle + 180°.
	 */
	public static final void setCameraPose(Vector3D rotation, Contact contact, ModelSlot slot, int angle) {
		rotation.y = slot.currentFrame;
		if (angle >= Renderer3D.degreesToAngle(180)) {
			rotation.z = slot.frameCount;
		} else if (angle >= Renderer3D.degreesToAngle(90)) {
			rotation.x = -slot.frameCount;
		} else if (angle >= Renderer3D.degreesToAngle(0)) {
			rotation.z = -slot.frameCount;
		} else {
			rotation.x = slot.frameCount;
		}
		Renderer3D.setRotationY(tmpTransformA, angle + Renderer3D.degreesToAngle(180));
		contact.owner = slot.pose.owner;
		contact.normal = tmpTransformA.transPoint(slot.pose.normal);
		// Side-facing angles swap the x and z extents
		if (angle == Renderer3D.degreesToAngle(0) || angle == Renderer3D.degreesToAngle(180)) {
			contact.extent.x = slot.pose.extent.x;
			contact.extent.y = slot.pose.extent.y;
			contact.extent.z = slot.pose.extent.z;
		} else {
			contact.extent.x = slot.pose.extent.z;
			contact.extent.y = slot.pose.extent.y;
			contact.extent.z = slot.pose.extent.x;
		}
	}

	/**
	 * Turns v by pitch and then yaw, ignoring angles.z, and writes base plus the result to out.
	 */
	public static final void addOffset(Vector3D out, Vector3D v, Vector3D base, Vector3D angles) {
		Renderer3D.setRotationX(tmpTransformA, angles.x);
		tmpVecA = tmpTransformA.transPoint(v);
		Renderer3D.setRotationY(tmpTransformA, angles.y);
		tmpVecB = tmpTransformA.transPoint(tmpVecA);
		out.x = base.x + tmpVecB.x;
		out.y = base.y + tmpVecB.y;
		out.z = base.z + tmpVecB.z;
	}


	/**
	 * Produces aim angles toward the target's predicted position. A velocity component is zeroed
	 * when its bits in getAge() are set (0xc for z, 0x30 for x, 3 for y), and the rest are scaled
	 * by distance / divisor, so divisor must be nonzero. A distance of 1200 with divisor 100 leads
	 * by 12 velocity steps, or by 3 when reduce quarters the distance.
	 */
	public static final void computeAimPoint(Vector3D out, Renderer3D renderer, Entity target, Vector3D origin,
			Vector3D offset, int divisor, int reduce) {
		int flagsA = target.getAge();
		int zA = target.motion.velocity.z;
		int xA = target.motion.velocity.x;
		int yA = target.motion.velocity.y;
		if ((flagsA & 0xc) != 0) zA = 0;
		if ((flagsA & 0x30) != 0) xA = 0;
		if ((flagsA & 3) != 0) yA = 0;
		target.copyPositionTo(tmpVecA);
		int dx = tmpVecA.z - origin.z;
		int dy = tmpVecA.x - origin.x;
		int dz = tmpVecA.y - origin.y;
		int dist = Util3D.sqrt(dx * dx + dy * dy + dz * dz);
		if (reduce > 0) dist /= 4;
		// Lead the target by its velocity scaled with distance
		int stepZ = zA * (dist / divisor);
		int stepX = xA * (dist / divisor);
		int stepY = yA * (dist / divisor);
		tmpVecB.z = tmpVecA.z + Util3D.cos(target.motion.target.y) * stepZ / 4096;
		tmpVecB.x = tmpVecA.x + Util3D.sin(target.motion.target.y) * stepZ / 4096;
		tmpVecB.z += Util3D.sin(target.motion.target.y) * stepX / 4096;
		tmpVecB.x -= Util3D.cos(target.motion.target.y) * stepX / 4096;
		tmpVecB.y = tmpVecA.y + stepY;
		// offset serves as the viewer's angles here, so the angles come out relative to that
		// facing and are then shifted back by offset. If computeAngles refuses, out keeps its
		// earlier values before the shift.
		buildTransform(tmpTransformA, origin, offset, tmpVecB);
		computeAngles(out, renderer, tmpTransformA);
		out.x -= offset.x;
		out.y += offset.y;
		out.z += offset.z;
	}

	/**
	 * Writes (0, 0, −dist) turned by pitch and then yaw; with zero angles, out is (0, 0, −dist).
	 */
	static final void rotateOffset(Vector3D out, Vector3D rot, int dist) {
		tmpVecA.x = 0;
		tmpVecA.y = 0;
		tmpVecA.z = -dist;
		Renderer3D.setRotationX(tmpTransformA, rot.x);
		tmpVecB = tmpTransformA.transPoint(tmpVecA);
		Renderer3D.setRotationY(tmpTransformA, rot.y);
		tmpVecA = tmpTransformA.transPoint(tmpVecB);
		out.x = tmpVecA.x;
		out.y = tmpVecA.y;
		out.z = tmpVecA.z;
	}

	/**
	 * Moves value toward lo by at most step without passing it: value 10, lo 3 and step 4 give 6,
	 * and value 5 gives 3.
	 */
	public static final int clampInt(int value, int lo, int step) {
		if (value > lo) {
			if (value - lo > step)
				return value - step;
			else
				return lo;
		}
		if (value < lo) {
			if (lo - value > step)
				return value + step;
			else
				return lo;
		} else return value;
	}

	/**
	 * Nine drawSpan calls draw the panel: a centre fill 16 smaller than rect each way, four 8-wide
	 * edge strips and four 8 by 8 corners placed 4 inside the half extents. All pieces sit around
	 * a point derived from (120, 130) minus half the size and the rect origin.
	 */
	public static final void drawFrame(Renderer3D renderer, int texture, Rect rect, int u, int v) {
		int halfW = rect.width >> 1;
		int halfH = rect.height >> 1;
		int cx = 120 - halfW - rect.x;
		int cy = 130 - halfH - rect.y;
		renderer.drawSpan(texture, cx, cy, rect.width - 16, rect.height - 16, u, v + 16, u + 8, v + 24);
		renderer
				.drawSpan(texture, cx, cy + halfH - 4, rect.width - 16, 8, u + 4, v, u + 8, v + 8);
		renderer
				.drawSpan(texture, cx, cy - halfH + 4, rect.width - 16, 8, u + 4, v + 8, u + 8, v);
		renderer
				.drawSpan(texture, cx + halfW - 4, cy, 8, rect.height - 16, u, v + 8, u + 8, v + 16);
		renderer
				.drawSpan(texture, cx - halfW + 4, cy, 8, rect.height - 16, u, v + 24, u + 8, v + 32);
		renderer
				.drawSpan(texture, cx + halfW - 4, cy + halfH - 4, 8, 8, u, v, u + 8, v + 8);
		renderer
				.drawSpan(texture, cx + halfW - 4, cy - halfH + 4, 8, 8, u, v + 8, u + 8, v);
		renderer
				.drawSpan(texture, cx - halfW + 4, cy + halfH - 4, 8, 8, u + 8, v, u + 8 - 8, v + 8);
		renderer
				.drawSpan(texture, cx - halfW + 4, cy - halfH + 4, 8, 8, u + 8, v + 8, u + 8 - 8, v);
	}

	public static boolean isLineBlocked(TerrainPatch terrain, Vector3D from, Entity target) {
		if (target != null) {
			tmpVecA.x = 0;
			tmpVecA.y = 0;
			tmpVecA.z = 0;
			target.copyPositionTo(tmpVecB);
			tmpVecC.x = tmpVecB.x - from.x;
			tmpVecC.y = tmpVecB.y - from.y;
			tmpVecC.z = tmpVecB.z - from.z;
			// Walk the line in steps of about 80 units, testing each point against the terrain
			int dist;
			int steps = (dist = Util3D.sqrt(
					tmpVecC.x * tmpVecC.x + tmpVecC.y * tmpVecC.y + tmpVecC.z * tmpVecC.z)) / 80 + 1;
			tmpVecC.x /= steps;
			tmpVecC.y /= steps;
			tmpVecC.z /= steps;
			tmpVecB.x = from.x;
			tmpVecB.y = from.y;
			tmpVecB.z = from.z;
			tmpVecD.x = 80;
			tmpVecD.y = 80;
			tmpVecD.z = 80;
			// Tests steps − 1 interior points and never the endpoints: a distance of 250 gives 4
			// steps and 3 tests, and a distance under 80 gives no tests. Each test uses an extent
			// of 80, and the first nonzero collideSphere result means the line is blocked.
			for (int step = 0; step < steps - 1; step++) {
				tmpVecB.x += tmpVecC.x;
				tmpVecB.y += tmpVecC.y;
				tmpVecB.z += tmpVecC.z;
				int hit;
				if ((hit = terrain
						.collideSphere(tmpVecB, tmpVecA, tmpVecA, tmpVecD, true)) != 0) return true;
			}
			return false;
		}
		return false;
	}
}
