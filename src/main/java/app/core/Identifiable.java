package app.core;

/**
 * A choice that a camera offers for one of its settings, known by an id and shown by its name.
 */
public interface Identifiable {
    String getId();

    String getDisplayName();
}
