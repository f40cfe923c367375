/*
 * Adds to PeakCluster the data of a template match: the seed peak's m/z and time, the monoisotopic
 * m/z and a weight per peak. It inherits equals and hashCode, so none of these fields affect
 * equality.
 */
package umich.ms.ims.data.api;

import cern.colt.list.tdouble.DoubleArrayList;

/**
 * A cluster matched to an isotope template, with a weight per peak and its monoisotopic m/z.
 */
public class PeakClusterWeighted extends PeakCluster {
    private double mz0;
    private double imMajor;
    private double mzMono;
    /**
     * Starts empty rather than null; setWeights replaces the list.
     */
    private DoubleArrayList weights = new DoubleArrayList();

    public PeakClusterWeighted(int capacity) {
        super(capacity);
    }

    /** m/z of the peak the cluster was found from. */
    public void setMz0(double mz0) {
        this.mz0 = mz0;
    }

    /** Time of the peak the cluster was found from. */
    public void setImMajor(double imMajor) {
        this.imMajor = imMajor;
    }

    public void setMzMono(double mzMono) {
        this.mzMono = mzMono;
    }

    public DoubleArrayList getWeights() {
        return weights;
    }

    public void setWeights(DoubleArrayList weights) {
        this.weights = weights;
    }
}
