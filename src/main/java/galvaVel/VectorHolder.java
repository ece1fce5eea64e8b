/*
 * The constructor creates two Vector3D objects and keeps neither.
 */
package galvaVel;

import com.jblend.graphics.j3d.Vector3D;

final class VectorHolder {
	VectorHolder() {
		new Vector3D();
		new Vector3D();
	}
}
