/*
 * Draws one frame onto a surface. It locks a canvas, clears it to transparent and hands it to the
 * Painter with the frame time and the stored width and height. An exception during drawing skips
 * the frame. The finally block posts the canvas only if the lock succeeded. The surface, width and
 * height fields must be set before draw is called.
 */
package app.core;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

@TargetApi(18)
public final class CanvasRenderer {
    private final Painter drawer;
    int width;
    SurfaceInput surface;
    int height;
    private CanvasDrawer canvasHolder;

    CanvasRenderer(Painter drawer) {
        this.drawer = drawer;
        this.canvasHolder = new CanvasDrawer();
    }

    public final void draw(double time) {
        if (this.drawer != null) {
            Canvas canvas = null;

            try {
                // A null surface throws here. The catch below swallows it, and because canvas
                // stays null the finally block posts nothing.
                canvas = this.surface.surface.lockCanvas(null);
                this.canvasHolder.canvas = canvas;
                this.canvasHolder.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                this.drawer.drawRegion(this.canvasHolder, time,this.width,this.height);
            }
            catch (Exception ex){
                // a failed frame is skipped
            }
            finally {
                SurfaceInput target = this.surface;
                if (canvas != null) {
                    target.surface.unlockCanvasAndPost(canvas);
                    // The surface is flagged only after a frame was actually posted.
                    target.closed = true;
                }
            }
        }
    }
}
