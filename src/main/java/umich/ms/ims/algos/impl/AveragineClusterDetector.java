package umich.ms.ims.algos.impl;

import cern.colt.GenericSorting;
import cern.colt.Swapper;
import cern.colt.function.tint.IntComparator;
import cern.colt.list.tdouble.DoubleArrayList;
import cern.colt.list.tint.IntArrayList;

import com.github.chhh.utils.MathUtils;
import com.github.davidmoten.rtree.Entry;
import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Point;
import com.github.davidmoten.rtree.geometry.Rectangle;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.util.FastMath;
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
import umich.ms.ims.data.api.PeakClusterWeighted;
import umich.ms.ims.isodistr.api.ISpectrumTemplate;
import umich.ms.ims.isodistr.api.ISpectrumTemplateProvider;
import umich.ms.ims.isodistr.impl.AveragineTemplateProvider;
import umich.ms.ims.options.MzDiff;
import umich.ms.ims.utils.GeometryUtils;
import umich.ms.ims.utils.MassUtils;
import umich.ms.ims.utils.StatsUtils;

public class AveragineClusterDetector implements IsotopicClusterDetector {

    private static final Logger logger = LoggerFactory.getLogger(AveragineClusterDetector.class);
    private static DecimalFormat DF1 = new DecimalFormat("0.0");
    private static DecimalFormat DF2 = new DecimalFormat("0.00");
    private static DecimalFormat DF3 = new DecimalFormat("0.000");
    private static ISpectrumTemplateProvider templates;

    static {
        templates = new AveragineTemplateProvider(50, 10000);
    }



    @Override
    public PeakClusteringTask detect(final ClusterDetectionConfig config, final PeakClusteringTask task) throws PeakClusteringException {
        try {
            List<PeakCluster> result;
            logger.debug("Thread [{}] started detect() for task {} area {}.",
                    Thread.currentThread().getName(), task.id, GeometryUtils.rectangleToShortString(task.guardArea));
            RTreeTyped<Integer, ?> treeGeneric = task.treePeaks;
            // make sure we got a PEAKS tree
            if (!treeGeneric.getGeometryType().isAssignableFrom(Point.class))
                throw new PeakClusteringException("Incorrect RTree type provided", task);

            @SuppressWarnings("unchecked") // checked by the if() block before
            RTree<Integer, Rectangle> tree = (RTree<Integer, Rectangle>)treeGeneric.getTree();
            Observable<Entry<Integer, Rectangle>> search = tree.search(task.searchArea);
            final IScanPeaks peaks = task.peaks;
            // Seeds are sorted by apex abundance, highest first. Strong peaks therefore claim
            // their clusters first and blacklist their members, and weaker members of those
            // clusters are never used as seeds.
            List<Entry<Integer, Rectangle>> seeds = search.
                    toSortedList((e0, e1) -> Double.compare(peaks.getAbApex(e1.value()), peaks.getAbApex(e0.value()))) // sort descending
                    .toBlocking().first();
            logger.debug("Thread [{}], task {}, area {} contained {} peaks",
                    Thread.currentThread().getName(), task.id, GeometryUtils.rectangleToShortString(task.guardArea), seeds.size());

            MzDiff isoMzDiff = config.getIsoMzDiff();
            double tiTol = config.getIsoTiTol();
            int zLo = config.getChargeLo();
            int zHi = config.getChargeHi();
            // Index 0 holds the SNR threshold for seeds, index 1 the threshold for the other
            // cluster peaks.
            double deisotopingSnrSeed = config.getDeisotopingSnr().get(0);
            double deisotopingSnrOther = config.getDeisotopingSnr().get(1);
            AbundanceFetcher abFetcher = task.config.getAbFetcher();
            HashSet<Integer> disallowedSeeds = new HashSet<>(seeds.size()); // blacklist of seeds

            result = new ArrayList<>();
            try {
                for (Entry<Integer, Rectangle> seed : seeds) {
                    int seedIdx = seed.value(); // index of the seed peak in the IScanPeaks object
                    logger.trace("Searching with {} as seed.", seedIdx);
                    if (disallowedSeeds.contains(seedIdx)) {
                        logger.trace("Searching with {} as seed cancelled, the peak is in black-list.", seedIdx);
                        continue; // blacklist of seeds check
                    }
                    double seedNoise = peaks.getNoise(seedIdx);
                    // The SNR filter applies only when the threshold is positive and the noise is
                    // positive. A seed with zero noise skips the check and is kept.
                    if (deisotopingSnrSeed > 0 && seedNoise > 0) {
                        // check whether this seed is even worth considering
                        double seedAb = abFetcher.fetch(peaks, seedIdx);
                        double seedSnr = seedAb / seedNoise;
                        if (seedSnr < deisotopingSnrSeed) {
                            logger.trace("Searching with {} as seed cancelled, min SNR={} observed SNR={}.",
                                    seedIdx, deisotopingSnrSeed, seedSnr);
                            continue;
                        }
                    }

                    double mz0 = peaks.getMz(seedIdx);
                    double im0 = peaks.getTiApex(seedIdx);
                    // The m/z tolerance is evaluated once at the seed's m/z and reused for every
                    // spacing check of this seed.
                    double mzTol = isoMzDiff.getTolerance(mz0);
                    // search rectangle that can include peaks from charges from 1 to infinity (to the right of the seed),
                    // 1.0033548378 is the C13-C12 mass difference
                    final Rectangle searchCharge = Geometries.rectangle(
                            mz0, im0 - tiTol,
                            mz0 + 1.0033548378 + mzTol * 2.0, im0 + tiTol);
                    List<Entry<Integer, Rectangle>> chargeCheckEntries = tree.search(searchCharge)
                            .toSortedList((o1, o2) -> Double.compare(peaks.getMz(o1.value()), peaks.getMz(o2.value())))
                            .toBlocking().first();

                    List<AlignmentScore> clusterCandidates = new ArrayList<>(chargeCheckEntries.size());
                    for (Entry<Integer, Rectangle> chargeCheckEntry : chargeCheckEntries) {
                        int nextRightIdx = chargeCheckEntry.value();
                        if (nextRightIdx == seedIdx) { // skip the seed peak
                            continue;
                        }
                        // search peaks to the RIGHT from seed, ordered by MZ ascending
                        double mz1 = peaks.getMz(nextRightIdx);
                        // The search rectangle starts at mz0, so peaks with the same m/z as the
                        // seed are returned too; <= drops them.
                        if (mz1 <= mz0) { // skip peaks to the LEFT of the seedPeak - they will appear in the results of searches with them as seeds
                            continue;
                        }
                        // Requires at least half of the vertical extent to overlap with the seed's
                        // geometry.
                        if (GeometryUtils.verticalIntersectionRel(chargeCheckEntry.geometry(), seed.geometry()) < 0.5) {
                            continue; // the intersection isn't too big - the peaks are too far from each other
                        }

                        double noise1 = peaks.getNoise(nextRightIdx);
                        if (deisotopingSnrOther > 0 && noise1 > 0) {
                            // check whether this seed is even worth using
                            double ab1 = abFetcher.fetch(peaks, nextRightIdx);
                            double snr1 = ab1 / noise1;
                            if (snr1 < deisotopingSnrOther) {
                                logger.trace("Charge check with seed={}, neighbor={} cancelled, min SNR={} observed SNR={}.",
                                        seedIdx, nextRightIdx, deisotopingSnrOther, snr1);
                                continue;
                            }
                        }

                        double mzDeltaObserved = mz1 - mz0;
                        double mzDeltaR = 1.0033548378 / mzDeltaObserved;
                        // Rounding to the nearest charge: an observed spacing of 0.5017 gives 2.0
                        // and z=2, and 0.34 gives 2.95 and z=3. Adding 0.5 before the cast rounds
                        // correctly because the ratio is always positive.
                        int z = (int)(mzDeltaR + 0.5); // as an integer

                        if (z < zLo || z > zHi) { // check charge is in the range
                            logger.trace("Seed {} and next peak {} rejected, calculated charge {} is outside of " +
                                    "allowed range {}-{}", seedIdx, nextRightIdx, z, zLo, zHi);
                            continue; // if charge is off allowed range, can skip it
                        }

                        // 1.007276466812 is the proton mass
                        double m0Neutral = MassUtils.mzToNeutral(mz0, z, 1.007276466812);
                        ISpectrumTemplate template = templates.forMass(m0Neutral);
                        if (template == null) {
                            logger.debug("No template for mass {}, skipping seed {}", m0Neutral, seedIdx);
                            continue;
                        }
                        double mzSpacingAtApexNoCharge;
                        // If the largest peak is the last one it has no next peak, so the spacing
                        // between peaks 0 and 1 is used instead.
                        if (template.indexOfLargestPeak() < template.length()-1) {
                            mzSpacingAtApexNoCharge = template.dmToNextPeak(template.indexOfLargestPeak());
                        } else {
                            // MZ diff between 0th and 1st peak, the largest peak happens to be the 0th one
                            mzSpacingAtApexNoCharge = template.dmToNextPeak(0);
                        }
                        if (template == null || template.length() == 1) {
                            logger.debug("No template found for peak index={}, mz={}, im={}", seedIdx, mz0, im0);
                            continue; // TODO: implement reporting peaks without satellites, on lower charges
                        }

                        // Expected spacing at this charge: a template spacing near 1.003 at z=2
                        // gives about 0.5017.
                        double mzDeltaExpected = mzSpacingAtApexNoCharge / z;
                        // Rejects spacings that fall between integer charges. A ratio of 2.4
                        // rounds to z=2 but is 0.4 away, so it is dropped.
                        if (Math.abs(mzDeltaR - z) <= 0.25 && z <= zHi && z >= zLo) {
                            double mzDiff = Math.abs(mzDeltaExpected - mzDeltaObserved);
                            if (mzDiff > mzTol) {
                                logger.trace("Seed {} and next peak {} rejected because mass diff ({}) was too far from expected ({})",
                                        seedIdx, nextRightIdx, mzDeltaObserved, mzDeltaExpected);
                                continue;
                            }
                            // TODO: better estimate of possible chimeric precursors
                            AlignmentScore score = findCluster(task.config, peaks, tree, seedIdx, z, template, isoMzDiff, tiTol);
                            if (score != null) {
                                PeakClusterWeighted pc = score.peakCluster;
                                // Different neighbours can lead findCluster to the same cluster,
                                // so duplicates are detected with PeakCluster.equals.
                                boolean isAlreadyPresent = false;
                                for (AlignmentScore as : clusterCandidates) {
                                    if (pc.equals(as.peakCluster)) {
                                        logger.trace("Rejecting possible peak cluseter (seed={}, z={}, len={}), similar cluster already added.",
                                                seedIdx, z, pc.getPeakIdxsInScan().size());
                                        isAlreadyPresent = true;
                                        break;
                                    }
                                }
                                if (!isAlreadyPresent) {
                                    logger.trace("Found possible peak cluseter (seed={}, z={}, len={})",
                                            seedIdx, z, pc.getPeakIdxsInScan().size());
                                    clusterCandidates.add(score);
                                }
                            }
                        }
                    }

                    // 3 possible situations: exactly one cluster, several clusters, or none
                    if (clusterCandidates.size() == 1) {
                        addPeakClusters(clusterCandidates.get(0), disallowedSeeds, result, peaks);
                    } else if (clusterCandidates.size() > 1) {
                        // several possible clusters were detected, need to choose the one to report
                        logger.trace("Several cluster candidates found ({}) for seed {} (mz:{}, im:{})",
                                clusterCandidates.size(), seedIdx, peaks.getMz(seedIdx), peaks.getTi(seedIdx));
                        final double[] candidateIntensities = clusterCandidates.stream().mapToDouble(score -> score.abSum).toArray();
                        Swapper swap = (a, b) -> {
                            AlignmentScore as = clusterCandidates.get(a);
                            clusterCandidates.set(a, clusterCandidates.get(b));
                            clusterCandidates.set(b, as);
                            double ab = candidateIntensities[a];
                            candidateIntensities[a] = candidateIntensities[b];
                            candidateIntensities[b] = ab;
                        };
                        IntComparator comp = (a, b) -> Double.compare(candidateIntensities[b], candidateIntensities[a]);
                        GenericSorting.mergeSort(0, clusterCandidates.size(), comp, swap);
                        AlignmentScore mostIntenseCandidate = clusterCandidates.get(0);
                        addPeakClusters(mostIntenseCandidate, disallowedSeeds, result, peaks);
                    } else {
                        // nothing was detected, report a "cluster" of a single peak
                        PeakCluster pc = treatSinglePeak(task.config, seedIdx, peaks);
                        if (pc != null) {
                            result.add(pc);
                        }
                    }
                }
            } finally {
                // Runs even when the loop throws, so clusters found before the failure stay on the
                // task. An empty result leaves task.clusters untouched.
                if (!result.isEmpty()) {
                    task.clusters = result;
                }
            }
            logger.debug("Thread [{}] finished detect() for task {} area {}",
                    Thread.currentThread().getName(), task.id, GeometryUtils.rectangleToShortString(task.guardArea));
            return task;
        } catch (Exception e) {
            // Every failure, including runtime exceptions, reaches the caller as
            // PeakClusteringException carrying the task.
            throw new PeakClusteringException(e, task);
        }
    }

    @Override
    public RTreeType treeType() {
        return RTreeType.AREA;
    }


    /**
     * Gaussian weight of a peak at a location, with each offset measured in sigmas derived from
     * the peak's FWHM. A peak exactly at the location gives 1; an offset of one sigma in one axis
     * gives exp(-0.5), about 0.607.
     */
    private double calcPeakWeight(IScanPeaks peaks, final Location loc) {
        final int i = loc.peakIndex;
        double mzSd = MathUtils.sigmaFromFwhm(peaks.getMzW(i));
        double tiSd = MathUtils.sigmaFromFwhm(peaks.getTiW(i));
        double d1 = FastMath.pow((peaks.getMz(i) - loc.mz) / mzSd, 2) + FastMath.pow((peaks.getTi(i) - loc.ti)/tiSd, 2);
        d1 = FastMath.exp(-0.5 * d1);
        return d1;
    }


    /**
     * Tries to find a valid {@link PeakCluster} using the {@code seedIdx} peak as a "seed".
     * @param tree
     *  tree containing {@link IScanPeaks} indexes for all peaks
     *
     * @param seedIdx
     *    peak, from which to start chasing satellites
     *
     * @param z
     *    charge of the seed peak
     *
     * @return
     *    {@link AlignmentScore} object or NULL if no valid cluster can be found given the parameters
     */
    private AlignmentScore findCluster(ClusterDetectionConfig conf, IScanPeaks peaks, RTree<Integer, Rectangle> tree,
                                       int seedIdx, final int z, ISpectrumTemplate template, MzDiff isoMzDiff,
                                       double tiTol) {

        // A single-peak template has no spacing to follow, so the traversal below needs at least
        // two peaks.
        if (template.length() < 2) {
            throw new IllegalStateException("All templates are expected to have at least two peaks");
        }

        AbundanceFetcher abFetcher = conf.getAbFetcher();

        // the seed peak is aligned with the largest peak of the template
        Location locSeed = new Location();               // location of the seed peak
        locSeed.peakIndex = seedIdx;
        // The seed is aligned with the template's largest peak and gets full weight 1.
        locSeed.templateIndex = template.indexOfLargestPeak();        // relative to the template
        locSeed.mz = peaks.getMz(seedIdx);              // m/z
        double mzTol = isoMzDiff.getTolerance(locSeed.mz);
        locSeed.ti = peaks.getTiApex(seedIdx);          // ion mobility
        locSeed.weight = 1;
        locSeed.ab = abFetcher.fetch(peaks, seedIdx) * locSeed.weight; // abundance * weight of this peak
        locSeed.prevPeakRatio = Double.NaN;             // n/a for the seed

        TemplateTraversalResult res = new TemplateTraversalResult(template, z, locSeed, peaks);

        // Both directions start from the seed; RIGHT fills template indexes above the seed, LEFT
        // those below.
        Direction[] directions = new Direction[] {
                Direction.RIGHT, // RIGHT increasing MZ
                Direction.LEFT  // LEFT decreasing MZ
        };

        for (Direction direction : directions) {
            Location loc0 = new Location(); // this will serve as the starting point for the next peak search
            loc0.copy(locSeed);

            // idx s.t. template.get(idx) is the loc that we're trying to find from the previous one
            int nextLocIndex = loc0.templateIndex + direction.sign;
            Location loc1;
            // Template indexes may run from -1 to template.length(), one step past each end.
            // TemplateTraversalResult.add stores index+1, so these land in the two extra slots of
            // the locations array.
            while (nextLocIndex >= -1 && nextLocIndex <= template.length()) {
                loc1 = nextPeak(tree, peaks, direction, locSeed, loc0,  template, z, mzTol, tiTol, abFetcher);
                if (loc1 == null) {
                    break; // there were no matching peaks to the one chosen
                }
                // TODO: we could at this point do a quick check that the loc1 we just added adheres to the template
                res.add(loc1);
                loc0 = loc1;
                nextLocIndex = loc0.templateIndex + direction.sign;
            }
        }


        // Minimum Pearson correlation between template and observed intensities for clusters of 3
        // or more peaks.
        double minCorr = 0.7;
        int minNumPeaks = conf.getMinNumPeaks();
        AlignmentScore score =  res.score(minCorr, minNumPeaks);
        if (score != null && score.peakCluster != null) {
            // need to apply the minNumPeaks
            int numPeaksTotal = score.peakCluster.size();
            // The cluster size is checked again after scoring, since the reported cluster can be
            // shorter than the traversed range.
            if (numPeaksTotal < minNumPeaks) {
                logger.trace("Only {}/{} peaks detected in cluster (seed={}, z={}), not reporting",
                        numPeaksTotal, minNumPeaks, seedIdx, z);
                return null;
            } else {
                // looks good
                return score;
            }
        } else {
            return null;
        }
    }


    private Location nextPeak(RTree<Integer, Rectangle> tree, IScanPeaks peaks, Direction direction, Location locSeed,
                              Location loc, ISpectrumTemplate template, int z, double mzTol, double tiTol, AbundanceFetcher abFetcher) {

        double mzDiff;

        switch (direction) {

            case RIGHT:
                // Past either end of the template, the spacing of the last template pair is
                // reused, so satellites can be chased one step beyond the template.
                if (loc.templateIndex >= 0 && loc.templateIndex <= (template.length() - 2)) {
                    mzDiff = template.dmToNextPeak(loc.templateIndex, z);
                } else {
                    mzDiff = template.dmToNextPeak((template.length() - 2), z);
                }
                break;
            case LEFT:
                // Outside indexes 1..length-2 the spacing between peaks 0 and 1 is used.
                if (loc.templateIndex >= 1 && loc.templateIndex <= (template.length() - 2)) {
                    mzDiff = template.dmToNextPeak(loc.templateIndex - 1, z);
                } else {
                    mzDiff = template.dmToNextPeak(0, z);
                }
                break;
            default:
                throw new IllegalStateException("Unsupported direction");
        }

        double mzBase = loc.mz + mzDiff * direction.sign;
        double abBase = abFetcher.fetch(peaks, loc.peakIndex) * loc.weight;

        // The ion mobility window stays centred on the seed, not on the previous peak, so every
        // cluster member lies within tiTol of the seed.
        Rectangle searchArea = Geometries.rectangle(
                mzBase - mzTol, locSeed.ti - tiTol,
                mzBase + mzTol, locSeed.ti + tiTol);

        final Observable<Entry<Integer, Rectangle>> search = tree.search(searchArea);

        // [0] - scratch location, [1] - best location found so far
        final Location[] locs = new Location[] { new Location(), null};
        // Stays 1 when the template has no neighbour in this direction.
        double expRatioToPrevPeak = 1;
        switch (direction) {
            case RIGHT:
                if (loc.templateIndex < template.length() - 1) {
                    expRatioToPrevPeak = template.intensity(loc.templateIndex + 1) / template.intensity(loc.templateIndex);
                }
                break;
            case LEFT:
                if (loc.templateIndex >= 1) {
                    expRatioToPrevPeak = template.intensity(loc.templateIndex - 1) / template.intensity(loc.templateIndex);
                }
                break;
        }
        final double expRatio = expRatioToPrevPeak;
        search.forEach( e -> {
            Integer peakIdx = e.value();
            final Location locTmp = locs[0];
            locTmp.templateIndex = loc.templateIndex + direction.sign;
            locTmp.peakIndex = peakIdx;
            locTmp.ti = locSeed.ti; // IM doesn't change from seed
            // sets peak's mz, im, index, then use it to calc peak weight
            locTmp.mz = peaks.getMz(peakIdx);
            // locTmp.mz is the peak's own m/z, so only the mobility offset from the seed affects
            // the weight.
            locTmp.weight = calcPeakWeight(peaks, locTmp);
            // calculated weighted ab
            locTmp.ab = locTmp.weight * abFetcher.fetch(peaks, peakIdx);

            if (locTmp.ab <= 0) // skip if peak has zero or negative intensity
                return;

            // Satellites must not be more intense than the peak they are reached from, so
            // intensities never rise moving away from the seed.
            if (locTmp.ab > abBase)// skip if satellite has larger intensity than the previous peak
                return;

            locTmp.prevPeakRatio = locTmp.ab / loc.ab;

            Location locBest = locs[1];
            if (locBest == null) {
                locBest = new Location(); // first time here
                locBest.copy(locTmp);
                locs[1] = locBest;
            } else {
                // choose the one whose ratio to previous peak is
                // closer to expected
                double r1 = Math.abs(locTmp.prevPeakRatio - expRatio);
                double r2 = Math.abs(locBest.prevPeakRatio - expRatio);
                // On a tie the earlier hit is kept.
                if (r1 < r2) {
                    locBest.copy(locTmp);
                }
            }
        });

        return locs[1];
    }

    /**
     * Used only when minNumPeaks is 1 or less. Charge Integer.MIN_VALUE and score NaN mark a peak
     * without a charge assignment.
     */
    private PeakCluster treatSinglePeak(ClusterDetectionConfig config, int index, IScanPeaks peaks) {
        if (config.getMinNumPeaks() > 1)
            return null; // TODO: for reporting single (0,n)-charge peaks, we pretend that a single peak cluster is OK
        PeakCluster pc = new PeakCluster(1);
        pc.getPeakIdxsInScan().add(index);
        pc.setIndexOfLargestPeak(0);
        pc.setNoise(peaks.getNoise(index));
        pc.setScore(Double.NaN);
        pc.setComputedAb(config.getAbFetcher().fetch(peaks, index));
        pc.setComputedMz(peaks.getMz(index));
        pc.setCharge(Integer.MIN_VALUE);
        return pc;
    }

    /**
     * Add the disallowed and valid seed peak indexes into the respective lists.
     *
     * @param score
     *    the detected cluster
     * @param disallowed
     *    a list to which found seed peaks will be added. These peaks are disallowed to
     *    become new seeds.
     * @param peakClusters
     *    a list to which a valid cluster will be added
     *
     * @param peaks
     */
    private void addPeakClusters(AlignmentScore score, HashSet<Integer> disallowed, List<PeakCluster> peakClusters, IScanPeaks peaks) {
        addDisallowedSeedPeaks(score, disallowed, peaks);
        peakClusters.add(score.peakCluster);
    }

    /**
     * Blacklists every location from locLo to locHi. In the main scoring path this is the whole
     * traversed range, which can be wider than the peaks in the reported cluster.
     */
    private void addDisallowedSeedPeaks(AlignmentScore score, HashSet<Integer> disallowed, IScanPeaks peaks) {
        int notAdded = 0;
        for (int i = score.locLo; i < score.locHi; i++) {
            Location l = score.locations[i];
            disallowed.add(l.peakIndex);
        }
        if (notAdded > 0) {
            logger.trace("Didn't add {}/{} peaks to disallowed, reason: distance threshold",
                    notAdded, score.locHi - score.locLo);
        }
    }


    /**
     * Mutable match of a scan peak to a template index. The MIN_VALUE and NaN defaults mean the
     * field is not set yet; copy() lets a scratch instance be reused.
     */
    private class Location {
        int peakIndex = Integer.MIN_VALUE;
        int templateIndex = Integer.MIN_VALUE;
        double weight = Double.NaN;
        double ab = Double.NaN, mz = Double.NaN, ti = Double.NaN;
        double prevPeakRatio = Double.NaN;

        void copy(Location from) {
            peakIndex = from.peakIndex;
            templateIndex = from.templateIndex;
            weight = from.weight;
            ab = from.ab;
            mz = from.mz;
            ti = from.ti;
            prevPeakRatio = from.prevPeakRatio;
        }

        @Override
        public String toString() {
            return String.format("Location{" +
                    "peakIndex=%d, templateIndex=%d, weight=%.2f, ab=%.1f, mz=%.4f, ti=%.2f, prevPeakRatio=%.3f}",
                    peakIndex, templateIndex, weight, ab, mz, ti, prevPeakRatio);
        }
    }

    /**
     * Use Pearson correlation to determine, how good the alignment of the template to
     * locations array is at index at this location in locations array.
     */
    private class TemplateTraversalResult {
        final ISpectrumTemplate template;
        final int z;
        final IScanPeaks peaks;
        final Location[] locations;
        final int initPeakIdxInLocationsArray;


        public TemplateTraversalResult(ISpectrumTemplate template, int z, Location loc0, IScanPeaks peaks) {
            this.template = template;
            this.z = z;
            this.peaks = peaks;
            // Two slots more than the template: slot 0 holds template index -1 and the last slot
            // holds index length. For a 5-peak template that is 7 slots.
            locations = new Location[template.length() + 2];
            initPeakIdxInLocationsArray = add(loc0);
        }

        /**
         * The slot is template index + 1; a later location with the same index overwrites the
         * earlier one.
         */
        int add(Location loc) {
            int index = loc.templateIndex + 1;
            locations[index] = loc;
            return index;
        }

        /**
         * Traversal moves outward from the seed one template step at a time and stops at the first
         * miss, so the filled slots are contiguous. The loops below rely on that when they read
         * every slot between locLo and locHi.
         */
        AlignmentScore score(double minCorr, int minNumPeaks) {
            int tmp = 0;
            for (int i = 0; i < locations.length; i++) {
                if (locations[i] != null) {
                    tmp = i;
                    break;
                }
            }

            // filled region
            int locLo = tmp;
            tmp = 0;
            for (int i = locations.length-1; i >= 0; i--) {
                if (locations[i] != null) {
                    tmp = i + 1;
                    break;
                }
            }
            // Exclusive upper bound; locHi - locLo is the number of filled slots.
            int locHi = tmp;
            int locationsSize = locHi - locLo;
            int templateSize = template.length();

            tmp = locLo;
            for (int i = locLo+1; i < locHi; i++) {
                if (locations[i].ab > locations[tmp].ab) {
                    tmp = i;
                }
            }

            // index of location with the highest intensity
            int locMaxIdx = tmp;

            // Too few traversed peaks, or a template shorter than the minimum, ends scoring before
            // any correlation is done.
            if (locationsSize < minNumPeaks || templateSize < minNumPeaks) {
                return null;
            }

            // One or two locations are scored without correlation, since Pearson needs at least
            // three points to mean anything here.
            switch (locationsSize) {
                case 0:
                    logger.warn("locationSize was zero, should not be happening, notify developers");
                    return null;
                case 1:
                    return scorePeak1(locLo);
                case 2:
                    return scorePeak2(locLo, locHi);
                default:
                    break;
            }

            // after initial cleanup we know that the template and locs arrays are >= 2

            // the arrays have different sizes, so the cross-correlation is not limited to only one
            // shift position where we overlap locs and template with eachother exactly
            // we can shift the template along the locs and check how well they correlate in the window
            int shiftMin = -1 * (locationsSize-1);
            int shiftMax = templateSize-1;
            int[] shifts = new int[(shiftMax+Math.abs(shiftMin)) + 1];

            for (int i = 0; i < shifts.length; i++) {
                shifts[i] = shiftMin + i;
            }

            // we're maximizing dotproduct to find the optimal shift such that this dotproduct is maximally
            // higher than other dot-products, i.e. there's very good positioning of two vectors
            // it's pretty similar but more naive than running correlation score (Pearson) on all possible shifts,
            // as we don't care about absolute values of correlation and find the specially optimized situation

            double[] dot = new double[shifts.length];
            for (int shiftIdx = 0; shiftIdx < dot.length; shiftIdx++) {
                int shift = shifts[shiftIdx];
                dot[shiftIdx] = 0;
                // idx in template, the next element in this position to element in loc that we use for dp
                int tplLo = Math.max(0, shift); // tpl:0 (if shift <= 0), tpl:shift (if shift > 0);

                for (int i = tplLo; i < templateSize; i++) {
                    // locLo + i - shift >= locLo  // don't try to access ever anything to the left of the rectangular section
                    // locLo + i - shift < locHi   // and anything to the right either
                    int locPos = locLo + i - shift;
                    if (locPos < locLo) continue;
                    if (locPos >= locHi) break;
                    dot[shiftIdx] += locations[locPos].ab * template.intensity(i);
                }
            }

            // get the index of the best correlation
            int bestShiftIndex = 0;
            // The comparison is strict, so on equal dot products the lowest shift wins.
            for (int i = 0; i < dot.length; i++)
                if (dot[i] > dot[bestShiftIndex])
                    bestShiftIndex = i;

            int bestShift = shifts[bestShiftIndex];

            // shift information can be used to improve the correlation score by removing any leading/ending
            // elements of template or location which don't participate when the shift is applied
            int overlapLocLo = Math.max(locLo, locLo - bestShift);
            int overlapTplLo = Math.max(0, bestShift);
            int overlapSize = 0;
            for (int i = overlapTplLo; i < templateSize; i++) {
                int locPos = locLo + i - bestShift;
                if (locPos >= locHi) break;
                overlapSize++;
            }

            // Slots or template peaks outside the overlap do not take part in the score, so the
            // minimum is checked on the overlap alone.
            if (overlapSize < minNumPeaks) {
                // no point correlating anymore
                Location l = locations[initPeakIdxInLocationsArray];
                logger.debug("Cluster rejected, after shifting for best positioning size was smaller than " +
                                "minimum ({}). Init loc: mz={}, im={}, idx={}, peaks detected={}",
                        minNumPeaks, l.mz, l.ti, l.peakIndex, overlapSize);
                return null;
            }
            else if (overlapSize == 1) {
                return scorePeak1(overlapLocLo);
            }
            else if (overlapSize == 2) {
                return scorePeak2(overlapLocLo, overlapLocLo+overlapSize);
            }
            else {
                double[] valsTpl = new double[overlapSize];
                double[] valsLoc = new double[overlapSize];
                for (int i = 0; i < overlapSize; i++) {
                    valsTpl[i] = template.intensity(overlapTplLo+i);
                    valsLoc[i] = locations[overlapLocLo+i].ab;
                }

                // The correlation and the divergences below need strictly positive values on both
                // sides.
                if (Arrays.stream(valsTpl).allMatch(v -> v > 0) &&
                    Arrays.stream(valsLoc).allMatch(v -> v > 0)) {
                    // can use correlation
                    PearsonsCorrelation corr = new PearsonsCorrelation();
                    double correlation = corr.correlation(valsTpl, valsLoc);

                    // The normalisation, divergences and standard deviations below only feed the
                    // trace log and do not affect acceptance.
                    double[] norm = StatsUtils.normalize(valsLoc);
                    double klDiv1 = StatsUtils.kullbackLeiblerDivergence(valsLoc, valsTpl);
                    double klDiv2 = StatsUtils.kullbackLeiblerDivergence(valsTpl, valsLoc);
                    double varTmpl = StatUtils.variance(valsTpl);
                    double varNorm = StatUtils.variance(norm);
                    double sdTmpl = Math.sqrt(varTmpl);
                    double sdNorm = Math.sqrt(varNorm);
                    StringBuilder sbPeak = arrToStr(valsLoc, DF1);
                    StringBuilder sbNorm = arrToStr(norm, DF2);
                    StringBuilder sbTmpl = arrToStr(valsTpl, DF2);

                    Location l = locations[initPeakIdxInLocationsArray];
                    logger.trace("z/m/Peak/Norm/Tmpl: R: {}, KL1: {}, KL2: {}, sdNorm: {}, sdTmpl: {} , +{} / {} / {}\n / {}\n / {}",
                            DF2.format(correlation), DF2.format(klDiv1), DF2.format(klDiv2), DF3.format(sdNorm),
                            DF3.format(sdTmpl), z, l.mz, sbPeak, sbNorm, sbTmpl);

                    if (correlation < minCorr) {
                        logger.trace("Cluster rejected, correlation to template {} < thresh:{}. Init loc: mz={}, im={}, idx={}, peaks detected={}",
                                correlation, minCorr, l.mz, l.ti, l.peakIndex, overlapSize);
                        return null;
                    }

                    PeakClusterWeighted pc = new PeakClusterWeighted(overlapSize);

                    pc.setScore(correlation);

                    Location locInit = locations[initPeakIdxInLocationsArray];
                    // TODO: not supporting negative-mode overlaps yet!
                    // TODO: initial loc is not always the largest peak - seems to produce low scores for merged doublets,
                    // TODO: picking the largest peak on it's own creates too many problems in the downstream
                    // TODO: maybe needs to introduce positive/negative direction to the template spacing calcs?
                    pc.setCharge(z);
                    pc.setMz0(locInit.mz);
                    pc.setImMajor(locInit.ti);
                    int[] peakIdxsInScan = new int[overlapSize];
                    double[] weightsOfLocs = new double[overlapSize];

                    int largestPeakIdxInCluster = 0;
                    int largestPeakIdxInLocs = 0;
                    double abSum = 0;
                    double noise = 0;
                    double monoMz = 0;

                    for (int i = 0; i < overlapSize; i++) {
                        int locsIdx = overlapLocLo + i;
                        int tplIdx = overlapTplLo + i;
                        Location l1 = locations[locsIdx];

                        // Each peak gives its own estimate of the monoisotopic m/z: its m/z plus
                        // the template's distance to mono at charge z. The estimates are averaged
                        // weighted by abundance. With ab 100 and 50 and estimates 500.00 and
                        // 500.01 the result is 75000.5/150, about 500.0033.
                        double monoDistance = template.dmToMono(tplIdx, z);
                        double monoEstimate = l1.mz + monoDistance;
                        monoMz += monoEstimate * l1.ab;

                        abSum += l1.ab;
                        peakIdxsInScan[i] = l1.peakIndex;
                        weightsOfLocs[i] = l1.weight;
                        noise += peaks.getNoise(l1.peakIndex);

                        // Index within the overlap, not within the locations array.
                        if (l1.ab > locations[overlapLocLo + largestPeakIdxInCluster].ab) {
                            largestPeakIdxInCluster = i;
                            largestPeakIdxInLocs = locsIdx;
                        }
                    }

                    // The cluster noise is the mean of the member peaks' noise.
                    noise /= overlapSize;   // TODO: do we calculate noise of cluster like this?
                    monoMz /= abSum;

                    pc.setNoise(noise);
                    pc.setPeakIdxsInScan(new IntArrayList(peakIdxsInScan));
                    pc.setWeights(new DoubleArrayList(weightsOfLocs));

                    // highest intensity peak in the found cluster
                    pc.setIndexOfLargestPeak(largestPeakIdxInCluster);

                    pc.setComputedAb(abSum);
                    pc.setComputedMz(monoMz);
                    pc.setMzMono(monoMz);

                    // locLo and locHi cover the whole filled range, not just the overlap;
                    // addDisallowedSeedPeaks blacklists that whole range.
                    return new AlignmentScore(template, bestShift, locations, locLo, locHi, correlation, abSum, pc);
                }
                else {
                    logger.error("Non positive arrays given for cross correlation");
                    return null;
                }
            }
        }

        private AlignmentScore scorePeak2(int locLo, int locHi) {
            Location loc0 = locations[locLo];

            // The lower-m/z peak of the pair must be at least as intense as the higher one.
            if (loc0.ab < locations[locHi-1].ab) // satellite ab was more intense than mono peak ab
                return null;

            PeakClusterWeighted pc2 = new PeakClusterWeighted(2);

            // TODO: not supporting negative-mode overlaps yet!
            // this means the initial loc doesn't always corresponds to
            // to the peak with the highest intensity
            Location loc1 = locations[locHi-1];
            pc2.setMz0(loc0.mz);
            pc2.setImMajor(loc0.ti);

            pc2.setCharge(z);

            double noise2 = (peaks.getNoise(loc0.peakIndex) + peaks.getNoise(loc1.peakIndex)) / 2;
            pc2.setNoise(noise2);

            pc2.setComputedAb(loc0.ab + loc1.ab);
            pc2.getWeights().add(loc0.weight);
            pc2.getWeights().add(loc1.weight);
            pc2.getPeakIdxsInScan().add(loc0.peakIndex);
            pc2.getPeakIdxsInScan().add(loc1.peakIndex);
            pc2.setIndexOfLargestPeak(0);

            double mzMono2 = loc0.mz + template.dmTopToMono() / z;
            pc2.setMzMono(mzMono2);
            pc2.setComputedMz(mzMono2);

            double tplAb0 = template.intensity(template.indexOfLargestPeak());
            double tplAb1 = template.intensity(template.indexOfLargestPeak()+1);

            // The score is 1 minus the difference between the template's and the observed
            // intensity ratio. Template 1.0/0.6 against observed 100/50 gives 0.1 and a score of
            // 0.9; a difference above 1 makes the score negative.
            double ratioDelta = Math.abs(tplAb1 / tplAb0 - loc1.ab / loc0.ab);
            if (ratioDelta > 1) {
                logger.error("Correlation score over 1.0 for a possible cluster with 2 peaks.");
            }

            double correlationScore = 1 - ratioDelta;
            pc2.setScore(correlationScore);

            return new AlignmentScore(template, locLo, locations, locLo, locHi,
                    correlationScore, loc0.ab + loc1.ab, pc2);
        }

        /**
         * A single peak always scores 1.0, with weight 1.0, and its monoisotopic m/z is taken from
         * the template's top-to-mono distance.
         */
        private AlignmentScore scorePeak1(int locIdx) {
            Location loc0 = locations[locIdx];

            PeakClusterWeighted pc1 = new PeakClusterWeighted(1);
            pc1.setMz0(loc0.mz);
            pc1.setImMajor(loc0.ti);
            pc1.setCharge(z);
            // TODO: with overlapping peaks clusters, we can estimate their intensity deeper instead of just picking apex intensity
            pc1.setComputedAb(loc0.ab);
            pc1.getWeights().add(1.0);
            pc1.getPeakIdxsInScan().add(loc0.peakIndex);
            pc1.setIndexOfLargestPeak(0);

            double mzMono1 = loc0.mz + template.dmTopToMono() / z;
            pc1.setMzMono(mzMono1);
            pc1.setComputedMz(mzMono1);
            pc1.setNoise(peaks.getNoise(loc0.peakIndex));

            return  new AlignmentScore(template, locIdx, locations, locIdx,
                    locIdx+1, 1.0, loc0.ab, pc1);
        }

        /**
         * Expects at least one element; it is only called with three or more.
         */
        private StringBuilder arrToStr(double[] x, DecimalFormat df) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            int i = 0;
            sb.append(df.format(x[i++]));
            for (; i < x.length; ) {
                sb.append(", ").append(df.format(x[i++]));
            }
            sb.append("]");
            return sb;
        }
    }

    /**
     * Partial cluster placement and score.
     */
    private class AlignmentScore {

        final ISpectrumTemplate template;
        final int locationsIdxMatchingHighestTemplatePeak;
        final Location[] locations;
        final int locLo;
        final int locHi;
        final double corr;
        final double abSum;
        final PeakClusterWeighted peakCluster;


        public AlignmentScore(ISpectrumTemplate template, int locationsIdxMatchingHighestTemplatePeak,
                              Location[] locations, int locLo, int locHi,
                              double corr, double abSum, PeakClusterWeighted peakCluster) {
            this.template = template;
            this.locationsIdxMatchingHighestTemplatePeak = locationsIdxMatchingHighestTemplatePeak;
            this.locations = locations;
            this.locLo = locLo;
            this.locHi = locHi;
            this.corr = corr;
            this.abSum = abSum;
            this.peakCluster = peakCluster;
        }
    }



}
