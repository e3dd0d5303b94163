package app.core;

/**
 * Allows view properties to be changed.
 */
public interface ViewConfigurator {
    void setBgColor(int bgColor);

    void setSpinnerContent(GridDataSource rows, int minVal, int maxVal, int curVal);
}
