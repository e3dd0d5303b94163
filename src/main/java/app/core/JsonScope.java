/*
 * Holds the kind and position of one nesting level in JSON processing: scopeType 0 is root, 1 is
 * array and 2 is object, and index counts entries within the level. Subclasses set both fields;
 * the methods here only read them.
 */
package app.core;

public abstract class JsonScope {
    protected int index;
    protected int scopeType;

    protected JsonScope() {
    }

    public final boolean isArray() {
        boolean flag = true;
        if (scopeType != 1) {
            flag = false;
        }
        return flag;
    }

    public final boolean isRoot() {
        boolean flag = true;
        if (scopeType != 0) {
            flag = false;
        }
        return flag;
    }

    public final boolean isObject() {
        boolean flag = true;
        if (scopeType != 2) {
            flag = false;
        }
        return flag;
    }

    public final String getTypeName() {
        String name;
        switch (scopeType) {
        case 0:
            name = "ROOT";
            break;
        case 1:
            name = "ARRAY";
            break;
        case 2:
            name = "OBJECT";
            break;
        default:
            name = "?";
            break;
        }
        return name;
    }

    public final int getNextIndex() {
        return index + 1;
    }

    /**
     * A negative index, such as -1 before the first entry, is reported as 0; getNextIndex uses the
     * raw value and also gives 0 there.
     */
    public final int getCurrentIndex() {
        if (index < 0) {
            return 0;
        }
        return index;
    }
}
