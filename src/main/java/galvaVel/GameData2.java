/*
 * Holds flags, a 9-by-10 grid and 20-slot counts, scores and times; the constructor builds several
 * helper objects but keeps only the SpareHelper in assets.
 */
package galvaVel;

public final class GameData2 {
	public boolean ready;
	int[] flags = new int[32];
	int[][] grid = new int[9][10];
	int[] counts = new int[20];
	int[] scores = new int[20];
	int[] times = new int[20];
	int column;
	int row;
	int level;
	int score;
	SpareHelper assets = null;
	
	public GameData2() {
		new Marker();
		new EmptyMenu();
		new VectorHolder();
		new GameData();
		new Spacer();
		new Placeholder();
		assets = new SpareHelper();
	}
}
