/*
 * Wraps a java.util.UUID so that wrappers compare and hash by the UUID value, which lets equal
 * UUIDs act as equal keys in maps and sets.
 */
package app.core;

import java.util.UUID;

public final class UuidWrapper extends Uuid {
    public UUID uuid;

    public UuidWrapper(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public final boolean equals(Object obj) {
        // Only another UuidWrapper can be equal; the identity test skips the UUID comparison.
        return obj != null && (obj instanceof UuidWrapper) && (obj == this || ((UuidWrapper) obj).uuid.equals(uuid));
    }

    @Override
    public final int hashCode() {
        return uuid.hashCode();
    }

}
