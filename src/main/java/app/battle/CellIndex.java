/*
 * Holds integer cell coordinates along the x, y and z axes.
 */
package app.battle;

final class CellIndex
{
    int cellX;
    int cellY;
    int cellZ;
}
