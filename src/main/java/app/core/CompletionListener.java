/*
 * A one-method callback, onComplete, with no arguments and no result.
 */
package app.core;

public interface CompletionListener {
   void onComplete();
}
