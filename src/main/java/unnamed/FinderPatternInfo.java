/*
 * Unpacks an ordered pattern array into named fields; the array needs at least three elements, and
 * any extra elements are ignored.
 */
package unnamed;

/** The three finder patterns of a QR code, in the order of ResultPoint.orderBestPatterns. */
public final class FinderPatternInfo {
    public final FinderPattern bottomLeft;
    public final FinderPattern topLeft;
    public final FinderPattern topRight;

    public FinderPatternInfo(FinderPattern[] patterns) {
        this.bottomLeft = patterns[0];
        this.topLeft = patterns[1];
        this.topRight = patterns[2];
    }
}
