/*
 * Declares an empty package-private final class with no fields or methods.
 */
package galvaVel;

final class GameData {
}
