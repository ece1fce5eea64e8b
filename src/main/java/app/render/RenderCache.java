/*
 * Bundles one figure store, three PartSet objects built with 32, 3 and 3, image caches of 32 and 4
 * slots, a TextLayer and two 16-entry ParamStacks.
 */
package app.render;

public final class RenderCache
{
    FigureCache figureStore   = new FigureCache();
    PartSet     pool32        = new PartSet(32);
    PartSet     shortPool     = new PartSet(3);
    PartSet     altPool       = new PartSet(3);
    ImageCache  imageCache    = new ImageCache(32);
    ImageCache  smallImageCache = new ImageCache(4);
    TextLayer   lookup         = new TextLayer();
    ParamStack  stackA        = new ParamStack();
    ParamStack  stackB        = new ParamStack();
}
