/*
 * Applies one of the eight QR data mask conditions to a square BitMatrix by flipping every module
 * the condition covers.
 */
package unnamed;

/** One of the eight QR data mask patterns. */
public final class DataMask {
    public final int index;

    private DataMask(int index) {
        this.index = index;
    }

    public static DataMask forIndex(int index) {
        return new DataMask(index);
    }

    /** Flips every module that the mask covers; a second call undoes the first. */
    public void unmask(BitMatrix bits, int dimension) {
        // flip is given the column j first, then the row i.
        for (int i = 0; i < dimension; i++) {
            for (int j = 0; j < dimension; j++) {
                if (covers(i, j)) {
                    bits.flip(j, i);
                }
            }
        }
    }

    // i is the row, j the column (QR standard, table 10)
    private boolean covers(int i, int j) {
        // Index 7, any larger index and any negative index all fall to the last condition, since
        // forIndex accepts any int.
        switch (index) {
            case 0: return (i + j) % 2 == 0;
            case 1: return i % 2 == 0;
            case 2: return j % 3 == 0;
            case 3: return (i + j) % 3 == 0;
            case 4: return (i / 2 + j / 3) % 2 == 0;
            case 5: return i * j % 2 + i * j % 3 == 0;
            case 6: return (i * j % 2 + i * j % 3) % 2 == 0;
            default: return ((i + j) % 2 + i * j % 3) % 2 == 0;
        }
    }
}
