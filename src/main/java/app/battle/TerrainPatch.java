/*
 * Loads a grid level from packed asset data, then uses it for collision tests and drawing.
 * loadLevel reads a header and a data blob through AssetLoader and fills the floor cells, optional
 * ceiling cells, wall material tables, texture regions and placed props, then sets the renderer's
 * light and texture slots. collideSphere pushes a moving volume out of the boxes of the nine cells
 * around it and out of the level limits, returning a bit mask. render draws two color bands, a
 * scrolling backdrop when there is no ceiling, then each floored cell with its ceiling, walls and
 * prop. The scratch vectors, matrices and buffers are static and shared, and loadLevel must run
 * before the other methods.
 */
package app.battle;

import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Util3D;
import com.jblend.graphics.j3d.Vector3D;
import app.render.AssetLoader;
import app.render.GameContext;
import app.render.MathUtil;
import app.render.Rect;
import app.render.Renderer3D;

public final class TerrainPatch {
   /**
    * Shared box-against-volume tester, fetched once in the static initializer; collideTop and
    * collideBottom return its result bits unchanged.
    */
   static Collider collider;
   /**
    * Four x,y,z corners of a 2000-unit horizontal square at y 0, drawn as each floor; cornerZ
    * holds the same square in reverse order and is drawn as each ceiling.
    */
   protected int[] cornerX;
   protected int[] cornerZ;
   /**
    * Vertical 2000 by 2000 quads: normalZ and normalX lie in the x-y plane in opposite vertex
    * order, edgeZ and edgeX in the y-z plane; they serve walls facing the next row, the previous
    * row, the previous column and the next column.
    */
   protected int[] normalZ;
   protected int[] normalX;
   protected int[] edgeZ;
   protected int[] edgeX;
   protected Texture[] textures;
   /**
    * Light direction handed to the renderer by loadLevel.
    */
   Vector3D offset;
   /**
    * Value passed to setAmbientLight: 204 for outdoor levels, 1024 otherwise.
    */
   int clipDistance;
   Vector3D boundsSize;
   /**
    * Read from the level data and only returned by getMaxHeight; the vertical limits used by
    * collision and walls come from maxLevel.
    */
   int maxHeight;
   /**
    * Packed RGB colors of the two bands render fills above and below the horizon line before
    * drawing the grid.
    */
   int skyLayerA;
   int skyLayerB;
   protected GameContext renderer;
   /**
    * Floor cells in row-major order with tilesX*2 columns; a negative height marks a cell with no
    * floor, which render skips and collision treats as a solid column.
    */
   protected Cell[] cells;
   /**
    * Ceiling cells in the same layout; the height counts levels from the bottom and equals
    * maxLevel when the level has no ceiling.
    */
   protected Cell[] altCells;
   /**
    * Texture regions indexed by a cell's material byte or a wall table entry; render also uses
    * entries 0 and 1 for the backdrop.
    */
   protected Tile[] materials;
   /**
    * Wall material indices for walls between rows, one per column per level at column +
    * level*sizeX; sideHeightsB holds one per row per level at row + level*sizeZ for walls between
    * columns.
    */
   byte[] sideHeightsA;
   byte[] sideHeightsB;
   /**
    * Half the cell count on each axis, so the grid spans -tilesX*2000 to tilesX*2000 on x, and
    * likewise on z.
    */
   byte tilesX;
   byte tilesZ;
   /**
    * Number of 2000-unit levels; maxLevel*2000 is the top of the collision space.
    */
   byte maxLevel;
   boolean altEnabled;
   boolean sidesEnabled;
   /**
    * Scratch objects shared by every instance and by all methods, which overwrite them freely, so
    * their contents are only valid within a single call.
    */
   protected static Vector3D tmpVec;
   protected static Vector3D tmpVecA;
   protected static Vector3D tmpVecB;
   protected static Vector3D tmpVecC;
   protected static AffineTrans tmpMatrixA;
   protected static AffineTrans tmpMatrixB;
   protected static AffineTrans tmpMatrixC;
   protected static Contact tmpBox;
   protected static int[] vertBuf;
   protected static int[] vertIdx;
   static Rect tmpRectTop;
   static Rect tmpRectBase;
   /**
    * Screen size in pixels, set by loadLevel; render derives the horizon and band heights from it.
    */
   Rect viewport;

   public final int getMaxHeight() {
      return this.maxHeight;
   }

   /**
    * Maps a cell index to the world coordinate of its center on a 2000-unit grid centered on the
    * origin. With halfCount 4, index 0 gives -7000 and index 7 gives 7000, so eight cells cover
    * -8000 to 8000.
    */
   private static int cellCenter(int halfCount, int index) {
      return 2000 * (index - halfCount) + 1000;
   }

   /**
    * Reverses cellCenter for a world coordinate. Integer division rounds toward zero, so negative
    * coordinates step down one tile: with halfCount 4, coordinate 2500 gives tile 5 and -500 gives
    * tile 3. Results can fall outside the grid; collideRow and collideCell check the range.
    */
   private static int coordToTile(int halfCount, int coord) {
      int tile = coord / 2000;
      if(coord < 0) {
         --tile;
      }

      return halfCount + tile;
   }

   /**
    * Keeps only the context whose renderer all later calls draw through; the cells and tables stay
    * null until loadLevel runs, so it must come before any collision or surface query.
    */
   public TerrainPatch(GameContext context) {
      this.cornerX = new int[12];
      this.cornerZ = new int[12];
      this.normalZ = new int[12];
      this.normalX = new int[12];
      this.edgeZ = new int[12];
      this.edgeX = new int[12];
      this.textures = null;
      this.offset = new Vector3D();
      this.clipDistance = 0;
      this.boundsSize = new Vector3D();
      this.maxHeight = 0;
      this.skyLayerA = 0;
      this.skyLayerB = 0;
      this.renderer = null;
      this.cells = null;
      this.altCells = null;
      this.materials = null;
      this.sideHeightsA = null;
      this.sideHeightsB = null;
      this.tilesX = 0;
      this.tilesZ = 0;
      this.maxLevel = 0;
      this.altEnabled = false;
      this.sidesEnabled = false;
      this.viewport = new Rect();
      this.renderer = context;
   }

   /**
    * Reads the header for levelId and, through the table offset at header bytes 40-41, the id of
    * the data blob holding the grid. Each block is parsed in its own try, so a missing or short
    * block leaves its fields at their defaults while later blocks still load. Returns true on both
    * exit paths, even when blocks failed.
    */
   public final boolean loadLevel(int width, int height, int levelId) {
      this.viewport.set(0, 0, width, height);
      AssetLoader loader = new AssetLoader();
      byte[] header = loader.getData(levelId);
      short tableOffset = MathUtil.packShort(header[40], header[41]);
      byte[] data = loader.getData(MathUtil.packShort(header[tableOffset + 6], header[tableOffset + 7]));
      int hasHeights = 0;
      char floorMode = 0;
      char ceilingMode = 0;
      short sizeX = 0;
      short sizeZ = 0;
      byte outdoor = 0;

      // general settings block
      try {
         // The first table entry points at the general settings: outdoor flag, height flag, floor
         // and ceiling modes, grid size, level count, maxHeight and the two band colors.
         int base = MathUtil.packBytes(data[4], data[5], data[6], data[7]);
         outdoor = data[base];
         // Outdoor levels are lit from straight above; indoor ones use the direction
         // (0,4096,4096).
         if(outdoor >= 1) {
            this.offset.x = 0;
            this.offset.y = 4096;
            this.offset.z = 0;
            this.clipDistance = 204;
         } else {
            this.offset.x = 0;
            this.offset.y = 4096;
            this.offset.z = 4096;
            this.clipDistance = 1024;
         }

         this.renderer.renderer.setLightDirection(this.offset, 4096);
         this.renderer.renderer.setAmbientLight(this.clipDistance);
         hasHeights = data[base + 1] >= 1 ? 1 : 0;
         floorMode = MathUtil.toChar(data[base + 4]);
         ceilingMode = MathUtil.toChar(data[base + 6]);
         sizeX = MathUtil.packShort(data[base + 8], data[base + 9]);
         sizeZ = MathUtil.packShort(data[base + 10], data[base + 11]);
         this.maxLevel = (byte)MathUtil.packShort(data[base + 16], data[base + 17]);
         this.maxHeight = MathUtil.packShort(data[base + 18], data[base + 19]);
         this.skyLayerA = Renderer3D.packRgb(data[base + 24], data[base + 25], data[base + 26]);
         this.skyLayerB = Renderer3D.packRgb(data[base + 36], data[base + 37], data[base + 38]);
         // sizeX and sizeZ are full cell counts; for a size of 16, tilesX is 8 and tilesX<<1 gives
         // back 16.
         this.tilesX = (byte)(sizeX >> 1);
         this.tilesZ = (byte)(sizeZ >> 1);
      } catch (Exception e) {
         ;
      }

      // texture block
      try {
         int base = MathUtil.packBytes(data[8], data[9], data[10], data[11]);
         // Texture entries are 4 bytes each from base+8, with the asset id in bytes 2-3; a count
         // of zero leaves textures null.
         byte count = data[base];
         if(count > 0) {
            this.textures = new Texture[count];
         }

         int entries = base + 8;
         for(int i = 0; i < count; ++i) {
            int entry = entries + i * 4;
            this.textures[i] = loader.getTexture(MathUtil.packShort(data[entry + 2], data[entry + 3]));
         }
      } catch (Exception e) {
         ;
      }

      // material block
      try {
         int base = MathUtil.packBytes(data[12], data[13], data[14], data[15]);
         byte count = data[base];
         int entries = base + 8;
         if(count > 0) {
            this.materials = new Tile[count];
         }

         for(int i = 0; i < count; ++i) {
            this.materials[i] = new Tile();
            // Material entries are 24 bytes each from base+8; bytes 2-5 give the region x, y,
            // width and height.
            int entry = entries + i * 24;
            this.materials[i].region.x = MathUtil.toChar(data[entry + 2]);
            this.materials[i].region.y = MathUtil.toChar(data[entry + 3]);
            this.materials[i].region.width = MathUtil.toChar(data[entry + 4]);
            this.materials[i].region.height = MathUtil.toChar(data[entry + 5]);
         }

         // Material 0's region x is forced to 0 whatever the data holds; render scrolls this
         // region for the backdrop.
         this.materials[0].region.x = 0;
      } catch (Exception e) {
         ;
      }

      // With both sizes zero or negative no grid is built and the texture slot setup below is
      // skipped as well; if only one size is zero, loading goes on.
      if(sizeX <= 0 && sizeZ <= 0) {
         return true;
      }

      // floor cells
      try {
         // Heights and materials are byte arrays at their own offsets plus 8, one byte per cell in
         // row-major order.
         int heightBase = MathUtil.packBytes(data[16], data[17], data[18], data[19]) + 8;
         int materialBase = MathUtil.packBytes(data[28], data[29], data[30], data[31]) + 8;
         this.cells = new Cell[sizeX * sizeZ];

         for(int i = 0; i < sizeX * sizeZ; ++i) {
            this.cells[i] = new Cell();
            // Floor mode 1 reads one material per cell, mode 2 gives every cell the first material
            // byte, and any other mode leaves the Cell default.
            switch(floorMode) {
            case 1:
               this.cells[i].material = data[materialBase + i];
               break;
            case 2:
               this.cells[i].material = data[materialBase];
               break;
            default:
               break;
            }

            // Without the height flag every floor sits at level 0.
            this.cells[i].height = hasHeights != 0 ? data[heightBase + i] : (byte)0;
         }
      } catch (Exception e) {
         ;
      }

      // ceiling cells
      try {
         int heightBase = MathUtil.packBytes(data[20], data[21], data[22], data[23]) + 8;
         int materialBase = MathUtil.packBytes(data[40], data[41], data[42], data[43]) + 8;
         this.altCells = new Cell[sizeX * sizeZ];

         for(int i = 0; i < sizeX * sizeZ; ++i) {
            this.altCells[i] = new Cell();
            // Ceiling mode 0 turns the ceiling off, modes 1 and 2 turn it on and read materials
            // like the floor, and any other mode leaves the flag as it was.
            switch(ceilingMode) {
            case 0:
               this.altEnabled = false;
               break;
            case 1:
               this.altEnabled = true;
               this.altCells[i].material = data[materialBase + i];
               break;
            case 2:
               this.altEnabled = true;
               this.altCells[i].material = data[materialBase];
               break;
            default:
               break;
            }

            // Ceiling data counts levels down from the top: with maxLevel 4 a stored 1 puts the
            // ceiling at level 3, and without a ceiling every cell gets maxLevel.
            this.altCells[i].height = this.altEnabled ? (byte)(this.maxLevel - data[heightBase + i]) : this.maxLevel;
         }
      } catch (Exception e) {
         ;
      }

      // wall materials per level
      try {
         int sideABase = MathUtil.packBytes(data[36], data[37], data[38], data[39]) + 8;
         int sideBBase = MathUtil.packBytes(data[32], data[33], data[34], data[35]) + 8;
         // The floor mode, not the ceiling mode, selects the wall tables: mode 1 copies one byte
         // per entry, mode 2 repeats the first byte, and other modes leave walls off. Table A has
         // sizeX*maxLevel entries, table B sizeZ*maxLevel.
         switch(floorMode) {
         case 0:
            this.sidesEnabled = false;
            break;
         case 1:
            this.sidesEnabled = true;
            this.sideHeightsA = new byte[sizeX * this.maxLevel];

            for(int i = 0; i < sizeX * this.maxLevel; ++i) {
               this.sideHeightsA[i] = data[sideABase + i];
            }

            this.sideHeightsB = new byte[sizeZ * this.maxLevel];

            for(int i = 0; i < sizeZ * this.maxLevel; ++i) {
               this.sideHeightsB[i] = data[sideBBase + i];
            }
            break;
         case 2:
            this.sidesEnabled = true;
            this.sideHeightsA = new byte[sizeX * this.maxLevel];

            for(int i = 0; i < sizeX * this.maxLevel; ++i) {
               this.sideHeightsA[i] = data[sideABase];
            }

            this.sideHeightsB = new byte[sizeZ * this.maxLevel];

            for(int i = 0; i < sizeZ * this.maxLevel; ++i) {
               this.sideHeightsB[i] = data[sideBBase];
            }
            break;
         default:
            break;
         }
      } catch (Exception e) {
         ;
      }

      // props placed on cells
      try {
         // Props are placed after the grid because getSurfacePoint reads both cells and altCells;
         // if either is null, the exception ends prop placement.
         byte propCount = header[8];
         int infoBase = MathUtil.packBytes(header[40], header[41], header[42], header[43]);
         int propBase = MathUtil.packBytes(header[80], header[81], header[82], header[83]);
         EffectPool pool = new EffectPool(this.renderer);
         // The pool is cleared before any model is obtained for this level.
         EffectPool.clearPool();

         for(int i = 0; i < propCount; ++i) {
            // Each 8-byte entry holds the column (byte 1), row (byte 2), level (byte 3), yaw (byte
            // 4) and model id (bytes 6-7).
            int entry = propBase + i * 8;
            byte row = header[entry + 2];
            byte column = header[entry + 1];
            // Entries outside the grid are ignored, and a cell that already holds a prop keeps the
            // first one.
            if(row >= 0 && row < this.tilesZ << 1 && column >= 0 && column < this.tilesX << 1 && this.cells[row * sizeX + column].prop == null) {
               Prop prop = new Prop();
               prop.model = pool.obtain(loader, MathUtil.packShort(header[entry + 6], header[entry + 7]), header[infoBase + 12], header[infoBase + 13], header[infoBase + 14]);
               // Position and rotation are zeroed, setCameraPose then writes its yaw-dependent
               // pose into position, and the surface point of the requested level is added on top.
               prop.position.x = 0;
               prop.position.y = 0;
               prop.position.z = 0;
               prop.rotation.x = 0;
               prop.rotation.y = 0;
               prop.rotation.z = 0;
               Geometry3D.setCameraPose(prop.position, prop.state, prop.model, header[entry + 4]);
               prop.rotation.y = header[entry + 4];
               // Margin 0 lets the prop rest exactly on the floor top when the requested level is
               // below it.
               this.getSurfacePoint(tmpVec, 0, column, header[entry + 3], row);
               prop.position.x += tmpVec.x;
               prop.position.y += tmpVec.y;
               prop.position.z += tmpVec.z;
               this.cells[row * sizeX + column].prop = prop;
            }
         }
      } catch (Exception e) {
         ;
      }

      // Builds the six vertex quads described at their fields; every corner is at plus or minus
      // 1000, so one quad covers exactly one 2000-unit cell face.
      this.cornerX[0] = -1000;
      this.cornerX[1] = 0;
      this.cornerX[2] = 1000;
      this.cornerX[3] = 1000;
      this.cornerX[4] = 0;
      this.cornerX[5] = 1000;
      this.cornerX[6] = 1000;
      this.cornerX[7] = 0;
      this.cornerX[8] = -1000;
      this.cornerX[9] = -1000;
      this.cornerX[10] = 0;
      this.cornerX[11] = -1000;
      this.cornerZ[0] = -1000;
      this.cornerZ[1] = 0;
      this.cornerZ[2] = -1000;
      this.cornerZ[3] = 1000;
      this.cornerZ[4] = 0;
      this.cornerZ[5] = -1000;
      this.cornerZ[6] = 1000;
      this.cornerZ[7] = 0;
      this.cornerZ[8] = 1000;
      this.cornerZ[9] = -1000;
      this.cornerZ[10] = 0;
      this.cornerZ[11] = 1000;
      this.edgeX[0] = 0;
      this.edgeX[1] = 1000;
      this.edgeX[2] = 1000;
      this.edgeX[3] = 0;
      this.edgeX[4] = 1000;
      this.edgeX[5] = -1000;
      this.edgeX[6] = 0;
      this.edgeX[7] = -1000;
      this.edgeX[8] = -1000;
      this.edgeX[9] = 0;
      this.edgeX[10] = -1000;
      this.edgeX[11] = 1000;
      this.edgeZ[0] = 0;
      this.edgeZ[1] = 1000;
      this.edgeZ[2] = -1000;
      this.edgeZ[3] = 0;
      this.edgeZ[4] = 1000;
      this.edgeZ[5] = 1000;
      this.edgeZ[6] = 0;
      this.edgeZ[7] = -1000;
      this.edgeZ[8] = 1000;
      this.edgeZ[9] = 0;
      this.edgeZ[10] = -1000;
      this.edgeZ[11] = -1000;
      this.normalX[0] = 1000;
      this.normalX[1] = 1000;
      this.normalX[2] = 0;
      this.normalX[3] = -1000;
      this.normalX[4] = 1000;
      this.normalX[5] = 0;
      this.normalX[6] = -1000;
      this.normalX[7] = -1000;
      this.normalX[8] = 0;
      this.normalX[9] = 1000;
      this.normalX[10] = -1000;
      this.normalX[11] = 0;
      this.normalZ[0] = -1000;
      this.normalZ[1] = 1000;
      this.normalZ[2] = 0;
      this.normalZ[3] = 1000;
      this.normalZ[4] = 1000;
      this.normalZ[5] = 0;
      this.normalZ[6] = 1000;
      this.normalZ[7] = -1000;
      this.normalZ[8] = 0;
      this.normalZ[9] = -1000;
      this.normalZ[10] = -1000;
      this.normalZ[11] = 0;
      this.boundsSize.x = 6000;
      this.boundsSize.y = 6000;
      this.boundsSize.z = 6000;
      // Slot 0 always gets the first texture; slot 1 gets it too, and outdoor levels add 513 to
      // slot 1's flags.
      this.renderer.renderer.drawTexture(0, this.textures[0], 67121280, 3);
      int flags = 67121280;
      if(outdoor >= 1) {
         flags |= 513;
      }

      // Level 20202 is the only one whose slot 1 gets the second texture.
      if(levelId != 20202) {
         this.renderer.renderer.drawTexture(1, this.textures[0], flags, 256);
      } else {
         this.renderer.renderer.drawTexture(1, this.textures[1], flags, 256);
      }

      // Asks the VM for a collection now that the loader's header and data arrays are no longer
      // needed.
      System.gc();
      return true;
   }

   /**
    * Gives a cell's center with y set to level*2000, clamped between the floor top plus margin and
    * the ceiling minus margin. The upper clamp runs last, so when the margins overlap the ceiling
    * side wins. Example: floor 1, ceiling 3, margin 0 and level 5 give wanted 10000, range
    * 2000..6000, so y is 6000.
    */
   public final void getSurfacePoint(Vector3D out, int margin, int column, int level, int row) {
      byte floorHeight = this.cells[row * (this.tilesX << 1) + column].height;
      byte ceilingHeight = this.altCells[row * (this.tilesX << 1) + column].height;
      int wanted = level * 2000;
      int lowest = floorHeight * 2000 + margin;
      int highest = ceilingHeight * 2000 - margin;
      int clamped = wanted >= lowest ? wanted : lowest;
      int y = clamped <= highest ? clamped : highest;
      out.x = cellCenter(this.tilesX, column);
      out.y = y;
      out.z = cellCenter(this.tilesZ, row);
   }

   /**
    * True after a level with ceiling mode 1 or 2; collideSphere then also clamps to the grid
    * edges, and render skips the backdrop.
    */
   public final boolean isAltEnabled() {
      return this.altEnabled;
   }

   /**
    * Pushes position out of nearby cell boxes and the level limits, changing it in place. Returns
    * the collider's bits ORed with its own: 1 for the top, 2 for the bottom, 4 and 8 for the low
    * and high z edges, 16 and 32 for the x edges.
    */
   public final int collideSphere(Vector3D position, Vector3D move, Vector3D rotation, Vector3D extent, boolean includeProps) {
      int tileX = coordToTile(this.tilesX, position.x);
      int tileZ = coordToTile(this.tilesZ, position.z);
      // rotate the movement by the yaw
      tmpVec.z = Util3D.cos(rotation.y) * move.z / 4096;
      // Turns the move into world axes by the yaw rotation.y; Util3D sin and cos are scaled by
      // 4096, hence the division. At yaw 0 this gives z = move.z and x = -move.x.
      tmpVec.x = Util3D.sin(rotation.y) * move.z / 4096;
      tmpVec.z += Util3D.sin(rotation.y) * move.x / 4096;
      tmpVec.x -= Util3D.cos(rotation.y) * move.x / 4096;
      tmpVec.y = move.y;
      // Tests a 3 by 3 block of cells around the current tile; collideRow and collideCell skip
      // rows and columns that are off the grid.
      int result = this.collideRow(tileX, tileZ, position, tmpVec, extent, includeProps)
            | this.collideRow(tileX, tileZ - 1, position, tmpVec, extent, includeProps)
            | this.collideRow(tileX, tileZ + 1, position, tmpVec, extent, includeProps);
      // Keeps the volume above y 0 and below the top of the highest level.
      if(position.y - extent.y < 0) {
         position.y = extent.y;
         result |= 2;
      }

      int top = this.maxLevel * 2000;
      if(position.y + extent.y > top) {
         position.y = top - extent.y;
         result |= 1;
      }

      // The horizontal grid edges are enforced only when a ceiling exists.
      if(this.altEnabled) {
         int limit = -(this.tilesZ * 2000);
         if(position.z - extent.z < limit) {
            position.z = limit + extent.z;
            result |= 4;
         }

         limit = this.tilesZ * 2000;
         if(position.z + extent.z > limit) {
            position.z = limit - extent.z;
            result |= 8;
         }

         limit = -(this.tilesX * 2000);
         if(position.x - extent.x < limit) {
            position.x = limit + extent.x;
            result |= 16;
         }

         limit = this.tilesX * 2000;
         if(position.x + extent.x > limit) {
            position.x = limit - extent.x;
            result |= 32;
         }
      }

      return result;
   }

   /**
    * Handles one row of the 3 by 3 block; a row outside the grid adds nothing.
    */
   private int collideRow(int column, int row, Vector3D position, Vector3D move, Vector3D extent, boolean includeProps) {
      int result = 0;
      if(row >= 0 && row < this.tilesZ << 1) {
         result = this.collideCell(column, row, position, move, extent, includeProps)
               | this.collideCell(column - 1, row, position, move, extent, includeProps)
               | this.collideCell(column + 1, row, position, move, extent, includeProps);
      }

      return result;
   }

   /**
    * A floorless cell is tested as a box rising to level maxLevel+1, above the top limit, so it
    * acts as a solid column. Otherwise the floor box is tested, and the ceiling box too when the
    * ceiling hangs below maxLevel.
    */
   private int collideCell(int column, int row, Vector3D position, Vector3D move, Vector3D extent, boolean includeProps) {
      int columns = this.tilesX << 1;
      int result = 0;
      if(column >= 0 && column < columns) {
         Cell floor = this.cells[row * columns + column];
         Cell ceiling = this.altCells[row * columns + column];
         tmpVecA.x = cellCenter(this.tilesX, column);
         tmpVecA.z = cellCenter(this.tilesZ, row);
         if(floor.height < 0) {
            tmpVecA.y = this.maxLevel + 1;
            result |= this.collideTop(tmpVecA, position, move, extent);
         } else {
            tmpVecA.y = floor.height;
            result |= this.collideTop(tmpVecA, position, move, extent);
            if(this.altEnabled && ceiling.height < this.maxLevel) {
               tmpVecA.y = ceiling.height;
               result |= this.collideBottom(tmpVecA, position, move, extent);
            }
         }

         // Props collide only when asked for and when their model is visible; the prop's own owner
         // object runs the test.
         if(includeProps && floor.prop != null && floor.prop.model.visible) {
            result |= floor.prop.state.owner.collide(this.renderer.renderer, floor.prop.state, floor.prop.position, position, move, extent);
         }
      }

      return result;
   }

   /**
    * Builds a box from y -2000 up to the floor top at cell.y*2000, 2300 wide on x and z so it
    * reaches 150 into each neighbor. Example: height 2 gives half-height 3000 and center 1000, so
    * the box spans -2000 to 4000.
    */
   private int collideTop(Vector3D cell, Vector3D position, Vector3D move, Vector3D extent) {
      tmpVecB.x = 0;
      tmpVecB.y = 0;
      tmpVecB.z = 0;
      int halfHeight = cell.y * 1000 + 1000;
      tmpVecC.x = cell.x;
      tmpVecC.y = halfHeight - 2000;
      tmpVecC.z = cell.z;
      tmpBox.normal.x = 0;
      tmpBox.normal.y = 0;
      tmpBox.normal.z = 0;
      tmpBox.extent.x = 1150;
      tmpBox.extent.y = halfHeight;
      tmpBox.extent.z = 1150;
      return collider.collide(this.renderer.renderer, tmpBox, tmpVecC, position, move, extent);
   }

   /**
    * Builds a box from the ceiling at cell.y*2000 up to one level above the top. Example: maxLevel
    * 4 and ceiling 3 give half-height 2000 and center 8000, so the box spans 6000 to 10000.
    */
   private int collideBottom(Vector3D cell, Vector3D position, Vector3D move, Vector3D extent) {
      tmpVecB.x = 0;
      tmpVecB.y = 0;
      tmpVecB.z = 0;
      int halfHeight = (this.maxLevel - cell.y) * 1000 + 1000;
      tmpVecC.x = cell.x;
      tmpVecC.y = cell.y * 2000 + halfHeight;
      tmpVecC.z = cell.z;
      tmpBox.normal.x = 0;
      tmpBox.normal.y = 0;
      tmpBox.normal.z = 0;
      tmpBox.extent.x = 1150;
      tmpBox.extent.y = halfHeight;
      tmpBox.extent.z = 1150;
      return collider.collide(this.renderer.renderer, tmpBox, tmpVecC, position, move, extent);
   }

   /**
    * Draws one frame: the two color bands split at a horizon that follows eye height and pitch,
    * the backdrop when there is no ceiling, then each cell with a floor along with its ceiling,
    * walls and prop. The whole body sits in one try, so any exception silently ends the frame at
    * that point.
    */
   public final void render(CameraRig camera) {
      try {
         Vector3D eye = camera.position;
         Vector3D rotation = camera.target;
         tmpRectTop.x = 0;
         tmpRectTop.y = 0;
         tmpRectTop.width = this.viewport.width;
         tmpRectTop.height = 0;
         // The horizon starts 20 pixels above mid-screen and drops one pixel per 100 units of eye
         // height. Example: viewport height 240 and eye.y 2000 give 120 - 20 + 20 = 120 before
         // pitch.
         int halfHeight = this.viewport.height >> 1;
         tmpRectTop.height = halfHeight - 20;
         tmpRectTop.height += eye.y / 100;
         int fieldOfView = Renderer3D.degreesToAngle(25);
         // move the horizon with the camera pitch
         if(rotation.x < 2048) {
            tmpRectTop.height -= rotation.x * halfHeight / fieldOfView;
         } else {
            tmpRectTop.height += (4096 - rotation.x) * halfHeight / fieldOfView;
         }

         this.renderer.renderer.drawEntityLate(tmpRectTop, this.skyLayerA);
         // The second band fills from the horizon to the bottom of the viewport.
         tmpRectTop.y = tmpRectTop.height;
         tmpRectTop.height = this.viewport.height - tmpRectTop.y;
         this.renderer.renderer.drawEntityLate(tmpRectTop, this.skyLayerB);
         Vector3D position = camera.position;
         Vector3D viewRotation = camera.target;
         if(!this.altEnabled) {
            // scrolling sky backdrop, wrapped every 120 degrees of yaw
            int period = Renderer3D.degreesToAngle(120);
            // With f = (period - yaw % period) / period, f falls from 1 toward 0 across each
            // 120-degree period. The split moves from 16000 to -16000 and scroll from minus the
            // region width to 0. Example: a yaw of half a period gives split 0 and scroll of minus
            // half the width.
            int split = -16000 + 32000 * (period - viewRotation.y % period) / period;
            int scroll = -this.materials[0].region.width * (period - viewRotation.y % period) / period;
            // The backdrop is turned by yaw and placed at the eye's x and z, so it keeps its
            // distance as the camera moves; it uses figure slot 0, while the grid uses slot 1.
            Renderer3D.setRotationY(tmpMatrixA, viewRotation.y);
            Renderer3D.setTranslation(tmpMatrixB, position.x, 0, position.z);
            tmpMatrixC.multiply(tmpMatrixB, tmpMatrixA);
            tmpMatrixA.multiply(camera.getViewTransform(), tmpMatrixC);
            this.renderer.renderer.setFigureTransform(0, tmpMatrixA);
            tmpVec.x = 0;
            tmpVec.y = 0;
            tmpVec.z = 0;
            vertIdx[0] = 0;
            vertIdx[1] = 0;
            vertIdx[2] = 0;
            // Upper strip from y 2500 to 8000 across x -16000..16000, textured with material 1.
            vertBuf[0] = -16000;
            vertBuf[1] = 8000;
            vertBuf[2] = 0;
            vertBuf[3] = 16000;
            vertBuf[4] = 8000;
            vertBuf[5] = 0;
            vertBuf[6] = 16000;
            vertBuf[7] = 2500;
            vertBuf[8] = 0;
            vertBuf[9] = -16000;
            vertBuf[10] = 2500;
            vertBuf[11] = 0;
            this.renderer.renderer.drawShaded(0, tmpVec, vertBuf, vertIdx, this.materials[1].region);
            // Left piece of the lower strip, y 0 to 2500 from -16000 to split, with material 0's
            // region shifted by scroll.
            vertBuf[0] = -16000;
            vertBuf[1] = 2500;
            vertBuf[2] = 0;
            vertBuf[3] = split;
            vertBuf[4] = 2500;
            vertBuf[5] = 0;
            vertBuf[6] = split;
            vertBuf[7] = 0;
            vertBuf[8] = 0;
            vertBuf[9] = -16000;
            vertBuf[10] = 0;
            vertBuf[11] = 0;
            tmpRectBase.x = this.materials[0].region.x + scroll;
            tmpRectBase.y = this.materials[0].region.y;
            tmpRectBase.width = this.materials[0].region.width - scroll;
            tmpRectBase.height = this.materials[0].region.height;
            this.renderer.renderer.drawShaded(0, tmpVec, vertBuf, vertIdx, tmpRectBase);
            // Right piece from split to 16000, with the region width reduced by the size of
            // scroll.
            vertBuf[0] = split;
            vertBuf[1] = 2500;
            vertBuf[2] = 0;
            vertBuf[3] = 16000;
            vertBuf[4] = 2500;
            vertBuf[5] = 0;
            vertBuf[6] = 16000;
            vertBuf[7] = 0;
            vertBuf[8] = 0;
            vertBuf[9] = split;
            vertBuf[10] = 0;
            vertBuf[11] = 0;
            tmpRectBase.x = this.materials[0].region.x;
            tmpRectBase.y = this.materials[0].region.y;
            tmpRectBase.width = this.materials[0].region.width + scroll;
            tmpRectBase.height = this.materials[0].region.height;
            this.renderer.renderer.drawShaded(0, tmpVec, vertBuf, vertIdx, tmpRectBase);
         }

         tmpVecA.set(0, 4096, 0);
         int rows = this.tilesZ << 1;
         int columns = this.tilesX << 1;
         this.renderer.renderer.setFigureTransform(1, camera.getViewTransform());

         // Cells are visited row by row; only cells with a floor height of 0 or more draw their
         // floor, ceiling, walls and prop, so props on floorless cells are not drawn.
         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               Cell floor;
               if((floor = this.cells[row * columns + column]).height >= 0) {
                  Tile floorTile = this.materials[floor.material];
                  int centerX = cellCenter(this.tilesX, column);
                  int centerZ = cellCenter(this.tilesZ, row);
                  tmpVec.x = centerX;
                  tmpVec.y = floor.height * 2000;
                  tmpVec.z = centerZ;
                  // Each quad is culled with a radius of 2000 around its center before drawing.
                  if(camera.isVisible(vertIdx, tmpVec, 2000)) {
                     this.renderer.renderer.drawShaded(1, tmpVec, this.cornerX, vertIdx, floorTile.region);
                  }

                  Cell ceiling = this.altCells[row * columns + column];
                  Tile ceilingTile = this.materials[ceiling.material];
                  if(this.altEnabled) {
                     tmpVec.y = ceiling.height * 2000;
                     if(camera.isVisible(vertIdx, tmpVec, 2000)) {
                        this.renderer.renderer.drawShaded(1, tmpVec, this.cornerZ, vertIdx, ceilingTile.region);
                     }
                  }

                  // wall towards the next row
                  int neighbor = (row + 1) * columns + column;
                  // Beside a floored neighbor, floorRise counts how many levels its floor sits
                  // above this one and ceilingRise how far its ceiling sits above this ceiling;
                  // each is drawn only when positive and walls are on. At the grid edge or beside
                  // a floorless cell, a ceilinged level closes the side from floor to ceiling.
                  // Example: floor 1 next to floor 3 gives two quads centered at y 3000 and 5000.
                  int floorRise = 0;
                  int ceilingRise = 0;
                  if(row < rows - 1 && this.cells[neighbor].height >= 0) {
                     if(this.sidesEnabled) {
                        floorRise = this.cells[neighbor].height - floor.height;
                        ceilingRise = this.altCells[neighbor].height - ceiling.height;
                     }
                  } else if(this.altEnabled && this.sidesEnabled) {
                     floorRise = ceiling.height - floor.height;
                  }

                  int start;
                  if(floorRise > 0 || ceilingRise > 0) {
                     // The quad sits on the boundary at centerZ+1000, while tmpVec.x still holds
                     // centerX from the floor step; row walls run before column walls, which
                     // overwrite x.
                     tmpVec.z = centerZ + 1000;
                     if(floorRise > 0) {
                        // Walls between rows take their material from sideHeightsA at column +
                        // level*columns, one level per quad.
                        start = column + floor.height * columns;
                        tmpVec.y = floor.height * 2000 + 1000;
                        this.addSideStrip(tmpVec, columns, floorRise, this.normalZ, this.sideHeightsA, start, camera);
                     }

                     if(ceilingRise > 0) {
                        start = column + ceiling.height * columns;
                        tmpVec.y = ceiling.height * 2000 + 1000;
                        this.addSideStrip(tmpVec, columns, ceilingRise, this.normalZ, this.sideHeightsA, start, camera);
                     }
                  }

                  // wall towards the previous row
                  neighbor = (row - 1) * columns + column;
                  floorRise = 0;
                  ceilingRise = 0;
                  if(row > 0 && this.cells[neighbor].height >= 0) {
                     if(this.sidesEnabled) {
                        floorRise = this.cells[neighbor].height - floor.height;
                        ceilingRise = this.altCells[neighbor].height - ceiling.height;
                     }
                  } else if(this.altEnabled && this.sidesEnabled) {
                     floorRise = ceiling.height - floor.height;
                  }

                  if(floorRise > 0 || ceilingRise > 0) {
                     tmpVec.z = centerZ - 1000;
                     if(floorRise > 0) {
                        start = column + floor.height * columns;
                        tmpVec.y = floor.height * 2000 + 1000;
                        this.addSideStrip(tmpVec, columns, floorRise, this.normalX, this.sideHeightsA, start, camera);
                     }

                     if(ceilingRise > 0) {
                        start = column + ceiling.height * columns;
                        tmpVec.y = ceiling.height * 2000 + 1000;
                        this.addSideStrip(tmpVec, columns, ceilingRise, this.normalX, this.sideHeightsA, start, camera);
                     }
                  }

                  // wall towards the previous column
                  neighbor = row * columns + (column - 1);
                  floorRise = 0;
                  ceilingRise = 0;
                  // column % columns equals column in this loop, so this only excludes the first
                  // column.
                  if(column % columns != 0 && this.cells[neighbor].height >= 0) {
                     if(this.sidesEnabled) {
                        floorRise = this.cells[neighbor].height - floor.height;
                        ceilingRise = this.altCells[neighbor].height - ceiling.height;
                     }
                  } else if(this.altEnabled && this.sidesEnabled) {
                     floorRise = ceiling.height - floor.height;
                  }

                  if(floorRise > 0 || ceilingRise > 0) {
                     // Walls between columns sit at centerX minus or plus 1000 and take materials
                     // from sideHeightsB at row + level*rows.
                     tmpVec.z = centerZ;
                     tmpVec.x = centerX - 1000;
                     if(floorRise > 0) {
                        tmpVec.y = floor.height * 2000 + 1000;
                        start = row + floor.height * rows;
                        this.addSideStrip(tmpVec, rows, floorRise, this.edgeZ, this.sideHeightsB, start, camera);
                     }

                     if(ceilingRise > 0) {
                        tmpVec.y = ceiling.height * 2000 + 1000;
                        start = row + ceiling.height * rows;
                        this.addSideStrip(tmpVec, rows, ceilingRise, this.edgeZ, this.sideHeightsB, start, camera);
                     }
                  }

                  // wall towards the next column
                  neighbor = row * columns + (column + 1);
                  floorRise = 0;
                  ceilingRise = 0;
                  if(column % columns != columns - 1 && this.cells[neighbor].height >= 0) {
                     if(this.sidesEnabled) {
                        floorRise = this.cells[neighbor].height - floor.height;
                        ceilingRise = this.altCells[neighbor].height - ceiling.height;
                     }
                  } else if(this.altEnabled && this.sidesEnabled) {
                     floorRise = ceiling.height - floor.height;
                  }

                  if(floorRise > 0 || ceilingRise > 0) {
                     tmpVec.z = centerZ;
                     tmpVec.x = centerX + 1000;
                     if(floorRise > 0) {
                        start = row + floor.height * rows;
                        tmpVec.y = floor.height * 2000 + 1000;
                        this.addSideStrip(tmpVec, rows, floorRise, this.edgeX, this.sideHeightsB, start, camera);
                     }

                     if(ceilingRise > 0) {
                        start = row + ceiling.height * rows;
                        tmpVec.y = ceiling.height * 2000 + 1000;
                        this.addSideStrip(tmpVec, rows, ceilingRise, this.edgeX, this.sideHeightsB, start, camera);
                     }
                  }

                  if(floor.prop != null) {
                     tmpVecA.x = floor.prop.position.x;
                     // The visibility check is centered at position.y + currentFrame with
                     // model.alpha as radius, while the translation below uses position.y -
                     // currentFrame.
                     tmpVecA.y = floor.prop.position.y + floor.prop.model.currentFrame;
                     tmpVecA.z = floor.prop.position.z;
                     if(camera.isVisible(vertIdx, tmpVecA, floor.prop.model.alpha)) {
                        // Model matrix: rotate -90 degrees about x, then by the prop's yaw, then
                        // translate; the camera view is applied last.
                        Renderer3D.setRotationX(tmpMatrixA, Renderer3D.degreesToAngle(-90));
                        Renderer3D.setRotationY(tmpMatrixB, floor.prop.rotation.y);
                        tmpMatrixC.multiply(tmpMatrixB, tmpMatrixA);
                        Renderer3D.setTranslation(tmpMatrixA, floor.prop.position.x, floor.prop.position.y - floor.prop.model.currentFrame, floor.prop.position.z);
                        tmpMatrixB.multiply(tmpMatrixA, tmpMatrixC);
                        tmpMatrixA.multiply(camera.getViewTransform(), tmpMatrixB);
                        this.renderer.renderer.drawFigure(tmpMatrixA, floor.prop.model.figure, null, floor.prop.model.textures, 0);
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   // draws one wall quad per level, stepping upwards
   private void addSideStrip(Vector3D position, int stride, int count, int[] quad, byte[] sideMaterials, int start, CameraRig camera) {
      // Draws count quads one level apart, reading materials at start, start+stride and so on.
      // Every caller passes tmpVec as position, which is also the center handed to drawShaded, so
      // raising position.y lifts each next quad and leaves tmpVec.y changed afterwards.
      for(int i = 0; i < count; ++i) {
         if(camera.isVisible(vertIdx, position, 2000)) {
            Tile tile = this.materials[sideMaterials[start]];
            this.renderer.renderer.drawShaded(1, tmpVec, quad, vertIdx, tile.region);
         }

         position.y += 2000;
         start += stride;
      }

   }

   static {
      // collider is fetched once from Hub.getSecondary(), and every scratch object is created
      // here, so the collision and drawing methods reuse them instead of allocating.
      collider = Hub.getSecondary();
      tmpVec = new Vector3D();
      tmpVecA = new Vector3D();
      tmpVecB = new Vector3D();
      tmpVecC = new Vector3D();
      tmpMatrixA = new AffineTrans();
      tmpMatrixB = new AffineTrans();
      tmpMatrixC = new AffineTrans();
      tmpBox = new Contact();
      vertBuf = new int[12];
      vertIdx = new int[3];
      tmpRectTop = new Rect();
      tmpRectBase = new Rect();
   }
}
