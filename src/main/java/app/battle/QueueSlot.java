/*
 * Record of a slot index, owner pose, start and end times, and priority.
 */
package app.battle;

final class QueueSlot
{
    int slotIndex;
    Vec6 owner = new Vec6();
    int startTime;
    int endTime;
    int priority;
}
