/*
 * Queues one frame's drawing commands into one of two preallocated RenderCache objects while the
 * other is drawn, then swaps their roles. The producer calls init once and the alloc*Layer methods
 * to set up fixed layers. Each frame it calls the add* methods, which only write into front, then
 * swapBuffers. swapBuffers spins until render has taken the previous frame, makes the just-filled
 * cache the new back, moves front to the other cache and zeroes its counters. render reads only
 * back and draws 3D figures, primitive batches, images, rectangles and text in a fixed layered
 * order, flushing between groups.
 */
package app.render;

import com.j_phone.util.GraphicsUtil;
import com.jblend.graphics.j3d.ActionTable;
import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Effect3D;
import com.jblend.graphics.j3d.Figure;
import com.jblend.graphics.j3d.FigureLayout;
import com.jblend.graphics.j3d.Graphics3D;
import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Vector3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 描画リストを２つのバッファで保持し、交互にバッファを切り替えることでバッファリングを行う
 */
public final class DoubleBufferedEffect {

    /**
     * Cache that render draws from; it only changes inside swapBuffers, where it takes the value
     * front had.
     */
    RenderCache back = null;
    /**
     * Cache that every add* and setPrimitiveTransform call writes into; it always points at
     * frames[0] or frames[1].
     */
    RenderCache front = null;

    /**
     * The two caches that back and front alternate between; the alloc*Layer methods write to both
     * entries directly so a layer set-up holds whichever cache is front.
     */
    RenderCache[] frames = new RenderCache[2];

    /**
     * Handshake between swapBuffers and render: true means back holds a frame render has not drawn
     * yet, false means render has taken it. volatile lets the spin in swapBuffers see the write
     * made in render.
     */
    volatile boolean ready = true;

    /**
     * Number of spin iterations the last swapBuffers spent waiting for render; it is only written,
     * never read here.
     */
    int count = 0;

    /**
     * Must run before any other method, because every add* writes into objects that are only
     * created here. It also runs before alloc*Layer, since it replaces the RenderCache instances
     * those methods fill.
     */
    public final void init() {
        // ■描画キャッシュの初期化処理(２つ保持)
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new RenderCache();
            // ★プリミティブ・キュー(フィギュア+テクスチャ型用)の初期化
            for (int j = 0; j < 150; j++) {
                // Each queued figure copies its matrix into one of these reused objects, so no
                // AffineTrans is created per frame. Only 150 slots are filled, so a frame can
                // queue no more figures than that.
                frames[i].figureStore.transforms[j] = new AffineTrans();
            }
            // ★プリミティブ型の初期化
            for (int j = 0; j < 32; j++) {
                // Likewise only 32 slots for addPrimitives entries per frame.
                frames[i].pool32.affineTrans[j] = new AffineTrans();
            }
            // ★テクスチャ画像(大)型の初期化
            for (int j = 0; j < 32; j++) {
                // Rect slots are preallocated because addImage and the fill-rect methods copy
                // fields into them instead of keeping the caller's Rect. This gives 32 large
                // images, 4 small images and 16 rectangles per stack.
                frames[i].imageCache.params[j] = new Rect();
            }
            // ★テクスチャ画像(小)型の初期化
            for (int j = 0; j < 4; j++) {
                frames[i].smallImageCache.params[j] = new Rect();
            }
            // ★矩形描画型の初期化
            for (int j = 0; j < 16; j++) {
                frames[i].stackA.params[j] = new Rect();
                frames[i].stackB.params[j] = new Rect();
            }
        }
        // 最初のバッファを設定する
        front = frames[0];
        back = frames[1];
        // front starts as frames[0] and back as frames[1]. ready starts true, so the first
        // swapBuffers spins until render has run once on the still-empty back.
        count = 0;
        // バッファのカウントなど初期化
        resetCounts();
    }

    /**
     * Empties every queue of the current front by zeroing its counters only. The stored entries
     * stay and are overwritten by the next adds, so a frame shows only what was added since the
     * last swap. Per-layer transforms and arrays set by alloc*Layer are kept.
     */
    private void resetCounts() {
        // ★プリミティブ・キュー(フィギュア+テクスチャ型用)
        front.figureStore.count = 0;
        // ★プリミティブ型
        front.pool32.cursor = 0;
        // ★テクスチャ付き型(四角形・頂点)
        for (int i = 0; i < 3; i++) {
            front.shortPool.counts[i] = 0;
        }
        // ★テクスチャ付き型(スプライト・点スプライト)
        for (int i = 0; i < 3; i++) {
            front.altPool.counts[i] = 0;
        }
        // ★テクスチャ画像(大)
        front.imageCache.size = 0;
        // ★テクスチャ画像(小)
        front.smallImageCache.size = 0;
        // ★文字列
        front.lookup.size = 0;
        // ★矩形描画(３Ｄ描画後)
        front.stackA.size = 0;
        // ★矩形描画(３Ｄ描画前)
        front.stackB.size = 0;
    }

    /**
     * 更新バッファのキューに描画情報を追加(フィギュア+テクスチャ型用)<br>
     */
    public final void addFigure(AffineTrans trans, Figure fig, ActionTable action, Texture[] textures, int tag) {
        // The twelve matrix fields are copied, so the caller may reuse trans at once. fig, action
        // and the textures array are stored by reference and are read again when render draws this
        // cache.
        FigureCache q = front.figureStore;
        // ★★★プリミティブ・キュー(フィギュア+テクスチャ型用)★★★
        q.transforms[q.count].m00 = trans.m00;
        q.transforms[q.count].m01 = trans.m01;
        q.transforms[q.count].m02 = trans.m02;
        q.transforms[q.count].m03 = trans.m03;
        q.transforms[q.count].m10 = trans.m10;
        q.transforms[q.count].m11 = trans.m11;
        q.transforms[q.count].m12 = trans.m12;
        q.transforms[q.count].m13 = trans.m13;
        q.transforms[q.count].m20 = trans.m20;
        q.transforms[q.count].m21 = trans.m21;
        q.transforms[q.count].m22 = trans.m22;
        q.transforms[q.count].m23 = trans.m23;
        q.textures[q.count] = textures;
        q.figures[q.count] = fig;
        q.actions[q.count] = action;
        q.figureTags[q.count] = tag;
        q.count++;
    }

    /**
     * 更新バッファのキューに描画情報を追加(プリミティブ型)<br>
     */
    public final void addPrimitives(AffineTrans trans, Texture texture, int id, int primitiveCount, int[] vertices,
                                    int[] faces, int[] uvs) {
        // Like addFigure, the matrix is copied, but the vertex, face and UV arrays are kept by
        // reference. The caller must leave their contents unchanged until render has drawn this
        // frame.
        PartSet ps = front.pool32;
        // ★★★プリミティブ型★★★
        ps.affineTrans[ps.cursor].m00 = trans.m00;
        ps.affineTrans[ps.cursor].m01 = trans.m01;
        ps.affineTrans[ps.cursor].m02 = trans.m02;
        ps.affineTrans[ps.cursor].m03 = trans.m03;
        ps.affineTrans[ps.cursor].m10 = trans.m10;
        ps.affineTrans[ps.cursor].m11 = trans.m11;
        ps.affineTrans[ps.cursor].m12 = trans.m12;
        ps.affineTrans[ps.cursor].m13 = trans.m13;
        ps.affineTrans[ps.cursor].m20 = trans.m20;
        ps.affineTrans[ps.cursor].m21 = trans.m21;
        ps.affineTrans[ps.cursor].m22 = trans.m22;
        ps.affineTrans[ps.cursor].m23 = trans.m23;
        ps.textures[ps.cursor] = texture;
        ps.ids[ps.cursor] = id;
        ps.counts[ps.cursor] = primitiveCount;
        ps.vertexIndices[ps.cursor] = vertices;
        ps.faceIndices[ps.cursor] = faces;
        ps.uvIndices[ps.cursor] = uvs;
        ps.cursor++;
    }

    /**
     * レイヤーに描画できるプリミティブの個数分のバッファを両方のフレームに確保する。
     */
    public final void allocPrimitiveLayer(int layer, Texture texture, int id, int capacity) {
        // Sets up one fixed layer in both caches, so the layer exists whichever cache is front.
        // counts is zeroed in both, and render only draws a layer whose count is above zero.
        frames[0].shortPool.ids[layer] = id;
        frames[1].shortPool.ids[layer] = id;
        frames[0].shortPool.textures[layer] = texture;
        frames[1].shortPool.textures[layer] = texture;
        frames[0].shortPool.affineTrans[layer] = new AffineTrans();
        frames[1].shortPool.affineTrans[layer] = new AffineTrans();
        // Branch order matters: 0x5000000 also contains bit 0x4000000, so the second test is
        // reached only when that bit is clear and bit 0x1000000 is set. If none of the tested bits
        // is set, vertexIndices for the layer is left as it was.
        if ((id & 0x4000000) != 0) {
            // 12 ints per entry matches the vertex stride of addTexturedQuad, so capacity 10 gives
            // 120 ints.
            frames[0].shortPool.vertexIndices[layer] = new int[capacity * 12];
            frames[1].shortPool.vertexIndices[layer] = new int[capacity * 12];
        } else if ((id & 0x5000000) != 0) {
            frames[0].shortPool.vertexIndices[layer] = new int[capacity * 12];
            frames[1].shortPool.vertexIndices[layer] = new int[capacity * 12];
        } else if ((id & 0x2000000) != 0) {
            frames[0].shortPool.vertexIndices[layer] = new int[capacity * 6];
            frames[1].shortPool.vertexIndices[layer] = new int[capacity * 6];
        }
        // Strides of 3 face ints and 8 UV ints per entry match both addTexturedQuad and
        // addTriangle.
        frames[0].shortPool.faceIndices[layer] = new int[capacity * 3];
        frames[1].shortPool.faceIndices[layer] = new int[capacity * 3];
        frames[0].shortPool.uvIndices[layer] = new int[capacity * 8];
        frames[1].shortPool.uvIndices[layer] = new int[capacity * 8];
        frames[0].shortPool.counts[layer] = 0;
        frames[1].shortPool.counts[layer] = 0;
    }

    /**
     * レイヤーのアフィン変換を更新バッファに設定
     */
    public final void setPrimitiveTransform(int layer, AffineTrans trans) {
        // Writes only the front cache, so the layer's matrix in the other cache keeps its last
        // value. The transform must be set again each frame if it differs between frames.
        PartSet ps = front.shortPool;
        ps.affineTrans[layer].m00 = trans.m00;
        ps.affineTrans[layer].m01 = trans.m01;
        ps.affineTrans[layer].m02 = trans.m02;
        ps.affineTrans[layer].m03 = trans.m03;
        ps.affineTrans[layer].m10 = trans.m10;
        ps.affineTrans[layer].m11 = trans.m11;
        ps.affineTrans[layer].m12 = trans.m12;
        ps.affineTrans[layer].m13 = trans.m13;
        ps.affineTrans[layer].m20 = trans.m20;
        ps.affineTrans[layer].m21 = trans.m21;
        ps.affineTrans[layer].m22 = trans.m22;
        ps.affineTrans[layer].m23 = trans.m23;
    }

    /**
     * 更新バッファのキューに描画情報を追加(テクスチャ四角形型）<br>
     */
    public final void addTexturedQuad(int vp, Vector3D offset, int[] srcVertex, int[] srcIndex, Rect srcRect) {
        // Appends one quad to layer vp at offset counts[vp] times the stride. Example: with
        // counts[vp] = 2, vertices go to 24..35, faces to 6..8 and UVs to 16..23. Nothing checks
        // against the capacity given to allocPrimitiveLayer.
        PartSet ps = front.shortPool;
        int vbase = ps.counts[vp] * 12;
        int ibase = ps.counts[vp] * 3;
        int tbase = ps.counts[vp] * 8;
        // Four corner points, each as x,y,z, are moved by offset. srcVertex must hold at least 12
        // ints.
        ps.vertexIndices[vp][vbase + 0] = srcVertex[0] + offset.x;
        ps.vertexIndices[vp][vbase + 1] = srcVertex[1] + offset.y;
        ps.vertexIndices[vp][vbase + 2] = srcVertex[2] + offset.z;
        ps.vertexIndices[vp][vbase + 3] = srcVertex[3] + offset.x;
        ps.vertexIndices[vp][vbase + 4] = srcVertex[4] + offset.y;
        ps.vertexIndices[vp][vbase + 5] = srcVertex[5] + offset.z;
        ps.vertexIndices[vp][vbase + 6] = srcVertex[6] + offset.x;
        ps.vertexIndices[vp][vbase + 7] = srcVertex[7] + offset.y;
        ps.vertexIndices[vp][vbase + 8] = srcVertex[8] + offset.z;
        ps.vertexIndices[vp][vbase + 9] = srcVertex[9] + offset.x;
        ps.vertexIndices[vp][vbase + 10] = srcVertex[10] + offset.y;
        ps.vertexIndices[vp][vbase + 11] = srcVertex[11] + offset.z;
        ps.faceIndices[vp][ibase + 0] = srcIndex[0];
        ps.faceIndices[vp][ibase + 1] = srcIndex[1];
        ps.faceIndices[vp][ibase + 2] = srcIndex[2];
        // The source rectangle becomes four UV corners in the order top-left, top-right,
        // bottom-right, bottom-left. Example: x=0, y=0, width=16, height=16 gives 0,0, 16,0,
        // 16,16, 0,16.
        ps.uvIndices[vp][tbase + 0] = srcRect.x;
        ps.uvIndices[vp][tbase + 1] = srcRect.y;
        ps.uvIndices[vp][tbase + 2] = srcRect.x + srcRect.width;
        ps.uvIndices[vp][tbase + 3] = srcRect.y;
        ps.uvIndices[vp][tbase + 4] = srcRect.x + srcRect.width;
        ps.uvIndices[vp][tbase + 5] = srcRect.y + srcRect.height;
        ps.uvIndices[vp][tbase + 6] = srcRect.x;
        ps.uvIndices[vp][tbase + 7] = srcRect.y + srcRect.height;
        ps.counts[vp]++;
    }

    /**
     * 更新バッファのキューに描画情報を追加(頂点１つとテクスチャ情報）<br>
     */
    public final void addTriangle(int vp, int[] posData, int[] uvData) {
        PartSet ps = front.shortPool;
        // Vertex stride here is 3, one point per entry, unlike the 12 of addTexturedQuad, while
        // face and UV strides stay 3 and 8. A layer should therefore be filled by only one of
        // these two methods.
        int vbase = ps.counts[vp] * 3;
        int ibase = ps.counts[vp] * 3;
        int tbase = ps.counts[vp] * 8;
        ps.vertexIndices[vp][vbase + 0] = posData[0];
        ps.vertexIndices[vp][vbase + 1] = posData[1];
        ps.vertexIndices[vp][vbase + 2] = posData[2];
        // The three face slots are always written as zero. Only the position and the eight UV ints
        // come from the caller.
        ps.faceIndices[vp][ibase + 0] = 0;
        ps.faceIndices[vp][ibase + 1] = 0;
        ps.faceIndices[vp][ibase + 2] = 0;
        ps.uvIndices[vp][tbase + 0] = uvData[0];
        ps.uvIndices[vp][tbase + 1] = uvData[1];
        ps.uvIndices[vp][tbase + 2] = uvData[2];
        ps.uvIndices[vp][tbase + 3] = uvData[3];
        ps.uvIndices[vp][tbase + 4] = uvData[4];
        ps.uvIndices[vp][tbase + 5] = uvData[5];
        ps.uvIndices[vp][tbase + 6] = uvData[6];
        ps.uvIndices[vp][tbase + 7] = uvData[7];
        ps.counts[vp]++;
    }

    /**
     * レイヤーに描画できるプリミティブの個数分のバッファを両方のフレームに確保し、変換を単位行列にする。
     */
    public final void allocTexturedLayer(int layer, Texture texture, int id, int capacity) {
        // Same two-cache set-up as allocPrimitiveLayer, for the altPool layers that render draws
        // with spriteLayout. Here the transform also starts as identity, so it is usable without a
        // setPrimitiveTransform-style call.
        frames[0].altPool.ids[layer] = id;
        frames[1].altPool.ids[layer] = id;
        frames[0].altPool.textures[layer] = texture;
        frames[1].altPool.textures[layer] = texture;
        frames[0].altPool.affineTrans[layer] = new AffineTrans();
        frames[1].altPool.affineTrans[layer] = new AffineTrans();
        Renderer3D.setIdentity(frames[0].altPool.affineTrans[layer]);
        Renderer3D.setIdentity(frames[1].altPool.affineTrans[layer]);
        // The 0x5000000 test passes if either of its two bits is set. That case sizes vertices and
        // UVs for addSprite (strides 3 and 8), leaving faceIndices unassigned.
        if ((id & 0x5000000) != 0) {
            frames[0].altPool.vertexIndices[layer] = new int[capacity * 3];
            frames[1].altPool.vertexIndices[layer] = new int[capacity * 3];
            frames[0].altPool.uvIndices[layer] = new int[capacity * 8];
            frames[1].altPool.uvIndices[layer] = new int[capacity * 8];
        } else if ((id & 0x2000000) != 0) {
            frames[0].altPool.vertexIndices[layer] = new int[capacity * 6];
            frames[1].altPool.vertexIndices[layer] = new int[capacity * 6];
            frames[0].altPool.faceIndices[layer] = new int[capacity];
            frames[1].altPool.faceIndices[layer] = new int[capacity];
        }
        frames[0].altPool.counts[layer] = 0;
        frames[1].altPool.counts[layer] = 0;
    }

    /**
     * 更新バッファのキューに描画情報を追加(スプライト型）<br>
     */
    public final void addSprite(int vp, int dx, int dy, int u0, int v0, int u1, int v1, int u2, int v2) {
        PartSet ps = front.altPool;
        int vbase = ps.counts[vp] * 3;
        int tbase = ps.counts[vp] * 8;
        // The point is stored negated, so addSprite(vp, 5, 3, ...) writes -5, -3, 0.
        ps.vertexIndices[vp][vbase + 0] = -dx;
        ps.vertexIndices[vp][vbase + 1] = -dy;
        ps.vertexIndices[vp][vbase + 2] = 0;
        ps.uvIndices[vp][tbase + 0] = u0;
        ps.uvIndices[vp][tbase + 1] = v0;
        // Slots 2 and 7 get the fixed values 0 and 1 instead of caller data; the six other slots
        // take u0..v2 in order.
        ps.uvIndices[vp][tbase + 2] = 0;
        ps.uvIndices[vp][tbase + 3] = u1;
        ps.uvIndices[vp][tbase + 4] = v1;
        ps.uvIndices[vp][tbase + 5] = u2;
        ps.uvIndices[vp][tbase + 6] = v2;
        ps.uvIndices[vp][tbase + 7] = 1;
        ps.counts[vp]++;
    }

    /**
     * 更新バッファのキューに描画情報を追加(点スプライト型）<br>
     */
    public final void addPointSprite(int vp, int x1, int y1, int x2, int y2, int[] srcIndex) {
        PartSet ps = front.altPool;
        int vbase = ps.counts[vp] * 6;
        int ibase = ps.counts[vp] * 1;
        // Two x,y points are stored with z fixed at 0. Example: counts[vp] = 1 writes slots 6..11
        // and face slot 1.
        ps.vertexIndices[vp][vbase + 0] = x1;
        ps.vertexIndices[vp][vbase + 1] = y1;
        ps.vertexIndices[vp][vbase + 2] = 0;
        ps.vertexIndices[vp][vbase + 3] = x2;
        ps.vertexIndices[vp][vbase + 4] = y2;
        ps.vertexIndices[vp][vbase + 5] = 0;
        // Only srcIndex[0] is read.
        ps.faceIndices[vp][ibase + 0] = srcIndex[0];
        ps.counts[vp]++;
    }

    /**
     * 更新バッファのキューに描画情報を追加(テクスチャ画像(大)型）<br>
     */
    public final void addImage(int x, int y, Image image, Rect tiler) {
        // ★イメージ描画
        ImageCache ic = front.imageCache;
        // The destination x and y are stored in ids and stamps, and render passes them to
        // drawRegion as the anchor position. The Rect is copied as the source region inside image.
        ic.ids[ic.size] = x;
        ic.stamps[ic.size] = y;
        ic.images[ic.size] = image;
        ic.params[ic.size].x = tiler.x;
        ic.params[ic.size].y = tiler.y;
        ic.params[ic.size].width = tiler.width;
        ic.params[ic.size].height = tiler.height;
        ic.size++;
    }

    /**
     * 更新バッファのキューに描画情報を追加(テクスチャ画像(小)型）<br>
     */
    public final void addOverlayImage(int x, int y, Image image, Rect tiler) {
        // ★イメージ描画
        ImageCache ic = front.smallImageCache;
        // Same layout as addImage, but in the 4-slot small cache that render draws before the
        // later 3D batches instead of near the end.
        ic.ids[ic.size] = x;
        ic.stamps[ic.size] = y;
        ic.images[ic.size] = image;
        ic.params[ic.size].x = tiler.x;
        ic.params[ic.size].y = tiler.y;
        ic.params[ic.size].width = tiler.width;
        ic.params[ic.size].height = tiler.height;
        ic.size++;
    }

    /**
     * 更新バッファのキューに描画情報を追加(文字列型）<br>
     */
    public final void addText(int x, int y, String text, int color) {
        // ★文字列描画(追加)
        TextLayer tl = front.lookup;
        // Text entries have no preallocated objects; the string is kept by reference.
        tl.xs[tl.size] = x;
        tl.ys[tl.size] = y;
        tl.texts[tl.size] = text;
        tl.colors[tl.size] = color;
        tl.size++;
    }

    /**
     * スタックＡに矩形を登録（３Ｄ描画の後に描画）
     */
    public final void addFillRect(Rect tiler, int val) {
        // The colour is stored in ids. render fills stackA after the sprite batches and images.
        ParamStack ps = front.stackA;
        ps.params[ps.size].x = tiler.x;
        ps.params[ps.size].y = tiler.y;
        ps.params[ps.size].width = tiler.width;
        ps.params[ps.size].height = tiler.height;
        ps.ids[ps.size] = val; // color
        ps.size++;
    }

    /**
     * スタックＢに矩形を登録（３Ｄ描画の前に描画）
     */
    public final void addOverlayFillRect(Rect tiler, int val) {
        // stackB is filled early in render, after the first 3D batches but before the later
        // flushes.
        ParamStack ps = front.stackB;
        ps.params[ps.size].x = tiler.x;
        ps.params[ps.size].y = tiler.y;
        ps.params[ps.size].width = tiler.width;
        ps.params[ps.size].height = tiler.height;
        ps.ids[ps.size] = val; // color
        ps.size++;
    }

    /**
     * 前向きバッファ(front)と後ろ向きバッファ(back)を交換<br>
     * 描画側の処理が終わっているかどうかを判断し、終わっていなければ待ちます。
     */
    public final void swapBuffers() {
        count = 0;
        // Spins while ready is true, meaning render has not yet drawn the previous frame. It has
        // no sleep or timeout, so it returns only once render clears ready on another thread.
        for (; ; ) {
            if (!ready) {
                break;
            }
            // 描画が終了していなければ待機する
            count++;
        }
        // The cache just filled becomes the one render draws.
        back = front;
        // front switches to the other cache, which is the one render last drew.
        front = (front == frames[0]) ? frames[1] : frames[0];
        // Marks the new back as a frame waiting to be drawn.
        ready = true;
        // Must follow the switch so it clears the new front; before it, the frame just queued
        // would be lost.
        resetCounts();
    }

    /**
     * 描画処理。<br>
     * 2つのバッファのうち後ろ向きバッファ(back)の描画キューを描画する。<br>
     */
    public final void render(Graphics g, FigureLayout figureLayout, FigureLayout spriteLayout, Effect3D effect) {
        // The Graphics must also implement Graphics3D, or this cast throws ClassCastException.
        Graphics3D gs3 = (Graphics3D) g;
        // With no new frame since the last render, it only flushes, so the previous frame is not
        // drawn twice.
        if (!ready) {
            // 新しい描画キューがなければ処理しない
            gs3.flush();
            return;
        }
        int i = 0;
        // Figures come first, then addPrimitives entries, then shortPool layers 0 and 1. Each
        // entry sets its own matrix on figureLayout before drawing.
        for (i = 0; i < back.figureStore.count; i++) {
            figureLayout.setAffineTrans(back.figureStore.transforms[i]);
            // Without an action table the figure keeps whatever posture it last had.
            if (back.figureStore.actions[i] != null) {
                // アクションが設定されている場合のみ
                back.figureStore.figures[i].setPosture(
                        back.figureStore.actions[i], 0, back.figureStore.figureTags[i]);
            }
            back.figureStore.figures[i].setTexture(back.figureStore.textures[i]);
            gs3.renderFigure(back.figureStore.figures[i], 0, 0, figureLayout, effect);
        }
        for (i = 0; i < back.pool32.cursor; i++) {
            figureLayout.setAffineTrans(back.pool32.affineTrans[i]);
            gs3.renderPrimitives(back.pool32.textures[i], 0, 0, figureLayout, effect,
                    back.pool32.ids[i], back.pool32.counts[i], back.pool32.vertexIndices[i], back.pool32.faceIndices[i]
                    , back.pool32.uvIndices[i], null);
        }
        // Only layers 0 and 1 are drawn here; layer 2 is drawn after the flush below.
        for (i = 0; i < 2; i++) {
            if (back.shortPool.counts[i] > 0) {
                figureLayout.setAffineTrans(back.shortPool.affineTrans[i]);
                gs3.renderPrimitives(back.shortPool.textures[i], 0, 0, figureLayout, effect,
                        back.shortPool.ids[i], back.shortPool.counts[i], back.shortPool.vertexIndices[i], back.shortPool.faceIndices[i]
                        , back.shortPool.uvIndices[i], null);
            }
        }
        // Cleared once the first 3D batches are issued, which lets a waiting swapBuffers continue
        // from this point on.
        ready = false;
        // Small images and stackB rectangles go before the flush, so they sit below shortPool
        // layer 2 and the sprite batches.
        for (i = 0; i < back.smallImageCache.size; i++) {
            GraphicsUtil.drawRegion(g, back.smallImageCache.images[i],
                    back.smallImageCache.params[i].x, back.smallImageCache.params[i].y,
                    back.smallImageCache.params[i].width, back.smallImageCache.params[i].height,
                    0, back.smallImageCache.ids[i],
                    back.smallImageCache.stamps[i], Graphics.TOP
                            | Graphics.LEFT);
        }
        for (i = 0; i < back.stackB.size; i++) {
            g.setColor(back.stackB.ids[i]);
            g
                    .fillRect(
                            back.stackB.params[i].x, back.stackB.params[i].y,
                            back.stackB.params[i].width, back.stackB.params[i].height);
        }
        // Each flush draws what has been queued so far before the next group, so later groups
        // appear over earlier ones.
        gs3.flush();
        // ↑文字列・イメージ描画直前に呼び出すこと。
        // 内部的にグラフィックスのフォーマットを切り替えるので
        // 既に登録されているものは先に描画する必要あり

        if (back.shortPool.counts[2] > 0) {
            // shortPool layer 2 is drawn alone between two flushes, over the small images and
            // stackB rectangles.
            figureLayout.setAffineTrans(back.shortPool.affineTrans[2]);
            gs3.renderPrimitives(back.shortPool.textures[2], 0, 0, figureLayout, effect, back.shortPool.ids[2],
                    back.shortPool.counts[2], back.shortPool.vertexIndices[2], back.shortPool.faceIndices[2], back.shortPool.uvIndices[2],
                    null);
        }
        gs3.flush();
        // altPool layers 0 and 1 render with spriteLayout and pass null faces, with faceIndices as
        // the last argument.
        for (i = 0; i < 2; i++) {
            if (back.altPool.counts[i] > 0) {
                figureLayout.setAffineTrans(back.altPool.affineTrans[i]);
                gs3.renderPrimitives(back.altPool.textures[i], 0, 0, spriteLayout, effect,
                        back.altPool.ids[i], back.altPool.counts[i], back.altPool.vertexIndices[i], null, back.altPool.uvIndices[i],
                        back.altPool.faceIndices[i]);
            }
        }
        gs3.flush();
        // Large images, stackA rectangles and text come after the sprite flush, so they cover all
        // earlier 3D output.
        for (i = 0; i < back.imageCache.size; i++) {
            GraphicsUtil.drawRegion(g, back.imageCache.images[i],
                    back.imageCache.params[i].x, back.imageCache.params[i].y,
                    back.imageCache.params[i].width, back.imageCache.params[i].height,
                    0, back.imageCache.ids[i],
                    back.imageCache.stamps[i], Graphics.TOP
                            | Graphics.LEFT);
        }
        for (i = 0; i < back.stackA.size; i++) {
            g.setColor(back.stackA.ids[i]);
            g
                    .fillRect(
                            back.stackA.params[i].x, back.stackA.params[i].y,
                            back.stackA.params[i].width, back.stackA.params[i].height);
        }
        // Text goes after both rectangle stacks, so it stays visible over stackA fills.
        for (i = 0; i < back.lookup.size; i++) {
            g.setColor(back.lookup.colors[i]);
            g.drawString(back.lookup.texts[i], back.lookup.xs[i], back.lookup.ys[i],
                    Graphics.TOP | Graphics.LEFT);
        }
        // altPool layer 2 is the last thing issued, with no flush after it here.
        if (back.altPool.counts[2] > 0) {
            figureLayout.setAffineTrans(back.altPool.affineTrans[2]);
            gs3.renderPrimitives(back.altPool.textures[2], 0, 0, spriteLayout, effect, back.altPool.ids[2],
                    back.altPool.counts[2], back.altPool.vertexIndices[2], null, back.altPool.uvIndices[2], back.altPool.faceIndices[2]);
        }
    }

}
