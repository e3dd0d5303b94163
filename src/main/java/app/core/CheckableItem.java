/*
 * Abstract list entry whose checked state subclasses store and update.
 */
package app.core;

public abstract class CheckableItem extends BaseItem2 {
	public abstract boolean isChecked();

	public abstract void setChecked(boolean value);
}
