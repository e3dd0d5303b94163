package app.core;

// check item that renames only the link and keeps the file name
public final class RenameTask$5 extends CheckableItem {
	private RenameTask task;

	public RenameTask$5(RenameTask task) {
		this.task = task;
	}

	/**
	 * Shown only with a file entry and enabled only with a path. Checked means link-only, the
	 * inverse of renameFile.
	 */
	public boolean isVisible() { return task.fileEntry != null; }
	public boolean isEnabled() { return (task.oldPath != null); }
	public boolean isChecked() { return !task.renameFile; }
	public void setChecked(boolean value) { task.renameFile = !value; task.changeListener.notifyChanged(); }
}
