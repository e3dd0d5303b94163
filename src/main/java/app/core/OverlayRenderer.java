/*
 * Renders visible map layers into one reusable square pixel buffer per tile and reads timestamps
 * from MP4 metadata. The constructor creates the buffer and its draw target; each render call
 * clears and redraws that shared buffer, so callers must use the result before the next render.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class OverlayRenderer {

    public PixelBuffer canvas;
    private DrawTarget renderer;
    private CanvasPaint overlayCache;
    private float scale;
    private int tileSize;

    public OverlayRenderer() {
    }

    /**
     * Takes the first uuid box under moov/udta, decodes its bytes as UTF-8, and returns null on
     * any IOException, including when no such box exists.
     */
    public static String readUdtaMetadata(File videoFile) {
        String comment = null;
        try {
            Mp4File parser = new Mp4File(videoFile);
            List<Mp4File.Box> uuids = parser.root.findAll("moov/udta/uuid");

            Mp4File.Box uuid = uuids.size() > 0 ? uuids.get(0) : null;
            if (uuid == null) {
                throw new IOException("UDTA node not found");
            }

            byte[] bytes = uuid.readBytes(parser);
            String meta = new String(bytes, StandardCharsets.UTF_8);

            comment = meta.replaceAll("", "");
        } catch (IOException e) {
        }
        return comment;
    }

    /**
     * Reads the hex field between the fourth- and third-to-last underscores, e.g. "a_10_b_c_d"
     * gives "10", which is 16 seconds, or 16000 ms plus the fixed offset. Any missing underscore
     * or bad hex returns Long.MAX_VALUE.
     */
    public static long parseTimestamp(File videoFile) {
        long timestamp = Long.MAX_VALUE;
        String meta = readUdtaMetadata(videoFile);
        if (meta == null) {
            return timestamp;
        }

        int p3 = meta.lastIndexOf('_');
        if (p3 <= 0) {
            return timestamp;
        }

        int p2 = meta.lastIndexOf('_', p3 - 1);
        if (p2 <= 0) {
            return timestamp;
        }

        int p1 = meta.lastIndexOf('_', p2 - 1);
        if (p1 <= 0) {
            return timestamp;
        }

        int p0 = meta.lastIndexOf('_', p1 - 1);
        if (p0 <= 0) {
            return timestamp;
        }

        String seconds = meta.substring(p0 + 1, p1);
        try {
            timestamp = Long.parseLong(seconds, 16);
            // The parsed value counts seconds, so it is scaled to milliseconds before the offset
            // is added.
            timestamp = 631065600000L + (timestamp * 1000);
        } catch (NumberFormatException e) {
        }
        return timestamp;
    }

    public OverlayRenderer(ImageSourceFactory factory, int tileSize, float scale) {
        this.tileSize = tileSize;
        this.scale = scale;

        canvas = factory.createSized(this.tileSize, this.tileSize);
        renderer = factory.wrap(canvas);
        overlayCache = null;
    }

    private boolean drawOverlays(List<Layer> overlays, int x, int y, int zoomLevel)
    {
        canvas.clear();

        int size = tileSize;
        MercatorProjection p = new MercatorProjection(size);
        p.tileSize = size;
        // Tile indices become pixel offsets, e.g. x=3 with 256-pixel tiles gives offsetX 768.
        p.offsetX = x * p.tileSize;
        p.offsetY = y * p.tileSize;
        // Tile size over 2π, doubled per zoom level; 256 pixels at zoom 2 gives about 163 pixels
        // per radian.
        p.pixelsPerRadian = p.tileSize / 6.283185307179586 * (1 << zoomLevel);

        boolean found = false;

        for (Layer overlay : overlays)
        {
            if (!overlay.isVisible()) continue;

            // Every visible layer draws even after one succeeds; the result is true if any layer
            // drew.
            found |= overlay.drawLayer(renderer, p, x, y, zoomLevel, scale);
        }

        return found;
    }

    /**
     * Synchronized because every call redraws the one shared canvas; null means nothing was drawn.
     */
    public final synchronized byte[] renderToBytes(List<Layer> overlays, int x, int y, int zoomLevel) {
        return drawOverlays(overlays, x, y, zoomLevel) ? canvas.getLumaPlane() : null;
    }

    public final synchronized PixelBuffer renderToBitmap(List<Layer> overlays, int x, int y, int zoomLevel) {
        return drawOverlays(overlays, x, y, zoomLevel) ? canvas : null;
    }
}
