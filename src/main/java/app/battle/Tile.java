package app.battle;

import app.render.Rect;

/**
 * A terrain material: the texture region it samples, allocated with the tile.
 */
final class Tile
{
    Rect region = new Rect();
}
