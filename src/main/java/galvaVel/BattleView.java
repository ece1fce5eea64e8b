package galvaVel;

import app.battle.ActorData;
import app.battle.CameraRig;
import app.battle.GameState;
import app.battle.BoundsData;
import app.battle.MapData;
import app.battle.ObjectEntry;
import app.battle.PoseHolder;
import app.battle.RaceCar;
import app.battle.SpriteEntry;
import app.render.AssetLoader;
import app.render.ImageCell;
import app.render.MathUtil;
import app.render.SoundPlayer;
import app.render.SoundSlot;

import com.jblend.graphics.j3d.Vector3D;

/**
 * Per-battle view state, plus static helpers that read stage, unit and mission records out of
 * assets.
 */
final class BattleView {

    public CameraRig camera;

    RaceCar car;
    ImageCell[] cells = new ImageCell[9];
    Vector3D cameraPos = new Vector3D();
    Vector3D cameraTarget = new Vector3D();
    Vector3D lightDir = new Vector3D();
    KeyRepeater inputState = new KeyRepeater();

    int frame;
    int bulletsUsed;
    int chargeCount;
    int lastTick;
    int index;
    int level;
    int selected;
    int[] unitIds = new int[20];
    int[][] costTable = new int[PAGE_COUNT][5 * 2];
    int[][] statTable = new int[PAGE_COUNT][5 * 2];
    int[] unitOrder = new int[20];
    int hitRate;

    SoundSlot[] sprites = new SoundSlot[20];

    /**
     * Sound slots 0-2 belong to paintMarker, and slots 3-11 to paintHighlight as three sets of
     * SUB_PER_UNIT slots each.
     */
    private static final int SPRITE_BASE   = 3;
    private static final int SUB_PER_UNIT  = 3;

    private static final int PAGE_COUNT    = 9;

    // -------------------------------------------------------------------
    // Summary:  Resolves all asset records referenced by a stage entry and accumulates their
    //           resource usage into the output rect
    // Input:    rect - output Rect; left=total data size, height=total polygon count,
    //                               top=total texture size, width=texture capacity left over
    //           objectId - entry ID
    //           itemId - resource ID
    //           ruleId - record ID
    //           blockId - image ID
    //           chunkId - geometry ID
    //           tileId - sprite-complex ID
    //           spriteIdA - background image ID
    //           spriteIdB - overlay image ID
    //           spriteIdC - icon strip ID
    // -------------------------------------------------------------------
    static void computeStats(Rect rect, int objectId, int itemId, int ruleId, int blockId, int chunkId, int tileId, int spriteIdA, int spriteIdB, int spriteIdC) {
        // Every lookup must return an entry, because the sums below dereference each result, so a
        // null one throws NullPointerException.
        AssetLoader assetsLoader = new AssetLoader();
        MapData assets = new MapData();
        assets.load(assetsLoader);
        ObjectEntry obj = assets.findEntry((short)objectId);
        BoundsData itemRecord = assets.findItem((short)itemId);
        BoundsData itemRecord2 = assets.findRule((short)ruleId);
        PoseHolder template = assets.findBlock((short)blockId);
        ActorData model = assets.findChunk((short)chunkId);
        GameState tile = assets.findTile((short)tileId);
        SpriteEntry spriteA = assets.findSpriteA((short)spriteIdA);
        SpriteEntry spriteB = assets.findSpriteB((short)spriteIdB);
        SpriteEntry spriteC = assets.findSpriteC((short)spriteIdC);
        // The loader and map are dropped before the collection request; the looked-up records stay
        // referenced by the locals.
        assets = null;
        assetsLoader = null;
        System.gc();

        rect.left = obj.info.cost + itemRecord.cost + itemRecord2.cost + template.pose.cost;
        // The polygon count also includes the geometry and the tile shape, which the data-size
        // total leaves out.
        rect.height = obj.info.weight + itemRecord.weight + itemRecord2.weight;
        rect.height += model.geometry.weight + tile.shape.weight;
        rect.height += spriteA.info.weight + spriteB.info.weight + spriteC.info.weight;
        //
        rect.top = obj.info.energyUse + itemRecord.energyUse + itemRecord2.energyUse + template.pose.energyUse;
        rect.top += model.geometry.energyUse;
        rect.top += spriteA.info.energyUse + spriteB.info.energyUse + spriteC.info.energyUse;
        //
        rect.width = tile.body.x;
        rect.width -= sum(obj.info.energyUse, itemRecord.energyUse, itemRecord2.energyUse, template.pose.energyUse, model.geometry.energyUse, spriteA.info.energyUse, spriteB.info.energyUse, spriteC.info.energyUse);
    }

    /**
     * Plain sum of the eight arguments, with no overflow check, so int arithmetic wraps.
     */
    private static int sum( int s1, int s2, int s3, int a1, int a2, int a3, int a4, int a5 ) {
        return s1 + s2 + s3 + a1 + a2 + a3 + a4 + a5;
    }

    // -------------------------------------------------------------------
    // Summary:  Reads a unit record from an asset and decodes its numeric fields
    //           into the output UnitInfo structure
    // Input:    unit - output UnitInfo holder
    //           index - asset ID to read
    // Caution:  The record starts at the offset stored in byte 0x10 of the asset; the first two
    //           fields are stored one-based; the four text fields are decoded but not kept
    // -------------------------------------------------------------------
    static void loadUnitInfo(UnitInfo unit, int index) {
        AssetLoader assetLoader = null;
        byte[] data = null;
        byte[] buff = new byte[32];
        int dataCur = 0;
        int offset = 0x10;

        byte[] data2 = null;
        data = (data2 = ( assetLoader = new AssetLoader()).getData(index));
        assetLoader = null;
        // The record start is the signed byte at 0x10, so it must lie in 0-127.
        dataCur = data2[offset];

        // The first two fields are stored one-based; for example, a stored 3 yields 2.
        unit.indexAt00 = MathUtil.toChar(data2[dataCur + 0x0]) - 1;         //  0x00 //
        unit.indexAt01 = MathUtil.toChar(data2[dataCur + 0x1]) - 1;         //  0x01 //
        unit.byteAt02 = MathUtil.toChar(data2[dataCur + 0x2]);             //  0x02 //
        unit.byteAt03 = MathUtil.toChar(data2[dataCur + 0x3]);             //  0x03 //
        unit.byteAt06 = MathUtil.toChar(data2[dataCur + 0x6]);             //  0x06 //
        unit.byteAt07 = MathUtil.toChar(data2[dataCur + 0x7]);             //  0x07 //
        unit.byteAt08 = MathUtil.toChar(data2[dataCur + 0x8]);             //  0x08 //
        unit.byteAt09 = MathUtil.toChar(data2[dataCur + 0x9]);             //  0x09 //
        unit.byteAt10 = MathUtil.toChar(data2[dataCur + 0xa]);             //  0x0a //
        unit.byteAt11 = MathUtil.toChar(data2[dataCur + 0xb]);             //  0x0b //
        unit.byteAt12 = MathUtil.toChar(data2[dataCur + 0xc]);             //  0x0c //

        unit.shortAt14 = MathUtil.packShort(data2[dataCur + 0xe], data2[dataCur + 0xf]);     //  0x0e : SHORT //
        unit.shortAt16 = MathUtil.packShort(data2[dataCur + 0x10], data2[dataCur + 0x11]);     //  0x10 : SHORT //
        unit.shortAt18 = MathUtil.packShort(data2[dataCur + 0x12], data2[dataCur + 0x13]);     //  0x12 : SHORT //
        unit.intAt20 = MathUtil.packBytes(data2[dataCur + 0x14], data2[dataCur + 0x15], data2[dataCur + 0x16], data2[dataCur + 0x17]);     //  0x14 : INT //
        unit.intAt24 = MathUtil.packBytes(data2[dataCur + 0x18], data2[dataCur + 0x19], data2[dataCur + 0x1a], data2[dataCur + 0x1b]);     //  0x18 : INT //

        //NAME1 //  0x20 //
        for (int ginner = 0; ginner < 0x10; ginner++) { buff[ginner] = data2[dataCur + 0x20 + ginner]; }
        new String(buff);

        //NAME2 //  0x30 //
        for (int ginner = 0; ginner < 0x20; ginner++) { buff[ginner] = data2[dataCur + 0x30 + ginner]; }
        new String(buff);

        //TEXT1 //  0x50 //
        for (int ginner = 0; ginner < 0x20; ginner++) { buff[ginner] = data2[dataCur + 0x50 + ginner]; }
        new String(buff);

        //TEXT2 //  0x70 //
        for (int ginner = 0; ginner < 0x20; ginner++) { buff[ginner] = data2[dataCur + 0x70 + ginner]; }
        new String(buff);

        data2 = null;
        data = null;
        buff = null;
        dataCur = offset = 0;
        System.gc();
    }

    // -------------------------------------------------------------------
    // Summary:  Looks up a mission record by ID and decodes its ID and four string fields into the
    //           output MenuItem
    // Input:    item - output MenuItem (count=id, title/subtitle/hint/footer=four string fields)
    //           index - record ID to locate
    // Caution:  Records are 128 bytes apart, starting at the offset stored in bytes 8-11; the
    //           first string field is 16 bytes long, the other three 32 bytes
    // -------------------------------------------------------------------
    static void loadRecord(MenuItem item, int index) {
        AssetLoader assetLoader = null;
        byte[] data;
        byte[] buff = new byte[32];
        int count = 0;
        int offset = 0;
        int i;
        int pos = -1;

        // Table layout: byte 0 is the record count, bytes 8-11 hold the offset of the first
        // record, and each 128-byte record begins with its 4-byte ID.
        data = (assetLoader = new AssetLoader()).getData(20299);
        assetLoader = null;
        System.gc();

        count = MathUtil.toChar(data[0]);
        offset = MathUtil.packBytes(data[8], data[9], data[10], data[11]);
        for (i = 0; i < count; i++) {
            // For example, with the first record at 64, record 2 starts at 64 + 2*128 = 320.
            int recordBase = offset + (i * 128);
            if (MathUtil.packBytes(data[recordBase], data[recordBase + 1], data[recordBase + 2], data[recordBase + 3]) == index) {
                pos = recordBase;
                break;
            }
        }
        // When no ID matches, item is left untouched, so the caller keeps whatever it held before.
        if (pos >= 0) {
            item.count = MathUtil.packBytes(data[pos + 0], data[pos + 1], data[pos + 2], data[pos + 3]);

            //TEXT1 //  0x10 //
            for (i = 0; i < 0x10; i++) { buff[i] = data[pos + 0x10 + i]; }
            item.title = new String(buff);

            //TEXT2 //  0x20 //
            for (i = 0; i < 0x20; i++) { buff[i] = data[pos + 0x20 + i]; }
            item.subtitle = new String(buff);

            //TEXT3 //  0x40 //
            for (i = 0; i < 0x20; i++) { buff[i] = data[pos + 0x40 + i]; }
            item.hint = new String(buff);

            //TEXT4 //  0x60 //
            for (i = 0; i < 0x20; i++) { buff[i] = data[pos + 0x60 + i]; }
            item.footer = new String(buff);
        }
        else {
            return;
        }
    }

    // -------------------------------------------------------------------
    // Summary:  Configures sound-channel routing and plays the sound set
    //           associated with the given index
    // Input:    player - SoundPlayer that owns all sound channels
    //           index - sound set index, or negative to stop all audio
    // Caution:  Only handles the range 3-5 for indices; other values are ignored
    // -------------------------------------------------------------------
    final public void paintHighlight(SoundPlayer player, int index) {
        // Negative stops everything, 3-5 start a set, and 0-2 or anything above 5 leave playback
        // as it is.
        if (index < 0) { player.stopAll(); }
        else if ((index  > 2) && (index  < 6)) {
            player.stopAll();
            // Slot base is 3 + (index-3)*3, so index 4 uses slots 6, 7 and 8, and index 5 uses
            // slots 9, 10 and 11.
            player.requestPhrase(0, sprites[SPRITE_BASE + ((index - 3) * SUB_PER_UNIT) + 0], -1, 0);
            player.requestPhrase(1, sprites[SPRITE_BASE + ((index - 3) * SUB_PER_UNIT) + 1], 0, 0);
            player.requestPhrase(2, sprites[SPRITE_BASE + ((index - 3) * SUB_PER_UNIT) + 2], 0, 0);
            player.playTrack(0, 0, true);

        }
    }

    // -------------------------------------------------------------------
    // Summary:  Configures sound-channel routing and plays the marker/selection sound
    //           for a fixed set of marker indices
    // Input:    player - SoundPlayer that owns all sound channels
    //           index - marker index (0-2), or negative to stop all audio
    // -------------------------------------------------------------------
    final public void paintMarker(SoundPlayer player, int index) {

        if (index < 0) { player.stopAll(); }
        else if (index < 3) {
            // Markers use slots 0-2 directly, on channel 3.
            player.requestPhraseAndPlay(3, sprites[index], -1, 0, 1, true);
        }
    }
}
