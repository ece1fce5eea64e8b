package galvaVel;

import app.battle.Context;

final class NullMenu extends MenuPanel {
    /** Constructor */
    NullMenu(Context context) {
        super(context);
    }

    /**
     *  Settings for on-screen display 
     * @param c BattleView 
     * @param nSceneId int 
     * @return 成功: true, 失敗: false
     */
    final boolean attachScene(BattleView c, int nSceneId) {
        // Always succeeds and loads no assets, so attaching cannot fail.
        return true;
    }

    /**
     *  Phase management
     * @return Return the value (phase)
     */
    final int getPhase() {
        // Always phase 0; unlike the other menus, it never returns phase 41 to start a mode.
        return 0;
    }

    /**
     * Screen update process
     */
    final void update() {
    }
}
