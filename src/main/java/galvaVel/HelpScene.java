/*
 * Scene with only the MenuPanel hooks: attachScene ignores its arguments and returns true, update
 * does nothing, getPhase returns 0.
 */
package galvaVel;

import app.battle.Context;

final class HelpScene extends MenuPanel {
    HelpScene( Context ctx ) {
        super( ctx );
    }

    final boolean attachScene(BattleView view, int arg) {
        boolean result = true;
        return result;
    }

    final void update() {
    }

    final int getPhase() {
        int result = 0;
        return result;
    }
}
