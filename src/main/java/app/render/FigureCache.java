/*
 * Groups five parallel arrays of 150 slots each, so one index pairs a transform, texture set,
 * figure, action table and integer tag, with a count starting at zero.
 */
package app.render;

import com.jblend.graphics.j3d.ActionTable;
import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Figure;
import com.jblend.graphics.j3d.Texture;

final class FigureCache
{
    AffineTrans[] transforms = new AffineTrans[150];
    Texture[][]   textures   = new Texture[150][];
    Figure[]      figures    = new Figure[150];
    ActionTable[] actions    = new ActionTable[150];
    int[]         figureTags = new int[150];
    int           count      = 0;
}
