/*
 * Stand-in: a small replacement for the one member of the maker's utility library that this
 * project calls. It is not that library.
 */
package com.github.chhh.utils;

public class MathUtils {
    private MathUtils() {
    }

    /** Standard deviation of a Gaussian with the given full width at half maximum. */
    public static double sigmaFromFwhm(double fwhm) {
        return fwhm / (2 * Math.sqrt(2 * Math.log(2)));
    }
}
