package app.core;

import java.util.List;

/**
 * Helper class that contains information about properties that need to be included in the
 * final deserializer.
 */
public final class PropertyBuilder
{
    private final static PropertyInfo[] NO_PROPERTIES = new PropertyInfo[0];

    /**
     * Configuration settings for this instance.
     */
    public TypeDescriptor config;

    List<PropertyInfo> properties;

    ArgumentMember annotations;

    public FileUtils2.Getter getter;

    public FileUtils2 setter;

    public AnnotatedMember typeId;

    public Object defaultValue;

    /**
     * Extra properties handed on to the built deserializer.
     */
    PropertyInfo[] ignoredProperties;

    /**
     * @param config Configuration settings to use
     */
    public PropertyBuilder(TypeDescriptor config) {
        this.config = config;
    }

    public void setTypeId(AnnotatedMember m)
    {
        // Only one type id is accepted; a second call throws even if it passes the same member.
        if (typeId != null) {
            throw new IllegalArgumentException("Multiple type ids specified with "+typeId+" and "+m);
        }
        typeId = m;
    }

    public ValueSerializer<?> build()
    {
        PropertyInfo[] properties;

        // Any properties to add?
        properties = (this.properties == null || this.properties.isEmpty()) ? null : this.properties.toArray(new PropertyInfo[this.properties.size()]);

        // Nothing to build without properties, setter or getter
        if (properties == null && (setter == null) && (getter == null)) {
            // Callers get null here when there are no properties, no setter and no getter.
            return null;
        }
        // The shared empty array stands in for a null or empty property list when only a setter or
        // getter is present.
        return new BeanDeserializer(config.getTypeFactory(), this,
                properties == null ? NO_PROPERTIES : properties, ignoredProperties);
    }
}
