/*
 * Base for serializable shape descriptions that expose a style and a color array.
 */
package app.core;

import java.io.Serializable;

public abstract class ShapeData implements Serializable {
    public abstract ShapeStyle getStyle();

    public abstract int[] getColorArray();
}
