/*
 * Empty package-private final class with no members or behavior.
 */
package galvaVel;

final class EmptyMenu {

}
