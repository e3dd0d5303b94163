/*
 * Lookup contract for identifiable items: by id, the root, and a child list.
 */
package app.core;

import java.util.List;

public interface FileHierarchy {
    Identifiable findById(String id);

    Identifiable getRoot();

    List<Identifiable> getChildren();
}
