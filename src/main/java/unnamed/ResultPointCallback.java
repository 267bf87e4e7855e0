/*
 * Implementations receive each candidate point in its own call.
 */
package unnamed;

/** Told of each new candidate point while an image is scanned. */
public interface ResultPointCallback {
    void foundPossibleResultPoint(ResultPoint point);
}
