/*
 * Read-only view of one scan's peaks by index; trees and clusters hold these indexes. The tree
 * builders centre rectangles on getTi and place points at getTiApex.
 */
package umich.ms.ims.data.api;

/**
 * The peaks of one scan, read by peak index. The library's caller provides it.
 */
public interface IScanPeaks {
    double getMz(int idx);

    double getMzW(int idx);

    double getTi(int idx);

    double getTiApex(int idx);

    double getTiW(int idx);

    double getAbApex(int idx);

    double getNoise(int idx);
}
