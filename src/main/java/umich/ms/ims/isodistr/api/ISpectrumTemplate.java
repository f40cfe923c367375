/*
 * Read access to one isotope envelope whose masses are neutral. The methods taking a charge divide
 * those gaps by z to give m/z gaps.
 */
package umich.ms.ims.isodistr.api;

/**
 * An isotope envelope: peaks from the monoisotopic one (index 0) up in mass.
 */
public interface ISpectrumTemplate {
    /**
     * Peaks run from 0 to length() - 1, so dmToNextPeak(i) needs i < length() - 1.
     */
    int length();

    int indexOfLargestPeak();

    /** Intensity of peak i relative to the largest peak, which has 1.0. */
    double intensity(int i);

    /** Neutral mass gap from peak i to peak i+1. */
    double dmToNextPeak(int i);

    /** m/z gap from peak i to peak i+1 at charge z. */
    double dmToNextPeak(int i, int z);

    /** m/z to add to peak i at charge z to reach the monoisotopic peak (not positive). */
    double dmToMono(int i, int z);

    /** Neutral mass of the monoisotopic peak less that of the largest peak (Da, not positive). */
    double dmTopToMono();
}
