// Stand-in for the grid helper that the source's own string decoder in ClusterPresenter calls
// (rows and columns of a letter square). The source hides its strings and the helper is not in
// it; by the owner's rule no decoder is written, so this places nothing: every character is in
// cell 0. ClusterPresenter's decoder, whose encoded text is lost, answers "" before it gets here.
package app.core;

public final class GridCipher {
    private GridCipher() {
    }

    public static int rowOf(char c, char size) {
        return 0;
    }

    public static int columnOf(char c, char size) {
        return 0;
    }

    public static int next(int index, char size) {
        return 0;
    }

    public static int cellIndex(int row, int column, char size) {
        return 0;
    }
}
