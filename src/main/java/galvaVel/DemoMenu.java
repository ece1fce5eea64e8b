package galvaVel;

import app.battle.Context;

final class DemoMenu extends MenuPanel {
	
	/** Constructor */
	DemoMenu(Context context) {
		super(context);
		// The token is created and dropped; no reference is kept.
		new Token();
	}
	
	/**
	 *  Settings for on-screen display 
	 * @param c BattleView 
	 * @param nSceneId int 
	 * @return 成功: true, 失敗: false
	 */
	final boolean attachScene(BattleView c, int nSceneId) {
		// Loads nothing and always reports success.
		return true;
	}
	
	/**
	 *  Phase management
	 * @return Return the value (phase)
	 */
	final int getPhase() {
		// Always phase 0, so it never starts a mode.
		return 0;
	}
	
	/**
	 * Screen update process
	 */
	final void update() {
	}
}
