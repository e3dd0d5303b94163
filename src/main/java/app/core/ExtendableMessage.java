package app.core;

/**
 * Message base that keeps the raw bytes of unknown fields and writes
 * them back out when serialized.
 */
public abstract class ExtendableMessage<M extends ExtendableMessage<M>>
                                           extends ProtoMessage {

    protected SortedIntArrayMap unknownFields;

    @Override
    protected int computeSize() {
        int size = 0;
        if (unknownFields != null) {
            for (int i = 0; i < unknownFields.size(); i++) {
                size += unknownFields.valueAt(i).getSerializedSize();
            }
        }
        return size;
    }

    /**
     * Skips the field with the given tag and stores its raw bytes
     * under its field number. Returns false when the input does not
     * skip the field.
     */
    protected final boolean parseUnknownField(ProtoInput input,
                                              int tag) {
        // The tag is already consumed, so the copied bytes hold only what skipField reads; the tag
        // travels separately in RawField.
        int startPos = input.getPosition();
        if (!input.skipField(tag)) {
            return false;
        }
        // Dropping the low three wire-type bits gives the field number, e.g. tag 26 becomes field
        // 3; the unsigned shift keeps it non-negative.
        int fieldNumber = tag >>> 3;

        int endPos = input.getPosition();
        byte[] bytes = input.copyBytes(startPos, endPos - startPos);
        RawField unknownField =
            new RawField(tag, bytes);

        LazyField lazyField = null;
        if (unknownFields == null) {
            unknownFields = new SortedIntArrayMap();
        } else {
            // Repeats of one field number merge into a single LazyField entry.
            lazyField = unknownFields.get(fieldNumber);
        }
        if (lazyField == null) {
            lazyField = new LazyField();
            unknownFields.put(fieldNumber, lazyField);
        }
        lazyField.mergeField(unknownField);
        return true;
    }

    @Override
    public final ProtoMessage cloneMessage()
                                  throws CloneNotSupportedException {
        return (ExtendableMessage) clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ExtendableMessage clone =
            (ExtendableMessage) super.cloneMessage();
        ProtoUtils.cloneFields(this, clone);
        return clone;
    }

    @Override
    public void serializeTo(ProtoOutput output)
                                 throws ProtoException {
        if (unknownFields != null) {
            for (int i = 0; i < unknownFields.size(); i++) {
                unknownFields.valueAt(i).writeTo(output);
            }
        }
    }
}
