/*
 * Holds one set of parts as parallel arrays of transforms, textures, ids, counts and index arrays,
 * all sized together and addressed by the same slot number.
 */
package app.render;

import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Texture;

final class PartSet {
  AffineTrans[] affineTrans = null;
  Texture[] textures = null;
  int[] ids = null;
  int[] counts = null;
  int[][] vertexIndices = null;
  int[][] faceIndices = null;
  int[][] uvIndices = null;
  int cursor = 0;
  /**
   * Every array gets len slots. The inner index arrays stay null until they are assigned, and
   * cursor starts at 0.
   */
  PartSet(int len) {
    affineTrans = new AffineTrans[len];
    textures = new Texture[len];
    ids = new int[len];
    counts = new int[len];
    vertexIndices = new int[len][];
    faceIndices = new int[len][];
    uvIndices = new int[len][];
    cursor = 0;
  }
}
