/*
 * Menu scene with no drawing or state machine; the constructor builds three ImageCell objects in a
 * local variable.
 */
package galvaVel;

import app.battle.Context;
import app.render.ImageCell;

final class ResultScene extends MenuPanel {
    ResultScene( Context ctx ) {
        super( ctx );
        ImageCell K = null;
        K = new ImageCell(0, 0);
        K = new ImageCell(0, 0);
        K = new ImageCell(0, 0);
    }

    final boolean attachScene(BattleView view, int arg) {
        // Succeeds without storing view, unlike BriefingScene, which sets scene.
        return true;
    }

    final void update() {
    }

    final int getPhase() {
        return 0;
    }
}
