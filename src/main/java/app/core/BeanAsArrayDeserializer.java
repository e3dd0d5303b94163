/*
 * Deserializes a bean whose JSON form is an array, assigning element N to the Nth entry of a
 * positional FieldAccessor array. The super copy constructor reuses the state of a wrapped
 * BeanDeserializerBase, and that same object is kept as delegate. Variants from
 * withIgnorableProperties or unwrappingDeserializer therefore wrap the delegate's variant again
 * with the same positional array. Reading takes one of three routes: default construction with
 * direct assignment, a route with injection and view filtering, or a property-based creator that
 * buffers values. Non-array input always ends in a ConvertException, and caught throwables are
 * rethrown unchanged through sneakyThrow.
 */
package app.core;

import java.util.HashSet;

public final class BeanAsArrayDeserializer extends BeanDeserializerBase {
    /**
     * Position i here matches element i of the JSON array, and a null entry means that element is
     * read past and ignored. The length is the largest number of elements accepted unless unknown
     * values are ignored.
     */
    private FieldAccessor[] properties;
    /**
     * The wrapped deserializer, used for resolveDelegate and as the source when variants are
     * rebuilt, so each variant keeps the array form.
     */
    private BeanDeserializerBase delegate;

    @Override
    public final BeanDeserializerBase asArrayDeserializer() {
        // Already the array form, so no new wrapper is needed.
        return this;
    }

    @Override
    public final JsonDeserializer2<Object> resolveDelegate(DeserializerProvider provider) {
        return this.delegate.resolveDelegate(provider);
    }

    public BeanAsArrayDeserializer(BeanDeserializerBase src, FieldAccessor[] properties) {
        super(src);
        this.delegate = src;
        this.properties = properties;
    }

    @Override
    public final BeanDeserializerBase withIgnorableProperties(HashSet ignorableProps) {
        // The delegate produces the changed deserializer, and the result is wrapped again with the
        // same positional properties so the array handling survives the change.
        return new BeanAsArrayDeserializer(this.delegate.withIgnorableProperties(ignorableProps), this.properties);
    }

    @Override
    public final Object deserialize(JsonParser jp, DeserializationContext ctxt) {
        try {
            // A parser not positioned on START_ARRAY is rejected at once, because
            // deserializeFromNonArray always throws.
            if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                return deserializeFromNonArray(jp, ctxt);
            }
            // Non-vanilla beans go through the route that adds injection, view filtering and
            // non-default creators; the loop below does none of these.
            if (!this.vanillaProcessing) {
                return deserializeFromObjectUsingNonDefault(jp, ctxt);
            }
            Object bean = this.valueInstantiator.createUsingDefault(ctxt);
            int i = 0;
            FieldAccessor[] props = this.properties;
            int propCount = props.length;
            // Each pass consumes one element: nextToken moves onto its first token, then
            // deserializeAndSet or skipChildren consumes it. With two properties, [1,2] fills both
            // and stops at END_ARRAY, while [1,2,3] reaches i == 2 on the third element and takes
            // the unknown-value branch.
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                if (i != propCount) {
                    FieldAccessor prop = props[i];
                    if (prop != null) {
                        try {
                            prop.deserializeAndSet(jp, ctxt, bean);
                        } catch (Exception e) {
                            String id = prop.property.name;
                            // The bean and property name go into the path detail, so the error
                            // points at the element being read.
                            throw ConvertException.wrapWithPath(unwrapException(e, ctxt), new ConvertException.Detail(bean, id));
                        }
                    } else {
                        // skipChildren steps over a whole nested object or array; for a scalar
                        // element the current token is already the full value.
                        jp.skipChildren();
                    }
                    i++;
                } else if (this.ignoreAllUnknown) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        jp.skipChildren();
                    }
                    return bean;
                } else {
                    // Otherwise a surplus element is an error; the location comes from the
                    // context's parser and is null when there is none.
                    String message = new StringBuilder("Unexpected JSON values; expected at most ").append(propCount).append(" properties (in JSON Array)").toString();
                    JsonParser jsonParser = ctxt.parser;
                    throw new ConvertException(message, jsonParser == null ? null : jsonParser.getCurrentLocation());
                }
            }
            return bean;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fills an existing bean from the array's elements without checking for START_ARRAY, so the
     * caller must have the parser on that token. Injectable values are set before any element, so
     * an element for the same property is written after them.
     */
    @Override
    public final Object deserialize(JsonParser jp, DeserializationContext ctxt, Object bean) {
        try {
            if (this.injectables != null) {
                injectValues(ctxt, bean);
            }
            int i = 0;
            FieldAccessor[] props = this.properties;
            int propCount = props.length;
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                if (i != propCount) {
                    FieldAccessor prop = props[i];
                    if (prop != null) {
                        try {
                            prop.deserializeAndSet(jp, ctxt, bean);
                        } catch (Exception e) {
                            String id = prop.property.name;
                            throw ConvertException.wrapWithPath(unwrapException(e, ctxt), new ConvertException.Detail(bean, id));
                        }
                    } else {
                        jp.skipChildren();
                    }
                    i++;
                } else if (this.ignoreAllUnknown) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        jp.skipChildren();
                    }
                    // break leaves the loop with the parser on END_ARRAY and returns the bean
                    // below, matching the early return in the other deserialize.
                    break;
                } else {
                    String message = new StringBuilder("Unexpected JSON values; expected at most ").append(propCount).append(" properties (in JSON Array)").toString();
                    JsonParser jsonParser = ctxt.parser;
                    throw new ConvertException(message, jsonParser == null ? null : jsonParser.getCurrentLocation());
                }
            }
            return bean;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Typed input has no array handling here: this always goes to deserializeFromNonArray and so
     * always throws.
     */
    @Override
    public final Object deserializeWithType(JsonParser jp, DeserializationContext ctxt) {
        return deserializeFromNonArray(jp, ctxt);
    }

    @Override
    public final BeanDeserializerBase unwrappingDeserializer(NameTransformer unwrapper) {
        return new BeanAsArrayDeserializer(this.delegate.unwrappingDeserializer(unwrapper), this.properties);
    }

    /**
     * Handles non-vanilla beans in one of three ways. When nonStandardCreation is off, the bean is
     * default-constructed. Otherwise a delegate deserializer reads the whole value for
     * createUsingDelegate, or, failing that, the property-based creator is used through
     * deserializeFromObject.
     */
    private Object deserializeFromObjectUsingNonDefault(JsonParser jp, DeserializationContext ctxt) {
        try {
            if (!this.nonStandardCreation) {
                Object bean = this.valueInstantiator.createUsingDefault(ctxt);
                if (this.injectables != null) {
                    injectValues(ctxt, bean);
                }
                // A null activeView turns filtering off, so every non-null property is read when
                // view processing isn't needed.
                Class<?> activeView = this.needViewProcessing ? ctxt.activeView : null;
                FieldAccessor[] props = this.properties;
                int i = 0;
                int propCount = props.length;
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    if (i != propCount) {
                        FieldAccessor prop = props[i];
                        // i advances before the visibility test, so a property hidden by the
                        // active view still uses up its position and its element is skipped. This
                        // keeps later elements aligned: with properties [a,b] and a hidden, [x,y]
                        // skips x and reads y into b.
                        i++;
                        if (prop != null && (activeView == null || prop.viewMatcher == null || prop.viewMatcher.isVisibleIn(activeView))) {
                            try {
                                prop.deserializeAndSet(jp, ctxt, bean);
                            } catch (Exception e) {
                                wrapAndThrow(e, bean, prop.property.name, ctxt);
                            }
                        } else {
                            jp.skipChildren();
                        }
                    } else if (this.ignoreAllUnknown) {
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            jp.skipChildren();
                        }
                        return bean;
                    } else {
                        String message = new StringBuilder("Unexpected JSON values; expected at most ").append(propCount).append(" properties (in JSON Array)").toString();
                        JsonParser jsonParser = ctxt.parser;
                        throw new ConvertException(message, jsonParser != null ? jsonParser.getCurrentLocation() : null);
                    }
                }
                return bean;
            } else if (this.delegateDeserializer != null) {
                // The delegate deserializer reads the current value and the instantiator builds
                // the bean from it; the positional properties are not used on this route.
                return this.valueInstantiator.createUsingDelegate(ctxt, this.delegateDeserializer.deserialize(jp, ctxt));
            } else {
                // Without a property-based creator nothing can build the bean; the message differs
                // for abstract types and for types with no usable constructor.
                if (this.propertyBasedCreator == null) {
                    String message;
                    if (this.beanType.isAbstract()) {
                        message = new StringBuilder("Can not instantiate abstract type ").append(this.beanType).append(" (need to add/enable type information?)").toString();
                        throw new ConvertException(message, jp != null ? jp.getCurrentLocation() : null);
                    }
                    message = new StringBuilder("No suitable constructor found for type ").append(this.beanType).append(": can not instantiate from JSON object (need to add/enable type information?)").toString();
                    throw new ConvertException(message, jp != null ? jp.getCurrentLocation() : null);
                }
                return deserializeFromObject(jp, ctxt);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Property-based route: positional elements are matched by name to creator parameters and
     * stored in a ResultSlot. Other elements are buffered until the bean exists and then assigned
     * directly.
     */
    @Override
    public final Object deserializeFromObject(JsonParser jp, DeserializationContext ctxt) {
        try {
            String id;
            ValueInstantiator creator = this.propertyBasedCreator;
            ResultSlot buffer = creator.startBuilding(jp, ctxt, this.objectIdReader);
            FieldAccessor[] props = this.properties;
            int iProp = 0;
            int len = props.length;
            Object bean = null;
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                // Elements past the end of properties get a null prop and are skipped rather than
                // rejected, unlike in the other loops.
                FieldAccessor prop = iProp < len ? props[iProp] : null;
                iProp++;
                if (prop == null) {
                    jp.skipChildren();
                } else if (bean != null) {
                    try {
                        prop.deserializeAndSet(jp, ctxt, bean);
                    } catch (Exception e) {
                        id = prop.property.name;
                        throw ConvertException.wrapWithPath(unwrapException(e, ctxt), new ConvertException.Detail(bean, id));
                    }
                } else {
                    id = prop.property.name;
                    // The property's name finds the matching creator parameter, and its value goes
                    // into the slot at that parameter's creator index.
                    FieldAccessor creatorProp = creator.propertyLookup.get(id);
                    if (creatorProp != null) {
                        Object value = creatorProp.deserialize(jp, ctxt);
                        int index = creatorProp.getCreatorIndex();
                        buffer.values[index] = value;
                        // slotCount counts parameters still missing, and the bean is built as soon
                        // as it reaches zero. With three creator parameters, the third one read
                        // triggers the build, and any remaining elements take the
                        // direct-assignment branch.
                        if (--buffer.slotCount <= 0) {
                            try {
                                bean = creator.build(ctxt, buffer);
                            } catch (Exception e) {
                                throw ConvertException.wrapWithPath(unwrapException(e, ctxt), new ConvertException.Detail(this.beanType.getRawClass(), id));
                            }
                            // The built object must be exactly the nominal raw class; an instance
                            // of a subclass is rejected.
                            if (bean.getClass() != this.beanType.getRawClass()) {
                                String message = new StringBuilder("Can not support implicit polymorphic deserialization for POJOs-as-Arrays style: nominal type ").append(this.beanType.getRawClass().getName()).append(", actual type ").append(bean.getClass().getName()).toString();
                                JsonParser jsonParser = ctxt.parser;
                                throw new ConvertException(message, jsonParser == null ? null : jsonParser.getCurrentLocation());
                            }
                        }
                    } else if (!buffer.tryResolve(id)) {
                        // Elements that are not creator parameters, and that tryResolve does not
                        // take, are read now and linked onto buffer.target together with their
                        // property.
                        Object value = prop.deserialize(jp, ctxt);
                        buffer.target = new BufferedValue.FieldAssignment(buffer.target, value, prop);
                    }
                }
            }
            // If some creator parameters never appeared, the bean is built here from whatever the
            // buffer holds.
            if (bean == null) {
                try {
                    bean = creator.build(ctxt, buffer);
                } catch (Exception e) {
                    // wrapInstantiationProblem reports the failure; the null return is reached
                    // only if it returns without throwing.
                    wrapInstantiationProblem(e, ctxt);
                    return null;
                }
            }
            return bean;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private Object deserializeFromNonArray(JsonParser jp, DeserializationContext ctxt) {
        try {
            // The message names the bean class and the token found in place of an array.
            String message = new StringBuilder("Can not deserialize a POJO (of type ").append(this.beanType.getRawClass().getName()).append(") from non-Array representation (token: ").append(jp.getCurrentToken()).append("): type/property designed to be serialized as JSON Array").toString();
            JsonParser jsonParser = ctxt.parser;
            throw new ConvertException(message, jsonParser == null ? null : jsonParser.getCurrentLocation());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Passes checked exceptions from the parser on unchanged, without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased T is unchecked, so the throwable leaves as-is. The
        // RuntimeException return type lets callers write throw sneakyThrow(t), so the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}
