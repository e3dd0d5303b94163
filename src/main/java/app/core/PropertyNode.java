/*
 * Node with a parent link, key-based value access and a way to match other nodes.
 */
package app.core;

public interface PropertyNode {
    PropertyNode getParent();

    Object getValue(Comparable.ApiKey key);

    boolean matches(PropertyNode other);

    void setValue(Comparable.ApiKey key, Object value);
}
