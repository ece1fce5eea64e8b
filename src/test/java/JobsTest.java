/*
 * Each test drives the one running MIDlet that Game starts, reaching a known screen through
 * Game.open or Game.newGame, sending keys with Game.press and polling with Game.until, which fails
 * after 60 seconds or when the game loop dies. Results are read back by reflection from the
 * context, the stage and the menu state. The game is shared by every test in the JVM, so no test
 * may rely on another having run first or on the order in which they run.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import app.battle.Battle;
import app.battle.Context;
import app.render.Renderer3D;
import app.render.SoundPlayer;
import galvaVel.MenuController;

/** One test a user job (../shared/README.md), each through the running MIDlet. */
public class JobsTest {
    /**
     * Beyond the key path to menu 1, a second Context gets its own renderer and sound player, so
     * MenuController.init is checked apart from the running game.
     */
    @Test public void startReachesTitleMenu() throws Exception {
        Game.start();
        assertEquals(0, Game.firstScreen); // the splash
        Game.open(0); // as the idle title menu returns to it
        Game.press(Game.SELECT);
        Game.until("title menu", () -> Game.menu() == 1);
        Context c = new Context(); // the menus built once more, as the start builds them
        c.view.renderer = new Renderer3D();
        c.view.renderer.setupView(new javax.microedition.lcdui.Canvas() { protected void paint(javax.microedition.lcdui.Graphics g) {} }, 240, 260, 512, 28671, 10);
        c.view.sound = new SoundPlayer();
        c.view.sound.attachDevice(com.j_phone.system.DeviceControl.getDefaultDeviceControl());
        assertTrue("menu init", new MenuController(c).init());
    }

    @Test public void newGameSetsDefaultMachineAndOpensMissionMenu() throws Exception {
        Game.open(1);
        // A non-zero option is planted first, so the later check that all nine values are 0 proves
        // the new game resets them.
        Game.ctx.world.options.values[1] = 5;
        Game.press(Game.SELECT);
        Game.until("mission menu", () -> Game.menu() == 3);
        for (int i = 0; i < 9; i++) assertEquals(0, Game.ctx.world.options.values[i]);
        // Only mission row 0 is open after a new game: its count is 1, row 1's is 0, and its time
        // is -1 with no result yet.
        assertEquals(1, ((int[][]) Game.get(Game.ctx.menuState, "grid"))[0][0]);
        assertEquals(1, Game.ints("counts")[0]);
        assertEquals(0, Game.ints("counts")[1]);
        assertEquals(-1, Game.ints("times")[0]);
    }

    @Test public void missionMenuShowsDialogWhenBrowserFailsAndOpensMissionSelect() throws Exception {
        Game.newGame();
        Game.open(3);
        // SOFT2 on the mission menu must raise the error dialog without leaving menu 3, and SELECT
        // must close it again.
        Game.press(Game.SOFT2);
        Game.until("the error dialog", () -> (Boolean) Game.get(Game.screen(3), "confirming"));
        assertEquals(3, Game.menu());
        Game.press(Game.SELECT);
        Game.until("the dialog to close", () -> !(Boolean) Game.get(Game.screen(3), "confirming"));
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.until("mission select", () -> Game.menu() == 9);
    }

    /**
     * Row 1 gets a count, a score and time 40, so its entry ends in A; row 0 keeps time -1 from
     * the new game and ends in a dash, and locked row 2 is an empty string.
     */
    @Test public void missionSelectListsMissionsWithGradesAndStartsSelected() throws Exception {
        Game.newGame();
        Game.ints("counts")[1] = 1;
        Game.ints("scores")[1] = 7;
        Game.ints("times")[1] = 40;
        Game.open(9);
        String[] items = (String[]) Game.get(Game.screen(9), "list.items");
        assertTrue(items[0], items[0].endsWith(" -"));
        assertTrue(items[1], items[1].endsWith(" A"));
        assertEquals("", items[2]);
        Game.press(Game.DOWN); // from the last row, wraps to the first
        Game.press(Game.SELECT);
        Game.until("the mission", () -> Game.ctx.world.level == 4);
        assertEquals(0, Game.num(Game.ctx.menuState, "row"));
        // Row 0 starts mission 20201, the first mission data id in AssetLoader.
        assertEquals(20201, Game.ctx.world.missionId);
    }

    /**
     * The enemy must be in state 1 at load; hpOut then takes its last hit points, and the mission
     * must reach results (menu 11) with outcome 1.
     */
    @Test public void missionLoadsAndClearsWhenEnemyDestroyed() throws Exception {
        Game.startMission(0);
        assertTrue("AP at load", Game.ctx.world.continues > 0);
        assertEquals(1, Battle.state(Battle.enemy(Game.canvas.scene)));
        Battle.hpOut(Battle.enemy(Game.canvas.scene));
        Game.until("the results", () -> Game.ctx.world.level == 2 && Game.menu() == 11);
        assertEquals(1, Game.ctx.world.outcome);
    }

    @Test public void pauseNoResumesYesReturnsToMissionMenu() throws Exception {
        Game.startMission(0);
        Game.press(Game.SOFT1);
        Game.until("the pause menu", () -> (Boolean) Game.get(Game.canvas.scene, "paused"));
        // The second wait needs world.time to grow, so resuming is proven by play going on, not
        // only by the paused flag going false.
        Game.press(Game.SELECT); // NO is selected when the menu opens
        Game.until("play to resume", () -> !(Boolean) Game.get(Game.canvas.scene, "paused"));
        assertEquals(4, Game.ctx.world.level);
        int t = Game.ctx.world.time;
        Game.until("play to go on", () -> Game.ctx.world.time > t);
        Game.press(Game.SOFT1);
        Game.until("the pause menu", () -> (Boolean) Game.get(Game.canvas.scene, "paused"));
        // LEFT moves the pause cursor off NO before SELECT, which ends the mission with outcome 2
        // on menu 3.
        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        Game.until("mission menu", () -> Game.ctx.world.level == 2 && Game.menu() == 3);
        assertEquals(2, Game.ctx.world.outcome);
    }

    @Test public void resultsKeepBestScoreAndUnlockSecondMission() throws Exception {
        Game.newGame();
        // The world is set up as if mission 20201 had just been cleared at time 6000, so opening
        // results computes a best time in row 0 and unlocks row 1.
        Game.ctx.world.missionId = 20201;
        Game.ctx.world.time = 6000;
        Game.ctx.world.outcome = 1; // cleared
        Game.open(11);
        int best = Game.ints("times")[0];
        assertTrue("score " + best, best >= 0);
        assertEquals(1, Game.ints("counts")[1]);
        Game.press(Game.SELECT);
        Game.until("mission menu", () -> Game.menu() == 3);
        Game.ctx.world.outcome = 2; // failed: score -1
        Game.open(11);
        // The failed run must leave the best time from the cleared run unchanged.
        assertEquals(best, Game.ints("times")[0]);
    }

    @Test public void soundRequestsReachTracks() throws Exception {
        Game.open(1);
        // The stage's sound list is compared by identity with the phrase slot each track holds:
        // entry 3 on track 0 at the title, entry 0 on track 3 after SELECT, and the map start
        // sound on track 2 in the mission.
        Object[] sounds = (Object[]) Game.get(Game.canvas.stage, "state.sprites");
        assertSame(sounds[3], track(0)); // the title music set
        assertTrue((Boolean) Game.get(((Object[]) Game.get(Game.ctx.view.sound, "m_phraseTracks"))[0], "playing"));
        Game.press(Game.SELECT);
        Game.until("the confirm effect", () -> track(3) == sounds[0]);
        Game.startMission(0);
        assertNotNull(Battle.startSound(Game.canvas.scene));
        assertSame(Battle.startSound(Game.canvas.scene), track(2));
    }

    /**
     * Returns the phraseSlot of track state i inside the sound player.
     */
    static Object track(int i) throws Exception {
        return Game.get(((Object[]) Game.get(Game.ctx.view.sound, "m_trackStates"))[i], "phraseSlot");
    }
}
