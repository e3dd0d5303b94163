/*
 * Writes a type id around JSON objects for one bean property. The id goes either as a raw value
 * just before the object or as a named string field inside it, depending on what the generator
 * allows. Both factory methods return this adapter for the same property, and otherwise build a
 * new one that keeps the field name.
 */
package app.core;

public final class NullableStringAdapter extends NullableFieldAdapter {

    private String fieldName;

    @Override
    public final TypeAdapter forProperty(BeanProperty prop) {
        return (_property == prop) ? this : new NullableStringAdapter(_serializationContext, prop, fieldName);
    }

    @Override
    public final NullableFieldAdapter forNullableProperty(BeanProperty prop) {
        return (_property == prop) ? this : new NullableStringAdapter(_serializationContext, prop, fieldName);
    }

    public NullableStringAdapter(SerializationContext ctxt,  BeanProperty property, String fieldName) {
        super(ctxt, property);
        this.fieldName = fieldName;
    }

    /**
     * The id is the bean's field value. In raw mode it is written before the opening brace,
     * outside the object; otherwise it is the object's first field.
     */
    @Override
    public final void writeTypePrefixForObject(Object bean, JsonGenerator jg) {
        String value = super.getFieldValue(bean);
        if(jg.isRawValueAllowed()) {
            jg.writeRawValue(value);
            jg.writeStartObject();
        } else {
            jg.writeStartObject();
            jg.writeStringField(fieldName, value);
        }
    }

    @Override
    public final void writeTypeSuffixForObject(Object bean, JsonGenerator jg) {
        jg.writeEndObject();
    }
    
    /**
     * Uses the same two layouts as the bean case, but with the caller's type id in place of a bean
     * field.
     */
    @Override
    public final void writeCustomTypePrefixForObject(JsonGenerator jg, String typeId) {
        if(jg.isRawValueAllowed()) {
            jg.writeRawValue(typeId);
            jg.writeStartObject();
        } else {
            jg.writeStartObject();
            jg.writeStringField(fieldName, typeId);
        }
    }
   
    @Override
    public final void writeCustomTypeSuffixForObject(Object bean, JsonGenerator jg, String typeId) {
        jg.writeEndObject();
    }
}
