/*
 * Holds a renderer and a sound player, both null until assigned.
 */
package app.render;

public final class GameContext
{
    public Renderer3D  renderer = null;
    public SoundPlayer sound    = null;
}
