package app.core;

/**
 * Points are read by index; getItemCount() gives how many there are.
 */
public interface ScreenControl {
	 int getItemCount();
	 Bounds getPointAt(int index);
	 void setRange(float center, float zoom, float scale); 
}
