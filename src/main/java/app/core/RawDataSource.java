/*
 * Read-only access to a value's bytes, length, readiness and Uuid.
 */
package app.core;

public interface RawDataSource {

    byte[] getValue();

    boolean isReady();

    int getLength();

    Uuid getUuid();
}
