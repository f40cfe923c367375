/*
 * Lets the config choose which IScanPeaks value counts as a peak's abundance.
 */
package umich.ms.ims.data.api;

/**
 * How a peak's abundance is read, e.g. {@code (peaks, i) -> peaks.getAbApex(i)}.
 */
public interface AbundanceFetcher {
    double fetch(IScanPeaks peaks, int idx);
}
