/*
 * Holds an immutable image point and puts three finder-pattern points in a fixed order by
 * comparing squared side lengths and the sign of a cross product.
 */
package unnamed;

/** A point found in an image, in pixels. */
public class ResultPoint {
    private final float x;
    private final float y;

    public ResultPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    /** Orders three finder patterns as bottom-left, top-left (the one opposite the longest side), top-right. */
    public static void orderBestPatterns(ResultPoint[] patterns) {
        ResultPoint a = patterns[0];
        ResultPoint b = patterns[1];
        ResultPoint c = patterns[2];
        float ab = squaredDistance(a, b);
        float bc = squaredDistance(b, c);
        float ac = squaredDistance(a, c);
        ResultPoint corner;
        // The point opposite the longest side is the corner, and a and c are reassigned to the
        // other two; on ties the earlier branch wins.
        if (bc >= ab && bc >= ac) {
            corner = a;
            a = b;
        } else if (ac >= ab) {
            corner = b;
        } else {
            corner = c;
            c = b;
        }
        // y grows downward, so from corner->top-right to corner->bottom-left the cross product is positive
        if ((c.x - corner.x) * (a.y - corner.y) - (c.y - corner.y) * (a.x - corner.x) < 0) {
            ResultPoint swap = a;
            a = c;
            c = swap;
        }
        // E.g. a (0,0), b (10,0), c (0,10): bc = 200 is longest, so the corner is (0,0) with a =
        // (10,0) and c = (0,10). The cross product is -100, so they swap, giving (0,10), (0,0),
        // (10,0).
        patterns[0] = a;
        patterns[1] = corner;
        patterns[2] = c;
    }

    /**
     * Squares are compared instead of distances; they keep the same order and need no square root.
     */
    private static float squaredDistance(ResultPoint p, ResultPoint q) {
        float dx = p.x - q.x;
        float dy = p.y - q.y;
        return dx * dx + dy * dy;
    }
}
