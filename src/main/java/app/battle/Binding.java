/*
 * Pairs a ContactInfo target with a kind byte and an index byte.
 */
package app.battle;

final class Binding {
    public ContactInfo target = null;
    public byte     kind;
    public byte     index;
}
