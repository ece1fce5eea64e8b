/*
 * Empty class with no members; GameData2 creates one and discards it.
 */
package galvaVel;

final class Marker {
}
