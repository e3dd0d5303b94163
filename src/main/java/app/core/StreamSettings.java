/*
 * Holds the options of one stream setting. Kind 2 uses the parameter name "resolution", kind 3
 * uses "fps", and other kinds have none. Entries are looked up in byKey by integer key.
 */
package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class StreamSettings implements FileHierarchy {
    public final int kind;
    public final String paramName;
    public final List<VersionedFeature> candidates;
    public List<Identifiable> ranked;
    int selectedKey;
    public final HashMap<Integer, Identifiable> byKey;

    public StreamSettings(int kind) {
        this.kind = kind;
        this.candidates = new ArrayList<>();
        this.ranked = new ArrayList<>();
        this.byKey = new HashMap<>();
        // Integer.MAX_VALUE means nothing is selected, so getRoot returns null unless that key was
        // stored.
        this.selectedKey = Integer.MAX_VALUE;
        switch (this.kind) {
            case 2: {
                this.paramName = "resolution";
                break;
            }
            case 3: {
                this.paramName = "fps";
                break;
            }
            default: {
                this.paramName = null;
                break;
            }
        }
    }

    @Override
    public final List<Identifiable> getChildren() {
        return this.ranked;
    }

    @Override
    public final Identifiable getRoot() {
        return this.byKey.get(this.selectedKey);
    }

    @Override
    public final Identifiable findById(String id) {
        // The id is parsed with Integer.valueOf, so a non-numeric id throws NumberFormatException.
        return this.byKey.get(Integer.valueOf(id));
    }

}
