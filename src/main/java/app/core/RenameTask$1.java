package app.core;

// text input bound to the new file name of the task
public final class RenameTask$1 extends TextField {
	private RenameTask task;

	public RenameTask$1(RenameTask task) {
		this.task = task;
	}

	/**
	 * Each edit writes straight into the task and notifies the change listener.
	 */
	public void setText(String value) {
		task.newFilename = value;
		task.changeListener.notifyChanged();
	}

	public String getText() {
		return task.newFilename;
	}

	@Override
	public TextField.InputType getInputType() { return TextField.InputType.Text; }
}
