/*
 * Holds one candidate finder-pattern centre while it is refined. aboutEquals decides whether a new
 * sighting at row i, column j belongs to this centre. combineEstimate then returns a new immutable
 * pattern holding the running averages and a count one higher.
 */
package unnamed;

/** A finder pattern centre, with its module size in pixels and how many scans have seen it. */
public final class FinderPattern extends ResultPoint {
    private final float estimatedModuleSize;
    private final int count;

    public FinderPattern(float x, float y, float estimatedModuleSize) {
        this(x, y, estimatedModuleSize, 1);
    }

    private FinderPattern(float x, float y, float estimatedModuleSize, int count) {
        super(x, y);
        this.estimatedModuleSize = estimatedModuleSize;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public float getEstimatedModuleSize() {
        return estimatedModuleSize;
    }

    /** True when row i, column j lies within one module of this centre and the module sizes are close. */
    public boolean aboutEquals(float moduleSize, float i, float j) {
        // Position tolerance is the new sighting's module size. Size tolerance is the larger of 1
        // and the stored size, e.g. a stored size of 4 accepts sizes 0 to 8.
        return Math.abs(i - getY()) <= moduleSize && Math.abs(j - getX()) <= moduleSize
                && Math.abs(moduleSize - estimatedModuleSize) <= Math.max(1.0F, estimatedModuleSize);
    }

    /** This centre averaged with one more sighting, each earlier sighting weighing the same. */
    public FinderPattern combineEstimate(float i, float j, float newModuleSize) {
        // Example: count 2 at x 10 with a new column of 13 gives x = (2·10 + 13) / 3 = 11 and
        // count 3.
        int n = count + 1;
        return new FinderPattern((count * getX() + j) / n, (count * getY() + i) / n,
                (count * estimatedModuleSize + newModuleSize) / n, n);
    }
}
