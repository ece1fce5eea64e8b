/*
 * Caches effect models in a fixed array of 12 ModelSlot entries shared by every EffectPool
 * instance. obtain first scans the filled part for a slot with the requested id and returns it.
 * Otherwise it loads that id's mesh and textures through loadEntry, sets the id's fixed frame,
 * visibility, alpha and pose values, and appends the slot. clearPool empties the shared array, and
 * the next obtain then refills from slot 0 because its scan stops at the first null.
 */
package app.battle;

import app.render.AssetLoader;
import app.render.GameContext;
import com.jblend.graphics.j3d.Texture;

public final class EffectPool
{
    /**
     * New entries are written at index count, right after the scanned part, so the filled slots
     * form a prefix of the array.
     */
    static ModelSlot[] pool = new ModelSlot[12];
    /**
     * Belongs to the instance although pool is static, so a new instance starts at 0 and its first
     * new entry goes into slot 0 of the shared array.
     */
    int count = 0;
    
    /**
     * Records modelId, takes the figure for meshId, and fetches one texture per textureIds entry,
     * in the same order, into a new array of that length.
     */
    private static boolean loadEntry(ModelSlot slot, AssetLoader loader, int modelId, int meshId, int[] textureIds) {
        slot.modelId = modelId;
        slot.figure = loader.getFigure(meshId);
        slot.textures = new Texture[textureIds.length];
        for(int i = 0; i < textureIds.length; i++) {
            slot.textures[i] = loader.getTexture(textureIds[i]);
        }
        return true;
    }
    
    /**
     * context is not kept; all pool state lives in the static array and count.
     */
    public EffectPool(GameContext context) {
    }
    
    /**
     * Nulls all 12 shared slots but leaves every instance's count as it is; obtain copes because
     * its scan also stops at a null slot and then resets count to that index.
     */
    public static boolean clearPool()
    {
        for (int i = 0; i < 12; i++)
            pool[i] = null;
        return true;
    }
    
    /**
     * Returns the cached slot for modelId or loads it on first request; an id without a case gives
     * null and adds nothing.
     */
    public final ModelSlot obtain(AssetLoader loader, int modelId, int unusedFirst, int unusedSecond, int unusedThird)
    {
        int i = 0;
        int tex[];
        // The scan ends at count or at the first null, whichever comes first; e.g. count 5 after
        // clearPool stops at i 0.
        while(i < this.count && pool[i] != null)
        {
            if (pool[i].modelId == modelId)
                return pool[i];
            i++;
        }
        // count now marks the first free slot; it is raised by one only after the new entry there
        // has been fully set up.
        this.count = i;

        // Each case sets the mesh id, the texture ids, currentFrame, frameCount, visible and
        // alpha, and every case except 1 also sets the pose normal, extent and owner. Example:
        // obtain(loader, 4, ...) with count 2 and no slot holding 4 fills pool[2] with mesh 4204
        // and texture 2106, sets count to 3 and returns pool[2].
        switch (modelId)
        {
            // Only id 1 makes its slot invisible and leaves pose untouched, so its normal, extent
            // and owner keep what ModelSlot starts with.
            case 1:
                tex = new int[]{2101};
                pool[this.count] = new ModelSlot();

                if(!loadEntry(pool[this.count], loader, modelId, 4201, tex))
                    return null;
                (pool[this.count]).currentFrame = 300;
                pool[this.count].frameCount = 0;
                pool[this.count].visible = false;
                pool[this.count].alpha = 500;
                this.count += 1;
                return pool[this.count - 1];
            // From here each case sets pose.normal to zero except for id 23, gives a per-id
            // extent, and attaches an owner from Hub.
            case 3:
                tex = new int[1];
                tex[0] = 2110;
                pool[this.count] = new ModelSlot();

                if (!loadEntry(pool[this.count], loader, modelId, 4203, tex))
                    return null;
                (pool[this.count]).currentFrame = 0;
                pool[this.count].frameCount = 0;
                pool[this.count].visible = true;
                pool[this.count].alpha = 3000;
                pool[this.count].pose.normal.x = 0;
                pool[this.count].pose.normal.y = 0;
                pool[this.count].pose.normal.z = 0;
                pool[this.count].pose.extent.x = 1000;
                pool[this.count].pose.extent.y = 1500;
                pool[this.count].pose.extent.z = 1000;
                // The owner is read once, at load time, and stored in the cached slot, so later
                // obtain calls for this id return that same object.
                pool[this.count].pose.owner = Hub.getSecondary();
                this.count += 1;
                return pool[this.count - 1];
            // Id 4 has the smallest extent of any case on every axis.
            case 4:
                tex = new int[1];
                tex[0] = 2106;
                pool[this.count] = new ModelSlot();

                if (!loadEntry(pool[this.count], loader, modelId, 4204, tex))
                    return null;
                (pool[this.count]).currentFrame = 0;
                pool[this.count].frameCount = 0;
                pool[this.count].visible = true;
                pool[this.count].alpha = 800;
                pool[this.count].pose.normal.x = 0;
                pool[this.count].pose.normal.y = 0;
                pool[this.count].pose.normal.z = 0;
                pool[this.count].pose.extent.x = 250;
                pool[this.count].pose.extent.y = 400;
                pool[this.count].pose.extent.z = 250;
                pool[this.count].pose.owner = Hub.getSecondary();
                this.count += 1;
                return pool[this.count - 1];
            // Three textures in the order given; loadEntry keeps this order in slot.textures. Id 5
            // has the tallest extent.y, 4500.
            case 5:
                tex = new int[3];
                tex[0] = 2108;
                tex[1] = 2107;
                tex[2] = 2109;
                pool[this.count] = new ModelSlot();

                if (!loadEntry(pool[this.count], loader, modelId, 4205, tex))
                    return null;
                (pool[this.count]).currentFrame = 4000;
                pool[this.count].frameCount = 0;
                pool[this.count].visible = true;
                pool[this.count].alpha = 6000;
                pool[this.count].pose.normal.x = 0;
                pool[this.count].pose.normal.y = 0;
                pool[this.count].pose.normal.z = 0;
                pool[this.count].pose.extent.x = 450;
                pool[this.count].pose.extent.y = 4500;
                pool[this.count].pose.extent.z = 450;
                pool[this.count].pose.owner = Hub.getSecondary();
                this.count += 1;
                return pool[this.count - 1];
            // Id 8 takes four textures; 2108 is shared with id 5 and 2112 with id 10, and each is
            // requested from the loader again.
            case 8:
                tex = new int[4];
                tex[0] = 2102;
                tex[1] = 2103;
                tex[2] = 2108;
                tex[3] = 2112;
                pool[this.count] = new ModelSlot();

                if (!loadEntry(pool[this.count], loader, modelId, 4208, tex))
                    return null;
                (pool[this.count]).currentFrame = 2000;
                pool[this.count].frameCount = 0;
                pool[this.count].visible = true;
                pool[this.count].alpha = 4000;
                pool[this.count].pose.normal.x = 0;
                pool[this.count].pose.normal.y = 0;
                pool[this.count].pose.normal.z = 0;
                pool[this.count].pose.extent.x = 800;
                pool[this.count].pose.extent.y = 2500;
                pool[this.count].pose.extent.z = 800;
                pool[this.count].pose.owner = Hub.getSecondary();
                this.count += 1;
                return pool[this.count - 1];
            case 10:
                tex = new int[4];
                tex[0] = 2112;
                tex[1] = 2102;
                tex[2] = 2113;
                tex[3] = 2111;
                pool[this.count] = new ModelSlot();

                if (!loadEntry(pool[this.count], loader, modelId, 4210, tex))
                    return null;
                (pool[this.count]).currentFrame = 3000;
                pool[this.count].frameCount = 0;
                pool[this.count].visible = true;
                pool[this.count].alpha = 6000;
                pool[this.count].pose.normal.x = 0;
                pool[this.count].pose.normal.y = 0;
                pool[this.count].pose.normal.z = 0;
                pool[this.count].pose.extent.x = 800;
                pool[this.count].pose.extent.y = 4000;
                pool[this.count].pose.extent.z = 800;
                pool[this.count].pose.owner = Hub.getSecondary();
                this.count += 1;
                return pool[this.count - 1];
            case 13:
                tex = new int[2];
                tex[0] = 2116;
                tex[1] = 2115;
                pool[this.count] = new ModelSlot();

                if (!loadEntry(pool[this.count], loader, modelId, 4213, tex))
                    return null;
                (pool[this.count]).currentFrame = 0;
                pool[this.count].frameCount = 0;
                pool[this.count].visible = true;
                pool[this.count].alpha = 2000;
                pool[this.count].pose.normal.x = 0;
                pool[this.count].pose.normal.y = 0;
                pool[this.count].pose.normal.z = 0;
                pool[this.count].pose.extent.x = 400;
                pool[this.count].pose.extent.y = 1000;
                pool[this.count].pose.extent.z = 400;
                pool[this.count].pose.owner = Hub.getSecondary();
                this.count += 1;
                return pool[this.count - 1];
            case 16:
                tex = new int[1];
                tex[0] = 2117;
                pool[this.count] = new ModelSlot();

                if (!loadEntry(pool[this.count], loader, modelId, 4216, tex))
                    return null;
                (pool[this.count]).currentFrame = 0;
                pool[this.count].frameCount = 0;
                pool[this.count].visible = true;
                pool[this.count].alpha = 2000;
                pool[this.count].pose.normal.x = 0;
                pool[this.count].pose.normal.y = 0;
                pool[this.count].pose.normal.z = 0;
                pool[this.count].pose.extent.x = 900;
                pool[this.count].pose.extent.y = 1000;
                pool[this.count].pose.extent.z = 900;
                pool[this.count].pose.owner = Hub.getSecondary();
                this.count += 1;
                return pool[this.count - 1];
            // Id 20 is the only case with frameCount 600; every other case sets it to 0, except id
            // 23.
            case 20:
                tex = new int[2];
                tex[0] = 2105;
                tex[1] = 2104;
                pool[this.count] = new ModelSlot();

                if (!loadEntry(pool[this.count], loader, modelId, 4220, tex))
                    return null;
                (pool[this.count]).currentFrame = 0;
                pool[this.count].frameCount = 600;
                pool[this.count].visible = true;
                pool[this.count].alpha = 1200;
                pool[this.count].pose.normal.x = 0;
                pool[this.count].pose.normal.y = 0;
                pool[this.count].pose.normal.z = 0;
                pool[this.count].pose.extent.x = 400;
                pool[this.count].pose.extent.y = 600;
                pool[this.count].pose.extent.z = 400;
                pool[this.count].pose.owner = Hub.getSecondary();
                this.count += 1;
                return pool[this.count - 1];
            // Id 21 is the only case whose owner comes from Hub.getPrimary.
            case 21:
                tex = new int[3];
                tex[0] = 2114;
                tex[1] = 2110;
                tex[2] = 2107;
                pool[this.count] = new ModelSlot();

                if (!loadEntry(pool[this.count], loader, modelId, 4221, tex))
                    return null;
                (pool[this.count]).currentFrame = 1000;
                pool[this.count].frameCount = 0;
                pool[this.count].visible = true;
                pool[this.count].alpha = 3000;
                pool[this.count].pose.normal.x = 0;
                pool[this.count].pose.normal.y = 0;
                pool[this.count].pose.normal.z = 0;
                pool[this.count].pose.extent.x = 700;
                pool[this.count].pose.extent.y = 1600;
                pool[this.count].pose.extent.z = 700;
                pool[this.count].pose.owner = Hub.getPrimary();
                this.count += 1;
                return pool[this.count - 1];
            // Id 23 alone gives pose.normal a nonzero z, -1000, and sets frameCount equal to
            // currentFrame, both 1000.
            case 23:
                tex = new int[1];
                tex[0] = 2118;
                pool[this.count] = new ModelSlot();

                if (!loadEntry(pool[this.count], loader, modelId, 4223, tex))
                    return null;
                (pool[this.count]).currentFrame = 1000;
                pool[this.count].frameCount = 1000;
                pool[this.count].visible = true;
                pool[this.count].alpha = 2500;
                pool[this.count].pose.normal.x = 0;
                pool[this.count].pose.normal.y = 0;
                pool[this.count].pose.normal.z = -1000;
                pool[this.count].pose.extent.x = 1200;
                pool[this.count].pose.extent.y = 1200;
                pool[this.count].pose.extent.z = 1000;
                pool[this.count].pose.owner = Hub.getSecondary();
                this.count += 1;
                return pool[this.count - 1];

            // Ids without a case return null without changing count, so a later call rescans the
            // same slots.
            default:
                return null;
        }
    }
}
