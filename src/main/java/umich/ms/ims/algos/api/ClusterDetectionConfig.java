/*
 * Holds the settings of one detection run in final fields set once by the constructor and read
 * through getters. The example and tests pass the same object both as detect's config argument and
 * as task.config.
 */
package umich.ms.ims.algos.api;

import cern.colt.list.tdouble.DoubleArrayList;

import umich.ms.ims.data.api.AbundanceFetcher;
import umich.ms.ims.options.MzDiff;

/**
 * Settings of isotopic cluster detection.
 */
public class ClusterDetectionConfig {
    /**
     * getTolerance(mz) turns the ppm setting into an m/z window: 20 ppm is 0.02 at m/z 1000.
     */
    private final MzDiff isoMzDiff;
    private final double isoTiTol;
    private final int chargeLo;
    private final int chargeHi;
    private final DoubleArrayList deisotopingSnr;
    private final AbundanceFetcher abFetcher;
    private final int minNumPeaks;

    /**
     * @param isoMzDiff      m/z tolerance of isotope spacing
     * @param isoTiTol       how far in time an isotope peak may lie from the seed
     * @param chargeLo       lowest charge searched
     * @param chargeHi       highest charge searched
     * @param deisotopingSnr minimal SNR: index 0 for seeds, 1 for the other peaks; 0 disables it
     * @param abFetcher      how a peak's abundance is read
     * @param minNumPeaks    fewest peaks in a reported cluster; 1 also reports lone peaks
     */
    public ClusterDetectionConfig(MzDiff isoMzDiff, double isoTiTol, int chargeLo, int chargeHi,
                                  DoubleArrayList deisotopingSnr, AbundanceFetcher abFetcher, int minNumPeaks) {
        this.isoMzDiff = isoMzDiff;
        this.isoTiTol = isoTiTol;
        this.chargeLo = chargeLo;
        this.chargeHi = chargeHi;
        // The list is kept by reference, and getDeisotopingSnr returns that same list. A later
        // change to it is therefore seen by every detector holding this config.
        this.deisotopingSnr = deisotopingSnr;
        this.abFetcher = abFetcher;
        this.minNumPeaks = minNumPeaks;
    }

    public MzDiff getIsoMzDiff() {
        return isoMzDiff;
    }

    public double getIsoTiTol() {
        return isoTiTol;
    }

    public int getChargeLo() {
        return chargeLo;
    }

    public int getChargeHi() {
        return chargeHi;
    }

    public DoubleArrayList getDeisotopingSnr() {
        return deisotopingSnr;
    }

    public AbundanceFetcher getAbFetcher() {
        return abFetcher;
    }

    public int getMinNumPeaks() {
        return minNumPeaks;
    }
}
