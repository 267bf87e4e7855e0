/*
 * Checks version numbers and recovers a version from its 18 read bits by comparing them with each
 * candidate's check-bit encoding. It also marks which modules the function patterns reserve.
 * getTotalCodewords counts what buildFunctionPattern leaves free, so both depend on the same
 * layout.
 */
package unnamed;

/** A QR code version, 1 to 40: its size and which modules its function patterns take. */
public final class Version {
    // Row/column centres of the alignment patterns for versions 1 to 40 (QR standard, Annex E).
    private static final int[][] ALIGNMENT_CENTERS = {
        {}, {6, 18}, {6, 22}, {6, 26}, {6, 30}, {6, 34},
        {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50}, {6, 30, 54}, {6, 32, 58}, {6, 34, 62},
        {6, 26, 46, 66}, {6, 26, 48, 70}, {6, 26, 50, 74}, {6, 30, 54, 78}, {6, 30, 56, 82},
        {6, 30, 58, 86}, {6, 34, 62, 90},
        {6, 28, 50, 72, 94}, {6, 26, 50, 74, 98}, {6, 30, 54, 78, 102}, {6, 28, 54, 80, 106},
        {6, 32, 58, 84, 110}, {6, 30, 58, 86, 114}, {6, 34, 62, 90, 118},
        {6, 26, 50, 74, 98, 122}, {6, 30, 54, 78, 102, 126}, {6, 26, 52, 78, 104, 130},
        {6, 30, 56, 82, 108, 134}, {6, 34, 60, 86, 112, 138}, {6, 30, 58, 86, 114, 142},
        {6, 34, 62, 90, 118, 146},
        {6, 30, 54, 78, 102, 126, 150}, {6, 24, 50, 76, 102, 128, 154}, {6, 28, 54, 80, 106, 132, 158},
        {6, 32, 58, 84, 110, 136, 162}, {6, 26, 54, 82, 110, 138, 166}, {6, 30, 58, 86, 114, 142, 170}};

    public final int number;

    private Version(int number) {
        this.number = number;
    }

    /**
     * The only range check; the table lookup in buildFunctionPattern relies on the number being 1
     * to 40.
     */
    public static Version forNumber(int number) {
        if (number < 1 || number > 40) {
            throw new IllegalArgumentException("QR version " + number);
        }
        return new Version(number);
    }

    /** The version (7 to 40) whose 18-bit version information differs from versionBits in at most 3 bits, or null. */
    public static Version decode(int versionBits) {
        for (int n = 7; n <= 40; n++) {
            // Returns the first match counting up from 7.
            if (Integer.bitCount(versionBits ^ withCheckBits(n, 12, 0x1F25)) <= 3) {
                return new Version(n);
            }
        }
        return null;
    }

    // data followed by the remainder of data * x^checkBits divided by the generator polynomial over GF(2)
    static int withCheckBits(int data, int checkBits, int generator) {
        // Long division over GF(2): each set bit at or above checkBits is cleared by XOR with the
        // generator shifted under it, which leaves a remainder below checkBits. For 7 with 12
        // check bits: 0x7000 XOR 0x7C94 at bit 14 leaves 0xC94, so the result is 0x7C94.
        int rest = data << checkBits;
        for (int bit = 31 - Integer.numberOfLeadingZeros(rest); bit >= checkBits; bit--) {
            if ((rest >> bit & 1) != 0) {
                rest ^= generator << (bit - checkBits);
            }
        }
        return data << checkBits | rest;
    }

    public int getDimension() {
        // Side length in modules: 21 for version 1, growing by 4 per version to 177 for version
        // 40.
        return 17 + 4 * number;
    }

    /** The modules that hold no data: finder patterns with separators and format information, alignment and timing patterns, version information. */
    public BitMatrix buildFunctionPattern() {
        int dimension = getDimension();
        BitMatrix matrix = new BitMatrix(dimension, dimension);
        // The top-left region is 9 by 9 and the other two are 8 by 9 or 9 by 8: the 7-module
        // finder, its 1-module separator and the format-information row or column.
        fill(matrix, 0, 0, 9, 9);
        fill(matrix, dimension - 8, 0, 8, 9);
        fill(matrix, 0, dimension - 8, 9, 8);
        int[] centers = ALIGNMENT_CENTERS[number - 1];
        // Centres pair up in every combination. From version 2 on, three pairs fall inside finder
        // regions that are already set and are skipped. This runs before the timing lines are
        // filled, because centres on row or column 6 lie on those lines and would otherwise be
        // skipped as well.
        for (int x : centers) {
            for (int y : centers) {
                // none where a finder pattern already is
                if (!matrix.get(x, y)) {
                    fill(matrix, x - 2, y - 2, 5, 5);
                }
            }
        }
        // Timing column and row 6 between the finder regions, dimension - 17 modules long: 4 for
        // version 1.
        fill(matrix, 6, 9, 1, dimension - 17);
        fill(matrix, 9, 6, dimension - 17, 1);
        if (number >= 7) {
            // The two version-information blocks, 3 by 6 and 6 by 3, beside the top-right and
            // bottom-left finders.
            fill(matrix, dimension - 11, 0, 3, 6);
            fill(matrix, 0, dimension - 11, 6, 3);
        }
        return matrix;
    }

    private static void fill(BitMatrix matrix, int left, int top, int width, int height) {
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                matrix.set(x, y);
            }
        }
    }

    /** Whole bytes that fit in the modules left for data; the remainder bits hold none. */
    public int getTotalCodewords() {
        BitMatrix functionPattern = buildFunctionPattern();
        int free = 0;
        for (int y = 0; y < functionPattern.getHeight(); y++) {
            for (int x = 0; x < functionPattern.getWidth(); x++) {
                if (!functionPattern.get(x, y)) {
                    free++;
                }
            }
        }
        // Version 1: 441 modules, of which 233 are reserved (225 in finder regions, 8 for timing),
        // leave 208 free, so 26.
        return free / 8;
    }
}
