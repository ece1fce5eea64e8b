/*
 * A shot record holding type, power, count, a fired flag and a two-entry angle array.
 */
package app.battle;

final class ShotData {
    int         shotType;
    int         shotPower;
    int         shotCount;

    boolean     fired;
    int[]       angles = new int[2];

    ShotData() {}
}
