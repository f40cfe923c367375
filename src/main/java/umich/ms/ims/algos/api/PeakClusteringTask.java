/*
 * Mutable holder passed to a detector: the caller fills peaks, treePeaks, config and the areas,
 * and detect puts what it finds in clusters. The fields are public and unchecked, so treePeaks
 * must match the detector's treeType() and its keys must index into peaks.
 */
package umich.ms.ims.algos.api;

import com.github.davidmoten.rtree.geometry.Rectangle;

import java.util.ArrayList;
import java.util.List;

import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;

/**
 * One unit of cluster detection work: the peaks, their tree, the area to search and, after
 * detection, the clusters found.
 */
public class PeakClusteringTask {
    public int id;
    /** Peaks inside this area are used as seeds. */
    public Rectangle searchArea;
    /** The area this task is responsible for, used in logs. */
    public Rectangle guardArea;
    /** Tree of peak indexes in {@link #peaks}, of the type the detector's treeType() names. */
    public RTreeTyped<Integer, ?> treePeaks;
    public IScanPeaks peaks;
    public ClusterDetectionConfig config;
    public List<PeakCluster> clusters = new ArrayList<>();
}
