import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;

import app.battle.Context;

/** Runs the MIDlet once per JVM in MicroEmulator, as the README's headless command does. */
public final class Game {
    static final int DOWN = -2, LEFT = -3, SELECT = -5, SOFT1 = -6, SOFT2 = -7;
    static Context ctx;
    static GameCanvas canvas;
    static Thread loop;
    /** The menu screen the start reached first. */
    static int firstScreen = -1;

    static synchronized void start() throws Exception {
        if (ctx != null) return;
        System.setProperty("jphone.frameMs", "10");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--device", "jphonehost/jphone-device.xml", "--appclassloader", "system", "acm3pre"});
        until("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
        canvas = (GameCanvas) get(MIDletBridge.getCurrentMIDlet(), "canvas");
        ctx = canvas.engine;
        loop = (Thread) get(MIDletBridge.getCurrentMIDlet(), "gameThread");
        until("the first menu", () -> ctx.world.level == 2);
        firstScreen = menu();
    }

    /** Reads a dotted path of fields, private or not. */
    static Object get(Object o, String path) throws Exception {
        for (String name : path.split("\\.")) {
            Class<?> c = o.getClass();
            Field f = null;
            for (; f == null; c = c.getSuperclass()) {
                try { f = c.getDeclaredField(name); } catch (NoSuchFieldException e) { if (c.getSuperclass() == null) throw e; }
            }
            f.setAccessible(true);
            o = f.get(o);
        }
        return o;
    }

    static int num(Object o, String path) throws Exception { return ((Number) get(o, path)).intValue(); }
    static int[] ints(String menuStateField) throws Exception { return (int[]) get(ctx.menuState, menuStateField); }
    static int menu() throws Exception { return num(ctx.menuState, "level"); }
    static Object screen(int i) throws Exception { return ((Object[]) get(canvas.stage, "screens"))[i]; }

    static void until(String what, Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.call()) {
            if (loop != null && !loop.isAlive()) fail("the game loop died before " + what);
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Holds the key for a few frames, as a user would. */
    static void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(60);
    }

    /** Rebuilds the menus on screen n, the way the game returns from a mission (world.returnScreen). */
    static void open(int n) throws Exception {
        start();
        until("a running screen", () -> ctx.world.level == 2 || ctx.world.level == 4);
        Object old = canvas.stage;
        ctx.world.returnScreen = (byte) n;
        ctx.world.level = 1;
        until("menu screen " + n, () -> canvas.stage != old && ctx.world.level == 2 && menu() == n
                && num(screen(n), "pageIndex") == 0 && !held(n));
    }

    static void newGame() throws Exception {
        open(1);
        press(SELECT);
        until("mission menu", () -> menu() == 3);
    }

    /** True while a key the screen locked on entry still counts as held (KeyRepeater's lock until release). */
    static boolean held(int n) throws Exception {
        for (Object k : (Object[]) get(screen(n), "scene.inputState.keys")) if ((Boolean) get(k, "visible")) return true;
        return false;
    }

    /** Starts the mission on the given row of mission select. */
    static void startMission(int row) throws Exception {
        newGame();
        ints("counts")[row] = 1;
        open(9);
        while (num(screen(9), "selectedIndex") != row) press(DOWN);
        press(SELECT);
        until("the mission", () -> ctx.world.level == 4 && canvas.scene != null && num(canvas.scene, "world.phase_") == 1);
    }
}
