/*
 * Groups three name strings with a count and an index.
 */
package app.battle;

final class LabeledData
{
    String[] names = new String[3];
    int count;
    int index;
}
