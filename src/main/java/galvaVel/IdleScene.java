/*
 * Menu scene whose constructor also creates a Token; attach returns true, update does nothing, and
 * getPhase returns 0.
 */
package galvaVel;

import app.battle.Context;

final class IdleScene extends MenuPanel {
    IdleScene( Context ctx ) {
        super( ctx );
        new Token();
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
