/*
 * Produces pan-and-zoom crop animations. computeCrop returns a start rectangle and an end
 * rectangle inside a source, both with the target's aspect ratio, together with a duration and an
 * interpolator. randomRect draws each rectangle. computeCrop keeps the last result and the last
 * source, so consecutive calls can chain and each animation can start where the previous one
 * ended.
 */
package app.core;

import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

public final class RandomCropper implements Cropper {
    private RectF lastSource;
    private FileUtils2.CropSpec cachedResult;
    /**
     * Seeded from the clock, so instances created at different times produce different sequences
     * of crops.
     */
    private final Random random = new Random(System.currentTimeMillis());
    /**
     * Passed unchanged into every CropSpec, and nothing in this class modifies it.
     */
    private long duration = 10000L;
    private Interpolator interpolator;

    private RandomCropper(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public RandomCropper() {
        this(new AccelerateDecelerateInterpolator());
    }

    @Override
    public final FileUtils2.CropSpec computeCrop(RectF source, RectF target) {
        // The previous end is the new start only if one exists, the source is unchanged and it has
        // the target's aspect; otherwise a new start is drawn.
        int reuse = 1;
        int sourceChanged;
        RectF prev;
        if ((cachedResult == null ? 1 : 0) == 0) {
            prev = cachedResult.endRect;
            sourceChanged = !source.equals(lastSource) ? 1 : 0;
            if (RectCompat.isSameAspect(prev, target)) {
                reuse = 0;
            }
        } else {
            reuse = 0;
            sourceChanged = 0;
            prev = null;
        }
        RectF start = prev == null || sourceChanged != 0 || reuse != 0 ? randomRect(source, target) : prev;
        RectF end = randomRect(source, target);
        // The result and the source are stored before returning, so the next call compares against
        // this call's end rectangle and source.
        cachedResult = new FileUtils2.CropSpec(start, end, duration, interpolator);
        lastSource = source;
        return cachedResult;
    }

    // Picks a random crop of the target's aspect ratio, scaled to 75-100% of the largest fit
    private RectF randomRect(RectF source, RectF target) {
        RectF fit;
        // If the source is relatively wider than the target, the fit uses the full source height;
        // otherwise it uses the full source width. For example, a 200x100 source and a 100x100
        // target give a 100x100 fit.
        if (source.width() / source.height() > target.width() / target.height()) {
            float ratio = source.height() / target.height();
            float fitWidth = target.width() * ratio;
            float fitHeight = source.height();
            fit = new RectF(0.0F, 0.0F, fitWidth, fitHeight);
        } else {
            float width = source.width();
            float ratio = source.width() / target.width();
            float fitHeight = target.height() * ratio;
            fit = new RectF(0.0F, 0.0F, width, fitHeight);
        }
        float nextFloat = random.nextFloat();
        // scale is 100, so nextFloat is rounded to two decimals before it is mapped into 0.75 to
        // 1.0. For example, nextFloat 0.4567 becomes 0.46, which gives a factor of 0.865.
        float scale = (float) Math.pow(10.0, 2.0);
        float factor = Math.round(nextFloat * scale) / scale * 0.25F + 0.75F;
        float w = fit.width() * factor;
        float h = factor * fit.height();
        // The leftover space is truncated to int. nextInt needs a positive bound, so when there is
        // no leftover space the crop is pinned to 0.
        int maxX = (int) (source.width() - w);
        int maxY = (int) (source.height() - h);
        int x;
        if (maxX > 0) {
            x = random.nextInt(maxX);
        } else {
            x = 0;
        }
        int y;
        if (maxY > 0) {
            y = random.nextInt(maxY);
        } else {
            y = 0;
        }
        return new RectF(x, y, x + w, y + h);
    }
}
