package app.core;

/**
 * Stand-in for a hidden type: the channel selection that the hidden session state delegate reports
 * to a screen (Task.StateCallback). The source holds no class of this name; the stand-in delegate
 * reports none.
 */
public final class Layers {
    private Layers() {
    }

    public static final class Layer {
    }
}
