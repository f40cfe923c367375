/*
 * Checks both detectors against one synthetic scan of 16 peaks, whose m/z values are built from
 * C13 divided by charge and all share one time. Each test builds a fresh tree and task through the
 * helpers and compares clusters as "charge [indexes]" strings. Those strings fix the order in
 * which detectors emit clusters as well as their content. The last test hands both detectors a
 * tree of circles and expects a PeakClusteringException carrying the task.
 */
package umich.ms.ims.algos.impl;

import cern.colt.list.tdouble.DoubleArrayList;

import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Circle;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Point;
import com.github.davidmoten.rtree.geometry.Rectangle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import umich.ms.ims.algos.api.ClusterDetectionConfig;
import umich.ms.ims.algos.api.IsotopicClusterDetector;
import umich.ms.ims.algos.api.PeakClusteringException;
import umich.ms.ims.algos.api.PeakClusteringTask;
import umich.ms.ims.algos.api.RTreeType;
import umich.ms.ims.algos.api.RTreeTyped;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;
import umich.ms.ims.options.MzDiff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class ClusterDetectorsTest {
    /**
     * Mass gap of one 13C; divided by z it gives the m/z spacing, 0.3345 at z = 3 and 0.2508 at z
     * = 4.
     */
    private static final double C13 = 1.0033548378;
    /** m/z and apex abundance of each peak; all peaks have m/z width 0.01, time 10 and width 0.5. */
    private static final double[][] PEAKS = {
            {800.0, 100}, {800.0 + C13, 44}, {800.0 + 2 * C13, 12},                 // 0-2: z=1
            {950.0, 50},                                                             // 3: lone peak
            {1000.0, 49}, {1000.0 + C13 / 3, 80}, {1000.0 + 2 * C13 / 3, 71},        // 4-8: z=3
            {1000.0 + C13, 45}, {1000.0 + 4 * C13 / 3, 22},
            {1201.70, 90}, {1201.70 + C13 / 2, 66},                                  // 9-10: z=2, mono missing
            {800.0 + C13 / 3, 5},                                                     // 11: pairs with peak 0 as z=3, the weaker candidate
            {500.0, 95}, {500.0 + C13 / 4, 30}, {500.0 + C13 / 3, 10}, {500.0 + C13, 90}, // 12-15: z=4, 3, 1 candidates, z=1 most intense
    };
    /**
     * Every peak sits at time 10 with width 0.5 and noise 1, so only m/z separates peaks.
     */
    private static final IScanPeaks SCAN = new IScanPeaks() {
        public double getMz(int idx) { return PEAKS[idx][0]; }
        public double getMzW(int idx) { return 0.01; }
        public double getTi(int idx) { return 10; }
        public double getTiApex(int idx) { return 10; }
        public double getTiW(int idx) { return 0.5; }
        public double getAbApex(int idx) { return PEAKS[idx][1]; }
        public double getNoise(int idx) { return 1; }
    };

    private static PeakClusteringTask task(RTreeTyped<Integer, ?> tree, int minNumPeaks) {
        PeakClusteringTask task = new PeakClusteringTask();
        // 20 ppm allows 0.01 at m/z 500 and 0.016 at 800, and the SNR thresholds of 0 leave noise
        // unchecked.
        task.config = new ClusterDetectionConfig(new MzDiff(20), 0.2, 1, 4,
                new DoubleArrayList(new double[] {0, 0}), (p, i) -> p.getAbApex(i), minNumPeaks);
        task.searchArea = task.guardArea = Geometries.rectangle(0, 0, 2000, 20);
        task.peaks = SCAN;
        task.treePeaks = tree;
        return task;
    }

    private static RTreeTyped<Integer, ?> tree(RTreeType type) {
        if (type == RTreeType.POINT) {
            RTree<Integer, Point> tree = RTree.create();
            for (int i = 0; i < PEAKS.length; i++) {
                tree = tree.add(i, Geometries.point(SCAN.getMz(i), SCAN.getTiApex(i)));
            }
            return new RTreeTyped<>(tree, Point.class);
        }
        RTree<Integer, Rectangle> tree = RTree.create();
        for (int i = 0; i < PEAKS.length; i++) {
            tree = tree.add(i, Geometries.rectangle(SCAN.getMz(i) - SCAN.getMzW(i) / 2, SCAN.getTi(i) - SCAN.getTiW(i) / 2,
                    SCAN.getMz(i) + SCAN.getMzW(i) / 2, SCAN.getTi(i) + SCAN.getTiW(i) / 2));
        }
        return new RTreeTyped<>(tree, Rectangle.class);
    }

    private static List<PeakCluster> detect(IsotopicClusterDetector detector, int minNumPeaks) throws PeakClusteringException {
        PeakClusteringTask task = task(tree(detector.treeType()), minNumPeaks);
        return detector.detect(task.config, task).clusters;
    }

    /** Charge and peak indexes of each cluster. */
    private static List<String> describe(List<PeakCluster> clusters) {
        List<String> res = new ArrayList<>();
        for (PeakCluster pc : clusters) {
            // Relies on the index list printing as [a, b, c].
            res.add(pc.getCharge() + " " + pc.getPeakIdxsInScan());
        }
        return res;
    }

    /**
     * Summed apex abundances of the candidates: seed 0 has 156 at z=1 against 105 for {0, 11} at
     * z=3. Seed 5 has 267 at z=3 against 102 for {5, 8} at z=1. Seed 12 has 185 at z=1, 125 at z=4
     * and 105 at z=3.
     */
    @Test
    public void convexFindsClustersOfEachCharge() throws Exception {
        // seeds 0 and 5 each have two candidate clusters and seed 12 three; the most intense one wins
        assertEquals(Arrays.asList("1 [0, 1, 2]", "1 [12, 15]", "2 [9, 10]", "3 [4, 5, 6, 7, 8]"),
                describe(detect(new ConvexClusterDetector(), 2)));
    }

    @Test
    public void averagineFindsClustersOfEachChargeWithMonoMz() throws Exception {
        List<PeakCluster> clusters = detect(new AveragineClusterDetector(), 2);
        assertEquals(Arrays.asList("1 [0, 1, 2]", "1 [12, 15]", "2 [9, 10]", "3 [4, 5, 6, 7, 8]"), describe(clusters));
        // Peak 0 is both the first and the largest of its cluster, and the expected mono m/z is
        // its own m/z.
        assertEquals(800.0, clusters.get(0).getComputedMz(), 0.005);
        // two peaks whose largest is the template's second: mono lies half an isotope step below
        assertEquals(1201.70 - C13 / 2, clusters.get(2).getComputedMz(), 0.005);
        assertEquals(1000.0, clusters.get(3).getComputedMz(), 0.005);
        for (int i : new int[] {0, 2, 3}) { // peak 15 lies far above its template, so cluster 1 scores low
            assertEquals(1.0, clusters.get(i).getScore(), 0.05);
        }
    }

    @Test
    public void lonePeakReportedOnlyWhenMinNumPeaksIsOne() throws Exception {
        for (IsotopicClusterDetector detector : new IsotopicClusterDetector[] {new ConvexClusterDetector(), new AveragineClusterDetector()}) {
            List<String> clusters = describe(detect(detector, 1));
            // Concatenation gives "-2147483648 ", the charge expected on single-peak clusters.
            String lone = Integer.MIN_VALUE + " ";
            assertEquals(Arrays.asList("1 [0, 1, 2]", "1 [12, 15]", "2 [9, 10]", "3 [4, 5, 6, 7, 8]", lone + "[3]", lone + "[13]", lone + "[14]", lone + "[11]"), clusters);
        }
    }

    @Test
    public void treeOfWrongGeometryIsRefused() {
        RTree<Integer, Circle> circles = RTree.<Integer, Circle>create().add(0, Geometries.circle(800, 10, 0.1));
        for (IsotopicClusterDetector detector : new IsotopicClusterDetector[] {new ConvexClusterDetector(), new AveragineClusterDetector()}) {
            PeakClusteringTask task = task(new RTreeTyped<>(circles, Circle.class), 2);
            try {
                detector.detect(task.config, task);
                // fail throws AssertionError, which the catch below does not take, so an accepted
                // tree fails the test.
                fail("a tree of circles was accepted by " + detector.getClass().getSimpleName());
            } catch (PeakClusteringException e) {
                // assertSame demands the very task object passed to detect, not an equal one.
                assertSame(task, e.getTask());
            }
        }
    }
}
