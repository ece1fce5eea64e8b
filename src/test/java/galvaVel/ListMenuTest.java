/*
 * Tests ListMenu's scrolling and item drawing through the draw queue of a renderer. For each
 * frame, scrollAfterDrawing builds a fresh Renderer3D with the same view numbers as Renderer3DTest
 * and sets the two menu layer textures. It then calls drawItems and returns the resulting
 * scrollOffset. queued() follows reflection field names from the renderer's m_drawer.front queue,
 * so the tests can check the texts, colors and image ids that were drawn.
 */
package galvaVel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.battle.Context;
import app.render.ImageCell;
import app.render.Renderer3D;

public class ListMenuTest {
    Context ctx = new Context();

    int scrollAfterDrawing(ListMenu list, int highlight) {
        ctx.view.renderer = new Renderer3D(); // a fresh queue for each frame
        ctx.view.renderer.setupView(null, 240, 260, 512, 28671, 10);
        ctx.view.renderer.drawTextureFlipped(0, null, 83894432, 40); // the menu layers, as MenuController sets them
        ctx.view.renderer.drawTextureFlipped(1, null, 83894464, 8);
        list.drawItems(highlight);
        return list.scrollOffset;
    }

    @Test public void scrollKeepsHighlightOffTheEdges() {
        ListMenu list = new ListMenu(ctx);
        // Four visible rows and ten items, so the offset can range from 0 to 6.
        list.setup(new ImageCell(0, 0), 4, 2, 100);
        for (int i = 0; i < 10; i++) list.addItem("m" + i);
        assertEquals(4, list.visibleRows);
        assertEquals(0, scrollAfterDrawing(list, 2));
        // Offset 3 shows rows 3 to 6, which puts highlight 5 one row above the bottom edge.
        assertEquals(3, scrollAfterDrawing(list, 5));
        assertEquals(6, scrollAfterDrawing(list, 9)); // clamped to the last full page
        // Going back up, offset 2 shows rows 2 to 5, which keeps highlight 3 one row below the
        // top.
        assertEquals(2, scrollAfterDrawing(list, 3));
        assertEquals(0, scrollAfterDrawing(list, 0));
        ListMenu shortList = new ListMenu(ctx);
        shortList.setup(new ImageCell(0, 0), 4, 2, 100);
        for (int i = 0; i < 4; i++) shortList.addItem("m" + i);
        // A list no longer than the visible rows never scrolls.
        assertEquals(0, scrollAfterDrawing(shortList, 3));
    }

    /** Reads a dotted path of package-private fields of the renderer's queue. */
    Object queued(String path) throws Exception {
        Object o = ctx.view.renderer;
        for (String name : ("m_drawer.front." + path).split("\\.")) {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            o = f.get(o);
        }
        return o;
    }

    @Test public void disabledItemKeepsItsGreyWhenScrolled() throws Exception {
        ListMenu list = new ListMenu(ctx);
        list.setup(new ImageCell(0, 0), 4, 2, 100);
        for (int i = 0; i < 10; i++) list.addItem("m" + i);
        // Flag 0 on item 5 is the disabled state that the test expects to be drawn grey.
        list.setFlag(5, (byte) 0);
        assertEquals(3, scrollAfterDrawing(list, 5));
        list.drawItemsAt(5, new ImageCell(0, 0));
        String[] texts = (String[]) queued("lookup.texts");
        int[] colors = (int[]) queued("lookup.colors");
        // Two draws of four rows each leave eight texts in the lookup.
        assertEquals(8, queued("lookup.size"));
        // The text is the failure message. Every "m5" entry must be grey, and every other entry
        // must not be.
        for (int i = 0; i < 8; i++) assertEquals(texts[i], texts[i].equals("m5"), colors[i] == Renderer3D.packRgb(128, 128, 128));
    }

    @Test public void spriteRowAdvancesPastTheSpacer() throws Exception {
        // Only the fresh renderer setup is needed here, and the empty list draws no sprites.
        scrollAfterDrawing(new ListMenu(ctx), 0);
        // The middle value 23 queues no image but moves the next one along, so only two images are
        // queued. The second id, which holds its x, is expected at 10 + 15 + 6.
        new MenuPanel(ctx).drawSprites(10, 0, new int[] {1, 23, 2}, 3, null);
        assertEquals(2, queued("imageCache.size"));
        assertEquals(10 + 15 + 6, ((int[]) queued("imageCache.ids"))[1]);
    }
}
