/*
 * Drawing contract: paint bounds, draw scaled regions, set offsets.
 */
package app.core;

public interface Painter {
    void paint(Bounds drawContext);
    void drawRegion(DrawTarget g2d, double scale, int vX, int vY);
    float scaleFor(double viewDesc);
    void setOffset(int xPos, int yPos);
}
