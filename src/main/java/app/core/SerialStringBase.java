/*
 * JavaType whose string form is recomputed by the subclass's computeString on every request and
 * written as a single JSON string during serialization.
 */
package app.core;

public abstract class SerialStringBase extends JavaType implements ResultCallbacks {
    private transient volatile String computationDiagnostic;

    protected abstract String computeString();

    protected SerialStringBase(Class<?> cls, int i, Object obj, Object obj2, boolean z) {
        super(cls, i, obj, obj2, z);
    }

    @Override
    public final String getStringValue() {
        String str = this.computationDiagnostic;
        return computeString();
    }

    @Override
    public final <T> T getPrimary() {
        // Unchecked cast of an inherited field; the caller's T is not checked here, so a wrong T
        // fails later where the value is used.
        return (T) this.ɩʼ;
    }

    @Override
    public final <T> T getSecondary() {
        return (T) this.ɪ;
    }

    @Override
    public final void onFailure(JsonGenerator jsonGenerator, SerializerProvider serializerProvider, TypeSerializer typeSerializer) {
        // The string is written between the type serializer's ॱ and ˋ calls, each given this
        // object.
        typeSerializer.ॱ(this, jsonGenerator);
        String str = this.computationDiagnostic;
        jsonGenerator.writeString(computeString());
        typeSerializer.ˋ(this, jsonGenerator);
    }

    @Override
    public final void onSuccess(JsonGenerator jsonGenerator, SerializerProvider serializerProvider) {
        String str = this.computationDiagnostic;
        jsonGenerator.writeString(computeString());
    }
}
