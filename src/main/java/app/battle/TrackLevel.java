/*
 * Builds a track stage from a mission's packed byte asset and then drives it frame by frame. load
 * reads actor records, looks up each one's kind in a 64-byte type table in asset 20301 to create
 * its object, then reads the player start, two bound boxes, sounds, sprite groups and several rule
 * tables. update needs a successful load first. On every call it walks the rule table: a rule runs
 * only when all of its required bits are set in eventMask_ and the elapsed time is past its
 * threshold. It then runs one of eight actions, most of which clear some mask bits and set others.
 * Around that, update handles time notices, leaving the track, stray sprites and the start
 * trigger, and moves phase_ from 0 to 1 to 2.
 */
package app.battle;

import app.render.AssetLoader;
import app.render.GameContext;
import app.render.MathUtil;
import app.render.Renderer3D;
import app.render.SoundSlot;
import com.jblend.graphics.j3d.Vector3D;

public final class TrackLevel
{
    /**
     * One entry per actor record in the mission asset, in record order; sprite groups and rule
     * tables refer to actors by this index.
     */
    HitBox objects_[];
    protected GameContext gameSession;

    /**
     * Bit set of events that have happened; rules test it and change it, so the order of bit
     * changes decides which rules can run next.
     */
    int eventMask_;
    /**
     * Bits waiting to be merged into eventMask_; they are applied only on an update where no
     * message is showing.
     */
    int savedEventMask_;
    /**
     * 0 until the start trigger, 1 while rules run, 2 once an outcome is set; most end paths check
     * for 2 so the outcome is written once.
     */
    int phase_;
    boolean triggerFired_;
    boolean halfwayNoticeShown_;
    boolean nearlyFinishedNoticeShown_;
    int mapIndex_;
    /**
     * Counts up by 15 per update and is clamped to 8, so it only ever holds 0 or 8 after load.
     */
    int timer_;
    /**
     * Rule table: left holds the required mask bits, top the time threshold, right the action code
     * and bottom the index into the table that action uses.
     */
    Rect4 flagStates_[];
    ShapeGroup shapeGroups_;
    Stats actorStates_[];
    Range4 thresholds_[];
    CellIndex counters_[];
    QueueSlot spawnChecks_[];
    LabeledData messages_[];
    com.jblend.graphics.j3d.Texture scrollVTexture_;
    /**
     * Both boxes come from readBounds, so x lies in y0..x0 and z in x1..z0; only the unrotated box
     * is used for the out-of-bounds tests in update.
     */
    Vec6 cameraBoundsRotated_;
    Vec6 cameraBoundsUnrotated_;
    SoundSlot mapStartSound_;
    SoundSlot highSpeedSound_;
    SoundSlot mediumSpeedSound_;
    /**
     * Scratch vector for surface points when placing stage-type actors in load.
     */
    Vector3D tmp2_;

    /**
     * Maps a type code from the type table to a new object: codes 1, 6, 8 and 9 also load stage
     * data from source at sub1Offset, while the other known codes are built bare. An unknown code
     * gives null.
     */
    private Vehicle createEnemyObject(Context context, int objectType, byte source[], int sub1Offset, com.jblend.graphics.j3d.Texture scrollVTexture, Entity owner, int sub2MotionScale, int id)
    {
        switch(objectType)
        {
        case 1:
            ChaseActor chaseActor = new ChaseActor(gameSession);
            chaseActor.loadStage(context, source, sub1Offset, scrollVTexture, owner, sub2MotionScale, id);
            return chaseActor;

        case 2:
            IdentityScaler identityScaler = new IdentityScaler(gameSession);
            return identityScaler;

        case 3:
            IdentityOffset identityOffset = new IdentityOffset(gameSession);
            return identityOffset;

        case 4:
            FlatMotion flatMotion = new FlatMotion(gameSession);
            return flatMotion;

        case 5:
            LinearMotion linearMotion = new LinearMotion(gameSession);
            return linearMotion;

        case 6:
            TrackActor trackActor = new TrackActor(gameSession);
            trackActor.loadStage(context, source, sub1Offset, scrollVTexture, owner, sub2MotionScale, id);
            return trackActor;

        case 7:
            IdleStage idleStage = new IdleStage(gameSession);
            return idleStage;

        case 8:
            ArenaStage arenaStage = new ArenaStage(gameSession);
            arenaStage.loadStage(context, source, sub1Offset, scrollVTexture, owner, sub2MotionScale, id);
            return arenaStage;

        case 9:
            ChaseStage chaseStage = new ChaseStage(gameSession);
            chaseStage.loadStage(context, source, sub1Offset, scrollVTexture, owner, sub2MotionScale, id);
            return chaseStage;

        case 10:
            PassiveStage passiveStage = new PassiveStage(gameSession);
            return passiveStage;

        case 11:
            SignActor signActor = new SignActor(gameSession);
            return signActor;

        case 50:
            DirectMotion directMotion = new DirectMotion(gameSession);
            return directMotion;
        }
        return null;
    }

    /**
     * Maps an unsigned constructor key to a stage object and runs its loader; keys 102 and 139
     * also receive the time, lives and score values. A loader that returns false makes this method
     * return null, as does an unknown key.
     */
    private StageBase createEnemy(Context request, int constructorKey, byte commandBytes[], int v2Offset, boolean v2,
                                    int hpParam, byte slotIndex, int timeLeft, int extraLives, int extraScore)
    {
        switch(constructorKey)
        {
        case 100:
            SlowStage slowStage = new SlowStage(gameSession);
            if (!slowStage.load(request, constructorKey, commandBytes, v2Offset, v2, hpParam, slotIndex)) return null;
            return slowStage;

        case 101:
            ChaseVehicle chaseVehicle = new ChaseVehicle(gameSession);
            if (!chaseVehicle.load(request, constructorKey, commandBytes, v2Offset, v2, hpParam, slotIndex)) return null;
            return chaseVehicle;

        case 102:
            Stage stage = new Stage(gameSession);
            if (!stage.startStage(request, constructorKey, commandBytes, v2Offset, v2, hpParam, slotIndex, timeLeft, extraLives, extraScore)) return null;
            return stage;

        case 119:
            StartupLoader startupLoader = new StartupLoader(gameSession);
            if (!startupLoader.load(request, constructorKey, commandBytes, v2Offset, v2, hpParam, slotIndex)) return null;
            return startupLoader;

        case 129:
            ScriptedVehicle scriptedVehicle = new ScriptedVehicle(gameSession);
            if (!scriptedVehicle.load(request, constructorKey, commandBytes, v2Offset, v2, hpParam, slotIndex)) return null;
            return scriptedVehicle;

        case 139:
            CannonStage cannonStage = new CannonStage(gameSession);
            if (!cannonStage.load(request, constructorKey, commandBytes, v2Offset, v2, hpParam, slotIndex, timeLeft, extraLives, extraScore)) return null;
            return cannonStage;

        case 149:
            TimedStage timedStage = new TimedStage(gameSession);
            if (!timedStage.load(request, constructorKey, commandBytes, v2Offset, v2, hpParam, slotIndex)) return null;
            return timedStage;

        case 159:
            PooledLoader pooledLoader = new PooledLoader(gameSession);
            if (!pooledLoader.load(request, constructorKey, commandBytes, v2Offset, v2, hpParam, slotIndex)) return null;
            return pooledLoader;
        }
        return null;
    }

    /**
     * Linear search of typeCount entries, 64 bytes each, whose first byte is the type. It returns
     * the entry's offset relative to sourceOffset, not an absolute index. For example, a match at
     * the third entry returns 128, so with sourceOffset 8 the type byte sits at 136. No match
     * returns -1.
     */
    private static int scanTypeTable(byte source[], int sourceOffset, int typeCount, int targetType)
    {
        int matchingType = 0;
        for (int i = 0; i < typeCount; i++)
        {
            int entry = i * 64;
            matchingType = source[sourceOffset + entry];
            if (matchingType == targetType) return entry;
        }

        return -1;
    }

    /**
     * Only allocates scratch objects and zeroes state; flagStates_ and the other tables stay null
     * until load succeeds.
     */
    TrackLevel(GameContext state)
    {
        shapeGroups_ = new ShapeGroup();
        cameraBoundsRotated_ = new Vec6();
        cameraBoundsUnrotated_ = new Vec6();
        mapStartSound_ = null;
        highSpeedSound_ = null;
        mediumSpeedSound_ = null;
        tmp2_ = new Vector3D();
        gameSession = state;
        objects_ = null;
        eventMask_ = 0;
        savedEventMask_ = 0;
        phase_ = 0;
        flagStates_ = null;
        messages_ = null;
        actorStates_ = null;
        thresholds_ = null;
        counters_ = null;
        spawnChecks_ = null;
        triggerFired_ = false;
        halfwayNoticeShown_ = false;
        nearlyFinishedNoticeShown_ = false;
        mapIndex_ = 0;
    }

    /**
     * Reads six signed bytes at offset as two cell corners: the low corner from bytes 2, 4 and 0,
     * the high corner from bytes 3, 5 and 1. Each is turned into a surface point. The horizontal
     * limits are then widened by 1000 on each side, so a high x of 5000 gives x0 = 6000. The
     * vertical limits are taken as they are.
     */
    private static void readBounds(Vec6 bounds, TerrainPatch ground, byte source[], int offset)
    {
        Vector3D lowCorner = new Vector3D(0, 0, 0);
        Vector3D highCorner = new Vector3D(0, 0, 0);
        ground.getSurfacePoint(lowCorner, 0, source[offset + 2], source[offset + 4], source[offset + 0]);
        ground.getSurfacePoint(highCorner, 0, source[offset + 3], source[offset + 5], source[offset + 1]);
        bounds.x0 = highCorner.x + 1000;
        bounds.y0 = lowCorner.x - 1000;
        bounds.z0 = highCorner.z + 1000;
        bounds.x1 = lowCorner.z - 1000;
        bounds.y1 = highCorner.y;
        bounds.z1 = lowCorner.y;
    }

    /**
     * Returns true only when every step runs without throwing. Actors must be built before sprite
     * groups, because groups hold references into objects_. The player must be placed before the
     * spawn boxes, because they use its height offset.
     */
    final boolean load(Context request, TerrainPatch ground, BattleHud battleHud)
    {
        byte dataCache_[] = null;
        try {
            AssetLoader ch = new AssetLoader();
            dataCache_ = ch.getData(request.world.missionId);
            System.gc();

            // The actor table offset is a 16-bit value at bytes 60–61, the count is byte 3, and
            // each record is 20 bytes.
            int actorHeader = MathUtil.packShort(dataCache_[60], dataCache_[61]);
            ActorState localStates[] = new ActorState[dataCache_[3]];
            for (byte i = 0; i < localStates.length; i = (byte)(i + 1))
            {
                localStates[i] = new ActorState();

                int stateOffset = actorHeader + i * 20;
                localStates[i].mode = dataCache_[stateOffset + 1];
                // A zero flag byte means grounded; any other value means not grounded.
                localStates[i].grounded = dataCache_[stateOffset + 7] == 0;
                localStates[i].timer = dataCache_[stateOffset + 8];
                // The facing byte counts 45-degree steps back from 180. For example, 2 gives 180 -
                // 90 = 90 degrees before conversion.
                localStates[i].health = Renderer3D.degreesToAngle(180 - 45 * MathUtil.toChar(dataCache_[stateOffset + 5]));
                // Motion bounds come from record bytes 12–17, the same bytes that the speed, lives
                // and score fields below also read.
                readBounds(localStates[i].motion, ground, dataCache_, stateOffset + 12);
                localStates[i].position.x = MathUtil.toChar(dataCache_[stateOffset + 2]);
                localStates[i].position.y = MathUtil.toChar(dataCache_[stateOffset + 4]);
                localStates[i].position.z = MathUtil.toChar(dataCache_[stateOffset + 3]);
                localStates[i].speed = MathUtil.toChar(dataCache_[stateOffset + 12]);
                localStates[i].lives = MathUtil.toChar(dataCache_[stateOffset + 13]);
                localStates[i].score = MathUtil.toChar(dataCache_[stateOffset + 14]);
            }

            System.gc();

            objects_ = new HitBox[localStates.length];
            AssetLoader ch2 = new AssetLoader();
            byte dataCache2_[] = ch2.getData(20301);
            System.gc();

            // The type table has a 4-byte count at bytes 4–7, and its 64-byte entries start at
            // byte 8.
            int typeTableCount = MathUtil.packBytes(dataCache2_[4], dataCache2_[5], dataCache2_[6], dataCache2_[7]);
            int typeTableOffset = 8;

            for (byte i = 0; i < objects_.length; i = (byte)(i + 1))
            {
                objects_[i] = new HitBox();
                objects_[i].texture = null;
                objects_[i].visible = false;

                int typeTableIndex = scanTypeTable(dataCache2_, typeTableOffset, typeTableCount, localStates[i].mode);
                // Within a type entry, byte 0 is the type code, byte 1 the category (0 for an
                // enemy object, 2 for a stage) and byte 4 the start of its data. Any other
                // category leaves the texture null.
                switch (dataCache2_[typeTableIndex + 8 + 1])
                {
                case 0:
                    // The actor's timer value is passed as the motion scale and its record index
                    // as the id.
                    Vehicle enemy = createEnemyObject(request, dataCache2_[typeTableIndex + 8], dataCache2_, typeTableIndex + 8 + 4, scrollVTexture_, battleHud, localStates[i].timer, i);
                    objects_[i].texture = enemy;
                    objects_[i].texture.setPoses(localStates[i].motion, true, localStates[i].motion, true);
                    objects_[i].texture.motion.target.y = localStates[i].health;
                    // Places the actor on the terrain cell, lifted by the object's own height
                    // offset.
                    ground.getSurfacePoint(objects_[i].texture.motion.position, objects_[i].texture.getHeightOffset(), localStates[i].position.x, localStates[i].position.y, localStates[i].position.z);
                    objects_[i].texture.resetFlags();
                    break;

                case 2:
                    // Stage actors get the unsigned type code as their constructor key. They also
                    // receive the grounded flag, heading, record index, speed, lives and score
                    // from the actor record.
                    StageBase enemyP = createEnemy(request, MathUtil.toChar(dataCache2_[8 + typeTableIndex]), dataCache2_, typeTableIndex + 8 + 4, localStates[i].grounded, localStates[i].health, i, localStates[i].speed, localStates[i].lives, localStates[i].score);
                    objects_[i].texture = enemyP;
                    objects_[i].texture.motion.target.y = localStates[i].health;
                    // Unlike enemy objects, the surface point is added to whatever position the
                    // loader set, so that position acts as an offset from the cell.
                    ground.getSurfacePoint(tmp2_, 0, localStates[i].position.x, localStates[i].position.y, localStates[i].position.z);
                    objects_[i].texture.resetFlags();
                    objects_[i].texture.motion.position.x = objects_[i].texture.motion.position.x + tmp2_.x;
                    objects_[i].texture.motion.position.y = objects_[i].texture.motion.position.y + tmp2_.y;
                    objects_[i].texture.motion.position.z = objects_[i].texture.motion.position.z + tmp2_.z;
                    break;

                default:
                    break;

                }
                // The starting kind, position and offset are kept so that a group restart in
                // update can put them back. These are copies, not the live vectors.
                objects_[i].frame = objects_[i].texture.getKind();
                objects_[i].minCorner = new Vector3D(objects_[i].texture.motion.position.x, objects_[i].texture.motion.position.y, objects_[i].texture.motion.position.z);
                objects_[i].maxCorner = new Vector3D(objects_[i].texture.motion.target.x, objects_[i].texture.motion.target.y, objects_[i].texture.motion.target.z);
            }

            System.gc();
            eventMask_ = 0;
            savedEventMask_ = 0;
            phase_ = 0;
            AssetLoader ch3 = new AssetLoader();
            byte dataCache3_[] = ch3.getData(request.world.missionId);
            // The map header offset is a 16-bit value at bytes 40–41. Its bytes 8–11 hold the
            // event bits that are applied once the track starts.
            int mapHeader = MathUtil.packShort(dataCache3_[40], dataCache3_[41]);
            mapIndex_ = MathUtil.packBytes(dataCache3_[mapHeader + 8], dataCache3_[mapHeader + 9], dataCache3_[mapHeader + 10], dataCache3_[mapHeader + 11]);

            // Header byte 4 picks one of three sounds for codes 1–3; any other value leaves
            // highSpeedSound_ null.
            switch (MathUtil.toChar(dataCache3_[mapHeader + 4]))
            {
            case 1:
                highSpeedSound_ = ch3.getSound(21010);
                break;

            case 2:
                highSpeedSound_ = ch3.getSound(21011);
                break;

            case 3:
                highSpeedSound_ = ch3.getSound(21012);
                break;

            default:
                break;
            }
            mapStartSound_ = ch3.getSound(21113);
            mediumSpeedSound_ = ch3.getSound(21106);
            System.gc();
            // The player start cell comes from header bytes 1 and 2 at ground level, and the
            // facing from byte 3, using the same 45-degree steps as the actors.
            ground.getSurfacePoint(battleHud.motion.position, 0, dataCache3_[mapHeader + 1], 0, dataCache3_[mapHeader + 2]);
            battleHud.motion.target.y = Renderer3D.degreesToAngle(180 - 45 * dataCache3_[mapHeader + 3]);
            // The unrotated box is read from header byte 16 and the rotated box from byte 24.
            readBounds(cameraBoundsUnrotated_, ground, dataCache3_, mapHeader + 16);
            readBounds(cameraBoundsRotated_, ground, dataCache3_, mapHeader + 24);
            // With the alternate ground mode, both boxes get another 1000 of margin on every
            // horizontal side, for 2000 in total.
            if (ground.isAltEnabled())
            {
                cameraBoundsRotated_.y0 = cameraBoundsRotated_.y0 - 1000;
                cameraBoundsRotated_.x0 = cameraBoundsRotated_.x0 + 1000;
                cameraBoundsRotated_.x1 = cameraBoundsRotated_.x1 - 1000;
                cameraBoundsRotated_.z0 = cameraBoundsRotated_.z0 + 1000;
                cameraBoundsUnrotated_.y0 = cameraBoundsUnrotated_.y0 - 1000;
                cameraBoundsUnrotated_.x0 = cameraBoundsUnrotated_.x0 + 1000;
                cameraBoundsUnrotated_.x1 = cameraBoundsUnrotated_.x1 - 1000;
                cameraBoundsUnrotated_.z0 = cameraBoundsUnrotated_.z0 + 1000;
            }
            // For this one mission, the player is shifted 2000 along x and the rotated box is
            // passed with its flag false instead of true.
            if (request.world.missionId == 20202)
            {
                battleHud.motion.position.x += 2000;
                battleHud.setPoses(cameraBoundsRotated_, false, cameraBoundsUnrotated_, true);
            }
            else
            {
                battleHud.setPoses(cameraBoundsRotated_, true, cameraBoundsUnrotated_, true);
            }
            // Table sizes come from single signed header bytes 1, 2, 4, 5, 6, 7 and 9.
            flagStates_ = new Rect4[dataCache3_[1]];
            shapeGroups_.shapes = new SpriteGroup[dataCache3_[2]];
            actorStates_ = new Stats[dataCache3_[4]];
            thresholds_ = new Range4[dataCache3_[5]];
            counters_ = new CellIndex[dataCache3_[6]];
            spawnChecks_ = new QueueSlot[dataCache3_[7]];
            messages_ = new LabeledData[dataCache3_[9]];
            int flagTableOffset = MathUtil.packBytes(dataCache3_[52], dataCache3_[53], dataCache3_[54], dataCache3_[55]);

            for (int i = 0; i < flagStates_.length; i++)
            {
                // Each rule is 12 bytes: byte 0 is the table index, byte 1 the action code, bytes
                // 4–7 the time threshold and bytes 8–11 the required mask.
                int stateOffset = flagTableOffset + i * 12;
                flagStates_[i] = new Rect4();
                flagStates_[i].left = MathUtil.packBytes(dataCache3_[stateOffset + 8], dataCache3_[stateOffset + 9], dataCache3_[stateOffset + 10], dataCache3_[stateOffset + 11]);
                flagStates_[i].top = MathUtil.packBytes(dataCache3_[stateOffset + 4], dataCache3_[stateOffset + 5], dataCache3_[stateOffset + 6], dataCache3_[stateOffset + 7]);
                flagStates_[i].right = dataCache3_[stateOffset + 1];
                flagStates_[i].bottom = dataCache3_[stateOffset];
            }

            shapeGroups_.shapeCount = 0;
            int shapeTableOffset = MathUtil.packBytes(dataCache3_[56], dataCache3_[57], dataCache3_[58], dataCache3_[59]);

            for (int i = 0; i < shapeGroups_.shapes.length; i++)
            {
                shapeGroups_.shapes[i] = new SpriteGroup();
                shapeGroups_.shapes[i].sprites = new HitBox[0];
                shapeGroups_.shapes[i].count = 0;

                // Slots start at -1, and only non-negative bytes among the first ten are kept,
                // packed to the front. For example, the bytes 3, -1, 5 followed by seven -1 give
                // the indices 3 and 5, and a two-sprite group.
                int indices[] = new int[10];
                for (int k = 0; k < 10; k++)
                    indices[k] = -1;

                int spriteCount = 0;
                for (int k = 0; k < 10; k++)
                    if (dataCache3_[shapeTableOffset + k] >= 0)
                        indices[spriteCount++] = dataCache3_[shapeTableOffset + k];

                // A group with no listed actors keeps the empty array, so update turns it inactive
                // on its first pass.
                if (spriteCount > 0)
                    shapeGroups_.shapes[i].sprites = new HitBox[spriteCount];

                // Bytes 16–19 are the bits a group reset clears. Byte 11 sets whether the group
                // starts active.
                shapeGroups_.shapes[i].index = MathUtil.packBytes(dataCache3_[shapeTableOffset + 16], dataCache3_[shapeTableOffset + 17], dataCache3_[shapeTableOffset + 18], dataCache3_[shapeTableOffset + 19]);
                shapeGroups_.shapes[i].active = dataCache3_[shapeTableOffset + 11] > 0;

                for (int k = 0; k < shapeGroups_.shapes[i].sprites.length; k++)
                    shapeGroups_.shapes[i].sprites[k] = objects_[indices[k]];

                // Groups are 24 bytes apart; the offset moves here rather than being computed from
                // i.
                shapeTableOffset += 24;
            }

            // Message entries are 12 bytes: bytes 2–3 hold the text's offset inside the text
            // block, bytes 4–7 the bits to clear and bytes 8–11 the bits to defer.
            int messageEntryOffset = MathUtil.packBytes(dataCache3_[84], dataCache3_[85], dataCache3_[86], dataCache3_[87]);
            int messageDataOffset = MathUtil.packBytes(dataCache3_[88], dataCache3_[89], dataCache3_[90], dataCache3_[91]);

            for (int i = 0; i < messages_.length; i++)
            {
                messages_[i] = new LabeledData();
                for (int k = 0; k < 3; k++)
                    messages_[i].names[k] = null;

                int entryOffset = messageEntryOffset + i * 12;
                int textOffset = messageDataOffset + MathUtil.packShort(dataCache3_[entryOffset + 2], dataCache3_[entryOffset + 3]);
                int scanPtr = 0;
                int segStart = 0;

                // Splits the text into at most three lines at byte 10, stopping at byte 0. For
                // example, "AB", 10, "C", 0 gives "AB" and "C", with the third name left null.
                // Text after a third line break is not read.
                for (int k = 0; k < 3; k++)
                {
                    while (dataCache3_[textOffset + scanPtr] != 0 && dataCache3_[textOffset + scanPtr] != 10)
                    {
                        if ((dataCache3_[textOffset + scanPtr] >= 129 && dataCache3_[textOffset + scanPtr] <= 160)
                                || (dataCache3_[textOffset + scanPtr] >= 224 && dataCache3_[textOffset + scanPtr] <= 240))
                            scanPtr += 2;
                        else
                            scanPtr++;
                    }

                    // The segment runs from segStart up to, but not including, the separator byte.
                    byte rawBytes[] = new byte[scanPtr - segStart];
                    for (int k2 = 0; k2 < scanPtr - segStart; k2++)
                        rawBytes[k2] = dataCache3_[textOffset + segStart + k2];

                    // Built with the platform's default character encoding.
                    messages_[i].names[k] = new String(rawBytes);
                    if (dataCache3_[textOffset + scanPtr] == 0)
                        break;
                    // Skips the separator so the next line starts after it.
                    scanPtr++;
                    segStart = scanPtr;
                }

                messages_[i].count = MathUtil.packBytes(dataCache3_[entryOffset + 4], dataCache3_[entryOffset + 5], dataCache3_[entryOffset + 6], dataCache3_[entryOffset + 7]);
                messages_[i].index = MathUtil.packBytes(dataCache3_[entryOffset + 8], dataCache3_[entryOffset + 9], dataCache3_[entryOffset + 10], dataCache3_[entryOffset + 11]);
            }

            // Spawn checks are 20 bytes each. The box corners come from bytes 4–9, with the high
            // corner one cell back on two axes. The box is widened by 800 horizontally, and its
            // top is raised by the player's height offset.
            int spawnCheckOffset = MathUtil.packBytes(dataCache3_[76], dataCache3_[77], dataCache3_[78], dataCache3_[79]);
            Vector3D tmp = new Vector3D(0, 0, 0);
            Vector3D tmp1 = new Vector3D(0, 0, 0);

            for (int i = 0; i < spawnChecks_.length; i++)
            {
                int entryOffset = spawnCheckOffset + i * 20;
                spawnChecks_[i] = new QueueSlot();
                ground.getSurfacePoint(tmp, 0, MathUtil.toChar(dataCache3_[entryOffset + 6]), MathUtil.toChar(dataCache3_[entryOffset + 8]), MathUtil.toChar(dataCache3_[entryOffset + 4]));
                ground.getSurfacePoint(tmp1, 0, MathUtil.toChar(dataCache3_[entryOffset + 7]) - 1, MathUtil.toChar(dataCache3_[entryOffset + 9]), MathUtil.toChar(dataCache3_[entryOffset + 5]) - 1);
                // Mode 0 tests the player's position; mode 1 counts actors that have entered the
                // box.
                spawnChecks_[i].slotIndex = MathUtil.toChar(dataCache3_[entryOffset + 1]);
                spawnChecks_[i].owner.x1 = tmp.z - 800;
                spawnChecks_[i].owner.z0 = tmp1.z + 800;
                spawnChecks_[i].owner.y0 = tmp.x - 800;
                spawnChecks_[i].owner.x0 = tmp1.x + 800;
                spawnChecks_[i].owner.y1 = tmp1.y + battleHud.getHeightOffset();
                spawnChecks_[i].owner.z1 = tmp.y;
                // In mode 1 this is the number of actors needed. Bytes 12–15 are the bits to clear
                // and bytes 16–19 the bits to set.
                spawnChecks_[i].startTime = MathUtil.toChar(dataCache3_[entryOffset + 2]);
                spawnChecks_[i].endTime = MathUtil.packBytes(dataCache3_[entryOffset + 12], dataCache3_[entryOffset + 13], dataCache3_[entryOffset + 14], dataCache3_[entryOffset + 15]);
                spawnChecks_[i].priority = MathUtil.packBytes(dataCache3_[entryOffset + 16], dataCache3_[entryOffset + 17], dataCache3_[entryOffset + 18], dataCache3_[entryOffset + 19]);
            }

            // Threshold entries: byte 1 is the actor index, byte 0 the kind limit, then the bits
            // to clear and the bits to set.
            int thresholdOffset = MathUtil.packBytes(dataCache3_[68], dataCache3_[69], dataCache3_[70], dataCache3_[71]);
            for (int i = 0; i < thresholds_.length; i++)
            {
                int entryOffset = thresholdOffset + i * 12;
                thresholds_[i] = new Range4();
                thresholds_[i].min0 = MathUtil.toChar(dataCache3_[entryOffset + 1]);
                thresholds_[i].min1 = MathUtil.toChar(dataCache3_[entryOffset]);
                thresholds_[i].max0 = MathUtil.packBytes(dataCache3_[entryOffset + 4], dataCache3_[entryOffset + 5], dataCache3_[entryOffset + 6], dataCache3_[entryOffset + 7]);
                thresholds_[i].max1 = MathUtil.packBytes(dataCache3_[entryOffset + 8], dataCache3_[entryOffset + 9], dataCache3_[entryOffset + 10], dataCache3_[entryOffset + 11]);
            }

            // Counter entries: byte 1 is the group index, then the bits to clear and the bits to
            // set when a group member is destroyed.
            int counterOffset = MathUtil.packBytes(dataCache3_[72], dataCache3_[73], dataCache3_[74], dataCache3_[75]);
            for (int i = 0; i < counters_.length; i++)
            {
                int entryOffset = counterOffset + i * 12;
                counters_[i] = new CellIndex();
                counters_[i].cellX = MathUtil.toChar(dataCache3_[entryOffset + 1]);
                counters_[i].cellY = MathUtil.packBytes(dataCache3_[entryOffset + 4], dataCache3_[entryOffset + 5], dataCache3_[entryOffset + 6], dataCache3_[entryOffset + 7]);
                counters_[i].cellZ = MathUtil.packBytes(dataCache3_[entryOffset + 8], dataCache3_[entryOffset + 9], dataCache3_[entryOffset + 10], dataCache3_[entryOffset + 11]);
            }

            // Group-count entries: byte 1 picks the test, byte 2 the group, byte 3 the needed
            // count, then the bits to clear and the bits to set.
            int actorStateOffset = MathUtil.packBytes(dataCache3_[64], dataCache3_[65], dataCache3_[66], dataCache3_[67]);
            for (int i = 0; i < actorStates_.length; i++)
            {
                int entryOffset = actorStateOffset + i * 12;
                actorStates_[i] = new Stats();
                actorStates_[i].count = MathUtil.toChar(dataCache3_[entryOffset + 1]);
                actorStates_[i].index = MathUtil.toChar(dataCache3_[entryOffset + 2]);
                actorStates_[i].kind = MathUtil.toChar(dataCache3_[entryOffset + 3]);
                actorStates_[i].delay = MathUtil.packBytes(dataCache3_[entryOffset + 4], dataCache3_[entryOffset + 5], dataCache3_[entryOffset + 6], dataCache3_[entryOffset + 7]);
                actorStates_[i].flags = MathUtil.packBytes(dataCache3_[entryOffset + 8], dataCache3_[entryOffset + 9], dataCache3_[entryOffset + 10], dataCache3_[entryOffset + 11]);
            }
            // Starts the sound chosen by header byte 4 on channel 0 once everything is read.
            gameSession.sound.requestPhraseAndPlay(0, highSpeedSound_, -1, 0, 0, false);
            System.gc();
            timer_ = 0;
            return true;
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * Returns the live box, not a copy; it already includes the load-time margins.
     */
    public final Vec6 getBounds() {
        return cameraBoundsUnrotated_;
    }

    public final int getPhase() {
        return phase_;
    }

    /**
     * Run once per frame. Rules are read in table order, so bits that one rule sets can enable a
     * later rule in the same pass.
     */
    final void update(Settings settings, BattleHud battleState)
    {
        for (int i = 0; i < flagStates_.length; i++)
        {
            // A rule whose required mask is 0 passes the bit test at once and waits only on time.
            // All rules need phase 1, so none run before the start trigger or after an outcome.
            if (phase_ == 1
                    && (eventMask_ & flagStates_[i].left) == flagStates_[i].left
                    && settings.time > flagStates_[i].top)
            {
                switch(flagStates_[i].right)
                {
                // Restarts a group: each member gets back its kind, position and target saved at
                // load and is marked not seen. The group's count goes to 0 and its index bits are
                // cleared from the mask. For example, a mask of 0b1110 with index 0b0100 becomes
                // 0b1010.
                case 0:
                    SpriteGroup group = shapeGroups_.shapes[flagStates_[i].bottom];
                    group.active = true;

                    int k;
                    for (k = 0; k < group.sprites.length; k++)
                    {
                        group.sprites[k].texture.setKind(group.sprites[k].frame);
                        group.sprites[k].texture.motion.position.set(group.sprites[k].minCorner.x, group.sprites[k].minCorner.y, group.sprites[k].minCorner.z);
                        group.sprites[k].texture.motion.target.set(group.sprites[k].maxCorner.x, group.sprites[k].maxCorner.y, group.sprites[k].maxCorner.z);
                        group.sprites[k].visible = false;
                    }
                    group.count = 0;
                    eventMask_ &= (group.index ^ 0xFFFFFFFF) & 0xFFFFFFFF;
                    break;

                // Bits deferred by an earlier message are applied first. This message's own
                // deferred bits then wait until no message is showing, while its clear bits take
                // effect at once.
                case 1:
                    LabeledData message = messages_[flagStates_[i].bottom];
                    eventMask_ |= savedEventMask_;
                    battleState.showMessage(message.names, 30);
                    savedEventMask_ = message.index;
                    eventMask_ &= (message.count ^ 0xffffffff) & 0xffffffff;
                    break;

                case 2:
                    // The end of the phase also stops all trigger rules, since they need phase 1.
                    // returnScreen becomes 8 in test mode and 11 otherwise.
                    if(phase_ != 2) {
                        battleState.showTableMessage(1);
                        phase_ = 2;
                        settings.outcome = 1;
                        if(settings.testMode) settings.returnScreen = 8; else settings.returnScreen = 11;
                    }
                    break;
                case 3:
                    if(phase_ != 2) {
                        battleState.showTableMessage(2);
                        phase_ = 2;

                        settings.outcome = 2;

                        if(settings.testMode) settings.returnScreen = 8; else settings.returnScreen = 11;
                    }
                    break;

                // Test 0 needs the named group to be active with at least kind members counted.
                // Test 1 needs the overall shape count to reach kind. Any other test value does
                // nothing.
                case 4:
                    Stats stats = actorStates_[flagStates_[i].bottom];
                    switch(stats.count)
                    {
                    case 0:
                        if(shapeGroups_.shapes[stats.index].active && shapeGroups_.shapes[stats.index].count >= stats.kind) {
                            // Clears delay bits and then sets flags bits. For example, mask 0b0110
                            // with delay 0b0010 and flags 0b1000 gives 0b1100.
                            eventMask_ &= (stats.delay ^ 0xffffffff) & 0xffffffff;
                            eventMask_ |= stats.flags;
                        }
                        break;
                    case 1:
                        if(shapeGroups_.shapeCount >= stats.kind) {
                            eventMask_ &= (stats.delay ^ 0xffffffff) & 0xffffffff;
                            eventMask_ |= stats.flags;
                        }
                        break;
                    }
                    break;

                // Fires when the named actor's kind has fallen to min1 or lower.
                case 5:
                    Range4 range = thresholds_[flagStates_[i].bottom];
                    if(objects_[range.min0].texture.getKind() <= range.min1) {
                        eventMask_ &= (range.max0 ^ 0xffffffff) & 0xffffffff;
                        eventMask_ |= range.max1;
                    }
                    break;

                case 6:
                    CellIndex events = counters_[flagStates_[i].bottom];
                    SpriteGroup actorCells = shapeGroups_.shapes[events.cellX];
                    // Each destroyed member applies the same clear and set, so several destroyed
                    // members give the same mask as one.
                    for (int n = 0; n < actorCells.sprites.length; n++) {
                        if (actorCells.sprites[n].texture.isDestroyed()) {
                            eventMask_ &= (events.cellY ^ 0xffffffff) & 0xffffffff;
                            eventMask_ |= events.cellZ;
                        }
                    }
                    break;

                case 7:
                    QueueSlot slot = spawnChecks_[flagStates_[i].bottom];
                    switch(slot.slotIndex)
                    {
                    case 1:
                        int actorsInBounds = 0;
                        for (int t = 0; t < objects_.length; t++) {
                            // An actor counts as seen once it is inside the box; the flag stays
                            // set until a group restart clears it, so actors that leave still
                            // count.
                            if (slot.owner.x1 <= objects_[t].texture.motion.position.z && slot.owner.z0 >= objects_[t].texture.motion.position.z
                                    && slot.owner.y0 <= objects_[t].texture.motion.position.x && slot.owner.x0 >= objects_[t].texture.motion.position.x
                                    && slot.owner.y1 >= objects_[t].texture.motion.position.y && slot.owner.z1 <= objects_[t].texture.motion.position.y) {
                                objects_[t].visible = true;
                            }
                            if(objects_[t].visible) actorsInBounds++;
                        }
                        // This continue moves on to the next rule, so the bits below change only
                        // when at least startTime actors have been seen.
                        if (slot.startTime > actorsInBounds) continue;
                        eventMask_ &= (slot.endTime ^ 0xffffffff) & 0xffffffff;
                        eventMask_ |= slot.priority;
                        break;

                    case 0:
                        // The same box test as above, but on the player's position; it does not
                        // mark anything.
                        if (slot.owner.x1 <= battleState.motion.position.z && slot.owner.z0 >= battleState.motion.position.z
                                && slot.owner.y0 <= battleState.motion.position.x && slot.owner.x0 >= battleState.motion.position.x
                                && slot.owner.y1 >= battleState.motion.position.y && slot.owner.z1 <= battleState.motion.position.y) {
                            eventMask_ &= (slot.endTime ^ 0xffffffff) & 0xffffffff;
                            eventMask_ |= slot.priority;
                        }
                        break;

                    default: break;
                    }
                    break;
                }
            }
        }

        // Notice limits come from settings.continues. For example, 100 gives 50 for the halfway
        // notice and 10 for the nearly-finished notice, compared against the player's getKind
        // value.
        int half_time = settings.continues >> 1;
        int tenth_time = settings.continues / 10;

        // A notice waits while another message is showing. While it waits, this else-if chain
        // skips the later branches, including the state-0 end, on that frame.
        if((battleState.getKind() <= half_time) && (!halfwayNoticeShown_)) {
            if(!battleState.hasActiveMessage()) {
                battleState.showTableMessage(4);
                halfwayNoticeShown_ = true;
            }
        } else if((battleState.getKind() <= tenth_time) && (!nearlyFinishedNoticeShown_)) {
            if(!battleState.hasActiveMessage()) {
                battleState.showTableMessage(5);
                nearlyFinishedNoticeShown_ = true;
            }
        } else if((battleState.getState() == 0) && (phase_ == 1)) {
            battleState.showTableMessage(2);
            phase_ = 2;
            settings.outcome = 3;
            if(settings.testMode) settings.returnScreen = 8; else settings.returnScreen = 11;
        }

        // Once the nearly-finished notice has shown, this sound is requested on every later
        // update.
        if(nearlyFinishedNoticeShown_) gameSession.sound.requestPhraseAndPlay(2, mediumSpeedSound_, -1, 2, 0, false);

        // Выезд за границы трека завершает этап
        if(((battleState.motion.position.x > cameraBoundsUnrotated_.x0) || (battleState.motion.position.x < cameraBoundsUnrotated_.y0)
                || (battleState.motion.position.z > cameraBoundsUnrotated_.z0) || (battleState.motion.position.z < cameraBoundsUnrotated_.x1)) && (phase_ != 2)) {

            // Table message 3 and outcome 4 are tied to leaving the bounds; the phase_ check keeps
            // an earlier outcome from being overwritten.
            battleState.showTableMessage(3);
            phase_ = 2;
            settings.outcome = 4;
            if(settings.testMode) settings.returnScreen = 8; else settings.returnScreen = 11;
        }

        for (int i = 0; i < shapeGroups_.shapes.length; i++) {
            SpriteGroup x = shapeGroups_.shapes[i];
            if(x.active) {
                // A group turns inactive once its count reaches its size; an empty group does so
                // at once.
                if(x.count >= x.sprites.length) x.active = false;
                if(x.active) {
                    for (int n = 0; n < x.sprites.length; n++)
                    {
                        Entity entity = x.sprites[n].texture;
                        // Sprites more than 10000 beyond the bounds get state -1, and those below
                        // a height of -1000 get state 0.
                        if((entity.motion.position.x > cameraBoundsUnrotated_.x0 + 10000)
                                || (entity.motion.position.x < cameraBoundsUnrotated_.y0 - 10000)
                                || (entity.motion.position.z > cameraBoundsUnrotated_.z0 + 10000)
                                ||  (entity.motion.position.z < cameraBoundsUnrotated_.x1 - 10000)) {
                            entity.setState(-1);
                        }
                        if(entity.motion.position.y < -1000) entity.setState(0);
                    }
                }
            }
        }

        // Начало трека
        if((timer_ >= 8) && (!triggerFired_)) {
            battleState.showTableMessage(0);
            // The map's initial event bits are deferred, so they reach eventMask_ only after start
            // message 0 has closed.
            savedEventMask_ = mapIndex_;
            triggerFired_ = true;
            // Because the timer reaches 8 on the first update, this branch runs on the second
            // update after load, and only once, since triggerFired_ is never cleared here.
            gameSession.sound.requestPhraseAndPlay(2, mapStartSound_, -1, 1, 1, false);
            phase_ = 1;
        }

        if(!battleState.hasActiveMessage()) {
            if (triggerFired_) {
                // Runs on every update with no message showing; savedEventMask_ is zeroed so the
                // bits are merged once.
                eventMask_ |= savedEventMask_;
                savedEventMask_ = 0;

                // After an outcome, the level is set to 1 and the player's current getKind value
                // is written to settings.continues, repeated on each frame with no active message.
                if(phase_ == 2) {
                    settings.level = 1;
                    settings.continues = battleState.getKind();
                }
            }
        }

        // Any positive step reaches the clamp at once, so the start check sees 0 on the first
        // update and 8 afterwards.
        timer_ += 15;
        if(timer_ >= 8) timer_ = 8;
    }
}
