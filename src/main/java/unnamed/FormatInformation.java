/*
 * Recovers the 5-bit format value by brute force: each of the 32 values is expanded to its 15-bit
 * code, and the value whose code is nearest to either copy wins.
 */
package unnamed;

/** The 5 data bits of a QR code's format information: error correction level and data mask. */
public final class FormatInformation {
    public final int data;

    private FormatInformation(int data) {
        this.data = data;
    }

    /** The format whose masked 15-bit code is nearest to one of the two copies read, if at most 3 bits differ; else null. */
    public static FormatInformation decode(int bits1, int bits2) {
        int best = -1;
        // Starting at 4 accepts only distances of 3 or less; the strict < keeps the lowest data
        // value on ties.
        int bestDistance = 4;
        for (int data = 0; data < 32; data++) {
            int code = Version.withCheckBits(data, 10, 0x537) ^ 0x5412;
            int distance = Math.min(Integer.bitCount(code ^ bits1), Integer.bitCount(code ^ bits2));
            if (distance < bestDistance) {
                best = data;
                bestDistance = distance;
            }
        }
        return best < 0 ? null : new FormatInformation(best);
    }

    public int getDataMask() {
        // Takes the low three bits, e.g. data 13 (01101) gives mask 5.
        return data & 7;
    }
}
