/*
 * Static helpers on rectangles of the peak tree, where x is m/z and y is time.
 */
package umich.ms.ims.utils;

import com.github.davidmoten.rtree.geometry.Rectangle;

public class GeometryUtils {
    private GeometryUtils() {
    }

    /** Short text of a rectangle for logs: [x1, y1]-[x2, y2]. */
    public static String rectangleToShortString(Rectangle r) {
        return String.format("[%.4f, %.3f]-[%.4f, %.3f]", r.x1(), r.y1(), r.x2(), r.y2());
    }

    /** Length of the overlap of the y ranges of {@code a} and {@code b}, relative to the height of {@code a}. */
    public static double verticalIntersectionRel(Rectangle a, Rectangle b) {
        double overlap = Math.min(a.y2(), b.y2()) - Math.max(a.y1(), b.y1());
        // If a spans time 9.75 to 10.25 and b spans 10.0 to 10.5, they overlap by 0.25, giving
        // 0.5. Disjoint ranges give 0, and swapping a and b changes the divisor.
        return Math.max(0, overlap) / (a.y2() - a.y1());
    }
}
