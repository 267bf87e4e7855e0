/*
 * A fixed-size grid of booleans stored in one row-major array, which callers read, set and toggle
 * by column and row.
 */
package unnamed;

/** A grid of dark (true) and light modules or pixels; x is the column, y the row. */
public final class BitMatrix {
    private final int width;
    private final int height;
    private final boolean[] bits;

    public BitMatrix(int width, int height) {
        this.width = width;
        this.height = height;
        this.bits = new boolean[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean get(int x, int y) {
        // The cell at column x and row y sits at index y * width + x, so each row occupies width
        // consecutive entries.
        return bits[y * width + x];
    }

    public void set(int x, int y) {
        bits[y * width + x] = true;
    }

    public void flip(int x, int y) {
        bits[y * width + x] = !bits[y * width + x];
    }
}
