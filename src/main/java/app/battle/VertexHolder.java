/*
 * Wraps a single Rect created along with the holder.
 */
package app.battle;

import app.render.Rect;

final class VertexHolder
{
    Rect buffer = new Rect();
}
