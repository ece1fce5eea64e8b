/*
 * A mutable holder for a single short value.
 */
package app.battle;

public final class ValueHolder
{
	short value;
}
