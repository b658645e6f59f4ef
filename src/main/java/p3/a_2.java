/*
 * Supplies the pool argument for b2.a_2.z0, which ignores it; the array is empty.
 */
package p3;

/**
 * Stand-in: the pool that the hidden strings are read from. This source does not hold it, so the
 * pool is empty.
 */
public final class a_2 {
    public static final String[] a = {};

    private a_2() {
    }
}
