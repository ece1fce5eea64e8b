/*
 * Shows one loading image centred on a black screen and runs a small page state machine until the
 * player moves on. attachScene loads the image through AssetLoader and resets the state. After
 * that, getPhase advances the page on each call and update draws it. Pages run 1 → 11 → 0 → 31 →
 * 41, and page 41 copies itemCount into canvas.menuState.score, returns 41 once and rewinds to
 * page 1.
 */
package galvaVel;

import app.battle.Context;
import app.render.AssetLoader;
import app.render.Rect;
import app.render.Renderer3D;
import app.render.SoundSlot;
import javax.microedition.lcdui.Image;

final class LoadingScene extends MenuPanel {
    /**
     * Null until attachScene loads it, and set back to null when loading fails.
     */
    Image loadingImage = null;
    Rect drawRect;
    
    LoadingScene(final Context context) {
        super(context);
        new SoundSlot();
        this.drawRect = new Rect();
    }
    
    /**
     * Returns false when asset 11000 cannot be loaded; the parameter n is not read.
     */
    final boolean attachScene(final BattleView scene, final int n) {
        boolean b = true;
        this.loadingImage = null;
        this.scene = scene;
        this.resetState();
        final AssetLoader assetLoader = new AssetLoader();
        this.loadingImage = assetLoader.getImage(11000);
        System.gc();
        if (this.loadingImage == null) {
            b = false;
        }
        // cursor counts 100 ms ticks on page 0, so it starts from zero on each attach.
        this.cursor = 0;
        if (!b) {
            this.releaseImage();
        }
        return b;
    }
    
    /**
     * Advances one page per call and returns 0, except on the page-41 call, which returns 41.
     */
    final int getPhase() {
        int result = 0;
        switch (this.pageIndex) {
            case 41: {
                result = 41;
                this.canvas.menuState.score = this.itemCount;
                this.pageIndex = 1;
                this.cursor = 0;
                break;
            }
            case 0: {
                this.startTime = System.currentTimeMillis();
                // A tick needs more than 100 ms since the last one, so cursor > 50 takes at least
                // 51 ticks, over 5.1 seconds. Input 65536 is ignored until cursor passes 10, which
                // takes over 1.1 seconds.
                if (this.startTime - this.endTime > 100L) {
                    ++this.cursor;
                    this.endTime = this.startTime;
                }
                if (this.cursor > 10 && (this.scene.inputState.isPressed(65536, false) || this.cursor > 50)) {
                    this.itemCount = 1;
                    this.pageIndex = 31;
                    break;
                }
                break;
            }
            case 1: {
                this.resetState();
                this.pageIndex = 11;
                // Input stays locked for the one call spent on page 11, which unlocks it and
                // restarts the tick clock.
                this.scene.inputState.lockAll();
                this.scene.inputState.locked = true;
                break;
            }
            case 11: {
                this.pageIndex = 0;
                this.scene.inputState.locked = false;
                this.startTime = (this.endTime = System.currentTimeMillis());
                break;
            }
            case 31: {
                this.pageIndex = 41;
                break;
            }
        }
        return result;
    }
    
    final void update() {
        this.canvas.view.renderer.drawLayer(Renderer3D.packRgb(0, 0, 0));
        switch (this.pageIndex) {
            case 11: {
                return;
            }
            case 0: {
                this.drawRect.x = 0;
                this.drawRect.y = 0;
                this.drawRect.width = 202;
                this.drawRect.height = 53;
                final int width = this.canvas.view.renderer.getWidth();
                final int height = this.canvas.view.renderer.getHeight();
                // Centres the 202x53 source area; on a 240-wide screen the left edge is 120 - 101
                // = 19.
                final int n = width / 2 - this.drawRect.width / 2;
                final int n2 = height / 2 - this.drawRect.height / 2;
                this.canvas.view.renderer.drawImage(n, n2, this.loadingImage, this.drawRect);
                break;
            }
        }
    }
    
    private void releaseImage() {
        this.loadingImage = null;
    }
    
    private void resetState() {
        this.pageIndex = 1;
        this.itemCount = 0;
        ScreenText.setLabels(this.canvas.view.renderer, "", "");
    }
}
