package app.core;

/**
 * A stage producing an output value, with descriptors for its input and output */
public interface Stage<IN, OUT> {
	OUT apply();
	TypeDescriptor getInputDescriptor();
	TypeDescriptor getOutputDescriptor();

	/**
	 * Declares nothing, so subclasses implement all three methods.
	 */
	abstract class BaseStage implements Stage<Object, Object> {
	}
}
