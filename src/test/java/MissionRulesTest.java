/*
 * Mission and menu rules checked through the running game: how a mission ends, when the clear rule
 * may fire, and how a best time maps to a grade on mission select. Each test starts from
 * Game.startMission or Game.newGame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import app.battle.Battle;
import app.battle.PauseScreen;

/** Rules of the menus and the mission that need the running MIDlet and the real data files. */
public class MissionRulesTest {
    @Test public void playerLossEndsMissionWithItsOutcome() throws Exception {
        Game.startMission(0);
        // The enemy may end the mission on its own while AP is low; the outcome is the same.
        PauseScreen mission = Game.canvas.scene;
        // AP falls to a half and then to a tenth, each step waiting for its notice, before hpOut
        // takes the rest; the loss must give outcome 3.
        Battle.wearDown(mission, Game.ctx.world.continues / 2);
        Battle.wearDown(mission, Game.ctx.world.continues / 10);
        Battle.hpOut(Battle.player(mission)); // AP gone
        Game.until("the results", () -> Game.ctx.world.level == 2 && Game.menu() == 11);
        assertEquals(3, Game.ctx.world.outcome);
        Game.startMission(0);
        // x = 1000000 puts the player outside the area, which must end the mission with outcome 4.
        Battle.move(Battle.player(Game.canvas.scene), 1000000); // out of the area
        Game.until("the results", () -> Game.ctx.world.level == 2 && Game.menu() == 11);
        assertEquals(4, Game.ctx.world.outcome);
    }

    @Test public void clearTriggerWaitsForItsTime() throws Exception {
        Game.startMission(0);
        // With the clear time at 1 << 30 the destroyed enemy must not end the mission: after 500
        // ms phase is still 1 and outcome 0; moving the time to now lets it clear with outcome 1.
        Battle.setClearTime(Game.canvas.scene, 1 << 30);
        Battle.hpOut(Battle.enemy(Game.canvas.scene));
        Thread.sleep(500);
        assertEquals(1, Battle.phase(Game.canvas.scene));
        assertEquals(0, Game.ctx.world.outcome);
        Battle.setClearTime(Game.canvas.scene, Game.ctx.world.time);
        Game.until("the results", () -> Game.ctx.world.level == 2 && Game.menu() == 11);
        assertEquals(1, Game.ctx.world.outcome);
    }

    @Test public void missionSelectGradesFollowBestScore() throws Exception {
        Game.newGame();
        Game.ints("counts")[1] = 1;
        // Each pair is the lowest time for a grade and one below it, with scores set to 1. For
        // example, 45 gives S and 44 gives A, 35 A and 34 B, down to 0 giving D and -1 giving E.
        int[][] bounds = {{45, 44}, {35, 34}, {15, 14}, {5, 4}, {0, -1}};
        String grades = "SAABBCCDDE";
        for (int i = 0; i < bounds.length; i++) {
            Game.ints("scores")[0] = Game.ints("scores")[1] = 1;
            Game.ints("times")[0] = bounds[i][0];
            Game.ints("times")[1] = bounds[i][1];
            Game.open(9);
            String[] items = (String[]) Game.get(Game.screen(9), "list.items");
            assertTrue(items[0], items[0].endsWith(" " + grades.charAt(2 * i)));
            assertTrue(items[1], items[1].endsWith(" " + grades.charAt(2 * i + 1)));
        }
    }
}
