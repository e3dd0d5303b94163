/*
 * Writes a bean property's type id as a named string field after the value's closing brace or
 * bracket, or directly after a scalar, while the prefixes only open the container. forProperty
 * returns this adapter for the same property and otherwise creates one with the same field name.
 */
package app.core;

public final class StringFieldAdapter extends FieldAdapter {

    private String fieldName;

    @Override
    public final TypeAdapter forProperty(BeanProperty prop) {
        return (_property == prop) ? this : new StringFieldAdapter(_serializationContext, prop, fieldName);
    }

    public StringFieldAdapter(SerializationContext ctxt,  BeanProperty property, String fieldName) {
        super(ctxt, property);
        this.fieldName = fieldName;
    }
    
    @Override
    public final void writeTypePrefixForObject(final Object bean, final JsonGenerator jg) {
        jg.writeStartObject();
    }

    @Override
    public final void writeTypePrefixForArray(final Object bean, final JsonGenerator jg) {
        jg.writeStartArray();
    }
    
    /**
     * Scalars and plain types get no prefix; a scalar's id is written only in its suffix.
     */
    @Override
    public final void writeTypePrefixForScalar(final Object bean, final JsonGenerator jg) {
        
    }
    
    @Override
    public final void writeTypePrefixForType(Object bean, JsonGenerator jg, Class<?> baseType) { 
        
    }
    
    @Override
    public final void writeTypeSuffixForObject(final Object bean, final JsonGenerator jg) {
        // The value is read before the object is closed and then written as a field after the end
        // brace, so the name-value pair follows the object at the enclosing level.
        final String value = super.getFieldValue(bean);
        jg.writeEndObject();
        jg.writeStringField(fieldName, value);
    }
    
    @Override
    public final void writeTypeSuffixForArray(final Object bean, final JsonGenerator jg) {
        final String value = super.getFieldValue(bean);
        jg.writeEndArray();
        jg.writeStringField(fieldName, value);
    }
    
    @Override
    public final void writeTypeSuffixForScalar(final Object bean, final JsonGenerator jg) {
        final String value = super.getFieldValue(bean);
        jg.writeStringField(fieldName, value);
    }
    
    @Override
    public final void writeCustomTypePrefixForObject(final JsonGenerator jg, final String typeId) {
        jg.writeStartObject();
    }
    
    @Override
    public final void writeCustomTypeSuffixForObject(final Object bean, final JsonGenerator jg, final String typeId) {
        jg.writeEndObject();
        jg.writeStringField(fieldName, typeId);
    }
}
