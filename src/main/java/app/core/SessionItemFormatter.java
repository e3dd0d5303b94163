package app.core;

/**
 * Wraps one ImportManager.Item for display. Kind 1 reads data, kind 2 reads source, and other kinds give a
 * null title.
 */
public final class SessionItemFormatter {
	ImportManager owner;
	public final ImportManager.Item item;
	final ItemListener listener;

	public SessionItemFormatter(ImportManager owner, ImportManager.Item item, ItemListener listener) {
		this.owner = owner;
		this.item = item;
		this.listener = listener;
	}

	public final String getTitle() {
		String text = null;

		switch (item.kind) {
			case 1:
				text = item.data.getTitle();
				break;
			case 2:
				text = item.source.getName();
				break;
		}
		return text;
	}

	public final String getWarningText() {
		final boolean succeeded = item.status.finished;
		final Exception error = item.status.failure;
		String warningText = null;

		// A warning appears only on success with no failure. A cached kind-1 item gets error text
		// instead.
		if (succeeded && !(item.cached && item.kind == 1) && error == null)
			warningText = owner.context.getResourceProvider().getString(10, 3303, "");

		return warningText;
	}

	public final String getErrorText() {
		final Exception error = item.status.failure;
		String errorText = null;

		if (item.cached && item.kind == 1)
			errorText = owner.context.getResourceProvider().getString(10, 3304, "");
		else if (error != null) {
			final ResourceProvider resources = owner.context.getResourceProvider();
			final String errorMessage = error.getMessage();
			// The failure message is formatted into the resource string. A null message is
			// formatted as "null".
			errorText = String.format(resources.getString(10, 3305, ""), errorMessage);
		}
		return errorText;
	}

	public interface ItemListener {
		void refresh();
	}
}
