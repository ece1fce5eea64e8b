/*
 * Pairs a record's shared bounds header with its mesh settings.
 */
package app.battle;

public final class SpriteEntry {
	public BoundsData info = new BoundsData();
	public Mesh mesh = new Mesh();
}
