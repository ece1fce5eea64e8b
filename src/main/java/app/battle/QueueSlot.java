package app.battle;

/**
 * This is a plain record. Nothing here keeps startTime before endTime.
 */
final class QueueSlot
{
    int slotIndex;
    Vec6 owner;
    int startTime;
    int endTime;
    int priority;
}
