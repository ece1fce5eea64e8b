/*
 * Runs the game loop on a canvas. initGame fetches textures, builds the Context with a Renderer3D
 * and SoundPlayer, and sets the starting world values. run then loops forever on its own thread,
 * and each pass does four things. It folds device key bits into keyState. It advances
 * engine.world.level: 0 and 1 show the loading text, 1 also builds a MenuController, 2 feeds it
 * keys, 3 builds a PauseScreen and 4 updates it. It renders, and it requests a repaint. initGame
 * must run before run, because run uses deviceControl and engine, which are null until then.
 */
import app.battle.Config;
import app.battle.Context;
import app.battle.PauseScreen;

import galvaVel.MenuController;

import com.j_phone.system.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.render.AssetLoader;
import app.render.Rect;
import app.render.Renderer3D;
import app.render.SoundPlayer;

final class GameCanvas extends Canvas implements Runnable {
    DeviceControl deviceControl = null;
    /**
     * Bits inside 0x00fff000 from each sample are ORed in and stay set. The value is replaced
     * outright only when a key event sets keyPending, or when scene.update returns a new value at
     * level 4.
     */
    int                 keyState = 0;
    boolean keyPending = false;
    Context    engine = null;

    PauseScreen              scene = null;
    MenuController stage = null;

    int                 frameCount = 0;
    Rect                timer = new Rect();
    Runtime             runtime;

    public final void initGame() {
        deviceControl = DeviceControl.getDefaultDeviceControl();
        deviceControl.setDeviceActive(6, true);

        AssetLoader assets = new AssetLoader();
        // The returned textures are not kept here.
        assets.getTexture(2001);
        assets.getTexture(2001);
        assets.getTexture(2009);
        assets.getTexture(2008);
        assets.getTexture(2006);
        assets.getTexture(2007);
        assets.getTexture(2003);
        assets.getTexture(2101);
        assets.getTexture(2107);
        assets.getTexture(2108);
        assets.getTexture(2109);
        System.gc();

        engine = new Context();
        engine.view.renderer = new Renderer3D();
        engine.view.sound = new SoundPlayer();
        engine.view.renderer.setupView(this, getWidth(), getHeight(), 512, 28671, Config.fieldOfView);
        engine.view.sound.attachDevice(deviceControl);
        engine.view.renderer.drawLayer(0);
        // Level 0 makes the first pass of run show the loading screen and then move to level 1.
        engine.world.level = 0;

        engine.world.missionId = 20201;
        engine.world.options.values[0] = 0;
        engine.world.options.values[1] = 1;
        engine.world.options.values[2] = 0;
        engine.world.options.values[3] = 0;
        engine.world.options.values[4] = 0;
        engine.world.options.values[5] = 0;
        engine.world.options.values[6] = 0;
        engine.world.options.values[7] = 0;
        engine.world.options.values[8] = 0;
        frameCount = 0;

        runtime = Runtime.getRuntime();
        runtime.totalMemory();

        timer.x = 138;
        timer.y = 253;
        timer.width = 0;
        timer.height = 5;
    }

    public final void run() {
        int keyMask;
        long last = System.currentTimeMillis();
        for (;;) {
            keyMask = deviceControl.getDeviceState(3);
            // Because the bits are ORed in, a key seen on any pass stays set. For example, a
            // sample of 0x1000 on one pass and 0x2000 on the next leaves 0x3000.
            keyState |= keyMask & 0x00fff000;
            if (keyPending) {
                keyPending = false;
                // After a key press or release, the whole device state replaces keyState, which
                // drops the bits of keys no longer held.
                keyState = deviceControl.getDeviceState(3);
            }
            // combined key bits also set their component bits
            if ((keyState & 0x100000) != 0)
                keyState |= 0x5000;

            if ((keyState & 0x200000) != 0)
                keyState |= 0x3000;

            if ((keyState & 0x400000) != 0)
                keyState |= 0xc000;

            if ((keyState & 0x800000) != 0)
                keyState |= 0xa000;

            // Levels 0, 1 and 3 each run for one pass and then step the level forward. Levels 2
            // and 4 run every pass until something else changes engine.world.level.
            if (engine.world.level == 0) {
                showLoadingScreen();
                engine.world.level = 1;

            } else if (engine.world.level == 1) {
                showLoadingScreen();

                // The old PauseScreen reference is dropped before System.gc so its memory can be
                // reclaimed before the MenuController is built.
                scene = null;
                System.gc();
                this.stage = new MenuController(this.engine);
                getWidth();
                getHeight();
                this.stage.init();
                engine.world.level = 2;

            } else if (engine.world.level == 2) {
                this.stage.handleKey(keyState);
                this.stage.updateCurrent();

            } else if (engine.world.level == 3) {
                showLoadingScreen();

                System.gc();

                scene = new PauseScreen(engine);
                scene.enter(engine, getWidth(), getHeight());
                engine.world.level = 4;
                // world.time restarts at 0 each time a PauseScreen is entered.
                engine.world.time = 0;

            } else if (engine.world.level == 4) {
                // The pause screen's return value replaces keyState, so it decides which bits
                // reach the next pass.
                keyState = scene.update(keyState, engine);

            }
            // Rendering happens on every pass whatever the level, including the passes that only
            // showed the loading text.
            engine.view.renderer.render();

            repaint();

            long now = System.currentTimeMillis();
            if (now - last > 1000L) {
                Long.toString(frameCount);
                last = now;
                frameCount = 0;
            }
        }
    }

    private void showLoadingScreen() {
        engine.view.sound.stopAll();
        engine.view.renderer.drawLayer(0);
        engine.view.renderer.drawText(72, 140, "NOW LOADING...", 16777215);
    }

    public final void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        try {
            // Any exception from the renderer's paint is swallowed, so a failed frame is skipped
            // rather than thrown out of paint.
            engine.view.renderer.paint(g);
        } catch (Exception e) {

        }
    }

    public final void keyPressed(int key) {
        // The key code is ignored. The flag only makes run reread the full device state on its
        // next pass.
        keyPending = true;
    }

    public final void keyReleased(int key) {
        keyPending = true;
    }
}
