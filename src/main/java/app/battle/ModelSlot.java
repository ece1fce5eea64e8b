/*
 * Render record for one model: figure, textures, frame counters, visibility, alpha and pose.
 * modelId starts at -1.
 */
package app.battle;

import com.jblend.graphics.j3d.Figure;
import com.jblend.graphics.j3d.Texture;

final class ModelSlot
{
    public int modelId = -1;
    public Figure figure = null;
    public Texture[] textures = null;
    public int currentFrame = 0;
    public int frameCount = 0;
    public boolean visible = false;
    public int alpha = 0;
    public Contact pose = new Contact();
}
