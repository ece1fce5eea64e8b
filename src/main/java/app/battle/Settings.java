/*
 * Mutable game settings: level and mission numbers, return and outcome bytes, counters, two
 * four-entry int arrays and a ShortMatrix of options.
 */
package app.battle;

public final class Settings {
    public int level;
    public int missionId;        
    public byte returnScreen;
    public byte outcome;        
    public boolean testMode;
    public int continues;  
    public int time;                
    public int bonus;         
    public int[] slots = new int[4];
    public int[] bestSlots = new int[4];
    public ShortMatrix options = new ShortMatrix();
    public Settings() {}
}
