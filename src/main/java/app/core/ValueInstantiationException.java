/*
 * Conversion error that records the input value and the class being instantiated when the failure
 * happened. The second constructor also passes ErrorDetails to ConvertException.
 */
package app.core;

public final class ValueInstantiationException extends ConvertException {
    private Object _value;
    private Class<?> _valueClass;

    public ValueInstantiationException(String message, Object valueParam, Class<?> clsBeingInstantiated) {
        super(message);
        this._value = valueParam;
        this._valueClass = clsBeingInstantiated;
    }

    public ValueInstantiationException(String message, ErrorDetails details, Object valueParam, Class<?> clsBeingInstantiated) {
        super(message, details);
        this._value = valueParam;
        this._valueClass = clsBeingInstantiated;
    }
}
