/*
 * Holds one battle entity's mutable state as package-visible fields that default to zero, false or
 * null. Position, velocity and the nested hit area each create their own vector, so no two
 * instances share a vector object.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

final class EntityState {
	int index = 0;
	byte flags = 0;
	boolean visible = false;
	int timer = 0;
	int delay = 0;
	short kind = 0;
	int speed = 0;
	int health = 0;
	int damage = 0;
	Vector3D position = new Vector3D();
	Vector3D velocity = new Vector3D();
	int countA = 0;
	int countB = 0;
	int countC = 0;
	ObjectModel bodyModel = null;
	ObjectModel mainModel = null;
	ObjectModel innerModel = null;
	ObjectModel[] parts = null;
	int length = 0;
	int angle = 0;
	int variant = 0;
	boolean mirrored = false;
	int type = 0;
	int radius = 0;
	int texture = 0;
	int height = 0;
	int cost = 0;
	boolean airborne = false;
	int width = 0;
	HitArea hitBox = new HitArea();
	int ticks = 0;
	int strength = 0;
	int status = 0;

	static final class HitArea {
		Vector3D offset = new Vector3D();
		int kind = 0;
	}
}
