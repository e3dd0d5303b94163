/*
 * Callback interface that hands a DeserializationContext to its single method.
 */
package app.core;

import com.fasterxml.jackson.databind.DeserializationContext;

// Receives a DeserializationContext.
public interface Callback {
    void onResult(DeserializationContext result);
}
