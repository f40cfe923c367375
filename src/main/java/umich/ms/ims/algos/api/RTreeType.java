/*
 * Chosen by each detector's treeType(); the caller builds treePeaks to match.
 */
package umich.ms.ims.algos.api;

/**
 * POINT: one point per peak (m/z, time apex). AREA: one rectangle per peak, spanning its m/z and
 * time widths.
 */
public enum RTreeType {
    POINT,
    AREA
}
