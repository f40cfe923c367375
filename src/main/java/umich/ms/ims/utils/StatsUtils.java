/*
 * Static array statistics that leave their inputs unchanged.
 */
package umich.ms.ims.utils;

public class StatsUtils {
    private StatsUtils() {
    }

    /** The values divided by their maximum, so the largest becomes 1. */
    public static double[] normalize(double[] x) {
        double max = Double.NEGATIVE_INFINITY;
        for (double v : x) {
            max = Math.max(max, v);
        }
        double[] res = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            // {2, 4, 1} becomes {0.5, 1, 0.25}, and an empty array gives an empty result.
            res[i] = x[i] / max;
        }
        return res;
    }

    /** Kullback-Leibler divergence of q from p, both first scaled to sum to 1. */
    public static double kullbackLeiblerDivergence(double[] p, double[] q) {
        double sumP = 0, sumQ = 0;
        for (int i = 0; i < p.length; i++) {
            sumP += p[i];
            sumQ += q[i];
        }
        double div = 0;
        for (int i = 0; i < p.length; i++) {
            double pi = p[i] / sumP;
            // Uses the natural log, so the result is in nats. p = {1, 1} and q = {1, 3} scale to
            // {0.5, 0.5} and {0.25, 0.75}, giving 0.5 ln 2 + 0.5 ln(2/3) ≈ 0.144. q must be at
            // least as long as p; its entries past p's length are ignored.
            div += pi * Math.log(pi / (q[i] / sumQ));
        }
        return div;
    }
}
