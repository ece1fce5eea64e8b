/*
 * Empty package-private final class declaring no fields or methods.
 */
package galvaVel;

final class SpareHelper {
}
