package app.core;

/**
 * Gestiona y almacena en caché las etiquetas (labels) para la gráfica.
 * Las imágenes se guardan en un LruCache limitado por su tamaño en bytes.
 */
public class LabelRenderer {

    private static final String TAG = LabelRenderer.class.getSimpleName();

    /**
     * Evicted images are recycled here, so a PixelBuffer returned by getLabel must not be kept
     * after later inserts, because an insert can evict it.
     */
    public final class LabelCache extends LruCache {

        public LabelCache(int size) {
            super(size);
        }

        @Override
        public final void onEntryRemoved(Object key, Object value) {
            // Liberar memoria de la imagen cuando se elimina del caché.
            ((PixelBuffer) value).recycle();
        }

        @Override
        public final int sizeOf(Object value) {
            final PixelBuffer image = (PixelBuffer) value;
            // Calcular el tamaño en bytes de la imagen para el caché.
            if (!image.isValid()) {
                // Invalid images count as zero bytes, so they never push other entries out of the
                // cache.
                return 0;
            }
            // Aproximación simple: 4 bytes por píxel (ARGB).
            return Math.round(image.getHeight() * image.getWidth() * 4.0f);
        }
    }

    private static String keyOf(String text, int size, int color) {
        // The three values are joined with ':', so ("12", 5, 7) gives the key "12:5:7".
        return text + ":" + size + ":" + color;
    }

    private final CanvasPaint textPaint;
    private final CanvasPaint fillPaint;
    private final ChartStyle host;
    private final float density;
    public final LabelCache cache;

    /**
     * Constructor.
     *
     * @param host Contexto de la clase padre.
     * @param count Número máximo de etiquetas en el acumulador (estimación para el tamaño del caché).
     * @param density Densidad de píxeles del dispositivo.
     */
    public LabelRenderer(ChartStyle host, int count, float density) {
        this.host = host;
        this.density = density;

        this.textPaint = this.host.factory.createLoader();
        Integer tc = this.host.colors.get(701);
        this.textPaint.setColor(tc != null ? tc : 0);
        this.textPaint.reset();
        this.textPaint.setTextSize(15 * density); // 15sp

        this.fillPaint = this.host.factory.createLoader();
        this.fillPaint.setStyle(CanvasPaint.PaintStyle.FILL);
        this.fillPaint.reset();

        // Se asume un promedio de 50x24dp por etiqueta, multiplicado por el número máximo de etiquetas.
        // Inicializar el caché.
        int size = Math.round(50f * density * 24f * density)
                * count << 2;

        // Shift binds looser than multiply, so the sum is (round(...) * count) << 2, i.e. 4 bytes
        // per pixel as in sizeOf. At density 2 with count 10: 100 * 48 = 4800, * 10 = 48000, << 2
        // = 192000 bytes.
        this.cache = new LabelCache(size);
    }

    /**
     * Genera o recupera del caché la imagen de una etiqueta.
     *
     * @param item Marcador; si no tiene texto se usa la imagen del host para su markerId.
     * @return El PixelBuffer de la etiqueta.
     */
    public final PixelBuffer getLabel(MarkerItem item) {
        PixelBuffer image;

        // Only labelled items are drawn and cached here. Unlabelled items use the host's image for
        // markerId, which this cache never holds or recycles.
        if (item.label != null) {
            image = getOrCreate(item.label, item.size, item.alpha);
        } else {
            image = host.getPainter(item.markerId);
        }

        return image;
    }

    /**
     * A cache miss draws a new image and inserts it. The insert may evict and recycle older
     * labels.
     */
    private PixelBuffer getOrCreate(String text, int color, int alpha) {
        String key = keyOf(text,color,alpha);
        PixelBuffer image = (PixelBuffer) cache.get(key);
        if (image == null) {
            image = createLabel(text, color, alpha);
            cache.put(key, image);
        }

        return image;
    }

    /**
     * The image is the text width plus 2 * hpadding wide, and the text height plus 2 * vpadding
     * plus stemSize tall. At density 2, 40px of text gives a width of 56.
     */
    private PixelBuffer createLabel(String text, int color, int alpha) {
        Bounds bounds = new Bounds();
        float hpadding = 4 * density;
        float vpadding = 3 * density;
        float stemSize = 12 * density;

        // Configurar pinceles para el dibujo.
        fillPaint.setColor(color);
        // fillPaint is shared by all labels, so its color and alpha are set again on every call.
        fillPaint.setAlpha(alpha);
        CanvasPaint.TextMetrics metrics = textPaint.getFontMetrics();

        // Calcular las dimensiones de la etiqueta.
        bounds.right = textPaint.measureText(text);
        bounds.bottom = (metrics.descent - metrics.ascent);
        bounds.right += hpadding * 2;
        bounds.bottom += vpadding * 2;

        // Crear la etiqueta con forma de "pin" (rectángulo + punta triangular).
        PixelBuffer image = host.factory.createSized(bounds.right - bounds.left, bounds.bottom - bounds.top + stemSize);
        DrawTarget canvas = host.factory.wrap(image);

        // Construir el camino (path) de la forma.
        PathBuilder path = host.factory.createPath();
        path.moveTo(bounds.left, bounds.top);
        path.lineTo(bounds.left, bounds.bottom);
        // The stem is a triangle centred on the box, stemSize wide at its base and reaching
        // stemSize below the box.
        path.lineTo((bounds.left + bounds.right) * 0.5f - stemSize / 2, bounds.bottom);
        path.lineTo((bounds.left + bounds.right) * 0.5f, bounds.bottom + stemSize);
        path.lineTo((bounds.left + bounds.right) * 0.5f + stemSize / 2, bounds.bottom);
        path.lineTo(bounds.right, bounds.bottom);
        path.lineTo(bounds.right, bounds.top);
        path.close();

        // Dibujar la etiqueta.
        canvas.drawPath(path, fillPaint);
        // vpadding - metrics.ascent: el origen del dibujo de texto es la línea base.

        canvas.drawText(text, hpadding, vpadding - metrics.ascent, textPaint);

        return image;
    }

}
