package app.battle;

/** Reaches the mission's package-private parts for the tests. */
public final class Battle {
    public static Object enemy(PauseScreen p) { return p.world.objects_[0].texture; }
    public static Object player(PauseScreen p) { return p.stage; }
    public static int phase(PauseScreen p) { return p.world.getPhase(); }
    public static Object startSound(PauseScreen p) { return p.world.mapStartSound_; }
    public static int state(Object e) { return ((Entity) e).getState(); }
    public static void move(Object e, int x) { ((Entity) e).motion.position.x = x; }
    /** Sets the time after which the mission-clear rules (action 2) may fire. */
    public static void setClearTime(PauseScreen p, int t) {
        for (Rect4 rule : p.world.flagStates_) if (rule.right == 2) rule.top = t;
    }
    /** Lowers the player's AP as hits do, waiting for each notice to be shown and cleared. */
    public static void wearDown(PauseScreen p, int ap) throws InterruptedException {
        p.stage.state.kind = ap;
        boolean tenth = ap <= p.ctx.world.continues / 10;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (!p.stage.hasActiveMessage() && (tenth ? p.world.nearlyFinishedNoticeShown_ : p.world.halfwayNoticeShown_)) return;
        }
    }

    /** What Entity.applyHit does when a hit takes the last hit points. */
    public static void hpOut(Object o) {
        Entity e = (Entity) o;
        e.state.kind = 0;
        e.state.state = 0;
        e.state.timer = e.behavior.getSlotCount();
    }
}
