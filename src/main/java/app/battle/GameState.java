/*
 * Pairs a bounds record with an integer point, both allocated up front.
 */
package app.battle;

public final class GameState {
	public BoundsData shape = new BoundsData();
	public Point3i body = new Point3i();
}
