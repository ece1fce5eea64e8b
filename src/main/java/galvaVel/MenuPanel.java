/*
 * Draws menu screens through the context's view renderer. drawRegion maps a source rectangle of a
 * tile image onto a screen box; drawFrame, drawWindow and drawErrorDialog build panels from it.
 * drawText, drawLines and drawMessageBox place strings, and drawSprites lays out a row of glyphs
 * from a fixed table. applyTransform poses the attached scene's car model by writing its motion
 * position, rotation and scale and then handing it the camera. The scratch fields r and v are
 * overwritten by these calls rather than allocated per call, and canConnect separately probes
 * whether a browser connection can be opened.
 */
package galvaVel;

import com.j_phone.io.BrowserConnection;
import com.jblend.graphics.j3d.Vector3D;

import app.battle.Context;
import app.render.Rect;
import app.render.Renderer3D;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * Menu drawing helpers built on canvas.view.renderer. The scene must be attached before
 * applyTransform is called.
 */
class MenuPanel {
    /**
     * Set to null by the constructor and filled only by attachScene.
     */
    BattleView scene;
    ScreenText renderer;
    int cursor;
    long startTime;
    long endTime;
    int[] keyStates;
    int state;
    int pageIndex;
    int itemCount;
    Context canvas;
    /**
     * Scratch vector that applyTransform zeroes and passes to the camera on each call.
     */
    Vector3D v;
    /**
     * Scratch rectangle that drawWindow and drawSprites overwrite before each drawRegion or image
     * draw.
     */
    Rect r;

    MenuPanel(Context param1) {
        this.scene = null;
        this.renderer = new ScreenText();
        this.keyStates = new int[20];
        this.canvas = null;
        this.v = new Vector3D();
        this.r = new Rect();

        // Every draw method dereferences canvas.view.renderer, so the context passed in must not
        // be null.
        this.canvas = param1;
    }

    boolean attachScene(BattleView param1, int param2) {
        // Keeps the scene whose camera and car applyTransform later drives; the result is always
        // true.
        this.scene = param1;

        return true;
    }

    int getPhase() {
        return 0;
    }

    void update() {
    }

    // Coordinates are relative to the screen centre, shifted up by 8 pixels.
    final void drawRegion(int param1, int param2, int param3, int param4, int param5, Rect param6, int param7) {
        // i is half the renderer width minus param2, so larger param2 moves left: with width 240
        // and param2 100, i is 20.
        int i = -(param2 - this.canvas.view.renderer.getWidth() / 2);
        int j = -(param3 - this.canvas.view.renderer.getHeight() / 2);
        // With height 320 and param3 50, j is 110 before this step and 102 after it.
        j -= 8;
        // (i, j) is the centre of the destination, so half the size is subtracted to get its
        // corner; the source is passed as left, top, right and bottom edges.
        this.canvas.view.renderer.drawSpan(param1, i - param4 / 2, j - param5 / 2, param4, param5, param6.x, param6.y, param6.x + param6.width, param6.y + param6.height);
    }

    // Alignment: 0 left, 1 centred, 2 right, assuming 10 pixels per character.
    final void drawText(int param1, int param2, String param3, int param4, int param5) {
        int i = param3.length();
        int j = 0;

        // The offset moves the start left by the estimated width: a 5-character string is 50 wide,
        // so centring gives -25 and right alignment -50. Any other alignment value leaves the
        // offset at 0.
        switch (param5) {
            case 0:
                j = 0;
                break;
            case 1:
                j = -(10 * i) >> 1;
                break;
            case 2:
                j = -(10 * i);
                break;
        }

        this.canvas.view.renderer.drawText(param1 + j, param2, param3, param4);
    }

    /**
     * Builds a bordered box from 8x8 source tiles: the stretched fill and four edges are drawn
     * first, then the four corners at fixed size.
     */
    final void drawFrame(int param1, Rect param2) {
        Rect localRect = null;
        Rect localRect1 = new Rect();
        Rect localRect2 = new Rect();
        Rect localRect3 = new Rect();
        Rect localRect4 = new Rect();
        Rect localRect5 = new Rect();
        Rect localRect6 = new Rect();
        Rect localRect7 = new Rect();
        Rect localRect8 = new Rect();
        Rect localRect9 = new Rect();
        // Tiles 1 to 4 are used as corners, 5 and 6 as the top and bottom edges, 7 and 8 as the
        // left and right edges, and 9 as the fill.
        localRect1.x = 48;localRect1.y = 32;localRect1.width = 8;localRect1.height = 8;
        localRect2.x = 72;localRect2.y = 32;localRect2.width = 8;localRect2.height = 8;
        localRect3.x = 48;localRect3.y = 40;localRect3.width = 8;localRect3.height = 8;
        localRect4.x = 72;localRect4.y = 40;localRect4.width = 8;localRect4.height = 8;
        localRect5.x = 50;localRect5.y = 32;localRect5.width = 8;localRect5.height = 8;
        localRect6.x = 50;localRect6.y = 40;localRect6.width = 8;localRect6.height = 8;
        localRect7.x = 48;localRect7.y = 36;localRect7.width = 8;localRect7.height = 8;
        localRect8.x = 72;localRect8.y = 36;localRect8.width = 8;localRect8.height = 8;
        localRect9.x = 70;localRect9.y = 36;localRect9.width = 8;localRect9.height = 8;
        localRect = param2;

        // The fill covers the box less an 8-pixel border on every side, so a 100x60 box gives an
        // 84x44 fill.
        drawRegion(param1, localRect.x + localRect1.width, localRect.y + localRect1.height, localRect.width - (localRect1.width << 1), localRect.height - (localRect1.height << 1), localRect9, 0);

        drawRegion(param1, localRect.x + localRect1.width, localRect.y, localRect.width - (localRect1.width << 1), localRect5.height, localRect5, 0);

        drawRegion(param1, localRect.x + localRect3.width, localRect.y + localRect.height - localRect3.height, localRect.width - (localRect3.width << 1), localRect6.height, localRect6, 0);

        drawRegion(param1, localRect.x, localRect.y + localRect1.height, localRect7.width, localRect.height - (localRect1.height << 1), localRect7, 0);

        drawRegion(param1, localRect.x + localRect.width - localRect8.width, localRect.y + localRect2.height, localRect8.width, localRect.height - (localRect2.height << 1), localRect8, 0);

        // Corners come last, so they are drawn over anything the edge spans left at the box's
        // ends.
        drawRegion(param1, localRect.x, localRect.y, localRect1.width, localRect1.height, localRect1, 0);

        drawRegion(param1, localRect.x + localRect.width - localRect2.width, localRect.y, localRect2.width, localRect2.height, localRect2, 0);

        drawRegion(param1, localRect.x, localRect.y + localRect.height - localRect3.height, localRect3.width, localRect3.height, localRect3, 0);

        drawRegion(param1, localRect.x + localRect.width - localRect4.width, localRect.y + localRect.height - localRect4.height, localRect4.width, localRect4.height, localRect4, 0);
    }

    final void drawSprites(int param1, int param2, int[] param3, int param4, Image param5) {
        int i = 0;
        // Sprite table: x, y, width and height for each sprite index.
        int[] arrayOfInt = new int[96];

        // Sprites 0 to 6 are 15x12 cells along y 0 at x steps of 15; entries not set here stay 0.
        arrayOfInt[2] = 15;
        arrayOfInt[3] = 12;
        arrayOfInt[4] = 15;

        arrayOfInt[6] = 15;
        arrayOfInt[7] = 12;
        arrayOfInt[8] = 30;

        arrayOfInt[10] = 15;
        arrayOfInt[11] = 12;
        arrayOfInt[12] = 45;

        arrayOfInt[14] = 15;
        arrayOfInt[15] = 12;
        arrayOfInt[16] = 60;

        arrayOfInt[18] = 15;
        arrayOfInt[19] = 12;
        arrayOfInt[20] = 75;

        arrayOfInt[22] = 15;
        arrayOfInt[23] = 12;
        arrayOfInt[24] = 90;

        arrayOfInt[26] = 15;
        arrayOfInt[27] = 12;
        arrayOfInt[28] = 90;
        arrayOfInt[29] = 12;
        // Sprite 7 is only 4 wide, so it advances the pen by 4 rather than 15.
        arrayOfInt[30] = 4;
        arrayOfInt[31] = 12;

        // Sprites 8 to 13 repeat the 15x12 cells along y 12, and sprites 14 to 19 along y 24.
        arrayOfInt[33] = 12;
        arrayOfInt[34] = 15;
        arrayOfInt[35] = 12;
        arrayOfInt[36] = 15;
        arrayOfInt[37] = 12;
        arrayOfInt[38] = 15;
        arrayOfInt[39] = 12;
        arrayOfInt[40] = 30;
        arrayOfInt[41] = 12;
        arrayOfInt[42] = 15;
        arrayOfInt[43] = 12;
        arrayOfInt[44] = 45;
        arrayOfInt[45] = 12;
        arrayOfInt[46] = 15;
        arrayOfInt[47] = 12;
        arrayOfInt[48] = 60;
        arrayOfInt[49] = 12;
        arrayOfInt[50] = 15;
        arrayOfInt[51] = 12;
        arrayOfInt[52] = 75;
        arrayOfInt[53] = 12;
        arrayOfInt[54] = 15;
        arrayOfInt[55] = 12;

        arrayOfInt[57] = 24;
        arrayOfInt[58] = 15;
        arrayOfInt[59] = 12;
        arrayOfInt[60] = 15;
        arrayOfInt[61] = 24;
        arrayOfInt[62] = 15;
        arrayOfInt[63] = 12;
        arrayOfInt[64] = 30;
        arrayOfInt[65] = 24;
        arrayOfInt[66] = 15;
        arrayOfInt[67] = 12;
        arrayOfInt[68] = 45;
        arrayOfInt[69] = 24;
        arrayOfInt[70] = 15;
        arrayOfInt[71] = 12;
        arrayOfInt[72] = 60;
        arrayOfInt[73] = 24;
        arrayOfInt[74] = 15;
        arrayOfInt[75] = 12;
        arrayOfInt[76] = 75;
        arrayOfInt[77] = 24;
        arrayOfInt[78] = 15;
        arrayOfInt[79] = 12;

        // Sprites 20 to 22 are 8 high and 27, 36 and 45 wide.
        arrayOfInt[80] = 108;arrayOfInt[81] = 10;arrayOfInt[82] = 27;arrayOfInt[83] = 8;
        arrayOfInt[84] = 99;arrayOfInt[85] = 19;arrayOfInt[86] = 36;arrayOfInt[87] = 8;
        arrayOfInt[88] = 90;arrayOfInt[89] = 28;arrayOfInt[90] = 45;arrayOfInt[91] = 8;

        arrayOfInt[94] = 6;

        int[] arrayOfInt2 = arrayOfInt;

        // Indices {1, 2} at x 10 draw at 10 and 25.
        for (int j = 0; j < param4; j++) {
            // Index 23 is a 6-wide space: it is not drawn but still advances.
            if (23 != param3[j]) {
                // Each index must be 0 to 23, because index 24 reads entry 96+ and throws
                // ArrayIndexOutOfBoundsException. Likewise param4 must not exceed param3's length.
                this.r.x = arrayOfInt2[(param3[j] * 4)];
                this.r.y = arrayOfInt2[(param3[j] * 4 + 1)];
                this.r.width = arrayOfInt2[(param3[j] * 4 + 2)];
                this.r.height = arrayOfInt2[(param3[j] * 4 + 3)];

                // Every sprite shares the same y; only the pen offset i moves along x.
                this.canvas.view.renderer.drawImageMirrored(param1 + i, param2, param5, this.r);
            }
            i += arrayOfInt2[(param3[j] * 4 + 2)];
        }
    }

    /**
     * Resets the camera, then copies position, rotation and a uniform scale into the car's motion
     * before handing the camera to the car.
     */
    final void applyTransform(Vector3D param1, Vector3D param2, int param3, Vector3D param4) {
        // The one zero vector is passed for all three camera arguments, so it is cleared on each
        // call.
        this.v.x = 0;this.v.y = 0;this.v.z = 0;
        this.scene.camera.update(null, this.v, this.v, this.v);

        this.scene.car.motion.position.x = param1.x;
        this.scene.car.motion.position.y = param1.y;
        this.scene.car.motion.position.z = param1.z;
        // Angles arrive in degrees and are converted by Renderer3D.degreesToAngle before being
        // stored.
        this.scene.car.motion.target.x = Renderer3D.degreesToAngle(param2.x);
        this.scene.car.motion.target.y = Renderer3D.degreesToAngle(param2.y);
        this.scene.car.motion.target.z = Renderer3D.degreesToAngle(param2.z);
        // One scale value is written to all three axes, so the model is never stretched unevenly.
        this.scene.car.motion.scale.x = param3;
        this.scene.car.motion.scale.y = param3;
        this.scene.car.motion.scale.z = param3;

        this.scene.car.handleEvent(this.scene.camera);
    }

    /**
     * Draws a 240-wide strip from the tile column at x 112: an 8-high top row, then a 52-high body
     * 8 pixels below it.
     */
    final void drawWindow(int param1, int param2) {
        this.r.x = 112;this.r.y = 32;this.r.width = 8;this.r.height = 8;
        drawRegion(0, param1, param2, 240, 8, this.r, 0);
        // r is overwritten only after the first drawRegion has already read it.
        this.r.x = 112;this.r.y = 40;this.r.width = 8;this.r.height = 8;
        drawRegion(0, param1, param2 + 8, 240, 52, this.r, 0);
    }

    final void drawMessageBox(int param1, int param2, String[] param3, int param4) {
        drawWindow(param1, param2);

        // Text starts 6 pixels right of and 12 below the window origin, in white.
        drawLines(param1 + 6, param2 + 12, param3, param4, Renderer3D.packRgb(255, 255, 255));
    }

    final void drawLines(int param1, int param2, String[] param3, int param4, int param5) {
        // Lines sit 15 pixels apart, so three lines from y 12 start at 12, 27 and 42. All are left
        // aligned.
        for (int i = 0; i < param4; i++) {
            drawText(param1, param2 + 15 * i, param3[i], param5, 0);
        }
    }

    // Returns whether a browser connection can be opened and connected.
    static boolean canConnect() {
        boolean bool = true;

        BrowserConnection localBrowserConnection = null;
        try {
            // An open or connect failure, or a ClassCastException from the cast, lands in the
            // catch and yields false.
            if ((localBrowserConnection = (BrowserConnection)Connector.open("url://menu.example/")) == null) {
                bool = false;
            } else
                localBrowserConnection.connect();
        } catch (Exception localException1) {
            bool = false;
        } finally {
            // Close runs on every path, and a close failure turns the result false even if
            // connecting worked.
            try {
                if (localBrowserConnection != null) localBrowserConnection.close();
            } catch (Exception localException5) {
                bool = false;
            }
        }

        return bool;
    }

    /**
     * Draws a frame and then four fixed white message lines inside it.
     */
    final void drawErrorDialog(Rect param1) {
        drawFrame(0, param1);

        // Lines start 5 pixels of padding plus the 8-pixel frame border down, then step 13: tops
        // at y+13, y+26, y+39 and y+52.
        drawText(param1.x + 5, param1.y + 5 + 8 + 0, "通信できません", Renderer3D.packRgb(255, 255, 255), 0);

        drawText(param1.x + 5, param1.y + 5 + 8 + 13, "セキュリティ設定", Renderer3D.packRgb(255, 255, 255), 0);

        drawText(param1.x + 5, param1.y + 5 + 8 + 26, "電波状態などを", Renderer3D.packRgb(255, 255, 255), 0);

        drawText(param1.x + 5, param1.y + 5 + 8 + 39, "確認してください", Renderer3D.packRgb(255, 255, 255), 0);
    }
}
