package app.core;

/**
 * Hash codes of fields that may be null, for the hashCode methods that combine several fields.
 */
public final class Hasher {
    private Hasher() {
    }

    /**
     * The object's hash code, 0 for null.
     */
    public static int hash(Object value) {
        return value == null ? 0 : value.hashCode();
    }

    /**
     * Folds one more field into a running hash: 31 * hash + the field's hash.
     */
    public static int combine(int hash, Object value) {
        return 31 * hash + hash(value);
    }
}
