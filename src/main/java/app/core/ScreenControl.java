package app.core;

/**
 * Points are read by index; size() gives how many there are.
 */
public interface ScreenControl {
	 int size();
	 Bounds getPointAt(int index);
	 void setRange(float center, float zoom, float scale); 
}
