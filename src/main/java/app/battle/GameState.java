package app.battle;

public final class GameState {
	/**
	 * Both public fields are created with the instance, so they start non-null.
	 */
	public Shape shape = new Shape();
	public Point3i body = new Point3i();
}
