/*
 * Two callbacks that report a result through a JSON generator and serializer provider; the failure
 * callback also receives a type serializer.
 */
package app.core;

public interface ResultCallbacks {
    void onSuccess(JsonGenerator jsonGenerator, SerializerProvider serializerProvider);

    void onFailure(JsonGenerator jsonGenerator, SerializerProvider serializerProvider, TypeSerializer typeSerializer);
}
