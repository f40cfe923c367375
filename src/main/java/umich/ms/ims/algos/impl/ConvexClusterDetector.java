/*
 * Groups the peaks of one scan into isotopic clusters, using an R-tree whose points hold m/z and
 * time for each peak index. Peaks in the task's search area become seeds in order of falling apex
 * abundance. A seed is skipped if it is black-listed or fails the SNR test. Otherwise the charges
 * implied by its higher-m/z neighbours are tried in turn: each one drives a walk outward from the
 * seed, and a shape check judges the resulting chain. The best surviving candidate is accepted and
 * all its peaks are black-listed as seeds; a seed with no candidate may become a one-peak cluster.
 * The accepted clusters are stored on the task.
 */
package umich.ms.ims.algos.impl;

import cern.colt.GenericSorting;
import cern.colt.Swapper;
import cern.colt.function.tint.IntComparator;
import cern.colt.list.tint.IntArrayList;

import com.github.davidmoten.rtree.Entry;
import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Point;
import com.github.davidmoten.rtree.geometry.Rectangle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

import umich.ms.ims.algos.api.ClusterDetectionConfig;
import umich.ms.ims.algos.api.IsotopicClusterDetector;
import umich.ms.ims.algos.api.PeakClusteringException;
import umich.ms.ims.algos.api.PeakClusteringTask;
import umich.ms.ims.algos.api.RTreeType;
import umich.ms.ims.algos.api.RTreeTyped;
import umich.ms.ims.data.api.AbundanceFetcher;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;
import umich.ms.ims.options.MzDiff;

/**
 * Has no instance fields, so each call to detect works only on its arguments and local state.
 */
public class ConvexClusterDetector implements IsotopicClusterDetector {
    private static final Logger logger = LoggerFactory.getLogger(ConvexClusterDetector.class);
    private static final boolean _DEBUG = false;

    @Override
    public PeakClusteringTask detect(ClusterDetectionConfig config, PeakClusteringTask task) throws PeakClusteringException {
        RTreeTyped<Integer, ?> treeGeneric = task.treePeaks;
        // The raw cast below depends on this check that the tree stores points.
        if (!treeGeneric.getGeometryType().isAssignableFrom(Point.class)) {
            throw new PeakClusteringException("Incorrect RTree type provided", task);
        }
        @SuppressWarnings("unchecked")
        RTree<Integer, Point> tree = (RTree)treeGeneric.getTree();

        Observable<Entry<Integer, Point>> search = tree.search(task.searchArea);
        IScanPeaks peaks = task.peaks;
        // The comparator takes e1 before e0, so the list is in descending apex abundance and the
        // strongest peaks seed first. Blocking waits until the whole search has been collected.
        List<Entry<Integer, Point>> sortedPeaks = search.toSortedList((e0, e1) -> Double.compare(peaks.getAbApex(e1.value()), peaks.getAbApex(e0.value()))).toBlocking().first();

        MzDiff isoMzDiff = config.getIsoMzDiff();
        double imTol = config.getIsoTiTol();
        int zLo = config.getChargeLo();
        int zHi = config.getChargeHi();
        // Index 0 is the SNR threshold for seeds and index 1 the threshold for every other peak,
        // so the list must hold at least two values; a value of zero or less turns that check off.
        double deisotopingSnrSeed = config.getDeisotopingSnr().get(0);
        double deisotopingSnrOther = config.getDeisotopingSnr().get(1);
        AbundanceFetcher abFetcher = task.config.getAbFetcher();
        // Holds peak indices that already belong to an accepted cluster. It is consulted only when
        // choosing seeds; the walk in traverse does not read it.
        HashSet<Integer> disallowedSeeds = new HashSet<>(sortedPeaks.size());

        List<PeakCluster> result = new ArrayList<>();
        try {
            for (Entry<Integer, Point> sortedPeak : sortedPeaks) {
                int seedIdx = sortedPeak.value();

                logger.trace("Searching with {} as seed.", seedIdx);

                if (disallowedSeeds.contains(seedIdx)) {
                    logger.trace("Searching with {} as seed cancelled, the peak is in black-list.", seedIdx);
                    // This is a black-listed index.
                    continue;
                }

                // SNR check for the seed
                double seedNoise = peaks.getNoise(seedIdx);
                // The seed test runs only when both the threshold and the noise are positive, so a
                // peak with zero noise always passes. Example: abundance 300 and noise 100 give
                // SNR 3, which a threshold of 5 rejects.
                if (deisotopingSnrSeed > 0 && seedNoise > 0) {
                    double seedAb = abFetcher.fetch(peaks, seedIdx);
                    double seedSnr = seedAb / seedNoise;
                    if (seedSnr < deisotopingSnrSeed) {
                        logger.trace("Searching with {} as seed cancelled, min SNR={} observed SNR={}.", seedIdx, deisotopingSnrSeed, seedSnr);

                        continue;
                    }
                }

                double mz0 = peaks.getMz(seedIdx);
                double im0 = peaks.getTiApex(seedIdx);
                // The tolerance is computed once, at the seed's m/z, and reused for every
                // neighbour of this seed.
                double mzTol = isoMzDiff.getTolerance(mz0);

                // The rectangle starts at the seed's own m/z and reaches one full spacing plus two
                // tolerances above it, within the time tolerance. Any spacing divided by z for z
                // of 1 or more therefore lies inside it.
                Rectangle searchCharge = Geometries.rectangle(mz0, im0 - imTol, mz0 + 1.0033548378 + mzTol * 2, im0 + imTol);

                // Ascending m/z means the nearest neighbours are tried first, and this order
                // decides which of several equal candidates is kept.
                List<Entry<Integer, Point>> chargeCheckEntries = tree.search(searchCharge)
                        .toSortedList((o1, o2) -> Double.compare(peaks.getMz(o1.value()), peaks.getMz(o2.value())))
                        .toBlocking().first();

                List<PeakCluster> clusterCandidates = new ArrayList<>(chargeCheckEntries.size());

                for (Entry<Integer, Point> chargeCheckEntry : chargeCheckEntries) {
                    int idx1 = chargeCheckEntry.value();
                    if (idx1 == seedIdx) {
                        // Seed matched to itself, it's OK, but skip it.
                        continue;
                    }

                    double mz1 = peaks.getMz(idx1);
                    // Peaks at or below the seed's m/z cannot give a positive spacing; this
                    // includes peaks lying on the rectangle's left edge.
                    if (mz1 <= mz0)
                        continue;

                    // SNR check for the other (non-seed) peaks.
                    // TODO: maybe implement some non-linear thresholding function instead of the fixed minimal SNR
                    double ab1 = abFetcher.fetch(peaks, idx1);
                    double noise1 = peaks.getNoise(idx1);
                    // With zero noise this ratio is infinite or NaN, but the guard below requires
                    // positive noise before using it.
                    double snr1 = ab1 / noise1;
                    if (deisotopingSnrOther > 0 && noise1 > 0 && snr1 < deisotopingSnrOther) {
                        logger.trace("Charge check with seed={}, neighbor={} cancelled, min SNR={} observed SNR={}.",
                                seedIdx, idx1, deisotopingSnrOther, snr1);

                        continue;
                    }

                    double mzDelta = mz1 - mz0;
                    double mzDeltaR = 1.0033548378 / mzDelta;
                    // Rounds the ratio to the nearest charge. Example: a gap of 0.34 gives a ratio
                    // of about 2.951 and z = 3, which is within 0.25 and accepted. A gap of 0.4
                    // gives a ratio of about 2.508, also z = 3, but it is 0.49 away and rejected
                    // in the test below.
                    int z = (int)(mzDeltaR + 0.5);

                    if (z < config.getChargeLo() || z > config.getChargeHi()) {
                        logger.trace("Seed {} and next peak {} rejected, calculated charge {} is outside of allowed range",
                                seedIdx, idx1, z);
                        continue;
                    }

                    // Detected charge

                    if (Math.abs(mzDeltaR - z) <= 0.25 && z <= zHi && z >= zLo) {
                        // The cluster depends only on the seed and z, so two neighbours that give
                        // the same z yield equal clusters; the loop below keeps the first and
                        // drops the other.
                        PeakCluster pc = findCluster(task.config, peaks, tree, seedIdx, z);
                        if (pc != null) {
                            boolean isAlreadyPresent = false;
                            for (PeakCluster pc2 : clusterCandidates) {
                                if (pc.equals(pc2)) {
                                    logger.trace("Rejecting possible peak cluseter (seed={}, z={}, len={}), similar cluster already added.", seedIdx, z, pc.getPeakIdxsInScan().size());
                                    isAlreadyPresent = true;
                                    break;
                                }
                            }

                            if (!isAlreadyPresent) {
                                logger.trace("Found possible peak cluseter (seed={}, z={}, len={})", seedIdx, z, pc.getPeakIdxsInScan().size());
                                clusterCandidates.add(pc);
                            }
                        }
                    }
                }

                // One candidate is accepted as is. Several candidates are ranked by summed
                // intensity. No candidate falls back to a single-peak cluster.
                if (clusterCandidates.size() == 1) {
                    addPeakClusters(clusterCandidates.get(0), disallowedSeeds, result);
                } else if (clusterCandidates.size() > 1) {
                    logger.trace("Several cluster candidates found ({}) for seed {} (mz:{}, im:{})",
                            clusterCandidates.size(), seedIdx, peaks.getMz(seedIdx), peaks.getTi(seedIdx));

                    // Each candidate's intensity is computed once into a parallel array, so the
                    // sort does not recompute it.
                    double[] candidateIntensities = clusterCandidates.stream().mapToDouble(cluster -> cluster.intensitySum(peaks, abFetcher)).toArray();

                    // Swaps both arrays together so that each intensity stays paired with its
                    // cluster during the sort.
                    Swapper swap = (i, j) -> {
                        PeakCluster pc = clusterCandidates.get(i);
                        clusterCandidates.set(i, clusterCandidates.get(j));
                        clusterCandidates.set(j, pc);
                        double ab = candidateIntensities[i];
                        candidateIntensities[i] = candidateIntensities[j];
                        candidateIntensities[j] = ab;
                    };

                    // Comparing o2 before o1 sorts in descending intensity. The merge sort is
                    // stable, so when intensities tie, the candidate found first (nearest m/z)
                    // stays ahead.
                    IntComparator comp = (o1, o2) -> Double.compare(candidateIntensities[o2], candidateIntensities[o1]);
                    GenericSorting.mergeSort(0, clusterCandidates.size(), comp, swap);

                    // Only the top candidate is kept. The others are discarded and their peaks
                    // stay free to seed later.
                    PeakCluster mostIntenseCandidateCluster = clusterCandidates.get(0);
                    addPeakClusters(mostIntenseCandidateCluster, disallowedSeeds, result);
                } else {
                    // Returns null unless one-peak clusters are allowed. The result is added
                    // without black-listing, so the peak stays free to seed later.
                    PeakCluster pc = treatSinglePeak(task.config, seedIdx, peaks);
                    if (pc != null) {
                        result.add(pc);
                    }
                }
            }
        } finally {
            // Runs even if an exception leaves the loop, so clusters found so far are still
            // stored. An empty result leaves any earlier value of task.clusters untouched.
            if (!result.isEmpty()) {
                task.clusters = result;
            }
        }
        return task;
    }

    @Override
    public RTreeType treeType() {
        // Matches the point geometry that detect requires of the task's tree.
        return RTreeType.POINT;
    }

    private void addPeakClusters(PeakCluster cluster, HashSet<Integer> disallowed, List<PeakCluster> peakClusters) {
        addDisallowedSeedPeaks(cluster, disallowed);
        peakClusters.add(cluster);
    }

    private void addDisallowedSeedPeaks(PeakCluster cluster, HashSet<Integer> disallowed) {
        // Black-list all peaks of the cluster, not only the largest one.
        IntArrayList peakIdxsInScan = cluster.getPeakIdxsInScan();
        // Every member index is black-listed, not only the apex, so no peak of an accepted cluster
        // can start a new search.
        for (int i = 0; i < peakIdxsInScan.size(); ++i)
            disallowed.add(peakIdxsInScan.getQuick(i));
    }

    private PeakCluster treatSinglePeak(ClusterDetectionConfig config, int index, IScanPeaks peaks) {
        // A lone peak can only be a cluster when the configured minimum is 1 or less.
        if (config.getMinNumPeaks() > 1)
            return null;

        PeakCluster pc = new PeakCluster(1);
        pc.getPeakIdxsInScan().add(index);
        pc.setIndexOfLargestPeak(0);
        pc.setNoise(peaks.getNoise(index));
        // Score is NaN and the charge is Integer.MIN_VALUE, because a single peak gives no spacing
        // from which to judge either.
        pc.setScore(Double.NaN);
        pc.setComputedAb(config.getAbFetcher().fetch(peaks, index));
        pc.setComputedMz(peaks.getMz(index));
        pc.setCharge(Integer.MIN_VALUE);

        return pc;
    }

    /**
     * Accepts the chain built by traverse only if it holds at least the minimum number of peaks
     * and its abundances, read in order, fall away from one apex. Otherwise it returns null.
     */
    private PeakCluster findCluster(ClusterDetectionConfig config, IScanPeaks peaks, RTree<Integer, Point> tree, int seedIdx, int z) {
        // Traversing is deterministic - from the seed peak, find the best neighbor in each direction and continue until convex curvature (or until the best neighbor is no longer good).
        TraversalResult tr = traverse(config, peaks, tree, seedIdx, z);
        if (tr == null)
            return null;

        // Checks we can do before agreeing to accept the candidate cluster:
        //  * size (total number of peaks etc);

        int numPeaksTotal = tr.size();
        int minNumPeaks = config.getMinNumPeaks();

        if (numPeaksTotal < minNumPeaks) {
            logger.trace("Only {}/{} peaks detected in cluster (seed={}, z={}), skipping further checks", numPeaksTotal, minNumPeaks, seedIdx, z);
            return null;
        }

        PeakCluster pc = tr.toPeakCluster(peaks, config);

        AbundanceFetcher abFetcher = config.getAbFetcher();
        if (pc.size() > 1) {
            boolean passed = true;
            double peakAb0 = abFetcher.fetch(peaks, pc.getPeakIdxsInScan().getQuick(0));
            double peakAb1 = abFetcher.fetch(peaks, pc.getPeakIdxsInScan().getQuick(1));
            // The difference between the first two peaks is kept separately, because it serves as
            // the starting trend for the rising-shape branch.
            double diff0 = peakAb1 - peakAb0;
            double diff = diff0;
            int startingIdx = 1;
            // Skips a flat start: it stops at the first non-zero adjacent difference, leaving
            // startingIdx one past that pair. Example: abundances 5, 5, 3 give 0 and then -2, with
            // startingIdx 3. If all values are equal, diff stays 0, neither branch runs and the
            // cluster is accepted.
            do {
                double v0 = abFetcher.fetch(peaks, pc.getPeakIdxsInScan().getQuick(startingIdx - 1));
                double v1 = abFetcher.fetch(peaks, pc.getPeakIdxsInScan().getQuick(startingIdx));
                diff = v1 - v0;
                startingIdx++;
            } while (diff == 0 && startingIdx < pc.size());

            // A falling start means the first peak must be the largest and nothing after it may
            // rise.
            if (diff < 0) {
                // The apex in toPeakCluster is the first maximum, so a flat start does not trigger
                // this error; only a later, larger peak does.
                if (pc.getIndexOfLargestPeak() != 0) {
                    // TODO: recalculate indexOfLargestPeak
                    throw new IllegalStateException("The first peak height difference is negative, the first peak must be the highest, but it's not the case. Something went wrong.");
                }

                // all values to right of the apex must not be higher than the nearest neighbor on the left
                for (int i = startingIdx; i < pc.size(); ++i) {
                    int idx1 = pc.getPeakIdxsInScan().getQuick(i);
                    int idx0 = pc.getPeakIdxsInScan().getQuick(i - 1);
                    if (abFetcher.fetch(peaks, idx1) - abFetcher.fetch(peaks, idx0) > 0) {
                        logger.trace("Rejecting possible cluster (seed={}, z={}, len={}) because it should have been all decreasing, but it's not", seedIdx, z, pc.size());

                        passed = false;
                        break;
                    }
                }
            } else if (diff != 0) {
                // first part ascending: allow at most one trend change going right

                int trendChanges = 0;
                double trendPrev = diff0;
                for (int i = startingIdx; i < pc.size(); ++i) {
                    int idx1 = pc.getPeakIdxsInScan().getQuick(i);
                    int idx0 = pc.getPeakIdxsInScan().getQuick(i - 1);
                    double trend = abFetcher.fetch(peaks, idx1) - abFetcher.fetch(peaks, idx0);
                    if ((trendPrev > 0) ^ (trend > 0)) {
                        ++trendChanges;
                    }
                    if (trendChanges > 1) {
                        logger.trace("Rejecting possible cluster (seed={}, z={}, len={}) because it should have had one trend change, but it has more", seedIdx, z, pc.size());
                        passed = false;
                        break;
                    }
                    trendPrev = trend;
                }

                // Counts the peaks before and after the apex. Example: five peaks with the apex at
                // index 3 give a left tail of 3 and a right tail of 1; since 3 is more than 2 × 1,
                // the cluster is rejected.
                int leftTailSize = pc.getIndexOfLargestPeak();
                int rightTailSize = pc.size() - 1 - pc.getIndexOfLargestPeak();
                if (leftTailSize > rightTailSize * 2) {
                    logger.trace("Rejecting possible cluster (seed={}, z={}, len={}) because left tail was smaller than 2x the right tail", seedIdx, z, pc.size());
                    passed = false;
                }
            }


            if (!passed) {
                return null;
            }

            // TODO: check distribution quality?
        }

        return pc;
    }

    private static class PeakDebug {
        final double mz, ti, ab;
        final int idx;

        public PeakDebug(double mz, double ti, double ab, int idx) {
            this.mz = mz;
            this.ti = ti;
            this.ab = ab;
            this.idx = idx;
        }

        @Override
        public String toString() {
            return String.format("Peak[%d]:%.2f@%.2f[%.1f]", idx, mz, ti, ab);
        }
    }

    private double getMzStep(int z) {
        // The spacing between neighbours at charge z; for example z = 2 gives about 0.5017.
        return 1.0033548378 / z;
    }

    /**
     * Finds the nearest neighbour on each side of the seed. Those two heights set the order of the
     * walks and the number of up-down turns still allowed. Each walk then steps outward one
     * spacing at a time, starting again from the seed.
     */
    private TraversalResult traverse(ClusterDetectionConfig config, IScanPeaks peaks, RTree<Integer, Point> tree, int seedIdx, int z) {
        TraversalResult tr = new TraversalResult(seedIdx, z);
        AbundanceFetcher abFetcher = config.getAbFetcher();

        double mzStep = getMzStep(z);
        double tiTol = config.getIsoTiTol();

        double deisotopingSnrOther = config.getDeisotopingSnr().get(1);
        Predicate<Integer> snrCheck;
        // When enabled, a peak with zero or negative noise still passes, the same rule as in
        // detect.
        if (deisotopingSnrOther > 0) {  // SNR check is disabled if no minimal SNR was provided
            snrCheck = (peakIdx) -> {
                double noise = peaks.getNoise(peakIdx);
                if (noise <= 0)
                    return true;
                return abFetcher.fetch(peaks, peakIdx) / noise >= deisotopingSnrOther;
            };
        } else {
            snrCheck = (peakIdx) -> true;
        }

        double mz0 = peaks.getMz(seedIdx);
        double ti0 = peaks.getTiApex(seedIdx);
        double ti0W = peaks.getTiW(seedIdx);
        double ab0 = peaks.getAbApex(seedIdx);
        double mzTol = config.getIsoMzDiff().getTolerance(mz0);

        final double maxAbundanceRatio = 100;
        // Allows neighbours to differ in abundance by at most a factor of 100 either way; abTop is
        // not used. Example: 1000 next to 5 is a ratio of 200 and fails. A zero abundance gives an
        // infinite ratio and also fails.
        AbundanceCheck abCheck = (Direction direction, double ab, double abPrev, double abTop) -> {
            switch (direction) {
                case LEFT:
                case RIGHT:
                    return abPrev > ab ? abPrev / ab <= maxAbundanceRatio : ab / abPrev <= maxAbundanceRatio;
                default:
                    throw new IllegalArgumentException();
            }
        };

        // points to the right
        {
            double mzSearchR = mz0 + mzStep * Direction.RIGHT.sign;
            double tiSearchR = ti0;
            // The first probe looks one spacing from the seed, within the m/z tolerance and within
            // the time tolerance around the seed's apex time.
            Rectangle searchAreaR = Geometries.rectangle(mzSearchR - mzTol, tiSearchR - tiTol, mzSearchR + mzTol, tiSearchR + tiTol);
            Observable<Entry<Integer, Point>> searchR = tree.search(searchAreaR);
            Iterable<Entry<Integer, Point>> isotopicNeighborSearchResR = searchR.toBlocking().toIterable();
            // Uses the seed's apex abundance as the height cap. It returns a negative index when
            // no peak qualifies, hence the >= 0 test.
            int neighborRightIndex = findBestNeighborIndex(peaks, isotopicNeighborSearchResR, ti0W, ab0, abFetcher, snrCheck);
            double neighborRightHeight = Double.NaN;
            if (neighborRightIndex >= 0 && snrCheck.test(neighborRightIndex)) {
                neighborRightHeight = abFetcher.fetch(peaks, neighborRightIndex);
                // If no neighbour is found, the first trend stays NaN, and the code below reads
                // that as an empty side.
                tr.firstTrend[Direction.RIGHT.index] = neighborRightHeight - ab0;    // TODO: may use until 1st plateau
            }

            // points to the left
            double mzSearchL = mz0 + mzStep * Direction.LEFT.sign;
            double tiSearchL = ti0;
            Rectangle searchAreaL = Geometries.rectangle(mzSearchL - mzTol, tiSearchL - tiTol, mzSearchL + mzTol, tiSearchL + tiTol);
            Observable<Entry<Integer, Point>> searchL = tree.search(searchAreaL);
            Iterable<Entry<Integer, Point>> isotopicNeighborSearchResL = searchL.toBlocking().toIterable();
            int neighborLeftIndex = findBestNeighborIndex(peaks, isotopicNeighborSearchResL, ti0W, ab0, abFetcher, snrCheck);
            double neighborLeftHeight = Double.NaN;
            if (neighborLeftIndex >= 0 && snrCheck.test(neighborLeftIndex)) {
                neighborLeftHeight = abFetcher.fetch(peaks, neighborLeftIndex);
                tr.firstTrend[Direction.LEFT.index] = neighborLeftHeight - ab0;   // TODO: may use until 1st plateau
            }

            // The walk loop continues while this counter is at most 1. Starting at 1 means the
            // seed is already treated as the one apex, so the next turn from rising to falling
            // ends the walk. The counter is shared by both walks, so once the first walk pushes it
            // above 1, the second walk does not run.
            int upDownChanges = 0;
            List<Direction> directions = new ArrayList<>(2);
            boolean leftNan = Double.isNaN(tr.firstTrend[Direction.LEFT.index]);
            boolean rightNan = Double.isNaN(tr.firstTrend[Direction.RIGHT.index]);
            // detect only calls this after finding a neighbour one spacing above, but the check
            // here uses different limits, so both sides can still come back empty.
            if (leftNan && rightNan) {
                logger.debug("Both neighbors NaN - not possible, we only got here because we detected a possible isotopic peak at 1/z distance.");
                return null;
            } else if (!leftNan && !rightNan) {
                // The heights here come from the abundance fetcher, while ab0 is the apex
                // abundance read directly.
                if (neighborLeftHeight > ab0 && neighborRightHeight > ab0) {
                    // This is not a good local max, not a good cluster seed.
                    logger.trace("Both peaks to left and right of seed are higher, this is not allowed");
                    return null;
                } else if (neighborLeftHeight < ab0 && neighborRightHeight < ab0) {
                    // Local Max with neighbors
                    upDownChanges = 1;
                    directions.add(Direction.RIGHT);
                    directions.add(Direction.LEFT);
                } else if (neighborLeftHeight > ab0) {
                    upDownChanges = 0;
                    directions.add(Direction.LEFT);
                    directions.add(Direction.RIGHT);
                } else {
                    upDownChanges = 0;
                    directions.add(Direction.RIGHT);
                    directions.add(Direction.LEFT);
                }
            } else if (leftNan && neighborRightHeight < ab0) {
                // local max, neighbors only to the right
                logger.trace("local max, neighbors only to the right");
                upDownChanges = 1;
                directions.add(Direction.RIGHT);
            } else if (rightNan && neighborLeftHeight > ab0) {
                logger.trace("not a local max, neighbors only to the left");
                // not a good cluster seed
                upDownChanges = 0;
                directions.add(Direction.LEFT);
            }

            for (Direction direction : directions) {
                int iteration = 0;
                double prevAbChange = Double.NaN;
                double prevAb = ab0;
                // Tracks the running maximum for abCheck, which currently ignores it.
                double abTop = ab0; // max ab on the peak
                double prevTi = ti0;
                double prevTiW = ti0W;
                // Max one U-turn (only valleys and peaks will change trend, and there's no use in repeating that pattern twice).
                while (upDownChanges <= 1) {
                    // The m/z target is always measured from the seed, at a whole number of steps.
                    // The time centre and the width reference follow the last accepted peak, so
                    // the walk can drift along the time axis.
                    double mzSearch = mz0 + direction.sign * mzStep * (iteration + 1);
                    double tiSearch = prevTi;

                    Rectangle searchArea = Geometries.rectangle(mzSearch - mzTol, tiSearch - tiTol, mzSearch + mzTol, tiSearch + tiTol);
                    Iterable<Entry<Integer, Point>> isotopicNeighborSearchRes = tree.search(searchArea).toBlocking().toIterable();

                    // The last accepted abundance caps the height of the next neighbour.
                    int bestNeighborIndex = findBestNeighborIndex(peaks, isotopicNeighborSearchRes, prevTiW, prevAb, abFetcher, snrCheck);
                    if (bestNeighborIndex < 0)
                        break;  // End the pattern searching in this direction.

                    // check abundance trend
                    double bestNeighborAb = abFetcher.fetch(peaks, bestNeighborIndex);
                    double abChange = bestNeighborAb - prevAb;
                    // The first step has no earlier change to compare with, so it cannot count a
                    // turn.
                    if (!Double.isNaN(prevAbChange)) {
                        if ((prevAbChange > 0 && abChange < 0)) {
                            ++upDownChanges;
                        }
                    }

                    // if the peak passes the requirements, add it to the list for current direction
                    if (abCheck.test(direction, bestNeighborAb, prevAb, abTop)) {
                        tr.peakLists[direction.index].add(bestNeighborIndex);
                        prevAb = bestNeighborAb;
                        prevTi = peaks.getTiApex(bestNeighborIndex);
                        prevTiW = peaks.getTiW(bestNeighborIndex);
                        prevAbChange = abChange;

                        // update the top
                        abTop = Math.max(abTop, bestNeighborAb);
                    }

                    ++iteration;
                }
            }
        }

        return tr;
    }

    /**
     * Among the search hits that pass the SNR test, picks the tallest one that is no higher than
     * maxHeight and whose time width is within a factor of two of timeSpan. It returns
     * Integer.MIN_VALUE when nothing qualifies.
     */
    private int findBestNeighborIndex(IScanPeaks peaks, Iterable<Entry<Integer, Point>> isotopicNeighborSearchRes, double timeSpan, double maxHeight, AbundanceFetcher abFetcher, Predicate<Integer> snrCheck) {
        if (timeSpan == 0.0) {
            logger.debug("Error checking time span overlaps while finding best neighbors during isotopic grouping, seed ion time span was zero.");
        }

        double neighborMaxHeight = Double.NaN;
        int index = Integer.MIN_VALUE;

        for (Entry<Integer, Point> isotopicNeighborPt : isotopicNeighborSearchRes) {
            int idx = isotopicNeighborPt.value();

            if (!snrCheck.test(idx))
                continue;

            double abApex = abFetcher.fetch(peaks, idx);

            // Skips peaks above the cap and peaks no taller than the best found so far, so among
            // equal heights the first one seen wins.
            if ((abApex > maxHeight) || (!Double.isNaN(neighborMaxHeight) && !(neighborMaxHeight < abApex))) {
                continue;
            }

            double ti2W = peaks.getTiW(idx);
            // A zero width is only logged here; it then fails the ratio test below, since 0
            // divided by a width is 0 and 0/0 is NaN.
            if (ti2W == 0.0) {
                logger.debug("Error checking time span overlaps while searching for best neighbors during isotopic grouping. Possible NEIGHBOR peak time span was zero.");
            }

            // Example: widths 0.4 and 0.6 give about 0.67 and pass, while 0.2 and 0.6 give about
            // 0.33 and fail. The best height changes only on a pass, so a taller peak of the wrong
            // width does not block a shorter one that fits.
            if (Math.min(ti2W, timeSpan) / Math.max(ti2W, timeSpan) >= 0.5) {
                neighborMaxHeight = abApex;
                index = idx;
            }
        }

        return index;
    }

    /**
     * Records one walk: the seed, the charge, the peaks found in each direction in outward order,
     * and the first abundance change on each side.
     */
    private class TraversalResult {
        final int idxSeed;
        final int z;
        final IntArrayList[] peakLists;
        double[] firstTrend; // from apex to neighbor

        TraversalResult(int seedIdx, int z) {
            this.idxSeed = seedIdx;
            this.z = z;
            this.peakLists = new IntArrayList[2];
            this.peakLists[Direction.LEFT.index] = new IntArrayList(5);
            this.peakLists[Direction.RIGHT.index] = new IntArrayList(5);
            this.firstTrend = new double[2];
            Arrays.fill(this.firstTrend, Double.NaN);
        }

        public int size() {
            // Counts the seed plus both direction lists.
            return 1 + peakLists[Direction.LEFT.index].size() + peakLists[Direction.RIGHT.index].size();
        }

        PeakCluster toPeakCluster(IScanPeaks peaks, ClusterDetectionConfig config) {
            PeakCluster pc = new PeakCluster(size());

            pc.setCharge(z);
            IntArrayList peakIdxsInScan = pc.getPeakIdxsInScan();
            // The left list is read in reverse, so indices run from the outermost left peak,
            // through the seed, to the outermost right peak, which is the order the shape checks
            // in findCluster read.
            for (int i = peakLists[Direction.LEFT.index].size() - 1; i >= 0; --i) {
                peakIdxsInScan.add(peakLists[Direction.LEFT.index].getQuick(i));
            }
            peakIdxsInScan.add(idxSeed);
            for (int i = 0; i < peakLists[Direction.RIGHT.index].size(); ++i) {
                peakIdxsInScan.add(peakLists[Direction.RIGHT.index].getQuick(i));
            }

            // Determine index of the largest peak (apex)
            AbundanceFetcher abFetcher = config.getAbFetcher();
            int idxTop = 0;
            double valTop = abFetcher.fetch(peaks, peakIdxsInScan.getQuick(idxTop));
            for (int i = 0; i < peakIdxsInScan.size(); ++i) {
                double valCur = abFetcher.fetch(peaks, peakIdxsInScan.getQuick(i));
                // The strict comparison keeps the first of several equal maxima as the apex.
                if (valCur > valTop) {
                    valTop = valCur;
                    idxTop = i;
                }
            }
            pc.setIndexOfLargestPeak(idxTop);
            // The cluster's noise is taken from its apex peak alone.
            pc.setNoise(peaks.getNoise(peakIdxsInScan.getQuick(idxTop)));

            return pc;
        }
    }

    /**
     * Lets the walk's acceptance rule receive the direction, the candidate and previous
     * abundances, and the running maximum.
     */
    private interface AbundanceCheck {
        boolean test(Direction direction, double ab, double abPrev, double abTop);
    }

}
