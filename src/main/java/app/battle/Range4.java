/*
 * Holds two minimum and two maximum int values, all starting at zero.
 */
package app.battle;

final class Range4 {
    int min0;
    int min1;
    int max0;
    int max1;
    Range4() {
    }

}
