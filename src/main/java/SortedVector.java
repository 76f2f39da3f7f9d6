import java.util.Vector;

/**
 * <code>SortedVector</code> collects items like a <code>Vector</code> and,
 * on <code>sort()</code>, moves them into a sorted array.
 */

public class SortedVector extends Vector {

private MediaListItem[] items;

public MediaListItem[] getItems() {
    return items;
}

public MediaListItem getFirst() {

    if (items == null || items.length == 0) {
        return null;
    } else {
        return items[0];
    }
}

public int itemCount() {
    if (items == null) {
        return 0;
    } else {
        return items.length;
    }
}

/**
 * Moves all elements out into the items array, leaving this Vector empty, so results can only be
 * read with getItems(). With no elements, items becomes a zero-length array.
 */
public void sort(int mode) {

    if (elementCount == 0 || elementData == null) {
        items = new MediaListItem[0];
    } else {
        MediaListItem[] sorted = new MediaListItem[elementCount];
        int sorted_size = elementCount;

        System.arraycopy(elementData, 0, sorted, 0, elementCount);

        setSize(0);
        elementData = null;
        elementCount = 0;
        capacityIncrement = 0;

        // items starts as a copy of sorted in the same order. mergeSort needs both arrays to hold
        // the same contents before it runs.
        items = new MediaListItem[sorted.length];
        System.arraycopy(sorted, 0, items, 0, sorted_size);

        mergeSort(sorted, items, 0, sorted_size, mode);
        sorted = null;
    }
} // sort

/**
 * Performs a mergesort on the given array, using the compareBy() method.
 *
 * @param srcArr   source array, also used as scratch space
 * @param destArr  array that receives the sorted range
 * @param from     first index of the range
 * @param to       end index of the range (exclusive)
 * @param mode     sort mode passed to compareBy()
 */
public static void mergeSort(MediaListItem[] srcArr, MediaListItem[] destArr, int from, int to, int mode) {

    // The result keeps a.compareBy(b, mode) >= 0 for each adjacent pair a, b. Equal items keep
    // their input order, because ties are taken from the first half.
    int length = to - from;
    MediaListItem tmp = null;
    // Insertion sort for small lists
    if (length < 7) {
        // Ranges shorter than 7 are sorted in place in destArr by swapping adjacent items.
        for (int j = from; j < to; j++)
            for (int k = j; k > from && destArr[k-1].compareBy(destArr[k], mode) < 0; k--) {
                tmp = destArr[k];
                destArr[k] = destArr[k-1];
                destArr[k-1] = tmp;
            }
        return;
    }
    // Sort the two halves
    int mid = (from + to) >> 1;
    // The source and destination roles are swapped, so the sorted halves land in srcArr and are
    // then merged into destArr. Example: range 0..10 splits at mid 5.
    mergeSort(destArr, srcArr, from, mid, mode);
    mergeSort(destArr, srcArr, mid, to, mode);
    // If list is already sorted, just copy the source to the destination.
    if (srcArr[mid - 1].compareBy(srcArr[mid], mode) >= 0) {
        System.arraycopy(srcArr, from, destArr, from, length);
        return;
    }
    // Merge sorted halves (in the src array into the dest array)
    int dest_seg1 = from;
    int src_seg2  = mid;
    for (int i = from ; i < to; i++) {
        if (src_seg2 < to && (dest_seg1 >= mid || srcArr[dest_seg1].compareBy(srcArr[src_seg2], mode) < 0))
            destArr[i] = srcArr[src_seg2++];
        else
            destArr[i] = srcArr[dest_seg1++];
    }
} // mergeSort()

} // class SortedVector
