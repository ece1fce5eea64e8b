package app.battle;

import app.render.GameContext;

final class PooledLoader extends StageBase
{
    PooledLoader(GameContext context) {
        super(context);
    }

    /**
     * context and mode are not forwarded. After the base load, behavior is replaced by a BurstEffect
     * of 1000, and the call always returns true.
     */
    public final boolean load(Context context, int mode, byte[] bytes, int offset, boolean gfx, int chapter, byte scripted) 
    {
        super.load(bytes, offset, gfx, chapter, scripted);
        this.behavior = new BurstEffect(1000);
        return true;
    }
}
