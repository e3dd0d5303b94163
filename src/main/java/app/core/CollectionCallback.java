/*
 * Fixes ServiceBase's type parameter to a collection of T.
 */
package app.core;

import java.util.Collection;

public interface CollectionCallback<T> extends ServiceBase<Collection<T>> {
}
