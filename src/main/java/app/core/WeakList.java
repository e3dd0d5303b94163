/*
 * Holds values through weak references, so being in the list does not keep a value from garbage
 * collection. Cleared references are dropped on add and remove and skipped on iteration.
 */
package app.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class WeakList<T> {

  public List<WeakReference<T>> refs;

  public WeakList() {
    refs = new ArrayList<>();
  }

  public final void add(T value) {
    if (refs == null)
      refs = new ArrayList<>();

    refs.add(new WeakReference<>(value));
    // Walks backward so a removal does not shift entries that have not been visited yet.
    for (int i = refs.size() - 1; i >= 0; i--) {
      if (refs.get(i).get() == null) {
        refs.remove(i);
      }
    }
  }

  public final void remove(T value) {
    if (refs != null) {
      for (int i = refs.size() - 1; i >= 0; i--) {
        // Removal is by identity, not equals, and drops every matching reference.
        if (refs.get(i).get() == null || refs.get(i).get() == value) {
          refs.remove(i);
        }
      }
    }
  }

  public final void forEachLive(RefConsumer<T> consumer) {
    if (refs != null) {
      // A copy: a consumer may remove itself (or others) while the list is walked.
      for (WeakReference<T> r: new ArrayList<>(refs)) {
        T value = r.get();
        if (value != null)
          consumer.accept(value);
      }
    }
  }

  public interface RefConsumer<T> {
    public void accept(T value);
  }

}
