/*
 * Loads battle data tables from numbered assets and looks records up by id. Each asset's header
 * gives the first record's offset in bytes 4–7 and the record count in bytes 14–15, and records
 * follow at a fixed stride of 24, 32 or 48 bytes. Every record starts with the 24-byte header that
 * readBounds decodes, followed by fields specific to its table. Each find method scans one table
 * linearly and returns the first record whose id matches, or null.
 */
package app.battle;

import app.render.AssetLoader;
import app.render.MathUtil;

public final class MapData {
	/**
	 * Each table stays null when its asset fails to load or reports a count of zero or less.
	 */
	ObjectEntry[] entries = null;
    BoundsData[] items = null;
    BoundsData[] rules = null;
    PoseHolder[] blocks = null;
    ActorData[] chunks = null;
    GameState[] tiles = null;
    SpriteEntry[] spritesA = null;
    SpriteEntry[] spritesB = null;
    SpriteEntry[] spritesC = null;

    /**
     * Decodes the shared record header: seven two-byte values at offsets 8 through 21 and a type
     * byte at 23. Bytes 0–7 and 22 are not read, and tables with a 24-byte stride hold only this
     * header.
     */
    private static void readBounds(BoundsData bounds, byte[] data, int offset) {
        bounds.id = MathUtil.packShort(data[offset + 8], data[offset + 9]);
        bounds.cost = MathUtil.packShort(data[offset + 10], data[offset + 11]);
        bounds.weight = MathUtil.packShort(data[offset + 12], data[offset + 13]);
        bounds.energyUse = MathUtil.packShort(data[offset + 14], data[offset + 15]);
        bounds.heightRating = MathUtil.packShort(data[offset + 16], data[offset + 17]);
        bounds.damageRating = MathUtil.packShort(data[offset + 18], data[offset + 19]);
        bounds.figureId = MathUtil.packShort(data[offset + 20], data[offset + 21]);
        bounds.type = data[offset + 23];
    }

    /**
     * Reads a 48-byte-stride table whose records add eleven two-byte fields after the header,
     * skipping bytes 34–35. Returns null when the count is zero or less. For example, record 2
     * after an offset of 100 begins at 196.
     */
    private SpriteEntry[] readSprites(byte[] data) {
        int start = MathUtil.packBytes(data[4], data[5], data[6], data[7]);
        short count = MathUtil.packShort(data[14], data[15]);
        SpriteEntry[] sprites = null;
        if (count > 0) {
            sprites = new SpriteEntry[count];
        }
        for (int index = 0; index < count; index++) {
        	sprites[index] = new SpriteEntry();
            int entry = start + index * 48;
            readBounds(sprites[index].info, data, entry);
            sprites[index].mesh.radius = MathUtil.packShort(data[entry + 24], data[entry + 25]);
            sprites[index].mesh.texture = MathUtil.packShort(data[entry + 26], data[entry + 27]);
            sprites[index].mesh.speed = MathUtil.packShort(data[entry + 28], data[entry + 29]);
            sprites[index].mesh.phase = MathUtil.packShort(data[entry + 30], data[entry + 31]);
            sprites[index].mesh.height = MathUtil.packShort(data[entry + 32], data[entry + 33]);
            sprites[index].mesh.fade = MathUtil.packShort(data[entry + 36], data[entry + 37]);
            sprites[index].mesh.length = MathUtil.packShort(data[entry + 38], data[entry + 39]);
            sprites[index].mesh.rotation = MathUtil.packShort(data[entry + 40], data[entry + 41]);
            sprites[index].mesh.depth = MathUtil.packShort(data[entry + 42], data[entry + 43]);
            sprites[index].mesh.index = MathUtil.packShort(data[entry + 44], data[entry + 45]);
            sprites[index].mesh.offsetZ = MathUtil.packShort(data[entry + 46], data[entry + 47]);
        }
        return sprites;
    }

    /**
     * Replaces every table from assets 20001 to 20006 and 20008 to 20010, each in its own try
     * block. A failure only affects its own table, and the rest still load. If a record read
     * throws partway through, the array keeps the earlier records and the later slots stay null.
     * Exceptions are swallowed, so callers cannot tell which tables loaded.
     */
    public final void load(AssetLoader loader) {
        // Clearing first means that a table whose asset now fails ends up null, rather than
        // keeping data from the previous load.
        clear();
        try {
            byte[] data;
            int base = MathUtil.packBytes((data = loader.getData(20001))[4], data[5], data[6], data[7]);
            short count;
            if ((count = MathUtil.packShort(data[14], data[15])) > 0) {
                this.entries = new ObjectEntry[count];
            }
            for (int index = 0; index < count; index++) {
            	this.entries[index] = new ObjectEntry();
                // Object records use a 32-byte stride with the extra value at bytes 28–29; record
                // 3 after a base of 64 starts at 160.
                int entry = base + index * 32;
                readBounds(this.entries[index].info, data, entry);
                this.entries[index].data.value = MathUtil.packShort(data[entry + 28], data[entry + 29]);
            }
        } catch (Exception e) {
        }
        try {
            byte[] data;
            int base = MathUtil.packBytes((data = loader.getData(20002))[4], data[5], data[6], data[7]);
            short count;
            if ((count = MathUtil.packShort(data[14], data[15])) > 0) {
                // Item records are just the 24-byte header.
                items = new BoundsData[count];
            }
            for (int index = 0; index < count; index++) {
                items[index] = new BoundsData();
                int entry = base + index * 24;
                readBounds(items[index], data, entry);
            }
        } catch (Exception e2) {
        }
        try {
            byte[] data;
            int base = MathUtil.packBytes((data = loader.getData(20003))[4], data[5], data[6], data[7]);
            short count;
            if ((count = MathUtil.packShort(data[14], data[15])) > 0) {
                this.rules = new BoundsData[count];
            }
            for (int index = 0; index < count; index++) {
                this.rules[index] = new BoundsData();
                // Rule records are also just the header, at a 24-byte stride.
                int entry = base + index * 24;
                readBounds(this.rules[index], data, entry);
            }
        } catch (Exception e3) {
        }
        try {
            byte[] data;
            int base = MathUtil.packBytes((data = loader.getData(20004))[4], data[5], data[6], data[7]);
            short count;
            if ((count = MathUtil.packShort(data[14], data[15])) > 0) {
                blocks = new PoseHolder[count];
            }
            for (int index = 0; index < count; index++) {
            	blocks[index] = new PoseHolder();
                int entry = base + index * 32;
                readBounds(blocks[index].pose, data, entry);
                // Block records add three two-byte offset components at bytes 24–29.
                blocks[index].offset.dx = MathUtil.packShort(data[entry + 24], data[entry + 25]);
                blocks[index].offset.dy = MathUtil.packShort(data[entry + 26], data[entry + 27]);
                blocks[index].offset.dz = MathUtil.packShort(data[entry + 28], data[entry + 29]);
            }
        } catch (Exception e4) {
        }
        try {
            byte[] data;
            int base = MathUtil.packBytes((data = loader.getData(20010))[4], data[5], data[6], data[7]);
            short count;
            if ((count = MathUtil.packShort(data[14], data[15])) > 0) {
                this.chunks = new ActorData[count];
            }
            for (int index = 0; index < count; index++) {
            	this.chunks[index] = new ActorData();
                int entry = base + index * 32;
                readBounds(this.chunks[index].geometry, data, entry);
                // Bytes 28–31 hold two shorts for the material pair; bytes 24–27 are not read.
                this.chunks[index].material.low = MathUtil.packShort(data[entry + 28], data[entry + 29]);
                this.chunks[index].material.high = MathUtil.packShort(data[entry + 30], data[entry + 31]);
            }
        } catch (Exception e5) {
        }
        try {
            byte[] data;
            int base = MathUtil.packBytes((data = loader.getData(20009))[4], data[5], data[6], data[7]);
            short count;
            if ((count = MathUtil.packShort(data[14], data[15])) > 0) {
                this.tiles = new GameState[count];
            }
            for (int index = 0; index < count; index++) {
                this.tiles[index] = new GameState();
                int entry = base + index * 32;
                readBounds(this.tiles[index].shape, data, entry);
                // x is a four-byte value from bytes 24–27, while y and z are two-byte values.
                this.tiles[index].body.x = MathUtil.packBytes(data[entry + 24], data[entry + 25], data[entry + 26], data[entry + 27]);
                this.tiles[index].body.y = MathUtil.packShort(data[entry + 28], data[entry + 29]);
                this.tiles[index].body.z = MathUtil.packShort(data[entry + 30], data[entry + 31]);
            }
        } catch (Exception e6) {
        }
        // Sprite tables come from assets 20008, 20005 and 20006 into A, B and C in that order.
        try {
            this.spritesA = readSprites(loader.getData(20008));
        } catch (Exception e7) {
        }
        try {
            this.spritesB = readSprites(loader.getData(20005));
        } catch (Exception e8) {
        }
        try {
            this.spritesC = readSprites(loader.getData(20006));
        } catch (Exception e9) {
        }
        // Requests a collection after the bulk allocation of the new tables.
        System.gc();
    }

    /**
     * When ids repeat, the first match wins. The table must be loaded and fully filled: a null
     * table, or a null slot left by a failed load, throws NullPointerException.
     */
    public final ObjectEntry findEntry(short id) {
        for (int index = 0; index < this.entries.length; index++) {
            if (this.entries[index].info.id == id) {
                return this.entries[index];
            }
        }
        return null;
    }

    /**
     * Same search as findEntry; each find method below differs only in its table and in which
     * header holds the id.
     */
    public final BoundsData findItem(short id) {
        for (int index = 0; index < this.items.length; index++) {
            if (this.items[index].id == id) {
                return this.items[index];
            }
        }
        return null;
    }

    public final BoundsData findRule(short id) {
        for (int index = 0; index < this.rules.length; index++) {
            if (this.rules[index].id == id) {
                return this.rules[index];
            }
        }
        return null;
    }

    public final PoseHolder findBlock(short id) {
        for (int index = 0; index < this.blocks.length; index++) {
            // Block ids live in the nested pose header.
            if (this.blocks[index].pose.id == id) {
                return this.blocks[index];
            }
        }
        return null;
    }

    public final ActorData findChunk(short id) {
        for (int index = 0; index < this.chunks.length; index++) {
            if (this.chunks[index].geometry.id == id) {
                return this.chunks[index];
            }
        }
        return null;
    }

    public final GameState findTile(short id) {
        for (int index = 0; index < this.tiles.length; index++) {
            if (this.tiles[index].shape.id == id) {
                return this.tiles[index];
            }
        }
        return null;
    }

    public final SpriteEntry findSpriteA(short id) {
        for (int index = 0; index < this.spritesA.length; index++) {
            if (this.spritesA[index].info.id == id) {
                return this.spritesA[index];
            }
        }
        return null;
    }

    public final SpriteEntry findSpriteB(short id) {
        for (int index = 0; index < this.spritesB.length; index++) {
            if (this.spritesB[index].info.id == id) {
                return this.spritesB[index];
            }
        }
        return null;
    }

    public final SpriteEntry findSpriteC(short id) {
        for (int index = 0; index < this.spritesC.length; index++) {
            if (this.spritesC[index].info.id == id) {
                return this.spritesC[index];
            }
        }
        return null;
    }

    /**
     * Drops every table reference so the old data can be collected; load calls this before
     * reading.
     */
    private void clear() {
        this.entries = null;
        this.items = null;
        this.rules = null;
        this.blocks = null;
        this.chunks = null;
        this.tiles = null;
        this.spritesA = null;
        this.spritesB = null;
        this.spritesC = null;
        System.gc();
    }
}
