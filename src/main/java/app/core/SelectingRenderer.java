/*
 * Delegates to one of two DrawerModels, chosen on each setColor call: the first when value ≤
 * threshold, otherwise the second. The query methods then forward to whichever model was chosen
 * last. Until setColor runs, they return null, 0, -1 and false.
 */
package app.core;

public final class SelectingRenderer implements DrawerModel
{
    private DrawerModel first;
    private DrawerModel second;
    private DrawerModel active;

    public SelectingRenderer() {}
    public SelectingRenderer(DrawerModel drawerModel, DrawerModel drawerModel2) {
        this.first = drawerModel;
        this.second = drawerModel2;
    }

    @Override
    public final void setColor(float value, float threshold, float radius) {
        // The choice persists, so queries between setColor calls all use the same model.
        this.active = (value <= threshold) ? this.first : this.second;
        this.active.setColor(value, threshold, radius);
    }

    @Override
    public final Bounds getItemDrawer(int n) {
        return (this.active != null) ? this.active.getItemDrawer(n) : null;
    }

    @Override
    public final int getItemCount() {
        return (this.active != null) ? this.active.getItemCount() : 0;
    }

    @Override
    public final int getItemId(int n) {
        return (this.active != null) ? this.active.getItemId(n) : -1;
    }

    @Override
    public final boolean hasItem(int n) {
        return this.active != null && this.active.hasItem(n);
    }
}
