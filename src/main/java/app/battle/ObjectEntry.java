/*
 * Pairs a record's shared bounds header with its extra value.
 */
package app.battle;

public final class ObjectEntry {
	public BoundsData info = new BoundsData();
	ValueHolder data = new ValueHolder();
}
