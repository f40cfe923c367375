/*
 * Stores a cluster as indexes into an IScanPeaks, plus values a detector sets afterwards.
 * Abundances are not kept: intensitySum reads them through the fetcher on each call, so it needs
 * the scan the indexes came from. Equality and hash rest only on charge and the index list, so
 * score and computed values never make two clusters differ.
 */
package umich.ms.ims.data.api;

import cern.colt.list.tint.IntArrayList;

/**
 * An isotopic cluster: indexes of its peaks in an {@link IScanPeaks}, in ascending m/z order.
 */
public class PeakCluster {
    private IntArrayList peakIdxsInScan;
    private int indexOfLargestPeak;
    private double noise;
    private double score;
    private double computedAb;
    private double computedMz;
    /**
     * Stays 0 until set; the tests expect Integer.MIN_VALUE on single-peak clusters.
     */
    private int charge;

    /**
     * capacity only presizes the list; size() stays 0 until indexes are added through
     * getPeakIdxsInScan().
     */
    public PeakCluster(int capacity) {
        peakIdxsInScan = new IntArrayList(capacity);
    }

    /**
     * Returns the live list, so adding to it changes this cluster, including its equals and
     * hashCode.
     */
    public IntArrayList getPeakIdxsInScan() {
        return peakIdxsInScan;
    }

    public void setPeakIdxsInScan(IntArrayList peakIdxsInScan) {
        this.peakIdxsInScan = peakIdxsInScan;
    }

    /** Index within {@link #getPeakIdxsInScan()}, not within the scan. */
    public int getIndexOfLargestPeak() {
        return indexOfLargestPeak;
    }

    public void setIndexOfLargestPeak(int indexOfLargestPeak) {
        this.indexOfLargestPeak = indexOfLargestPeak;
    }

    public void setNoise(double noise) {
        this.noise = noise;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setComputedAb(double computedAb) {
        this.computedAb = computedAb;
    }

    public double getComputedMz() {
        return computedMz;
    }

    public void setComputedMz(double computedMz) {
        this.computedMz = computedMz;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int size() {
        return peakIdxsInScan.size();
    }

    /** Sum of the abundances of the cluster's peaks. */
    public double intensitySum(IScanPeaks peaks, AbundanceFetcher abFetcher) {
        double sum = 0;
        for (int i = 0; i < peakIdxsInScan.size(); i++) {
            sum += abFetcher.fetch(peaks, peakIdxsInScan.getQuick(i));
        }
        return sum;
    }

    /** Clusters are equal when they have the same charge and the same peaks in the same order. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also admits PeakClusterWeighted, which has no equals of its own. A weighted
        // and a plain cluster with the same charge and indexes are therefore equal.
        if (!(o instanceof PeakCluster)) {
            return false;
        }
        PeakCluster other = (PeakCluster) o;
        return charge == other.charge && peakIdxsInScan.equals(other.peakIdxsInScan);
    }

    @Override
    public int hashCode() {
        // Folds charge and then indexes in list order, as equals compares them, so equal clusters
        // hash alike. Charge 2 with [9, 10] gives 31 × 2 + 9 = 71, then 31 × 71 + 10 = 2211.
        int hash = charge;
        for (int i = 0; i < peakIdxsInScan.size(); i++) {
            hash = 31 * hash + peakIdxsInScan.getQuick(i);
        }
        return hash;
    }
}
