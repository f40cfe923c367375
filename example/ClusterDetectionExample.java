/*
 * Runs both isotopic cluster detectors over one eleven-peak scan held in memory and prints what
 * each finds. The PEAKS table backs an anonymous IScanPeaks, and main builds one shared config.
 * For each detector it then builds the tree that detector's treeType() names, fills a fresh
 * PeakClusteringTask, calls detect and reads task.clusters. The tree is rebuilt per detector
 * because its geometry must match; the tests show a tree of circles is refused with a
 * PeakClusteringException.
 */
import cern.colt.list.tdouble.DoubleArrayList;

import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Point;
import com.github.davidmoten.rtree.geometry.Rectangle;

import umich.ms.ims.algos.api.ClusterDetectionConfig;
import umich.ms.ims.algos.api.IsotopicClusterDetector;
import umich.ms.ims.algos.api.PeakClusteringTask;
import umich.ms.ims.algos.api.RTreeType;
import umich.ms.ims.algos.api.RTreeTyped;
import umich.ms.ims.algos.impl.AveragineClusterDetector;
import umich.ms.ims.algos.impl.ConvexClusterDetector;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;
import umich.ms.ims.options.MzDiff;

/**
 * Plays the library's caller: runs both detectors on a small scan and prints the clusters found.
 */
public class ClusterDetectionExample {
    /** Each peak: m/z, m/z width, time apex, time width, apex abundance, noise. */
    static final double[][] PEAKS = {
            {800.4200, 0.008, 21.3, 0.6, 12000, 150},   // z=1
            {801.4234, 0.008, 21.3, 0.6, 5300, 150},
            {802.4267, 0.008, 21.3, 0.6, 1400, 150},
            {650.3300, 0.007, 18.2, 0.5, 4000, 120},    // a lone peak
            {1000.5100, 0.010, 25.8, 0.7, 5200, 150},   // z=3
            {1000.8445, 0.010, 25.8, 0.7, 8500, 150},
            {1001.1789, 0.010, 25.8, 0.7, 7500, 150},
            {1001.5134, 0.010, 25.8, 0.7, 4700, 150},
            {1001.8478, 0.010, 25.8, 0.7, 2300, 150},
            {1201.7000, 0.012, 30.1, 0.8, 9000, 200},   // z=2, its mono peak below the noise
            {1202.2017, 0.012, 30.1, 0.8, 6600, 200},
    };

    /**
     * getTi and getTiApex both read column 2, so the point tree and the centres of the rectangle
     * tree sit at the same time.
     */
    static final IScanPeaks SCAN = new IScanPeaks() {
        public double getMz(int idx) { return PEAKS[idx][0]; }
        public double getMzW(int idx) { return PEAKS[idx][1]; }
        public double getTi(int idx) { return PEAKS[idx][2]; }
        public double getTiApex(int idx) { return PEAKS[idx][2]; }
        public double getTiW(int idx) { return PEAKS[idx][3]; }
        public double getAbApex(int idx) { return PEAKS[idx][4]; }
        public double getNoise(int idx) { return PEAKS[idx][5]; }
    };

    public static void main(String[] args) throws Exception {
        // At 20 ppm the isotope window is 0.016 at m/z 800.42 and 0.02 at 1000.51. Peaks may lie
        // 0.3 apart in time, and charges 1 to 4 are tried. Seeds and other peaks both need SNR 3,
        // and abundance is the apex value. minNumPeaks 1 makes the lone 650.33 peak a reported
        // cluster.
        ClusterDetectionConfig config = new ClusterDetectionConfig(new MzDiff(20), 0.3, 1, 4,
                new DoubleArrayList(new double[] {3, 3}), (peaks, idx) -> peaks.getAbApex(idx), 1);
        for (IsotopicClusterDetector detector : new IsotopicClusterDetector[] {new ConvexClusterDetector(), new AveragineClusterDetector()}) {
            PeakClusteringTask task = new PeakClusteringTask();
            // One rectangle serves as both areas: m/z 0 to 2000 by time 0 to 100 holds every peak
            // (times 18.2 to 30.1), so each can seed.
            task.searchArea = task.guardArea = Geometries.rectangle(0, 0, 2000, 100);
            task.treePeaks = tree(detector.treeType());
            task.peaks = SCAN;
            task.config = config;
            detector.detect(config, task);

            System.out.println(detector.getClass().getSimpleName() + " (" + detector.treeType() + " tree): "
                    + task.clusters.size() + " clusters");
            for (PeakCluster pc : task.clusters) {
                StringBuilder mzs = new StringBuilder();
                for (int i = 0; i < pc.size(); i++) {
                    // Position i in the cluster maps to a PEAKS row, so m/z is read back from
                    // SCAN.
                    mzs.append(String.format(" %.4f", SCAN.getMz(pc.getPeakIdxsInScan().get(i))));
                }
                // Integer.MIN_VALUE is the charge the tests expect on single-peak clusters such as
                // the 650.33 peak; it prints as ?.
                String charge = pc.getCharge() == Integer.MIN_VALUE ? "?" : String.valueOf(pc.getCharge());
                String mono = detector instanceof AveragineClusterDetector
                        ? String.format("  mono m/z %.4f  score %.3f", pc.getComputedMz(), pc.getScore()) : "";
                System.out.println("  z=" + charge + "  peaks m/z" + mzs + mono);
            }
        }
    }

    /**
     * Keys each geometry by its PEAKS row. As AREA, row 0 spans x 800.416 to 800.424 and y 21.0 to
     * 21.6.
     */
    static RTreeTyped<Integer, ?> tree(RTreeType type) {
        if (type == RTreeType.POINT) {
            RTree<Integer, Point> tree = RTree.create();
            for (int i = 0; i < PEAKS.length; i++) {
                // add returns a new immutable RTree, so the result must be reassigned or the peak
                // is lost.
                tree = tree.add(i, Geometries.point(SCAN.getMz(i), SCAN.getTiApex(i)));
            }
            return new RTreeTyped<>(tree, Point.class);
        }
        RTree<Integer, Rectangle> tree = RTree.create();
        for (int i = 0; i < PEAKS.length; i++) {
            double mz = SCAN.getMz(i), mzW = SCAN.getMzW(i), ti = SCAN.getTi(i), tiW = SCAN.getTiW(i);
            tree = tree.add(i, Geometries.rectangle(mz - mzW / 2, ti - tiW / 2, mz + mzW / 2, ti + tiW / 2));
        }
        return new RTreeTyped<>(tree, Rectangle.class);
    }
}
