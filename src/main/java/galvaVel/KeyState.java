/*
 * Plain data holder: byte kind and level, a visibility flag, short width and height.
 */
package galvaVel;

final class KeyState {
    byte kind;

    byte level;

    boolean visible;

    short width;

    short height;
}
