package app.core;

/**
 * Extension of {@link CommonCallbacksStub} that ignores level changes
 */
public class IndexedBase extends CommonCallbacksStub {

	@Override
	public void setLevel(int level) {
		/* Extensions may redefine this method */
	}
}
