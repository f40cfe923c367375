/*
 * Precomputes one isotope envelope per whole Da from minMass to maxMass, so forMass is an array
 * lookup. For each mass it rounds the averagine atom counts. Per element it convolves in one atom
 * at a time, up to the largest count any template needs, then convolves the five element envelopes
 * together. Each envelope keeps abundance and abundance × mass per nominal offset, which Template
 * turns into mean peak masses and relative intensities, cut after the last peak at 1 %.
 */
package umich.ms.ims.isodistr.impl;

import umich.ms.ims.isodistr.api.ISpectrumTemplate;
import umich.ms.ims.isodistr.api.ISpectrumTemplateProvider;

/**
 * Isotope envelopes of averagine peptides, computed once on a 1 Da grid of neutral masses from
 * minMass to maxMass. Immutable, so it can be shared between threads.
 */
public class AveragineTemplateProvider implements ISpectrumTemplateProvider {
    /** Averagine: atoms of C, H, N, O and S per 111.1254 Da. */
    private static final double AVERAGINE_MASS = 111.1254;
    private static final double[] AVERAGINE_ATOMS = {4.9384, 7.7583, 1.3577, 1.4773, 0.0417};
    /** Isotope masses (Da) of C, H, N, O and S; entry k is the isotope k Da above the lightest. */
    private static final double[][] ISOTOPE_MASSES = {
            {12.0, 13.0033548378},
            {1.00782503207, 2.0141017778},
            {14.0030740048, 15.0001088982},
            {15.99491461956, 16.99913170, 17.9991610},
            {31.97207100, 32.97145876, 33.96786690, 0, 35.96708076},
    };
    /** Natural abundances of the isotopes above. */
    private static final double[][] ISOTOPE_ABUNDANCES = {
            {0.9893, 0.0107},
            {0.999885, 0.000115},
            {0.99636, 0.00364},
            {0.99757, 0.00038, 0.00205},
            {0.9499, 0.0075, 0.0425, 0, 0.0001},
    };
    /** Nominal mass offsets followed; a 10 kDa envelope falls below 1 % well before that. */
    private static final int MAX_OFFSET = 32;
    /** Peaks are kept up to the last one at this fraction of the largest. */
    private static final double MIN_REL_INTENSITY = 0.01;

    private final double minMass;
    private final double maxMass;
    private final Template[] templates;

    public AveragineTemplateProvider(double minMass, double maxMass) {
        this.minMass = minMass;
        this.maxMass = maxMass;
        // One template per Da: 50 to 10000 gives round(9950) + 1 = 9951, with template t standing
        // for mass minMass + t.
        int numTemplates = (int) Math.round(maxMass - minMass) + 1;
        int[][] atoms = new int[numTemplates][AVERAGINE_ATOMS.length];
        int[] maxAtoms = new int[AVERAGINE_ATOMS.length];
        for (int t = 0; t < numTemplates; t++) {
            // Mass 1000 gives 8.9988 units, which round to C44 H70 N12 O13 S0.
            double units = (minMass + t) / AVERAGINE_MASS;
            for (int e = 0; e < AVERAGINE_ATOMS.length; e++) {
                atoms[t][e] = (int) Math.round(AVERAGINE_ATOMS[e] * units);
                // The largest count per element sizes elementEnvelopes, so every template's count
                // has a precomputed envelope.
                maxAtoms[e] = Math.max(maxAtoms[e], atoms[t][e]);
            }
        }

        // envelopes of 0..max atoms of each element, one atom added at a time
        double[][][][] elementEnvelopes = new double[AVERAGINE_ATOMS.length][][][];
        for (int e = 0; e < AVERAGINE_ATOMS.length; e++) {
            // Holds one atom's envelope, zero past the element's listed isotopes.
            double[][] atom = new double[2][MAX_OFFSET];
            for (int k = 0; k < ISOTOPE_ABUNDANCES[e].length; k++) {
                atom[0][k] = ISOTOPE_ABUNDANCES[e][k];
                atom[1][k] = ISOTOPE_ABUNDANCES[e][k] * ISOTOPE_MASSES[e][k];
            }
            elementEnvelopes[e] = new double[maxAtoms[e] + 1][][];
            elementEnvelopes[e][0] = new double[2][MAX_OFFSET];
            // Zero atoms means abundance 1 at offset 0 with mass sum 0, which is the identity of
            // convolve.
            elementEnvelopes[e][0][0][0] = 1;
            for (int n = 1; n <= maxAtoms[e]; n++) {
                elementEnvelopes[e][n] = convolve(elementEnvelopes[e][n - 1], atom);
            }
        }

        templates = new Template[numTemplates];
        for (int t = 0; t < numTemplates; t++) {
            // Starts from carbon and folds in H, N, O and S, four convolutions per template.
            double[][] envelope = elementEnvelopes[0][atoms[t][0]];
            for (int e = 1; e < AVERAGINE_ATOMS.length; e++) {
                envelope = convolve(envelope, elementEnvelopes[e][atoms[t][e]]);
            }
            templates[t] = new Template(envelope);
        }
    }

    /**
     * Combines two envelopes. Row 0 holds the abundance at each nominal offset, row 1 the sum of
     * abundance times mass there, so row 1 / row 0 is the mean mass of the peak.
     */
    private static double[][] convolve(double[][] a, double[][] b) {
        // Offsets at or past MAX_OFFSET are dropped, so any tail beyond them is lost.
        double[][] res = new double[2][MAX_OFFSET];
        for (int i = 0; i < MAX_OFFSET; i++) {
            for (int j = 0; i + j < MAX_OFFSET; j++) {
                res[0][i + j] += a[0][i] * b[0][j];
                // Offsets i and j combine to mass ma + mb with abundance pa × pb. Their abundance
                // × mass is pa × (pb × mb) + (pa × ma) × pb, which is exactly these two cross
                // terms.
                res[1][i + j] += a[0][i] * b[1][j] + a[1][i] * b[0][j];
            }
        }
        return res;
    }

    @Override
    public ISpectrumTemplate forMass(double mass) {
        // Both bounds are inclusive: with 50 to 10000, 49 and 10001 give null.
        if (mass < minMass || mass > maxMass) {
            return null;
        }
        // Rounds to the nearest grid Da, so 999.5 and 1000.4 both reach the 1000 Da template
        // because Math.round takes halves up.
        return templates[(int) Math.round(mass - minMass)];
    }

    private static class Template implements ISpectrumTemplate {
        private final double[] masses;
        private final double[] intensities;
        private final int top;

        Template(double[][] envelope) {
            int top = 0;
            // top is the first offset holding the maximum; on a tie the lower offset wins.
            for (int k = 1; k < MAX_OFFSET; k++) {
                if (envelope[0][k] > envelope[0][top]) {
                    top = k;
                }
            }
            int last = top;
            // last is the highest offset at or above 1 % of the top, scanning all later offsets.
            // Every offset below top is kept whatever its height.
            for (int k = top + 1; k < MAX_OFFSET; k++) {
                if (envelope[0][k] >= MIN_REL_INTENSITY * envelope[0][top]) {
                    last = k;
                }
            }
            this.top = top;
            masses = new double[last + 1];
            intensities = new double[last + 1];
            for (int k = 0; k <= last; k++) {
                // Row 1 over row 0 is the abundance-weighted mean mass at this offset.
                masses[k] = envelope[1][k] / envelope[0][k];
                intensities[k] = envelope[0][k] / envelope[0][top];
            }
        }

        @Override
        public int length() {
            return masses.length;
        }

        @Override
        public int indexOfLargestPeak() {
            return top;
        }

        @Override
        public double intensity(int i) {
            return intensities[i];
        }

        @Override
        public double dmToNextPeak(int i) {
            return masses[i + 1] - masses[i];
        }

        @Override
        public double dmToNextPeak(int i, int z) {
            return dmToNextPeak(i) / z;
        }

        @Override
        public double dmToMono(int i, int z) {
            // For i = 1 and z = 2 this is about -1.0029 / 2 = -0.5015, half an isotope step below.
            return (masses[0] - masses[i]) / z;
        }

        @Override
        public double dmTopToMono() {
            // Neutral and not divided by charge; dmToMono(top, z) equals this over z.
            return masses[0] - masses[top];
        }
    }
}
