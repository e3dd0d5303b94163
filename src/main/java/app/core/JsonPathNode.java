/*
 * Tracks the current position in a JSON stream as a chain of scopes. Type 1 is an array, type 2 is
 * an object, and any other type is the root. Each node keeps one reusable child in next, so
 * descending to a depth that was visited before resets that node instead of allocating a new one.
 * A node may carry a DuplicateDetector, and each child gets a fresh detector built over the same
 * source. field records names and rejects duplicates, while advance moves the index and returns a
 * status code.
 */
package app.core;

public final class JsonPathNode extends JsonScope {
    private String fieldName;
    public JsonPathNode parent;
    private JsonPathNode next = null;
    private DuplicateDetector state;
    private boolean fieldNamePending;

    public JsonPathNode(int type, JsonPathNode parent, DuplicateDetector state) {
        this.scopeType = type;
        this.parent = parent;
        this.state = state;
        this.index = -1;
    }

    /**
     * Clears the detector's names as well, so a reused child does not report names from the
     * previous object as duplicates.
     */
    private JsonPathNode reset(int type) {
        this.scopeType = type;
        this.index = -1;
        this.fieldName = null;
        this.fieldNamePending = false;
        if (this.state != null) {
            DuplicateDetector detector = this.state;
            detector.firstName = null;
            detector.secondName = null;
            detector.seen = null;
        }

        return this;
    }

    public final JsonPathNode nextElement() {
        JsonPathNode child = this.next;
        if (child == null) {
            // The child gets a detector only when this node has one.
            DuplicateDetector detector = this.state == null ? null : new DuplicateDetector(this.state.source);
            child = this.next = new JsonPathNode(1, this, detector);
        } else {
            child = child.reset(1);
        }

        return child;
    }

    public final JsonPathNode nextField() {
        JsonPathNode child = this.next;
        if (child == null) {
            DuplicateDetector detector = this.state == null ? null : new DuplicateDetector(this.state.source);
            child = this.next = new JsonPathNode(2, this, detector);
        } else {
            child = child.reset(2);
        }

        return child;
    }

    /**
     * Returns 0 if the object has not been advanced yet (index -1) and 1 afterwards. This method
     * does not move the index itself; advance does that for objects.
     */
    public final int field(String name) {
        try {
            this.fieldNamePending = true;
            this.fieldName = name;
            if (this.state != null && this.state.isDuplicate(name)) {
                throw new SourceException("Duplicate field '" + name + "'");
            } else {
                return this.index < 0 ? 0 : 1;
            }
        } catch (Throwable thrown) {
            // The SourceException and anything else thrown pass through unchanged, without being
            // declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The status depends on the scope type. An object always returns 2. An array returns 0 before
     * its first element and 1 after it: index -1 gives 0 and becomes 0, then index 0 gives 1 and
     * becomes 1. The root returns 0 when the index reaches 0 and 3 after that.
     */
    public final int advance() {
        int status = 2;
        if (this.scopeType == 2) {
            this.fieldNamePending = false;
            ++this.index;
        } else if (this.scopeType == 1) {
            status = this.index < 0 ? 0 : 1;

            ++this.index;
        } else {
            ++this.index;
            status = this.index == 0 ? 0 : 3;
        }

        return status;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(64);
        // An object with current field a prints {"a"}, or {?} before any name has been set. An
        // array prints its getCurrentIndex value in brackets.
        if (this.scopeType == 2) {
            builder.append('{');
            if (this.fieldName != null) {
                builder.append('"');
                builder.append(this.fieldName);
                builder.append('"');
            } else {
                builder.append('?');
            }

            builder.append('}');
        } else if (this.scopeType == 1) {
            builder.append('[');
            builder.append(this.getCurrentIndex());
            builder.append(']');
        } else {
            builder.append("/");
        }

        return builder.toString();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is rethrown as is. The
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
