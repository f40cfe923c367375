/*
 * Converts m/z to neutral mass. For example, m/z 1201.70 at z = 2 with proton mass 1.00728 gives
 * 2403.40 - 2.01456 = 2401.385.
 */
package umich.ms.ims.utils;

public class MassUtils {
    private MassUtils() {
    }

    /** Neutral mass of an ion observed at {@code mz} with charge {@code z}. */
    public static double mzToNeutral(double mz, int z, double protonMass) {
        return mz * z - z * protonMass;
    }
}
