/*
 * Binary searches over the first size elements of a sorted int or long array, returning the
 * matching index or the bitwise complement of the insertion point, and holds shared empty arrays.
 */
package arrays;

import checks.NullChecks;

public abstract class ArraySearch {
    public static final int[] EMPTY_INTS;
    public static final Object[] EMPTY_OBJECTS;

    static {
        EMPTY_OBJECTS = new Object[0];
        EMPTY_INTS = new int[0];
    }

    /**
     * The range [0, size) must be sorted ascending. Example: {1,3,5}, size 3, value 4: mid 1 (3<4)
     * sets low 2, then mid 2 (5>4) sets high 1, the loop ends and ~2 gives -3.
     */
    public static final int binarySearchInts(int size, int value, int[] array) {
        NullChecks.checkParameterNotNull("array", array);
        int low = 0;
        int high = size - 1;
        while(low <= high) {
            // Additive operators bind tighter than >>>, so this is (low + high) >>> 1, which stays
            // correct even when the sum overflows int.
            int mid = low + high >>> 1;
            int midValue = array[mid];
            if(midValue < value) {
                low = mid + 1;
            }
            else if(midValue <= value) {
                return mid;
            }
            else {
                high = mid - 1;
            }
        }
        // Not found: the negated insertion point.
        return ~low;
    }

    public static final int binarySearchLongs(long[] array, int size, long value) {
        NullChecks.checkParameterNotNull("array", array);
        int low = 0;
        int high = size - 1;
        while(low <= high) {
            int mid = low + high >>> 1;
            long midValue = array[mid];
            if(midValue < value) {
                low = mid + 1;
            }
            else if(midValue <= value) {
                return mid;
            }
            else {
                high = mid - 1;
            }
        }
        // Not found: the negated insertion point.
        return ~low;
    }
}
