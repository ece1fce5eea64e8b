package app.battle;

import galvaVel.GameData2;
import app.render.GameContext;

/**
 * Context for the entire game
 */
public final class Context {
	/** Screen and platform state */
    public GameContext view;
	/** Game data settings*/
    public Settings world;
    /** Menu state */
    public GameData2 menuState;

    /** Constructor */
    public Context() {
        // All three parts are created eagerly, so each is non-null once the context exists.
        view		= new GameContext();
        world		= new Settings();
        menuState	= new GameData2();
    }
}
