package umich.ms.ims.algos.api;

/**
 * Finds isotopic peak clusters among the peaks of a {@link PeakClusteringTask}.
 */
public interface IsotopicClusterDetector {

    /**
     * Detects clusters in the task's search area and stores them in {@code task.clusters}.
     */
    PeakClusteringTask detect(ClusterDetectionConfig config, PeakClusteringTask task) throws PeakClusteringException;

    /**
     * The kind of tree the detector expects in {@code task.treePeaks}.
     */
    RTreeType treeType();
}
