/*
 * Declares an empty final class with no declared fields or methods.
 */
package galvaVel;

final class Placeholder { }
