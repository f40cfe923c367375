/*
 * Converts a ppm setting into an absolute m/z window that widens with m/z: 20 ppm is 0.016 at 800
 * and 0.02 at 1000.
 */
package umich.ms.ims.options;

/**
 * An m/z tolerance in ppm.
 */
public class MzDiff {
    private final double ppm;

    public MzDiff(double ppm) {
        this.ppm = ppm;
    }

    /** The tolerance, in m/z units, at the given m/z. */
    public double getTolerance(double mz) {
        return mz * ppm / 1e6;
    }
}
