/*
 * Supplies ChartStyle with the display density, the marker and icon bitmaps, and the label
 * typefaces used for map drawing. Density comes from the context's display metrics, or is 1.0 when
 * there is no context, and setScale can replace it later.
 */
package app.core;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.valrinia.pro.R;

public final class MapResourceProvider extends ChartStyle {

    private final android.content.Context appContext;
    private float density;

    public MapResourceProvider(android.content.Context context, ImageSourceFactory imageSourceFactory, FormatSettings2 formatSettings2, ValueFormatter valueFormatter) {
        super(imageSourceFactory, formatSettings2, valueFormatter);

        this.appContext = context;
        this.density = context == null ? 1.0f : context.getResources().getDisplayMetrics().density;
    }

    @Override
    public final float getDensity() {
        return this.density;
    }

    @Override
    public final void setScale(float density) {
        this.density = density;
    }

    /**
     * Maps a type code to a drawable and decodes a new bitmap on every call. Codes without an
     * entry give null. The decode goes through appContext, so a non-null context is needed for the
     * known codes.
     */
    @Override
    public final PixelBuffer getPainter(int type) {
        int resId;
        switch (type) {
            case 201:
                resId = R.drawable.maps_finish_marker;
                break;
            case 202:
                resId = R.drawable.maps_start_marker;
                break;
            case 203:
                resId = R.drawable.maps_split_marker;
                break;
            case 204:
                resId = R.drawable.maps_disabled_marker;
                break;
            case 205:
                resId = R.drawable.position_marker;
                break;
            case 301:
                resId = R.drawable.ic_more_vert_white_18dp_normal;
                break;
            case 302:
                resId = R.drawable.ic_arrow_drop_down_white_24dp_normal;
                break;
            default:
                resId = 0;
                break;
        }
        if (resId != 0) {
            return new BitmapWrapper(BitmapFactory.decodeResource(appContext.getResources(), resId));
        }
        return null;
    }

    /**
     * Types 1, 2, 3, 10, 102 and 202 get bold sans-serif and every other type gets normal weight;
     * Typeface style 1 is BOLD and 0 is NORMAL. A new handle is built on each call.
     */
    @Override // app.core.ChartStyle
    public final BoldStyled getLabelStyle(int type) {
        boolean bold;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 10:
            case 102:
            case 202:
                bold = true;
                break;
            default:
                bold = false;
                break;
        }
        return new TypefaceFontHandle(Typeface.create("sans-serif", bold ? 1 : 0), bold);
    }
}
