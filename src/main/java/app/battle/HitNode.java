/*
 * Singly linked node pairing a hit entity with its distance.
 */
package app.battle;

final class HitNode
{
    Entity hit = null;
    int distance = 0;
    HitNode next = null;
}
