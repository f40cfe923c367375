/*
 * A step from a seed goes to mz + sign × step, and index picks a slot in two-element arrays. For
 * example, LEFT from 1000 with step 0.3345 reaches 999.6655.
 */
package umich.ms.ims.algos.impl;

/**
 * Direction along the m/z axis from a seed peak. {@code sign} multiplies an m/z step,
 * {@code index} selects per-direction slots in arrays.
 */
public enum Direction {
    LEFT(-1, 0),
    RIGHT(1, 1);

    public final int sign;
    public final int index;

    Direction(int sign, int index) {
        this.sign = sign;
        this.index = index;
    }
}
