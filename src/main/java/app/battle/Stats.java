/*
 * Package-private record of five int fields, all starting at zero.
 */
package app.battle;

final class Stats
{
    int count;
    int index;
    int kind;
    int delay;
    int flags;
}
